package com.lanravo.mopub.common.logging;

/**
 * Stand-in for the ad network SDK's logger (an outside ad service): only the level the SDK is
 * started with.
 */
public class MoPubLog {

    public enum LogLevel {
        INFO
    }
}
