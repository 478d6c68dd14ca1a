/*
 * Receives Firebase Cloud Messaging pushes and token refreshes for the app. A received message
 * must pass three gates in order: a stored user, push enabled in preferences, and then its sender
 * value. Pushes whose sender starts with "lanravo" go through the game-id check, PushMessage
 * parsing and the title and icon fallbacks, and are then handed to PushRoutingService. All other
 * pushes are rebroadcast inside the host package. Refreshed tokens are passed to
 * PushRegistrationService.
 */
package com.lanravo.push;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanravo.Lanravo;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.ContraUtils;

import java.util.Map;
import java.util.Set;

public class PushListenerService extends FirebaseMessagingService {

    /**
     * Log tag used when routing Lanravo pushes; the other log calls in this class use the simple
     * class name instead.
     */
    public static final String TAG = "PUSH_LISTENER_SERVICE";

    /**
     * Action of the in-package broadcast built in broadcast(); a receiver in the host app must
     * filter on this exact string to get non-Lanravo pushes.
     */
    private static final String PUSH_ACTION = "com.lanravo.sdk.PUSH_MESSAGE";

    /**
     * Matched as a prefix of the sender value, so "lanravo" and "lanravoChat" both count as
     * Lanravo pushes.
     */
    public static final String LANRAVO = "lanravo";
    public static final String SENDER = "sender";
    /**
     * Data key whose value must equal the game id stored in LanravoPreferences.
     */
    public static final String GAME_ID = "gameId";

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        final Context context = PushListenerService.this;
        LanravoUserPreferences userPreferences = LanravoUserPreferences.instance(context);
        if (userPreferences.getUser() == null) {
            // No registered Lanravo user yet, so the push is not handled
            return;
        }

        // While pushes are disabled a message is dropped here, before any logging, so neither
        // Lanravo nor host-app messages are delivered.
        if (!LanravoPreferences.instance(context).isPushEnabled()) {
            return;
        }

        handleMessageReceived(message.getFrom(), message.getData());
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        ContraUtils.log(getClass().getSimpleName(), "i", "Token refreshed...");
        // Each token Firebase issues is passed on for registration right after it is logged.
        PushRegistrationService.register(this, token);
    }

    private void handleMessageReceived(String from, Map<String, String> data) {
        ContraUtils.log(getClass().getSimpleName(), "d", String.format("Message from :%s", from));

        final String senderKey = data.get(SENDER);
        // Only senders whose value begins with "lanravo" are handled here. Everything else,
        // including a message with no sender key, is rebroadcast for the host app.
        if (senderKey != null && senderKey.startsWith(LANRAVO)) {
            contraLog(data);
            handleLanravoPush(this, data);
        } else {
            broadcast(data);
        }
    }

    private void broadcast(Map<String, String> data) {
        // Every data entry is copied as a String extra under its original key. The broadcast is
        // limited to the host app's own package, so no other installed app receives the payload.
        final Intent pushIntent = new Intent(PUSH_ACTION).setPackage(getPackageName());
        final Set<String> keys = data.keySet();

        for (String key : keys) {
            pushIntent.putExtra(key, data.get(key));
        }
        sendBroadcast(pushIntent);
    }

    /**
     * Writes every data entry to the debug log, one line per key, before the Lanravo push is
     * handled.
     */
    private void contraLog(Map<String, String> data) {

        final Set<String> keys = data.keySet();

        for (String key : keys) {
            ContraUtils.log(getClass().getSimpleName(), "d", String.format("%s: %s", key, data.get(key)));
        }
    }

    public static void handleLanravoPush(Context context, Map<String, String> data) {
        // A null context or data map makes this a no-op, since the method is public and can be
        // called from outside the Firebase callback.
        if (context != null && data != null) {
            String gameId = getGameId(context, data);

            //If there is no gameId don't try to handle the push
            if (gameId == null) {
                return;
            }

            // Parsing runs only after the game id matched, so messages meant for another game
            // never build a PushMessage.
            PushMessage pushMessage = PushMessage.parsePush(context, data);

            // The title fallback must run before the null-title check below, because it can turn a
            // null title into the app label.
            handlePushTitle(context, pushMessage);
            handlePushIcon(context, pushMessage);

            // Routing needs a non-null title: with neither title nor message the title stays null
            // and the push stops here.
            if (pushMessage.title != null) {
                startPushRouting(context, pushMessage);
            }
        }
    }

    private static String getGameId(Context context, Map<String, String> data) {
        LanravoPreferences preferences = LanravoPreferences.instance(context);
        // Starts as "" so the catch block always has a value to log.
        String gameId = "";

        try {
            gameId = data.get(GAME_ID);

            // Example: data gameId "42" with stored id "17" throws, the warning logs "42 != 17"
            // and null is returned; a missing key does the same with "null".
            if (gameId == null || !gameId.equals(preferences.getGameId())) {
                throw new IllegalStateException("Wrong gameId: " + gameId);
            }
        } catch (Exception e) {
            ContraUtils.log("PushListenerService", "w", String.format("Push received for wrong game: %s != %s", gameId, preferences.getGameId()));
            //Return null for a wrong game, this way, push is ignored.
            return null;
        }

        return gameId;
    }

    private static void handlePushTitle(Context context, PushMessage pushMessage) {
        // A null or empty title is replaced only when there is a message body to show under it.
        if (pushMessage.title == null || pushMessage.title.length() == 0) {
            if (pushMessage.message != null) {
                ContraUtils.log("PushListenerService", "d", "No title found, using app name");
                final PackageManager pm = context.getPackageManager();
                ApplicationInfo ai;
                //Get app name to use in push notification;
                try {
                    ai = pm.getApplicationInfo(context.getApplicationInfo().packageName, 0);
                } catch (final PackageManager.NameNotFoundException e) {
                    ai = null;
                }
                // If the package lookup fails the title becomes "", which is non-null and so still
                // lets the push be routed.
                pushMessage.title = (String) (ai != null ? pm.getApplicationLabel(ai) : "");
            } else {
                ContraUtils.log("PushListenerService", "w", String.format("No notification title or message, ignoring this push: %s", pushMessage));
            }
        }
    }

    private static void handlePushIcon(Context context, PushMessage pushMessage) {
        // parsePush already copies the app icon into both fields, so this fallback only changes
        // anything when that lookup failed and left icon at 0.
        if (pushMessage.icon == 0) {
            pushMessage.icon = context.getApplicationInfo().icon;
            pushMessage.smallIcon = context.getApplicationInfo().icon;
        }
    }

    private static void startPushRouting(@NonNull Context context, @Nullable PushMessage pushMessage) {
        if (pushMessage == null) {
            return;
        }

        ContraUtils.log(TAG, "d", "startPushRouting: handling Lanravo Push: " + pushMessage.toString());
        Intent intent = new Intent(context, PushRoutingService.class);
        // The extra key "pushMessageBundle" and the inner Bundle key PushMessage.PUSH_MESSAGE must
        // both match what the reading side expects; PushMessage.unwrapFrom recovers the object
        // from the inner Bundle.
        intent.putExtra("pushMessageBundle", pushMessage.wrapInBundle());

        enqueueWork(context, intent);
    }

    //so when a match is in progress, lanravo push messages do NOTHING.
    private static void enqueueWork(@NonNull Context context, @NonNull Intent intent) {
        if (Lanravo.isMatchInProgress()) {
            return;
        }

        // From Android 8.0 (API 26) a background app may not start services with startService, so
        // the foreground variant is used there, which obliges the started service to call
        // startForeground soon after it starts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            //handle as usual
            context.startService(intent);
        } else {
            ContextCompat.startForegroundService(context, intent);
        }
    }
}
