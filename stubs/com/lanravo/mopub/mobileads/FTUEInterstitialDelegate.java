package com.lanravo.mopub.mobileads;

/**
 * Stand-in for the first-run interstitial listener of the ad code (not in the sources): the
 * loading screen overrides only the load results.
 */
public abstract class FTUEInterstitialDelegate implements MoPubInterstitial.InterstitialAdListener {
}
