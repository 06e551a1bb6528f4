/*
 * Static wrapper over one private SharedPreferences file that holds login, company, GPS and
 * display settings as strings, longs and booleans. init must run before any other method, because
 * preferences stays null until then. Reads never fail on a missing key: they return false, 0 or an
 * empty string.
 */
package com.app.scc.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

public class PreferenceData {

    private static final String DEFAULT_THEME_COLOR = "#1565C0";
    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences("scc_preferences", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public static long getLong(String key) {
        return preferences.getLong(key, 0);
    }

    public static String getString(String key) {
        return preferences.getString(key, "");
    }

    public static void storeValue(String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so the
        // next get already sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    public static void storeValue(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public static void storeValue(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public static String getToken() {
        return getString("pref_token");
    }

    public static String getUserId() {
        // Returns the empty default, not null, when no user id has been stored.
        return getString("pref_user_id");
    }

    public static String getCompanyId() {
        return getString("pref_company_id");
    }

    public static void setCompanyId(String companyId) {
        storeValue("pref_company_id", companyId);
    }

    public static void setCompanyName(String companyName) {
        storeValue("pref_company_name", companyName);
    }

    public static String getMailCount() {
        return getString("pref_mail_count");
    }

    /**
     * Color.parseColor throws on anything but a colour string, so an unset or invalid stored
     * colour gives the default.
     */
    public static String getThemeColor() {
        String color = getString("pref_theme_color");
        try {
            // The parsed int is discarded: the call only validates the text, and the stored string
            // is returned as it was.
            Color.parseColor(color);
            return color;
        } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
            return DEFAULT_THEME_COLOR;
        }
    }
}
