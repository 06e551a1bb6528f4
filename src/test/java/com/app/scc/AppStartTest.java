package com.app.scc;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class AppStartTest extends HostCase {

    @Test
    public void nobodyLoggedInGivesTheLoginScreenWithHeaderHiddenAndDrawerLocked() throws Exception {
        startApp();
        waitFor(() -> top() != null);
        assertEquals("LoginFragment", topTag());
        assertFalse(visible(R.id.relativeHeader));
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
    }
}
