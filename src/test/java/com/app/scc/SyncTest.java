/*
 * Checks the sync pass end to end against the in-memory StubServer. Each case logs in or starts
 * the app through HostCase, makes local edits through the QueryDatabase singleton, and starts a
 * pass from the sync icon or from SyncService. It then compares the stub's rows for company "1"
 * and its ordered request log with what is left in the local database. SyncLock is shared across
 * the cases, so a case that takes the lock by hand ends it itself.
 */
package com.app.scc;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.app.scc.database.DBAdapter;
import com.app.scc.database.QueryDatabase;
import com.app.scc.prefs.PreferenceData;
import com.app.scc.service.SyncService;
import com.app.scc.sync.SyncAtLogin;
import com.app.scc.sync.SyncLock;
import com.app.scc.utility.ProgressDialogUtility;
import com.app.scc.utility.Utility;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SyncTest extends HostCase {

    /**
     * This is the same singleton the app writes to, so edits made here are the ones the sync pass
     * finds pending.
     */
    private final QueryDatabase db = QueryDatabase.getInstance();

    /** A local edit of the row whose column has that value, or a new row when value is null. */
    private String edit(String table, String idColumn, String value, String... changes) throws InterruptedException {
        // For an existing row, rowFor supplies its current columns so that only the named columns
        // change. A null value starts an empty row, which is saved as a new one.
        ContentValues row = value == null ? new ContentValues() : db.rowFor(table, idColumn, value);
        // The changes are name/value pairs: ("Status", "Checked In") puts one column. An odd count
        // would read past the end of the array.
        for (int i = 0; i < changes.length; i += 2) {
            row.put(changes[i], changes[i + 1]);
        }
        // The pause keeps each edit out of the previous edit's millisecond, which the newest-first
        // query below relies on to return the row just saved.
        Thread.sleep(2);
        // Only the first change name picks the flag column: a Report edit is marked in is_sync2,
        // and every other edit in is_sync.
        db.saveLocalEdit(table, idColumn, row, changes[0].equals("Report") ? "is_sync2" : "is_sync");
        // Returns the local id of the newest row in the table. Later edits use it to point child
        // rows at a new parent, as the invoice id does for the invoice children.
        return db.value("SELECT " + idColumn + " FROM " + table + " ORDER BY sync_date_millis DESC LIMIT 1");
    }

    /**
     * Gives the first row of company "1" whose column equals the value, or null when none does.
     * The value must not be null.
     */
    private Map<String, String> stubRow(String table, String column, String value) {
        return stub.rows("1", table).stream().filter(r -> value.equals(r.get(column))).findFirst().orElse(null);
    }

    @Test
    public void theSyncIconUploadsEveryKindOfLocalEditThenDownloadsTheServerIds() throws Exception {
        loggedIn("tech", "tech123");
        File photo = new File(app.getFilesDir(), "pump.jpg");
        Files.write(photo.toPath(), "jpeg".getBytes());
        edit("JobAppointment", "JobAppointmentId", "101", "Status", "Checked In");
        edit("JobAppointment", "JobAppointmentId", "102", "Report", "Replaced the valve");
        // The new equipment row carries a local file path as its attachment, so the pass has to
        // upload the file. The assertion below expects an http URL in its place.
        String equipment = edit("CustomerEquipment", "CustomerEquipmentId", null, "EquipmentName", "Pump", "CustomerId", "302",
                "AttachmentUrl", photo.getPath());
        // The child points at the equipment's local id. The pass must swap that for the id the
        // server assigns, which is checked further on.
        edit("CallPadEquipment", "CallPadEquipmentId", null, "EquipmentName", "Pump", "CustomerEquipmentId", equipment);
        edit("PartOrdersQueue", "PartOrderQueueId", null, "PartNumber", "SEAL-3", "JobId", "J-1002");
        edit("JobPart", "JobPartId", null, "PartNumber", "SEAL-3", "JobId", "J-1002");
        edit("ReceivedPayment", "ReceivedPaymentId", "741", "IsDeleted", "1");
        edit("Document", "CallPadHistoryLogId", null, "JobId", "J-1002", "Document", photo.getPath());
        edit("StickyNote", "CallPadHistoryLogId", null, "Note", "Gate code 1234", "JobId", "J-1002");
        // The invoice's local id becomes the parent of the part, equipment, service and e-mail
        // rows added next.
        String invoice = edit("JobInvoice", "InvoiceId", null, "JobId", "J-1002", "Total", "75.00");
        edit("InvoicePart", "InvoicePartId", null, "PartNumber", "SEAL-3", "InvoiceId", invoice);
        edit("InvoiceEquipment", "InvoiceEquipmentId", null, "EquipmentName", "Pump", "InvoiceId", invoice);
        edit("JobServicePerformed", "ServicePerformedId", null, "Description", "Sealed the pump", "InvoiceId", invoice);
        edit("InvoiceEmail", "Email", null, "Email", "bob@example.com", "InvoiceId", invoice, "JobId", "J-1002");
        // Invoice 701 already exists, so this edit updates it rather than creating a new invoice.
        edit("JobInvoice", "InvoiceId", "701", "Total", "199.00");

        syncIcon();
        // The download after the uploads, done once its wait dialog is gone.
        waitFor(() -> stub.requests.contains("send-Invoice-to-technician")
                && stub.requests.lastIndexOf("export-sync-data") > stub.requests.indexOf("send-Invoice-to-technician")
                && "ManageAppointmentFragment".equals(topTag()) && !SyncLock.isSyncing() && !ShadowDialog.getLatestDialog().isShowing());

        assertEquals("Checked In", stubRow("JobAppointment", "JobAppointmentId", "101").get("Status"));
        assertEquals("Replaced the valve", stubRow("JobAppointment", "JobAppointmentId", "102").get("Report"));
        Map<String, String> pump = stubRow("CustomerEquipment", "EquipmentName", "Pump");
        assertTrue(pump.get("AttachmentUrl").startsWith("http://"));
        assertEquals(pump.get("CustomerEquipmentId"), stubRow("CallPadEquipment", "EquipmentName", "Pump").get("CustomerEquipmentId"));
        assertEquals("SEAL-3", stub.rows("1", "PartOrdersQueue").get(0).get("PartNumber"));
        assertEquals("J-1002", stubRow("JobPart", "PartNumber", "SEAL-3").get("JobId"));
        // StubServer.importRow removes a row posted with IsDeleted=1, so no row with this id is
        // left on the server.
        assertEquals(null, stubRow("ReceivedPayment", "ReceivedPaymentId", "741"));
        assertTrue(stub.rows("1", "Document").get(0).get("AttachmentUrl").startsWith("http://"));
        assertEquals("J-1002", stubRow("StickyNote", "Note", "Gate code 1234").get("JobId"));
        String serverInvoice = stubRow("JobInvoice", "JobId", "J-1002").get("InvoiceId");
        // The message argument names the child table when one of them still carries the local
        // invoice id instead of the server's.
        for (String child : new String[]{"InvoicePart", "InvoiceEquipment", "JobServicePerformed"}) {
            assertEquals(child, serverInvoice, stub.rows("1", child).get(1).get("InvoiceId"));
        }
        // SentInvoiceEmail holds what the stub recorded for send-Invoice-to-technician. Its
        // InvoiceId must therefore be the server id as well.
        assertEquals(serverInvoice, stub.rows("1", "SentInvoiceEmail").get(0).get("InvoiceId"));
        assertEquals("199.00", stubRow("JobInvoice", "InvoiceId", "701").get("Total"));

        // Nothing pending may be left once every upload has been accepted.
        assertFalse(db.checkForSync());
        assertEquals("Checked In", db.value("SELECT Status FROM JobAppointment WHERE JobAppointmentId='101'"));
        assertEquals(pump.get("CustomerEquipmentId"), db.value("SELECT CustomerEquipmentId FROM CallPadEquipment WHERE EquipmentName='Pump'"));
        // These assertions expect an empty string when no row matches: the deleted payment and the
        // sent e-mail row are gone locally as well.
        assertEquals("", db.value("SELECT _id FROM ReceivedPayment WHERE ReceivedPaymentId='741'"));
        assertEquals("", db.value("SELECT _id FROM InvoiceEmail"));
    }

    @Test
    public void aStepTheServerRefusesLeavesItsRowPendingAndTheLogReachesTheServer() throws Exception {
        loggedIn("tech", "tech123");
        edit("JobPart", "JobPartId", "601", "Quantity", "3");
        // With the stub's JobPart rows cleared, row 601 cannot be found, so importRow refuses the
        // update with HTTP 400.
        stub.rows("1", "JobPart").clear();
        syncIcon();
        waitFor(() -> stub.requests.contains("log-upload") && Collections.frequency(stub.requests, "export-sync-data") == 2
                && !SyncLock.isSyncing());
        // The refused row must keep is_sync=0 so that a later pass sends it again.
        assertEquals("3", db.value("SELECT Quantity FROM JobPart WHERE JobPartId='601' AND is_sync=0"));
        File logs = app.getExternalFilesDir(null);
        // Waits until the log file has been removed after the log-upload request.
        waitFor(() -> !new File(logs, "log_C1_U7.txt").exists());
    }

    @Test
    public void aHeldLockMeansNoSecondPass() throws Exception {
        loggedIn("tech", "tech123");
        edit("JobPart", "JobPartId", "601", "Quantity", "3");
        stub.requests.clear();
        // Another holder takes the lock first, so syncAll must send nothing and must leave both
        // the lock and the pending edit in place.
        assertTrue(SyncLock.tryStart("other"));
        SyncService.syncAll(app);
        assertTrue(stub.requests.isEmpty());
        assertTrue(SyncLock.isSyncing());
        assertTrue(db.checkForSync());
        // Ends the lock taken above so that it does not block later passes.
        SyncLock.end();
    }

    @Test
    public void aStepThatFailsOnTheDatabaseEndsThePassAndReleasesTheLock() throws Exception {
        loggedIn("tech", "tech123");
        edit("JobPart", "JobPartId", "601", "Quantity", "3");
        // Dropping this table makes the step that reads sticky notes fail inside the database
        // during the pass.
        DBAdapter.getDBAdapter().getWritableDatabase().execSQL("DROP TABLE StickyNote");
        SyncService.syncAll(app);
        assertFalse(SyncLock.isSyncing());
        // The JobPart change still reached the server, so its step ran before the failing one. The
        // assertions follow syncAll directly, with no wait in between.
        assertEquals("3", stubRow("JobPart", "JobPartId", "601").get("Quantity"));
    }

    @Test
    public void aMasterDownloadWithNoResponseEndsTheLockAndTheDialog() throws Exception {
        startApp();
        assertTrue(SyncLock.tryStart("SyncAtLogin"));
        ProgressDialogUtility.show(activity, null, false);
        // A null result stands for a master download that got no response. Both the lock and the
        // dialog shown just above must be released.
        new SyncAtLogin(activity).onTaskComplete(null);
        assertFalse(SyncLock.isSyncing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theMasterDownloadRetriesOnceThenReportsAnErrorAndTheActivityRestoresTheCompany() throws Exception {
        loggedIn("tech", "tech123");
        // Switches the company to one the case expects the server to refuse. It then looks for two
        // export-sync-data requests, a log upload, and company "1" with its name restored.
        PreferenceData.setCompanyId("9");
        stub.requests.clear();
        syncIcon();
        waitFor(() -> stub.requests.contains("log-upload") && "1".equals(PreferenceData.getCompanyId()));
        assertEquals(2, Collections.frequency(stub.requests, "export-sync-data"));
        assertEquals("Northside Heating", PreferenceData.getString("pref_company_name"));
    }

    @Test
    public void aGrantedLocationPermissionStartsGpsAndItsFixIsUploadedAfterThePass() throws Exception {
        loggedIn("tech", "tech123");
        // With the permission not yet granted, the call asks for it instead of starting GPS, as
        // the next assertion checks.
        Utility.startGpsService(activity, activity, null);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(13.4);
        fix.setTime(1000);
        // The fix is in place before the grant, so GPS can report it as soon as it starts.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Delivers the grant the way the system would after the prompt. This starts GPS, and the
        // test then waits for the stored latitude.
        activity.onRequestPermissionsResult(Utility.REQ_LOCATION_PERMISSION, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> "52.5".equals(PreferenceData.getString("pref_latitude")));

        // Earlier passes may have sent an empty fix: the new one comes after them.
        int before = stub.rows("1", "GpsLog").size();
        SyncService.startSync(activity, SyncService.SYNC_TYPE_NORMAL, null);
        // StubServer appends one GpsLog row for each GPS-upload request, so the row at index
        // before is the first one sent after this fix.
        waitFor(() -> stub.rows("1", "GpsLog").size() > before);
        List<Map<String, String>> gps = stub.rows("1", "GpsLog");
        assertEquals("13.4", gps.get(before).get("Longitude"));
        // GpsTime carries the fix's time of 1000 ms unchanged.
        assertEquals("1000", gps.get(before).get("GpsTime"));
    }
}
