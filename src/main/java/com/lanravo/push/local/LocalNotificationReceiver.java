package com.lanravo.push.local;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lanravo.R;

/**
 * Shows the unfinished-game reminder when the alarm set by LocalNotificationService fires. Tapping
 * it brings the host game back to the front, where the match is waiting.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {
    // Same channel as the SDK's other notifications (PushRoutingService, HomeActivity).
    private static final String CHANNEL_ID = "lanravoNotification";
    private static final String CHANNEL_NAME = "lanravo notifications";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Channels exist only from Android 8. Creating an existing channel again keeps its
        // user-set importance, so this can run on every alarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH));
        }
        // Below Android 8 the channel id is ignored, and PRIORITY_HIGH sets how prominent the
        // reminder is.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(context.getString(R.string.skz_game_in_progress_notification_title))
                .setContentText(context.getString(R.string.skz_game_in_progress_notification_text))
                .setSmallIcon(R.drawable.search_icon)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        // Null when the host app has no launcher activity. The reminder then shows with no tap
        // action.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent != null) {
            // Brings the existing task forward rather than starting the game over.
            launchIntent.setPackage(null).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // This shares request code 7 with the alarm, but an activity PendingIntent is kept
            // apart from a broadcast one, so they do not clash.
            builder.setContentIntent(PendingIntent.getActivity(context, LocalNotificationService.REQUEST_CODE,
                    launchIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // A fixed id, so a later reminder replaces this one.
        NotificationManagerCompat.from(context).notify(LocalNotificationService.REQUEST_CODE, builder.build());
    }
}
