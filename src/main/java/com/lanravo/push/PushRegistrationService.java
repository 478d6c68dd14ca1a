package com.lanravo.push;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.api.ApiClient;
import com.lanravo.api.UserApi;
import com.lanravo.model.User;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.ContraUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Registers the device's FCM token with the SDK's server for the signed-in user, whenever Firebase
 * issues a new one and each time the home screen starts.
 */
public class PushRegistrationService {
    private static final String TAG = "PushRegistrationService";

    /**
     * Does nothing when the host app has not set up Firebase, since no push can arrive then.
     */
    public static void register(Context context) {
        // FirebaseMessaging.getInstance() below cannot be used without a Firebase app, so this
        // check has to come first.
        if (FirebaseApp.getApps(context).isEmpty()) {
            ContraUtils.log(TAG, "d", "No Firebase app, push registration skipped");
            return;
        }
        // The token arrives later on a listener, so this method returns before anything is sent.
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> register(context, token))
                .addOnFailureListener(e -> ContraUtils.log(TAG, "e", e, "Failed to get the FCM token"));
    }

    /**
     * Without a signed-in user (or before the SDK has started) there is no one to send it for; the
     * home screen registers again once there is.
     */
    public static void register(Context context, String token) {
        ApiClient apiClient = LanravoApplicationDelegate.getApiClient();
        User user = LanravoUserPreferences.instance(context).getUser();
        if (apiClient == null || user == null) {
            ContraUtils.log(TAG, "d", "No signed-in user, push token not sent");
            return;
        }
        // The answer body is ignored. Success and failure are only logged, and a failed send is
        // not retried here.
        apiClient.user().setPushToken(user.getId(), new UserApi.PushTokenRequest(token), new Callback<Response>() {
            @Override
            public void success(Response ignored, Response response) {
                ContraUtils.log(TAG, "d", "Push token sent");
            }

            @Override
            public void failure(RetrofitError error) {
                ContraUtils.log(TAG, "e", "Push token not sent: " + error.getMessage());
            }
        });
    }
}
