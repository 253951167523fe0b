/*
 * Checks that served events are parsed into the event data, that each becomes a marker on the map
 * page, and that a marker tap fills the info window. A click on the info window opens a detail
 * page with its own mini map. It also checks that a map page detached and attached again puts its
 * events on its new map, and that an event outside the starting view leaves the info window
 * hidden.
 */
package com.bellalix.eds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.junit.Test;

/** Job 2: events on the map, their info window and detail page. */
public class MapEventsTest extends AppTestBase {

    private String infoText(int id) {
        return ((TextView) mapPage().getView().findViewById(id)).getText().toString();
    }

    @Test
    public void eachEventIsAMarkerWhoseTapFillsTheInfoWindowThatOpensTheDetail() throws Exception {
        // Nehoda is served first and Kolóna second, so parsed index 1 is Kolóna with id 101, and
        // marker 0 sits at Nehoda's position.
        serveEvents(new Object[]{"Nehoda", "Bratislavský kraj", 3, 48.125, 17.10, 1},
                new Object[]{"Kolóna", "Bratislavský kraj", 11, 48.115, 17.09, 1});
        startAppWithEventsOnMap(2);
        List<Marker> markers = eventMarkers();
        com.bellalix.data.Event parsed = eventsData().eventsData.get(1);
        assertEquals(101, parsed.id);
        assertEquals("Bratislavský kraj", parsed.region);
        assertEquals(R.drawable.hd_kolona, parsed.iconDrawable);
        // The coordinates are checked as floats with a tolerance, and the expected LatLng values
        // are built from float literals. The positions therefore carry float precision, not the
        // served doubles.
        assertEquals(48.115f, parsed.lat, 1e-6);
        assertEquals(17.09f, parsed.lng, 1e-6);
        assertEquals(new LatLng(48.125f, 17.10f), markers.get(0).getPosition());

        // the closest event in view shows at once
        waitFor("closest event", () -> mapPage().getView().findViewById(R.id.infoWin).getVisibility() == View.VISIBLE);

        tapMap(markers.get(1).getPosition());
        assertEquals("Kolóna", infoText(R.id.infoWinTitle));
        assertEquals("Miesto Kolóna", infoText(R.id.infoWinLocation));
        // The icon id field holds the drawable resource id as text.
        assertEquals(String.valueOf(R.drawable.hd_kolona), infoText(R.id.infoWinEventIconId));

        mapPage().getView().findViewById(R.id.infoWin).performClick();
        idle();
        ListPageDetail detail = (ListPageDetail) activity.getPageAdapter().getItem(activity.getViewPager().getCurrentItem());
        assertEquals("Kolóna", ((TextView) detail.getView().findViewById(R.id.event_title)).getText().toString());
        assertEquals("Popis Kolóna", ((TextView) detail.getView().findViewById(R.id.event_description)).getText().toString());
        assertEquals("Miesto Kolóna", ((TextView) detail.getView().findViewById(R.id.event_location)).getText().toString());
        assertTrue(((TextView) detail.getView().findViewById(R.id.event_actualisation_date)).getText().toString().startsWith("Aktualizované:"));

        SupportMapFragment miniMap = (SupportMapFragment) detail.getChildFragmentManager().findFragmentById(R.id.miniMapWrapper);
        // A one-element array lets the async callback store the map from inside the lambda.
        GoogleMap[] map = new GoogleMap[1];
        miniMap.getExtendedMapAsync(m -> map[0] = m);
        waitFor("the detail's map", () -> map[0] != null && map[0].getMarkers().size() == 1);
        assertEquals(new LatLng(48.115f, 17.09f), map[0].getMarkers().get(0).getPosition());
        // The mini map's single marker and its camera target both sit at the event's float
        // position.
        assertEquals(new LatLng(48.115f, 17.09f), map[0].getCameraPosition().target);
    }

    @Test
    public void aMapPageWhoseViewIsMadeAgainShowsItsEventsOnItsNewMap() throws Exception {
        serveEvents(new Object[]{"Nehoda", "Bratislavský kraj", 3, 48.12, 17.10, 1});
        startAppWithEventsOnMap(1);
        // Detaching and attaching a fragment destroys its view and builds it again, map fragment
        // included. The wait then requires mMap to be that new map and to carry the marker.
        activity.getSupportFragmentManager().beginTransaction().detach(mapPage()).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(mapPage()).commitNow();
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) mapPage().getChildFragmentManager().findFragmentById(R.id.map)).getExtendedMapAsync(m -> map[0] = m);
        waitFor("the event on the new map", () -> map[0] != null && mapPage().mMap == map[0] && eventMarkers().size() == 1);
    }

    @Test
    public void anEventOutOfViewShowsNoInfoWindow() throws Exception {
        // Only an event far east of the other tests' Bratislava events is served, so nothing is in
        // the starting view and the info window stays hidden.
        serveEvents(new Object[]{"Uzávierka", "Košický kraj", 8, 48.72, 21.26, 1});
        startAppWithEventsOnMap(1);
        idle();
        assertEquals(View.GONE, mapPage().getView().findViewById(R.id.infoWin).getVisibility());
    }
}
