package com.lanravo.mopub.mobileads;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

/**
 * Stand-in for the ad network's interstitial, which is an outside ad service. No ad is fetched or
 * drawn: load() reports a loaded ad for any ad unit id (a failure without one) on the main looper,
 * and show() reports the ad shown and then dismissed, as if the player closed it at once.
 */
public class MoPubInterstitial {

    /** Most listeners care only about the load results, so the other callbacks default to nothing. */
    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        default void onInterstitialShown(MoPubInterstitial interstitial) {}

        default void onInterstitialClicked(MoPubInterstitial interstitial) {}

        default void onInterstitialDismissed(MoPubInterstitial interstitial) {}
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mAdUnitId;
    private InterstitialAdListener mListener;
    private boolean mReady;

    public MoPubInterstitial(FragmentActivity activity, String adUnitId) {
        mAdUnitId = adUnitId;
    }

    /** Keywords only target the ad request, and there is no request to send. */
    public void setKeywords(String keywords) {}

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    public void load() {
        mHandler.post(() -> {
            if (mAdUnitId == null || mAdUnitId.isEmpty()) {
                mListener.onInterstitialFailed(this, MoPubErrorCode.MISSING_AD_UNIT_ID);
            } else {
                mReady = true;
                mListener.onInterstitialLoaded(this);
            }
        });
    }

    public boolean isReady() {
        return mReady;
    }

    public void show() {
        if (!mReady) return;
        // An ad is shown once; a new load is needed for the next one.
        mReady = false;
        mHandler.post(() -> mListener.onInterstitialShown(this));
        mHandler.post(() -> mListener.onInterstitialDismissed(this));
    }

    /** Pending reports are dropped with the listener. */
    public void destroy() {
        mReady = false;
        mListener = null;
        mHandler.removeCallbacksAndMessages(null);
    }
}
