/*
 * Builds Android notifications for push messages. buildNotification wraps the message in a bundle
 * on an intent to the given activity, flagged as a local notification, and ties it to the
 * notification through a PendingIntent. It sets icons, title, text, high priority, default sound
 * and auto-cancel, and adds an expanded text style for long messages. buildEmptyNotification gives
 * a bare auto-cancelling notification on the given channel.
 */
package com.lanravo.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import com.lanravo.push.PushMessage;

public class PushUtils {

    public static Notification buildNotification(
            Context context,
            PushMessage pushMessage,
            Class activityClass,
            int notifId,
            String channelId) {
        Intent intent = new Intent(context, activityClass);
        intent.putExtra("LANRAVO_LOCAL_NOTIFICATION", true);
        intent.putExtra("pushMessageBundle", pushMessage.wrapInBundle());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The notification id is also the PendingIntent request code, so notifications with
        // different ids keep separate intents, while FLAG_UPDATE_CURRENT replaces the extras of an
        // existing intent with the same id.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notifId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setContentIntent(pendingIntent)
                .setSmallIcon(pushMessage.smallIcon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), pushMessage.icon))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                .setContentTitle(pushMessage.title)
                .setContentText(pushMessage.message);

        // Adding in big text style to notification if message length is large enough
        if (pushMessage.message.length() >= 45) {
            // The threshold counts characters: a 45-character message gets the expanded style,
            // while a 44-character one keeps the collapsed single line.
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
                    .setBigContentTitle(pushMessage.title)
                    .bigText(pushMessage.message));
        }

        return notificationBuilder.build();
    }

    /**
     * Only auto-cancel and the channel are set; no content, intent or icon is attached.
     */
    public static Notification buildEmptyNotification(Context context, String channelId) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setAutoCancel(true);

        return notificationBuilder.build();
    }

}
