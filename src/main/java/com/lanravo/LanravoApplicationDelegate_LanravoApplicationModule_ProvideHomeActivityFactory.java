package com.lanravo;

import com.lanravo.activity.home.HomeActivity;

import dagger.internal.Factory;

/**
 * Factory for HomeActivity that defers to the module on every get() and keeps nothing cached.
 */
public final class LanravoApplicationDelegate_LanravoApplicationModule_ProvideHomeActivityFactory
    implements Factory<HomeActivity> {
  private final LanravoApplicationDelegate.LanravoApplicationModule module;

  public LanravoApplicationDelegate_LanravoApplicationModule_ProvideHomeActivityFactory(
      LanravoApplicationDelegate.LanravoApplicationModule module) {
    this.module = module;
  }

  /**
   * Unlike the CrashlyticsUtils factory, there is no null check here, so null goes straight
   * through.
   */
  @Override
  public HomeActivity get() {
    return module.provideHomeActivity();
  }

  public static LanravoApplicationDelegate_LanravoApplicationModule_ProvideHomeActivityFactory create(
      LanravoApplicationDelegate.LanravoApplicationModule module) {
    return new LanravoApplicationDelegate_LanravoApplicationModule_ProvideHomeActivityFactory(module);
  }

  /**
   * Static path that skips the factory and matches get().
   */
  public static HomeActivity proxyProvideHomeActivity(LanravoApplicationDelegate.LanravoApplicationModule instance) {
    return instance.provideHomeActivity();
  }
}
