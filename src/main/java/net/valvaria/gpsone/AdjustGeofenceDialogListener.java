package net.valvaria.gpsone;

import x3.a_2;

/**
 * Holds only the dialog and the float it was created with.
 */
public final class AdjustGeofenceDialogListener implements a_2.d_2 {
    public final GpsOneActivityGeofences.AdjustGeofenceDialog dialog;
    public final float value;

    public AdjustGeofenceDialogListener(GpsOneActivityGeofences.AdjustGeofenceDialog adjustGeofenceDialog, float f) {
        this.dialog = adjustGeofenceDialog;
        this.value = f;
    }
}
