// Stand-in for the Google Play services geofencing API (LocationServices.GeofencingApi), working
// over android.location.LocationManager. It keeps the fences added through each client and, while
// there are any, listens to the gps and network providers. Each fix is compared with each fence's
// circle: going in reports an enter, going out an exit, and staying in for the fence's loitering
// delay (measured between fix times) a dwell, as far as the fence's transition types ask for them.
// For the first fix after a fence is added, the request's initial trigger says what is reported.
// A transition sends the fence's PendingIntent with the extras that a GeofencingEvent is read from;
// no error is ever sent, so the "gms_error_code" extra stays absent.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.internal.ParcelableGeofence;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class GeofencingApi {

    static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    static final String EXTRA_GEOFENCE_LIST = "com.google.android.location.intent.extra.geofence_list";
    static final String EXTRA_TRIGGERING_LOCATION = "com.google.android.location.intent.extra.triggering_location";

    // The limits of the real service, per app.
    private static final int MAX_GEOFENCES = 100;
    private static final int MAX_PENDING_INTENTS = 5;

    /**
     * Fences are kept per client here, so the 100-fence and 5-intent limits apply per
     * GoogleApiClient, whereas Play services counts them per app.
     */
    private final Map<GoogleApiClient, Monitor> mMonitors = new WeakHashMap<>();

    GeofencingApi() {
    }

    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request,
                                              PendingIntent pendingIntent) {
        // No location permission is checked here; Play services throws a SecurityException when
        // ACCESS_FINE_LOCATION is not granted.
        LocationServices.checkConnected(client);
        return new PendingResult<>(new Status(monitor(client).add(request, pendingIntent)));
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> requestIds) {
        LocationServices.checkConnected(client);
        monitor(client).remove(requestIds);
        return new PendingResult<>(new Status(GeofenceStatusCodes.SUCCESS));
    }

    private Monitor monitor(GoogleApiClient client) {
        Monitor monitor = mMonitors.get(client);
        if (monitor == null) {
            monitor = new Monitor(client.getContext());
            mMonitors.put(client, monitor);
        }
        return monitor;
    }

    private static final class Fence {
        final ParcelableGeofence geofence;
        final PendingIntent pendingIntent;
        final int initialTrigger;
        final long expiresAt;           // elapsedRealtime() ms, or NEVER_EXPIRE
        Boolean inside;                 // null until the first fix
        long enteredAt;                 // fix time in ms
        boolean dwellPending;

        Fence(ParcelableGeofence geofence, PendingIntent pendingIntent, int initialTrigger) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
            this.initialTrigger = initialTrigger;
            long duration = geofence.getExpirationDuration();
            expiresAt = duration < 0 ? Geofence.NEVER_EXPIRE : SystemClock.elapsedRealtime() + duration;
        }
    }

    private static final class Monitor implements LocationListener {
        private final Context mContext;
        private final LocationManager mLocationManager;
        private final Map<String, Fence> mFences = new LinkedHashMap<>();
        private boolean mListening;

        Monitor(Context context) {
            mContext = context;
            mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        private List<String> providers() {
            List<String> providers = new ArrayList<>();
            List<String> present = mLocationManager.getAllProviders();
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (present.contains(provider)) {
                    providers.add(provider);
                }
            }
            return providers;
        }

        int add(GeofencingRequest request, PendingIntent pendingIntent) {
            // Only checks that a gps or network provider exists, not that it is enabled; Play
            // services also reports GEOFENCE_NOT_AVAILABLE when the user has turned location
            // access off.
            if (providers().isEmpty()) {
                return GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE;
            }
            int count = mFences.size();
            for (Geofence geofence : request.getGeofences()) {
                if (!mFences.containsKey(geofence.getRequestId())) {
                    count++;
                }
            }
            if (count > MAX_GEOFENCES) {
                return GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES;
            }
            Set<PendingIntent> pendingIntents = new HashSet<>();
            pendingIntents.add(pendingIntent);
            for (Fence fence : mFences.values()) {
                pendingIntents.add(fence.pendingIntent);
            }
            if (pendingIntents.size() > MAX_PENDING_INTENTS) {
                return GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS;
            }
            // A fence with a known request id replaces the old one.
            for (Geofence geofence : request.getGeofences()) {
                mFences.remove(geofence.getRequestId());
                mFences.put(geofence.getRequestId(),
                        new Fence((ParcelableGeofence) geofence, pendingIntent, request.getInitialTrigger()));
            }
            if (!mListening) {
                for (String provider : providers()) {
                    mLocationManager.requestLocationUpdates(provider, 0, 0f, this, Looper.getMainLooper());
                }
                mListening = true;
            }
            return GeofenceStatusCodes.SUCCESS;
        }

        void remove(List<String> requestIds) {
            for (String requestId : requestIds) {
                mFences.remove(requestId);
            }
            stopIfEmpty();
        }

        private void stopIfEmpty() {
            if (mFences.isEmpty() && mListening) {
                mLocationManager.removeUpdates(this);
                mListening = false;
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            long now = SystemClock.elapsedRealtime();
            // The fix's own time, so that dwelling is measured as the fixes say.
            long fixTime = location.getElapsedRealtimeNanos() != 0
                    ? location.getElapsedRealtimeNanos() / 1000000L : location.getTime();
            // Transitions are grouped per PendingIntent and transition type, one intent each.
            Map<PendingIntent, Map<Integer, ArrayList<ParcelableGeofence>>> triggered = new LinkedHashMap<>();
            Iterator<Fence> it = mFences.values().iterator();
            while (it.hasNext()) {
                Fence fence = it.next();
                if (fence.expiresAt != Geofence.NEVER_EXPIRE && now >= fence.expiresAt) {
                    it.remove();
                    continue;
                }
                ParcelableGeofence geofence = fence.geofence;
                float[] distance = new float[1];
                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                        geofence.getLatitude(), geofence.getLongitude(), distance);
                boolean inside = distance[0] <= geofence.getRadius();
                if (fence.inside == null) {
                    if (inside) {
                        fence.enteredAt = fixTime;
                        fence.dwellPending = (fence.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_DWELL) != 0;
                        if ((fence.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0) {
                            trigger(triggered, fence, Geofence.GEOFENCE_TRANSITION_ENTER);
                        }
                    } else if ((fence.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_EXIT) != 0) {
                        trigger(triggered, fence, Geofence.GEOFENCE_TRANSITION_EXIT);
                    }
                } else if (inside && !fence.inside) {
                    fence.enteredAt = fixTime;
                    fence.dwellPending = true;
                    trigger(triggered, fence, Geofence.GEOFENCE_TRANSITION_ENTER);
                } else if (!inside && fence.inside) {
                    fence.dwellPending = false;
                    trigger(triggered, fence, Geofence.GEOFENCE_TRANSITION_EXIT);
                }
                fence.inside = inside;
                if (inside && fence.dwellPending && fixTime - fence.enteredAt >= geofence.getLoiteringDelay()) {
                    fence.dwellPending = false;
                    trigger(triggered, fence, Geofence.GEOFENCE_TRANSITION_DWELL);
                }
            }
            for (Map.Entry<PendingIntent, Map<Integer, ArrayList<ParcelableGeofence>>> byIntent : triggered.entrySet()) {
                for (Map.Entry<Integer, ArrayList<ParcelableGeofence>> byTransition : byIntent.getValue().entrySet()) {
                    send(byIntent.getKey(), byTransition.getKey(), byTransition.getValue(), location);
                }
            }
            stopIfEmpty();
        }

        private static void trigger(Map<PendingIntent, Map<Integer, ArrayList<ParcelableGeofence>>> triggered,
                                    Fence fence, int transition) {
            if ((fence.geofence.getTransitionTypes() & transition) == 0) {
                return;
            }
            Map<Integer, ArrayList<ParcelableGeofence>> byTransition = triggered.get(fence.pendingIntent);
            if (byTransition == null) {
                byTransition = new LinkedHashMap<>();
                triggered.put(fence.pendingIntent, byTransition);
            }
            ArrayList<ParcelableGeofence> fences = byTransition.get(transition);
            if (fences == null) {
                fences = new ArrayList<>();
                byTransition.put(transition, fences);
            }
            fences.add(fence.geofence);
        }

        private void send(PendingIntent pendingIntent, int transition, List<ParcelableGeofence> geofences,
                          Location location) {
            ArrayList<byte[]> geofencesAsBytes = new ArrayList<>();
            for (ParcelableGeofence geofence : geofences) {
                Parcel parcel = Parcel.obtain();
                geofence.writeToParcel(parcel, 0);
                geofencesAsBytes.add(parcel.marshall());
                parcel.recycle();
            }
            Intent fillIn = new Intent();
            fillIn.putExtra(EXTRA_TRANSITION, transition);
            fillIn.putExtra(EXTRA_GEOFENCE_LIST, geofencesAsBytes);
            fillIn.putExtra(EXTRA_TRIGGERING_LOCATION, new Location(location));
            try {
                pendingIntent.send(mContext, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                // Like the real service, the fences of a cancelled PendingIntent are dropped.
                mFences.values().removeIf(fence -> fence.pendingIntent.equals(pendingIntent));
            }
        }
    }
}
