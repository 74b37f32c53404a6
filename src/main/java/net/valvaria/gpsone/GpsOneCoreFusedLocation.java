/*
 * Runs fused location tracking through Google Play services for a hosting Service and mirrors its
 * progress onto a GpsOneDisplayFusedLocation. The constructor builds and connects a
 * GoogleApiClient, whose connection callbacks only log and report status to the display. start()
 * turns a GpsOneLocationRequest into a GMS LocationRequest and registers mLocationCallback, which
 * stores the newest fix and pushes each batch to the display; stop() removes that callback. Both
 * need ACCESS_FINE_LOCATION and a connected client, and the host hears of each start and stop
 * through IEventListener.
 */
package net.valvaria.gpsone;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import com.google.android.gms.common.ConnectionResult;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;

class GpsOneCoreFusedLocation {

    private static final String logPrefix = "CoreFusedLocation: ";
    private static final String TAG = "GPS_ONE";
    private final GpsOneDisplayFusedLocation mGpsOneDisplayFusedLocation;
    private final GpsOnePreferences mGpsOnePreferences;
    private final IEventListener mServiceCallback;
    private final Context mContext;
    private final GoogleApiClient mGoogleApiClient;
    /**
     * Most recent fix from mLocationCallback; null until the first result arrives, and not cleared
     * by stop().
     */
    private Location mLastLocation;
    /**
     * Set only after start() passes its checks and cleared only at the end of a stop() that passes
     * them; destroy() uses it to decide whether updates must be removed.
     */
    private boolean mIsFusedLocationStarted;
    private final GoogleApiClient.ConnectionCallbacks mGoogleApiClientConnectionCallbacks =
            new GoogleApiClient.ConnectionCallbacks() {

                @Override
                public void onConnected(Bundle connectionHint) {
                    Log.i(TAG, logPrefix + "onConnected");
                    // connect() is asynchronous, so this is where the display leaves the
                    // CONNECTING state set in the constructor; until then start() refuses with the
                    // connecting toast.
                    mGpsOneDisplayFusedLocation.updateProviderStatus(GpsOneDisplayFusedLocation.FUSED_LOCATION_PROVIDER_GMS, GpsOneDisplayFusedLocation.ServiceState.CONNECTED);
                }

                @Override
                public void onConnectionSuspended(int cause) {
                    Log.i(TAG, logPrefix + "onConnectionSuspended");
                    // The provider stays GMS here, while a failed connection resets it to NONE.
                    mGpsOneDisplayFusedLocation.updateProviderStatus(GpsOneDisplayFusedLocation.FUSED_LOCATION_PROVIDER_GMS, GpsOneDisplayFusedLocation.ServiceState.SUSPENDED);
                }
            };

    private final GoogleApiClient.OnConnectionFailedListener mGoogleApiClientOnConnectionFailedListener =
            new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(ConnectionResult result) {
                    Log.i(TAG, logPrefix + "onConnectionFailed with result code: " + result);
                    // Any failure result is treated the same way, whatever its code.
                    mGpsOneDisplayFusedLocation.updateProviderStatus(GpsOneDisplayFusedLocation.FUSED_LOCATION_PROVIDER_NONE, GpsOneDisplayFusedLocation.ServiceState.DISCONNECTED);
                }
            };
    private final LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // Runs on the main looper passed in startFusedLocation, so the display is updated
            // directly; every result, however many fixes it carries, moves the status to tracking.
            mGpsOneDisplayFusedLocation.freezeTimer();
            mGpsOneDisplayFusedLocation.updateStatus(GpsOneDisplayFusedLocation.FUSED_LOCATION_STATE_TRACKING);
            // The newest fix is kept for getLastLocation(), while the whole list still goes to
            // updateBatch, both with the reference location and coordinate format read fresh from
            // preferences on each result.
            mLastLocation = locationResult.getLastLocation();
            mGpsOneDisplayFusedLocation.updateBatch(locationResult.getLocations(), mGpsOnePreferences.getReferenceLocation(), mGpsOnePreferences.getCoordinateFormat());
            mGpsOneDisplayFusedLocation.updateLocation(locationResult.getLastLocation(), mGpsOnePreferences.getReferenceLocation(), mGpsOnePreferences.getCoordinateFormat());
        }

        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            Log.i(TAG, logPrefix + "onLocationAvailability = " + locationAvailability.isLocationAvailable());
        }
    };

    public GpsOneCoreFusedLocation(Service context, GpsOnePreferences gpsOnePreferences) {
        mContext = context;
        try {
            // The Service must implement IEventListener; a failed cast is rethrown with a message
            // naming the context.
            mServiceCallback = (IEventListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(mContext + " must implement OnEventListener");
        }
        mGpsOneDisplayFusedLocation = new GpsOneDisplayFusedLocation(context);
        mGpsOnePreferences = gpsOnePreferences;
        mIsFusedLocationStarted = false;

        // Set before connect() so the display shows a connecting state until onConnected or
        // onConnectionFailed replaces it.
        mGpsOneDisplayFusedLocation.updateProviderStatus(GpsOneDisplayFusedLocation.FUSED_LOCATION_PROVIDER_NONE, GpsOneDisplayFusedLocation.ServiceState.CONNECTING);

        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context, mGoogleApiClientConnectionCallbacks, mGoogleApiClientOnConnectionFailedListener);
        builder.addApi(LocationServices.API);
        mGoogleApiClient = builder.build();

        mGoogleApiClient.connect();
    }

    public void destroy() {
        mGpsOneDisplayFusedLocation.destroy();

        // Updates are removed only if tracking was started; going through stop() also notifies the
        // host with onFusedLocationStop.
        if (mIsFusedLocationStarted) {
            stop();
        }

        mGoogleApiClient.disconnect();
        // After disconnect the callbacks are detached, so the client no longer calls back into
        // this object.
        mGoogleApiClient.unregisterConnectionCallbacks(mGoogleApiClientConnectionCallbacks);
        mGoogleApiClient.unregisterConnectionFailedListener(mGoogleApiClientOnConnectionFailedListener);
    }

    /**
     * May return null before the first location result.
     */
    public Location getLastLocation() {
        return mLastLocation;
    }

    public void handleEvent(GpsOneEvent gpsOneEvent, Bundle payload) {

    }

    public void registerDisplay(GpsOneDisplayFusedLocation.Client client, boolean optionsMenuVisible) {
        mGpsOneDisplayFusedLocation.register(client, optionsMenuVisible);
    }

    public void registerMap(GpsOneFragmentMap fragmentMap) {
        mGpsOneDisplayFusedLocation.registerMap(fragmentMap);
    }

    public void unregisterDisplay() {
        mGpsOneDisplayFusedLocation.unregister();
    }

    public void unregisterMap() {
        mGpsOneDisplayFusedLocation.unregisterMap();
    }

    public void start(GpsOneLocationRequest request) {

        // The order matters: with the permission missing, only the permission toast shows and the
        // connection is not checked. On either failure no state changes and the host is not
        // notified.
        if (!checkPermission() || !checkServiceConnection()) {
            return;
        }

        // The flag and host notification come before the request is sent; the display is reset and
        // its timer restarted so each session starts from a clean view.
        mIsFusedLocationStarted = true;
        mServiceCallback.onFusedLocationStart();

        mGpsOneDisplayFusedLocation.updateStartStopButton(true);
        mGpsOneDisplayFusedLocation.reset();
        mGpsOneDisplayFusedLocation.startTimer();
        mGpsOneDisplayFusedLocation.updateStatus(GpsOneDisplayFusedLocation.FUSED_LOCATION_STATE_STARTED);

        startFusedLocation(request);
    }

    public void stop() {

        if (!checkPermission() || !checkServiceConnection()) {
            return;
        }

        // If either check fails, stop() returns early, the display is untouched and
        // mIsFusedLocationStarted stays true.
        stopFusedLocation();

        mGpsOneDisplayFusedLocation.updateStatus(GpsOneDisplayFusedLocation.FUSED_LOCATION_STATE_STOPPED);
        mGpsOneDisplayFusedLocation.stopTimer();
        mGpsOneDisplayFusedLocation.updateStartStopButton(false);
        mServiceCallback.onFusedLocationStop();
        mIsFusedLocationStarted = false;
    }

    @SuppressLint("MissingPermission")
    public void startFusedLocation(GpsOneLocationRequest request) {
        if (!checkPermission() || !checkServiceConnection()) {
            return;
        }
        LocationRequest locationRequest = buildLocationRequest(request);
        // The lint suppression rests on checkPermission() above, which returns before this call
        // when the permission is missing.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, mLocationCallback, Looper.getMainLooper());
    }

    private LocationRequest buildLocationRequest(GpsOneLocationRequest request) {
        LocationRequest gmsRequest = LocationRequest.create();
        // Every field is copied unchanged from the app request except priority, which goes through
        // convertToGmsPriority.
        gmsRequest.setExpirationTime(request.getExpirationTime());
        gmsRequest.setFastestInterval(request.getFastestInterval());
        gmsRequest.setInterval(request.getInterval());
        gmsRequest.setMaxWaitTime(request.getMaxWaitTime());
        gmsRequest.setNumUpdates(request.getNumUpdates());
        gmsRequest.setPriority(convertToGmsPriority(request.getPriority()));
        gmsRequest.setSmallestDisplacement(request.getSmallestDisplacement());
        return gmsRequest;
    }

    private void stopFusedLocation() {
        if (!checkPermission() || !checkServiceConnection()) {
            return;
        }
        // fixme evaluate if pending result necessary?
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mLocationCallback);
    }

    private boolean checkPermission() {
        // Only fine location is checked; when it is missing the user gets a toast and every caller
        // aborts.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            GpsOneUtils.showToast(mContext, R.string.toast_missing_permission_location);
            return false;
        }
        return true;
    }

    private boolean checkServiceConnection() {
        // Returns the plain connected state; the toast tells a connection still in progress from
        // one that is down, so a call right after construction, before onConnected, shows the
        // connecting toast and returns false.
        boolean isConnected = mGoogleApiClient.isConnected();
        if (!isConnected) {
            if (mGoogleApiClient.isConnecting()) {
                GpsOneUtils.showLongToast(mContext, R.string.toast_gms_connecting);
            } else {
                GpsOneUtils.showLongToast(mContext, R.string.toast_gms_disconnected);
            }
        }
        return isConnected;
    }

    // Maps the app's priority setting to a GMS location request priority.
    private int convertToGmsPriority(int priority) {
        // Each known app value maps to the GMS constant of the same name.
        switch (priority) {
            case GpsOneLocationRequest.PRIORITY_BALANCED_POWER_ACCURACY:
                return LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
            case GpsOneLocationRequest.PRIORITY_HIGH_ACCURACY:
                return LocationRequest.PRIORITY_HIGH_ACCURACY;
            case GpsOneLocationRequest.PRIORITY_LOW_POWER:
                return LocationRequest.PRIORITY_LOW_POWER;
            case GpsOneLocationRequest.PRIORITY_NO_POWER:
                return LocationRequest.PRIORITY_NO_POWER;
            // Unknown values fall back to balanced power, the same as PRIORITY_BALANCED_POWER_ACCURACY.
            default:
                return LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        }
    }

    /**
     * Implemented by the Service passed to the constructor; each method is called once per start()
     * or stop() that passes its permission and connection checks.
     */
    public interface IEventListener {
        void onFusedLocationStart();

        void onFusedLocationStop();
    }
}
