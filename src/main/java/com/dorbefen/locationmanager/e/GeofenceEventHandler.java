/*
 * Handles one geofencing event as soon as the handler is constructed. It picks an event name and
 * debug sound from the transition type and logs the triggering fence ids. It then adds extras to
 * the triggering location and posts one TSLocation on the default EventBus. For each triggering
 * fence found in GeofenceDAO, it builds a GeofenceEvent, may persist its location, and posts the
 * event. Many paths end by scheduling stopTaskAfter, which ends the background task identified by
 * taskId one second later.
 */
package com.dorbefen.locationmanager.e;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.license2.AppVerifier;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.tslocationmanager.Application;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class GeofenceEventHandler {

    private int taskId;
    public static String TAG = Application.Bgb("");
    private Context context;

    /**
     * All work runs from the constructor; taskId is the background task that stopTaskAfter later
     * stops.
     */
    public GeofenceEventHandler(Context context, GeofencingEvent event, int taskId) {
        this.taskId = taskId;
        this.context = context;
        this.handleGeofenceEvent(event);
    }

    /**
     * Posts to a main-looper Handler, so the stop runs on the main thread after ms milliseconds
     * whatever thread calls this; each call schedules its own stop.
     */
    private void stopTaskAfter(long ms) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                TSLog.logger.debug(TAG + Application.Bgb(""));
                BackgroundTaskManager.getInstance().stopBackgroundTask(context, taskId);
            }
        }, ms);
    }

    /**
     * Reuses the location's extras Bundle or creates one, then writes odometer and battery values
     * into it.
     */
    private void enrichLocation(Location location) {
        Bundle extras = location.getExtras();
        TSConfig config = TSConfig.getInstance(context);
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString(Application.Bgb(""), Application.Bgb(""));
        extras.putFloat(Application.Bgb(""), config.getOdometer());

        // Sticky broadcast: registering a null receiver returns the last intent
        Intent intent = context.registerReceiver(null, new IntentFilter(Application.Bgb("")));
        if (intent != null) {
            int numerator = intent.getIntExtra(Application.Bgb(""), -1);
            int denominator = intent.getIntExtra(Application.Bgb(""), -1);
            // Float division of the two integer extras; for example 45 and 100 give 0.45.
            float ratio = (float) numerator / denominator;
            extras.putFloat(Application.Bgb(""), ratio);

            int state = intent.getIntExtra(Application.Bgb(""), -1);
            // Counts a full battery as charging as well as an actively charging one.
            boolean isCharging = (state == BatteryManager.BATTERY_STATUS_CHARGING || state == BatteryManager.BATTERY_STATUS_FULL);
            extras.putBoolean(Application.Bgb(""), isCharging);
        }
        // Needed when extras was null: handleGeofenceEvent later calls getExtras and writes to the
        // result without a null check.
        location.setExtras(extras);
    }

    private void handleGeofenceEvent(GeofencingEvent event) {

        String eventName = Application.Bgb("");
        String sound = "";

        // Any other transition keeps the initial event name and an empty sound.
        int transitionType = event.getGeofenceTransition();
        switch (transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                eventName = Application.Bgb("");
                sound = Application.Bgb("");
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                eventName = Application.Bgb("");
                sound = Application.Bgb("");
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                eventName = Application.Bgb("");
                sound = Application.Bgb("");
                break;
            default:
                break;
        }

        TSMediaPlayer.getInstance().debug(context, sound);

        StringBuilder sb = new StringBuilder();
        sb.append(TSLog.header(Application.Bgb("") + eventName));
        // One box row per triggering fence request id, between the header and the closing text.
        for (Geofence fence : event.getTriggeringGeofences()) {
            sb.append(TSLog.boxRow(fence.getRequestId()));
        }
        sb.append(Application.Bgb(""));

        TSLog.logger.info(sb.toString());

        Location location = event.getTriggeringLocation();
        // Must run before the extras writes below, which depend on the Bundle this attaches.
        enrichLocation(location);

        TSConfig config      = TSConfig.getInstance(context);
        GeofenceDAO dao      = GeofenceDAO.getInstance(context);
        TSLocationManager geolocation = TSLocationManager.getInstance(context);
        // Put moving state and odometer into location.extras before posting / persisting
        Bundle extras = location.getExtras();
        extras.putBoolean(Application.Bgb(""), config.getIsMoving());
        extras.putFloat(Application.Bgb(""), config.getOdometer());

        // Posted once per event, with the current provider, no matter how many fences triggered.
        TSLocation tsLocation = new TSLocation(context,
                location,
                ActivityRecognitionService.getLastActivity(),
                geolocation.getCurrentLocationProvider());

        EventBus.getDefault().post(tsLocation);

        for (Geofence geofence : event.getTriggeringGeofences()) {
            // A request id with no stored fence is logged and skipped with a scheduled stop, so no
            // GeofenceEvent is posted for it.
            TSGeofence connectedFence = dao.find(geofence.getRequestId());
            if (connectedFence == null) {
                TSLog.logger.error(Application.Bgb("") + geofence.getRequestId());
                stopTaskAfter(1000);
                continue;
            }
            // Each fence gets its own TSLocation built from the same enriched Location, without a
            // provider argument.
            TSLocation geofenceLocation = new TSLocation(context, location, ActivityRecognitionService.getLastActivity());
            GeofenceEvent geofenceEvent = new GeofenceEvent(event, connectedFence, geofenceLocation);
            // A maximum of zero records turns persisting off; the GeofenceEvent is still posted
            // afterwards in both branches.
            if (config.getMaxRecordsToPersist() != 0) {
                persistLocation(geofenceEvent.getLocation());
            } else {
                stopTaskAfter(1000);
            }
            EventBus.getDefault().post(geofenceEvent);
        }
    }

    /**
     * Every path schedules a stop; on the auto-sync path it is scheduled only when the sync
     * callback fires.
     */
    private void persistLocation(TSLocation location) {
        TSConfig config = TSConfig.getInstance(context);
        if (!config.shouldPersist(location)) {
            stopTaskAfter(1000);
            return;
        }
        // A PersistEvent subscriber takes over persisting
        if (EventBus.getDefault().hasSubscriberForEvent(PersistEvent.class)) {
            // Without a passing license check the PersistEvent is not posted; only a warning is
            // logged, then the stop at the end runs.
            if (AppVerifier.getInstance().checkLicense(context)) {
                EventBus.getDefault().post(new PersistEvent(context, location, config.getParams()));
            } else {
                TSLog.logger.warn(TSLog.warn(Application.Bgb("")));
            }
        } else {
            // Zero days to persist or persist disabled means nothing is stored locally.
            if ((config.getMaxDaysToPersist() == 0) || !config.getPersist()) {
                stopTaskAfter(1000);
                return;
            }
            // Success returns early after scheduling its stop; failure logs the location and falls
            // through to the final stop.
            boolean result = BackgroundGeolocation.getLocationDAO(context).persist(location);
            if (result) {
                // If autosync enabled syncing, delay stopping the task until complete.
                if (TSConfig.getInstance(context).getAutoSync()) {
                    // Both callbacks schedule the stop, so the task ends whether the sync succeeds
                    // or fails.
                    BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
                        @Override
                        public void onSuccess(List<LocationModel> locations) {
                            stopTaskAfter(1000);
                        }

                        @Override
                        public void onFailure(String error) {
                            stopTaskAfter(1000);
                        }
                    });
                }
                // Otherwise, stop after 1s.
                else {
                    stopTaskAfter(1000);
                }
                return;
            } else {
                TSLog.logger.error(TSLog.error(Application.Bgb("") + location));
            }
        }
        // Reached after the PersistEvent branch and after a failed local persist.
        stopTaskAfter(1000);
    }
}
