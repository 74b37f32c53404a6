// Stand-in for Google Maps' GoogleMap. Nothing is drawn: the map keeps its markers, circles and
// camera, and calls the listeners set on it when the camera moves, the map is tapped or a marker
// is dragged. A renderer's gestures are the perform* methods below, for a test or a caller that
// plays the user.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;                 // the user moved the map
        int REASON_API_ANIMATION = 2;           // a map control the user tapped (the compass)
        int REASON_DEVELOPER_ANIMATION = 3;     // the app moved the camera

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Circle> mCircles = new ArrayList<>();
    private CameraPosition mCamera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 0f);

    private OnCameraMoveStartedListener mCameraMoveStartedListener;
    private OnCameraMoveListener mCameraMoveListener;
    private OnCameraIdleListener mCameraIdleListener;
    private OnMapClickListener mMapClickListener;
    private OnMarkerDragListener mMarkerDragListener;

    GoogleMap() { }

    // The options are read now: changing them later leaves this marker as it is.
    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(mMarkers, options);
        mMarkers.add(marker);
        return marker;
    }

    public final Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(mCircles, options);
        mCircles.add(circle);
        return circle;
    }

    // The animation ends at once: started, one move and idle are called in turn.
    public final void animateCamera(CameraUpdate update) {
        moveCamera(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    public final CameraPosition getCameraPosition() {
        return mCamera;
    }

    public final void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        mCameraMoveStartedListener = listener;
    }

    public final void setOnCameraMoveListener(OnCameraMoveListener listener) {
        mCameraMoveListener = listener;
    }

    public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
        mCameraIdleListener = listener;
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        mMapClickListener = listener;
    }

    public final void setOnMarkerDragListener(OnMarkerDragListener listener) {
        mMarkerDragListener = listener;
    }

    // What a renderer would draw: the markers and circles still on the map, oldest first.
    public final List<Marker> getMarkers() {
        return Collections.unmodifiableList(mMarkers);
    }

    public final List<Circle> getCircles() {
        return Collections.unmodifiableList(mCircles);
    }

    // The user taps the map at a point.
    public final void performMapClick(LatLng point) {
        if (mMapClickListener != null) mMapClickListener.onMapClick(point);
    }

    // The user drags a draggable marker on this map and drops it at a point.
    public final void performMarkerDrag(Marker marker, LatLng point) {
        if (!mMarkers.contains(marker) || !marker.isDraggable()) return;
        if (mMarkerDragListener != null) mMarkerDragListener.onMarkerDragStart(marker);
        marker.setPosition(point);
        if (mMarkerDragListener != null) mMarkerDragListener.onMarkerDrag(marker);
        if (mMarkerDragListener != null) mMarkerDragListener.onMarkerDragEnd(marker);
    }

    // The user pans (and zooms) the map by a gesture.
    public final void performCameraMove(CameraUpdate update) {
        moveCamera(update, OnCameraMoveStartedListener.REASON_GESTURE);
    }

    // A camera move, with the reason that the move-started listener is told.
    final void moveCamera(CameraUpdate update, int reason) {
        if (mCameraMoveStartedListener != null) mCameraMoveStartedListener.onCameraMoveStarted(reason);
        LatLng target = update.target != null ? update.target : mCamera.target;
        mCamera = CameraPosition.fromLatLngZoom(target, update.zoom != null ? update.zoom : mCamera.zoom);
        if (mCameraMoveListener != null) mCameraMoveListener.onCameraMove();
        if (mCameraIdleListener != null) mCameraIdleListener.onCameraIdle();
    }
}
