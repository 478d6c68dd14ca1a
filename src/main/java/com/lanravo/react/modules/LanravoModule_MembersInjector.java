package com.lanravo.react.modules;

import com.lanravo.api.UserApi;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.sync.NetworkConnectivityManager;
import com.lanravo.util.ConcurrencyUtil;
import com.lanravo.util.CrashlyticsUtils;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.LocationUtils;
import com.lanravo.util.ReportScoreManager;
import com.lanravo.util.deeplink.DeepLinkUtil;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets LanravoModule's dependency fields after the object exists, so the module needs no
 * constructor parameters. Each field is filled from its own Provider, one per field.
 */
public final class LanravoModule_MembersInjector implements MembersInjector<LanravoModule> {
  private final Provider<UserApi> mUserApiProvider;

  private final Provider<LanravoReactNativeController> mReactControllerProvider;

  private final Provider<CrashlyticsUtils> mCrashlyticsUtilsProvider;

  private final Provider<LocationUtils> mLocationUtilsProvider;

  private final Provider<DeviceUtils> mDeviceUtilsProvider;

  private final Provider<ReportScoreManager> mReportScoreManagerProvider;

  private final Provider<NetworkConnectivityManager> mNetworkConnectivityManagerProvider;

  private final Provider<ConcurrencyUtil> mConcurrencyUtilProvider;

  private final Provider<DeepLinkUtil> mDeepLinkUtilProvider;

  private final Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider;

  /**
   * Stores the providers without calling them, so building the injector creates no dependencies.
   * They are resolved only in injectMembers.
   */
  public LanravoModule_MembersInjector(Provider<UserApi> mUserApiProvider,
      Provider<LanravoReactNativeController> mReactControllerProvider,
      Provider<CrashlyticsUtils> mCrashlyticsUtilsProvider,
      Provider<LocationUtils> mLocationUtilsProvider, Provider<DeviceUtils> mDeviceUtilsProvider,
      Provider<ReportScoreManager> mReportScoreManagerProvider,
      Provider<NetworkConnectivityManager> mNetworkConnectivityManagerProvider,
      Provider<ConcurrencyUtil> mConcurrencyUtilProvider,
      Provider<DeepLinkUtil> mDeepLinkUtilProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider) {
    this.mUserApiProvider = mUserApiProvider;
    this.mReactControllerProvider = mReactControllerProvider;
    this.mCrashlyticsUtilsProvider = mCrashlyticsUtilsProvider;
    this.mLocationUtilsProvider = mLocationUtilsProvider;
    this.mDeviceUtilsProvider = mDeviceUtilsProvider;
    this.mReportScoreManagerProvider = mReportScoreManagerProvider;
    this.mNetworkConnectivityManagerProvider = mNetworkConnectivityManagerProvider;
    this.mConcurrencyUtilProvider = mConcurrencyUtilProvider;
    this.mDeepLinkUtilProvider = mDeepLinkUtilProvider;
    this.mLanravoPreferencesProvider = mLanravoPreferencesProvider;
  }

  /**
   * Takes the same ten providers in the same order as the constructor. A new field needs a
   * matching parameter here, in the constructor and in injectMembers.
   */
  public static MembersInjector<LanravoModule> create(Provider<UserApi> userApiProvider,
      Provider<LanravoReactNativeController> reactControllerProvider,
      Provider<CrashlyticsUtils> crashlyticsUtilsProvider,
      Provider<LocationUtils> locationUtilsProvider, Provider<DeviceUtils> deviceUtilsProvider,
      Provider<ReportScoreManager> reportScoreManagerProvider,
      Provider<NetworkConnectivityManager> networkConnectivityManagerProvider,
      Provider<ConcurrencyUtil> concurrencyUtilProvider,
      Provider<DeepLinkUtil> deepLinkUtilProvider,
      Provider<PreferencesManager.LanravoManager> lanravoPreferencesProvider) {
    return new LanravoModule_MembersInjector(userApiProvider, reactControllerProvider,
        crashlyticsUtilsProvider, locationUtilsProvider, deviceUtilsProvider,
        reportScoreManagerProvider, networkConnectivityManagerProvider, concurrencyUtilProvider,
        deepLinkUtilProvider, lanravoPreferencesProvider);
  }

  /**
   * Calls get() on every provider on each call, so a provider that is not scoped hands each
   * instance a fresh object. A failing provider leaves the fields after it unset, because the
   * fields are written in a fixed order and there is no rollback.
   */
  @Override
  public void injectMembers(LanravoModule instance) {
    // The fields are assigned in the order they are declared. No field reads another field here,
    // so a new order would only change which provider is called first.
    injectMUserApi(instance, mUserApiProvider.get());
    injectMReactController(instance, mReactControllerProvider.get());
    injectMCrashlyticsUtils(instance, mCrashlyticsUtilsProvider.get());
    injectMLocationUtils(instance, mLocationUtilsProvider.get());
    injectMDeviceUtils(instance, mDeviceUtilsProvider.get());
    injectMReportScoreManager(instance, mReportScoreManagerProvider.get());
    injectMNetworkConnectivityManager(instance, mNetworkConnectivityManagerProvider.get());
    injectMConcurrencyUtil(instance, mConcurrencyUtilProvider.get());
    injectMDeepLinkUtil(instance, mDeepLinkUtilProvider.get());
    injectMLanravoPreferences(instance, mLanravoPreferencesProvider.get());
  }

  /**
   * The static setters write the field directly, with no null check. Callers can inject a single
   * field without running the whole injector.
   */
  public static void injectMUserApi(LanravoModule instance, UserApi mUserApi) {
    instance.mUserApi = mUserApi;
  }

  public static void injectMReactController(LanravoModule instance,
      LanravoReactNativeController mReactController) {
    instance.mReactController = mReactController;
  }

  public static void injectMCrashlyticsUtils(LanravoModule instance,
      CrashlyticsUtils mCrashlyticsUtils) {
    instance.mCrashlyticsUtils = mCrashlyticsUtils;
  }

  public static void injectMLocationUtils(LanravoModule instance, LocationUtils mLocationUtils) {
    instance.mLocationUtils = mLocationUtils;
  }

  public static void injectMDeviceUtils(LanravoModule instance, DeviceUtils mDeviceUtils) {
    instance.mDeviceUtils = mDeviceUtils;
  }

  public static void injectMReportScoreManager(LanravoModule instance,
      ReportScoreManager mReportScoreManager) {
    instance.mReportScoreManager = mReportScoreManager;
  }

  public static void injectMNetworkConnectivityManager(LanravoModule instance,
      NetworkConnectivityManager mNetworkConnectivityManager) {
    instance.mNetworkConnectivityManager = mNetworkConnectivityManager;
  }

  public static void injectMConcurrencyUtil(LanravoModule instance, ConcurrencyUtil mConcurrencyUtil) {
    instance.mConcurrencyUtil = mConcurrencyUtil;
  }

  public static void injectMDeepLinkUtil(LanravoModule instance, DeepLinkUtil mDeepLinkUtil) {
    instance.mDeepLinkUtil = mDeepLinkUtil;
  }

  /**
   * The type is the nested LanravoManager, not PreferencesManager itself, so a provider for the
   * outer class will not match.
   */
  public static void injectMLanravoPreferences(LanravoModule instance,
      PreferencesManager.LanravoManager mLanravoPreferences) {
    instance.mLanravoPreferences = mLanravoPreferences;
  }
}
