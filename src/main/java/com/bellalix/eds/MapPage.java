/*
 * Shows road events as map markers and route data as polylines, and can make the camera follow the
 * user's own position. onActivityCreated wires the overlay buttons, restores the saved following
 * state and camera target, then requests the map asynchronously. When the map arrives, setUpMap
 * registers this class as every map listener and positions the camera on the first layout pass.
 * After that pass mapHasBeenInitialized turns true and markers are drawn. Load results arrive
 * later through handleMessage, which redraws markers or polylines from the application-wide
 * eventsDataObject and from RouteAnalyzer's static route state. Camera moves, map taps and
 * location fixes switch followingUserState between NO_FOLLOW, FOLLOW and FOLLOW_CAR_MODE, and that
 * state decides how the camera and the position marker react.
 */
package com.bellalix.eds;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bellalix.data.Config;
import com.bellalix.data.DebugToast;
import com.bellalix.data.Event;
import com.bellalix.data.EventsData;
import com.bellalix.data.General;
import com.bellalix.data.MapHelper;
import com.bellalix.data.OurCameraUpdate;
import com.bellalix.data.RouteAnalyzer;
import com.bellalix.data.ServerCall;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.OnMapReadyCallback;
import com.androidmapsextensions.Polyline;
import com.androidmapsextensions.PolylineOptions;
import com.androidmapsextensions.SupportMapFragment;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single instance acts as the map's marker, info-window, drag, click and camera listener, and as
 * the result callback for load messages. It implements both the Play services and the platform
 * location listener interfaces, but only the platform LocationManager registers it, in
 * registerForLocationUpdates.
 */
public class MapPage extends Fragment implements Handler.Callback,
		GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener,
		GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerDragListener, GoogleMap.OnMapClickListener,
		LocationListener, android.location.LocationListener {

	/**
	 * Set in onAttach by casting the host activity, so attaching to any activity other than
	 * MainActivity throws a ClassCastException there. Everything that reads preferences, resources
	 * or app data goes through this field.
	 */
	private MainActivity context;

	/**
	 * Stays null until the OnMapReadyCallback in setUpMapIfNeeded assigns it, so callbacks that
	 * can run earlier check it first. onClearMap does this through checkReady.
	 */
	public GoogleMap mMap;
	/**
	 * The marker for the user's own position. It is skipped when event markers are cleared or
	 * clicked, and drawMyLocation replaces it on every fix.
	 */
	private Marker lastPositionMarker;
	/**
	 * Both start at -1. onResume sets them to 0 so that hideEventsAndRoutesIfOldEnough treats the
	 * data as stale, and a successful RESULT_OK_EVENTS or RESULT_OK_ROUTES copies the data
	 * object's update time into them.
	 */
	private long lastEventsUpdateTime = -1, lastRoutesUpdateTime = -1; // cas v ms
	/**
	 * Becomes true only at the end of the first onGlobalLayout pass in setUpMap. Until then
	 * handleMessage draws nothing and onCameraChange never cancels following. setUpMap and
	 * onDestroyView set it back to false.
	 */
	private boolean mapHasBeenInitialized = false; // kvoli notifikaciam, keby tapol notifikaciu a map este nestihla zobsahnut data a vysledkom tu boli same nuly
	/**
	 * Set by showNotification. Whichever of onResume or onGlobalLayout moves the camera there
	 * first clears it, so the jump to the notified spot happens only once.
	 */
	private LatLng notificationMapTarget = null;
	LocationManager locationManager;
	/**
	 * A second copy of the notified point, kept until the first newer RESULT_OK_EVENTS. It is used
	 * to check that an event still exists near the point, and it is dropped on an events failure.
	 */
	private LatLng notificationMapTargetToBeControlledForCurrentness = null;
	/**
	 * Holds the 10 second no-location warning scheduled by showNoCurrentLocationWarningIfNeeded;
	 * onPause cancels it.
	 */
	private Timer tryingToGetCurrentLocationTimer = null;
	/**
	 * The newest fix from any provider. getLastAcceptedLocationOrBestProviderLocation prefers it
	 * over the LocationManager's cached fixes, and onResume sets it back to null.
	 */
	private Location lastLocationReceivedFromLocationProvider = null;
	/**
	 * The last fix that FOLLOW mode accepted. Its accuracy is the yardstick for the next fix in
	 * onLocationChanged.
	 */
	private Location lastAcceptedPointInFollowMapMode = null;
	/**
	 * The zoom to reuse on re-entering each follow mode. onCameraChange records the zoom of
	 * whichever mode is active. The value -1 means none has been recorded yet, so FOLLOW falls
	 * back to the current zoom and car mode to 16.
	 */
	private float followingMapModeLastZoom = -1;
	private float followingCarModeLastZoom = -1;

	/**
	 * Set when a warning is scheduled, and cleared when the timer fires or in onPause. While it is
	 * set, no second warning is scheduled.
	 */
	private boolean someTimerIsRunning = false; // neviem ci sa tie timery kumuluju, tak si overujem ci uz nejaka planovane nimaju bezat

	/**
	 * Always one of NO_FOLLOW, FOLLOW or FOLLOW_CAR_MODE. It is saved in onSaveInstanceState and
	 * restored in onActivityCreated unless a notification is pending.
	 */
	private int followingUserState;
	/**
	 * The mode the localization button chose last. From NO_FOLLOW the next tap re-enters that
	 * mode, unless the map is tilted.
	 */
	private int lastFollowingUserState;
    private ImageView followingIcon;

	// State variables for user following
	public final static int NO_FOLLOW = 0;
	/**
	 * North-up following: tilt and bearing are forced to 0 and the position marker is rotated to
	 * the fix bearing.
	 */
	public final static int FOLLOW = 1;
	/**
	 * Tilted following: the camera bearing follows the fix bearing. The first entry uses zoom 16,
	 * and tilt 65 when the map is flat.
	 */
	public final static int FOLLOW_CAR_MODE = 2;

	// Builder point si cachujem aby som nemusel pri nastaveni usera volat control v mape aby som zistil target - ked idem obnovit widget
	private LatLng lastMapTarget;
	/**
	 * The zoom at which polylines were last redrawn. redrawPolylines runs only when a new zoom
	 * leaves this value's band (see isPolylineRedrawNeededDependingOnZoomChange). It starts at
	 * 12.794, the zoom that setUpMap animates to on the first layout.
	 */
	private float lastZoomWhenPolylinesIndendWasModified;
	/**
	 * The camera target at the last reloadPolylines request. It is null until the first camera
	 * change, which only records the point.
	 */
	private LatLng pointWherePolylinesWereLastlyUpdated;

	// Positions
	public static final LatLng BRATISLAVA = new LatLng(48.10, 17.07);
	/**
	 * Together with BRATISLAVA, forms the bounds that the camera fits when there is no previous
	 * target.
	 */
	public static final LatLng BA2 = new LatLng(48.14, 17.12);
	private View view;

	/**
	 * Runs before attachment, so only plain fields are set here. The starting polyline zoom
	 * matches the 12.794 that setUpMap animates to.
	 */
	public MapPage() {
		Log.d("map_page", "MapPage() called");
		lastMapTarget = null;
		lastZoomWhenPolylinesIndendWasModified = 12.794f; 
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		Log.d("map_page", "onAttach() called");
		super.onAttach(activity);
		context = (MainActivity) activity;
		locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Only raises a debug toast; the real setup waits for onActivityCreated, when the layout
		// exists.
		super.onCreate(savedInstanceState);
		DebugToast.makeText(this.context, "MapPage - onCreate() called",
				Toast.LENGTH_LONG);
	}

	@Override
	public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("map_page", "onCreateView() called");
		if (view != null) {
		    ViewGroup parent = (ViewGroup) view.getParent();
		    if (parent != null)
		        parent.removeView(view);
		}
		this.view = inflater.inflate(R.layout.map_page, container, false);
	    return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		Log.d("map_page", "onActivityCreated() called");
		super.onActivityCreated(savedInstanceState);

		// Nastavim listenery pre Refresh tlacitko
		ImageView refreshButton = (ImageView) (this.view
				.findViewById(R.id.mapPageEventsListRefreshButton));
		refreshButton.setOnClickListener(new RefreshButtonOnClickListener());
		refreshButton = (ImageView) (this.view
				.findViewById(R.id.mapPageRoutesRefreshButton));
		refreshButton.setOnClickListener(new RefreshButtonOnClickListener());

		// Set up ui zoom buttons
		((ImageView) (this.view.findViewById(R.id.mapPageZoomInButton)))
				.setOnClickListener(new OnZoomButtonOnClickListener(
						OnZoomButtonOnClickListener.ZOOM_IN));
		((ImageView) (this.view.findViewById(R.id.mapPageZoomOutButton)))
				.setOnClickListener(new OnZoomButtonOnClickListener(
						OnZoomButtonOnClickListener.ZOOM_OUT));

		// Localization button
		followingIcon = ((ImageView) (this.view
				.findViewById(R.id.mapPageLocalizationButton)));
        this.followingIcon.setOnClickListener(new LocalizationButtonOnClickListener());

		// Nastavim lokalizaciu
		followingUserState = NO_FOLLOW;
		this.lastFollowingUserState = NO_FOLLOW;
		if (savedInstanceState != null) {
			Log.d("map_page",
					"onActivityCreated() savedInstanceState is not null");

			// A pending notification wins over the restored state, so the camera can go to the
			// notified point without following pulling it back.
			if (this.notificationMapTarget != null) {
				Log.d("map_page",
						"onActivityCreated() notificationMapTarget is not null");
				this.followingUserState = NO_FOLLOW;
			} else {
				this.followingUserState = savedInstanceState
						.getInt("followingUserState");
			}

			// The keys exist only if lastMapTarget was non-null when saved. The coordinates were
			// stored as floats, so they come back with float precision (about 7 significant
			// digits).
			if (savedInstanceState.containsKey("lastMapTargetLatitude")) {
				this.lastMapTarget = new LatLng(
						savedInstanceState.getFloat("lastMapTargetLatitude"),
						savedInstanceState.getFloat("lastMapTargetLongitude"));
			}
		}

		// Setup map
		setUpMapIfNeeded();

		// Show live traffic button
		showLiveTrafficInfoButton();
	}

	@Override
	public void onResume() {
		Log.d("map_page", "onResume() called");
		super.onResume();

		locationManager = (LocationManager) this.context
				.getSystemService(Context.LOCATION_SERVICE);

		// Before onMapReady has run, the rest is skipped. The first layout pass in setUpMap then
		// handles the notification and switches following on.
		if (this.mMap == null)
			return;

		// RESUME lokalizacie aby sa pouzivatel vratil kde bol a pise sa to prechodne priamo do this.followingUseState
		resumeFollowingState(followingUserState);

		// Set times of events and routes as old enough
		this.lastRoutesUpdateTime = 0;
		this.lastEventsUpdateTime = 0;

		// Set notification
		Log.d("notification_debug", "mapPage6 - " + this.toString());
		// The notification is handled here only when the map has already finished its first
		// layout. Otherwise onGlobalLayout picks up notificationMapTarget later.
		if (this.mapHasBeenInitialized && this.notificationMapTarget != null) {
			Log.d("map_page", "Notification received:  MapPage-onResume()");
			this.changeUserFollowingState(MapPage.NO_FOLLOW);
			DebugToast.makeText(this.context,
					"Notification received:  MapPage-onResume()",
					Toast.LENGTH_LONG);
			MapHelper.animateMap(
					this.mMap,
					new OurCameraUpdate(this.notificationMapTarget, 13f,
							this.mMap.getCameraPosition().tilt,
							this.mMap.getCameraPosition().bearing));
			this.context.reloadEvents();
			this.context.setVisiblePage(0);
			this.notificationMapTarget = null;
		} else {
			if(this.notificationMapTarget != null){
				Log.d("map_page", "Notification received:  MapPage-onResume() - MAP HAS NOT BEEN INITIALIZED YET");
				DebugToast.makeText(this.context,
						"Notification received:  MapPage-onResume() - MAP HAS NOT BEEN INITIALIZED YET",
						Toast.LENGTH_LONG);
			}else{
				Log.d("map_page", "Notification NOT RECEIVED:  MapPage-onResume()");
			}
		}

		// Reset received locations
		this.lastLocationReceivedFromLocationProvider = null;
		this.lastAcceptedPointInFollowMapMode = null;
	}

	@Override
	public void onPause() {
		
		Log.d("map_page", "onPause() called");
		super.onPause();

		// Stop receiving location updates when the Activity is no longer focused
		if(General.hasGPSDevice(this.context)) {
			locationManager.removeUpdates(this);
		} else {
			Log.w("MapPAge->onPause", "activity.rremoveUpdates returned null, cannot get location service");
		}
		
		if (this.tryingToGetCurrentLocationTimer != null) // nepotrebuje to viac pokracovat po schovani mapy
			this.tryingToGetCurrentLocationTimer.cancel();
		// the cancelled check no longer runs, so a later start of following may schedule one
		this.someTimerIsRunning = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d("map_page", "onSaveInstanceState() called");
		super.onSaveInstanceState(outState);
		
		outState.putInt("followingUserState", this.followingUserState);
		outState.putInt("followingIcon", this.followingIcon.getId());
		if (this.lastMapTarget != null) {
			outState.putFloat("lastMapTargetLatitude",
					(float) this.lastMapTarget.latitude);
			outState.putFloat("lastMapTargetLongitude",
					(float) this.lastMapTarget.longitude);
		}
	}

	@Override
	public void onStop() {
		Log.d("map_page", "onStop() called");
		super.onStop();

		// Clear map as we now dont know which other data has to be loaded - for example eventsData usually.
		if (this.mMap != null)
			this.mMap.clear();

		// Hide info window
		hideInfoWin(true);

	}

	@Override
	public void onDestroyView() {
		Log.d("map_page", "onDestroyView() called");
		super.onDestroyView();
		this.mapHasBeenInitialized = false;
	}

	/**
	 * Requests the map only when there is none yet or the view was rebuilt. When it arrives,
	 * setUpMap runs on it. The zoom button visibility is reapplied on every call, whether or not a
	 * map is requested.
	 */
	private void setUpMapIfNeeded() {
		Log.d("map_page", "setUpMapIfNeeded");

		MainActivity mainActivity = MyApp.mainActivity;

		// Do a null check to confirm that we have not already instantiated the
		// map; a new view (the flag is cleared in onDestroyView) holds a new map.
		if (this.mMap == null || !this.mapHasBeenInitialized) {
			Log.d("setUpMapIfNeeded",
					"getSupportFragmentManager(): "
							+ (getActivity().getSupportFragmentManager() == null ? "isNull"
									: "notNull"));
			Log.d("setUpMapIfNeeded",
					"findFragmentById(R.id.map): "
							+ (getActivity().getSupportFragmentManager()
									.findFragmentById(R.id.map) == null ? "isNull"
									: "notNull"));

			// The map fragment sits inside this fragment's layout, so it is looked up through the
			// child fragment manager. If it is absent, no map is requested and mMap stays as it
			// was.
			Fragment fragment = this.getChildFragmentManager().findFragmentById(
					R.id.map);
			// Try to obtain the map from the SupportMapFragment.
			if (fragment != null) {
				((SupportMapFragment) fragment)
						.getExtendedMapAsync(new OnMapReadyCallback() {

							@Override
							public void onMapReady(GoogleMap mMap) {
								// Assigned before the null check, so a null map passed to the
								// callback also clears any earlier instance.
								MapPage.this.mMap = mMap;
								// Check if we were successful in obtaining the
								// map.
								if (MapPage.this.mMap != null) {
									setUpMap();
								}

							}
						});
			}

		}

		this.showOrHideZoomButtonsDependingOnUserSettings();

	}

	/**
	 * Sets up the map settings and listeners and positions the camera once the
	 * map view has been laid out. This should only be called when we are sure
	 * that {@link #mMap} is not null.
	 */
	private void setUpMap() {
		// Cleared first so that camera events fired during setup neither cancel following nor let
		// handleMessage draw, until the layout pass below finishes.
		this.mapHasBeenInitialized = false;

		Log.d("map_page", "setUpMap");

		// The built-in zoom controls are switched off again further down, so the overlay buttons
		// are the only zoom controls. The my-location layer stays off because drawMyLocation draws
		// its own marker.
		mMap.getUiSettings().setZoomControlsEnabled(true);
		mMap.setMyLocationEnabled(false);
		
		// The traffic layer is off unless the user has turned on settings_show_google_traffic.
		boolean settingsShowGoogleTraffic = context.getApplication().getSharedPreferences("eds_user_settings", Context.MODE_PRIVATE).getBoolean("settings_show_google_traffic", false);
		mMap.setTrafficEnabled(settingsShowGoogleTraffic);

		mMap.setOnMarkerClickListener(this);

		mMap.setOnInfoWindowClickListener(this);

		mMap.setOnMarkerDragListener(this);

		mMap.setOnCameraChangeListener(this);

		mMap.getUiSettings().setMyLocationButtonEnabled(false);
		mMap.getUiSettings().setAllGesturesEnabled(true);
		mMap.getUiSettings().setCompassEnabled(false);

		mMap.setOnMapClickListener(this);

		mMap.getUiSettings().setZoomControlsEnabled(false);

		final View mapView = this.getChildFragmentManager()
				.findFragmentById(R.id.map).getView();
		// Camera positioning waits for the first global layout, because fitting bounds with
		// padding needs the map view to have a size.
		if (mapView.getViewTreeObserver().isAlive()) {
			mapView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						// this method is deprecated but left as it is for
						// compatibility issues
						@SuppressLint("NewApi")
						@Override
						public void onGlobalLayout() {
							Log.d("map_page", "onGlobalLayout() called");
							// Removing the listener first makes the block run once. Older
							// platforms only have the deprecated method name.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
								mapView.getViewTreeObserver()
										.removeGlobalOnLayoutListener(this);
							} else {
								mapView.getViewTreeObserver()
										.removeOnGlobalLayoutListener(this);
							}
							// First animates to zoom 12.794 at the current target. The branches
							// below then set the real target.
							MapHelper.animateMap(MapPage.this.mMap,
									new OurCameraUpdate(
											MapPage.this.mMap.getCameraPosition().target,
											12.794f, null, null),
									1);

							// Ak existuje tak si zoberiem cielovu lokalizaciu
							// notifikacie
							if (MapPage.this.notificationMapTarget != null) {
								Log.d("map_page",
										"onGlobalLayout() - was notification");
								DebugToast
										.makeText(
												MapPage.this.context,
												"Notification received:  MapPage-onGlobalLayout()",
												Toast.LENGTH_LONG);

								MapPage.this
										.changeUserFollowingState(MapPage.NO_FOLLOW);
								MapHelper.animateMap(MapPage.this.mMap,
										new OurCameraUpdate(
												MapPage.this.notificationMapTarget,
												13.0f, 0f, 0f));
								try {
									MapPage.this.context.reloadEvents();
								} catch (Exception e) {
									e.printStackTrace();
								}
								MapPage.this.notificationMapTarget = null;
							} else {
								DebugToast.makeText(MapPage.this.context,
										"NOT NOTIFICATION:  MapPage-onGlobalLayout()", Toast.LENGTH_LONG);
								// With no remembered target, the camera jumps without animation to
								// fit the BRATISLAVA and BA2 bounds, with 50 px of padding.
								if (MapPage.this.lastMapTarget == null) {
									
									LatLngBounds.Builder builder = new LatLngBounds.Builder();
									builder.include(BRATISLAVA); //Bratislava
									builder.include(BA2); //Bratislava
									final LatLngBounds bounds = builder.build();
									int padding = 50; // offset from edges of the map in pixels
									MapPage.this.mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
									Log.d("map_page",
											"onGlobalLayout() - if branch");
								} else {
									MapHelper.animateMap(
											MapPage.this.mMap,
											new OurCameraUpdate(
													MapPage.this.lastMapTarget, null,
													null, null));
									Log.d("map_page",
											"onGlobalLayout() - else branch");
								}

								// Every non-notification start switches on FOLLOW. When a fix is
								// known, this moves the camera again, to the user.
								MapPage.this.changeUserFollowingState(MapPage.FOLLOW);
							}

							// Set before redrawMarkers, so load results that arrive from now on
							// are drawn by handleMessage.
							MapPage.this.mapHasBeenInitialized = true;
							MapPage.this.redrawMarkers();
						}
					});
		}
		
		

	}

	/**
	 * Adds markers to the map. On click popup about event.
	 * 
	 */
	private void addMarkersToMap(List<Event> eventsList) {

		Log.d("map_page", "addMarkersToMap() called");
		
		boolean showOnlyTemporarEvents = this.getActivity().getSharedPreferences("eds_user_settings", Context.MODE_PRIVATE)
				.getBoolean("settings_show_only_temporar_events", false);
		
		boolean passMarker = false;
		
		// A null list adds nothing, and it also skips the closest-event window below.
		if (eventsList == null)
			return;

		for (int i = 0; i < eventsList.size(); i++) {
			passMarker = false;
			final Event event = eventsList.get(i);
			// remove temporar events
			if(showOnlyTemporarEvents && event.type.compareToIgnoreCase("Trvalé") == 0){
				// pass marker
				passMarker = true;
			}
			if(!passMarker)
				addMarkerToMap(event, i);
		}
		this.showClosestEvent(mMap.getCameraPosition());
	}

	private void addMarkerToMap(final Event event, Integer eventIndex) {

		mMap.addMarker(new MarkerOptions()
				.position(new LatLng(event.lat, event.lng))
				.title(eventIndex.toString())
				.icon(BitmapDescriptorFactory.fromResource(event.iconDrawable)));
	}

	private void addRouteToMap(PolylineOptions polyline) {
		// The width comes from the current camera zoom; redrawPolylines instead applies its own
		// width to the polylines it builds.
		polyline.width(MapHelper.getPolylineWidthDependingOnZoom(mMap
				.getCameraPosition().zoom));
		mMap.addPolyline(polyline);
	}

	private void addRoutesToMap(List<PolylineOptions> polylines) {
		for (PolylineOptions pol : polylines)
			addRouteToMap(pol);
	}

	/**
	 * Checks whether the map is ready.
	 * 
	 * @return true if the map is available, otherwise false
	 */
	private boolean checkReady() {
		if (this.mMap == null) {
			return false;
		}
		return true;
	}

	/**
	 * Called when the Clear Map button is clicked.
	 */
	public void onClearMap(View view) {
		// Removes every marker and polyline, including the position marker, but leaves the data in
		// eventsDataObject untouched.
		if (!checkReady()) {
			return;
		}
		mMap.clear();
	}

	/**
	 * Called when the marker is clicked
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning true consumes the click, so the map neither shows its own info window nor
		// centres the camera. The position marker has no numeric title and is ignored here. Every
		// other marker came from addMarkerToMap.
		if (marker == this.lastPositionMarker){
			return true;
		}
			
		MapPage.this.showInfoWin(Integer.parseInt(marker.getTitle()));
		return true;
	}

	/**
	 * Called when the map is clicked
	 */
	@Override
	public void onMapClick(LatLng point) {
		Log.d("map_page", "onMapClickCalled");
		if (this.context.isShowClosestEventEnabled() == false
				&& this.isInfoWindowVisible()) {
			// Hide windows
			MapPage.this.hideInfoWin(true);
		} else {
			// A tap more than 10, measured by MapHelper.distanceBetweenPoints, from the last
			// programmatic camera target counts as the user taking over, so following stops.
			if (MapHelper.distanceBetweenPoints(point,
					MapHelper.getLastProgramaticallySetMapLocation(this.mMap)) > 10) {
				MapPage.this.changeUserFollowingState(MapPage.NO_FOLLOW);
			}
			MapHelper.animateMap(
					this.mMap,
					new OurCameraUpdate(point, this.mMap.getCameraPosition().zoom,
							this.mMap.getCameraPosition().tilt,
							this.mMap.getCameraPosition().bearing));
			this.lastMapTarget = point;

		}
	}

	//////////////////////////////////////////
	// InfoWindow
	///////////////////////////////////////////

	/**
	 * Hide info win
	 * 
	 * @param permanent
	 *            - true ak to ma byt napevno skryte, v opacnom pripade moze zobrazit ak je sledovany nejaky bod
	 */
	public void hideInfoWin(boolean permanent) {
		// In FOLLOW or FOLLOW_CAR_MODE a non-permanent hide leaves the window open, so camera
		// moves during following do not make it flicker. Any exception, for example getView()
		// returning null after the view is gone, is printed and ignored.
		try {
			if (permanent == true
					|| (this.followingUserState != MapPage.FOLLOW && this.followingUserState != MapPage.FOLLOW_CAR_MODE)) {
				((ViewGroup) getView().findViewById(R.id.infoWin))
						.setVisibility(View.GONE);
				((Button) getView().findViewById(R.id.noActualButton))
						.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Whether the info window is visible
	 */
	private boolean isInfoWindowVisible() {
		// Assumes the view exists; getView() returning null here would throw.
		return ((ViewGroup) this.getView().findViewById(R.id.infoWin))
				.getVisibility() == View.VISIBLE;
	}

	/**
	 * Show info window
	 * 
	 * @param eventId
	 */
	private void showInfoWin(int eventId) {
		// eventId is the list index from the marker title. A null entry shows the toast, while an
		// index outside the list throws from ArrayList.get.
		Event event = ((MyApp) this.context.getApplication()).eventsDataObject.eventsData.get(eventId);
		if (event == null) {
			Toast.makeText(this.context,
					getResources()
							.getString(R.string.event_already_does_not_exist),
					Toast.LENGTH_SHORT).show();
			return;
		}

		((TextView) getView().findViewById(R.id.infoWinTitle))
				.setText(event.name);
		((TextView) getView().findViewById(R.id.infoWinLocation))
				.setText(event.location);
		((TextView) getView().findViewById(R.id.infoWinText))
				.setText(event.description);
		((ImageView) getView().findViewById(R.id.infoWinIcon))
				.setImageResource(event.iconDrawable);

		// Hidden data
		((TextView) getView().findViewById(R.id.infoWinEventId)).setText(String
				.valueOf(eventId));
		((TextView) getView().findViewById(R.id.infoWinEventLat)).setText(String
				.valueOf(event.lat));
		((TextView) getView().findViewById(R.id.infoWinEventLng)).setText(String
				.valueOf(event.lng));
		((TextView) getView().findViewById(R.id.infoWinEventIconId))
				.setText(String.valueOf(event.iconDrawable));
		((TextView) getView().findViewById(R.id.infoWinEventType))
				.setText(String.valueOf(event.type));

		// Actualisation datum
        SimpleDateFormat sdf = new SimpleDateFormat();
		((TextView) getView().findViewById(R.id.infoWinActualisationDate))
				.setText(sdf.format(new Date(event.dateUpdate)));

		ViewGroup currentView = ((ViewGroup) getView().findViewById(
				R.id.infoWin));
		currentView.setVisibility(View.VISIBLE);
		currentView.setOnClickListener(new InfoWindowOnClickListener());

		// Nastavujem tlacidlo ostane aktualne ak je locality fix spravne
		getView().findViewById(R.id.noActualButton).setVisibility(View.GONE);
		getView().findViewById(R.id.noActualText).setVisibility(View.GONE);
		Location gpsLocality = null;
		if (this.hasCurrentLocation(3600000L,
				LocationManager.GPS_PROVIDER)) {
			if(General.hasGPSDevice(this.context)) {
				gpsLocality = locationManager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			} else {
				Log.w("MapPAge->showInfoWin", "activity.getLastKnownLocation returned null, cannot get location service");
			}
		}
		if (gpsLocality == null) {
			return;
		}
		// The copy constructor carries the GPS fix's other fields over; only the coordinates are
		// replaced with the event's, so distanceTo compares the two positions.
		Location eventPos = new Location(gpsLocality);
		eventPos.setLatitude(event.lat);
		eventPos.setLongitude(event.lng);
		// distanceTo returns metres. For example, a fix 800 m away shows the report button and one
		// 1200 m away leaves both widgets hidden.
		if (gpsLocality.distanceTo(eventPos) <= 1000f) {
			// An event id already in markedAsNoActual shows the "already reported" text instead of
			// the button, so the same event is not reported twice from this device.
			if (!((MyApp) this.context.getApplication()).markedAsNoActual.contains(event.id)) {
				Button noActualButton = (Button) this.getView().findViewById(
						R.id.noActualButton);
				noActualButton.setVisibility(View.VISIBLE);
				noActualButton.setText(this.getResources().getString(
						R.string.no_actual));
				noActualButton.setOnClickListener(new NoActualOnClickListener(
						event.id));
				Button noActualText = (Button) this.view
						.findViewById(R.id.noActualText);
				if (noActualText != null)
					noActualText.setVisibility(View.GONE);
			} else {
				Button noActualButton = (Button) this.getView().findViewById(
						R.id.noActualButton);
				if (noActualButton != null)
					noActualButton.setVisibility(View.GONE);
				Button noActualText = (Button) this.view
						.findViewById(R.id.noActualText);
				noActualText.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Called on click on information window
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {
		Toast.makeText(this.context, "Click Info Window", Toast.LENGTH_SHORT).show();
	}

	/**
	 * When an user move camera
	 */
	@Override
	public void onCameraChange(CameraPosition cameraPos) {
		// Runs after every camera move, programmatic or by the user. It records the target and
		// zoom, cancels following when the user moved the map, refreshes the info window, clamps
		// zoom at 9, and reloads or redraws polylines as needed.
		Log.d("map_page", "onCameraChange() called:" + cameraPos);
		
		// Camera callbacks can still arrive after the fragment has been removed. Without this
		// guard, getActivity() and the view lookups below would fail.
		if(!this.isAdded()) {
			// Pouzivatel zavrel tuto aktivitu alebo sa premiestnuj na inu obrazovku. Nebudem pokracovat s tymto eventom
			return;
		}
		

		this.lastMapTarget = cameraPos.target;

		if (this.followingUserState == MapPage.FOLLOW)
			this.followingMapModeLastZoom = cameraPos.zoom;
		else if (this.followingUserState == MapPage.FOLLOW_CAR_MODE)
			this.followingCarModeLastZoom = cameraPos.zoom;

		// A target more than 10 from the last programmatic camera target, or no such target at
		// all, means the user moved the map, so following ends.
		if (this.mapHasBeenInitialized) {
			try {
				// Zruszuje user following
				if (MapHelper.getLastProgramaticallySetMapLocation(this.mMap) == null
						||
						MapHelper.distanceBetweenPoints(
						MapHelper.getLastProgramaticallySetMapLocation(this.mMap), this.lastMapTarget) > 10) {
					Log.d("map_page", "setting NO_FOLLOW user moved map, distance:"
							+ MapHelper.distanceBetweenPoints(
									MapHelper
											.getLastProgramaticallySetMapLocation(this.mMap),
									this.lastMapTarget));
					this.changeUserFollowingState(MapPage.NO_FOLLOW);
				}
			} catch (Exception e) {
				e.printStackTrace();
				this.changeUserFollowingState(MapPage.NO_FOLLOW);
				Log.w("map_page",
						"onCameraChange() exception - " + e.getMessage()
								+ " (probably locationManager was null, or didn't have current location)");
			}
		}

		// A non-permanent hide, followed at once by showClosestEvent, which may open the window
		// again for the event now nearest the centre.
		this.hideInfoWin(false);

		showClosestEvent(cameraPos);

		// Remove no actual text
		TextView noActualText = (TextView) this.view
				.findViewById(R.id.noActualText);
		if (noActualText != null)
			noActualText.setVisibility(View.GONE);

		// Set zoom limits
		if (cameraPos.zoom < 9f) {
			MapHelper.animateMap(
					this.mMap,
					new OurCameraUpdate(this.mMap.getCameraPosition().target,
							9f, this.mMap.getCameraPosition().tilt,
							this.mMap.getCameraPosition().bearing));
		}

		// Tu aktualizujem polygony
		if (this.pointWherePolylinesWereLastlyUpdated == null)
			this.pointWherePolylinesWereLastlyUpdated = new LatLng(
					cameraPos.target.latitude, cameraPos.target.longitude);
		else {
			float cameraLat = (float) cameraPos.target.latitude, cameraLng = (float) cameraPos.target.longitude;
			float[] dif = new float[3];
			// Location.distanceBetween writes the distance in metres into dif[0].
			Location.distanceBetween(
					this.pointWherePolylinesWereLastlyUpdated.latitude,
					this.pointWherePolylinesWereLastlyUpdated.longitude,
					cameraLat, cameraLng, dif);
			if (dif[0] >= 25000f) {
				this.context.reloadPolylines();
				this.pointWherePolylinesWereLastlyUpdated = new LatLng(
						cameraPos.target.latitude, cameraPos.target.longitude);
			}
		}

		// Cheaper than a reload: the same data is redrawn only when the zoom leaves its band. For
		// example, going from 12.794 to 13.2 stays inside [12.5, 13.5) and redraws nothing, while
		// going on to 13.6 redraws.
		if (MapPage.this.isPolylineRedrawNeededDependingOnZoomChange(
				this.lastZoomWhenPolylinesIndendWasModified, cameraPos.zoom) == true) {
			MapPage.this.redrawPolylines(cameraPos.zoom);
			this.lastZoomWhenPolylinesIndendWasModified = cameraPos.zoom;
		}

	}

	/**
	 * If user settings allows it, show information window about current closest event 
	 * @param cameraPos
	 */
	public void showClosestEvent(CameraPosition cameraPos) {
		// Controlled by settings_show_closest_event, which defaults to true. When a closest event
		// exists, the window opens only if that event lies inside the visible region; otherwise
		// any window is closed for good. When there is no closest event, the window is left as it
		// is.
		boolean settingsShowClosestEvent = this
				.getActivity()
				.getApplication()
				.getSharedPreferences("eds_user_settings",
						Context.MODE_PRIVATE).getBoolean(
						"settings_show_closest_event", true);
		if(settingsShowClosestEvent == false) return; // the app user has disallowed such window in settings and thus we return without showing such window
		List<Event> allEvents = ((MyApp)this.context.getApplication()).eventsDataObject.eventsData;
		Event closestEvent = Event.findClosestEvent(
				cameraPos.target.latitude, cameraPos.target.longitude,
				allEvents);
		if (closestEvent != null) {
			// show only when visible on map
			if(MapPage.this.mMap.getProjection().getVisibleRegion().latLngBounds.contains(new LatLng(closestEvent.lat, closestEvent.lng))){
				// indexOf returns the first matching position, the same index scheme as the marker
				// titles that showInfoWin expects.
				showInfoWin(allEvents.indexOf(closestEvent));
			}else{
				// hide window
				hideInfoWin(true);
			}
		}
	}

	/**
	 * Handle all server messages
	 */
	@Override
	public boolean handleMessage(Message msg) {

		Log.d("map_page", "handleMessage() called");
		
		if(!this.isAdded()) {
			// Pouzivatel zavrel tuto aktivitu alebo sa premiestnuj na inu obrazovku. Nebudem pokracovat s tymto eventom
			return false;
		}
		
		// Shown at the start even for failures, so that each path below can hide it in one place.
		this.showProgress();

		// Error results
		if (msg.what == EventsData.RESULT_CONNECTION_UNSUCCESFUL_EVENTS
				|| msg.what == EventsData.RESULT_CONNECTION_UNSUCCESFUL_ROUTES
				|| msg.what == EventsData.RESULT_FAILED_EVENTS
				|| msg.what == EventsData.RESULT_FAILED_ROUTES) {
			hideProgress();
			// showEventsRefreshButton hides the routes wrapper, and showRoutesRefreshButton then
			// hides the events wrapper. After any failure only the routes refresh button is
			// visible. Its listener reloads both events and routes.
			this.showEventsRefreshButton(this.context.getResources().getString(
					R.string.failed_when_loading_events));
			this.showRoutesRefreshButton();
			// Data older than 5 minutes (300000 ms) is removed. Right after onResume both times
			// are 0, so a failure then clears whatever was on the map.
			this.hideEventsAndRoutesIfOldEnough();
			
			// After an events failure the pending check of the notification event is dropped. Only
			// the unsuccessful connections show the no-connection toast.
			if (msg.what == EventsData.RESULT_CONNECTION_UNSUCCESFUL_EVENTS
					|| msg.what == EventsData.RESULT_FAILED_EVENTS) {
				this.notificationMapTargetToBeControlledForCurrentness = null;
			}
			if (msg.what == EventsData.RESULT_CONNECTION_UNSUCCESFUL_EVENTS || msg.what == EventsData.RESULT_CONNECTION_UNSUCCESFUL_ROUTES) {
				this.notifyUserAboutUnsuccesfulInternetConnection();
			}

			Log.d("map_page", "handleMessage() - false result == " + msg.what);

			// After a routes failure the routes are still redrawn from local data, so the current
			// route and segments stay visible.
			if ((msg.what == EventsData.RESULT_CONNECTION_UNSUCCESFUL_ROUTES || msg.what == EventsData.RESULT_FAILED_ROUTES) && mMap != null)
				this.redrawPolylines(mMap.getCameraPosition().zoom);
			
			return false;
		}

		// A notification event is checked only once, on the first RESULT_OK_EVENTS result newer
		// than the events last shown. If no loaded event lies within 20 m of the notification
		// point, a toast tells the user it is no longer current.
		if (((MyApp) this.context.getApplication()).eventsDataObject.getEventsUpdateTime() > this.lastEventsUpdateTime
				&& this.notificationMapTargetToBeControlledForCurrentness != null
				&& msg.what == EventsData.RESULT_OK_EVENTS) {
			if (isEventCurrent(this.notificationMapTargetToBeControlledForCurrentness) == false)
				Toast.makeText(this.context,
						R.string.event_is_no_more_current, Toast.LENGTH_LONG)
						.show(); // alebo este nepribudli event data
			this.notificationMapTargetToBeControlledForCurrentness = null;
		}
		
		// The notification check above runs even before the map is ready. Drawing below needs both
		// the map object and the finished first layout.
		if (this.mMap == null || this.mapHasBeenInitialized == false) {
			this.hideProgress();
			Log.d("map_page",
					"handleMessage() - mMap == null || mapHasBeenInitialized == false");
			return false;
		}
		
		if (msg.what == EventsData.RESULT_OK_EVENTS) {
			this.redrawMarkers();
			// Recording the update time also keeps the notification check above from running again
			// for the same data.
			this.lastEventsUpdateTime = ((MyApp) this.context.getApplication()).eventsDataObject
					.getEventsUpdateTime();
			this.hideEventsRefreshButton();
			this.showClosestEvent(mMap.getCameraPosition());
		} else
			Log.d("map_page", "msg.what != RESULT_OK_EVENTS");
		if (msg.what == EventsData.RESULT_OK_ROUTES) {
			this.redrawPolylines(mMap.getCameraPosition().zoom);
			this.lastRoutesUpdateTime = ((MyApp) this.context.getApplication()).eventsDataObject
					.getRoutesUpdateTime();
			this.hideRoutesRefreshButton();
		} else
			Log.d("map_page", "msg.what != RESULT_OK_ROUTES");
		hideProgress();
		return true;
	}

	private void showEventsRefreshButton(String errorText) {
		((LinearLayout) getView().findViewById(R.id.mapPageEventsListRefreshButtonWrapper))
				.setVisibility(View.VISIBLE);
		this.hideRoutesRefreshButton();
	}

	private void hideEventsRefreshButton() {
		((LinearLayout) getView().findViewById(R.id.mapPageEventsListRefreshButtonWrapper))
				.setVisibility(View.GONE);
	}

	private void showRoutesRefreshButton() {
		((LinearLayout) getView().findViewById(R.id.mapPageRoutesRefreshButtonWrapper))
				.setVisibility(View.VISIBLE);
		this.hideEventsRefreshButton();
	}

	private void hideRoutesRefreshButton() {
		((LinearLayout) getView().findViewById(R.id.mapPageRoutesRefreshButtonWrapper))
				.setVisibility(View.GONE);
	}

	/**
	 * Display Map progress bar 
	 */
	public void showProgress() {
		// Tolerates a missing view or progress bar, because it can be called before the layout
		// exists or after it is gone.
		RelativeLayout mapPage = (RelativeLayout)this.getView();
		if(mapPage != null){
			View progressBar = mapPage.findViewById(R.id.mapProgressBar);
			if (progressBar != null)
				progressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hide the map progress bar
	 */
	private void hideProgress() {
		((LinearLayout) getView().findViewById(R.id.mapProgressBar))
				.setVisibility(View.GONE);
	}

	/**
	 * Show the zoom buttons
	 */
	public void setZoomButtonVisible() {
		((ViewGroup) getView().findViewById(R.id.zoomButtonWrapper))
				.setVisibility(View.VISIBLE);
	}

	/**
	 * Hide the zoom buttons
	 */
	public void setZoomButtonInvisible() {
		((ViewGroup) getView().findViewById(R.id.zoomButtonWrapper))
				.setVisibility(View.GONE);
	}

	/**
	 * Redraw markers
	 */
	private void redrawMarkers() {

		if (this.mMap == null)
			return;

		hideInfoWin(false);

		// remove all markers
		for (Marker marker : this.mMap.getMarkers()) {
			// The position marker stays so that drawMyLocation can animate it from its current
			// spot instead of jumping.
			if (marker != lastPositionMarker)
				marker.remove();
		}

		// Draw position marker
		if (this.hasCurrentLocation(3600000L, LocationManager.PASSIVE_PROVIDER)
				&& (this.followingUserState == MapPage.FOLLOW || this.followingUserState == MapPage.FOLLOW_CAR_MODE)) {
			Location currentLocation = null;
			if(General.hasGPSDevice(this.context)) {
				currentLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			} else {
				Log.w("MapPAge->redrawMarkers", "activity.getLastKnownLocation returned null, cannot get location service");
			}
			
			if (currentLocation != null)
				this.drawMyLocation(currentLocation, false);
		}

		// add markers
		addMarkersToMap(((MyApp) this.context.getApplication()).eventsDataObject.eventsData);
		this.showClosestEvent(mMap.getCameraPosition());
	}

	/**
	 * Redraw routes
	 */
	private void redrawPolylines(float oldZoom) {
		try {
			// Remove old polylines before adding new ones
			MapHelper.removeExistingPolylines(this.getMap());

			// Add actual route
			List<Location> rawData = RouteAnalyzer.RawPoints;
			// At least two raw points are needed for a line.
			if (rawData != null && RouteAnalyzer.RawPoints.size() > 1) {
				List<Location> points = RouteAnalyzer.RawPoints;

				ArrayList<LatLng> actualRoutePoints = new ArrayList<LatLng>();
				// The width is computed for zoom 0 rather than the current zoom. The z-index puts
				// this route above the server polylines.
				PolylineOptions actualRoute = new PolylineOptions()
						.width(MapHelper
								.getPolylineWidthDependingOnZoom(0f))
						.color(Color.rgb(48, 48, 48)).zIndex(Float.MAX_VALUE);
				RouteAnalyzer.Segment lastSegment = null;
				if (RouteAnalyzer.lastSegments != null
						&& RouteAnalyzer.lastSegments.size() > 0) {
					lastSegment = RouteAnalyzer.lastSegments.get(RouteAnalyzer.lastSegments.size() - 1);
				}
				// once a time gap is found, older points are no longer added
				boolean result = true;
				// Walks backward from LastIndexInFollowingState down to and including
				// FirstNonNullPointIndex, newest point first.
				for (int i = RouteAnalyzer.LastIndexInFollowingState;
						i > RouteAnalyzer.FirstNonNullPointIndex-1; i--) {
					if (points.get(i) == null) {
						continue;
					} else if (lastSegment != null
							&& lastSegment.segmentPoints.size() > 0
							&& (points.get(i).getTime() <= lastSegment.segmentPoints
									.get(
											lastSegment.segmentPoints.size() - 1)
									.getTime() ) ) {
						continue; // this means this point was already processed into server and is in segments
					}
					// The newest point is always kept. Each older point is kept only until the
					// first gap of more than 60 s to its newer neighbour. For example, with times
					// 200 s, 190 s, 100 s, the gap of 90 s between 190 s and 100 s stops the walk,
					// so only 200 s and 190 s are drawn. Once result is false it stays false.
					if (i == RouteAnalyzer.LastIndexInFollowingState) {
						actualRoutePoints.add(new LatLng(
							points.get(i).getLatitude(), points.get(i)
								.getLongitude()));
						continue;
					} else if (points.get(i + 1) != null && (points.get(i + 1).getTime() - points
							.get(i).getTime()) > 60000f) {
						result = false;
					}
					if (result) {
						actualRoutePoints.add(new LatLng(
								points.get(i).getLatitude(), points
										.get(i).getLongitude()));
					}
				}
				// The points are set on the added Polyline, because actualRoute itself holds no
				// points.
				this.mMap.addPolyline(actualRoute).setPoints(actualRoutePoints);
			}

			MapHelper mapHelper = new MapHelper();
			float width = MapHelper
					.getPolylineWidthDependingOnZoom(oldZoom);
			if (((MyApp) this.context.getApplication()).eventsDataObject
					.originalPolylines != null) {

				ArrayList<PolylineOptions> shiftedPolylines = new ArrayList<PolylineOptions>();
				ArrayList<PolylineOptions> originalPolylines = ((MyApp) this.context.getApplication()).eventsDataObject.originalPolylines; 
				ArrayList<Long> savedPolylinesDateCreation = ((MyApp) this.context.getApplication()).eventsDataObject.originalPolylinesTimes;

				for (int i = 0; i < originalPolylines.size(); i++) {

					// Each server polyline is copied with an offset that depends on the zoom. Its
					// original z-index is kept, so the stacking order between routes stays the
					// same.
					PolylineOptions shiftedPolyline = mapHelper
							.getShiftedRoute(originalPolylines.get(i), MapHelper.getShiftDependingOnZoom(oldZoom));

					shiftedPolyline.width(width);
					shiftedPolyline.zIndex(originalPolylines.get(i).getZIndex());
					shiftedPolylines.add(shiftedPolyline);

					// Set empty segment of these points in original route
					for (int m = 0; m < RouteAnalyzer.lastSegments.size(); m++) {
						if (RouteAnalyzer.lastSegments.get(m) == null
								|| RouteAnalyzer.lastSegments.get(m).segmentPoints == null
								|| RouteAnalyzer.lastSegments.get(m).segmentPoints.size() <= 0)
							continue;
						Location thisSegmentFirstPoint = RouteAnalyzer.lastSegments.get(m).segmentPoints
								.get(0);
						if(thisSegmentFirstPoint == null) continue;
						long secondsFrom1970 = savedPolylinesDateCreation
								.get(i)
								.longValue();
						long milliesFrom1970 = secondsFrom1970 * 1000;
						if (thisSegmentFirstPoint.getTime() == milliesFrom1970)
							RouteAnalyzer.lastSegments.set(m, null);

					}
				}
				this.addRoutesToMap(shiftedPolylines);

			}

			// Add segments to map
			if (RouteAnalyzer.lastSegments != null
					&& RouteAnalyzer.lastSegments.size() > 0) {
				// Entries nulled above are skipped. Each remaining segment's colour is chosen from
				// the current time in seconds and its speed index, mapped through
				// Config.raMapSpeedIndexToServerSpeedLevel.
				for (int i = 0; i < RouteAnalyzer.lastSegments.size(); i++) {
					if (RouteAnalyzer.lastSegments.get(i) == null)
						continue;

					ArrayList<LatLng> decodedSegment = MapHelper
							.decodePolylineHash(RouteAnalyzer.lastSegments
									.get(i).polyHash);

					PolylineOptions newPolyline = mapHelper.getShiftedRoute(
							decodedSegment,
							MapHelper.getShiftDependingOnZoom(oldZoom),
							EventsData.selectRouteColorDependingOnTimestampAndSpeed(
									new Date().getTime() / 1000,
									Config.raMapSpeedIndexToServerSpeedLevel.get(RouteAnalyzer.lastSegments
											.get(i).speedIndex)));

					newPolyline.width(width);
					newPolyline.zIndex(Float.MAX_VALUE);

					// As with the current route, the points are also set on the added Polyline
					// itself.
					Polyline newAddedPolyline = this.mMap
							.addPolyline(newPolyline);
					newAddedPolyline.setPoints(newPolyline.getPoints());

				}

			}
		} catch (Exception e) {
			// Any failure in the three passes lands here. The routes refresh button lets the user
			// retry through a reload.
			Log.w("map_page",
					"error when updating routes - " + e.getMessage());
			e.printStackTrace();
			this.hideProgress();
			this.showRoutesRefreshButton();
		}

	}

	/**
	 * Cycles through the follow modes; no tap turns following off, only map gestures or taps do.
	 * From NO_FOLLOW the button re-enters the mode chosen last, except that a tilted map always
	 * enters car mode. For example, car mode, then a drag (NO_FOLLOW), then a tap gives car mode
	 * again.
	 */
	private class LocalizationButtonOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			if (MapPage.this.mMap == null)
				return;

			if (MapPage.this.followingUserState == MapPage.NO_FOLLOW) {
				if ((MapPage.this.lastFollowingUserState == MapPage.NO_FOLLOW || MapPage.this.lastFollowingUserState == MapPage.FOLLOW)
						&& MapPage.this.mMap.getCameraPosition().tilt == 0) {
					MapPage.this.lastFollowingUserState = MapPage.FOLLOW;
					MapPage.this
							.changeUserFollowingState(MapPage.FOLLOW);
				} else {
					MapPage.this.lastFollowingUserState = MapPage.FOLLOW_CAR_MODE;
					MapPage.this
							.changeUserFollowingState(MapPage.FOLLOW_CAR_MODE);
				}
			} else if (MapPage.this.followingUserState == MapPage.FOLLOW) {
				MapPage.this.lastFollowingUserState = MapPage.FOLLOW_CAR_MODE;
				MapPage.this
						.changeUserFollowingState(MapPage.FOLLOW_CAR_MODE);
			} else if (MapPage.this.followingUserState == MapPage.FOLLOW_CAR_MODE) {
				MapPage.this.lastFollowingUserState = MapPage.FOLLOW;
				MapPage.this.changeUserFollowingState(MapPage.FOLLOW);
			}
		}

	}

	/**
	 * Refresh button on click listener. Set the refresh button in the map overlay layout
	 */
	private class RefreshButtonOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			MapPage.this.hideRoutesRefreshButton();
			MapPage.this.hideEventsRefreshButton();
			MapPage.this.showProgress();
			MapPage.this.context.reloadEvents();
			MapPage.this.context.reloadPolylines();
		}

	}

	/**
	 * Change map following state
	 * 
	 * @param state
	 *            - following user state (NO_FOLLOW, FOLLOW, FOLLOW_CAR_MODE)
	 */
	public void changeUserFollowingState(int state) {
		if (state == FOLLOW)
			startUserFollowingMapMode();
		else if (state == FOLLOW_CAR_MODE)
			startUserCarModeFollowing();
		else
			terminateUserFollowing();
	}

	/**
	 * The old mode's updates are removed first. The camera then goes to the best known fix, or
	 * stays at its current target when there is none, at the remembered map-mode zoom with tilt
	 * and bearing 0. Fresh updates are requested from all three providers, and a warning is
	 * scheduled in case no fix comes.
	 */
	private void startUserFollowingMapMode() {
		Log.d("map_page", "startUserFollowingMapMode() called");
		this.terminateUserFollowing();
		this.followingUserState = MapPage.FOLLOW;
		this.followingIcon
				.setImageResource(R.drawable.map_pointer_icon_highlighted);

		Location currentLocation = this
				.getLastAcceptedLocationOrBestProviderLocation();
		// The first fix is seeded here, so a later start can reuse it until the providers deliver
		// one.
		if (this.lastLocationReceivedFromLocationProvider == null)
			this.lastLocationReceivedFromLocationProvider = currentLocation;

		LatLng targetPosition = currentLocation != null ? new LatLng(
				currentLocation.getLatitude(), currentLocation.getLongitude())
				: this.mMap.getCameraPosition().target;
		float actualZoom = this.followingMapModeLastZoom > 0 ? this.followingMapModeLastZoom
				: this.mMap.getCameraPosition().zoom;
		this.followingMapModeLastZoom = actualZoom;
		MapHelper.animateMap(this.mMap, new OurCameraUpdate(targetPosition,
				actualZoom, 0f, 0f));

		if (currentLocation != null)
			this.drawMyLocation(currentLocation, true);

		this.registerForLocationUpdates(LocationManager.GPS_PROVIDER,
				LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER);
		this.showNoCurrentLocationWarningIfNeeded();
	}

	/**
	 * Same sequence as map mode, but the first entry uses zoom 16, a flat map is tilted to 65, and
	 * the bearing is left to onLocationChanged. The position marker is drawn without rotation,
	 * since the camera itself turns.
	 */
	private void startUserCarModeFollowing() {
		Log.d("map_page", "startUserCarModeFollowing() called");
		this.terminateUserFollowing();

		Location currentLocation = this
				.getLastAcceptedLocationOrBestProviderLocation();
		if (this.lastLocationReceivedFromLocationProvider == null)
			this.lastLocationReceivedFromLocationProvider = currentLocation;

		// set folowing state
		this.followingUserState = MapPage.FOLLOW_CAR_MODE;
		this.followingIcon
				.setImageResource(R.drawable.map_pointer_icon_highlighted);
		LatLng targetPosition = currentLocation != null ? new LatLng(
				currentLocation.getLatitude(), currentLocation.getLongitude())
				: this.mMap.getCameraPosition().target;

		float actualZoom = this.followingCarModeLastZoom > 0 ? this.followingCarModeLastZoom
				: 16;

		this.followingCarModeLastZoom = actualZoom;

		// A tilt the user already set is kept; only a flat map gets 65.
		float actualTilt = this.mMap.getCameraPosition().tilt != 0 ? this.mMap.getCameraPosition().tilt
				: 65;

		MapHelper.animateMap(this.mMap, new OurCameraUpdate(targetPosition,
				actualZoom, actualTilt, null));

		if (currentLocation != null)
			this.drawMyLocation(currentLocation, false);

		this.registerForLocationUpdates(LocationManager.GPS_PROVIDER,
				LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER);

		this.showNoCurrentLocationWarningIfNeeded();
	}

	private void terminateUserFollowing() {

		if (locationManager != null)
			locationManager.removeUpdates(this);

		this.followingUserState = MapPage.NO_FOLLOW;
		// followingIcon is null until onActivityCreated has run, so failures here are only logged.
		try{
			this.followingIcon.setImageResource(R.drawable.map_pointer_icon);
		}catch(Exception e){
			Log.w("map_page", "terminateUserFollowing() - error when setting followingIcon drawable - " + e.getMessage());
		}
	}

	/**
	 * Replaces the position marker with a new one at the old marker's spot and animates it to the
	 * fix, so the marker glides instead of jumping. A null fix draws nothing.
	 */
	public void drawMyLocation(Location currentLocation, boolean orientationIndicator) {
		if(currentLocation == null) return;

		MarkerOptions myLocationMarkerOptions = new MarkerOptions();

		if (orientationIndicator) {

			// The fix bearing plus the camera bearing, normalised to [0, 360). For example, 350 +
			// 30 = 380 gives 380 - 360 = 20, and -10 gives -10 + 360 = 350.
			float angle = currentLocation.getBearing()
					+ this.mMap.getCameraPosition().bearing;
			float correctedAngle = (float) (angle - Math.floor(angle / 360) * 360);

			Canvas canvas = new Canvas();
			Bitmap markerBitmap = null, arrowHead = null;
			markerBitmap = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.map_arrow);
			arrowHead = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.arrowhead);
			// The arrow is drawn rotated about its centre onto a transparent bitmap of the same
			// size.
			Bitmap finalImg = Bitmap.createBitmap(markerBitmap.getWidth(),
					markerBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			canvas.setBitmap(finalImg);
			canvas.rotate(correctedAngle, markerBitmap.getWidth() / 2,
					markerBitmap.getHeight() / 2); // the angle is the desired
													// angle of rotation
			canvas.drawBitmap(markerBitmap, 0, 0, null);

			myLocationMarkerOptions
					.position(
							new LatLng(currentLocation.getLatitude(),
									currentLocation.getLongitude()))
					.icon(BitmapDescriptorFactory.fromBitmap(finalImg))
					.anchor(0.5f, 0.5f);
		} else {
			myLocationMarkerOptions.position(
					new LatLng(currentLocation.getLatitude(),
							currentLocation.getLongitude())).icon(
					BitmapDescriptorFactory
							.fromResource(R.drawable.map_arrow))
					.anchor(0.5f, 0.5f);
		}

		LatLng oldPoint = new LatLng(currentLocation.getLatitude(),
				currentLocation.getLongitude());
		if (this.lastPositionMarker != null) {
			oldPoint = new LatLng(
					this.lastPositionMarker.getPosition().latitude,
					this.lastPositionMarker.getPosition().longitude);
			// The field is cleared before removal, so nothing holds a marker that is already
			// removed.
			Marker lastPositionMarkerTmp = this.lastPositionMarker;
			this.lastPositionMarker = null;
			lastPositionMarkerTmp.remove();
		}
		this.lastPositionMarker = this.mMap.addMarker(myLocationMarkerOptions
				.position(oldPoint));
		// The marker moves from oldPoint to the fix. The first time, both points are the same.
		MapHelper.animateMarker(mMap, this.lastPositionMarker,
				new LatLng(currentLocation.getLatitude(), currentLocation
						.getLongitude()), false, null,
				currentLocation.getAccuracy());

	}

	public GoogleMap getMap() {
		return mMap;
	}

	public LatLng getLastMapTarget() {
		return this.lastMapTarget;
	}

	/**
	 * Redraw is needed unless both zooms fall in the same band, each band closed on the left and
	 * open on the right. The bands overlap, and any match is enough. For example, 18.2 and 18.4
	 * share [17.5, 18.5), so nothing is redrawn. A zoom at or above 21 lies in no band and always
	 * redraws.
	 */
	private boolean isPolylineRedrawNeededDependingOnZoomChange(
			float lastZoomWhenPolylinesIndendWasModified2, float zoom) {

		return !(
				numbersAreInLeftSharpInterval(19f, 21f,
						lastZoomWhenPolylinesIndendWasModified2, zoom)

				|| numbersAreInLeftSharpInterval(18f, 19f,
						lastZoomWhenPolylinesIndendWasModified2, zoom)

				|| numbersAreInLeftSharpInterval(17.5f, 18.5f,
						lastZoomWhenPolylinesIndendWasModified2, zoom)

				|| numbersAreInLeftSharpInterval(16.5f, 17.5f,
						lastZoomWhenPolylinesIndendWasModified2, zoom)

				|| numbersAreInLeftSharpInterval(15.51f, 16.5f,
						lastZoomWhenPolylinesIndendWasModified2, zoom)

				|| numbersAreInLeftSharpInterval(14.5f, 15.5f,
						lastZoomWhenPolylinesIndendWasModified2, zoom)

				|| numbersAreInLeftSharpInterval(13.5f, 14.5f,
						lastZoomWhenPolylinesIndendWasModified2, zoom)

				|| numbersAreInLeftSharpInterval(12.5f, 13.5f,
						lastZoomWhenPolylinesIndendWasModified2, zoom)

				|| numbersAreInLeftSharpInterval(11.5f, 12.5f,
						lastZoomWhenPolylinesIndendWasModified2, zoom)

				|| numbersAreInLeftSharpInterval(10.5f, 11.5f,
						lastZoomWhenPolylinesIndendWasModified2, zoom)

				|| numbersAreInLeftSharpInterval(9.5f, 10.5f,
						lastZoomWhenPolylinesIndendWasModified2, zoom)
				|| numbersAreInLeftSharpInterval(9f, 9.5f,
						lastZoomWhenPolylinesIndendWasModified2, zoom));
	}

	/**
	 * True only when every number lies in [min, max); with no numbers it returns true.
	 */
	private boolean numbersAreInLeftSharpInterval(float min, float max,
			float... numbers) {
		for (int i = 0; i < numbers.length; i++) {
			if(numberIsInLeftSharpInterval(min, max, numbers[i]) == false)
				return false;
		}
		return true;
	}
	
	private boolean numberIsInLeftSharpInterval(float min, float max,
			float number) {
		if(number < max && number >= min){
			return true;
		}
		return false;
	}

	/**
	 * Re-entering a mode registers location updates again and moves the camera. NO_FOLLOW only
	 * resets the icon.
	 */
	private void resumeFollowingState(int followingState) {
		Log.d("map_page", "resumeFollowingState() called");
		if (followingState == MapPage.FOLLOW)
			this.changeUserFollowingState(FOLLOW);
		else if (followingState == MapPage.FOLLOW_CAR_MODE)
			this.changeUserFollowingState(FOLLOW_CAR_MODE);
		else {
			this.followingIcon.setImageResource(R.drawable.map_pointer_icon);
		}
	}

	/**
	 * At most one warning is pending at a time. After 10 s, if following is still on and no
	 * provider has a fix at most 1 hour old, a toast says the location is still being sought.
	 */
	public void showNoCurrentLocationWarningIfNeeded() {
		if (this.someTimerIsRunning)
			return;
		this.someTimerIsRunning = true;

		tryingToGetCurrentLocationTimer = new Timer();
		tryingToGetCurrentLocationTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				// Cleared as soon as the timer fires, so the next start of following can schedule
				// a new warning.
				MapPage.this.someTimerIsRunning = false;

				// Run this code on UI thread
				Activity activity = MapPage.this.context != null ? MapPage.this.context
						: MyApp.mainActivity;
				if (activity == null)
					return;
				// The timer runs on its own thread, so the toast and the view checks are posted to
				// the UI thread.
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							Looper.myLooper(); // Prepare current thread for
												// Toast
							if (!MapPage.this.hasCurrentLocation(
									3600000L,
									LocationManager.GPS_PROVIDER,
									LocationManager.NETWORK_PROVIDER,
									LocationManager.PASSIVE_PROVIDER)
									&& (MapPage.this.followingUserState == MapPage.FOLLOW || MapPage.this.followingUserState == MapPage.FOLLOW_CAR_MODE))
								Toast.makeText(
										MapPage.this.context,
										MapPage.this.getResources()
												.getString(
														R.string.trying_to_get_current_location),
										Toast.LENGTH_LONG).show();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

			}

		}, 10000L);
	}

	/**
	 * Reuses the "routes loaded" path (RESULT_OK_ROUTES), so the routes are redrawn from the data already
	 * held and the routes refresh button is hidden.
	 */
	public void refreshRoutesAndEvents() {
		// Because this goes through handleMessage, the isAdded and map-ready checks still apply,
		// and the notification check never runs, since the message is not RESULT_OK_EVENTS.
		Message msg = new Message();
		msg.what = EventsData.RESULT_OK_ROUTES;
		this.handleMessage(msg);
	}

	/**
	 * Set pointer in a new position
	 * 
	 * @param location
	 *            - new location
	 */
	@Override
	public void onLocationChanged(Location location) {
		this.lastLocationReceivedFromLocationProvider = location;

		if (this.followingUserState == MapPage.FOLLOW_CAR_MODE) { // following car
			try {
				
				// non accurate points sometimes draw weird points on the map
				if(location.hasAccuracy() == false
						|| location.getAccuracy() > 30f
						)
					return;

				// A bearing of exactly 0 counts as missing, and the camera keeps its own bearing.
				float bearing = location.hasBearing() && location.getBearing() > 0 ? location
						.getBearing() : this.mMap.getCameraPosition().bearing;
				LatLng target = new LatLng(location.getLatitude(),
						location.getLongitude());
				MapHelper.animateMap(this.mMap, new OurCameraUpdate(target,
						null, null, bearing));
				this.drawMyLocation(location, false);
			} catch (Exception e) {
				Log.w("map_page", "onLocationChanged() error - "
						+ e.getMessage());
			}
		} else if (this.followingUserState == MapPage.FOLLOW) { //following in map mode
			try {

				// non accurate points sometimes draw weird points on the map and then jump back
				if(this.lastAcceptedPointInFollowMapMode == null
						|| 
						(location.getAccuracy() > 0 
						&&
						location.getAccuracy() <= this.lastAcceptedPointInFollowMapMode.getAccuracy()) 
						||
						(location.getAccuracy() > 0 
						&& 
						location.getAccuracy() <= 30f)
						){
					LatLng target = new LatLng(location.getLatitude(),
							location.getLongitude());
					MapHelper
							.animateMap(this.mMap, new OurCameraUpdate(target,
									null, null, null));
					this.drawMyLocation(location, true);
					this.lastAcceptedPointInFollowMapMode = location;
				}
			} catch (Exception e) {
				Log.w("map_page", "onLocationChanged() error - "
						+ e.getMessage());
			}
		}

	}

	private void notifyUserAboutUnsuccesfulInternetConnection() {
		// The static flag limits the toast to one per process for every instance.
		if (!MyApp.userWasNotifiedAboutLackOfInternetConnection)
			Toast.makeText(
					this.getActivity(),
					this.getResources().getString(
							R.string.connection_to_the_internet_was_not_succesful),
					Toast.LENGTH_LONG).show();
		MyApp.userWasNotifiedAboutLackOfInternetConnection = true;
	}

	public void showOrHideZoomButtonsDependingOnUserSettings() {
		// The zoom buttons are shown unless settings_show_zoom_button is false.
		boolean settingsShowZoomButton = this
				.getActivity()
				.getApplication()
				.getSharedPreferences("eds_user_settings",
						Context.MODE_PRIVATE).getBoolean(
						"settings_show_zoom_button", true);
		if (settingsShowZoomButton == false)
			this.setZoomButtonInvisible();
		else
			this.setZoomButtonVisible();
	}

	/**
	 * Any failure, for example before the map exists, is printed and the camera stays put.
	 */
	public void moveMapOnPoint(LatLng target, float zoom, float tilt,
			float bearing) {
		try
		{
			MapHelper.animateMap(this.mMap, new OurCameraUpdate(target,
					zoom, tilt, bearing));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns true, if there is a current location for the specified milliseconds delay from the time specified in locations
	 * @param asOfMinumumTime - maximum age of the location - otherwise the location will be considered too old
	 * @param locationProviders
	 * @return
	 */
	public boolean hasCurrentLocation(long asOfMinumumTime, String... locationProviders) {
		if(locationManager == null) return false;
		for (int i = 0; i < locationProviders.length; i++) {
			if (locationManager.getLastKnownLocation(locationProviders[i]) != null
					&& System.currentTimeMillis()
							- locationManager.getLastKnownLocation(
									locationProviders[i]).getTime() <=
											asOfMinumumTime
					) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Platform location callback; status changes are ignored.
	 */
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@SuppressWarnings("deprecation")
	private Location getLastAcceptedLocationOrBestProviderLocation() {
		Location currentLocation = this.lastLocationReceivedFromLocationProvider;

		if(General.hasGPSDevice(this.context)) {
			if(currentLocation == null)
				currentLocation = locationManager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} else {
			Log.w("MapPAge->getLastAcceptedLocationOrBestProviderLocation", "activity.getLastKnownLocation returned null, cannot get location service");
			return currentLocation;
		}

		if (currentLocation == null) {
			currentLocation = locationManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		if (currentLocation == null)
			currentLocation = locationManager
					.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

		return currentLocation;
	}

	/**
	 * Each provider gets a minimum interval of 1000 ms and a minimum distance of 5 m. When
	 * General.hasGPSDevice returns false nothing is registered, so following only shows the
	 * initial fix.
	 */
	private void registerForLocationUpdates(String... providers) {
		for (int i = 0; i < providers.length; i++)
			if(General.hasGPSDevice(this.context)) {
				locationManager.requestLocationUpdates(providers[i],
						1000L,
						5f, this);
			} else {
				Log.w("MapPAge->registerForLocationUpdates", "activity.requestLocationUpdates returned null, cannot get location service");
			}
	}

	/**
	 * True if any loaded event lies within 20 of the point, measured by
	 * MapHelper.distanceBetweenPoints. An empty list gives false.
	 */
	private boolean isEventCurrent(LatLng eventPosition) {
			ArrayList<Event> eventsData = ((MyApp) this.context.getApplication()).eventsDataObject.eventsData;
			for (int i = 0; i < eventsData.size(); i++) {
				if (MapHelper.distanceBetweenPoints(eventPosition,
						new LatLng(eventsData.get(i).lat, eventsData.get(i).lng)) <= 20.0)
					return true;
			}

		return false;
	}

	private void hideEventsAndRoutesIfOldEnough() {
		// Each data set is cleared once it is older than 300000 ms (5 minutes). For example, a
		// success at T followed by a failure at T plus 6 minutes removes the events from both the
		// map and the shared data.
		if (this.lastEventsUpdateTime
				+ 300000L < System
				.currentTimeMillis())
			this.removeEventsFromMap();
		if (this.lastRoutesUpdateTime
				+ 300000L < System
				.currentTimeMillis())
			this.removeRoutesFromMap();
	}

	private void removeEventsFromMap() {
		if (this.mMap == null)
			return;

		ArrayList<Marker> markers = (ArrayList<Marker>) mMap.getMarkers();
		// Walks backward over the map's marker list while removing, and keeps the position marker.
		for (int i = markers.size() - 1; i >= 0; i--)
			if (markers.get(i) != this.lastPositionMarker)
				markers.get(i).remove();

		((MyApp) this.context.getApplication()).eventsDataObject.clearEvents();
	}

	private void removeRoutesFromMap() {
		if (this.mMap == null)
			return;

		ArrayList<Polyline> polylines = (ArrayList<Polyline>) mMap
				.getPolylines();
		// Removes every polyline, including the current route, before clearing the shared route
		// data.
		for (int i = polylines.size() - 1; i >= 0; i--)
			polylines.get(i).remove();

		((MyApp) this.context.getApplication()).eventsDataObject.clearRoutes();
	}

	/**
	 * Following stops and the point is stored twice: once for the camera move in onResume or
	 * onGlobalLayout, and once for the check in handleMessage that the event still exists.
	 */
	public void showNotification(LatLng target) {
		Log.d("map_page", "showNotification() called");
		this.changeUserFollowingState(MapPage.NO_FOLLOW);
		this.notificationMapTarget = target;
		this.notificationMapTargetToBeControlledForCurrentness = target;

		Log.d("notification_debug", "mapPage5 - " + this.toString());
	}

	public int getFollowingState() {
		return this.followingUserState;
	}

	public void showLiveTrafficInfoButton() {
		// The banner stays visible while settings_show_live_traffic_info is false, which is the
		// default. Tapping it sets the preference to true, so the banner is not shown again.
		boolean editPreferenceshowLiveTrafficInfo = this.context.getSharedPreferences("eds_user_settings",
				Context.MODE_PRIVATE).getBoolean(
				"settings_show_live_traffic_info", false);
		if(!editPreferenceshowLiveTrafficInfo){
			((LinearLayout)this.view.findViewById(R.id.showLiveTrafficInfoLayout)).setVisibility(View.VISIBLE);
			((ImageView)this.view.findViewById(R.id.liveTrafficInfo)).setOnClickListener(new LiveTrafficButtonOnClickListener());
		}
	}
	
	private class LiveTrafficButtonOnClickListener implements
	View.OnClickListener {

    @Override
    public void onClick(View arg0) {
    	((LinearLayout)MapPage.this.view.findViewById(R.id.showLiveTrafficInfoLayout)).setVisibility(View.GONE);
		SharedPreferences.Editor edit = MapPage.this.context.getSharedPreferences("eds_user_settings",
				Context.MODE_PRIVATE).edit();
		// The old key is removed and written again in the same edit, and commit writes it
		// synchronously before the page changes.
		edit.remove("settings_show_live_traffic_info")
				.putBoolean(
						"settings_show_live_traffic_info",
						true);
		edit.commit();
		MapPage.this.context.goToPage(LiveTraffic.class);
    }

}
	
	/**
	 * Builds the detail page from the hidden TextViews that showInfoWin filled in, so the page
	 * matches what the window showed. Coordinates go through Float.valueOf and lose double
	 * precision. Any parse failure is logged and the page is not opened.
	 */
	private class InfoWindowOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			ViewGroup currentView = (ViewGroup) v;
			MainActivity exstraDataActivity = MapPage.this.context;

			try {
				String title = ((TextView) currentView
						.findViewById(R.id.infoWinTitle)).getText().toString();
				String address = ((TextView) currentView
						.findViewById(R.id.infoWinLocation)).getText()
						.toString();
				String description = ((TextView) currentView
						.findViewById(R.id.infoWinText)).getText().toString();
				String actualisationDate = (MapPage.this.context.getResources().getString(R.string.updated))
						+ " "
						+ ((TextView) currentView
								.findViewById(R.id.infoWinActualisationDate))
								.getText().toString();
				float lat = Float.valueOf(((TextView) currentView
						.findViewById(R.id.infoWinEventLat)).getText()
						.toString());
				float lng = Float.valueOf(((TextView) currentView
						.findViewById(R.id.infoWinEventLng)).getText()
						.toString());
				int iconDrawable = Integer
						.valueOf(((TextView) currentView
								.findViewById(R.id.infoWinEventIconId))
								.getText().toString());

				ListPageDetail defaultPageDetail = new ListPageDetail();
				defaultPageDetail.setActualisationDate(actualisationDate)
						.setDescription(description).setTitle(title)
						.setLocation(address).setImage(iconDrawable)
						.setLatLng(lat, lng);

				exstraDataActivity.goToPage(defaultPageDetail);
			} catch (Exception e) {
				Log.w("map_page",
						"InfoWindowOnClickListener-onClick() error- "
								+ e.getMessage());
				e.printStackTrace();
			}
		}
	}

	private class OnZoomButtonOnClickListener implements View.OnClickListener {

		public static final int ZOOM_IN = 0;
		public static final int ZOOM_OUT = 1;
		/**
		 * ZOOM_IN or ZOOM_OUT; any other value makes a click do nothing.
		 */
		int zoomSwitch;

		public OnZoomButtonOnClickListener(int switchType) {
			this.zoomSwitch = switchType;
		}

		@Override
		public void onClick(View v) {

			// Zooms by one level, keeping target, tilt and bearing. Zooming out below 9 is bounced
			// back by onCameraChange.
			if (this.zoomSwitch == ZOOM_IN) {
				MapHelper.animateMap(
						MapPage.this.mMap,
						new OurCameraUpdate(MapPage.this.mMap.getCameraPosition().target,
								MapPage.this.mMap.getCameraPosition().zoom + 1, MapPage.this.mMap
										.getCameraPosition().tilt, MapPage.this.mMap
										.getCameraPosition().bearing));
			} else if (this.zoomSwitch == ZOOM_OUT)
				MapHelper.animateMap(
						MapPage.this.mMap,
						new OurCameraUpdate(MapPage.this.mMap.getCameraPosition().target,
								MapPage.this.mMap.getCameraPosition().zoom - 1, MapPage.this.mMap
										.getCameraPosition().tilt, MapPage.this.mMap
										.getCameraPosition().bearing));
		}

	}

	@Override
	public void onMarkerDragEnd(Marker arg0) {

	}

	@Override
	public void onMarkerDragStart(Marker arg0) {

	}

	@Override
	public void onMarkerDrag(Marker arg0) {

	}

	@Override
	public void onProviderDisabled(String arg0) {

	}

	@Override
	public void onProviderEnabled(String arg0) {

	}
	
	//////////////////////
	// INFO WINDOW REPORT NO ACTUAL
	//////////////////////
	
	private class NoActualOnClickListener implements View.OnClickListener,
			Handler.Callback {

		/**
		 * The event's own id rather than its list index. The server call and markedAsNoActual both
		 * use it.
		 */
		private int EventId;

		public NoActualOnClickListener(int eventId) {
			this.EventId = eventId;
		}

		@Override
		public void onClick(View arg0) {
			AlertDialog.Builder adb = new AlertDialog.Builder(MapPage.this.context);
			adb.setMessage(MapPage.this.getResources().getString(R.string.no_actual_confirm_text));
			adb.setPositiveButton(MapPage.this.getResources().getString(R.string.yes), new ConfirmDialogClickListener(
					this.EventId, this));
			adb.setNegativeButton(MapPage.this.getResources().getString(R.string.no), new ConfirmDialogClickListener(
					this.EventId, this));
			adb.show();
		}

		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == MarkAsNoActual.RESPONSE_SUCCESS) {
				// Mark local as no actual
				((MyApp) MapPage.this.context.getApplication()).markedAsNoActual.add(this.EventId);
				Button noActualButton = (Button) MapPage.this.view
						.findViewById(R.id.noActualButton);
				if (noActualButton != null)
					noActualButton.setVisibility(View.GONE);
				ProgressBar noActualProgress = (ProgressBar) MapPage.this.view
						.findViewById(R.id.noActualProgress);
				if (noActualProgress != null)
					noActualProgress.setVisibility(View.GONE);
				((TextView) MapPage.this.view.findViewById(R.id.noActualText))
						.setVisibility(View.VISIBLE);
			} else {
				ProgressBar noActualProgress = (ProgressBar) MapPage.this.view
						.findViewById(R.id.noActualProgress);
				if (noActualProgress != null)
					noActualProgress.setVisibility(View.GONE);
				TextView noActualText = (TextView) MapPage.this.view
						.findViewById(R.id.noActualText);
				if (noActualText != null)
					noActualText.setVisibility(View.GONE);
				Button noActualButton = (Button) MapPage.this.view
						.findViewById(R.id.noActualButton);
				noActualButton.setText(MapPage.this.getResources().getString(R.string.no_actual));
				noActualButton.setVisibility(View.VISIBLE);
				Toast.makeText(MapPage.this.context, MapPage.this.getResources().getString(R.string.no_actual_failed), Toast.LENGTH_LONG)
							.show();
			}
			return false;
		}

		/**
		 * On yes, clears the button label, shows the progress bar and starts the background
		 * report, which calls back into the enclosing listener. On no, only closes the dialog.
		 */
		class ConfirmDialogClickListener implements
				DialogInterface.OnClickListener {
			private int eventId;
			private Handler.Callback callback;

			public ConfirmDialogClickListener(int eventId, Handler.Callback callback) {
				this.eventId = eventId;
				this.callback = callback;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Button noActualButton = (Button) MapPage.this.view
							.findViewById(R.id.noActualButton);
					if (noActualButton != null)
						noActualButton.setText("");

					ProgressBar noActualProgress = (ProgressBar) MapPage.this.view
							.findViewById(R.id.noActualProgress);
					noActualProgress.setVisibility(View.VISIBLE);
					try {
						new MarkAsNoActual(this.eventId, this.callback)
								.execute();
					}catch(Exception e){
						e.printStackTrace();
					}
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					dialog.dismiss();
					break;
				}
			}
		}

	}

	/**
	 * Reports to the server that the event is no longer current.
	 */
	private class MarkAsNoActual extends AsyncTask<String, Void, String> {

		/**
		 * Delivered as Message.what to the callback's handleMessage.
		 */
		public static final int RESPONSE_ERROR = 0;
		public static final int RESPONSE_SUCCESS = 1;

		private int eventId;
		private Handler.Callback callback;
		/**
		 * Stays null when the request failed, which onPostExecute treats as an error.
		 */
		private JSONObject httpResponse = null;

		public MarkAsNoActual(int eventId, Handler.Callback callback) {
			this.eventId = eventId;
			this.callback = callback;
		}

		@Override
		protected String doInBackground(String... address) {
			try {

				String encodedRequest = Config.markAsNoActualURL + "&event="
						+ URLEncoder.encode(String.valueOf(this.eventId),
								"utf-8");
				Log.d("Zakodovane", encodedRequest);
				ServerCall serverCall = new ServerCall(encodedRequest);
				this.httpResponse = serverCall.executeHttpGetJSon();
				Log.d("Odpoved", " z http: " + this.httpResponse.toString());

			} catch (Exception e) {
				this.httpResponse = null;
				e.printStackTrace();
			}
			return "Executed";
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if (this.httpResponse == null)
					throw new JSONException("Zly call na server");
				if(!this.httpResponse.get("errorMessage").toString().equals("")) {
					throw new JSONException("Call sa nevykonal - chyba");
				}

				this.callback
						.handleMessage(new Handler()
								.obtainMessage(MarkAsNoActual.RESPONSE_SUCCESS));

			} catch (JSONException e) {
				e.printStackTrace();

				this.callback
						.handleMessage(new Handler()
								.obtainMessage(MarkAsNoActual.RESPONSE_ERROR));

			}
		}

	}

}
