/*
 * Gives every Robolectric test a fresh stub web API, with the app pointed at it through the
 * scc.server system property, and plays the host's part: it drains the main looper and turns each
 * service the app starts into a running instance that later starts reach again. setUpHost resets
 * the static state shared between tests before anything runs. stopHost waits until no sync runs
 * and no request has arrived for half a second, then tears down the activity, the services and the
 * stub in that order. The helpers drive the screen in the container fragment and wait on
 * conditions through the static waitFor, which both the tests and their lambdas use.
 */
package com.app.scc;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.app.scc.network.AsyncTaskCompleteListener;
import com.app.scc.network.ClsKeyValue;
import com.app.scc.network.ClsNetworkResponse;
import com.app.scc.network.NetworkTask;
import com.app.scc.service.SyncService;
import com.app.scc.sync.SyncLock;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stub.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test gets a fresh stub web API (the app pointed at it with scc.server) and the host's part:
 * the main looper and the services the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostCase {

    protected StubServer stub;
    /**
     * Static copy of the current stub, read by the static waitFor for its timeout message because
     * that method has no instance to ask.
     */
    private static StubServer LAST_STUB;
    protected Application app;
    protected MainFragmentActivity activity;

    /** The host's running services: a start reaches the running instance, as on a device. */
    private static final java.util.Map<Class<?>, ServiceController<? extends Service>> SERVICES = new java.util.HashMap<>();

    @Before
    public void setUpHost() throws Exception {
        // Cleared first because the map is static and would otherwise hand this test the services
        // of the previous one.
        SERVICES.clear();
        // The stub is seeded from stubs/seed.json, and the app's server address is built from the
        // port the stub reports, so the property is set before the app makes any request.
        stub = StubServer.start(0, Paths.get("stubs/seed.json"));
        LAST_STUB = stub;
        System.setProperty("scc.server", "http://127.0.0.1:" + stub.port());
        app = RuntimeEnvironment.getApplication();
        // Granted up front so a sync does not stop to ask for the notification permission; a test
        // that wants the refusal denies it again.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // SyncLock and SyncService.lastSyncResult are static, so without this reset a sync left
        // half done by a previous test would be seen here.
        SyncLock.end();
        SyncService.lastSyncResult = null;
    }

    @After
    public void stopHost() throws Exception {
        // Lets the work in flight settle: no sync running and no request for half a second.
        long[] seen = {-1, 0};
        // seen[0] is the last request count observed and seen[1] the time it changed; starting
        // from -1 makes the first pass record the current time, so the 500 ms quiet period is
        // always measured from a real observation.
        waitFor(() -> {
            if (stub.requests.size() != seen[0]) {
                seen[0] = stub.requests.size();
                seen[1] = System.currentTimeMillis();
            }
            return !SyncLock.isSyncing() && System.currentTimeMillis() - seen[1] > 500;
        });
        // controller is null when the test never started the app, as in the NetworkTest cases that
        // only send requests.
        if (controller != null) {
            controller.pause().stop().destroy(); // its receivers go with it
        }
        // Services go after the activity, and the stub stops last so teardown work still finds a
        // server.
        SERVICES.values().forEach(service -> service.destroy());
        stub.stop();
    }

    /** Runs the host until the condition holds; fails after 15 s. */
    @SuppressWarnings("unchecked")
    public static void waitFor(Application app, BooleanSupplier condition) throws Exception {
        // Deadline of 15 s; each pass sleeps 50 ms, so a condition is checked at most about 300
        // times before the test fails.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs everything posted to the main looper first, so the condition sees the results
            // of clicks and callbacks already queued.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            // Each started service is resolved from the class name in its intent; a new instance
            // is created only if none is running or the running one stopped itself, so repeated
            // starts of one class reach the same instance.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> running = SERVICES.get(type);
                if (running == null || shadowOf(running.get()).isStoppedBySelf()) {
                    running = Robolectric.buildService(type, intent).create();
                    SERVICES.put(type, running);
                }
                // Every delivery passes flags 0 and start id 1.
                running.withIntent(intent).startCommand(0, 1);
            }
            // The condition is tested only after a full drain, so waitFor(() -> true) serves as a
            // single pass of the host.
            if (condition.getAsBoolean()) {
                return;
            }
            // On timeout the failure message lists every request the stub received, to show how
            // far the flow got.
            assertTrue("timed out; requests: " + LAST_STUB.requests, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    protected void waitFor(BooleanSupplier condition) throws Exception {
        waitFor(app, condition);
    }

    protected static final String API = "https://api.fieldsync.example/SCC.WebAPINew/PointOfService/";

    /** Runs one request through NetworkTask and gives what reaches its listener. */
    protected ClsNetworkResponse send(String path, java.util.function.Consumer<NetworkTask> setUp, String... params) throws Exception {
        NetworkTask task = new NetworkTask(app);
        // One-element array so the listener can store the response from inside the anonymous
        // class.
        ClsNetworkResponse[] result = new ClsNetworkResponse[1];
        task.setmCallback(new AsyncTaskCompleteListener<ClsNetworkResponse>() {
            @Override
            public ClsNetworkResponse doBackGround(ClsNetworkResponse response) {
                return response;
            }

            @Override
            public void onTaskComplete(ClsNetworkResponse response) {
                result[0] = response;
            }
        });
        // params are read as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // at the last name.
        for (int i = 0; i < params.length; i += 2) {
            task.getListParams().add(new ClsKeyValue(params[i], params[i + 1]));
        }
        // setUp runs after the parameters are added and before execute, so it can switch the task
        // to form, multipart or tokenless mode.
        setUp.accept(task);
        // execute must report that the request was started; a false return, as offline in
        // NetworkTest, fails the test here.
        assertTrue(task.execute(API + path, "7", false));
        waitFor(() -> result[0] != null);
        return result[0];
    }

    /**
     * Throws JSONException when the answer body is not a JSON object.
     */
    protected static JSONObject json(ClsNetworkResponse response) throws JSONException {
        return new JSONObject(response.getResult_String());
    }

    /** A form post to login, as the login screen sends it. */
    protected JSONObject stubLogin(String user, String password) throws Exception {
        return json(send("login", task -> {
            task.setIsRequireToken(false);
            task.setIsFormType(true);
        }, "UserName", user, "Password", password));
    }

    protected org.robolectric.android.controller.ActivityController<MainFragmentActivity> controller;

    protected MainFragmentActivity startApp() {
        // setup() takes the activity through create, start, resume and visible; the controller is
        // kept for recreate and for teardown.
        controller = Robolectric.buildActivity(MainFragmentActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** The activity shown again, as after the app comes back to the foreground. */
    protected void restartApp() {
        // recreate gives a new activity instance, so the field is replaced and views fetched from
        // the old one are stale.
        activity = controller.recreate().get();
    }

    protected Fragment top() {
        // The screen in R.id.container; null while no fragment is there, which topTag passes on as
        // a null tag.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected String topTag() {
        Fragment top = top();
        return top == null ? null : top.getTag();
    }

    /**
     * type, click and list look inside the top fragment's view; requireView throws
     * IllegalStateException if that fragment has no view yet.
     */
    protected void type(int id, String text) {
        ((EditText) top().requireView().findViewById(id)).setText(text);
    }

    protected void click(int id) {
        top().requireView().findViewById(id).performClick();
    }

    protected ListView list() {
        return top().requireView().findViewById(R.id.listView);
    }

    /** The sync icon, then OK in its dialog. */
    protected void syncIcon() {
        activity.findViewById(R.id.imgSync).performClick();
        // OK is pressed on whatever dialog was shown last, so the sync icon's dialog must already
        // be up when the click returns.
        clickDialog(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE);
    }

    protected void clickDialog(int button) {
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idled so the work the button posts has run before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected String title() {
        return ((android.widget.TextView) activity.findViewById(R.id.txtTitle)).getText().toString();
    }

    protected void tapRow(int position) {
        // The item click is fired with no view and id 0, so handlers get only the position.
        list().performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected boolean visible(int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both give false.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Logs in through the login screen and waits for the master download to show the appointments. */
    protected MainFragmentActivity loggedIn(String user, String password) throws Exception {
        startApp();
        return logIn(user, password);
    }

    protected MainFragmentActivity logIn(String user, String password) throws Exception {
        type(R.id.edtFirst, user);
        type(R.id.edtSecond, password);
        click(R.id.btnFirst);
        // Waits for the appointments screen to be resumed as well as on top, so its views are
        // ready to read.
        waitFor(() -> "ManageAppointmentFragment".equals(topTag()) && top().isResumed());
        return activity;
    }
}
