/*
 * Tests of the route analyzer. drive() builds synthetic fixes; they are fed to
 * MainActivity.routeAnalyzer, and the test waits for the segments posted to the server, checking
 * their speed id and their base64 polyline. startDriving sets the clock an hour back, and the
 * fields start, time, lat and lng carry the simulated clock and position from one drive() call to
 * the next. settle runs after each test so the analyzer's delayed drawing can finish.
 */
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

import org.junit.After;
import org.junit.Test;

/** Job 14: the route analyzer, and the segment rules it rests on. */
public class RouteAnalyzerTest extends AppTestBase {

    /**
     * start is the drive's first clock value; time is the time of the last generated fix and moves
     * forward with each fix or gap.
     */
    private long start, time;
    /**
     * Simulated position, moved by each drive() call, so a new drive continues where the last one
     * ended.
     */
    private double lat = 48.15, lng = 17.11;

    /** Fixes every 5 s for the given seconds at the speed (m/s) and bearing (degrees). */
    protected List<Location> drive(int seconds, float speed, float bearing, float accuracy) {
        return drive(seconds, 5, speed, bearing, accuracy);
    }

    /**
     * Builds one fix every "every" seconds, each speed*every metres further along the bearing; at
     * FAST every 5 s, a step is about 69.4 m, all of it added to longitude at bearing 90.
     */
    protected List<Location> drive(int seconds, int every, float speed, float bearing, float accuracy) {
        List<Location> fixes = new ArrayList<>();
        for (int s = 0; s < seconds; s += every) {
            double meters = speed * every;
            // 111195 m is one degree of latitude on a sphere of the Earth's mean radius; a degree
            // of longitude shrinks by cos(latitude) on the next line.
            lat += meters * Math.cos(Math.toRadians(bearing)) / 111195.0;
            lng += meters * Math.sin(Math.toRadians(bearing)) / (111195.0 * Math.cos(Math.toRadians(lat)));
            time += every * 1000L;
            Location fix = fix(lat, lng, accuracy);
            fix.setTime(time);
            // Elapsed realtime moves by the same offset from start as the wall clock, converted
            // from ms to ns.
            fix.setElapsedRealtimeNanos(fix.getElapsedRealtimeNanos() + (time - start) * 1_000_000L);
            fix.setSpeed(speed);
            fix.setBearing(bearing);
            fixes.add(fix);
        }
        return fixes;
    }

    /**
     * Feeds fixes straight to the analyzer rather than through the GPS path, then drains the main
     * looper.
     */
    protected void feed(List<Location> fixes) {
        for (Location fix : fixes) {
            MainActivity.routeAnalyzer.onLocationChanged(fix);
        }
        idle();
    }

    /** Lets the app's background work finish. */
    private void settle() {
        // Keeps draining the looper for one second of real time, so work posted with delays up to
        // that long gets its turn.
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) idle();
    }

    /**
     * 50 km/h and 20 km/h in m/s, about 13.89 and 5.56.
     */
    private static final float FAST = 50 / 3.6f, SLOW = 20 / 3.6f;

    @Test
    public void aNewSpeedLevelHeldFor250mClosesTheSegment() {
        startDriving();
        // The 60 s slow leg is 12 steps of about 27.8 m, about 333 m, which is more than the 250 m
        // the test is named for.
        feed(drive(180, FAST, 90, 5));
        feed(drive(60, SLOW, 90, 5));
        waitFor("the fast segment", () -> server.segments.size() == 1);
        // The segment that closes is the fast part, whose level is the normal one.
        assertEquals(EventsData.ROUTE_SPEED_ID_NORMAL, server.segments.get(0).get("speed_id"));
    }

    @Test
    public void aUTurnClosesTheSegmentRoutedThroughItsWaypoints() {
        startDriving();
        feed(drive(120, FAST, 90, 5));
        // One-second fixes on the same bearing, so the turn that follows is seen at fine steps.
        feed(drive(10, 1, FAST, 90, 5));
        // the turn north becomes a waypoint
        feed(drive(12, 1, FAST, 0, 5));
        // One fix heading south, opposite to the northward leg just driven, completes the U-turn.
        feed(drive(1, 1, FAST, 180, 8));
        waitFor("the segment", () -> server.segments.size() == 1);
        String polyline = new String(AnotherBase64.decode((String) server.segments.get(0).get("polyline")));
        // origin, the first waypoint (the start), the turn, destination
        assertEquals(4, MapHelper.decodePolylineHash(polyline).size());
    }

    @Test
    public void aGapOfAMinuteClosesTheSegmentAndAShortOneIsDropped() {
        startDriving();
        feed(drive(70, FAST, 90, 5));
        // 90 s of clock pass with no fixes; the 70 s driven before the gap are too short for a
        // segment to be sent.
        time += 90_000;
        feed(drive(10, FAST, 90, 5));
        settle();
        assertTrue(server.segments.isEmpty());

        // 120 s of driving before the next gap is long enough for a segment to be sent.
        feed(drive(120, FAST, 90, 5));
        time += 90_000;
        feed(drive(10, FAST, 90, 5));
        waitFor("the segment before the gap", () -> server.segments.size() == 1);
    }

    @Test
    public void aSegmentThatEndsInAStopTakesItsSpeedFromItsMovingTime() {
        startDriving();
        feed(drive(5, FAST, 90, 5));
        feed(drive(180, SLOW, 90, 5));
        // Speed 0 keeps the position still, a stop, and the 90 s gap after it closes the segment.
        feed(drive(5, 0, 90, 5));
        time += 90_000;
        feed(drive(5, SLOW, 90, 5));
        waitFor("the slow segment", () -> server.segments.size() == 1);
        // Since the speed comes from moving time only, the stop does not lower the level, and the
        // mostly slow drive gives the slow id.
        assertEquals(EventsData.ROUTE_SPEED_ID_SLOW, server.segments.get(0).get("speed_id"));
    }

    @Test
    public void aDirectionsLineWithTwoBackslashesInARowIsKeptWhole() {
        startDriving();
        // 472 and 15 hundred-thousandths of a degree south and west: the line ends in "n" and two backslashes
        LatLng from = new LatLng(48.15, 17.11), to = new LatLng(48.14528, 17.10985);
        List<Location> fixes = new ArrayList<>();
        // s = -1 is a fix at start; s = 0 to 9 begin a minute later, 5 s apart, with the position
        // clamped at the end point from s = 8 on and the last fix pushed 90 s later to open a gap
        // that closes the segment.
        for (int s = -1; s <= 9; s++) {
            double part = Math.min(Math.max(s, 0), 8) / 8.0;
            Location fix = fix(from.latitude + (to.latitude - from.latitude) * part, from.longitude + (to.longitude - from.longitude) * part, 5);
            fix.setTime(s < 0 ? start : start + 60_000 + s * 5000L + (s == 9 ? 90_000 : 0));
            fix.setSpeed(FAST);
            // 181 degrees, a little west of south, the same way the line runs.
            fix.setBearing(181);
            fixes.add(fix);
        }
        feed(fixes);
        waitFor("the segment", () -> server.segments.size() == 1);
        ArrayList<LatLng> line = MapHelper.decodePolylineHash(new String(AnotherBase64.decode((String) server.segments.get(0).get("polyline"))));
        assertTrue(near(line.get(0), from) && near(line.get(line.size() - 1), to));
    }

    /** The analyzer draws its live trail half a second after each fix: let that happen in this test. */
    @After
    public void drawTheTrail() {
        settle();
    }

    private void startDriving() {
        // An hour back, so every generated fix stays in the past even after the longest drive.
        start = time = System.currentTimeMillis() - 3600_000;
        startAppWithEventsOnMap(0);
    }

    @Test
    public void aSteadyDriveEndsInASegmentAtTheServerAndInItsRouteFeed() {
        startDriving();
        List<Location> fixes = drive(400, 50 / 3.6f, 90, 5);
        // These fixes go through gpsFix, the path a real fix takes, and the wait below also needs
        // raw points at the server.
        for (Location fix : fixes) gpsFix(fix);
        waitFor("the segment at the server", () -> server.segments.size() == 1 && !server.rawPoints.isEmpty());
        Map<String, Object> segment = server.segments.get(0);
        assertEquals(EventsData.ROUTE_SPEED_ID_NORMAL, segment.get("speed_id"));
        ArrayList<LatLng> line = MapHelper.decodePolylineHash(new String(AnotherBase64.decode((String) segment.get("polyline"))));
        // it starts a minute into the drive, when the analysis begins
        assertTrue(MapHelper.distanceBetweenPoints(line.get(0), new LatLng(fixes.get(12).getLatitude(), fixes.get(12).getLongitude())) < 100);
        assertEquals(1, RouteAnalyzer.lastSegments.size());

        activity.reloadPolylines();
        // Reloading polylines fetches the route feed, which now holds the sent segment.
        waitFor("the segment in the route feed", () -> eventsData().originalPolylines.size() == 1);
    }

    @Test
    public void belowTheStartingSpeedNothingIsAnalyzed() {
        startDriving();
        // At 30 km/h for 400 s the analysis never starts, so the analyzer stays idle and keeps no
        // raw points.
        feed(drive(400, 30 / 3.6f, 90, 5));
        assertTrue(MainActivity.routeAnalyzer.isIdle());
        assertTrue(RouteAnalyzer.RawPoints.isEmpty());
    }
}
