/*
 * Tests QueryDatabase's bookkeeping for local edits and uploads. Rows saved locally are pending,
 * and the sync readers walk them in _id order. Acknowledgements swap temporary ids for server ids
 * and carry them to linked rows. A row edited again during its upload stays pending, because its
 * stamp no longer matches the one that was sent. Rows come in through saveLocalEdit for local
 * changes, or through replaceSyncedRows for downloaded ones.
 */
package com.app.scc;

import android.content.ContentValues;

import com.app.scc.database.DatabaseTables;
import com.app.scc.database.QueryDatabase;
import com.app.scc.model.ClsEmail;

import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DatabaseTest extends HostCase {

    private final QueryDatabase db = QueryDatabase.getInstance();

    /** A local edit creating a new row; gives its temporary id. */
    private String newRow(String table, String idColumn, String... values) throws InterruptedException {
        ContentValues row = new ContentValues();
        // The values alternate column and value, e.g. "PartNumber", "A" puts PartNumber=A.
        for (int i = 0; i < values.length; i += 2) {
            row.put(values[i], values[i + 1]);
        }
        Thread.sleep(2); // distinct stamps and temporary ids
        db.saveLocalEdit(table, idColumn, row, "is_sync");
        // The newest _id is the row just saved, so this returns its id column, which the tests
        // treat as its temporary id.
        return db.value("SELECT " + idColumn + " FROM " + table + " ORDER BY _id DESC LIMIT 1");
    }

    private String column(String column, String table, String id, String idColumn) {
        // The id is bound as a parameter, while the table and column names are pasted into the
        // SQL.
        return db.value("SELECT " + column + " FROM " + table + " WHERE " + idColumn + "=?", id);
    }

    @Test
    public void pendingRowsComeBackInOrderAndTheReaderStopsAtTheEnd() throws Exception {
        ContentValues synced = new ContentValues();
        synced.put("JobPartId", "601");
        // A downloaded row is not pending, so the reader has to skip 601 and return only the two
        // local rows.
        db.replaceSyncedRows("JobPart", Collections.singletonList(synced));
        String first = newRow("JobPart", "JobPartId", "PartNumber", "A");
        String second = newRow("JobPart", "JobPartId", "PartNumber", "B");
        // -1 starts before the first row; each later call passes the _id just returned to get the
        // next pending row.
        ContentValues row = db.syncJobPart(-1);
        assertEquals(first, row.getAsString("JobPartId"));
        row = db.syncJobPart(row.getAsInteger("_id"));
        assertEquals(second, row.getAsString("JobPartId"));
        assertNull(db.syncJobPart(row.getAsInteger("_id")));
    }

    @Test
    public void aRowEditedAgainDuringItsUploadTakesTheServerIdButStaysPending() throws Exception {
        String edited = newRow("JobPart", "JobPartId", "PartNumber", "A");
        String untouched = newRow("JobPart", "JobPartId", "PartNumber", "B");
        // Both rows are read for upload before the second edit, so sentEdited holds the old stamp.
        ContentValues sentEdited = db.syncJobPart(-1);
        ContentValues sentUntouched = db.syncJobPart(sentEdited.getAsInteger("_id"));
        Thread.sleep(2);
        ContentValues again = db.rowFor("JobPart", "JobPartId", edited);
        again.put("PartNumber", "A2");
        // This edit gives the row a new stamp while its first version is still being uploaded.
        db.saveLocalEdit("JobPart", "JobPartId", again, "is_sync");

        ContentValues ack = new ContentValues();
        ack.put("JobPartId", "9001");
        // Because of the stale stamp, the acknowledgement may set the id to 9001 but must not
        // clear the pending state.
        db.syncUpdateJobPart(edited, sentEdited.getAsString("sync_date_millis"), ack);
        db.syncUpdateJobPartSyncFlag(untouched, true, sentUntouched.getAsString("sync_date_millis"));

        // is_sync 0 keeps it pending, while IsNew 0 shows that the server now knows the row.
        assertEquals("0", column("is_sync", "JobPart", "9001", "JobPartId"));
        assertEquals("0", column("IsNew", "JobPart", "9001", "JobPartId"));
        assertEquals("1", column("is_sync", "JobPart", untouched, "JobPartId"));
        // The re-edited row is again first in line, now under its server id.
        assertEquals("9001", db.syncJobPart(-1).getAsString("JobPartId"));
    }

    @Test
    public void temporaryIdsAreReplacedByTheServersAndHandedOnToLinkedRows() throws Exception {
        String equipment = newRow("CustomerEquipment", "CustomerEquipmentId", "EquipmentName", "Pump");
        String callPad = newRow("CallPadEquipment", "CallPadEquipmentId", "CustomerEquipmentId", equipment);
        // The acknowledgement brings server id 4100 and an attachment URL, matched by the stamp
        // the reader returned.
        db.syncUpdateCustEquipmentAddUpdate(equipment, "4100", "http://files/pump.jpg",
                db.syncCustomerEquipmentAddUpdate(-1).getAsString("sync_date_millis"));
        // The linked call-pad row still points at the temporary id until this call moves it to
        // 4100.
        db.syncUpdateCallPadEquipmentAddUpdate(equipment, "4100");
        assertEquals("http://files/pump.jpg", column("AttachmentUrl", "CustomerEquipment", "4100", "CustomerEquipmentId"));
        assertFalse(db.syncCheckCustomerEquipments());
        assertEquals("4100", column("CustomerEquipmentId", "CallPadEquipment", callPad, "CallPadEquipmentId"));

        String invoice = newRow("JobInvoice", "InvoiceId", "JobId", "J-1");
        // Each pair is a child table and the id column newRow reads back; every child links to the
        // invoice through InvoiceId.
        String[][] children = {{"InvoicePart", "InvoicePartId"}, {"InvoiceEquipment", "InvoiceEquipmentId"},
                {"JobServicePerformed", "ServicePerformedId"}, {"InvoiceEmail", "Email"}};
        for (String[] child : children) {
            newRow(child[0], child[1], "InvoiceId", invoice);
        }
        db.syncUpdateJobInvoice(invoice, "7100", db.syncJobInvoice(-1).getAsString("sync_date_millis"));
        db.syncUpdateInvoiceIdsToEquipmentPartsServicePerformed(invoice, "7100");
        db.syncUpdateInvoiceIdsToEmail(invoice, "7100");
        assertEquals("1", column("is_sync", "JobInvoice", "7100", "InvoiceId"));
        for (String[] child : children) {
            // Reads the first InvoiceId in each child table, and each must now be the server id
            // 7100.
            assertEquals(child[0], "7100", db.value("SELECT InvoiceId FROM " + child[0]));
        }
        // The queued email carries the server invoice id, and no other request follows it.
        ClsEmail email = db.getInvoiceEmailRequest(-1);
        assertEquals("7100", email.getInvoiceId());
        assertNull(db.getInvoiceEmailRequest(email.get_id()));
    }

    @Test
    public void checkForSyncSeesEachKindOfPendingRow() throws Exception {
        // Each TABLES entry gives the table name first, then a comma list whose first item is its
        // id column.
        for (String[] table : DatabaseTables.TABLES) {
            db.deleteAllRecords();
            assertFalse(db.checkForSync());
            // A row holding nothing but its temporary id is enough to count as pending.
            newRow(table[0], table[1].split(",")[0]);
            assertTrue(table[0], db.checkForSync());
        }
        db.deleteAllRecords();
        ContentValues appointment = new ContentValues();
        appointment.put("JobAppointmentId", "101");
        db.replaceSyncedRows("JobAppointment", Collections.singletonList(appointment));
        assertFalse(db.checkForSync());
        // Saving with the is_sync2 flag marks a downloaded appointment as edited for the report
        // upload.
        db.saveLocalEdit("JobAppointment", "JobAppointmentId", db.rowFor("JobAppointment", "JobAppointmentId", "101"), "is_sync2");
        assertTrue(db.checkForSync());
        assertEquals("101", db.syncJobAppointmentReport(-1).getAsString("JobAppointmentId"));
        // The report reader returns it, while the status-and-confirm list stays empty for it.
        assertTrue(db.syncJobAppointmentStatusAndConfirm().isEmpty());
    }

    @Test
    public void onlyNewInvoicesWithNothingOnThemAreDeletedAsBlank() throws Exception {
        String blank = newRow("JobInvoice", "InvoiceId", "JobId", "J-1");
        String withPart = newRow("JobInvoice", "InvoiceId", "JobId", "J-2");
        newRow("InvoicePart", "InvoicePartId", "InvoiceId", withPart);
        String withService = newRow("JobInvoice", "InvoiceId", "JobId", "J-3");
        newRow("JobServicePerformed", "ServicePerformedId", "InvoiceId", withService);
        ContentValues downloaded = new ContentValues();
        downloaded.put("InvoiceId", "701");
        db.replaceSyncedRows("JobInvoice", Collections.singletonList(downloaded));
        db.deleteBlankInvoices();
        // The blank new invoice is gone, so the lookup gives an empty result.
        assertEquals("", column("JobId", "JobInvoice", blank, "InvoiceId"));
        assertEquals("J-2", column("JobId", "JobInvoice", withPart, "InvoiceId"));
        assertEquals("J-3", column("JobId", "JobInvoice", withService, "InvoiceId"));
        // The downloaded invoice 701 has nothing on it either but is kept, because it is not a new
        // local row.
        assertEquals("1", db.value("SELECT COUNT(*) FROM JobInvoice WHERE InvoiceId='701'"));
    }
}
