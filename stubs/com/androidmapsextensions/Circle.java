// Stand-in for android-maps-extensions' Circle (MapHelper.animateMarker resizes one; the app draws
// none).
package com.androidmapsextensions;

import com.google.android.gms.maps.model.LatLng;

public class Circle {
    private LatLng center;
    private double radius;

    public void setCenter(LatLng center) { this.center = center; }
    public double getRadius() { return radius; }
    public void setRadius(double radius) { this.radius = radius; }
}
