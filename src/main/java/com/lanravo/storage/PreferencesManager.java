/*
 * Declares the three preference managers the app uses and the Dagger wiring behind each. Every
 * manager interface extends LanravoComponentInitializer, whose implementation builds that
 * manager's subcomponent from the app component and then injects itself. The subcomponent's module
 * provides the preferences object under the manager's own scope. DefaultManager works on the
 * platform default SharedPreferences, LanravoManager on LanravoPreferences, and UserManager on
 * LanravoUserPreferences. The Context each module needs is not bound here, so it must come from
 * the parent AppComponent.
 */
package com.lanravo.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.model.SettingCell;
import com.lanravo.model.User;
import com.lanravo.util.GameSetting;

import dagger.BindsInstance;
import dagger.Provides;
import dagger.Subcomponent;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;

import javax.inject.Named;
import javax.inject.Scope;

/**
 * Groups three preference areas (default, Lanravo, user), each with its own Dagger subcomponent,
 * module and scope, so each provided preferences object lives as long as its manager's component.
 */
public interface PreferencesManager
{
  /**
   * Only a setter for the debug HTTP host is exposed on the default shared preferences.
   */
  interface DefaultManager extends
      LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, PreferencesManager.DefaultManager>
  {
    void setDebugHttpHost(String host);

    /**
     * Scoped to DefaultPreferencesScope, so the default SharedPreferences is created once per
     * built component and reused for every injection through it.
     */
    @DefaultPreferencesScope
    @Subcomponent(modules = ManagerModule.class)
    interface Component
    {
      @Subcomponent.Builder
      interface Builder
      {
        /**
         * Binds the manager object into the subcomponent graph so it can be injected by type.
         */
        @BindsInstance
        PreferencesManager.DefaultManager.Component.Builder defaultManager(
            PreferencesManager.DefaultManager defaultManager);

        /**
         * Binds the module object as an injectable value; the provider methods still come from the
         * modules list on the subcomponent.
         */
        @BindsInstance
        PreferencesManager.DefaultManager.Component.Builder managerModule(
            PreferencesManager.DefaultManager.ManagerModule managerModule);

        PreferencesManager.DefaultManager.Component build();
      }

      /**
       * Fills the fields of the implementation marked for injection; it can only run after
       * build().
       */
      void inject(PreferencesManagerImpl.DefaultManagerImpl defaultManager);
    }

    @dagger.Module
    class ManagerModule
    {
      /**
       * The "Default" qualifier must match the one on the injected field, and the scope keeps one
       * instance per component.
       */
      @DefaultPreferencesScope
      @Provides
      @Named("Default")
      SharedPreferences provideDefaultPreferences(Context context)
      {
        return PreferenceManager.getDefaultSharedPreferences(context);
      }
    }

    /**
     * Runtime retention keeps this scope visible by reflection as well as to Dagger.
     */
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Scope
    @interface DefaultPreferencesScope
    {

    }
  }

  interface LanravoManager extends
      LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, PreferencesManager.LanravoManager>
  {
    boolean isProductionEnvironment();

    boolean useLocalPackager();

    String getLocalPackagerIp();

    void setOnSaveAccountScreen(boolean isOnSaveAccountScreen);

    boolean isVirtualCurrencyOnly();

    boolean hasSeenFTUEPlayTabTutorial();

    boolean hasSeenFTUEMatchStreamTutorial();

    boolean hasDeniedPermission(String permission);

    void setHasDeniedPermission(String permission);

    boolean isExitAllowed();

    int getGameId();

    /**
     * ETag methods are keyed by the request URL string, as FileUpdateResponseHandler does when it
     * calls removeETag after a failed update.
     */
    boolean hasETag(String requestFile);

    String getETag(String requestFile);

    void updateETag(String requestFile, String eTag);

    void removeETag(String requestFile);

    String getSetting(GameSetting key);

    String getSetting(String key);

    /**
     * Reflects the last updateIsFreshInstall call, so it is only meaningful after that call has
     * run.
     */
    boolean isFreshInstall();

    void updateIsFreshInstall(Context context, String packageName);

    String getEnvironmentName();

    String getOTAVersion();

    void setOTAVersion(String version);

    String getApplicationVersion();

    boolean isOtaConfigRequired();

    boolean shouldForcePackagedOtaBundle();

    /**
     * The implementation returns the OTA config bundle URL of LanravoPreferences.
     */
    String getOtaConfigUrl();

    void updateSettings(SettingCell[] settingCells);

    Map<String, String> getSettings();

    String getLanravoGameUrl();

    String getLastLocation();

    void setLastLocation(String latLonPair);

    /**
     * Same pattern as the default manager's component, but scoped to LanravoPreferencesScope, so
     * there is one LanravoPreferences per built component.
     */
    @LanravoPreferencesScope
    @Subcomponent(modules = ManagerModule.class)
    interface Component
    {
      @Subcomponent.Builder
      interface Builder
      {
        @BindsInstance
        PreferencesManager.LanravoManager.Component.Builder lanravoManager(
            PreferencesManager.LanravoManager lanravoManager);

        @BindsInstance
        PreferencesManager.LanravoManager.Component.Builder managerModule(
            PreferencesManager.LanravoManager.ManagerModule managerModule);

        PreferencesManager.LanravoManager.Component build();
      }

      void inject(PreferencesManagerImpl.LanravoManagerImpl lanravoManager);
    }

    @dagger.Module
    class ManagerModule
    {
      /**
       * LanravoPreferences comes from its static instance(context) factory instead of a
       * constructor.
       */
      @LanravoPreferencesScope
      @Provides
      LanravoPreferences provideLanravoPreferences(Context context)
      {
        return LanravoPreferences.instance(context);
      }
    }

    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Scope
    @interface LanravoPreferencesScope
    {

    }
  }

  /**
   * User-level preferences: the current User and whether FTUE has been seen.
   */
  interface UserManager extends
      LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, PreferencesManager.UserManager>
  {
    User getUser();

    void setSeenFTUE(boolean hasSeen);

    /**
     * Scoped to UserPreferencesScope, giving one LanravoUserPreferences per built component.
     */
    @UserPreferencesScope
    @Subcomponent(modules = ManagerModule.class)
    interface Component
    {
      @Subcomponent.Builder
      interface Builder
      {
        @BindsInstance
        PreferencesManager.UserManager.Component.Builder userManager(
            PreferencesManager.UserManager userManager);

        @BindsInstance
        PreferencesManager.UserManager.Component.Builder managerModule(
            PreferencesManager.UserManager.ManagerModule managerModule);

        PreferencesManager.UserManager.Component build();
      }

      void inject(PreferencesManagerImpl.UserManagerImpl userManager);
    }

    @dagger.Module
    class ManagerModule
    {
      /**
       * Like the other modules, it uses a static instance(context) factory and the Context bound
       * by the parent component.
       */
      @UserPreferencesScope
      @Provides
      LanravoUserPreferences provideUserPreferences(Context context)
      {
        return LanravoUserPreferences.instance(context);
      }
    }

    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Scope
    @interface UserPreferencesScope
    {

    }
  }
}
