/*
 * Edits an invoice's Description through EditRowFragment on JobInvoice with InvoiceId and JobId;
 * saving calls save(true).
 */
package com.app.scc.fragmanageaccount;

import com.app.scc.fragment.EditRowFragment;

public class ManageAccDetailsViewFragment extends EditRowFragment {

    public ManageAccDetailsViewFragment() {
        super("Invoice description", "JobInvoice", "InvoiceId", "JobId", "Description");
    }

    public void onClickImgSave() {
        save(true);
    }
}
