package com.lanravo.util;

import android.content.Context;
import android.text.TextUtils;

import com.lanravo.LanravoControlCenter;
import com.lanravo.R;
import com.lanravo.storage.LanravoPreferences;

import java.util.ArrayList;

import javax.inject.Inject;

/**
 * The start-up integration check: the host app must declare the settings the SDK runs on, and a
 * server URL must be known. It runs before settings are fetched, and a failure stops start-up.
 */
public class IntegrationVerification {
    private static final String SERVER_URL = "lanravo_server_url";

    @Inject
    Context mContext;

    @Inject
    IntegrationVerification() {
    }

    /**
     * @return true when the integration is complete; otherwise the listener gets INTEGRATION_ERROR
     * with the missing names, and false is returned
     */
    public boolean verify(LanravoControlCenter.InitializationListener listener) {
        ArrayList<String> missing = AppUtils.checkVariables(mContext);
        // Only a missing URL is reported; an empty string passes this check.
        if (LanravoPreferences.instance(mContext).getServerUrl() == null) {
            missing.add(SERVER_URL);
        }
        if (missing.isEmpty()) {
            return true;
        }
        // The message is the failure heading, then one missing name per line.
        String message = mContext.getString(R.string.skz_integration_menu_failure_dialog) + "\n" + TextUtils.join("\n", missing);
        listener.onError(message, LanravoConstants.AppDisabledMode.INTEGRATION_ERROR);
        return false;
    }
}
