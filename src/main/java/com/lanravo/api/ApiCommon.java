package com.lanravo.api;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.model.User;

/**
 * Entry point for the JS side's password check, which passes the password first.
 */
public class ApiCommon {

    private static ApiCommon sInstance;

    /**
     * synchronized so concurrent first calls make only one instance.
     */
    public static synchronized ApiCommon getInstance() {
        if (sInstance == null) {
            sInstance = new ApiCommon();
        }
        return sInstance;
    }

    /**
     * The password comes first here, the reverse of ApiClient.verifyCredentials.
     */
    public void verifyCredentials(String password, String loginOrEmail, LanravoCallback<User> callback) {
        // The arguments are swapped back to ApiClient's order.
        LanravoApplicationDelegate.getApiClient().verifyCredentials(loginOrEmail, password, callback);
    }
}
