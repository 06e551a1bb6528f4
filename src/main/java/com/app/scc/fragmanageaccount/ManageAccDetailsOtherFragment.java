/*
 * Edits an invoice's PONumber through EditRowFragment on JobInvoice with InvoiceId and JobId;
 * saving calls save(true).
 */
package com.app.scc.fragmanageaccount;

import com.app.scc.fragment.EditRowFragment;

public class ManageAccDetailsOtherFragment extends EditRowFragment {

    public ManageAccDetailsOtherFragment() {
        super("PO number", "JobInvoice", "InvoiceId", "JobId", "PONumber");
    }

    public void onClickImgSave() {
        save(true);
    }
}
