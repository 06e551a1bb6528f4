/*
 * Robolectric test of a cold start with nobody logged in. The first started service must be a
 * SyncService in its on-start mode. Once a fragment is on top and the latest dialog has closed,
 * the login fragment must be showing, with the header hidden and the drawer locked closed.
 */
package com.app.scc;

import android.content.Intent;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.app.scc.service.SyncService;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class AppStartTest extends HostCase {

    @Test
    public void nobodyLoggedInGivesTheLoginScreenWithHeaderHiddenAndDrawerLocked() throws Exception {
        startApp();
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(SyncService.SYNC_TYPE_ON_START, started.getIntExtra(SyncService.EXTRA_SYNC_TYPE, 0));
        waitFor(() -> top() != null && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("LoginFragment", topTag());
        assertFalse(visible(R.id.relativeHeader));
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
    }
}
