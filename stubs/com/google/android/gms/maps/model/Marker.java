// Stand-in for Google Maps' Marker: a marker on a GoogleMap, made from the options as they were
// when it was added.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> mMapMarkers;      // the map's markers, this one among them until removed
    private LatLng mPosition;
    private final boolean mDraggable;

    // Made by the stand-in's GoogleMap.addMarker.
    public Marker(List<Marker> mapMarkers, MarkerOptions options) {
        mMapMarkers = mapMarkers;
        mPosition = options.position;
        mDraggable = options.draggable;
    }

    public void remove() {
        mMapMarkers.remove(this);
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng latLng) {
        mPosition = latLng;
    }

    public boolean isDraggable() {
        return mDraggable;
    }
}
