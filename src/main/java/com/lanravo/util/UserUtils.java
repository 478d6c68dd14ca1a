package com.lanravo.util;

import android.app.Activity;
import android.content.Context;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.api.ApiClient;
import com.lanravo.model.User;
import com.lanravo.storage.LanravoUserPreferences;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Keeps the stored user in step with the server after something changed it, such as a claimed
 * promo code; listeners on the user preferences see the update.
 */
public class UserUtils {
    private static final String TAG = "UserUtils";

    public static void updateUser(Activity activity) {
        ApiClient apiClient = LanravoApplicationDelegate.getApiClient();
        // With no API client the stored user is left as it is.
        if (apiClient == null) {
            return;
        }
        // The application context outlives the activity, so the pending call keeps no finished
        // screen alive.
        final Context context = activity.getApplicationContext();
        apiClient.user().getUser(new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                LanravoUserPreferences.instance(context).updateUser(user);
            }

            @Override
            public void failure(RetrofitError error) {
                // The stored user stays unchanged and nothing retries.
                ContraUtils.log(TAG, "e", "updateUser failed: " + error.getMessage());
            }
        });
    }
}
