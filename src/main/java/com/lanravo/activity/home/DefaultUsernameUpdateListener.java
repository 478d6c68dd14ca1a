package com.lanravo.activity.home;

import com.lanravo.fragment.dialog.UpdateUsernameDialog;
import com.lanravo.util.LanravoConstants;

/**
 * The default reaction to a username change on the home screen: the JS side refreshes its user summary.
 */
public class DefaultUsernameUpdateListener implements UpdateUsernameDialog.UpdateListener {

    private final HomeActivity mHomeActivity;

    public DefaultUsernameUpdateListener(HomeActivity homeActivity) {
        mHomeActivity = homeActivity;
    }

    @Override
    public void onUsernameUpdated(String newUsername) {
        // Emitted on the UI thread, whatever thread the dialog calls back on.
        mHomeActivity.runOnUiThread(() -> HomeActivity.emitRCTDeviceEvent(LanravoConstants.UPDATE_USER_SUMMARY));
    }
}
