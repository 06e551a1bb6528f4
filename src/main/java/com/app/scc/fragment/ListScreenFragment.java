/*
 * Base for the list screens. A subclass supplies a title and an items() list; the base inflates
 * the shared list layout, fills a simple text adapter from items() on every resume or refresh(),
 * and sets the header when shown. Items that are ClsAppointment open the job on tap, while other
 * items, such as plain text rows, do nothing.
 */
package com.app.scc.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.app.scc.R;
import com.app.scc.model.ClsAppointment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The list screens: rows from the local database; tapping an appointment opens the job.
 */
public abstract class ListScreenFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    protected TextView txtInfo;
    protected EditText edtSearch;
    protected ListView listView;

    protected abstract String title();

    protected abstract List<?> items();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        txtInfo = view.findViewById(R.id.txtInfo);
        edtSearch = view.findViewById(R.id.edtSearch);
        listView = view.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    protected void onShown() {
        header(title(), true);
    }

    /**
     * Re-queries through items() and replaces the whole adapter; each list row shows the item's
     * toString(). Subclasses may also set txtInfo inside items(), so this must only run after
     * onCreateView.
     */
    protected void refresh() {
        listView.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, items()));
    }

    protected static String today() {
        // Locale.US keeps ASCII digits, so the text matches the yyyy-MM-dd prefix that the
        // appointment queries compare against.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        if (item instanceof ClsAppointment) {
            openAppointment((ClsAppointment) item, false);
        }
    }

    /** The job read-only in the side panel, and in full in the main container. */
    protected void openAppointment(ClsAppointment appointment, boolean fromSearchCall) {
        // The side panel is switched before the full detail screen is pushed.
        activity().switchToDetailsFragment(appointment, fromSearchCall);
        ManageJobDetailFragment detail = new ManageJobDetailFragment();
        detail.setClsAppointment(appointment);
        detail.setFromSearchCall(fromSearchCall);
        activity().switchFragment(detail, "ManageJobDetailFragment", true);
    }
}
