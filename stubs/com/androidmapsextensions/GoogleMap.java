// Stand-in for android-maps-extensions' GoogleMap over Google Play services' map, which cannot
// run here: it keeps the camera, markers, polylines, UI settings and listeners. Camera moves take
// effect at once; the camera-change listener and the animation callback are called afterwards on
// the main looper, as the real map calls them when the camera stops.
package com.androidmapsextensions;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnCameraChangeListener { void onCameraChange(CameraPosition position); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
    public interface OnMapClickListener { void onMapClick(LatLng point); }
    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);
        void onMarkerDrag(Marker marker);
        void onMarkerDragEnd(Marker marker);
    }
    public interface CancelableCallback {
        void onFinish();
        void onCancel();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    final ArrayList<Marker> markers = new ArrayList<>();
    final ArrayList<Polyline> polylines = new ArrayList<>();
    private boolean trafficEnabled;
    private boolean cameraChangePending;
    OnCameraChangeListener onCameraChangeListener;
    OnMarkerClickListener onMarkerClickListener;
    OnMapClickListener onMapClickListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    /**
     * onCancel is never called here, while the real map calls it when another camera move
     * interrupts an animation.
     */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        camera = update.applyTo(camera, view.getWidth(), view.getHeight());
        view.invalidate();
        cameraChangePending = true;
        handler.post(() -> {
            // moves made one after another end in one change, at the camera they leave
            if (cameraChangePending) {
                cameraChangePending = false;
                if (onCameraChangeListener != null) onCameraChangeListener.onCameraChange(camera);
            }
            if (callback != null) callback.onFinish();
        });
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        view.invalidate();
        return polyline;
    }

    /** A copy, so that callers may remove the markers while going through it. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        view.invalidate();
    }

    void changed() {
        view.invalidate();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * This does nothing here; the real map turns on its my-location layer.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) { onCameraChangeListener = listener; }
    public void setOnMarkerClickListener(OnMarkerClickListener listener) { onMarkerClickListener = listener; }
    public void setOnMapClickListener(OnMapClickListener listener) { onMapClickListener = listener; }
    /**
     * Both listeners are dropped here, so info-window clicks and marker drags never reach the app,
     * unlike on the real map.
     */
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { }
    public void setOnMarkerDragListener(OnMarkerDragListener listener) { }
}
