/*
 * Runs the startup screen: it checks the device, initializes settings, logs in or creates a user,
 * downloads theme, bundle and images, then opens either the welcome screen or the home screen.
 * Each step is an asynchronous callback that starts the next, so control passes from setupLanravo
 * through fetchOtaConfig, the three download methods and the ad-unit fetch to launchNextActivity.
 * A nested controller animates a progress bar, and ProgressSteps gives each step its band of
 * percent. The callbacks share retryCount, used by every retried step, and the loadFinished and
 * canLaunchNewActivity flags, which let the next screen open from the final callback or, after a
 * pause, from onResume. Failures retry, skip a step, or open an error or rooted-device screen
 * whose result onActivityResult handles.
 */
package com.lanravo.activity;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanravo.R;
import com.lanravo.Lanravo;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.LanravoControlCenter;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.model.MoPubAdUnits;
import com.lanravo.model.OTAConfig;
import com.lanravo.model.SettingCell;
import com.lanravo.mopub.mobileads.AdProviderMoPub;
import com.lanravo.mopub.mobileads.FTUEInterstitialDelegate;
import com.lanravo.mopub.mobileads.MoPubErrorCode;
import com.lanravo.mopub.mobileads.MoPubInterstitial;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.react.modules.ReactStyleManagerModule;
import com.lanravo.storage.FileUpdateFailedException;
import com.lanravo.storage.FileUpdateProgressReceiver;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.tracking.TrackManager;
import com.lanravo.util.AbortObserver;
import com.lanravo.util.AppUtils;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.GameUtils;
import com.lanravo.util.ImagePrefetcher;
import com.lanravo.util.RootUtil;
import com.lanravo.util.SecurityUtil;
import com.lanravo.util.LanravoConstants;
import com.lanravo.util.LanravoStyleManager;
import com.squareup.picasso.Picasso;

import dagger.BindsInstance;
import dagger.Subcomponent;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

import javax.inject.Inject;
import javax.inject.Scope;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;

public class LoadingActivity extends LanravoInternalActivity implements LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, LoadingActivity> {
    private static final String TAG = "LoadingActivity";

    /**
     * Guard for setupLanravo so the startup chain runs once per attempt; only retrySetupLanravo
     * clears it.
     */
    private boolean hasLaunchedLanravo = false;
    @Inject
    LanravoReactNativeController mLanravoReactNativeController;
    @Inject
    public ImagePrefetcher mImagePrefetcher;
    @Inject
    public ApiClient mApiClient;
    @Inject
    public LanravoApi mLanravoApi;

    /**
     * Delay per 1% tick of the animated bar, so moving from 0 to the INITIAL_SETTINGS end of 9
     * takes about eleven ticks, roughly 110 ms.
     */
    private final int QUICK_PROGRESS_TICK_MS = 10;
    private ProgressBarController progressBarController;
    /**
     * Key that preloadMoPubSlideshowIfNeeded resolves against the stored ad units to find the
     * interstitial unit id.
     */
    private String MOPUB_AD_KEY = "ftue_video";
    /**
     * Static handle returned by getInstance; set in onCreate and cleared in onDestroy, so callers
     * get null when no instance is alive.
     */
    private static LoadingActivity mLoadingActivity;

    private static final int MAX_RETRIES_PER_STEP = 3;
    /**
     * One counter shared by all retried steps; each step resets it to 0 on success, and
     * shouldRetryStep resets it when it gives up, so a new step starts with a full set of retries.
     */
    private int retryCount = 0;

    private Component mLoadingActivityComponent;
    /**
     * Set only when this launch created the account; it forces the welcome screen through
     * shouldShowWelcomeActivity.
     */
    private boolean didCreateUser = false;

    /**
     * True when the interstitial finished loading; onResume uses it to release the ad provider
     * when it launches the next screen late.
     */
    public boolean interstitialLoaded;
    /**
     * Set by the final load callbacks; if they ran while the activity was paused, onResume sees
     * this and opens the next screen.
     */
    public boolean loadFinished = false;
    /**
     * True only between onResume and onPause; the final callbacks launch the next screen only
     * while it is true.
     */
    private boolean canLaunchNewActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Dagger setup and injection run before super.onCreate, so the injected fields are already
        // set when the base class's onCreate runs.
        LanravoApplicationDelegate.initDagger(this);
        inject(LanravoApplicationDelegate.getComponent(), this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_loading_activity);
        setupBackground();
        setupFont();
        // The controller looks up its views in its constructor, so it must be created after
        // setContentView.
        progressBarController = new ProgressBarController(this);
        progressBarController.setProgressBar(0);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ContraUtils.log(TAG, "d", "onCreate finished");
        LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("OTA_START");
        // Published last, after the layout and the progress controller exist.
        mLoadingActivity = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        canLaunchNewActivity = true;

        // Loading completed while the activity was paused, so the launch the callbacks skipped
        // happens here instead.
        if (loadFinished) {
            new Handler().postDelayed(() -> launchNextActivity(), 100);
            // The interstitial callback releases the provider only when it launches right away;
            // when the launch was deferred, the release happens here.
            if (interstitialLoaded) {
                AdProviderMoPub.onDestroy();
            }
        } else {
            ViewGroup loadingContainer = findViewById(R.id.container);
            // The container fades in only while its alpha is 0; the 500 ms start delay keeps the
            // background visible first.
            if (loadingContainer.getAlpha() == 0) {
                ObjectAnimator fadeIn = ObjectAnimator.ofFloat(loadingContainer, "alpha", 1f);
                fadeIn.setDuration(300).setStartDelay(500);
                fadeIn.start();
            }
            // Runs on every resume, but the hasLaunchedLanravo guard stops a second chain once one
            // has started.
            setupLanravo();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the load callbacks from starting another activity while this one is in the
        // background.
        canLaunchNewActivity = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLoadingActivity = null;
    }

    public static LoadingActivity getInstance() {
        return mLoadingActivity;
    }

    public void inject(LanravoApplicationDelegate.AppComponent applicationComponent, LoadingActivity loadingActivity) {
        // The builder binds this activity instance and an empty ActivityModule, then inject fills
        // the @Inject fields of this object.
        mLoadingActivityComponent = applicationComponent.loadingActivityBuilder().loadingActivity(loadingActivity).activityModule(new ActivityModule()).build();
        mLoadingActivityComponent.inject(this);
    }

    private void setupBackground() {
        ImageView background = findViewById(R.id.loading_background_image);
        ImageView opacity = findViewById(R.id.loading_opacity);
        // The style manager returns a Drawable or a Uri; any other value leaves the background
        // image view unchanged.
        Object chosenBackground = LanravoStyleManager.getBackground(this);

        if (chosenBackground instanceof Drawable) {
            if (background != null) {
                background.setBackground((Drawable) chosenBackground);
            }
        } else if (chosenBackground instanceof Uri) {
            if (background != null) {
                // A Uri background loads asynchronously through Picasso, so it may appear after
                // the screen is shown.
                Picasso.get().load((Uri) chosenBackground).into(background);
            }
        }

        // The overlay is dimmed to 75% opacity above whichever background was applied.
        opacity.setAlpha(0.75f);
    }

    private void setupFont() {
        TextView lanravo = findViewById(R.id.loading_lanravo_text);
        TextView poweredBy = findViewById(R.id.loading_powered_text);

        // The typeface is created from the asset on each call and applied to both labels.
        Typeface lanravoFont = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/SuiGeneris.ttf");
        lanravo.setTypeface(lanravoFont);
        poweredBy.setTypeface(lanravoFont);
    }

    @Override
    public void onBackPressed() {
        // Moves the task to the background instead of finishing, so a running startup chain is not
        // torn down by the back key.
        moveTaskToBack(true);
    }

    @Override
    public void navigateTo(Fragment fragmentToLoad) {
        // This activity does no fragment navigation; the request is only logged.
        ContraUtils.log(TAG, "d", String.format("navigateTo(%s) -> NULL OP", fragmentToLoad.getClass().getSimpleName()));
    }

    /**
     * Called after the error screen closes; clearing the guard and the bar lets setupLanravo start
     * a fresh chain with its animations beginning at 0.
     */
    private void retrySetupLanravo() {
        hasLaunchedLanravo = false;
        progressBarController.progressBar.setProgress(0);
        setupLanravo();
    }

    /**
     * Runs the startup chain once. The flag is set after initialize() is called, so later onResume
     * calls return here instead of starting a second chain; retrySetupLanravo clears it first. A
     * rooted or unattested device stops here without setting the flag, so each resume checks
     * again.
     */
    private void setupLanravo() {
        if (hasLaunchedLanravo) {
            return;
        }

        // isDeviceRooted may also ask for attestation or schedule the rooted-device screen; a true
        // result stops the chain without setting the guard.
        if (isDeviceRooted(this)) {
            return;
        }

        LanravoControlCenter.create(this);
        LanravoControlCenter lanravoControlCenter = LanravoControlCenter.get();
        // The bar starts at 0, and stepProgress stops only after passing the target, so this
        // animation settles at 2.
        progressBarController.slowSetProgressBar(ProgressSteps.INITIAL_SETTINGS.start + 1, QUICK_PROGRESS_TICK_MS, null);
        lanravoControlCenter.initialize(this, new LanravoControlCenter.InitializationListener() {

            @Override
            public void onSuccess() {
                ContraUtils.log(TAG, "d", "Initial Settings Success");
                initializeServicesAndPrefs();
                // A stored grant means a user exists, so account creation is skipped and the chain
                // goes straight to the OTA config.
                if (isUserLoggedIn()) {
                    ContraUtils.log(TAG, "d", "User is currently logged in, going to OTA download");
                    didCreateUser = false;
                    progressBarController.slowSetProgressBar(ProgressSteps.INITIAL_SETTINGS.end, QUICK_PROGRESS_TICK_MS, null);
                    fetchOtaConfig();
                } else {
                    ContraUtils.log(TAG, "d", "No user currently logged in, creating a new user account");
                    progressBarController.slowSetProgressBar(ProgressSteps.INITIAL_SETTINGS.end, QUICK_PROGRESS_TICK_MS, null);
                    createNewUser();
                }
            }

            @Override
            public void onError(String errorMessage, LanravoConstants.AppDisabledMode appDisabledMode) {
                ContraUtils.log(TAG, "e", errorMessage);
                // Initialization errors go straight to the disabled-app screen with the mode the
                // control center reported; its result triggers a retry or an exit.
                launchErrorActivity(appDisabledMode, errorMessage);
            }
        });

        // Set as soon as initialize() returns, before its callbacks run, so a resume during
        // initialization does not start a second chain.
        hasLaunchedLanravo = true;
    }


    private void createNewUser() {
        mApiClient.createUserAndLogIn(new LanravoCallback(this, false, false) {
            @Override
            public void success(Object result) {
                ContraUtils.log(TAG, "d", "Created new user account, fetching settings for pre-segmentation");
                retryCount = 0;

                // Marks this launch as having created the account; shouldShowWelcomeActivity then
                // picks the welcome screen even when the first-launch flag says otherwise.
                didCreateUser = true;

                // A new account has not seen the welcome flow, which also lets
                // shouldBypassStartupDownloadsForFTUE skip the downloads when the preference asks
                // for it.
                LanravoUserPreferences.instance(LoadingActivity.this).setHasSeenFTUE(false);
                // Check-in is fire-and-forget: its result is only logged and the chain continues
                // without waiting.
                checkInNewUser();

                progressBarController.slowSetProgressBar(ProgressSteps.CREATE_USER.end, QUICK_PROGRESS_TICK_MS, null);
                refetchSettingsForNewUser();
            }

            @Override
            public void failure(LanravoError error) {
                ContraUtils.log(TAG, "d", "Error creating new user account: " + error.getMessage());

                // Only network-type failures are retried, up to three extra attempts; any other
                // failure, or a fourth failure, opens the no-network error screen.
                if (shouldRetryStep(error)) {
                    createNewUser();
                } else {
                    launchErrorActivity(LanravoConstants.AppDisabledMode.NO_NETWORK_MODE, null);
                }
            }
        }, this);
    }

    private void refetchSettingsForNewUser() {
        mLanravoApi.getSettings(new Callback<SettingCell[]>() {

            @Override
            public void success(SettingCell[] settingCells, Response response) {
                ContraUtils.log(TAG, "d", "Successfully fetched settings for new user account");
                retryCount = 0;
                // Settings are refetched so values tied to the new account are in preferences
                // before the download steps read their enable flags.
                LanravoPreferences.instance(LoadingActivity.this).updateSettings(settingCells);
                progressBarController.slowSetProgressBar(ProgressSteps.NEW_USER_SETTINGS.end, QUICK_PROGRESS_TICK_MS, null);
                fetchOtaConfig();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                ContraUtils.log(TAG, "d", "Error fetching settings for new user account: " + retrofitError.getMessage());

                // A settings failure is not fatal: after the retries run out, the chain continues
                // to the OTA config with the settings already stored.
                if (shouldRetryStep(retrofitError)) {
                    refetchSettingsForNewUser();
                } else {
                    progressBarController.slowSetProgressBar(ProgressSteps.NEW_USER_SETTINGS.end, QUICK_PROGRESS_TICK_MS, null);
                    fetchOtaConfig();
                }
            }
        });
    }

    private void checkInNewUser() {
        // Reads the user id from user preferences, so it is called only from the account-creation
        // success path.
        mApiClient.user().userCheckin(LanravoUserPreferences.instance(this).getUser().getId(), new UserApi.DummyRequest(),
                new LanravoCallback<Response>(null, false, false) {
                    @Override
                    public void success(Response response) {
                        ContraUtils.log(TAG, "i", "userCheckin success");
                    }

                    @Override
                    public void failure(LanravoError error) {
                        ContraUtils.log(TAG, "e", "userCheckin failure: " + error.getMessage());
                    }
                });
    }

    private void fetchOtaConfig() {
        // When downloads are bypassed for the welcome flow or the packaged bundle is forced, the
        // bar animates toward 99 and stepProgress stops there, because the next tick would reach
        // 100; the ad-unit fetch then runs.
        if (shouldBypassStartupDownloadsForFTUE() || shouldForcePackagedOtaBundle()) {
            progressBarController.slowSetProgressBar(ProgressSteps.IMAGES.end, QUICK_PROGRESS_TICK_MS, () -> getMoPubUnitsAndLaunch());
            return;
        }

        ContraUtils.log(TAG, "d", "Fetching OTA version config");
        mLanravoApi.getOTAVersionConfig(new Callback<OTAConfig>() {
            @Override
            public void success(OTAConfig otaConfig, Response response) {
                retryCount = 0;
                // The stored config is what shouldDownloadBundle reads through isOtaConfigRequired
                // and getOtaConfigBundleUrl.
                LanravoPreferences.instance(LoadingActivity.this).setOtaConfig(otaConfig);
                ContraUtils.log(TAG, "d", "OTA version config fetched, proceed to theme updates.");
                startOtaDownloads();

            }

            @Override
            public void failure(RetrofitError retrofitError) {
                ContraUtils.log(TAG, "w", "Failed to fetch OTA config: " + retrofitError.getMessage());
                // A failed config fetch is not retried; the downloads go ahead with whatever
                // config preferences already hold.
                startOtaDownloads();
            }
        });
    }

    private void startOtaDownloads() {
        // Animates to the OTA_CONFIG end of 39, settling at 40, before the theme step starts from
        // the callback.
        progressBarController.slowSetProgressBar(ProgressSteps.OTA_CONFIG.end, QUICK_PROGRESS_TICK_MS, () -> downloadThemeAndMoveToNextStep());
    }

    private void downloadThemeAndMoveToNextStep() {
        // Skipped when theme loading is disabled or downloads are bypassed; the bar then animates
        // through the THEME band, settling at 50.
        if (!shouldDownloadTheme()) {
            progressBarController.slowSetProgressBar(ProgressSteps.THEME.end, QUICK_PROGRESS_TICK_MS, () -> downloadOtaAndMoveToNextStep());
            return;
        }

        mLanravoReactNativeController.updateThemeWithProgress(new FileUpdateProgressReceiver(new FileUpdateProgressReceiver.Callback() {
            @Override
            public void onError(Exception e) {
                ContraUtils.log(TAG, "d", "Theme download error: " + e.getMessage());
                // File errors with a code of 400 or more are retried; otherwise the theme is
                // skipped and the chain moves to the bundle.
                if (shouldRetryStep(e)) {
                    downloadThemeAndMoveToNextStep();
                } else {
                    progressBarController.slowSetProgressBar(ProgressSteps.THEME.end, QUICK_PROGRESS_TICK_MS, () -> downloadOtaAndMoveToNextStep());
                }
            }

            @Override
            public void onProgress(int progress) {
                ContraUtils.log(TAG, "d", "Theme download progress " + progress);
                // Maps the download percent into the THEME band; 50% gives 40 + 50 * 9 / 100 = 44
                // with integer division.
                progressBarController.incrementProgress(ProgressSteps.THEME, progress);
            }

            @Override
            public void onCompleted(boolean updated) {
                LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("OTA_THEME_LOAD_COMPLETE");
                ContraUtils.log(TAG, "d", "Theme download completed");
                retryCount = 0;
                // On completion the chain moves on directly, without animating to the THEME end.
                downloadOtaAndMoveToNextStep();
            }
        }));
    }

    private void downloadOtaAndMoveToNextStep() {
        // Needs bundle loading enabled, the config marked as required with a bundle URL, and no
        // welcome-flow bypass; otherwise the bar animates through the OTA band to 75.
        if (!shouldDownloadBundle()) {
            progressBarController.slowSetProgressBar(ProgressSteps.OTA.end, QUICK_PROGRESS_TICK_MS, () -> downloadImagePrefetchListAndMoveToNextStep());
            return;
        }

        mLanravoReactNativeController.updateOtaPackageWithProgress(new FileUpdateProgressReceiver(new FileUpdateProgressReceiver.Callback() {
            @Override
            public void onError(Exception e) {
                ContraUtils.log(TAG, "d", "OTA download error: " + e.getMessage());
                if (shouldRetryStep(e)) {
                    downloadOtaAndMoveToNextStep();
                } else {
                    // After the retries run out, the bundle is skipped and the chain moves to the
                    // image list without animating the bar.
                    downloadImagePrefetchListAndMoveToNextStep();
                }
            }

            @Override
            public void onProgress(int progress) {
                ContraUtils.log(TAG, "d", "OTA download progress " + progress);
                // Maps the percent into the OTA band; 40% gives 50 + 40 * 24 / 100 = 59.
                progressBarController.incrementProgress(ProgressSteps.OTA, progress);
            }

            @Override
            public void onCompleted(boolean updated) {
                LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("OTA_VERSION_LOAD_COMPLETE");
                retryCount = 0;
                ContraUtils.log(TAG, "d", "OTA download completed");

                downloadImagePrefetchListAndMoveToNextStep();
            }
        }));
    }

    private void downloadImagePrefetchListAndMoveToNextStep() {
        // Without image loading the bar animates toward 99 and the ad-unit fetch follows, as in
        // the bypass case.
        if (!shouldDownloadImages()) {
            progressBarController.slowSetProgressBar(ProgressSteps.IMAGES.end, QUICK_PROGRESS_TICK_MS, () -> getMoPubUnitsAndLaunch());
            return;
        }

        mLanravoReactNativeController.updateImagePrefetchListWithProgress(new FileUpdateProgressReceiver(new FileUpdateProgressReceiver.Callback() {
            @Override
            public void onError(Exception e) {
                ContraUtils.log(TAG, "e", "Image Prefetch List download error: " + e.getMessage());
                // Whether the list download fails for good or completes, prefetching runs next
                // using whatever list the controller holds.
                if (shouldRetryStep(e)) {
                    downloadImagePrefetchListAndMoveToNextStep();
                } else {
                    prefetchImagesAndMoveToNextStep();
                }
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onCompleted(boolean updated) {
                ContraUtils.log(TAG, "d", "Image Prefetch List download completed");
                retryCount = 0;
                prefetchImagesAndMoveToNextStep();
            }
        }));
    }

    private void prefetchImagesAndMoveToNextStep() {
        // The controller supplies the image list as a JSON string; error and completion both
        // continue to the ad-unit fetch, so image failures never block the launch.
        mImagePrefetcher.prefetchImages(
                mLanravoReactNativeController.getImagePrefetchJsonString(),
                this,
                new ImagePrefetcher.Callback() {
                    @Override
                    public void onImageDownloaded() {
                        // The percent argument is ignored for IMAGES; the controller counts
                        // downloaded images instead.
                        progressBarController.incrementProgress(ProgressSteps.IMAGES, 0);
                    }

                    @Override
                    public void onInitialize(int numImages) {
                        // Must run before any onImageDownloaded, because it sets the divisor and
                        // resets the count used by incrementProgress.
                        progressBarController.setTotalImageCount(numImages);
                    }

                    @Override
                    public void onError(Exception error) {
                        ContraUtils.log(TAG, "e", String.format(" Image prefetching failed: %s", error.getMessage()));
                        getMoPubUnitsAndLaunch();
                    }

                    @Override
                    public void onCompletion() {
                        ContraUtils.log(TAG, "d", "Image prefetching success: ");
                        LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("OTA_IMAGE_LOAD_COMPLETE");
                        getMoPubUnitsAndLaunch();
                    }
                }
        );
    }

    /**
     * Retries only file-update failures with a code of 400 or more and network-kind request
     * failures. With three network failures in a row the counter goes 1, 2, 3 and each returns
     * true; a fourth finds 3, not below 3, and resets the counter and returns false, for four
     * attempts in all.
     */
    private boolean shouldRetryStep(Exception exception) {
        if ((exception instanceof FileUpdateFailedException && ((FileUpdateFailedException) exception).getCode() >= 400)
            || (exception instanceof RetrofitError && ((RetrofitError) exception).getKind() == RetrofitError.Kind.NETWORK)) {
            if (retryCount < MAX_RETRIES_PER_STEP) {
                retryCount++;
                return true;
            }
        }

        retryCount = 0;
        return false;
    }

    private void initializeServicesAndPrefs() {
        // Runs only after initialization succeeded, before the login check, so the tracker and
        // launch preferences are ready for every later step.
        Lanravo.mIsLanravoActivityInForeground = true;

        TrackManager.initTracker(getApplicationContext());

        handleLaunchPrefs(this);

        AbortObserver.getInstance().checkForAbortedStates(this);

        LanravoControlCenter.get().cancelUnfinishedGameNotification(this);

        // Environment and version checks run only when no required variables are missing; the
        // missing list is checked again in launchNextActivity and passed to the next screen.
        ArrayList<String> missingVariables = AppUtils.checkVariables(this);
        if (missingVariables.size() == 0) {
            AppUtils.checkEnvironment(this);
            AppUtils.checkAppCodeVersion(this);
        }

        LanravoApplicationDelegate.getDeviceUtils().sendPreviousOrientation();
    }

    public static boolean canProcessDeepLink(Class activity, Intent intent) {
        // Deep links go only to the home screen, compared by simple class name ignoring case, and
        // need an intent with a data URI or a pushMessageBundle extra.
        return activity.getSimpleName().equalsIgnoreCase(HomeActivity.class.getSimpleName()) && intent != null && (intent.getData() != null || intent.hasExtra("pushMessageBundle"));
    }

    private void handleLaunchPrefs(Activity activity) {

        LanravoPreferences lanravoPreferences = LanravoPreferences.instance(activity);
        LanravoUserPreferences lanravoUserPreferences = LanravoUserPreferences.instance(activity);

        // Clears the stored presentation orientation and copies the current server URL and game id
        // into the last-known values.
        lanravoPreferences.setCurrentPresentationOrientation(null);
        lanravoPreferences.setLastKnownServerUrl(lanravoPreferences.getServerUrl());
        lanravoPreferences.setLastKnownGameId(lanravoPreferences.getGameId());
        lanravoPreferences.setLastKnownVersionCode("25.0.22.378");

        // A skip preference of YES, in any case, marks the welcome flow as seen, which sends the
        // launch to the home screen.
        if (lanravoPreferences.getSkipFTUE().equalsIgnoreCase("YES")) {
            lanravoUserPreferences.setSeenFTUE(true);
        }
    }

    private boolean isDeviceRooted(Activity activity) {
        LanravoPreferences lanravoPreferences = LanravoPreferences.instance(activity);
        // A rooted flag saved earlier keeps the device blocked even when RootUtil no longer
        // detects root.
        boolean isDeviceRooted = lanravoPreferences.getDeviceIsRooted() || RootUtil.isDeviceRooted(activity);

        if (!isDeviceRooted) {
            int attestationState = lanravoPreferences.getAttestationState();

            if (attestationState == -1) {
                // No attestation result yet; request one
                SecurityUtil.getAttestation(activity);
                return isDeviceRooted;
            } else if (attestationState == 0) {
                isDeviceRooted = true;
            }
        }

        if (isDeviceRooted) {
            // Saving the flag makes every later launch stop at this check.
            LanravoPreferences.instance(activity).setDeviceIsRooted(true);

            // The rooted screen opens after one second on the main looper; its result exits the
            // app through onActivityResult.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                showRootedDeviceDetected(activity);
            }, 1000);
        }

        return isDeviceRooted;
    }

    private void showRootedDeviceDetected(Activity activity) {
        ContraUtils.log(TAG, "w", "Rooted device, launching rooted activity");
        // Request code 6777 is matched in onActivityResult, which exits the app when the screen
        // returns.
        activity.startActivityForResult(new Intent(activity, RootedDeviceDetected.class), 6777);
        activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    private void launchErrorActivity(LanravoConstants.AppDisabledMode mode, String integrationErrorMessage) {
        Intent errorIntent = new Intent(this, AppDisabledActivity.class);
        // The mode travels as its enum name; the message is attached only for INTEGRATION_ERROR.
        errorIntent.putExtra("AppDisabledMode", mode.name());
        if (mode == LanravoConstants.AppDisabledMode.INTEGRATION_ERROR) {
            errorIntent.putExtra("IntegrationErrorMessage", integrationErrorMessage);
        }
        // Request code 4875 is matched in onActivityResult to decide between exit and retry.
        startActivityForResult(errorIntent, 4875);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 4875) {
            // Closing the error screen exits when exit is allowed; otherwise the whole chain runs
            // again after 200 ms. Other request codes, such as 2455 from launchNextActivity, are
            // ignored.
            if (LanravoPreferences.instance(this).isExitAllowed()) {
                GameUtils.exitLanravo(this);
            } else {
                new Handler().postDelayed(() -> retrySetupLanravo(), 200);
            }
        } else if (requestCode == 6777) {
            GameUtils.exitLanravo(LoadingActivity.this);
        }
    }

    private void getMoPubUnitsAndLaunch() {
        mLanravoApi.getMoPubUnits(new LanravoCallback<MoPubAdUnits[]>(this, false, false) {
            @Override
            public void success(MoPubAdUnits[] mopubAdUnits) {
                ContraUtils.log(TAG, "d", "MoPub ad units fetched.");

                // The units are stored before the preload check because
                // preloadMoPubSlideshowIfNeeded reads them back from preferences.
                LanravoPreferences.instance(LoadingActivity.this).updateMopubAdUnits(mopubAdUnits);
                preloadMoPubSlideshowIfNeeded();
            }

            @Override
            public void failure(LanravoError lanravoError) {
                ContraUtils.log(TAG, "d", "Error getting MoPub settings: " + lanravoError.getMessage());
                // A failed ad-unit fetch still finishes loading; the launch happens now if
                // resumed, or later from onResume.
                progressBarController.setProgressBar(100);
                loadFinished = true;
                if(canLaunchNewActivity) {
                    new Handler().postDelayed(() -> launchNextActivity(), 100);
                }
            }
        });
    }

    private void launchNextActivity() {
        // Styles are refreshed before the next screen opens so it starts with any theme downloaded
        // in this run.
        ReactStyleManagerModule.refreshStyles();

        ArrayList<String> missingVariables = AppUtils.checkVariables(this);
        boolean isEmulator = AppUtils.isEmulator();
        ContraUtils.log(TAG, "d", "OTA complete");
        LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("OTA_COMPLETE");

        Class mostAppropriateActivity = HomeActivity.class;
        // The welcome screen wins whenever shouldShowWelcomeActivity holds; otherwise the home
        // screen opens with the welcome-back flag.
        if (shouldShowWelcomeActivity()) {
            mostAppropriateActivity = WelcomeActivity.class;
        }

        Intent intent = new Intent(LoadingActivity.this, mostAppropriateActivity);
        if(mostAppropriateActivity == HomeActivity.class){
            intent.putExtra("SHOULD_CHECK_WELCOME_BACK", true);
        }

        if (missingVariables.size() > 0) {
            intent.putStringArrayListExtra(WelcomeActivity.STARTUP_ERRORS, missingVariables);
        }

        if (isEmulator) {
            intent.putExtra(WelcomeActivity.EMULATOR_ERROR, "Emulated");
        }

        // finish() comes first so this screen leaves the back stack before the next one starts
        // with a fade.
        finish();
        startActivityForResult(intent, 2455);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);

        Intent sourceIntent = this.getIntent();
        // The launch intent is forwarded to the control center only when the home screen opened
        // and the intent carries a link or push bundle.
        if (canProcessDeepLink(mostAppropriateActivity, sourceIntent)) {
            LanravoControlCenter lanravoControlCenter = LanravoControlCenter.get();
            lanravoControlCenter.processDeepLinkIntent(sourceIntent);
        }
    }

    @LoadingActivityScope
    @Subcomponent(modules = {ActivityModule.class})
    public interface Component {
        @Subcomponent.Builder
        interface Builder {
            LoadingActivity.Component build();

            Builder activityModule(ActivityModule activityModule);

            @BindsInstance
            LoadingActivity.Component.Builder loadingActivity(LoadingActivity loadingActivity);
        }

        void inject(LoadingActivity loadingActivity);
    }

    /**
     * Scope annotation for bindings that live as long as this activity's component; kept at
     * runtime.
     */
    @Scope
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @interface LoadingActivityScope {
    }

    /**
     * Module with no bindings; the builder requires an instance of it.
     */
    @dagger.Module
    public class ActivityModule {
    }

    private boolean shouldDownloadTheme() {
        return LanravoPreferences.instance(this).isOtaLoadThemeEnabled() && !shouldBypassStartupDownloadsForFTUE();
    }

    private boolean shouldDownloadBundle() {
        LanravoPreferences lanravoPreferences = LanravoPreferences.instance(this);
        // All three conditions must hold: bundle loading enabled, config required with a non-null
        // bundle URL, and no welcome-flow bypass.
        return lanravoPreferences.isOtaLoadBundleEnabled()
                && (lanravoPreferences.isOtaConfigRequired() && lanravoPreferences.getOtaConfigBundleUrl() != null)
                && !shouldBypassStartupDownloadsForFTUE();
    }

    private boolean shouldDownloadImages() {
        return LanravoPreferences.instance(this).isOtaLoadImagesEnabled() && !shouldBypassStartupDownloadsForFTUE();
    }

    private boolean shouldShowWelcomeActivity() {
        LanravoUserPreferences userPrefs = LanravoUserPreferences.instance(this);
        // Precedence makes this (not seen and first launch) or didCreateUser, so a newly created
        // account always gets the welcome screen.
        return !userPrefs.hasSeenFTUE() && userPrefs.isFirstLaunch() || didCreateUser;
    }

    private boolean shouldBypassStartupDownloadsForFTUE() {
        LanravoUserPreferences userPrefs = LanravoUserPreferences.instance(this);
        LanravoPreferences lanravoPreferences = LanravoPreferences.instance(this);
        // The bypass applies only until the welcome flow is seen, even when the preference stays
        // set.
        return !userPrefs.hasSeenFTUE() && lanravoPreferences.shouldBypassStartupDownloadsForFTUE();
    }

    private boolean shouldForcePackagedOtaBundle() {
        return LanravoPreferences.instance(this).shouldForcePackagedOtaBundle();
    }

    private boolean isUserLoggedIn() {
        // Any stored grant counts as logged in; its contents are not checked here.
        return LanravoPreferences.instance(this).getGrant() != null;
    }

    private void preloadMoPubSlideshowIfNeeded() {
        LanravoPreferences prefs = LanravoPreferences.instance();

        LanravoUserPreferences userPrefs = LanravoUserPreferences.instance(this);

        MoPubAdUnits[] adTypes = prefs.getMopubAdUnits();

        if (adTypes != null) {
            String adUnitId = AdProviderMoPub.getUnitKey(MOPUB_AD_KEY, adTypes, this);
            if (adUnitId != null && adUnitId.length() > 0) {
                // The interstitial is preloaded only when the welcome screen will show and its
                // intro has not been seen; every other case falls through to the skip path below.
                if (shouldShowWelcomeActivity() && !userPrefs.hasSeenFTUEIntro()) {
                    ContraUtils.log(TAG, "d", "Attempting MoPub Ad Preload");

                    AdProviderMoPub.displayAdForUnit(this, adUnitId, new FTUEInterstitialDelegate() {
                        @Override
                        public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                            ContraUtils.log(TAG, "d", "MoPub Interstitial Preload Done");
                            // Loaded or failed, the ad callback finishes loading the same way;
                            // only interstitialLoaded differs, and it decides whether onResume
                            // releases the provider later.
                            progressBarController.setProgressBar(100);
                            loadFinished = true;
                            interstitialLoaded = true;
                            if(canLaunchNewActivity) {
                                new Handler().postDelayed(() -> launchNextActivity(), 100);
                                AdProviderMoPub.onDestroy();
                            }
                        }

                        @Override
                        public void onInterstitialFailed(MoPubInterstitial
                                                                 interstitial, MoPubErrorCode errorCode) {
                            ContraUtils.log(TAG, "d", "MoPub Interstitial Preload Failed");
                            progressBarController.setProgressBar(100);
                            loadFinished = true;
                            interstitialLoaded = false;
                            if(canLaunchNewActivity) {
                                new Handler().postDelayed(() -> launchNextActivity(), 100);
                            }
                        }
                    });


                    // Returns so the skip path below does not launch a second time while the ad is
                    // loading.
                    return;
                }
            }
        }
        ContraUtils.log(TAG, "d", "Skipping MoPub Interstitial Preload");
        // Skip path: finishes at 100 and launches now, or from onResume if the activity is paused.
        progressBarController.setProgressBar(100);
        loadFinished = true;
        interstitialLoaded = false;
        if(canLaunchNewActivity) {
            new Handler().postDelayed(() -> launchNextActivity(), 100);
        }
    }

    private class ProgressBarController {
        private TextView progress;
        private ProgressBar progressBar;
        private LoadingActivity activity;
        /**
         * Set by setTotalImageCount and used as the divisor in the IMAGES case.
         */
        private int totalImageCount;
        private int currentImageCount;

        ProgressBarController(LoadingActivity activity) {
            this.activity = activity;
            setupProgressBar();
        }

        private void setupProgressBar() {
            progress = activity.findViewById(R.id.loading_progress);
            progressBar = activity.findViewById(R.id.loading_progress_bar);
            // Tints the bar white so it shows against the dimmed background.
            progressBar.setProgressTintList(ColorStateList.valueOf(Color.WHITE));
        }

        private void incrementProgress(ProgressSteps step, int percent) {
            switch (step) {
                case IMAGES:
                    currentImageCount++;
                    // With 10 images and the third one done: 75 + 3 * 24 / 10 = 75 + 7 = 82.
                    setProgressBar(ProgressSteps.IMAGES.start + (currentImageCount * ProgressSteps.IMAGES.duration / totalImageCount));
                    break;

                case OTA:
                    setProgressBar(ProgressSteps.OTA.start + (percent * ProgressSteps.OTA.duration / 100));
                    break;

                case THEME:
                    setProgressBar(ProgressSteps.THEME.start + (percent * ProgressSteps.THEME.duration / 100));
                    break;

                case CREATE_USER:
                    setProgressBar(ProgressSteps.CREATE_USER.end);
                case NEW_USER_SETTINGS:
                    setProgressBar(ProgressSteps.NEW_USER_SETTINGS.end);
                    break;

                case INITIAL_SETTINGS:
                    setProgressBar(ProgressSteps.INITIAL_SETTINGS.end);
                    break;

                case OTA_CONFIG:
                    setProgressBar(ProgressSteps.OTA_CONFIG.end);
                    break;
            }
        }

        private void setProgressBar(int progressValue) {
            // Posts to the UI thread because the download and API callbacks may arrive on other
            // threads; values outside 0 to 100 are ignored.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressValue > 100 || progressValue < 0) {
                        return;
                    }
                    progressBar.setProgress(progressValue);
                    progress.setText(progressValue + "%");
                }
            });
        }

        private void setTotalImageCount(int newTotalImageCount) {
            // Restarts the image count so a repeated prefetch maps into the IMAGES band from its
            // start.
            totalImageCount = newTotalImageCount;
            currentImageCount = 0;
        }

        private boolean stepProgress(int progressValue) {
            // Returns false once the bar has passed the target, which ends the animation. Because
            // a value equal to the target still steps, an animation to 9 from 0 settles at 10.
            if (progressBar.getProgress() > progressValue) {
                return false;
            }

            int stepProgress = progressBar.getProgress() + 1;
            // The slow animation never reaches 100; only setProgressBar sets 100, when loading is
            // finished.
            if (stepProgress >= 100) {
                return false;
            }

            progressBar.setProgress(stepProgress);
            progress.setText(stepProgress + "%");
            return true;
        }

        private void slowSetProgressBar(int progressValue, int tickInterval, Runnable callback) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each tick is posted from the UI thread, so stepProgress and the callback run
                    // there; if the bar is already past the target, the callback runs after one
                    // tick.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            boolean repeat = stepProgress(progressValue);
                            if (repeat) {
                                new Handler().postDelayed(this, tickInterval);
                            } else if (callback != null) {
                                callback.run();
                            }
                        }
                    }, tickInterval);

                }
            });
        }
    }

    /**
     * Bands of percent for each step; duration is end minus start, such as 24 for OTA, and the
     * integer maths in incrementProgress maps 0 to 100 percent onto start to end.
     */
    enum ProgressSteps {
        INITIAL_SETTINGS(0, 9),
        CREATE_USER(10, 19),
        NEW_USER_SETTINGS(20, 29),
        OTA_CONFIG(30, 39),
        THEME(40, 49),
        OTA(50, 74),
        IMAGES(75, 99);

        int start;
        int end;
        int duration;

        ProgressSteps(int start, int end) {
            this.start = start;
            this.end = end;
            this.duration = end - start;
        }
    }
}
