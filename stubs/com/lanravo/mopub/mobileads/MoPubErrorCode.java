package com.lanravo.mopub.mobileads;

/**
 * Stand-in for the ad network's error codes (an outside ad service): the one failure this
 * project's stand-in interstitial can report.
 */
public enum MoPubErrorCode {
    MISSING_AD_UNIT_ID
}
