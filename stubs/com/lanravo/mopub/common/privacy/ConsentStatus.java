package com.lanravo.mopub.common.privacy;

/**
 * Stand-in for the ad network SDK's consent states (an outside ad service).
 */
public enum ConsentStatus {
    UNKNOWN,
    EXPLICIT_YES
}
