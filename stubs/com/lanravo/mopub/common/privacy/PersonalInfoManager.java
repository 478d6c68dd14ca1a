package com.lanravo.mopub.common.privacy;

/**
 * Stand-in for the ad network SDK's consent manager (an outside ad service). The consent dialog
 * comes from the ad service, so there is none to load or show here; no consent is ever given, the
 * status stays UNKNOWN and change listeners are never called.
 */
public class PersonalInfoManager {

    public boolean shouldShowConsentDialog() {
        return false;
    }

    public void loadConsentDialog(ConsentDialogListener listener) {}

    public void showConsentDialog() {}

    public void subscribeConsentStatusChangeListener(ConsentStatusChangeListener listener) {}

    public void unsubscribeConsentStatusChangeListener(ConsentStatusChangeListener listener) {}

    /** Without a dialog, the forced rule changes nothing: consent is already required. */
    public void forceGdprApplies() {}

    public ConsentStatus getPersonalInfoConsentStatus() {
        return ConsentStatus.UNKNOWN;
    }
}
