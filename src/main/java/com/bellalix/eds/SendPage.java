/*
 * Lets the user report a road event: they pick one of eleven event buttons and one of three
 * direction buttons, may type a note, and a street address is found for the point in
 * popupLat/popupLon. That point comes from the device location providers or from
 * ChangeLocationActivity. Either way it goes to GoogleApiHandler, and handleMessage parses the
 * geocoding JSON into street, street_number and city and sets isAddressFounded. The send button
 * checks the three choices, builds a message text and starts SendEvent, which posts the fields to
 * Config.sendEventURL and on success clears the form and calls goBack. A 10-second timer shows the
 * no-address state if no device fix has been accepted by then.
 */
package com.bellalix.eds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bellalix.data.Config;
import com.bellalix.data.General;
import com.bellalix.data.GoogleApiHandler;
import com.bellalix.data.GoogleApiResponseObject;
import com.bellalix.data.Installation;
import com.bellalix.data.ServerCall;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the Handler.Callback handed to GoogleApiHandler, so geocoding replies land in
 * handleMessage, and as the LocationListener registered with LocationManager.
 */
public class SendPage extends Fragment implements Handler.Callback, LocationListener {

	/**
	 * The button tags set in initEventButtons run 0 to 10 and are sent as kind = tag + 2.
	 */
	Button nehodaButton, obmedzenieButton, hliadkaButton, mobilnaHliadkaButton,
		   radarButton, mobilnyRadarButton, kolonaButton, cestariButton,
		   uzavierkaButton, neupraveneCestyButton, skrizenyKamionButton;

	Button anotherDirectionButton, cancelButton, sendButton, changeLocationButton, intoTownButton, fromTownButton;
	/**
	 * Null means nothing is chosen; the send click needs both of these non-null, and the toggle
	 * listeners set them back to null when a selected button is clicked again.
	 */
	Button selectedEventButton = null;
	Button selectedDirectionButton = null;
	EditText directionEditText, noteEditText;
	TextView locationTextView;
	/**
	 * Gives the anonymous listener and timer classes a direct handle to this fragment, and is
	 * passed to GoogleApiHandler as the callback.
	 */
	private SendPage sendDialogInstance = this;


	/**
	 * Gate for sending: set by a non-empty geocoded address or by
	 * showAddressFromMapLocationLayout, cleared by showNoLocationLayout and on each new view.
	 */
	boolean isAddressFounded = false;
	/**
	 * Picks the fallback when geocoding fails: the "entered on map" text for a map-chosen point,
	 * the "address not found" text for a device fix.
	 */
	boolean isLocationFromCoordinates = false;
	/**
	 * Set in onActivityResult so the onResume that follows the map screen keeps the typed note and
	 * direction.
	 */
	boolean mReturningWithResult = false;
	/**
	 * Filled by handleMessage and sent in SendEvent. Only getLocationWithCoordinates clears them,
	 * and handleMessage stops scanning results once both city and street are non-empty.
	 */
	private String street = "";
    private String street_number = "";
    private String city = "";
    /**
     * A zoom of -1 with lat and lon of 0 means no point is known yet; changeLocationButton passes
     * the point to the map only when all three differ from these values.
     */
    float popupZoom = -1;
    double popupLat = 0;
    double popupLon = 0;


	private Location location;
	/**
	 * Accuracy baseline for onLocationChanged; null means the next fix is accepted whatever its
	 * accuracy. onResume resets it when the page is shown fresh.
	 */
	private Location lastAcceptedPointInFollowMapMode = null;
	/**
	 * First choice of getLastAcceptedLocationOrBestProviderLocation; only getCurrentLocation fills
	 * it, and only while it is null.
	 */
	private Location lastLocationReceivedFromLocationProvider = null;
	private LocationManager locationManager;
	/**
	 * True from registering for updates until a fix is accepted or a map point is chosen; the
	 * timer acts only while it is still true.
	 */
	private boolean locationRequestSentButNotAnswered;

	ProgressBar changeLocationProgressBar;
	ProgressBar reportEventProgressBar;

	public static SendPage newInstance() {
		return new SendPage();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	String tag = "send_page";
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(tag, "onCreateView called");
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.send_dialog, container, false);

		// The buttons and their listeners must exist before onResume touches directionEditText.
		initButtons(rootView);

		changeLocationProgressBar = (ProgressBar) rootView.findViewById(R.id.changeLocationProgressBar);
		reportEventProgressBar = (ProgressBar) rootView.findViewById(R.id.reportEventProgressBar);
		locationTextView = (TextView) rootView.findViewById(R.id.locationTextView);
		noteEditText = (EditText) rootView.findViewById(R.id.noteEditText);

		// A freshly created view cannot send until a new address has been resolved.
		isAddressFounded = false;
		locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		// locationManager has to be assigned first, because getCurrentLocation reads last known
		// positions and registers listeners through it.
		this.getCurrentLocation();
		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 1 is the one changeLocationButton uses with startActivityForResult.
		switch(requestCode) {
			case (1) : {
				if (resultCode == Activity.RESULT_OK && data != null) {
                    // Missing extras fall back to 0; a zoom of 0 is not -1, so it is passed back
                    // to the map next time as long as lat and lon are non-zero.
                    popupLat = data.getDoubleExtra("lat", 0);
					popupLon = data.getDoubleExtra("lon", 0);
					popupZoom  = data.getFloatExtra("zoom", 0);
					Log.d(tag, "onActivityResult, lat, lon, zoom: " + popupLat + ", " + popupLon + ", " + popupZoom);
					// Fragments receive onActivityResult before onResume, so this flag is already
					// set when onResume checks it.
					mReturningWithResult = true;
					// Geocodes the chosen point and also stops device location updates, so a late
					// GPS fix cannot replace the user's choice.
					getLocationWithCoordinates(popupLat, popupLon);
				}
				if (resultCode == Activity.RESULT_CANCELED) {
					Log.d(tag, "onActivityResult canceled");
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// On a fresh display the note and direction are cleared and both location baselines are
		// dropped, so the next device fix is accepted whatever its accuracy.
		if(!mReturningWithResult){
			noteEditText.setText("");
			directionEditText.setText("");
			lastLocationReceivedFromLocationProvider = null;
			lastAcceptedPointInFollowMapMode = null;
		}
		mReturningWithResult = false;
	}

	public void initButtons(View rootView){
		initEventButtons(rootView);
		initDirectionButtons(rootView);
		//general buttons
		changeLocationButton = (Button) rootView.findViewById(R.id.changeLocationButton);
		cancelButton = (Button)  rootView.findViewById(R.id.cancelLocationButton);
		sendButton = (Button) rootView.findViewById(R.id.sendButton);
		changeLocationButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				Intent i = new Intent(SendPage.this.getActivity(), ChangeLocationActivity.class);
				// Example: before any fix popupZoom is -1, so the map opens without a point; after
				// an accepted fix the zoom is 15 and the fix is passed.
				if(popupZoom != -1 && popupLat != 0 && popupLon != 0) {
					i.putExtra("lat", popupLat);
					i.putExtra("lon", popupLon);
					i.putExtra("zoom", popupZoom);
				}
				if(selectedEventButton != null){
					// The tag is the Integer boxed from setTag(int) in initEventButtons, so the
					// map screen gets the event code 0 to 10.
					i.putExtra("eventTag", (Integer)selectedEventButton.getTag());
				}
				// The chosen point comes back through onActivityResult under request code 1.
				startActivityForResult(i, 1);
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				Log.d(tag, "cancelButton click");
				// Clears the form the same way the success path of SendEvent.onPostExecute does,
				// then leaves the page.
				reportEventProgressBar.setVisibility(View.GONE);
				sendButton.setVisibility(View.VISIBLE);
				deselectAllDirectionButtons();
				deselectAllEventButtons();
				noteEditText.setText("");
				directionEditText.setText("");
				directionEditText.setVisibility(View.GONE);
				goBack();
			}
		});



		sendButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// isAddressFounded is also true after the map fallback, so a map point with empty
				// street and city can still be sent.
				if(selectedEventButton != null && selectedDirectionButton != null && isAddressFounded) {
					// Example: the hliadka tag 0 gives kind 2, the cestari tag 10 gives kind 12,
					// so kinds span 2 to 12.
					int kind = (Integer)selectedEventButton.getTag() + 2;
					String notificationTitle = selectedEventButton.getText() + " na ";

					// Builds "<event label> na <location text> v smere <direction>. <note>", where
					// the location text is whatever handleMessage or a fallback put on screen.
					String addressToSend = notificationTitle + locationTextView.getText() + " v smere ";
					// Tag 2 is anotherDirectionButton, whose typed text replaces the label; it may
					// be empty.
					if((Integer)selectedDirectionButton.getTag() == 2) {
						addressToSend += directionEditText.getText();
					} else {
						addressToSend += selectedDirectionButton.getText();
					}
					addressToSend += ". ";
					if(noteEditText.getText().length() > 0) {
						addressToSend += noteEditText.getText();
					}
					try {
						// The installation id is sent as device_token. Any exception here skips
						// the progress swap below, so the send button stays usable.
						String installationID = Installation.id(view.getContext());
						Log.d(tag, "location: lat, lon:" + popupLat + ", " + popupLon);
						new SendEvent(popupLat, popupLon, street, street_number, city, kind, addressToSend, installationID).execute();

						// The progress bar replaces the send button so the same report is not
						// started twice; onPostExecute swaps them back.
						reportEventProgressBar.setVisibility(View.VISIBLE);
						sendButton.setVisibility(View.GONE);

					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Log.d(tag, "Odpovedzte prosím na všetky otázky");
					Toast toast = Toast.makeText(getActivity().getApplicationContext(), "Odpovedzte prosím na všetky otázky", Toast.LENGTH_SHORT);
					toast.show();
				}

			}
		});

	}


	public void goBack(){
		// On tablets the page is a layout hidden by the main activity; on phones it is left with a
		// back press. Both go through MyApp.mainActivity.
		if(General.isTablet(getActivity())){
			MyApp.mainActivity.hideSendDialogLayout();
		} else {
			MyApp.mainActivity.onBackPressed();
		}
	}

	//Initializes the event buttons
	public void initEventButtons(View rootView){

		nehodaButton = (Button) rootView.findViewById(R.id.nehodaButton);
		obmedzenieButton = (Button) rootView.findViewById(R.id.obmedzenieButton);
		radarButton = (Button) rootView.findViewById(R.id.radarButton);
		mobilnyRadarButton = (Button) rootView.findViewById(R.id.mobilnyRadarButton);
		hliadkaButton = (Button) rootView.findViewById(R.id.hliadkaButton);
		mobilnaHliadkaButton = (Button) rootView.findViewById(R.id.mobilnaHliadkaButton);
		kolonaButton = (Button) rootView.findViewById(R.id.kolonaButton);
		cestariButton = (Button)  rootView.findViewById(R.id.cestariButton);
		uzavierkaButton= (Button) rootView.findViewById(R.id.uzavierkaButton);
		neupraveneCestyButton = (Button)  rootView.findViewById(R.id.neupraveneCestyButton);
		skrizenyKamionButton = (Button) rootView.findViewById(R.id.skrizenyKamionButton);

		// One dispatcher is shared by all eleven buttons; the selection logic is added to it as a
		// listener below.
		EventButtonOnClickListener sl = new EventButtonOnClickListener();
		nehodaButton.setOnClickListener(sl);
		obmedzenieButton.setOnClickListener(sl);
		radarButton.setOnClickListener(sl);
		mobilnyRadarButton.setOnClickListener(sl);
		hliadkaButton.setOnClickListener(sl);
		mobilnaHliadkaButton.setOnClickListener(sl);
		kolonaButton.setOnClickListener(sl);
		cestariButton.setOnClickListener(sl);
		uzavierkaButton.setOnClickListener(sl);
		neupraveneCestyButton.setOnClickListener(sl);
		skrizenyKamionButton.setOnClickListener(sl);



		// Keeps at most one event selected: a click on an unselected button makes it the only
		// selected one, a click on the selected one clears the choice.
		sl.addOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View mButton) {
				Button button = (Button)mButton;
				Log.i(tag, "title: " + button.getText().toString());
				if(!button.isSelected()) {
					deselectAllEventButtons();
					button.setSelected(true);
					selectedEventButton = button;
				} else {
					deselectAllEventButtons();
					selectedEventButton = null;
				}
			}
		});

		//Event
		nehodaButton.setTag(1);
		// Each tag is unique within 0..10; the send click adds 2 to it to form the server's kind.
		obmedzenieButton.setTag(2);
		radarButton.setTag(5);
		mobilnyRadarButton.setTag(4);
		hliadkaButton.setTag(0);
		mobilnaHliadkaButton.setTag(3);
		kolonaButton.setTag(9);
		cestariButton.setTag(10);
		uzavierkaButton.setTag(6);
		neupraveneCestyButton.setTag(8);
		skrizenyKamionButton.setTag(7);
	}

	private void deselectAllEventButtons(){
		nehodaButton.setSelected(false);
		obmedzenieButton.setSelected(false);
		radarButton.setSelected(false);
		mobilnyRadarButton.setSelected(false);
		hliadkaButton.setSelected(false);
		mobilnaHliadkaButton.setSelected(false);
		kolonaButton.setSelected(false);
		cestariButton.setSelected(false);
		uzavierkaButton.setSelected(false);
		neupraveneCestyButton.setSelected(false);
		skrizenyKamionButton.setSelected(false);
	}
	private void deselectAllDirectionButtons(){
		intoTownButton.setSelected(false);
		fromTownButton.setSelected(false);
		anotherDirectionButton.setSelected(false);
	}
	//initDirectionsButton
	public void initDirectionButtons(View rootView){
		// directionEditText is emptied here and stays hidden until anotherDirectionButton is
		// selected.
		intoTownButton = (Button) rootView.findViewById(R.id.intoTownButton);
		fromTownButton = (Button) rootView.findViewById(R.id.fromTownButton);
		anotherDirectionButton = (Button) rootView.findViewById(R.id.anotherDirectionButton);
		directionEditText = (EditText) rootView.findViewById(R.id.directionEditText);
		directionEditText.setText("");
		DirectionButtonOnClickListener sl = new DirectionButtonOnClickListener();
		intoTownButton.setOnClickListener(sl);
		fromTownButton.setOnClickListener(sl);
		anotherDirectionButton.setOnClickListener(sl);

		// Same single-selection toggle as the event buttons, and it also shows the free-text
		// direction field only while anotherDirectionButton is selected.
		sl.addOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View mButton) {
				Button button = (Button)mButton;
				Log.i(tag, "title: " + button.getText().toString());
				if(!button.isSelected()) {
					deselectAllDirectionButtons();
					button.setSelected(true);
					selectedDirectionButton = button;
					if(button == anotherDirectionButton){
						directionEditText.setVisibility(View.VISIBLE);
					} else {
						directionEditText.setVisibility(View.GONE);
					}
				} else {
					deselectAllDirectionButtons();
					selectedDirectionButton = null;
					directionEditText.setVisibility(View.GONE);
				}
			}
		});

		//Direction
		intoTownButton.setTag(0);
		// Only tag 2 is checked when sending, to switch from the button label to the typed
		// direction.
		fromTownButton.setTag(1);
		anotherDirectionButton.setTag(2);

	}

	/**
	 * Takes all values at construction, so later edits to the form do not change a report in
	 * flight. The returned string is ignored: the outcome travels in status and error_from_server,
	 * written in doInBackground and read in onPostExecute on the UI thread.
	 */
	private class SendEvent extends AsyncTask<String, Void, String> {

		private String tag = "SendEvent";
		private boolean status = false;
		private boolean error_from_server = false;
		private double latitude = 0;
		private double longitude = 0;
		private String street, street_number, city, moreInfo, device_token;
		private int kind = 0;

		public SendEvent(double latitude, double longitude, String street, String street_number, String city, int kind, String moreInfo, String device_token){
			Log.d(tag, "SendEvent: lat, lon:" + latitude + ", " + longitude);
			this.latitude = latitude;
			this.longitude = longitude;
			this.street = street;
			this.street_number = street_number;
			this.city = city;
			this.kind = kind;
			this.moreInfo = moreInfo;
			this.device_token = device_token;
			Log.d(tag + " params", "Lat: " + String.valueOf(this.latitude) + ", long: " + String.valueOf(this.longitude) + ", street: " + this.street +
					", city: " + this.city + ", kind: " + String.valueOf(this.kind) + ", more: " + this.moreInfo + ", device_token: " + this.device_token);
		}

		@Override
		protected String doInBackground(String... params) {

			try {
				List<NameValuePair> nVP = new ArrayList<NameValuePair>();
				// Each value is percent-encoded as UTF-8 with URLEncoder before it is put into the
				// name-value pairs. A null string here would throw and end up as
				// error_from_server.
				nVP.add(new BasicNameValuePair("positionData[latitude]", URLEncoder.encode(String.valueOf(latitude), "UTF-8")));
				nVP.add(new BasicNameValuePair("positionData[longitude]", URLEncoder.encode(String.valueOf(longitude), "UTF-8")));
				nVP.add(new BasicNameValuePair("positionData[ulica]", URLEncoder.encode(street, "UTF-8")));
				nVP.add(new BasicNameValuePair("positionData[cisloUlice]", URLEncoder.encode(street_number, "UTF-8")));
				nVP.add(new BasicNameValuePair("positionData[mesto]", URLEncoder.encode(city, "UTF-8")));
				nVP.add(new BasicNameValuePair("kind", URLEncoder.encode(String.valueOf(kind), "UTF-8")));
				nVP.add(new BasicNameValuePair("moreInfo", URLEncoder.encode(moreInfo, "UTF-8")));
				nVP.add(new BasicNameValuePair("device_token", URLEncoder.encode(device_token, "UTF-8")));

				ServerCall sr = new ServerCall(Config.sendEventURL);
				// status is the boolean from executeHttpPost; any exception in building or posting
				// sets error_from_server instead.
				status = sr.executeHttpPost(nVP);
			} catch (Exception e) {
				error_from_server = true;
				e.printStackTrace();
			}

			return "Executed";
		}

		@Override
		protected void onPostExecute(String result) {
			// getActivity() is null once the fragment is detached, and the toasts and views below
			// need it.
			if (getActivity() == null) {
				// the user has left the page
				return;
			}
			try {
				// Both failure kinds are thrown as JSONException so that one catch block restores
				// the send button and shows the retry toast.
				if (error_from_server) {
					throw new JSONException("Zly call na server");
				}

				// On success the form is cleared exactly as the cancel button does it, then goBack
				// leaves the page.
				if (status) {
					Toast toast = Toast.makeText(getActivity().getApplicationContext(), "Ďakujeme za nahlásenie udalosti, na mape sa objaví po jej overení", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
					toast.show();

					reportEventProgressBar.setVisibility(View.GONE);
					sendButton.setVisibility(View.VISIBLE);
					deselectAllDirectionButtons();
					deselectAllEventButtons();
					noteEditText.setText("");
					directionEditText.setText("");
					directionEditText.setVisibility(View.GONE);
					goBack();


				} else {
					throw new JSONException("Zla odpoved zo servera");
				}

			} catch (JSONException e) {
				e.printStackTrace();
				reportEventProgressBar.setVisibility(View.GONE);
				sendButton.setVisibility(View.VISIBLE);
				Toast toast = Toast.makeText(getActivity().getApplicationContext(), "Nepodarilo sa odoslať hlásenie, prosím skúste to znova", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
				toast.show();
			}
		}
	}


	/**
	 * Fans a click out to every registered listener in the order they were added;
	 * initDirectionButtons registers one.
	 */
	private class DirectionButtonOnClickListener implements View.OnClickListener {

		List<View.OnClickListener> listeners = new ArrayList<View.OnClickListener>();

		@Override
		public void onClick(View mButton) {
			for(View.OnClickListener listener: listeners){
				listener.onClick(mButton);
			}
		}

		public void addOnClickListener(View.OnClickListener mocl){
			listeners.add(mocl);
		}


	}
	/**
	 * Same fan-out as DirectionButtonOnClickListener, used by the event buttons.
	 */
	private class EventButtonOnClickListener implements View.OnClickListener {

		List<View.OnClickListener> listeners = new ArrayList<View.OnClickListener>();

		@Override
		public void onClick(View mButton) {
			for(View.OnClickListener listener: listeners){
				listener.onClick(mButton);
			}
		}

		public void addOnClickListener(View.OnClickListener mocl){
			listeners.add(mocl);
		}


	}

	@Override
	public boolean handleMessage(Message msg) {
		Log.d(tag, "handleMessage called");
		try {
			if (msg.what == GoogleApiHandler.RESULT_OK && msg.obj != null) {
				JSONObject response = ((GoogleApiResponseObject) msg.obj).getResponse();

				if (response.get("status").toString().equals("OK")) {
					JSONArray results = response.getJSONArray("results");
					Log.d(tag, "json result: " + results.toString());

					// Results are scanned in order until both city and street are set, and every
					// component of a scanned result is checked, so later matches overwrite earlier
					// ones. Example: result 0 has only route and street_number, so result 1 is
					// scanned too, and its locality sets city while its route replaces street.
					for (int i = 0; i < results.length() && (city.equals("") || street.equals("")); i++) {
						JSONArray address_components = results.getJSONObject(i).getJSONArray("address_components");
						for (int j = 0; j < address_components.length(); j++) {
							JSONObject address_component = address_components.getJSONObject(j);
							JSONArray types = address_component.getJSONArray("types");
							for (int k = 0; k < types.length(); k++) {
								if (types.getString(k).equals("street_number")) {
									street_number = address_component.get("long_name").toString();
								}
								if (types.getString(k).equals("route")) {
									street = address_component.get("long_name").toString();
								}
								if (types.getString(k).equals("locality")) {
									city = address_component.get("long_name").toString();
								}
							}
						}
					}

					Log.d("adresa", "je takato: " + street + ", " + street_number + ", " + city);
					// Parts are joined with ", ". Example: street "A", number "5", city "B" gives
					// "A, 5, B"; street "A" alone gives "A, ".
					String locationTextViewText = "";
					if (!street.equals("")) {
						locationTextViewText += street + ", ";
					}
					if (!street_number.equals("")) {
						locationTextViewText += street_number + ", ";
					}
					if (!city.equals("")) {
						locationTextViewText += city;
					}
					// Any single non-empty part counts as a found address and hides the spinner.
					if (!locationTextViewText.equals("")) {
						locationTextView.setText(locationTextViewText);
						changeLocationProgressBar.setVisibility(View.GONE);
						isAddressFounded = true;
					} else {
						if (isLocationFromCoordinates) {
							showAddressFromMapLocationLayout();
						} else {
							showNoLocationLayout();
						}
						throw new JSONException("Nepodarilo sa ziskat konkretnu polohu, je prazdne this.city alebo this.street");
					}
				} else {
					if (isLocationFromCoordinates) {
						showAddressFromMapLocationLayout();
					} else {
						showNoLocationLayout();
					}
					throw new JSONException("Nepodarilo sa ziskat konkretnu polohu, zly call");
				}
			} else {
				if (isLocationFromCoordinates) {
					showAddressFromMapLocationLayout();
				} else {
					showNoLocationLayout();
				}
				throw new JSONException("Nepodarilo sa ziskat konkretnu polohu, zla odpoved zo serveru");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			if (isLocationFromCoordinates) {
				showAddressFromMapLocationLayout();
			} else {
				showNoLocationLayout();
			}
		}
		return false;
	}

	/**
	 * Starts the device-location path. Geocoding waits for onLocationChanged; the starting
	 * location found here is only stored. Any exception from registering shows the no-address
	 * state instead.
	 */
	private void getCurrentLocation() {
		isLocationFromCoordinates = false;
		location = getLastAcceptedLocationOrBestProviderLocation();
		// Remembers the first location found, so later calls try it before the providers' last
		// known positions.
		if(lastLocationReceivedFromLocationProvider == null) lastLocationReceivedFromLocationProvider = location;

		try {
			showLocationLoadingLayout();
			locationRequestSentButNotAnswered = true;
			registerForLocationUpdates(LocationManager.GPS_PROVIDER,
					LocationManager.NETWORK_PROVIDER,
					LocationManager.PASSIVE_PROVIDER);
			// The timer starts after registration, so it can still run showNoLocationLayout when
			// no provider answers within 10 seconds.
			startGettingLocationTimer();
		} catch (Exception e) {
			showNoLocationLayout();
			e.printStackTrace();
		}
	}

	/**
	 * Tries the stored location, then the last known GPS, network and passive positions, in that
	 * order. Without a GPS device it returns the stored value unchanged, which may be null.
	 */
	private Location getLastAcceptedLocationOrBestProviderLocation(){
		Location returnLocation = lastLocationReceivedFromLocationProvider;
		if (!General.hasGPSDevice(getActivity())) {
			Log.w("MapPAge->getLastAcceptedLocationOrBestProviderLocation", "activity.getLastKnownLocation returned null, cannot get location service");
			return returnLocation;
		}
		if(returnLocation == null) {
			returnLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		if(returnLocation == null) {
			returnLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if(returnLocation == null) {
			returnLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		}
		return returnLocation;
	}

	/**
	 * A minimum time and distance of 0 asks for every fix; nothing is registered when
	 * General.hasGPSDevice is false.
	 */
	private void registerForLocationUpdates(String... providers){
		for(int i=0; i<providers.length; i++) {
			if (General.hasGPSDevice(getActivity())) {
				locationManager.requestLocationUpdates(providers[i], 0, 0, this);
			} else {
				Log.w("SendDialog->registerForLocationUpdates", "activity.requestLocationUpdates returned null, cannot get location service");
			}
		}
	}

	/**
	 * Clears the address fields so handleMessage scans the results afresh for this point. It
	 * clears the waiting flag so the timer leaves the result alone, and stops device updates so a
	 * late fix cannot replace the map point.
	 */
	private void getLocationWithCoordinates(double lat, double lon){
		isLocationFromCoordinates = true;
		showLocationLoadingLayout();
		city = "";
		street = "";
		street_number = "";
		locationRequestSentButNotAnswered = false;
		Log.d(tag, "getLocationWithCoordinates: " + "lat, lon:" + lat + ", " + lon);
		GoogleApiHandler gah = new GoogleApiHandler(sendDialogInstance);
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("sensor", "true");
		// latlng is "lat,lon" from String.valueOf, for example "48.15,17.1".
		params.put("latlng", String.valueOf(lat) + "," + String.valueOf(lon));
		gah.makeCall(params, "https://maps.google.com/maps/api/geocode/json?key=YOUR_API_KEY");
		removeLocationUpdates();
	}

	/**
	 * This fallback blocks sending; the map fallback below allows it.
	 */
	private void showNoLocationLayout(){
		changeLocationProgressBar.setVisibility(View.GONE);
		locationTextView.setText("Adresa sa nenašla");
		isAddressFounded = false;
	}

	/**
	 * Lets a map-chosen point be sent even when no street address was resolved.
	 */
	private void showAddressFromMapLocationLayout(){
		changeLocationProgressBar.setVisibility(View.GONE);
		locationTextView.setText("Zadané na mape");
		isAddressFounded = true;

	}

	/**
	 * The spinner is hidden again by either fallback or by a successful address in handleMessage.
	 */
	private void showLocationLoadingLayout(){
		changeLocationProgressBar.setVisibility(View.VISIBLE);
	}

	private void startGettingLocationTimer(){
		// A new Timer is made on every call and is cancelled once it has run; a late firing falls
		// back to MyApp.mainActivity when the fragment is detached, and acts only if the flag is
		// still set.
		final Timer backgroundTimer = new Timer();
		backgroundTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// A one-shot task; cancelling the Timer lets its background thread finish.
				backgroundTimer.cancel();
				Activity currentActivity;
				if (sendDialogInstance.getActivity() != null) {
					currentActivity = sendDialogInstance.getActivity();
				} else if (MyApp.mainActivity != null) {
					currentActivity = MyApp.mainActivity;
				} else {
					currentActivity = null;
				}
				if (currentActivity != null) {
					// Views are changed here, so the check runs on the UI thread, not on the Timer
					// thread.
					currentActivity.runOnUiThread(new Runnable() {
						public void run() {
							try {
								if (locationRequestSentButNotAnswered) {
									Log.d("send_dialog", "timer run out");
									showNoLocationLayout();
									removeLocationUpdates();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			}
		}, 10 * 1000);
	}

	/**
	 * Exceptions are logged and swallowed, so the cleanup calls in the timer and geocoding paths
	 * cannot abort them.
	 */
	private void removeLocationUpdates(){
		Log.d(tag, "removeLocationUpdates() called");
		try {
			if (General.hasGPSDevice(getActivity())) {
				locationManager.removeUpdates(this);
			} else {
				Log.w("SendDialog->getCurrentLocation", "activity.removeLocationUpdates returned null, cannot get location service");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onLocationChanged(Location newLocation){
		Log.d(tag, "onLocationChanged triggered (provider: " + newLocation.getProvider() + ")");
		try {
			// accept the first fix, one at least as accurate as the last accepted one, or one within 30 m
			if (lastAcceptedPointInFollowMapMode == null
					|| (newLocation.getAccuracy() > 0 && newLocation.getAccuracy() <= lastAcceptedPointInFollowMapMode.getAccuracy())
					|| (newLocation.getAccuracy() > 0 && newLocation.getAccuracy() <= 30)) {
				this.lastAcceptedPointInFollowMapMode = newLocation;
				// Clearing the flag keeps the pending timer from replacing the upcoming address
				// with the no-address state.
				locationRequestSentButNotAnswered = false;
				sendDialogInstance.location = newLocation;
				popupLon = newLocation.getLongitude();
				popupLat = newLocation.getLatitude();
				// Zoom 15 marks a known point, so changeLocationButton will pass it to the map
				// screen.
				popupZoom = 15;
				GoogleApiHandler gah;

				gah = new GoogleApiHandler(sendDialogInstance);
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("sensor", "true");
				params.put("latlng", String.valueOf(popupLat) + "," + String.valueOf(popupLon));
				gah.makeCall(params, "https://maps.google.com/maps/api/geocode/json?key=YOUR_API_KEY");
				// Updates stop after the first accepted fix, so a later fix only arrives once
				// something registers again.
				removeLocationUpdates();
			}
		} catch (Exception e) {
			Log.w("map_page", "onLocationChanged() error - " + e.getMessage());
		}
	}

	/**
	 * Provider state changes are ignored; the timer covers providers that never answer.
	 */
	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
}
