/*
 * Lists today's appointments. Each tap flips the tapped appointment's stored Status between the
 * two constants below, saves the row with is_sync as a local edit, confirms with a toast and
 * re-queries the list so the new status shows.
 */
package com.app.scc.fragment;

import android.content.ContentValues;
import android.view.View;
import android.widget.AdapterView;

import com.app.scc.database.QueryDatabase;
import com.app.scc.model.ClsAppointment;

import java.util.List;

/**
 * Tapping today's appointment checks it in, or out once checked in: a local edit that
 * appointment_confirm_statis uploads.
 */
public class CheckInOutFragment extends ListScreenFragment {

    public static final String CHECKED_IN = "Checked In";
    public static final String CHECKED_OUT = "Checked Out";

    @Override
    protected String title() {
        return "Check In / Out";
    }

    @Override
    protected List<?> items() {
        return QueryDatabase.getInstance().getAppointments("substr(AppointmentDate, 1, 10) = ?", today());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ClsAppointment appointment = (ClsAppointment) parent.getItemAtPosition(position);
        ContentValues row = QueryDatabase.getInstance().rowFor("JobAppointment", "JobAppointmentId", appointment.get("JobAppointmentId"));
        // The current status is read from the freshly loaded row, not from the list item. Anything
        // other than Checked In, including null or empty, becomes Checked In, so repeated taps
        // cycle Checked In, Checked Out, Checked In.
        String status = CHECKED_IN.equals(row.getAsString("Status")) ? CHECKED_OUT : CHECKED_IN;
        row.put("Status", status);
        QueryDatabase.getInstance().saveLocalEdit("JobAppointment", "JobAppointmentId", row, "is_sync");
        toast(appointment.get("CustomerName") + ": " + status);
        refresh();
    }
}
