// Stand-in for the Google Play services fused location provider API
// (LocationServices.FusedLocationApi), working over android.location.LocationManager: a request
// listens to the providers that its priority implies (high accuracy: gps and network; balanced and
// low power: network; no power: passive) with its interval and smallest displacement, and hands
// each fix to the LocationCallback as a LocationResult. A max wait time of at least twice the
// interval batches the fixes of that time into one result; the request ends by itself after its
// number of updates, and once its expiration time has passed.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FusedLocationProviderApi {

    private static final int SUCCESS = 0;

    private final Map<LocationCallback, Session> mSessions = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /**
     * A new request for the same callback replaces the one before.
     */
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                       LocationCallback callback, Looper looper) {
        LocationServices.checkConnected(client);
        Session previous = mSessions.remove(callback);
        if (previous != null) {
            previous.stop();
        }
        Session session = new Session(client.getContext(), request, callback, looper);
        mSessions.put(callback, session);
        session.start();
        return new PendingResult<>(new Status(SUCCESS));
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationCallback callback) {
        LocationServices.checkConnected(client);
        Session session = mSessions.remove(callback);
        if (session != null) {
            session.stop();
        }
        return new PendingResult<>(new Status(SUCCESS));
    }

    private final class Session implements LocationListener {
        private final LocationManager mLocationManager;
        private final LocationRequest mRequest;
        private final LocationCallback mCallback;
        private final Handler mHandler;
        private final List<String> mProviders = new ArrayList<>();
        private final List<Location> mBatch = new ArrayList<>();
        private final Runnable mFlush = this::flush;
        private int mResults;
        private boolean mAvailable;
        private boolean mStopped;

        Session(Context context, LocationRequest request, LocationCallback callback, Looper looper) {
            mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            mRequest = request;
            mCallback = callback;
            mHandler = new Handler(looper);
            String[] wanted;
            switch (request.getPriority()) {
                case LocationRequest.PRIORITY_HIGH_ACCURACY:
                    wanted = new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
                    break;
                case LocationRequest.PRIORITY_NO_POWER:
                    wanted = new String[]{LocationManager.PASSIVE_PROVIDER};
                    break;
                default:
                    wanted = new String[]{LocationManager.NETWORK_PROVIDER};
                    break;
            }
            List<String> present = mLocationManager.getAllProviders();
            for (String provider : wanted) {
                if (present.contains(provider)) {
                    mProviders.add(provider);
                }
            }
        }

        void start() {
            for (String provider : mProviders) {
                mLocationManager.requestLocationUpdates(provider, mRequest.getInterval(),
                        mRequest.getSmallestDisplacement(), this, mHandler.getLooper());
            }
            mAvailable = isAnyProviderEnabled();
            mHandler.post(() -> {
                if (!mStopped) {
                    mCallback.onLocationAvailability(new LocationAvailability(mAvailable));
                }
            });
        }

        void stop() {
            mStopped = true;
            mLocationManager.removeUpdates(this);
            mHandler.removeCallbacks(mFlush);
            mBatch.clear();
        }

        @Override
        public void onLocationChanged(Location location) {
            if (mStopped) {
                return;
            }
            if (SystemClock.elapsedRealtime() >= mRequest.getExpirationTime()) {
                end();
                return;
            }
            mBatch.add(new Location(location));
            if (mRequest.getMaxWaitTime() >= 2 * mRequest.getInterval()) {
                // The first fix of a batch starts the wait; the batch goes out when it ends.
                if (mBatch.size() == 1) {
                    mHandler.postDelayed(mFlush, mRequest.getMaxWaitTime());
                }
            } else {
                flush();
            }
        }

        private void flush() {
            if (mStopped || mBatch.isEmpty()) {
                return;
            }
            LocationResult result = LocationResult.create(new ArrayList<>(mBatch));
            mBatch.clear();
            mResults++;
            if (mResults >= mRequest.getNumUpdates()) {
                end();
            }
            mCallback.onLocationResult(result);
        }

        // The request ends by itself, as if its client had removed it.
        private void end() {
            stop();
            if (mSessions.get(mCallback) == this) {
                mSessions.remove(mCallback);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            availabilityChanged();
        }

        @Override
        public void onProviderDisabled(String provider) {
            availabilityChanged();
        }

        private void availabilityChanged() {
            boolean available = isAnyProviderEnabled();
            if (!mStopped && available != mAvailable) {
                mAvailable = available;
                mCallback.onLocationAvailability(new LocationAvailability(available));
            }
        }

        private boolean isAnyProviderEnabled() {
            for (String provider : mProviders) {
                if (mLocationManager.isProviderEnabled(provider)) {
                    return true;
                }
            }
            return false;
        }
    }
}
