/*
 * Hosts the app's React Native runtime. It builds one ReactInstanceManager on first request, using
 * a JS bundle path and a set of native packages, and keeps one ReactRootView that is moved from
 * activity to activity. setupReactRootView detaches the kept view and rebuilds it after an SSO
 * login or during unfinished FTUE tutorials. It then points a shared MutableContextWrapper at the
 * current activity and fades the view into that activity's react_container. The view stays
 * invisible, and a loading dialog stays up, until LanravoControlCenter reports its launch
 * requirements. The nested PackageLoader builds the package list and keeps static weak handles to
 * the PayPal, billing and extra-dimensions packages so that activity results and context changes
 * can reach them.
 */
package com.lanravo.react;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import br.com.vizir.rn.paypal.PayPalPackage;

import com.BV.LinearGradient.LinearGradientPackage;
import com.airbnb.android.react.lottie.LottiePackage;
import com.bitgo.randombytes.RandomBytesPackage;
import com.bolan9999.SpringScrollViewPackage;
import com.cardio.RNCardIOPackage;
import com.dylanvann.fastimage.FastImageViewPackage;
import com.entria.views.RNViewOverflowPackage;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactInstanceManagerBuilder;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactRootView;
import com.facebook.react.common.LifecycleState;
import com.google.gson.Gson;
import com.horcrux.svg.SvgPackage;
import com.idehub.Billing.InAppBillingBridgePackage;
import com.imagepicker.ImagePickerPackage;
import com.pw.droplet.braintree.BraintreePackage;
import com.reactlibrary.RNReactNativeHapticFeedbackPackage;
import com.reactnativecommunity.webview.RNCWebViewPackage;
import com.lanravo.R;
import com.lanravo.LanravoControlCenter;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.react.packages.ExtraDimensionsPackage;
import com.lanravo.react.packages.LanravoMainReactPackage;
import com.lanravo.react.packages.LanravoReactPackage;
import com.lanravo.react.packages.directedScroll.DirectedScrollViewPackage;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.util.LanravoConstants;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

/**
 * Scoped to LanravoReactNativeScope, so a scoped component injects one shared bridge, and with it
 * one instance manager and one kept root view.
 */
@LanravoReactNativeController.LanravoReactNativeScope
public class LanravoReactBridge implements LanravoControlCenter.RequiredSetupListener {
    private static final String TAG = "LANRAVO_REACT_BRIDGE";
    private static final String MAIN_JS_MODULE_NAME = "index";
    private static final String LANRAVO_SDK = "LanravoSDK";
    private static final String SHOULD_WELCOME_SSO_USER = "shouldWelcomeSSOUser";
    private static final String SHOULD_LAUNCH_FTUE = "shouldLaunchFTUE";
    private static final String SUSPENDED_HOME_SCREEN_STATE = "suspendedHomeScreenState";
    private static final String DID_SUBMIT_SCORE = "didSubmitScore";
    private static final String APPIUM = "appium";
    private static final String LANRAVO_SHELLGAME = "lanravo.android.shellgame";
    private static final String FTUE_TOURNAMENT = "ftueTournament";
    /**
     * Milliseconds before the loading dialog's dismissal check runs in
     * handleDisplayLoadingIndicator.
     */
    private static final int LOADING_DISMISS_DELAY = 2000;

    /**
     * Passed to PayPalPackage as its request code when PackageLoader creates it.
     */
    public static final int PAY_PAL_REQUEST_ID = 9;

    @Inject PackageLoader mPackageLoader;
    @Inject PreferencesManager.DefaultManager mDefaultPreferences;
    @Inject Application mApplication;
    @Inject PreferencesManager.LanravoManager mLanravoPreferences;
    @Inject PreferencesManager.UserManager mUserPreferences;
    @Inject LanravoControlCenter mControlCenter;
    /**
     * A Provider, so each get() asks the "Current" binding again, and each method reads the
     * activity at its own call time instead of holding an earlier one.
     */
    @Inject @Named("Current") Provider<Activity> mActivity;
    @Inject Gson mGson;

    /**
     * Created once and reused by every root view built later; its base context is swapped to the
     * current activity on each setup, so a kept root view follows the activity it is shown in.
     */
    private MutableContextWrapper mContextWrapper;
    /**
     * Package-private so ControllerModule can read the current ReactContext from it; null until
     * the first getReactInstanceManager call.
     */
    ReactInstanceManager mReactInstanceManager;
    /**
     * Kept across setups so the running React application survives activity changes; set to null
     * only on an SSO login or during FTUE.
     */
    ReactRootView mReactRootView;

    @Inject
    LanravoReactBridge() {}

    // React native related methods.
    ReactInstanceManager getReactInstanceManager(String jsBundleFile, ReactInstanceManager.ReactInstanceEventListener eventListener) {
        if (mReactInstanceManager == null) {
            handleLocalPackagerOverride();
            buildReactInstanceManager(jsBundleFile);
            setupReactInstanceEventListener(eventListener);
        }

        return mReactInstanceManager;
    }

    private void handleLocalPackagerOverride() {
        String localPackagerIp = mLanravoPreferences.getLocalPackagerIp();
        // Writes the packager IP as the debug HTTP host when the local packager is enabled, and
        // clears it with null otherwise, so an earlier override does not linger.
        mDefaultPreferences.setDebugHttpHost(mLanravoPreferences.useLocalPackager() ? localPackagerIp : null);
    }

    private void buildReactInstanceManager(String jsBundleFile) {
        ReactInstanceManagerBuilder instanceBuilder = ReactInstanceManager.builder();
        handleBuilderConfig(instanceBuilder, jsBundleFile);
        mReactInstanceManager = instanceBuilder.build();
    }

    private void handleBuilderConfig(ReactInstanceManagerBuilder builder, String jsBundleFile) {
        builder.setApplication(mApplication)
                .setJSMainModulePath(MAIN_JS_MODULE_NAME)
                .setUseDeveloperSupport(useDeveloperSupport())
                .setInitialLifecycleState(LifecycleState.BEFORE_RESUME);

        // getPackages makes new package objects on each call, so this loop runs once per manager
        // build.
        for (ReactPackage reactPackage : mPackageLoader.getPackages()) {
            builder.addPackage(reactPackage);
        }

        // Because useDeveloperSupport returns false, isUsingLocalPackager is false here and the
        // bundle file is always set; only with both developer support and the local-packager
        // preference on would it be left unset.
        if (!isUsingLocalPackager()) {
            builder.setJSBundleFile(jsBundleFile);
        }
    }

    private boolean isUsingLocalPackager() {
        return useDeveloperSupport() && mLanravoPreferences.useLocalPackager();
    }

    private void setupReactInstanceEventListener(ReactInstanceManager.ReactInstanceEventListener eventListener) {
        if (mReactInstanceManager == null) return;

        // Registers the caller's listener, then the current activity. If the activity is not a
        // ReactInstanceEventListener, the cast throws ClassCastException, which is printed and
        // swallowed, leaving only the first listener registered.
        try {
            mReactInstanceManager.addReactInstanceEventListener(eventListener);
            mReactInstanceManager.addReactInstanceEventListener((ReactInstanceManager.ReactInstanceEventListener) mActivity.get());
        } catch (ClassCastException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters: the old view must leave its previous parent before
     * attachReactRootViewWithAnimation adds it again, since a View that has a parent cannot be
     * added to another ViewGroup.
     */
    void setupReactRootView(Bundle bundle) {
        resetReactRootView(bundle);
        handleReactRootViewInit(bundle);
        attachReactRootViewWithAnimation();
    }

    private void resetReactRootView(Bundle bundle) {
        if (mReactRootView != null) {
            // Detaches the view from the previous activity's container; without this, the later
            // addView throws IllegalStateException.
            if (mReactRootView.getParent() != null) {
                ((ViewGroup) mReactRootView.getParent()).removeView(mReactRootView);
            }

            // An SSO login or an unfinished FTUE unmounts the React app and drops the view, so
            // handleReactRootViewInit builds a new one with fresh launch options such as
            // shouldWelcomeSSOUser and shouldLaunchFTUE. Otherwise the same mounted view is reused
            // as it is.
            if (isSSOLaunch(bundle) || isInFTUESequence()) {
                mReactRootView.unmountReactApplication();
                mReactRootView = null;
            }
        }
    }

    private boolean isSSOLaunch(Bundle bundle) {
        // A null bundle counts as no SSO launch.
        return bundle != null && bundle.getBoolean("USER_DID_LOGIN", false);
    }

    private void handleReactRootViewInit(Bundle bundle) {
        // Runs before the null check so that a reused root view also gets the current activity as
        // its base context.
        swapContextWrapperForNewActivity();

        // Only a new root view shows the loading dialog and starts the React application; a reused
        // view keeps its state and visibility. Example: two setups with no SSO flag, after both
        // tutorials are seen, build the view once.
        if (mReactRootView == null) {
            handleDisplayLoadingIndicator();
            Bundle launchOptions = getLaunchOptions(bundle);
            mReactRootView = new ReactRootView(mContextWrapper);
            // Runs the JS component registered as LanravoSDK, with launch options that are null
            // when the incoming bundle was null.
            mReactRootView.startReactApplication(mReactInstanceManager, LANRAVO_SDK, launchOptions);
            toggleReactRootViewPendingRequirements();
        }
    }

    private boolean isInFTUESequence() {
        // True while either FTUE tutorial is unseen; while it holds, the root view is rebuilt on
        // every setup.
        return !mLanravoPreferences.hasSeenFTUEPlayTabTutorial() || !mLanravoPreferences.hasSeenFTUEMatchStreamTutorial();
    }

    private void swapContextWrapperForNewActivity() {
        Activity currentActivity = mActivity.get();

        if (mContextWrapper == null) {
            mContextWrapper = new MutableContextWrapper(currentActivity);
        } else {
            mContextWrapper.setBaseContext(currentActivity);
        }
    }

    private Bundle getLaunchOptions(Bundle bundle) {
        if (bundle == null) {
            // A null bundle gives null launch options, so the JS app starts without initialUser or
            // any of the flags.
            return null;
        }

        // Both flags compare the same "plow_type" value against "123", stringified first, so an
        // int 123 or a string "123" both match.
        boolean didSubmitScore = (String.valueOf(LanravoConstants.SUBMIT_SCORE).equals(String.valueOf(bundle.get("plow_type")))) ? true : false;
        boolean suspendedHomeScreen = (String.valueOf(LanravoConstants.SUBMIT_SCORE).equals(String.valueOf(bundle.get("plow_type")))) ? true : false;
        boolean launchSso = bundle.getBoolean("LAUNCH_SSO", false);
        boolean beginFtueMatch = bundle.getBoolean("BEGIN_FTUE_MATCH", false);

        Bundle launchOptions = new Bundle();
        // The stored user is sent as a Gson JSON string under initialUser.
        launchOptions.putString("initialUser", mGson.toJson(mUserPreferences.getUser()));
        launchOptions.putBoolean("shouldAllowExit", mLanravoPreferences.isExitAllowed());
        launchOptions.putBoolean(SUSPENDED_HOME_SCREEN_STATE, suspendedHomeScreen);
        launchOptions.putBoolean(DID_SUBMIT_SCORE, didSubmitScore);
        launchOptions.putBoolean(SHOULD_WELCOME_SSO_USER, launchSso);
        launchOptions.putBoolean(SHOULD_LAUNCH_FTUE, beginFtueMatch);
        // ftueTournament is added only for an FTUE match, and a missing FTUE_TOURNAMENT string
        // becomes "". Example: BEGIN_FTUE_MATCH true with no tournament gives shouldLaunchFTUE
        // true and ftueTournament "".
        if (beginFtueMatch) {
            launchOptions.putString(FTUE_TOURNAMENT, bundle.getString("FTUE_TOURNAMENT", ""));
        }

        return launchOptions;
    }

    private void toggleReactRootViewPendingRequirements() {
        // Without the launch requirements, the view is hidden and this bridge registers to be told
        // when they complete; onRequirementsComplete then shows it.
        if (!mControlCenter.hasLaunchRequirements()) {
            mControlCenter.addRequirementsListener(this);
            mReactRootView.setVisibility(View.INVISIBLE);
        } else {
            mReactRootView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequirementsComplete() {
        mReactRootView.setVisibility(View.VISIBLE);
    }

    private void attachReactRootViewWithAnimation() {
        Activity currentActivity = mActivity.get();

        // With no current activity, the view is not attached and stays detached until the next
        // setupReactRootView.
        if (currentActivity == null) return;

        // Starts fully transparent and fades to opaque over 1000 ms once added. The activity must
        // have a ViewGroup with the id react_container.
        mReactRootView.setAlpha(0.0f);
        ((ViewGroup) currentActivity.findViewById(R.id.react_container)).addView(mReactRootView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        ObjectAnimator animator = ObjectAnimator.ofFloat(mReactRootView, "alpha", 1.0f);
        animator.setDuration(1000);
        animator.start();
    }

    private void handleDisplayLoadingIndicator() {
        Activity currentActivity = mActivity.get();

        // Only an AppCompatActivity supplies the support FragmentManager the dialog needs; other
        // activities get no loading indicator.
        if (currentActivity == null || !(currentActivity instanceof AppCompatActivity)) return;

        AppCompatActivity appCompatActivity = (AppCompatActivity) currentActivity;
        ProgressModalDialog.show(appCompatActivity.getSupportFragmentManager());
        // Bound to the calling thread's Looper, so this must run on a thread that has one, such as
        // the main thread.
        Handler timeoutHandler = new Handler(Looper.myLooper());
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After 2000 ms the dialog is dismissed if requirements are met. Otherwise it is
                // dismissed once they arrive.
                if (mControlCenter.hasLaunchRequirements()) {
                    ProgressModalDialog.dismiss(appCompatActivity.getSupportFragmentManager());
                } else {
                    mControlCenter.addRequirementsListener(() -> ProgressModalDialog.dismiss(appCompatActivity.getSupportFragmentManager()));
                }
            }
        }, LOADING_DISMISS_DELAY);
    }

    /**
     * Moves the kept PayPalPackage to the current activity; this and the two forwarding methods
     * below do nothing when PackageLoader holds no live package.
     */
    void updatePayPalContext() {
        mPackageLoader.updatePayPalContext();
    }

    void handlePayPalActivityResult(int requestCode, int resultCode, Intent data) {
        mPackageLoader.handlePayPalActivityResult(requestCode, resultCode, data);
    }

    void onBillingPackageActivityResult(int requestCode, int resultCode, Intent data) {
        mPackageLoader.onBillingPackageActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fixed to false here, which keeps isUsingLocalPackager false and the bundle file always set.
     */
    boolean useDeveloperSupport() {
        return false;
    }

    /**
     * Scoped like the bridge, so a component has one loader instance.
     */
    @LanravoReactNativeController.LanravoReactNativeScope
    static class PackageLoader {
        @Inject Context mContext;
        @Inject PreferencesManager.LanravoManager mLanravoPreferences;
        @Inject @Named("Current") Provider<Activity> mActivity;

        // weak references to be GC'd
        static WeakReference<PayPalPackage> sPayPalPackage;
        /**
         * Replaced by a new package on each getPackages call in virtual-currency-only mode;
         * otherwise it keeps its earlier value.
         */
        static WeakReference<InAppBillingBridgePackage> sBillingPackage;
        static WeakReference<ExtraDimensionsPackage> sExtraDimensionsPackage;

        @Inject
        PackageLoader() {}

        /**
         * Returns a new list on each call: fifteen fixed packages, then the billing package when
         * the app is virtual-currency only, then the PayPal and extra-dimensions packages.
         * Example: virtual-currency-only mode gives 18 packages, otherwise 17.
         */
        private List<ReactPackage> getPackages() {
            // Copied into an ArrayList because the list from Arrays.asList has a fixed size, and
            // the later add calls would throw UnsupportedOperationException on it.
            List<ReactPackage> packages = new ArrayList<>(Arrays.<ReactPackage>asList(
                    new LanravoMainReactPackage(),
                    new LanravoReactPackage(),
                    new DirectedScrollViewPackage(),
                    new LinearGradientPackage(),
                    new ImagePickerPackage(),
                    new RandomBytesPackage(),
                    new FastImageViewPackage(),
                    new RNViewOverflowPackage(),
                    new LottiePackage(),
                    new SpringScrollViewPackage(),
                    new RNReactNativeHapticFeedbackPackage(),
                    new SvgPackage(),
                    new RNCWebViewPackage(),
                    new RNCardIOPackage(),
                    new BraintreePackage())
            );

            if (mLanravoPreferences.isVirtualCurrencyOnly()) {
                sBillingPackage = new WeakReference<>(new InAppBillingBridgePackage());
                packages.add(sBillingPackage.get());
            }

            // Created with the activity current at that time, and again once it has been collected.
            // updatePayPalContext moves it to later activities.
            if (sPayPalPackage == null || sPayPalPackage.get() == null) {
                sPayPalPackage = new WeakReference<>(new PayPalPackage(mActivity.get(), PAY_PAL_REQUEST_ID));
            }

            // Same rule as for PayPal: built with the current activity only when missing or
            // collected, and reused otherwise.
            if (sExtraDimensionsPackage == null || sExtraDimensionsPackage.get() == null) {
                sExtraDimensionsPackage = new WeakReference<>(new ExtraDimensionsPackage(mActivity.get()));
            }

            packages.add(sPayPalPackage.get());
            packages.add(sExtraDimensionsPackage.get());

            return packages;
        }

        private void updatePayPalContext() {
            PayPalPackage pack = sPayPalPackage != null ? sPayPalPackage.get() : null;
            if (pack == null) return;

            // Hands the current activity to the existing PayPal package; calls made before
            // getPackages, or after the package is collected, do nothing.
            pack.updateContext(mActivity.get());
        }

        private void handlePayPalActivityResult(int requestCode, int resultCode, Intent data) {
            PayPalPackage pack = sPayPalPackage != null ? sPayPalPackage.get() : null;
            if (pack == null) return;

            // Passes every result through, whatever its request code.
            pack.handleActivityResult(requestCode, resultCode, data);
        }

        private void onBillingPackageActivityResult(int requestCode, int resultCode, Intent data) {
            InAppBillingBridgePackage pack = sBillingPackage != null ? sBillingPackage.get() : null;
            if (pack == null) return;

            // Reaches a package only if virtual-currency-only mode created one.
            pack.onActivityResult(requestCode, resultCode, data);
        }
    }
}
