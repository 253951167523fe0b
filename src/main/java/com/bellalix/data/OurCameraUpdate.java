/*
 * Holds a camera demand whose bearing, tilt, zoom and target may each be null, meaning unknown.
 * MapHelper.animateMap fills null fields from the map's last demand or its current camera, stores
 * the result, then calls toCameraPosition, which supplies fixed defaults for anything still null.
 */
package com.bellalix.data;

import android.location.Location;

import com.bellalix.eds.MapPage;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class OurCameraUpdate {

    private Float bearing, tilt, zoom;
    private LatLng target; // can be null (meaning: unknown parameter)

    public OurCameraUpdate()
    {
        bearing = null;
        tilt = null;
        zoom = null;
        target = null;
    }

    public OurCameraUpdate(LatLng target, Float zoom, Float tilt, Float bearing) // use: for both empty and full initialization
    {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    public CameraPosition toCameraPosition()
    {
        // Nulls become bearing 0, zoom 12.794, tilt 0 and target MapPage.BRATISLAVA, so an
        // all-null demand still builds.
        return new CameraPosition.Builder()
                .bearing((bearing!=null) ? bearing : 0)
                .zoom((zoom!=null) ? zoom : 12.794f)
                .tilt((tilt!=null) ? tilt : 0)
                .target((target!=null) ? target : MapPage.BRATISLAVA)
                .build();
    }


    /**
     * Setters return this so calls chain, as in new OurCameraUpdate().setZoom(15f).setTilt(0f);
     * passing null marks a field unknown again.
     */
    public OurCameraUpdate setBearing(Float bearing) {
        this.bearing = bearing;
        return this;
    }

    public OurCameraUpdate setTilt(Float tilt) {
        this.tilt = tilt;
        return this;
    }

    public OurCameraUpdate setZoom(Float zoom) {
        this.zoom = zoom;
        return this;
    }

    public OurCameraUpdate setTarget(LatLng target) {
        this.target = target;
        return this;
    }

    /**
     * Copies only latitude and longitude; a null Location throws NullPointerException.
     */
    public OurCameraUpdate setTarget(Location target) {
        this.target = new LatLng(target.getLatitude(), target.getLongitude());
        return this;
    }

    public Float getBearing() {
        return bearing;
    }

    public Float getTilt() {
        return tilt;
    }

    public Float getZoom() {
        return zoom;
    }

    public LatLng getTarget() {
        return target;
    }
}
