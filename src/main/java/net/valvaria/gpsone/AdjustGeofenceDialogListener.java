package net.valvaria.gpsone;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

/**
 * Holds only the dialog and the map width it was created with.
 */
public final class AdjustGeofenceDialogListener implements GoogleMap.OnMapClickListener {
    public final GpsOneActivityGeofences.AdjustGeofenceDialog dialog;
    public final float mapWidthInDp;

    public AdjustGeofenceDialogListener(GpsOneActivityGeofences.AdjustGeofenceDialog adjustGeofenceDialog, float mapWidthInDp) {
        this.dialog = adjustGeofenceDialog;
        this.mapWidthInDp = mapWidthInDp;
    }

    // Map click: the dialog moves its marker and circle to the tapped point.
    @Override
    public void onMapClick(LatLng latLng) {
        this.dialog.placeMarkerAndCircle(this.mapWidthInDp, latLng);
    }
}
