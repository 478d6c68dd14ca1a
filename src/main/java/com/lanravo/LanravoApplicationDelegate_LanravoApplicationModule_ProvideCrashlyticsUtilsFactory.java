package com.lanravo;

import com.lanravo.util.CrashlyticsUtils;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Factory that forwards each get() call to provideCrashlyticsUtils on the module held here.
 */
public final class LanravoApplicationDelegate_LanravoApplicationModule_ProvideCrashlyticsUtilsFactory
    implements Factory<CrashlyticsUtils> {
  private final LanravoApplicationDelegate.LanravoApplicationModule module;

  public LanravoApplicationDelegate_LanravoApplicationModule_ProvideCrashlyticsUtilsFactory(
      LanravoApplicationDelegate.LanravoApplicationModule module) {
    this.module = module;
  }

  /**
   * A null from the module throws here with the message below and is never handed out.
   */
  @Override
  public CrashlyticsUtils get() {
    return Preconditions.checkNotNull(
        module.provideCrashlyticsUtils(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static LanravoApplicationDelegate_LanravoApplicationModule_ProvideCrashlyticsUtilsFactory
      create(LanravoApplicationDelegate.LanravoApplicationModule module) {
    return new LanravoApplicationDelegate_LanravoApplicationModule_ProvideCrashlyticsUtilsFactory(
        module);
  }

  /**
   * Static path that runs the same null check as get(), for callers that have a module and no
   * factory.
   */
  public static CrashlyticsUtils proxyProvideCrashlyticsUtils(LanravoApplicationDelegate.LanravoApplicationModule instance) {
    return Preconditions.checkNotNull(
        instance.provideCrashlyticsUtils(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
