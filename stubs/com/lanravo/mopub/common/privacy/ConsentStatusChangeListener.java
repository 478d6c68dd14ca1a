package com.lanravo.mopub.common.privacy;

/**
 * Stand-in for the ad network SDK's consent change listener (an outside ad service).
 */
public interface ConsentStatusChangeListener {
    void onConsentStateChange(ConsentStatus oldStatus, ConsentStatus newStatus, boolean canCollectPersonalInformation);
}
