/*
 * Gives the app one object per application context through which it stops tracking, changes pace,
 * removes geofences, clears the log and uploads stored locations. Each call works through the
 * TSLocationManager, TSConfig, GeofenceDAO, LocationDAO and TSLog singletons, all reached with the
 * application context, and reports through a callback. Stop, pace and geofence calls run and call
 * back on the caller's thread. sync runs on the shared cached thread pool and calls back there;
 * TSLog's log upload uses the same pool. post is the single HTTP helper that both uploads use.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

/**
 * The library's entry point for the app: tracking state, geofences, log and sync.
 */
public class BackgroundGeolocation {
    /**
     * A cached pool makes threads on demand and reuses idle ones, so a sync and a log upload
     * running together do not queue behind each other.
     */
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();
    private static BackgroundGeolocation instance;

    private final Context context;

    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    /**
     * Keyed on the application context, so calls from any Activity or Service of the app get the
     * same instance. A new one is built only when that context differs from the stored one.
     */
    public static synchronized BackgroundGeolocation getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new BackgroundGeolocation(app);
        }
        return instance;
    }

    public static LocationDAO getLocationDAO(Context context) {
        return LocationDAO.getInstance(context);
    }

    private BackgroundGeolocation(Context context) {
        this.context = context;
    }

    /**
     * Updates are removed before enabled is cleared, and the callback always reports success.
     */
    public void stop(TSCallback callback) {
        TSLocationManager.getInstance(context).removeLocationUpdates();
        TSConfig.getInstance(context).setEnabled(false);
        callback.onSuccess();
    }

    /**
     * When tracking is off this fails and changes nothing. Otherwise only the stored isMoving flag
     * changes; no location request is made here.
     */
    public void changePace(boolean isMoving, TSCallback callback) {
        TSConfig config = TSConfig.getInstance(context);
        if (!config.getEnabled()) {
            callback.onFailure("Tracking is off");
            return;
        }
        config.setIsMoving(isMoving);
        callback.onSuccess();
    }

    public void removeGeofence(String identifier, TSCallback callback) {
        if (GeofenceDAO.getInstance(context).destroy(identifier)) {
            callback.onSuccess();
        } else {
            callback.onFailure("Geofence not found: " + identifier);
        }
    }

    /**
     * Every identifier is tried, even after a miss. A duplicate is reported because its second
     * delete finds nothing. Example: with only a stored, [a, b, a] fails listing [b, a].
     */
    public void removeGeofences(List<String> identifiers, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        List<String> missing = new ArrayList<>();
        for (String identifier : identifiers) {
            if (!dao.destroy(identifier)) {
                missing.add(identifier);
            }
        }
        if (missing.isEmpty()) {
            callback.onSuccess();
        } else {
            callback.onFailure("Geofences not found: " + missing);
        }
    }

    public void destroyLog(TSCallback callback) {
        TSLog.destroyLog();
        callback.onSuccess();
    }

    /** POSTs the stored locations to the configured url; those the server takes are removed. */
    public void sync(TSSyncCallback callback) {
        // The work runs off the caller's thread, so the callback is invoked on a pool thread.
        threadPool.execute(() -> {
            String url = TSConfig.getInstance(context).getUrl();
            // getUrl answers empty when no url was configured, so nothing is read or sent.
            if (url.isEmpty()) {
                callback.onFailure("No url to sync to");
                return;
            }
            LocationDAO dao = getLocationDAO(context);
            // This is a snapshot of the rows at this moment, and only these ids are deleted later.
            // Locations stored while the request is in flight stay for the next sync. An empty
            // table still posts [].
            List<LocationModel> locations = dao.all();
            JSONArray body = new JSONArray();
            for (LocationModel location : locations) {
                body.put(location.getJson());
            }
            try {
                int status = post(url, "application/json", body.toString());
                // Only a 2xx status removes rows. For example, 201 deletes them, while 302 or 500
                // keeps every row and reports "HTTP 302" or "HTTP 500".
                if (status >= 200 && status < 300) {
                    dao.destroy(locations);
                    callback.onSuccess(locations);
                } else {
                    callback.onFailure("HTTP " + status);
                }
            } catch (IOException e) {
                // A network failure leaves the stored rows in place.
                callback.onFailure(e.toString());
            }
        });
    }

    /** POSTs body to url and answers the HTTP status. */
    public static int post(String url, String contentType, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Both timeouts are 10 s. A server that does not connect or answer in time raises a
            // SocketTimeoutException, an IOException, to the caller.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // The charset is appended to match the UTF-8 bytes written below.
            connection.setRequestProperty("Content-Type", contentType + "; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // The response body is never read; the stream is only fetched and closed. For 4xx and
            // 5xx responses getInputStream would throw, so the error stream is taken instead, and
            // it may be null.
            InputStream in = (status < 400) ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) in.close();
            return status;
        } finally {
            // Runs both on return and on any exception.
            connection.disconnect();
        }
    }
}
