package net.valvaria.gpsone;

import x3.a_2;

/**
 * Holds only the map fragment it was created for.
 */
public final class MapGmsCallbackThird implements a_2.c_2 {
    public final GpsOneFragmentMapGms fragment;

    public MapGmsCallbackThird(GpsOneFragmentMapGms gpsOneFragmentMapGms) {
        this.fragment = gpsOneFragmentMapGms;
    }
}
