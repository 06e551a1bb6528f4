/*
 * Lists non-deleted mail as text rows of date, sender and subject, newest first when MailDate
 * sorts as text; taps do nothing.
 */
package com.app.scc.fragment;

import com.app.scc.database.QueryDatabase;

import java.util.List;

public class MailFragment extends ListScreenFragment {

    @Override
    protected String title() {
        return "Mail";
    }

    @Override
    protected List<?> items() {
        return QueryDatabase.getInstance().texts("SELECT MailDate, Sender, Subject FROM Mail WHERE IsDeleted<>1 ORDER BY MailDate DESC");
    }
}
