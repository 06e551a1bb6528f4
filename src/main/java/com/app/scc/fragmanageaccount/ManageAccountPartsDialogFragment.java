/*
 * Edits an InvoicePart row's PartNumber, keyed by InvoicePartId with InvoiceId, through
 * EditRowFragment; saving calls save(true).
 */
package com.app.scc.fragmanageaccount;

import com.app.scc.fragment.EditRowFragment;

public class ManageAccountPartsDialogFragment extends EditRowFragment {

    public ManageAccountPartsDialogFragment() {
        super("Invoice part number", "InvoicePart", "InvoicePartId", "InvoiceId", "PartNumber");
    }

    public void onClickBtnSave() {
        save(true);
    }
}
