package com.lanravo.mopub.common;

/**
 * Stand-in for the ad network SDK's start-up listener (an outside ad service). The project starts
 * the SDK without a listener.
 */
public interface SdkInitializationListener {
}
