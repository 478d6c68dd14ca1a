package com.lanravo.util;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.lanravo.activity.home.HomeActivity;

/**
 * Tells whether the app is in the background and holds the local notification that JavaScript
 * wants shown for a sync match while it is. Added to ProcessLifecycleOwner, it sends that
 * notification when the app goes to the background.
 */
public class ApplicationBackgroundMonitor implements LifecycleObserver {
    private static final String TAG = "ApplicationBackgroundMonitor";

    private static String sSyncNotificationTitle;
    private static String sSyncNotificationBody;

    public static void setSyncNotificationTitle(String title) {
        sSyncNotificationTitle = title;
    }

    public static void setSyncNotificationBody(String body) {
        sSyncNotificationBody = body;
    }

    /**
     * @return true while no activity of the app is started, whichever of the SDK or the game
     */
    public static boolean isActivityStopped() {
        // Process ON_STOP reaches observers only a short delay after the last activity stops, so a
        // quick screen change does not count as backgrounding.
        return !ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        // Only the title decides whether to send; the body may still be null.
        if (sSyncNotificationTitle != null) {
            sendLocalNotification();
        }
    }

    /**
     * Shows the sync notification with the title and body set last; the home screen builds it.
     */
    public static void sendLocalNotification() {
        HomeActivity homeActivity = HomeActivity.getHomeActivity();
        // Without a home screen, nothing is shown and the send is not retried.
        if (homeActivity == null) {
            ContraUtils.log(TAG, "w", "sendLocalNotification: no home screen to send it from");
            return;
        }
        homeActivity.sendLocalNotification(sSyncNotificationTitle, sSyncNotificationBody);
    }
}
