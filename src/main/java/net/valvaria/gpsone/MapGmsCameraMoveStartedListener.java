package net.valvaria.gpsone;

import com.google.android.gms.maps.GoogleMap;

/**
 * Holds only the map fragment it was created for.
 */
public final class MapGmsCameraMoveStartedListener implements GoogleMap.OnCameraMoveStartedListener {
    public final GpsOneFragmentMapGms fragment;

    public MapGmsCameraMoveStartedListener(GpsOneFragmentMapGms gpsOneFragmentMapGms) {
        this.fragment = gpsOneFragmentMapGms;
    }

    // Camera move started: the fragment remembers whether the app moved it.
    @Override
    public void onCameraMoveStarted(int reason) {
        GpsOneFragmentMapGms.onCameraChanged(this.fragment, reason);
    }
}
