/*
 * Wraps one appointment row and reads its columns as text.
 */
package com.app.scc.model;

import android.content.ContentValues;

import com.app.scc.utility.Utility;

/**
 * One JobAppointment row.
 */
public class ClsAppointment {
    /**
     * Kept exactly as passed in, not copied, so later changes to it show through get().
     */
    private final ContentValues row;

    public ClsAppointment(ContentValues row) {
        this.row = row;
    }

    public ContentValues getRow() {
        return row;
    }

    /** The column's value, "" when it is empty. */
    public String get(String column) {
        return Utility.filter(row.getAsString(column));
    }

    @Override
    public String toString() {
        // ArrayAdapter list rows show this text: date, customer and bracketed status.
        return get("AppointmentDate") + "  " + get("CustomerName") + "  [" + get("Status") + "]";
    }
}
