package com.dorbefen.locationmanager.service;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.location.TSLocationManager;

/**
 * Turns tracking on.
 */
public class TrackingService {

    /** Tracking on: enabled and location updates requested. */
    public static void start(Context context, TSLocationCallback callback) {
        // Enabled is stored before the request, so it stays true even when the request fails
        // through onError.
        TSConfig.getInstance(context).setEnabled(true);
        TSLocationManager.getInstance(context).requestLocationUpdates(callback);
    }

    /** The tracking mode changed while tracking was on: updates are requested anew. */
    public static void changeTrackingMode(Context context, int trackingMode, TSLocationCallback callback) {
        // Removing first drops any pending callback, so only the new callback gets the next fix.
        TSLocationManager.getInstance(context).removeLocationUpdates();
        start(context, callback);
    }
}
