/*
 * Holds the location-tracking configuration as public static fields that mirror entries in
 * SharedPreferences, driven by the `settings` list of Command descriptors. Each descriptor's name
 * is both a preference key and the name of a static field, so loadFromJson and persistAll write
 * values into fields by reflection (setFieldValue), after optional conversion through a named
 * static method (coerceValue). toJson reads the stored keys back through readPreference.
 * Separately, verifyPackageSignature compares a digest of the package name with manifest metadata
 * and sends mismatches to reportFailure, and refreshSettings chooses between that check and a
 * reset to defaults. Every preference-backed method dereferences `prefs` directly, so it must be
 * assigned first.
 */
package com.dorbefen.locationmanager.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.license.LicenseValidator;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsStore {
    public static final boolean DEBUG_ENABLED = false;
    public static final int DEFAULT_LEVEL = 1;
    public static final int NO_VALUE = -1;
    public static final boolean ENABLED_FLAG = true;
    public static final boolean LEGACY_MODE = false;
    public static final int UNSET_INT = -1;
    public static final boolean OVERRIDE_ENABLED = false;
    public static final boolean VERIFY_SIGNATURE = true;
    public static final boolean DISABLED_FLAG = false;
    public static final boolean TRACK_MOTION = false;
    public static final int DEFAULT_STATUS_CODE = -1;
    public static final boolean FORCE_LOG = false;
    /**
     * The boxed setting fields below start null unless the static block sets them, and are filled
     * by setFieldValue under names matching Command.name; the getters unbox them, so reading one
     * before it is loaded throws NullPointerException.
     */
    public static Integer periodicInterval;
    public static String customName;
    public static String displayName;
    public static Boolean startEnabled;
    public static Integer geofenceCount;
    public static Boolean foregroundEnabled;
    public static Integer priorityLevel;
    public static JSONObject params;
    public static JSONObject headers;
    public static JSONObject extras;
    public static String deviceModel;
    public static String primaryLabel;
    public static String secondaryLabel;
    public static String accessMode;
    public static Integer requestTimeout;
    public static Long lastTimestamp;
    public static Boolean debugEnabled;
    public static Boolean headlessEnabled;
    public static Boolean batchEnabled;
    public static Integer motionActivityInterval;
    public static Boolean syncEnabled;
    public static Boolean motionEnabled;
    public static Boolean stopOnIdle;
    public static Boolean geofenceEnabled;
    public static Boolean autoSync;
    public static Boolean persistEnabled;
    public static final int MAX_RETRY_COUNT = 5;
    public static final int MIN_RETRY_COUNT = 3;
    public static Boolean trackingEnabled;
    public static Boolean schedulerEnabled;
    public static String trackingMode;
    public static Boolean enabledOnBoot;
    public static Float stationaryDistance;
    public static Float baseDistance;
    public static Integer accuracyLevel;
    public static Float speedThreshold;
    public static Long fastestInterval;
    public static Long locationInterval;
    public static Integer updateInterval;
    public static Long stopTimeout;
    public static Boolean scalingDisabled;
    public static Float scaleMultiplier;
    public static Boolean powerSaveMode;
    public static Long batchWindowMs;
    public static Integer maxRetries;
    public static ArrayList<Integer> trackingEventTypes;
    public static Boolean heartbeatEnabled;
    public static Integer pendingCount;
    public static Long heartbeatPeriod;
    public static Boolean motionTrackingEnabled;
    public static Boolean periodicEnabled;
    public static Integer stationaryRadius;
    public static Integer batchSize;
    public static Boolean isOreoOrLater;
    public static Integer geofenceRadius;
    public static String requestMethod;
    public static String rootProperty;
    public static String contentType;
    public static String baseUrl;
    public static String overrideUrl;
    public static String cachedLicense;
    public static JSONArray schedule;
    public static String deviceUuid;
    public static Boolean httpEnabled;
    public static String channelId;
    public static Integer maxRecords;
    /**
     * Backing store read by readPreference and toJson and written through editors in the setters,
     * persistAll and loadFromJson; none of these check it for null.
     */
    private static SharedPreferences prefs;
    public static final int ZERO_VALUE = 0;
    public static final long ONE_SECOND_MS = 1000L;
    public static final long HEARTBEAT_PERIOD_MS = 10000L;
    public static final long SECOND_MS = 1000L;
    public static final boolean DEFAULT_PERSIST_FLAG = true;
    public static final boolean VERBOSE_ENABLED = false;
    public static final long ZERO_LONG = 0L;
    public static final int DEFAULT_ACCURACY = 25;
    public static final long FIVE_SECONDS = 5L;
    public static final float MAX_PERCENT = 100.0F;
    public static final long TEN_SECONDS_MS = 10000L;
    public static final int DEFAULT_THRESHOLD = 75;
    public static final boolean ALLOW_BACKGROUND = false;
    public static final int ZERO_INT = 0;
    public static final String CONFIG_PREFIX = Application.Bgb("");
    public static final String SDK_HEADER = Application.Bgb("");
    public static final String SETTINGS_KEY_PREFIX = Application.Bgb("");
    public static final String DEFAULT_METHOD;
    public static final String DEFAULT_LICENSE;
    public static final String DEFAULT_KEY;
    public static final String EMPTY_VALUE;
    public static final String EMPTY_LICENSE;
    public static final String CHECKSUM_KEY;
    public static final String DEFAULT_DEVICE_ID;
    public static final String PREFIX_TEXT;
    private static final String PREFS_NAME;
    public static final String SEPARATOR;
    public static final String DEFAULT_APP_VERSION;
    public static final String DEFAULT_PATH;
    public static final Float DEFAULT_PERCENT;
    /**
     * Registry iterated in list order by loadFromJson, persistAll and toJson; it is empty at class
     * load, so those loops do nothing until descriptors are added.
     */
    public static ArrayList<Command> settings;
    /**
     * Names of the settings touched by the most recent loadFromJson; cleared at the start of each
     * call and queried by isKeyChanged.
     */
    public static ArrayList<String> changedKeys;
    /**
     * Combined with startEnabled by isStartAllowed; changed only through setSuspended.
     */
    private static boolean suspended;
    /**
     * Set by markInitialized inside verifyPackageSignature and read by refreshSettings together
     * with the next two flags.
     */
    private static boolean initialized;
    private static boolean signatureVerified;
    private static boolean pendingReconfigure;
    /**
     * Set by readLicenseMetadata when the manifest value is present; once true, nothing here
     * resets it.
     */
    private static boolean hasLicenseMetadata;
    /**
     * Cached by verifyPackageSignature and read by reportFailure to choose its message.
     */
    private static boolean isDebuggable;
    /**
     * Set at the end of every loadFromJson, even when no keys matched.
     */
    private static boolean loaded;
    public static final Float DEFAULT_DISTANCE;
    public static final Integer DEFAULT_INTERVAL_SEC;
    public static final Float DEFAULT_SCALE;
    public static final Integer DEFAULT_BATCH;
    public static final Boolean DEFAULT_FLAG;
    public static final Integer ZERO_CODE;
    public static final Integer DEFAULT_TIMEOUT_MS;
    public static final Integer MIN_LEVEL;
    public static final String NULL_NAME;
    public static Boolean verboseLogging;
    public static Integer logLevel;
    public static Integer maxHistory;

    static {
        // Runs once at class load; these defaults let getLogLevel and getMaxHistory work before
        // any configuration is loaded, because loadFromJson calls both at its end.
        DEFAULT_METHOD = "";
        DEFAULT_LICENSE = Application.Bgb("");
        DEFAULT_KEY = Application.Bgb("");
        EMPTY_VALUE = "";
        EMPTY_LICENSE = "";
        CHECKSUM_KEY = Application.Bgb("");
        DEFAULT_DEVICE_ID = "";
        PREFIX_TEXT = Application.Bgb("");
        PREFS_NAME = Application.Bgb("");
        SEPARATOR = Application.Bgb("");
        DEFAULT_APP_VERSION = "";
        DEFAULT_PATH = "";
        DEFAULT_PERCENT = 100.0F;
        settings = new ArrayList<>();
        changedKeys = new ArrayList<>();
        suspended = false;
        initialized = false;
        signatureVerified = false;
        pendingReconfigure = false;
        hasLicenseMetadata = false;
        isDebuggable = false;
        loaded = false;
        DEFAULT_DISTANCE = 10.0F;
        DEFAULT_INTERVAL_SEC = 60;
        DEFAULT_SCALE = 1.0F;
        DEFAULT_BATCH = 25;
        DEFAULT_FLAG = false;
        ZERO_CODE = 0;
        DEFAULT_TIMEOUT_MS = 60000;
        MIN_LEVEL = 0;
        NULL_NAME = null;
        verboseLogging = false;
        logLevel = 5;
        maxHistory = 3;
    }

    private static String getDeviceModel() {
        return deviceModel;
    }

    private static String getPrimaryLabel() {
        // Maps an empty label to null; a null field throws NullPointerException here rather than
        // returning null.
        return !primaryLabel.isEmpty() ? primaryLabel : null;
    }

    private static String getSecondaryLabel() {
        return !secondaryLabel.isEmpty() ? secondaryLabel : null;
    }

    private static boolean isSuspended() {
        return suspended;
    }

    private static boolean isStartAllowed() {
        // Start is allowed only when startEnabled is true and the store is not suspended; a null
        // startEnabled throws on unboxing.
        return startEnabled && !suspended;
    }

    private static Integer getActiveCount() {
        return geofenceCount;
    }

    private static boolean isForegroundEnabled() {
        return foregroundEnabled;
    }

    private static int getPriorityLevel() {
        return priorityLevel;
    }

    /**
     * Falls back to a default mode when the stored one is not one of the two accepted values.
     */
    private static String getAccessMode() {
        // The stored mode is compared case-insensitively with two accepted values. On a mismatch
        // the field itself is overwritten, so later calls return the fallback without warning
        // again.
        if (!accessMode.equalsIgnoreCase(Application.Bgb(""))
                && !accessMode.equalsIgnoreCase(Application.Bgb(""))) {
            TSLog.logger.warn(TSLog.warn(Application.Bgb("") + accessMode));
            accessMode = Application.Bgb("");
        }
        return accessMode;
    }

    private static Integer getRequestTimeout() {
        return requestTimeout;
    }

    private static int getStationaryRadius() {
        return stationaryRadius;
    }

    private static boolean isSchedulerEnabled() {
        return schedulerEnabled;
    }

    // Always on from API 26 onwards
    private static boolean resolveOreoOrLater() {
        // Below API 26 the stored field is returned as is, and unboxing throws if it was never
        // loaded; at API 26 and later the field is overwritten and stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            isOreoOrLater = true;
        }
        return isOreoOrLater;
    }

    private static boolean isHeadlessEnabled() {
        return headlessEnabled;
    }

    private static long getHeartbeatPeriod() {
        return heartbeatPeriod;
    }

    private static long getStopTimeout() {
        return stopTimeout;
    }

    private static long getFastestInterval() {
        return fastestInterval;
    }

    private static long getLocationInterval() {
        return locationInterval;
    }

    private static Integer getUpdateInterval() {
        return updateInterval;
    }

    private static Integer getPendingCount() {
        return pendingCount;
    }

    private static boolean isBatchEnabled() {
        return batchEnabled;
    }

    private static boolean isSyncEnabled() {
        return syncEnabled;
    }

    private static boolean isMotionEnabled() {
        return motionEnabled;
    }

    private static boolean isStopOnIdle() {
        return stopOnIdle;
    }

    private static boolean isGeofenceEnabled() {
        return geofenceEnabled;
    }

    private static boolean isAutoSync() {
        return autoSync;
    }

    /**
     * Grows the base distance with the given speed, rounded to steps of 5, unless scaling is disabled.
     */
    private static float calculateScaledDistance(float speed) {
        // Zero or negative speeds, or disabled scaling, return the base distance. Otherwise steps
        // is speed/5 rounded half up, because *5.0/5.0 cancels. Example: speed 12, baseDistance
        // 10, scaleMultiplier 0.1 gives floor(2.4+0.5)=2 steps and 10 + 10*0.1*2 = 12.
        if (!(speed <= 0.0F) && !isScalingDisabled()) {
            float steps = (float) (Math.floor(speed / 5.0 + 0.5) * 5.0 / 5.0);
            float clamped = steps < 0.0F ? 0.0F : steps;
            return baseDistance + baseDistance * scaleMultiplier * clamped;
        }
        return baseDistance;
    }

    private static Boolean isKeyChanged(String key) {
        return changedKeys.contains(key);
    }

    /**
     * Reads a setting with the getter that matches its kind, using the descriptor's default when
     * the key is absent. SharedPreferences throws ClassCastException when the stored type differs
     * from the requested one; that case, and a default of the wrong boxed type, fall back to the
     * default. A kind outside these cases yields null.
     */
    private static Object readPreference(Command c) {
        Object value = null;
        try {
            switch (c.kind) {
                case Command.KIND_INT: {
                    value = prefs.getInt(c.name, (Integer) c.defaultValue);
                    break;
                }
                case Command.KIND_BOOLEAN: {
                    value = prefs.getBoolean(c.name, (Boolean) c.defaultValue);
                    break;
                }
                case Command.KIND_FLOAT: {
                    value = prefs.getFloat(c.name, (Float) c.defaultValue);
                    break;
                }
                case Command.KIND_LONG: {
                    value = prefs.getLong(c.name, (Long) c.defaultValue);
                    break;
                }
                case Command.KIND_JSON_OBJECT: {
                    try {
                        // Stored JSON is text written by writePreference; unparseable text becomes
                        // an empty object so callers always get a container.
                        value = new JSONObject(prefs.getString(c.name, c.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.Bgb("") + c.name));
                        value = new JSONObject();
                        e.printStackTrace();
                    }
                    break;
                }
                case Command.KIND_JSON_ARRAY: {
                    try {
                        value = new JSONArray(prefs.getString(c.name, c.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.Bgb("") + c.name));
                        value = new JSONArray();
                        e.printStackTrace();
                    }
                    break;
                }
                case Command.KIND_STRING: {
                    value = prefs.getString(c.name, (c.defaultValue != null) ? c.defaultValue.toString() : null);
                    break;
                }
            }
        } catch (ClassCastException e) {
            TSLog.logger.warn(TSLog.warn(Application.Bgb("") + c.name + Application.Bgb("")));
            value = c.defaultValue;
        }
        return value;
    }

    /**
     * Passes the value through the setting's named static method, if it has one.
     */
    private static Object coerceValue(Object obj, Command c) {
        // A null input is replaced by the default before conversion, and a descriptor without a
        // tag passes its value through unchanged.
        if (obj == null) obj = c.defaultValue;
        if (c.tag == null) return obj;

        Method method = null;
        Object result = null;
        try {
            // The tag names a static method of this class that takes the boxed type of the kind.
            // Boolean and JSON kinds never look up a method, so their values come back unchanged.
            // For example, a KIND_INT tag naming toPriority would turn 100 into 104.
            switch (c.kind) {
                case Command.KIND_STRING: {
                    method = SettingsStore.class.getDeclaredMethod(c.tag, String.class);
                    break;
                }
                case Command.KIND_INT: {
                    method = SettingsStore.class.getDeclaredMethod(c.tag, Integer.class);
                    break;
                }
                case Command.KIND_BOOLEAN: {
                    break;
                }
                case Command.KIND_FLOAT: {
                    method = SettingsStore.class.getDeclaredMethod(c.tag, Float.class);
                    break;
                }
                case Command.KIND_LONG: {
                    method = SettingsStore.class.getDeclaredMethod(c.tag, Long.class);
                    break;
                }
            }

            if (method != null) {
                // The receiver argument is ignored for static methods.
                result = method.invoke(SettingsStore.class, obj);
            } else {
                result = obj;
            }
        } catch (NoSuchMethodException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        }

        return result;
    }

    /**
     * json.get throws JSONException for an absent key; loadFromJson checks has() first and catches
     * what remains.
     */
    private static Object parseJsonValue(JSONObject json, Command c) throws JSONException {
        Object obj = json.get(c.name);
        // A JSON null (JSONObject.NULL, which equals null) selects the default rather than being
        // stored.
        if (obj.equals(null)) {
            return c.defaultValue;
        }
        try {
            // The typed getters re-read the key so that numeric strings and other number types are
            // converted to the kind's type. String and JSON kinds keep the raw object returned by
            // get.
            switch (c.kind) {
                case Command.KIND_FLOAT: {
                    obj = (float) json.getDouble(c.name);
                    break;
                }
                case Command.KIND_INT: {
                    obj = json.getInt(c.name);
                    break;
                }
                case Command.KIND_BOOLEAN: {
                    obj = json.getBoolean(c.name);
                    break;
                }
                case Command.KIND_LONG: {
                    obj = json.getLong(c.name);
                    break;
                }
            }
        } catch (NumberFormatException e) {
            TSLog.logger.warn(TSLog.warn(Application.Bgb("") + c.name + Application.Bgb("") + obj + Application.Bgb("") + c.defaultValue + Application.Bgb("")));
            return c.defaultValue;
        }

        // With no minimum, the parsed value is returned as is; otherwise the minimum must be the
        // same boxed type as the kind, or the casts below throw.
        if (c.minimum == null) return obj;

        // Values below the setting's minimum are raised to it
        Object newValue = null;
        // Example: a KIND_INT setting with minimum 10 and incoming 3 is raised to 10 with a
        // warning, while 15 passes unchanged; there is no upper bound.
        switch (c.kind) {
            case Command.KIND_FLOAT: {
                if ((float) obj < (float) c.minimum) {
                    newValue = c.minimum;
                }
                break;
            }
            case Command.KIND_INT: {
                if ((int) obj < (int) c.minimum) {
                    newValue = c.minimum;
                }
                break;
            }
            case Command.KIND_LONG: {
                if ((long) obj < (long) c.minimum) {
                    newValue = c.minimum;
                }
            }
        }
        if (newValue != null) {
            TSLog.logger.warn(TSLog.warn(Application.Bgb("") + c.name + Application.Bgb("") + obj + Application.Bgb("") + newValue));
            obj = newValue;
        }
        return obj;
    }

    /**
     * Updates memory first, then persists through apply(), which writes asynchronously.
     */
    private static void setLastTimestamp(long timestamp) {
        lastTimestamp = timestamp;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(Application.Bgb(""), lastTimestamp);
        editor.apply();
    }

    /**
     * Delegates entirely to LicenseValidator; nothing in this class is set by this call.
     */
    public static void initialize(Context context) {
        LicenseValidator.verify(context);
    }

    private static void setSchedulerEnabled(Boolean enabled) {
        SharedPreferences.Editor editor = prefs.edit();
        schedulerEnabled = enabled;
        editor.putBoolean(Application.Bgb(""), enabled);
        editor.apply();
    }

    private static void setStationaryDistance(Float distance) {
        stationaryDistance = distance;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(Application.Bgb(""), stationaryDistance);
        editor.apply();
    }

    /**
     * Memory only: unlike the preference-backed setters, this value is not written to prefs.
     */
    private static void setPendingCount(Integer count) {
        pendingCount = count;
    }

    /**
     * Casts by kind, so a value whose boxed type does not match its kind throws
     * ClassCastException, which is not caught here. JSON kinds are saved as text that
     * readPreference parses back.
     */
    private static void writePreference(Object obj, Command c, SharedPreferences.Editor editor) {
        switch (c.kind) {
            case Command.KIND_INT: {
                editor.putInt(c.name, (Integer) obj);
                break;
            }
            case Command.KIND_BOOLEAN: {
                editor.putBoolean(c.name, (Boolean) obj);
                break;
            }
            case Command.KIND_FLOAT: {
                editor.putFloat(c.name, (Float) obj);
                break;
            }
            case Command.KIND_LONG: {
                editor.putLong(c.name, (Long) obj);
                break;
            }
            case Command.KIND_JSON_ARRAY:
            case Command.KIND_JSON_OBJECT: {
                editor.putString(c.name, obj.toString());
                break;
            }
            case Command.KIND_STRING: {
                editor.putString(c.name, (obj != null) ? obj.toString() : null);
                break;
            }
        }
    }

    /**
     * Report verification failure via event bus and log
     */
    private static void reportFailure(String message, String details) {
        // Both strings go to logcat through Log.i and to subscribers of the default EventBus, so
        // the UI or other components can react without polling.
        String displayMsg = message;
        String displayDetail = details;

        // Debuggable builds report a different message
        if (isDebuggable) {
            displayMsg = Application.Bgb("");
            displayDetail = Application.Bgb("");
        }

        StringBuffer sb = new StringBuffer();
        sb.append(TSLog.header(displayMsg));
        sb.append(TSLog.boxRow(displayDetail));

        Log.i(Application.Bgb(""), sb.toString());
        EventBus.getDefault().post(new SettingsFailureEvent(displayMsg, displayDetail));
    }

    /**
     * Load configuration updates from JSON config object
     */
    private static void loadFromJson(JSONObject json) {
        // Cleared first so that isKeyChanged reflects only this call.
        changedKeys.clear();

        // A single editor collects every write and is applied once after the loop, so the stored
        // settings change together.
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < settings.size(); i++) {
            Command c = settings.get(i);
            // Descriptors flagged visible, and keys the JSON lacks, are skipped; their fields and
            // stored values stay as they were.
            if (c.visible || !json.has(c.name)) continue;

            try {
                // The name is recorded before parsing, so a setting whose parse throws still
                // appears in changedKeys.
                changedKeys.add(c.name);

                Object value = parseJsonValue(json, c);
                // The field gets the coerced value, but the preference stores the parsed value
                // before coercion, so readPreference and toJson see the pre-coercion form.
                setFieldValue(coerceValue(value, c), c);
                writePreference(value, c, editor);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Pushed after the loop so that newly loaded level and history values take effect in the
        // logger.
        TSLog.setLogLevel(getLogLevel());
        TSLog.setMaxHistory(getMaxHistory());
        editor.apply();
        loaded = true;
    }

    private static void setTrackingEnabled(boolean enabled) {
        trackingEnabled = enabled;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.Bgb(""), enabled);
        editor.apply();
    }

    public static boolean isLoaded() {
        return loaded;
    }

    private static boolean isPersistEnabled() {
        return persistEnabled;
    }

    private static Integer getBatchSize() {
        return batchSize;
    }

    private static Integer getMaxRetries() {
        return maxRetries;
    }

    private static ArrayList<Integer> getTrackingEventTypes() {
        return trackingEventTypes;
    }

    private static JSONArray getSchedule() {
        return schedule;
    }

    private static long getBatchWindowMs() {
        return batchWindowMs;
    }

    private static boolean isHeartbeatEnabled() {
        return heartbeatEnabled;
    }

    private static Integer getGeofenceRadius() {
        return geofenceRadius;
    }

    private static String getRequestMethod() {
        return requestMethod;
    }

    private static String getRootProperty() {
        return rootProperty;
    }

    private static String getContentType() {
        return contentType;
    }

    private static String getBaseUrl() {
        return baseUrl;
    }

    /**
     * An empty override falls back to baseUrl; a null override throws.
     */
    private static String getEffectiveUrl() {
        return !overrideUrl.isEmpty() ? overrideUrl : baseUrl;
    }

    private static String getCachedLicense() {
        return cachedLicense;
    }

    private static boolean isVerboseLogging() {
        return verboseLogging;
    }

    private static Integer getPeriodicInterval() {
        return periodicInterval;
    }

    private static boolean isPeriodicActive() {
        // Active only when the periodic flag is on and the interval is non-zero.
        return periodicEnabled && periodicInterval.intValue() != 0;
    }

    private static Integer getMotionActivityInterval() {
        return motionActivityInterval;
    }

    private static boolean isHttpEnabled() {
        return httpEnabled;
    }

    private static String getDeviceUuid() {
        return deviceUuid;
    }

    private static String getChannelId() {
        return channelId;
    }

    private static Integer getMaxRecords() {
        return maxRecords;
    }

    /**
     * Mark SettingsStore as initialized
     */
    private static void markInitialized() {
        initialized = true;
    }

    /**
     * Traced mapping: 10 gives 102, 100 gives 104, 1000 or 3000 give 105, -2, -1 and 0 give 100,
     * and every other value, such as the default accuracy 25, gives 102.
     */
    private static Integer toPriority(Integer accuracy) {
        int value = accuracy;
        if (value != 10) {
            if (value == 100) {
                return 104;
            }
            if (value == 1000 || value == 3000) {
                return 105;
            }
            switch (value) {
                case -2:
                case -1:
                case 0:
                    return 100;
                default:
                    break;
            }
        }
        return 102;
    }

    private static void noop() {}

    private static void setBaseDistance(float distance) {
        baseDistance = distance;
    }

    /**
     * The field is looked up by the descriptor's name, so each Command name must match a declared
     * static field here. For static fields the receiver passed to set is ignored, and a value of
     * the wrong type throws IllegalArgumentException, which is not caught.
     */
    private static void setFieldValue(Object value, Command c) {
        try {
            Field field = SettingsStore.class.getDeclaredField(c.name);
            field.set(field, value);
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(Application.Bgb("") + c.name));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(Application.Bgb("") + c.name));
            e.printStackTrace();
        }
    }

    private static void setTrackingMode(String mode) {
        trackingMode = mode;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Application.Bgb(""), trackingMode);
        editor.apply();
    }

    private static void setEnabledOnBoot(boolean enabled) {
        enabledOnBoot = enabled;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.Bgb(""), enabled);
        editor.apply();
    }

    /**
     * Check if app has valid authorization
     */
    public static boolean isAppAuthorized(Context context) {
        return LicenseValidator.isValid(context);
    }

    /**
     * Values -2 through 2 map to themselves and any other value is returned as given; a null
     * argument throws on unboxing in the switch.
     */
    private static Integer normalizePriority(Integer priority) {
        int result;
        switch (priority) {
            case -2:
                result = -2;
                break;
            case -1:
                result = -1;
                break;
            case 0:
                result = 0;
                break;
            case 1:
                result = 1;
                break;
            case 2:
                result = 2;
                break;
            default:
                return priority;
        }
        return result;
    }

    /**
     * Resets each setting that has no stored key, or whose descriptor is not enabled, to its
     * coerced default in the field and its raw default in prefs. Stored values of enabled settings
     * are left alone, and all writes go out in one apply().
     */
    private static void persistAll() {
        SharedPreferences.Editor editor = prefs.edit();

        for (int i = 0; i < settings.size(); i++) {
            Command c = settings.get(i);
            if (!prefs.contains(c.name) || !c.enabled) {
                Object value = coerceValue(c.defaultValue, c);
                setFieldValue(value, c);
                SettingsStore.writePreference(c.defaultValue, c, editor);
            }
        }
        editor.apply();
    }

    private static void setCustomName(String name) {
        customName = name;
    }

    private static void setSuspended(boolean value) {
        suspended = value;
    }

    private static boolean verifySignature(Context context) {
        return verifyPackageSignature(context);
    }

    /**
     * The cleanup uses replaceAll, which treats its pattern as a regular expression. The remaining
     * text is split and five names are matched case-insensitively to the codes 0, 1, 2, 8 and 7.
     * Unrecognised names are logged and dropped, input order is kept and repeats produce repeated
     * codes.
     */
    private static ArrayList<Integer> parseActivityTypes(String value) {
        ArrayList<Integer> types = new ArrayList<>();

        String cleaned = value.replaceAll(Application.Bgb(""), "");
        List<String> split = Arrays.asList(cleaned.split(Application.Bgb("")));

        for (String type : split) {
            int code;
            if (type.equalsIgnoreCase(Application.Bgb(""))) {
                code = 0;
            } else if (type.equalsIgnoreCase(Application.Bgb(""))) {
                code = 1;
            } else if (type.equalsIgnoreCase(Application.Bgb(""))) {
                code = 2;
            } else if (type.equalsIgnoreCase(Application.Bgb(""))) {
                code = 8;
            } else if (type.equalsIgnoreCase(Application.Bgb(""))) {
                code = 7;
            } else {
                TSLog.logger.warn(TSLog.error(Application.Bgb("") + type));
                continue;
            }
            types.add(code);
        }
        return types;
    }

    private static void logConfiguration() {
        // Output is the pretty-printed result of toJson with two-space indentation; if that fails,
        // only the header and trailer are logged.
        StringBuffer sb = new StringBuffer(4096);
        sb.append(TSLog.header(Application.Bgb("")));
        try {
            sb.append(toJson().toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sb.append(Application.Bgb(""));
        TSLog.logger.info(sb.toString());
    }

    private static void refreshSettings(Context context) {
        // With a reconfigure pending, only the signature check runs and its result is discarded;
        // no settings are reset.
        if (pendingReconfigure) {
            verifyPackageSignature(context);
            return;
        }
        // Debuggable builds return without touching stored settings.
        if (isDebuggable(context)) return;
        // Defaults are reapplied through persistAll unless all three verification flags are
        // already true.
        if (initialized && signatureVerified && hasLicenseMetadata) return;
        persistAll();
    }

    private static JSONObject toJson() {
        JSONObject json = new JSONObject();

        for (int i = 0; i < settings.size(); i++) {
            Command c = settings.get(i);
            // Only keys that are stored are emitted, so settings that were never persisted are
            // missing from the output.
            if (!prefs.contains(c.name)) { continue; }

            Object value = readPreference(c);
            // Floats go through their string form so the JSON shows the stored decimal: 0.1f
            // becomes 0.1 this way, but 0.10000000149011612 when widened directly.
            if (c.kind == Command.KIND_FLOAT) {
                value = Double.valueOf(value.toString());
            }
            try {
                json.put(c.name, value);
            } catch (JSONException e) {
                e.printStackTrace();
                TSLog.logger.error(TSLog.error(Application.Bgb("") + c.name + Application.Bgb("")), e);
            }
        }
        return json;
    }

    /**
     * Compares a digest of the package name against the hash stored in the manifest metadata
     */
    private static boolean verifyPackageSignature(Context context) {
        // Refreshed at every check so that reportFailure picks its message from the current build.
        isDebuggable = isDebuggable(context);

        String packageName = context.getPackageName();
        String expectedHash = readLicenseMetadata(context);

        // Missing metadata is reported and fails at once, without computing a digest.
        if (expectedHash == null) {
            reportFailure(Application.Bgb(""), Application.Bgb(""));
            return false;
        }

        try {
            // Obtain the digest
            MessageDigest digest = MessageDigest.getInstance(Application.Bgb(""));
            // Runs once a digest instance is obtained and before hashing, so initialized becomes
            // true even when the comparison then fails.
            markInitialized();
            try {
                // Build input from package name and fixed suffixes
                String input = packageName + Application.Bgb("") + Application.Bgb("");

                byte[] hashBytes = digest.digest(input.getBytes(Application.Bgb("")));

                // Convert to hex representation
                String computedHash = String.format(Application.Bgb("") + (2 * hashBytes.length) + Application.Bgb(""),
                        new BigInteger(1, hashBytes));

                // Compared case-insensitively; this is the only path that returns true.
                if (computedHash.equalsIgnoreCase(expectedHash)) {
                    return true;
                }

            } catch (Exception e) {
                TSLog.logger.error(TSLog.error(Application.Bgb("")));
            }

        } catch (Exception e) {
            // Digest unavailable; reported below
        }

        // Every failure after the metadata check ends here, whether from a mismatch, a hashing
        // error or no digest, and the package name is passed as the detail.
        reportFailure(Application.Bgb(""), packageName);
        return false;
    }

    private static Float getStationaryDistance() {
        return stationaryDistance;
    }

    /**
     * Read license metadata from app manifest
     */
    private static String readLicenseMetadata(Context context) {
        try {
            // NameNotFoundException yields null, which verifyPackageSignature treats as missing
            // metadata.
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            Bundle meta = appInfo.metaData;
            String value = meta.getString(Application.Bgb(""));

            if (value == null) {
                return null;
            }

            // Set only when a value is present, so a null return leaves the flag unchanged.
            hasLicenseMetadata = true;
            return value;

        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static Integer getAccuracyLevel() {
        return accuracyLevel;
    }

    /**
     * Tests the app's flags against an ApplicationInfo flag constant read by reflection
     */
    private static boolean isDebuggable(Context context) {
        // The mask is read by reflection from a static ApplicationInfo constant, so the receiver
        // passed to getInt is ignored. Any reflection failure or failed package lookup counts as
        // not debuggable.
        String packageName = context.getPackageName();
        try {
            int flags;
            int mask;
            try {
                Field field = ApplicationInfo.class.getDeclaredField(Application.Bgb(""));
                flags = context.getPackageManager().getApplicationInfo(packageName, 0).flags;
                mask = field.getInt(field);
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                return false;
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                return false;
            }
            // True when any bit of the mask is set in the application's flags.
            return (flags & mask) != 0;
        } catch (PackageManager.NameNotFoundException e) {}
        return false;
    }

    private static float getSpeedThreshold() {
        return speedThreshold;
    }

    private static int getLogLevel() {
        return logLevel;
    }

    private static int getMaxHistory() {
        return maxHistory;
    }

    private static long getLastTimestamp() {
        return lastTimestamp;
    }

    private static boolean isDebugEnabled() {
        return debugEnabled;
    }

    private static boolean isMotionTrackingEnabled() {
        return motionTrackingEnabled;
    }

    private static boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    private static boolean isEnabledOnBoot() {
        return enabledOnBoot;
    }

    private static String getTrackingMode() {
        return trackingMode;
    }

    private static boolean isPrimaryTrackingMode() {
        // Compared case-insensitively; a null trackingMode throws.
        return trackingMode.equalsIgnoreCase(Application.Bgb(""));
    }

    private static boolean isScalingDisabled() {
        return scalingDisabled;
    }

    private static float getBaseDistance() {
        return baseDistance;
    }

    private static float getScaleMultiplier() {
        return scaleMultiplier;
    }

    private static boolean isPowerSaveMode() {
        return powerSaveMode;
    }

    private static String getCustomName() {
        return customName;
    }

    private static JSONObject getParams() {
        return params;
    }

    private static JSONObject getHeaders() {
        return headers;
    }

    private static JSONObject getExtras() {
        return extras;
    }

    private static String getDisplayName() {
        // A null display name falls back to a fixed string, so callers never receive null.
        String name = displayName;
        return name == null ? Application.Bgb("") : name;
    }
}
