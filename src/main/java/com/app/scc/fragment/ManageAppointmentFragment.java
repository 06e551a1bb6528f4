/*
 * Lists appointments whose date part equals today; tapping one opens its job.
 */
package com.app.scc.fragment;

import com.app.scc.database.QueryDatabase;

import java.util.List;

public class ManageAppointmentFragment extends ListScreenFragment {

    @Override
    protected String title() {
        return "Today's Appointments";
    }

    @Override
    protected List<?> items() {
        // Same filter as the check-in screen.
        return QueryDatabase.getInstance().getAppointments("substr(AppointmentDate, 1, 10) = ?", today());
    }
}
