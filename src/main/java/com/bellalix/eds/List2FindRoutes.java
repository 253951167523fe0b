/*
 * Runs a route page in one of two modes chosen before display: normal mode takes a start, an end
 * and an optional way point, asks the directions service through GoogleApiHandler, shows the
 * length found and lets the user save it; editable mode shows a stored route with its fields
 * locked and offers removal. The chained setters fill the fields before onCreateView copies them
 * into the views, handleMessage receives the answer on the main thread, and saving or removing
 * writes DbsRoutes and then replaces the routes page.
 */
package com.bellalix.eds;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bellalix.data.Config;
import com.bellalix.data.GoogleApiHandler;
import com.bellalix.data.GoogleApiResponseObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page to define a route by its start, end and way point, find it through the directions
 * service and save it into DbsRoutes; opened from a saved route in editable mode, it shows that
 * route and removes it. Either way it then goes to a fresh routes page.
 */
public class List2FindRoutes extends Fragment implements Handler.Callback, View.OnClickListener {

    private String tag = "find_routes";
    /**
     * Empty strings, not null, mean unset; the checks below compare with "".
     */
    private String start = "", end = "", way = "", route = "", routeId = "";
    /**
     * Latitude and longitude of the way point, taken from the found route and saved as "lat lng".
     */
    private double wayLocX, wayLocY;
    private double distance; // km
    private boolean editableMode, btnSave = true, btnRemove;
    private View view;

    public List2FindRoutes setStart(String start) { this.start = start; return this; }
    public List2FindRoutes setEnd(String end) { this.end = end; return this; }
    public List2FindRoutes setWay(String way) { this.way = way; return this; }
    public List2FindRoutes setWayLoc(double x, double y) { this.wayLocX = x; this.wayLocY = y; return this; }
    public List2FindRoutes setEditableMode(boolean editableMode) { this.editableMode = editableMode; return this; }
    public List2FindRoutes setBtnSave(boolean btnSave) { this.btnSave = btnSave; return this; }
    public List2FindRoutes setBtnRemove(boolean btnRemove) { this.btnRemove = btnRemove; return this; }
    public List2FindRoutes setRoute(String route) { this.route = route; return this; }
    public List2FindRoutes setRouteId(String routeId) { this.routeId = routeId; return this; }

    /** Clears the page for a new route. */
    public List2FindRoutes setNewInitialize() {
        start = end = way = route = routeId = "";
        wayLocX = wayLocY = 0;
        btnSave = true;
        btnRemove = false;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(tag, "onCreateView called");
        view = inflater.inflate(R.layout.list2_find_routes, container, false);
        int[] fields = {R.id.findRouteStart, R.id.findRouteEnd, R.id.findRouteWay};
        String[] values = {start, end, way};
        for (int i = 0; i < fields.length; i++) {
            EditText field = (EditText) view.findViewById(fields[i]);
            field.setText(values[i]);
            // In editable mode the fields are read-only, and the find button is hidden below, so a
            // stored route cannot be searched again from here.
            field.setEnabled(!editableMode);
        }
        int[] buttons = {R.id.findRouteButton, R.id.saveRouteButton, R.id.removeRouteButton};
        boolean[] shown = {!editableMode, btnSave, btnRemove};
        for (int i = 0; i < buttons.length; i++) {
            View button = view.findViewById(buttons[i]);
            button.setVisibility(shown[i] ? View.VISIBLE : View.GONE);
            // All three buttons share this listener; onClick tells them apart by id.
            button.setOnClickListener(this);
        }
        // A route given through setRoute is parsed here to show its length; a string that is not
        // JSON is only logged.
        if (!route.equals("")) {
            try {
                showRoute(new JSONObject(route));
            } catch (JSONException e) {
                Log.w(tag, "stored route is not JSON - " + e.getMessage());
            }
        }
        return view;
    }

    @Override
    public void onClick(View button) {
        if (button.getId() == R.id.findRouteButton) {
            findRoute();
        } else if (button.getId() == R.id.saveRouteButton) {
            saveRoute();
        } else {
            removeRoute();
        }
    }

    private String text(int id) {
        // Trimmed, so a field holding only spaces counts as empty.
        return ((EditText) view.findViewById(id)).getText().toString().trim();
    }

    private void findRoute() {
        start = text(R.id.findRouteStart);
        end = text(R.id.findRouteEnd);
        way = text(R.id.findRouteWay);
        if (start.equals("") || end.equals("")) {
            Toast.makeText(getActivity(), "Zadajte prosím začiatok aj koniec trasy", Toast.LENGTH_SHORT).show();
            return;
        }
        view.findViewById(R.id.findRouteProgress).setVisibility(View.VISIBLE);
        // Save stays disabled until an answer with a route arrives, so after a failed search the
        // previous route cannot be saved under the newly typed texts.
        view.findViewById(R.id.saveRouteButton).setEnabled(false);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sensor", "false");
        params.put("language", "sk");
        params.put("origin", start);
        params.put("destination", end);
        if (!way.equals("")) {
            params.put("waypoints", way);
        }
        new GoogleApiHandler(this).makeCall(params, "https://maps.googleapis.com/maps/api/directions/json?key=YOUR_API_KEY");
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The answer may arrive after the page has left its activity; its views are then left
        // untouched.
        if (!isAdded()) {
            return false;
        }
        view.findViewById(R.id.findRouteProgress).setVisibility(View.GONE);
        try {
            // Every failure, including no answer and a status other than "OK", is raised as
            // JSONException, so one catch clears the distance and shows the toast; the save button
            // stays disabled.
            if (msg.what != GoogleApiHandler.RESULT_OK) {
                throw new JSONException("no answer from the directions service");
            }
            JSONObject response = ((GoogleApiResponseObject) msg.obj).getResponse();
            if (!response.getString("status").equals("OK")) {
                throw new JSONException("directions status " + response.getString("status"));
            }
            // Only the first route of the answer is used.
            JSONObject found = response.getJSONArray("routes").getJSONObject(0);
            if (!way.equals("")) {
                // With one way point the route has two legs and the first ends at the way point,
                // so that leg's end_location gives the way point's coordinates.
                JSONObject wayLocation = found.getJSONArray("legs").getJSONObject(0).getJSONObject("end_location");
                wayLocX = wayLocation.getDouble("lat");
                wayLocY = wayLocation.getDouble("lng");
            }
            // Kept as JSON text for saveRoute and for reopening the route through setRoute.
            route = found.toString();
            showRoute(found);
            view.findViewById(R.id.saveRouteButton).setEnabled(true);
        } catch (JSONException e) {
            Log.w(tag, "route not found - " + e.getMessage());
            ((TextView) view.findViewById(R.id.findRouteDistance)).setText("");
            Toast.makeText(getActivity(), "Trasu sa nepodarilo nájsť", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /** Shows the length of a directions route, the sum of its legs. */
    private void showRoute(JSONObject found) throws JSONException {
        JSONArray legs = found.getJSONArray("legs");
        // Example: legs of 12345 m and 6655 m sum to 19000 m, shown as "19.0 km"; Locale.US keeps
        // the decimal point whatever the device locale.
        double meters = 0;
        for (int i = 0; i < legs.length(); i++) {
            meters += legs.getJSONObject(i).getJSONObject("distance").getDouble("value");
        }
        distance = meters / 1000;
        ((TextView) view.findViewById(R.id.findRouteDistance)).setText(String.format(Locale.US, "%.1f km", distance));
    }

    private void saveRoute() {
        String pushToken = getActivity().getSharedPreferences("user_push_token", Context.MODE_PRIVATE).getString(Config.PUSH_TOKEN, "");
        DbsRoutes dbs = new DbsRoutes(getActivity());
        // Each save gets a fresh random id, so saving the same search twice stores two routes; the
        // way point goes in as "lat lng", e.g. "48.14 17.11", and as "0.0 0.0" when none was
        // given.
        dbs.insertRoute(UUID.randomUUID().toString(), pushToken, start, end, way, wayLocX + " " + wayLocY,
                String.valueOf(distance), "android", 0, route);
        dbs.close();
        showRoutes();
    }

    private void removeRoute() {
        DbsRoutes dbs = new DbsRoutes(getActivity());
        // routeId is the one given through setRouteId; with none set it is "".
        dbs.removeRoute(routeId);
        dbs.close();
        showRoutes();
    }

    /** The routes page reads the database when it is made, so a new one shows the change. */
    private void showRoutes() {
        MainActivity.myRoutesPage = new List2RoutesPage();
        MyApp.mainActivity.goToPage(MainActivity.myRoutesPage, 1);
    }
}
