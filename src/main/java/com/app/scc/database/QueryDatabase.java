/*
 * Reads and writes the app's SQLite tables through the writable database of the shared DBAdapter.
 * Screens store rows with saveLocalEdit, which marks them pending under a fresh stamp. The upload
 * side walks pending rows one at a time with the sync getters, and after each answer it calls the
 * matching syncUpdate method, which goes through ack. Server ids replace the temporary
 * negative-looking ids, and the handoff methods carry them into child tables. A full download
 * either clears everything with deleteAllRecords or swaps in fresh rows with replaceSyncedRows,
 * which keeps pending ones.
 */
package com.app.scc.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.app.scc.model.ClsAppointment;
import com.app.scc.model.ClsCompany;
import com.app.scc.model.ClsEmail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A local edit sets is_sync=0 (is_sync2=0 for the report) and stamps sync_date_millis; an
 * acknowledged upload marks the row synced only while that stamp is unchanged.
 */
public class QueryDatabase implements DatabaseTables {

    /**
     * Holds no state of its own; every call fetches the adapter anew, so it follows whichever
     * DBAdapter getInstance last made.
     */
    private static final QueryDatabase instance = new QueryDatabase();
    /**
     * Tables whose InvoiceId refers to a JobInvoice row; shared by deleteBlankInvoices and both
     * InvoiceId handoff methods.
     */
    private static final String[] INVOICE_CHILDREN = {TABLE_INVOICE_EQUIPMENT, TABLE_INVOICE_PART, TABLE_JOB_SERVICE_PERFORMED};

    public static QueryDatabase getInstance() {
        return instance;
    }

    /**
     * DBAdapter.getInstance must already have run, as AppDelegate.onCreate does; before that
     * getDBAdapter gives null and this call throws NullPointerException.
     */
    private SQLiteDatabase db() {
        return DBAdapter.getDBAdapter().getWritableDatabase();
    }

    /**
     * Copies every column of every row as text, so numbers come back as strings such as "5" for
     * _id 5, which getAsInteger parses back. An empty result is an empty list, and the cursor
     * closes even when reading fails.
     */
    public ArrayList<ContentValues> rows(String sql, String... args) {
        ArrayList<ContentValues> list = new ArrayList<>();
        try (Cursor cursor = db().rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // A later column with the same name, as in a join, replaces the earlier one in
                    // the row.
                    row.put(cursor.getColumnName(i), cursor.getString(i));
                }
                list.add(row);
            }
        }
        return list;
    }

    /** The first column of the first row, "" when there is none. */
    public String value(String sql, String... args) {
        try (Cursor cursor = db().rawQuery(sql, args)) {
            // A NULL in the first column gives the same result as no row at all.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : "";
        }
    }

    /** Each row's non-empty values joined, for the plain list screens. */
    public ArrayList<String> texts(String sql, String... args) {
        // Example: a row with Subject "Hi", an empty Sender and MailDate "x" becomes "Hi  ·  x" in
        // keySet order. The separator goes only between kept values, and a row with nothing left
        // adds an empty string.
        ArrayList<String> list = new ArrayList<>();
        for (ContentValues row : rows(sql, args)) {
            StringBuilder text = new StringBuilder();
            for (String key : row.keySet()) {
                if (row.getAsString(key) != null && !row.getAsString(key).isEmpty()) {
                    text.append(text.length() == 0 ? "" : "  ·  ").append(row.getAsString(key));
                }
            }
            list.add(text.toString());
        }
        return list;
    }

    /** The next row after _id id whose flag column is 0, or null. */
    private ContentValues next(String table, String flag, int id) {
        // Walks pending rows by _id. With pending rows 3 and 7, passing 0 gives 3, passing 3 gives
        // 7 and passing 7 gives null. A row that stays pending after a failed upload is not
        // returned again in the same walk, because the caller's _id only grows.
        ArrayList<ContentValues> list = rows("SELECT * FROM " + table + " WHERE " + flag + "=0 AND _id>? ORDER BY _id LIMIT 1",
                String.valueOf(id));
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Writes the acknowledged values and the sync flag where the row still carries millis. A row
     * edited again meanwhile only takes the server id and stays pending.
     */
    private void ack(String table, String idColumn, String tempUid, ContentValues values, String millis, String flag) {
        // The flag defaults to 1 only when the caller has not put it; ackFlag and the is_sync2
        // method put their own value, which may be false.
        if (!values.containsKey(flag)) {
            values.put(flag, 1);
        }
        // Matches the temporary id and the stamp sent with the upload. Example: a row uploaded
        // with millis 1000 and edited again at 1500 now holds 1500, so nothing updates and the
        // fallback below runs.
        int updated = db().update(table, values, idColumn + "=? AND sync_date_millis=?", new String[]{tempUid, millis});
        // Only acknowledgements carrying an id column fall back. The row takes the server id and
        // IsNew 0 but keeps is_sync 0, so the next walk uploads the newer edit under the server
        // id. Flag-only acknowledgements change nothing here, and a row deleted meanwhile matches
        // neither update.
        if (updated == 0 && values.containsKey(idColumn)) {
            ContentValues id = new ContentValues();
            id.put(idColumn, values.getAsString(idColumn));
            id.put("IsNew", 0);
            db().update(table, id, idColumn + "=?", new String[]{tempUid});
        }
    }

    /**
     * Acknowledges a row the server created: the server id replaces the temporary one, IsNew goes
     * to 0 and is_sync goes to 1 through ack's default.
     */
    private void ackId(String table, String idColumn, String tempUid, String insertedId, String millis) {
        ContentValues values = new ContentValues();
        values.put(idColumn, insertedId);
        values.put("IsNew", 0);
        ack(table, idColumn, tempUid, values, millis, "is_sync");
    }

    /**
     * A Boolean is stored as 1 or 0, so isSync false leaves the row at 0 and next offers it again
     * on a later walk.
     */
    private void ackFlag(String table, String idColumn, String tempUid, boolean isSync, String millis) {
        ContentValues values = new ContentValues();
        values.put("is_sync", isSync);
        ack(table, idColumn, tempUid, values, millis, "is_sync");
    }

    /**
     * Removes every row with that id value, pending or not, with no stamp check.
     */
    private void delete(String table, String idColumn, String id) {
        db().delete(table, idColumn + "=?", new String[]{id});
    }

    private boolean exists(String table, String where) {
        // SELECT 1 gives "1" for any match, so only a missing row gives an empty value; where is
        // placed into the SQL as written.
        return !value("SELECT 1 FROM " + table + " WHERE " + where + " LIMIT 1").isEmpty();
    }

    public boolean checkForSync() {
        // Stops at the first table with a row pending on either flag.
        for (String[] table : TABLES) {
            if (exists(table[0], "is_sync=0 OR is_sync2=0")) {
                return true;
            }
        }
        return false;
    }

    /** Clears every table before a full download. */
    public void deleteAllRecords() {
        // Pending local edits go too; the tables themselves stay.
        for (String[] table : TABLES) {
            db().delete(table[0], null, null);
        }
    }

    /** New invoices with no parts, equipment or services. */
    public void deleteBlankInvoices() {
        // Only IsNew=1 rows qualify, so downloaded invoices stay even when they are empty.
        StringBuilder where = new StringBuilder("IsNew=1");
        // Builds IsNew=1 AND InvoiceId NOT IN (SELECT InvoiceId FROM InvoiceEquipment WHERE
        // InvoiceId IS NOT NULL), then the same for InvoicePart and JobServicePerformed. The IS
        // NOT NULL matters because NOT IN against a list holding NULL is never true, and then no
        // invoice would be deleted.
        for (String child : INVOICE_CHILDREN) {
            where.append(" AND InvoiceId NOT IN (SELECT InvoiceId FROM ").append(child).append(" WHERE InvoiceId IS NOT NULL)");
        }
        db().delete(TABLE_JOB_INVOICE, where.toString(), null);
    }

    public String getColumnFromTable(String column, String table, String where) {
        // Reads the column from the first row the where clause matches, giving "" for no row or
        // NULL; where goes into the SQL verbatim, so any literal values in it must already be
        // quoted.
        return value("SELECT " + column + " FROM " + table + " WHERE " + where);
    }

    public ArrayList<ClsCompany> getCompanyData() {
        ArrayList<ClsCompany> list = new ArrayList<>();
        // Ordered by _id, which is insertion order.
        for (ContentValues row : rows("SELECT * FROM " + TABLE_COMPANY + " ORDER BY _id")) {
            list.add(new ClsCompany(row.getAsString("CompanyId"), row.getAsString("CompanyName")));
        }
        return list;
    }

    public ClsEmail getInvoiceEmailRequest(int id) {
        // Same walk as next: pass 0 first, then the _id of the email just handled;
        // sync_date_millis travels in the ClsEmail along with the request values.
        ContentValues row = next(TABLE_INVOICE_EMAIL, "is_sync", id);
        return row == null ? null : new ClsEmail(row.getAsInteger("_id"), row.getAsString("InvoiceId"), row.getAsString("Email"),
                row.getAsString("JobId"), row.getAsString("DefaultEmailBlank"), row.getAsString("sync_date_millis"));
    }

    public ArrayList<ClsAppointment> getAppointments(String where, String... args) {
        ArrayList<ClsAppointment> list = new ArrayList<>();
        // The caller's where is wrapped in parentheses, so an OR in it cannot bypass the IsDeleted
        // filter: "Status=? OR IsConfirmed=1" becomes IsDeleted<>1 AND (Status=? OR
        // IsConfirmed=1), with args binding its placeholders. Ties on AppointmentDate fall back to
        // _id order.
        for (ContentValues row : rows("SELECT * FROM " + TABLE_JOB_APPOINTMENT + " WHERE IsDeleted<>1 AND (" + where
                + ") ORDER BY AppointmentDate, _id", args)) {
            list.add(new ClsAppointment(row));
        }
        return list;
    }

    public Set<String> getJobAppointmentIds() {
        Set<String> ids = new HashSet<>();
        // A row whose IsDeleted is NULL fails IsDeleted<>1 and is left out, as in getAppointments;
        // duplicate ids collapse in the set.
        for (ContentValues row : rows("SELECT JobAppointmentId FROM " + TABLE_JOB_APPOINTMENT + " WHERE IsDeleted<>1")) {
            ids.add(row.getAsString("JobAppointmentId"));
        }
        return ids;
    }

    /** The first row whose column equals value, or a new row holding just that value. */
    public ContentValues rowFor(String table, String column, String value) {
        // Deleted rows are skipped. The row built when nothing matches has no _id, so
        // saveLocalEdit inserts it as new.
        ArrayList<ContentValues> list = rows("SELECT * FROM " + table + " WHERE " + column + "=? AND IsDeleted<>1 ORDER BY _id LIMIT 1", value);
        if (list.isEmpty()) {
            ContentValues row = new ContentValues();
            row.put(column, value);
            return row;
        }
        return list.get(0);
    }

    /**
     * Stores the row as a local edit pending upload (flag is_sync, or is_sync2 for the report).
     * A row without _id is inserted as new under a temporary id.
     */
    public void saveLocalEdit(String table, String idColumn, ContentValues row, String flag) {
        // One clock reading serves as both the stamp and the temporary id: at now 1000 the row
        // gets sync_date_millis 1000 and the id column value "-1000".
        long now = System.currentTimeMillis();
        // Works on a copy, leaving the caller's row untouched.
        ContentValues values = new ContentValues(row);
        // _id never goes into the values, so an update keeps the primary key and an insert takes a
        // new AUTOINCREMENT one.
        values.remove("_id");
        values.put(flag, 0);
        values.put("sync_date_millis", now);
        // Restamping an existing row is what makes an acknowledgement still in flight for the old
        // stamp fall back to copying just the id. IsNew keeps its value, and the id column keeps
        // its value unless row carries another one.
        if (row.getAsString("_id") != null) {
            db().update(table, values, "_id=?", new String[]{row.getAsString("_id")});
        } else {
            // deleteBlankInvoices only ever removes rows flagged here as new.
            values.put("IsNew", 1);
            values.put(idColumn, "-" + now);
            db().insert(table, null, values);
        }
    }

    /** Replaces the table's synced rows with the downloaded ones; pending local rows stay. */
    public void replaceSyncedRows(String table, List<ContentValues> downloaded) {
        SQLiteDatabase db = db();
        List<String> columns;
        // LIMIT 0 returns no rows but still names the table's columns.
        try (Cursor cursor = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null)) {
            columns = Arrays.asList(cursor.getColumnNames());
        }
        db.beginTransaction();
        try {
            // Only rows synced on both flags go, so a row pending on either flag survives the
            // download. The transaction makes the delete and the inserts one unit, so an exception
            // midway rolls all of it back.
            db.delete(table, "is_sync=1 AND is_sync2=1", null);
            for (ContentValues row : downloaded) {
                // Drops downloaded keys the table has no column for, altering the caller's rows in
                // place. The flag columns take their defaults unless the download supplies them.
                row.keySet().retainAll(columns);
                // insert reports a failing row with -1 instead of throwing, so one bad row is
                // skipped without ending the transaction.
                db.insert(table, null, row);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public boolean syncCheckCustomerEquipments() {
        // Checks is_sync only.
        return exists(TABLE_CUSTOMER_EQUIPMENT, "is_sync=0");
    }

    public ArrayList<ContentValues> syncJobAppointmentStatusAndConfirm() {
        // Returns every pending status row at once rather than walking with next; report-only
        // edits, which set is_sync2, are not included.
        return rows("SELECT * FROM " + TABLE_JOB_APPOINTMENT + " WHERE is_sync=0 ORDER BY _id");
    }

    public ContentValues syncJobAppointmentReport(int id) {
        // Walks the report flag, is_sync2, independently of the status rows.
        return next(TABLE_JOB_APPOINTMENT, "is_sync2", id);
    }

    public ContentValues syncCustomerEquipmentAddUpdate(int id) {
        // This getter and those below share next's walk: pass 0 first, then the _id of the row
        // just handled.
        return next(TABLE_CUSTOMER_EQUIPMENT, "is_sync", id);
    }

    public ContentValues syncCallPadEquipmentAddUpdate(int id) {
        return next(TABLE_CALLPAD_EQUIPMENT, "is_sync", id);
    }

    public ContentValues syncJobPartOrder(int id) {
        return next(TABLE_PART_ORDERS_QUEUE, "is_sync", id);
    }

    public ContentValues syncJobPart(int id) {
        return next(TABLE_JOB_PART, "is_sync", id);
    }

    public ContentValues syncReceivepayment(int id) {
        return next(TABLE_RECEIVED_PAYMENT, "is_sync", id);
    }

    public ContentValues syncDocumentAdd(int id) {
        return next(TABLE_DOCUMENT, "is_sync", id);
    }

    public ContentValues syncStickyNoteAdd(int id) {
        return next(TABLE_STICKY_NOTE, "is_sync", id);
    }

    public ContentValues syncJobInvoice(int id) {
        return next(TABLE_JOB_INVOICE, "is_sync", id);
    }

    public ContentValues syncInvoicePart(int id) {
        return next(TABLE_INVOICE_PART, "is_sync", id);
    }

    public ContentValues syncInvoiceServicePerf(int id) {
        return next(TABLE_JOB_SERVICE_PERFORMED, "is_sync", id);
    }

    public ContentValues syncInvoiceEquip(int id) {
        return next(TABLE_INVOICE_EQUIPMENT, "is_sync", id);
    }

    public void syncUpdateJobAppointmentStatusAndConfirm(String jobAppointmentId, String millis) {
        // Marks status and confirmation synced only if the stamp still matches.
        ackFlag(TABLE_JOB_APPOINTMENT, "JobAppointmentId", jobAppointmentId, true, millis);
    }

    public void syncUpdateJobAppointmentSync2Flag(String jobAppointmentId, boolean isSync, String millis) {
        ContentValues values = new ContentValues();
        // ack looks for is_sync2, finds it here and adds nothing, so is_sync is left untouched.
        values.put("is_sync2", isSync);
        ack(TABLE_JOB_APPOINTMENT, "JobAppointmentId", jobAppointmentId, values, millis, "is_sync2");
    }

    public void syncUpdateCustEquipmentAddUpdate(String tempUid, String insertedId, String attachmentUrl, String millis) {
        ContentValues values = new ContentValues();
        // The server returns both the id and the attachment URL it stored. Both overwrite the
        // local values if the stamp matches; otherwise only the id does.
        values.put("CustomerEquipmentId", insertedId);
        values.put("AttachmentUrl", attachmentUrl);
        values.put("IsNew", 0);
        ack(TABLE_CUSTOMER_EQUIPMENT, "CustomerEquipmentId", tempUid, values, millis, "is_sync");
    }

    public void syncUpdateCustEquipmentSyncFlag(String tempUid, boolean isSync, String millis) {
        ackFlag(TABLE_CUSTOMER_EQUIPMENT, "CustomerEquipmentId", tempUid, isSync, millis);
    }

    /** Hands a customer equipment's server id on to the callpad rows that use its temporary id. */
    public void syncUpdateCallPadEquipmentAddUpdate(String tempCustEquipId, String insertedId) {
        // Runs without a stamp check and leaves the callpad rows' flags alone, so callpad rows
        // uploaded afterwards carry the server id instead of the temporary one.
        ContentValues values = new ContentValues();
        values.put("CustomerEquipmentId", insertedId);
        db().update(TABLE_CALLPAD_EQUIPMENT, values, "CustomerEquipmentId=?", new String[]{tempCustEquipId});
    }

    public void syncUpdateCallPadEquipment(String tempUid, String insertedId, String millis) {
        ackId(TABLE_CALLPAD_EQUIPMENT, "CallPadEquipmentId", tempUid, insertedId, millis);
    }

    public void syncUpdateCallPadEquipmentSyncFlag(String tempUid, boolean isSync, String millis) {
        ackFlag(TABLE_CALLPAD_EQUIPMENT, "CallPadEquipmentId", tempUid, isSync, millis);
    }

    public void syncDeleteCallPadEquipment(String id) {
        delete(TABLE_CALLPAD_EQUIPMENT, "CallPadEquipmentId", id);
    }

    public void syncUpdatePartOrderQueue(String tempUid, String millis, ContentValues values) {
        // values comes from the caller. ack adds is_sync 1 if it is missing, and only a
        // PartOrderQueueId in values lets a re-edited row still take the server id.
        ack(TABLE_PART_ORDERS_QUEUE, "PartOrderQueueId", tempUid, values, millis, "is_sync");
    }

    public void syncUpdatePartOrderQueueSyncFlag(String tempUid, boolean isSync, String millis) {
        ackFlag(TABLE_PART_ORDERS_QUEUE, "PartOrderQueueId", tempUid, isSync, millis);
    }

    public void syncDeletePartOrderQueue(String id) {
        delete(TABLE_PART_ORDERS_QUEUE, "PartOrderQueueId", id);
    }

    public void syncUpdateJobPart(String tempUid, String millis, ContentValues values) {
        // Same rules as the part order queue acknowledgement, keyed on JobPartId.
        ack(TABLE_JOB_PART, "JobPartId", tempUid, values, millis, "is_sync");
    }

    public void syncUpdateJobPartSyncFlag(String tempUid, boolean isSync, String millis) {
        ackFlag(TABLE_JOB_PART, "JobPartId", tempUid, isSync, millis);
    }

    public void syncDeleteJobPart(String id) {
        delete(TABLE_JOB_PART, "JobPartId", id);
    }

    public void syncUpdateReceivedPaymentId(String tempUid, String insertedId, boolean isSync, String millis) {
        // is_sync is set explicitly, so false leaves the payment pending while it still takes the
        // server id and IsNew 0.
        ContentValues values = new ContentValues();
        values.put("ReceivedPaymentId", insertedId);
        values.put("IsNew", 0);
        values.put("is_sync", isSync);
        ack(TABLE_RECEIVED_PAYMENT, "ReceivedPaymentId", tempUid, values, millis, "is_sync");
    }

    public void syncUpdateReceivedPaymentSyncFlag(String tempUid, boolean isSync, String millis) {
        ackFlag(TABLE_RECEIVED_PAYMENT, "ReceivedPaymentId", tempUid, isSync, millis);
    }

    public void syncDeleteReceivedPayment(String id) {
        delete(TABLE_RECEIVED_PAYMENT, "ReceivedPaymentId", id);
    }

    public void syncUpdateDocument(String tempUid, String insertedId, String attachmentUrl, String millis) {
        // As with customer equipment: the id and the attachment URL are written on a stamp match,
        // and only the id otherwise.
        ContentValues values = new ContentValues();
        values.put("CallPadHistoryLogId", insertedId);
        values.put("AttachmentUrl", attachmentUrl);
        values.put("IsNew", 0);
        ack(TABLE_DOCUMENT, "CallPadHistoryLogId", tempUid, values, millis, "is_sync");
    }

    public void syncUpdateDocumentSyncFlag(String tempUid, boolean isSync, String millis) {
        ackFlag(TABLE_DOCUMENT, "CallPadHistoryLogId", tempUid, isSync, millis);
    }

    public void syncDeleteDocument(String id) {
        delete(TABLE_DOCUMENT, "CallPadHistoryLogId", id);
    }

    public void syncUpdateStickyNotes(String tempUid, String insertedId, String millis) {
        ackId(TABLE_STICKY_NOTE, "CallPadHistoryLogId", tempUid, insertedId, millis);
    }

    public void syncUpdateStickyNotesSyncFlag(String tempUid, boolean isSync, String millis) {
        ackFlag(TABLE_STICKY_NOTE, "CallPadHistoryLogId", tempUid, isSync, millis);
    }

    public void syncDeleteStickyNotes(String id) {
        delete(TABLE_STICKY_NOTE, "CallPadHistoryLogId", id);
    }

    public void syncUpdateJobInvoice(String tempUid, String insertedId, String millis) {
        ackId(TABLE_JOB_INVOICE, "InvoiceId", tempUid, insertedId, millis);
    }

    public void syncUpdateJobInvoiceSyncFlag(String tempUid, boolean isSync, String millis) {
        ackFlag(TABLE_JOB_INVOICE, "InvoiceId", tempUid, isSync, millis);
    }

    /** Hands an invoice's server id on to its equipment, part and service-performed rows. */
    public void syncUpdateInvoiceIdsToEquipmentPartsServicePerformed(String oldInvoiceId, String newInvoiceId) {
        // Example: invoice "-1000" receiving server id 55 has InvoiceId changed from "-1000" to
        // "55" in InvoiceEquipment, InvoicePart and JobServicePerformed, whatever their flags; the
        // child rows are not restamped.
        ContentValues values = new ContentValues();
        values.put("InvoiceId", newInvoiceId);
        for (String child : INVOICE_CHILDREN) {
            db().update(child, values, "InvoiceId=?", new String[]{oldInvoiceId});
        }
    }

    /** A deleted invoice: its linked rows are marked synced. */
    public void syncUpdateInvoiceIdsToEquipmentPartsServicePerformed(String invoiceId, boolean isSync) {
        // This overload is chosen by the boolean argument; it sets is_sync on every child of the
        // invoice with no stamp check, so pending children take the given value as well.
        ContentValues values = new ContentValues();
        values.put("is_sync", isSync);
        for (String child : INVOICE_CHILDREN) {
            db().update(child, values, "InvoiceId=?", new String[]{invoiceId});
        }
    }

    public void syncUpdateInvoiceIdsToEmail(String oldInvoiceId, String newInvoiceId) {
        // Moves the invoice's email rows to the server id, like the child handoff above.
        ContentValues values = new ContentValues();
        values.put("InvoiceId", newInvoiceId);
        db().update(TABLE_INVOICE_EMAIL, values, "InvoiceId=?", new String[]{oldInvoiceId});
    }

    public void syncDeleteJobInvoiceEmailRaw(String invoiceId) {
        // Removes every email row for that invoice at once, since the table has no id column of
        // its own.
        delete(TABLE_INVOICE_EMAIL, "InvoiceId", invoiceId);
    }

    public void syncUpdateInvoicePart(String tempUid, String insertedId, String millis) {
        ackId(TABLE_INVOICE_PART, "InvoicePartId", tempUid, insertedId, millis);
    }

    public void syncUpdateInvoicePartSyncFlag(String tempUid, boolean isSync, String millis) {
        ackFlag(TABLE_INVOICE_PART, "InvoicePartId", tempUid, isSync, millis);
    }

    public void syncDeleteInvoicePart(String id) {
        delete(TABLE_INVOICE_PART, "InvoicePartId", id);
    }

    public void syncUpdateServicePerformed(String tempUid, String insertedId, String millis) {
        ackId(TABLE_JOB_SERVICE_PERFORMED, "ServicePerformedId", tempUid, insertedId, millis);
    }

    public void syncUpdateServicePerformedSyncFlag(String tempUid, boolean isSync, String millis) {
        ackFlag(TABLE_JOB_SERVICE_PERFORMED, "ServicePerformedId", tempUid, isSync, millis);
    }

    public void syncDeleteServicePerformed(String id) {
        delete(TABLE_JOB_SERVICE_PERFORMED, "ServicePerformedId", id);
    }

    public void syncUpdateInvoiceEquip(String tempUid, String insertedId, String millis) {
        ackId(TABLE_INVOICE_EQUIPMENT, "InvoiceEquipmentId", tempUid, insertedId, millis);
    }

    public void syncUpdateInvoiceEquipSyncFlag(String tempUid, boolean isSync, String millis) {
        ackFlag(TABLE_INVOICE_EQUIPMENT, "InvoiceEquipmentId", tempUid, isSync, millis);
    }

    public void syncDeleteInvoiceEqip(String id) {
        delete(TABLE_INVOICE_EQUIPMENT, "InvoiceEquipmentId", id);
    }
}
