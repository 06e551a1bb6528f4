/*
 * Edits a CustomerEquipment row's EquipmentName, keyed by CustomerEquipmentId with CustomerId,
 * through EditRowFragment; saving calls save(true).
 */
package com.app.scc.fragmanageaccount;

import com.app.scc.fragment.EditRowFragment;

public class ManageAccountFragment extends EditRowFragment {

    public ManageAccountFragment() {
        super("Customer equipment", "CustomerEquipment", "CustomerEquipmentId", "CustomerId", "EquipmentName");
    }

    public void onClickBtnSave() {
        save(true);
    }
}
