package net.valvaria.gpsone;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

/**
 * Holds only the dialog and the float it was created with.
 */
public final class AdjustGeofenceDialogListener implements GoogleMap.OnMapClickListener {
    public final GpsOneActivityGeofences.AdjustGeofenceDialog dialog;
    public final float value;

    public AdjustGeofenceDialogListener(GpsOneActivityGeofences.AdjustGeofenceDialog adjustGeofenceDialog, float f) {
        this.dialog = adjustGeofenceDialog;
        this.value = f;
    }

    // Map click: the dialog moves its marker and circle to the tapped point (the float is the
    // map's width in dp).
    @Override // com.google.android.gms.maps.GoogleMap.OnMapClickListener
    public final void onMapClick(LatLng latLng) {
        this.dialog.placeMarkerAndCircle(this.value, latLng);
    }
}
