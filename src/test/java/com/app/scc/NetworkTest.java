/*
 * Sends requests straight through NetworkTask to the stub: a form post, a multipart upload whose
 * answer maps a local id to the server's, the token checks made before and after sending, and the
 * offline retry dialog. signIn stores the token, user id and company from a real login answer and
 * has to run before any request that needs a token.
 */
package com.app.scc;

import android.content.Context;
import android.net.ConnectivityManager;

import androidx.appcompat.app.AlertDialog;

import com.app.scc.network.ClsKeyValue;
import com.app.scc.network.ClsNetworkResponse;
import com.app.scc.network.NetworkTask;
import com.app.scc.prefs.PreferenceData;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NetworkTest extends HostCase {

    private void signIn() throws Exception {
        // The token comes from the stub's own login answer, so the stub accepts it on later
        // requests.
        JSONObject login = stubLogin("tech", "tech123");
        PreferenceData.storeValue("pref_token", login.getString("Token"));
        PreferenceData.storeValue("pref_user_id", login.getString("UserId"));
        PreferenceData.setCompanyId(login.getString("CompanyId"));
    }

    @Test
    public void formJsonAndMultipartRequestsReachTheServerAndTheAnswerReachesTheListener() throws Exception {
        signIn(); // a form post
        // An empty setUp keeps the task's default mode; the answer lists three appointment ids.
        JSONObject ids = json(send("export-technician-job-appointment-ids", task -> { }, "UserId", "7", "CompanyId", "1"));
        assertEquals(3, ids.getJSONArray("JobAppointmentIds").length());

        File file = new File(app.getFilesDir(), "note.txt");
        Files.write(file.toPath(), "hello".getBytes());
        // Multipart mode sends the file as UploadedFile with the form fields; the log id -5 is
        // local, and the answer maps it to a server id.
        ClsNetworkResponse upload = send("import-document-data", task -> {
            task.setIsMultipart(true);
            ArrayList<ClsKeyValue> files = new ArrayList<>();
            files.add(new ClsKeyValue("UploadedFile", file));
            task.setListFiles(files);
        }, "UserId", "7", "CompanyId", "1", "CallPadHistoryLogId", "-5", "JobId", "J-1001", "IsNew", "1");
        assertTrue(upload.isSuccess());
        JSONObject answer = json(upload);
        String newId = answer.getJSONObject("PrimaryKeyId").getString("Value");
        // The answer echoes -5 in Data while PrimaryKeyId holds the new id, which is what the stub
        // stored on its document row.
        assertEquals("-5", answer.getJSONObject("Data").getJSONObject("CallPadHistoryLog").getString("CallPadHistoryLogId"));
        String url = stub.rows("1", "Document").get(0).get("AttachmentUrl");
        assertEquals(newId, stub.rows("1", "Document").get(0).get("CallPadHistoryLogId"));
        assertEquals(url, answer.getString("AttachmentUrl"));
        // The stored attachment URL serves back the uploaded bytes.
        assertEquals("hello", new String(new java.net.URL(url).openStream().readAllBytes()));
    }

    @Test
    public void withoutATokenNothingIsSentAndAnExpiredAnswerFailsAndMarksTheToken() throws Exception {
        NetworkTask task = new NetworkTask(app);
        // With no token stored the call fails as expired and the stub receives nothing.
        ClsNetworkResponse noToken = task.callWithParameter(API + "GPS-upload", "1");
        assertTrue(noToken.isTokenExpired());
        assertFalse(noToken.isSuccess());
        assertTrue(stub.requests.isEmpty());

        PreferenceData.storeValue("pref_token", "not-issued");
        // A token the stub never issued is sent once and answered as expired, with the message
        // meant for the user.
        ClsNetworkResponse expired = new NetworkTask(app).callWithParameter(API + "GPS-upload", "1");
        assertEquals("[GPS-upload]", stub.requests.toString());
        assertTrue(expired.isTokenExpired());
        assertFalse(expired.isSuccess());
        assertEquals("Session expired, please login again", expired.getDispMessage());
    }

    @Test
    public void offlineShowsARetryDialogAndRetrySendsTheRequestOnceOnline() throws Exception {
        signIn();
        startApp();
        stub.requests.clear();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = manager.getActiveNetworkInfo();
        // A null active network makes the task see no connection; the previous network is kept so
        // it can be restored.
        shadowOf(manager).setActiveNetworkInfo(null);
        NetworkTask task = new NetworkTask(activity);
        task.getListParams().add(new ClsKeyValue("CompanyId", "1"));
        // Offline, execute returns false and shows a dialog instead of sending.
        assertFalse(task.execute(API + "GPS-upload", "1", false));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        shadowOf(manager).setActiveNetworkInfo(online);
        // Once online again, the positive button sends the same request.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> stub.requests.contains("GPS-upload"));
    }
}
