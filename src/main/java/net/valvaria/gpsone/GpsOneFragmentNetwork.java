/*
 * Shows the network screen: sets its toolbar and a button that starts or stops networking through
 * the bound service. A display client is registered with the service once both the view is created
 * and the service is bound, whichever happens last, and the display is unregistered on destroy.
 */
package net.valvaria.gpsone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

public class GpsOneFragmentNetwork extends GpsOneFragment {
    private void registerDisplayClient() {
        // Both lifecycle callbacks call this, so registration happens when the later of the two
        // conditions is met.
        if (mBound && mViewCreated) {
            GpsOneDisplayNetwork.Client displayClient = new GpsOneDisplayNetwork.Client(this, mFab);
            mService.networkRegisterDisplay(displayClient, mOptionsMenuVisible);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setOptionsMenu(R.id.NetworkToolbar, null);
        setupFab(savedInstanceState, onNetworkStartStop, R.drawable.ic_leak_add_white, ContextCompat.getColor(mActivity, R.color.theme_accent));

        registerDisplayClient();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_network, container, false);
    }

    @Override
    public void onDestroy() {
        // Unregisters only while bound, since mService is used.
        if (mBound) {
            mService.networkUnregisterDisplay();
        }
        super.onDestroy();
    }

    // @brief Actions.

    private final View.OnClickListener onNetworkStartStop = (view) -> {
        // Clicks do nothing until the service is bound.
        if (mBound) {
            mService.networkStartStop();
        }
    };

    // @brief Service stuff.

    public void onServiceConnection(GpsOneService service, boolean bound) {
        super.onServiceConnection(service, bound);
        // Covers the case where the service connects after the view was created.
        registerDisplayClient();
    }
}
