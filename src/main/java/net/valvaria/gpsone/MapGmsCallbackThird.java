package net.valvaria.gpsone;

import com.google.android.gms.maps.GoogleMap;

/**
 * Holds only the map fragment it was created for.
 */
public final class MapGmsCallbackThird implements GoogleMap.OnCameraIdleListener {
    public final GpsOneFragmentMapGms fragment;

    public MapGmsCallbackThird(GpsOneFragmentMapGms gpsOneFragmentMapGms) {
        this.fragment = gpsOneFragmentMapGms;
    }

    // Camera idle: the fragment resets its camera flags.
    @Override // com.google.android.gms.maps.GoogleMap.OnCameraIdleListener
    public final void onCameraIdle() {
        GpsOneFragmentMapGms.resetCameraFlags(this.fragment);
    }
}
