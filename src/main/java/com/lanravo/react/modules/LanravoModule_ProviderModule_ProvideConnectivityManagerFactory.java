package com.lanravo.react.modules;

import android.content.Context;
import android.net.ConnectivityManager;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Resolves the Context only when get() is called, so each call passes the provider's current
 * Context to the module method.
 */
public final class LanravoModule_ProviderModule_ProvideConnectivityManagerFactory implements Factory<ConnectivityManager> {
  private final LanravoModule.ProviderModule module;

  private final Provider<Context> contextProvider;

  public LanravoModule_ProviderModule_ProvideConnectivityManagerFactory(
      LanravoModule.ProviderModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public ConnectivityManager get() {
    return module.provideConnectivityManager(contextProvider.get());
  }

  public static LanravoModule_ProviderModule_ProvideConnectivityManagerFactory create(
      LanravoModule.ProviderModule module, Provider<Context> contextProvider) {
    return new LanravoModule_ProviderModule_ProvideConnectivityManagerFactory(module, contextProvider);
  }

  /**
   * Calls the module method directly with a given Context, skipping the Context provider.
   */
  public static ConnectivityManager proxyProvideConnectivityManager(
      LanravoModule.ProviderModule instance, Context context) {
    return instance.provideConnectivityManager(context);
  }
}
