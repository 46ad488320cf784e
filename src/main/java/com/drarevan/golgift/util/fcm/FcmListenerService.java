/*
 * Turns incoming FCM messages that carry an order_state data entry into a system notification that
 * opens MainActivity with that state as an extra. onMessageReceived scans the data map and hands
 * the message to sendNotification. The title and body come from the message's notification
 * payload, not from the data map. Every notification uses the same ID, so a new order update
 * replaces the one already shown.
 */
package com.drarevan.golgift.util.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.drarevan.golgift.MainActivity;
import com.drarevan.golgift.R;

import java.util.Map;
import java.util.Set;

/**
 * Listens to incoming messages from FCM
 */

public class FcmListenerService extends FirebaseMessagingService {

    @Override
    public final void onMessageReceived(RemoteMessage message) {
        Map<String, String> dataMap = message.getData();

        Set<Map.Entry<String, String>> dataEntrySet = dataMap.entrySet();
        for (Map.Entry<String, String> entry : dataEntrySet) {
            // This pattern has no regex special characters, so the match is true only for the
            // exact key order_state; since map keys are unique, a message yields at most one
            // notification.
            if (entry.getKey().matches("order_state")) {
                sendNotification(message, entry.getValue());
            }
        }

    }

    private void sendNotification(RemoteMessage message, String orderState) {

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("order_state", orderState);
        // If MainActivity is already in the task, the activities above it are closed rather than a
        // new copy being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A fixed request code and FLAG_ONE_SHOT mean the intent can be used once, and each new
        // one replaces the previous, extras included.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 12345, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri soundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // From Lollipop on, the small icon is drawn as a single-color silhouette, so the white
        // variant is used there; the large icon always uses the colored drawable.
        boolean whiteIconNeeded = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP; //version 5+
        // The vibration pattern alternates off and on durations in milliseconds: wait 1 s, vibrate
        // 1 s, pause 1 s.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setAutoCancel(true)
                .setSmallIcon(whiteIconNeeded ? R.drawable.ic_logo_notif_white :
                        R.drawable.ic_logo_notif)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_logo_notif))
                .setSound(soundURI)
                .setContentIntent(pendingIntent)
                .setContentText(message.getNotification().getBody())
                .setVibrate(new long[]{1000, 1000, 1000})
                .setContentTitle(message.getNotification().getTitle());

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A fixed ID makes each new notification replace the earlier one instead of adding
        // another.
        int notificationID = 12345;
        notificationManager.notify(notificationID, mBuilder.build());
    }
}
