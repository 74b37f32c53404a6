/*
 * Geofencing page: its FAB opens the geofence list activity with the service's current geofences,
 * and the edited list that activity returns is passed back to the service. Like the other pages,
 * it registers a display client once the service is bound and the view exists. Registration is
 * retried from onActivityCreated and onServiceConnection, and onDestroy unregisters the client.
 */
package net.valvaria.gpsone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class GpsOneFragmentGeofencing extends GpsOneFragment {

    private static final String TAG = "GPS_ONE";
    private static final String LOG_PREFIX = "FragmentGeofencing: ";
    /**
     * The only request code this fragment starts an activity with; any other code is logged as
     * unhandled.
     */
    private static final int ACTIVITY_REQUEST_ID_GEOFENCES = 0;


    //-----------------------------//
    // Fragment's lifecycle method //
    //-----------------------------//

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setOptionsMenu(R.id.GeofencingToolbar, null);
        setupFab(savedInstanceState, onGeofencingList, R.drawable.ic_geofence_white, ContextCompat.getColor(mActivity, R.color.theme_accent));
        registerDisplayClient();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch(requestCode) {
            case ACTIVITY_REQUEST_ID_GEOFENCES:
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    // Call service !!!
                    Log.i(TAG, LOG_PREFIX + "Geofences activity succeeded");
                    // The list is read from the same extra key the launching intent used.
                    ArrayList<GpsOneGeofence> geofenceList = intent.getParcelableArrayListExtra(GpsOneActivityGeofences.GEOFENCES_EXTRA);
                    // Results that arrive while unbound are dropped.
                    if (mBound) mService.geofencingProcess(geofenceList);
                } else {
                    Log.i(TAG, LOG_PREFIX + "Geofences activity failed (" + resultCode + ")");
                }
                break;
            default:
                Log.w(TAG, LOG_PREFIX + "Activity result for request code: " + requestCode + " NOT HANDLED !!!");
                break;
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_geofencing, container, false);
    }
    @Override
    public void onDestroy() {
        // Skipped when unbound, as mService may still be null.
        if (mBound) mService.geofencingUnregisterDisplay();
        super.onDestroy();
    }

    //---------------//
    // Local methods //
    //---------------//

    private void registerDisplayClient() {
        // No menu is set for this page, so registration does not depend on mOptionsMenu.
        if (mBound && mViewCreated) {
            GpsOneDisplayGeofencing.Client client = new GpsOneDisplayGeofencing.Client(
                    this, mFab);
            mService.geofencingRegisterDisplay(client, mOptionsMenuVisible);
        }
    }
    @Override
    public void onServiceConnection(GpsOneService service, boolean bound) {
        super.onServiceConnection(service, bound);
        registerDisplayClient();
    }

    //-----------//
    // Listeners //
    //-----------//

    private final View.OnClickListener onGeofencingList = view -> {
        // The checks short-circuit, so the service's permission and connection checks only run
        // when bound, and the activity only starts when both pass.
        if (mBound && mService.geofencingCheckPermission() && mService.geofencingCheckServiceConnection()) {
            Intent intent = new Intent(mActivity, GpsOneActivityGeofences.class);
            intent.putParcelableArrayListExtra(GpsOneActivityGeofences.GEOFENCES_EXTRA, mService.getGeofenceList());
            // The result comes back to onActivityResult under ACTIVITY_REQUEST_ID_GEOFENCES.
            startActivityForResult(intent, ACTIVITY_REQUEST_ID_GEOFENCES);
        }
    };
}
