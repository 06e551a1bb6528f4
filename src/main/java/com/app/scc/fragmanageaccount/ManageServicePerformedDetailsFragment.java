/*
 * Edits a JobServicePerformed row's Description, keyed by ServicePerformedId with InvoiceId,
 * through EditRowFragment; saving calls save(true).
 */
package com.app.scc.fragmanageaccount;

import com.app.scc.fragment.EditRowFragment;

public class ManageServicePerformedDetailsFragment extends EditRowFragment {

    public ManageServicePerformedDetailsFragment() {
        super("Service performed", "JobServicePerformed", "ServicePerformedId", "InvoiceId", "Description");
    }

    public void onClickBtnSave() {
        save(true);
    }
}
