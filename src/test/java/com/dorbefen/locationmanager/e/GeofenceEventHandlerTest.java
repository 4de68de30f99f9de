/*
 * Feeds enter transitions to GeofenceEventHandler and checks what it posts on the default
 * EventBus, what it stores, and what it uploads and releases. setUp subscribes a recorder and
 * stores a "home" geofence before every test. The order of posted events is fixed: the triggering
 * location first, then a GeofenceEvent only if the identifier is stored. Posting happens inside
 * the handler's constructor, so checks can follow enter directly. The upload and the wake-lock
 * release finish later, so those tests poll or advance the looper.
 */
package com.dorbefen.locationmanager.e;

import static com.dorbefen.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.os.Looper;
import android.os.PowerManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.TestSupport;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GeofenceEventHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object> posted = new CopyOnWriteArrayList<>();

    /**
     * An inner, not static, class, so that both handlers can add to this test instance's posted
     * list.
     */
    public class Subscriber {
        @Subscribe
        public void onLocation(TSLocation location) { posted.add(location); }
        @Subscribe
        public void onGeofence(GeofenceEvent event) { posted.add(event); }
    }

    /**
     * Kept apart from Subscriber so that only the PersistEvent test registers it.
     */
    public class PersistSubscriber {
        @Subscribe
        public void onPersist(PersistEvent event) { posted.add(event); }
    }

    private final Subscriber subscriber = new Subscriber();
    private final PersistSubscriber persistSubscriber = new PersistSubscriber();

    @Before
    public void setUp() {
        EventBus.getDefault().register(subscriber);
        GeofenceDAO.getInstance(app).create(new TSGeofence("home", 45.5, -73.6, 200));
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(subscriber);
        // Only one test registers persistSubscriber, so it is removed only when it is present on
        // the shared default bus.
        if (EventBus.getDefault().isRegistered(persistSubscriber)) {
            EventBus.getDefault().unregister(persistSubscriber);
        }
    }

    /**
     * Builds a single-geofence enter event at the same coordinates as the stored "home" geofence.
     * A taskId of 0 is used where no background task was started.
     */
    private void enter(String identifier, int taskId) {
        Location location = new Location("gps");
        location.setLatitude(45.5);
        location.setLongitude(-73.6);
        Geofence geofence = () -> identifier;
        new GeofenceEventHandler(app, new GeofencingEvent(Geofence.GEOFENCE_TRANSITION_ENTER,
                Collections.singletonList(geofence), location), taskId);
    }

    @Test
    public void enterPostsTheEventAndStoresItsLocationOnlyForAStoredGeofence() {
        // An unknown identifier still posts its location (one entry), but no GeofenceEvent and no
        // stored row.
        enter("nowhere", 0);
        assertEquals(1, posted.size());
        assertTrue(posted.get(0) instanceof TSLocation);
        assertTrue(BackgroundGeolocation.getLocationDAO(app).all().isEmpty());

        enter("home", 0);
        // Index 2, because posted already holds the earlier location, and this enter adds its
        // location before the event.
        GeofenceEvent event = (GeofenceEvent) posted.get(2);
        assertEquals("home", event.getGeofence().getIdentifier());
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, event.getTransition());
        assertEquals(1, BackgroundGeolocation.getLocationDAO(app).all().size());
    }

    @Test
    public void theEventIsPostedWhenNoRecordIsKept() throws Exception {
        // With a persist limit of 0, the location (index 0) and the event (index 1) are still
        // posted, but nothing is stored.
        TSConfig.getInstance(app).updateWithJSONObject(new JSONObject().put("maxRecordsToPersist", 0));
        enter("home", 0);
        assertTrue(posted.get(1) instanceof GeofenceEvent);
        assertTrue(BackgroundGeolocation.getLocationDAO(app).all().isEmpty());
    }

    @Test
    public void autoSyncPostsTheStoredLocationsAndRemovesThem() throws Exception {
        List<String> bodies = new CopyOnWriteArrayList<>();
        HttpServer server = TestSupport.startServer(200, bodies);
        try {
            TSConfig.getInstance(app).updateWithJSONObject(new JSONObject().put("url", TestSupport.url(server)));
            enter("home", 0);
            // The upload runs off the test thread. Once the server answers 200, the stored rows
            // are removed, so an empty table marks completion.
            assertTrue(await(() -> BackgroundGeolocation.getLocationDAO(app).all().isEmpty()));
            JSONArray sent = new JSONArray(bodies.get(0));
            assertEquals(45.5, sent.getJSONObject(0).getJSONObject("coords").getDouble("latitude"), 0);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void noPersistEventWithoutThePluginLicence() {
        EventBus.getDefault().register(persistSubscriber);
        enter("home", 0);
        // Even with a subscriber registered, no PersistEvent appears while the plugin licence is
        // not valid.
        assertFalse(posted.stream().anyMatch(event -> event instanceof PersistEvent));
    }

    @Test
    public void theTaskWakeLockIsReleasedASecondLater() throws Exception {
        int taskId = BackgroundTaskManager.getInstance().startBackgroundTask(app);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // Auto-sync is turned off so that only the task's own wake lock is watched.
        TSConfig.getInstance(app).updateWithJSONObject(new JSONObject().put("autoSync", false));
        enter("home", taskId);
        // Still held right after the handler returns; it is released only once the main looper has
        // run for one second.
        assertTrue(wakeLock.isHeld());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(wakeLock.isHeld());
    }
}
