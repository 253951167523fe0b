// Stand-in for Google Play services' com.google.android.gms.maps.Projection: converts between
// LatLng and the map view's pixels with the Web Mercator formulas (256 px world at zoom 0) for the
// camera's target and zoom, the target at the view's centre.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;
    private final int width, height;

    public Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0 * 256.0;
    }

    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * 256.0;
    }

    static LatLng fromWorld(double x, double y) {
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / 256.0))));
        return new LatLng(lat, x / 256.0 * 360.0 - 180.0);
    }

    private double scale() {
        return Math.pow(2, camera.zoom);
    }

    /**
     * Tilt and bearing are ignored here, unlike in the real projection; only the target and the
     * zoom place a point.
     */
    public Point toScreenLocation(LatLng location) {
        double s = scale();
        return new Point((int) Math.round((worldX(location.longitude) - worldX(camera.target.longitude)) * s + width / 2.0),
                (int) Math.round((worldY(location.latitude) - worldY(camera.target.latitude)) * s + height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        double s = scale();
        return fromWorld(worldX(camera.target.longitude) + (point.x - width / 2.0) / s,
                worldY(camera.target.latitude) + (point.y - height / 2.0) / s);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng northWest = fromScreenLocation(new Point(0, 0));
        LatLng southEast = fromScreenLocation(new Point(width, height));
        return new VisibleRegion(new LatLngBounds(new LatLng(southEast.latitude, northWest.longitude),
                new LatLng(northWest.latitude, southEast.longitude)));
    }
}
