package com.lanravo.mopub.common;

import com.lanravo.mopub.common.logging.MoPubLog;

/**
 * Stand-in for the ad network SDK's start-up settings (an outside ad service): the ad unit the
 * SDK starts with and its log level.
 */
public class SdkConfiguration {

    final String adUnitId;
    final MoPubLog.LogLevel logLevel;

    private SdkConfiguration(String adUnitId, MoPubLog.LogLevel logLevel) {
        this.adUnitId = adUnitId;
        this.logLevel = logLevel;
    }

    public static class Builder {
        private final String mAdUnitId;
        private MoPubLog.LogLevel mLogLevel;

        public Builder(String adUnitId) {
            mAdUnitId = adUnitId;
        }

        public Builder withLogLevel(MoPubLog.LogLevel logLevel) {
            mLogLevel = logLevel;
            return this;
        }

        public SdkConfiguration build() {
            return new SdkConfiguration(mAdUnitId, mLogLevel);
        }
    }
}
