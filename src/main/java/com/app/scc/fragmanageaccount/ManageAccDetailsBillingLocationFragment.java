/*
 * Edits an invoice's BillingAddress through EditRowFragment, set up with the JobInvoice table,
 * InvoiceId and JobId; the save button calls save(true).
 */
package com.app.scc.fragmanageaccount;

import com.app.scc.fragment.EditRowFragment;

public class ManageAccDetailsBillingLocationFragment extends EditRowFragment {

    public ManageAccDetailsBillingLocationFragment() {
        super("Billing location", "JobInvoice", "InvoiceId", "JobId", "BillingAddress");
    }

    public void onClickBtnSave() {
        save(true);
    }
}
