// Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate((current, w, h) -> position);
    }

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate((c, w, h) -> new CameraPosition(target, c.zoom, c.tilt, c.bearing));
    }

    /** Fits the bounds into the view less the padding on each side, looking north and flat. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate((c, w, h) -> {
            double west = Projection.worldX(bounds.southwest.longitude), east = Projection.worldX(bounds.northeast.longitude);
            double north = Projection.worldY(bounds.northeast.latitude), south = Projection.worldY(bounds.southwest.latitude);
            // A view that has not been laid out still gets a zoom here, while the real update
            // throws IllegalStateException when the map has no size.
            double zoomX = Math.log(Math.max(1, w - 2 * padding) / Math.max(east - west, 1e-9)) / Math.log(2);
            double zoomY = Math.log(Math.max(1, h - 2 * padding) / Math.max(south - north, 1e-9)) / Math.log(2);
            float zoom = (float) Math.max(2, Math.min(21, Math.min(zoomX, zoomY)));
            LatLng center = Projection.fromWorld((west + east) / 2, (north + south) / 2);
            return new CameraPosition(center, zoom, 0, 0);
        });
    }
}
