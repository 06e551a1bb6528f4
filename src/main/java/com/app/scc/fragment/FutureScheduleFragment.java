/*
 * Lists appointments whose yyyy-MM-dd date part sorts after today's as text, which means any later
 * day.
 */
package com.app.scc.fragment;

import com.app.scc.database.QueryDatabase;

import java.util.List;

public class FutureScheduleFragment extends ListScreenFragment {

    @Override
    protected String title() {
        return "Future Schedule";
    }

    @Override
    protected List<?> items() {
        return QueryDatabase.getInstance().getAppointments("substr(AppointmentDate, 1, 10) > ?", today());
    }
}
