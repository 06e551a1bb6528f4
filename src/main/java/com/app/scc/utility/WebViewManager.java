/*
 * Wipes WebView state shared across the app: all cookies, which flush then writes out, and all web
 * storage data.
 */
package com.app.scc.utility;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebStorage;

public class WebViewManager {

    /** Clears WebView cookies and web storage after a company's data is downloaded. */
    public static void clearEverything(Context context) {
        // A null callback means no notice arrives when the removal finishes.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        WebStorage.getInstance().deleteAllData();
    }
}
