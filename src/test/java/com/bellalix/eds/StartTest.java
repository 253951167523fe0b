/*
 * Two Robolectric tests of how MainActivity starts, depending on the fine location permission.
 * With the permission granted, the activity gets two pages, map then list, a toolbar that shows
 * its logo without a title and a five-item menu, and the route stored in DbsRoutes under the saved
 * push token reaches server.syncedRoutes; after a recreate the same static map page is kept. With
 * it denied, no pager is built, and a dialog leads to the app settings. When the activity comes
 * back from there with the permission granted, the pages are built.
 */
package com.bellalix.eds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.bellalix.data.Config;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 1: the start. */
public class StartTest extends AppTestBase {

    @Test
    public void grantedShowsMapListAndMenuLoadsEventsAndSyncsSavedRoutes() throws Exception {
        serveEvents(new Object[]{"Nehoda", "Bratislavský kraj", 3, 48.12, 17.10, 1});
        // The token saved here and the second argument of insertRoute are both "token-1", the key
        // that the sync assertion below reads from server.syncedRoutes.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_push_token", Context.MODE_PRIVATE).edit()
                .putString(Config.PUSH_TOKEN, "token-1").commit();
        DbsRoutes dbs = new DbsRoutes(RuntimeEnvironment.getApplication());
        dbs.insertRoute("route-1", "token-1", "Bratislava", "Trnava", "", "0 0", "45.2", "android", 0, "{}");
        dbs.close();

        startAppWithEventsOnMap(1);
        assertEquals(2, activity.getPageAdapter().getCount());
        assertTrue(activity.getPageAdapter().getItem(0) instanceof MapPage);
        assertTrue(activity.getPageAdapter().getItem(1) instanceof ListPage);
        assertEquals(0, activity.getViewPager().getCurrentItem());

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.top_toolbar);
        assertTrue(activity.getSupportActionBar() != null && toolbar.getLogo() != null);
        // The bitwise AND is zero only when DISPLAY_SHOW_TITLE is off, so the toolbar shows the
        // logo and no title.
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_SHOW_TITLE);
        Menu menu = toolbar.getMenu();
        assertEquals(5, menu.size());
        String[] titles = {"Spravodajstvo", "Zavolať", "Nahlásiť", "Nastavenia", "Informácie"};
        for (int i = 0; i < titles.length; i++) assertEquals(titles[i], menu.getItem(i).getTitle().toString());

        // The sync is awaited by polling, because asserting at once could run before the server
        // holds an entry for the token.
        waitFor("sync of the saved routes", () -> server.syncedRoutes.containsKey("token-1"));
        // Exactly one route id must arrive. A duplicate or an extra route fails the equality with
        // the singleton list.
        assertEquals(Collections.singletonList("route-1"), server.syncedRoutes.get("token-1"));

        // the system recreates the activity while the process lives
        controller.recreate();
        // After recreate the controller holds a new activity, so the field must be refreshed or
        // the checks below would read the destroyed one.
        activity = controller.get();
        assertEquals(2, activity.getPageAdapter().getCount());
        // Identity with the static MainActivity.mapPage shows that the recreated adapter reuses
        // the same map page, still added, rather than building a new one.
        assertTrue(activity.getPageAdapter().getItem(0) == MainActivity.mapPage && MainActivity.mapPage.isAdded());
    }

    @Test
    public void deniedLeadsToTheAppSettingsAndStartsOnceGrantedThere() {
        // The permission is denied before the activity is built, so setup() takes the permission
        // path.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        assertNull(activity.getViewPager());
        // Taking this intent off the queue here leaves the settings intent as the next one read
        // below.
        shadowOf(activity).getNextStartedActivityForResult(); // the system's permission request
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The permission result is delivered by hand with request code 11111; the denial should
        // lead to the dialog read next.
        activity.onRequestPermissionsResult(11111, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog must not be cancelable, so back or an outside tap cannot close it.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());

        // The permission is granted before the result arrives and the result code is
        // RESULT_CANCELED, so the pages must come from the permission check, not from the code.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertNotNull(activity.getViewPager());
        assertEquals(2, activity.getPageAdapter().getCount());
    }
}
