/*
 * Walks the routes pages. It checks the empty-list message, then finds a route from start, end and
 * way point and saves it. It switches the route's push on, then opens the route and removes it.
 * The push switch turns on only after the fake server accepts, and the stored push flag is read
 * straight from the routes database with a raw query. The second test puts a route directly in the
 * database. A push without a stored token is refused and stays off, then succeeds once a token
 * exists, and a find with an empty start is refused without showing progress.
 */
package com.bellalix.eds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bellalix.data.Config;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 9: my routes with their push switches. */
public class MyRoutesTest extends AppTestBase {

    /**
     * The current page changes type as the test moves between the routes list and the find form,
     * so callers cast it each time.
     */
    private Object currentPage() {
        return activity.getPageAdapter().getItem(activity.getViewPager().getCurrentItem());
    }

    private View routeRow() {
        // With no route saved, the first child is the message text itself, which is why tests cast
        // it to TextView.
        return ((ListView) ((List2RoutesPage) currentPage()).view.findViewById(R.id.list_route)).getChildAt(0);
    }

    private int pushColumn() {
        // Opens its own helper for each read and closes the cursor and helper afterwards. It
        // returns the first row's push column, 1 for on and 0 for off.
        DbsRoutes dbs = new DbsRoutes(RuntimeEnvironment.getApplication());
        Cursor c = dbs.getReadableDatabase().rawQuery("select push from routes", null);
        c.moveToFirst();
        int push = c.getInt(0);
        c.close();
        dbs.close();
        return push;
    }

    private void openRoutes() {
        startAppWithEventsOnMap(0);
        activity.findViewById(R.id.RoutesButton).performClick();
        idle();
    }

    @Test
    public void aFoundRouteIsSavedListedSwitchedAndRemoved() {
        // The token is stored before the app starts, and the server's record under token-9 is
        // checked later.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_push_token", Context.MODE_PRIVATE).edit()
                .putString(Config.PUSH_TOKEN, "token-9").commit();
        openRoutes();
        assertEquals("Zatiaľ nemáte uloženú žiadnu trasu", ((TextView) routeRow()).getText().toString());

        ((List2RoutesPage) currentPage()).view.findViewById(R.id.myRoutes).performClick();
        idle();
        View find = ((List2FindRoutes) currentPage()).getView();
        ((EditText) find.findViewById(R.id.findRouteStart)).setText("Bratislava");
        ((EditText) find.findViewById(R.id.findRouteEnd)).setText("Trnava");
        ((EditText) find.findViewById(R.id.findRouteWay)).setText("Senec");
        find.findViewById(R.id.findRouteButton).performClick();
        waitFor("the route's distance", () -> find.findViewById(R.id.saveRouteButton).isEnabled());
        // The distance appears together with the save button being enabled. The same 45.5 km then
        // shows unchanged in the saved row and in the reopened form.
        assertEquals("45.5 km", ((TextView) find.findViewById(R.id.findRouteDistance)).getText().toString());
        find.findViewById(R.id.saveRouteButton).performClick();
        idle();

        assertEquals("Senec", ((TextView) routeRow().findViewById(R.id.way_point)).getText().toString());
        assertEquals("45.5 km", ((TextView) routeRow().findViewById(R.id.distance)).getText().toString());
        SwitchCompat push = (SwitchCompat) routeRow().findViewById(R.id.switch_route);
        push.performClick();
        // The switch stays off right after the click and turns on only after the server accepts,
        // so this check must run before any wait.
        assertFalse(push.isChecked());
        waitFor("the server's acceptance", () -> push.isChecked());
        assertEquals(1, pushColumn());
        // The fake server now holds exactly one active push for this token.
        assertEquals(1, server.activePushes.get("token-9").size());

        routeRow().performClick();
        idle();
        View saved = ((List2FindRoutes) currentPage()).getView();
        assertEquals("Trnava", ((EditText) saved.findViewById(R.id.findRouteEnd)).getText().toString());
        assertEquals("45.5 km", ((TextView) saved.findViewById(R.id.findRouteDistance)).getText().toString());
        saved.findViewById(R.id.removeRouteButton).performClick();
        idle();
        assertEquals("Zatiaľ nemáte uloženú žiadnu trasu", ((TextView) routeRow()).getText().toString());
    }

    @Test
    public void anEmptyStartAndAPushWithoutTokenAreRefusedAndThePushIsAskedAgain() {
        DbsRoutes dbs = new DbsRoutes(RuntimeEnvironment.getApplication());
        // The route is inserted directly, with push 0, while no token is stored.
        dbs.insertRoute("route-9", "", "Bratislava", "Nitra", "", "0.0 0.0", "77.8", "android", 0, "{}");
        dbs.close();
        openRoutes();
        SwitchCompat push = (SwitchCompat) routeRow().findViewById(R.id.switch_route);
        push.performClick();
        // Without a token the change is refused: the switch falls back to off and the push column
        // stays 0.
        waitFor("the refusal", () -> "Server zmenu push hlásení pre túto trasu neprijal".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertFalse(push.isChecked());
        assertEquals(0, pushColumn());
        // with a token stored, the next tap on the same switch asks the server again
        RuntimeEnvironment.getApplication().getSharedPreferences("user_push_token", Context.MODE_PRIVATE).edit()
                .putString(Config.PUSH_TOKEN, "token-12").commit();
        push.performClick();
        waitFor("the server's acceptance", () -> pushColumn() == 1);
        assertTrue(push.isChecked());
        assertTrue(server.activePushes.get("token-12").contains("route-9"));

        ((List2RoutesPage) currentPage()).view.findViewById(R.id.myRoutes).performClick();
        idle();
        View find = ((List2FindRoutes) currentPage()).getView();
        ((EditText) find.findViewById(R.id.findRouteEnd)).setText("Trnava");
        // Only the end is filled in, so the empty start is refused with a toast and the progress
        // view never shows.
        find.findViewById(R.id.findRouteButton).performClick();
        idle();
        assertEquals("Zadajte prosím začiatok aj koniec trasy", ShadowToast.getTextOfLatestToast());
        assertTrue(find.findViewById(R.id.findRouteProgress).getVisibility() != View.VISIBLE);
    }
}
