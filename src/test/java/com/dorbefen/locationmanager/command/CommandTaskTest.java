/*
 * Checks, under Robolectric, four paths reached through the adapter and command layer: a queued
 * command batch, the tracking service's first fix, two refused adapter requests, and log upload
 * over HTTP. Callbacks are recorded in a Result whose list is copy-on-write, because upload
 * answers arrive from worker threads and the test polls them with await. Errors the library logs
 * rather than throws are counted through Robolectric's ShadowLog.
 */
package com.dorbefen.locationmanager.command;

import static com.dorbefen.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.TestSupport;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CommandTaskTest {
    /**
     * Robolectric's application, shared by TSConfig, the DAOs and the services the tests call.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Records what a callback was told. */
    private static class Result implements TSCallback, TSLocationCallback {
        final List<Object> answers = new CopyOnWriteArrayList<>();
        public void onSuccess() { answers.add("ok"); }
        public void onFailure(String error) { answers.add(error); }
        public void onLocation(TSLocation location) { answers.add(location); }
        public void onError(Integer errorCode) { answers.add(errorCode); }
    }

    /**
     * Counts error-level log entries whose attached throwable has the given simple class name, so
     * logged exceptions can be checked without the test catching them.
     */
    private static long errorsFrom(String name) {
        return ShadowLog.getLogs().stream()
                .filter(log -> log.type == Log.ERROR && log.throwable != null
                        && log.throwable.getClass().getSimpleName().equals(name))
                .count();
    }

    @Test
    public void batchStopsTrackingAndSkipsBadCommands() throws Exception {
        TSConfig.getInstance(app).setEnabled(true);

        // Of these three commands, the test expects two to be logged with a CommandException and
        // one error message to name "bogus". The batch still runs to its end with tracking
        // disabled.
        CommandTask.enqueue(app, new JSONArray("[[\"bogus\"], [], [\"\"]]"));

        // Tracking was enabled just above, so a false value proves the batch ran past its bad
        // entries.
        assertTrue(await(() -> !TSConfig.getInstance(app).getEnabled()));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.type == Log.ERROR && log.msg.contains("bogus")));
        assertEquals(2, errorsFrom("CommandException"));
    }

    @Test
    public void trackingDeliversTheFirstFixAndStopsInGeofenceMode() throws Exception {
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Result denied = new Result();
        // GPS is enabled but no location permission is granted yet, so start must answer only
        // through onError with code 1.
        TrackingService.start(app, denied);
        assertEquals(Arrays.asList(1), denied.answers);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Mode 0 is the one under which the test expects updates to stop after the first fix.
        TSConfig.getInstance(app).setTrackingMode(0);
        Result started = new Result();
        TrackingService.start(app, started);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.5);
        fix.setLongitude(-73.6);
        shadowOf(locationManager).simulateLocation(fix);
        // The fix is delivered through the main looper, so it is drained before any check.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(TSConfig.getInstance(app).getEnabled());
        // Exactly one answer, the location itself, proves the fix was passed on once and no
        // success was also sent.
        assertEquals(1, started.answers.size());
        assertEquals(45.5, ((TSLocation) started.answers.get(0)).toJson().getJSONObject("coords").getDouble("latitude"), 0);
        assertEquals(1, BackgroundGeolocation.getLocationDAO(app).all().size());
        // No listeners left means the service unsubscribed after that single fix, while the
        // enabled flag above stays true.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void adapterRefusesWhatItCannotDo() {
        BackgroundGeolocation adapter = BackgroundGeolocation.getInstance(app);
        Result pace = new Result();
        // The pace change is refused: isMoving stays false, and the single answer is an error
        // rather than "ok".
        adapter.changePace(true, pace);
        assertFalse(TSConfig.getInstance(app).getIsMoving());
        assertEquals(1, pace.answers.size());
        assertFalse(pace.answers.contains("ok"));

        GeofenceDAO.getInstance(app).create(new TSGeofence("home", 45.5, -73.6, 200));
        Result removed = new Result();
        // The ids go in a resizable ArrayList rather than the fixed-size Arrays.asList view.
        // "home" is removed even though "away" is unknown, and the failure message names "away".
        adapter.removeGeofences(new ArrayList<>(Arrays.asList("home", "away")), removed);
        assertNull(GeofenceDAO.getInstance(app).find("home"));
        assertTrue(((String) removed.answers.get(0)).contains("away"));
    }

    @Test
    public void uploadLogPostsTheKeptLinesAndReportsAServerError() throws Exception {
        TSLog.logger.info("line to upload");
        List<String> bodies = new CopyOnWriteArrayList<>();
        // Both servers append to the same bodies list. The first entry comes from the 200 server,
        // because the failing upload only starts after the first one has answered.
        HttpServer ok = TestSupport.startServer(200, bodies);
        HttpServer failing = TestSupport.startServer(500, bodies);
        try {
            Result uploaded = new Result();
            TSLog.uploadLog(app, TestSupport.url(ok), SQLQuery.create(), uploaded);
            assertTrue(await(() -> uploaded.answers.contains("ok")));
            assertTrue(bodies.get(0).contains("line to upload"));

            Result refused = new Result();
            TSLog.uploadLog(app, TestSupport.url(failing), SQLQuery.create(), refused);
            // A non-2xx reply comes back through onFailure as the text "HTTP 500".
            assertTrue(await(() -> refused.answers.contains("HTTP 500")));
        } finally {
            // Stopped with no delay so the ports are freed even when an assertion fails.
            ok.stop(0);
            failing.stop(0);
        }
    }
}
