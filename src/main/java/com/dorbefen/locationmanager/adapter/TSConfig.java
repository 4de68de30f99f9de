/*
 * Keeps the app's settings as one in-memory JSONObject. It is loaded once from private
 * SharedPreferences when the instance is built, and written back whole after every change. Readers
 * use opt lookups with a default, so a key never set yields that default instead of an error.
 * Every write goes through put, which updates the object and saves its full JSON text. Getters,
 * put and updateWithJSONObject are synchronized on the instance, so a getter never runs while an
 * update is halfway applied. Plugin assignments live in a nested object under their own key.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's configuration: one JSON object kept in SharedPreferences.
 */
public class TSConfig {
    private static final String PREFS_NAME = "TSConfig";
    private static final String KEY_CONFIG = "config";
    private static final String KEY_PLUGINS = "plugins";

    private static TSConfig instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final JSONObject values;

    /**
     * Same pattern as the other singletons: the instance is rebuilt only when the application
     * context differs.
     */
    public static synchronized TSConfig getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new TSConfig(app);
        }
        return instance;
    }

    private TSConfig(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        JSONObject stored;
        try {
            // The "{}" default gives an empty object on first run. Unparseable stored text is
            // logged and replaced by an empty object, which the next put writes over in
            // preferences.
            stored = new JSONObject(prefs.getString(KEY_CONFIG, "{}"));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error("Stored config unreadable: " + e.getMessage()));
            stored = new JSONObject();
        }
        this.values = stored;
    }

    /**
     * Merges the given keys into the settings. Keys in config overwrite stored values, and absent
     * keys keep theirs. Each key goes through put, so an update of n keys writes preferences n
     * times.
     */
    public synchronized void updateWithJSONObject(JSONObject config) {
        Iterator<String> keys = config.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            put(key, config.opt(key));
        }
    }

    private synchronized void put(String key, Object value) {
        try {
            // If JSONObject.put rejects the value, for example a NaN or infinite number, that key
            // is left unchanged but the rest is still saved below.
            values.put(key, value);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error("Cannot set config " + key + ": " + e.getMessage()));
        }
        // apply writes asynchronously. The in-memory object is already updated, so later getters
        // see the change at once.
        prefs.edit().putString(KEY_CONFIG, values.toString()).apply();
    }

    public synchronized boolean getEnabled() {
        return values.optBoolean("enabled", false);
    }

    public void setEnabled(boolean enabled) {
        put("enabled", enabled);
    }

    /** 1 tracks location, 0 tracks geofences only. */
    public synchronized int getTrackingMode() {
        return values.optInt("trackingMode", 1);
    }

    public void setTrackingMode(int trackingMode) {
        put("trackingMode", trackingMode);
    }

    public synchronized boolean getIsMoving() {
        return values.optBoolean("isMoving", false);
    }

    public void setIsMoving(boolean isMoving) {
        put("isMoving", isMoving);
    }

    public synchronized float getOdometer() {
        return (float) values.optDouble("odometer", 0);
    }

    public synchronized int getMaxRecordsToPersist() {
        return values.optInt("maxRecordsToPersist", -1);
    }

    public synchronized int getMaxDaysToPersist() {
        return values.optInt("maxDaysToPersist", 1);
    }

    public synchronized boolean getPersist() {
        return values.optBoolean("persist", true);
    }

    /**
     * Only persistMode decides, with a default of 2. Every value other than 0 persists.
     */
    public synchronized boolean shouldPersist(TSLocation location) {
        return values.optInt("persistMode", 2) != 0;
    }

    public synchronized boolean getAutoSync() {
        return values.optBoolean("autoSync", true);
    }

    public synchronized String getUrl() {
        return values.optString("url", "");
    }

    public synchronized JSONObject getParams() {
        JSONObject params = values.optJSONObject("params");
        // Never answers null. A missing params key, or one that is not an object, yields a fresh
        // empty object that is not stored.
        return (params != null) ? params : new JSONObject();
    }

    public synchronized boolean getDebug() {
        return values.optBoolean("debug", false);
    }

    public synchronized void setPluginForEvent(int event, String plugin) {
        JSONObject plugins = values.optJSONObject(KEY_PLUGINS);
        try {
            // Maps plugin name to event, so each plugin holds one event and setting it again
            // replaces it. An existing nested object is changed in place, and put then saves it to
            // preferences.
            put(KEY_PLUGINS, ((plugins != null) ? plugins : new JSONObject()).put(plugin, event));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error("Cannot set plugin " + plugin + ": " + e.getMessage()));
        }
    }

    public synchronized int getPluginForEvent(String plugin) {
        JSONObject plugins = values.optJSONObject(KEY_PLUGINS);
        // Answers 0 when the plugin, or the whole plugins object, is absent.
        return (plugins != null) ? plugins.optInt(plugin, 0) : 0;
    }
}
