/*
 * Connects the React Native JS layer to the native Android app. JS calls the @ReactMethod members
 * to read constants, drive HomeActivity navigation, change orientation, manage ads and consent,
 * sync Cognito values, switch accounts and play sounds. Static helpers send device events back to
 * JS through the module instance held in sInstance. The constructor sets sInstance and runs Dagger
 * injection through a per-module subcomponent, so the injected fields are filled before any bridge
 * call. Most methods reach HomeActivity through its static getter and then either skip the work,
 * retry after a delay, or assume the activity exists.
 */
package com.lanravo.react.modules;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.SyncConflict;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.amazonaws.regions.Regions;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;
import com.lanravo.R;
import com.lanravo.Lanravo;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.ApiCommon;
import com.lanravo.api.SingletonBus;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.FAQFragment;
import com.lanravo.fragment.ReactHomeFragment;
import com.lanravo.fragment.SignInFragment;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.Device;
import com.lanravo.model.Match;
import com.lanravo.model.MoPubAdUnits;
import com.lanravo.model.User;
import com.lanravo.model.events.MatchSummaryEvent;
import com.lanravo.mopub.common.MoPub;
import com.lanravo.mopub.common.privacy.ConsentDialogListener;
import com.lanravo.mopub.common.privacy.ConsentStatus;
import com.lanravo.mopub.common.privacy.ConsentStatusChangeListener;
import com.lanravo.mopub.common.privacy.PersonalInfoManager;
import com.lanravo.mopub.mobileads.AdProviderMoPub;
import com.lanravo.mopub.mobileads.MoPubErrorCode;
import com.lanravo.mopub.mobileads.MopubPreloadInterstitialDelegate;
import com.lanravo.push.PushRoutingService;
import com.lanravo.push.local.LocalNotificationService;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.react.views.SpotlightMaskedViewManager;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.sso.LanravoAccount.LanravoAccount;
import com.lanravo.sso.LanravoAccount.LanravoAccountPicker;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.sync.NetworkConnectivityManager;
import com.lanravo.tracking.LanravoIdentityProvider;
import com.lanravo.util.ApplicationBackgroundMonitor;
import com.lanravo.util.ConcurrencyUtil;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.CrashlyticsUtils;
import com.lanravo.util.DeviceDirector;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.GameSetting;
import com.lanravo.util.GameUtils;
import com.lanravo.util.LocationUtils;
import com.lanravo.util.LoginUtil;
import com.lanravo.util.PermissionUtils;
import com.lanravo.util.ReportScoreManager;
import com.lanravo.util.LanravoStyleManager;
import com.lanravo.util.deeplink.DeepLinkUtil;
import com.lanravo.util.music.LanravoAudioController;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import dagger.BindsInstance;
import dagger.Provides;
import dagger.Subcomponent;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.inject.Inject;
import javax.inject.Scope;

import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;

/**
 * React Native bridge module named "LanravoModule". The most recently constructed instance is
 * published through getInstance() so static helpers can emit device events to JS. Those helpers do
 * nothing when no instance exists.
 */
@ReactModule(name = LanravoModule.REACT_CLASS)
public class LanravoModule extends ReactContextBaseJavaModule implements
    LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, LanravoModule>
{
  /**
   * Log tag for this module's messages, including those from the nested Picasso target.
   */
  public final static String TAG = "LANRAVO_MODULE";
  public final static String REACT_CLASS = "LanravoModule";
  /**
   * This and the following private keys name entries in the maps built by getConstants; JS reads
   * them by these exact strings.
   */
  private final static String SERVER_URL = "SERVER_URL";
  private static final String APP_NAME = "Name";
  private static final String APP_VERSION = "AppVersion";
  private static final String ICON_PATH = "IconPath";
  private static final String GAME_ID = "GameId";
  private static final String PACKAGE_ID = "PackageId";
  private static final String ORIENTATION = "Orientation";
  private static final String IS_LANDSCAPE = "IsLandscape";
  private static final String DISCONNECT_CHAT = "DisconnectChat";
  private static final String LOCALE = "Locale";
  /**
   * Upper-case values reported by gamePresentationOrientation and currentPresentationOrientation,
   * as opposed to the lower-case "landscape"/"portrait" strings that promises resolve with.
   */
  private static final String LANDSCAPE = "LANDSCAPE";
  private static final String PORTRAIT = "PORTRAIT";
  private static final String APP_KEY = "App";
  /**
   * Key under which getCountriesMap stores its code-to-display-name map.
   */
  public static final String COUNTRIES = "countries";
  /**
   * Key under which getCountriesMap stores the display names in sorted order, with US first.
   */
  public static final String LIST_SORTED = "listSortedByName";
  private static final String CUSTOM_THEME_URL = "CUSTOM_THEME_URL";
  private static final String OTA_BASE_PACKAGE_URL = "OTA_BASE_PACKAGE_URL";
  /**
   * Constant key whose value is the whole getCountriesMap result, built once per getConstants
   * call.
   */
  public static final String COUNTRY_LIST = "SKZCountryList";
  /**
   * showShower picks this image key for cash showers, when isCoin is false.
   */
  static final String CASH_ICON_KEY = "ic_cash_skz.png";
  /**
   * showShower picks this image key for coin showers, when isCoin is true.
   */
  static final String PRACTICE_CURRENCY_ICON_KEY = "practiceCurrencyFullIconLargeURI";
  /**
   * Static, so re-creating the bridge module does not restart the session clock;
   * getSessionLengthInMillis measures against it.
   */
  protected static long sessionStartMillis = System.currentTimeMillis();
  /**
   * Most recently constructed module. It is null before the first construction and after that
   * module's catalyst instance is destroyed; every static emitter checks it.
   */
  private static LanravoModule sInstance;
  /**
   * Shared between setUserDidDeepLink and the interstitial display callback.
   * displayPreloadedInterstitialIfLoaded resets it to false before showing the ad, so the value it
   * reports covers only that ad.
   */
  private static boolean userDidDeepLink;
  /**
   * Filled by mLanravoModuleComponent.inject in the constructor; reportScore, abortMatch and
   * isShowingNativeDialog all go through this manager.
   */
  @Inject
  ReportScoreManager mReportScoreManager;
  /**
   * Injected preferences used only to record a denied contacts permission in
   * requestContactsPermission.
   */
  @Inject
  PreferencesManager.LanravoManager mLanravoPreferences;
  /**
   * Subcomponent built in inject(); it binds this module instance and a ProviderModule tied to it.
   */
  Component mLanravoModuleComponent;
  private LanravoPicassoTarget mTarget;
  /**
   * Replaced on the UI thread each time beginLoadingInterstitialForAdUnit runs.
   * displayPreloadedInterstitialIfLoaded uses whichever delegate loaded last, and reports false
   * while it is still null.
   */
  private MopubPreloadInterstitialDelegate mMopubDelegate;
  /**
   * Static and null until syncCognitoValues opens the "user.preferences" dataset. syncCognito,
   * getCognitoValueForKey and setCognitoKeyToValue dereference it, so JS must call
   * syncCognitoValues first.
   */
  private static Dataset mDataset;
  /**
   * Supplies the forced location refresh used by resetLocationManager.
   */
  @Inject
  LocationUtils mLocationUtils;
  @Inject
  UserApi mUserApi;
  @Inject
  DeviceUtils mDeviceUtils;
  @Inject
  CrashlyticsUtils mCrashlyticsUtils;
  /**
   * Receives the launch data string forwarded by onLaunchDataUpdated.
   */
  @Inject
  LanravoReactNativeController mReactController;
  /**
   * Used together with mConcurrencyUtil: pingTSOnceWithCallback runs pingServer on the background
   * handler so the blocking ping stays off the bridge thread.
   */
  @Inject
  NetworkConnectivityManager mNetworkConnectivityManager;
  @Inject
  ConcurrencyUtil mConcurrencyUtil;
  /**
   * Receives the deep-link calls from JS: the home-screen mount state, processing the pending
   * intent and the wrong-game case.
   */
  @Inject
  DeepLinkUtil mDeepLinkUtil;

  /**
   * Taken from the React context at construction and used for password and username updates.
   * switchAccount, saveAccountForSSO and the account picker each fetch their own controller with
   * the activity instead.
   */
  private AccountAuthController authController;


  /**
   * Order matters: sInstance is published before injection, so a static emitter called during
   * injection would already find this module, though its injected fields would still be null.
   */
  public LanravoModule(ReactApplicationContext reactContext) {
    super(reactContext);
    authController = AccountAuthController.getInstance(reactContext);
    sInstance = this;
    inject(LanravoApplicationDelegate.getComponent(), this);
  }

  @Override
  public void inject(LanravoApplicationDelegate.AppComponent component, LanravoModule module) {
    // The ProviderModule is an inner-class instance, so its provider methods belong to this
    // module; the builder also binds the module itself into the graph.
    mLanravoModuleComponent = component.lanravoModuleBuilder()
        .lanravoModule(module)
        .providerModule(new ProviderModule())
        .build();
    // Fills every @Inject field of the module; until this returns, those fields are null.
    mLanravoModuleComponent.inject(module);
  }

  @ReactMethod
  public void getUserId(Callback errorCallback, Callback successCallback) {
    // Reads the stored current user id and passes it as the single argument to successCallback.
    ReactApplicationContext context = getReactApplicationContext();
    String userId = LanravoPreferences
        .instance(context)
        .getCurrentUserId();
    successCallback.invoke(userId);
  }

  @ReactMethod
  public void setupNotifications() {
  }

  /**
   * Allows JavaScript to access the some of the app's info
   *
   * @return name and version of app
   */
  @Override
  public Map<String, Object> getConstants() {
    // React Native reads these constants when it sets up the module. Each call recomputes all of
    // them, including the full country list.
    final ReactApplicationContext context = getReactApplicationContext();
    LanravoPreferences lanravoPreferences = LanravoPreferences
        .instance(context);

    final Map<String, Object> constants = new HashMap<>();
    constants.put(SERVER_URL, lanravoPreferences.getLanravoGameUrl());
    constants.put(LOCALE, Locale.getDefault().getLanguage());
    constants.put(OTA_BASE_PACKAGE_URL, lanravoPreferences.getSetting(GameSetting.OTA_BASE_PACKAGE_URL));
    constants.put(CUSTOM_THEME_URL, LanravoStyleManager.getCustomThemeUrl(context));

    final Map<String, Object> appInfo = new HashMap<>();
    final Resources resources = context.getResources();
    appInfo.put(APP_NAME, getAppLabel(context));
    appInfo.put(APP_VERSION, getAppVersion(context));
    // An icon id of 0 means the application declares no icon; in that case IconPath is absent from
    // the App map.
    int iconId = context.getApplicationInfo().icon;
    if (iconId != 0) {
      // Resource names have the form package:type/name, so the text after the last colon is used.
      // For "pkg:mipmap/icon" the key is "mipmap/icon", which becomes "mipmap/icon_foreground" on
      // API 26 and above.
      final String resourceName = resources.getResourceName(iconId);
      final String[] pathFragments = resourceName.split(":");
      String key = pathFragments[pathFragments.length - 1];
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        key += "_foreground";
      }
      appInfo.put(ICON_PATH, key);
    }
    appInfo.put(GAME_ID, lanravoPreferences.getGameId());
    appInfo.put(PACKAGE_ID, context.getApplicationContext().getPackageName());
    // Orientation comes from DeviceUtils at call time, while IsLandscape below reflects the stored
    // game orientation setting.
    appInfo.put(ORIENTATION, mDeviceUtils.getOrientation());
    appInfo.put(PACKAGE_ID, context.getApplicationContext().getPackageName());
    // IsLandscape is true only when the stored orientation is exactly the lower-case string
    // "landscape"; any other value gives false.
    appInfo.put(IS_LANDSCAPE, lanravoPreferences.getLanravoOrientation().equals("landscape"));
    constants.put(APP_KEY, appInfo);
    constants.put(COUNTRY_LIST, getCountriesMap());

    final Map<String, Object> destinations = new HashMap<>();
    // Each destination name maps to itself, so JS can read the names from the constants instead of
    // repeating string literals.
    for (String destination : new String[] {
        "InviteFriends",
        "ReplayBeta",
        "AchievementsMenu",
        "AccountMenu",
        "HelpCenterMenu",
        "AccountBalance",
        "Withdraw",
        "ChangeUsername",
        "ChangePassword",
        "SwitchAccounts",
        "Logout",
        "GameTutorial",
        "FAQ",
        "ContactUs",
        "SupportMessages",
    }) {
      destinations.put(destination, destination);
    }
    constants.put("Destinations", destinations);

    return constants;
  }

  /**
   * @return name of app
   */
  public static String getAppLabel(Context context) {
    // Resolves the label through PackageManager. If the package lookup throws
    // NameNotFoundException it returns "Unknown"; otherwise the label is cast to String.
    PackageManager packageManager = context.getPackageManager();
    ApplicationInfo applicationInfo;
    try {
      applicationInfo = packageManager.getApplicationInfo(context.getApplicationInfo().packageName, 0);
    } catch (final PackageManager.NameNotFoundException e) {
      applicationInfo = null;
    }
    return (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "Unknown");
  }

  /**
   * @return user set Developer App version
   */
  public static int getAppVersion(Context context) {
    // Returns the package's versionCode, or 0 when the package info cannot be read; the failure is
    // only logged.
    PackageManager packageManager = context.getPackageManager();
    PackageInfo packageInfo = null;
    try {
      packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      ContraUtils.log("LanravoModule", "e", "Unable to get package info for name");
    }
    int versionCode = 0;
    if (packageInfo != null) {
      versionCode = packageInfo.versionCode;
    }
    return versionCode;
  }

  /**
   * Can return null, before the first construction or after destruction; callers must check it.
   */
  public static LanravoModule getInstance() {
    return sInstance;
  }

  @Override
  public void onCatalystInstanceDestroy() {
    super.onCatalystInstanceDestroy();
    if (sInstance == this) {
      sInstance = null;
    }
  }

  /**
   * Emits only when an instance exists; params are forwarded unchanged as the event payload.
   */
  public static void beginTournamentJoinFlow(ReadableMap params) {
    LanravoModule instance = LanravoModule.getInstance();
    if (instance != null) {
      DeviceEventManagerModule.RCTDeviceEventEmitter emitter = instance.getReactApplicationContext()
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
      emitter.emit("BeginTournamentJoinFlow", params);
    }
  }

  /**
   * Emits "DisplayTicketz" with a null payload.
   */
  public static void pushTicketzOTA() {
    pushTicketzOTA(null);
  }

  public static void pushTicketzOTA(ReadableMap params) {
    LanravoModule instance = LanravoModule.getInstance();
    if (instance != null) {
      DeviceEventManagerModule.RCTDeviceEventEmitter emitter = instance.getReactApplicationContext()
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
      emitter.emit("DisplayTicketz", params);
    }
  }

  /**
   * Emits with an empty string as payload rather than a map.
   */
  public static void pushPersonalInfoOTA() {
    LanravoModule instance = LanravoModule.getInstance();
    if (instance != null) {
      DeviceEventManagerModule.RCTDeviceEventEmitter emitter = instance.getReactApplicationContext()
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
      emitter.emit("ShowPersonalInfo", "");
    }
  }

  public static void pushPlayerProfileOTA() {
    LanravoModule instance = LanravoModule.getInstance();
    if (instance != null) {
      DeviceEventManagerModule.RCTDeviceEventEmitter emitter = instance.getReactApplicationContext()
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
      emitter.emit("ProfileWasUpdated", "");
    }
  }

  /**
   * Routes through HomeActivity's emitter instead of sInstance, so it works whether or not this
   * module is registered.
   */
  public static void disconnectChat() {
    HomeActivity.emitRCTDeviceEvent(DISCONNECT_CHAT, "");
  }

  public static void switchToTab(final String tab) {

    // Does nothing while no module exists, before it is constructed or after it is destroyed.
    if (getInstance() == null || getInstance().getReactApplicationContext() == null) {
      return;
    }
    // Without an active catalyst instance the event is dropped; nothing is queued for later.
    if (getInstance().getReactApplicationContext().hasActiveCatalystInstance()) {
      DeviceEventManagerModule.RCTDeviceEventEmitter emitter = getInstance().getReactApplicationContext()
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
      emitter.emit("switchToTab", tab);
    }
  }

  /**
   * Emits only when all three hold: an instance exists, its context is non-null and that context
   * has an active catalyst instance. The helpers below that use the same guard behave the same
   * way.
   */
  public static void updateUser() {
    final LanravoModule instance = getInstance();
    if (instance != null && instance.getReactApplicationContext() != null
        && instance.getReactApplicationContext().hasActiveCatalystInstance()) {
      DeviceEventManagerModule.RCTDeviceEventEmitter emitter = instance.getReactApplicationContext()
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
      emitter.emit("UpdateUserSummary", null);
    }
  }

  /**
   * Checks only that an instance exists, then emits "DidConnectToMatch" with a null payload.
   */
  public static void didConnectToMatch() {
    final LanravoModule instance = LanravoModule.getInstance();
    if (instance != null) {
      DeviceEventManagerModule.RCTDeviceEventEmitter emitter = instance.getReactApplicationContext()
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
      emitter.emit("DidConnectToMatch", null);
    }
  }

  public static void startTabTutorial() {
    final LanravoModule instance = getInstance();
    if (instance != null && instance.getReactApplicationContext() != null
        && instance.getReactApplicationContext().hasActiveCatalystInstance()) {
      DeviceEventManagerModule.RCTDeviceEventEmitter emitter = instance.getReactApplicationContext()
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
      emitter.emit("startTabTutorial", null);
    }
  }

  public static void sendUserLogOutEvent() {
    final LanravoModule instance = getInstance();
    if (instance != null && instance.getReactApplicationContext() != null
        && instance.getReactApplicationContext().hasActiveCatalystInstance()) {
      DeviceEventManagerModule.RCTDeviceEventEmitter emitter = instance.getReactApplicationContext()
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
      emitter.emit("UserHasChanged", null);
    }
  }

  public static void sendAppInForeground() {
    final LanravoModule instance = getInstance();
    if (instance != null && instance.getReactApplicationContext() != null
        && instance.getReactApplicationContext().hasActiveCatalystInstance()) {
      DeviceEventManagerModule.RCTDeviceEventEmitter emitter = instance.getReactApplicationContext()
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
      emitter.emit("AppInForeground", null);
    }
  }

  public static void sendHomeScreenDidAppear() {
    final LanravoModule instance = getInstance();
    if (instance != null && instance.getReactApplicationContext() != null
        && instance.getReactApplicationContext().hasActiveCatalystInstance()) {
      DeviceEventManagerModule.RCTDeviceEventEmitter emitter = instance.getReactApplicationContext()
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
      emitter.emit("HomeScreenDidAppear", null);
    }
  }

  /**
   * The notification title and body are cleared by passing nulls before the catalyst check, so
   * they are cleared even when no JS event can be sent. If the activity is stopped, that call also
   * sends a local notification.
   */
  public static void sendUserLogOutCancelSyncMatchmaking() {
    final LanravoModule instance = getInstance();
    if (instance == null) {
      return;
    }
    instance.setLocalNotificationListener(null, null);
    if (instance.getReactApplicationContext() != null && instance.getReactApplicationContext().hasActiveCatalystInstance()) {
      DeviceEventManagerModule.RCTDeviceEventEmitter emitter = instance.getReactApplicationContext()
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
      emitter.emit("CancelMatchmaking", null);
    }
  }

  public static void sendShowPlayerDetails(WritableMap players) {
    final LanravoModule instance = getInstance();
    if (instance != null && instance.getReactApplicationContext() != null
        && instance.getReactApplicationContext().hasActiveCatalystInstance()) {
      DeviceEventManagerModule.RCTDeviceEventEmitter emitter = instance.getReactApplicationContext()
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
      emitter.emit("ShowPlayerDetails", players);
    }
  }

  /**
   * Requires an instance and a non-null context but does not check for an active catalyst instance
   * before emitting.
   */
  public static void sendShowTrophies(final ReadableMap params) {
    final LanravoModule instance = getInstance();
    if (instance != null && instance.getReactApplicationContext() != null) {
      DeviceEventManagerModule.RCTDeviceEventEmitter emitter = instance.getReactApplicationContext()
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
      emitter.emit("showTrophies", params);
    }
  }
  /**
   * Payload is a map with the single boolean key "shouldSuspend".
   */
  public static void suspendHomeScreenState(boolean shouldSuspend) {
    final LanravoModule instance = getInstance();
    if (instance != null && instance.getReactApplicationContext() != null
        && instance.getReactApplicationContext().hasActiveCatalystInstance()) {
      DeviceEventManagerModule.RCTDeviceEventEmitter emitter = instance.getReactApplicationContext()
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
      WritableMap writableMap = Arguments.createMap();
      writableMap.putBoolean("shouldSuspend", shouldSuspend);
      emitter.emit("suspendHomeScreenState", writableMap);
    }
  }

  /**
   * Payload is a map with the single string key "matchId".
   */
  public static void handleMatchIdError( final String matchId) {
    final LanravoModule instance = getInstance();
    if (instance != null && instance.getReactApplicationContext() != null
        && instance.getReactApplicationContext().hasActiveCatalystInstance()) {
      DeviceEventManagerModule.RCTDeviceEventEmitter emitter = instance.getReactApplicationContext()
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
      WritableMap writableMap = Arguments.createMap();
      writableMap.putString("matchId", matchId);
      emitter.emit("MatchIdError", writableMap);
    }
  }

  /**
   * Marks three tutorial flags as viewed in the "lanravo" shared preferences. commit writes them
   * synchronously before returning.
   */
  public static void disableTutorialsForLogin(final Context context) {
    SharedPreferences prefs = context.getSharedPreferences("lanravo", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();

    editor.putBoolean("SKZFTUEMatchStreamTutorialViewed", true);
    editor.putBoolean("SKZFTUETabTutorialViewed", true);
    editor.putBoolean("@@@FTUE@@@hasSeenStoreTutorialSKZ", true);
    editor.commit();
  }

  /**
   * Polls for a ready React context in steps of 500 ms, subtracting 500 from the budget each time.
   * With retryMillis 1200 it tries at 0, 500, 1000 and 1500 ms (budgets 1200, 700, 200, -300) and
   * stops at the first success or non-positive budget. new Handler() binds to the calling thread's
   * Looper.
   */
  public static void displaySaveAccountFlow(final WritableMap ageVerifyProps, final WritableMap saveAccountProps, final WritableMap emailVerifyProps, final SaveAccountFlowListener saveAccountFlowCompletion, final int retryMillis) {
    final LanravoModule instance = getInstance();
    if (instance == null || instance.getReactApplicationContext() == null ||
        !instance.getReactApplicationContext().hasActiveCatalystInstance()) {
      if (retryMillis > 0) {
        new Handler().postDelayed(() -> {
          ContraUtils.log("LanravoModule", "d", "React Context not initialized fully. Waiting and retrying in " + 500 + "ms...");
          displaySaveAccountFlow(ageVerifyProps, saveAccountProps, emailVerifyProps, saveAccountFlowCompletion, retryMillis - 500);
        }, 500);
      }
      return;
    }
    ContraUtils.log("LanravoModule", "d", "React Context not initialized. Displayed save account");
    // Stores the listener on the current instance so JS can later run or drop it; a later display
    // replaces any earlier stored listener.
    instance.saveAccountFlowCompletion = saveAccountFlowCompletion;
    DeviceEventManagerModule.RCTDeviceEventEmitter emitter = instance.getReactApplicationContext()
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
    // The three prop maps are nested under fixed keys in one payload for the
    // "DisplaySaveAccountFlow" event.
    WritableMap writableMap = Arguments.createMap();
    writableMap.putMap("emailVerifyProps", emailVerifyProps);
    writableMap.putMap("saveAccountProps", saveAccountProps);
    writableMap.putMap("ageVerifyProps", ageVerifyProps);
    emitter.emit("DisplaySaveAccountFlow", writableMap);
  }

  /**
   * Tool for setting the game's presentation orientation manually
   *
   * @param orientation - what orientation to set app to
   * @param promise     - used to respond to the JavaScript call after orientation is set
   */
  private void setOrientation(final int orientation, final Promise promise) {
    // Polls every 150 ms with no limit until HomeActivity exists; the promise stays pending until
    // then.
    if (HomeActivity.getHomeActivity() == null) {
      new Handler().postDelayed(() -> setOrientation(orientation, promise), 150);
    } else {
      UiThreadUtil.runOnUiThread(() -> {
        View view = HomeActivity.getHomeActivity().findViewById(android.R.id.content);
        // The promise resolves with this lower-case string in both branches below.
        String orientationVal = DeviceUtils.isLandscapeOrientation(orientation) ? "landscape" : "portrait";

        final LanravoPreferences prefs = LanravoPreferences.instance();
        // Resolve at once when the layout already has the requested orientation, else once it
        // reflects it
        if (DeviceUtils.isLandscapeOrientation(orientation) == (view.getWidth() > view.getHeight())) {
          promise.resolve(orientationVal);
        } else {
          view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
              // A relayout that leaves the right and bottom edges unchanged does not count. The
              // listener removes itself before resolving, so the promise resolves once.
              if (right != oldRight || bottom != oldBottom) {
                v.removeOnLayoutChangeListener(this);
                promise.resolve(orientationVal);
              }
            }
          });
        }

        // The check and the listener setup run inside this one UI-thread task before the request.
        // The view still has its old size here, and the relayout comes in a later pass.
        HomeActivity.getHomeActivity().setRequestedOrientation(orientation);
        // Stores "landscape" for landscape requests and null otherwise, so returning to portrait
        // clears the stored presentation orientation.
        prefs.setCurrentPresentationOrientation(
                DeviceUtils.isLandscapeOrientation(orientation) ? orientationVal : null
        );
      });
    }
  }

  /**
   * Sets the screen orientation to landscape if the game uses landscape
   *
   * @param promise - used to respond to the JavaScript call
   */
  @ReactMethod
  public void enterGamePresentationOrientation(final Promise promise) {
    // Games without a landscape presentation resolve "portrait" at once and leave the screen
    // orientation untouched.
    if (LanravoPreferences.instance().hasLandscapeGamePresentationOrientation()) {
      setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, promise);
    } else {
      promise.resolve("portrait");
    }
  }

  /**
   * Sets the screen orientation to portrait if the game uses landscape
   *
   * @param promise - used to respond to the JavaScript call
   */
  @ReactMethod
  public void exitGamePresentationOrientation(final Promise promise) {
    // Only landscape games are switched back, and always to fixed portrait.
    if (LanravoPreferences.instance().hasLandscapeGamePresentationOrientation()) {
      setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, promise);
    } else {
      promise.resolve("portrait");
    }
  }

  /**
   * Lets us know if a game uses landscape orientation
   *
   * @param callback - callback that returns the current game orientation
   */
  @ReactMethod
  public void gamePresentationOrientation(final Callback callback) {
    // Reports the stored game setting, not the current screen orientation; use
    // currentPresentationOrientation for the latter.
    callback.invoke(LanravoPreferences.instance().hasLandscapeGamePresentationOrientation() ?
        LANDSCAPE : PORTRAIT);
  }

  /**
   * Returns whether or not the screen is currently landscape
   *
   * @param callback - callback that returns the current orientation of the screen
   */
  @ReactMethod
  public void currentPresentationOrientation(final Callback callback) {
    // Uses the orientation the activity requested, not the measured layout, and needs HomeActivity
    // to exist.
    Activity activity = HomeActivity.getHomeActivity();
    int orientation = activity.getRequestedOrientation();
    callback.invoke(DeviceUtils.isLandscapeOrientation(orientation) ? LANDSCAPE : PORTRAIT);
  }

  @ReactMethod
  public void onLaunchDataUpdated(String input) {
    // Passes the raw string from JS to the React controller without parsing it.
    mReactController.onLaunchDataUpdated(input);
  }

  @ReactMethod
  public void clearStoredSaveAccountFlowCompletion() {
    // Drops any stored save-account completion without running it; does nothing when none is
    // stored.
    LanravoModule moduleInstance = LanravoModule.getInstance();
    if (moduleInstance == null || moduleInstance.saveAccountFlowCompletion == null) return;

    moduleInstance.saveAccountFlowCompletion = null;
  }

  @ReactMethod
  public void executeStoredSaveAccountFlowCompletion(Callback callback) {
    // Runs the stored completion at most once, because it is cleared afterwards. The callback gets
    // true only when a completion ran, and false when there was no module or nothing stored.
    LanravoModule moduleInstance = LanravoModule.getInstance();

    if (moduleInstance == null || moduleInstance.saveAccountFlowCompletion == null) {
      callback.invoke(false);
      return;
    }

    moduleInstance.saveAccountFlowCompletion.invokeCompletion();
    moduleInstance.saveAccountFlowCompletion = null;
    callback.invoke(true);
  }

  @ReactMethod
  public void setEnabledKeyboardManager(boolean isEnabled) {
    // No-op on Android; keyboard management relies on adjustResize.
    ContraUtils.log(TAG, "d", "Attempted to invoke deprecated method: setEnabledKeyboardManager. Android keyboard management is set to adjustResize.");
  }

  /*
   * Tells the InputMethodManager to call restartInput on this text view, which will regain
   * focus and reset keyboard input
   * @param viewId the id of this text view
   */
  @ReactMethod
  public void resetUnderlyingTextInput(final int viewId) {
    // addUIBlock runs the block on the UI thread with access to the native view hierarchy. viewId
    // is the React tag that resolveView turns into the native text view.
    getReactApplicationContext().getNativeModule(UIManagerModule.class).addUIBlock(
        new UIBlock() {
          @Override
          public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
          InputMethodManager imm = (InputMethodManager) HomeActivity.getHomeActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
          if (imm != null) {
            imm.restartInput(nativeViewHierarchyManager.resolveView(viewId));
          }
          }
        }
    );
  }

  /**
   * Returns whether a given resource file exists at the current path
   *
   * @param path     the path
   * @param callback returns the boolean that is true if the file exists at this path.
   *                 Callback is (doesFileExist, formattedFileName)
   */
  @ReactMethod
  public void doesFileExistAtPath(final String path, Callback callback) {
    Resources resources = getReactApplicationContext().getResources();
    String pathName = path.replace(".png", "");
    pathName = pathName.replace("@2x", "");
    pathName = pathName.replace("_SKZ", "");
    int id = resources.getIdentifier(pathName, "drawable", getReactApplicationContext().getPackageName());
    callback.invoke(id != 0, pathName);
  }

  /**
   * Looks up the fragment class with the given name; nothing is shown.
   *
   * @param fragmentName name of fragment, without the trailing 'Fragment'.
   */
  @ReactMethod
  public void showFragment(final String fragmentName) {
    try {
      // Only checks that "com.lanravo.react.<name>Fragment" can be loaded. Nothing is instantiated
      // or shown.
      Class.forName("com.lanravo.react." + fragmentName + "Fragment");
    } catch (ClassNotFoundException exception) {
      ContraUtils.log(getClass().getSimpleName(), "d", "ClassNotFoundException");
    }
  }

  /**
   * Shows the FAQ screen, with an option to set initial page title
   */
  @ReactMethod
  public void showFAQWithPageTitle(final String pageTitle) {
    // Does nothing when HomeActivity is absent; otherwise it navigates to a new FAQ fragment
    // carrying the initial title.
    if (HomeActivity.getHomeActivity() != null) {
      final FAQFragment faqFragment = new FAQFragment();
      faqFragment.setInitialPageTitle(pageTitle);
      HomeActivity.getHomeActivity().navigateTo(faqFragment);
    }
  }

  /**
   * Goes to the specified destination with any extra parameters passed to it
   *
   * @param destination
   * @param params
   */
  @ReactMethod
  public void gotoDestination(final String destination, final ReadableMap params, final ReadableMap buttons) {
    // Unlike the other navigation calls, this one retries every 200 ms with no limit until
    // HomeActivity exists, then delegates all three arguments.
    if (HomeActivity.getHomeActivity() != null) {
      HomeActivity.getHomeActivity().gotoDestination(destination, params, buttons);
    } else {
      new Handler().postDelayed(
          () -> gotoDestination(destination, params, buttons),
          200
      );
    }
  }

  /**
   * Returns to the home screen
   */
  @ReactMethod
  public void gotoHome() {
    // Does nothing when HomeActivity is absent.
    if (HomeActivity.getHomeActivity() != null) {
      HomeActivity.getHomeActivity().gotoHome();
    }
  }

  /**
   * Returns game to the League Tab
   */
  @ReactMethod
  public void gotoLeague() {
    // Does nothing when HomeActivity is absent; otherwise it switches the home screen to the
    // leagues tab.
    if (HomeActivity.getHomeActivity() != null) {
      HomeActivity.getHomeActivity().navigateHomeToTab(ReactHomeFragment.Tab.LEAGUES);
    }
  }

  /**
   * Go to the replay screen with the desired match and user details
   *
   * @param matchJS
   * @param ownerJS
   * @param opponentJS
   */
  @ReactMethod
  public void gotoReplay(final ReadableMap matchJS,
                         final ReadableMap ownerJS,
                         final ReadableMap opponentJS) {
    // The match is parsed before the activity check, so a malformed map fails even when no
    // activity exists.
    final Match match = Match.createFromReadableMap(matchJS);
    if (HomeActivity.getHomeActivity() != null) {
      HomeActivity.getHomeActivity().gotoReplay(match, ownerJS, opponentJS);
    }
  }

  /**
   * Go to the replay screen with the desired match and user details
   *
   * @param matchJS
   * @param ownerJS
   * @param opponentJS
   */
  @ReactMethod
  public void gotoReplayFromPLOW(final ReadableMap matchJS,
                                 final ReadableMap ownerJS,
                                 final ReadableMap opponentJS) {
    final Match match = Match.createFromReadableMap(matchJS);
    if (HomeActivity.getHomeActivity() != null) {
      HomeActivity.getHomeActivity().gotoReplayFromPLOW(match, ownerJS, opponentJS);
    }
  }

  /**
   * Goes to the share view with templates applied
   */
  @ReactMethod
  public void presentShareView(final String invitationText, final String subjectText, final String link, final String imageUrl, final boolean returnToStore) {
    // Builds the share text as invitationText alone when link is null; otherwise it joins them
    // with a space, so "Join me" and "L" give "Join me L".
    if (HomeActivity.getHomeActivity() != null) {
      HomeActivity.getHomeActivity().presentShareView(subjectText, link == null ? invitationText : invitationText + " " + link, null, imageUrl, false);
    }
  }

  /**
   * Shows the congratulations page for a granted promo code.
   *
   * @param congratsPageInfo details of the congratulations page
   */
  @ReactMethod
  public void showPromoCodeGrantedCongrats(final ReadableMap congratsPageInfo) {
    if (HomeActivity.getHomeActivity() != null) {
      HomeActivity.getHomeActivity().showPromoCodeCongrats(congratsPageInfo);
    }
  }

  /**
   * Notification to present the match results summary.
   *
   * @param matchPayload the matches to summarize
   * @param stats        totals, read from "cashPrize", "zPrize" and "ticketzPrize"
   */
  @ReactMethod
  public void displayWelcomeBackResults(final ReadableArray matchPayload,
                                        final ReadableMap stats) {
    // Keeps the order of matchPayload. stats is read with getDouble and getInt without hasKey
    // checks, so it must carry all three prize keys. The event goes to listeners of SingletonBus
    // rather than straight to a screen.
    List<Match> matches = new ArrayList<Match>();
    for (int i = 0; i < matchPayload.size(); i++) {
      Match match = Match.createFromReadableMap(matchPayload.getMap(i));
      matches.add(match);
    }

    final MatchSummaryEvent event = new MatchSummaryEvent();

    event.totalCash = stats.getDouble("cashPrize");
    event.totalZ = stats.getInt("zPrize");
    event.totalTicketz = stats.getInt("ticketzPrize");
    event.matches = matches;
    SingletonBus.INSTANCE.post(event);
  }

  @ReactMethod
  public void getLocale(Callback callback) {
    // Returns the default locale's language display name such as "English", while getConstants
    // exposes the language code such as "en".
    callback.invoke(Locale.getDefault().getDisplayLanguage());
  }

  private WritableMap getCountriesMap() {
    // Locale.getISOCountries returns two-letter region codes. Each code is shown through a Locale
    // with an empty language and that region.
    String[] localeIso3Countries = Locale.getISOCountries();
    List<String> countryCodeList = new ArrayList<>();
    Collections.addAll(countryCodeList, localeIso3Countries);

    // Sorts by display name, then moves "US" to the front.
    countryCodeList.sort((a, b) -> Collator.getInstance().compare(new Locale("", a).getDisplayCountry(), new Locale("", b).getDisplayCountry()));
    // remove deletes US from its sorted slot, and add puts it at index 0, so the first display
    // name in the list is always the US one.
    countryCodeList.remove("US");
    countryCodeList.add(0, "US");

    final WritableMap countryCodesParams = Arguments.createMap();
    final WritableArray arrayCountriesSorted = Arguments.createArray();
    final WritableMap countriesDict = Arguments.createMap();
    // Fills the sorted name array and the code-to-name map in the same pass, so both use the same
    // display names for the default locale.
    for (int i = 0; i < countryCodeList.size(); i++) {
      Locale locale = new Locale("", countryCodeList.get(i));
      arrayCountriesSorted.pushString(locale.getDisplayCountry());
      countriesDict.putString(locale.getCountry(), locale.getDisplayCountry());
    }
    countryCodesParams.putArray(LIST_SORTED, arrayCountriesSorted);
    countryCodesParams.putMap(COUNTRIES, countriesDict);
    return countryCodesParams;
  }

  @ReactMethod
  public void getISOCountries(Callback callback) {
    callback.invoke(getCountriesMap());
  }

  /**
   * z_point is truncated toward zero by the long cast, so 12.9 is stored as 12; cash is stored
   * unchanged.
   */
  @ReactMethod
  public void updateUserBalance(final double cash, final int point, final double z_point) {
    // Requires HomeActivity and a stored user. point is not used.
    LanravoUserPreferences prefs = HomeActivity.getHomeActivity().prefs();
    User user = prefs.getUser();
    user.setCashBalance(cash);
    user.setZBalance((long) z_point);
    prefs.updateUser(user);
  }

  @ReactMethod
  public void resetLocationManager(final Callback callback) {
    // The callback gets true only when the forced update yields a non-null location.
    mLocationUtils.getForceUpdatedLocation(location -> callback.invoke(location != null));
  }

  @ReactMethod
  public void showInterstitialForAdUnit(final String adUnit, final Callback callback) {
    // Without HomeActivity the callback is not invoked by this method.
    final HomeActivity homeActivity = HomeActivity.getHomeActivity();
    if (homeActivity != null) {
      homeActivity.showInterstitialForAdUnit(adUnit, callback);
    }
  }

  @ReactMethod
  public void updateNativeUser() {
    // Starts the fetch with a retry count of 0.
    updateNativeUserWithRetryCount(0);
  }

  /***
   * Attempts to fetch the latest user from Lanravo.
   * If successful, refreshes the local user.
   * If unsuccessful, will retry up to 3 times
   *
   * @param retryCount - Number of times we have currently retried
   */
  private void updateNativeUserWithRetryCount(final int retryCount) {
    // The progress dialog is shown on every attempt and dismissed in the callback. contextActivity
    // is captured now, so a successful result is stored through the activity that existed when
    // this attempt started.
    ProgressModalDialog.show(HomeActivity.getHomeActivity().getHomeFragmentManager());
    final Activity contextActivity = HomeActivity.getHomeActivity();
    mUserApi.getUser(new retrofit.Callback<User>() {
      @Override
      public void success(User user, Response response) {
        ProgressModalDialog.dismiss(HomeActivity.getHomeActivity().getHomeFragmentManager());
        LanravoUserPreferences.instance(contextActivity).updateUser(user);
      }

      @Override
      public void failure(RetrofitError retrofitError) {
        // Counts 0 to 3 allow up to four requests in total; after the fourth failure the method
        // only dismisses the dialog.
        if (retryCount < 3) {
          updateNativeUserWithRetryCount(retryCount+1);
        }
        ProgressModalDialog.dismiss(HomeActivity.getHomeActivity().getHomeFragmentManager());
      }
    });
  }

  @ReactMethod
  public void fetchDynamicDeviceInfo(final Callback callback) {
    Context context = getReactApplicationContext();

    // Each builder step queries DeviceDirector at call time, so the Device reflects current Wi-Fi,
    // root, GPS, network location, location-services and mock-location state.
    Device device = new Device.Builder()
        .setID(DeviceDirector.getDeviceID())
        .setWiFi(DeviceDirector.getWiFi(context))
        .setRooted(DeviceDirector.getRooted(context))
        .setGPS(DeviceDirector.getGPS(context))
        .setNetworkLocation(DeviceDirector.getNetLocation(context))
        .setLocationServices(DeviceDirector.getLocationServices())
        .setMockLocation(DeviceDirector.getMockLocation())
        .create();

    callback.invoke(device);
  }

  @ReactMethod
  public void getDeviceContacts(final Callback callback) {

    // The contact fetch runs on a new thread per call. Looper.prepare lets code on that thread
    // construct Handlers, and only one prepare is allowed per thread.
    new Thread(new Runnable() {
      @Override
      public void run() {
        Looper.prepare();
        HomeActivity.getHomeActivity().fetchDeviceContacts(callback, getReactApplicationContext());
      }
    }).start();
  }

  @ReactMethod
  public void beginLoadingInterstitialForAdUnit(final String adUnit) {
    final HomeActivity homeActivity = HomeActivity.getHomeActivity();
    if (homeActivity != null) {
      homeActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Runs on the UI thread: it tears down the previous ad state before creating a fresh
          // delegate, so display calls use only the newest preload.
          AdProviderMoPub.onDestroy();
          mMopubDelegate = new MopubPreloadInterstitialDelegate(homeActivity);
          AdProviderMoPub.displayAdForUnit(homeActivity, adUnit, mMopubDelegate);
        }
      });
    }
  }

  /** Marks that the player followed a deep link, which the shown interstitial's callback reports. */
  public static void setUserDidDeepLink(boolean didDeepLink) {
    userDidDeepLink = didDeepLink;
  }

  @ReactMethod
  public void displayPreloadedInterstitialIfLoaded(final Callback callback) {
    if (HomeActivity.getHomeActivity() == null) {
      callback.invoke(false);
    } else {
      HomeActivity.getHomeActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // The callback reports false when there is no activity, no loaded interstitial or no
          // delegate. Otherwise it reports whether a deep link was flagged while this ad was
          // shown.
          userDidDeepLink = false;
          if (AdProviderMoPub.mInterstitial != null) {
            if (mMopubDelegate != null) {
              mMopubDelegate.displayInterstitialIfLoaded(new Callback() {
                @Override
                public void invoke(Object... args) {
                  callback.invoke(userDidDeepLink);
                }
              });
            } else {
              callback.invoke(false);
            }
          } else {
            callback.invoke(false);
          }
        }
      });
    }
  }

  @ReactMethod
  public void showMoPubConsentIfNeeded(final Promise promise) {
    // When no dialog is needed, the promise resolves at once with whether personal information can
    // currently be collected.
    final PersonalInfoManager personalInfoManager = MoPub.getPersonalInformationManager();
    if (!personalInfoManager.shouldShowConsentDialog()) {
      promise.resolve(MoPub.canCollectPersonalInformation());
      return;
    }

    final ConsentDialogListener consentDialogListener = new ConsentDialogListener() {
      @Override
      public void onConsentDialogLoaded() {
        // The status listener is subscribed only after the dialog loads, just before it is shown.
        // The promise then resolves on the first consent change, or is rejected if loading fails.
        consentStatusChangeListener = getConsentStatusChangeListener();
        personalInfoManager.subscribeConsentStatusChangeListener(consentStatusChangeListener);
        personalInfoManager.showConsentDialog();
      }

      @Override
      public void onConsentDialogLoadFailed(MoPubErrorCode moPubErrorCode) {
        promise.reject("MOPUB_CONSENT_FAILED_TO_LOAD", "MoPub consent modal failed to load");
      }

      // Held in a field of the dialog listener so the change callback can unsubscribe the listener
      // that called it. Nulling the field makes a repeat unsubscribe impossible.
      private ConsentStatusChangeListener consentStatusChangeListener = null;

      private ConsentStatusChangeListener getConsentStatusChangeListener() {
        return new ConsentStatusChangeListener() {
          @Override
          public void onConsentStateChange(ConsentStatus oldConsentStatus,
                                           ConsentStatus newConsentStatus,
                                           boolean canCollectPersonalInformation) {
            promise.resolve(canCollectPersonalInformation);
            if (consentStatusChangeListener != null) {
              personalInfoManager.unsubscribeConsentStatusChangeListener(consentStatusChangeListener);
              consentStatusChangeListener = null;
            }
          }
        };
      }
    };
    personalInfoManager.loadConsentDialog(consentDialogListener);
  }

  @ReactMethod
  public void forceMoPubConsentModalNecessary(final Promise promise) {
    // Forces GDPR to apply, so later shouldShowConsentDialog checks can require the dialog; the
    // promise resolves with null.
    MoPub.getPersonalInformationManager().forceGdprApplies();
    promise.resolve(null);
  }

  @ReactMethod
  public void getMoPubConsentStatus(final Promise promise) {
    final PersonalInfoManager personalInfoManager = MoPub.getPersonalInformationManager();
    // A consent dialog still pending reports "UNKNOWN" whatever the stored status. Otherwise
    // EXPLICIT_YES maps to "CONSENTED", UNKNOWN to "UNKNOWN" and every other status to "DENIED".
    if (personalInfoManager.shouldShowConsentDialog()) {
      promise.resolve("UNKNOWN");
      return;
    }

    switch (personalInfoManager.getPersonalInfoConsentStatus()) {
      case UNKNOWN: {
        promise.resolve("UNKNOWN");
        break;
      }
      case EXPLICIT_YES: {
        promise.resolve("CONSENTED");
        break;
      }
      default: {
        promise.resolve("DENIED");
        break;
      }
    }
  }

  @ReactMethod
  public void showShower(final ReadableMap params) {
    final HomeActivity activity = HomeActivity.getHomeActivity();
    if (activity == null) {
      return;
    }

    // params must contain a boolean isCoin; it selects the image key here and again when the URI
    // is resolved.
    final String imageKey = params.getBoolean("isCoin") ? PRACTICE_CURRENCY_ICON_KEY : CASH_ICON_KEY;
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        loadImage(imageKey, activity, params);
      }
    });
  }

  private void loadImage(String imageKey, HomeActivity activity, ReadableMap params) {
    if (activity == null) {
      return;
    }

    // The same isCoin flag and key pick the themed image URI, and Picasso loads it into the shared
    // target.
    Uri uri = LanravoStyleManager.getImageUri(params.getBoolean("isCoin"), imageKey, activity, false);
    Picasso.get().load(uri).into(LanravoPicassoTarget.instance(activity, params, uri));
  }

  /**
   * Picasso keeps only a weak reference to a Target, so the static field keeps the pending load
   * alive until the bitmap arrives and starts the animation.
   */
  private static class LanravoPicassoTarget implements Target {

    private static LanravoPicassoTarget instance;
    private ReadableMap params;
    private HomeActivity activity;
    private Uri uri;

    private LanravoPicassoTarget(HomeActivity activity, ReadableMap params, Uri uri) {
      this.activity = activity;
      this.params = params;
      this.uri = uri;
    }

    public static Target instance(HomeActivity activity, ReadableMap params, Uri uri) {
      // The cached target is reused only for the same activity and URI, and carries the new params
      // either way.
      if (instance == null || instance.activity != activity || !instance.uri.equals(uri)) {
        instance = new LanravoPicassoTarget(activity, params, uri);
      }
      instance.params = params;

      return instance;
    }

    /**
     * Uses the params stored by the latest instance() call, so a reused target animates with the
     * newest request's values.
     */
    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
      ContraUtils.log(TAG, "d", "Picasso onBitmapLoaded: " + bitmap);
      executeShowerAnimation(params, bitmap, activity);
    }

    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
      ContraUtils.log(TAG, "e", "Picasso Unable to fetch image for " + LanravoModule.PRACTICE_CURRENCY_ICON_KEY);
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
      ContraUtils.log(TAG, "d", "Picasso loading: " + uri);
    }
  }

  /**
   * Spawns image views in frame_parent_layout that each fly along a quadratic curve from
   * startPoint to endPoint, pop in, shrink, fade and are removed. Sizes and points are JS values
   * multiplied by display density. Any exception is caught and printed, which stops the remaining
   * spawns.
   */
  private static void executeShowerAnimation(ReadableMap params, Bitmap bitmap, final HomeActivity activity) {
    boolean isCoin = params.getBoolean("isCoin");
    try {
      WindowManager wm = activity.getWindowManager();
      DisplayMetrics metrics = new DisplayMetrics();
      wm.getDefaultDisplay().getMetrics(metrics);
      final Random generator = new Random();

      // Base size in pixels. Example: density 3 and an endSize width of 20 give 60.
      double size = metrics.density * params.getMap("endSize").getDouble("width");

      final FrameLayout frameParentLayout = HomeActivity.getHomeActivity().findViewById(R.id.frame_parent_layout);

      Point startPoint = null;
      // Missing startPoint leaves it null, and the loop below then throws into the catch block.
      ReadableMap startPointMap = params.getMap("startPoint");
      if (startPointMap != null) {
        startPoint = new Point(
            (int) (metrics.density * startPointMap.getDouble("x")),
            (int) (metrics.density * startPointMap.getDouble("y"))
        );
      }

      Point endPoint = null;
      ReadableMap endPointMap = params.getMap("endPoint");
      if (endPointMap != null) {
        // The end point is moved up by the status bar height and back by the base size. Example:
        // density 3, endPoint (100, 50), status bar value 72 and size 60 give (240, 18).
        double statusBarHeight = (float) LanravoApplicationDelegate.getReactController().getReactInstanceManager().getCurrentReactContext().getNativeModule(ExtraDimensionsModule.class).getConstants().get("STATUS_BAR_HEIGHT");
        endPoint = new Point(
            (int) ((metrics.density * endPointMap.getDouble("x")) - size),
            (int) (((metrics.density * endPointMap.getDouble("y")) - statusBarHeight) - size)
        );
      }

      int cashAmount = 0;
      // A numeric currencyCount is capped at 10. A missing or non-numeric count, or 0, becomes a
      // random count from 5 to 10. A negative count stays negative, so no views are spawned.
      if (params.hasKey("currencyCount") && params.getType("currencyCount").equals(ReadableType.Number)) {
        cashAmount = Math.min(params.getInt("currencyCount"), 10);
      }
      if (cashAmount == 0) {
        cashAmount = generator.nextInt(6) + 5;
      }
      for (int i = 0; i < cashAmount; i++) {
        final ImageView gemIV = new ImageView(activity);
        gemIV.setImageBitmap(bitmap);
        gemIV.setAlpha(1.0f);
        // Each view starts offset by -10 to 19 pixels on each axis from startPoint.
        Point randomStart = new Point(startPoint.x + (generator.nextInt(30) - 10), startPoint.y + (generator.nextInt(30) - 10));
        Point randomQuadCurve;
        // The control point bends the curve left by 80 to 159 and up by 120 to 199 pixels in
        // landscape. In portrait it bends right by 20 to 79 and up by 180 to 239 pixels.
        if (LanravoApplicationDelegate.getDeviceUtils().isLandscapeOrientation()) {
          randomQuadCurve = new Point((randomStart.x - (generator.nextInt(80) + 80)), (randomStart.y - (generator.nextInt(80) + 120)));
        } else {
          randomQuadCurve = new Point((randomStart.x + (generator.nextInt(60) + 20)), (randomStart.y - (generator.nextInt(60) + 180)));
        }

        frameParentLayout.addView(gemIV);
        gemIV.setVisibility(View.VISIBLE);
        int gemsize;
        // Coins add 0 to 39 pixels to the base size and cash adds 0 to 59, so views in one shower
        // differ in size.
        if (isCoin) {
          gemsize = ((int) (size + generator.nextInt(40)));
        } else {
          gemsize = ((int) (size + generator.nextInt(60)));
        }
        gemIV.setLayoutParams(new FrameLayout.LayoutParams(gemsize, gemsize, Gravity.CENTER));
        // The explicit x and y set here replace the position given by the centered layout gravity.
        gemIV.setX(randomStart.x);
        gemIV.setY(randomStart.y);
        gemIV.setScaleType(ImageView.ScaleType.FIT_CENTER);
        final Path animationPath = new Path();
        animationPath.moveTo(randomStart.x, randomStart.y);
        animationPath.quadTo(randomQuadCurve.x, randomQuadCurve.y, endPoint.x, endPoint.y);
        // setLastPoint pins the path's final point to endPoint, so the movement ends exactly
        // there.
        animationPath.setLastPoint(endPoint.x, endPoint.y);

        double cashAmountDouble;
        // The tier value sets how far apart views are staggered. Example: 8 views give 0.6 / 8 =
        // 0.075 s per index, so view 2 gets extraDelay = 0.15 + 0.9 + 0 to 0.45, between 1.05 and
        // 1.5 s.
        if (cashAmount < 5) {
          cashAmountDouble = 0.4f;
        } else if (cashAmount < 100) {
          cashAmountDouble = 0.6f;
        } else if (cashAmount < 500) {
          cashAmountDouble = 1.0f;
        } else if (cashAmount < 1000) {
          cashAmountDouble = 1.2f;
        } else {
          cashAmountDouble = 1.5f;
        }
        float cashSpeedVariation = (float) (cashAmountDouble / cashAmount);
        final float extraDelay = (cashSpeedVariation * i) + 0.9f + (generator.nextInt(10) / 20.0f);

        // Each frame rebuilds a PathMeasure and places the view at progress times the path length,
        // so the view follows the curve rather than a straight line.
        ValueAnimator cashAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        cashAnimator.setDuration((long) ((extraDelay - 0.2) * 1000f));
        cashAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

          float[] point = new float[2];

          @Override
          public void onAnimationUpdate(ValueAnimator animation) {
            final Float progress = (Float) animation.getAnimatedValue();
            PathMeasure pm = new PathMeasure(animationPath, false);
            float length = pm.getLength();
            length = progress * length;
            pm.getPosTan(length, point, null);
            gemIV.setX(point[0]);
            gemIV.setY(point[1]);
          }
        });

        // The fade starts extraDelay minus 0.4 s after launch and lasts 400 ms, so it ends at
        // extraDelay; for 1.05 s it runs from 650 to 1050 ms.
        ValueAnimator alphaAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
        alphaAnimator.setStartDelay((long) ((extraDelay - 0.4f) * 1000f));
        alphaAnimator.setDuration(400L);
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
          @Override
          public void onAnimationUpdate(ValueAnimator animation) {
            final Float progress = (Float) animation.getAnimatedValue();
            gemIV.setAlpha(progress);
          }
        });

        // Pops the view in from 10% to full scale during the first 200 ms.
        ValueAnimator scaleUpAnim = ValueAnimator.ofFloat(0.1f, 1.0f);
        scaleUpAnim.setDuration(200L);
        scaleUpAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
          @Override
          public void onAnimationUpdate(ValueAnimator animation) {
            final Float progress = (Float) animation.getAnimatedValue();
            gemIV.setScaleX(progress);
            gemIV.setScaleY(progress);
          }
        });

        float scaleFactor;
        if (isCoin) {
          scaleFactor = 1.0f;
        } else {
          scaleFactor = 3.0f;
        }
        // Shrinks toward the base size, tripled for cash. Example: size 60 with cash gemsize 90
        // gives 2.0, and with coin gemsize 80 gives 0.75. This starts at extraDelay minus 0.6 s,
        // at least 300 ms in, so it never overlaps the 200 ms pop-in that writes the same scale.
        float finalScale = (float) (size / gemsize) * scaleFactor;
        ValueAnimator scaleDownAnim = ValueAnimator.ofFloat(1.0f, finalScale);
        scaleDownAnim.setStartDelay((long) ((extraDelay - 0.6) * 1000f));
        scaleDownAnim.setDuration(400L);
        scaleDownAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
          @Override
          public void onAnimationUpdate(ValueAnimator animation) {
            final Float progress = (Float) animation.getAnimatedValue();
            gemIV.setScaleX(progress);
            gemIV.setScaleY(progress);
          }
        });

        // The set holds only the movement animator. Its end listener hides and removes the view,
        // so each spawned view leaves the layout when its flight ends.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.addListener(new Animator.AnimatorListener() {

          @Override
          public void onAnimationStart(Animator animator) {
          }

          @Override
          public void onAnimationEnd(Animator animator) {
            gemIV.setVisibility(View.GONE);
            frameParentLayout.removeView(gemIV);
          }

          @Override
          public void onAnimationCancel(Animator animator) {
          }

          @Override
          public void onAnimationRepeat(Animator animator) {
          }
        });

        // The set's duration is applied to its child, so the movement lasts extraDelay seconds and
        // ends together with the fade; the interpolator eases it in and out.
        animatorSet.setDuration((long) (extraDelay * 1000));
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.play(cashAnimator);
        animatorSet.start();
        // The fade and both scale animators start on their own, timed only by their start delays.
        alphaAnimator.start();
        scaleUpAnim.start();
        scaleDownAnim.start();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @ReactMethod
  public void launchSignIn() {
    // The fragment is created even when HomeActivity is absent, but navigation happens only when
    // it exists.
    SignInFragment fragment = new SignInFragment();
    HomeActivity homeActivity = HomeActivity.getHomeActivity();
    if (homeActivity != null) {
      homeActivity.navigateTo(fragment);
    }
  }

  @ReactMethod
  public void updateUserPassword(final String userName, final String password) {
    // Passes the new password for the given user name to the account controller created at
    // construction.
    authController.updateAccountPassword(userName, password);
  }

  /**
   * Informs the native layer that the home screen has been (re)mounted.
   *
   * @param isLanravoVisible whether the home screen is mounted.
   */
  @ReactMethod
  public void setHomeScreenMounted(boolean isLanravoVisible) {
    // Both the activity and the deep-link helper are updated, and only while HomeActivity exists.
    HomeActivity homeActivity = HomeActivity.getHomeActivity();
    if (homeActivity != null) {
      homeActivity.onHomeScreenMountChanged(isLanravoVisible);
      mDeepLinkUtil.setHomeScreenMounted(isLanravoVisible);
    }
  }

  @ReactMethod
  public void processDeepLinkIntent() {
    // Hands processing of the pending deep-link intent to the injected helper.
    mDeepLinkUtil.processDeepLinkIntent();
  }

  @ReactMethod
  public void handleWrongGameDeepLink(
      int gameId,
      final String replayToken,
      final String deepLinkUrl,
      final String appStoreUrl,
      int errorTypeId
  ) {
    // Passes all five values through unchanged; the helper decides what to show.
    mDeepLinkUtil.handleWrongGameDeepLink(
        gameId,
        replayToken,
        deepLinkUrl,
        appStoreUrl,
        errorTypeId
    );
  }

  @ReactMethod
  public void setChatClientConnected(final boolean chatClientConnected) {
    // Does nothing when HomeActivity is absent.
    final HomeActivity homeActivity = HomeActivity.getHomeActivity();
    if (homeActivity != null) {
      homeActivity.onChatClientConnectionChanged(chatClientConnected);
    }
  }

  @ReactMethod
  public void dismissProgressModalDialog() {
    // Dismisses the progress dialog through the home fragment manager; does nothing when
    // HomeActivity is absent.
    final HomeActivity homeActivity = HomeActivity.getHomeActivity();
    if (homeActivity != null) {
      ProgressModalDialog.dismiss(homeActivity.getHomeFragmentManager());
    }
  }

  @ReactMethod
  public void scheduleUnfinishedGameNotification(int delaySeconds) {
    // Creates a new notification service on every call and asks it to schedule the reminder
    // delaySeconds from now.
    new LocalNotificationService(getReactApplicationContext())
        .scheduleUnfinishedGameNotification(delaySeconds);
  }

  /**
   * Updates the current chat room name.
   */
  @ReactMethod
  public static void setCurrentChatRoomName(String name) {
    // Static bridge method that stores the room name through HomeActivity's static setter.
    HomeActivity.setCurrentChatRoomName(name);
  }

  @ReactMethod
  public void onSpotlightMaskTouch(int touchEventValue, ReadableMap pointData, boolean activeUI, Callback onTouchError) {
    // Passes the touch event, point data and UI flag to the spotlight view manager, which may call
    // onTouchError.
    SpotlightMaskedViewManager.onSpotlightMaskTouch(touchEventValue, pointData,activeUI,onTouchError);
  }

  @ReactMethod
  public void pingTSOnceWithCallback(final Callback callback) {
    mConcurrencyUtil.getBackgroundHandler().post(new Runnable() {
      @Override
      public void run() {
        // The callback runs on the background handler's thread with the ping result.
        callback.invoke(mNetworkConnectivityManager.pingServer());
      }
    });
  }

  public void syncCognito() {
    // All five sync callbacks only log or return false, so a sync's outcome never reaches JS.
    mDataset.synchronize(new Dataset.SyncCallback() {
      @Override
      public void onSuccess(Dataset dataset, List<Record> updatedRecords) {
        ContraUtils.log("Cognito", "d", "Cognito has synced successfully");
      }

      @Override
      public void onFailure(DataStorageException dse) {
        ContraUtils.log("Cognito", "d", "Cognito failed to Sync");
      }

      @Override
      public boolean onConflict(Dataset dataset, List<SyncConflict> conflicts) {
        return false;
      }

      @Override
      public boolean onDatasetDeleted(Dataset dataset, String datasetName) {
        return false;
      }

      @Override
      public boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames) {
        return false;
      }
    });
  }

  @ReactMethod
  public void syncCognitoValues() {
    // Does nothing without HomeActivity. Otherwise the region and pool id come from game settings,
    // feeding an identity provider, then a caching credentials provider, then a sync manager. The
    // dataset it opens replaces the static mDataset and is synced at once.
    if (HomeActivity.getHomeActivity() == null) return;

    LanravoPreferences preferences = LanravoPreferences.instance(HomeActivity.getHomeActivity());

    Regions cognitoRegion = Regions.fromName(preferences.getSetting(GameSetting.COGNITO_REGION));
    String cognitoPoolRegion = preferences.getSetting(GameSetting.COGNITO_POOL_ID);

    LanravoIdentityProvider lanravoIdentityProvider = new LanravoIdentityProvider(HomeActivity.getHomeActivity(), null, cognitoPoolRegion, cognitoRegion);
    CognitoCachingCredentialsProvider cognitoCachingCredentialsProvider = new CognitoCachingCredentialsProvider(HomeActivity.getHomeActivity(), lanravoIdentityProvider, cognitoRegion);
    CognitoSyncManager cognitoSyncClient = new CognitoSyncManager(HomeActivity.getHomeActivity().getApplicationContext(), cognitoRegion, cognitoCachingCredentialsProvider);
    mDataset = cognitoSyncClient.openOrCreateDataset("user.preferences");

    syncCognito();
  }

  @ReactMethod
  public void getCognitoValueForKey(final String key, final Callback callback) {
    // Returns the locally held value for key from the dataset opened by syncCognitoValues.
    callback.invoke(mDataset.get(key));
  }

  @ReactMethod
  public void setCognitoKeyToValue(final String key, final String value) {
    // Writes locally first and then starts a full sync, so every set triggers a network sync.
    mDataset.put(key, value);
    syncCognito();
  }

  /**
   * Enables or disables the side menu drawer's swipe gesture.
   */
  @ReactMethod
  public void setSideMenuPanEnabled(final boolean enabled) {
    final HomeActivity homeActivity = HomeActivity.getHomeActivity();
    if (homeActivity != null) {
      final DrawerLayout drawerLayout = homeActivity.findViewById(R.id.drawer_layout);
      if (drawerLayout != null) {
        UiThreadUtil.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // Enabled unlocks the drawer; disabled locks it closed, so a swipe cannot open it.
            int newState = enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
            drawerLayout.setDrawerLockMode(newState);
          }
        });
      }
    }
  }

  /**
   * Returns the native AppCompat fragment BackStack count.
   */
  @ReactMethod
  public void getFragmentBackStackCount(Callback callback) {
    final HomeActivity homeActivity = HomeActivity.getHomeActivity();
    if (homeActivity == null) {
      // Reports 0 when HomeActivity is absent, the same as an empty back stack.
      callback.invoke(0);
      return;
    }

    FragmentManager fragmentManager = homeActivity.getSupportFragmentManager();
    callback.invoke(fragmentManager.getBackStackEntryCount());
  }

  /**
   * Pops to the root of the native AppCompat fragment BackStack.
   */
  @ReactMethod
  public void popToRoot() {
    final HomeActivity homeActivity = HomeActivity.getHomeActivity();
    if (homeActivity != null) {
      FragmentManager fm = homeActivity.getSupportFragmentManager();
      // Popping the first entry inclusively empties the whole back stack; an empty stack is left
      // untouched.
      if (fm.getBackStackEntryCount() > 0) {
        FragmentManager.BackStackEntry backStackEntry = fm.getBackStackEntryAt(0);
        fm.popBackStack(backStackEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
      }
    }
  }

  @ReactMethod
  public void toggleSideMenuDrawer(String open) {
    ContraUtils.log("LanravoModule", "i", "Side Menu is no longer Native. Please use the OTA version.");
  }

  @ReactMethod
  public void setLocalNotificationListener(String title, String body) {
    // Stores the title and body for later use. If the activity is stopped right now, a local
    // notification is sent immediately.
    ApplicationBackgroundMonitor.setSyncNotificationTitle(title);
    ApplicationBackgroundMonitor.setSyncNotificationBody(body);

    boolean isActivityStopped = ApplicationBackgroundMonitor.isActivityStopped();
    if (isActivityStopped) {
      ApplicationBackgroundMonitor.sendLocalNotification();
    }
  }

  /**
   * Reports whether the activity is currently backgrounded.
   *
   * @param callback - container for result
   */
  @ReactMethod
  void isActivityBackgrounded(Callback callback) {
    // Returns the background monitor's stopped flag through the callback.
    callback.invoke(ApplicationBackgroundMonitor.isActivityStopped());
  }

  @ReactMethod
  public void reportScore(ReadableMap param, String score) {
    // The score string becomes a BigDecimal, so "1234.50" keeps its scale and non-numeric text
    // throws NumberFormatException before anything is submitted.
    Match match = Match.createFromReadableMap(param);
    User user = LanravoUserPreferences.instance(HomeActivity.getHomeActivity()).getUser();
    mReportScoreManager.submit(user, match, new BigDecimal(score));
  }

  @ReactMethod
  public void abortMatch(ReadableMap param) {
    Match match = Match.createFromReadableMap(param);
    User user = LanravoUserPreferences.instance(HomeActivity.getHomeActivity()).getUser();
    // Aborts with the stored user and the match parsed from JS.
    mReportScoreManager.abort(user, match);
  }

/**
 * Tells JS who will be displaying the ReportScore Modal
 */
  @ReactMethod
  public void isShowingNativeDialog(Callback callback) {
    // Passes the manager's in-progress flag for score posting to JS.
    callback.invoke(mReportScoreManager.isPostingMatchScore());
  }

  @ReactMethod
  public void isDeviceSamsungS8(Callback callback) {
    // Matches by substring on Build.MODEL, so any model name that contains the fragment counts.
    callback.invoke(Build.MODEL.contains("SM-G95"));
  }

  @ReactMethod
  public void requestContactsPermission(final Callback callback) {
    PermissionUtils permissionUtils = LanravoApplicationDelegate.getPermissionUtils();
    // Already granted gives true at once. Otherwise the user sees the explanatory strings, and a
    // denial is recorded before the result reaches the callback.
    if (permissionUtils.hasPermission(Manifest.permission.READ_CONTACTS)) {
      callback.invoke(true);
    } else {
      permissionUtils.requestPermission(Manifest.permission.READ_CONTACTS,
          getReactApplicationContext().getResources().getString(R.string.needs_permission_title),
          getReactApplicationContext().getResources().getString(R.string.contacts_permission_explanation),
          getReactApplicationContext().getResources().getString(R.string.go_to_contacts_permission_settings),
          new PermissionUtils.PermissionObserver() {
            @Override
            public void onPermissionResult(String permission, boolean granted) {
              if (!granted) {
                mLanravoPreferences.setHasDeniedPermission(Manifest.permission.READ_CONTACTS);
              }
              callback.invoke(granted);
            }
          });
    }
  }

  @ReactMethod
  public void exitLanravo() {
    UiThreadUtil.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Runs the exit on the UI thread with a delay of 0.
        GameUtils.exitLanravoWithDelay(HomeActivity.getHomeActivity(), 0);
      }
    });
  }

  @ReactMethod
  public void updateCrashlyticsValues(final String data) {
    // Forwards the JS data string to the crash-reporting helper unchanged.
    mCrashlyticsUtils.updateCrashlyticsData(data);
  }

  @ReactMethod
  public void getSessionLengthInMillis(Callback callback) {
    // sessionStartMillis is set when the class loads, so this measures time since then as a
    // double.
    callback.invoke((double) (System.currentTimeMillis() - sessionStartMillis));
  }

  @ReactMethod
  public void playWinSound() {
    // Reads the context from the published instance rather than this module; the sound volume
    // methods below do the same.
    ReactApplicationContext context = getInstance().getReactApplicationContext();
    LanravoAudioController.getInstance(context).playSFXSound(context);
  }

  @ReactMethod
  public void updateLanravoMusicVolume(float volume) {
    ReactApplicationContext context = getInstance().getReactApplicationContext();
    LanravoAudioController.getInstance(context).updateLanravoMusicVolume(volume);
  }

  @ReactMethod
  public void updateSFXVolume(float volume) {
    ReactApplicationContext context = getInstance().getReactApplicationContext();
    LanravoAudioController.getInstance(context).updateSFXVolume(volume);
  }

  @ReactMethod
  public void verifyUserWithPassword(String password, String loginOrEmail, final Callback callback) {
    // Uses an error-first callback: success gives (null, true), and failure gives
    // ({responseObject: {localizedDescription}}, null).
    LanravoCallback apiCallback = new LanravoCallback(HomeActivity.getHomeActivity(), false) {
      @Override
      public void success(Object data) {
        callback.invoke(null, true);
      }

      @Override
      public void failure(LanravoError error) {
        WritableMap writeErrorMap = new WritableNativeMap();
        WritableMap writeMap = new WritableNativeMap();
        writeMap.putString("localizedDescription", error.getLocalizedMessage());
        writeErrorMap.putMap("responseObject", writeMap);
        callback.invoke(writeErrorMap, null);
      }
    };

    ApiCommon.getInstance().verifyCredentials(password, loginOrEmail, apiCallback);
  }

  @ReactMethod
  public void uploadImageToPresignedURL(String imageData, String urlString, Callback callback) {
    // The PUT runs synchronously within this call and writes imageData as characters through the
    // writer. A 2xx status gives (null, true). Any other status, a malformed URL or an IOException
    // gives the same error-map shape as verifyUserWithPassword.
    try {
      URL url = new URL(urlString);
      HttpURLConnection cnx = (HttpURLConnection) url.openConnection();
      cnx.setRequestMethod("PUT");
      cnx.setDoOutput(true);
      cnx.setRequestProperty("Content-Type", "application/octet-stream");
      cnx.setRequestProperty("Content-Length", imageData.length() + "");


      OutputStreamWriter osw = new OutputStreamWriter(cnx.getOutputStream());
      osw.write(imageData);
      osw.flush();
      osw.close();
      ContraUtils.log("S3 upload", "d", "Image Picker call: (" + cnx.getResponseCode() + ") " + cnx.getResponseMessage());

      if (cnx.getResponseCode() >= 200 && cnx.getResponseCode() < 300) {
        callback.invoke(null, true);
      } else {
        WritableMap writeErrorMap = new WritableNativeMap();
        WritableMap writeMap = new WritableNativeMap();
        writeMap.putString("localizedDescription", cnx.getResponseMessage());
        writeErrorMap.putMap("responseObject", writeMap);
        callback.invoke(writeErrorMap, null);
      }

    } catch (MalformedURLException e) {
      ContraUtils.log("S3 upload", "d", "Image Picker error call: " + e.toString());
      WritableMap writeErrorMap = new WritableNativeMap();
      WritableMap writeMap = new WritableNativeMap();
      writeMap.putString("localizedDescription", e.toString());
      writeErrorMap.putMap("responseObject", writeMap);
      callback.invoke(writeErrorMap, null);

    } catch (IOException e) {
      ContraUtils.log("S3 upload", "d", "Image Picker error call: " + e.toString());
      WritableMap writeErrorMap = new WritableNativeMap();
      WritableMap writeMap = new WritableNativeMap();
      writeMap.putString("localizedDescription", e.toString());
      writeErrorMap.putMap("responseObject", writeMap);
      callback.invoke(writeErrorMap, null);
    }
  }

  @ReactMethod
  public void reloadUsernameLanravo(String oldUserName, String userName, ReadableMap data) {
    // Emits the summary update before storing the new user data, then renames the stored account.
    User newData = User.createFromReadableMap(data);
    HomeActivity.emitRCTDeviceEvent("UpdateUserSummary");
    LanravoUserPreferences prefs = LanravoUserPreferences.instance(HomeActivity.getHomeActivity());
    prefs.updateUser(newData);
    authController.updateUserName(oldUserName, userName);
  }

  @ReactMethod
  public void switchAccount(final String userName, final String password, final Callback callback) {
    // Read before login begins and reapplied after it, so a landscape game setting carries over
    // into the new account's session.
    final boolean isGameLandscape = LanravoPreferences.instance().hasLandscapeGamePresentationOrientation();
    final HomeActivity activity = HomeActivity.getHomeActivity();
    final LanravoApi api = LanravoApplicationDelegate.getApiClient().api();
    final AccountAuthController accountAuthController = AccountAuthController.getInstance(activity);
    final LanravoUserPreferences prefs = LanravoUserPreferences.instance(activity);

    final Runnable successCallback = new Runnable() {
      @Override
      public void run() {
        // Tells JS the user changed, disconnects chat and cancels matchmaking before the new home
        // screen is launched.
        LanravoModule.sendUserLogOutEvent();
        LanravoModule.disconnectChat();
        LanravoModule.sendUserLogOutCancelSyncMatchmaking();

        // The home relaunch waits 300 ms; the account save, ad-unit refresh and callback below run
        // before it.
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            if (isGameLandscape) {
              LanravoPreferences.instance(activity).setGamePresentationOrientation("landscape");
            }

            LoginUtil.launchHomeAfterSignInNoFtue(activity, true, true, false);
          }
        }, 300);

        // Saves the newly logged-in user together with the password that was used, so the account
        // picker can reuse it later.
        User user = prefs.getUser();
        accountAuthController.addAccount(user, password);

        // The ad-unit refresh is not awaited; its result only updates preferences or is logged.
        api.getMoPubUnits(new LanravoCallback<MoPubAdUnits[]>(activity) {
            @Override
            public void success(MoPubAdUnits[] data) {
              LanravoPreferences.instance(LanravoApplicationDelegate.getContext()).updateMopubAdUnits(data);
            }

            @Override
            public void failure(LanravoError error) {
              ContraUtils.log(this.getClass().getSimpleName(), "e", "Error getting MoPub Settings");
            }
          }
        );

        // JS receives no arguments whether the login succeeded or failed.
        callback.invoke();
      }
    };

    final Runnable failureCallback = new Runnable() {
      @Override
      public void run() {
        ContraUtils.log(this.getClass().getSimpleName(), "e", "Error getting Game Settings");
        callback.invoke();
      }
    };

    LoginUtil.getInstance(activity).login(
        userName,
        password,
        successCallback,
        failureCallback,
        true,
        false
    );
  }

  @ReactMethod
  public void goToAppSettings() {
    // Opens the system details screen for this app's own package; does nothing when HomeActivity
    // is absent.
    Intent i = new Intent();
    i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    HomeActivity activity = HomeActivity.getHomeActivity();
    if (activity != null) {
      i.setData(Uri.fromParts("package", activity.getPackageName(), null));
      activity.startActivity(i);
    }
  }

  @ReactMethod
  public void displayAccountPickerIfAvailable(final Callback callback) {
    final AccountAuthController accountAuthController = AccountAuthController.getInstance(HomeActivity.getHomeActivity(), true);

    // The picker appears only when more than one account is stored. Picking a named account
    // switches to it with its stored credential; otherwise the callback runs at once.
    if (accountAuthController != null && accountAuthController.getAccountCount() > 1)
    {
      LanravoAccountPicker.displayAccountPicker(HomeActivity.getHomeActivity(), new LanravoAccountPicker.AccountPickerHandler() {
        @Override
        public void completion(LanravoAccount account) {
          if (account != null && account.getName() != null)
          {
            LanravoModule.this.switchAccount(account.getName(), accountAuthController.getUserCredential(account.getName()), new Callback() {
              @Override
              public void invoke(Object... args) {
                callback.invoke();
              }
            });
          }
          else
            callback.invoke();
        }
      });
    }
    else
      callback.invoke();
  }

  @ReactMethod
  public void saveAccountForSSO(String userName, String email){

    HomeActivity currentActivity = HomeActivity.getHomeActivity();
    AccountAuthController authController = AccountAuthController.getInstance(currentActivity);
    // Commits the pending account with the given user name and email through a controller for the
    // current activity.
    authController.commitPendingAccount(userName, email, currentActivity);
  }

  @ReactMethod
  public void shouldInteractWithInterface(Callback callback) {
    // Returns false while a match is in progress without asking the push routing service.
    if (Lanravo.isMatchInProgress()) {
      callback.invoke(false);
      return;
    }
    callback.invoke(PushRoutingService.shouldInteractWithLanravoInterface());
  }

  /**
   * Logs when the React SDK has loaded
   */
  @ReactMethod
  public void reactSDKHasLoaded() {
    ContraUtils.log(REACT_CLASS, "d", "React SDK has loaded");
  }

  @Override
  public String getName() {
    return REACT_CLASS;
  }

  /**
   * Implemented by callers of displaySaveAccountFlow; JS decides later whether to run it, through
   * executeStoredSaveAccountFlowCompletion.
   */
  public interface SaveAccountFlowListener {
    void invokeCompletion();
  }

  /**
   * Instance field that static code reaches through getInstance, so it belongs to whichever module
   * was current when the flow was displayed.
   */
  private SaveAccountFlowListener saveAccountFlowCompletion;


  /**
   * Dagger subcomponent under the app component, scoped per module. Its builder needs the module
   * instance and a ProviderModule before build, and inject fills the module's fields.
   */
  @LanravoModuleScope
  @Subcomponent(modules = ProviderModule.class)
  public interface Component {
    @Subcomponent.Builder
    interface Builder {
      @BindsInstance
      Builder lanravoModule(LanravoModule module);
      Builder providerModule(ProviderModule providerModule);

      Component build();
    }

    void inject(LanravoModule module);
  }

  /**
   * A non-static inner class, so each ProviderModule is bound to a LanravoModule instance.
   */
  @dagger.Module
  public class ProviderModule {
    /**
     * Scoped to the subcomponent, so each module's graph gets one ConnectivityManager. The Context
     * comes from the parent graph.
     */
    @LanravoModuleScope
    @Provides
    ConnectivityManager provideConnectivityManager(Context context) {
      return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
  }

  /**
   * Runtime-retained Dagger scope; bindings marked with it are cached once per Component instance.
   */
  @Scope
  @Documented
  @Retention(RetentionPolicy.RUNTIME)
  public @interface LanravoModuleScope {}
}
