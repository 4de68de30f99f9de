/*
 * Builds, once at construction, the JSON record of one Android Location that is then stored,
 * synced and posted on the EventBus. The record holds a fresh random uuid, a UTC ISO-8601
 * timestamp of the fix time, a coords object, and the activity passed in. Each extra of the fix is
 * added at top level, and the provider state is added when given. toJson hands out the same
 * object, so a caller's changes appear in later toString output.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.dorbefen.locationmanager.logger.TSLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A location fix as JSON: uuid, timestamp, coords, activity, the fix's extras and the provider state.
 */
public class TSLocation {
    private final JSONObject json = new JSONObject();

    public TSLocation(Context context, Location location, JSONObject activity) {
        this(context, location, activity, null);
    }

    public TSLocation(Context context, Location location, JSONObject activity, JSONObject provider) {
        // A fix time of 0 gives 1970-01-01T00:00:00.000Z. The Z is a literal, correct only because
        // the zone is set to UTC next.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // Every instance gets a new uuid, so building twice from the same fix gives two
            // distinct records.
            json.put("uuid", UUID.randomUUID().toString());
            json.put("timestamp", iso.format(new Date(location.getTime())));
            JSONObject coords = new JSONObject();
            coords.put("latitude", location.getLatitude());
            coords.put("longitude", location.getLongitude());
            coords.put("accuracy", location.getAccuracy());
            coords.put("speed", location.getSpeed());
            coords.put("heading", location.getBearing());
            coords.put("altitude", location.getAltitude());
            json.put("coords", coords);
            json.put("activity", activity);
            Bundle extras = location.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    // Extras go at the top level, so an extra named coords or uuid replaces the
                    // field written above.
                    json.put(key, JSONObject.wrap(extras.get(key)));
                }
            }
            if (provider != null) {
                json.put("provider", provider);
            }
        } catch (JSONException e) {
            // Fields already put stay in place, and the object remains usable.
            TSLog.logger.error(TSLog.error("Cannot build location: " + e.getMessage()));
        }
    }

    public JSONObject toJson() {
        return json;
    }

    @NonNull
    @Override
    public String toString() {
        return json.toString();
    }
}
