package net.valvaria.gpsone;

import x3.a_2;

/**
 * Holds only the map fragment it was created for.
 */
public final class MapGmsCallbackSecond implements a_2.b_2 {
    public final GpsOneFragmentMapGms fragment;

    public MapGmsCallbackSecond(GpsOneFragmentMapGms gpsOneFragmentMapGms) {
        this.fragment = gpsOneFragmentMapGms;
    }
}
