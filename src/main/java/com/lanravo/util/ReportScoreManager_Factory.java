package com.lanravo.util;

import com.lanravo.api.UserApi;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds the manager with its no-arg constructor, then sets both fields through the members
 * injector.
 */
public final class ReportScoreManager_Factory implements Factory<ReportScoreManager> {
  private final Provider<UserApi> mUserApiProvider;

  private final Provider<DeviceUtils> mDeviceUtilsProvider;

  public ReportScoreManager_Factory(
      Provider<UserApi> mUserApiProvider,
      Provider<DeviceUtils> mDeviceUtilsProvider) {
    this.mUserApiProvider = mUserApiProvider;
    this.mDeviceUtilsProvider = mDeviceUtilsProvider;
  }

  @Override
  public ReportScoreManager get() {
    // Fields are set after construction, so they are null inside the constructor.
    ReportScoreManager instance = newReportScoreManager();
    // Each get() calls the providers again; how many instances exist depends on the providers and
    // the singleton binding.
    ReportScoreManager_MembersInjector.injectMUserApi(instance, mUserApiProvider.get());
    ReportScoreManager_MembersInjector.injectMDeviceUtils(instance, mDeviceUtilsProvider.get());
    return instance;
  }

  public static ReportScoreManager_Factory create(
      Provider<UserApi> mUserApiProvider,
      Provider<DeviceUtils> mDeviceUtilsProvider) {
    return new ReportScoreManager_Factory(mUserApiProvider, mDeviceUtilsProvider);
  }

  public static ReportScoreManager newReportScoreManager() {
    return new ReportScoreManager();
  }
}
