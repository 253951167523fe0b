/*
 * Tests of the settings page and the about pages. They open pages through the toolbar menu, click
 * switches and rows, and check the effect where the app uses it: the map page's zoom button, which
 * events are loaded, the URL a WebView loads and the intent that is started. currentPage returns
 * whichever fragment the view pager shows at the moment.
 */
package com.bellalix.eds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;

/** Jobs 10 and 11: the settings, and the about pages. */
public class SettingsAndAboutTest extends AppTestBase {

    private android.support.v4.app.Fragment currentPage() {
        return activity.getPageAdapter().getItem(activity.getViewPager().getCurrentItem());
    }

    @Test
    public void switchedSettingsTakeEffectWhereTheAppReadsThem() throws Exception {
        // Two events are served, and only Nehoda is left after the temporary-only filter below.
        serveEvents(new Object[]{"Nehoda", "Bratislavský kraj", 3, 48.12, 17.10, 1},
                new Object[]{"Obmedzenie", "Bratislavský kraj", 4, 48.13, 17.11, 2});
        startAppWithEventsOnMap(2);
        shadowOf(activity).clickMenuItem(R.id.action_menu_settings);
        idle();
        View settings = currentPage().getView();
        SwitchCompat zoom = (SwitchCompat) settings.findViewById(R.id.settings_show_zoom_button);
        SwitchCompat onlyTemporary = (SwitchCompat) settings.findViewById(R.id.settings_show_only_temporar_events);
        assertTrue(zoom.isChecked());
        assertFalse(onlyTemporary.isChecked());

        zoom.performClick();
        // Switching zoom off hides the map page's zoom wrapper at once, without a reload.
        assertEquals(View.GONE, mapPage().getView().findViewById(R.id.zoomButtonWrapper).getVisibility());
        onlyTemporary.performClick();
        // The temporary filter takes effect only when events are fetched again.
        activity.reloadEvents();
        waitFor("only the temporary event", () -> eventMarkers().size() == 1);
        assertEquals(1, eventsData().eventsData.size());
        assertEquals("Nehoda", eventsData().eventsData.get(0).name);
    }

    private void assertPageLoads(int row, String asset) {
        // Goes back to page 1 each time, because a clicked row leaves a WebView as the current
        // page.
        activity.getViewPager().setCurrentItem(1);
        currentPage().getView().findViewById(row).performClick();
        idle();
        WebView web = (WebView) currentPage().getView();
        // Each row loads a page bundled in the app's assets under HTML_Pages.
        assertEquals("file:///android_asset/HTML_Pages/" + asset, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aboutRowsOpenTheirBundledPagesAndPrivacyTheBrowser() {
        startAppWithEventsOnMap(0);
        shadowOf(activity).clickMenuItem(R.id.action_menu_info);
        idle();
        assertTrue(currentPage() instanceof AboutPage);
        assertPageLoads(R.id.how_to_use, "how_to/how_to.html");
        assertPageLoads(R.id.use_conditions, "use_conditions/use_conditions.html");
        assertPageLoads(R.id.provider, "provider/provider.html");
        assertPageLoads(R.id.live_traffic, "traffic/traffic.html");

        activity.getViewPager().setCurrentItem(1);
        currentPage().getView().findViewById(R.id.privacy).performClick();
        // Privacy starts an ACTION_VIEW intent with an https link instead of loading an asset.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith("https://"));
    }

    @Test
    public void theMapsLiveTrafficButtonOpensTheLiveTrafficPageOnce() {
        startAppWithEventsOnMap(0);
        View button = mapPage().getView().findViewById(R.id.showLiveTrafficInfoLayout);
        assertEquals(View.VISIBLE, button.getVisibility());
        mapPage().getView().findViewById(R.id.liveTrafficInfo).performClick();
        idle();
        assertTrue(currentPage() instanceof LiveTraffic);
        // Opening live traffic hides the button.
        assertEquals(View.GONE, button.getVisibility());

        // Asking the map page to show the button again keeps it hidden, so it appears only once.
        mapPage().showLiveTrafficInfoButton();
        assertEquals(View.GONE, button.getVisibility());
    }
}
