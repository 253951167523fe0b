/*
 * Exercises the map page's zoom buttons, its follow modes and the report that an event is no
 * longer current. After each click and idle pass the camera is read straight from the page's map.
 * The localization button steps the state from NO_FOLLOW to FOLLOW to FOLLOW_CAR_MODE, and a drag
 * drops it back to NO_FOLLOW. The report tests put a GPS fix beside an event, tap its marker and
 * confirm the dialog. They then check the fake server's record and the button and text, for a
 * successful report, for a far event and for an event the server lacks.
 */
package com.bellalix.eds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import com.androidmapsextensions.Marker;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 12 and 13: the map's controls, and an event no longer current. */
public class MapControlsTest extends AppTestBase {

    /**
     * Drags act on the child map fragment's view, not on the page's own layout.
     */
    private View mapView() {
        return mapPage().getChildFragmentManager().findFragmentById(R.id.map).getView();
    }

    private float zoom() {
        return mapPage().mMap.getCameraPosition().zoom;
    }

    @Test
    public void zoomLocalizationPanAndTap() {
        startAppWithEventsOnMap(0);
        float start = zoom();
        mapPage().getView().findViewById(R.id.mapPageZoomInButton).performClick();
        idle();
        // Each zoom button changes the zoom by exactly one level, so the zoom goes to start + 1
        // and then back to start.
        assertEquals(start + 1, zoom(), 0.001);
        mapPage().getView().findViewById(R.id.mapPageZoomOutButton).performClick();
        idle();
        assertEquals(start, zoom(), 0.001);

        // A drag cancels following, even before any fix exists.
        drag(mapView(), 300);
        assertEquals(MapPage.NO_FOLLOW, mapPage().getFollowingState());
        gpsFix(fix(48.2189, 17.4004, 5));
        mapPage().getView().findViewById(R.id.mapPageLocalizationButton).performClick();
        idle();
        assertEquals(MapPage.FOLLOW, mapPage().getFollowingState());
        assertTrue(near(new LatLng(48.2189, 17.4004), mapPage().mMap.getCameraPosition().target));
        // A second fix while following moves the camera to it without another click.
        gpsFix(fix(48.2200, 17.4100, 5));
        idle();
        assertTrue(near(new LatLng(48.2200, 17.4100), mapPage().mMap.getCameraPosition().target));

        // A second click while in FOLLOW moves on to car mode, which tilts the camera to 65
        // degrees.
        mapPage().getView().findViewById(R.id.mapPageLocalizationButton).performClick();
        idle();
        assertEquals(MapPage.FOLLOW_CAR_MODE, mapPage().getFollowingState());
        assertEquals(65f, mapPage().mMap.getCameraPosition().tilt, 0.001);

        drag(mapView(), -400);
        assertEquals(MapPage.NO_FOLLOW, mapPage().getFollowingState());
        LatLng tapped = new LatLng(48.2300, 17.4200);
        // After the drag, a tap on the map centres the camera on the tapped point.
        tapMap(tapped);
        assertTrue(near(tapped, mapPage().mMap.getCameraPosition().target));
    }

    @Test
    public void aNearbyEventIsReportedNoLongerCurrent() throws Exception {
        serveEvents(new Object[]{"Nehoda", "Bratislavský kraj", 3, 48.12, 17.10, 1});
        // The fix is about 0.001 degree from the event on each axis, and the button shows. In the
        // far-event test, Radar is 0.02 degree north of the event the fix is beside, and its
        // button stays hidden.
        gpsFix(fix(48.121, 17.101, 10));
        startAppWithEventsOnMap(1);
        tapMap(eventMarkers().get(0).getPosition());
        android.widget.Button button = (android.widget.Button) mapPage().getView().findViewById(R.id.noActualButton);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the server's answer", () -> mapPage().getView().findViewById(R.id.noActualText).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, button.getVisibility());
        // 100 is the id the first served event gets; MapEventsTest shows the second served event
        // parsed with id 101.
        assertTrue(server.noLongerCurrent.contains(100));
    }

    @Test
    public void aFarEventAfterANearOneShowsNoNoLongerCurrentButton() throws Exception {
        serveEvents(new Object[]{"Nehoda", "Bratislavský kraj", 3, 48.12, 17.10, 1},
                new Object[]{"Radar", "Bratislavský kraj", 7, 48.14, 17.10, 1});
        gpsFix(fix(48.121, 17.101, 10));
        startAppWithEventsOnMap(2);
        // Markers are picked by position, so the test does not depend on the order of the marker
        // list.
        for (Marker marker : eventMarkers()) if (near(new LatLng(48.12, 17.10), marker.getPosition())) tapMap(marker.getPosition());
        assertEquals(View.VISIBLE, mapPage().getView().findViewById(R.id.noActualButton).getVisibility());
        for (Marker marker : eventMarkers()) if (near(new LatLng(48.14, 17.10), marker.getPosition())) tapMap(marker.getPosition());
        assertEquals("Radar", ((android.widget.TextView) mapPage().getView().findViewById(R.id.infoWinTitle)).getText().toString());
        assertEquals(View.GONE, mapPage().getView().findViewById(R.id.noActualButton).getVisibility());
        assertEquals(View.GONE, mapPage().getView().findViewById(R.id.noActualText).getVisibility());
    }

    @Test
    public void anEventTheServerDoesNotKnowGivesTheFailure() throws Exception {
        serveEvents(new Object[]{"Nehoda", "Bratislavský kraj", 3, 48.12, 17.10, 1});
        gpsFix(fix(48.121, 17.101, 10));
        startAppWithEventsOnMap(1);
        // The server's events are cleared after the marker is on the map, so the report names an
        // event the server no longer has.
        server.events.clear();
        tapMap(eventMarkers().get(0).getPosition());
        android.widget.Button button = (android.widget.Button) mapPage().getView().findViewById(R.id.noActualButton);
        button.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the failure", () -> "Nepodarilo sa odoslať, skúste to znova".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // After the failure the button stays visible and keeps its original label.
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("Už neplatí", button.getText().toString());
    }
}
