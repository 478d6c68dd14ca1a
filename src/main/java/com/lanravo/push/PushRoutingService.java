/*
 * Receives push messages as queued intents and routes each one by the activity state the nested
 * Monitor tracks. Depending on that state it stores the message in preferences, posts it to an
 * Otto bus for on-screen code, shows a system notification, or does two of these. Monitor is
 * registered on the Application and keeps its counts in static fields, which onHandleIntent and
 * shouldInteractWithLanravoInterface read. On Oreo and later every path through onHandleIntent
 * ends with a brief foreground placeholder notification on a shared channel. Tapping a
 * notification opens DeepLinkDispatcherActivity with the message bundle attached.
 */
package com.lanravo.push;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lanravo.Lanravo;
import com.lanravo.activity.DeepLinkDispatcherActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.ApplicationBadgeManager;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.PushUtils;
import com.squareup.otto.Bus;

import java.util.concurrent.atomic.AtomicInteger;

public class PushRoutingService extends IntentService {

    /**
     * Key under which the PushMessage bundle travels, both in the intent this service receives and
     * in the intent a tapped notification sends.
     */
    public static final String EXTRA_PUSH_MSG_BUNDLE = "pushMessageBundle";

    /**
     * A monitor class listening for any updates in the Activity LifeCycle of the application
     */
    public static final Monitor LIFECYCLE_MONITOR = new Monitor();

    /**
     * Otto bus used to post any newly received push messages to listeners. Note that all
     * event post calls should be guaranteed to be done on the main thread
     */
    public static final Bus PUSH_MESSAGE_BUS = new Bus();

    private static final String TAG = "PushRoutingService";
    private static final String CHANNEL_ID = "lanravoNotification";
    private static final String CHANNEL_NAME = "lanravo notifications";
    private static final String DID_RECEIVE_NOTIFICATION_OTA = "DidReceiveNotification";

    /**
     * Source of notification ids before Oreo. It starts at 0 and rises by one per notification for
     * the life of the process.
     */
    private static final AtomicInteger IDS = new AtomicInteger(0);

    private LanravoPreferences mPrefs;
    private NotificationChannel mChannel;
    /**
     * Static counter that gives each notification's content PendingIntent its own request code.
     * PendingIntents that differ only in extras count as the same, so with FLAG_UPDATE_CURRENT a
     * reused code would overwrite the message bundle of an earlier notification.
     */
    private static int sUniqueRequestCode = 0;

    public PushRoutingService(){
        super(PushRoutingService.class.getSimpleName());
    }

    /**
     * Unregistering first means repeated calls leave the shared monitor registered once, so no
     * resume is counted twice. Each step has its own try, so a failed unregister still lets
     * registration run.
     */
    public static void registerLifeCycleMonitor(Context appContext) {
        try {
            ((Application) appContext.getApplicationContext()).unregisterActivityLifecycleCallbacks(LIFECYCLE_MONITOR);
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", e, "Failed to unregister lifecycle callbacks!");
        }

        try {
            ((Application) appContext.getApplicationContext()).registerActivityLifecycleCallbacks(LIFECYCLE_MONITOR);
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", e, "Failed to register lifecycle callbacks!");
        }
    }

    /**
     * True only when at least one activity is resumed and the most recently resumed one was
     * HomeActivity. This is the same test onHandleIntent uses to choose the bus route.
     */
    public static boolean shouldInteractWithLanravoInterface() {
        if (LIFECYCLE_MONITOR.getActiveActivityCount() == 0) {
            return false;
        }else{
            return LIFECYCLE_MONITOR.isHomeActive();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mPrefs = LanravoPreferences.instance(this);
    }

    @Override
    protected void onHandleIntent(Intent data) {
        final PushMessage msg = PushMessage.unwrapFrom(data.getBundleExtra(EXTRA_PUSH_MSG_BUNDLE));
        // When unwrapFrom yields null there is nothing to route; only the Oreo foreground step
        // runs.
        if (msg == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundAndStopSelf();
            }
            return;
        }
        // While a match is in progress the message is only saved, with no notification and no bus
        // post.
        if (Lanravo.isMatchInProgress()){
            mPrefs.savePushMessage(msg);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundAndStopSelf();
            }
            return;
        }

        // With no resumed activity the notification is shown but the message is not saved. The
        // last branch both saves and shows it.
        if (LIFECYCLE_MONITOR.getActiveActivityCount() == 0){
           //No active activities -> This might relate to RN integration ... Either way show notification & do nothing else!
           displayNotification(msg);
        } else if (LIFECYCLE_MONITOR.isHomeActive()) {
            //We are dealing with RN => Post notification to the event bus
            new Handler(Looper.getMainLooper())
                    .post(() -> {
                         // Otto's Bus built with the default constructor checks for the main
                         // thread. onHandleIntent runs on the IntentService worker thread, so the
                         // post is moved to the main looper.
                         PUSH_MESSAGE_BUS.post(msg);
                    });
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                startForegroundAndStopSelf();
            }
        } else{
            //We are dealing with a non-RN activity => Store the push & show local notification
            mPrefs.savePushMessage(msg);
            displayNotification(msg);
        }
    }

    private void displayNotification(final PushMessage message){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            systemNotificationWithChannelId(message);
        } else {
            systemNotification(message);
        }
    }

    private void processNotificationOTA(final PushMessage message){
        if(message != null){
            HomeActivity.emitRCTDeviceEvent(DID_RECEIVE_NOTIFICATION_OTA,message.toStringForOTA());
        }
    }

    private void updateHomeScreenBadge(PushMessage pushMessage) {
        if(pushMessage.badgeCount >= 0) ApplicationBadgeManager.setAppBadgeCount(getApplicationContext(), pushMessage.badgeCount);
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private void systemNotificationWithChannelId(final PushMessage message) {
        // Example: a clock value whose low 28 bits are all zero gives 0, which becomes id 1. The
        // largest masked value, 268,435,455, becomes 268,435,456.
        int id = getUniqueInt();
        // The +1 keeps the id above 0; the foreground placeholder's fixed id lies above this range
        id += 1;

        // The current request code is handed to PushUtils before the counter advances, so the next
        // notification gets a different code.
        Notification notification = PushUtils.buildNotification(this, message,
                DeepLinkDispatcherActivity.class, sUniqueRequestCode, CHANNEL_ID);

        //Increment the unique request code
        sUniqueRequestCode++;

        NotificationManager manager = initializeNotificationChannel();
        manager.notify(id, notification);
        // Notifications shown through this path also end with the placeholder step, as the
        // early-return paths do.
        startForegroundAndStopSelf();
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private void startForegroundAndStopSelf(){
        // The placeholder is posted on CHANNEL_ID, and on Oreo and later that channel must exist
        // before startForeground uses it.
        if (mChannel == null) initializeNotificationChannel();
        // On Oreo and later, a started service must call startForeground soon after start; this
        // posts a placeholder notification with the shared channel, then removes it, so every
        // early-return path on Oreo and later goes through here. Its fixed id is above the
        // clock-based notification ids, so removing it never removes a real notification. The
        // IntentService stops itself once its last queued intent is handled, so a push queued
        // behind this one is still handled.
        startForeground(Integer.MAX_VALUE,
                PushUtils.buildEmptyNotification(this, CHANNEL_ID));
        // Passing true also removes the placeholder notification as the service leaves the
        // foreground.
        stopForeground(true);
    }

    private int getUniqueInt() {
        //Use the lowest 28 bits of the current time
        return (int) (System.currentTimeMillis() & 0xfffffffL);
    }

    private NotificationManager initializeNotificationChannel(){
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created at most once per service instance and is then reused through
        // mChannel. Before Oreo only the manager is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mChannel == null) {
            mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(mChannel);
        }
        return manager;
    }

    private void systemNotification(final PushMessage message) {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this,CHANNEL_ID)
                .setContentTitle(message.title)
                .setContentText(message.message)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), message.icon))
                .setSmallIcon(message.smallIcon)
                .setAutoCancel(true)
                .setChannelId(CHANNEL_ID);
        // Messages of 45 characters or more get an expandable big-text style. A 44-character
        // message keeps the default single-line text.
        if (message.message.length() >= 45) {
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(message.message);
            builder.setStyle(style);
        }
        //Note: for Android >= Oreo: Use Notification.Builder
        ContraUtils.log(TAG, "d", String.format("Notification details -> Icon: %s | Small Icon: %s | Title: %s | Text: %s",
                message.icon, message.smallIcon, message.title, message.message));
        final Intent intent = new Intent(this, DeepLinkDispatcherActivity.class);
        intent.putExtra("LANRAVO_LOCAL_NOTIFICATION", true);
        intent.putExtra(EXTRA_PUSH_MSG_BUNDLE, message.wrapInBundle());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code is read here and advanced on the next line, so each notification's
        // PendingIntent keeps its own extras.
        final PendingIntent pIntent = PendingIntent.getActivity(this, sUniqueRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        sUniqueRequestCode++;
        builder.setContentIntent(pIntent);
        // Ids come from IDS, giving 0, 1, 2 and so on, separate from the clock-based ids used on
        // Oreo.
        NotificationManagerCompat.from(this).notify(IDS.getAndIncrement(), builder.build());
    }

    /**
     * Tracks how many activities are resumed and whether the last resumed one was HomeActivity.
     * Its state is held in static fields, so every instance reports the same values.
     */
    public static class Monitor implements Application.ActivityLifecycleCallbacks {

        /**
         * Lock used to synchronize access to activity count
         */
        private final static Object LOCK = new Object();

        private static boolean sActiveHome;
        private static int sActiveCount = 0;

        private static final String TAG = "ActivityMonitor";

        int getActiveActivityCount() {
            synchronized (LOCK) {
                return sActiveCount;
            }
        }

        boolean isHomeActive() {
            // Read without the lock. It is set on every resume and never cleared on pause, so
            // callers pair it with getActiveActivityCount.
            return sActiveHome;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            ContraUtils.log(TAG, "d", String.format("onActivityCreated %s",activity.getClass().getSimpleName()));
        }

        @Override
        public void onActivityStarted(Activity activity) {
            ContraUtils.log(TAG, "d", String.format("onActivityStarted %s",activity.getClass().getSimpleName()));
        }

        @Override
        public void onActivityResumed(Activity activity) {
            ContraUtils.log(TAG, "d", String.format("Resumed: %s", activity.getClass().getSimpleName()));
            synchronized (LOCK) {
                // The count rises on resume and falls on pause. When switching from activity A to
                // B, A pauses (count 0) and then B resumes (count 1).
                sActiveCount++;
            }
            // Every resume overwrites the flag, so it always reflects the most recently resumed
            // activity.
            sActiveHome = (activity instanceof HomeActivity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            ContraUtils.log(TAG, "d", String.format("Paused: %s", activity.getClass().getSimpleName()));
            synchronized (LOCK) {
                sActiveCount--;
                // Clamping keeps the count at zero or above when a pause has no matching counted
                // resume, for example when the monitor was registered while an activity was
                // already resumed.
                if (sActiveCount < 0) {
                    sActiveCount = 0;
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            ContraUtils.log(TAG, "d", String.format("onActivityStopped %s",activity.getClass().getSimpleName()));
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            ContraUtils.log(TAG, "d", String.format("onActivitySaveInstanceState %s",activity.getClass().getSimpleName()));
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            ContraUtils.log(TAG, "d", String.format("onActivityDestroyed %s",activity.getClass().getSimpleName()));
        }
    }
}
