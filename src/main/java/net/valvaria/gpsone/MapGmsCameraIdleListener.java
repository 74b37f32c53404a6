/*
 * Forwards the map's camera-idle callback to a static reset of camera flags on the fragment this
 * listener was built with.
 */
package net.valvaria.gpsone;

import com.google.android.gms.maps.GoogleMap;

public final class MapGmsCameraIdleListener implements GoogleMap.OnCameraIdleListener {
    public final GpsOneFragmentMapGms fragment;

    public MapGmsCameraIdleListener(GpsOneFragmentMapGms gpsOneFragmentMapGms) {
        this.fragment = gpsOneFragmentMapGms;
    }

    // Camera idle: the fragment resets its camera flags.
    @Override
    public void onCameraIdle() {
        GpsOneFragmentMapGms.resetCameraFlags(this.fragment);
    }
}
