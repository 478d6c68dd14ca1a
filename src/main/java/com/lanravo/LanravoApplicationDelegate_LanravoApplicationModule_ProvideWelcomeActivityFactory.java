package com.lanravo;

import com.lanravo.activity.WelcomeActivity;

import dagger.internal.Factory;

/**
 * Factory for WelcomeActivity that defers to the module on every get() and keeps nothing cached.
 */
public final class LanravoApplicationDelegate_LanravoApplicationModule_ProvideWelcomeActivityFactory
    implements Factory<WelcomeActivity> {
  private final LanravoApplicationDelegate.LanravoApplicationModule module;

  public LanravoApplicationDelegate_LanravoApplicationModule_ProvideWelcomeActivityFactory(
      LanravoApplicationDelegate.LanravoApplicationModule module) {
    this.module = module;
  }

  /**
   * There is no null check, so null from provideWelcomeActivity reaches the caller.
   */
  @Override
  public WelcomeActivity get() {
    return module.provideWelcomeActivity();
  }

  public static LanravoApplicationDelegate_LanravoApplicationModule_ProvideWelcomeActivityFactory
      create(LanravoApplicationDelegate.LanravoApplicationModule module) {
    return new LanravoApplicationDelegate_LanravoApplicationModule_ProvideWelcomeActivityFactory(
        module);
  }

  /**
   * Static path that skips the factory and matches get(), with no null check either.
   */
  public static WelcomeActivity proxyProvideWelcomeActivity(LanravoApplicationDelegate.LanravoApplicationModule instance) {
    return instance.provideWelcomeActivity();
  }
}
