/*
 * Owns the device's GPS provider on behalf of a service and fans every GNSS event out along two
 * paths: into a display helper, and back to the owning service through IEventListener. The
 * constructor builds an engine-status listener and an NMEA listener of the kind matching the SDK
 * level, plus a receiver for provider-change broadcasts; it registers them only if fine location
 * is already granted, and handleEvent registers them once it is granted later. start,
 * startSingleShot and stop drive location requests, while the fix flags and the engine state are
 * shared by all callbacks. destroy must be called last to undo every registration.
 */
package net.valvaria.gpsone;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

class GpsOneCoreGnss {

    /**
     * Log tag shared by every message here; LOG_PREFIX marks which component logged the line.
     */
    private static final String TAG = "GPS_ONE";
    private static final String LOG_PREFIX = "CoreGnss: ";

    /**
     * Callbacks the owning service receives; the service itself must implement this interface,
     * because the constructor casts it.
     */
    public interface IEventListener {

        /**
         * Receives the time to first fix in milliseconds, as reported by whichever status listener
         * is active.
         */
        void onGnssFirstFix(int ttffMillis);

        void onGnssLocation(Location location);

        void onGnssSatelliteStatus(GpsOneGnssStatus gnssStatus);

        void onGnssStart();

        void onGnssStop();

        /**
         * Receives the raw NMEA sentence together with its timestamp; both listener variants
         * forward here in this argument order.
         */
        void onNmea(long timestamp, String nmea);
    }

    /**
     * Engine state as last reported by the status callbacks, not whether this class has requested
     * fixes.
     */
    public enum GnssEngineState { STARTED, STOPPED }

    private final Context mContext;
    private final IEventListener mServiceCallback;
    private final GpsOneDisplayGnss mGpsOneDisplayGnss;
    private final GpsOnePreferences mGpsOnePreferences;

    private final LocationManager mLocationManager;
    private final LocationListener mLocationListener;

    /**
     * Declared as Object because the concrete type depends on the SDK level, so every use checks
     * both the SDK level and instanceof before casting.
     */
    private final Object mGnssStatusListener;
    private final Object mNmeaListener;
    private final BroadcastReceiver mBroadcastReceiver;
    private final IntentFilter mIntentFilter;
    /**
     * Guards register and unregister, so the receiver is added at most once and is never
     * unregistered when it is not registered.
     */
    private boolean mIsBroadcastReceiverRegistered;

    /**
     * While automation runs, stop() leaves the start/stop button as it is.
     */
    private boolean mIsGnssAutomationStarted;
    /**
     * The two fix flags tell destroy() whether stop() still has to be called.
     */
    private boolean mIsGnssPeriodicFixStarted;
    private boolean mIsGnssSingleShotStarted;
    private GnssEngineState mGnssEngineState;
    /**
     * Maps the provider status codes to names for logging; it is sized 3 because the codes are 0,
     * 1 and 2.
     */
    private final String[] mProviderStatus;
    /**
     * Stays null until the first location arrives.
     */
    private Location mLastLocation;


    public GpsOneCoreGnss(Service service, GpsOnePreferences gpsOnePreferences) {
        mContext = service;
        try {
            // A service that does not implement IEventListener makes construction fail with a
            // ClassCastException, so no half-built instance is ever returned.
            mServiceCallback = (IEventListener) mContext;
        } catch (ClassCastException e) {
            throw new ClassCastException(mContext + " must implement OnEventListener");
        }

        mGpsOneDisplayGnss = new GpsOneDisplayGnss(mContext);
        mGpsOnePreferences = gpsOnePreferences;

        mProviderStatus = new String[3];
        mProviderStatus[LocationProvider.OUT_OF_SERVICE] = "OUT_OF_SERVICE";
        mProviderStatus[LocationProvider.TEMPORARILY_UNAVAILABLE] = "TEMPORARILY_UNAVAILABLE";
        mProviderStatus[LocationProvider.AVAILABLE] = "AVAILABLE";

        mIsGnssPeriodicFixStarted = false;
        mIsGnssSingleShotStarted = false;
        mIsGnssAutomationStarted = false;
        mGnssEngineState = GnssEngineState.STOPPED;

        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // A single listener serves both periodic and single-shot requests, so the single-shot flag
        // is what tells the two apart.
        mLocationListener = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {
                mLastLocation = location;
                mGpsOneDisplayGnss.updateLocation(
                        location,
                        mGpsOnePreferences.getReferenceLocation(),
                        mGpsOnePreferences.getCoordinateFormat()
                );
                mServiceCallback.onGnssLocation(location);

                // Ends a single shot on the first location. Clearing the flag stops onFirstFix
                // from sending onGnssStop a second time when it arrives after this, and the
                // reverse also holds.
                if (mIsGnssSingleShotStarted) {
                    mGpsOneDisplayGnss.updateStartStopButton(false);
                    mServiceCallback.onGnssStop();
                    mIsGnssSingleShotStarted = false;
                }
            }

            @Override
            public void onProviderDisabled(String provider) {
                Log.i(TAG, LOG_PREFIX + provider + " provider is disabled");
                GpsOneUtils.showToast(mContext, R.string.toast_gnss_provider_disabled);
            }

            @Override
            public void onProviderEnabled(String provider) {
                Log.i(TAG, LOG_PREFIX + provider + " provider is enabled");
                GpsOneUtils.showToast(mContext, R.string.toast_gnss_provider_enabled);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                // A status code outside 0 to 2 would index past the array.
                Log.i(TAG, LOG_PREFIX + provider + " provider status changed to " + mProviderStatus[status]);
            }
        };

        // SDK 24 (N) and above use GnssStatus.Callback; older releases fall back to the deprecated
        // GpsStatus.Listener.
        mGnssStatusListener = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                ? buildGnssStatusCallback()
                : buildGpsStatusListener();

        mNmeaListener = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                ? buildNmeaListenerGnss()
                : buildNmeaListenerGps();

        // Only PROVIDERS_CHANGED_ACTION is handled, and an intent with a null action is ignored,
        // so the provider indicator is refreshed whenever a user toggles location.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null) {
                    if (action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                        checkGnssLocationProvider();
                    }
                }
            }
        };

        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        mIsBroadcastReceiverRegistered = false;

        // Registering before the first check means a toggle that happens right after construction
        // is still caught, and the direct check seeds the display with the current state.
        registerBroadcastReceiver();
        checkGnssLocationProvider();
        // Without the permission, nothing is registered here; the EVENT_PERMISSION branch of
        // handleEvent performs the same registration later.
        if (ContextCompat.checkSelfPermission(mContext, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if ((android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    && mGnssStatusListener instanceof GnssStatus.Callback) {
                mLocationManager.registerGnssStatusCallback((GnssStatus.Callback) mGnssStatusListener);
            } else {
                if (mGnssStatusListener instanceof GpsStatus.Listener) {
                    mLocationManager.addGpsStatusListener((GpsStatus.Listener) mGnssStatusListener);
                }
            }

            if ((android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    && mNmeaListener instanceof OnNmeaMessageListener) {
                mLocationManager.addNmeaListener((OnNmeaMessageListener) mNmeaListener);
            } else if (mNmeaListener instanceof GpsStatus.NmeaListener) {
                mLocationManager.addNmeaListener((GpsStatus.NmeaListener) mNmeaListener);
            }
        }
    }

    /**
     * Fails, with a toast, on hardware that has no GPS provider; every engine command calls this
     * check before touching the provider.
     */
    private boolean checkProviderAvailability() {
        if (mLocationManager.getProvider(LocationManager.GPS_PROVIDER) == null) {
            GpsOneUtils.showToast(mContext, R.string.toast_gnss_provider_unsupported);
            return false;
        }
        return true;
    }

    /**
     * Fails, with a toast, when fine location is not granted; it is checked again on every command
     * because the user can revoke it at any time.
     */
    private boolean checkPermission() {
        if (ContextCompat.checkSelfPermission(mContext,
                ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            GpsOneUtils.showToast(mContext, R.string.toast_missing_permission_location);
            return false;
        }
        return true;
    }

    /**
     * Reads whether GPS is enabled, not whether it exists, and only pushes the result to the
     * display.
     */
    private void checkGnssLocationProvider() {
        boolean isEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        mGpsOneDisplayGnss.updateGnssProviderStatus(isEnabled);
    }

    /**
     * Status listener for releases before N, which turns each integer event into the same display
     * and service updates as the newer callback.
     */
    private GpsStatus.Listener buildGpsStatusListener() {
        return new GpsStatus.Listener() {

            // This counter belongs to the listener instance, so it survives across events. It
            // counts satellite updates received while the engine is considered stopped.
            private int mStoppedStatusCount = 0;

            @Override
            public void onGpsStatusChanged(int event) {
                // getGpsStatus requires fine location, so events are dropped once the permission
                // has been revoked.
                if (ContextCompat.checkSelfPermission(mContext,
                        ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                // Fetched once, before the switch, so that the first-fix and satellite-status
                // branches read the same snapshot.
                GpsStatus gnssStatus = mLocationManager.getGpsStatus(null);
                switch (event) {
                    case GpsStatus.GPS_EVENT_STARTED:
                        mGnssEngineState = GnssEngineState.STARTED;
                        mGpsOneDisplayGnss.updateState(GpsOneDisplayGnss.GNSS_STATE_STARTED);
                        mGpsOneDisplayGnss.startTimer();
                        break;

                    case GpsStatus.GPS_EVENT_STOPPED:
                        mGnssEngineState = GnssEngineState.STOPPED;
                        mGpsOneDisplayGnss.updateState(GpsOneDisplayGnss.GNSS_STATE_STOPPED);
                        mGpsOneDisplayGnss.stopTimer();
                        break;

                    case GpsStatus.GPS_EVENT_FIRST_FIX:
                        mGpsOneDisplayGnss.updateState(GpsOneDisplayGnss.GNSS_STATE_TRACKING);
                        // The same time-to-first-fix value both freezes the display timer and goes
                        // to the service.
                        mGpsOneDisplayGnss.freezeTimer(gnssStatus.getTimeToFirstFix());
                        mServiceCallback.onGnssFirstFix(gnssStatus.getTimeToFirstFix());

                        GpsOneGnssStatus gpsOneGnssStatus = new GpsOneGnssStatus(gnssStatus);
                        mServiceCallback.onGnssSatelliteStatus(gpsOneGnssStatus);
                        // A single shot can also end on the first fix, before any location has
                        // been delivered.
                        if (mIsGnssSingleShotStarted) {
                            mGpsOneDisplayGnss.updateStartStopButton(false);
                            mServiceCallback.onGnssStop();
                            mIsGnssSingleShotStarted = false;
                        }

                        break;

                    case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                        GpsOneGnssStatus satelliteStatus = new GpsOneGnssStatus(gnssStatus);
                        mGpsOneDisplayGnss.updateSvUsedVsViewed(satelliteStatus);
                        mGpsOneDisplayGnss.updateSvInfo(satelliteStatus);
                        mServiceCallback.onGnssSatelliteStatus(satelliteStatus);
                        // Treat the engine as started once a further satellite status arrives while stopped
                        if (mGnssEngineState == GnssEngineState.STOPPED) {
                            // Worked example: while stopped, the first update finds the count at 0
                            // and only raises it to 1; the second finds 1, marks the engine
                            // started, resets the count and then raises it to 1 again. Because
                            // onStopped does not clear the count, the next stopped period switches
                            // to started on its very first update.
                            if (mStoppedStatusCount > 0) {
                                mGnssEngineState = GnssEngineState.STARTED;
                                mGpsOneDisplayGnss.updateState(GpsOneDisplayGnss.GNSS_STATE_STARTED);
                                mGpsOneDisplayGnss.startTimer();
                                mStoppedStatusCount = 0;
                            }
                            mStoppedStatusCount += 1;
                        }
                        break;

                    // Events outside the four handled constants are only logged.
                    default:
                        Log.w(TAG, LOG_PREFIX + "GPS event: " + event + " UNKNOWN !!!");
                        break;
                }
            }
        };
    }

    /**
     * NMEA listener for releases before N; it forwards each sentence to the display and then to
     * the service.
     */
    private GpsStatus.NmeaListener buildNmeaListenerGps() {
        return new GpsStatus.NmeaListener() {
            public void onNmeaReceived(long timestamp, String nmea) {
                mGpsOneDisplayGnss.updateNmea(timestamp, nmea);
                mServiceCallback.onNmea(timestamp, nmea);
            }
        };
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private OnNmeaMessageListener buildNmeaListenerGnss() {
        return new OnNmeaMessageListener() {
            @Override
            public void onNmeaMessage(String nmea, long timestamp) {
                mGpsOneDisplayGnss.updateNmea(timestamp, nmea);
                mServiceCallback.onNmea(timestamp, nmea);
            }
        };
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private GnssStatus.Callback buildGnssStatusCallback() {
        // Callback for N and above. It updates the same shared state as the older listener but
        // receives explicit start, stop and first-fix callbacks.
        return new GnssStatus.Callback() {

            private int mStoppedStatusCount = 0;

            @Override
            public void onStarted() {
                mGnssEngineState = GnssEngineState.STARTED;
                mGpsOneDisplayGnss.updateState(GpsOneDisplayGnss.GNSS_STATE_STARTED);
                mGpsOneDisplayGnss.startTimer();
            }

            @Override
            public void onStopped() {
                mGnssEngineState = GnssEngineState.STOPPED;
                mGpsOneDisplayGnss.updateState(GpsOneDisplayGnss.GNSS_STATE_STOPPED);
                mGpsOneDisplayGnss.stopTimer();
            }

            @Override
            public void onFirstFix(int ttffMillis) {
                mGpsOneDisplayGnss.updateState(GpsOneDisplayGnss.GNSS_STATE_TRACKING);
                // The timer is frozen at the reported time to first fix, and the state moves to
                // tracking.
                mGpsOneDisplayGnss.freezeTimer(ttffMillis);
                mServiceCallback.onGnssFirstFix(ttffMillis);
                if (mIsGnssSingleShotStarted) {
                    mGpsOneDisplayGnss.updateStartStopButton(false);
                    mServiceCallback.onGnssStop();
                    mIsGnssSingleShotStarted = false;
                }
            }

            @Override
            public void onSatelliteStatusChanged(GnssStatus status) {
                // Wrapping the status once lets the display and the service share one
                // GpsOneGnssStatus object.
                GpsOneGnssStatus gpsOneGnssStatus = new GpsOneGnssStatus(status);
                mGpsOneDisplayGnss.updateSvUsedVsViewed(gpsOneGnssStatus);
                mGpsOneDisplayGnss.updateSvInfo(gpsOneGnssStatus);
                mServiceCallback.onGnssSatelliteStatus(gpsOneGnssStatus);
                // Treat the engine as started once a further satellite status arrives while stopped
                if (mGnssEngineState == GnssEngineState.STOPPED) {
                    if (mStoppedStatusCount > 0) {
                        mGnssEngineState = GnssEngineState.STARTED;
                        mGpsOneDisplayGnss.updateState(GpsOneDisplayGnss.GNSS_STATE_STARTED);
                        mGpsOneDisplayGnss.startTimer();
                        mStoppedStatusCount = 0;
                    }
                    mStoppedStatusCount += 1;
                }
            }
        };
    }

    private void registerBroadcastReceiver() {
        if (!mIsBroadcastReceiverRegistered) {
            mContext.registerReceiver(mBroadcastReceiver, mIntentFilter);
            mIsBroadcastReceiverRegistered = true;
        }
    }

    private void unregisterBroadcastReceiver() {
        if (mIsBroadcastReceiverRegistered) {
            mContext.unregisterReceiver(mBroadcastReceiver);
            mIsBroadcastReceiverRegistered = false;
        }
    }

    /**
     * Sends the provider's aiding-data delete command, passing the caller's bundle unchanged; the
     * toast reflects only the boolean that sendExtraCommand returns.
     */
    public void clearAGps(Bundle bundle) {
        if (checkPermission() && checkProviderAvailability()) {
            if (mLocationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "delete_aiding_data", bundle)) {
                GpsOneUtils.showToast(mContext, R.string.toast_clear_agps_succeeded);
            } else {
                GpsOneUtils.showToast(mContext, R.string.toast_clear_agps_failed);
            }
        }
    }

    /**
     * Releases the display first, then stops any running fix request, then drops the receiver and
     * both listeners. stop() is itself gated by the permission and provider checks, so without
     * them the location listener stays registered.
     */
    public void destroy() {
        mGpsOneDisplayGnss.destroy();
        if (mIsGnssPeriodicFixStarted || mIsGnssSingleShotStarted) {
            stop();
        }
        unregisterBroadcastReceiver();

        // The same SDK and instanceof test as registration picks the matching removal call.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                && mGnssStatusListener instanceof GnssStatus.Callback) {
            mLocationManager.unregisterGnssStatusCallback((GnssStatus.Callback) mGnssStatusListener);
        } else {
            if (mGnssStatusListener instanceof GpsStatus.Listener) {
                mLocationManager.removeGpsStatusListener((GpsStatus.Listener) mGnssStatusListener);
            }
        }

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                && mNmeaListener instanceof OnNmeaMessageListener) {
            mLocationManager.removeNmeaListener((OnNmeaMessageListener) mNmeaListener);
        } else if (mNmeaListener instanceof GpsStatus.NmeaListener) {
            mLocationManager.removeNmeaListener((GpsStatus.NmeaListener) mNmeaListener);
        }
    }

    /**
     * Returns the most recent location seen by the listener, or null before any has arrived.
     */
    public Location getLastLocation() {
        return mLastLocation;
    }

    /**
     * For EVENT_PERMISSION the bundle must be non-null and carry a "permission" string; any event
     * value not listed here does nothing.
     */
    public void handleEvent(GpsOneEvent event, Bundle bundle) {
        switch (event) {
            case EVENT_PERMISSION:
                String permission = bundle.getString("permission");
                if (permission != null && permission.equals(ACCESS_FINE_LOCATION)) {
                    // The permission is checked again here, since the event may report a denial;
                    // it registers the same listeners that the constructor skipped.
                    if (ContextCompat.checkSelfPermission(mContext, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        if ((android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                && mGnssStatusListener instanceof GnssStatus.Callback) {
                            mLocationManager.registerGnssStatusCallback((GnssStatus.Callback) mGnssStatusListener);
                        } else {
                            if (mGnssStatusListener instanceof GpsStatus.Listener) {
                                mLocationManager.addGpsStatusListener((GpsStatus.Listener) mGnssStatusListener);
                            }
                        }

                        if ((android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                && mNmeaListener instanceof OnNmeaMessageListener) {
                            mLocationManager.addNmeaListener((OnNmeaMessageListener) mNmeaListener);
                        } else if (mNmeaListener instanceof GpsStatus.NmeaListener) {
                            mLocationManager.addNmeaListener((GpsStatus.NmeaListener) mNmeaListener);
                        }
                    }
                }
                break;
        // Automation owns the button while it runs, so stop() will not reset it until
        // EVENT_AUTOMATION_STOPPED clears the flag.
        case EVENT_AUTOMATION_STARTED:
            mIsGnssAutomationStarted = true;
            mGpsOneDisplayGnss.updateStartStopButton(true);
            break;
        case EVENT_AUTOMATION_STOPPED:
            mGpsOneDisplayGnss.updateStartStopButton(false);
            mIsGnssAutomationStarted = false;
            break;
    }
    }

    /**
     * Asks the GPS provider to inject network time, passing an empty bundle; the toast depends
     * only on the command's return value.
     */
    public void injectNtpTime() {
        if (checkPermission() && checkProviderAvailability()) {
            Bundle bundle = new Bundle();
            if (mLocationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_time_injection", bundle)) {
                GpsOneUtils.showToast(mContext, R.string.toast_inject_ntp_time_succeeded);
            } else {
                GpsOneUtils.showToast(mContext, R.string.toast_inject_ntp_time_failed);
            }
        }
    }

    /**
     * Same pattern as injectNtpTime, using the extra-data injection command.
     */
    public void injectXtra() {
        if (checkPermission() && checkProviderAvailability()) {
            Bundle bundle = new Bundle();
            if (mLocationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_xtra_injection", bundle)) {
                GpsOneUtils.showToast(mContext, R.string.toast_inject_xtra_succeeded);
            } else {
                GpsOneUtils.showToast(mContext, R.string.toast_inject_xtra_failed);
            }
        }
    }

    /**
     * Pure forwarders to the display helper for sensor, orientation and view registration.
     */
    public void onCompassChanged(float direction) {
        mGpsOneDisplayGnss.onCompassChanged(direction);
    }

    public void onOrientationChanged(int orientationDegrees) {
        mGpsOneDisplayGnss.onOrientationChanged(orientationDegrees);
    }

    public void registerDisplay(GpsOneDisplayGnss.Client client, boolean optionsMenuVisible) {
        mGpsOneDisplayGnss.register(client, optionsMenuVisible);
    }

    public void registerMap(GpsOneFragmentMap fragmentMap) {
        mGpsOneDisplayGnss.registerMap(fragmentMap);
    }

    /**
     * Begins periodic fixes: it sets the flag, notifies the service and the button, and resets the
     * display before requesting updates. Satellite info is cleared only when the engine is
     * stopped, so a running engine keeps its sky view.
     */
    public void start(long fixInterval, float distance) {
        if (checkPermission() && checkProviderAvailability()) {
            mIsGnssPeriodicFixStarted = true;
            mServiceCallback.onGnssStart();
            mGpsOneDisplayGnss.updateStartStopButton(true);
            mGpsOneDisplayGnss.reset();

            // Shows the starting state only when the engine is not already running; otherwise the
            // status callbacks' state stands.
            if (mGnssEngineState == GnssEngineState.STOPPED) {
                mGpsOneDisplayGnss.resetSvInfo();
                mGpsOneDisplayGnss.updateState(GpsOneDisplayGnss.GNSS_STATE_STARTING);
            }

            startGnss(fixInterval, distance);
        }
    }

    /**
     * fixInterval is the minimum time between updates in milliseconds and distance the minimum
     * movement in metres. Because it is public, it can also re-request updates without changing
     * the flags or the display.
     */
    public void startGnss(long fixInterval, float distance) {
        if (checkPermission() && checkProviderAvailability()) {
            mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    fixInterval,
                    distance,
                    mLocationListener);
        }
    }

    /**
     * Same setup as start(), but it sets the single-shot flag, which the first location or first
     * fix then clears.
     */
    public void startSingleShot() {
        if (checkPermission() && checkProviderAvailability()) {
            mIsGnssSingleShotStarted = true;
            mServiceCallback.onGnssStart();
            mGpsOneDisplayGnss.updateStartStopButton(true);
            mGpsOneDisplayGnss.reset();

            if (mGnssEngineState == GnssEngineState.STOPPED) {
                mGpsOneDisplayGnss.resetSvInfo();
                mGpsOneDisplayGnss.updateState(GpsOneDisplayGnss.GNSS_STATE_STARTING);
            }

            startGnssSingleShot();
        }
    }

    private void startGnssSingleShot() {
        if (checkPermission() && checkProviderAvailability()) {
            // A null Looper makes the update arrive on the calling thread's looper.
            mLocationManager.requestSingleUpdate(
                    LocationManager.GPS_PROVIDER,
                    mLocationListener,
                    null);
        }
    }

    /**
     * Removes location updates, notifies the service and clears both fix flags; if the permission
     * or provider checks fail, it does nothing at all, and the flags stay set.
     */
    public void stop() {
        if (checkPermission() && checkProviderAvailability()) {
            stopGnss();
            if (!mIsGnssAutomationStarted) {
                mGpsOneDisplayGnss.updateStartStopButton(false);
            }
            mServiceCallback.onGnssStop();
            mIsGnssPeriodicFixStarted = false;
            mIsGnssSingleShotStarted = false;
        }
    }

    /**
     * Removing the shared listener cancels both periodic and single-shot requests.
     */
    private void stopGnss() {
        if (checkPermission() && checkProviderAvailability()) {
            mLocationManager.removeUpdates(mLocationListener);
        }
    }

    public void unregisterDisplay() {
        mGpsOneDisplayGnss.unregister();
    }

    public void unregisterMap() {
        mGpsOneDisplayGnss.unregisterMap();
    }

    /**
     * Forwards the selected view index to the display helper without interpreting it.
     */
    public void updateSelectViewMenuItem(int selected) {
        mGpsOneDisplayGnss.updateSelectViewMenuItem(selected);
    }
}
