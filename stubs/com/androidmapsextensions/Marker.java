// Stand-in for android-maps-extensions' Marker: a point with a title and an icon on a GoogleMap.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

public class Marker {
    private final GoogleMap map;
    private LatLng position;
    private final String title;
    final BitmapDescriptor icon;
    private boolean visible = true;

    Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon;
    }

    public LatLng getPosition() { return position; }

    public void setPosition(LatLng position) {
        this.position = position;
        map.changed();
    }

    public String getTitle() { return title; }

    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) {
        this.visible = visible;
        map.changed();
    }

    public void remove() {
        map.markers.remove(this);
        map.changed();
    }
}
