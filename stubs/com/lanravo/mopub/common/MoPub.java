package com.lanravo.mopub.common;

import android.content.Context;

import com.lanravo.mopub.common.privacy.ConsentStatus;
import com.lanravo.mopub.common.privacy.PersonalInfoManager;

/**
 * Stand-in for the ad network SDK's entry point (an outside ad service): initialising only marks
 * the SDK ready, and personal information may be collected only with explicit consent.
 */
public class MoPub {

    private static final PersonalInfoManager sPersonalInfoManager = new PersonalInfoManager();
    private static volatile boolean sInitialized;

    public static boolean isSdkInitialized() {
        return sInitialized;
    }

    public static void initializeSdk(Context context, SdkConfiguration configuration, SdkInitializationListener listener) {
        sInitialized = true;
    }

    public static PersonalInfoManager getPersonalInformationManager() {
        return sPersonalInfoManager;
    }

    public static boolean canCollectPersonalInformation() {
        return sPersonalInfoManager.getPersonalInfoConsentStatus() == ConsentStatus.EXPLICIT_YES;
    }
}
