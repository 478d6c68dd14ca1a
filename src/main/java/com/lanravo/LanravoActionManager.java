package com.lanravo;

import android.app.Activity;
import android.content.Intent;

import com.lanravo.activity.LoadingActivity;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

/**
 * Account actions the home screen offers from its menu.
 */
public class LanravoActionManager {

    private final Provider<Activity> mActivity;

    @Inject
    LanravoActionManager(@Named("Current") Provider<Activity> activity) {
        mActivity = activity;
    }

    /**
     * Signs the player out: the JS side drops the user, the stored grant and user are cleared, and the
     * SDK starts again from its loading screen, which signs in a new guest user.
     */
    public void logOut() {
        // Taken once, so the activity that starts the loading screen is the same one finished
        // below.
        Activity activity = mActivity.get();
        LanravoModule.sendUserLogOutEvent();
        LanravoModule.disconnectChat();
        LanravoModule.sendUserLogOutCancelSyncMatchmaking();
        // Grant and user are cleared before the restart, so the loading screen finds no one signed
        // in.
        LanravoPreferences.instance(activity).setGrant(null);
        LanravoUserPreferences.instance(activity).updateUser(null);
        activity.startActivity(new Intent(activity, LoadingActivity.class));
        // Finished so Back from the loading screen does not return to the signed-out screen.
        activity.finish();
    }
}
