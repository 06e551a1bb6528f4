/*
 * Hosts the app's screens in one activity. It swaps fragments into a single container, keeps the
 * header and navigation drawer in step with the screen on top, and asks to save before leaving
 * screens with unsaved edits. It also drives data sync, which can start on create, from a
 * once-a-minute check while resumed, from the header sync button or on a company change. Each path
 * either starts SyncService, after the Android 13 notification prompt, or asks the server for
 * changed job appointment ids. Sync results arrive by local broadcast or as a stored last result,
 * and handleSyncResult handles them in one place, committing or rolling back the company kept in
 * PreferenceData. The pref_time timestamp is shared state: several prompts and a successful master
 * sync reset it, and the automatic checks wait until more than SYNC_INTERVAL has passed since it.
 */
package com.app.scc;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.scc.database.QueryDatabase;
import com.app.scc.fragmanageaccount.ManageAccDetailsBillingLocationFragment;
import com.app.scc.fragmanageaccount.ManageAccDetailsOtherFragment;
import com.app.scc.fragmanageaccount.ManageAccDetailsViewFragment;
import com.app.scc.fragmanageaccount.ManageAccountEquipmentInvoiceViewFragment;
import com.app.scc.fragmanageaccount.ManageAccountFragment;
import com.app.scc.fragmanageaccount.ManageAccountPartsDialogFragment;
import com.app.scc.fragmanageaccount.ManageAccountingDetailsFragment;
import com.app.scc.fragmanageaccount.ManageServicePerformedDetailsFragment;
import com.app.scc.fragmanagereport.ManageReportEquipmentViewFragment;
import com.app.scc.fragmanagereport.ReportFragment;
import com.app.scc.fragment.ChangePasswordFragment;
import com.app.scc.fragment.CheckInOutFragment;
import com.app.scc.fragment.DashboardFragment;
import com.app.scc.fragment.FutureScheduleFragment;
import com.app.scc.fragment.LoginFragment;
import com.app.scc.fragment.MailFragment;
import com.app.scc.fragment.ManageAppointmentFragment;
import com.app.scc.fragment.ManageJobDetailFragment;
import com.app.scc.fragment.MapFragment;
import com.app.scc.fragment.MyAccountFragment;
import com.app.scc.fragment.NavigationFragment;
import com.app.scc.fragment.ReceivePaymentPopupFragment;
import com.app.scc.fragment.RolodexFragment;
import com.app.scc.fragment.SearchCallFragment;
import com.app.scc.jsonparser.ParserJobAppointmentIds;
import com.app.scc.model.ClsAppointment;
import com.app.scc.model.ClsCompany;
import com.app.scc.network.AsyncTaskCompleteListener;
import com.app.scc.network.ClsNetworkResponse;
import com.app.scc.network.NetworkParam;
import com.app.scc.network.NetworkTask;
import com.app.scc.prefs.PreferenceData;
import com.app.scc.service.SyncService;
import com.app.scc.sync.SyncAtLogin;
import com.app.scc.sync.SyncLock;
import com.app.scc.ui.permission.OnRequestPermission;
import com.app.scc.utility.CameraImageHandler;
import com.app.scc.utility.ProgressDialogUtility;
import com.app.scc.utility.Utility;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainFragmentActivity extends AppCompatActivity implements View.OnClickListener, OnRequestPermission {

    /**
     * Index of the company ticked in the company dialog. It is reset to the current company's row
     * each time the dialog opens, and the dialog's OK button reads it.
     */
    int selected = 0;
    /**
     * Request code sent with the job appointment id call. asyncTaskCompleteListener matches it to
     * pick the parser and the follow-up.
     */
    private static final int REQ_GET_JOB_APPOINTMENT_IDS = 1001;
    private RelativeLayout relativeHeader;
    private LinearLayout linearNavMenu;
    private TextView txtTitle;
    private TextView txtMailCount = null;
    private ImageView imgLeft, imgLeftArrow, imgRight, imgSync, imgExpandCollapse;
    private DrawerLayout drawer;
    private FrameLayout frmContainer;
    private AsyncTask asyncTask;
    private static final String TAG = MainFragmentActivity.class.getSimpleName();

    /**
     * Minimum age of pref_time, in milliseconds, before onCreate or the periodic handler check
     * starts a background check. The comparison is strict, so exactly 600000 ms is not enough.
     */
    public static long SYNC_INTERVAL = 600000; // 10 minutes in millis
    public static long BG_SYNC_INTERVAL = 300000; // 5 minutes in millis
    private MySyncCheckThread mySyncCheckThread;
    /**
     * Tag of the screen last put in place by switchFragment or setCurrentTop. It is static, so all
     * instances share it and it outlives a recreated activity. onBackPressed compares it exactly,
     * case included, to pick the unsaved-changes check.
     */
    private static String CURRENT_TOP = "";

    /**
     * Lets code outside this class record which screen is on top when it changes screens without
     * switchFragment, so back handling looks up the right fragment.
     */
    public static void setCurrentTop(String top) {
        CURRENT_TOP = top;
    }

    /**
     * Every layout set here draws edge to edge. The window stops fitting system windows, status
     * bar icons turn dark, and the root content view is padded by the system bar insets each time
     * insets are applied, which keeps content clear of the bars. onCreate calls this before init,
     * which looks up the views.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        // Enable Edge-to-Edge layout
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // Set status bar contrast
        WindowInsetsControllerCompat insetsController =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // The null check skips the icon colour when no controller is returned.
        if (insetsController != null) {
            // Dark status bar icons for a light background
            insetsController.setAppearanceLightStatusBars(true);
        }

        View rootView = findViewById(android.R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());

            // Apply padding to avoid overlapping with system bars
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            // Returning the insets unconsumed lets child views still see them.
            return insets;
        });
    }

    /**
     * Can be called from a worker thread, because the toast is posted to the UI thread. A String
     * is shown as text and an Integer as a string resource id. A null activity, a null msg or any
     * other type shows nothing. Inside this activity, calls like toast(this, ...) bind to this
     * overload, since Activity is more specific than Context.
     */
    public static void toast(final Activity activity, final Object msg) {
        if (activity == null || msg == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (msg instanceof String) {
                    Toast.makeText(activity, (String) msg, Toast.LENGTH_SHORT).show();
                } else if (msg instanceof Integer) {
                    Toast.makeText(activity, (int) msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Shows the toast on the calling thread with the same String and Integer rule. Unlike the
     * Activity overload it does not switch threads. A null msg fails both instanceof checks and
     * shows nothing.
     */
    public static void toast(final Context context, final Object msg) {
        if (context == null) {
            return;
        }
        if (msg instanceof String) {
            Toast.makeText(context, (String) msg, Toast.LENGTH_SHORT).show();
        } else if (msg instanceof Integer) {
            Toast.makeText(context, (int) msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Order matters here: the layout must be set before init looks up views, and init must run
     * before setTheme colours the header. pref_is_logged_in picks the first screen, either login
     * or the appointment list. A start-up sync is tried only while the process is in the
     * foreground. A background check also runs when the device is online, someone is logged in and
     * pref_time is more than SYNC_INTERVAL old.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_fragment);
        Utility.trimLogFile();
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide(); // Hide the ActionBar / Title bar
        }
        init();
        setTheme();
        if (!PreferenceData.getBoolean("pref_is_logged_in")) {
            switchToLogin();
        } else {
            switchToManageAppointment();
        }
        Utility.logDeviceInfo();

        // Start SyncService
        if (isAppInForeground()) {
            try {
                // Starting the service while the system treats the process as background can
                // throw. The exception is only logged, and the activity carries on without a
                // start-up sync.
                startSyncWithPermissionCheck(SyncService.SYNC_TYPE_ON_START, null);
            } catch (Exception e) {
                Utility.log(TAG, "SyncService start blocked by system: " + e.getMessage());
            }
        } else {
            Utility.log(TAG, "App in background, skipping SyncService start");
        }

        // Example: a pref_time stored 11 minutes ago gives 660000 > 600000, so the check runs. One
        // stored 9 minutes ago gives 540000, so it is skipped.
        if (Utility.checkInternetConnection(this) && PreferenceData.getBoolean("pref_is_logged_in") && System.currentTimeMillis() - PreferenceData.getLong("pref_time") > MainFragmentActivity.SYNC_INTERVAL) {
            Utility.log("TAG", "onCreate Sync Dialog Execute");
            checkSyncInBackground();
        }
    }

    /**
     * Shows a blocking progress dialog that matches the sync type, then hands the request to
     * SyncService. Master syncs get the short please-wait text, background syncs get no dialog,
     * and every other type gets the syncing-records text. handleSyncResult dismisses the dialog
     * when the result comes back.
     */
    private void startSyncService(int syncType, ClsCompany company) {
        // Offline the pass cannot run, and the dialog below would stay until the connection is back.
        if (!Utility.checkInternetConnection(this)) {
            toast(this, "Internet connection required");
            return;
        }
        if (syncType == SyncService.SYNC_TYPE_MASTER) {
            ProgressDialogUtility.show(this, getString(R.string.please_wait), false);
        } else if (syncType != SyncService.SYNC_TYPE_BACKGROUND) {
            ProgressDialogUtility.show(this, getString(R.string.syncing_records_please_wait), false);
        }

        // The company matters only for SYNC_TYPE_COMPANY. All other callers here pass null.
        SyncService.startSync(this, syncType, company);
    }

    /**
     * On Android 13 and later the notification permission is checked first. If it is missing, the
     * request is parked and the permission prompt is launched. The sync then starts from the
     * launcher's callback, whatever the answer. Below Android 13 the sync starts at once.
     */
    private void startSyncWithPermissionCheck(int syncType, ClsCompany company) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                // Already granted
                startSyncService(syncType, company);
            } else {
                // Ask user, via the launcher
                if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    // The launcher's callback receives only the grant result, so the sync type and
                    // company are parked in fields for it to read.
                    pendingSyncType = syncType;
                    pendingCompany = company;
                    notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                } else {
                    // Directly request
                    pendingSyncType = syncType;
                    pendingCompany = company;
                    notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                }
            }
        } else {
            // No need to request permission for < Android 13
            startSyncService(syncType, company);
        }
    }

    /**
     * Sync request waiting on the notification permission answer. It is set just before the prompt
     * launches and reset to 0 and null once the callback has started the sync.
     */
    private int pendingSyncType;
    private ClsCompany pendingCompany;

    /**
     * Registered in a field initializer, so registration happens before the activity is started,
     * as registerForActivityResult requires.
     */
    private final ActivityResultLauncher<String> notificationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        if (isGranted) {
            // Safe to start sync
            startSyncService(pendingSyncType, pendingCompany);
        } else {
            // The sync service runs without this permission too, only its notification is not
            // shown, so the requested sync still starts with its type and company.
            startSyncService(pendingSyncType, pendingCompany);
            Toast.makeText(this, "Enable notifications for reliable background sync", Toast.LENGTH_LONG).show();
        }
        // The parked request is cleared once used, so the activity no longer holds the company.
        pendingSyncType = 0;
        pendingCompany = null;
    });

    private void runBackgroundSync(Context context) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // Perform the sync logic here
            SyncService.syncAll(context.getApplicationContext());
        });
        // Its thread ends once the sync is done.
        executor.shutdown();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (asyncTask != null) {
            asyncTask.cancel(true);
        }
    }

    // Helper method to check if app is in foreground
    private boolean isAppInForeground() {
        // The activity's own lifecycle is still below STARTED in onCreate, so the process's
        // importance tells.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        // getMyMemoryState fills info for this process. Only IMPORTANCE_FOREGROUND counts, so any
        // lower importance, such as visible, returns false.
        ActivityManager.getMyMemoryState(info);
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }


    /**
     * Caches the header, drawer and side-pane views and routes their clicks to onClick.
     * relativeMailCount must be assigned before setMailCountInTextView runs at the end, because
     * the badge visibility is set through it.
     */
    private void init() {
        drawer = findViewById(R.id.drawer_layout);
        relativeHeader = findViewById(R.id.relativeHeader);
        linearNavMenu = findViewById(R.id.linearNavMenu);
        imgLeft = findViewById(R.id.imgLeft);
        imgLeft.setOnClickListener(this);
        imgLeftArrow = findViewById(R.id.imgLeftArrow);
        imgLeftArrow.setOnClickListener(this);
        imgRight = findViewById(R.id.imgRight);
        imgRight.setOnClickListener(this);
        txtTitle = findViewById(R.id.txtTitle);
        txtMailCount = findViewById(R.id.txtMailCount);
        relativeMailCount = findViewById(R.id.relativeMailCount);
        relativeMailCount.setOnClickListener(this);
        imgSync = findViewById(R.id.imgSync);
        imgSync.setOnClickListener(this);
        frmContainer = findViewById(R.id.frmContainer);
        imgExpandCollapse = findViewById(R.id.imgExpandCollapse);
        imgExpandCollapse.setOnClickListener(this);
        setMailCountInTextView();
    }

    /**
     * Replaces whatever is in R.id.container and records tag as CURRENT_TOP for onBackPressed.
     * commitAllowingStateLoss lets the switch go ahead even after the state has been saved; the
     * change is then left out of that saved state. The tag also sets the chrome. The login, forgot
     * and change-password screens hide the header and lock the drawer. Of the other screens, only
     * the appointment, search-call and mail screens unlock the drawer. Tags are compared ignoring
     * case, and tag must not be null.
     */
    public void switchFragment(Fragment fragment, String tag, boolean isAddToStack) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, fragment, tag);
        if (isAddToStack) {
            fragmentTransaction.addToBackStack(null);
        }
        fragmentTransaction.commitAllowingStateLoss();
        CURRENT_TOP = tag;
        if (tag.equalsIgnoreCase("LoginFragment")) {
            lockDrawer();
            showHideHeaderView(false);
        } else if (tag.equalsIgnoreCase("ForgotFragment")) {
            lockDrawer();
            showHideHeaderView(false);
        } else if (tag.equalsIgnoreCase("ChangePasswordFragment")) {
            lockDrawer();
            showHideHeaderView(false);
        } else {
            showHideHeaderView(true);
            if (tag.equalsIgnoreCase("ManageAppointmentFragment")) {
                unlockDrawer();
            } else if (tag.equalsIgnoreCase("SearchCallFragment")) {
                unlockDrawer();
            } else if (tag.equalsIgnoreCase("MailFragment")) {
                unlockDrawer();
            } else {
                lockDrawer();
            }
        }
    }

    /**
     * Shows a job's details in the side pane R.id.frmContainer, not the main container. It adds no
     * back-stack entry and leaves CURRENT_TOP alone, so back navigation still follows the main
     * screen. setFromSearchCall is called only for true, so otherwise the fragment keeps its own
     * default.
     */
    public void switchToDetailsFragment(ClsAppointment clsRecord, boolean isFromSearchCall) {
        ManageJobDetailFragment manageJobDetailFragment = new ManageJobDetailFragment();
        manageJobDetailFragment.setClsAppointment(clsRecord);
        manageJobDetailFragment.setFromTempDisplay(true);
        if (isFromSearchCall) {
            manageJobDetailFragment.setFromSearchCall(isFromSearchCall);
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.frmContainer, manageJobDetailFragment, "ManageJobDetailFragment1");
        transaction.commit();
    }

    /**
     * Does nothing once the state is saved, because showing a dialog then would throw. The
     * fragment must be a DialogFragment or the cast fails. popAll looks up the fixed "dialog" tag
     * to dismiss it.
     */
    public void showDialog(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.isStateSaved()) return;
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        DialogFragment dialogFragment = (DialogFragment) fragment;
        dialogFragment.show(transaction, "dialog");
    }

    /**
     * Pops one entry. With an empty back stack nothing happens, unlike onBackPressed, which may
     * ask to exit.
     */
    public void goBack() {
        if (getSupportFragmentManager() != null) {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
            }
        }
    }

    /**
     * Empties the back stack and dismisses the dialog shown by showDialog. runOnUiThread runs the
     * block at once when already on the UI thread, so the switchTo methods clear the stack before
     * the new screen goes in; from another thread it runs later. A null name with
     * POP_BACK_STACK_INCLUSIVE pops every entry. A finishing or destroyed activity is skipped, and
     * a state-loss exception is only logged.
     */
    public void popAll() {
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;

            FragmentManager fm = getSupportFragmentManager();
            try {
                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }

                Fragment dialog = fm.findFragmentByTag("dialog");
                if (dialog instanceof DialogFragment) {
                    ((DialogFragment) dialog).dismissAllowingStateLoss();
                }
            } catch (IllegalStateException e) {
                Utility.log(TAG, "popAll skipped due to state loss");
            }
        });
    }

    /**
     * Returns null when no fragment has the tag, which onBackPressed treats as no unsaved changes.
     */
    public Fragment getFragmentFromTag(String tag) {
        if (getSupportFragmentManager() != null) {
            return getSupportFragmentManager().findFragmentByTag(tag);
        }
        return null;
    }

    /**
     * This and the other drawer helpers return quietly if called before init has found the drawer.
     */
    public void openDrawer() {
        if (drawer == null)
            return;
        drawer.openDrawer(GravityCompat.START);
    }

    public void closeDrawer() {
        if (drawer == null)
            return;
        drawer.closeDrawer(GravityCompat.START);
    }

    public void lockDrawer() {
        if (drawer == null)
            return;
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void unlockDrawer() {
        if (drawer == null)
            return;
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Resolves a back press in order. An open drawer is closed first. With nothing on the back
     * stack and a user logged in, a confirm dialog finishes the activity on OK. Otherwise the
     * screen named by CURRENT_TOP decides. A listed editable screen whose fragment is found and
     * reports isChanged gets the save prompt instead of leaving. Because the exit prompt is
     * checked first, the unsaved-change checks run only when the back stack has entries or no one
     * is logged in.
     */
    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (getSupportFragmentManager() != null && getSupportFragmentManager().getBackStackEntryCount() == 0 && PreferenceData.getBoolean("pref_is_logged_in")) {
            // OK finishes only this activity, and Cancel leaves everything as it is.
            new AlertDialog.Builder(MainFragmentActivity.this).setTitle(getResources().getString(R.string.alert_dialog_title)).setMessage(R.string.are_you_sure_you_want_to_exit_).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int arg1) {
                    finish();
                }
            }).setNegativeButton(R.string.cancel, null).create().show();
        } else {
            // CURRENT_TOP must hold the exact tag the screen was added with, since the fragment is
            // looked up by it and cast to the matching class.
            if (CURRENT_TOP.equals("ManageReportEquipmentViewFragment")) {
                ManageReportEquipmentViewFragment manageReportEquipmentViewFragment = (ManageReportEquipmentViewFragment) getFragmentFromTag(CURRENT_TOP);
                if (manageReportEquipmentViewFragment != null && manageReportEquipmentViewFragment.isChanged()) {
                    showIsChangedAlert(manageReportEquipmentViewFragment);
                } else {
                    super.onBackPressed();
                }
            } else if (CURRENT_TOP.equals("ReportFragment")) {
                ReportFragment reportFragment = (ReportFragment) getFragmentFromTag(CURRENT_TOP);
                if (reportFragment != null && reportFragment.isChanged()) {
                    showIsChangedAlert(reportFragment);
                } else {
                    super.onBackPressed();
                }
            } else if (CURRENT_TOP.equals("ManageAccountingDetailsFragment")) {
                ManageAccountingDetailsFragment manageAccountingDetailsFragment = (ManageAccountingDetailsFragment) getFragmentFromTag(CURRENT_TOP);
                if (manageAccountingDetailsFragment != null && manageAccountingDetailsFragment.isChanged()) {
                    showIsChangedAlert(manageAccountingDetailsFragment);
                } else {
                    super.onBackPressed();
                }
            } else if (CURRENT_TOP.equals("ManageAccDetailsViewFragment")) {
                ManageAccDetailsViewFragment manageAccDetailsViewFragment = (ManageAccDetailsViewFragment) getFragmentFromTag(CURRENT_TOP);
                if (manageAccDetailsViewFragment != null && manageAccDetailsViewFragment.isChanged()) {
                    showIsChangedAlert(manageAccDetailsViewFragment);
                } else {
                    super.onBackPressed();
                }
            } else if (CURRENT_TOP.equals("ManageAccDetailsBillingLocationFragment")) {
                ManageAccDetailsBillingLocationFragment manageAccDetailsBillingLocationFragment = (ManageAccDetailsBillingLocationFragment) getFragmentFromTag(CURRENT_TOP);
                if (manageAccDetailsBillingLocationFragment != null && manageAccDetailsBillingLocationFragment.isChanged()) {
                    showIsChangedAlert(manageAccDetailsBillingLocationFragment);
                } else {
                    super.onBackPressed();
                }
            } else if (CURRENT_TOP.equals("ManageAccDetailsOtherFragment")) {
                ManageAccDetailsOtherFragment manageAccDetailsOtherFragment = (ManageAccDetailsOtherFragment) getFragmentFromTag(CURRENT_TOP);
                if (manageAccDetailsOtherFragment != null && manageAccDetailsOtherFragment.isChanged()) {
                    showIsChangedAlert(manageAccDetailsOtherFragment);
                } else {
                    super.onBackPressed();
                }
            } else if (CURRENT_TOP.equals("ManageAccountEquipmentInvoiceViewFragment")) {
                ManageAccountEquipmentInvoiceViewFragment manageAccountEquipmentInvoiceViewFragment = (ManageAccountEquipmentInvoiceViewFragment) getFragmentFromTag(CURRENT_TOP);
                if (manageAccountEquipmentInvoiceViewFragment != null && manageAccountEquipmentInvoiceViewFragment.isChanged()) {
                    showIsChangedAlert(manageAccountEquipmentInvoiceViewFragment);
                } else {
                    super.onBackPressed();
                }
            } else if (CURRENT_TOP.equals("ManageServicePerformedDetailsFragment")) {
                ManageServicePerformedDetailsFragment manageServicePerformedDetailsFragment = (ManageServicePerformedDetailsFragment) getFragmentFromTag(CURRENT_TOP);
                if (manageServicePerformedDetailsFragment != null && manageServicePerformedDetailsFragment.isChanged()) {
                    showIsChangedAlert(manageServicePerformedDetailsFragment);
                } else {
                    super.onBackPressed();
                }
            } else if (CURRENT_TOP.equals("ManageAccountPartsDialogFragment")) {
                ManageAccountPartsDialogFragment manageAccountPartsDialogFragment = (ManageAccountPartsDialogFragment) getFragmentFromTag(CURRENT_TOP);
                if (manageAccountPartsDialogFragment != null && manageAccountPartsDialogFragment.isChanged()) {
                    showIsChangedAlert(manageAccountPartsDialogFragment);
                } else {
                    super.onBackPressed();
                }
            } else if (CURRENT_TOP.equals("ManageAccountFragment")) {
                ManageAccountFragment manageAccountFragment = (ManageAccountFragment) getFragmentFromTag(CURRENT_TOP);
                if (manageAccountFragment != null && manageAccountFragment.isChanged()) {
                    showIsChangedAlert(manageAccountFragment);
                } else {
                    super.onBackPressed();
                }
            } else if (CURRENT_TOP.equals("ReceivePaymentPopupFragment")) {
                ReceivePaymentPopupFragment receivePaymentPopupFragment = (ReceivePaymentPopupFragment) getFragmentFromTag(CURRENT_TOP);
                if (receivePaymentPopupFragment != null && receivePaymentPopupFragment.isChanged()) {
                    showIsChangedAlert(receivePaymentPopupFragment);
                } else {
                    super.onBackPressed();
                }
            } else if (CURRENT_TOP.equals("MapFragment")) {
                MapFragment mapFragment = (MapFragment) getFragmentFromTag(CURRENT_TOP);
                if (mapFragment != null && mapFragment.isFullScreen) {
                    mapFragment.showHideHeaderAndStatusbar();
                } else {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Asks whether to save before leaving. Yes (button 1) calls the screen's own save method,
     * matched by class in the same order as onBackPressed, and does not navigate here. No (button
     * 2) dismisses the dialog and calls the inherited back action directly through
     * MainFragmentActivity.super. That skips the override, so the unsaved-change check does not
     * run again. A fragment of any other class gets no save call.
     */
    private void showIsChangedAlert(final Fragment fragment) {
        ProgressDialogUtility.showAlertWithClickEvent(this, R.string.alert_dialog_title, R.string.alert_would_you_like_to_save_the_changes_you_have_made, false, true, new ProgressDialogUtility.OnDialogButtonClick() {
            @Override
            public void onDialogButtonClick(int btn_clicked) {
                if (btn_clicked == 1) {
                    if (fragment instanceof ManageReportEquipmentViewFragment) {
                        ((ManageReportEquipmentViewFragment) fragment).onClickBtnSave();
                    } else if (fragment instanceof ReportFragment) {
                        ((ReportFragment) fragment).onClickBtnSave();
                    } else if (fragment instanceof ManageAccountingDetailsFragment) {
                        ((ManageAccountingDetailsFragment) fragment).saveAllData(false);
                    } else if (fragment instanceof ManageAccDetailsViewFragment) {
                        ((ManageAccDetailsViewFragment) fragment).onClickImgSave();
                    } else if (fragment instanceof ManageAccDetailsBillingLocationFragment) {
                        ((ManageAccDetailsBillingLocationFragment) fragment).onClickBtnSave();
                    } else if (fragment instanceof ManageAccDetailsOtherFragment) {
                        ((ManageAccDetailsOtherFragment) fragment).onClickImgSave();
                    } else if (fragment instanceof ManageAccountEquipmentInvoiceViewFragment) {
                        ((ManageAccountEquipmentInvoiceViewFragment) fragment).onClickBtnSave();
                    } else if (fragment instanceof ManageServicePerformedDetailsFragment) {
                        ((ManageServicePerformedDetailsFragment) fragment).onClickBtnSave();
                    } else if (fragment instanceof ManageAccountPartsDialogFragment) {
                        ((ManageAccountPartsDialogFragment) fragment).onClickBtnSave();
                    } else if (fragment instanceof ManageAccountFragment) {
                        ((ManageAccountFragment) fragment).onClickBtnSave();
                    } else if (fragment instanceof ReceivePaymentPopupFragment) {
                        ((ReceivePaymentPopupFragment) fragment).onClickBtnSave();
                    }
                } else if (btn_clicked == 2) {
                    ProgressDialogUtility.dismiss();
                    MainFragmentActivity.super.onBackPressed();
                }
            }
        }, R.string.yes, R.string.no);
    }

    /**
     * GONE rather than INVISIBLE, so the hidden header takes no space on the login screens.
     */
    public void showHideHeaderView(boolean isVisible) {
        if (relativeHeader != null) {
            relativeHeader.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The title passes through Utility.filter before it is shown. Calls made before init are
     * ignored.
     */
    public void setHeaderTitle(String title) {
        if (txtTitle != null) {
            txtTitle.setText(Utility.filter(title));
        }
    }

    /**
     * Last mode set by setNavMenu. onConfigurationChanged reads it to decide whether the
     * expand/collapse button may come back after a rotation.
     */
    private boolean isMenuMode = false;

    /**
     * Switches the header between top-level menu mode and detail mode. Menu mode shows the drawer,
     * company and sync buttons, unlocks the drawer, and hides both the expand/collapse button and
     * the side pane. Detail mode shows only the back arrow, locks the drawer and offers the
     * expand/collapse button where it fits. In detail mode the side pane stays as it was.
     */
    public void setNavMenu(boolean isMenuMode) {
        this.isMenuMode = isMenuMode;
        if (isMenuMode) {
            imgLeft.setVisibility(View.VISIBLE);
            imgLeftArrow.setVisibility(View.GONE);
            imgRight.setVisibility(View.VISIBLE);
            imgSync.setVisibility(View.VISIBLE);
            unlockDrawer();
            setExpandCollapseBtnVisibility(View.GONE);
            setContainerViewVisibility(View.GONE);
        } else {
            imgLeft.setVisibility(View.GONE);
            imgLeftArrow.setVisibility(View.VISIBLE);
            imgRight.setVisibility(View.GONE);
            imgSync.setVisibility(View.GONE);
            lockDrawer();
            setExpandCollapseBtnVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps the button icon in step with the pane: a visible pane shows ic_merge, a hidden one
     * ic_split.
     */
    private void setContainerViewVisibility(int visibility) {
        frmContainer.setVisibility(visibility);
        setExpandCollapseDrawable(visibility == View.VISIBLE);
    }

    /**
     * The button appears only when asked for and the screen is a tablet or in landscape. Example:
     * a phone in portrait given VISIBLE still gets GONE, while the same phone turned to landscape
     * gets VISIBLE.
     */
    private void setExpandCollapseBtnVisibility(int visibility) {
        if (visibility == View.VISIBLE && (Utility.isTablet(this) || (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE))) {
            imgExpandCollapse.setVisibility(View.VISIBLE);
        } else {
            imgExpandCollapse.setVisibility(View.GONE);
        }
    }

    private void setExpandCollapseDrawable(boolean isExpanded) {
        imgExpandCollapse.setImageResource(isExpanded ? R.drawable.ic_merge : R.drawable.ic_split);
    }

    /**
     * Reuses the right header button to show the map's screen mode: ic_full_screen when full
     * screen, ic_normal_screen otherwise.
     */
    public void setMapMenu(boolean isFullScreen) {
        imgRight.setVisibility(View.VISIBLE);
        if (isFullScreen) {
            imgRight.setImageResource(R.drawable.ic_full_screen);
        } else {
            imgRight.setImageResource(R.drawable.ic_normal_screen);
        }
    }

    /**
     * Colours the header and the navigation menu with the stored theme colour. Color.parseColor
     * throws IllegalArgumentException for a string it cannot parse, so the stored value must be a
     * colour string such as #RRGGBB. linearNavMenu is assumed present whenever relativeHeader is.
     */
    private void setTheme() {
        if (relativeHeader != null) {
            String color = PreferenceData.getThemeColor();
            relativeHeader.setBackgroundColor(Color.parseColor(color));
            linearNavMenu.setBackgroundColor(Color.parseColor(color));
        }
    }

    /**
     * On each configuration change the side pane is collapsed and the expand/collapse button is
     * worked out again for the new orientation; menu mode keeps it hidden. Example: a phone in
     * detail mode turned from landscape to portrait loses both the pane and the button.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Utility.log("onConfigurationChanged : " + newConfig.orientation);
        setContainerViewVisibility(View.GONE);
        setExpandCollapseBtnVisibility(isMenuMode ? View.GONE : View.VISIBLE);
    }

    /**
     * Each top-level switch first clears the back stack and any "dialog", then adds no entry, so
     * the new screen sits at the bottom. A back press there brings up the exit prompt when someone
     * is logged in.
     */
    public void switchToSearchCall() {
        popAll();
        switchFragment(new SearchCallFragment(), "SearchCallFragment", false);
    }

    public void switchToManageAppointment() {
        popAll();
        switchFragment(new ManageAppointmentFragment(), "ManageAppointmentFragment", false);
    }

    public void switchToMail() {
        popAll();
        switchFragment(new MailFragment(), "MailFragment", false);
    }

    public void switchToDashboard() {
        popAll();
        switchFragment(new DashboardFragment(), "DashboardFragment", false);
    }

    public void switchToFutureSchedule() {
        popAll();
        switchFragment(new FutureScheduleFragment(), "FutureScheduleFragment", false);
    }

    public void switchToRolodex() {
        popAll();
        switchFragment(new RolodexFragment(), "RolodexFragment", false);
    }

    public void switchToCheckInOut() {
        popAll();
        switchFragment(new CheckInOutFragment(), "CheckInOutFragment", false);
    }

    public void switchToMyAccount() {
        popAll();
        switchFragment(new MyAccountFragment(), "MyAccountFragment", false);
    }

    /**
     * handleTokenExpired also reaches the login screen this way.
     */
    public void switchToLogin() {
        popAll();
        switchFragment(new LoginFragment(), "LoginFragment", false);
    }

    /**
     * Unlike the top-level switches, this keeps the stack and adds an entry, so back returns to
     * the previous screen.
     */
    public void switchToChangePassword() {
        switchFragment(new ChangePasswordFragment(), "ChangePasswordFragment", true);
    }

    /**
     * imgLeft opens the drawer and imgLeftArrow acts as a back press. imgRight opens the company
     * chooser, imgSync opens the sync prompt, and the mail badge opens mail. imgExpandCollapse
     * toggles the side pane, which also swaps its icon.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgLeft:
                openDrawer();
                break;
            case R.id.imgLeftArrow:
                onBackPressed();
                break;
            case R.id.imgRight:
                openCompanyDialog();
                break;
            case R.id.imgSync:
                syncDialog();
                break;
            case R.id.relativeMailCount:
                switchToMail();
                break;
            case R.id.imgExpandCollapse:
                if (frmContainer != null) {
                    setContainerViewVisibility(frmContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Lists the locally stored companies in a single-choice dialog and passes the chosen one to
     * checkSync on OK. The current company, matched by id ignoring case, is preselected; if none
     * matches, the first row is. The connection is checked again on OK, since it may drop while
     * the dialog is open.
     */
    private void openCompanyDialog() {
        if (!Utility.checkInternetConnection(this)) {
            MainFragmentActivity.toast(this, "Internet connection required to change Company");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select company");
        String currentCompanyId = PreferenceData.getCompanyId();
        selected = 0;
        // Rows are added in list order, so a dialog position indexes listCompanyData directly.
        final ArrayList<ClsCompany> listCompanyData = QueryDatabase.getInstance().getCompanyData();
        final String[] items = new String[listCompanyData.size()];
        int i = 0;

        for (ClsCompany clsCompany : listCompanyData) {
            items[i] = clsCompany.getCompanyName();
            if (clsCompany.getCompanyId().equalsIgnoreCase(currentCompanyId)) {
                selected = i;
            }
            i++;
        }

        builder.setSingleChoiceItems(items, selected, (dialog, position) -> {
            selected = position;
        });

        builder.setPositiveButton("OK", (dialog, which) -> {
            if (!Utility.checkInternetConnection(this)) {
                MainFragmentActivity.toast(this, "Internet connection required to change Company");
                return;
            }
            checkSync(listCompanyData.get(selected));
        });

        builder.setNegativeButton("Cancel", (dialog, which) -> {
        });

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * If records are still waiting to be synced, a company-type sync uploads them first and
     * handleSyncResult finishes the switch. Otherwise the switch happens now. The current id and
     * name are saved as the _old values so that a failed master sync or token expiry can restore
     * them. The new company is then stored, and startSync downloads its data.
     */
    private void checkSync(ClsCompany clsCompany) {

        if (QueryDatabase.getInstance().checkForSync()) {
            startSyncWithPermissionCheck(SyncService.SYNC_TYPE_COMPANY, clsCompany);
        } else {
            if (clsCompany == null) {
                Utility.log(TAG, "clsCompany is NULL, check this....");
                return;
            }
            PreferenceData.storeValue("pref_company_id_old", PreferenceData.getCompanyId());
            PreferenceData.storeValue("pref_company_name_old", PreferenceData.getString("pref_company_name"));

            PreferenceData.setCompanyId(clsCompany.getCompanyId());
            PreferenceData.setCompanyName(clsCompany.getCompanyName());

            Utility.log(TAG, "Selected company id:" + clsCompany.getCompanyId());
            toast(this, "Company selected Successfully");

            startSync();
        }
    }

    /**
     * Starts the GPS service. When online, it then starts a master sync, whose result comes back
     * to handleSyncResult to commit or restore the company. Offline, it only shows a toast.
     */
    private void startSync() {
        Utility.startGpsService(this, this, null);

        if (Utility.checkInternetConnection(this)) {
            // Local records are wiped only when none wait to be uploaded. When records are
            // pending, the master sync starts without the wipe.
            if (!QueryDatabase.getInstance().checkForSync()) {
                Utility.log("Deleting All Records from MainFragment");
                QueryDatabase.getInstance().deleteAllRecords();
            }
            startSyncWithPermissionCheck(SyncService.SYNC_TYPE_MASTER, null);
        } else {
            Utility.log("On Syncing", "internet connection not available");
            MainFragmentActivity.toast(this, "Internet connection required");
        }
    }

    /**
     * Asks the navigation fragment in R.id.fragNavigation to refresh its profile image. Nothing
     * happens if that fragment is absent.
     */
    public void updateProfileImage() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragNavigation);
        if (fragment != null) {
            NavigationFragment navigationFragment = (NavigationFragment) fragment;
            navigationFragment.notifyImageUpdate();
        }
    }

    // Sync Dialog
    private void syncDialog() {
        // pref_time is stored before the user answers, so even Cancel holds off the automatic
        // checks for another SYNC_INTERVAL.
        PreferenceData.storeValue("pref_time", System.currentTimeMillis());
        ProgressDialogUtility.showAlertWithClickEvent(this, R.string.sync, R.string.sync_msg1, false, true, new ProgressDialogUtility.OnDialogButtonClick() {
            @Override
            public void onDialogButtonClick(int btn_clicked) {
                if (btn_clicked == 1) {
                    checkSync();
                }
            }
        }, R.string.ok, R.string.cancel);
    }

    /**
     * Both paths end in a master sync. With pending records, a normal sync uploads them first and
     * its result calls startSync; otherwise startSync runs now.
     */
    private void checkSync() {

        if (QueryDatabase.getInstance().checkForSync()) {
            startSyncWithPermissionCheck(SyncService.SYNC_TYPE_NORMAL, null);
        } else {
            startSync();
        }
    }

    /**
     * Both paths end in the job appointment id query. With pending records, a background sync
     * uploads them without a dialog and its result calls callJobAppointmentIds; otherwise the
     * query runs now.
     */
    private void checkSyncInBackground() {
        if (QueryDatabase.getInstance().checkForSync()) {
            startSyncWithPermissionCheck(SyncService.SYNC_TYPE_BACKGROUND, null);
        } else {
            callJobAppointmentIds(PreferenceData.getUserId(), PreferenceData.getCompanyId());
        }
    }

    /**
     * Sends the appointment request built by NetworkParam for the given user and company. The
     * response reaches asyncTaskCompleteListener tagged with REQ_GET_JOB_APPOINTMENT_IDS.
     * masterUserId is looked up only to be logged.
     */
    public void callJobAppointmentIds(String userId, String companyId) {
        Utility.log("Log", "Where from : UserId = " + userId);
        String masterUserId = QueryDatabase.getInstance().getColumnFromTable("MasterUserId", "Users", "UserId = " + userId);
        NetworkTask networkTask = new NetworkTask(this);
        networkTask.setIsMultipart(false);
        networkTask.setmCallback(asyncTaskCompleteListener);
        Utility.log("TAG", "UserId(Request) :: " + masterUserId + " == " + userId);
        networkTask.setListParams(new NetworkParam().getAppointmentParam(userId, companyId));
        networkTask.execute("https://portal.example/SCC.WebAPINew/PointOfService/export-technician-job-appointment-ids", String.valueOf(REQ_GET_JOB_APPOINTMENT_IDS), false);
    }

    /**
     * doBackGround parses a successful response to the id request before onTaskComplete receives
     * it; any other response passes through unchanged. onTaskComplete then refreshes the mail
     * badge. If the parsed result says a job record changed, it resets pref_time and offers a full
     * sync. A failed response does nothing.
     */
    private final AsyncTaskCompleteListener asyncTaskCompleteListener = new AsyncTaskCompleteListener() {
        @Override
        public ClsNetworkResponse doBackGround(ClsNetworkResponse response) {
            if (response.isSuccess() && response.getResult_String() != null) {
                int requestCode = response.getRequestCode();
                if (requestCode == REQ_GET_JOB_APPOINTMENT_IDS) {
                    ParserJobAppointmentIds parserJobAppointmentIds = new ParserJobAppointmentIds(response);
                    response = parserJobAppointmentIds.parse();
                }
            }
            return response;
        }

        @Override
        public void onTaskComplete(ClsNetworkResponse response) {
            if (response.isSuccess()) {
                int requestCode = response.getRequestCode();
                if (requestCode == REQ_GET_JOB_APPOINTMENT_IDS) {
                    setMailCountInTextView();
                    if (response.isJobRecordChanged()) {
                        // Resetting pref_time here keeps the periodic check from asking again for
                        // SYNC_INTERVAL, whatever the answer.
                        PreferenceData.storeValue("pref_time", System.currentTimeMillis());
                        ProgressDialogUtility.showAlertWithClickEvent(MainFragmentActivity.this, R.string.sync, R.string.job_record_has_been_changed_would_you_like_to_sync, false, true, new ProgressDialogUtility.OnDialogButtonClick() {
                            @Override
                            public void onDialogButtonClick(int btn_clicked) {
                                if (btn_clicked == 1) {
                                    startSync();
                                }
                            }
                        }, R.string.ok, R.string.cancel);
                    }
                }
            }
        }
    };

    /**
     * Shows the stored mail count on the header badge. Examples: "3" shows the badge with 3, and
     * "0" or "-2" clears and hides it. An empty value also hides it, and a non-numeric value such
     * as "abc" is shown as it is. Does nothing before init has found the text view.
     */
    public void setMailCountInTextView() {
        Utility.log("TAG", "Executed setMailCountInTextView");

        if (txtMailCount != null) {
            int mailCount = -1;
            String count = PreferenceData.getMailCount();
            if (Utility.isNotEmpty(count)) {
                try {
                    mailCount = Integer.parseInt(count);
                    if (mailCount > 0) {
                        setMailCountViewVisibility(View.VISIBLE);
                        txtMailCount.setText(count);
                    } else {
                        txtMailCount.setText("");
                        setMailCountViewVisibility(View.GONE);
                    }
                } catch (NumberFormatException e) {
                    txtMailCount.setText(count);
                    setMailCountViewVisibility(View.VISIBLE);
                    e.printStackTrace();
                }
            } else {
                txtMailCount.setText("");
                setMailCountViewVisibility(View.GONE);
            }
        }
    }

    /**
     * Badge container, shown and hidden together with the count text. init assigns it.
     */
    private RelativeLayout relativeMailCount = null;

    private void setMailCountViewVisibility(int visibility) {
        if (relativeMailCount != null) {
            relativeMailCount.setVisibility(visibility);
        }
    }

    /**
     * Same prompt as syncDialog, except OK goes straight to startSync without checking for pending
     * records. pref_time is again reset before the answer.
     */
    public void fullSyncRequestAfterCreateAddOn() {
        PreferenceData.storeValue("pref_time", System.currentTimeMillis());
        ProgressDialogUtility.showAlertWithClickEvent(this, R.string.sync, R.string.would_you_now_like_to_sync_to_download_the_new_job, false, false, new ProgressDialogUtility.OnDialogButtonClick() {
            @Override
            public void onDialogButtonClick(int btn_clicked) {
                if (btn_clicked == 1) {
                    startSync();
                }
            }
        }, R.string.ok, R.string.cancel);
    }

    // Runs when the Activity comes to the foreground
    @Override
    protected void onResume() {
        super.onResume();

        // Posting without delay runs the first check as soon as the activity resumes. The runnable
        // then repeats every minute until onPause removes it.
        syncHandler.post(syncRunnable);

        // Both receivers are registered here and unregistered in onPause, so token-expiry and sync
        // broadcasts are handled only while the activity is resumed.
        LocalBroadcastManager.getInstance(this).registerReceiver(tokenExpiredReceiver, new IntentFilter("ACTION_TOKEN_EXPIRED"));

        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, new IntentFilter("SYNC_COMPLETED"));

        // The receivers are registered first. Then any stored result is handled once and cleared,
        // so a later resume does not repeat it.
        if (SyncService.lastSyncResult != null) {
            Log.e(TAG, "onResume: fetched last sync result");
            handleSyncResult(SyncService.lastSyncResult);
            SyncService.lastSyncResult = null;
        }
    }

    /**
     * Dismisses the sync progress dialog, then acts on the result type. A normal sync is followed
     * by the master sync, and a background sync by the job appointment id query. A company sync
     * completes the company switch, and a master sync's status commits or rolls back the company.
     * Any other type, such as the start-up sync, only dismisses the dialog.
     */
    private void handleSyncResult(SyncService.SyncResult result) {
        ProgressDialogUtility.dismiss();
        switch (result.type) {
            case SyncService.SYNC_TYPE_NORMAL:
                startSync();
                break;
            case SyncService.SYNC_TYPE_BACKGROUND:
                callJobAppointmentIds(PreferenceData.getUserId(), PreferenceData.getCompanyId());
                break;
            case SyncService.SYNC_TYPE_COMPANY:
                ClsCompany clsCompany = result.company;
                if (clsCompany == null) {
                    Utility.log(TAG, "clsCompany is NULL, check this....");
                    return;
                }
                if (QueryDatabase.getInstance().checkForSync()) {
                    // Records are still waiting to be synced
                    toast(MainFragmentActivity.this, getString(R.string.sync_error_occurred_please_try_again));
                    return;
                }

                // These are the same steps as the direct switch in checkSync. The handler message
                // with arg1 = 1 then carries the company on to startSync.
                PreferenceData.storeValue("pref_company_id_old", PreferenceData.getCompanyId());
                PreferenceData.storeValue("pref_company_name_old", PreferenceData.getString("pref_company_name"));

                PreferenceData.setCompanyId(clsCompany.getCompanyId());
                PreferenceData.setCompanyName(clsCompany.getCompanyName());

                Utility.log(TAG, "Selected company id:" + clsCompany.getCompanyId());
                toast(MainFragmentActivity.this, "Company selected Successfully");

                Message message = new Message();
                message.obj = clsCompany;
                message.arg1 = 1;
                handler.sendMessage(message);
                SyncLock.end();
                break;
            case SyncService.SYNC_TYPE_MASTER:
                // The status passes through Utility.filter before it is compared. A status that
                // matches none of the three leaves the screen and the stored company as they are.
                String status = Utility.filter(result.result);
                if (status.equalsIgnoreCase(SyncAtLogin.TOKEN_EXPIRED)) { // 2: log in again
                    handleTokenExpired();
                } else if (status.equalsIgnoreCase(SyncAtLogin.SYNC_ERROR)) { // 3: restore previous company and show appointments
                    PreferenceData.setCompanyId(PreferenceData.getString("pref_company_id_old"));
                    PreferenceData.setCompanyName(PreferenceData.getString("pref_company_name_old"));
                    switchToManageAppointment();
                } else if (status.equalsIgnoreCase(SyncAtLogin.SUCCESS)) {   // 1: sync succeeded
                    setMailCountInTextView();
                    PreferenceData.storeValue("pref_company_id_old", PreferenceData.getCompanyId());
                    PreferenceData.storeValue("pref_company_name_old", PreferenceData.getString("pref_company_name"));
                    // Resetting pref_time after a success holds off the automatic checks for
                    // SYNC_INTERVAL.
                    PreferenceData.storeValue("pref_time", System.currentTimeMillis());
                    switchToManageAppointment();
                }
        }
    }

    // Runs when the Activity leaves the foreground
    @Override
    protected void onPause() {
        super.onPause();

        // Stops the minute check while paused; onResume restarts it at once.
        syncHandler.removeCallbacks(syncRunnable);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenExpiredReceiver);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
    }

    private class MySyncCheckThread extends Thread {
        // this boolean will be used to stop the running thread
        // for interrupt sleeping thread
        private volatile boolean running = true;

        public MySyncCheckThread() {
        }

        public void stopThread() {
            running = false;
            this.interrupt();
        }

        public void run() {
            super.run();
            while (running) {
                if (PreferenceData.getBoolean("pref_is_logged_in")) {
                    Utility.log(TAG, "MySyncCheckThread wakes up!!!");
                    // trigger our handler if we are clear for execution
                    Message m = new Message();
                    m.arg1 = 2;
                    handler.sendMessage(m);
                }
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Handler that schedules the periodic sync check
    private final Handler syncHandler = new Handler();

    // Runnable that requests a sync check
    private final Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            // trigger our handler if we are clear for execution
            if (PreferenceData.getBoolean("pref_is_logged_in")) {
                Message m = new Message();
                m.arg1 = 2;
                handler.sendMessage(m);
            }
            // Repeat this the same runnable code block again after 1 min
            // 'this' is referencing the Runnable object
            syncHandler.postDelayed(this, 60000);
        }
    };

    /**
     * Created with the activity on the main thread, so its messages run there and may touch views.
     * arg1 selects the job, and any other value is only logged.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Utility.log(TAG, "handleMessage arg1 = " + msg.arg1);
            // arg1 = 1 follows a company switch. If records are still pending, OK starts the full
            // sync anyway and Retry repeats the company switch with the company in msg.obj, kept
            // here because msg is recycled once this method returns.
            if (msg.arg1 == 1) {
                final ClsCompany company = (ClsCompany) msg.obj;

                if (QueryDatabase.getInstance().checkForSync()) {
                    ProgressDialogUtility.showAlertWithClickEvent(MainFragmentActivity.this, R.string.sync, R.string.sync_problem, false, true, new ProgressDialogUtility.OnDialogButtonClick() {
                        @Override
                        public void onDialogButtonClick(int btn_clicked) {
                            if (btn_clicked == 1) {
                                startSync();
                            } else {
                                checkSync(company);
                            }
                        }
                    }, R.string.ok, R.string.retry);
                } else {
                    startSync();
                }
            } else if (msg.arg1 == 2) {
                // The automatic check runs only when no sync holds SyncLock, the device is online,
                // someone is logged in and pref_time is more than SYNC_INTERVAL old. Example: with
                // pref_time stored at 12:00:00, the tick at 12:10:00 is exactly 600000 ms and
                // skips. The next tick, about a minute later, starts checkSyncInBackground.
                if (!SyncLock.isSyncing() && Utility.checkInternetConnection(MainFragmentActivity.this) && PreferenceData.getBoolean("pref_is_logged_in") && System.currentTimeMillis() - PreferenceData.getLong("pref_time") > MainFragmentActivity.SYNC_INTERVAL) {
                    Utility.log(TAG, "msg handler Sync Dialog Execute");
                    checkSyncInBackground();
                }
            }
        }
    };

    /**
     * Active only between onResume and onPause. Each token-expired broadcast rolls back the
     * company and returns to the login screen.
     */
    private final BroadcastReceiver tokenExpiredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleTokenExpired();
        }
    };

    /**
     * Rebuilds the service's result from the broadcast extras and handles it at once. A missing
     * type extra is read as the start-up type, which only dismisses the progress dialog.
     */
    BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int syncType = intent.getIntExtra(SyncService.EXTRA_SYNC_TYPE, SyncService.SYNC_TYPE_ON_START);
            ClsCompany company = (ClsCompany) intent.getSerializableExtra(SyncService.EXTRA_COMPANY);
            String result = intent.getStringExtra(SyncService.EXTRA_RESULT);

            SyncService.SyncResult syncResult = new SyncService.SyncResult(syncType, result, company);
            // Handled here, so onResume must not handle the same result again.
            SyncService.lastSyncResult = null;

            handleSyncResult(syncResult);
        }
    };

    private void startSyncCheckThread() {

        stopSyncCheckThread();

        mySyncCheckThread = new MySyncCheckThread();
        mySyncCheckThread.start();
    }

    private void stopSyncCheckThread() {
        if (mySyncCheckThread != null) {
            mySyncCheckThread.stopThread();
            try {
                mySyncCheckThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Only successful camera and gallery results are forwarded to CameraImageHandler. Cancelled
     * results and other request codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CameraImageHandler.REQ_CAMERA:
                case CameraImageHandler.REQ_GALLERY:
                    CameraImageHandler.onActivityResult(this, requestCode, resultCode, data);
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The location request made by Utility.startGpsService comes back here.
        if (requestCode == Utility.REQ_LOCATION_PERMISSION) {
            // An empty grantResults, as when the request is cancelled, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onPermissionGrantedClick(requestCode);
            } else {
                onPermissionDeniedClick(requestCode);
            }
        }
    }

    /**
     * A granted location permission starts the GPS service again. A denial does nothing further.
     */
    @Override
    public void onPermissionGrantedClick(int request) {
        Utility.startGpsService(this, this, null);
    }

    @Override
    public void onPermissionDeniedClick(int request) {
    }

    /**
     * Drops any progress dialog, puts back the company saved as _old before the last switch, and
     * shows the login screen. switchToLogin also clears the back stack, hides the header and locks
     * the drawer.
     */
    private void handleTokenExpired() {
        ProgressDialogUtility.dismiss();
        PreferenceData.setCompanyId(PreferenceData.getString("pref_company_id_old"));
        PreferenceData.setCompanyName(PreferenceData.getString("pref_company_name_old"));
        switchToLogin();
    }

}
