/*
 * Tests the list page, the second page of the activity's adapter, which lists the events of the
 * region chosen in its spinner. The region shown first comes from the last known passive location
 * through the geocoder. A spinner selection then replaces it, a region with no events shows an
 * error text, and a row click opens a detail page. The helpers look up the page and its views
 * through the adapter on every call.
 */
package com.bellalix.eds;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bellalix.data.Event;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 4: the events list by region. */
public class ListPageTest extends AppTestBase {

    private ListPage listPage() {
        return (ListPage) activity.getPageAdapter().getItem(1);
    }

    private ListView list() {
        return (ListView) listPage().getView().findViewById(R.id.eventListHolder);
    }

    private String errorText() {
        View holder = listPage().getView().findViewById(R.id.eventListErrorHolder);
        // Gives an empty string while the error holder is hidden, so a test checks for no error by
        // comparing with "".
        return holder.getVisibility() == View.VISIBLE ? ((TextView) holder.findViewById(R.id.eventListErrorText)).getText().toString() : "";
    }

    private void chooseRegion(int position) {
        ((Spinner) listPage().getView().findViewById(R.id.spinner1)).setSelection(position);
        idle();
    }

    @Test
    public void showsTheRegionOfTheLastLocationThenTheChosenRegionAndOpensARow() throws Exception {
        // Two events share the Bratislava region and one lies in Košice, so the region checks
        // below can tell counts of 2, 1 and 0 apart.
        serveEvents(new Object[]{"Nehoda", "Bratislavský kraj", 3, 48.12, 17.10, 1},
                new Object[]{"Radar", "Bratislavský kraj", 7, 48.16, 17.12, 1},
                new Object[]{"Kolóna", "Košický kraj", 11, 48.72, 21.26, 1});
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // A last known location near Košice, not a live fix, decides which region the page shows
        // first.
        shadowOf(manager).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix(48.71, 21.25, 20));
        startAppWithEventsOnMap(3);

        waitFor("Košice's region from the geocoder", () -> list().getAdapter() != null && list().getAdapter().getCount() == 1
                && ((Event) list().getAdapter().getItem(0)).name.equals("Kolóna"));
        chooseRegion(0);
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("", errorText());
        // Position 4 holds a region with none of the served events, so the list is empty and the
        // empty-region message shows.
        chooseRegion(4);
        assertEquals(0, list().getAdapter().getCount());
        assertEquals("V kraji nie sú hlásené žiadne udalosti", errorText());

        chooseRegion(0);
        // Position 0 lists Nehoda and Radar, so child 1 is Radar's row, and the detail page must
        // show Radar.
        list().getChildAt(1).performClick();
        idle();
        ListPageDetail detail = (ListPageDetail) activity.getPageAdapter().getItem(activity.getViewPager().getCurrentItem());
        assertEquals("Radar", detail.getTitle());
        assertEquals("Miesto Radar", detail.getLocation());
    }

    @Test
    public void aLastLocationInNoRegionListsTheFirstRegion() throws Exception {
        // as on a device, the spinner calls onItemSelected only when its selection changes
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            serveEvents(new Object[]{"Nehoda", "Bratislavský kraj", 3, 48.12, 17.10, 1});
            startAppWithEventsOnMap(1);
            // as on a device, the geocoder answers after the spinner's first layout
            LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
            shadowOf(manager).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix(49.45, 19.60, 20));
            listPage().onConnected(null);
            // The wait is a fixed two seconds because the check is that the list still shows the
            // first region once the answer is in, and there is no change to wait for.
            long answered = System.currentTimeMillis() + 2000;
            waitFor("the geocoder's answer", () -> System.currentTimeMillis() > answered);
            assertEquals(1, list().getAdapter().getCount());
            assertEquals("", errorText());
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    @Test
    public void aRefusedLoadShowsTheFailure() throws Exception {
        serveEvents(new Object[]{"Nehoda", "Bratislavský kraj", 3, 48.12, 17.10, 1});
        startAppWithEventsOnMap(1);
        // a clock far off the server's: the server refuses the signed call
        MyApp.timesyncSuccess = true;
        // Both values are set after start-up and before the refresh click, so they affect only the
        // refresh call.
        MyApp.timesyncDelta = 3600;
        listPage().getView().findViewById(R.id.eventsListRefreshButton).performClick();
        waitFor("the failure text", () -> errorText().equals("Nepodarilo sa načítať udalosti"));
    }
}
