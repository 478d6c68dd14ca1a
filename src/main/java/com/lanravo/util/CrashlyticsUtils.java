/*
 * Pushes app and user metadata to Crashlytics as key/value pairs and forwards log lines, reaching
 * the library only through reflection so the app runs whether or not it is present. handleSetup
 * looks up setString and log once and makes trial calls; hasCrashlytics is set only if both
 * succeed, and every other method returns early while it is false. updateCrashlyticsData reads
 * settings and the user from the preferences managers held by LanravoApplicationDelegate.
 */
package com.lanravo.util;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.model.User;
import com.lanravo.storage.PreferencesManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import javax.inject.Singleton;

@Singleton
public class CrashlyticsUtils {
    private static final String TAG = "CrashlyticsUtils";

    private Method setStringValue;
    private Method logMethod;
    /**
     * Stays false when the class or methods are missing or the trial calls throw, which makes the
     * rest of the class do nothing.
     */
    private boolean hasCrashlytics = false;

    private static CrashlyticsUtils crashlyticsUtils;

    public CrashlyticsUtils() {
        handleSetup();
    }

    /**
     * Lazily builds one shared instance; the constructor is public, so other instances can still
     * be created, and each repeats the reflective setup.
     */
    public static CrashlyticsUtils instance() {
        if (crashlyticsUtils == null) {
            crashlyticsUtils = new CrashlyticsUtils();
        }
        return crashlyticsUtils;
    }

    public void updateCrashlyticsData() {
        updateCrashlyticsData(null);
    }

    /**
     * A null tournament id means no tournament; it is reported as "false", and the two tournament
     * keys are not written.
     */
    public void updateCrashlyticsData(String currentTournamentId) {
        if (!hasCrashlytics) {
            ContraUtils.log(TAG, "d", "Crashlytics isn't part of project or is not initialized.");
            return;
        }

        PreferencesManager.UserManager userPreferences = LanravoApplicationDelegate.getUserPreferencesManager();
        PreferencesManager.LanravoManager lanravoPreferences = LanravoApplicationDelegate.getLanravoPreferencesManager();

        String otaVersion = lanravoPreferences.getOTAVersion();
        String baseUrl = lanravoPreferences.getSetting(GameSetting.OTA_BASE_PACKAGE_URL);
        String environment = lanravoPreferences.getEnvironmentName();
        String gameId = Integer.toString(lanravoPreferences.getGameId());

        setCrashlyticsValue("OTA Version", otaVersion);
        setCrashlyticsValue("OTA URL", baseUrl);
        setCrashlyticsValue("Environment", environment);
        setCrashlyticsValue("Game ID", gameId);

        User user = userPreferences.getUser();
        // Without a stored user, only the four app keys are sent; user keys set earlier are not
        // rewritten by this call.
        if (user == null) {
            return;
        }
        String username = user.getUsername();
        String userId = user.getId();

        setCrashlyticsValue("Username", username);
        setCrashlyticsValue("User ID", userId);

        boolean isTournamentInProgress = currentTournamentId != null;
        setCrashlyticsValue("Tournament In Progress", Boolean.toString(isTournamentInProgress));
        if (isTournamentInProgress) {
            setCrashlyticsValue("CurrentTournamentPlayerID", userId);
            setCrashlyticsValue("CurrentTournamentID", currentTournamentId);
        }

        // The debug summary leaves out the tournament id, and because it goes through
        // ContraUtils.log it appears only when logging is enabled.
        ContraUtils.log(TAG, "d", String.format(Locale.getDefault(),
                "Updated Crashlytics metadata: " +
                        "OTA Version: %s\n" +
                        "OTA URL: %s\n" +
                        "Environment: %s\n" +
                        "Game ID: %s\n" +
                        "Username: %s\n" +
                        "User ID: %s\n" +
                        "IsTournamentInProgress: %s\n",
                otaVersion, baseUrl, environment, gameId, username, userId, isTournamentInProgress));
    }

    private void handleSetup() {
        try {
            Class<?> crashlytics = Class.forName("com.crashlytics.android.Crashlytics");
            setStringValue = crashlytics.getMethod("setString", String.class, String.class);
            logMethod = crashlytics.getMethod("log", String.class);
            boolean crashlyticsExists = setStringValue != null && logMethod != null;
            if (!crashlyticsExists) {
                return;
            }

            // Need to test it out before using it.
            setStringValue.invoke(null, "Username", "CrashlyticsAccessible");
            logMethod.invoke(null, "Crashlytics logging enabled");
            // Reached only when both trial invocations return without throwing; the placeholder
            // Username value is replaced on the next updateCrashlyticsData that finds a user.
            hasCrashlytics = true;

            ContraUtils.log("CrashlyticsUtils", "d", "Crashlytics setup concluded. Crashlytics exists: " + hasCrashlytics);
        } catch (Exception e) {
            // A missing class, a missing method and a failure inside the trial calls all end here,
            // leaving hasCrashlytics false.
            ContraUtils.log("CrashlyticsUtils", "e", "Crashlytics not found");
            e.printStackTrace();
        }
    }

    private void setCrashlyticsValue(String key, String value) {
        if (!hasCrashlytics) {
            ContraUtils.log("CrashlyticsUtils", "d", "Cannot update key value pair without Crashlytics");
            return;
        }

        try {
            // The receiver is null because setString is invoked as a static method.
            setStringValue.invoke(null, key, value);
        } catch (InvocationTargetException e) {
            // getCause gives the exception that the Crashlytics call itself threw, rather than the
            // reflection wrapper.
            ContraUtils.log("CrashlyticsUtils", "e", String.format(Locale.getDefault(), "Failed to set value: %s for key: %s - %s", value, key, e.getCause()));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public void log(String message) {
        if (!hasCrashlytics || logMethod == null) {
            return;
        }

        try {
            logMethod.invoke(null, message);
        } catch (InvocationTargetException e) {
            ContraUtils.log("CrashlyticsUtils", "e", String.format(Locale.getDefault(), "Failed to log message: %s - cause: %s", message, e.getCause()));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
