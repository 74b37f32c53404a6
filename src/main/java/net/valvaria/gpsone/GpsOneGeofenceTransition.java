/*
 * Rebuilds a geofencing event from the raw extras of each delivered intent on the IntentService
 * worker thread, then rebroadcasts successful transitions inside the app. onHandleIntent reads the
 * error code, the transition type, a list of marshalled geofence byte arrays and the triggering
 * location. It turns each byte array back into a geofence through a Parcel. An error code other
 * than -1 is only logged. Otherwise it collects the triggering request IDs, maps the transition to
 * a word and sends a local broadcast carrying a Bundle under "data".
 */
package net.valvaria.gpsone;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.location.internal.ParcelableGeofence;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

public class GpsOneGeofenceTransition extends IntentService {

    private static final String TAG = "GPS_ONE";
    private static final String LOG_PREFIX = "GeofenceTransition: ";

    // @param name used to name worker thread, important only for debugging.
    public GpsOneGeofenceTransition(String name) {
        super(name);
    }

    // Default constructor, uses the class name as worker thread name.
    public GpsOneGeofenceTransition() {
        // The platform instantiates a declared service through its no-argument constructor, so
        // this one must stay.
        super("GpsOneGeofenceTransition");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        GeofencingEvent event = null;

        if (intent != null) {
            // Unmarshall geofence event data
            int errorCode = intent.getIntExtra("gms_error_code", -1);
            // Both extras default to -1 when absent, and -1 is the value later read as "no error"
            // or "unknown transition".
            int transitionType = intent.getIntExtra("com.google.android.location.intent.extra.transition", -1);
            // Only enter, exit and dwell transitions are kept, anything else is unknown (-1)
            if (transitionType != GpsOneGeofence.GEOFENCE_TRANSITION_ENTER
                    && transitionType != GpsOneGeofence.GEOFENCE_TRANSITION_EXIT
                    && transitionType != GpsOneGeofence.GEOFENCE_TRANSITION_DWELL) {
                // Only the single flags 1, 2 and 4 survive; a combined value such as 3
                // (enter|exit) becomes -1 and is reported as "transition uncertain".
                transitionType = -1;
            }
            ArrayList<byte[]> geofencesAsBytes = (ArrayList<byte[]>) intent.getSerializableExtra("com.google.android.location.intent.extra.geofence_list");
            ArrayList<Geofence> triggeringGeofences = null;
            if (geofencesAsBytes != null) {
                triggeringGeofences = new ArrayList<Geofence>(geofencesAsBytes.size());
                for (byte[] buffer : geofencesAsBytes) {
                    // Each buffer gets its own Parcel: unmarshall loads the bytes,
                    // setDataPosition(0) rewinds so createFromParcel reads from the first byte,
                    // and recycle hands the Parcel back only after the geofence has been read.
                    Parcel parcelData = Parcel.obtain();
                    parcelData.unmarshall(buffer, 0, buffer.length);
                    parcelData.setDataPosition(0);
                    ParcelableGeofence parcelableGeofence = ParcelableGeofence.CREATOR.createFromParcel(parcelData);
                    parcelData.recycle();
                    triggeringGeofences.add(parcelableGeofence);
                }
            }
            Location location = intent.getParcelableExtra("com.google.android.location.intent.extra.triggering_location");

            // An event is built only when geofences arrived or an error code was set.
            if ((triggeringGeofences != null) || (errorCode != -1)) {
                event = new GeofencingEvent(errorCode, transitionType, triggeringGeofences, location);
            }
        }

        if (event.getErrorCode() != -1) {
            int errorCode = event.getErrorCode();
            // Log the error
            Log.e(TAG, LOG_PREFIX + "Received a GeofencingEvent with error code (" + errorCode + ") ");
        } else {
            // Get the transition type.
            int transition = event.getGeofenceTransition();
            // Get the location being monitored (where the transition occurred)
            Location location = event.getTriggeringLocation();
            // Get the Geofences that were triggered. A single event can trigger multiple geofences.
            List<Geofence> triggeringGeofences = event.getTriggeringGeofences();
            ArrayList<String> geofenceIds = new ArrayList<String>();
            // Request IDs are gathered in delivery order, with duplicates kept.
            for (Geofence geofence : triggeringGeofences) {
                geofenceIds.add(geofence.getRequestId());
            }

            Bundle b = new Bundle();
            String transitionStr;
            if (transition == GpsOneGeofence.GEOFENCE_TRANSITION_ENTER) {
                transitionStr = "entering";
            } else if (transition == GpsOneGeofence.GEOFENCE_TRANSITION_EXIT) {
                transitionStr = "exiting";
            } else if (transition == GpsOneGeofence.GEOFENCE_TRANSITION_DWELL) {
                transitionStr = "dwelling";
            } else {
                transitionStr = "transition uncertain";
            }
            b.putString("transition", transitionStr);
            b.putStringArrayList("geofenceIds", geofenceIds);
            b.putParcelable("location", location);

            // Receivers must register for this action with LocalBroadcastManager, since the
            // broadcast never leaves the app process.
            Intent intentGfTransition = new Intent("net.valvaria.gpsone.GEOFENCE_TRANSITION");
            intentGfTransition.putExtra("data", b);

            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentGfTransition);
        }
    }
}
