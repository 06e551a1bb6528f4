/*
 * Edits a JobAppointment's Report through EditRowFragment, passing JobAppointmentId for both key
 * arguments.
 */
package com.app.scc.fragmanagereport;

import com.app.scc.fragment.EditRowFragment;

public class ReportFragment extends EditRowFragment {

    public ReportFragment() {
        super("Report", "JobAppointment", "JobAppointmentId", "JobAppointmentId", "Report");
        // is_sync2 is the flag syncJobAppointmentReport walks, not the is_sync used for status and
        // confirmation.
        syncFlag = "is_sync2";
    }

    public void onClickBtnSave() {
        save(true);
    }
}
