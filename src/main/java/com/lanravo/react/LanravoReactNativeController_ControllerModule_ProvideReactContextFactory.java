package com.lanravo.react;

import com.facebook.react.bridge.ReactContext;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Resolves the bridge on every get(), so the context reflects the current instance manager. It may
 * be null.
 */
public final class LanravoReactNativeController_ControllerModule_ProvideReactContextFactory implements Factory<ReactContext> {
  private final LanravoReactNativeController.ControllerModule module;

  private final Provider<LanravoReactBridge> bridgeProvider;

  public LanravoReactNativeController_ControllerModule_ProvideReactContextFactory(LanravoReactNativeController.ControllerModule module, Provider<LanravoReactBridge> bridgeProvider) {
    this.module = module;
    this.bridgeProvider = bridgeProvider;
  }

  @Override
  public ReactContext get() {
    // Never cached, because a context obtained before React initialization would stay null.
    return module.provideReactContext(bridgeProvider.get());
  }

  public static LanravoReactNativeController_ControllerModule_ProvideReactContextFactory create(LanravoReactNativeController.ControllerModule module, Provider<LanravoReactBridge> bridgeProvider) {
    return new LanravoReactNativeController_ControllerModule_ProvideReactContextFactory(module, bridgeProvider);
  }

  /** Proxies {@link LanravoReactNativeController.ControllerModule#provideReactContext} */
  public static ReactContext proxyProvideReactContext(LanravoReactNativeController.ControllerModule instance, LanravoReactBridge reactBridge) {
    return instance.provideReactContext(reactBridge);
  }
}
