package com.lanravo.push;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lanravo.util.ContraUtils;

/**
 * Registers the device's FCM token. The SDK's server API has no endpoint for push tokens, so the
 * token is kept on the device, replaced whenever Firebase issues a new one.
 */
public class PushRegistrationService {
    private static final String TAG = "PushRegistrationService";
    private static final String PREFS_NAME = "lanravo_push";
    private static final String KEY_TOKEN = "fcm_token";

    /**
     * Does nothing when the host app has not set up Firebase, since no push can arrive then.
     */
    public static void register(Context context) {
        if (FirebaseApp.getApps(context).isEmpty()) {
            ContraUtils.log(TAG, "d", "No Firebase app, push registration skipped");
            return;
        }
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> register(context, token))
                .addOnFailureListener(e -> ContraUtils.log(TAG, "e", e, "Failed to get the FCM token"));
    }

    public static void register(Context context, String token) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_TOKEN, token).apply();
        ContraUtils.log(TAG, "d", "Push token stored");
    }
}
