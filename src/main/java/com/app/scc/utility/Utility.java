/*
 * Static helpers shared across the app: debug logging to logcat and optionally to a size-capped
 * file, connectivity and screen-size checks, null-tolerant string tests and starting the GPS
 * service. log and trimLogFile lock the same Utility.class monitor, since a static synchronized
 * method uses it, so an append never lands in the middle of a trim.
 */
package com.app.scc.utility;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.app.scc.AppDelegate;
import com.app.scc.prefs.PreferenceData;
import com.app.scc.ui.permission.OnRequestPermission;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

public class Utility {

    private static final String TAG = "SCC";
    public static final int REQ_LOCATION_PERMISSION = 501;
    /** The log file is cut back to its newest half once it passes this size. */
    static final long MAX_LOG_BYTES = 1024 * 1024;

    public static void log(String msg) {
        log(TAG, msg);
    }

    /**
     * Also appends the line to logcat.txt in the app's external files folder while
     * pref_is_log_enable is on; SyncService uploads that file after a failed step.
     */
    public static void log(String tag, String msg) {
        // String.valueOf writes a null message as the text null rather than handing null to Log.
        Log.d(tag, String.valueOf(msg));
        // The file is looked up only while logging is on (the preferences exist once the app does).
        File file = AppDelegate.getContext() != null && PreferenceData.getBoolean("pref_is_log_enable") ? getLogFile() : null;
        if (file != null) {
            synchronized (Utility.class) {
                // The true flag opens the file for appending, and the file is created if it is
                // missing.
                try (FileWriter writer = new FileWriter(file, true)) {
                    // Each line is the date, the tag, a colon and the message, ending in a
                    // newline.
                    writer.write(new Date() + " " + tag + ": " + msg + "\n");
                } catch (IOException e) {
                    Log.e(TAG, "log file: " + e.getMessage());
                }
            }
        }
    }

    static File getLogFile() {
        Context context = AppDelegate.getContext();
        // getExternalFilesDir returns null when external storage is unavailable, and then no file
        // is used.
        File dir = context == null ? null : context.getExternalFilesDir(null);
        return dir == null ? null : new File(dir, "logcat.txt");
    }

    /** Keeps the newest half of the log once it passes MAX_LOG_BYTES. */
    public static synchronized void trimLogFile() {
        File file = getLogFile();
        if (file == null || file.length() <= MAX_LOG_BYTES) {
            return;
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // Example: a 1200000-byte file seeks to 675712, reads the last 524288 bytes, empties
            // the file and writes them back, so it ends at 524288 bytes, possibly starting
            // mid-line.
            byte[] tail = new byte[(int) (MAX_LOG_BYTES / 2)];
            raf.seek(raf.length() - tail.length);
            raf.readFully(tail);
            raf.setLength(0);
            raf.write(tail);
        } catch (IOException e) {
            Log.e(TAG, "trimLogFile: " + e.getMessage());
        }
    }

    public static void logDeviceInfo() {
        log(TAG, "Device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + " (SDK " + Build.VERSION.SDK_INT + ")");
    }

    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // Any connected active network counts, whatever its type; no active network gives false.
        return info != null && info.isConnected();
    }

    /** null or "null" gives "". */
    public static String filter(String value) {
        // Examples: null and "null" give an empty string, while " a " is returned unchanged.
        return value == null || value.equals("null") ? "" : value;
    }

    public static boolean isNotEmpty(String value) {
        // Whitespace-only text and "null" count as empty, e.g. "  " gives false.
        return !filter(value).trim().isEmpty();
    }

    public static boolean isTablet(Context context) {
        // True for the large and extra-large screen layouts.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Starts GpsService when location permission is granted; otherwise an Activity asks for it and
     * its permission result reaches the listener (MainFragmentActivity.onRequestPermissionsResult).
     */
    public static void startGpsService(Context context, OnRequestPermission listener, Object unused) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            context.startService(new Intent(context, GpsService.class));
        } else if (context instanceof Activity) {
            // Asks for fine and coarse location together under request code 501.
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_LOCATION_PERMISSION);
        }
    }
}
