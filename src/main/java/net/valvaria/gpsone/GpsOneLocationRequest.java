/*
 * Holds the parameters of a location request (expiration, update intervals, maximum wait, update
 * count, priority and minimum displacement), with chainable setters that check their input.
 * create() fills in defaults, while the plain constructor leaves every field at zero.
 * writeToParcel and CREATOR must keep the same field order. Reading back goes through the setters,
 * so values that fail their checks throw during unparceling.
 */
package net.valvaria.gpsone;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

class GpsOneLocationRequest implements Parcelable {

    /**
     * Priority codes; setPriority rejects any other int.
     */
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 0;
    public static final int PRIORITY_HIGH_ACCURACY = 1;
    public static final int PRIORITY_LOW_POWER = 2;
    public static final int PRIORITY_NO_POWER = 3;
    /**
     * Reads four longs, two ints and a float in exactly the order writeToParcel writes them, so
     * changing either side alone shifts every later value. Because the setters check their input,
     * a parcel holding numUpdates 0, as written by a default-constructed request, throws
     * IllegalArgumentException.
     */
    public static final Creator<GpsOneLocationRequest> CREATOR = new Creator<GpsOneLocationRequest>() {

        @Override
        public GpsOneLocationRequest createFromParcel(final Parcel in) {
            final GpsOneLocationRequest request = new GpsOneLocationRequest();
            request.setExpirationTime(in.readLong());
            request.setFastestInterval(in.readLong());
            request.setInterval(in.readLong());
            request.setMaxWaitTime(in.readLong());
            request.setNumUpdates(in.readInt());
            request.setPriority(in.readInt());
            request.setSmallestDisplacement(in.readFloat());
            return request;
        }

        @Override
        public GpsOneLocationRequest[] newArray(final int size) {
            return new GpsOneLocationRequest[size];
        }

    };

    /**
     * Set either directly through setExpirationTime or by setExpirationDuration, which bases it on
     * elapsedRealtime.
     */
    private long mExpirationTime;

    private long mFastestInterval;

    private long mInterval;

    private long mMaxWaitTime;

    private int mNumUpdates;

    private int mPriority;

    private float mSmallestDisplacement;

    public GpsOneLocationRequest() {
        // do nothing
    }

    /**
     * Defaults: an interval of one hour (3,600,000 ms), a fastest interval of a sixth of that
     * (600,000 ms), a max wait equal to the interval, and unlimited updates and expiration via
     * MAX_VALUE. Priority is balanced and there is no minimum displacement. Fields are assigned
     * directly, without the setter checks.
     */
    public static GpsOneLocationRequest create() {
        final GpsOneLocationRequest request = new GpsOneLocationRequest();
        request.mExpirationTime = Long.MAX_VALUE;
        request.mInterval = 60 * 60 * 1000L;
        request.mFastestInterval = request.mInterval / 6L;
        request.mMaxWaitTime = request.mInterval;
        request.mNumUpdates = Integer.MAX_VALUE;
        request.mPriority = PRIORITY_BALANCED_POWER_ACCURACY;
        request.mSmallestDisplacement = 0f;
        return request;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getExpirationTime() {
        return mExpirationTime;
    }

    public long getFastestInterval() {
        return mFastestInterval;
    }

    public long getInterval() {
        return mInterval;
    }

    public long getMaxWaitTime() {
        return mMaxWaitTime;
    }

    public int getNumUpdates() {
        return mNumUpdates;
    }

    public int getPriority() {
        return mPriority;
    }

    public float getSmallestDisplacement() {
        return mSmallestDisplacement;
    }

    public GpsOneLocationRequest setExpirationDuration(final long milliseconds) {
        // Relative to SystemClock.elapsedRealtime(), not wall time. A duration that would pass
        // Long.MAX_VALUE stays at Long.MAX_VALUE, which never expires.
        final long now = SystemClock.elapsedRealtime();
        // Example: with now = 5,000 and milliseconds = Long.MAX_VALUE, the test sees MAX_VALUE >
        // MAX_VALUE - 5,000 and stores MAX_VALUE, where the plain sum would wrap to a negative
        // number.
        mExpirationTime = (milliseconds > Long.MAX_VALUE - now) ? Long.MAX_VALUE : now + milliseconds;
        return this;
    }

    /**
     * Stores an absolute time with no range check, unlike the other setters.
     */
    public GpsOneLocationRequest setExpirationTime(final long millis) {
        mExpirationTime = millis;
        return this;
    }

    public GpsOneLocationRequest setFastestInterval(final long millis) {
        if (millis < 0L) {
            throw new IllegalArgumentException("FastestInterval must be >= 0");
        }
        mFastestInterval = millis;
        return this;
    }

    public GpsOneLocationRequest setInterval(final long millis) {
        if (millis < 0L) {
            throw new IllegalArgumentException("Interval must be >= 0");
        }
        mInterval = millis;
        return this;
    }

    public GpsOneLocationRequest setMaxWaitTime(final long millis) {
        if (millis < 0L) {
            throw new IllegalArgumentException("MaxWaitTime must be >= 0");
        }
        mMaxWaitTime = millis;
        return this;
    }

    /**
     * Zero is rejected here, while the interval setters accept zero.
     */
    public GpsOneLocationRequest setNumUpdates(final int numUpdates) {
        if (numUpdates <= 0) {
            throw new IllegalArgumentException("NumUpdates must be > 0");
        }
        mNumUpdates = numUpdates;
        return this;
    }

    public GpsOneLocationRequest setPriority(final int priority) {
        if (priority != PRIORITY_BALANCED_POWER_ACCURACY && priority != PRIORITY_HIGH_ACCURACY
                && priority != PRIORITY_LOW_POWER && priority != PRIORITY_NO_POWER) {
            throw new IllegalArgumentException("Unknown Priority value");
        }
        mPriority = priority;
        return this;
    }

    public GpsOneLocationRequest setSmallestDisplacement(final float meter) {
        if (meter < 0) {
            throw new IllegalArgumentException("SmallestDisplacementMeters must be >= 0");
        }
        mSmallestDisplacement = meter;
        return this;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeLong(mExpirationTime);
        dest.writeLong(mFastestInterval);
        dest.writeLong(mInterval);
        dest.writeLong(mMaxWaitTime);
        dest.writeInt(mNumUpdates);
        dest.writeInt(mPriority);
        dest.writeFloat(mSmallestDisplacement);
    }

}
