/*
 * Loads one row of a table, found by matching linkColumn against a value taken from the current
 * appointment, and shows one column of it in the form's first field. Saving writes the whole row
 * back through saveLocalEdit, keyed by idColumn and flagged with syncFlag. Subclasses pass the
 * table and columns to the constructor and may replace syncFlag. The form's other two fields and
 * second button are hidden.
 */
package com.app.scc.fragment;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.app.scc.R;
import com.app.scc.database.QueryDatabase;
import com.app.scc.utility.Utility;

/**
 * The editing screens: one column of one row of the job's table. isChanged() tells whether the
 * field differs from what was loaded; saving stores the row as a local edit (a new row gets IsNew
 * and a temporary id) and goes back, so the next sync uploads it.
 */
public abstract class EditRowFragment extends BaseFragment {

    /**
     * idColumn keys the save, linkColumn finds the row, and column is the single field being
     * edited.
     */
    private final String label, table, idColumn, linkColumn, column;
    /** is_sync, or is_sync2 for the report. */
    protected String syncFlag = "is_sync";
    private ContentValues row;
    /**
     * Text last loaded or saved; isChanged compares the field against it.
     */
    private String loaded = "";
    private EditText edtValue;

    /** linkColumn ties the row to the job: a column of the appointment, or the job's InvoiceId. */
    protected EditRowFragment(String label, String table, String idColumn, String linkColumn, String column) {
        this.label = label;
        this.table = table;
        this.idColumn = idColumn;
        this.linkColumn = linkColumn;
        this.column = column;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_form, container, false);
        ((TextView) view.findViewById(R.id.txtInfo)).setText(label + " (job " + clsAppointment.get("JobId") + ")");
        edtValue = view.findViewById(R.id.edtFirst);
        edtValue.setHint(label);
        Button btnSave = view.findViewById(R.id.btnFirst);
        btnSave.setText("Save");
        btnSave.setOnClickListener(v -> save(true));
        hide(view.findViewById(R.id.edtSecond), view.findViewById(R.id.edtThird), view.findViewById(R.id.btnSecond));
        QueryDatabase db = QueryDatabase.getInstance();
        // For InvoiceId the link is the job's first non-deleted invoice in _id order; any other
        // linkColumn is read straight from the appointment.
        String link = linkColumn.equals("InvoiceId")
                ? db.value("SELECT InvoiceId FROM JobInvoice WHERE JobId=? AND IsDeleted<>1 ORDER BY _id", clsAppointment.get("JobId"))
                : clsAppointment.get(linkColumn);
        row = db.rowFor(table, linkColumn, link);
        // The same filtered text is placed in the field, so an untouched field never counts as
        // changed.
        loaded = Utility.filter(row.getAsString(column));
        edtValue.setText(loaded);
        return view;
    }

    @Override
    protected void onShown() {
        header(label, false);
    }

    public boolean isChanged() {
        // Always false before the view has been created.
        return edtValue != null && !edtValue.getText().toString().equals(loaded);
    }

    protected void save(boolean goBack) {
        // loaded is updated before saving, so isChanged reports false afterwards. Every column of
        // the loaded row is written back, not only the edited one.
        loaded = edtValue.getText().toString();
        row.put(column, loaded);
        QueryDatabase.getInstance().saveLocalEdit(table, idColumn, row, syncFlag);
        toast(label + " saved");
        if (goBack) {
            activity().goBack();
        }
    }
}
