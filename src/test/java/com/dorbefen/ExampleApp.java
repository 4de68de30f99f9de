/*
 * Drives the library end to end under Robolectric and prints what each step gives back instead of
 * asserting it. It first reports licence and settings state. It then feeds two enter transitions
 * through GeofenceEventHandler while a Listener on the default EventBus prints each location and
 * geofence event posted. Last, it enables tracking, queues a command batch and waits for tracking
 * to be switched off. The main looper is advanced one second before the listener is removed and
 * stored locations are counted, which lets each task's delayed wake-lock release run.
 */
package com.dorbefen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.command.CommandTask;
import com.dorbefen.locationmanager.config.SettingsStore;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.e.GeofenceEventHandler;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.license.LicenseValidator;
import com.dorbefen.locationmanager.license2.AppVerifier;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;

import java.time.Duration;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library's example: plays the host app under Robolectric and prints what each job gives back. */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /**
     * Hears the process-wide default EventBus only between the register and unregister calls in
     * run.
     */
    public static class Listener {
        @Subscribe
        public void onLocation(TSLocation location) { System.out.println("location event: " + location); }
        @Subscribe
        public void onGeofence(GeofenceEvent event) {
            // The transition is the Geofence constant carried by the event, 1 for the enter
            // transitions built below.
            System.out.println("geofence event: " + event.getGeofence().getIdentifier() + ", transition " + event.getTransition());
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        SettingsStore.initialize(app);
        // With no licence key in the app's meta-data, LicenseTest expects both the licence check
        // and the authorization check to be false.
        System.out.println("licence valid: " + LicenseValidator.isValid(app) + ", app authorized: " + SettingsStore.isAppAuthorized(app)
                + ", platform: '" + LicenseValidator.getPlatform() + "'");
        // The plugin is enabled first, yet LicenseTest expects checkLicense to stay false
        // afterwards.
        AppVerifier.getInstance().enablePlugin(app, AppVerifier.PLUGIN_EVENT);
        System.out.println("plugin licence: " + AppVerifier.getInstance().checkLicense(app) + ", settings loaded: " + SettingsStore.isLoaded());

        Listener listener = new Listener();
        EventBus.getDefault().register(listener);
        // Only an identifier stored here is known. Per GeofenceEventHandlerTest, "home" gets a
        // GeofenceEvent and a stored location, while "unknown" only gets its location posted.
        GeofenceDAO.getInstance(app).create(new TSGeofence("home", 45.5017, -73.5673, 200));
        Location location = new Location("gps");
        location.setLatitude(45.5017);
        location.setLongitude(-73.5673);
        location.setTime(System.currentTimeMillis());
        for (String identifier : Arrays.asList("home", "unknown")) {
            // Geofence declares the single method getRequestId, so this lambda serves as the
            // triggering geofence.
            Geofence geofence = () -> identifier;
            // Each event gets its own background task, and its id is handed to the handler, whose
            // wake lock is let go about a second later.
            int taskId = BackgroundTaskManager.getInstance().startBackgroundTask(app);
            // Construction alone handles the event; the handler object is not kept.
            new GeofenceEventHandler(app, new GeofencingEvent(Geofence.GEOFENCE_TRANSITION_ENTER, Arrays.asList(geofence), location), taskId);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        EventBus.getDefault().unregister(listener);
        // Expected to print 1, since only the "home" enter is stored.
        System.out.println("locations stored: " + BackgroundGeolocation.getLocationDAO(app).all().size());

        TSConfig.getInstance(app).setEnabled(true);
        System.out.println("tracking before commands: " + TSConfig.getInstance(app).getEnabled());
        CommandTask.enqueue(app, new JSONArray("[[\"\"], [\"unknown\"], []]"));
        // The batch runs on a worker thread, so this polls for up to five seconds; the result is
        // ignored because the next line prints the state either way.
        TestSupport.await(() -> !TSConfig.getInstance(app).getEnabled());
        System.out.println("tracking after commands: " + TSConfig.getInstance(app).getEnabled());
    }
}
