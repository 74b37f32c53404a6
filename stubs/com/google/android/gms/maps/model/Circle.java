// Stand-in for Google Maps' Circle: a circle on a GoogleMap, made from the options as they were
// when it was added.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> mMapCircles;      // the map's circles, this one among them until removed
    private final double mRadius;

    // Made by the stand-in's GoogleMap.addCircle.
    public Circle(List<Circle> mapCircles, CircleOptions options) {
        mMapCircles = mapCircles;
        mRadius = options.radius;
    }

    public void remove() {
        mMapCircles.remove(this);
    }

    public double getRadius() {
        return mRadius;
    }
}
