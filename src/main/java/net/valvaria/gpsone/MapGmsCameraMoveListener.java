package net.valvaria.gpsone;

import com.google.android.gms.maps.GoogleMap;

/**
 * Holds only the map fragment it was created for.
 */
public final class MapGmsCameraMoveListener implements GoogleMap.OnCameraMoveListener {
    public final GpsOneFragmentMapGms fragment;

    public MapGmsCameraMoveListener(GpsOneFragmentMapGms gpsOneFragmentMapGms) {
        this.fragment = gpsOneFragmentMapGms;
    }

    // Camera moving: the fragment shows its center button if the user moved the camera.
    @Override
    public void onCameraMove() {
        GpsOneFragmentMapGms.showCenterButtonIfNeeded(this.fragment);
    }
}
