/*
 * Shows the search field and re-runs the query after every edit; a tapped match opens the job
 * marked as a search result.
 */
package com.app.scc.fragment;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;

import com.app.scc.database.QueryDatabase;
import com.app.scc.model.ClsAppointment;

import java.util.List;

/**
 * Text search over the appointments (customer, job id, address).
 */
public class SearchCallFragment extends ListScreenFragment implements TextWatcher {

    @Override
    public void onViewCreated(View view, android.os.Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Of the list screens shown, only this one makes the field visible.
        edtSearch.setVisibility(View.VISIBLE);
        edtSearch.addTextChangedListener(this);
    }

    @Override
    protected String title() {
        return "Search Call";
    }

    @Override
    protected List<?> items() {
        // The text is trimmed and wrapped in % signs, so "12" matches any job id, customer name or
        // address containing 12. An empty field gives "%%", which matches every row with a
        // non-null value in any of the three columns.
        String like = "%" + edtSearch.getText().toString().trim() + "%";
        return QueryDatabase.getInstance().getAppointments("CustomerName LIKE ? OR JobId LIKE ? OR Address LIKE ?", like, like, like);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Passing true makes the job screen's title start with "Search result: Job".
        openAppointment((ClsAppointment) parent.getItemAtPosition(position), true);
    }

    @Override
    public void afterTextChanged(Editable s) {
        refresh();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
