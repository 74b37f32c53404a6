package net.valvaria.gpsone;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import androidx.lifecycle.viewmodel.CreationExtras;

/*
GpsOneFragmentMap

 Map Abstract
*/

public abstract class GpsOneFragmentMap extends Fragment {

    // ----------------------------- Member Fields  ----------------------------- //

    public GpsOneService mService = null;                 // Service instance.
    /**
     * Set from outside through onServiceConnection; nothing in this class reads it.
     */
    public boolean mBound = false;                        // Service connection status.
    public FloatingActionButton mCenterButton;            // Button for camera center animation.
    public Location mLocation = null;                     // Current Location.
    public ArrayList<Location> mBatch = null;             // Current Location batch.
    public ArrayList<GpsOneGeofence> mGeofenceList = null;
    /**
     * Set to false only by a subclass once the camera first goes idle. Until then a location
     * update zooms in rather than only panning.
     */
    public boolean mFirstZoom = true;                     // Initial zoom flag.
    public boolean mCameraMoveByApp = false;              // Camera move by app flag.
    public boolean mSkipNextCameraChange = false;        // Skip camera info update flag.


    // ----------------------------- Public Methods  ----------------------------- //

    // Returns empty ViewModel creation extras.
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    // LifeCycle Methods ------------------------------- //

    // Initialization.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        super.onCreateView(inflater, parent,savedInstanceState);

        // Create fragment View.
        View view = inflater.inflate(R.layout.fragment_map, parent, false);

        // Fab for Map Center Button.
        mCenterButton = view.findViewById(R.id.MapCenterButton);
        // With no saved state, or if the button was hidden when state was saved, the button starts
        // unclickable and with no listener. The listener is attached only when the button is shown
        // again.
        if(savedInstanceState == null || !savedInstanceState.getBoolean("centerButtonShown")) {           // Hide at first time.
            mCenterButton.setClickable(false);
            mCenterButton.hide();
        }
        else {
            mCenterButton.show();                                                                            // Restore Center button.
            mCenterButton.setOnClickListener(onMapCenter);
        }

        return view;
    }

    // Second initialization.
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restore state.
        if (savedInstanceState != null) {
            // Keys must match those written in onSaveInstanceState. A missing key gives null for
            // the objects and false for the flags.
            mLocation = savedInstanceState.getParcelable("location");
            mBatch = savedInstanceState.getParcelableArrayList("batch");
            mGeofenceList = savedInstanceState.getParcelableArrayList("geofenceList");
            mFirstZoom = savedInstanceState.getBoolean("firstZoom");
            mCameraMoveByApp = savedInstanceState.getBoolean("cameraMoveByApp");
            mSkipNextCameraChange = savedInstanceState.getBoolean("skipNextCameraChange");
        }
    }

    // Save necessary state before Fragment data destroyed.
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Save center button visibility.
        savedInstanceState.putBoolean("centerButtonShown", mCenterButton.isShown());

        // Save location data.
        savedInstanceState.putParcelable("location", mLocation);
        savedInstanceState.putParcelableArrayList("batch", mBatch);
        savedInstanceState.putParcelableArrayList("geofenceList", mGeofenceList);

        // The camera flags are kept so a recreated fragment keeps its first-zoom and center-button
        // behaviour.
        savedInstanceState.putBoolean("firstZoom", mFirstZoom);
        savedInstanceState.putBoolean("cameraMoveByApp", mCameraMoveByApp);
        savedInstanceState.putBoolean("skipNextCameraChange", mSkipNextCameraChange);

        super.onSaveInstanceState(savedInstanceState);
    }

    // Pass service link to children.
    public void onServiceConnection(GpsOneService service, boolean bound) {
        mService = service;
        mBound = bound;
    }

    // Reset to initial state.
    public void reset() {
        // Only the data is cleared. The camera flags keep their values.
        mLocation = null;
        mBatch = null;
        mGeofenceList = null;
    }

    // Call this when need to be update map displays.
    public void updateLocation(Location location) {
        // Subclasses draw first and call this last, so while they draw, mLocation still holds the
        // previous location.
        mLocation = location;
    }
    public void updateBatch(ArrayList<Location> batch) {
        mBatch = batch;
    }
    public void updateGeofenceList(ArrayList<GpsOneGeofence> geofenceList) {
        mGeofenceList = geofenceList;
    }


    // ----------------------------- Private and Protected Methods  ----------------------------- //

    public abstract void animateCamera(Location location);

    // Map center button clicked.
    public final View.OnClickListener onMapCenter = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // setOnClickListener makes the view clickable again when the button is next shown.
            mCenterButton.setClickable(false);
            mCenterButton.hide();                // Hide center button.

            // mLocation may be null here, and the map implementation then does nothing.
            animateCamera(mLocation);                   // Animate camera to provided point.
        }
    };
}
