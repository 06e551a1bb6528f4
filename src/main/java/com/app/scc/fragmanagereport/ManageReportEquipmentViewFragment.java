/*
 * Edits a CallPadEquipment row's EquipmentName, keyed by CallPadEquipmentId with JobId, through
 * EditRowFragment; saving calls save(true).
 */
package com.app.scc.fragmanagereport;

import com.app.scc.fragment.EditRowFragment;

public class ManageReportEquipmentViewFragment extends EditRowFragment {

    public ManageReportEquipmentViewFragment() {
        super("Report equipment", "CallPadEquipment", "CallPadEquipmentId", "JobId", "EquipmentName");
    }

    public void onClickBtnSave() {
        save(true);
    }
}
