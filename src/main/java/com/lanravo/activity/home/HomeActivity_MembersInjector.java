package com.lanravo.activity.home;

import com.lanravo.LanravoActionManager;
import com.lanravo.LanravoControlCenter;
import com.lanravo.activity.LanravoInternalActivity_MembersInjector;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.UserApi;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.util.CrashlyticsUtils;
import com.lanravo.util.PermissionUtils;
import com.lanravo.util.deeplink.DeepLinkUtil;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills HomeActivity's fields from providers. Every field is fetched from its provider again on
 * each call to injectMembers.
 */
public final class HomeActivity_MembersInjector implements MembersInjector<HomeActivity> {
  private final Provider<PermissionUtils> mPermissionsProvider;

  private final Provider<LanravoControlCenter> mControlCenterProvider;

  /**
   * A single provider backs two fields: mLanravoPreferencesManager, which is inherited, and
   * mLanravoPreferences.
   */
  private final Provider<PreferencesManager.LanravoManager> mLanravoPreferencesAndMLanravoPreferencesManagerProvider;

  private final Provider<HomeActivity.Controller> mControllerProvider;

  private final Provider<UserApi> mUserApiProvider;

  private final Provider<LanravoApi> mLanravoApiProvider;

  private final Provider<HomeActivity.CognitoLifecycleOwner> mCognitoLifecycleOwnerProvider;

  private final Provider<CrashlyticsUtils> mCrashlyticsUtilsProvider;

  private final Provider<LanravoActionManager> mLanravoActionManagerProvider;

  private final Provider<DeepLinkUtil> mDeepLinkUtilProvider;

  private final Provider<LanravoReactNativeController> mReactControllerProvider;

  /**
   * The constructor parameter order must match create and the order Dagger uses when it builds
   * this injector. Reordering the parameters silently swaps providers that share the same type.
   */
  public HomeActivity_MembersInjector(
      Provider<PermissionUtils> mPermissionsProvider,
      Provider<LanravoControlCenter> mControlCenterProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesAndMLanravoPreferencesManagerProvider,
      Provider<HomeActivity.Controller> mControllerProvider,
      Provider<UserApi> mUserApiProvider,
      Provider<LanravoApi> mLanravoApiProvider,
      Provider<HomeActivity.CognitoLifecycleOwner> mCognitoLifecycleOwnerProvider,
      Provider<CrashlyticsUtils> mCrashlyticsUtilsProvider,
      Provider<LanravoActionManager> mLanravoActionManagerProvider,
      Provider<DeepLinkUtil> mDeepLinkUtilProvider,
      Provider<LanravoReactNativeController> mReactControllerProvider) {
    this.mPermissionsProvider = mPermissionsProvider;
    this.mControlCenterProvider = mControlCenterProvider;
    this.mLanravoPreferencesAndMLanravoPreferencesManagerProvider = mLanravoPreferencesAndMLanravoPreferencesManagerProvider;
    this.mControllerProvider = mControllerProvider;
    this.mUserApiProvider = mUserApiProvider;
    this.mLanravoApiProvider = mLanravoApiProvider;
    this.mCognitoLifecycleOwnerProvider = mCognitoLifecycleOwnerProvider;
    this.mCrashlyticsUtilsProvider = mCrashlyticsUtilsProvider;
    this.mLanravoActionManagerProvider = mLanravoActionManagerProvider;
    this.mDeepLinkUtilProvider = mDeepLinkUtilProvider;
    this.mReactControllerProvider = mReactControllerProvider;
  }

  public static MembersInjector<HomeActivity> create(
      Provider<PermissionUtils> mPermissionsProvider,
      Provider<LanravoControlCenter> mControlCenterProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesAndMLanravoPreferencesManagerProvider,
      Provider<HomeActivity.Controller> mControllerProvider,
      Provider<UserApi> mUserApiProvider,
      Provider<LanravoApi> mLanravoApiProvider,
      Provider<HomeActivity.CognitoLifecycleOwner> mCognitoLifecycleOwnerProvider,
      Provider<CrashlyticsUtils> mCrashlyticsUtilsProvider,
      Provider<LanravoActionManager> mLanravoActionManagerProvider,
      Provider<DeepLinkUtil> mDeepLinkUtilProvider,
      Provider<LanravoReactNativeController> mReactControllerProvider) {
    return new HomeActivity_MembersInjector(mPermissionsProvider, mControlCenterProvider, mLanravoPreferencesAndMLanravoPreferencesManagerProvider, mControllerProvider, mUserApiProvider, mLanravoApiProvider, mCognitoLifecycleOwnerProvider, mCrashlyticsUtilsProvider, mLanravoActionManagerProvider, mDeepLinkUtilProvider, mReactControllerProvider);
  }

  @Override
  public void injectMembers(HomeActivity instance) {
    // The inherited base-class fields are injected first, through the base injector, and then the
    // fields declared on HomeActivity.
    LanravoInternalActivity_MembersInjector.injectMPermissions(instance, mPermissionsProvider.get());
    LanravoInternalActivity_MembersInjector.injectMControlCenter(instance, mControlCenterProvider.get());
    // get() is called separately here and for the other field on line 293. Whether both fields end
    // up with the same object depends on how the binding is scoped.
    LanravoInternalActivity_MembersInjector.injectMLanravoPreferencesManager(instance, mLanravoPreferencesAndMLanravoPreferencesManagerProvider.get());
    injectMController(instance, mControllerProvider.get());
    injectMUserApi(instance, mUserApiProvider.get());
    injectMLanravoApi(instance, mLanravoApiProvider.get());
    injectMLanravoPreferences(instance, mLanravoPreferencesAndMLanravoPreferencesManagerProvider.get());
    injectMCognitoLifecycleOwner(instance, mCognitoLifecycleOwnerProvider.get());
    injectMCrashlyticsUtils(instance, mCrashlyticsUtilsProvider.get());
    injectMLanravoActionManager(instance, mLanravoActionManagerProvider.get());
    injectMDeepLinkUtil(instance, mDeepLinkUtilProvider.get());
    injectMReactController(instance, mReactControllerProvider.get());
  }

  /**
   * These static injectors assign fields directly, so those fields must not be private.
   */
  public static void injectMController(HomeActivity instance, HomeActivity.Controller mController) {
    instance.mController = mController;
  }

  public static void injectMUserApi(HomeActivity instance, UserApi mUserApi) {
    instance.mUserApi = mUserApi;
  }

  public static void injectMLanravoApi(HomeActivity instance, LanravoApi mLanravoApi) {
    instance.mLanravoApi = mLanravoApi;
  }

  public static void injectMLanravoPreferences(HomeActivity instance,
      PreferencesManager.LanravoManager mLanravoPreferences) {
    instance.mLanravoPreferences = mLanravoPreferences;
  }

  public static void injectMCognitoLifecycleOwner(HomeActivity instance,
      HomeActivity.CognitoLifecycleOwner mCognitoLifecycleOwner) {
    instance.mCognitoLifecycleOwner = mCognitoLifecycleOwner;
  }

  public static void injectMCrashlyticsUtils(HomeActivity instance,
      CrashlyticsUtils mCrashlyticsUtils) {
    instance.mCrashlyticsUtils = mCrashlyticsUtils;
  }

  public static void injectMLanravoActionManager(HomeActivity instance,
      LanravoActionManager mLanravoActionManager) {
    instance.mLanravoActionManager = mLanravoActionManager;
  }

  public static void injectMDeepLinkUtil(HomeActivity instance, DeepLinkUtil mDeepLinkUtil) {
    instance.mDeepLinkUtil = mDeepLinkUtil;
  }

  public static void injectMReactController(HomeActivity instance,
      LanravoReactNativeController mReactController) {
    instance.mReactController = mReactController;
  }
}
