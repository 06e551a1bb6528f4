/*
 * Single-method listener that is handed a status string.
 */
package com.app.scc.interfaces;

public interface CallBack {
    void onCall(String status);
}
