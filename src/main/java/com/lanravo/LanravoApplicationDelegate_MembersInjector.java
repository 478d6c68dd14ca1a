package com.lanravo;

import com.lanravo.api.ApiClient;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.storage.LanravoAssetManager;
import com.lanravo.tracking.CognitoTrackManager;
import com.lanravo.util.CrashlyticsUtils;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.ImageUtils;
import com.lanravo.util.LocationUtils;
import com.lanravo.util.PermissionUtils;
import com.lanravo.util.ReportScoreManager;
import com.lanravo.util.deeplink.DeepLinkUtil;

import dagger.MembersInjector;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

/**
 * Fills the injected fields of a LanravoApplicationDelegate from one Provider per field. Each field
 * is written directly, so the fields must stay non-private and visible from this package.
 */
public final class LanravoApplicationDelegate_MembersInjector implements MembersInjector<LanravoApplicationDelegate> {
  private final Provider<LanravoReactNativeController> mLanravoReactNativeControllerProvider;

  private final Provider<LanravoAssetManager> mLanravoAssetManagerProvider;

  private final Provider<PreferencesManager.DefaultManager> mDefaultPreferencesManagerProvider;

  private final Provider<PreferencesManager.LanravoManager> mLanravoPreferencesManagerProvider;

  private final Provider<PreferencesManager.UserManager> mUserPreferencesManagerProvider;

  private final Provider<PermissionUtils> mPermissionUtilsProvider;

  private final Provider<ImageUtils> mImageUtilsProvider;

  private final Provider<ReportScoreManager> mReportScoreManagerProvider;

  private final Provider<CognitoTrackManager> mCognitoTrackManagerProvider;

  private final Provider<ApiClient> mApiClientProvider;

  private final Provider<OkHttpClient> mOkHttpClientProvider;

  private final Provider<CrashlyticsUtils> mCrashlyticsUtilsProvider;

  private final Provider<DeviceUtils> mDeviceUtilsProvider;

  private final Provider<DeepLinkUtil> mDeepLinkUtilProvider;

  private final Provider<LocationUtils> mLocationUtilsProvider;

  /**
   * The providers are only stored here and none is called. No dependency is resolved until
   * injectMembers runs, so building this injector has no side effects.
   */
  public LanravoApplicationDelegate_MembersInjector(
      Provider<LanravoReactNativeController> mLanravoReactNativeControllerProvider,
      Provider<LanravoAssetManager> mLanravoAssetManagerProvider,
      Provider<PreferencesManager.DefaultManager> mDefaultPreferencesManagerProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesManagerProvider,
      Provider<PreferencesManager.UserManager> mUserPreferencesManagerProvider,
      Provider<PermissionUtils> mPermissionUtilsProvider,
      Provider<ImageUtils> mImageUtilsProvider,
      Provider<ReportScoreManager> mReportScoreManagerProvider,
      Provider<CognitoTrackManager> mCognitoTrackManagerProvider,
      Provider<ApiClient> mApiClientProvider,
      Provider<OkHttpClient> mOkHttpClientProvider,
      Provider<CrashlyticsUtils> mCrashlyticsUtilsProvider,
      Provider<DeviceUtils> mDeviceUtilsProvider,
      Provider<DeepLinkUtil> mDeepLinkUtilProvider,
      Provider<LocationUtils> mLocationUtilsProvider) {
    this.mLanravoReactNativeControllerProvider = mLanravoReactNativeControllerProvider;
    this.mLanravoAssetManagerProvider = mLanravoAssetManagerProvider;
    this.mDefaultPreferencesManagerProvider = mDefaultPreferencesManagerProvider;
    this.mLanravoPreferencesManagerProvider = mLanravoPreferencesManagerProvider;
    this.mUserPreferencesManagerProvider = mUserPreferencesManagerProvider;
    this.mPermissionUtilsProvider = mPermissionUtilsProvider;
    this.mImageUtilsProvider = mImageUtilsProvider;
    this.mReportScoreManagerProvider = mReportScoreManagerProvider;
    this.mCognitoTrackManagerProvider = mCognitoTrackManagerProvider;
    this.mApiClientProvider = mApiClientProvider;
    this.mOkHttpClientProvider = mOkHttpClientProvider;
    this.mCrashlyticsUtilsProvider = mCrashlyticsUtilsProvider;
    this.mDeviceUtilsProvider = mDeviceUtilsProvider;
    this.mDeepLinkUtilProvider = mDeepLinkUtilProvider;
    this.mLocationUtilsProvider = mLocationUtilsProvider;
  }

  /**
   * Static factory with the same parameter order as the constructor. Swapping two providers of the
   * same type would still compile but would fill the wrong field.
   */
  public static MembersInjector<LanravoApplicationDelegate> create(
      Provider<LanravoReactNativeController> mLanravoReactNativeControllerProvider,
      Provider<LanravoAssetManager> mLanravoAssetManagerProvider,
      Provider<PreferencesManager.DefaultManager> mDefaultPreferencesManagerProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesManagerProvider,
      Provider<PreferencesManager.UserManager> mUserPreferencesManagerProvider,
      Provider<PermissionUtils> mPermissionUtilsProvider,
      Provider<ImageUtils> mImageUtilsProvider,
      Provider<ReportScoreManager> mReportScoreManagerProvider,
      Provider<CognitoTrackManager> mCognitoTrackManagerProvider,
      Provider<ApiClient> mApiClientProvider,
      Provider<OkHttpClient> mOkHttpClientProvider,
      Provider<CrashlyticsUtils> mCrashlyticsUtilsProvider,
      Provider<DeviceUtils> mDeviceUtilsProvider,
      Provider<DeepLinkUtil> mDeepLinkUtilProvider,
      Provider<LocationUtils> mLocationUtilsProvider) {
    return new LanravoApplicationDelegate_MembersInjector(mLanravoReactNativeControllerProvider, mLanravoAssetManagerProvider, mDefaultPreferencesManagerProvider, mLanravoPreferencesManagerProvider, mUserPreferencesManagerProvider, mPermissionUtilsProvider, mImageUtilsProvider, mReportScoreManagerProvider, mCognitoTrackManagerProvider, mApiClientProvider, mOkHttpClientProvider, mCrashlyticsUtilsProvider, mDeviceUtilsProvider, mDeepLinkUtilProvider, mLocationUtilsProvider);
  }

  /**
   * Calls get() on every provider each time this runs, so a provider that is not scoped hands over
   * a new instance on each injection. Fields are filled in declaration order, and an exception
   * from one get() leaves the fields after it unset.
   */
  @Override
  public void injectMembers(LanravoApplicationDelegate instance) {
    // Any earlier value in these fields is overwritten without being checked.
    instance.mLanravoReactNativeController = mLanravoReactNativeControllerProvider.get();
    instance.mLanravoAssetManager = mLanravoAssetManagerProvider.get();
    instance.mDefaultPreferencesManager = mDefaultPreferencesManagerProvider.get();
    instance.mLanravoPreferencesManager = mLanravoPreferencesManagerProvider.get();
    instance.mUserPreferencesManager = mUserPreferencesManagerProvider.get();
    instance.mPermissionUtils = mPermissionUtilsProvider.get();
    instance.mImageUtils = mImageUtilsProvider.get();
    instance.mReportScoreManager = mReportScoreManagerProvider.get();
    instance.mCognitoTrackManager = mCognitoTrackManagerProvider.get();
    instance.mApiClient = mApiClientProvider.get();
    instance.mOkHttpClient = mOkHttpClientProvider.get();
    instance.mCrashlyticsUtils = mCrashlyticsUtilsProvider.get();
    instance.mDeviceUtils = mDeviceUtilsProvider.get();
    instance.mDeepLinkUtil = mDeepLinkUtilProvider.get();
    instance.mLocationUtils = mLocationUtilsProvider.get();
  }

  /**
   * The static inject methods set one field each. They skip the providers and accept whatever
   * value is passed, including null.
   */
  public static void injectMLanravoReactNativeController(
      LanravoApplicationDelegate instance, LanravoReactNativeController mLanravoReactNativeController) {
    instance.mLanravoReactNativeController = mLanravoReactNativeController;
  }

  public static void injectMLanravoAssetManager(
      LanravoApplicationDelegate instance, LanravoAssetManager mLanravoAssetManager) {
    instance.mLanravoAssetManager = mLanravoAssetManager;
  }

  public static void injectMDefaultPreferencesManager(
      LanravoApplicationDelegate instance, PreferencesManager.DefaultManager mDefaultPreferencesManager) {
    instance.mDefaultPreferencesManager = mDefaultPreferencesManager;
  }

  public static void injectMLanravoPreferencesManager(
      LanravoApplicationDelegate instance, PreferencesManager.LanravoManager mLanravoPreferencesManager) {
    instance.mLanravoPreferencesManager = mLanravoPreferencesManager;
  }

  public static void injectMUserPreferencesManager(
      LanravoApplicationDelegate instance, PreferencesManager.UserManager mUserPreferencesManager) {
    instance.mUserPreferencesManager = mUserPreferencesManager;
  }

  public static void injectMPermissionUtils(
      LanravoApplicationDelegate instance, PermissionUtils mPermissionUtils) {
    instance.mPermissionUtils = mPermissionUtils;
  }

  public static void injectMImageUtils(
      LanravoApplicationDelegate instance, ImageUtils mImageUtils) {
    instance.mImageUtils = mImageUtils;
  }

  public static void injectMReportScoreManager(
      LanravoApplicationDelegate instance, ReportScoreManager mReportScoreManager) {
    instance.mReportScoreManager = mReportScoreManager;
  }

  public static void injectMCognitoTrackManager(
      LanravoApplicationDelegate instance, CognitoTrackManager mCognitoTrackManager) {
    instance.mCognitoTrackManager = mCognitoTrackManager;
  }

  public static void injectMApiClient(
      LanravoApplicationDelegate instance, ApiClient mApiClient) {
    instance.mApiClient = mApiClient;
  }

  /**
   * Setting this field alone does not update mApiClient, which keeps the instance it already has.
   */
  public static void injectMOkHttpClient(
      LanravoApplicationDelegate instance, OkHttpClient mOkHttpClient) {
    instance.mOkHttpClient = mOkHttpClient;
  }

  public static void injectMCrashlyticsUtils(
      LanravoApplicationDelegate instance, CrashlyticsUtils mCrashlyticsUtils) {
    instance.mCrashlyticsUtils = mCrashlyticsUtils;
  }

  public static void injectMDeviceUtils(
      LanravoApplicationDelegate instance, DeviceUtils mDeviceUtils) {
    instance.mDeviceUtils = mDeviceUtils;
  }

  public static void injectMDeepLinkUtil(
      LanravoApplicationDelegate instance, DeepLinkUtil mDeepLinkUtil) {
    instance.mDeepLinkUtil = mDeepLinkUtil;
  }

  public static void injectMLocationUtils(
      LanravoApplicationDelegate instance, LocationUtils mLocationUtils) {
    instance.mLocationUtils = mLocationUtils;
  }
}
