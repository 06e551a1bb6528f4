/*
 * Started service that writes each GPS fix into preferences as latitude, longitude and fix-time
 * text.
 */
package com.app.scc.utility;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;

import com.app.scc.prefs.PreferenceData;

/**
 * Keeps the last location fix for NetworkParam.getGPSUploadParam (sent after each update_all).
 */
public class GpsService extends Service implements LocationListener {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            // Storing the last known fix first gives the preferences a value before the first live
            // update arrives.
            Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last != null) {
                onLocationChanged(last);
            }
            // Asks for at most one update per 60000 ms, that is one minute, with a 0-metre minimum
            // distance.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 0, this);
        } catch (SecurityException | IllegalArgumentException e) {
            // SecurityException comes without location permission, and IllegalArgumentException
            // when the GPS provider is absent; either way the service keeps running with no
            // updates.
            Utility.log("GpsService", "no location updates: " + e.getMessage());
        }
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        PreferenceData.storeValue("pref_latitude", String.valueOf(location.getLatitude()));
        PreferenceData.storeValue("pref_longitude", String.valueOf(location.getLongitude()));
        // getTime is epoch milliseconds, stored as decimal text.
        PreferenceData.storeValue("pref_gps_time", String.valueOf(location.getTime()));
    }

    @Override
    public void onDestroy() {
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null because the service is started, never bound.
        return null;
    }
}
