// Stand-in for android-maps-extensions' SupportMapFragment over Google Play services' map, which
// these machines lack: a support Fragment whose plain view draws the markers and polylines of its
// GoogleMap on a blank background and takes a user's touches as the map does (a tap on a marker
// goes to the marker-click listener, elsewhere to the map-click listener, a drag moves the camera).
// getExtendedMapAsync hands the map to its callbacks on the main looper once the view exists.
package com.androidmapsextensions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private MapView mapView;
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new MapView(inflater.getContext());
        return mapView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : waiting) deliver(callback);
        waiting.clear();
    }

    public void getExtendedMapAsync(OnMapReadyCallback callback) {
        if (getView() != null) deliver(callback);
        else waiting.add(callback);
    }

    private void deliver(final OnMapReadyCallback callback) {
        final GoogleMap map = mapView.map;
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    static class MapView extends View {
        final GoogleMap map = new GoogleMap(this);
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float downX, downY, lastX, lastY;
        private boolean dragging;

        MapView(Context context) {
            super(context);
            setBackgroundColor(Color.rgb(236, 232, 220));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Projection projection = map.getProjection();
            paint.setStyle(Paint.Style.STROKE);
            for (Polyline line : map.polylines) {
                paint.setColor(line.color);
                paint.setStrokeWidth(line.width);
                Point previous = null;
                for (LatLng point : line.getPoints()) {
                    Point p = projection.toScreenLocation(point);
                    if (previous != null) canvas.drawLine(previous.x, previous.y, p.x, p.y, paint);
                    previous = p;
                }
            }
            for (Marker marker : map.markers) {
                if (!marker.isVisible() || marker.icon == null) continue;
                Bitmap icon = marker.icon.bitmap != null ? marker.icon.bitmap
                        : BitmapFactory.decodeResource(getResources(), marker.icon.resourceId);
                if (icon == null) continue;
                Point p = projection.toScreenLocation(marker.getPosition());
                // Icons are centred on their point here; the real map's default anchor is the
                // bottom centre of the icon.
                canvas.drawBitmap(icon, p.x - icon.getWidth() / 2f, p.y - icon.getHeight() / 2f, null);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX(), y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = lastX = x;
                    downY = lastY = y;
                    dragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    dragging |= Math.hypot(x - downX, y - downY) > 10;
                    // Only a one-finger drag moves the camera here; the pinch and double-tap zoom
                    // of the real map do not exist.
                    if (dragging && map.getUiSettings().isScrollGesturesEnabled()) {
                        Point centre = new Point(Math.round(getWidth() / 2f - (x - lastX)), Math.round(getHeight() / 2f - (y - lastY)));
                        map.moveCamera(CameraUpdateFactory.newLatLng(map.getProjection().fromScreenLocation(centre)));
                    }
                    lastX = x;
                    lastY = y;
                    return true;
                case MotionEvent.ACTION_UP:
                    if (!dragging) tap(x, y);
                    return true;
                default:
                    return true;
            }
        }

        private void tap(float x, float y) {
            Projection projection = map.getProjection();
            for (int i = map.markers.size() - 1; i >= 0; i--) {
                Marker marker = map.markers.get(i);
                Point p = projection.toScreenLocation(marker.getPosition());
                if (marker.isVisible() && Math.hypot(p.x - x, p.y - y) <= 24) {
                    // The listener's result is ignored here. On the real map, a false return moves
                    // the camera to the marker and opens its info window.
                    if (map.onMarkerClickListener != null) map.onMarkerClickListener.onMarkerClick(marker);
                    return;
                }
            }
            if (map.onMapClickListener != null) {
                map.onMapClickListener.onMapClick(projection.fromScreenLocation(new Point(Math.round(x), Math.round(y))));
            }
        }
    }
}
