package com.lanravo.mopub.common.privacy;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the ad network SDK's consent manager (an outside ad service). The consent dialog
 * comes from the ad service, so there is none to show here; no consent is ever given, the status
 * stays UNKNOWN and change listeners are never called.
 */
public class PersonalInfoManager {

    public boolean shouldShowConsentDialog() {
        return false;
    }

    public void loadConsentDialog(ConsentDialogListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onConsentDialogLoaded);
    }

    /** Returns whether a dialog was shown; there is none. */
    public boolean showConsentDialog() {
        return false;
    }

    public void subscribeConsentStatusChangeListener(ConsentStatusChangeListener listener) {
        // The status never changes, so there is nothing to tell the listener.
    }

    public void unsubscribeConsentStatusChangeListener(ConsentStatusChangeListener listener) {
    }

    public void forceGdprApplies() {
        // Without a dialog, the forced rule changes nothing: consent is already required.
    }

    public ConsentStatus getPersonalInfoConsentStatus() {
        return ConsentStatus.UNKNOWN;
    }
}
