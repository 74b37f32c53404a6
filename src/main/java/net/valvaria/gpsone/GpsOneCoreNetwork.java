/*
 * Tracks the device's network location provider for a service. Each fix goes to a
 * GpsOneDisplayNetwork, along with Wi-Fi scan results and cell data when coarse location
 * permission is granted. Start and stop are reported to the service through IEventListener. The
 * constructor registers a provider-change receiver and shows the provider's state at once. Destroy
 * tears down the display, stops tracking if it was started, and unregisters the receiver. Start,
 * startNetwork and stop each check the permission and that the provider exists first, and
 * otherwise only show a toast.
 */
package net.valvaria.gpsone;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.List;

class GpsOneCoreNetwork {

    // Class constants
    private static final String TAG = "GPS_ONE";

    // Local constants
    private static final String logPrefix = "CoreNetwork: ";

    // Private members
    private final Context mContext;
    /**
     * The owning service itself, cast to IEventListener in the constructor; it is told when
     * tracking starts and stops.
     */
    private final IEventListener mServiceCallback;

    private final GpsOneDisplayNetwork mGpsOneDisplayNetwork;
    private final GpsOnePreferences mGpsOnePreferences;
    
    /**
     * Null until the first fix arrives, and kept after stop, so getLastLocation returns the most
     * recent fix or null.
     */
    private Location mLastLocation;
    /**
     * Indexed by the status int passed to onStatusChanged, so the order matches the
     * LocationProvider constants 0, 1 and 2; for example, status 2 logs AVAILABLE.
     */
    private final String[] mProviderStatus;

    private final LocationManager mLocationManager;
    private final WifiManager mWifiManager;
    private final TelephonyManager mTelephonyManager;

    private final IntentFilter mIntentFilter;
    /**
     * Guards both registration calls so the receiver is added and removed at most once.
     */
    private boolean mIsBroadcastReceiverRegistered;
    /**
     * Set in start and cleared in stop; destroy reads it to decide whether stop must run.
     */
    private boolean mIsNetworkStarted;

    // Private listeners
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This broadcast fires when any provider changes, so the network provider's state is
            // re-read instead of taken from the intent.
            if (action != null && action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                checkNetworkLocationProvider();
            }
        }
    };

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Each fix freezes the timer that start began and moves the display from STARTED (set
            // in start) to TRACKING. Stop sets it to STOPPED.
            mGpsOneDisplayNetwork.freezeTimer();
            mGpsOneDisplayNetwork.updateStatus(GpsOneDisplayNetwork.NETWORK_STATE_TRACKING);

            mLastLocation = location;

            mGpsOneDisplayNetwork.updateLocation(location,
                    mGpsOnePreferences.getReferenceLocation(),
                    mGpsOnePreferences.getCoordinateFormat());

            // Wi-Fi scan results and cell data are only read when coarse location is granted;
            // without it only the location is shown.
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                if (mWifiManager != null) {
                    mGpsOneDisplayNetwork.updateWifiSources(mWifiManager.getScanResults());
                }

                if (mTelephonyManager != null) {

                    // Fall back to the cell location when no cell info is available
                    boolean isDone = false;
                    // getAllCellInfo may return null or an empty list, in which case the single
                    // cell location is shown instead.
                    List<CellInfo> cellInfos = mTelephonyManager.getAllCellInfo();
                    if (cellInfos != null && !cellInfos.isEmpty()) {
                        isDone = true;
                        mGpsOneDisplayNetwork.updateCellInfoSources(cellInfos);
                    }

                    if (!isDone) {
                        mGpsOneDisplayNetwork.updateCellLocationSources(mTelephonyManager.getCellLocation());
                    }
                }
            }
        }

        @Override
        public void onStatusChanged(String providerName, int status, Bundle extras) {
            Log.i(TAG, logPrefix + providerName + " provider status changed to " + mProviderStatus[status]);
        }

        @Override
        public void onProviderEnabled(String providerName) {
            Log.i(TAG, logPrefix + providerName + " provider is enabled");
            GpsOneUtils.showToast(mContext, R.string.toast_network_provider_enabled);
        }

        @Override
        public void onProviderDisabled(String providerName) {
            Log.i(TAG, logPrefix + providerName + " provider is disabled");
            GpsOneUtils.showToast(mContext, R.string.toast_network_provider_disabled);
        }
    };

    // Constructors
    public GpsOneCoreNetwork(final Service context, final GpsOnePreferences preferences) {
        mContext = context;

        // Set up service notification callback
        try {
            // Any service passed in must implement IEventListener; a failed cast is rethrown with
            // a message naming the service.
            mServiceCallback = (IEventListener) context;
        } catch (ClassCastException castException) {
            throw new ClassCastException(context + " must implement OnEventListener");
        }

        mGpsOneDisplayNetwork = new GpsOneDisplayNetwork(context);
        mGpsOnePreferences = preferences;

        mProviderStatus = new String[] {
                "OUT_OF_SERVICE",
                "TEMPORARILY_UNAVAILABLE",
                "AVAILABLE"
        };

        mIsNetworkStarted = false;

        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Create filter for network provider change broadcast
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);

        mIsBroadcastReceiverRegistered = false;
        // Registering here lets the display follow provider toggles before start is ever called.
        registerBroadcastReceiver();

        // Shows the provider's current enabled state without waiting for the first broadcast.
        checkNetworkLocationProvider();
    }

    private void checkNetworkLocationProvider() {
        boolean enabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        mGpsOneDisplayNetwork.updateNetworkProviderStatus(enabled);
    }

    private boolean checkPermission() {
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            GpsOneUtils.showToast(mContext, R.string.toast_missing_permission_location);
            return false;
        }
    }

    private boolean checkProviderAvailability() {
        // A null provider means the device has no network provider at all, which is different from
        // a provider that is only disabled.
        LocationProvider networkProvider = mLocationManager.getProvider(LocationManager.NETWORK_PROVIDER);
        if (networkProvider == null) {
            GpsOneUtils.showToast(mContext, R.string.toast_network_provider_unsupported);
            return false;
        }

        return true;
    }

    private void registerBroadcastReceiver() {
        if (!mIsBroadcastReceiverRegistered) {
            mContext.registerReceiver(mBroadcastReceiver, mIntentFilter);
            mIsBroadcastReceiverRegistered = true;
        }
    }

    /**
     * Runs the same permission and provider checks as its caller before removing the listener.
     */
    private void stopNetwork() {
        if (checkPermission() && checkProviderAvailability()) {
            mLocationManager.removeUpdates(mLocationListener);
        }
    }

    private void unregisterBroadcastReceiver() {
        if (mIsBroadcastReceiverRegistered) {
            mContext.unregisterReceiver(mBroadcastReceiver);
            mIsBroadcastReceiverRegistered = false;
        }
    }

    // Public API

    public void destroy() {
        mGpsOneDisplayNetwork.destroy();

        // An idle instance skips stop, so onNetworkStop is only sent when tracking was started.
        if (mIsNetworkStarted) {
            stop();
        }

        unregisterBroadcastReceiver();
    }

    public Location getLastLocation() {
        return mLastLocation;
    }

    public void handleEvent(final GpsOneEvent event, final Bundle extras) {

    }

    public void registerDisplay(final GpsOneDisplayNetwork.Client client, final boolean optionsMenuVisible) {
        mGpsOneDisplayNetwork.register(client, optionsMenuVisible);
    }

    public void registerMap(final GpsOneFragmentMap mapFragment) {
        mGpsOneDisplayNetwork.registerMap(mapFragment);
    }

    /**
     * Flags the start and notifies the service, then resets the display and starts its timer
     * before requesting updates. A fix can only arrive after the display is in the STARTED state.
     * For example, start(1000, 5f) asks for fixes no more often than every 1000 ms or 5 m of
     * movement.
     */
    public void start(final long minUpdateTime, final float minUpdateDistance) {
        if (checkPermission() && checkProviderAvailability()) {
            mIsNetworkStarted = true;
            mServiceCallback.onNetworkStart();
            mGpsOneDisplayNetwork.updateStartStopButton(true);

            mGpsOneDisplayNetwork.reset();
            mGpsOneDisplayNetwork.startTimer();
            mGpsOneDisplayNetwork.updateStatus(GpsOneDisplayNetwork.NETWORK_STATE_STARTED);

            startNetwork(minUpdateTime, minUpdateDistance);
        }
    }

    /**
     * Only requests updates and leaves the display and the started flag alone. Calling it again
     * with the same listener replaces the earlier interval and distance.
     */
    public void startNetwork(final long minUpdateTime, final float minUpdateDistance) {
        if (checkPermission() && checkProviderAvailability()) {
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    minUpdateTime,
                    minUpdateDistance,
                    mLocationListener);
        }
    }

    /**
     * If the permission was revoked or the provider vanished after start, nothing here runs and
     * mIsNetworkStarted stays true.
     */
    public void stop() {
        if (checkPermission() && checkProviderAvailability()) {
            stopNetwork();

            mGpsOneDisplayNetwork.updateStatus(GpsOneDisplayNetwork.NETWORK_STATE_STOPPED);
            mGpsOneDisplayNetwork.stopTimer();
            mGpsOneDisplayNetwork.updateStartStopButton(false);

            mServiceCallback.onNetworkStop();
            mIsNetworkStarted = false;
        }
    }

    public void unregisterDisplay() {
        mGpsOneDisplayNetwork.unregister();
    }

    public void unregisterMap() {
        mGpsOneDisplayNetwork.unregisterMap();
    }

    // Service callback

    public interface IEventListener {
        void onNetworkStart();
        void onNetworkStop();
    }
}
