package net.valvaria.gpsone;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.viewmodel.CreationExtras;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Field;
import java.util.ArrayList;

/*
GpsOneFragmentMapGms

 Google Play Services Map Fragment Derived Implementation
*/

public class GpsOneFragmentMapGms extends GpsOneFragmentMap implements OnMapReadyCallback {

    // ----------------------------- Constant Fields  ----------------------------- //

    private static final String TAG = "GPS_ONE";
    private static final String LOG_PREFIX = "GpsOneFragmentMapGms: ";


    // ----------------------------- Member Fields  ----------------------------- //

    // Map markers and etc.
    private MapView mMapView;                                    // Map Element.
    private GoogleMap mMap;                                      // Map instance.

    /**
     * Each options object is built once and reused for every marker or circle. Position and
     * per-item values are overwritten before each add.
     */
    private MarkerOptions mMarkerOptionsLocation;                // Basic marker.
    private MarkerOptions mMarkerOptionsBatch;                   // Batch marker.
    private MarkerOptions mMarkerOptionsGeofence;                // Geofence marker.
    private MarkerOptions mMarkerOptionsLocationWithBearing;     // Marker with bearing.

    private CircleOptions mCircleOptionsAccuracy;                // Location accuracy circle.
    private CircleOptions mCircleOptionsGeofence;                // Geofence radius circle.

    private Marker mMarkerLocation;                              // Location marker.
    private ArrayList<Marker> mMarkerBatch;                      // Batch markers.
    private ArrayList<Marker> mMarkerGeofences;                  // Geofence markers.

    private Circle mCircleAccuracy;                              // Location accuracy circle.
    private ArrayList<Circle> mCircleGeofences;                  // Geofences radius circle.


    // ----------------------------- Public Methods  ----------------------------- //

    // Returns empty ViewModel creation extras.
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    // LifeCycle Methods ------------------------------- //

    // Initialization.
    // Creates MapView instance.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, parent, savedInstanceState);

        Context context = getContext();

        // Check Play services availability.
        ViewGroup groupMapContainer = view.findViewById(R.id.MapViewContainer);
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int status = availability.isGooglePlayServicesAvailable(context);

        // Without a MapView, mMapView stays null and every map lifecycle call and getMapAsync is
        // skipped, so only the message is shown.
        if(status == ConnectionResult.SUCCESS) {                      // Play services available.

            mMapView = new MapView(context);                          // Prepare map view.
            groupMapContainer.addView(mMapView);                      // Place map.
            // Receives the same bundle that the map view writes into in onSaveInstanceState.
            mMapView.onCreate(savedInstanceState);                 // Create map.
        }
        else {
            TextView text = new TextView(context);
            text.setText(R.string.fragment_map_gms_unavailable);
            groupMapContainer.addView(text);
        }

        return view;
    }

    // Second initialization.
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Prepare basic marker.
        MarkerOptions markerOptionsLocation = new MarkerOptions();
        markerOptionsLocation.flat(true);
        markerOptionsLocation.anchor(0.5f, 0.5f);                    // Anchor horizontal and vertical position.
        markerOptionsLocation.zIndex(1.0f);                    // z-index is above all the markers.
        mMarkerOptionsLocation = markerOptionsLocation;

        // Prepare basic marker with bearing (for reusing).
        MarkerOptions markerOptionsLocationWithBearing = new MarkerOptions();  // Location marker.
        markerOptionsLocationWithBearing.flat(true);
        markerOptionsLocationWithBearing.anchor(0.5f, 0.5f);         // Anchor horizontal and vertical position.
        markerOptionsLocationWithBearing.zIndex(1.0f);         // z-index is above all the markers.
        mMarkerOptionsLocationWithBearing = markerOptionsLocationWithBearing;

        // Prepare batch marker.
        MarkerOptions markerOptionsBatch = new MarkerOptions();
        markerOptionsBatch.flat(true);
        markerOptionsBatch.anchor(0.5f, 0.5f);                // Anchor horizontal and vertical position.
        mMarkerOptionsBatch = markerOptionsBatch;

        // Prepare geofence marker.
        MarkerOptions markerOptionsGeofence = new MarkerOptions();
        mMarkerOptionsGeofence = markerOptionsGeofence;

        Context context = getContext();

        // Prepare circle accuracy.
        int colorLightTransparent = ContextCompat.getColor(context, R.color.theme_primary_light) & 0x00ffffff | 0x40000000;
        int colorDarkAlpha = ContextCompat.getColor(context, R.color.theme_primary_dark) & 0x00ffffff | 0x80000000;

        CircleOptions circleOptionsAccuracy = new CircleOptions();
        circleOptionsAccuracy.fillColor(colorLightTransparent);                                           // Radius circle fill.
        circleOptionsAccuracy.strokeColor(colorDarkAlpha);                                                       // Radius circle stroke.
        circleOptionsAccuracy.strokeWidth(GpsOneUtils.convertDpToPixel(context, 1f));      // Radius circle stroke width.
        mCircleOptionsAccuracy = circleOptionsAccuracy;

        // Prepare circle geofences.
        CircleOptions circleOptionsGeofence = new CircleOptions();
        circleOptionsGeofence.strokeColor(ContextCompat.getColor(context, R.color.green));                 // Radius circle stroke.
        circleOptionsGeofence.strokeWidth(GpsOneUtils.convertDpToPixel(context, 2f));           // Radius circle stroke width.
        mCircleOptionsGeofence = circleOptionsGeofence;

        // Map Instance variables.
        mMarkerLocation = null;                      // Location marker.
        mCircleAccuracy = null;                      // Location accuracy circle.

        // Geofences and location batch.
        mMarkerBatch = new ArrayList<>();
        mMarkerGeofences = new ArrayList<>();
        mCircleGeofences = new ArrayList<>();

        // Show map.
        if(mMapView != null) {
            // onMapReady runs later. Until then mMap is null and the update methods only store
            // their data.
            mMapView.getMapAsync(this);                                       // Prepare map.
        }
    }

    // Map is ready.
    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Initialize map and options.
        mMap = googleMap;

        Context context = getContext();

        // Get map marker size.
        Resources resources = context.getResources();      // Fetch resource manager.
        int dimension = Math.round(resources.getDimension(R.dimen.drawable_size));     // Fetch dimension for map marker.

        // Get basic marker from vector drawable resources.
        Bitmap iconLocation = GpsOneUtils.getBitmapFromVectorDrawable(context, R.drawable.ic_marker_location, dimension);
        // If a drawable can't be turned into a bitmap, these options keep their previous value.
        if(iconLocation != null) {
            mMarkerOptionsLocation.icon(BitmapDescriptorFactory.fromBitmap(iconLocation));
            mMarkerOptionsBatch.icon(BitmapDescriptorFactory.fromBitmap(iconLocation));
        }

        // Get marker with bearing vector drawable resources to apply later.
        Bitmap iconLocationWithBearing = GpsOneUtils.getBitmapFromVectorDrawable(context, R.drawable.ic_marker_location_with_bearing, dimension);
        if(iconLocationWithBearing != null) {
            mMarkerOptionsLocationWithBearing.icon(BitmapDescriptorFactory.fromBitmap(iconLocationWithBearing));
        }

        // Make map compass button work better.
        ImageView compassButton = mMapView.findViewWithTag("GoogleMapCompass");

        // Save existing click listener.
        final View.OnClickListener originalCompassListener = getOnClickListener(compassButton);

        // Change it and fix.
        if (originalCompassListener != null) {
            // A compass tap while the view follows the location is flagged as an app move, so the
            // rotation doesn't reveal the center button. The original listener still runs.
            compassButton.setOnClickListener(view -> {

                if(!mCenterButton.isShown()) {
                    mCameraMoveByApp = true;
                }

                // Call it.
                originalCompassListener.onClick(view);
            });
        }

        // Camera move started: remember whether the move was caused by the app.
        // The three listeners work together. Move start decides whether to skip, moving shows
        // the button unless skipped, and idle clears the skip and first-zoom flags.
        mMap.setOnCameraMoveStartedListener(new MapGmsCameraMoveStartedListener(this));

        // Camera moving: show Center button if the user moved the camera.
        mMap.setOnCameraMoveListener(new MapGmsCameraMoveListener(this));

        // Camera idle: reset camera flags after animation.
        mMap.setOnCameraIdleListener(new MapGmsCameraIdleListener(this));

        // Fit location, batch and geofences.
        updateLocation(mLocation);
        updateBatch(mBatch);
        updateGeofenceList(mGeofenceList);
    }

    // Resume the map view.
    @Override
    public void onResume() {
        super.onResume();
        if(mMapView != null) {
            mMapView.onResume();
        }
    }

    // Forward lifecycle events to the map view.
    @Override
    public void onDestroy() {
        // Map view calls are skipped when no MapView was created.
        if(mMapView != null) {
            mMapView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        if(mMapView != null) {
            mMapView.onLowMemory();
        }
        super.onLowMemory();
    }

    @Override
    public void onPause() {
        if(mMapView != null) {
            mMapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if(mMapView != null) {
            // The map view writes into the same bundle before the base class adds its own keys.
            mMapView.onSaveInstanceState(savedInstanceState);
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    // Reset to initial state, removing markers and circles from the map.
    @Override
    public void reset() {

        // Removes map objects only, and super.reset then clears the stored data. The lists still
        // hold the removed objects until the next update clears them.
        if(mMap != null) {

            if (mMarkerLocation != null) {
                mMarkerLocation.remove();
            }
            if (mCircleAccuracy != null) {
                mCircleAccuracy.remove();
            }
            for (Marker marker : mMarkerBatch) {
                marker.remove();
            }
            for (Marker marker : mMarkerGeofences) {
                marker.remove();
            }
            for (Circle circle : mCircleGeofences) {
                circle.remove();
            }
        }

        super.reset();
    }

    // Draw markers.
    @Override
    public void updateBatch(ArrayList<Location> batch) {

        // A null batch leaves the existing markers untouched, while an empty one removes them all.
        // super stores the batch either way, so onMapReady can draw it later.
        if((mMap != null) && (batch != null)) {

            // Clear batch markers.
            for (Marker marker : mMarkerBatch) {
                marker.remove();
            }
            mMarkerBatch.clear();

            // Paint markers.
            int batchSize = batch.size();

            if (batchSize > 0) {

                // Rises evenly from step+0.125 for the first point to 0.875 for the last. With 4
                // points the step is 0.1875 and the values are 0.3125, 0.5, 0.6875, 0.875.
                float batchAlphaStep = 0.75f / batchSize;
                float batchAlpha = batchAlphaStep + 0.125f;

                for (int i = 0; i < batchSize; i++) {

                    LatLng latLong = new LatLng(batch.get(i).getLatitude(), batch.get(i).getLongitude());

                    mMarkerOptionsBatch.position(latLong);
                    // Both fields take the same value and must be set on every pass because the
                    // options object is shared.
                    mMarkerOptionsBatch.alpha(batchAlpha);
                    mMarkerOptionsBatch.zIndex(batchAlpha);
                    mMarkerBatch.add(mMap.addMarker(mMarkerOptionsBatch));

                    batchAlpha += batchAlphaStep;
                }
            }
        }

        super.updateBatch(batch);
    }

    @Override
    public void updateGeofenceList(ArrayList<GpsOneGeofence> geofenceList) {

        // A null list leaves existing geofences drawn, while an empty list removes them. super
        // stores the list either way.
        if((mMap != null) && (geofenceList != null)) {

            // Clear geofence markers.
            for (Marker marker : mMarkerGeofences) {
                marker.remove();
            }
            mMarkerGeofences.clear();

            // Clear geofence radius circles.
            for (Circle circle : mCircleGeofences) {
                circle.remove();
            }
            mCircleGeofences.clear();

            // Paint geofences.
            for (GpsOneGeofence geofence : geofenceList) {

                LatLng latLong = new LatLng(geofence.getLatitude(), geofence.getLongitude());

                mMarkerOptionsGeofence.position(latLong);
                // Set on every pass because the shared options object would otherwise carry the
                // previous geofence's values.
                mMarkerOptionsGeofence.zIndex(0.0f);
                mMarkerOptionsGeofence.title(geofence.getRequestId());
                mMarkerGeofences.add(mMap.addMarker(mMarkerOptionsGeofence));

                mCircleOptionsGeofence.center(latLong);
                mCircleOptionsGeofence.radius(geofence.getRadius());
                mCircleGeofences.add(mMap.addCircle(mCircleOptionsGeofence));
            }
        }

        super.updateGeofenceList(geofenceList);
    }

    // Draw markers and animate camera.
    @Override
    public void updateLocation(Location location) {

        // With no map or a null location nothing is drawn, but super still stores the location.
        if((mMap != null) && (location != null)) {

            LatLng latLong = new LatLng(location.getLatitude(), location.getLongitude());

            // A missing accuracy or bearing becomes null and selects the fallback below.
            Double accuracy = location.hasAccuracy() ? (double)location.getAccuracy() : null;
            Float bearing = location.hasBearing() ? location.getBearing() : null;

            // Clear marker and circle.
            if (mCircleAccuracy != null) {
                mCircleAccuracy.remove();
            }
            if (mMarkerLocation != null) {
                mMarkerLocation.remove();
            }

            // Paint circle.
            if(accuracy != null) {
                mCircleOptionsAccuracy.radius(accuracy);
            }
            else {
                // With no accuracy a circle is still added, with zero as its value.
                mCircleOptionsAccuracy.radius(0d);
            }
            mCircleOptionsAccuracy.center(latLong);
            mCircleAccuracy = mMap.addCircle(mCircleOptionsAccuracy);

            // Paint marker.
            MarkerOptions markerOptions;
            if (bearing != null) {
                // The bearing options object keeps the last bearing, so it is overwritten each
                // time it is used.
                markerOptions = mMarkerOptionsLocationWithBearing;
                markerOptions.rotation(bearing);
            }
            else {
                markerOptions = mMarkerOptionsLocation;
            }
            markerOptions.position(latLong);
            mMarkerLocation = mMap.addMarker(markerOptions);

            // Animate camera to provided point.
            if((mLocation == null) || mFirstZoom) {

                // Set before the call so the move-start listener treats this move as the app's.
                mCameraMoveByApp = true;
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLong, 18f));      // Animate with zoom.
            }
            else {
                if(!mCenterButton.isShown()) {
                    mCameraMoveByApp = true;
                    mMap.animateCamera(CameraUpdateFactory.newLatLng(latLong));          // Animate only camera.
                }
            }
        }

        super.updateLocation(location);
    }


    // ----------------------------- Private and Protected Methods  ----------------------------- //

    // Retrieves View's click Listener.
    private View.OnClickListener getOnClickListener(View view) {

        // Returns null when the view has no listener info or click listener. It also returns null
        // after any reflection failure, which is logged.
        View.OnClickListener listener = null;
        String errorMessage = LOG_PREFIX + "Reflection: Class Not Found.";
        try {
            // Reads a non-public View field by reflection. Any of the three caught exceptions
            // falls through to logging.
            Field listenerInfoField = Class.forName("android.view.View").getDeclaredField("mListenerInfo");

            Object listenerInfo = null;
            if (listenerInfoField != null) {
                listenerInfoField.setAccessible(true);
                listenerInfo = listenerInfoField.get(view);
            }

            Class<?> listenerInfoClass = Class.forName("android.view.View$ListenerInfo");
            Field clickListenerField = listenerInfoClass.getDeclaredField("mOnClickListener");
            if (clickListenerField != null && listenerInfo != null) {
                listener = (View.OnClickListener) clickListenerField.get(listenerInfo);
            }

            return listener;
        } catch (NoSuchFieldException e) {
            errorMessage = LOG_PREFIX + "Reflection: No Such Field.";
        } catch (IllegalAccessException e) {
            errorMessage = LOG_PREFIX + "Reflection: Illegal Access.";
        } catch (ClassNotFoundException e) {
        }

        // A ClassNotFoundException keeps the initial message.
        Log.e(TAG, errorMessage);

        return listener;
    }

    @Override
    public void animateCamera(Location location) {
        if ((mMap != null) && (location != null)) {
            // Flagged first so the move-start listener doesn't reveal the center button for this
            // move.
            mCameraMoveByApp = true;
            LatLng latLong = new LatLng(location.getLatitude(), location.getLongitude());
            mMap.animateCamera(CameraUpdateFactory.newLatLng(latLong));          // Animate only camera.
        }
    }

    // Reset camera flags.
    static void resetCameraFlags(GpsOneFragmentMapGms mapFragment) {
        // Runs on every idle. Clearing the skip lets the next user gesture show the button.
        mapFragment.mSkipNextCameraChange = false;
        mapFragment.mFirstZoom = false;                     // Next updates will not perform animation with zoom.
    }

    // Show center map button if needed.
    static void showCenterButtonIfNeeded(GpsOneFragmentMapGms mapFragment) {
        // Show center button if need to prevent jumps to current position.
        if(!mapFragment.mSkipNextCameraChange) {
            // Requires a location, since the button's handler centers the camera on mLocation.
            if(!mapFragment.mCenterButton.isShown() && (mapFragment.mLocation != null)) {          // Show if needed and enabled.
                mapFragment.mCenterButton.show();                  // Show center button.
                mapFragment.mCenterButton.setOnClickListener(mapFragment.onMapCenter);
            }
        }
    }

    // Camera move started.
    static void onCameraChanged(GpsOneFragmentMapGms mapFragment, int reason) {

        // An app move or the first zoom marks this move as skipped. The app flag is consumed here,
        // so the next gesture counts as the user's.
        mapFragment.mSkipNextCameraChange = mapFragment.mCameraMoveByApp || mapFragment.mFirstZoom;               // Skip if moved by app.
        mapFragment.mCameraMoveByApp = false;                                                 // Clear moved by app flag.
    }
}
