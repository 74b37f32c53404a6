package net.valvaria.gpsone;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * Has no state, so one shared instance serves every use.
 */
public final class ConsumeMarkerClickListener implements Marker.OnMarkerClickListener {
    public static final ConsumeMarkerClickListener INSTANCE = new ConsumeMarkerClickListener();

    /**
     * Returning true reports the tap as handled, so osmdroid runs no default marker action.
     */
    @Override
    public boolean onMarkerClick(Marker marker, MapView mapView) {
        return true;
    }
}
