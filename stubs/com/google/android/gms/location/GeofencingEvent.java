// Stand-in for the Google Play services class GeofencingEvent: a geofence transition as read from
// the intent that the geofencing stand-in sends (the receiver reads the extras and builds it).
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public final class GeofencingEvent {

    private final int mErrorCode;
    private final int mTransition;
    private final List<Geofence> mTriggeringGeofences;
    private final Location mTriggeringLocation;

    /**
     * errorCode and transition are -1 when absent.
     */
    public GeofencingEvent(int errorCode, int transition, List<Geofence> triggeringGeofences,
                           Location triggeringLocation) {
        mErrorCode = errorCode;
        mTransition = transition;
        mTriggeringGeofences = triggeringGeofences;
        mTriggeringLocation = triggeringLocation;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public int getGeofenceTransition() {
        return mTransition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return mTriggeringGeofences;
    }

    public Location getTriggeringLocation() {
        return mTriggeringLocation;
    }
}
