package com.lanravo.mopub.common.privacy;

import com.lanravo.mopub.mobileads.MoPubErrorCode;

/**
 * Stand-in for the ad network SDK's consent dialog listener (an outside ad service).
 */
public interface ConsentDialogListener {
    void onConsentDialogLoaded();

    void onConsentDialogLoadFailed(MoPubErrorCode errorCode);
}
