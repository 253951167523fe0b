/*
 * Checks page navigation in the main activity. The bottom buttons select pager pages, back returns
 * to the first page, and back on the first page exits the process. A temporary security manager
 * turns that exit into an exception that records its status, and the earlier manager is put back
 * afterwards. Tablet qualifiers check the combo list page, a menu that holds the pages, and the
 * report form shown as a panel in the layout.
 */
package com.bellalix.eds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.Toolbar;
import android.view.View;

import java.security.Permission;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** Job 16: back, the bottom buttons, and the tablet's report panel. */
public class NavigationTest extends AppTestBase {

    private int page() {
        return activity.getViewPager().getCurrentItem();
    }

    @Test
    public void bottomButtonsAndBackMoveBetweenPagesAndBackOnTheFirstEndsTheApp() {
        startAppWithEventsOnMap(0);
        activity.findViewById(R.id.ListButton).performClick();
        assertEquals(1, page());
        assertTrue(activity.getPageAdapter().getItem(1) instanceof ListPage);
        activity.findViewById(R.id.RoutesButton).performClick();
        // The routes page's index is not fixed here, so only its type is checked.
        assertTrue(activity.getPageAdapter().getItem(page()) instanceof List2RoutesPage);
        activity.findViewById(R.id.MapButton).performClick();
        assertEquals(0, page());

        activity.findViewById(R.id.RoutesButton).performClick();
        activity.onBackPressed();
        assertEquals(0, page());

        SecurityManager before = System.getSecurityManager();
        int[] exitStatus = {-1};
        // checkPermission allows everything, so only checkExit interferes: it records the status
        // and throws, so the exit cannot stop the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit");
            }
        });
        try {
            activity.onBackPressed();
        } catch (SecurityException e) {
            // the app ended
        } finally {
            System.setSecurityManager(before);
        }
        // The status stays -1 unless an exit was attempted, so 0 shows that the app exited with
        // status 0.
        assertEquals(0, exitStatus[0]);
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void onATabletHeldHorizontallyTheListPageIsTheComboList() throws Exception {
        serveEvents(new Object[]{"Nehoda", "Bratislavský kraj", 3, 48.12, 17.10, 1});
        startAppWithEventsOnMap(1);
        assertTrue(activity.getPageAdapter().getItem(1) instanceof ListPageCombo);
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void onATabletTheMenuHoldsThePagesAndTheReportFormIsAPanel() {
        startAppWithEventsOnMap(0);
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_toolbar).getVisibility());
        // With the bottom toolbar gone, the top menu carries eight items.
        assertEquals(8, ((Toolbar) activity.findViewById(R.id.top_toolbar)).getMenu().size());

        shadowOf(activity).clickMenuItem(R.id.action_menu_report_event);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.send_dialog_layout).getVisibility());
        // The report form is looked up by the tag it was added with, and it must be resumed, not
        // only added.
        SendPage form = (SendPage) activity.getSupportFragmentManager().findFragmentByTag("someTag1");
        assertTrue(form.isResumed());
        form.getView().findViewById(R.id.cancelLocationButton).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.send_dialog_layout).getVisibility());
        // Cancelling hides the panel and adds no page, so the adapter still has two.
        assertEquals(2, activity.getPageAdapter().getCount());
    }
}
