/*
 * Carries a location, the context it came from and request params to an EventBus subscriber that
 * stores locations itself. All three are fixed at construction.
 */
package com.dorbefen.locationmanager.event;

import android.content.Context;

import com.dorbefen.locationmanager.location.TSLocation;

import org.json.JSONObject;

/**
 * Posted on the EventBus for a subscriber that persists locations itself.
 */
public class PersistEvent {
    private final Context context;
    private final TSLocation location;
    private final JSONObject params;

    /**
     * The params object is held by reference, so later changes to it show through getParams.
     */
    public PersistEvent(Context context, TSLocation location, JSONObject params) {
        this.context = context;
        this.location = location;
        this.params = params;
    }

    public Context getContext() {
        return context;
    }

    public TSLocation getLocation() {
        return location;
    }

    public JSONObject getParams() {
        return params;
    }
}
