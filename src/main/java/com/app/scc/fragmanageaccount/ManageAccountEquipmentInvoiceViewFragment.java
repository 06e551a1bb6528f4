/*
 * Edits an InvoiceEquipment row's EquipmentName, keyed by InvoiceEquipmentId with InvoiceId,
 * through EditRowFragment; saving calls save(true).
 */
package com.app.scc.fragmanageaccount;

import com.app.scc.fragment.EditRowFragment;

public class ManageAccountEquipmentInvoiceViewFragment extends EditRowFragment {

    public ManageAccountEquipmentInvoiceViewFragment() {
        super("Invoice equipment", "InvoiceEquipment", "InvoiceEquipmentId", "InvoiceId", "EquipmentName");
    }

    public void onClickBtnSave() {
        save(true);
    }
}
