package com.bellalix.eds;

import static org.junit.Assert.assertEquals;

import com.androidmapsextensions.Polyline;
import com.bellalix.data.AnotherBase64;
import com.bellalix.data.EventsData;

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
        Map<String, Object> segment = new HashMap<>();
        segment.put("id", id);
        segment.put("time", time);
        segment.put("speed_id", speedId);
        segment.put("polyline", polyline);
        segment.put("latitude", 48.12);
        segment.put("longitude", 17.10);
        server.segments.add(segment);
    }

    @Test
    public void base64AndPlainPolylinesAreDrawnColouredBySpeedAndAge() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // Google's own example line, three points
        String plain = "_p~iF~ps|U_ulLnnqC_mqNvxq`@";
        serveSegment(1, now, EventsData.ROUTE_SPEED_ID_JAM, AnotherBase64.encode(plain));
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
        assertEquals(new HashSet<>(List.of(0xFFFF0000, 0xFF8BBD8B)), colours);
    }
}
