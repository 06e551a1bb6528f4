package com.app.scc;

import com.app.scc.prefs.PreferenceData;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LoginTest extends HostCase {

    @Test
    public void wrongPasswordIsRefusedThenTheSeedUserLogsInAndDownloadsTheCompany() throws Exception {
        startApp();
        type(R.id.edtFirst, "tech");
        click(R.id.btnFirst);
        assertEquals("Please enter your password", ShadowToast.getTextOfLatestToast());
        type(R.id.edtSecond, "wrong");
        click(R.id.btnFirst);
        waitFor(() -> "Invalid user name or password".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("LoginFragment", topTag());

        logIn("tech", "tech123");
        assertTrue(PreferenceData.getBoolean("pref_is_logged_in"));
        assertEquals("1", PreferenceData.getCompanyId());
        assertTrue(stub.requests.contains("export-sync-data"));
        assertEquals(2, list().getCount());
    }
}
