/*
 * Wraps one SharedPreferences file as a lazily created singleton, with a typed getter and setter
 * per key. Plain values are stored as they are. Objects, arrays and maps pass through one shared
 * Gson instance as JSON strings, and several getters turn a missing entry into a default such as
 * an empty config, map or array. Server settings are stored as one JSON map, which getSetting and
 * getIntClientProperty parse on every read. Every write except the clear uses apply(), so readers
 * see it at once in memory while the disk write follows later; the clear keeps a fixed set of keys
 * and writes with commit().
 */
package com.lanravo.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.util.Pair;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanravo.model.Match;
import com.lanravo.model.MoPubAdUnits;
import com.lanravo.model.OTAConfig;
import com.lanravo.model.ReplaySettings;
import com.lanravo.model.SettingCell;
import com.lanravo.model.User;
import com.lanravo.push.PushMessage;
import com.lanravo.util.GameSetting;
import com.lanravo.util.LanravoConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Process-wide key/value store of the SDK (file "lanravo", the same file
 * LanravoModule.disableTutorialsForLogin writes). Complex values are kept as JSON; the host's
 * configuration (game id, environment, server URL fallback) comes from its manifest meta-data.
 */
public class LanravoPreferences
{
    /**
     * Renaming this opens a different, empty file, and every stored value stays behind in the old
     * one.
     */
    private static final String FILE_NAME = "lanravo";
    /**
     * One Gson instance serves every read and write; Gson keeps no per-call state, so it can be
     * shared across threads.
     */
    private static final Gson GSON = new Gson();

    private static final String GRANT = "grant";
    private static final String CURRENT_USER_ID = "current_user_id";
    private static final String SERVER_URL = "server_url";
    private static final String LAST_KNOWN_SERVER_URL = "last_known_server_url";
    private static final String LAST_KNOWN_GAME_ID = "last_known_game_id";
    private static final String LAST_KNOWN_VERSION_CODE = "last_known_version_code";
    private static final String SKIP_FTUE = "skip_ftue";
    private static final String DEVICE_IS_ROOTED = "device_is_rooted";
    private static final String ATTESTATION_STATE = "attestation_state";
    private static final String OTA_CONFIG = "ota_config";
    private static final String BYPASS_STARTUP_DOWNLOADS_FOR_FTUE = "bypass_startup_downloads_for_ftue";
    private static final String FORCE_PACKAGED_OTA_BUNDLE = "force_packaged_ota_bundle";
    private static final String MOPUB_AD_UNITS = "mopub_ad_units";
    private static final String MOPUB_AD_UNITS_KEYWORDS = "mopub_ad_units_keywords";
    private static final String SETTINGS = "settings";
    /**
     * Prefix: the stored key is this plus the permission name, e.g.
     * "denied_permission.android.permission.CAMERA".
     */
    private static final String DENIED_PERMISSION = "denied_permission.";
    private static final String CURRENT_PRESENTATION_ORIENTATION = "current_presentation_orientation";
    private static final String GAME_PRESENTATION_ORIENTATION = "game_presentation_orientation";
    private static final String SUSPEND_HOME_ACTIVITY_STATE = "suspend_home_activity_state";
    private static final String UNITY = "unity";
    private static final String FORCE_SAVE_ACCOUNT = "force_save_account";
    private static final String ON_SAVE_ACCOUNT_SCREEN = "on_save_account_screen";
    private static final String REPLAY_SETTINGS = "replay_settings";
    private static final String REPLAY_BETA_ENABLED = "replay_beta_enabled";
    private static final String REPLAY_RECORDING_SETTING = "replay_recording_setting";
    private static final String PUSH_MESSAGES = "push_messages";
    private static final String PUSH_ENABLED = "push_enabled";
    private static final String GAME_TUTORIAL_VIEWED = "game_tutorial_viewed";
    /**
     * Prefix: the stored key is this plus the tournament id, so each tournament has its own flag.
     */
    private static final String TOURNAMENT_TUTORIAL_VIEWED = "tournament_tutorial_viewed.";
    private static final String LOGGING = "logging";
    private static final String CHAT_LOGGING = "chat_logging";
    private static final String YOJIMBO_LOGGING = "yojimbo_logging";
    private static final String SYNC_ANALYTICS = "sync_analytics";
    private static final String DEVICE_UUID = "device_uuid";
    private static final String PENDING_USER = "pending_user";
    private static final String PENDING_MATCH = "pending_match";
    private static final String USE_LOCAL_PACKAGER = "use_local_packager";
    private static final String LOCAL_PACKAGER_IP = "local_packager_ip";
    private static final String VIRTUAL_CURRENCY_ONLY = "virtual_currency_only";
    private static final String ETAGS = "etags";
    private static final String FIRST_INSTALL_TIME = "first_install_time";
    private static final String OTA_VERSION = "ota_version";
    private static final String LAST_LOCATION = "last_location";

    // The host app's manifest meta-data.
    private static final String META_SERVER_URL = "lanravo_server_url";
    private static final String META_GAME_ID = "lanravo_game_id";
    private static final String META_ENVIRONMENT = "lanravo_environment";
    private static final String META_EXIT_ALLOWED = "lanravo_exit_allowed";

    /**
     * Compared case-sensitively with the stored game orientation, so "Landscape" does not match.
     */
    private static final String LANDSCAPE = "landscape";

    /**
     * Kept by clearPrefsExceptGrantInfoAndOtaConfig: besides the grant and the OTA config, the
     * server URL, the device's identity and its root/attestation results, which a log-in must not
     * reset.
     */
    private static final Set<String> KEPT_ON_CLEAR = new HashSet<>(Arrays.asList(GRANT, CURRENT_USER_ID,
            OTA_CONFIG, SERVER_URL, DEVICE_IS_ROOTED, ATTESTATION_STATE, DEVICE_UUID, FIRST_INSTALL_TIME));

    /**
     * Assigned only inside the synchronized instance(Context); instance() and getIntClientProperty
     * read it without taking the lock.
     */
    private static LanravoPreferences sInstance;

    /**
     * Always the application context (see instance(Context)), used for package-manager lookups of
     * the host's version and meta-data.
     */
    private final Context mContext;
    private final SharedPreferences mPrefs;

    private LanravoPreferences(Context context)
    {
        mContext = context;
        // MODE_PRIVATE keeps the file readable only by the host app's own uid.
        mPrefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The first caller's context fixes the instance, and later contexts are ignored. Only its
     * application context is kept, so the singleton never holds an Activity.
     */
    public static synchronized LanravoPreferences instance(Context context)
    {
        if (sInstance == null)
        {
            sInstance = new LanravoPreferences(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Null until instance(Context) has run once.
     */
    public static LanravoPreferences instance()
    {
        return sInstance;
    }

    /**
     * An integer server setting, or -1 when it is unset, not a number, or no instance exists yet
     * (it is read from static initializers).
     */
    public static int getIntClientProperty(String key)
    {
        // Read once into a local so that the null check and the call below use the same reference.
        LanravoPreferences prefs = sInstance;
        String value = prefs != null ? prefs.getSetting(key) : null;
        try
        {
            // trim() accepts padded values: " 30 " gives 30, while "4.5" or "abc" throws
            // NumberFormatException and gives -1.
            return value != null ? Integer.parseInt(value.trim()) : -1;
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    // Account

    public String getGrant()
    {
        return mPrefs.getString(GRANT, null);
    }

    public void setGrant(String grant)
    {
        putString(GRANT, grant);
    }

    public String getCurrentUserId()
    {
        return mPrefs.getString(CURRENT_USER_ID, null);
    }

    public void setCurrentUserId(String userId)
    {
        putString(CURRENT_USER_ID, userId);
    }

    // Host configuration

    /**
     * The stored server URL, else the host's meta-data lanravo_server_url, else null.
     */
    public String getServerUrl()
    {
        String url = mPrefs.getString(SERVER_URL, null);
        // Only a missing key falls back to meta-data; a stored empty string is returned as it is.
        // setServerUrl(null) removes the key, because putString with null acts as remove, and that
        // brings the fallback back.
        return url != null ? url : getMetaData(META_SERVER_URL);
    }

    public void setServerUrl(String url)
    {
        putString(SERVER_URL, url);
    }

    public void setLastKnownServerUrl(String url)
    {
        putString(LAST_KNOWN_SERVER_URL, url);
    }

    /**
     * The host's meta-data lanravo_game_id (a string or an int there), or null.
     */
    public String getGameId()
    {
        return getMetaData(META_GAME_ID);
    }

    public void setLastKnownGameId(String gameId)
    {
        putString(LAST_KNOWN_GAME_ID, gameId);
    }

    public void setLastKnownVersionCode(String versionCode)
    {
        putString(LAST_KNOWN_VERSION_CODE, versionCode);
    }

    /**
     * The host's meta-data lanravo_environment ("sandbox" or "production"), or null.
     */
    public String getEnvironmentName()
    {
        return getMetaData(META_ENVIRONMENT);
    }

    public boolean isProductionEnvironment()
    {
        // equalsIgnoreCase(null) is false, so with no meta-data the environment is neither
        // production nor sandbox.
        return "production".equalsIgnoreCase(getEnvironmentName());
    }

    public boolean isSandboxEnvironment()
    {
        return "sandbox".equalsIgnoreCase(getEnvironmentName());
    }

    /**
     * The host app's version name.
     */
    public String getApplicationVersion()
    {
        try
        {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // If the package manager cannot find the host's own package, the version is null.
            return null;
        }
    }

    public String getSkipFTUE()
    {
        // "NO" when nothing is stored, so callers compare strings rather than test for null.
        return mPrefs.getString(SKIP_FTUE, "NO");
    }

    /**
     * The host's meta-data lanravo_exit_allowed: true lets the player leave the SDK from its start-up
     * failure screens instead of retrying.
     */
    public boolean isExitAllowed()
    {
        // Boolean.parseBoolean(null) is false, so only a value that reads "true" in any case
        // enables exit, e.g. a boolean meta-data true or the string "TRUE".
        return Boolean.parseBoolean(getMetaData(META_EXIT_ALLOWED));
    }

    public boolean isUnity()
    {
        return mPrefs.getBoolean(UNITY, false);
    }

    public boolean isVirtualCurrencyOnly()
    {
        return mPrefs.getBoolean(VIRTUAL_CURRENCY_ONLY, false);
    }

    public boolean useLocalPackager()
    {
        return mPrefs.getBoolean(USE_LOCAL_PACKAGER, false);
    }

    public String getLocalPackagerIp()
    {
        return mPrefs.getString(LOCAL_PACKAGER_IP, null);
    }

    /**
     * The JS side's server URL is the SDK's own server.
     */
    public String getLanravoGameUrl()
    {
        return getServerUrl();
    }

    // Device security

    public boolean getDeviceIsRooted()
    {
        return mPrefs.getBoolean(DEVICE_IS_ROOTED, false);
    }

    public void setDeviceIsRooted(boolean rooted)
    {
        putBoolean(DEVICE_IS_ROOTED, rooted);
    }

    /**
     * -1 until an attestation result is stored (0 = failed).
     */
    public int getAttestationState()
    {
        return mPrefs.getInt(ATTESTATION_STATE, -1);
    }

    public void setAttestationState(int state)
    {
        mPrefs.edit().putInt(ATTESTATION_STATE, state).apply();
    }

    public String getDeviceUUID()
    {
        // Created on the first read and stored, so later calls return the same value; the key is
        // in KEPT_ON_CLEAR, so a clear keeps it.
        String uuid = mPrefs.getString(DEVICE_UUID, null);
        if (uuid == null)
        {
            uuid = UUID.randomUUID().toString();
            putString(DEVICE_UUID, uuid);
        }
        return uuid;
    }

    // OTA

    public void setOtaConfig(OTAConfig otaConfig)
    {
        // A null config removes the key, and later reads fall back to the empty default.
        putJson(OTA_CONFIG, otaConfig);
    }

    // An empty config (nothing to load, nothing required) until the server's is stored.
    private OTAConfig getOtaConfig()
    {
        // Parsed again on every call, so each isOta... getter reflects the config stored most
        // recently.
        OTAConfig config = getJson(OTA_CONFIG, OTAConfig.class);
        return config != null ? config : new OTAConfig();
    }

    public boolean isOtaLoadThemeEnabled()
    {
        return getOtaConfig().isLoadTheme();
    }

    public boolean isOtaLoadBundleEnabled()
    {
        return getOtaConfig().isLoadBundle();
    }

    public boolean isOtaLoadImagesEnabled()
    {
        return getOtaConfig().isLoadImages();
    }

    public boolean isOtaConfigRequired()
    {
        return getOtaConfig().isRequired();
    }

    public String getOtaConfigBundleUrl()
    {
        return getOtaConfig().getBundleUrl();
    }

    /**
     * Images come from the OTA config's bundle URL when it loads images, else from the base
     * package URL setting.
     */
    public String getSourceImageUrl()
    {
        return isOtaLoadImagesEnabled() ? getOtaConfigBundleUrl() : getSetting(GameSetting.OTA_BASE_PACKAGE_URL);
    }

    public boolean shouldBypassStartupDownloadsForFTUE()
    {
        return mPrefs.getBoolean(BYPASS_STARTUP_DOWNLOADS_FOR_FTUE, false);
    }

    public boolean shouldForcePackagedOtaBundle()
    {
        return mPrefs.getBoolean(FORCE_PACKAGED_OTA_BUNDLE, false);
    }

    public String getOTAVersion()
    {
        return mPrefs.getString(OTA_VERSION, null);
    }

    public void setOTAVersion(String version)
    {
        putString(OTA_VERSION, version);
    }

    /**
     * Keyed by request URL string; never null.
     */
    public Map<String, String> getETags()
    {
        return getStringMap(ETAGS);
    }

    public void updateETag(String url, String eTag)
    {
        // Read, change, write back: each update rewrites the whole map, e.g. {"a":"x"} plus
        // updateETag("b","y") stores {"a":"x","b":"y"}.
        Map<String, String> eTags = getETags();
        eTags.put(url, eTag);
        putJson(ETAGS, eTags);
    }

    public void removeETag(String url)
    {
        Map<String, String> eTags = getETags();
        // Writes only when the URL had an entry, so removing an unknown URL leaves the file alone.
        if (eTags.remove(url) != null)
        {
            putJson(ETAGS, eTags);
        }
    }

    // Server settings

    /**
     * Replaces the stored settings with the server's list; null leaves them as they are.
     */
    public void updateSettings(SettingCell[] settingCells)
    {
        if (settingCells == null)
        {
            return;
        }
        // A fresh map replaces the old one and is not merged, so keys missing from the new list
        // disappear. For duplicate keys the last cell wins: [k=1, k=2] stores k=2.
        Map<String, String> settings = new HashMap<>();
        for (SettingCell cell : settingCells)
        {
            settings.put(cell.getKey(), cell.getValue());
        }
        putJson(SETTINGS, settings);
    }

    /**
     * Never null; empty until settings are fetched.
     */
    public Map<String, String> getSettings()
    {
        return getStringMap(SETTINGS);
    }

    public String getSetting(GameSetting setting)
    {
        return getSetting(setting.getKey());
    }

    public String getSetting(String key)
    {
        // Each lookup parses the whole settings JSON; a missing key gives null.
        return getSettings().get(key);
    }

    // Ads

    /**
     * Never null; empty until ad units are fetched.
     */
    public MoPubAdUnits[] getMopubAdUnits()
    {
        MoPubAdUnits[] units = getJson(MOPUB_AD_UNITS, MoPubAdUnits[].class);
        // An empty array instead of null lets callers loop over the result without a check.
        return units != null ? units : new MoPubAdUnits[0];
    }

    public void updateMopubAdUnits(MoPubAdUnits[] adUnits)
    {
        putJson(MOPUB_AD_UNITS, adUnits);
    }

    public String getMopubAdUnitsKeywords()
    {
        // "" instead of null when no keywords are stored.
        return mPrefs.getString(MOPUB_AD_UNITS_KEYWORDS, "");
    }

    // Permissions

    public boolean hasDeniedPermission(String permission)
    {
        return mPrefs.getBoolean(DENIED_PERMISSION + permission, false);
    }

    public void setHasDeniedPermission(String permission)
    {
        putBoolean(DENIED_PERMISSION + permission, true);
    }

    // Orientation

    /**
     * The orientation the SDK was last presented in (set by setCurrentPresentationOrientation),
     * "portrait" when none is stored.
     */
    public String getLanravoOrientation()
    {
        return mPrefs.getString(CURRENT_PRESENTATION_ORIENTATION, "portrait");
    }

    public void setCurrentPresentationOrientation(String orientation)
    {
        putString(CURRENT_PRESENTATION_ORIENTATION, orientation);
    }

    public boolean hasLandscapeGamePresentationOrientation()
    {
        // Only the exact string "landscape" counts; an unset value or any other spelling gives
        // false.
        return LANDSCAPE.equals(mPrefs.getString(GAME_PRESENTATION_ORIENTATION, null));
    }

    public void setGamePresentationOrientation(String orientation)
    {
        putString(GAME_PRESENTATION_ORIENTATION, orientation);
    }

    // Screens

    public boolean shouldSuspendHomeActivityState()
    {
        return mPrefs.getBoolean(SUSPEND_HOME_ACTIVITY_STATE, false);
    }

    /**
     * Spelled as its caller spells it; feeds shouldSuspendHomeActivityState().
     */
    public void setSuspsendHomeActivityState(boolean suspend)
    {
        putBoolean(SUSPEND_HOME_ACTIVITY_STATE, suspend);
    }

    public boolean shouldForceSaveAccount()
    {
        return mPrefs.getBoolean(FORCE_SAVE_ACCOUNT, false);
    }

    public void setShouldForceSaveAccount(boolean force)
    {
        putBoolean(FORCE_SAVE_ACCOUNT, force);
    }

    public boolean onSaveAccountScreen()
    {
        return mPrefs.getBoolean(ON_SAVE_ACCOUNT_SCREEN, false);
    }

    public void setOnSaveAccountScreen(boolean onScreen)
    {
        putBoolean(ON_SAVE_ACCOUNT_SCREEN, onScreen);
    }

    public boolean isGameTutorialViewed()
    {
        return mPrefs.getBoolean(GAME_TUTORIAL_VIEWED, false);
    }

    public void setGameTutorialViewed(boolean viewed)
    {
        putBoolean(GAME_TUTORIAL_VIEWED, viewed);
    }

    public boolean isTournamentTutorialViewed(String tournamentId)
    {
        // Java string concatenation turns a null id into the key
        // "tournament_tutorial_viewed.null".
        return mPrefs.getBoolean(TOURNAMENT_TUTORIAL_VIEWED + tournamentId, false);
    }

    public void setTournamentTutorialViewed(String tournamentId, boolean viewed)
    {
        putBoolean(TOURNAMENT_TUTORIAL_VIEWED + tournamentId, viewed);
    }

    public boolean hasSeenFTUEPlayTabTutorial()
    {
        // These flags live in this same file under keys defined in LanravoConstants.
        return mPrefs.getBoolean(LanravoConstants.SKZ_FTUE_PLAY_TAB_TUTORIAL_VIEWED, false);
    }

    public boolean hasSeenFTUEMatchStreamTutorial()
    {
        return mPrefs.getBoolean(LanravoConstants.SKZ_FTUE_MATCH_STREAM_TUTORIAL_VIEWED, false);
    }

    // Replays

    public void updateReplaySettings(ReplaySettings replaySettings)
    {
        putJson(REPLAY_SETTINGS, replaySettings);
    }

    public ReplaySettings getReplaySettings()
    {
        return getJson(REPLAY_SETTINGS, ReplaySettings.class);
    }

    public void setReplayBetaEnabled(boolean enabled)
    {
        putBoolean(REPLAY_BETA_ENABLED, enabled);
    }

    /**
     * "alwaysOn", "alwaysOff", or "" when the device has no setting of its own.
     */
    public String getReplayRecordingSetting()
    {
        return mPrefs.getString(REPLAY_RECORDING_SETTING, "");
    }

    // Pushes

    /**
     * Returns the pushes saved while they could not be shown and forgets them: the only reader
     * queues them all for display. Never null.
     */
    public synchronized PushMessage[] getPushMessages()
    {
        // Both push methods lock this instance, so a save cannot slip in between this read and the
        // remove below and be lost.
        PushMessage[] messages = getJson(PUSH_MESSAGES, PushMessage[].class);
        mPrefs.edit().remove(PUSH_MESSAGES).apply();
        return messages != null ? messages : new PushMessage[0];
    }

    public synchronized void savePushMessage(PushMessage message)
    {
        PushMessage[] saved = getJson(PUSH_MESSAGES, PushMessage[].class);
        // Arrays.asList is fixed-size, so it is copied into an ArrayList before add(); calling
        // add() on it directly would throw UnsupportedOperationException.
        List<PushMessage> messages = saved != null ? new ArrayList<>(Arrays.asList(saved)) : new ArrayList<>();
        messages.add(message);
        // The list is written as a JSON array, the same form getPushMessages reads back as
        // PushMessage[].
        putJson(PUSH_MESSAGES, messages);
    }

    public boolean isPushEnabled()
    {
        // The default is true: pushes count as enabled until setPushEnabled(false) is stored.
        return mPrefs.getBoolean(PUSH_ENABLED, true);
    }

    public void setPushEnabled(boolean enabled)
    {
        putBoolean(PUSH_ENABLED, enabled);
    }

    // Debug switches

    public boolean getLoggingStatus()
    {
        return mPrefs.getBoolean(LOGGING, false);
    }

    public void toggleLoggingStatus()
    {
        // Reads the current value and writes its negation; the default false makes the first
        // toggle turn logging on.
        putBoolean(LOGGING, !getLoggingStatus());
    }

    public boolean getChatLoggingStatus()
    {
        return mPrefs.getBoolean(CHAT_LOGGING, false);
    }

    public void toggleChatLoggingStatus()
    {
        putBoolean(CHAT_LOGGING, !getChatLoggingStatus());
    }

    public boolean getYojimboLoggingStatus()
    {
        return mPrefs.getBoolean(YOJIMBO_LOGGING, false);
    }

    public void toggleYojimboLoggingStatus()
    {
        putBoolean(YOJIMBO_LOGGING, !getYojimboLoggingStatus());
    }

    /**
     * -1 all analytics on, 0 off, 1 to 3 one category each.
     */
    public int getSyncAnalyticsStatus()
    {
        return mPrefs.getInt(SYNC_ANALYTICS, -1);
    }

    /**
     * Steps through -1, 0, 1, 2, 3 and back to -1.
     */
    public void toggleSyncAnalyticsStatus()
    {
        int next = getSyncAnalyticsStatus() + 1;
        // Worked steps: -1 becomes 0, and 3 becomes 4, which is over 3 and wraps to -1. A stored
        // out-of-range value such as 7 also wraps, to -1.
        mPrefs.edit().putInt(SYNC_ANALYTICS, next > 3 ? -1 : next).apply();
    }

    // Match

    /**
     * (null, null) clears it.
     */
    public void setPendingMatch(User user, Match match)
    {
        // Both keys go through one editor, so they are applied together. A null argument passes
        // null to putString, which removes that key.
        mPrefs.edit()
                .putString(PENDING_USER, user != null ? GSON.toJson(user) : null)
                .putString(PENDING_MATCH, match != null ? GSON.toJson(match) : null)
                .apply();
    }

    /**
     * Null unless both a user and a match are stored.
     */
    public Pair<User, Match> getPendingMatch()
    {
        User user = getJson(PENDING_USER, User.class);
        Match match = getJson(PENDING_MATCH, Match.class);
        // If only one half is stored, e.g. a user without a match, the result is null.
        return user != null && match != null ? new Pair<>(user, match) : null;
    }

    // Misc

    public long getFirstInstallTime()
    {
        // 0 when no time is stored; the key is kept by clearPrefsExceptGrantInfoAndOtaConfig.
        return mPrefs.getLong(FIRST_INSTALL_TIME, 0);
    }

    public void setFirstInstallTime(long time)
    {
        mPrefs.edit().putLong(FIRST_INSTALL_TIME, time).apply();
    }

    public String getLastLocation()
    {
        return mPrefs.getString(LAST_LOCATION, null);
    }

    public void setLastLocation(String latLonPair)
    {
        putString(LAST_LOCATION, latLonPair);
    }

    public void clearPrefsExceptGrantInfoAndOtaConfig()
    {
        SharedPreferences.Editor editor = mPrefs.edit();
        // getAll() returns a snapshot, so removing keys through the editor while looping does not
        // disturb the iteration. Prefixed keys, such as those for denied permissions or tournament
        // tutorials, are removed too.
        for (String key : mPrefs.getAll().keySet())
        {
            if (!KEPT_ON_CLEAR.contains(key))
            {
                editor.remove(key);
            }
        }
        // commit() writes to disk before returning, unlike the apply() the setters use; its
        // boolean result is not checked.
        editor.commit();
    }

    private void putString(String key, String value)
    {
        // apply() updates memory at once and writes to disk later. A null value removes the key
        // rather than storing null.
        mPrefs.edit().putString(key, value).apply();
    }

    private void putBoolean(String key, boolean value)
    {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    private void putJson(String key, Object value)
    {
        // Null values remove the key, so a later getJson returns null.
        putString(key, value != null ? GSON.toJson(value) : null);
    }

    private <T> T getJson(String key, Class<T> type)
    {
        String json = mPrefs.getString(key, null);
        // Stored text that is not valid JSON makes Gson throw JsonSyntaxException, which reaches
        // the getter's caller.
        return json != null ? GSON.fromJson(json, type) : null;
    }

    private Map<String, String> getStringMap(String key)
    {
        String json = mPrefs.getString(key, null);
        // The anonymous TypeToken subclass captures HashMap<String, String>, a generic type that a
        // Class object cannot express.
        Map<String, String> map = json != null ? GSON.fromJson(json, new TypeToken<HashMap<String, String>>()
        {
        }.getType()) : null;
        // Returns a new, modifiable map each time, which updateETag and removeETag change and
        // write back; the stored text "null" also yields an empty map.
        return map != null ? map : new HashMap<>();
    }

    // The host's manifest meta-data value as a string, or null.
    private String getMetaData(String key)
    {
        try
        {
            // Without GET_META_DATA the returned ApplicationInfo has no meta-data Bundle.
            Bundle metaData = mContext.getPackageManager()
                    .getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // metaData is null when the host's manifest declares no meta-data at all.
            Object value = metaData != null ? metaData.get(key) : null;
            // toString() turns typed values into text: an integer 42 becomes "42" and a boolean
            // true becomes "true".
            return value != null ? value.toString() : null;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return null;
        }
    }
}
