package com.lanravo.util;

import com.lanravo.api.UserApi;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Writes straight into package-private fields, so the injector has to live in the same package as
 * the manager.
 */
public final class ReportScoreManager_MembersInjector implements MembersInjector<ReportScoreManager> {
  private final Provider<UserApi> mUserApiProvider;

  private final Provider<DeviceUtils> mDeviceUtilsProvider;

  public ReportScoreManager_MembersInjector(
      Provider<UserApi> mUserApiProvider,
      Provider<DeviceUtils> mDeviceUtilsProvider) {
    this.mUserApiProvider = mUserApiProvider;
    this.mDeviceUtilsProvider = mDeviceUtilsProvider;
  }

  public static MembersInjector<ReportScoreManager> create(
      Provider<UserApi> mUserApiProvider,
      Provider<DeviceUtils> mDeviceUtilsProvider) {
      return new ReportScoreManager_MembersInjector(mUserApiProvider, mDeviceUtilsProvider);
  }

  @Override
  public void injectMembers(ReportScoreManager instance) {
    // The API is injected before the device utils; the two writes do not depend on each other.
    injectMUserApi(instance, mUserApiProvider.get());
    injectMDeviceUtils(instance, mDeviceUtilsProvider.get());
  }

  public static void injectMUserApi(ReportScoreManager instance, UserApi mUserApi) {
    instance.mUserApi = mUserApi;
  }

  public static void injectMDeviceUtils(ReportScoreManager instance,
      DeviceUtils mDeviceUtils) {
    instance.mDeviceUtils = mDeviceUtils;
  }
}
