package com.bellalix.eds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.bellalix.data.AnotherBase64;
import com.bellalix.data.EventsData;
import com.bellalix.data.MapHelper;
import com.bellalix.data.RouteAnalyzer;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Job 14: the route analyzer, and the segment rules it rests on. */
public class RouteAnalyzerTest extends AppTestBase {

    private long start, time;
    private double lat = 48.15, lng = 17.11;

    /** Fixes every 5 s for the given seconds at the speed (m/s) and bearing (degrees). */
    protected List<Location> drive(int seconds, float speed, float bearing, float accuracy) {
        List<Location> fixes = new ArrayList<>();
        for (int s = 0; s < seconds; s += 5) {
            double meters = speed * 5;
            lat += meters * Math.cos(Math.toRadians(bearing)) / 111195.0;
            lng += meters * Math.sin(Math.toRadians(bearing)) / (111195.0 * Math.cos(Math.toRadians(lat)));
            time += 5000;
            Location fix = fix(lat, lng, accuracy);
            fix.setTime(time);
            fix.setElapsedRealtimeNanos(fix.getElapsedRealtimeNanos() + (time - start) * 1_000_000L);
            fix.setSpeed(speed);
            fix.setBearing(bearing);
            fixes.add(fix);
        }
        return fixes;
    }

    protected void feed(List<Location> fixes) {
        for (Location fix : fixes) {
            MainActivity.routeAnalyzer.onLocationChanged(fix);
        }
        idle();
    }

    private void startDriving() {
        start = time = System.currentTimeMillis() - 3600_000;
        startAppWithEventsOnMap(0);
    }

    @Test
    public void aSteadyDriveEndsInASegmentAtTheServerAndInItsRouteFeed() {
        startDriving();
        List<Location> fixes = drive(400, 50 / 3.6f, 90, 5);
        for (Location fix : fixes) gpsFix(fix);
        waitFor("the segment at the server", () -> server.segments.size() == 1 && !server.rawPoints.isEmpty());
        Map<String, Object> segment = server.segments.get(0);
        assertEquals(EventsData.ROUTE_SPEED_ID_NORMAL, segment.get("speed_id"));
        ArrayList<LatLng> line = MapHelper.decodePolylineHash(new String(AnotherBase64.decode((String) segment.get("polyline"))));
        // it starts a minute into the drive, when the analysis begins
        assertTrue(MapHelper.distanceBetweenPoints(line.get(0), new LatLng(fixes.get(12).getLatitude(), fixes.get(12).getLongitude())) < 100);
        assertEquals(1, RouteAnalyzer.lastSegments.size());

        activity.reloadPolylines();
        waitFor("the segment in the route feed", () -> eventsData().originalPolylines.size() == 1);
    }

    @Test
    public void belowTheStartingSpeedNothingIsAnalyzed() {
        startDriving();
        feed(drive(400, 30 / 3.6f, 90, 5));
        assertTrue(MainActivity.routeAnalyzer.isIdle());
        assertTrue(RouteAnalyzer.RawPoints.isEmpty());
    }
}
