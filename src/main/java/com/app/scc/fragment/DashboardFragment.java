/*
 * Builds one "status: count" line per appointment status, leaving out deleted rows, and shows in
 * the info line whether uploads are pending.
 */
package com.app.scc.fragment;

import com.app.scc.database.QueryDatabase;

import java.util.List;

/**
 * Appointments counted by status, and whether uploads are pending.
 */
public class DashboardFragment extends ListScreenFragment {

    @Override
    protected String title() {
        return "Dashboard";
    }

    @Override
    protected List<?> items() {
        txtInfo.setText(QueryDatabase.getInstance().checkForSync() ? "Uploads pending" : "Everything is synced");
        // NULL and empty statuses both print as "No status", but GROUP BY keeps them as separate
        // groups, so each gives its own line.
        return QueryDatabase.getInstance().texts("SELECT IFNULL(NULLIF(Status, ''), 'No status') || ': ' || COUNT(*)"
                + " FROM JobAppointment WHERE IsDeleted<>1 GROUP BY Status ORDER BY Status");
    }
}
