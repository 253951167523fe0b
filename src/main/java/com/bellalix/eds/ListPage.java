package com.bellalix.eds;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.bellalix.data.Config;
import com.bellalix.data.Event;
import com.bellalix.data.EventsData;
import com.bellalix.data.General;
import com.bellalix.data.GoogleApiHandler;
import com.bellalix.data.GoogleApiResponseObject;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Fragment listing events for the active region. It is also the Handler callback for data reloads
 * and geocoding replies, and it tracks scroll position across reloads.
 */
public class ListPage extends Fragment implements Handler.Callback,
		View.OnClickListener, AdapterView.OnItemSelectedListener,
		GoogleApiClient.ConnectionCallbacks {

	private boolean isLoadedFirstTime;
	MainActivity context;
	ProgressDialog pDialog;
	private boolean lastUpdateWasSuccesful;
	private ListEventAdapter listEventAdapter;
	private ListView listView;
	private int selectedItemIndex; // for ListView
	private int top; // for ListView

	private LocationManager mLocationManager;

	/**
	 * Dropdown - po zmene hodnoty sa zavola metoda onItemSelected() v tomto
	 * objekte activity
	 **/
	private Spinner regionsSpinner = null;

	/**
	 * This is compared with the data set's update time to skip redundant redraws. refreshListItems
	 * lowers it to Long.MIN_VALUE to force one.
	 */
	private long lastEventsUpdateTime = -1;

	/**
	 * Public constructor, required by the system
	 **/
	public ListPage() {
		Log.d("list_page", "ListPage() called");
	}

	@Override
	public void onAttach(Activity activity) {
		Log.d("list_page", "onAttach() called");
		super.onAttach(activity);
		this.context = (MainActivity) activity;
		mLocationManager = (LocationManager) activity
				.getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("list_page", "onCreateView() called");
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.list_page, container, false);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d("list_page", "onActivityCreated() called");
		super.onActivityCreated(savedInstanceState);
		// Create the list fragment's content
		listEventAdapter = new ListEventAdapter(context);

		((Button) this.getView().findViewById(R.id.eventsListRefreshButton))
				.setOnClickListener(this);

		((ImageView) this.getView().findViewById(R.id.refreshListButton))
				.setOnClickListener(this);

		regionsSpinner = (Spinner) this.getView()
				.findViewById(R.id.spinner1);
		
		//aby dropdown spravne ukazoval aktivny kraj
		int position = ((ArrayAdapter<String>) regionsSpinner
				.getAdapter()).getPosition(Config.activeRegion);	
		// This falls back when the stored region is not among the spinner items, and is set before
		// the listener is attached.
		if (position == -1) {
			position = getRegionPositionInSpinner("Bratislavský kraj");
		}
		regionsSpinner.setSelection(position);
		regionsSpinner.setOnItemSelectedListener(this);

		// A fresh start, or a restore whose saved flag is true, counts as a first load.
		// onSaveInstanceState always stores false, so restored fragments skip the location lookup.
		if (savedInstanceState == null || savedInstanceState.getBoolean("isLoadedFirstTime")) {
			isLoadedFirstTime = true;
			/*
			 * zisti, ktory je najblizsi zmysluplny kraj pre aktualnu polohu
			 * pouzivatela
			 */
			if (mLocationManager != null
					&& mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER) != null) {
				showEventsFromRegionDependingOnUserCurrentLocation();
			}
		} else {
			isLoadedFirstTime = false;
		}

	}

	@Override
	public void onResume() {
		Log.d("list_page", "onResume() called");
		super.onResume();
		// The location manager is fetched again here. refreshListItems then rebuilds the list
		// through handleMessage, using what RESULT_OK_EVENTS.
		mLocationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		if (listView != null) {
			listView.setSelectionFromTop(selectedItemIndex, top);
		}
		this.refreshListItems();
	}
	
	@Override
	public void onPause() {
		Log.d("list_page", "onPause() called");
		super.onPause();
		saveScrollState();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d("list_page", "onSaveInstanceState() called");
		super.onSaveInstanceState(outState);
		outState.putBoolean("isLoadedFirstTime", false);
	}

	@Override
	public void onClick(View view) {
		// Only the icon button repopulates immediately. The other button waits for the reload to
		// report back through handleMessage.
		if (view.getId() == R.id.refreshListButton) {
			showProgress();
			context.reloadEvents();
			context.reloadPolylines();
			this.populateEventsList();
		} else {
			showProgress();
			context.reloadEvents();
			context.reloadPolylines();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		String tmp = parent.getItemAtPosition(position).toString();
		// This compares references, not string contents. Equal but distinct strings still count as
		// a change and trigger a repopulate.
		if (tmp != Config.activeRegion) {
			Config.activeRegion = tmp;
			ListView listView = populateEventsList();

			// we put data into horizontal detail part
			if (General.isHorizontalTablet(context)) {
				populateEventDetail(listView);
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		Log.d("list_page", "handleMessage() called");
		// fragment uz nemusi byt pripojeny k aktivite
		if (!this.isAdded()) {
			return false;
		}
		
		saveScrollState();
		
		// ak sa jedna o reakciu na refresh aktualnej polohy uzivatela -> GPS
		if (msg.obj != null && msg.obj instanceof GoogleApiResponseObject) {
			// dostaneme objekt a v nom JSON, podla ktoreho zistime kraj, v
			// ktorom sa pouzivatel nachadza
			try {
				// A geocoding reply. If anything fails, the first region in the array is used
				// instead.
				Config.activeRegion = (this.getRegionFromJson(((GoogleApiResponseObject) msg.obj).getResponse()));		
				// vyberieme v dropdown kraj, ktory vrati google maps api
				regionsSpinner.setSelection(getRegionPositionInSpinner(Config.activeRegion));
				// zobrazime tento kraj v zozname
				populateEventsList();
			} catch (Exception e) {
				// pri chybe sa pouzije prvy kraj zo zoznamu
				Config.activeRegion = getResources().getStringArray(
						R.array.region_arrays)[0];
				populateEventsList();
				regionsSpinner.setSelection(0);
				e.printStackTrace();
			}
			return true;
		}
		
		// RESULT_OK_EVENTS means success. A failed load or connection shows the load error. Any
		// other code is treated as a success with no error text.
		lastUpdateWasSuccesful = (msg.what == EventsData.RESULT_OK_EVENTS) ? true : false;

		if ((msg.what == EventsData.RESULT_FAILED_EVENTS) || (msg.what == EventsData.RESULT_CONNECTION_UNSUCCESFUL_EVENTS)) {
			((TextView) getView().findViewById(R.id.eventListErrorText))
					.setText(getResources().getString(
							R.string.failed_when_loading_events));
			((ViewGroup) getView().findViewById(R.id.eventListErrorHolder))
					.setVisibility(View.VISIBLE);
		} else if ((((MyApp) context.getApplication())).eventsDataObject.eventsData == null
				|| ((((MyApp) context.getApplication())).eventsDataObject.eventsData
						.size() < 1)) {
			((TextView) getView().findViewById(R.id.eventListErrorText))
					.setText(context.getResources().getString(
							R.string.no_events_were_reported));
			((ViewGroup) getView().findViewById(R.id.eventListErrorHolder))
					.setVisibility(View.VISIBLE);
		} else {

			// Ak by sa nezmenil datum updatu udalosti, nie je co prekreslovat
			if ((((MyApp) context.getApplication())).eventsDataObject.getEventsUpdateTime() <= this.lastEventsUpdateTime) {
				hideProgress();
				return true;
			}
			// inak sa len "redrawuju eventy"
			else {
				Log.d("list_page", "redrawing events");
				((ViewGroup) getView().findViewById(R.id.eventListErrorHolder))
						.setVisibility(View.GONE);

				ListView listView = populateEventsList();
				// ak sme na tablete
				if (General.isHorizontalTablet(this.context)) {
					populateEventDetail(listView);
				}

				this.lastEventsUpdateTime = (((MyApp) context.getApplication())).eventsDataObject
						.getEventsUpdateTime();
			}
		}

		hideProgress();

		// scroll back to previous position
		listView = (ListView) context.findViewById(R.id.eventListHolder);
		restoreScrollState();
		listView.invalidateViews();

		return true;
	}

	/**
	 * Vyprazdni zoznam a zobrazi progress bar namiesto tlacidla refresh
	 **/
	private void showProgress() {
		Log.d("ListPage", "showProgress() called");
		// The list is cleared so stale rows are not shown while a reload is in progress.
		ListView listView = (ListView) context.findViewById(R.id.eventListHolder);
		if (listView != null) {
			// provide empty ArrayAdapter
			listEventAdapter.setData(null);
			listView.setAdapter(listEventAdapter);
			listEventAdapter.notifyDataSetChanged();
		}

		// Hide error view
		((ViewGroup) getView().findViewById(R.id.eventListErrorHolder))
				.setVisibility(View.INVISIBLE);

		// vypis progress
		ProgressBar pb = ((ProgressBar) getView().findViewById(
				R.id.refreshListProgressBar));
		if (pb != null) {
			pb.setVisibility(View.VISIBLE);
		}

		// refresh image icon
		ImageView img = ((ImageView) getView().findViewById(
				R.id.refreshListButton));
		if (img != null) {
			img.setVisibility(View.GONE);
		}
	}

	private void hideProgress() {

		Log.d("ListPage", "hideProgress() called");

		ProgressBar pb = ((ProgressBar) getView().findViewById(
				R.id.refreshListProgressBar));
		if (pb != null) {
			pb.setVisibility(View.GONE);
		}
		// refresh image icon
		ImageView img = ((ImageView) getView().findViewById(
				R.id.refreshListButton));
		if (img != null) {
			img.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Naplni ListView udalostami aktivneho regionu
	 * 
	 * @return {@link ListView}
	 **/
	private ListView populateEventsList() {

		Log.d("list_page", "populateEventsList() called. Region = " + Config.activeRegion);

		ListView listView = (ListView) getView().findViewById(
				R.id.eventListHolder);
		List<Event> data = this.eventsByRegion(Config.activeRegion);

		//jednoducho oznacime textom o nezobrazeni ziadnych udalosti list
		String message = "";
		// The load-failure text takes precedence over the empty-region text. Only the failure case
		// shows the retry button.
		if (!lastUpdateWasSuccesful) {
			message = context.getResources().getString(
					R.string.failed_when_loading_events);
			((TextView) getView().findViewById(R.id.eventListErrorText))
					.setText(message);
			((ViewGroup) getView().findViewById(R.id.eventListErrorHolder))
					.setVisibility(View.VISIBLE);
			((Button) getView().findViewById(R.id.eventsListRefreshButton))
					.setVisibility(View.VISIBLE);
		} else if (data == null || data.size() == 0) {
			message = context.getResources().getString(
					R.string.no_events_were_reported);
			((TextView) getView().findViewById(R.id.eventListErrorText))
					.setText(message);
			((ViewGroup) getView().findViewById(R.id.eventListErrorHolder))
					.setVisibility(View.VISIBLE);
			((Button) getView().findViewById(R.id.eventsListRefreshButton))
					.setVisibility(View.GONE);
		} else {
			((ViewGroup) getView().findViewById(R.id.eventListErrorHolder))
					.setVisibility(View.GONE);
		}

		listEventAdapter.setData(data);
		listView.setAdapter(listEventAdapter);
		listEventAdapter.notifyDataSetChanged();

		return listView;

	}

	/**
	 * Vsetky udalosti aktivneho regionu (vybraneho v spinnere)
	 * 
	 * @return {@link List}, alebo null ak nie su ziadne data o udalostiach
	 **/
	private List<Event> eventsByRegion(String region) {
		// This returns an empty list when nothing matches, but null when no data is loaded yet. It
		// compares against Config.activeRegion, not the region argument, with accents removed and
		// case ignored.
		List<Event> result = new ArrayList<Event>();

		if (((MyApp) context.getApplication()).eventsDataObject.eventsData != null) {

			for (int i = 0; i < ((MyApp) context.getApplication()).eventsDataObject.eventsData
					.size(); i++) {
				Event event = ((MyApp) context.getApplication()).eventsDataObject.eventsData
						.get(i);
				if (General.removeAccents(event.region).toLowerCase()
						.equals(General.removeAccents(Config.activeRegion)
								.toLowerCase())) {
					result.add(event);
				}
			}

			return result;
		}

		return null;
	}

	/**
	 * Zobrazi detail prvej udalosti zo zoznamu, alebo prazdny stav
	 * 
	 * @param listView
	 *            rodic pre vytvoreny riadok zoznamu
	 **/
	private void populateEventDetail(ListView listView) {
		FrameLayout fl = (FrameLayout) context
				.findViewById(R.id.events_combo_layout);
		TextView emptyEvent = (TextView) context
				.findViewById(R.id.empty_event);

		// On a horizontal tablet, the first row is built off screen and clicked programmatically
		// to fill the detail pane.
		if (!listEventAdapter.isEmpty()) {
			View view = listEventAdapter.getView(0, null, listView);
			listEventAdapter.onClick(view);

			if (emptyEvent != null) {
				emptyEvent.setVisibility(View.GONE);
			}
			if (fl != null) {
				fl.setVisibility(View.VISIBLE);
			}

		} else {
			if (fl != null) {
				fl.setVisibility(View.GONE);
			}
			if (emptyEvent != null) {
				emptyEvent.setVisibility(View.VISIBLE);
			}
		}
	}

	private void saveScrollState() {
		if (listView != null) {
			selectedItemIndex = listView.getFirstVisiblePosition();
			View v = listView.getChildAt(0);

			// pixel offset from top of first visible
			top = (v == null) ? 0 : v.getTop();
		}
	}

	private void restoreScrollState() {
		if (listView != null) {
			listView.setSelectionFromTop(selectedItemIndex, top);
		}
	}

	public void refreshListItems() {
		this.showProgress();
		// The minimum long value guarantees that the next update-time comparison counts as newer.
		this.lastEventsUpdateTime = Long.MIN_VALUE;
		// vynutime prekreslenie zoznamu ako po uspesnom nacitani udalosti
		if(((MyApp) context.getApplication()).eventsDataObject != null){
			Message msg = new Message();
			msg.what = EventsData.RESULT_OK_EVENTS;
			this.handleMessage(msg);
		}
	}

	private String getRegionFromJson(JSONObject json) {
		String result = null;
		try {
			// The JSON text is searched for the first region name it contains, in array order. If
			// none is found, the first region is returned, as the handler's error path uses.
			result = json.toString();

			// hladame nazov kraja v texte JSON odpovede
			String[] regions = getResources().getStringArray(
					R.array.region_arrays);

			for (int i = 0; i < regions.length; i++) {
				if (result.contains(regions[i])) {
					return regions[i];
				}
			}
			return regions[0];

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;

	}

	/**
	 * Funkcia vrati spravnu poziciu v Spinner sablone pre dany string -> nazov
	 * regiona
	 * */
	private int getRegionPositionInSpinner(String region) {
		String[] regions = getResources()
				.getStringArray(R.array.region_arrays);
		for (int i = 0; i < regions.length; i++) {
			if (regions[i].compareTo(region) == 0) {
				return i;
			}
		}
		// An unknown name maps to position 0, the first region.
		return 0;
	}

	/**
	 * Called when the client is connected; shows events from the region
	 * of the user's current location.
	 */
	@Override
	public void onConnected(Bundle dataBundle) {
		 this.showEventsFromRegionDependingOnUserCurrentLocation();
	}

	/**
	 * Podla poslednej znamej polohy zisti cez Google geocoding API kraj
	 * pouzivatela
	 */
	public void showEventsFromRegionDependingOnUserCurrentLocation() {
		if (mLocationManager != null
				&& mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER) != null) {
			Log.d("list_page", "showEventsFromRegionDependingOnUserCurrentLocation - if branch");
			Location mCurrentLocation = mLocationManager
					.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

			HashMap<String, String> addRequests = new HashMap<String, String>();
			// The last passive fix is sent as latitude and longitude. The reply comes back through
			// handleMessage as a GoogleApiResponseObject.
			addRequests.put("latlng", mCurrentLocation.getLatitude() + ","
					+ mCurrentLocation.getLongitude());
			addRequests.put("sensor", "true");
			addRequests.put("language", "sk");
			addRequests.put("country", "SK");
			String url = "https://maps.googleapis.com/maps/api/geocode/json?key=YOUR_API_KEY";
			GoogleApiHandler app = new GoogleApiHandler(this);
			app.makeCall(addRequests, url);
		}
	}

	/**
	 * Metoda rozhrania ConnectionCallbacks - nic sa nevykona (prazdna)
	 */
	@Override
	public void onConnectionSuspended(int i) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	public ListPage getInstance(){
		return this;
	}

}
