/*
 * Tests the SDK's push handling under Robolectric by feeding pushes to the listener service and
 * checking what follows: posted notifications, the service the listener starts, broadcasts, stored
 * preferences and the events the React bridge emits. Each test gets its own Host, which supplies
 * the app, the looper helpers and the server the SDK talks to. A signed-in player comes either
 * from launching to home or from storing a user with id 42 directly. The order of setup matters:
 * the listener routes a push only once a player is stored, pushes are enabled and no match is in
 * progress.
 */
package com.lanravo.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.firebase.messaging.RemoteMessage;
import com.lanravo.Host;
import com.lanravo.Lanravo;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.R;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.context.LanravoContext;
import com.lanravo.example.ExampleGameActivity;
import com.lanravo.fragment.dialog.InAppNotification;
import com.lanravo.model.Match;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.push.local.LocalNotificationService;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// The push classes are instrumented so their clock reads are Robolectric's: it stands still while a
// service handles its intent, as a device's clock may within one millisecond.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanravo.push")
public class PushTest {
    /**
     * Alternating keys and values, in the form receive takes them; gameId 1 counts as this game,
     * since a later test treats gameId 2 as another game's push.
     */
    private static final String[] PUSH = {"sender", "lanravo", "gameId", "1", "title", "Your turn",
            "message", "Rematch?", "deepLinkUrl", "lanravo://showStore"};

    /**
     * JUnit builds a new instance of the class for each test method, so every test starts with its
     * own Host.
     */
    @Rule
    public final Host host = new Host();

    /** A push as Firebase hands it to the SDK's listener service. */
    private void receive(String... keysAndValues) {
        // Arguments are read two at a time as key then value, so an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // A new listener service instance is built and created for each push, and
        // onMessageReceived runs at once on the test thread.
        Robolectric.buildService(PushListenerService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("1@fcm.googleapis.com").setData(data).build());
    }

    private List<Notification> notifications() {
        // Reads all notifications posted so far through Robolectric's shadow of the
        // NotificationManager.
        return shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static String title(Notification notification) {
        // String.valueOf turns a missing title into the text "null" instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static String bannerTitle(HomeActivity home) {
        // Returns the title of the first InAppNotification whose view exists; it stays null until
        // the banner has been created, which is what the first test polls for.
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof InAppNotification && fragment.getView() != null) {
                return ((TextView) fragment.getView().findViewById(R.id.skz_notification_title)).getText().toString();
            }
        }
        return null;
    }

    private static ReactContext reactContext() {
        // Null until the bridge has built its context, so it is only used after home has been
        // reached.
        return LanravoApplicationDelegate.getReactController().getReactInstanceManager().getCurrentReactContext();
    }

    @Test
    public void pushShowsABannerOnHomeOrANotificationWhoseTapOpensHome() throws Exception {
        // With home in front, the push is expected as an in-app banner, not a system notification,
        // which the empty list below confirms.
        HomeActivity home = host.launchToHome();
        receive(PUSH);
        assertTrue("no banner on home", host.runUntil(() -> bannerTitle(home) != null, 5000));
        assertEquals("Your turn", bannerTitle(home));
        assertTrue(notifications().isEmpty());

        // The player closes the game: no screen is in front.
        while (host.top() != null) {
            // Each pass finishes the top screen and runs the looper for 100 ms so the next top is
            // known; the loop ends when nothing is in front.
            host.top().finish();
            host.runFor(100);
        }
        // The same push, now with no screen in front, should become a system notification.
        receive(PUSH);
        host.runFor(200);
        // Slip 14: the foreground placeholder shared the notification's id and took it away.
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("Your turn", title(notification));

        // Sends the notification's PendingIntent as a tap would.
        notification.contentIntent.send();
        // Up to 30 s of looper time, since the tap starts the SDK again with nothing in front.
        assertTrue("tap did not reach home", host.runUntilTop(HomeActivity.class, 30000));
        // Home's JS mounts and asks for the pending link: the push's link opens the store.
        reactContext().getNativeModule(LanravoModule.class).setHomeScreenMounted(true);
        // The mount flag is set before the link is asked for, the order in which home's JS does
        // it.
        reactContext().getNativeModule(LanravoModule.class).processDeepLinkIntent();
        host.runFor(200);
        // Searches every emitted event for a switchToTab carrying STORE, the tab the push's
        // showStore link leads to.
        assertTrue(reactContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).getEmittedEvents()
                .stream().anyMatch(e -> e.getKey().equals("switchToTab") && "STORE".equals(e.getValue())));
    }

    @Test
    public void listenerHandsOnOnlyThisGamesPushesForAPlayer() throws Exception {
        // No title key, a matchSelect link and a badge of 3: used below to check the title
        // fallback, the navigation and the badge count.
        String[] untitled = {"sender", "lanravo", "gameId", "1", "message", "Rematch?",
                "deepLinkUrl", "lanravo://matchSelect", "badge", "3"};
        receive(untitled);
        // getNextStartedService gives null when the listener started nothing: with no user stored,
        // the push goes nowhere.
        assertNull("routed with no player stored", shadowOf(host.app).getNextStartedService());

        // A user holding only the id 42 is enough to count as a stored player here.
        LanravoUserPreferences.instance(host.app).updateUser(Lanravo.GSON.fromJson("{\"id\":\"42\"}", User.class));
        // With a player stored but pushes turned off, the push is still not routed.
        LanravoPreferences.instance(host.app).setPushEnabled(false);
        receive(untitled);
        assertNull("routed with pushes disabled", shadowOf(host.app).getNextStartedService());

        LanravoPreferences.instance(host.app).setPushEnabled(true);
        // gameId 2 is another game's push, and the next one has neither title nor message, so
        // neither is routed.
        receive("sender", "lanravo", "gameId", "2", "message", "Rematch?");
        receive("sender", "lanravo", "gameId", "1");
        assertNull("routed another game's or an empty push", shadowOf(host.app).getNextStartedService());

        // Another sender's push is the host app's: it is broadcast as it came.
        receive("sender", "shop", "offer", "half price");
        assertNull(shadowOf(host.app).getNextStartedService());
        // The most recent broadcast is the one this push just caused.
        List<Intent> broadcasts = shadowOf(host.app).getBroadcastIntents();
        Intent broadcast = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.lanravo.sdk.PUSH_MESSAGE", broadcast.getAction());
        assertEquals("half price", broadcast.getStringExtra("offer"));
        // Only the host app gets it.
        assertEquals(host.app.getPackageName(), broadcast.getPackage());

        // A push without a title takes the app's name; its link's host gives the destination.
        receive(untitled);
        // The listener hands the push to the routing service as a bundle extra, which unwrapFrom
        // turns back into a PushMessage.
        PushMessage message = PushMessage.unwrapFrom(shadowOf(host.app).getNextStartedService()
                .getBundleExtra(PushRoutingService.EXTRA_PUSH_MSG_BUNDLE));
        // With no title key, the title falls back to the application's label.
        assertEquals(host.app.getPackageManager().getApplicationLabel(host.app.getApplicationInfo()), message.title);
        assertEquals(PushMessage.Navigation.TOURNAMENT, message.navigation);
        // The badge arrives as the string "3" and is read as the int 3.
        assertEquals(3, message.badgeCount);
        // The message as the JS side reads it is JSON.
        JSONObject ota = new JSONObject(message.toStringForOTA());
        assertEquals("lanravo://matchSelect", ota.getString("deepLinkUrl"));
        // The action in the JSON is the link's host, matchSelect.
        assertEquals("matchSelect", ota.getString("action"));
    }

    @Test
    public void aNewTokenGoesToTheServerForTheSignedInPlayer() {
        // Launching to home signs a player in, whose id the server keys its users by.
        host.launchToHome();
        // The token callback is called directly, as Firebase would call it on a refresh.
        Robolectric.buildService(PushListenerService.class).create().get().onNewToken("fcm-token-1");
        String userId = LanravoUserPreferences.instance(host.app).getUser().getId();
        // The upload runs asynchronously, so the server's copy is polled for up to 5 s.
        assertTrue(host.runUntil(() -> "fcm-token-1".equals(serverPushToken(userId)), 5000));
    }

    /** The push token the server holds for the user. */
    private String serverPushToken(String userId) {
        try {
            // Reads the server's private mUsers map by reflection; a renamed field or type fails
            // the test with an AssertionError instead of an error.
            Field users = host.server.getClass().getDeclaredField("mUsers");
            users.setAccessible(true);
            // A user id the server does not hold gives null here, and the getClass call below then
            // throws NullPointerException.
            Object user = ((Map<?, ?>) users.get(host.server)).get(userId);
            Field token = user.getClass().getDeclaredField("pushToken");
            token.setAccessible(true);
            return (String) token.get(user);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void pushDuringAMatchIsKeptForLater() {
        // A player is stored, so the match is the only thing that can keep the push from being
        // routed.
        LanravoUserPreferences.instance(host.app).updateUser(Lanravo.GSON.fromJson("{\"id\":\"42\"}", User.class));
        // Empty tournament and match objects are enough to mark a match as in progress.
        LanravoContext.setCurrentMatch(new Tournament(), new Match());
        receive(PUSH);
        assertNull("routed during a match", shadowOf(host.app).getNextStartedService());

        // A push already on its way when the match began reaches the routing service: it is saved
        // for home to show later, and nothing is shown now.
        PushMessage message = new PushMessage("showStore");
        message.title = "Your turn";
        Intent intent = new Intent(host.app, PushRoutingService.class)
                .putExtra(PushRoutingService.EXTRA_PUSH_MSG_BUNDLE, message.wrapInBundle());
        // handleIntent runs the service's handling of this one intent synchronously.
        PushRoutingService service = Robolectric.buildIntentService(PushRoutingService.class, intent).create().handleIntent().get();
        assertTrue(notifications().isEmpty());
        // The service is left to stop itself after its last queued push, not stopped by this one.
        assertFalse(shadowOf(service).isStoppedBySelf());
        // The push is saved in preferences instead of being shown; exactly one is expected,
        // carrying its title.
        PushMessage[] saved = LanravoPreferences.instance(host.app).getPushMessages();
        assertEquals(1, saved.length);
        assertEquals("Your turn", saved[0].title);
    }

    @Test
    public void unfinishedGameReminderIsShownWhenDueAndCancelledWhenTheSdkStarts() throws Exception {
        ShadowAlarmManager alarms = shadowOf(host.app.getSystemService(AlarmManager.class));
        // 60 is in seconds, as the check below shows: it becomes 60000 ms after the current
        // elapsed time.
        new LocalNotificationService(host.app).scheduleUnfinishedGameNotification(60);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Robolectric's clock does not move between scheduling and this read, so the trigger is
        // exactly now plus 60000 ms.
        assertEquals(SystemClock.elapsedRealtime() + 60000, alarm.getTriggerAtMs());
        // Firing the alarm delivers its intent, and the 100 ms of looper time lets the reminder be
        // posted.
        alarms.fireAlarm(alarm);
        host.runFor(100);
        // The reminder is the only notification, so it is taken first.
        Notification reminder = notifications().get(0);
        assertEquals(host.app.getString(R.string.skz_game_in_progress_notification_title), title(reminder));
        // Tapping it brings the game back.
        assertEquals(ExampleGameActivity.class.getName(),
                shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());

        // A second reminder is scheduled so that starting the SDK has one to cancel.
        new LocalNotificationService(host.app).scheduleUnfinishedGameNotification(60);
        host.start(new Intent(host.app, ExampleGameActivity.class));
        // Polls up to 20 s of looper time until no alarm is pending any more.
        assertTrue("reminder still pending after the SDK started",
                host.runUntil(() -> alarms.peekNextScheduledAlarm() == null, 20000));
    }
}
