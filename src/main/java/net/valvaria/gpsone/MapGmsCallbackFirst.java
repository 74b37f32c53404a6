package net.valvaria.gpsone;

import x3.a_2;

/**
 * Holds only the map fragment it was created for.
 */
public final class MapGmsCallbackFirst implements a_2.a_3 {
    public final GpsOneFragmentMapGms fragment;

    public MapGmsCallbackFirst(GpsOneFragmentMapGms gpsOneFragmentMapGms) {
        this.fragment = gpsOneFragmentMapGms;
    }
}
