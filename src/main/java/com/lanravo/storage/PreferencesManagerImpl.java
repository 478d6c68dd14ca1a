/*
 * Implements the three preference managers as thin wrappers. Each class's inject builds its Dagger
 * subcomponent from the app component, which fills the @Inject field with the scoped preferences
 * object; every later method reads or writes through that field. inject must therefore run before
 * any other method, as the field stays null until then. LanravoManagerImpl adds logic for the
 * numeric game id, ETag lookups and fresh-install detection, and its other methods pass calls
 * straight through. DefaultManagerImpl and UserManagerImpl each expose one or two operations on
 * their preferences.
 */
package com.lanravo.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.model.SettingCell;
import com.lanravo.model.User;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.GameSetting;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

public class PreferencesManagerImpl implements PreferencesManager
{
  public static class DefaultManagerImpl implements DefaultManager
  {
    /**
     * Key under which setDebugHttpHost stores the host in the default SharedPreferences.
     */
    private static final String DEBUG_HTTP_HOST = "debug_http_host";

    @Inject
    @Named("Default")
    SharedPreferences mDefaultPreferences;

    /**
     * Holds the built subcomponent, which owns the scope of the injected SharedPreferences.
     */
    DefaultManager.Component mDefaultComponent;

    @Override
    public void inject(LanravoApplicationDelegate.AppComponent component, DefaultManager manager)
    {
      // The manager argument is what gets bound in the graph, while the injection below targets
      // this object.
      mDefaultComponent = component.defaultPreferencesManagerBuilder()
          .defaultManager(manager)
          .managerModule(new DefaultManager.ManagerModule())
          .build();
      mDefaultComponent.inject(this);
    }

    @Override
    public void setDebugHttpHost(String host)
    {
      // apply() updates the in-memory value at once and writes to disk asynchronously, with no
      // result reported.
      mDefaultPreferences.edit().putString(DEBUG_HTTP_HOST, host).apply();
    }
  }

  public static class LanravoManagerImpl implements LanravoManager
  {
    @Inject
    LanravoPreferences mLanravoPreferences;

    /**
     * Holds the built subcomponent that owns the scope of the injected LanravoPreferences.
     */
    LanravoManager.Component mLanravoComponent;

    /**
     * Stays false until updateIsFreshInstall succeeds; held only in memory, so each new instance
     * starts false.
     */
    private boolean isFreshInstall = false;

    @Override
    public void inject(LanravoApplicationDelegate.AppComponent component, LanravoManager manager)
    {
      mLanravoComponent = component.lanravoPreferencesManagerBuilder()
          .lanravoManager(manager)
          .managerModule(new LanravoManager.ManagerModule())
          .build();
      mLanravoComponent.inject(this);
    }

    @Override
    public boolean isProductionEnvironment()
    {
      return mLanravoPreferences.isProductionEnvironment();
    }

    @Override
    public boolean useLocalPackager()
    {
      return mLanravoPreferences.useLocalPackager();
    }

    @Override
    public String getLocalPackagerIp()
    {
      return mLanravoPreferences.getLocalPackagerIp();
    }

    @Override
    public void setOnSaveAccountScreen(boolean isOnSaveAccountScreen)
    {
      mLanravoPreferences.setOnSaveAccountScreen(isOnSaveAccountScreen);
    }

    @Override
    public boolean isVirtualCurrencyOnly()
    {
      return mLanravoPreferences.isVirtualCurrencyOnly();
    }

    @Override
    public boolean hasSeenFTUEPlayTabTutorial()
    {
      return mLanravoPreferences.hasSeenFTUEPlayTabTutorial();
    }

    @Override
    public boolean hasSeenFTUEMatchStreamTutorial()
    {
      return mLanravoPreferences.hasSeenFTUEMatchStreamTutorial();
    }

    @Override
    public boolean hasDeniedPermission(String permission)
    {
      return mLanravoPreferences.hasDeniedPermission(permission);
    }

    @Override
    public void setHasDeniedPermission(String permission)
    {
      mLanravoPreferences.setHasDeniedPermission(permission);
    }

    @Override
    public boolean isExitAllowed()
    {
      return mLanravoPreferences.isExitAllowed();
    }

    @Override
    public int getGameId()
    {
      int gameId = -1;
      try
      {
        // The id is stored as a string: "42" gives 42, while a non-numeric value, or null, which
        // parseInt also rejects, leaves -1.
        gameId = Integer.parseInt(mLanravoPreferences.getGameId());
      }
      catch (NumberFormatException e)
      {
        e.printStackTrace();
      }
      return gameId;
    }

    @Override
    public boolean hasETag(String requestFile)
    {
      Map<String, String> eTags = mLanravoPreferences.getETags();
      // containsKey tells a missing entry from a stored one, whereas getETag below returns null
      // for a missing key.
      return eTags.containsKey(requestFile);
    }

    @Override
    public String getETag(String requestFile)
    {
      Map<String, String> eTags = mLanravoPreferences.getETags();
      return eTags.get(requestFile);
    }

    @Override
    public void updateETag(String requestFile, String eTag)
    {
      mLanravoPreferences.updateETag(requestFile, eTag);
    }

    @Override
    public void removeETag(String requestFile)
    {
      mLanravoPreferences.removeETag(requestFile);
    }

    @Override
    public String getSetting(GameSetting key)
    {
      return mLanravoPreferences.getSetting(key);
    }

    @Override
    public String getSetting(String key)
    {
      return mLanravoPreferences.getSetting(key);
    }

    @Override
    public boolean isFreshInstall()
    {
      return isFreshInstall;
    }

    @Override
    public void updateIsFreshInstall(Context context, String packageName)
    {
      try
      {
        long lastFirstInstallTime = mLanravoPreferences.getFirstInstallTime();
        long currentFirstInstallTime = context.getPackageManager()
            .getPackageInfo(packageName, 0).firstInstallTime;
        // Compares the saved first install time with the package manager's. A saved 1000 and a
        // current 2000 give true; the current time is then saved, so a later call sees 2000 < 2000
        // and gives false until the first install time changes.
        isFreshInstall = lastFirstInstallTime < currentFirstInstallTime;
        mLanravoPreferences.setFirstInstallTime(currentFirstInstallTime);
      }
      catch (PackageManager.NameNotFoundException e)
      {
        // On lookup failure, the flag and the saved time keep their previous values.
        ContraUtils.log(getClass().getSimpleName(), "e", e, "Could not determine first install time");
      }

    }

    @Override
    public String getEnvironmentName()
    {
      return mLanravoPreferences.getEnvironmentName();
    }

    @Override
    public String getOTAVersion()
    {
      return mLanravoPreferences.getOTAVersion();
    }

    @Override
    public void setOTAVersion(String otaVersion)
    {
      mLanravoPreferences.setOTAVersion(otaVersion);
    }

    @Override
    public String getApplicationVersion()
    {
      return mLanravoPreferences.getApplicationVersion();
    }

    @Override
    public boolean isOtaConfigRequired()
    {
      return mLanravoPreferences.isOtaConfigRequired();
    }

    @Override
    public boolean shouldForcePackagedOtaBundle()
    {
      return mLanravoPreferences.shouldForcePackagedOtaBundle();
    }

    @Override
    public String getOtaConfigUrl()
    {
      // Maps to the OTA config bundle URL held in LanravoPreferences.
      return mLanravoPreferences.getOtaConfigBundleUrl();
    }

    @Override
    public void updateSettings(SettingCell[] settingCells)
    {
      mLanravoPreferences.updateSettings(settingCells);
    }

    @Override
    public Map<String, String> getSettings()
    {
      return mLanravoPreferences.getSettings();
    }

    @Override
    public String getLanravoGameUrl()
    {
      return mLanravoPreferences.getLanravoGameUrl();
    }

    @Override
    public String getLastLocation()
    {
      return mLanravoPreferences.getLastLocation();
    }

    @Override
    public void setLastLocation(String latLonPair)
    {
      mLanravoPreferences.setLastLocation(latLonPair);
    }
  }

  public static class UserManagerImpl implements UserManager
  {
    @Inject
    LanravoUserPreferences mUserPreferences;

    /**
     * Holds the built subcomponent that owns the scope of the injected LanravoUserPreferences.
     */
    UserManager.Component mUserComponent;

    @Override
    public void inject(LanravoApplicationDelegate.AppComponent component, UserManager manager)
    {
      // Same build-then-inject sequence as the other managers, so mUserPreferences is null until
      // this returns.
      mUserComponent = component.userPreferencesManagerBuilder()
          .userManager(manager)
          .managerModule(new UserManager.ManagerModule())
          .build();
      mUserComponent.inject(this);
    }

    @Override
    public User getUser()
    {
      return mUserPreferences.getUser();
    }

    @Override
    public void setSeenFTUE(boolean hasSeen)
    {
      mUserPreferences.setSeenFTUE(hasSeen);
    }
  }
}
