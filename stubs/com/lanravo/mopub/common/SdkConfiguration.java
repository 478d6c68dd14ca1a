package com.lanravo.mopub.common;

import com.lanravo.mopub.common.logging.MoPubLog;

/**
 * Stand-in for the ad network SDK's start-up settings (an outside ad service). The stand-in SDK
 * starts the same whatever the ad unit and log level, so they are not kept.
 */
public class SdkConfiguration {

    private SdkConfiguration() {}

    public static class Builder {
        public Builder(String adUnitId) {}

        public Builder withLogLevel(MoPubLog.LogLevel logLevel) {
            return this;
        }

        public SdkConfiguration build() {
            return new SdkConfiguration();
        }
    }
}
