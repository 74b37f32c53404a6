// Stand-in for the Google Play services class LocationRequest: the parameters of a fused location
// request, read by the stand-in FusedLocationProviderApi.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 104;
    public static final int PRIORITY_NO_POWER = 105;

    private int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long mInterval = 60 * 60 * 1000L;
    // Only limits fixes that other clients ask for; the stand-in serves one request per
    // LocationManager listener, so it is kept but not used.
    private long mFastestInterval = mInterval / 6;
    private long mMaxWaitTime = 0;
    // An elapsedRealtime() time in milliseconds; Long.MAX_VALUE never expires.
    private long mExpirationTime = Long.MAX_VALUE;
    private int mNumUpdates = Integer.MAX_VALUE;
    private float mSmallestDisplacement = 0f;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    public LocationRequest setMaxWaitTime(long millis) {
        mMaxWaitTime = millis;
        return this;
    }

    public LocationRequest setExpirationTime(long millis) {
        mExpirationTime = millis;
        return this;
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        mNumUpdates = numUpdates;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        mSmallestDisplacement = meters;
        return this;
    }

    public int getPriority() {
        return mPriority;
    }

    public long getInterval() {
        return mInterval;
    }

    public long getMaxWaitTime() {
        return mMaxWaitTime;
    }

    public long getExpirationTime() {
        return mExpirationTime;
    }

    public int getNumUpdates() {
        return mNumUpdates;
    }

    public float getSmallestDisplacement() {
        return mSmallestDisplacement;
    }
}
