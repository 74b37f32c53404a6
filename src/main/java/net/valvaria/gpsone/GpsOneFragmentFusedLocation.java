/*
 * Fused location page: its FAB toggles fused location updates in the bound service. A display
 * client built from this fragment and the FAB is registered once the service is bound and the view
 * exists. No menu is set, so registration does not wait for one; it is retried from both
 * onActivityCreated and onServiceConnection, and onDestroy unregisters it.
 */
package net.valvaria.gpsone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

public class GpsOneFragmentFusedLocation extends GpsOneFragment {

    //-----------------------------//
    // Fragment's lifecycle method //
    //-----------------------------//

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setOptionsMenu(R.id.FusedLocationToolbar, null);
        setupFab(savedInstanceState, onFusedLocationStartStop, R.drawable.ic_fused_location_white,
                ContextCompat.getColor(mActivity, R.color.theme_accent));
        registerDisplayClient();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_fused_location, container, false);
    }
    @Override
    public void onDestroy() {
        // Only unregisters when bound, since mService is set by the connection callback.
        if (mBound) mService.fusedLocationUnregisterDisplay();
        super.onDestroy();
    }

    //---------------//
    // Local methods //
    //---------------//

    private void registerDisplayClient() {
        if (mBound && mViewCreated) {
            GpsOneDisplayFusedLocation.Client client = new GpsOneDisplayFusedLocation.Client(
                    this, mFab);
            mService.fusedLocationRegisterDisplay(client, mOptionsMenuVisible);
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

    // Start/Stop Fused Location updates
    private final View.OnClickListener onFusedLocationStartStop = view -> {
        // Clicks before the service is bound are ignored.
        if (mBound) mService.fusedLocationStartStop();
    };

}
