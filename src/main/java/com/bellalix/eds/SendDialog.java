/*
 * Dialog that finds the device's GPS position, turns it into a street address through a
 * reverse-geocoding request, shows that address, and on the send button posts an event with the
 * position, address, chosen kind, note and device id to the server. Showing the dialog starts
 * getCurrentLocation, which switches to the loading layout, registers a GPS listener and starts a
 * 10-second timeout. The first fix accurate to 50 m is stored in location and sent for geocoding,
 * and the answer comes back to handleMessage. handleMessage fills street, street_number and city,
 * then shows either the address with the send button or the no-location layout with a call button.
 * The send button starts the SendEvent task, and its result switches the dialog to a sent view or
 * an error view.
 */
package com.bellalix.eds;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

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

public class SendDialog extends DialogFragment implements Handler.Callback, View.OnClickListener {

    /**
     * Inflated in onCreateDialog; every layout switch and the send task look up their widgets in
     * it.
     */
    private View view = null;
    private LocationListener locationListener;
    private Button dialogPositiveButton;
    /**
     * Set in onAttach; the cast means the dialog can only be attached to MainActivity.
     */
    private MainActivity context;
    /**
     * True from the start of a location request until a fix with good enough accuracy arrives; the
     * timeout reads it to decide whether to show the no-location layout.
     */
    private boolean locationRequestSentButNotAnswered;
    private LocationManager locationManager;
    private Location location = null;
    /**
     * Address parts from the latest geocoding answer; they are also sent with the event, so an
     * empty string means that part was not found.
     */
    private String street = "";
    private String street_number = "";
    private String city = "";
    /**
     * Lets the anonymous listeners below pass the dialog itself, since inside them this refers to
     * the anonymous object.
     */
    private SendDialog sendDialogInstance = this;
    /**
     * Kept so that a new request can cancel the timeout of the previous one.
     */
    private Timer locationTimer;

    static SendDialog newInstance() {
        return new SendDialog();

    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // onCreateDialog and all location calls use context and locationManager, so both must be
        // set here before the dialog is built.
        this.context = (MainActivity) activity;
        locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
    }

    private final static String tag = "send_dialog";
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d(tag, "onCreateDialog() called");
        view = getActivity().getLayoutInflater().inflate(R.layout.send_dialog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder
            .setView(view)
            .setInverseBackgroundForced(true)
        ;
        builder
            .setPositiveButton(
                getResources().getString(R.string.send_event),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // code is not used
                    }
                }
            );
        builder
            .setNegativeButton(
                getResources().getString(R.string.cancel_dialog),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (id == DialogInterface.BUTTON_NEGATIVE) {
                            // Updates are stopped before dismissing, so GPS does not keep running
                            // after cancel.
                            removeLocationUpdates();
                            dialog.dismiss();
                        }
                    }
                }
            );

        final AlertDialog dialog =  builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The positive button exists only once the dialog is shown, so its listener is
                // replaced here; a listener set directly on the button stops the dialog from
                // closing itself, which keeps it open to show the send result.
                // dialogPositiveButton must be set before any show*Layout call, which is why
                // getCurrentLocation runs last.
                dialogPositiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                dialogPositiveButton.setOnClickListener(sendDialogInstance);
                Button refreshLocationButton = (Button) view.findViewById(R.id.refreshLocation);
                refreshLocationButton.setOnClickListener(new RefreshLocationButtonOnClickListener());
                getCurrentLocation();
            }
        });
        return dialog;
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops GPS updates while the dialog is not in front; a new request starts only from
        // onShow or the refresh button.
        removeLocationUpdates();
    }
    private class RefreshLocationButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            getCurrentLocation();
        }
    }

    private class MakeCallButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            String phoneNumber = getResources().getString(R.string.express_phone_number);
            // ACTION_DIAL opens the dialer with the number filled in; the user still has to place
            // the call.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(intent);
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        // Receives the reverse-geocoding result. Every failure ends in the no-location layout: a
        // bad message, a status other than "OK", malformed JSON, or no usable address part. Each
        // of these is thrown or surfaces as a JSONException.
        Log.d(tag, "handleMessage called");
        try {
            // stays empty if no street, number or city could be found
            String address = "";
            GoogleApiResponseObject googleApiResponseObject;
            JSONObject jsonObject;
            // Only a message with what equal to RESULT_OK and a response object counts as a geocoding
            // result; anything else ends in the no-location layout.
            if (
                message.what != GoogleApiHandler.RESULT_OK
                ||
                message.obj == null
            ) {
                throw new JSONException("Nepodarilo sa ziskat konkretnu polohu, zla odpoved zo serveru");
            }
            googleApiResponseObject = (GoogleApiResponseObject) message.obj;
            jsonObject = googleApiResponseObject.getResponse();
            String status = jsonObject.get("status").toString();
            if(!status.equals("OK")) {
                throw new JSONException("Nepodarilo sa ziskat konkretnu polohu, zly call");
            }
            JSONArray results = jsonObject.getJSONArray("results");
            // the address of an earlier fix is not this one's
            this.street = this.street_number = this.city = "";
            // Results are read in order until both city and street are set. For example, if the
            // first result has route and street_number but no locality, the second result is read
            // too. Its components may overwrite street and street_number as well as set city.
            for(int i = 0; i < results.length(); i++)
            {
                if( this.city.equals("") || this.street.equals("")) {
                    JSONObject geocodingResult = results.getJSONObject(i);
                    JSONArray addressComponents = geocodingResult.getJSONArray("address_components");
                    for(int l = 0; l < addressComponents.length(); l++)
                    {
                        JSONObject component = addressComponents.getJSONObject(l);
                        JSONArray types = component.getJSONArray("types");
                        // A component with several types is checked against each of them, and a
                        // later matching component overwrites an earlier one.
                        for(int k = 0; k < types.length(); k++) {
                            String type = types.getString(k);
                            if (type.equals("street_number")) {
                                this.street_number = component.get("long_name").toString();
                            }
                            if (type.equals("route")) {
                                this.street = component.get("long_name").toString();
                            }
                            if (type.equals("locality")) {
                                this.city = component.get("long_name").toString();
                            }
                        }
                    }
                } else {
                    break;
                }
            }
            Log.d("adresa", "je takato: " + this.street + ", " + this.street_number + ", " + this.city);
            //upravim adresu
            if(!this.street.equals(""))
            {
                // Non-empty parts are joined as "street, number, city". For example, street
                // "Main", number "5" and an empty city give "Main, 5, " with a trailing separator.
                address += this.street + ", ";
            }
            if(!this.street_number.equals(""))
            {
                address += this.street_number + ", ";
            }
            if(!this.city.equals(""))
            {
                address += this.city;
            }
            if (address.equals("")) {
                throw new JSONException("Nepodarilo sa ziskat konkretnu polohu, je prazdne this.city alebo this.street");
            }
            String yourLocationMessage = getResources().getString(R.string.your_location_title)+": "+address;
            showCommonLayout();
            TextView activeLocationText = (TextView)view.findViewById(R.id.yourLocation);
            activeLocationText.setText(yourLocationMessage);
        } catch (JSONException e) {
            e.printStackTrace();
            showNoLocationLaoyut();
        }
        return false;
    }

    /**
     * The only layout that shows the send button, so sending is possible only after an address was
     * displayed.
     */
    private void showCommonLayout() {
        ((LinearLayout)view.findViewById(R.id.noLocationHolder)).setVisibility(View.GONE);
        ((ProgressBar)view.findViewById(R.id.locationProgress)).setVisibility(View.GONE);
        ((LinearLayout)view.findViewById(R.id.locationLoadingHolder)).setVisibility(View.GONE);
        ((LinearLayout) view.findViewById(R.id.activeLocationHolder)).setVisibility(View.VISIBLE);
        dialogPositiveButton.setVisibility(View.VISIBLE);
    }

    private void showLocationLoadingLayout() {
        ((LinearLayout)view.findViewById(R.id.activeLocationHolder)).setVisibility(View.GONE);
        ((LinearLayout)view.findViewById(R.id.noLocationHolder)).setVisibility(View.GONE);
        ((ProgressBar)view.findViewById(R.id.locationProgress)).setVisibility(View.VISIBLE);
        ((LinearLayout)view.findViewById(R.id.locationLoadingHolder)).setVisibility(View.VISIBLE);
        // Hiding the send button here keeps an event from being sent while a new fix is pending.
        dialogPositiveButton.setVisibility(View.GONE);
    }

    private void showNoLocationLaoyut() {
        ((ProgressBar)view.findViewById(R.id.locationProgress)).setVisibility(View.GONE);
        ((LinearLayout)view.findViewById(R.id.locationLoadingHolder)).setVisibility(View.GONE);
        ((LinearLayout)view.findViewById(R.id.noLocationHolder)).setVisibility(View.VISIBLE);
        Button makeCallButton = (Button)view.findViewById(R.id.makeCall);
        // The call button is wired each time this layout appears, so the user can phone the number
        // from resources instead.
        makeCallButton.setOnClickListener(new MakeCallButtonOnClickListener());
        dialogPositiveButton.setVisibility(View.GONE);
    }

    /**
     * Shows only the error text and leaves the other sections as they are.
     */
    private void showError(View view) {
        ((TextView) view.findViewById(R.id.eventSentError)).setVisibility(View.VISIBLE);
    }

    // onClick listener / messageHandler SendEvent.onPostExecute
    @Override
    public void onClick(View data) {
        // Within this class, the send button becomes visible only through showCommonLayout, which
        // is reached after a fix was stored in location. Any exception here, for example while
        // reading the device id, is logged and nothing is sent.
        Spinner eventTypeSpinner = (Spinner) view.findViewById(R.id.eventType);
        // The kind is the spinner position plus 2: position 0 sends 2, and position 3 sends 5.
        int eventType = eventTypeSpinner.getSelectedItemPosition() + 2;
        String more_info = ((EditText) view.findViewById(R.id.more_info)).getText().toString();
        try {
            String device_token = Installation.id(view.getContext());
            // SendEvent copies these values, so a later fix or address does not change an event
            // that is already being sent.
            new SendEvent(
                location.getLatitude(),
                location.getLongitude(),
                this.street,
                this.street_number,
                this.city,
                eventType,
                more_info,
                device_token
            )
                .execute();
        }  catch(Exception e) {
            e.printStackTrace();
        }
    }
    private void getCurrentLocation() {
        try {
            // The loading layout comes first, then the old listener is removed and the flag is
            // set. The flag must be true before the timer starts, or the timeout would do nothing.
            showLocationLoadingLayout();
            // an earlier request still waiting for a fix is replaced by this one
            removeLocationUpdates();
            locationRequestSentButNotAnswered = true;
            if (General.hasGPSDevice(context)) {
                // A minimum time and distance of 0 request every GPS update; each one is checked
                // below until one is accurate enough.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        Log.d("send_dialog", "onLocationChanged triggered (provider: " + location.getProvider() + ")");
                        // A fix is accepted only with a reported accuracy of at most 50 m. A value
                        // of 50 passes, while 50.1, or a fix with no accuracy, is ignored and
                        // updates continue.
                        if (location.hasAccuracy() && !(location.getAccuracy() > 50f)) {
                            locationRequestSentButNotAnswered = false;
                            sendDialogInstance.location = location;
                            double longitude = location.getLongitude();
                            double latitude = location.getLatitude();
                            // latlng is sent as "latitude,longitude", for example "48.1,17.1", and
                            // the handler is given this dialog as its callback.
                            GoogleApiHandler googleApiHandler = new GoogleApiHandler(sendDialogInstance);
                            HashMap<String, String> params =new HashMap<String, String>();
                            params.put("sensor", "true");
                            params.put("latlng", String.valueOf(latitude) + "," + String.valueOf(longitude));
                            String url = "https://maps.google.com/maps/api/geocode/json?key=YOUR_API_KEY";
                            googleApiHandler.makeCall(params, url);
                            // Updates stop after one accepted fix, so later fixes do not trigger
                            // more geocoding calls.
                            removeLocationUpdates();
                        } else {
                            Log.d("send_dialog", "onLocationChanged - accuracy too low (" + location.getAccuracy() + ")");
                        }
                    }
                    @Override
                    public void onStatusChanged(String s, int i, Bundle bundle) {
                    }
                    @Override
                    public void onProviderEnabled(String s) {
                    }
                    @Override
                    public void onProviderDisabled(String s) {
                    }
                });
            } else {
                // Without a GPS device no listener is registered; the flag stays true, and the
                // timer below shows the no-location layout after 10 s.
                Log.w("SendDialog->getCurrentLocation", "activity.requestLocationUpdates returned null, cannot get location service");
            }
            startGettingLocationTimer();
        } catch (Exception e) {
            // An exception from the request, such as a denied location permission, shows the
            // no-location layout at once.
            showNoLocationLaoyut();
            e.printStackTrace();
        }
    }

    private void startGettingLocationTimer() {
        // After 10000 ms the no-location layout is shown only if no accepted fix has arrived since
        // this request; the timer of an earlier request is cancelled.
        if (locationTimer != null) {
            locationTimer.cancel();
        }
        final Timer t = locationTimer = new Timer();
        t.schedule(new TimerTask() {
            public void run() {
                // The TimerTask runs on the timer's own thread. The layout change therefore goes
                // through runOnUiThread of the attached activity, or of MyApp.mainActivity when
                // context is null. If neither activity exists, nothing happens.
                Activity activity;
                if (context != null) {
                    activity = context;
                } else {
                    activity = MyApp.mainActivity;
                }
                if(activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // An accepted fix clears the flag, so the timeout then does
                                // nothing even if geocoding later fails; that failure shows the
                                // no-location layout from handleMessage instead.
                                if (locationRequestSentButNotAnswered) {
                                    Log.d("send_dialog", "timer run out");
                                    showNoLocationLaoyut();
                                    removeLocationUpdates();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }, 10000);
    }

    private void removeLocationUpdates() {
        // Called on cancel, on pause, on timeout, after an accepted fix and before each new
        // request. Any exception from removeUpdates is logged and swallowed so those callers carry
        // on.
        Log.d("send_dialog","removeLocationUpdates() called");
        try {
            if (General.hasGPSDevice(context)) {
                locationManager.removeUpdates(locationListener);
            }
            else {
                Log.w("SendDialog->getCurrentLocation", "activity.removeLocationUpdates returned null, cannot get location service");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts one event to Config.sendEventURL off the UI thread and then shows the outcome in the
     * dialog.
     */
    public class SendEvent extends AsyncTask<String, Void, String> {

        private double latitude;
        private double longitude;
        private String street;
        private String street_number;
        private String city;
        private int kind;
        private String moreInfo;
        private String device_token;
        private String tag = "SendEvent";
        /**
         * status holds the boolean from executeHttpPost. error_from_server is set when building or
         * posting the request throws, and onPostExecute checks it before status.
         */
        private boolean status = false;
        private boolean error_from_server = false;

        public SendEvent(double latitude, double longitude, String street, String street_number, String city, int kind, String moreInfo, String device_token) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.street = street;
            this.street_number = street_number;
            this.city = city;
            this.kind = kind;
            this.moreInfo = moreInfo;
            this.device_token = device_token;
            Log.d(this.tag + " params", "Lat: " + String.valueOf(this.latitude) + ", long: " + String.valueOf(this.longitude) + ", street: " + this.street + ", city: " + this.city + ", kind: " + String.valueOf(this.kind) + ", more: " + this.moreInfo + ", device_token: " + this.device_token);
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                // Each value is URL-encoded as UTF-8 before it goes into its pair, so a street "A
                // B" is stored as "A+B".
                params.add(new BasicNameValuePair("positionData[latitude]", URLEncoder.encode(String.valueOf(latitude), "UTF-8")));
                params.add(new BasicNameValuePair("positionData[longitude]", URLEncoder.encode(String.valueOf(longitude), "UTF-8")));
                params.add(new BasicNameValuePair("positionData[ulica]", URLEncoder.encode(street, "UTF-8")));
                params.add(new BasicNameValuePair("positionData[cisloUlice]", URLEncoder.encode(street_number, "UTF-8")));
                params.add(new BasicNameValuePair("positionData[mesto]", URLEncoder.encode(city, "UTF-8")));
                params.add(new BasicNameValuePair("kind", URLEncoder.encode(String.valueOf(kind), "UTF-8")));
                params.add(new BasicNameValuePair("moreInfo", URLEncoder.encode(moreInfo, "UTF-8")));
                params.add(new BasicNameValuePair("device_token", URLEncoder.encode(device_token, "UTF-8")));
                ServerCall sc = new ServerCall(Config.sendEventURL);
                status = sc.executeHttpPost(params);
            }  catch(Exception e) {
                error_from_server = true;
                e.printStackTrace();
            }
            return "Executed"; // Whatever value you want to return, it will be the result for onPostExecute
        }
        @Override
        protected void onPostExecute(String result){
            // Runs on the UI thread. On success it hides the address section and the send button
            // and shows sentEventHolder, so the same event cannot be sent again from this view. On
            // failure it only shows the error text.
            try {
                if (error_from_server) {
                    throw new JSONException("Zly call na server");
                }
                if (!status) {
                    throw new JSONException("Zla odpoved zo servera");
                }
                ((LinearLayout) view.findViewById(R.id.activeLocationHolder)).setVisibility(View.GONE);
                dialogPositiveButton.setVisibility(View.GONE);
                ((LinearLayout) view.findViewById(R.id.sentEventHolder)).setVisibility(View.VISIBLE);
            } catch (JSONException e) {
                e.printStackTrace();
                showError(view);
            }
        }
    }
}
