// Stand-in for android-maps-extensions' Polyline: a line drawn on a GoogleMap.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Polyline {
    private final GoogleMap map;
    private List<LatLng> points;
    final int color;
    final float width;

    Polyline(GoogleMap map, PolylineOptions options) {
        this.map = map;
        this.points = new ArrayList<>(options.getPoints());
        this.color = options.getColor();
        this.width = options.getWidth();
    }

    public List<LatLng> getPoints() { return new ArrayList<>(points); }

    public int getColor() { return color; }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
        map.changed();
    }

    public void remove() {
        map.polylines.remove(this);
        map.changed();
    }
}
