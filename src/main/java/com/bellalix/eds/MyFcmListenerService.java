/*
 * Turns each incoming Firebase message into a system notification. It reads latitude, longitude,
 * message and kind_id from the data payload and maps the kind to an icon resource. Tapping the
 * notification opens MainActivity with the coordinates and the notification id as extras.
 */
package com.bellalix.eds;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.bellalix.data.Event;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFcmListenerService extends FirebaseMessagingService
{

  private NotificationManager mNotificationManager;
    private static String tag = "MyFcmListenerService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        sendNotification(remoteMessage);
    }

  private void sendNotification( RemoteMessage message)
  {
    String from = message.getFrom();

    Map<String, String> data = message.getData();

    // The data payload must contain each of these keys: a missing key throws NullPointerException
    // at toString, and non-numeric text throws NumberFormatException.
    float latitude = Float.valueOf(data.get("latitude").toString());
    float longitude  = Float.valueOf(data.get("longitude").toString());
    String messageText = data.get("message").toString();
    // The kind id is prefixed with "#kind", so a kind_id of "3" is looked up as "#kind3".
    int EventIconId = Event.getEventIconIdFromItsKind( "#kind" + data.get("kind_id").toString());
    Log.d( tag, "EventIconId = " + EventIconId + " kind: " +  data.get("kind_id").toString() );

    Log.d( tag, "receivedMessage() - lat=" + latitude + " lng=" + longitude );

    mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

    Intent resultIntent = new Intent(this, MainActivity.class);
    // The current time truncated to an int serves both as the notification id and as the
    // PendingIntent request code. Because the code differs for each message, every notification
    // gets its own PendingIntent and keeps its own coordinates instead of reusing an earlier one's
    // extras.
    int notificationId = (int) System.currentTimeMillis();

    resultIntent.putExtra("isNotification", true);
    resultIntent.putExtra("notificationId", notificationId);
    resultIntent.putExtra("latitude", latitude);
    resultIntent.putExtra("longitude", longitude);

    Log.d( tag,"notificationId=" + notificationId );

    resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, resultIntent, 0);

      // The small icon is the app launcher icon; the large icon is decoded from the event kind's
      // resource, and the title is the message text.
      NotificationCompat.Builder mBuilder =
              new NotificationCompat.Builder(this)
                      .setSmallIcon(R.drawable.ic_launcher_small)
                      .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), EventIconId))
                      .setContentTitle(messageText)
                      .setContentText(getResources().getText(R.string.app_full_name));

              mBuilder.setSound( RingtoneManager.getDefaultUri( RingtoneManager.TYPE_NOTIFICATION) );
              mBuilder.setContentIntent(contentIntent);
              // Posting under the time-based id means a new message adds a notification rather
              // than replacing the previous one.
              mNotificationManager.notify(notificationId, mBuilder.build());
  }
}
