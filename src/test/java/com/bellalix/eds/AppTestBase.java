/*
 * Base for tests that drive the whole app under Robolectric against a StubServer. resetApp runs
 * before each test, starts the shared server on first use and wipes the static state the app keeps
 * between tests; subclasses then fill the feed with serveEvents, start MainActivity with startApp,
 * and advance time and background threads with waitFor or idle. The remaining helpers act as the
 * user or the GPS: taps and drags on the map view and simulated location fixes; closeApp tears the
 * activity and route analyzer down after each test.
 */
package com.bellalix.eds;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.androidmapsextensions.Marker;
import com.bellalix.data.Config;
import com.bellalix.data.EventsData;
import com.bellalix.data.MapHelper;
import com.bellalix.data.RouteAnalyzer;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/**
 * Starts the app as its users do, against the stand-in servers: one server for the test JVM's
 * sandbox, pointed at through Config's system properties before Config is first read.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Static so one server serves every test in the JVM, since Config's URLs are fixed once that
     * class is loaded.
     */
    protected static StubServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void resetApp() throws Exception {
        if (server == null) {
            server = new StubServer(0, null);
            // Both properties must be set before anything touches Config, whose static finals read
            // them only once.
            System.setProperty("eds.server", server.url());
            System.setProperty("eds.google", server.url());
        }
        // Reading Config.serverUrl here loads Config if nothing has yet; if it was loaded earlier
        // with another address, the test stops instead of running against the default one.
        if (!Config.serverUrl.equals(server.url())) throw new IllegalStateException("Config read before the stand-in started");
        // The server outlives each test, so its feed, segments and points are emptied.
        server.events.clear();
        server.segments.clear();
        server.rawPoints.clear();
        // the app keeps its pages and flags in static fields for the life of its process
        new MainActivity.PagerAdapter(null).getAllFragments().clear();
        MainActivity.mapPage = null;
        MainActivity.listPage = null;
        MainActivity.myRoutesPage = null;
        MainActivity.settingsPage = null;
        MainActivity.aboutPage = null;
        MainActivity.routeAnalyzer = null;
        Config.RUN_FIRST_TIME = false;
        MyApp.timesyncSuccess = false;
        MyApp.timesyncDelta = 0;
        Config.activeRegion = "Bratislavský kraj";
        RouteAnalyzer.lastSegments.clear();
        RouteAnalyzer.RawPoints.clear();
        RouteAnalyzer.FirstNonNullPointIndex = 0;
        // Route analysis state is static, so its buffers and indices are reset to a fresh start.
        RouteAnalyzer.LastIndexInFollowingState = 0;
    }

    @After
    public void closeApp() {
        if (controller != null && !activity.isFinishing()) controller.pause().stop().destroy();
        if (MainActivity.routeAnalyzer != null) MainActivity.routeAnalyzer.stopAnalyzer();
    }

    /** Events for the stand-in's feed: {name, region, kind, lat, lng, type_id}. */
    protected void serveEvents(Object[]... events) throws Exception {
        // The feed is written as KML to a temp file and parsed by a second StubServer, which is
        // stopped at once; its events are then copied into the shared server.
        File file = File.createTempFile("events", ".xml");
        file.deleteOnExit();
        StringBuilder xml = new StringBuilder("<kml><Document>");
        int id = 100;
        for (Object[] e : events) {
            // Ids run 100, 101, ... in argument order; type_id 2 gives the type "Trvalé", any
            // other "Aktuálne"; the update time is now in seconds and coordinates are written
            // lng,lat as KML orders them. E.g. {"A", "Bratislavský kraj", 3, 48.1, 17.1, 1} yields
            // id 100, styleUrl "#kind3" and "17.1,48.1".
            xml.append("<Placemark><id>").append(id++).append("</id><type>").append((int) e[5] == 2 ? "Trvalé" : "Aktuálne")
                    .append("</type><type_id>").append(e[5]).append("</type_id><name>").append(e[0])
                    .append("</name><region>").append(e[1]).append("</region><location>Miesto ").append(e[0])
                    .append("</location><description>Popis ").append(e[0]).append("</description><styleUrl>#kind").append(e[2])
                    .append("</styleUrl><dateUpdate>").append(System.currentTimeMillis() / 1000)
                    .append("</dateUpdate><Point><coordinates>").append(e[4]).append(',').append(e[3])
                    .append("</coordinates></Point></Placemark>");
        }
        try (FileWriter out = new FileWriter(file)) {
            out.write(xml.append("</Document></kml>").toString());
        }
        StubServer reader = new StubServer(0, file);
        reader.stop();
        server.events.addAll(reader.events);
    }

    protected MainActivity startApp() {
        // Granted before setup so the permission is already held when the activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Runs the main looper, its clock and the app's background work until the condition holds. */
    protected void waitFor(String what, BooleanSupplier condition) {
        // Fifteen seconds of wall time bound the wait; each pass advances the main looper's clock
        // by 50 ms, then sleeps 20 ms so background threads, such as server calls, can finish and
        // post back.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    protected MapPage mapPage() {
        return MainActivity.mapPage;
    }

    protected EventsData eventsData() {
        return ((MyApp) activity.getApplication()).eventsDataObject;
    }

    /** Starts the app and waits until its map shows the feed's events. */
    protected MainActivity startAppWithEventsOnMap(int markers) {
        startApp();
        // Only titled markers are counted, so the position marker does not count.
        waitFor("markers", () -> eventMarkers().size() == markers);
        return activity;
    }

    /** The markers of events, which have their index as title; the position marker has none. */
    protected List<Marker> eventMarkers() {
        List<Marker> markers = new ArrayList<>();
        // Empty until the map page and its map exist, so waitFor can poll from the start.
        if (mapPage() == null || mapPage().mMap == null) return markers;
        for (Marker marker : mapPage().mMap.getMarkers()) if (marker.getTitle() != null) markers.add(marker);
        return markers;
    }

    /** A tap on the map view at a point of the map. */
    protected void tapMap(LatLng point) {
        View view = mapPage().getChildFragmentManager().findFragmentById(R.id.map).getView();
        // The map's projection turns the point into screen pixels so the tap lands where the map
        // draws it.
        Point p = mapPage().mMap.getProjection().toScreenLocation(point);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        idle();
    }

    /** A user's drag across a map view, dx pixels sideways from its centre. */
    protected void drag(View mapView, int dx) {
        long t = SystemClock.uptimeMillis();
        // Starts at the centre; the single move to x + dx followed by up makes one straight
        // horizontal drag.
        int x = mapView.getWidth() / 2, y = mapView.getHeight() / 2;
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, y, 0));
        idle();
    }

    /** Within 5 m. */
    protected static boolean near(LatLng a, LatLng b) {
        return MapHelper.distanceBetweenPoints(a, b) < 5;
    }

    protected static Location fix(double lat, double lng, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    protected void gpsFix(Location location) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The Robolectric location manager shadow hands the fix to the app's registered listeners.
        shadowOf(manager).simulateLocation(location);
    }
}
