/*
 * Exercises the main activity's shell on the stub host: the drawer entries with the header and
 * drawer lock each screen sets, the company switch and its upload of pending edits, the retry
 * dialog, the background job check and its timing, token expiry, back handling and the profile
 * picture. Local edits are made straight in the app's database through editPart, so each upload
 * can be checked against the stub's rows for company 1. Most tests clear stub.requests after
 * logging in, so later assertions see only the traffic of the step under test.
 */
package com.app.scc;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.app.scc.database.QueryDatabase;
import com.app.scc.prefs.PreferenceData;
import com.app.scc.sync.SyncLock;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainWindowTest extends HostCase {

    /**
     * The app's database singleton, read directly to check stored rows and pending-sync state.
     */
    private final QueryDatabase db = QueryDatabase.getInstance();

    private ListView drawerList() {
        // The list inside the navigation fragment, whose positions are the drawer entries tried
        // below.
        return ((View) activity.findViewById(R.id.fragNavigation)).findViewById(R.id.listView);
    }

    private int drawerLockMode() {
        return ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).getDrawerLockMode(GravityCompat.START);
    }

    private String dialogMessage() {
        return ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** A local edit of job part 601, pending until the next upload. */
    private void editPart(String quantity) {
        // Reads the stored row for job part 601, changes its quantity and saves it as a local edit
        // marked through is_sync, so db.checkForSync reports it pending until the next upload.
        android.content.ContentValues part = db.rowFor("JobPart", "JobPartId", "601");
        part.put("Quantity", quantity);
        db.saveLocalEdit("JobPart", "JobPartId", part, "is_sync");
    }

    @Test
    public void eachDrawerEntryOpensItsScreenWithTheHeaderAndDrawerStateOfTheSwitch() throws Exception {
        loggedIn("tech", "tech123");
        // tags[i] is the screen expected after a tap on drawer position i and rows[i] its list
        // count, with -1 where no count is checked.
        String[] tags = {"ManageAppointmentFragment", "FutureScheduleFragment", "SearchCallFragment", "CheckInOutFragment",
                "RolodexFragment", "MailFragment", "DashboardFragment", "MyAccountFragment", "ChangePasswordFragment", "LoginFragment"};
        int[] rows = {2, 1, 3, 2, 2, 2, 1, -1, -1, -1};
        for (int i = 0; i < tags.length; i++) {
            activity.openDrawer();
            drawerList().performItemClick(null, i, 0);
            // Waits for any resumed top fragment rather than a tag, since each entry opens a
            // different screen.
            waitFor(() -> top() != null && top().isResumed());
            assertEquals(tags[i], topTag());
            assertFalse(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
            // The last two entries, change password and login, are forms: they hide the header and
            // lock the drawer closed, while every other screen shows the header and unlocks it.
            boolean form = i >= 8;
            assertEquals(tags[i], !form, visible(R.id.relativeHeader));
            assertEquals(tags[i], form ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED, drawerLockMode());
            if (rows[i] >= 0) {
                assertEquals(tags[i], rows[i], list().getCount());
            }
            // Position 6 is the dashboard, whose first row shows the scheduled count.
            if (i == 6) {
                assertEquals("Scheduled: 3", list().getItemAtPosition(0));
            }
            // Back leaves the change-password form before the login entry is tried.
            if (i == 8) {
                activity.onBackPressed();
            }
        }
    }

    @Test
    public void theCompanyIconUploadsPendingRecordsThenSwitchesAndDownloadsTheNewCompany() throws Exception {
        loggedIn("tech", "tech123");
        // The restart runs its own background work; waiting until no sync runs keeps those
        // requests out of what follows.
        restartApp();
        waitFor(() -> top() != null && top().isResumed() && !SyncLock.isSyncing());
        stub.requests.clear();
        // The header carries the current company's colour before the switch.
        assertEquals(Color.parseColor("#2E7D32"), ((ColorDrawable) activity.findViewById(R.id.relativeHeader).getBackground()).getColor());
        java.util.ArrayList<String> names = new java.util.ArrayList<>();
        db.getCompanyData().forEach(company -> names.add(company.getCompanyName()));
        assertEquals("[Northside Heating, Lakeview Plumbing]", names.toString());
        // A pending edit that has to be uploaded to the old company before the switch leaves it.
        editPart("4");

        // imgRight opens the company list; position 1 is the second company, confirmed with OK.
        activity.findViewById(R.id.imgRight).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 1, 1);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // The switch is done when the local appointments come from the new company, its one-row
        // list is resumed and no sync runs.
        waitFor(() -> "Carla Diaz".equals(db.value("SELECT CustomerName FROM JobAppointment")) && top().isResumed()
                && list().getCount() == 1 && !SyncLock.isSyncing());
        // The edit reached company 1's job part on the stub, so the upload went out before the
        // switch.
        assertEquals("4", stub.rows("1", "JobPart").get(0).get("Quantity"));
        assertEquals("Lakeview Plumbing", PreferenceData.getString("pref_company_name"));
        assertEquals("2", PreferenceData.getCompanyId());
    }

    @Test
    public void retryOnTheDialogAfterASwitchUploadsAgainThenSwitchesToTheSameCompany() throws Exception {
        loggedIn("tech", "tech123");
        editPart("5");
        // The message the switch sends when its upload is done, arriving while a record is pending.
        java.lang.reflect.Field handler = MainFragmentActivity.class.getDeclaredField("handler");
        // The field is private, so it is opened by reflection; the message carries what 0, arg1 1
        // and the second company as obj.
        handler.setAccessible(true);
        Message.obtain((Handler) handler.get(activity), 0, 1, 0, db.getCompanyData().get(1)).sendToTarget();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // With part 601 still pending, the handler shows the unsynced-records dialog instead of
        // switching.
        assertTrue(dialogMessage().startsWith("Some records could not be synced"));
        // The negative button is the retry: it uploads again and then switches to the company
        // carried in the message.
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        waitFor(() -> "2".equals(PreferenceData.getCompanyId()) && !SyncLock.isSyncing() && top().isResumed() && list().getCount() == 1);
        // The retried upload put quantity 5 on company 1's job part.
        assertEquals("5", stub.rows("1", "JobPart").get(0).get("Quantity"));
    }

    @Test
    public void aRefusedNotificationPermissionStillRunsTheRequestedDownload() throws Exception {
        loggedIn("tech", "tech123");
        // Denied after login, so the sync icon has to ask for the permission.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        stub.requests.clear();
        syncIcon();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // The request is answered with a refusal directly on the activity, as the system would
        // answer it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // The download still runs; the wait also needs no sync running and the last dialog closed.
        waitFor(() -> stub.requests.contains("export-sync-data") && !SyncLock.isSyncing() && !ShadowDialog.getLatestDialog().isShowing());
        // Three appointments are stored after the requested download.
        assertEquals("3", db.value("SELECT COUNT(*) FROM JobAppointment"));
    }

    @Test
    public void offlineTheSyncIconKeepsTheEditPendingAndBlocksNothing() throws Exception {
        loggedIn("tech", "tech123");
        editPart("6");
        // An active network that reports DISCONNECTED makes the app see no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        syncIcon();
        // A single host pass lets the sync icon's work run.
        waitFor(() -> true);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Internet connection required", ShadowToast.getTextOfLatestToast());
        // checkForSync is still true: the edit of part 601 stays pending.
        assertTrue(db.checkForSync());
    }

    @Test
    public void theBackgroundCheckFindsAServerSideChangeAndOkDownloadsIt() throws Exception {
        loggedIn("tech", "tech123");
        stub.requests.clear();
        // With the stub unchanged the check finds nothing, so no alert dialog is showing
        // afterwards.
        activity.callJobAppointmentIds("7", "1");
        waitFor(() -> stub.requests.contains("export-technician-job-appointment-ids"));
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());

        // The server gains appointment 104, copied from its first row with a new id and customer,
        // and one more mail row copied from the first.
        Map<String, String> added = new HashMap<>(stub.rows("1", "JobAppointment").get(0));
        added.put("JobAppointmentId", "104");
        added.put("CustomerName", "Dana Evans");
        stub.rows("1", "JobAppointment").add(added);
        stub.rows("1", "Mail").add(new HashMap<>(stub.rows("1", "Mail").get(0)));
        // pref_time is set to one sync interval plus 1 s ago, so the restarted activity finds the
        // interval passed and runs the check on its own.
        PreferenceData.storeValue("pref_time", System.currentTimeMillis() - MainFragmentActivity.SYNC_INTERVAL - 1000);
        restartApp();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && dialogMessage().startsWith("Job records have been changed"));
        // The mail badge shows the new count before OK is pressed.
        assertEquals("3", ((android.widget.TextView) activity.findViewById(R.id.txtMailCount)).getText().toString());
        assertTrue(visible(R.id.relativeMailCount));
        // OK downloads the change; the list then shows three rows.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> "Dana Evans".equals(db.value("SELECT CustomerName FROM JobAppointment WHERE JobAppointmentId='104'"))
                && !SyncLock.isSyncing() && top() != null && top().isResumed());
        assertEquals(3, list().getCount());
    }

    @Test
    public void theBackgroundCheckWaitsForTheSyncIntervalAndTheBadgeFollowsTheCount() throws Exception {
        loggedIn("tech", "tech123");
        // Here pref_time leaves 60 s of the interval still to run, so the restart must not check.
        PreferenceData.storeValue("pref_time", System.currentTimeMillis() - MainFragmentActivity.SYNC_INTERVAL + 60000);
        stub.requests.clear();
        restartApp();
        // Two host passes around a 500 ms sleep give any delayed start a chance to send the
        // request.
        waitFor(() -> true);
        Thread.sleep(500);
        waitFor(() -> true);
        assertTrue(stub.requests.toString(), !stub.requests.contains("export-technician-job-appointment-ids"));

        // Each pair is the stored mail count and the expected badge, null meaning hidden: 5 and 9+
        // show the badge, while 0 and the empty string hide it.
        String[][] badges = {{"5", "5"}, {"0", null}, {"9+", "9+"}, {"", null}};
        for (String[] badge : badges) {
            PreferenceData.storeValue("pref_mail_count", badge[0]);
            activity.setMailCountInTextView();
            assertEquals(badge[0], badge[1] != null, visible(R.id.relativeMailCount));
        }
    }

    @Test
    public void anExpiredTokenRestoresThePreviousCompanyAndShowsLogin() throws Exception {
        loggedIn("tech", "tech123");
        // Company 2 is made current with 1 stored as the previous one, and the stub refuses the
        // token, so the answer comes back expired.
        PreferenceData.storeValue("pref_company_id_old", "1");
        PreferenceData.setCompanyId("2");
        PreferenceData.storeValue("pref_token", "expired-token");
        activity.callJobAppointmentIds("7", "2");
        waitFor(() -> "LoginFragment".equals(topTag()));
        // The expired answer restored company 1 and put the login screen up without the header.
        assertEquals("1", PreferenceData.getCompanyId());
        assertFalse(visible(R.id.relativeHeader));
    }

    @Test
    public void backClosesTheDrawerFirstThenAsksBeforeExiting() throws Exception {
        loggedIn("tech", "tech123");
        activity.openDrawer();
        // Host passes let the drawer settle before and after the first back.
        waitFor(() -> true);
        activity.onBackPressed();
        waitFor(() -> true);
        assertFalse(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        // The first back only closed the drawer; the second asks, and OK finishes the activity.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertEquals("Are you sure you want to exit?", dialogMessage());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void afterCreatingAnAddOnOkStartsTheFullDownload() throws Exception {
        loggedIn("tech", "tech123");
        stub.requests.clear();
        // Called directly, as after an add-on is created; its question dialog shows at once.
        activity.fullSyncRequestAfterCreateAddOn();
        assertEquals("Would you now like to sync to download the new job?", dialogMessage());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> stub.requests.contains("export-sync-data") && !SyncLock.isSyncing());
    }

    @Test
    public void aPicturePickedFromTheGalleryShowsInTheDrawer() throws Exception {
        loggedIn("tech", "tech123");
        activity.switchToMyAccount();
        waitFor(() -> "MyAccountFragment".equals(topTag()));
        click(R.id.btnSecond);
        // The picker request is read back from the shadow activity, so no gallery opens.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        File picked = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // An 8 by 8 PNG written to the cache directory is returned as the picked file.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ImageView profile = ((View) activity.findViewById(R.id.fragNavigation)).findViewById(R.id.imgProfile);
        assertTrue(profile.getDrawable() instanceof BitmapDrawable);
        // Width 8 shows the drawer image was decoded from the picked file.
        assertEquals(8, ((BitmapDrawable) profile.getDrawable()).getBitmap().getWidth());
    }
}
