/*
 * Walks the job screens reached from today's appointments: the job detail and its side panel,
 * rotation and restart, the search screen, check-in and check-out, every editing screen's
 * save-on-back dialog and the map's full-screen mode. openFirstJob always goes back through the
 * appointments list to the first job, and openScreen then taps a row of the job detail, so
 * positions in the tests are positions in that job's list.
 */
package com.app.scc;

import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.app.scc.database.QueryDatabase;
import com.app.scc.fragment.EditRowFragment;
import com.app.scc.fragment.MapFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ScreensTest extends HostCase {

    /**
     * Read directly to check what each screen stored and what is pending sync.
     */
    private final QueryDatabase db = QueryDatabase.getInstance();

    /** From today's appointments, the job of the first one. */
    private void openFirstJob() throws Exception {
        activity.switchToManageAppointment();
        waitFor(() -> "ManageAppointmentFragment".equals(topTag()) && top().isResumed());
        tapRow(0);
        waitFor(() -> "ManageJobDetailFragment".equals(topTag()) && top().isResumed());
    }

    private void openScreen(int position) throws Exception {
        tapRow(position);
        // Done when a screen other than the job detail is resumed on top.
        waitFor(() -> !"ManageJobDetailFragment".equals(topTag()) && top().isResumed());
    }

    @Test
    public void aTapOnAnAppointmentShowsTheJobReadOnlyInTheSidePanelAndInFull() throws Exception {
        loggedIn("tech", "tech123");
        openFirstJob();
        assertEquals("Job J-1001", title());
        // The job list has twelve rows, and the back arrow replaces the left icon.
        assertEquals(12, list().getCount());
        assertTrue(visible(R.id.imgLeftArrow));
        assertFalse(visible(R.id.imgLeft));
        androidx.fragment.app.Fragment panel = activity.getSupportFragmentManager().findFragmentById(R.id.frmContainer);
        // The side panel in frmContainer holds a second job-detail fragment under its own tag,
        // with an empty list.
        assertEquals("ManageJobDetailFragment1", panel.getTag());
        assertEquals(0, ((android.widget.ListView) panel.requireView().findViewById(R.id.listView)).getCount());
    }

    @Test
    public void turningTheDeviceOnAJobKeepsItAndARecreatedAppComesBackWithoutACrash() throws Exception {
        loggedIn("tech", "tech123");
        openFirstJob();
        MainFragmentActivity shown = activity;
        // The landscape qualifier plus configurationChange keeps the same activity instance, so
        // the job stays shown without recreation.
        org.robolectric.RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertSame(shown, controller.get());
        assertEquals("Job J-1001", title());
        assertTrue(visible(R.id.imgExpandCollapse));
        // A real recreate goes back to appointments, and the panel shows the job opened before.
        restartApp();
        waitFor(() -> "ManageAppointmentFragment".equals(topTag()) && top().isResumed());
        assertEquals(2, list().getCount());
        androidx.fragment.app.Fragment panel = activity.getSupportFragmentManager().findFragmentById(R.id.frmContainer);
        assertTrue(((android.widget.TextView) panel.requireView().findViewById(R.id.txtInfo)).getText().toString().startsWith("Job J-1001"));
    }

    @Test
    public void typingInSearchCallFiltersTheAppointmentsAndOpensTheResult() throws Exception {
        loggedIn("tech", "tech123");
        activity.switchToSearchCall();
        waitFor(() -> "SearchCallFragment".equals(topTag()) && top().isResumed());
        // The typed text narrows the list to one result, which a tap opens.
        type(R.id.edtSearch, "elm road");
        assertEquals(1, list().getCount());
        tapRow(0);
        waitFor(() -> "ManageJobDetailFragment".equals(topTag()) && top().isResumed());
        assertEquals("Search result: Job J-1002", title());
    }

    @Test
    public void checkInThenCheckOutIsALocalEditOfTheStatus() throws Exception {
        loggedIn("tech", "tech123");
        activity.switchToCheckInOut();
        waitFor(() -> "CheckInOutFragment".equals(topTag()) && top().isResumed());
        tapRow(0);
        // The first tap checks in, stored as an unsynced row with is_sync 0; the second checks
        // out, leaving one status change for upload.
        assertEquals("Checked In", db.value("SELECT Status FROM JobAppointment WHERE JobAppointmentId='101' AND is_sync=0"));
        tapRow(0);
        assertEquals("Checked Out", db.value("SELECT Status FROM JobAppointment WHERE JobAppointmentId='101'"));
        assertEquals(1, db.syncJobAppointmentStatusAndConfirm().size());
    }

    @Test
    public void everyEditingScreenAsksOnBackAndYesStoresItsRowForTheNextSync() throws Exception {
        loggedIn("tech", "tech123");
        // Each pair is the table and column that screen i edits, where i is also the row tapped in
        // the job list.
        String[][] rows = {{"JobAppointment", "Report"}, {"CallPadEquipment", "EquipmentName"},
                {"CustomerEquipment", "EquipmentName"}, {"JobInvoice", "Total"}, {"JobInvoice", "Description"},
                {"JobInvoice", "BillingAddress"}, {"JobInvoice", "PONumber"}, {"InvoiceEquipment", "EquipmentName"},
                {"InvoicePart", "PartNumber"}, {"JobServicePerformed", "Description"}, {"ReceivedPayment", "Amount"}};
        for (int i = 0; i < rows.length; i++) {
            openFirstJob();
            openScreen(i);
            EditRowFragment screen = (EditRowFragment) top();
            // A fresh screen reports no change until text is typed.
            assertFalse(topTag(), screen.isChanged());
            type(R.id.edtFirst, "edit " + i);
            assertTrue(screen.isChanged());
            activity.onBackPressed();
            // OK on the back dialog saves the row and clears the change flag.
            clickDialog(AlertDialog.BUTTON_POSITIVE);
            waitFor(() -> "ManageJobDetailFragment".equals(topTag()));
            assertFalse(screen.isChanged());
            // The appointment row marks its pending edit in is_sync2 and every other table in
            // is_sync, 0 meaning waiting for upload; the typed value is bound as the query
            // parameter.
            String flag = i == 0 ? "is_sync2" : "is_sync";
            assertEquals(topTag(), "1", db.value("SELECT COUNT(*) FROM " + rows[i][0] + " WHERE " + rows[i][1] + "=? AND " + flag + "=0", "edit " + i));
        }
    }

    @Test
    public void noDiscardsTheEditAndLeaves() throws Exception {
        loggedIn("tech", "tech123");
        openFirstJob();
        openScreen(0);
        // The screen opens with the stored report of appointment 101.
        assertEquals("Boiler pressure low", ((EditText) top().requireView().findViewById(R.id.edtFirst)).getText().toString());
        type(R.id.edtFirst, "Something else");
        activity.onBackPressed();
        // No leaves without saving: the stored report is unchanged and nothing is pending.
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        waitFor(() -> "ManageJobDetailFragment".equals(topTag()));
        assertEquals("Boiler pressure low", db.value("SELECT Report FROM JobAppointment WHERE JobAppointmentId='101'"));
        assertFalse(db.checkForSync());
    }

    @Test
    public void theMapGoesFullScreenAndBackLeavesFullScreenFirst() throws Exception {
        loggedIn("tech", "tech123");
        openFirstJob();
        // Row 11 opens the map.
        openScreen(11);
        MapFragment map = (MapFragment) top();
        click(R.id.btnFirst);
        // Full screen hides the header; the first back only leaves full screen and stays on the
        // map, the second returns to the job.
        assertTrue(map.isFullScreen);
        assertFalse(visible(R.id.relativeHeader));
        activity.onBackPressed();
        assertFalse(map.isFullScreen);
        assertTrue(visible(R.id.relativeHeader));
        assertEquals("MapFragment", topTag());
        activity.onBackPressed();
        waitFor(() -> "ManageJobDetailFragment".equals(topTag()));
    }
}
