// Stand-in for the Google Play services interface Geofence: a circular region watched by the
// stand-in GeofencingApi. Its Builder makes the parcelable fence that the transition intents carry.
package com.google.android.gms.location;

import com.google.android.gms.location.internal.ParcelableGeofence;

public interface Geofence {

    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {
        private String mRequestId;
        private double mLatitude;
        private double mLongitude;
        private float mRadius;
        private int mTransitionTypes;
        private long mExpirationDuration = NEVER_EXPIRE;
        private int mLoiteringDelay;
        private int mNotificationResponsiveness;

        public Builder setRequestId(String requestId) {
            mRequestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            mLatitude = latitude;
            mLongitude = longitude;
            mRadius = radius;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            mTransitionTypes = transitionTypes;
            return this;
        }

        public Builder setExpirationDuration(long millis) {
            mExpirationDuration = millis;
            return this;
        }

        public Builder setLoiteringDelay(int millis) {
            mLoiteringDelay = millis;
            return this;
        }

        public Builder setNotificationResponsiveness(int millis) {
            mNotificationResponsiveness = millis;
            return this;
        }

        /**
         * Builds whatever was set, with no checks: Play services' build() throws
         * IllegalArgumentException when the request id, region or transition types are missing.
         */
        public Geofence build() {
            return new ParcelableGeofence(mRequestId, mLatitude, mLongitude, mRadius, mTransitionTypes,
                    mExpirationDuration, mLoiteringDelay, mNotificationResponsiveness);
        }
    }
}
