/*
 * Lists non-deleted customers as text rows of name, phone and address, in name order; taps do
 * nothing.
 */
package com.app.scc.fragment;

import com.app.scc.database.QueryDatabase;

import java.util.List;

public class RolodexFragment extends ListScreenFragment {

    @Override
    protected String title() {
        return "Rolodex";
    }

    @Override
    protected List<?> items() {
        return QueryDatabase.getInstance().texts("SELECT CustomerName, Phone, Address FROM Customer WHERE IsDeleted<>1 ORDER BY CustomerName");
    }
}
