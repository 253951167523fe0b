/*
 * Shows a dialog that looks up the user's street address from GPS and offers to dial a fixed
 * number. getCurrentLocation shows a spinner, marks a request as pending, registers a GPS listener
 * when there is GPS, and starts a 20-second timer. The first fix within 50 metres clears the flag,
 * stops updates and sends a reverse-geocoding request whose reply reaches handleMessage. If the
 * flag is still set when the timer fires, the not-found text appears. A good fix, the timeout,
 * Cancel and onPause all remove updates.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bellalix.data.General;
import com.bellalix.data.GoogleApiHandler;
import com.bellalix.data.GoogleApiResponseObject;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallDialog extends DialogFragment implements Handler.Callback {
    private MainActivity context;
    private View view;
    /**
     * True from the start of a location request until an accurate fix arrives; the timer reads it
     * to decide whether to give up.
     */
    private boolean locationRequestSentButNotAnswered;
    private LocationListener locationListener;
    private LocationManager locationManager;

    /**
     * Address parts filled by handleMessage. An empty string means not yet found, and values carry
     * over from one response to the next within the same instance.
     */
    private String street = "";
    private String street_number = "";
    private String city = "";

    /**
     * Lets the anonymous LocationListener pass the dialog itself as the callback, since this
     * inside the listener refers to the listener.
     */
    private CallDialog callDialogInstance = this;

    static CallDialog newInstance() {
        return new CallDialog();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must be a MainActivity, or this cast throws ClassCastException.
        context = (MainActivity) activity;
        this.locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops GPS updates whenever the dialog pauses, so the listener is not left registered.
        removeLocationUpdates();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        view = inflater.inflate(R.layout.call_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view)
                .setInverseBackgroundForced(true);


        //sets location text
        getCurrentLocation();


        builder.setNegativeButton(getResources().getString(R.string.cancel_dialog), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (id == DialogInterface.BUTTON_NEGATIVE) {
                    removeLocationUpdates();
                    dialog.dismiss();
                }
            }
        });

        builder.setPositiveButton(getResources().getString(R.string.make_call), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (id == DialogInterface.BUTTON_POSITIVE) {
                    try {
                        // Drops the first character of the stored number and adds the +421 prefix,
                        // so a stored 0123 becomes +421123. ACTION_DIAL only fills in the dialer;
                        // the user still places the call.
                        String phoneNumber = "+421" + getResources().getString(R.string.express_phone_number).substring(1);
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + phoneNumber));
                        startActivity(intent);
                    } catch (Exception e) {
                        // Any failure, such as no app handling ACTION_DIAL, shows a short toast
                        // instead.
                        Toast.makeText(getActivity(), getResources().getString(R.string.device_has_no_dialing_option), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        return builder.create();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Receives the geocoding reply as a GoogleApiResponseObject in obj. A wrong what code, a
     * missing obj, a status other than "OK" or an empty assembled address all throw JSONException.
     * Every failure therefore ends in the one catch that hides the spinner and shows the not-found
     * text. Returning false lets the Handler's own handleMessage run as well.
     */
    @Override
    public boolean handleMessage(Message msg) {
        try {
            if ((msg.what != GoogleApiHandler.RESULT_OK) || (msg.obj == null)) {
                throw new JSONException("Nepodarilo sa ziskat konkretnu polohu, zla odpoved zo serveru");
            }
            GoogleApiResponseObject result = (GoogleApiResponseObject) msg.obj;
            JSONObject response = result.getResponse();

            if (response.get("status").toString().equals("OK")) {
                JSONArray resultsResponse = response.getJSONArray("results");
                // Scans results in order until both city and street are known; street_number is
                // not part of the stop test. Within a result, later components of the same type
                // overwrite earlier ones. For example, if the first result has only a route, the
                // loop goes on and the second result can supply the locality.
                for (int i = 0; i < resultsResponse.length(); i++) {
                    if (city.equals("") || street.equals("")) {
                        JSONObject geocodingResult = resultsResponse.getJSONObject(i);
                        JSONArray addressComponentsArray = geocodingResult.getJSONArray("address_components");
                        for (int j = 0; j < addressComponentsArray.length(); j++) {
                            JSONObject component = addressComponentsArray.getJSONObject(j);
                            JSONArray typesArray = component.getJSONArray("types");
                            for (int k = 0; k < typesArray.length(); k++) {
                                if (typesArray.getString(k).equals("street_number")) {
                                    street_number = component.get("long_name").toString();
                                }
                                if (typesArray.getString(k).equals("route")) {
                                    street = component.get("long_name").toString();
                                }
                                if (typesArray.getString(k).equals("locality")) {
                                    city = component.get("long_name").toString();
                                }
                            }
                        }
                    } else {
                        break;
                    }
                }
                Log.d("adresa", "je takato: " + street + ", " + street_number + ", " + city);
                // Joins the found parts in street, number, city order and skips empty ones. Street
                // Main, number 5 and city Town give "Main, 5, Town", and city alone gives "Town".
                String adresa = (!street.equals("")) ? street + ", " : "";
                adresa += (!street_number.equals("")) ? street_number + ", " : "";
                adresa += (!city.equals("")) ? city : "";
                if (adresa.equals("")) {
                    throw new JSONException("Nepodarilo sa ziskat konkretnu polohu, je prazdne this.city alebo this.street");
                }
                hideProgressBar();
                setLocationText(adresa);
            } else {
                throw new JSONException("Nepodarilo sa ziskat konkretnu polohu, zly call");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            hideProgressBar();
            setLocationNotFoundText();
        }
        return false;
    }

    private void showProgressBar() {
        final ProgressBar progress = (ProgressBar) view.findViewById(R.id.locationProgress);
        progress.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        final ProgressBar progress = (ProgressBar) view.findViewById(R.id.locationProgress);
        progress.setVisibility(View.GONE);
    }

    private void setLocationNotFoundText() {
        final TextView textView = (TextView) view.findViewById(R.id.yourLocation);
        textView.setText(R.string.no_location);
    }

    private void setLocationText(String text) {
        final TextView textView = (TextView) view.findViewById(R.id.yourLocation);
        textView.setText(text);
    }

    private void getCurrentLocation() {
        try {
            showProgressBar();
            locationRequestSentButNotAnswered = true;

            // Without GPS no listener is registered, but the timer below still starts. The flag
            // then stays set and the not-found text shows after 20 seconds.
            if (General.hasGPSDevice(context)) {
                // The listener is kept in locationListener so removeLocationUpdates can unregister
                // the same object. A minimum time of 0 and a distance of 0 ask for every update.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f, locationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        Log.d("call_dialog", "onLocationChanged triggered (provider: " + location.getProvider() + ")");
                        // Accepts fixes accurate to 50 metres or better: 35 passes, while 80 is
                        // logged and ignored and listening continues. A fix with no accuracy value
                        // is ignored too.
                        if (location.hasAccuracy() && !(location.getAccuracy() > 50)) {
                            locationRequestSentButNotAnswered = false;

                            double lng = location.getLongitude();
                            double lat = location.getLatitude();

                            // reverse geocode the position into a street address
                            GoogleApiHandler apiHandler = new GoogleApiHandler(callDialogInstance);
                            HashMap<String, String> data = new HashMap<String, String>();
                            data.put("sensor", "true");
                            // Sent as "lat,lng" with latitude first, for example 48.1,17.1.
                            data.put("latlng", String.valueOf(lat) + "," + String.valueOf(lng));
                            String url = "https://maps.google.com/maps/api/geocode/json?key=YOUR_API_KEY";
                            apiHandler.makeCall(data, url);

                            // Stopping after the first good fix keeps later fixes from starting
                            // more geocoding requests.
                            removeLocationUpdates();
                        } else {
                            //not precise enough
                            Log.d("call_dialog", "onLocationChanged - accuracy too low (" + location.getAccuracy() + ")");
                        }
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                        Log.d("call_dialog", "onProviderDisabled triggered");
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                        Log.d("call_dialog", "onProviderDisabled triggered");
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                        Log.d("call_dialog", "onProviderDisabled triggered");
                    }
                });
            } else {
                Log.w("CallDialog->getCurrentLocation", "activity.requestLocationUpdates returned null, cannot get location service");
            }



            // cancel trying to get current location after 20 s
            startGettingLocationTimer();

        } catch (Exception e) {
            Log.d("call_dialog", "getCurrentLocation() exception - probably problem with LocationManager");
            e.printStackTrace();
        }

    }


    private void startGettingLocationTimer() {
        // Schedules a single run 20000 ms later on the Timer's own background thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // the timer's thread ends after this one run
                timer.cancel();
                // Falls back to MyApp.mainActivity when the dialog has no context; if both are
                // null, the timeout does nothing.
                Activity activityToRunOn = null;
                if (context != null) {
                    activityToRunOn = context;
                } else {
                    if (MyApp.mainActivity != null) {
                        activityToRunOn = MyApp.mainActivity;
                    }
                }
                if (activityToRunOn != null) {
                    // Views may only be touched on the UI thread, so the check and the text update
                    // are posted there.
                    activityToRunOn.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A fix that already arrived has cleared the flag, so an answered
                                // request keeps its address text.
                                if (locationRequestSentButNotAnswered) {
                                    Log.d("call_dialog", "timer run out");
                                    hideProgressBar();
                                    setLocationNotFoundText();

                                    removeLocationUpdates();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }


            }
        }, 20000);
    }

    /**
     * Uses the same hasGPSDevice test as registration, so on a device without GPS removeUpdates is
     * never called. Any exception is printed and ignored. It can run several times for one search:
     * from the fix, the timeout, Cancel and onPause.
     */
    private void removeLocationUpdates() {
        try {
            if (General.hasGPSDevice(context)) {
                locationManager.removeUpdates(locationListener);
            } else {
                Log.w("CallDialog->removeLocationUpdates", "activity.removeUpdate returned null, cannot get location service");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
