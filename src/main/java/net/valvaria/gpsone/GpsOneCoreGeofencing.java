/*
 * Keeps the Play services geofences in step with a list of GpsOneGeofence objects and reports each
 * step to a GpsOneDisplayGeofencing instance. The constructor starts a GoogleApiClient connection
 * and registers a local broadcast receiver, whose callbacks update the display's provider status,
 * log, map and location. processGeofences compares the new list with the stored mGeofenceList by
 * request id, asks the API to remove fences that are gone and add new or changed ones, and the
 * async result callbacks report back through GEOFENCE_ADDED and GEOFENCE_REMOVED broadcasts.
 * destroy clears every fence through the same path before disconnecting the client and
 * unregistering the receiver.
 */
package net.valvaria.gpsone;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

class GpsOneCoreGeofencing {
    private static final String TAG = "GPS_ONE";
    private static final String LOG_PREFIX = "CoreGeofencing: ";
    private final Context mContext;
    /**
     * Lets registerBroadcastReceiver and unregisterBroadcastReceiver be called more than once
     * without registering twice or unregistering a receiver that is not registered.
     */
    private boolean mIsBroadcastReceiverRegistered;
    private final IntentFilter mIntentFilter;

    private final GoogleApiClient mGoogleApiClient;
    /**
     * The last list passed to processGeofences, which the next call diffs against; it starts
     * empty, so the first call treats every fence as new.
     */
    private ArrayList<GpsOneGeofence> mGeofenceList;
    private final GoogleApiClient.ConnectionCallbacks mGoogleApiClientConnectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(@Nullable Bundle connectionHint) {
            Log.i(TAG, LOG_PREFIX + "onConnected");
            // A suspended connection keeps the GMS provider. Only a failed connection drops it to
            // NONE.
            mGpsOneDisplayGeofencing.updateProviderStatus(GpsOneDisplayGeofencing.GEOFENCING_PROVIDER_GMS,
                    GpsOneDisplayGeofencing.ServiceState.CONNECTED);
        }

        @Override
        public void onConnectionSuspended(int cause) {
            Log.i(TAG, LOG_PREFIX + "onConnectionSuspended");
            mGpsOneDisplayGeofencing.updateProviderStatus(GpsOneDisplayGeofencing.GEOFENCING_PROVIDER_GMS,
                    GpsOneDisplayGeofencing.ServiceState.SUSPENDED);
        }
    };
    private final GoogleApiClient.OnConnectionFailedListener mGoogleApiClientOnConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(@NonNull ConnectionResult result) {
            // Reports NONE as the provider, unlike suspension, so the display no longer shows GMS
            // after a failed connect.
            Log.i(TAG, LOG_PREFIX + "onConnectionFailed with result code: " + result);
            mGpsOneDisplayGeofencing.updateProviderStatus(GpsOneDisplayGeofencing.GEOFENCING_PROVIDER_NONE,
                    GpsOneDisplayGeofencing.ServiceState.DISCONNECTED);
        }
    };
    /**
     * The owning Service itself, cast in the constructor; it is told about every list that
     * processGeofences applies.
     */
    private final IEventListener mServiceCallback;

    private final GpsOneDisplayGeofencing mGpsOneDisplayGeofencing;

    private static final String GEOFENCE_ADDED = "net.valvaria.gpsone.GEOFENCE_ADDED";
    private static final String GEOFENCE_REMOVED = "net.valvaria.gpsone.GEOFENCE_REMOVED";
    public static final String GEOFENCE_TRANSITION = "net.valvaria.gpsone.GEOFENCE_TRANSITION";

    /**
     * Runs on local broadcasts only, so the intents come from inside this process; the payload is
     * read from a Bundle stored under the "data" extra.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            @Nullable String action = intent.getAction();
            if (action == null) {
                return;
            }
            Bundle arg = intent.getBundleExtra("data");
            switch (action) {
                case GEOFENCE_ADDED:
                case GEOFENCE_REMOVED:
                    // Add and remove results are logged the same way; the map is drawn from
                    // mGeofenceList as it stands when the broadcast arrives.
                    mGpsOneDisplayGeofencing.updateLog(arg.getLong("time"), arg.getString("log"));
                    mGpsOneDisplayGeofencing.updateMap(mGeofenceList);
                    break;
                case GEOFENCE_TRANSITION:
                    final String transition = arg.getString("transition");
                    ArrayList<String> geofencesIds = arg.getStringArrayList("geofenceIds");
                    Location location = arg.getParcelable("location");
                    // One log line per triggered fence id, each with the transition name and the
                    // reported location.
                    for (String id : geofencesIds) {
                        mGpsOneDisplayGeofencing.updateLog(
                                Calendar.getInstance().getTimeInMillis(),
                                transition + " fence " + id + " " + location + "\n");
                    }
                    mGpsOneDisplayGeofencing.updateLocation(location);
                    // A failure to play the notification sound is only logged, so the transition
                    // has already been logged and shown by this point either way.
                    try {
                        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        Ringtone r = RingtoneManager.getRingtone(context, notification);
                        r.play();
                    } catch (Exception e) {
                        Log.e(TAG, LOG_PREFIX + "Sound playing exception: " + e.getMessage());
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    public GpsOneCoreGeofencing(Service ctx, GpsOnePreferences prefs) {
        mContext = ctx;

        // The constructor requires a Service that also implements IEventListener; a failed cast is
        // rethrown with a message naming the context.
        try {
            mServiceCallback = (IEventListener) ctx;
        } catch (ClassCastException e) {
            throw new ClassCastException(ctx + " must implement OnEventListener");
        }

        // The display is created before connect() because the connection callbacks call it as soon
        // as the client reports a state.
        mGpsOneDisplayGeofencing = new GpsOneDisplayGeofencing(mContext);
        mGpsOneDisplayGeofencing.updateProviderStatus(GpsOneDisplayGeofencing.GEOFENCING_PROVIDER_NONE,
                GpsOneDisplayGeofencing.ServiceState.CONNECTING);
        GoogleApiClient.Builder apiClientBuilder = new GoogleApiClient.Builder(mContext,
                mGoogleApiClientConnectionCallbacks, mGoogleApiClientOnConnectionFailedListener);
        apiClientBuilder.addApi(LocationServices.API);
        mGoogleApiClient = apiClientBuilder.build();
        mGoogleApiClient.connect();
        mGeofenceList = new ArrayList<>();
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(GEOFENCE_ADDED);
        mIntentFilter.addAction(GEOFENCE_REMOVED);
        mIntentFilter.addAction(GEOFENCE_TRANSITION);
        mIsBroadcastReceiverRegistered = false;
        // The receiver is registered in the constructor, so add, remove and transition broadcasts
        // are handled from the start until destroy.
        registerBroadcastReceiver();
    }

    /**
     * Request code 0 with the same explicit intent returns the same PendingIntent on every call.
     * FLAG_UPDATE_CURRENT keeps it a single instance. The provider fills the transition extras in
     * when it sends it, so it must be mutable; FLAG_MUTABLE only exists from API 31, hence the
     * version check.
     */
    private PendingIntent getTransitionPendingIntent() {
        Intent intent = new Intent(mContext, GpsOneGeofenceTransition.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        }
        return PendingIntent.getService(mContext, 0, intent, flags);
    }

    /**
     * Uses the app's LocalBroadcastManager, the same one the result callbacks in processGeofences
     * send through.
     */
    private void registerBroadcastReceiver() {
        if (!mIsBroadcastReceiverRegistered) {
            LocalBroadcastManager.getInstance(mContext).registerReceiver(mBroadcastReceiver,
                    mIntentFilter);
            mIsBroadcastReceiverRegistered = true;
        }
    }

    private void unregisterBroadcastReceiver() {
        if (mIsBroadcastReceiverRegistered) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBroadcastReceiver);
            mIsBroadcastReceiverRegistered = false;
        }
    }

    /**
     * Matching is by request id only. Example: stored {A, B} and new {B', C} where B' has B's id
     * but is not equal to B; A is removed, B' and C are added, and B' replaces B because the API
     * replaces a fence added with an existing request id.
     */
    public void processGeofences(ArrayList<GpsOneGeofence> newGeofenceList) {
        List<String> fencesToRemove = new ArrayList<>();
        for (GpsOneGeofence g : mGeofenceList) {
            boolean notPresent = true;
            for (GpsOneGeofence fence : newGeofenceList) {
                if (fence.getRequestId().equals(g.getRequestId())) {
                    notPresent = false;
                    break;
                }
            }

            if (notPresent) {
                mGpsOneDisplayGeofencing.updateLog(
                        Calendar.getInstance().getTimeInMillis(),
                        "removing fence " + g.getRequestId() + "\n"
                );
                fencesToRemove.add(g.getRequestId());
            }
        }
        // Nothing is sent to the API when no fence disappeared, so an unchanged list makes no
        // remove call.
        if (!fencesToRemove.isEmpty()) {
            try {
                // The removal is asynchronous; the result arrives later in the callback, after
                // this method has already replaced mGeofenceList.
                PendingResult<Status> result = LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, fencesToRemove);
                // The outcome is sent as a GEOFENCE_REMOVED broadcast rather than written to the
                // display here, so the receiver logs it and redraws the map.
                result.setResultCallback(status -> {
                    String log;
                    if (status.getStatusCode() == GeofenceStatusCodes.SUCCESS) {
                        log = "removed fence " + status + "\n";
                    } else {
                        log = "failed to remove fence " + status + " , error("
                                + GeofenceStatusCodes.getStatusCodeString(status.getStatusCode()) + ")\n";
                    }
                    Bundle arg = new Bundle();
                    arg.putLong("time", Calendar.getInstance().getTimeInMillis());
                    arg.putString("log", log);
                    Intent intent = new Intent(
                            GEOFENCE_REMOVED);
                    intent.putExtra("data", arg);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                });
            } catch (IllegalArgumentException e) {
                Log.e(TAG, LOG_PREFIX + "Exception on geofence(s) remove: " + e.getMessage());
                Log.e(TAG, LOG_PREFIX + "It migth be because the GPS HAL does not support Geofencing.");
            }
        }

        ArrayList<GpsOneGeofence> fencesToAdd = new ArrayList<>();
        for (GpsOneGeofence ngf : newGeofenceList) {
            boolean found = false;
            boolean modified = false;
            for (GpsOneGeofence g : mGeofenceList) {
                if (ngf.getRequestId().equals(g.getRequestId())) {
                    found = true;
                    // Uses GpsOneGeofence.equals, so any field that equals compares decides
                    // whether an existing fence counts as modified.
                    if (!ngf.equals(g)) {
                        modified = true;
                    }
                    break;
                }
            }
            String msg = null;
            if (modified) {
                msg = "modifying fence ";
            } else if (!found) {
                msg = "adding fence ";
            }
            // Fences that are found and equal give no message and are not re-added.
            if (msg != null) {
                mGpsOneDisplayGeofencing.updateLog(
                        Calendar.getInstance().getTimeInMillis(),
                        msg + ngf.getRequestId() + "\n"
                );
                fencesToAdd.add(ngf);
            }
        }
        if (!fencesToAdd.isEmpty()) {
            ArrayList<Geofence> geofenceList = new ArrayList<>();
            for (GpsOneGeofence g : fencesToAdd) {
                // Copies each GpsOneGeofence's region, transition types, expiry, loitering delay,
                // responsiveness and id into a Play services Geofence.
                geofenceList.add(new Geofence.Builder()
                        .setCircularRegion(g.getLatitude(), g.getLongitude(), g.getRadius())
                        .setTransitionTypes(g.getTransitionTypes())
                        .setExpirationDuration(g.getExpirationDuration())
                        .setLoiteringDelay(g.getLoiteringDelayMs())
                        .setNotificationResponsiveness(g.getNotificationResponsivenessMs())
                        .setRequestId(g.getRequestId())
                        .build());
            }

            PendingIntent geofencePendingIntent = getTransitionPendingIntent();
            // Without fine location permission the method returns here, so the status update, the
            // new mGeofenceList and the service callback below are skipped and the stored list
            // stays the old one.
            if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // With ENTER and DWELL as initial triggers, fences that already contain the device
            // raise those transitions right after they are added.
            GeofencingRequest geofencingRequest = new GeofencingRequest.Builder()
                    .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_DWELL)
                    .addGeofences(geofenceList)
                    .build();
            // All fences to add or change go in one request, so the result callback runs once and
            // reports one status for the whole batch.
            PendingResult<Status> result = LocationServices.GeofencingApi.addGeofences(
                    mGoogleApiClient, geofencingRequest, geofencePendingIntent);
            result.setResultCallback(status -> {
                String log;
                if (status.getStatusCode() == GeofenceStatusCodes.SUCCESS) {
                    log = "added fence " + status + "\n";
                } else {
                    log = "failed to add fence " + status + " , error("
                            + GeofenceStatusCodes.getStatusCodeString(status.getStatusCode()) + ")\n";
                }
                Bundle arg = new Bundle();
                arg.putLong("time", Calendar.getInstance().getTimeInMillis());
                arg.putString("log", log);
                // Same Bundle layout as the remove result: "time" and "log" under the "data"
                // extra.
                Intent intent = new Intent(GEOFENCE_ADDED);
                intent.putExtra("data", arg);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            });
        }

        // Status is MONITORING while at least one fence is configured, together with the fence count.
        mGpsOneDisplayGeofencing.updateStatus(!newGeofenceList.isEmpty() ? GpsOneDisplayGeofencing.GEOFENCING_STATE_MONITORING : GpsOneDisplayGeofencing.GEOFENCING_STATE_STOPPED, newGeofenceList.size());
        // Stores the caller's list object itself, which the next call and the receiver's map
        // update read.
        mGeofenceList = newGeofenceList;
        mServiceCallback.onGeofencingUpdate(mGeofenceList);
    }

    public void handleEvent(final GpsOneEvent what, final Bundle arg) {
    }

    /**
     * These display and map calls only forward to the display object, which keeps the registered
     * client and map.
     */
    public void registerDisplay(GpsOneDisplayGeofencing.Client client, boolean optionsMenuVisible) {
        mGpsOneDisplayGeofencing.register(client, optionsMenuVisible);
    }

    public void registerMap(GpsOneFragmentMap map) {
        mGpsOneDisplayGeofencing.registerMap(map);
    }

    public void unregisterDisplay() {
        mGpsOneDisplayGeofencing.unregister();
    }

    public void unregisterMap() {
        mGpsOneDisplayGeofencing.unregisterMap();
    }

    /**
     * Fine location is checked first; background location is also required only on API 29 and
     * above, and each missing permission shows its own toast before returning false.
     */
    public boolean checkPermission() {
        if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            GpsOneUtils.showToast(mContext, R.string.toast_missing_permission_location);
            return false;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                GpsOneUtils.showToast(mContext, R.string.toast_missing_permission_location_background);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true only when the client is connected; while it is still connecting or has
     * disconnected, a long toast tells which, and the method returns false.
     */
    public boolean checkServiceConnection() {
        if (!mGoogleApiClient.isConnected()) {
            if (mGoogleApiClient.isConnecting()) {
                GpsOneUtils.showLongToast(mContext, R.string.toast_gms_connecting);
            } else {
                GpsOneUtils.showLongToast(mContext, R.string.toast_gms_disconnected);
            }
            return false;
        }
        return true;
    }

    public void destroy() {
        mGpsOneDisplayGeofencing.destroy();
        // Passing an empty list removes every stored fence, sets the status to STOPPED with a
        // count of zero and notifies the service callback.
        if (!mGeofenceList.isEmpty()) {
            processGeofences(new ArrayList<>());
        }
        // The client is disconnected after the removal request has been sent, and the callbacks
        // are unregistered so no later connection event reaches the display.
        mGoogleApiClient.disconnect();
        mGoogleApiClient.unregisterConnectionCallbacks(mGoogleApiClientConnectionCallbacks);
        mGoogleApiClient.unregisterConnectionFailedListener(mGoogleApiClientOnConnectionFailedListener);
        unregisterBroadcastReceiver();
    }

    /**
     * Implemented by the Service passed to the constructor; it receives the fence list after each
     * processGeofences call that reaches the end.
     */
    public interface IEventListener {
        void onGeofencingUpdate(ArrayList<GpsOneGeofence> geofenceList);
    }
}
