/*
 * Lets the user pick a location on a map and returns it to the caller. onCreate reads the optional
 * "zoom", "lat", "lon" and "eventTag" extras into the starting camera values and the icon choice,
 * then wires the buttons and asks the map fragment for its map asynchronously. The mMap field is
 * shared by the map-ready callback, onResume and the save handler, so each of them must cope with
 * it still being null. Save sends the current camera target and zoom back under the same extra
 * keys with RESULT_OK, and cancel sends RESULT_CANCELED.
 */
package com.bellalix.eds;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellalix.data.MapHelper;
import com.bellalix.data.OurCameraUpdate;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.OnMapReadyCallback;
import com.androidmapsextensions.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class ChangeLocationActivity extends FragmentActivity{

    /**
     * Log tag for this activity; onResume and setUpMap log under "map_page" instead.
     */
    String tag = "change_location_activity";

    public GoogleMap mMap;                          // null until the map is ready
    /**
     * Initial camera target, the middle of Slovakia; replaced by the "lat"/"lon" extras when both
     * are present.
     */
    public LatLng initialTarget = new LatLng(48.854523, 19.899926);

    /**
     * Starting zoom, replaced by the "zoom" extra; it is also the zoom that save returns if the
     * map is not ready yet.
     */
    public float initialZoom = 7;
    TextView cancelLocationButton;
    TextView saveLocationButton;

    LocationManager locationManager;
    ImageView eventImageView;

    /**
     * Selects the icon in setEventIconImage; -1 and any value outside 0..10 fall to the default
     * branch.
     */
    public int eventTag = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(tag, "onCreate() called");
        setContentView(R.layout.change_location_activity);
        // Must be looked up before setEventIconImage runs below, which sets its image.
        this.eventImageView = (ImageView)findViewById(R.id.eventImageView);
        Bundle bundle = getIntent().getExtras();

        // Without extras the field defaults stay, so the camera starts over Slovakia at zoom 7 and
        // eventTag stays -1.
        if(bundle != null) {
            if (bundle.containsKey("zoom")) {
                initialZoom = bundle.getFloat("zoom");
            }
            // Both keys are needed, so a lone "lat" is ignored; extras lat=48.15 and lon=17.11
            // give a target of (48.15, 17.11).
            if (bundle.containsKey("lat") && bundle.containsKey("lon")) {
                initialTarget = new LatLng(bundle.getDouble("lat"),bundle.getDouble("lon"));
            }
            // A bundle without "eventTag" resets the tag to -1, which shows the default icon.
            if(bundle.containsKey("eventTag")){
                eventTag = bundle.getInt("eventTag");
            }else{
                eventTag = -1;
            }
        }
        // The order matters: the icon needs eventImageView, and the buttons are wired before the
        // map arrives, so save already works while mMap is null.
        setEventIconImage();
        initButtons();
        setUpMapIfNeeded();
    }

    /**
     * Maps eventTag to a drawable; the default branch reuses the image of case 1, so an unknown
     * tag such as 42 looks like tag 1.
     */
    public void setEventIconImage() {
        switch (eventTag) {
            case 0: this.eventImageView.setImageResource(R.drawable.hd_hliadka);
                break;
            case 1: this.eventImageView.setImageResource(R.drawable.hd_nehoda);
                break;
            case 2: this.eventImageView.setImageResource(R.drawable.hd_obmedzenie);
                break;
            case 3: this.eventImageView.setImageResource(R.drawable.hd_mobilnahliadka);
                break;
            case 4: this.eventImageView.setImageResource(R.drawable.hd_mobilradar);
                break;
            case 5: this.eventImageView.setImageResource(R.drawable.hd_radar);
                break;
            case 6: this.eventImageView.setImageResource(R.drawable.hd_uzavierka);
                break;
            case 7: this.eventImageView.setImageResource(R.drawable.hd_nebez_smyku);
                break;
            case 8: this.eventImageView.setImageResource(R.drawable.hd_sneh_na_vozovke);
                break;
            case 9: this.eventImageView.setImageResource(R.drawable.hd_kolona);
                break;
            case 10: this.eventImageView.setImageResource(R.drawable.hd_praca_na_ceste);
                break;
            default: this.eventImageView.setImageResource(R.drawable.hd_nehoda);
                break;
        }
    }

    @Override
    public void onResume() {
        Log.d("map_page", "onResume() called");
        super.onResume();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Until the map-ready callback has stored the map there is nothing to move; the first
        // camera move is then done by the layout listener in setUpMap.
        if(mMap == null){        // map is not ready yet
            return;
        }
        // Keeps the current tilt and bearing but resets target and zoom to the starting values, so
        // coming back to the activity moves the camera back to the initial point, because
        // initialTarget is never changed after onCreate.
        OurCameraUpdate update = new OurCameraUpdate(initialTarget,initialZoom, mMap.getCameraPosition().tilt, mMap.getCameraPosition().bearing);
        MapHelper.animateMap(mMap, update);
    }

    /**
     * Requests the map from the map fragment if it has not been obtained yet;
     * {@link #setUpMap()} is called once the map is ready.
     */
    private void setUpMapIfNeeded() {
        Log.d(tag, "setUpMapIfNeeded");
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            Log.d("setUpMapIfNeeded", "getSupportFragmentManager(): " + ( getSupportFragmentManager() == null ? "isNull" :"notNull") );
            Log.d("setUpMapIfNeeded", "findFragmentById(R.id.map): "  + ( getSupportFragmentManager().findFragmentById(R.id.mapFragment) == null ? "isNull" :"notNull") );
            // If the layout has no map fragment, mMap stays null and the save button returns the
            // starting point.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.mapFragment);
            // Without the fragment the callback is never registered and mMap stays null for the
            // life of the activity.
            if (fragment != null) {
                ((SupportMapFragment)fragment).getExtendedMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap mMap) {
                        // The field is assigned before the null check, so a null map leaves mMap
                        // null and setUpMap is skipped.
                        ChangeLocationActivity.this.mMap = mMap;
                        // Check if we were successful in obtaining the map.
                        if (mMap != null) {
                            setUpMap();
                        }
                    }
                });
            }
        }
    }


    /**
     * Configures the map UI and moves the camera to the initial location once the
     * map view has been laid out.
     * <p/>
     * This should only be called when we are sure that {@link #mMap} is not null.
     */
    @SuppressWarnings("deprecation")
    private void setUpMap() {
        Log.d("map_page", "setUpMap");
        mMap.getUiSettings().setZoomControlsEnabled(true);
        //sem nastav view my location
        mMap.setMyLocationEnabled(false);
        mMap.setTrafficEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setAllGesturesEnabled(true);
        mMap.getUiSettings().setCompassEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(true);

        // The camera move is put off until the map view has been laid out, so that the animation
        // runs against a view with its final size.
        final View mapView = getSupportFragmentManager().findFragmentById(R.id.mapFragment).getView();
        if (mapView.getViewTreeObserver().isAlive()) {
            mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        @SuppressLint("NewApi")
                        // We check which build version we are using.
                        public void onGlobalLayout() {
                            Log.d("map_page", "onGlobalLayout() called");
                            // The listener removes itself first so the camera is moved only on the
                            // first layout pass; removeOnGlobalLayoutListener exists only from API
                            // 16, so older devices use the deprecated
                            // removeGlobalOnLayoutListener.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            } else {
                                mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                            // Null tilt and bearing here, unlike onResume, which passes the map's
                            // current values.
                            OurCameraUpdate update = new OurCameraUpdate(initialTarget,initialZoom, null, null);
                            MapHelper.animateMap(mMap, update, 1);
                        }
                    }
            );
        }
    }

    /**
     * Needs the layout set in onCreate, because both buttons are found by id before their
     * listeners are attached.
     */
    public void initButtons(){
        cancelLocationButton = (TextView)findViewById(R.id.cancelLocationButton);
        saveLocationButton   = (TextView)findViewById(R.id.saveLocationButton);
        cancelLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override  public void onClick(View v) {
                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });
        saveLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override  public void onClick(View v) {
                // Before the map is ready, the starting point and zoom are returned.
                CameraPosition position = mMap != null ? mMap.getCameraPosition() : new CameraPosition(initialTarget, initialZoom, 0, 0);
                // With the map ready this logs the live camera target, otherwise the starting
                // point.
                Log.d(tag, "camera position: " + position.target.toString());

                // The result uses the same "lat", "lon" and "zoom" keys that onCreate reads; a
                // camera at (48.15, 17.11) with zoom 12 returns lat=48.15, lon=17.11 and
                // zoom=12.0f.
                Intent intent = new Intent();
                // lat
                intent.putExtra("lat",  position.target.latitude);
                // lon
                intent.putExtra("lon",  position.target.longitude);
                // zoom
                intent.putExtra("zoom", position.zoom);
                setResult(RESULT_OK , intent );
                finish();
            }
        });
        // Grey text colours used to show press feedback on both buttons.
        final int pressedColor = Color.rgb(120,120,120);
        final int defaultColor = Color.rgb(65,65,65);
        // Returns false so the touch is not consumed and the click listeners above still fire;
        // only DOWN and UP change the colour.
        cancelLocationButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                if(action  == MotionEvent.ACTION_DOWN){
                    cancelLocationButton.setTextColor(pressedColor);
                }else if(action == MotionEvent.ACTION_UP){
                    cancelLocationButton.setTextColor(defaultColor);
                }
                return false;
            }
        });
        saveLocationButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    saveLocationButton.setTextColor(pressedColor);
                } else if (action == MotionEvent.ACTION_UP) {
                    saveLocationButton.setTextColor(defaultColor);
                }
                return false;
            }
        });
    }




}//end of class
