package com.lanravo.mopub.mobileads;

import com.facebook.react.bridge.Callback;
import com.lanravo.activity.home.HomeActivity;

/**
 * Stand-in for the ad code's preload listener (not in the sources): it keeps the interstitial
 * that loaded so the React side can show it later, and reports back once the ad is gone.
 */
public class MopubPreloadInterstitialDelegate implements MoPubInterstitial.InterstitialAdListener {

    private final HomeActivity mActivity;
    private MoPubInterstitial mInterstitial;
    private Callback mOnDone;

    public MopubPreloadInterstitialDelegate(HomeActivity activity) {
        mActivity = activity;
    }

    /**
     * Shows the kept interstitial if it is ready; onDone gets true when it is dismissed, or false
     * at once when there is nothing to show.
     */
    public void displayInterstitialIfLoaded(Callback onDone) {
        if (mInterstitial == null || !mInterstitial.isReady() || mActivity.isFinishing()) {
            onDone.invoke(false);
            return;
        }
        mOnDone = onDone;
        mInterstitial.show();
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        mInterstitial = interstitial;
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        mInterstitial = null;
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        mInterstitial = null;
        // A shown interstitial cannot be shown again, so the shared one is released.
        AdProviderMoPub.onDestroy();
        if (mOnDone != null) {
            Callback onDone = mOnDone;
            mOnDone = null;
            onDone.invoke(true);
        }
    }
}
