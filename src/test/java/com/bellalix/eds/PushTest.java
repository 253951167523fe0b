/*
 * Tests push handling. A Firebase messaging intent carrying location, message and kind extras goes
 * to the messaging service, and the resulting notification is read back from the shadow
 * notification manager. Its content intent reopens MainActivity with float latitude and longitude
 * extras. Passing that intent through pause, newIntent and resume either centres the map on a
 * still-served event at zoom 13 without following, or shows a toast when the event is gone. The
 * last test starts the token service with no activity and checks that the token is stored and the
 * routes are synced.
 */
package com.bellalix.eds;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.bellalix.data.Config;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 15: push messages and the push token. */
public class PushTest extends AppTestBase {

    /**
     * Every extra is put as a string. The helper returns the first notification posted, so each
     * test posts only one.
     */
    private Notification push(double lat, double lng, String message, int kind) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        intent.putExtra("from", "sender");
        intent.putExtra("latitude", String.valueOf(lat));
        intent.putExtra("longitude", String.valueOf(lng));
        intent.putExtra("message", message);
        intent.putExtra("kind_id", String.valueOf(kind));
        Robolectric.buildService(MyFcmListenerService.class, intent).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void aPushBecomesANotificationThatCentresTheMapOnItsEvent() throws Exception {
        serveEvents(new Object[]{"Nehoda", "Bratislavský kraj", 3, 48.2, 17.3, 1});
        startAppWithEventsOnMap(1);
        Notification notification = push(48.2, 17.3, "Nehoda pri Senci", 3);
        assertEquals("Nehoda pri Senci", shadowOf(notification).getContentTitle().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(48.2f, open.getFloatExtra("latitude", 0), 0);
        assertEquals(17.3f, open.getFloatExtra("longitude", 0), 0);

        // Pause, newIntent and resume deliver the notification's intent to the activity that
        // already exists.
        controller.pause().newIntent(open).resume();
        waitFor("the map at the event", () -> near(new LatLng(48.2f, 17.3f), mapPage().mMap.getCameraPosition().target));
        assertEquals(13f, mapPage().mMap.getCameraPosition().zoom, 0.001);
        assertEquals(MapPage.NO_FOLLOW, mapPage().getFollowingState());
    }

    @Test
    public void aPushOfAnEventNoLongerInTheFeedSaysSo() {
        startAppWithEventsOnMap(0);
        // No events are served, so the pushed event at 48.3, 17.5 is not in the feed.
        Intent open = shadowOf(push(48.3, 17.5, "Radar", 7).contentIntent).getSavedIntent();
        controller.pause().newIntent(open).resume();
        waitFor("the toast", () -> "Udalosť už nie je aktuálna".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void aRefreshedTokenWithNoActivityIsStoredAndSynced() {
        // the system starts the service in a process where no activity was created
        MyApp.mainActivity = null;
        // the device's clock is an hour off the server's; the first call syncs before it signs
        MyApp.timesyncDelta = 3600;
        // The saved route gives the token sync something to send, and the expected sync list is
        // exactly this route's id.
        DbsRoutes dbs = new DbsRoutes(RuntimeEnvironment.getApplication());
        dbs.insertRoute("route-15", "", "Bratislava", "Nitra", "", "0.0 0.0", "77.8", "android", 0, "{}");
        dbs.close();
        Robolectric.buildService(MyFirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        // The stored token must match the one FirebaseInstanceId reports, and the fake server must
        // hold the route list under that same token.
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, RuntimeEnvironment.getApplication().getSharedPreferences("user_push_token", Context.MODE_PRIVATE).getString(Config.PUSH_TOKEN, ""));
        assertEquals(List.of("route-15"), server.syncedRoutes.get(token));
    }
}
