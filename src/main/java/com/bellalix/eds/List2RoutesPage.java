/*
 * Lists the user's saved routes from the DbsRoutes table, each row showing start, end, way point,
 * distance and a push switch. onCreateView reads all rows into customized_list and closes the
 * database, and onResume builds the adapter from that list or, when it is empty, a single "no
 * route yet" row. Tapping a row loads that route's stored data and opens an editable
 * List2FindRoutes page through the MainActivity saved in onAttach. Switching a row's push switch
 * asks SendRouteOnServer to activate or deactivate push reports for the route. The "my routes"
 * header opens a new List2FindRoutes page that is not editable.
 */
package com.bellalix.eds;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class List2RoutesPage extends Fragment {

    public String tag = "routes_page";

    ListView listView;

    LinearLayout myRoutes;
    ArrayList<ModelRouteRow> customized_list = null;
    ListActivity listActiviy = new ListActivity();
    RoutesArrayAdapter adapter;
    DbsRoutes dbsRoutes;
    SQLiteDatabase dbs;
    Cursor result = null;
    private MainActivity context;
    String SENDER_ID = "YOUR_SENDER_ID";
    public View view;

    public List2RoutesPage list2RoutesPage;

    public List2RoutesPage() {
        Log.d("list_page_detail_calls", "ListPageDetail() called");


        // The field refers to this instance itself.
        list2RoutesPage = this;
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d("map_page", "onAttach() called");
        super.onAttach(activity);
        // Throws ClassCastException if the host activity is not a MainActivity; row clicks need
        // this reference to change page.
        context = (MainActivity) activity;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view kept from an earlier call is detached from its parent before a new one is
        // inflated in its place.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }
        Log.d("routes_page", "onCreateView called");
        view = inflater.inflate(R.layout.list2_routes_page, container, false); // je treba dat tu uz false
        myRoutes = (LinearLayout) view.findViewById(R.id.myRoutes);
        myRoutes.setOnClickListener(new myRoutesPageOnClickListener());
        // Open, read, close: refreshDbs needs the handle from initDbs, and closeDbs runs only
        // after the rows are copied into customized_list.
        initDbs(view);
        refreshDbs();
        closeDbs();
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(tag, "onRessume Called");
        // customized_list is filled by refreshDbs in onCreateView, which runs before onResume; an
        // empty list selects the placeholder adapter.
        if (customized_list.size() > 0) {
            adapter = new RoutesArrayAdapter(getActivity(), customized_list);
        }
        else {
             adapter = new RoutesArrayAdapter(getActivity());
        }
        listView = (ListView) view.findViewById(R.id.list_route);
        listView.setAdapter(adapter);
    }


    private List<ModelRouteRow> getModel() {

        List<ModelRouteRow> list2 = new ArrayList<ModelRouteRow>();
        return list2;
    }

    private ModelRouteRow getModelRouteRow(String start, String end, String way, String way_loc ,String distance, int key) {
        return new ModelRouteRow(start, end, way, way_loc, distance, key);
    }

    private void initDbs(View view) {
        dbsRoutes = new DbsRoutes(view.getContext());
        dbs = dbsRoutes.getReadableDatabase();
    }


    // throws SQLiteException
    public void refreshDbs() {
        Log.d("list2_routes_page", "refreshing dbs");
        // Positional reads below follow the schema in DbsRoutes.onCreate, sorted by route_id.
        result = dbs.rawQuery("select * from routes order by route_id ASC", null);

        result.moveToFirst();

        customized_list = new ArrayList<ModelRouteRow>();
        String log;

        while (!result.isAfterLast()) {

            // Index 8 is the platform column, used here only for logging.
            log = "downloading data from table: " + result.getString(8);
            Log.d("my_routes_page", log);
            // Indexes 3 to 7 are start, end, way, way_loc and distance, and index 9, the push
            // flag, is passed as the row's last argument.
            customized_list.add(getModelRouteRow(result.getString(3), result.getString(4), result.getString(5), result.getString(6), result.getString(7), result.getInt(9)));
            result.moveToNext();
        }
        result.close();


    }

    public void closeDbs() {
        dbs.close();
    }


    @Override
    public void onPause() {
        super.onPause();
        Log.d("routes_page_calls", "onPause() called");
    }

    /**
     * With a list it shows one route row per entry; without one it shows a single placeholder row.
     */
    private class RoutesArrayAdapter extends BaseAdapter implements android.view.View.OnClickListener {

        private Activity activity;
        private String tag = "routes_page";
        private List<ModelRouteRow> list = null;
        private LayoutInflater inflator = null;
        Cursor result = null;
        DbsRoutes dbsRoutes;
        SQLiteDatabase dbs;
        TextView start_point;
        TextView end_point;
        TextView way_point;
        TextView distance;
        SwitchCompat switch_route;

        public RoutesArrayAdapter(Activity activity) {
            this.activity = activity;
            inflator = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public RoutesArrayAdapter(Activity activity, ArrayList<ModelRouteRow> list) {
            super();
            this.list = list;
            this.activity = activity;
            inflator = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public int getCount() {
            if (list != null) {
                return list.size();
            }
            // One item keeps the placeholder row visible when the adapter has no list.
            return 1;
        }

        public Object getItem(int item) {
            return item;
        }

        public long getItemId(int item) {
            return item;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // The row layout depends only on whether there is a list, which is fixed for an
            // adapter, so a recycled view always has the right layout.
            if (convertView == null) {
                if (list != null) {
                    convertView = inflator.inflate(R.layout.list2_page_route_row, null);
                } else {
                    convertView = inflator.inflate(R.layout.list_item, null);
                }
            }


            if (list != null) {
                start_point = (TextView) convertView.findViewById(R.id.start_point);
                end_point = (TextView) convertView.findViewById(R.id.end_point);
                way_point = (TextView) convertView.findViewById(R.id.way_point);
                distance = (TextView) convertView.findViewById(R.id.distance);
                switch_route = (SwitchCompat) convertView.findViewById(R.id.switch_route);
                // The new listener is attached before setChecked below, so the setChecked call for
                // a reused row fires this listener, which then reads the database and returns when
                // the state already matches.
                SwitchOnCheckedChangeListener switchOnCheckedChangeListener = new SwitchOnCheckedChangeListener(convertView, activity, list.get(position).getName(0), list.get(position).getName(1), list.get(position).getName(2), list.get(position).getValue());
                switch_route.setOnCheckedChangeListener(switchOnCheckedChangeListener);
                start_point.setText(list.get(position).getName(0));
                end_point.setText(list.get(position).getName(1));
                way_point.setText(list.get(position).getName(2));
                distance.setText(list.get(position).getDistance());
                switch_route.setChecked(list.get(position).getValue());

                // Row clicks go to onClick below, which reads the texts shown in this row.
                convertView.setOnClickListener(this);
            } else {
                start_point = (TextView) convertView.findViewById(R.id.text_view__list_item);
                start_point.setText(R.string.no_route_yet);
            }
            return convertView;
        }


        @Override
        public void onClick(View v) {


            Log.d("routes_page", "onClick Called");
            // The route is found again by the start, end and way texts shown in the row, not by
            // position.
            String start = ((TextView) v.findViewById(R.id.start_point)).getText().toString();
            String end = ((TextView) v.findViewById(R.id.end_point)).getText().toString();
            String way = ((TextView) v.findViewById(R.id.way_point)).getText().toString();
            String route = "";
            String way_loc = "";
            String route_id = "";

            dbsRoutes = new DbsRoutes(v.getContext());
            dbs = dbsRoutes.getReadableDatabase();
            result = dbs.rawQuery("select route, way_loc, route_id  from routes where start = ? and end = ? and way = ?;", new String[]{start, end, way});
            result.moveToFirst();

            // With no matching row, route, way_loc and route_id stay empty and both coordinates
            // stay 0.
            if (!result.isAfterLast()) {
                route = result.getString(0).toString();
                way_loc = result.getString(1).toString();
                route_id = result.getString(2).toString();
            }

            // way_loc holds the two coordinates separated by a space
            double x = 0;
            double y = 0;
            // "48.15 17.11" gives x = 48.15 and y = 17.11; text without a space leaves both at 0,
            // and a part that is not a number makes Double.valueOf throw NumberFormatException.
            if (way_loc.contains(" ")) {
                int spaceIdx = way_loc.indexOf(" ");
                x = Double.valueOf(way_loc.substring(0, spaceIdx));
                y = Double.valueOf(way_loc.substring(spaceIdx + 1));
            }
            Log.d("routes_page", x + " " + y);
            result.close();
            dbs.close();

            List2FindRoutes fr = new List2FindRoutes();

            Log.d(tag, "route :" + route.toString());
            // Opens the route in editable mode with the remove button shown and the save button
            // hidden, carrying its stored route data and id.
            fr.setStart(start).setEnd(end).setWay(way).setWayLoc(x, y).setEditableMode(true).setBtnSave(false).setBtnRemove(true).setRoute(route).setRouteId(route_id);
            context.goToPage(fr);

        }

        /**
         * One listener per displayed row, keyed by the row's start, end and way texts.
         */
        private class SwitchOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

            private Activity activity;
            String START_POINT;
            String END_POINT;
            String WAY_POINT;
            View view;
            boolean status_checked;
            DbsRoutes dbsRoutes;
            String routeIdDbs = "";
            SendRouteOnServer sendRouteOnServer;

            public SwitchOnCheckedChangeListener(View view, Activity activity, String start, String end, String way, boolean status_checked) {
                this.activity = activity;
                this.START_POINT = start;
                this.END_POINT = end;
                this.WAY_POINT = way;
                this.view = view;
                this.status_checked = status_checked;
            }

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Ignores callbacks that do not change the state the database holds for the route,
                // including the setChecked() calls made in getView(), below and after the server's answer.
                dbsRoutes = new DbsRoutes(view.getContext());
                routeIdDbs = dbsRoutes.getRouteId(START_POINT, END_POINT, WAY_POINT);
                status_checked = dbsRoutes.isPushActive(routeIdDbs);
                dbsRoutes.close();
                if (status_checked == isChecked) return;
                Log.d(tag, "START_POINT :" + START_POINT + " " + String.valueOf(status_checked) + " " + String.valueOf(isChecked));
                if (isChecked) {
                    // The switch is put back to its stored state at once, and the button is handed
                    // to SendRouteOnServer together with the route id and the action.
                    buttonView.setChecked(false);
                    sendRouteOnServer = new SendRouteOnServer(activity, "Aktivujem posielanie push hl\u00e1sen\u00ed pre t\u00fato trasu", "activate", routeIdDbs,buttonView);
                    sendRouteOnServer.execute();
                } else {
                    // Same as above for switching off: the switch goes back to on while the
                    // deactivate request is sent.
                    buttonView.setChecked(true);
                    sendRouteOnServer = new SendRouteOnServer(activity, "Deaktivujem posielanie push hl\u00e1sen\u00ed pre t\u00fato trasu", "deactivate", routeIdDbs,buttonView);
                    sendRouteOnServer.execute();
                }
            }

        }

    }  // end of Adapter Class

    /**
     * Handles the "my routes" header: opens a new List2FindRoutes page, not in editable mode,
     * through MyApp.mainActivity.
     */
    private class myRoutesPageOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            MainActivity mainActivity = MyApp.mainActivity;
            List2FindRoutes fr = new List2FindRoutes();
            fr.setEditableMode(false);
            mainActivity.goToPage(fr.setNewInitialize());
        }
    }

}  //End of Class
