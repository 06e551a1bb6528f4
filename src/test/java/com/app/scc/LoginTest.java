/*
 * Drives the login screen against the seeded stub: a missing password and a wrong one are refused,
 * then the seed user logs in and the company data is downloaded. A second test changes the
 * password through its form and checks the result on the server.
 */
package com.app.scc;

import com.app.scc.prefs.PreferenceData;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LoginTest extends HostCase {

    @Test
    public void wrongPasswordIsRefusedThenTheSeedUserLogsInAndDownloadsTheCompany() throws Exception {
        startApp();
        type(R.id.edtFirst, "tech");
        click(R.id.btnFirst);
        // The empty-password check is local, so its toast is there at once; the wrong password
        // needs the server's answer and is waited for.
        assertEquals("Please enter your password", ShadowToast.getTextOfLatestToast());
        type(R.id.edtSecond, "wrong");
        click(R.id.btnFirst);
        waitFor(() -> "Invalid user name or password".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("LoginFragment", topTag());

        logIn("tech", "tech123");
        assertTrue(PreferenceData.getBoolean("pref_is_logged_in"));
        assertEquals("1", PreferenceData.getCompanyId());
        // The stub recorded the master download, and the appointments list shows two rows.
        assertTrue(stub.requests.contains("export-sync-data"));
        assertEquals(2, list().getCount());
    }

    @Test
    public void changePasswordRefusesAMismatchThenChangesItAndGoesBack() throws Exception {
        loggedIn("tech", "tech123");
        activity.switchToChangePassword();
        waitFor(() -> "ChangePasswordFragment".equals(topTag()));
        type(R.id.edtFirst, "tech123");
        type(R.id.edtSecond, "new-secret");
        type(R.id.edtThird, "new-secre");
        click(R.id.btnFirst);
        // A mismatch is refused at once, before the server is asked.
        assertEquals("The new passwords do not match", ShadowToast.getTextOfLatestToast());
        type(R.id.edtThird, "new-secret");
        click(R.id.btnFirst);
        waitFor(() -> "ManageAppointmentFragment".equals(topTag()));
        assertEquals("Password changed", ShadowToast.getTextOfLatestToast());
        assertTrue(visible(R.id.relativeHeader));
        // Direct form posts to the stub confirm the old password no longer works and the new one
        // does.
        assertFalse(stubLogin("tech", "tech123").optBoolean("Status"));
        assertTrue(stubLogin("tech", "new-secret").optBoolean("Status"));
    }
}
