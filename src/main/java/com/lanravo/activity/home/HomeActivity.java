/*
 * Hosts the app's main screen: a React Native root view, with native fragments pushed into a
 * content container, plus native hooks that JS calls to navigate, share, show ads and dialogs,
 * fetch contacts and request screen-recording permission. In onCreate a Dagger subcomponent
 * injects the Controller, which sets up React, routes push messages and handles PayPal and billing
 * results, and most lifecycle callbacks forward to it. When the Unity preference is on and the
 * Unity activity is gone, onCreate, onStart, onStop, onPause and the rest of onDestroy stop early,
 * and onResume leaves to restart Unity. Static fields hold the current activity and the
 * ReactInstanceManager, so the static emitRCTDeviceEvent overloads reach JS from any code. The
 * promo-code dialog, if requested after onSaveInstanceState, is deferred to the next onResume.
 */
package com.lanravo.activity.home;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cardio.RNCardIOModule;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.modules.core.PermissionListener;
import com.facebook.react.uimanager.PixelUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.imagepicker.permissions.OnImagePickerPermissionsCallback;
import com.lanravo.R;
import com.lanravo.LanravoActionManager;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.LanravoInternalActivity;
import com.lanravo.api.SingletonBus;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.context.LanravoContext;
import com.lanravo.fragment.ContactUsFragment;
import com.lanravo.fragment.FriendsFragment;
import com.lanravo.fragment.GeneralTrophiesFragment;
import com.lanravo.fragment.HelpFragment;
import com.lanravo.fragment.PickAvatarFragment;
import com.lanravo.fragment.ReactHomeFragment;
import com.lanravo.fragment.ReplayBetaFragment;
import com.lanravo.fragment.ShoutoutsFragment;
import com.lanravo.fragment.SignInFragment;
import com.lanravo.fragment.TrophyHomeFragment;
import com.lanravo.fragment.UserTransactionsFragment;
import com.lanravo.fragment.VerifyEmailDialog;
import com.lanravo.fragment.WatchReplayFragment;
import com.lanravo.fragment.dialog.ForgotLoginDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.InAppNotification;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.fragment.dialog.PromoClaimedDialog;
import com.lanravo.fragment.dialog.SwitchAccounts;
import com.lanravo.fragment.dialog.UpdatePasswordDialog;
import com.lanravo.fragment.dialog.UpdateUsernameDialog;
import com.lanravo.model.Contact;
import com.lanravo.model.Match;
import com.lanravo.model.MoPubAdUnits;
import com.lanravo.model.Player;
import com.lanravo.model.PromoCode;
import com.lanravo.model.ReplaySettings;
import com.lanravo.model.SettingCell;
import com.lanravo.model.User;
import com.lanravo.model.UserProfile;
import com.lanravo.model.events.MatchSummaryEvent;
import com.lanravo.mopub.mobileads.AdProviderMoPub;
import com.lanravo.mopub.mobileads.MoPubErrorCode;
import com.lanravo.mopub.mobileads.MoPubInterstitial;
import com.lanravo.push.PushMessage;
import com.lanravo.push.PushRegistrationService;
import com.lanravo.push.PushRoutingService;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.AppUtils;
import com.lanravo.util.ApplicationBadgeManager;
import com.lanravo.util.BackStackMonitor;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.CrashlyticsUtils;
import com.lanravo.util.GameUtils;
import com.lanravo.util.LanravoConstants;
import com.lanravo.util.LanravoStyleManager;
import com.lanravo.util.UnityUtils;
import com.lanravo.util.UserUtils;
import com.lanravo.util.deeplink.DeepLinkUtil;
import com.lanravo.util.music.LanravoAudioController;
import com.squareup.otto.Subscribe;

import dagger.Binds;
import dagger.BindsInstance;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Scope;

import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;

/**
 * Host activity for the Lanravo UI.
 * Most of its logic is delegated to its {@link Controller}.
 */
public class HomeActivity extends LanravoInternalActivity implements ForgotLoginDialog.ResetPasswordListener,
        InAppNotification.NotificationCallback, DefaultHardwareBackBtnHandler,
        SharedPreferences.OnSharedPreferenceChangeListener, OnImagePickerPermissionsCallback,
        ReactInstanceManager.ReactInstanceEventListener,
        LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, HomeActivity> {
    /**
     * Bundle key under which the HelpCenterMenu destination copies its navigator string.
     */
    private static final String NAVIGATOR = "navigator";
    /**
     * Event name emitted to JS with the caller's extraParams when gotoDestination receives
     * "FTinvite".
     */
    private static final String PRESENT_DEEPLINK_FRIEND_TOURNAMENT = "PresentDeeplinkFriendTournament";
    /**
     * Argument key for GeneralTrophiesFragment; the user id is always stored as a string under it,
     * whether JS sent a string or a number.
     */
    private static final String USER_ID = ".userID";
    /**
     * Request code for the screen-capture prompt. onActivityResult matches it before its final
     * fallback, so it must stay distinct from the other codes tested there.
     */
    private static final int SCREEN_RECORDING_PERMISSION_CODE = 17;

    public static boolean mIsLandscape;
    public static boolean mIsGalaxyS8;

    /**
     * Delegate {@link Controller} responsible for logic native to HomeActivity.
     */
    @Inject Controller mController;
    /**
     * {@link CrashlyticsUtils} responsible for updating crashlytics metadata.
     */
    @Inject CrashlyticsUtils mCrashlyticsUtils;
    /*
     * Instances of the Lanravo Api
     */
    @Inject LanravoApi mLanravoApi;
    @Inject UserApi mUserApi;
    @Inject LanravoReactNativeController mReactController;
    @Inject DeepLinkUtil mDeepLinkUtil;
    /**
     * Receives onResumeSession from onResume and onPauseSession from onPause, and only when the
     * Unity check lets those callbacks go on.
     */
    @Inject CognitoLifecycleOwner mCognitoLifecycleOwner;
    /**
     * Used here only by the "Logout" destination of gotoDestination.
     */
    @Inject LanravoActionManager mLanravoActionManager;
    /**
     * Subcomponent built in inject; bindings in HomeActivityScope, such as the Controller, live as
     * long as this component.
     */
    private Component mHomeActivityComponent;

    /**
     * Request code handed to the Play services error dialog when onResume finds the services
     * unavailable.
     */
    private static final int GMS_REQUEST = 12345;
    /**
     * Set after the first checkForWelcomeBack call, whether or not it emitted. Being static, it
     * outlives recreation of the activity, so the welcome-back event fires at most once per
     * process.
     */
    private static boolean sHasCheckedWelcomeBack;
    /**
     * Turned on by the SHOULD_CHECK_WELCOME_BACK launch extra and never turned off in this class,
     * so one request stays armed for later instances in the same process.
     */
    private static boolean sShouldCheckWelcomeBack;

    /*
     * Notification Channel setup
     */
    private NotificationChannel mChannel;
    /**
     * Shared by the notification builder and the channel, so on Android O and later the
     * notification lands in the channel that sendLocalNotification creates.
     */
    private String CHANNEL_ID = "lanravoNotification";
    private String CHANNEL_NAME = "syncNotification";

    @Override
    public void inject(LanravoApplicationDelegate.AppComponent appComponent, HomeActivity object) {
        mHomeActivityComponent = appComponent.homeActivityBuilder().homeActivity(object).activityModule(new ActivityModule()).build();
        mHomeActivityComponent.inject(this);
    }

    /**
     * The interface defining all critical operations for controlling
     * the state of the {@link HomeActivity}.
     */
    public interface Controller {
        /**
         * onCreate calls this before every other controller call it makes, so the controller holds
         * the activity before it sets up React or the UI.
         */
        void setActivity(HomeActivity homeActivity);

        void updatePayPalContext();

        void handlePendingPushMessageDeepLink();

        /**
         * Receives the message that handleLaunchIntent unwraps from the "pushMessageBundle" intent
         * extra.
         */
        void handlePushMessageDeepLink(PushMessage pushMessage);

        void onChatClientConnectionChanged(boolean isConnected);

        void onPushAvailable(PushMessage pushMessage);

        /**
         * Called on every onResume that passes the Unity check, before the launch intent is
         * handled.
         */
        void handleStoredNotifications();

        void handlePushNotifications();

        void clearPushNotifications();

        void handlePayPalActivityResult(int requestCode, int resultCode, Intent data);

        void onBillingPackageActivityResult(int requestCode, int resultCode, Intent data);

        /**
         * Returns the Chat room name for the given {@link PushMessage}.
         *
         * @param pushMessage Lanravo {@link PushMessage}
         * @return Chat room name.
         */
        String getChatRoom(PushMessage pushMessage);

        /**
         * Receives the launch intent's extras, not the saved instance state.
         */
        void setupReactRootView(@Nullable Bundle activity);

        void setupSystemUiVisibility(String androidModel);

        void setInitialUiVisibility(String androidModel);

        /**
         * onCreate stores the result in the static sReactInstanceManager, which every emit and
         * host lifecycle call here depends on.
         */
        ReactInstanceManager getReactInstanceManager();

        boolean useDeveloperSupport();

        /**
         * Called from onCreate and from each onStop that passes the Unity check.
         */
        void updateOtaAndThemeOnBackground();
    }

    /**
     * The interface defining all critical operations for controlling
     * the valid lifecycle state of the {@link HomeActivity}.
     */
    public interface CognitoLifecycleOwner {
        /**
         * Paired with onPauseSession: the two calls are made from onResume and onPause, after
         * their Unity checks.
         */
        void onResumeSession();

        void onPauseSession();
    }

    /**
     * Dagger scope annotation for this {@link HomeActivity}
     */
    @Documented
    @Scope
    @Retention(RetentionPolicy.RUNTIME)
    @interface HomeActivityScope {
    }

    /**
     * Dagger abstract module binding the {@link Controller} implementation.
     */
    @dagger.Module
    abstract static class AbstractModule {

        /**
         * Binds the implementation of the {@link HomeActivity.Controller} interface
         *
         * @param homeActivityControllerImpl The implementation object
         */
        @Binds
        @HomeActivityScope
        public abstract Controller bindController(HomeActivityControllerImpl homeActivityControllerImpl);
    }

    /**
     * Dagger module for this {@link HomeActivity}.
     */
    @dagger.Module
    public class ActivityModule {

    }

    /**
     * Dagger interface for the dependency tree of this {@link HomeActivity}
     */
    @HomeActivityScope
    @Subcomponent(modules = {ActivityModule.class, AbstractModule.class})
    public interface Component extends AndroidInjector<HomeActivity> {

        // Builder for this subcomponent.
        @Subcomponent.Builder
        interface Builder {
            /**
             * Binds this activity into the subcomponent graph, so bindings in HomeActivityScope
             * can receive it by injection.
             */
            @BindsInstance
            Builder homeActivity(HomeActivity homeActivity);

            /**
             * inject always passes a fresh ActivityModule here when it builds the component.
             */
            Builder activityModule(ActivityModule activityModule);

            Component build();
        }

        // Fills the @Inject fields of the given activity from this subcomponent.
        void inject(HomeActivity homeActivity);
    }

    @Override
    public void invokeDefaultOnBackPressed() {
        // Reached when JS leaves back unhandled. With an empty native stack it disconnects chat
        // and exits Lanravo after 300 ms. Otherwise it pops one fragment.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            LanravoModule.disconnectChat();
            GameUtils.exitLanravoWithDelay(HomeActivity.this, 300);
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Single slot: a later setPermissionListener replaces the earlier one, so only the latest
     * listener hears permission results.
     */
    private PermissionListener listener;

    @Override
    public void setPermissionListener(PermissionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The listener sees the result before the superclass does; with no listener set, only
        // super handles it.
        if (this.listener != null) {
            this.listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Static reference to this activity as its only instance at any time.
     */
    private static HomeActivity sHomeActivity;

    private boolean mDidNavigatePush;
    /**
     * Every fragment pushed by navigateTo or registered by addPushedFragment, so clearFragments
     * can remove them. It is created in onCreate only after the Unity check passes.
     */
    private Set<Fragment> mPushedFragments;
    private View mMatchStreamListView;
    private boolean mScreenRecordPermissionsAcquired;
    /**
     * Made with zero permits for each screen-capture prompt; checkScreenRecordPermission waits on
     * it and onActivityResult releases it.
     */
    private Semaphore mScreenRecordingSemaphore;

    /**
     * onCreate resets its save-account-screen flag, so handleSaveAccountFlow in onResume can open
     * the flow again.
     */
    @Inject PreferencesManager.LanravoManager mLanravoPreferences;

    /**
     * True from onStart to onStop when the Unity check passes; package-private static, so code
     * elsewhere in the package can read it.
     */
    static boolean isActive;

    /**
     * Static so the static emit helpers can reach JS without an activity reference. It is set in
     * onCreate from the controller and kept after the activity is destroyed.
     */
    private static ReactInstanceManager sReactInstanceManager;

    private boolean isRegistered = false;
    /**
     * True from the end of onCreate until the first onResume that passes the Unity check clears
     * it.
     */
    private boolean isActivityFirstCreated;
    /* Callback method for sharing device contacts */
    private Callback mContactsCallback;
    /**
     * Context whose ContentResolver the contact queries use; it is stored by fetchDeviceContacts.
     */
    private ReactApplicationContext reactContext;
    /**
     * Guard against reentry: while true, fetchDeviceContacts returns at once and does not invoke
     * the new callback. Each completion path clears it before invoking its callback.
     */
    private boolean mIsFetchingContacts;

    private boolean mIsHomeScreenMounted;

    private static boolean hasMatchResult = false;
    /**
     * Keeps setupBackground to a single run per activity. It is set only when the React context
     * has an active catalyst instance.
     */
    private boolean hasSetupBackground = false;

    /**
     * True between onSaveInstanceState and the next onRestoreInstanceState, onStart or onResume;
     * showPromoCodeCongrats uses it to decide whether to show its dialog now or defer it.
     */
    private boolean isStateSaved = false;
    private MotionEvent mMatchStreamFirstTouchEvent;
    private MotionEvent mMatchStreamLastTouchEvent;
    private LanravoAudioController lanravoAudioController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before injection and super.onCreate, so getHomeActivity already returns this
        // instance for the rest of creation.
        sHomeActivity = this;
        // Dagger must be initialised and this activity injected before super.onCreate. Base-class
        // setup and the fields read below, such as mController and mLanravoPreferences, depend on
        // the injected members.
        LanravoApplicationDelegate.initDagger(this);
        inject(LanravoApplicationDelegate.getComponent(), this);
        super.onCreate(savedInstanceState);

        // May be null when the activity starts with no extras; every helper below that takes it
        // checks for null.
        Bundle bundle = this.getIntent().getExtras();

        mController.setActivity(this);
        // Registered here and unregistered at the start of onDestroy, before the Unity check in
        // each, so the pair stays balanced even when Unity is broken.
        LanravoUserPreferences.instance(this).registerOnSharedPreferenceChangeListener(this);


        lanravoAudioController = LanravoAudioController.getInstance(this);
        LanravoAudioController.setSFXSound(R.raw.sound_win_skz);

        ContraUtils.log(getClass().getSimpleName(), "d", "onCreate HOME");

        // On this early return the content view, mPushedFragments and sReactInstanceManager are
        // left unset for this instance, and onResume then finds Unity broken too and restarts it.
        Boolean isUnityDestroyed = isUnityDestroyed();
        if (isUnityDestroyed) {
            ContraUtils.log(getClass().getSimpleName(), "d", "onCreate skip for Unity");
            return;
        }

        mLanravoPreferences.setOnSaveAccountScreen(false);

        /* Get ReactInstanceManager from the controller */
        sReactInstanceManager = mController.getReactInstanceManager();
        // Also called on each onStop, so OTA and theme updates run both at creation and whenever
        // the screen leaves the foreground.
        mController.updateOtaAndThemeOnBackground();

        // With developer support on, logging for the com.amazonaws logger is raised to every
        // level.
        if (mController.useDeveloperSupport()) {
            Logger.getLogger("com.amazonaws").setLevel(Level.ALL);
        }

        setContentView(R.layout.activity_home);

        // Set screen orientation
        if (bundle != null && String.valueOf(LanravoConstants.SUBMIT_SCORE).equals(String.valueOf(bundle.get("plow_type")))) {
            // Only a launch whose plow_type equals SUBMIT_SCORE follows the stored orientation:
            // "landscape" gives sensor landscape, and any other stored value gives portrait.
            // String.valueOf on both sides matches numbers and strings alike, and a missing key
            // becomes "null" instead of throwing. Any other launch is portrait.
            if (LanravoPreferences.instance(this).getLanravoOrientation().equals("landscape")) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mPushedFragments = new HashSet<Fragment>();

        // Replay settings are fetched once per creation. The result is written into
        // LanravoPreferences asynchronously, so code reading replay flags right after onCreate may
        // still see older values.
        mLanravoApi.getReplaySettings(replaySettingsCallback());

        /* Register for push notifications*/
        PushRegistrationService.register(this.getApplicationContext());

        // The check-in is sent only when a user is stored, and its result is only logged, so a
        // failure does not affect startup.
        if (mLanravoUserPreferences.getUser() != null) {
            mUserApi.userCheckin(
                    mLanravoUserPreferences.getUser().getId(),
                    new UserApi.DummyRequest(),
                    new LanravoCallback<Response>(this, false) {
                        @Override
                        public void success(Response response) {
                            ContraUtils.log(getClass().getSimpleName(), "i", "getUserCheckin success");
                        }

                        @Override
                        public void failure(LanravoError lanravoError) {
                            ContraUtils.log(getClass().getSimpleName(), "e", "getUserCheckin failure");
                        }
                    });
        }

        // Cleared again by the first onResume that passes the Unity check.
        isActivityFirstCreated = true;
        toggleFTUETutorialsForSSOUser(bundle);

        // Fetch Welcome Back data upon entry to HomeScreen if necessary
        toggleWelcomeBackCheck(bundle);

        /* Setup ReactNative */
        mController.setupReactRootView(bundle);

        /* When Home Activity started from Unity*/
        handleHomeScreenSuspensionForPLOW(bundle);

        // These one-shot launch flags have already been used above; removing them keeps later
        // readers of getIntent() from acting on them again.
        getIntent().removeExtra("USER_DID_LOGIN");
        getIntent().removeExtra("LAUNCH_SSO");
        getIntent().removeExtra("BEGIN_FTUE_MATCH");
        getIntent().removeExtra("FTUE_TOURNAMENT");

        setupPermanentNavMenu();
        // Usually does nothing yet, because the React context is not active this early;
        // onReactContextInitialized calls it again once it is.
        setupBackground();

        mController.setupSystemUiVisibility(Build.MODEL);

        // Pending deep links are processed here with false and again in onResume with true, in the
        // same host-then-intent order.
        if (mDeepLinkUtil.hasPendingDeepLinkHost()) {
            mDeepLinkUtil.processPendingDeepLinkHost(false);
        } else {
            mDeepLinkUtil.processPendingDeepLinkIntent(false);
        }

        mCrashlyticsUtils.updateCrashlyticsData();

        ContraUtils.log(getClass().getSimpleName(), "d", "onCreate HOME completed");
    }

    private void toggleFTUETutorialsForSSOUser(Bundle bundle) {
        // Tutorials are disabled only when the launch carries USER_DID_LOGIN set to true.
        if (bundle != null && bundle.getBoolean("USER_DID_LOGIN", false)) {
            LanravoModule.disableTutorialsForLogin(getApplicationContext());
        }
    }

    private void toggleWelcomeBackCheck(Bundle bundle) {
        // Only ever sets the static flag: a launch without the extra leaves an earlier request in
        // place.
        if (bundle == null) {
            return;
        }
        if (bundle.getBoolean("SHOULD_CHECK_WELCOME_BACK", false)) {
            sShouldCheckWelcomeBack = true;
        }
    }

    /**
     * A relaunch is any launch whose extras carry plow_type. If the preference is already set, the
     * React home state is suspended and the screen is marked mounted. Otherwise the preference is
     * set, so the next plow_type launch suspends: a normal first launch sets it, and a later
     * relaunch then suspends.
     */
    private void handleHomeScreenSuspensionForPLOW(Bundle bundle) {
        LanravoPreferences preferences = LanravoPreferences.instance(this);
        boolean isRelaunching = bundle != null && bundle.get("plow_type") != null;
        if (isRelaunching && preferences.shouldSuspendHomeActivityState()) {
            LanravoModule.suspendHomeScreenState(true);
            // Marking the screen mounted also retries any pending push deep link and restores the
            // initial system UI.
            onHomeScreenMountChanged(true);
        } else {
            preferences.setSuspsendHomeActivityState(true);
        }
    }

    /**
     * Sets up the system UI visibility for this screen
     */
    private void setupPermanentNavMenu() {
        Window window = this.getWindow();
        // Low-profile mode dims the system bars without hiding them.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A restored instance has no pending saved state, so promo dialogs can show at once again.
        isStateSaved = false;
        ContraUtils.log(getClass().getSimpleName(), "d", "onRestoreInstanceState");
    }

    /**
     * Applies the themed background once, and only while the React context has an active catalyst
     * instance. A Drawable is set directly, and a Uri is loaded by Glide with center-crop and full
     * disk caching. Any other value leaves the view unchanged but still sets the once-only flag.
     */
    private void setupBackground() {
        if (sReactInstanceManager != null &&
                sReactInstanceManager.getCurrentReactContext() != null &&
                sReactInstanceManager.getCurrentReactContext().hasActiveCatalystInstance() &&
                !hasSetupBackground) {
            hasSetupBackground = true;
            ImageView bgContainer = byId(R.id.background_container);
            Object background = LanravoStyleManager.getBackground(this);
            if (background instanceof Drawable) {
                bgContainer.setBackground((Drawable) background);
            } else if (background instanceof Uri) {
                Glide.with(bgContainer.getContext().getApplicationContext())
                        .load((Uri) background)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop()
                        .into(bgContainer);
            }
        }
    }

    /**
     * Turns a JS frame given in dp into pixels and places it with top and left margins. For
     * example, at density 2, x=10 and y=5 become a 20 px left margin and a 10 px top margin.
     * Casting to int drops fractional pixels.
     */
    private FrameLayout.LayoutParams getContentViewLayoutParams(ReadableMap set) {
        float y = PixelUtil.toPixelFromDIP(set.getDouble("y"));
        float x = PixelUtil.toPixelFromDIP(set.getDouble("x"));
        float width = PixelUtil.toPixelFromDIP(set.getDouble("width"));
        float height = PixelUtil.toPixelFromDIP(set.getDouble("height"));

        ViewGroup.MarginLayoutParams margins = new ViewGroup.MarginLayoutParams(new ViewGroup.LayoutParams((int) width, (int) height));
        margins.setMargins(((int) x), ((int) y), 0, 0);
        return new FrameLayout.LayoutParams(margins);
    }

    public void showPromoCodeCongrats(ReadableMap promoCode) {
        // The dialog is built at once, so a deferred show uses the same dialog and promo data.
        PromoClaimedDialog promoClaimedDialog = PromoClaimedDialog.newInstance(PromoCode.createFromReadableMap(promoCode));
        // After onSaveInstanceState, showing a dialog can lose the fragment state, so the show and
        // the user refresh are stored and run by the next onResume. A second deferral replaces the
        // first, so only the latest runs.
        if (isStateSaved == false) {
            promoClaimedDialog.show(getSupportFragmentManager(), "claimed");
            UserUtils.updateUser(HomeActivity.this);
        } else {
            ContraUtils.log(getClass().getSimpleName(), "d", "deferring promo code congrats, onSaveInstanceState has fired");
            deferredTransaction = () -> {
                promoClaimedDialog.show(getSupportFragmentManager(), "claimed");
                UserUtils.updateUser(HomeActivity.this);
            };
        }
    }

    /**
     * Routes a JS navigation request. Cases that first call clearFragments land on a React tab or
     * OTA screen, while the cases that call navigateTo stack a native fragment above what is
     * showing. The switch on a String throws NullPointerException for a null destination.
     */
    public void gotoDestination(String destination, ReadableMap navigationParams, ReadableMap extraParams) {
        switch (destination) {
            case "Stream":
                clearFragments();
                break;
            case "Home":
                clearFragments();
                ReactHomeFragment.switchToTab(ReactHomeFragment.Tab.HOME);
                break;
            case "Store":
                clearFragments();
                ReactHomeFragment.gotoStore(LanravoConstants.STORE_HOME_PAGE);
                break;
            case "Play":
                clearFragments();
                ReactHomeFragment.goToMatchSelect();
                break;
            case "Leagues":
                clearFragments();
                ReactHomeFragment.switchToTab(ReactHomeFragment.Tab.LEAGUES);
                break;
            case "FTinvite":
                clearFragments();
                mReactController.emit(PRESENT_DEEPLINK_FRIEND_TOURNAMENT, extraParams);
                break;
            case "FTjoin":
                clearFragments();
                WritableMap data = new WritableNativeMap();
                // Needs extraParams carrying matchId and userId; both are copied into a fresh map
                // for the JS event.
                data.putString("matchId", extraParams.getString("matchId"));
                data.putString("userId", extraParams.getString("userId"));

                mReactController.emit("DisplayMatchResultsFromDeepLink", data);
                break;
            // Ticketz, PersonalInfo and BeginTournamentJoinFlow hand off to the JS module without
            // clearing native fragments.
            case "Ticketz":
                LanravoModule.pushTicketzOTA(extraParams);
                break;
            case "PersonalInfo":
                LanravoModule.pushPersonalInfoOTA();
                break;
            case "BeginTournamentJoinFlow":
                LanravoModule.beginTournamentJoinFlow(extraParams);
                break;
            case "SideMenu":
                ContraUtils.log("HomeActivity", "i", "Side Menu is no longer Native. Please use the OTA version.");
                break;
            case "SignIn":
                // Posted to the UI thread, since this method may be called from a JS bridge
                // thread.
                runOnUiThread(() -> SignInFragment.show(getSupportFragmentManager()));
                break;
            case "ContactUs":
                // A null extraParams gives a null mapping, which the fragment factory receives as
                // it is.
                navigateTo(ContactUsFragment.newSupportTicketInstance(getSupportTicketMappingFromReadableMap(extraParams)));
                break;
            case "EmailVerification":
                navigateTo(new VerifyEmailDialog());
                break;
            case "Friends":
                navigateTo(new FriendsFragment());
                break;
            case "Trophies":
                // Without extras this opens the user's own trophy home. With extras, user_id must
                // be a string or a number; for example, the number 42 is stored as "42". Any other
                // type, including a missing key, returns without navigating.
                if (extraParams == null) {
                    navigateTo(new TrophyHomeFragment());
                    break;
                }

                // General Trophies
                GeneralTrophiesFragment fragment = new GeneralTrophiesFragment();
                ReadableType userType = extraParams.getType("user_id");
                Bundle bundle = new Bundle();
                if (userType == ReadableType.String) {
                    String userId = extraParams.getString("user_id");
                    bundle.putString(USER_ID, String.valueOf(userId));
                } else if (userType == ReadableType.Number) {
                    int userId = extraParams.getInt("user_id");
                    bundle.putString(USER_ID, String.valueOf(userId));
                } else {
                    return;
                }
                fragment.setArguments(bundle);
                navigateTo(fragment);
                break;
            case "EditProfile":
                navigateTo(PickAvatarFragment.newInstance(R.layout.fragment_edit_profile, R.drawable.bg_unlocked, true));
                break;
            case "PurchaseTaunt":
                navigateTo(ShoutoutsFragment.newInstance());
                break;
            case "Logout":
                mLanravoActionManager.logOut();
                break;
            case "SwitchAccounts":
                new SwitchAccounts().show(getSupportFragmentManager(), "SwitchAccounts");
                break;
            case "ChangePassword":
                UpdatePasswordDialog changePasswordDialog = new UpdatePasswordDialog();
                changePasswordDialog.show(getSupportFragmentManager(), "ChangePassword");
                break;
            case "AccountBalance":
                ContraUtils.log(getClass().getSimpleName(), "d", String.format("trackEventForUser: MENU_ACCOUNT_BALANCE"));
                LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("MENU_ACCOUNT_BALANCE");
                navigateTo(new UserTransactionsFragment());
                break;
            case "HelpCenterMenu":
                // When extras are given, every boolean, number and string entry is copied into the
                // fragment's arguments by setArguments.
                HelpFragment helpFragment = new HelpFragment();
                if (extraParams != null) {
                    Bundle helpArgs = new Bundle();
                    helpArgs.putString(NAVIGATOR, String.valueOf(extraParams.getString(NAVIGATOR)));
                    setArguments(helpFragment, extraParams);
                }
                navigateTo(helpFragment);
                break;
            case "ReplayBeta":
                navigateTo(new ReplayBetaFragment());
                break;
            case "ChangeUsername":
                UpdateUsernameDialog updateUsernameDialog = new UpdateUsernameDialog();
                updateUsernameDialog.setUpdateListener(new DefaultUsernameUpdateListener(this));
                updateUsernameDialog.show(HomeActivity.this.getSupportFragmentManager(), "ChangeUsername");
                break;
            default:
                try {
                    // An unknown destination is treated as a fully qualified fragment class name,
                    // but only within the com.lanravo. package. The class needs a public
                    // no-argument constructor. Any failure is logged and navigation is dropped.
                    if (destination.startsWith("com.lanravo.")) {
                        Class fragmentClass = Class.forName(destination);
                        Fragment f = (Fragment) fragmentClass.getConstructor().newInstance();
                        if (extraParams != null) {
                            setArguments(f, extraParams);
                        }
                        navigateTo(f);
                    }
                } catch (Exception exception) {
                    ContraUtils.log(getClass().getSimpleName(), "d", "exception thrown instantiating fragment");
                }
                break;
        }
    }

    /**
     * Copies only the known support-ticket keys, leaving absent ones out. initialFunction is read
     * as an int and stored as its decimal text, so 3 becomes "3"; the others stay strings. A null
     * map gives null.
     */
    private HashMap<String, String> getSupportTicketMappingFromReadableMap(ReadableMap supportTicketParams) {
        if (supportTicketParams == null) {
            return null;
        }
        HashMap<String, String> map = new HashMap<>();
        if (supportTicketParams.hasKey("initialFunction")) {
            map.put("initialFunction", String.valueOf(supportTicketParams.getInt("initialFunction")));
        }

        if (supportTicketParams.hasKey("initialText")) {
            map.put("initialText", supportTicketParams.getString("initialText"));
        }
        if (supportTicketParams.hasKey("reportedPlayerId")) {
            map.put("reportedPlayerId", supportTicketParams.getString("reportedPlayerId"));
        }

        if (supportTicketParams.hasKey("matchId")) {
            map.put("matchId", supportTicketParams.getString("matchId"));
        }

        if (supportTicketParams.hasKey("reportedMessageId")) {
            map.put("reportedMessageId", supportTicketParams.getString("reportedMessageId"));
        }

        if (supportTicketParams.hasKey("messagePlaceholderText")) {
            map.put("messagePlaceholderText", supportTicketParams.getString("messagePlaceholderText"));
        }

        return map;
    }

    /**
     * Replaces any existing arguments with a new Bundle. Booleans and strings keep their type,
     * while every number becomes a float, so both 7 and 2.5 arrive as 7.0f and 2.5f and large
     * integers lose precision. Null, map and array values are skipped.
     */
    void setArguments(Fragment fragment, ReadableMap extraParams) {
        fragment.setArguments(new Bundle());
        for (ReadableMapKeySetIterator i = extraParams.keySetIterator(); i.hasNextKey(); ) {
            String nextKey = i.nextKey();
            ReadableType readableType = extraParams.getType(nextKey);
            switch (readableType) {
                case Boolean:
                    (fragment.getArguments()).putBoolean(nextKey, extraParams.getBoolean(nextKey));
                    break;
                case Number:
                    (fragment.getArguments()).putFloat(nextKey, (float) extraParams.getDouble(nextKey));
                    break;
                case String:
                    (fragment.getArguments()).putString(nextKey, extraParams.getString(nextKey));
                    break;
            }
        }
    }

    /**
     * Navigates back to the home screen by removing all pushed fragments.
     */
    public void gotoHome() {
        clearFragments();
    }

    /**
     * Removes the fragment with commitAllowingStateLoss, so it works even after state is saved. It
     * returns true once the commit is scheduled, and false for a null fragment or when the
     * transaction throws. The removal itself runs later on the main thread.
     */
    private boolean hideFragment(Fragment fragment) {
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = null;
            FragmentTransaction ftr = fm.beginTransaction();
            if (fragment != null) {
                ft = ftr.remove(fragment);
                ft.commitAllowingStateLoss();
                return true;
            }

        } catch (Exception e) {
            ContraUtils.log(getClass().getSimpleName(), "w", "Clear fragment failed: " + e.getMessage());
        }

        return false;
    }

    public void clearFragments() {
        // Iterates a copy, because the posted runnables remove entries from mPushedFragments while
        // this loop could still be walking it.
        Set<Fragment> fragmentSet = new HashSet<>(mPushedFragments);
        for (Fragment f : fragmentSet) {
            runOnUiThread(() -> {
                boolean isRemoved = hideFragment(f);
                // An entry leaves the tracking set only when its removal was committed, so a
                // fragment whose removal threw stays tracked for the next clear.
                if (isRemoved && mPushedFragments.contains(f)) {
                    mPushedFragments.remove(f);
                }
            });
        }
    }

    /**
     * Tracks a fragment that was added by other code, so clearFragments removes it as well.
     */
    public void addPushedFragment(Fragment fragmentToPush) {
        mPushedFragments.add(fragmentToPush);
    }


    @Override
    public void navigateTo(Fragment fragment) {
        // Tracked before the commit, so a clearFragments issued right after also sees it.
        mPushedFragments.add(fragment);

        // A nameless back-stack entry lets Back undo this replace. popBackStackHome pops only down
        // to an entry named "home", so entries added here are cleared by that pop.
        FragmentTransaction ftr = getSupportFragmentManager()
                .beginTransaction()
                .addToBackStack(null);

        // Animations run in the order enter, exit, pop-enter, pop-exit: the new screen slides in
        // from the right, and popping reverses the motion.
        ftr.setCustomAnimations(
                R.anim.slide_in_right,
                R.anim.slide_out_qtr_left,
                R.anim.slide_in_qtr_left,
                R.anim.slide_out_right);

        // commitAllowingStateLoss lets navigation happen after onSaveInstanceState; the
        // transaction is then absent from any state already saved.
        ftr.replace(R.id.contents_container, fragment)
                .commitAllowingStateLoss();
    }

    @Override
    protected void onStart() {
        super.onStart();

        ContraUtils.log(getClass().getSimpleName(), "d", "OnStart");

        // Reset at the start of each start, before the Unity check, so promo dialogs show directly
        // again.
        isStateSaved = false;

        Boolean isUnityDestroyed = isUnityDestroyed();
        if (isUnityDestroyed) {
            ContraUtils.log(getClass().getSimpleName(), "d", "onStart skip for Unity");
            return;
        }

        lanravoAudioController.playLanravoBackgroundMusic(this);
        isActive = true;
        if (!isRegistered) {
            isRegistered = !isRegistered;
        }

        // The badge is refreshed here and in onPause, so it reflects counts at both ends of a
        // visible session.
        updateAppBadgeCount();
    }

    @Override
    protected void onStop() {
        super.onStop();

        ContraUtils.log(getClass().getSimpleName(), "d", "OnStop");

        Boolean isUnityDestroyed = isUnityDestroyed();
        if (isUnityDestroyed) {
            ContraUtils.log(getClass().getSimpleName(), "d", "onStop skip for dead Unity");
            return;
        }

        lanravoAudioController.stopLanravoBackgroundMusic(this);
        isActive = false;

        // Runs in the background-leaving callback, as in onCreate.
        mController.updateOtaAndThemeOnBackground();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        isStateSaved = true;
        ContraUtils.log(getClass().getSimpleName(), "d", "onSaveInstanceState");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Runs before the Unity check, so listener and music cleanup happen even when the rest of
        // onDestroy is skipped.
        LanravoUserPreferences.instance(this).unregisterOnSharedPreferenceChangeListener(this);
        lanravoAudioController.destroyLanravoBackgroundMusic(this);

        ContraUtils.log(getClass().getSimpleName(), "d", "onDestroy");

        Boolean isUnityDestroyed = isUnityDestroyed();
        if (isUnityDestroyed) {
            ContraUtils.log(getClass().getSimpleName(), "d", "onDestroy skip for dead Unity");
            return;
        }

        mLanravoApi = null;

        // Holds this activity's monitor while push notifications are cleared, so this does not
        // overlap other code that synchronizes on the same activity.
        synchronized (this) {
            mController.clearPushNotifications();
        }
        // Clears the static only if it still points here. If a newer instance was created before
        // this one was destroyed, that instance keeps its reference.
        if (this == sHomeActivity) {
            sHomeActivity = null;
        }

        AdProviderMoPub.onDestroy();
    }

    /**
     * Returns true only when the Unity preference is set and the Unity activity is null, finishing
     * or destroyed. When the preference is off, or Unity is alive, it returns false and callers go
     * on normally.
     */
    private boolean isUnityDestroyed() {
        boolean isUnity = LanravoPreferences.instance(this).isUnity();
        if (isUnity) {
            Activity unityActivity = UnityUtils.getUnityActivity();
            ContraUtils.log(getClass().getSimpleName(), "d", String.format("Unity Activity %s", unityActivity));
            if (unityActivity != null) {
                if (!unityActivity.isFinishing() && !unityActivity.isDestroyed()) {
                    ContraUtils.log(getClass().getSimpleName(), "d", "Unity Activity was fetched, continue");
                    return false;
                } else {
                    ContraUtils.log(getClass().getSimpleName(), "d", String.format("Activity %s", unityActivity.toString()));
                    ContraUtils.log(getClass().getSimpleName(), "d", String.format("act.isFinishing() %b", unityActivity.isFinishing()));
                    ContraUtils.log(getClass().getSimpleName(), "d", String.format("act.isDestroyed() %b", unityActivity.isDestroyed()));
                }
            } else {
                ContraUtils.log(getClass().getSimpleName(), "d", "Activity was null, reboot Unity");
            }

            ContraUtils.log(getClass().getSimpleName(), "d", "Unity activity broken, return true");
            return true;
        } else {
            ContraUtils.log(getClass().getSimpleName(), "d", "Not A Unity Game");
            return false;
        }
    }

    /**
     * After 300 ms on the calling thread's looper, starts the Unity activity, finishes this one
     * and fades between them. onResume calls it in place of its usual work.
     */
    private void exitLanravoAndRebootUnity() {
        ContraUtils.log(getClass().getSimpleName(), "d", "Exit lanravo, start Unity");
        final HomeActivity activity = this;
        new android.os.Handler().postDelayed(() -> {
            ContraUtils.log(getClass().getSimpleName(), "d", "Exit lanravo runnable, start Unity");
            GameUtils.startUnityActivity(activity);
            activity.finish();
            activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        }, 300);
    }

    private void updateGameSettings() {
        LanravoPreferences prefGlobal = LanravoPreferences.instance(this);
        // Settings and ad units are fetched on every resume and written to LanravoPreferences when
        // they arrive. Failures are only logged, so older values stay in place.
        mLanravoApi.getSettings(new retrofit.Callback<SettingCell[]>() {
            @Override
            public void success(SettingCell[] data, Response response) {
                prefGlobal.updateSettings(data);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                ContraUtils.log(getClass().getSimpleName(), "e", "Error getting Game Settings");
            }
        });

        mLanravoApi.getMoPubUnits(new LanravoCallback<MoPubAdUnits[]>(this, false, false) {
            @Override
            public void success(MoPubAdUnits[] data) {
                prefGlobal.updateMopubAdUnits(data);
            }

            @Override
            public void failure(LanravoError lanravoError) {
                ContraUtils.log(getClass().getSimpleName(), "e", "Error getting MoPub Settings");
            }
        });
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            ContraUtils.log(getClass().getSimpleName(), "d", String.format("onNewIntent %s", intent.toString()));
        }
        handleLaunchIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        isStateSaved = false;
        AppUtils.warnIfSandbox(this);

        ContraUtils.log(getClass().getSimpleName(), "d", "onResume");

        // When Unity is broken, none of the resume work below runs and the activity leaves for
        // Unity.
        Boolean isUnityDestroyed = isUnityDestroyed();
        if (isUnityDestroyed) {
            ContraUtils.log(getClass().getSimpleName(), "d", "onResume skip for Unity");

            //Unity destroyed, exit lanravo, start Unity, return
            exitLanravoAndRebootUnity();
            return;
        }

        if (sReactInstanceManager != null) {
            // Passing this activity as the back-button handler means a back press JS leaves
            // unhandled comes back through invokeDefaultOnBackPressed.
            sReactInstanceManager.onHostResume(this, this);
        }

        mCognitoLifecycleOwner.onResumeSession();

        mController.updatePayPalContext();
        updateGameSettings();

        ContraUtils.log(getClass().getSimpleName(), "d", "RESUME HOME SCREEN");

        // The match-result flag is reset on every resume.
        hasMatchResult = false;
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        // When Play services are missing or out of date, the platform's resolution dialog is shown
        // with GMS_REQUEST as its request code.
        if (result != ConnectionResult.SUCCESS) {
            GooglePlayServicesUtil.showErrorDialogFragment(result, this, GMS_REQUEST);
        } else {
            ContraUtils.log(getClass().getSimpleName(), "d", getResources().getString(R.string.skz_sign_in_google_services_available));
        }

        // Registered here and unregistered in onPause, so the @Subscribe methods of this class
        // receive bus events only while the activity is resumed.
        SingletonBus.INSTANCE.register(this);
        SingletonBus.INSTANCE.setPaused(false);
        PushRoutingService.PUSH_MESSAGE_BUS.register(this);

        /*
         * We are accessible again, see if we had any pending deep links
         */
        mController.handleStoredNotifications();

        // A push bundle in the intent is removed once handled, so later resumes do not repeat it;
        // the sync-notification flag stays in the intent.
        handleLaunchIntent(getIntent());
        isActivityFirstCreated = false;
        // Runs the promo dialog stored by showPromoCodeCongrats, then drops it so it runs once.
        if (deferredTransaction != null) {
            deferredTransaction.run();
            deferredTransaction = null;
        }

        // isLaunchStore opens the store tab. Otherwise tag_balance, compared case-insensitively,
        // routes "cash" and "z" to the store and "ticketz" to Ticketz; a missing tag reads as ""
        // and matches none of them.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().getBoolean("isLaunchStore", false)) {
                ReactHomeFragment.switchToTab(ReactHomeFragment.Tab.STORE, true);
            } else {
                if (getIntent().getExtras().getString("tag_balance", "").equalsIgnoreCase("cash")) {
                    ReactHomeFragment.switchToTab(ReactHomeFragment.Tab.STORE, true);
                } else if (getIntent().getExtras().getString("tag_balance", "").equalsIgnoreCase("z")) {
                    ReactHomeFragment.switchToTab(ReactHomeFragment.Tab.STORE, true);
                } else if (getIntent().getExtras().getString("tag_balance", "").equalsIgnoreCase("ticketz")) {
                    LanravoModule.pushTicketzOTA();
                }
            }

        }

        handleSaveAccountFlow();

        if (mDeepLinkUtil.hasPendingDeepLinkHost()) {
            mDeepLinkUtil.processPendingDeepLinkHost(true);
        } else {
            mDeepLinkUtil.processPendingDeepLinkIntent(true);
        }
    }

    /**
     * Opens the save-account flow only when the preferences force it and that screen is not
     * already showing, so repeated resumes do not stack it. The age step is set to a minimum age
     * of 18.
     */
    public void handleSaveAccountFlow() {
        LanravoPreferences preferences = LanravoPreferences.instance(this);
        boolean shouldOpenSAF = preferences.shouldForceSaveAccount() && !preferences.onSaveAccountScreen();
        if (shouldOpenSAF) {
            WritableMap age = Arguments.createMap();
            age.putInt("minimumAge", 18);
            age.putString("titleText", "Enter Your Date of Birth");

            WritableMap saveAccountMap = Arguments.createMap();
            saveAccountMap.putBoolean("shouldShowNavigation", false);
            saveAccountMap.putBoolean("shouldShowOTANavBar", true);
            saveAccountMap.putBoolean("shouldCheckEmail", true);
            saveAccountMap.putBoolean("userDeposit", false);
            saveAccountMap.putBoolean("inPurchaseVCFlow", false);

            WritableMap verifyMap = Arguments.createMap();
            verifyMap.putBoolean("shouldCheckEmailVerify", false);
            verifyMap.putBoolean("shouldShowOTANavBar", false);

            // The three maps configure the age, save-account and verification steps. The last
            // argument is passed to LanravoModule as it stands.
            LanravoModule.displaySaveAccountFlow(age, saveAccountMap, verifyMap, null, 3000);
        }
    }

    /**
     * Emits DisplayWelcomeBack with the stored user id only when a check was requested, none has
     * run yet, React has an active catalyst instance and the intent has no plow_type. The checked
     * flag is set either way, so a call made before React is ready uses up the single chance.
     */
    public void checkForWelcomeBack() {
        if (!sHasCheckedWelcomeBack && sShouldCheckWelcomeBack &&
                sReactInstanceManager != null &&
                sReactInstanceManager.getCurrentReactContext() != null &&
                sReactInstanceManager.getCurrentReactContext().hasActiveCatalystInstance() && !getIntent().hasExtra("plow_type")) {
            WritableMap userIdMap = new WritableNativeMap();
            String userId = LanravoPreferences.instance(this).getCurrentUserId();
            userIdMap.putString("userId", userId);
            emitRCTDeviceEvent("DisplayWelcomeBack", userIdMap);
        }
        sHasCheckedWelcomeBack = true;
    }

    /**
     * A push bundle takes precedence: it is unwrapped, removed from the intent and handed to the
     * controller. Otherwise a true sync-notification flag asks JS to switch to the PLAY tab.
     */
    private void handleLaunchIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        if (intent.hasExtra("pushMessageBundle")) {
            PushMessage msg = PushMessage.unwrapFrom(intent.getBundleExtra("pushMessageBundle"));
            intent.removeExtra("pushMessageBundle");
            mController.handlePushMessageDeepLink(msg);
        } else if (intent.hasExtra("SYNC_LOCAL_NOTIFICATION") && intent.getBooleanExtra("SYNC_LOCAL_NOTIFICATION", false)) {
            emitRCTDeviceEvent("switchToTab", "PLAY");
        }
    }

    /**
     * Called when the home screen mounts or unmounts.
     *
     * @param mounted true if the home screen is mounted, false if not
     */
    public void onHomeScreenMountChanged(boolean mounted) {
        mIsHomeScreenMounted = mounted;
        // Every mount change retries a pending push deep link, since navigation may only have been
        // waiting for the home screen.
        mController.handlePendingPushMessageDeepLink();
        // Restore default NavBar every time a view is mounted
        if (mController != null) {
            runOnUiThread(() -> mController.setInitialUiVisibility(Build.MODEL));
        }
    }

    public void onChatClientConnectionChanged(boolean isConnected) {
        // The controller records the connection state first, so the retry of the pending push deep
        // link that follows sees the new state.
        mController.onChatClientConnectionChanged(isConnected);
        mController.handlePendingPushMessageDeepLink();
    }

    @Subscribe
    public void onPushAvailable(PushMessage pushMessage) {
        ContraUtils.log("HOME_ACTIVITY", "d", String.format("onPushAvailable: %s", pushMessage));
        mController.onPushAvailable(pushMessage);
    }

    /**
     * The welcome-back summary the JS side asked for: the totals won and the number of matches.
     */
    @Subscribe
    public void onMatchSummary(MatchSummaryEvent event) {
        // Format arguments, in order: cash total, Z total, Ticketz total and the number of matches
        // in the event.
        String summary = getString(R.string.dialog_welcome_back_summary, event.totalCash, event.totalZ, event.totalTicketz, event.matches.size());
        // No listener goes to this dialog, which has nothing to do on its buttons.
        GeneralAlertDialog.setListener(null);
        GeneralAlertDialog.newInstance(getString(R.string.dialog_welcome_back_title), summary, getString(R.string.skz_ok))
                .show(getSupportFragmentManager());
    }

    public void showInAppNotification(InAppNotification inAppNotification) {
        ContraUtils.log("HOME_ACTIVITY", "d", String.format("InAppNotification: %s", inAppNotification));
        // The notification is placed in the frame_parent_layout container.
        InAppNotification.show(inAppNotification, getSupportFragmentManager(), R.id.frame_parent_layout);
    }

    @Override
    public void notificationDismissedEarly() {
        // When a notification is dismissed early, the controller goes on with its
        // push-notification handling at once.
        mController.handlePushNotifications();
    }

    @Override
    public void navigatePushMessage(PushMessage message) {
        final String CHAT_ROOM = "chat";
        final String PROMO = "promo";
        final String JOIN = "invite"; //this is for friends
        final String TROPHIES = "trophies";
        final String TOURNAMENT = "tournament"; //view tournaments
        final String LEADERBOARD = "leaderboard";
        final String TAUNT_PURCHASE = "store";
        final String TICKETZ = "ticketz";
        final String SKILLZNEWS = "news";
        final String JOIN_TOURNAMENT = "joinTournament";
        // Native fragments are popped back to home and the React home state is unsuspended before
        // any routing, so every branch below starts from the home screen.
        popBackStackHome();
        LanravoModule.suspendHomeScreenState(false);
        PushMessage pushMessage = message;
        // A null message, a missing navigation or an empty deep-link URL all fall back to the home
        // tab and close any progress dialog.
        if (pushMessage == null || pushMessage.navigation == null || (pushMessage.deepLinkUrl).equals("")) {
            navigateHomeToTab(ReactHomeFragment.Tab.HOME);
            ProgressModalDialog.dismiss(getSupportFragmentManager());
            return;
        }
        String navigation = pushMessage.navigation;


        // The navigation string is first mapped to a case number and then dispatched. For example,
        // "promo" gives 6, which reads the code query parameter of the deep-link URL and emits it
        // as redeemPromoCode. An unknown string gives -1, which matches no case, so only the pop
        // to home happens.
        int cs;
        switch (navigation) {
            case CHAT_ROOM:
                cs = 1;
                break;
            case PROMO:
                cs = 6;
                break;
            case JOIN:
                cs = 3;
                break;
            case TROPHIES:
                cs = 4;
                break;
            case LEADERBOARD:
                cs = 0;
                break;
            case TOURNAMENT:
                cs = 5;
                break;
            case TAUNT_PURCHASE:
                cs = 2;
                break;
            case TICKETZ:
                cs = 9;
                break;
            case SKILLZNEWS:
                cs = 7;
                break;
            case JOIN_TOURNAMENT:
                cs = 8;
                break;
            default:
                cs = -1;
        }

        switch (cs) {
            case 0:
                // Leaderboard
                navigateHomeToTab(ReactHomeFragment.Tab.LEAGUES);
                break;
            case 1:
                //this is for chat
                WritableNativeMap data = new WritableNativeMap();
                // The controller derives the room name from the message; JS is told that the chat
                // was opened from a notification.
                data.putString("chatRoomName", mController.getChatRoom(message));
                data.putBoolean("isNotification", true);
                emitRCTDeviceEvent("ShowChatMenu", data);
                break;
            case 2:
                // Store tab
                navigateHomeToTab(ReactHomeFragment.Tab.STORE);
                break;
            case 3:
                //This is for Invite // deeplink to friends
                navigateTo(new FriendsFragment());
                break;
            case 4:
                LanravoModule.sendShowTrophies(null);
                break;
            case 5:
                //This is for Tournament // deeplink to Play
                navigateHomeToTab(ReactHomeFragment.Tab.PLAY);
                break;
            case 6:
                // Promo code
                Uri promoUri = Uri.parse(pushMessage.deepLinkUrl);
                String promoCode = promoUri.getQueryParameter("code");
                emitRCTDeviceEvent("redeemPromoCode", promoCode);
                break;
            case 7:
                // Lanravo news
                emitRCTDeviceEvent("LaunchLanravoNews");
                break;
            case 8:
                // Begin the tournament join flow
                Uri popUri = Uri.parse(pushMessage.deepLinkUrl);
                // getQueryParameter returns null when templateId is absent, and that null is
                // passed on to JS.
                String templateId = popUri.getQueryParameter("templateId");
                WritableNativeMap pushData = new WritableNativeMap();
                pushData.putString("templateId", templateId);
                LanravoModule.beginTournamentJoinFlow(pushData);
                break;
            case 9:
                //This is for Tickets // deeplink to Tickets
                Uri uri = Uri.parse(pushMessage.deepLinkUrl);
                // prizeId comes from the deep-link URL query and is null when missing.
                String prizeId = uri.getQueryParameter("prizeId");
                WritableNativeMap ticketParams = new WritableNativeMap();
                ticketParams.putString("prizeId", prizeId);
                LanravoModule.pushTicketzOTA(ticketParams);
                break;
        }

    }

    /**
     * Pops the fragment back stack to the "home" entry on the main thread.
     */
    private void popBackStackHome() {
        try {
            new Handler(Looper.getMainLooper()).post(() -> {
                getSupportFragmentManager().popBackStackImmediate("home", 0);
            });
        } catch (IllegalStateException ise) {
            ContraUtils.log(getClass().getSimpleName(), "e", "Error on checking state");
        }
    }

    /**
     * Each overload funnels into emitWithRCTDeviceEventEmitter; this one sends no payload.
     */
    public static void emitRCTDeviceEvent(String event) {
        emitWithRCTDeviceEventEmitter(event, null);
    }

    public static void emitRCTDeviceEvent(String event, boolean params) {
        emitWithRCTDeviceEventEmitter(event, params);
    }

    public static void emitRCTDeviceEvent(String event, String params) {
        emitWithRCTDeviceEventEmitter(event, params);
    }

    public static void emitRCTDeviceEvent(String event, WritableMap params) {
        emitWithRCTDeviceEventEmitter(event, params);
    }

    /**
     * Events are dropped silently when there is no ReactInstanceManager or no current React
     * context yet, so emits made too early never reach JS.
     */
    private static void emitWithRCTDeviceEventEmitter(String event, Object params) {
        if (sReactInstanceManager == null) {
            return;
        }
        ReactContext context = sReactInstanceManager.getCurrentReactContext();
        if (context != null) {
            DeviceEventManagerModule.RCTDeviceEventEmitter emitter = context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
            emitter.emit(event, params);
        }
    }

    public static HomeActivity getHomeActivity() {
        // Null before the first onCreate and after the current instance is destroyed.
        return sHomeActivity;
    }

    /**
     * Replaces the static instance that getHomeActivity returns.
     */
    public static void setMockHomeActivityForTesting(HomeActivity activity) {
        sHomeActivity = activity;
    }

    @Override
    protected void onPause() {
        super.onPause();
        LanravoPreferences.instance(this);

        ContraUtils.log(getClass().getSimpleName(), "d", "onPause");

        Boolean isUnityDestroyed = isUnityDestroyed();
        if (isUnityDestroyed) {
            ContraUtils.log(getClass().getSimpleName(), "d", "onPause skip for dead Unity");
            return;
        }

        if (sReactInstanceManager != null) {
            // React is not told the host paused while sync matchmaking is running; an
            // AssertionError thrown by onHostPause is only printed.
            if (!mLanravoUserPreferences.isCurrentlySyncMatchmaking()) {
                try {
                    sReactInstanceManager.onHostPause(this);
                } catch (AssertionError error) {
                    error.printStackTrace();
                }
            }
        }

        mCognitoLifecycleOwner.onPauseSession();


        SingletonBus.INSTANCE.unregister(this);
        SingletonBus.INSTANCE.setPaused(true);
        // These unregistrations mirror onResume, so bus events stop reaching this activity while
        // it is paused.
        PushRoutingService.PUSH_MESSAGE_BUS.unregister(this);
        updateAppBadgeCount();
        try {
            // Writes WebView cookies to persistent storage while pausing; a failure is only
            // logged.
            CookieManager.getInstance().flush();
        } catch (Exception e) {
            ContraUtils.log(getClass().getSimpleName(), "e", "Error storing cookies " + e.getMessage());
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key opens the React Native dev options when dev support is enabled
        if (sReactInstanceManager != null && sReactInstanceManager.getDevSupportManager().getDevSupportEnabled() && keyCode == KeyEvent.KEYCODE_MENU) {
            sReactInstanceManager.showDevOptionsDialog();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Goes to the home tab first; a non-null fragment is then pushed on top of it.
     */
    private void navigateToHomeThenFragment(Fragment fragment) {
        navigateHome();
        if (fragment != null) {
            navigateTo(fragment);
        }
    }

    /**
     * Clears native fragments down to home, resets the JS main navigator to its root, then
     * switches the React tab.
     */
    public void navigateHomeToTab(ReactHomeFragment.Tab tab) {
        popBackStackHome();
        emitRCTDeviceEvent("PopMainNavigatorToRoot");
        ReactHomeFragment.switchToTab(tab, false);
    }

    public void navigateHome() {
        navigateHomeToTab(ReactHomeFragment.Tab.HOME);
    }

    /**
     * Starts the JS tab tutorial and removes the tracked native fragments above it.
     */
    public void showMainTutorial() {
        LanravoModule.startTabTutorial();
        clearFragments();
    }

    /**
     * Shows the replay of the given {@link Match match}, with both players when they are given.
     *
     * @param match      The given {@link Match match}
     * @param player1Raw The given {@link Player player1}
     * @param player2Raw The given {@link Player player2}
     */
    public void gotoReplay(Match match, ReadableMap player1Raw, ReadableMap player2Raw) {
        // A progress modal covers a 300 ms wait; the modal is then dismissed on the UI thread and
        // the replay fragment is pushed. Both players are needed for the two-player replay, and if
        // either is null only the match is passed. The final false sets the same flag that
        // gotoReplayFromPLOW sets to true.
        ProgressModalDialog.show(getSupportFragmentManager());

        new android.os.Handler().postDelayed(() -> HomeActivity.this.runOnUiThread(() -> {
            ProgressModalDialog.dismiss(getSupportFragmentManager());
            if (player1Raw == null || player2Raw == null) {
                navigateTo(WatchReplayFragment.newInstance(match, false));
            } else {
                Player player1 = Player.createFromReadableMap(player1Raw);
                Player player2 = Player.createFromReadableMap(player2Raw);
                ArrayList playerArray = new ArrayList<Player>();
                playerArray.add(player1);
                playerArray.add(player2);
                navigateTo(WatchReplayFragment.newInstance(playerArray,
                        match, false));
            }

        }), 300);
    }

    public void gotoReplayFromPLOW(Match match, ReadableMap player1Raw, ReadableMap player2Raw) {
        // Same sequence as gotoReplay, except that the replay fragment is created with its flag
        // set to true.
        ProgressModalDialog.show(getSupportFragmentManager());

        new android.os.Handler().postDelayed(() -> HomeActivity.this.runOnUiThread(() -> {
            ProgressModalDialog.dismiss(getSupportFragmentManager());
            if (player1Raw == null || player2Raw == null) {
                navigateTo(WatchReplayFragment.newInstance(match, true));
            } else {
                Player player1 = Player.createFromReadableMap(player1Raw);
                Player player2 = Player.createFromReadableMap(player2Raw);
                ArrayList playerArray = new ArrayList<Player>();
                playerArray.add(player1);
                playerArray.add(player2);
                navigateTo(WatchReplayFragment.newInstance(playerArray,
                        match, true));
            }

        }), 300);
    }

    public void presentShareView(String subject, String text, String matchId, String filePath, boolean useScreenShot) {
        File file = null;
        if (useScreenShot) {
            file = takeScreenshot();
        } else if (filePath != null && !filePath.equals("")) {
            file = getImageFile(filePath);
        }
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("*/*");
            share.putExtra(Intent.EXTRA_SUBJECT, subject);
            share.putExtra(Intent.EXTRA_TEXT, text);

            if (file != null) {
                // The authority is the package name plus ".com.lanravo.fileprovider", and the
                // app's FileProvider declaration must use the same value or getUriForFile throws.
                Uri imageUri = FileProvider.getUriForFile(this, getPackageName() + ".com.lanravo.fileprovider", file);
                share.putExtra(Intent.EXTRA_STREAM, imageUri);
            }
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(share, "Share image using"));
            if (file != null) {
                // deleteOnExit removes the file only when the VM exits, so the shared image stays
                // in the cache directory while the receiving app reads it.
                file.deleteOnExit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checked in order: visible fragments that monitor the back button, then the native back
     * stack, then React's back handling, then the platform default.
     */
    @Override
    public void onBackPressed() {
        // Let any fragments that monitor the back button handle the back process.
        if (checkBackMonitors()) {
            return;
        }
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // With exactly one entry left, this pop brings home back into view, so JS is told
            // first.
            if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                homeActivityIsAppearing();
            }
            getSupportFragmentManager().popBackStack();
            return;
        }
        if (sReactInstanceManager != null) {
            sReactInstanceManager.onBackPressed();
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Tells JS the home screen appeared and requests the profile, whose response is ignored. A
     * stored user is required here, since its id is read without a null check.
     */
    public void homeActivityIsAppearing() {
        LanravoModule.sendHomeScreenDidAppear();
        User user = LanravoUserPreferences.instance(this).getUser();
        mUserApi.getUserProfile(user.getId(), new retrofit.Callback<UserProfile>() {
            @Override
            public void success(UserProfile profile, Response response) {

            }

            @Override
            public void failure(RetrofitError error) {

            }
        });

    }

    /**
     * Walks the fragments from the last added to the first and offers the back press to each
     * visible BackStackMonitor; the first one that returns true consumes it.
     */
    private boolean checkBackMonitors() {
        final List<Fragment> fragments = getSupportFragmentManager().getFragments();
        final int lastIndex = fragments.size() - 1;
        for (int i = lastIndex; i >= 0; --i) {
            Fragment f = fragments.get(i);
            if ((null != f) && (f.isVisible())) {
                if ((f instanceof BackStackMonitor)) {
                    if (((BackStackMonitor) f).onBackPressed()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The progress modal stays up until the delegate hears a load or a failure. The static
     * activity reference, not this, is passed to the ad provider.
     */
    public void showInterstitialForAdUnit(String adUnit, Callback showAdDisplayedCallback) {
        ProgressModalDialog.show(getSupportFragmentManager());
        MopubEventsDelegate delegate = new MopubEventsDelegate(this);
        delegate.callback = showAdDisplayedCallback;
        AdProviderMoPub.displayAdForUnit(HomeActivity.sHomeActivity, adUnit, delegate);
    }

    private Runnable deferredTransaction; // fragment transactions after onSaveInstanceState are deferred until the activity resumes

    @Override
    public void onReactContextInitialized(ReactContext context) {
        // The welcome-back check needs an active React context, so this is the first point where
        // it can emit.
        checkForWelcomeBack();
        // Removing itself makes this run once, even if the React context initializes again later.
        sReactInstanceManager.removeReactInstanceEventListener(this);
        setupBackground();
    }

    @Override
    public void resetPasswordRequestSent() {
        GeneralAlertDialog.newInstance(R.string.skz_password_reset_sent, false, true, false).show(getSupportFragmentManager());
    }

    /**
     * Reflects into the hidden WindowManagerGlobal to list every window root and takes the last
     * one as the topmost, for example a dialog above the activity. Any failure, including an empty
     * list whose index of -1 throws, falls back to this activity's decor root.
     */
    private View getTopMostRootView() {
        try {
            Class windowManager;
            Method getRootViewMethod;
            windowManager = Class.forName("android.view.WindowManagerGlobal");
            Object windowManagerGlobal = windowManager.getMethod("getInstance").invoke(null); //class is singleton
            Method getViewRootNamesMethod = windowManager.getMethod("getViewRootNames");  //get all view root names

            getRootViewMethod = windowManager.getMethod("getRootView", String.class); //method for instance of ViewRootImpl
            String[] viewRootNames = (String[]) getViewRootNamesMethod.invoke(windowManagerGlobal); //get the array of viewRootNames
            View[] rootViews = new View[viewRootNames.length];
            for (int i = 0; i < viewRootNames.length; ++i) {
                String name = viewRootNames[i];
                View v = ((View) getRootViewMethod.invoke(windowManagerGlobal, name));
                rootViews[i] = v;
                ContraUtils.log("HomeActivity", "d", "Found root view: " + name + ": " + v);
            }
            return rootViews[rootViews.length - 1];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getWindow().getDecorView().getRootView();
    }

    /**
     * Draws the topmost root view through its drawing cache, copies the bitmap and then turns the
     * cache off. The JPEG is written to a new file in the cache. Any Throwable, out-of-memory
     * errors included, is printed, and the result is null if the file could not be created.
     */
    private File takeScreenshot() {
        View v;
        File f = null;
        try {
            v = getTopMostRootView();
            v.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(v.getDrawingCache());
            v.setDrawingCacheEnabled(false);
            f = getLanravoFileDirectory();
            compressBitmapToFile(f, bitmap);
        } catch (Throwable e) {
            // Several error may come out with file handling or OOM
            e.printStackTrace();
        }
        return f;
    }

    private File getImageFile(String filePath) {
        if (filePath.substring(0, 4).equals("file")) {
            filePath = filePath.substring(7);
        } else {
            System.err.println("file not found; did this url go through ImageHelperModule?");
        }
        return new File(filePath);
    }

    private File getLanravoFileDirectory() {
        File lanravoDir = null;
        try {
            // Lives in the app's private cache directory, which is also where the FileProvider URI
            // built in presentShareView points.
            lanravoDir = new File(getApplicationContext().getCacheDir(), "lanravo_images");
            if (!lanravoDir.exists()) {
                lanravoDir.mkdirs();
            }
            // Each call creates a uniquely named "Lanravo*.jpg" under cache/lanravo_images, so
            // repeated shares do not overwrite each other.
            return File.createTempFile("Lanravo", ".jpg", lanravoDir);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void compressBitmapToFile(File file, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 90; try-with-resources closes the stream even when compress or flush
            // throws.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public FragmentManager getHomeFragmentManager() {
        return getSupportFragmentManager();
    }

    /* Replay settings callback */
    private retrofit.Callback<ReplaySettings> replaySettingsCallback() {

        // Preferences are fetched once, when the callback is made, and shared by both outcomes.
        final LanravoPreferences prefGlobal = LanravoPreferences.instance(this);
        return new retrofit.Callback<ReplaySettings>() {
            @Override
            public void success(ReplaySettings replaySettings, Response response) {
                ContraUtils.log(getClass().getSimpleName(), "d", "Got replay settings: " + replaySettings.toString());
                // The full settings are stored before the beta flag is copied out of them; on
                // failure the earlier stored values stay.
                prefGlobal.updateReplaySettings(replaySettings);
                prefGlobal.setReplayBetaEnabled(replaySettings.getBetaEnabled());
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                ContraUtils.log(getClass().getSimpleName(), "d", "No response for replay settings");
            }
        };
    }

    public void checkScreenRecordPermission() {
        // The prompt is skipped when permissions were already acquired or LanravoContext already
        // holds replay result data. In those cases no semaphore is created and no wait happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && !mScreenRecordPermissionsAcquired && LanravoContext.getReplayResultData() == null) {
            // The calling thread blocks on this semaphore until onActivityResult releases it, so
            // callers must not be on the main thread: from there, runOnUiThread would launch the
            // prompt at once and the result could never be delivered.
            mScreenRecordingSemaphore = new Semaphore(0);
            runOnUiThread(() -> {
                MediaProjectionManager mMediaProjectionManager = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mMediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                }
                // On API 21 and later the manager is always fetched, so the platform's
                // screen-capture consent intent is started with SCREEN_RECORDING_PERMISSION_CODE.
                startActivityForResult(mMediaProjectionManager != null ? mMediaProjectionManager.createScreenCaptureIntent() : null, SCREEN_RECORDING_PERMISSION_CODE);
            });
            mScreenRecordingSemaphore.acquireUninterruptibly();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are routed by request code: PayPal and billing go to the controller, screen
        // capture stores its permission, one code goes to React, one to the card-scan module, and
        // all others to super.
        if (requestCode == 9) {
            mController.handlePayPalActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 32459) {
            mController.onBillingPackageActivityResult(requestCode, resultCode, data);
        } else if (requestCode == SCREEN_RECORDING_PERMISSION_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                LanravoContext.setReplayPermissions(resultCode, data);
            }
            // Released on both grant and denial, so the thread parked in
            // checkScreenRecordPermission always wakes. Only a RESULT_OK stores the projection
            // permission in LanravoContext.
            mScreenRecordingSemaphore.release();
        } else if (requestCode == 13002) {
            sReactInstanceManager.onActivityResult(this, requestCode, resultCode, data);
        } else if (requestCode == 551) {
            RNCardIOModule.handleActivityResult(requestCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public boolean isTutorialExists() {
        // Reads the settings map cached by updateGameSettings; the answer depends on whether the
        // tutorial_image_url key has been stored.
        return LanravoPreferences.instance(this).getSettings().containsKey("tutorial_image_url");
    }

    /**
     * Both setTitle overloads ignore the title, so calls from fragments or the base class never
     * change the window title.
     */
    @Override
    public void setTitle(int titleId) {
    }

    @Override
    public void setTitle(CharSequence title) {
    }

    /**
     * Drives a header from the back stack: at one entry or fewer the logo shows, at two or more
     * the title shows, and the back view is hidden in both cases. Its constructor routes back
     * clicks to onBackPressed and applies the state once at once.
     */
    private class StackListener implements View.OnClickListener, FragmentManager.OnBackStackChangedListener {
        FragmentManager mManager;
        View mBack, mLogo, mTitle;

        @Override
        public void onClick(View v) {
            onBackPressed();
        }

        @Override
        public void onBackStackChanged() {
            if (mManager.getBackStackEntryCount() <= 1) {
                mBack.setVisibility(View.GONE);
                mLogo.setVisibility(View.VISIBLE);
                mTitle.setVisibility(View.GONE);
            } else {
                mBack.setVisibility(View.GONE);
                mLogo.setVisibility(View.GONE);
                mTitle.setVisibility(View.VISIBLE);
            }
        }

        public StackListener(FragmentManager manager, View back, View logo, View title) {
            mManager = manager;
            mBack = back;
            mLogo = logo;
            mTitle = title;
            mBack.setOnClickListener(this);
            onBackStackChanged();
        }
    }

    private void updateAppBadgeCount() {
        // Badge = unread support messages (0 without a user) + unclaimed trophies + 1 if an LTO
        // should show; for example 2 + 3 + 1 = 6.
        int unreadCounts = (mLanravoUserPreferences.getUser() != null) ? mLanravoUserPreferences.getUser().getUnreadSupportMessageCount() : 0;
        int unclaimedTrophyCount = mLanravoUserPreferences.getUnclaimedTrophies();
        int unreadLTOCount = (mLanravoUserPreferences.getShouldShowLTO()) ? 1 : 0;

        ApplicationBadgeManager.setAppBadgeCount(getApplicationContext(), unreadCounts + unclaimedTrophyCount + unreadLTOCount);
    }

    /**
     * Stores the JS callback and context, then answers with the device contacts or with the
     * permission-needed error. The permission is only checked here, never requested, and the work
     * runs on the calling thread.
     */
    public void fetchDeviceContacts(Callback mContactsCallback, ReactApplicationContext reactContext) {

        if (mIsFetchingContacts) {
            return;
        }
        this.reactContext = reactContext;
        this.mContactsCallback = mContactsCallback;
        mIsFetchingContacts = true;

        if (LanravoApplicationDelegate.getPermissionUtils().hasPermission(Manifest.permission.READ_CONTACTS)) {
            invokeContactsCallbackWithDeviceContacts();
        } else {
            invokeContactsCallbackWithPermissionDenied();
        }
    }

    /**
     * Invokes JS callback with contacts informations found on device, if any, to be passed
     * in as success value.
     */
    private void invokeContactsCallbackWithDeviceContacts() {

        ContentResolver cr = reactContext.getContentResolver();

        // The ones we must return to JS:
        ArrayList<Contact> contactList = new ArrayList<>();

        // Temporary storage to collate phone and email data while traversing cursor:
        HashMap<Long, ArrayList<String>> numbersForRawId = new HashMap<>();
        HashMap<Long, ArrayList<String>> emailsForRawId = new HashMap<>();
        HashMap<Long, ArrayList<String>> numbersForContactId = new HashMap<>();
        HashMap<Long, ArrayList<String>> emailsForContactId = new HashMap<>();

        // Android's contacts are stored in a two level hierarchy:
        // ContactsContract.RawContacts.CONTENT_URI
        //        ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        //        ContactsContract.CommonDataKinds.Email.CONTENT_URI
        // ContactsContract.Contacts.CONTENT_URI
        // We will construct the phone and email data out of order for each Contact:
        // First pull all the phone numbers against their raw contact's id
        // Then pull the emails against their raw contact's id
        // Then link the raw contact's id with their contact id
        // Then extract the phone and emails and move to contact id.
        // Then pull each contact with their phone numbers (or not) and emails (or not) and push to list.

        // First, phones:
        String[] phonesProjection = new String[]{
                ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER
        };
        int PHONES_RAW_CONTACT_ID = 0;
        int PHONES_NUMBER = 1;
        Cursor phoneCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phonesProjection, null, null, null);
        if (phoneCursor != null) {
            while (phoneCursor.moveToNext()) {
                long raw_contact_id = phoneCursor.getLong(PHONES_RAW_CONTACT_ID);
                String number = phoneCursor.getString(PHONES_NUMBER);
                if (number == null) {
                    continue;
                }
                // Phone numbers are collected per raw contact, keeping duplicates; rows without a
                // number are skipped.
                ArrayList<String> numbers = numbersForRawId.get(raw_contact_id);
                if (numbers == null) {
                    numbers = new ArrayList<>();
                }
                numbers.add(number);
                numbersForRawId.put(raw_contact_id, numbers);
            }
            phoneCursor.close();
        }

        // Next, emails:
        String[] emailsProjection = new String[]{
                ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID,
                ContactsContract.CommonDataKinds.Email.ADDRESS
        };
        int EMAILS_RAW_CONTACT_ID = 0;
        int EMAILS_EMAIL = 1;
        Cursor emailCursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, emailsProjection, null, null, null);
        if (emailCursor != null) {
            while (emailCursor.moveToNext()) {
                long raw_contact_id = emailCursor.getLong(EMAILS_RAW_CONTACT_ID);
                String email = emailCursor.getString(EMAILS_EMAIL);
                if (email == null) {
                    continue;
                }
                ArrayList<String> emails = emailsForRawId.get(raw_contact_id);
                if (emails == null) {
                    emails = new ArrayList<>();
                }
                emails.add(email);
                emailsForRawId.put(raw_contact_id, emails);
            }
            emailCursor.close();
        }

        // Then the raw contacts:
        String[] rawContactsProjection = new String[]{
                ContactsContract.RawContacts._ID,
                ContactsContract.RawContacts.CONTACT_ID
        };
        int RAW_CONTACTS_ID = 0;
        int RAW_CONTACTS_CONTACT_ID = 1;
        Cursor rawCursor = cr.query(ContactsContract.RawContacts.CONTENT_URI, rawContactsProjection, null, null, null);
        if (rawCursor != null) {
            while (rawCursor.moveToNext()) {
                long raw_contact_id = rawCursor.getLong(RAW_CONTACTS_ID);
                long contact_id = rawCursor.getLong(RAW_CONTACTS_CONTACT_ID);
                ArrayList<String> phones = numbersForRawId.get(raw_contact_id);
                ArrayList<String> emails = emailsForRawId.get(raw_contact_id);

                ArrayList<String> phones2 = numbersForContactId.get(contact_id);
                ArrayList<String> emails2 = emailsForContactId.get(contact_id);

                // When a contact has no list yet, the raw contact's list object itself is stored,
                // and later raw contacts append into it. For example, raw contacts 10 ["a"] and 11
                // ["b"] under contact 5 give contact 5 ["a", "b"].
                if (phones != null) {
                    if (phones2 == null) {
                        numbersForContactId.put(contact_id, phones);
                    } else {
                        phones2.addAll(phones);
                        numbersForContactId.put(contact_id, phones2);
                    }
                }


                if (emails != null) {
                    if (emails2 == null) {
                        emailsForContactId.put(contact_id, emails);
                    } else {
                        emails2.addAll(emails);
                        emailsForContactId.put(contact_id, emails2);
                    }

                }
            }
            rawCursor.close();
        }

        // Then the contacts:
        String[] projection = new String[]{
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME
        };
        int CONTACTS_ID = 0;
        int CONTACTS_DISPLAY_NAME = 1;
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                projection, null, null, null);
        if (cur != null) {
            while (cur.moveToNext()) {
                String idString = cur.getString(CONTACTS_ID);
                // Contact ids arrive as strings and are converted to Long keys to match the maps
                // built from the raw-contact cursor.
                ArrayList<String> numbers = numbersForContactId.get(Long.valueOf(idString));
                ArrayList<String> emails = emailsForContactId.get(Long.valueOf(idString));

                String displayName = cur.getString(CONTACTS_DISPLAY_NAME);
                // Split on single spaces: "Ana Maria Lopez" gives first "Ana" and last "Lopez",
                // with middle parts dropped. A one-word name gets last "". A null name gives ""
                // for both.
                String[] nameParts = displayName != null ? displayName.split(" ") : new String[]{""};

                String firstName = nameParts[0];
                String lastName = nameParts.length > 1 ? nameParts[nameParts.length - 1] : "";

                Contact contact = Contact.createContact(displayName,
                        firstName,
                        lastName,
                        (numbers == null) ? null : numbers.toArray(new String[numbers.size()]),
                        (emails == null) ? null : emails.toArray(new String[emails.size()]),
                        idString);
                contactList.add(contact);
            }
            cur.close();
        }
        // Ship those back to JS:
        WritableArray contacts = Contact.asWritableArray(contactList);
        // Cleared before the callback, so a fetch started from inside the callback is not blocked.
        mIsFetchingContacts = false;
        if (mContactsCallback != null) {
            mContactsCallback.invoke(null, contacts);
        }
    }

    /**
     * Answers with an empty contact array and a null error.
     */
    private void invokeContactsCallbackWithNoContacts() {
        mIsFetchingContacts = false;
        mContactsCallback.invoke(null, Contact.asWritableArray(new ArrayList<>()));
    }

    private void invokeContactsCallbackWithPermissionDenied() {
        mIsFetchingContacts = false;
        if (mContactsCallback != null) {
            // The first argument carries the error code and the contacts are null, so JS tells a
            // denial apart from an empty list.
            mContactsCallback.invoke("SKZContactsNeedPermission", null);
        }
    }

    /**
     * Bridges interstitial events: a load dismisses the progress modal and shows the shared
     * interstitial once it is ready. A failure reports false to JS and tears the provider down. A
     * dismissal tears it down, reports true at once, and then clears its activity reference.
     */
    class MopubEventsDelegate implements MoPubInterstitial.InterstitialAdListener {
        public HomeActivity homeActivity;
        public Callback callback;

        public MopubEventsDelegate(HomeActivity homeActivity) {
            this.homeActivity = homeActivity;
        }

        @Override
        public void onInterstitialLoaded(MoPubInterstitial interstitial) {
            AdProviderMoPub.readyToDisplayAds = true;
            ProgressModalDialog.dismiss(getSupportFragmentManager());
            if (interstitial.isReady()) {
                AdProviderMoPub.mInterstitial.show();
            }
        }

        @Override
        public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
            homeActivity = null;
            ContraUtils.log(getClass().getSimpleName(), "d", String.format("Mopub failed to load %s", errorCode.toString()));
            ProgressModalDialog.dismiss(getSupportFragmentManager());
            if (callback != null) {
                callback.invoke(false);
            }
            AdProviderMoPub.onDestroy();
        }

        @Override
        public void onInterstitialShown(MoPubInterstitial interstitial) {
            AdProviderMoPub.readyToDisplayAds = false;
        }

        @Override
        public void onInterstitialClicked(MoPubInterstitial interstitial) {

        }

        @Override
        public void onInterstitialDismissed(MoPubInterstitial interstitial) {
            AdProviderMoPub.onDestroy();
            new android.os.Handler().postDelayed(() -> {
                // After 500 ms, the held activity is finished only if it is no longer the current
                // static instance; the reference is dropped either way.
                if (HomeActivity.getHomeActivity() != homeActivity && homeActivity != null) {
                    homeActivity.finish();
                }
                homeActivity = null;
            }, 500);
            if (callback != null) {
                callback.invoke(true);
            }

        }
    }

    /**
     * Send a custom local notification.
     */

    public void sendLocalNotification(String title, String content) {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("SYNC_LOCAL_NOTIFICATION", true);
        // The request code keeps the low 28 bits of the current time, so it is a non-negative int
        // that differs between calls, and FLAG_UPDATE_CURRENT refreshes the extras of a matching
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) (System.currentTimeMillis() & 0xfffffff), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Bitmap bitmap = AppUtils.getBitmapFromDrawable(getPackageManager().getApplicationIcon(getApplicationInfo()));
        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setChannelId(CHANNEL_ID)
                .setSmallIcon(R.drawable.search_icon)
                .setLargeIcon(bitmap)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                .setPriority(Notification.PRIORITY_HIGH)
                .setDefaults(Notification.DEFAULT_SOUND)
                .build();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel must exist before notify on Android O and later; creating a channel that
        // already exists leaves it as it is.
        initializeNotificationChannel();

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(mChannel);
        }
        // Id 0 is used every time, so each new local notification replaces the previous one.
        notificationManager.notify(0, notification);
    }

    private void initializeNotificationChannel() {
        // Built lazily, at most once per activity instance, and only on API levels that have
        // channels.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mChannel == null) {
            mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        }
    }

    public boolean isHomeScreenMounted() {
        return mIsHomeScreenMounted;
    }

    public static void setCurrentChatRoomName(String roomName) {
        // Static pass-through that stores the current chat room name through
        // HomeActivityControllerImpl.
        HomeActivityControllerImpl.setChatRoom(roomName);
    }

    /**
     * Only READ_CONTACTS is handled: a grant returns the device contacts and a denial returns an
     * empty list. Other permissions are only logged.
     */
    private void handlePermissionResults(String permission, boolean isGranted) {
        switch (permission) {
            case Manifest.permission.READ_CONTACTS:
                if (isGranted) {
                    invokeContactsCallbackWithDeviceContacts();
                } else {
                    invokeContactsCallbackWithNoContacts();
                }
                break;
            default:
                ContraUtils.log("HOME_ACTIVITY", "d", "Unhandled Permission: " + permission + ": " + isGranted);
                break;
        }
    }

    /**
     * Registered in onCreate, but the body is empty, so preference changes have no effect here.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }
}
