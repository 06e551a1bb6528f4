/*
 * Edits an invoice's Total through EditRowFragment on JobInvoice with InvoiceId and JobId.
 */
package com.app.scc.fragmanageaccount;

import com.app.scc.fragment.EditRowFragment;

public class ManageAccountingDetailsFragment extends EditRowFragment {

    public ManageAccountingDetailsFragment() {
        super("Invoice total", "JobInvoice", "InvoiceId", "JobId", "Total");
    }

    /** stay keeps the screen open after saving. */
    public void saveAllData(boolean stay) {
        // save gets true only when stay is false, so saveAllData(false) behaves like the other
        // screens' save buttons.
        save(!stay);
    }
}
