/*
 * Requests GPS fixes from Android's LocationManager on the main looper and handles each fix. It
 * builds a TSLocation with the last activity and the current provider state, stores it when
 * persisting allows, posts it on the EventBus, and hands it to the pending callback.
 * pendingCallback is shared by request, removal and delivery, and is guarded by the instance lock.
 * It is cleared on delivery, so a callback gets at most one location even while updates continue.
 * In tracking mode 0, updates stop after the first fix.
 */
package com.dorbefen.locationmanager.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GPS location updates: each fix is persisted and posted on the EventBus.
 */
public class TSLocationManager implements LocationListener {
    public static final int ERROR_PERMISSION_DENIED = 1;
    public static final int ERROR_PROVIDER_DISABLED = 2;

    private static TSLocationManager instance;

    private final Context context;
    private final LocationManager locationManager;
    private TSLocationCallback pendingCallback;

    public static synchronized TSLocationManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new TSLocationManager(app);
        }
        return instance;
    }

    private TSLocationManager(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public JSONObject getCurrentLocationProvider() {
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        JSONObject provider = new JSONObject();
        try {
            provider.put("enabled", gps || network);
            provider.put("gps", gps);
            provider.put("network", network);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
        return provider;
    }

    public synchronized void requestLocationUpdates(TSLocationCallback callback) {
        // Checked before requesting because requestLocationUpdates throws SecurityException
        // without this permission. On denial the callback gets code 1 and no updates start.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            TSLog.logger.warn(TSLog.warn("Location permission denied"));
            callback.onError(ERROR_PERMISSION_DENIED);
            return;
        }
        // Only the GPS provider is checked and used; an enabled network provider does not count
        // here.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            TSLog.logger.warn(TSLog.warn("GPS is off"));
            callback.onError(ERROR_PROVIDER_DISABLED);
            return;
        }
        // Replaces any earlier callback that was not yet called, and that earlier callback never
        // hears back.
        pendingCallback = callback;
        // A 0 ms interval and 0 m distance deliver every fix the provider produces, on the main
        // thread.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, Looper.getMainLooper());
    }

    public synchronized void removeLocationUpdates() {
        // A callback dropped here is never called.
        pendingCallback = null;
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        TSConfig config = TSConfig.getInstance(context);
        // Provider state is read anew at each fix, so it reflects the moment of that fix.
        TSLocation tsLocation = new TSLocation(context, location, ActivityRecognitionService.getLastActivity(), getCurrentLocationProvider());
        // Both the global persist flag and persistMode must allow storing, but the EventBus post
        // below happens either way.
        if (config.getPersist() && config.shouldPersist(tsLocation)) {
            BackgroundGeolocation.getLocationDAO(context).persist(tsLocation);
        }
        EventBus.getDefault().post(tsLocation);

        TSLocationCallback callback;
        // The callback is taken and cleared under the lock so a concurrent request or removal
        // cannot interleave. The callback itself runs outside the lock.
        synchronized (this) {
            callback = pendingCallback;
            pendingCallback = null;
            // Mode 0 takes one fix and then stops; any other mode keeps updates running.
            if (config.getTrackingMode() == 0) {
                locationManager.removeUpdates(this);
            }
        }
        if (callback != null) {
            callback.onLocation(tsLocation);
        }
    }
}
