/*
 * Callbacks for a permission request's outcome, keyed by its request code.
 */
package com.app.scc.ui.permission;

public interface OnRequestPermission {
    void onPermissionGrantedClick(int request);

    void onPermissionDeniedClick(int request);
}
