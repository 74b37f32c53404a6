// Stand-in for the Google Play services geofence implementation: the fence that Geofence.Builder
// makes. It is Parcelable because the geofencing stand-in sends each triggering fence as the bytes
// of a marshalled Parcel, which the receiver reads back through CREATOR.
package com.google.android.gms.location.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;

public final class ParcelableGeofence implements Geofence, Parcelable {

    public static final Creator<ParcelableGeofence> CREATOR = new Creator<ParcelableGeofence>() {
        @Override
        public ParcelableGeofence createFromParcel(Parcel in) {
            return new ParcelableGeofence(in.readString(), in.readDouble(), in.readDouble(),
                    in.readFloat(), in.readInt(), in.readLong(), in.readInt(), in.readInt());
        }

        @Override
        public ParcelableGeofence[] newArray(int size) {
            return new ParcelableGeofence[size];
        }
    };

    private final String mRequestId;
    private final double mLatitude;
    private final double mLongitude;
    private final float mRadius;
    private final int mTransitionTypes;
    private final long mExpirationDuration;
    private final int mLoiteringDelay;
    private final int mNotificationResponsiveness;

    public ParcelableGeofence(String requestId, double latitude, double longitude, float radius,
                              int transitionTypes, long expirationDuration, int loiteringDelay,
                              int notificationResponsiveness) {
        mRequestId = requestId;
        mLatitude = latitude;
        mLongitude = longitude;
        mRadius = radius;
        mTransitionTypes = transitionTypes;
        mExpirationDuration = expirationDuration;
        mLoiteringDelay = loiteringDelay;
        mNotificationResponsiveness = notificationResponsiveness;
    }

    @Override
    public String getRequestId() {
        return mRequestId;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public float getRadius() {
        return mRadius;
    }

    public int getTransitionTypes() {
        return mTransitionTypes;
    }

    public long getExpirationDuration() {
        return mExpirationDuration;
    }

    public int getLoiteringDelay() {
        return mLoiteringDelay;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Same field order as CREATOR reads.
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mRequestId);
        out.writeDouble(mLatitude);
        out.writeDouble(mLongitude);
        out.writeFloat(mRadius);
        out.writeInt(mTransitionTypes);
        out.writeLong(mExpirationDuration);
        out.writeInt(mLoiteringDelay);
        out.writeInt(mNotificationResponsiveness);
    }

    @Override
    public String toString() {
        return "Geofence[" + mRequestId + " " + mLatitude + ", " + mLongitude + " " + mRadius + "m]";
    }
}
