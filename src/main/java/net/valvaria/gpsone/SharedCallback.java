package net.valvaria.gpsone;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * Has no state, so one shared instance serves every use.
 */
public final class SharedCallback implements Marker.OnMarkerClickListener {
    public static final SharedCallback INSTANCE = new SharedCallback();

    /**
     * Returning true reports the tap as handled, so osmdroid runs no default marker action.
     */
    @Override
    public boolean onMarkerClick(Marker marker, MapView mapView) {
        return true;
    }
}
