package com.dorbefen.locationmanager.event;

import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;

/**
 * Posted on the EventBus when a stored geofence is entered, exited or dwelt in.
 */
public class GeofenceEvent {
    private final int transition;
    private final TSGeofence geofence;
    private final TSLocation location;

    public GeofenceEvent(GeofencingEvent event, TSGeofence geofence, TSLocation location) {
        // Only the transition is taken from the GeofencingEvent; the event itself is not kept.
        this.transition = event.getGeofenceTransition();
        this.geofence = geofence;
        this.location = location;
    }

    /** One of Geofence.GEOFENCE_TRANSITION_ENTER, EXIT or DWELL. */
    public int getTransition() {
        return transition;
    }

    public TSGeofence getGeofence() {
        return geofence;
    }

    public TSLocation getLocation() {
        return location;
    }
}
