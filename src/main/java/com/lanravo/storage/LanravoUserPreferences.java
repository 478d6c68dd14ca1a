/*
 * Holds a second singleton SharedPreferences file for the signed-in user. The User object is
 * stored as Gson JSON beside plain flags and values. Each getter reads the file's in-memory copy,
 * and each setter writes one key with apply(), so the change is visible at once and reaches disk
 * later. Listeners can be registered to hear about a change to any key in this file.
 */
package com.lanravo.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.lanravo.model.User;

/**
 * Per-user store (file "lanravo_user"): the signed-in user, kept as JSON, and the user's
 * first-time-experience flags.
 */
public class LanravoUserPreferences
{
    private static final String FILE_NAME = "lanravo_user";
    private static final Gson GSON = new Gson();

    private static final String USER = "user";
    private static final String HAS_SEEN_FTUE = "has_seen_ftue";
    private static final String HAS_SEEN_FTUE_INTRO = "has_seen_ftue_intro";
    private static final String HAS_SEEN_FTUE_SSO = "has_seen_ftue_sso";
    private static final String FIRST_LAUNCH = "first_launch";
    private static final String SEEN_MAIN_TUTORIAL = "seen_main_tutorial";
    private static final String MOST_RECENT_IP = "most_recent_ip";
    private static final String MOST_RECENT_IP_TIME_STAMP = "most_recent_ip_time_stamp";
    private static final String CURRENTLY_SYNC_MATCHMAKING = "currently_sync_matchmaking";
    private static final String UNCLAIMED_TROPHIES = "unclaimed_trophies";
    private static final String SHOULD_SHOW_LTO = "should_show_lto";

    /**
     * Set once by the synchronized instance(Context) and never replaced.
     */
    private static LanravoUserPreferences sInstance;

    private final SharedPreferences mPrefs;

    private LanravoUserPreferences(Context context)
    {
        mPrefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The first caller's context fixes the instance, and later contexts are ignored; only the
     * application context is used.
     */
    public static synchronized LanravoUserPreferences instance(Context context)
    {
        if (sInstance == null)
        {
            sInstance = new LanravoUserPreferences(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Null until a user is stored.
     */
    public User getUser()
    {
        String json = mPrefs.getString(USER, null);
        // Parsed on every call, so each call returns a new User object, and changes to it are kept
        // only through updateUser.
        return json != null ? GSON.fromJson(json, User.class) : null;
    }

    public void updateUser(User user)
    {
        // Passing null removes the key, because putString with null acts as remove, so getUser
        // then returns null.
        mPrefs.edit().putString(USER, user != null ? GSON.toJson(user) : null).apply();
    }

    public String getUsername()
    {
        User user = getUser();
        // Null both when no user is stored and when the stored user has no username.
        return user != null ? user.getUsername() : null;
    }

    public boolean hasSeenFTUE()
    {
        return mPrefs.getBoolean(HAS_SEEN_FTUE, false);
    }

    public void setHasSeenFTUE(boolean hasSeen)
    {
        mPrefs.edit().putBoolean(HAS_SEEN_FTUE, hasSeen).apply();
    }

    /**
     * Second name some callers use; feeds hasSeenFTUE().
     */
    public void setSeenFTUE(boolean hasSeen)
    {
        setHasSeenFTUE(hasSeen);
    }

    public boolean hasSeenFTUEIntro()
    {
        return mPrefs.getBoolean(HAS_SEEN_FTUE_INTRO, false);
    }

    public boolean hasSeenFTUESSO()
    {
        return mPrefs.getBoolean(HAS_SEEN_FTUE_SSO, false);
    }

    public void setHasSeenFTUESSO(boolean hasSeen)
    {
        mPrefs.edit().putBoolean(HAS_SEEN_FTUE_SSO, hasSeen).apply();
    }

    public boolean isFirstLaunch()
    {
        // The default is true, so a fresh install reports a first launch until
        // setFirstLaunch(false) is stored.
        return mPrefs.getBoolean(FIRST_LAUNCH, true);
    }

    public void setFirstLaunch(boolean firstLaunch)
    {
        mPrefs.edit().putBoolean(FIRST_LAUNCH, firstLaunch).apply();
    }

    public void setSeenMainTutorial(boolean seen)
    {
        mPrefs.edit().putBoolean(SEEN_MAIN_TUTORIAL, seen).apply();
    }

    public String getMostRecentIp()
    {
        return mPrefs.getString(MOST_RECENT_IP, null);
    }

    /**
     * Capitalised as its caller spells it; feeds getMostRecentIp().
     */
    public void setMostRecentIP(String ip)
    {
        mPrefs.edit().putString(MOST_RECENT_IP, ip).apply();
    }

    /**
     * "" when none is stored, so parsing it fails with a ParseException rather than a
     * NullPointerException.
     */
    public String getMostRecentIpTimeStamp()
    {
        return mPrefs.getString(MOST_RECENT_IP_TIME_STAMP, "");
    }

    public void setMostRecentIpTimeStamp(String timeStamp)
    {
        mPrefs.edit().putString(MOST_RECENT_IP_TIME_STAMP, timeStamp).apply();
    }

    public boolean isCurrentlySyncMatchmaking()
    {
        return mPrefs.getBoolean(CURRENTLY_SYNC_MATCHMAKING, false);
    }

    public int getUnclaimedTrophies()
    {
        // 0 when nothing is stored.
        return mPrefs.getInt(UNCLAIMED_TROPHIES, 0);
    }

    public boolean getShouldShowLTO()
    {
        return mPrefs.getBoolean(SHOULD_SHOW_LTO, false);
    }

    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
    {
        // SharedPreferences keeps no strong reference to the listener, so the caller must hold
        // one, or the listener can be collected and stop receiving changes.
        mPrefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
    {
        // Pairs with register; a listener that was never registered is simply ignored.
        mPrefs.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
