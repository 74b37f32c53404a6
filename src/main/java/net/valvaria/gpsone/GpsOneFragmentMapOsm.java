/*
 * Draws the map fragment's location, batch of past fixes and geofences on an osmdroid MapView.
 * onCreateView loads osmdroid settings from the default shared preferences and adds a new MapView
 * to the inflated layout. onActivityCreated then builds the marker icons, colours, tile source,
 * compass and rotation overlays and a scroll listener, and replays the current location, batch and
 * geofence list. Each update method removes the overlays it drew last time, adds new ones, then
 * hands the value to the superclass. The update methods change nothing on the map until
 * mMapController is set in onActivityCreated. The flags mCameraMoveByApp and mFirstZoom, shared
 * with the superclass, let the scroll listener tell camera moves made here from drags by the user.
 */
package net.valvaria.gpsone;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import org.osmdroid.api.IMapController;

import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;

import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;

import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;

import org.osmdroid.util.GeoPoint;

import org.osmdroid.views.MapView;

import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayManager;
import org.osmdroid.views.overlay.Polygon;

import org.osmdroid.views.overlay.compass.CompassOverlay;
import org.osmdroid.views.overlay.compass.IOrientationConsumer;
import org.osmdroid.views.overlay.compass.IOrientationProvider;

import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;

import java.util.ArrayList;

// @brief OpenStreetMap interface.

public class GpsOneFragmentMapOsm extends GpsOneFragmentMap {
    /**
     * Set on the location and batch markers; geofence markers keep the default click handling.
     */
    private final Marker.OnMarkerClickListener mFakeMarkerClickListener = ConsumeMarkerClickListener.INSTANCE;

    /**
     * Batch markers now on the map, removed and rebuilt on each non-null updateBatch.
     */
    private ArrayList<Marker> mMarkerBatch;
    /**
     * Whichever of the two location markers was last added to the map, or null before the first
     * fix.
     */
    private Marker mMarkerLocation;
    /**
     * Built once in onActivityCreated; updateLocation only moves it and adds it again.
     */
    private Marker mMarkerLocationWithBearing;
    private Marker mMarkerLocationNoBearing;
    private ArrayList<Marker> mMarkerGeofences;
    /**
     * Accuracy polygon now on the map; it is replaced on every non-null location.
     */
    private Polygon mCircleAccuracy;
    private ArrayList<Polygon> mCircleGeofences;
    private int mCircleFillColorAccuracy;
    private int mCircleStrokeColorAccuracy;
    private float mCircleStrokeWidthAccuracy;
    private int mCircleStrokeColorGeofence;
    private float mCircleStrokeWidthGeofence;
    private MapView mMapView;
    private IMapController mMapController;
    private Drawable mMarkerDrawableLocation;
    private GpsOneOrientationProvider mGpsOneOrientationProvider;

    /**
     * Supplies the CompassOverlay with a heading that combines the map's rotation with the
     * orientation reported by the service.
     */
    public class GpsOneOrientationProvider implements IOrientationProvider {
        private IOrientationConsumer mOrientationConsumer;
        private float mAzimuth;

        private GpsOneOrientationProvider() {}

        private void onMapOrientationChanged(float rotation) {
            // Example: map rotated 30 degrees and service orientation 10 gives -40; with no bound
            // service it gives -30.
            mAzimuth = -rotation - (mBound ? mService.getOrientationD() : 0);
            if (mOrientationConsumer != null) {
                mOrientationConsumer.onOrientationChanged(mAzimuth, this);
            }
        }

        @Override
        public boolean startOrientationProvider(IOrientationConsumer orientationConsumer) {
            // Only stores the consumer; a heading is pushed to it only when
            // onMapOrientationChanged runs.
            mOrientationConsumer = orientationConsumer;
            return true;
        }

        @Override
        public void stopOrientationProvider() {
            mOrientationConsumer = null;
        }

        @Override
        public float getLastKnownOrientation() {
            return mAzimuth;
        }

        @Override
        public void destroy() {
            stopOrientationProvider();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Icon size in pixels, rounded from the dimension resource.
        int markerSize = Math.round(getContext().getResources().getDimension(R.dimen.drawable_size));
        Bitmap bitmap;
        bitmap = GpsOneUtils.getBitmapFromVectorDrawable(getContext(), R.drawable.ic_marker_location, markerSize);
        mMarkerDrawableLocation = new BitmapDrawable(getResources(), bitmap);
        bitmap = GpsOneUtils.getBitmapFromVectorDrawable(getContext(), R.drawable.ic_marker_location_with_bearing, markerSize);
        Drawable markerDrawableLocationWithBearing = new BitmapDrawable(getResources(), bitmap);

        // Markers are bound to mMapView, so onCreateView must already have created it.
        mMarkerLocationNoBearing = new Marker(mMapView);
        mMarkerLocationNoBearing.setOnMarkerClickListener(mFakeMarkerClickListener);
        mMarkerLocationNoBearing.setIcon(mMarkerDrawableLocation);
        mMarkerLocationNoBearing.setFlat(true);
        mMarkerLocationNoBearing.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);

        mMarkerLocationWithBearing = new Marker(mMapView);
        mMarkerLocationWithBearing.setOnMarkerClickListener(mFakeMarkerClickListener);
        mMarkerLocationWithBearing.setIcon(markerDrawableLocationWithBearing);
        mMarkerLocationWithBearing.setFlat(true);
        mMarkerLocationWithBearing.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);

        Activity activity = getActivity();

        mCircleFillColorAccuracy = ContextCompat.getColor(activity, R.color.theme_primary_light);
        // Keeps the RGB of the theme colour and sets alpha to 0x40, about 25% opacity; the stroke
        // below uses 0x80, about 50%.
        mCircleFillColorAccuracy = (mCircleFillColorAccuracy & 0x00FFFFFF) | 0x40000000;
        mCircleStrokeColorAccuracy = ContextCompat.getColor(activity, R.color.theme_primary_dark);
        mCircleStrokeColorAccuracy = (mCircleStrokeColorAccuracy & 0x00FFFFFF) | 0x80000000;
        mCircleStrokeWidthAccuracy = GpsOneUtils.convertDpToPixel(activity, 1f);
        mCircleStrokeColorGeofence = ContextCompat.getColor(activity, R.color.green);
        mCircleStrokeWidthGeofence = GpsOneUtils.convertDpToPixel(activity, 2f);
        mMarkerLocation = null;
        mCircleAccuracy = null;
        mMarkerBatch = new ArrayList<Marker>();
        mMarkerGeofences = new ArrayList<Marker>();
        mCircleGeofences = new ArrayList<Polygon>();

        // The attribution text of the chosen tile source is shown in the MapCredit view of the
        // activity layout.
        ITileSource tileSource = TileSourceFactory.DEFAULT_TILE_SOURCE;
        mMapView.setTileSource(tileSource);
        TextView copyright = activity.findViewById(R.id.MapCredit);
        copyright.setText(tileSource.getCopyrightNotice());
        copyright.setBackgroundResource(R.color.white);

        // Once this is non-null, the update methods start drawing; it is set before the replay
        // below.
        mMapController = mMapView.getController();

        mGpsOneOrientationProvider = new GpsOneOrientationProvider();
        // A tap on the compass turns the map back to north and pushes the new heading to the
        // compass.
        CompassOverlay compassOverlay = new CompassOverlay(activity, mGpsOneOrientationProvider, mMapView) {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
                mapView.setMapOrientation(0);
                mGpsOneOrientationProvider.onMapOrientationChanged(0);
                return true;
            }
        };
        compassOverlay.enableCompass();
        mMapView.getOverlays().add(compassOverlay);

        RotationGestureOverlay rotationGestureOverlay = new RotationGestureOverlay(mMapView) {
            @Override
            public void onRotate(float degrees) {
                super.onRotate(degrees);
                // Reads the map's new rotation after the gesture has applied it, so the compass
                // follows the map.
                mGpsOneOrientationProvider.onMapOrientationChanged(mMapView.getMapOrientation());
            }
        };
        rotationGestureOverlay.setEnabled(true);
        mMapView.setMultiTouchControls(true);
        mMapView.getOverlays().add(rotationGestureOverlay);

        // osmdroid's DelayedMapListener reports an event only after 300 ms pass with no further
        // event, so a drag yields one onScroll.
        MapListener mapListener = new DelayedMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent event) {
                // A move made by the app or by the first zoom does not show the center button; a
                // drag by the user does, once a location exists, which also stops updateLocation
                // from recentering.
                mSkipNextCameraChange = mCameraMoveByApp || mFirstZoom;
                mCameraMoveByApp = false;
                if (!mSkipNextCameraChange && !mCenterButton.isShown() && mLocation != null) {
                    mCenterButton.show();
                    mCenterButton.setOnClickListener(onMapCenter);
                }
                // Both flags are cleared, so only the move that set them is skipped.
                mSkipNextCameraChange = false;
                mFirstZoom = false;

                return false;
            }

            @Override
            public boolean onZoom(ZoomEvent event) {
                return false;
            }
        }, 300);
        mMapView.addMapListener(mapListener);

        // Replays state received before the map was ready; those earlier calls drew nothing
        // because mMapController was still null.
        updateLocation(mLocation);
        updateBatch(mBatch);
        updateGeofenceList(mGeofenceList);

        mMapView.invalidate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Setup OSM manager.
        IConfigurationProvider configuration = Configuration.getInstance();
        Context context = getContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Settings are loaded before the MapView is created so the new view uses them.
        configuration.load(context, pref);

        mMapView = new MapView(getContext());
        ViewGroup layout = view.findViewById(R.id.MapViewContainer);
        layout.addView(mMapView);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Forwards the pause to the tiles overlay and to every other overlay, walking the list in
        // reverse order.
        final OverlayManager overlayManager = mMapView.getOverlayManager();
        final Overlay tilesOverlay = overlayManager.getTilesOverlay();
        if (tilesOverlay != null) {
            tilesOverlay.onPause();
        }
        for (final Overlay overlay : overlayManager.overlaysReversed()) {
            overlay.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        final OverlayManager overlayManager = mMapView.getOverlayManager();
        final Overlay tilesOverlay = overlayManager.getTilesOverlay();
        if (tilesOverlay != null) {
            tilesOverlay.onResume();
        }
        for (final Overlay overlay : overlayManager.overlaysReversed()) {
            overlay.onResume();
        }
    }

    @Override
    public void updateBatch(ArrayList<Location> batch) {
        // With no controller or a null batch the drawn markers stay as they are; only the
        // superclass call runs.
        if (mMapController != null) {
            if (batch != null) {
                for (Marker marker : mMarkerBatch) {
                    marker.remove(mMapView);
                }
                mMarkerBatch.clear();

                int batchSize = batch.size();
                if (batchSize > 0) {
                    // Alpha rises along the batch so later fixes look stronger. Example: 4 fixes
                    // give step 0.1875 and alphas 0.3125, 0.5, 0.6875, 0.875; the last is always
                    // 0.875.
                    float batchAlphaStep = (0.750F) / batchSize;
                    float batchAlpha = 0.125F + batchAlphaStep;

                    for (int i = 0; i < batchSize; ++i) {
                        double latitude = batch.get(i).getLatitude();
                        double longitude = batch.get(i).getLongitude();

                        Marker marker = new Marker(mMapView);
                        marker.setOnMarkerClickListener(mFakeMarkerClickListener);
                        marker.setIcon(mMarkerDrawableLocation);
                        marker.setFlat(true);
                        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                        marker.setAlpha(batchAlpha);
                        marker.setPosition(new GeoPoint(latitude, longitude));
                        mMapView.getOverlays().add(marker);
                        mMarkerBatch.add(marker);
                        batchAlpha += batchAlphaStep;
                    }
                }

                mMapView.invalidate();
            }
        }
        super.updateBatch(batch);
    }

    @Override
    public void updateGeofenceList(ArrayList<GpsOneGeofence> geofenceList) {
        if (mMapController != null) {
            if (geofenceList != null) {
                // Old circles and markers are removed first, so only the new list is shown.
                for (Polygon circle : mCircleGeofences) {
                    mMapView.getOverlays().remove(circle);
                }
                mCircleGeofences.clear();

                for (Marker marker : mMarkerGeofences) {
                    marker.remove(mMapView);
                }
                mMarkerGeofences.clear();

                for (GpsOneGeofence geofence : geofenceList) {
                    GeoPoint latLng = new GeoPoint(geofence.getLatitude(), geofence.getLongitude());

                    Polygon circle = new Polygon();
                    circle.getOutlinePaint().setColor(mCircleStrokeColorGeofence);
                    circle.getOutlinePaint().setStrokeWidth(mCircleStrokeWidthGeofence);
                    // The circle is built from the geofence centre and radius; pointsAsCircle
                    // takes the radius in metres.
                    circle.setPoints(Polygon.pointsAsCircle(latLng, geofence.getRadius()));
                    mMapView.getOverlays().add(circle);
                    mCircleGeofences.add(circle);

                    Marker marker = new Marker(mMapView);
                    // The bottom anchor puts the pin's tip on the geofence centre; its title is
                    // the request id.
                    marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                    marker.setTitle(geofence.getRequestId());
                    marker.setPosition(latLng);
                    mMapView.getOverlays().add(marker);
                    mMarkerGeofences.add(marker);
                }

                mMapView.invalidate();
            }
        }
        super.updateGeofenceList(geofenceList);
    }

    @Override
    public void updateLocation(Location location) {
        if (mMapController != null) {
            if (location != null) {
                GeoPoint locationLatLng = new GeoPoint(location.getLatitude(), location.getLongitude());

                // Boxed values stay null when the fix has no accuracy or bearing.
                Double accuracy = null;
                if (location.hasAccuracy()) {
                    accuracy = (double)location.getAccuracy();
                }
                Float bearing = null;
                if (location.hasBearing()) {
                    bearing = location.getBearing();
                }

                // The previous circle and marker are removed before new ones are added, so one of
                // each stays on the map.
                if (mCircleAccuracy != null) {
                    mMapView.getOverlays().remove(mCircleAccuracy);
                }

                if (mMarkerLocation != null) {
                    mMarkerLocation.remove(mMapView);
                }

                // The circle is added even with no accuracy, but disabled, so it is not drawn
                // while mCircleAccuracy still points at it.
                Polygon circle = new Polygon();
                circle.getFillPaint().setColor(mCircleFillColorAccuracy);
                circle.getOutlinePaint().setColor(mCircleStrokeColorAccuracy);
                circle.getOutlinePaint().setStrokeWidth(mCircleStrokeWidthAccuracy);
                if (accuracy != null) {
                    circle.setPoints(Polygon.pointsAsCircle(locationLatLng, accuracy));
                    circle.setEnabled(true);
                }
                else {
                    circle.setEnabled(false);
                }
                mMapView.getOverlays().add(circle);
                mCircleAccuracy = circle;

                Marker markerLocation;
                // A fix with a bearing uses the rotated bearing icon; the no-bearing icon is never
                // rotated.
                if (bearing != null) {
                    markerLocation = mMarkerLocationWithBearing;
                    markerLocation.setRotation(-bearing);
                }
                else {
                    markerLocation = mMarkerLocationNoBearing;
                }
                markerLocation.setPosition(locationLatLng);
                mMapView.getOverlays().add(markerLocation);
                mMarkerLocation = markerLocation;

                // On the first fix, or while the first zoom is pending, zoom to 18 and center;
                // later fixes only recenter while the center button is hidden. mCameraMoveByApp
                // keeps the scroll listener from showing the button for these moves.
                if (mLocation == null || mFirstZoom) {
                    mCameraMoveByApp = true;
                    mMapController.setZoom(18.0);
                    mMapController.setCenter(locationLatLng);
                }
                else if (!mCenterButton.isShown()) {
                    mCameraMoveByApp = true;
                    mMapController.setCenter(locationLatLng);
                }

                mMapView.invalidate();
            }
        }
        super.updateLocation(location);
    }

    @Override
    public void animateCamera(Location location) {
        if (mMapController != null) {
            if (location != null) {
                // Marks the move as made by the app so the scroll listener does not show the
                // center button; the zoom is left unchanged.
                mCameraMoveByApp = true;
                GeoPoint locationLatLng = new GeoPoint(location.getLatitude(), location.getLongitude());
                mMapController.setCenter(locationLatLng);
            }
        }
    }

    @Override
    public void reset() {
        // Takes every overlay drawn here off the map before the superclass reset; the fields and
        // lists are not cleared.
        if (mMapController != null) {
            if (mMarkerLocation != null) {
                mMarkerLocation.remove(mMapView);
            }
            if (mCircleAccuracy != null) {
                mMapView.getOverlays().remove(mCircleAccuracy);
            }
            for (Marker marker : mMarkerBatch) {
                marker.remove(mMapView);
            }
            for (Marker marker : mMarkerGeofences) {
                marker.remove(mMapView);
            }
            for (Polygon circle : mCircleGeofences) {
                mMapView.getOverlays().remove(circle);
            }
            mMapView.invalidate();
        }
        super.reset();
    }
}
