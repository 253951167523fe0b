/*
 * Map fragment that stretches its view to fill its parent and, on every resume, first runs a
 * registered Handler.Callback and then, if a centre was registered, animates the map camera to
 * that point once the extended map is ready. Neither registration is cleared after use, so each
 * later resume repeats both.
 */
package com.bellalix.eds;

import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;

import com.bellalix.data.MapHelper;
import com.bellalix.data.OurCameraUpdate;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.OnMapReadyCallback;
import com.androidmapsextensions.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

public class MySupportMapFragment extends SupportMapFragment   {

    private LatLng onResumeMapCenter = null;
    private Handler.Callback callback;
    private GoogleMap extendedMap = null;

    public void RegisterResumeCallback(LatLng latLng) {
        this.onResumeMapCenter = latLng;
    }

    public void RegisterCallback(Handler.Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ViewGroup.LayoutParams params = getView().getLayoutParams();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        getView().setLayoutParams(params);
    }

    @Override
    public void onResume() {
        super.onResume();
        ViewGroup.LayoutParams params = getView().getLayoutParams();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        getView().setLayoutParams(params);
        // The callback is handed a null Message, so its handleMessage must not read the message's
        // fields.
        if(callback != null)
        {
            callback.handleMessage(null);
        }

        if (onResumeMapCenter != null)
        {
            // The camera goes to the registered centre.
            final LatLng movedPoint = onResumeMapCenter;

            getExtendedMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    OurCameraUpdate cameraUpdate = new OurCameraUpdate(
                            movedPoint,
                            Float.valueOf(12.794f),
                            Float.valueOf(0.0f),
                            Float.valueOf(0.0f)
                    );
                    MapHelper.animateMap(googleMap, cameraUpdate);
                }
            });
        }

    }
}
