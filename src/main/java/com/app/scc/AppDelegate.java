/*
 * On process start, keeps the application context for getContext, initialises PreferenceData and
 * creates the DBAdapter singleton that QueryDatabase later fetches.
 */
package com.app.scc;

import android.app.Application;
import android.content.Context;

import com.app.scc.database.DBAdapter;
import com.app.scc.prefs.PreferenceData;

public class AppDelegate extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        PreferenceData.init(this);
        DBAdapter.getInstance(this);
    }

    public static Context getContext() {
        return context;
    }
}
