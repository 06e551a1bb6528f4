/*
 * Process-wide mutual exclusion through one static owner name guarded by the class monitor.
 */
package com.app.scc.sync;

/**
 * One sync at a time: the upload pass (SyncService) and the master download (SyncAtLogin).
 */
public class SyncLock {

    private static String owner;

    /** false while another owner holds the lock. */
    public static synchronized boolean tryStart(String who) {
        if (owner != null) {
            return false;
        }
        // Example: tryStart("A") returns true, then tryStart("B") returns false until end() runs.
        owner = who;
        return true;
    }

    /**
     * Clears the lock whoever calls it; the owner is not checked, so only a caller whose tryStart
     * returned true should call it.
     */
    public static synchronized void end() {
        owner = null;
    }

    public static synchronized boolean isSyncing() {
        return owner != null;
    }
}
