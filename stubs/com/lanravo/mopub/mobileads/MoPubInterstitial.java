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

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mAdUnitId;
    private InterstitialAdListener mListener;
    private boolean mReady;
    private boolean mDestroyed;

    public MoPubInterstitial(FragmentActivity activity, String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setKeywords(String keywords) {
        // Keywords only target the ad request, and there is no request to send.
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    public void load() {
        if (mDestroyed) return;
        mHandler.post(() -> {
            if (mAdUnitId == null || mAdUnitId.isEmpty()) {
                if (mListener != null) mListener.onInterstitialFailed(this, MoPubErrorCode.MISSING_AD_UNIT_ID);
                return;
            }
            mReady = true;
            if (mListener != null) mListener.onInterstitialLoaded(this);
        });
    }

    public boolean isReady() {
        return mReady && !mDestroyed;
    }

    public void show() {
        if (!isReady()) return;
        // An ad is shown once; a new load is needed for the next one.
        mReady = false;
        mHandler.post(() -> {
            if (mListener != null) mListener.onInterstitialShown(this);
            mHandler.post(() -> {
                if (mListener != null) mListener.onInterstitialDismissed(this);
            });
        });
    }

    public void destroy() {
        mDestroyed = true;
        mReady = false;
        mListener = null;
        mHandler.removeCallbacksAndMessages(null);
    }
}
