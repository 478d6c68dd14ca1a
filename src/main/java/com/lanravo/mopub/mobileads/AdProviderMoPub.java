/*
 * Picks and loads a full-screen MoPub interstitial for the current screen and device. displayAd
 * asks the API for ad units, and the callback from getUnitsCallback picks the unit whose location
 * equals the ad type and whose type equals the device string, such as "AndroidPhone_portrait".
 * initializeProviderSDK then, on the UI thread, destroys any earlier interstitial, stores a new
 * one in the shared mInterstitial, applies stored keywords and loads it. displayAdForUnit skips
 * the units request when the key is already known, and initializeMoPubIfNeeded starts the SDK once
 * from a unit saved in preferences.
 */
package com.lanravo.mopub.mobileads;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.lanravo.R;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.api.LanravoCallback;
import com.lanravo.model.MoPubAdUnits;
import com.lanravo.mopub.common.MoPub;
import com.lanravo.mopub.common.SdkConfiguration;
import com.lanravo.mopub.common.logging.MoPubLog;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.ContraUtils;

import retrofit.Callback;
import retrofit.LanravoError;

public class AdProviderMoPub {
    public static Boolean readyToDisplayAds = false;

    /**
     * Only one interstitial exists at a time; every new load and every onDestroy call releases the
     * one held here.
     */
    public static MoPubInterstitial mInterstitial;

    //Types. Add to this static variable if more screens or more added.
    public static String MATCH_STREAM_BANNER = "match_stream_banner";
    public static String INTERSTITIAL = "interstitial";
    public static String LOW_BALANCE_INTERSTITIAL = "low_balance_interstitial";
    public static String ENTICEMENT = "enticement";

    /**
     * Holds the type from the latest displayAd call, for getUnitKey(units, activity). Each units
     * callback looks up the type of its own displayAd call.
     */
    private static String adType;

    /**
     * When false, the three display methods return before any request or load, but
     * initializeMoPubIfNeeded does not check it.
     */
    private static boolean MOPUB_ENABLED = true;

    public static void displayAd(FragmentActivity activity, String typeOfAd, MoPubInterstitial.InterstitialAdListener listener) {
        if (!MOPUB_ENABLED) return;

        adType = typeOfAd;

        // The units arrive later in the callback, which does the unit selection and loading; the
        // typeOfAd captured there, not adType, chooses the location.
        LanravoApplicationDelegate.getApiClient().api().getMoPubUnits(getUnitsCallback(activity, typeOfAd, listener));
    }

    public static void displayAd(FragmentActivity activity, String location, String typeOfAd, MoPubInterstitial.InterstitialAdListener listener) {
        if (!MOPUB_ENABLED) return;

        adType = typeOfAd;

        // The location only selects the match-specific endpoint; the returned units are still
        // filtered by typeOfAd.
        LanravoApplicationDelegate.getApiClient().api().getMoPubUnitsMatch(location, getUnitsCallback(activity, typeOfAd, listener));
    }

    public static void initializeMoPubIfNeeded(Context context) {
        if (MoPub.isSdkInitialized()) {
            return;
        }

        final String adUnitId = getAdUnitForInitialization();
        // With no stored unit, initialization is skipped, and a later call tries again because the
        // SDK still reports itself as uninitialized.
        if (adUnitId == null) {
            return;
        }
        // Initialization is posted to the main looper whatever thread the caller is on, so it
        // happens after this method returns.
        new Handler(Looper.getMainLooper()).post(() -> {
            final SdkConfiguration.Builder configurationBuilder = new SdkConfiguration.Builder(adUnitId);
            configurationBuilder.withLogLevel(MoPubLog.LogLevel.INFO);
            final SdkConfiguration sdkConfiguration = configurationBuilder.build();
            MoPub.initializeSdk(context, sdkConfiguration, null);
        });
    }
    private static String getAdUnitForInitialization() {
        final MoPubAdUnits[] moPubAdUnits = LanravoPreferences.instance().getMopubAdUnits();
        if (moPubAdUnits.length == 0) {
            return null;
        }
        String adUnit = null;
        // Each match overwrites the last, so the first unit of the last entry with a non-empty
        // list wins: entries A:[a1], B:[], C:[c1] give c1.
        for (MoPubAdUnits mopubAdUnit: moPubAdUnits) {
            if (mopubAdUnit.getAdUnits().size() > 0 && mopubAdUnit.getAdUnits().get(0) != null) {
                adUnit = mopubAdUnit.getAdUnits().get(0).getUnit();
            }
        }
        return adUnit;
    }

    public static void displayAdForUnit(FragmentActivity activity, String unitKey, MoPubInterstitial.InterstitialAdListener listener) {
        if (!MOPUB_ENABLED) return;
        initializeProviderSDK(activity, unitKey, listener);
    }

    private static void initializeProviderSDK(final FragmentActivity activity, final String unitKey, final MoPubInterstitial.InterstitialAdListener delegate) {
        try {
            // The old interstitial is destroyed, then the new one is built and loaded in this
            // order on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The previous interstitial is destroyed before the shared reference is
                    // replaced.
                    AdProviderMoPub.onDestroy();
                    mInterstitial = new MoPubInterstitial(activity, unitKey);

                    String keywords = LanravoPreferences.instance(activity).getMopubAdUnitsKeywords();
                    mInterstitial.setKeywords(keywords);

                    mInterstitial.setInterstitialAdListener(delegate);
                    mInterstitial.load();
                }
            });
        } catch (Exception e) {
            ContraUtils.log("AdProviderMoPub", "e", e, activity.getResources().getString(R.string.skz_mopub_initialization));
        }
    }

    @NonNull
    private static Callback<MoPubAdUnits[]> getUnitsCallback(final FragmentActivity activity, final String typeOfAd, final MoPubInterstitial.InterstitialAdListener delegate) {
        return new LanravoCallback<MoPubAdUnits[]>(activity) {
            @Override
            public void success(MoPubAdUnits[] mopubAdUnits) {
                // When no location and type pair matches, the key is an empty string and is still
                // passed on to load.
                final String unitKey = AdProviderMoPub.getUnitKey(typeOfAd, mopubAdUnits, activity);

                AdProviderMoPub.initializeProviderSDK(activity, unitKey, delegate);
            }

            @Override
            public void failure(LanravoError e) {
                // On failure nothing is loaded and the listener is never called; only a log entry
                // is written.
                ContraUtils.log(getClass().getSimpleName(), "e", e, activity.getResources().getString(R.string.skz_mopub_units_request));
            }
        };
    }

    private static String getUnitType(FragmentActivity activity) {
        // A large-screen device held sideways gives "AndroidTablet_landscape"; the string has to
        // equal an ad unit's type exactly to match.
        return "Android" +
                (isTablet(activity) ? "Tablet_" : "Phone_") +
                (isPortrait(activity) ? "portrait" : "landscape");
    }

    private static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    private static boolean isTablet(Context context) {
        // Large and extra-large screens both count as tablets.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    //Be sure to call this whenever an activity the uses MoPub gets destroyed
    public static void onDestroy() {
        // Nulling the field makes repeat calls do nothing.
        if (mInterstitial != null) {
            mInterstitial.destroy();
            mInterstitial = null;
        }
    }

    public static String getUnitKey(String adType, MoPubAdUnits[] units, FragmentActivity activity){
        String unitType = AdProviderMoPub.getUnitType(activity);
        // Several entries may share a location; if the first has no unit for this device, later
        // ones are still searched.
        for(MoPubAdUnits unit : units){
            if(unit.getLocation().equals(adType)){
                for(int i = 0; i < unit.getAdUnits().size(); i++){
                    if(unit.getAdUnits().get(i).getType().equals(unitType)){
                        return unit.getAdUnits().get(i).getUnit();
                    }
                }
            }
        }
        return "";
    }

    public static String getUnitKey(MoPubAdUnits[] units, FragmentActivity activity){
        // This reads the type from the latest displayAd, so with overlapping requests it can be
        // another call's type.
        return getUnitKey(adType, units, activity);
    }
}
