/*
 * Keeps a foreground service running during an in-game session so that, when the user swipes the
 * app's task away, the abort observer's onTerminate is called before the service stops itself. A
 * start with an intent creates a low-importance notification channel and posts a notification that
 * reopens the app's launch activity, then returns START_STICKY. A null-intent start and a task
 * removal both end in cleanupAndStop. The service cannot be bound, only started.
 */
package com.lanravo.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.lanravo.R;

import java.util.Objects;

/**
 *  Fail-safe for termination: when the user removes the task while this service is running,
 *  the {@link AbortObserver} is told that the app was terminated.
 */
public class LanravoTerminateService extends Service {

    private static final String TAG = "LanravoSentinelService";
    private final static String CHANNEL_ID = "LanravoAbortSentinelService";
    private final static String CHANNEL_NAME = "Lanravo In-Game Abort Sentinel Service Channel";

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The finally block stops the service whether or not the observer call throws, so a failed
        // notify never leaves the foreground notification up.
        try {
            ContraUtils.log(TAG, "d", "onTaskRemoved");
            AbortObserver.getEphemeralInstance(this).onTerminate();
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", e, "Error on LanravoTerminateService.onTaskRemoved");
        } finally {
            cleanupAndStop();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ContraUtils.log(TAG, "d", "onStartCommand");
        // The system passes a null intent when it restarts a sticky service after its process was
        // killed with no pending starts; the service then stops rather than going back into the
        // foreground.
        if (intent == null) {
            cleanupAndStop();
            /**
             * Don't redeliver the intent that has been rendered null.
             */
            return START_NOT_STICKY;
        }

        setupForegroundService();
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ContraUtils.log(TAG, "d", "onCreate");
    }

    private void cleanupAndStop() {
        // stopForeground(true) also removes the notification. It is called only on API 26 and up
        // because that is the only level where setupForegroundService promotes the service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
        stopSelf();
    }

    private void setupForegroundService() {
        // Below API 26 no channel or notification is made, and the service stays a plain started
        // service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            chan.setVibrationPattern(null);
            NotificationManager service = getSystemService(NotificationManager.class);
            service.createNotificationChannel(chan);

            // Takes the low 24 bits of the clock and adds 1, which gives an id from 1 to 16777216.
            // startForeground rejects an id of 0, so the +1 keeps it valid; for example, if the
            // low bits are 0 the id is 1.
            int id = (int) (System.currentTimeMillis() & 0xFFFFFF) + 1;
            try {
                final String packageName = getApplicationContext().getPackageName();
                final int smallIcon = getPackageManager().getApplicationInfo(packageName, 0).icon;
                // requireNonNull turns a missing launch intent into a NullPointerException, which
                // is caught below so the service falls back to a plain notification.
                Intent launchIntent = Objects.requireNonNull(getPackageManager().getLaunchIntentForPackage(packageName));
                launchIntent.setPackage(null).setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);
                Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setContentTitle(getString(R.string.skz_game_in_progress_notification_title))
                        .setContentText(getString(R.string.skz_game_in_progress_notification_text))
                        .setSmallIcon(smallIcon)
                        .setContentIntent(pendingIntent)
                        .build();
                startForeground(id, notification);
            } catch (PackageManager.NameNotFoundException | NullPointerException e) {
                ContraUtils.log(TAG, "e", e.getMessage());
                startForeground(id, PushUtils.buildEmptyNotification(this, CHANNEL_ID));
            }
        }
    }

    @Override
    public void onDestroy() {
        ContraUtils.log(TAG, "d", "onDestroy");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
