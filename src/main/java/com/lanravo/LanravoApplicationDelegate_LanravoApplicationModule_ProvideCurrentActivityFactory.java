package com.lanravo;

import android.app.Activity;

import dagger.internal.Factory;

/**
 * Factory for the current Activity, which is asked from the module again on every get().
 */
public final class LanravoApplicationDelegate_LanravoApplicationModule_ProvideCurrentActivityFactory
    implements Factory<Activity> {
  private final LanravoApplicationDelegate.LanravoApplicationModule module;

  public LanravoApplicationDelegate_LanravoApplicationModule_ProvideCurrentActivityFactory(
      LanravoApplicationDelegate.LanravoApplicationModule module) {
    this.module = module;
  }

  /**
   * No null check: whatever provideCurrentActivity returns is passed on, null included.
   */
  @Override
  public Activity get() {
    return module.provideCurrentActivity();
  }

  public static LanravoApplicationDelegate_LanravoApplicationModule_ProvideCurrentActivityFactory
      create(LanravoApplicationDelegate.LanravoApplicationModule module) {
    return new LanravoApplicationDelegate_LanravoApplicationModule_ProvideCurrentActivityFactory(
        module);
  }

  /**
   * Static path with the same behavior as get(), unchecked as well.
   */
  public static Activity proxyProvideCurrentActivity(LanravoApplicationDelegate.LanravoApplicationModule instance) {
    return instance.provideCurrentActivity();
  }
}
