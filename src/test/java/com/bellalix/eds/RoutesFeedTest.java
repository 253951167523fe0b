/*
 * Tests of how the server's route segments are drawn. serveSegment puts segment maps into the
 * server's list before the app starts, and each test waits until the map page's GoogleMap holds
 * the expected polylines. The checks cover point counts, the shift beside the road, finite
 * coordinates and colours by speed and age. The last test adds a segment after startup and expects
 * a camera move to reload routes and pick it up.
 */
package com.bellalix.eds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.androidmapsextensions.Polyline;
import com.bellalix.data.AnotherBase64;
import com.bellalix.data.EventsData;
import com.bellalix.data.MapHelper;
import com.bellalix.data.OurCameraUpdate;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/** Job 3: the server's traffic routes on the map. */
public class RoutesFeedTest extends AppTestBase {

    private void serveSegment(int id, long time, int speedId, String polyline) {
        serveSegment(id, time, speedId, polyline, 48.12, 17.10);
    }

    /**
     * Builds the map the server returns for one segment; time is in seconds, and the shorter
     * overload places it at 48.12, 17.10.
     */
    private void serveSegment(int id, long time, int speedId, String polyline, double lat, double lng) {
        Map<String, Object> segment = new HashMap<>();
        segment.put("id", id);
        segment.put("time", time);
        segment.put("speed_id", speedId);
        segment.put("polyline", polyline);
        segment.put("latitude", lat);
        segment.put("longitude", lng);
        server.segments.add(segment);
    }

    @Test
    public void base64AndPlainPolylinesAreDrawnColouredBySpeedAndAge() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // Google's own example line, three points
        String plain = "_p~iF~ps|U_ulLnnqC_mqNvxq`@";
        // The same three points are sent once base64 encoded and once plain, and both must decode
        // to three points.
        serveSegment(1, now, EventsData.ROUTE_SPEED_ID_JAM, AnotherBase64.encode(plain));
        // Forty minutes old, so it is drawn in a faded shade rather than its fresh colour.
        serveSegment(2, now - 40 * 60, EventsData.ROUTE_SPEED_ID_NORMAL, plain);
        startApp();
        waitFor("routes", () -> mapPage().mMap != null && mapPage().mMap.getPolylines().size() == 2);
        List<Polyline> lines = new ArrayList<>(mapPage().mMap.getPolylines());
        Set<Integer> colours = new HashSet<>();
        for (Polyline line : lines) {
            assertEquals(3, line.getPoints().size());
            // shifted beside the road
            assertEquals(38.5, line.getPoints().get(0).latitude, 0.01);
            colours.add(line.getColor());
        }
        // The fresh jam line is pure red, and the other value is the colour for a normal segment
        // forty minutes old.
        assertEquals(new HashSet<>(List.of(0xFFFF0000, 0xFF8BBD8B)), colours);
    }

    @Test
    public void segmentsThatRepeatAPointOrKeepALatitudeAreDrawnBesideTheRoad() {
        // the analyzer's segments hold their first point twice: "??" repeats it
        serveSegment(4, System.currentTimeMillis() / 1000, EventsData.ROUTE_SPEED_ID_SLOW, "_p~iF~ps|U??_ulLnnqC");
        // due east along latitude 38.5: -120.2, -120.1, -120.0
        serveSegment(5, System.currentTimeMillis() / 1000, EventsData.ROUTE_SPEED_ID_SLOW, "_p~iF~ps|U?_pR?_pR");
        startApp();
        waitFor("routes", () -> mapPage().mMap != null && mapPage().mMap.getPolylines().size() == 2);
        for (Polyline line : mapPage().mMap.getPolylines()) {
            for (LatLng point : line.getPoints()) {
                // A repeated point gives no direction to shift along, so the shift must not turn
                // it into NaN or infinity.
                assertTrue(Double.isFinite(point.latitude) && Double.isFinite(point.longitude));
            }
            LatLng middle = line.getPoints().get(1);
            // Only the eastward line has its third point at latitude 38.5.
            if (Math.abs(line.getPoints().get(2).latitude - 38.5) < 0.01) {
                // shifted to the right of the way east, south of the road, not along it
                assertEquals(-120.1, middle.longitude, 1e-6);
                assertTrue(middle.latitude < 38.5 - 1e-4);
            }
        }
    }

    @Test
    public void aCameraMoveOf25kmReloadsTheRoutes() {
        startApp();
        // A routes update time above zero means the first load has finished, so the segment served
        // next is not part of it.
        waitFor("the map", () -> mapPage().mMap != null && eventsData().getRoutesUpdateTime() > 0);
        serveSegment(3, System.currentTimeMillis() / 1000, EventsData.ROUTE_SPEED_ID_SLOW, "_p~iF~ps|U_ulLnnqC", 48.38, 17.59);
        // Moving the camera to a point near the new segment at 48.38, 17.59 reloads routes around
        // that centre.
        MapHelper.animateMap(mapPage().mMap, new OurCameraUpdate(new LatLng(48.3774, 17.5872), null, null, null));
        waitFor("the routes near the new place", () -> mapPage().mMap.getPolylines().size() == 1);
    }
}
