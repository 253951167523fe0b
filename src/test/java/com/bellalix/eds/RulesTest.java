/*
 * Unit tests of helpers the app's features rest on: polyline decoding, shifting a route to its
 * side, distances and zoom-based shift, route colours, the time sync hash and accent removal. They
 * also cover route row formatting, the saved routes database, event icons and the nearest-event
 * search. Each test calls the helpers directly under Robolectric without starting an activity; the
 * database test uses the application context.
 */
package com.bellalix.eds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.androidmapsextensions.PolylineOptions;
import com.bellalix.data.Event;
import com.bellalix.data.EventsData;
import com.bellalix.data.General;
import com.bellalix.data.MapHelper;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Tolerance for coordinates; the polyline format keeps five decimals, so 1e-7 degrees lies
     * well within its precision.
     */
    private static final double E = 1e-7;

    private static void assertPoint(double lat, double lng, LatLng point) {
        assertEquals(lat, point.latitude, E);
        assertEquals(lng, point.longitude, E);
    }

    @Test
    public void polylinesDecodeWholeAndDropACutPoint() {
        ArrayList<LatLng> whole = MapHelper.decodePolylineHash("_p~iF~ps|U_ulLnnqC_mqNvxq`@");
        assertEquals(3, whole.size());
        assertPoint(38.5, -120.2, whole.get(0));
        assertPoint(40.7, -120.95, whole.get(1));
        assertPoint(43.252, -126.453, whole.get(2));
        // the second latitude has no longitude, then a latitude is cut in its middle
        assertEquals(1, MapHelper.decodePolylineHash("_p~iF~ps|U_ulL").size());
        assertEquals(1, MapHelper.decodePolylineHash("_p~iF~ps|U_u").size());
        // An empty string decodes to an empty list, not null.
        assertEquals(0, MapHelper.decodePolylineHash("").size());
    }

    @Test
    public void routesAreShiftedToTheirRightSideKeepingTheirColour() {
        MapHelper helper = new MapHelper();
        // For a line heading north-east at 45 degrees, a shift of 10 splits equally between
        // latitude and longitude: sqrt(0.5) * 10 * 0.00001 degrees each, about 7.07e-5.
        double d = Math.sqrt(0.5) * 10 * 0.00001;
        PolylineOptions two = helper.getShiftedRoute(new ArrayList<>(Arrays.asList(new LatLng(48, 17), new LatLng(48.01, 17.01))), 10, 0xFF00FF00);
        assertEquals(0xFF00FF00, two.getColor());
        // The right side of a north-east heading is south-east, so latitude drops by d and
        // longitude grows by d.
        assertPoint(48 - d, 17 + d, two.getPoints().get(0));
        assertPoint(48.01 - d, 17.01 + d, two.getPoints().get(1));

        PolylineOptions north = new PolylineOptions().color(0xFFFF0000)
                .add(new LatLng(48, 17)).add(new LatLng(48.01, 17)).add(new LatLng(48.02, 17)).add(new LatLng(48.03, 17));
        // The overload that takes PolylineOptions keeps the colour and the number of points.
        PolylineOptions shifted = helper.getShiftedRoute(north, 10);
        assertEquals(0xFFFF0000, shifted.getColor());
        assertEquals(4, shifted.getPoints().size());
        // due north, so due east of the road
        for (int i = 0; i < 4; i++) assertPoint(48 + 0.01 * i, 17 + 10 * 0.00001, shifted.getPoints().get(i));
    }

    @Test
    public void distancesLengthsAndShifts() {
        LatLng bratislava = new LatLng(48.1486, 17.1077), trnava = new LatLng(48.3774, 17.5872);
        float[] expected = new float[1];
        Location.distanceBetween(bratislava.latitude, bratislava.longitude, trnava.latitude, trnava.longitude, expected);
        // MapHelper's distance may differ from Android's by at most 0.5 percent.
        assertEquals(expected[0], MapHelper.distanceBetweenPoints(bratislava, trnava), expected[0] * 0.005);

        LatLng a = new LatLng(48, 17), b = new LatLng(48.01, 17), c = new LatLng(48.02, 17);
        double ac = MapHelper.distanceBetweenPoints(a, c);
        // On a straight line, the sum of the legs equals the distance from end to end.
        assertEquals(ac, MapHelper.getRouteLengthInMeters(new ArrayList<>(Arrays.asList(a, b, c))), 0.01);
        // a point that goes back towards the start adds nothing
        assertEquals(ac, MapHelper.getRouteLengthInMeters(new ArrayList<>(Arrays.asList(a, c, b))), 0.01);

        // The shift falls as zoom rises and is zero by zoom 22.
        assertEquals(90f, MapHelper.getShiftDependingOnZoom(9f), 0.001);
        assertEquals(52f, MapHelper.getShiftDependingOnZoom(12.5f), 0.001);
        assertEquals(25f, MapHelper.getShiftDependingOnZoom(13.5f), 0.001);
        assertEquals(2f, MapHelper.getShiftDependingOnZoom(20.5f), 0.001);
        assertEquals(0f, MapHelper.getShiftDependingOnZoom(22f), 0.001);
        // Angles wrap at 360, so 350 and 10 are 20 degrees apart, not 340.
        assertEquals(20f, MapHelper.getMinAngleBetweenDirections(350, 10), 0.001);
    }

    @Test
    public void routeColoursGoBySpeedAndFadeWithAge() {
        long now = System.currentTimeMillis() / 1000;
        // A fresh segment gets the full colour for its speed and older ones get lighter shades; an
        // unknown speed id such as 99 gets opaque black.
        assertEquals(0xFFFF0000, EventsData.selectRouteColorDependingOnTimestampAndSpeed(now, EventsData.ROUTE_SPEED_ID_JAM));
        assertEquals(0xFFFF3F3F, EventsData.selectRouteColorDependingOnTimestampAndSpeed(now - 20 * 60, EventsData.ROUTE_SPEED_ID_JAM));
        assertEquals(0xFFF3BE7F, EventsData.selectRouteColorDependingOnTimestampAndSpeed(now - 40 * 60, EventsData.ROUTE_SPEED_ID_SLOW));
        assertEquals(0xFFC5DEC5, EventsData.selectRouteColorDependingOnTimestampAndSpeed(now - 2 * 3600, EventsData.ROUTE_SPEED_ID_NORMAL));
        assertEquals(0xFF000000, EventsData.selectRouteColorDependingOnTimestampAndSpeed(now, 99));
    }

    @Test
    public void timeSyncHashDecodesToItsTimeAndAccentsAreRemoved() {
        // A timestamp survives encoding to base64 and decoding back, as its decimal string.
        assertEquals("1797100000", General.decodeTimeSyncHash(General.getTimeSyncHashInBase64(1797100000L)));
        assertEquals("abc", General.simpleXor("abc", ""));
        assertEquals("Zilinsky kraj", General.removeAccents("Žilinský kraj"));
        assertEquals("Kosicky kraj", General.removeAccents("Košický kraj"));
        assertNull(General.removeAccents(null));
    }

    @Test
    public void routeRowsRoundTheirDistance() {
        // Below 100 km the distance keeps one rounded decimal; 99.96 rounds to 100 and is then
        // shown without decimals, like 123.4 shown as 123.
        assertEquals("12.3 km", new ModelRouteRow("a", "b", "", "", "12.34", 0).getDistance());
        assertEquals("99.9 km", new ModelRouteRow("a", "b", "", "", "99.94", 0).getDistance());
        assertEquals("100 km", new ModelRouteRow("a", "b", "", "", "99.96", 0).getDistance());
        assertEquals("123 km", new ModelRouteRow("a", "b", "", "", "123.4", 1).getDistance());
        // A last argument of 1 makes getValue true.
        assertTrue(new ModelRouteRow("a", "b", "", "", "1", 1).getValue());
    }

    @Test
    public void savedRoutesAreFoundSwitchedAndRemoved() {
        // The routes database opens in the Robolectric application and is closed at the end.
        DbsRoutes dbs = new DbsRoutes(RuntimeEnvironment.getApplication());
        dbs.insertRoute("r1", "t", "Bratislava", "Trnava", "", "0.0 0.0", "45.5", "android", 0, "{}");
        dbs.insertRoute("r2", "t", "Nitra", "Žilina", "Trenčín", "48.9 18.0", "150.2", "android", 0, "{}");
        // Both inserted ids come back, r1 before r2.
        assertEquals(Arrays.asList("r1", "r2"), dbs.getRouteIds());
        assertEquals("r2", dbs.getRouteId("Nitra", "Žilina", "Trenčín"));
        // The lookup needs all three places to match; an empty third place does not match
        // "Trenčín".
        assertNull(dbs.getRouteId("Nitra", "Žilina", ""));
        dbs.setActivateSwitch("r2");
        // Activating r2 sets its push column to 1 and leaves r1 at 0.
        assertEquals(1, push(dbs, "r2"));
        assertEquals(0, push(dbs, "r1"));
        dbs.setDeactivateSwitch("r2");
        assertEquals(0, push(dbs, "r2"));
        dbs.removeRoute("r1");
        assertEquals(Collections.singletonList("r2"), dbs.getRouteIds());
        dbs.close();
    }

    /**
     * Reads the push flag straight from the routes table; moveToFirst is expected to find a row,
     * so the route must exist.
     */
    private static int push(DbsRoutes dbs, String routeId) {
        android.database.Cursor c = dbs.getReadableDatabase().rawQuery("select push from routes where route_id = ?", new String[]{routeId});
        c.moveToFirst();
        int push = c.getInt(0);
        c.close();
        return push;
    }

    @Test
    public void eventKindsHaveTheirIconsAndTheClosestEventIsFound() {
        assertEquals(R.drawable.hd_hliadka, Event.getEventIconIdFromItsKind("#kind2"));
        assertEquals(R.drawable.hd_nehoda, Event.getEventIconIdFromItsKind("#kind3"));
        assertEquals(R.drawable.hd_praca_na_ceste, Event.getEventIconIdFromItsKind("#kind12"));
        // Kinds without an icon of their own, and kinds without the leading "#", fall back to
        // map_icon_bg.
        assertEquals(R.drawable.map_icon_bg, Event.getEventIconIdFromItsKind("#kind1"));
        assertEquals(R.drawable.map_icon_bg, Event.getEventIconIdFromItsKind("#kind13"));
        assertEquals(R.drawable.map_icon_bg, Event.getEventIconIdFromItsKind("kind3"));

        // An empty list gives null.
        assertNull(Event.findClosestEvent(48, 17, new ArrayList<Event>()));
        Event near = event(48.11, 17.11), far = event(48.5, 17.5);
        List<Event> events = Arrays.asList(far, near);
        // List order does not matter: the event nearest to the query point is returned each time.
        assertSame(near, Event.findClosestEvent(48.1, 17.1, events));
        assertSame(far, Event.findClosestEvent(48.6, 17.6, events));
    }

    private static Event event(double lat, double lng) {
        Event event = new Event();
        // Event keeps its coordinates as floats, so they are narrowed here.
        event.lat = (float) lat;
        event.lng = (float) lng;
        return event;
    }
}
