/*
 * Robolectric tests of the report form. Each test opens the send page from the menu and feeds a
 * GPS fix so the form resolves an address. It then presses the form's buttons, fills its fields
 * and presses send, and checks what reached the server, the toast shown and which page the view
 * pager ends on. The map picker test builds ChangeLocationActivity from the intent the form
 * started and hands its result back to the main activity. The AppTestBase helpers idle, waitFor
 * and gpsFix carry each step forward.
 */
package com.bellalix.eds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5 and 6: report an event, and pick its location on the map. */
public class ReportTest extends AppTestBase {

    /**
     * Starts the app with no events on the map, opens the report page through its menu item and
     * returns the fragment the pager now shows; idling first lets the menu click switch pages
     * before the current item is read.
     */
    private SendPage openReportForm() {
        startAppWithEventsOnMap(0);
        shadowOf(activity).clickMenuItem(R.id.action_menu_report_event);
        idle();
        return (SendPage) activity.getPageAdapter().getItem(activity.getViewPager().getCurrentItem());
    }

    /** The form with the address of a GPS fix in Bratislava. */
    private SendPage openReportFormInBratislava() {
        SendPage form = openReportForm();
        // The form gets its address after the fix, so the next line polls for it instead of
        // reading it at once.
        gpsFix(fix(48.1486, 17.1077, 8));
        waitFor("the address", () -> address(form).equals("Hlavné námestie, 1, Bratislava"));
        return form;
    }

    /**
     * Reads the form's location label, which callers compare against a whole resolved address.
     */
    private String address(SendPage form) {
        return ((TextView) form.getView().findViewById(R.id.locationTextView)).getText().toString();
    }

    @Test
    public void aReportWithKindDirectionAndFixReachesTheFeedAndTheFormGoesBack() throws Exception {
        SendPage form = openReportFormInBratislava();

        // This kind is what the server later records as style "#kind3" and what the description
        // opens with, "Nehoda".
        form.getView().findViewById(R.id.nehodaButton).performClick();
        form.getView().findViewById(R.id.anotherDirectionButton).performClick();
        // Picking another direction must make the direction field visible, or the direction typed
        // next could not be entered.
        assertEquals(View.VISIBLE, form.getView().findViewById(R.id.directionEditText).getVisibility());
        ((EditText) form.getView().findViewById(R.id.directionEditText)).setText("Trnava");
        ((EditText) form.getView().findViewById(R.id.noteEditText)).setText("Dve autá & dodávka");
        form.getView().findViewById(R.id.sendButton).performClick();

        waitFor("the report at the server", () -> server.events.size() == 1);
        Map<String, Object> event = server.events.get(0);
        assertEquals("#kind3", event.get("styleUrl"));
        assertEquals("Bratislavský kraj", event.get("region"));
        // The description is built as kind + " na " + address + " v smere " + direction + ". " +
        // note; the ampersand in the note arrives as typed.
        assertEquals("Nehoda na Hlavné námestie, 1, Bratislava v smere Trnava. Dve autá & dodávka", event.get("description"));
        // A successful send returns the pager to page 0.
        waitFor("the form to go back", () -> activity.getViewPager().getCurrentItem() == 0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ďakujeme za nahlásenie udalosti"));

        // Reloading fetches events from the server again, so the sent report shows up as the only
        // event marker.
        activity.reloadEvents();
        waitFor("the report in the feed", () -> eventMarkers().size() == 1);
    }

    @Test
    public void withoutAKindNothingIsSent() {
        SendPage form = openReportFormInBratislava();
        // Only a direction is picked and no kind, so validation stops the send.
        form.getView().findViewById(R.id.intoTownButton).performClick();
        form.getView().findViewById(R.id.sendButton).performClick();
        idle();
        assertEquals("Odpovedzte prosím na všetky otázky", ShadowToast.getTextOfLatestToast());
        // The send button is still shown, so the form never entered its sending state.
        assertEquals(View.VISIBLE, form.getView().findViewById(R.id.sendButton).getVisibility());
        assertTrue(server.events.isEmpty());
    }

    @Test
    public void aReportTheServerRefusesAsksForARetryAndOneSentAfterLeavingTheFormLeavesThePageAlone() {
        SendPage form = openReportFormInBratislava();
        form.getView().findViewById(R.id.nehodaButton).performClick();
        form.getView().findViewById(R.id.intoTownButton).performClick();
        // the device's clock was moved an hour since the sync, so the server refuses the signed report
        MyApp.timesyncDelta += 3600;
        // With the clock offset 3600 s off, the send fails and the form asks for a retry with its
        // send button still shown.
        form.getView().findViewById(R.id.sendButton).performClick();
        waitFor("the retry toast", () -> "Nepodarilo sa odoslať hlásenie, prosím skúste to znova".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, form.getView().findViewById(R.id.sendButton).getVisibility());

        // Restoring the offset lets the second send go through.
        MyApp.timesyncDelta -= 3600;
        form.getView().findViewById(R.id.sendButton).performClick();
        // Settings is opened right after send is pressed, while the request is still out; the last
        // assertion checks that the finished send did not pull the pager back over the settings
        // page.
        shadowOf(activity).clickMenuItem(R.id.action_menu_settings);
        waitFor("the report at the server", () -> server.events.size() == 1);
        idle();
        assertTrue(activity.getPageAdapter().getItem(activity.getViewPager().getCurrentItem()) instanceof SettingsPage);
    }

    @Test
    public void aPointPickedOnTheMapComesBackToTheForm() {
        SendPage form = openReportForm();
        gpsFix(fix(48.3774, 17.5872, 8));
        waitFor("the address", () -> address(form).equals("Hlavná, 5, Trnava"));
        // A radar kind is chosen, so the picker later shows the radar icon.
        form.getView().findViewById(R.id.radarButton).performClick();
        form.getView().findViewById(R.id.changeLocationButton).performClick();
        // The intent the form started for a result carries the form's point; it is reused below
        // for three separate pickers.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;

        ActivityController<ChangeLocationActivity> picker = Robolectric.buildActivity(ChangeLocationActivity.class, pick).setup();
        ChangeLocationActivity map = picker.get();
        // The picker's map is null until it is ready; once ready, its camera must sit on the
        // form's point at zoom 15.
        waitFor("the picker's map at the form's point", () -> map.mMap != null
                && near(map.mMap.getCameraPosition().target, new LatLng(48.3774, 17.5872)));
        assertEquals(15f, map.mMap.getCameraPosition().zoom, 0.001);
        assertEquals(R.drawable.hd_radar, shadowOf(((android.widget.ImageView) map.findViewById(R.id.eventImageView)).getDrawable()).getCreatedFromResId());

        // the user drags the map 120 px to the left
        View mapView = map.getSupportFragmentManager().findFragmentById(R.id.mapFragment).getView();
        // Dragging the map view by -120 px moves the camera centre east, so its longitude rises.
        drag(mapView, -120);
        GoogleMap mMap = map.mMap;
        LatLng centre = mMap.getCameraPosition().target;
        assertTrue(centre.longitude > 17.5872);
        map.findViewById(R.id.saveLocationButton).performClick();
        // The result intent carries the new centre's longitude as the "lon" extra.
        Intent result = shadowOf(map).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        assertEquals(centre.longitude, result.getDoubleExtra("lon", 0), 1e-9);

        // a save before the picker's map is ready returns the given point
        ChangeLocationActivity early = Robolectric.buildActivity(ChangeLocationActivity.class, pick).create().get();
        early.findViewById(R.id.saveLocationButton).performClick();
        assertEquals(17.5872, shadowOf(early).getResultIntent().getDoubleExtra("lon", 0), 1e-9);

        ChangeLocationActivity cancelled = Robolectric.buildActivity(ChangeLocationActivity.class, pick).setup().get();
        // Cancel finishes the picker with RESULT_CANCELED.
        cancelled.findViewById(R.id.cancelLocationButton).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertTrue(cancelled.isFinishing());

        // Passing the picked result to the main activity sets the form's popupLon, and the form
        // looks up the address again for the moved point.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, result);
        assertEquals(centre.longitude, form.popupLon, 1e-9);
        waitFor("the picked point's address", () -> address(form).equals("Hlavná, 5, Trnava"));
    }
}
