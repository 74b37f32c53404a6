package net.valvaria.gpsone;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * A target of 0 routes to the edit geofence dialog. Any other value goes to the automation
 * start/stop handler. fragment must match that type, or the cast throws.
 */
public final class FragmentClickListener implements View.OnClickListener {
    public final int target;
    public final Object fragment;

    public FragmentClickListener(Fragment fragment, int target) {
        this.target = target;
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        switch (this.target) {
            case 0:
                ((GpsOneActivityGeofences.EditGeofenceDialog) this.fragment).openAdjustDialog(view);
                return;
            default:
                ((GpsOneFragmentAutomation) this.fragment).startStop(view);
                return;
        }
    }
}
