package net.valvaria.gpsone;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * A target of 0 routes to the edit geofence dialog. Any other value goes to the automation
 * start/stop handler. kind must match that type, or the cast throws.
 */
public final class FragmentClickListener implements View.OnClickListener {
    public final int target;
    public final Object kind;

    public FragmentClickListener(Fragment fragment, int target) {
        this.target = target;
        this.kind = fragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.target) {
            case 0:
                ((GpsOneActivityGeofences.EditGeofenceDialog) this.kind).openAdjustDialog(view);
                return;
            default:
                ((GpsOneFragmentAutomation) this.kind).startStop(view);
                return;
        }
    }
}
