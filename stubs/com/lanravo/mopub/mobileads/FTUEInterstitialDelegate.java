package com.lanravo.mopub.mobileads;

/**
 * Stand-in for the first-run interstitial listener of the ad code (not in the sources): the
 * loading screen overrides only the load results, so the other callbacks do nothing.
 */
public abstract class FTUEInterstitialDelegate implements MoPubInterstitial.InterstitialAdListener {

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
    }
}
