package com.lanravo;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanravo.activity.LoadingActivity;
import com.lanravo.context.LanravoContext;
import com.lanravo.util.ReportScoreManager;

import java.math.BigDecimal;

/**
 * The SDK's public entry for a game: it launches the SDK and hands on the calls a game makes
 * around a match to the package-private methods of {@link LanravoControlCenter}.
 */
public final class Lanravo {

    // Same naming policy as the app component's Gson: camelCase fields, snake_case JSON.
    public static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    public static boolean mIsLanravoActivityInForeground;

    /**
     * Only static members; never instantiated.
     */
    private Lanravo() {
    }

    /**
     * Starts the SDK from the game's activity: the loading screen runs the start-up chain.
     */
    public static void launch(Activity activity) {
        // The game's activity is not finished, so it stays below the SDK on the back stack.
        activity.startActivity(new Intent(activity, LoadingActivity.class));
    }

    /**
     * A match is in progress from the moment the SDK hands it to the game until its score is reported.
     */
    public static boolean isMatchInProgress() {
        // After reportScore the current match is still set, so the reported flag is what ends the
        // match.
        return LanravoContext.getCurrentMatch() != null && !LanravoContext.isScoreReported();
    }

    /**
     * Registers the game's activity, so the SDK's current-activity lookups see it while a match runs.
     */
    public static void registerActivity(Activity activity) {
        LanravoControlCenter.get().registerActivity(activity);
    }

    /**
     * Reports the player's score for the current match; a null score reports the match as aborted.
     */
    public static void reportScore(Activity activity, BigDecimal score, ReportScoreManager.ReportScoreListener listener) {
        LanravoControlCenter.get().reportScore(activity, score, listener);
        // Set after the report has been handed on, whatever the listener later hears. From here on
        // isMatchInProgress is false.
        LanravoContext.setScoreReported();
    }

    /**
     * Returns from the game to the SDK, which shows the results of the match just played.
     */
    public static void returnToLanravo(Activity activity) {
        LanravoControlCenter.get().returnToLanravo(activity);
    }

    /**
     * Cleans up after a match; the game calls it once the match is over.
     */
    public static void executeGameCleanup(Activity activity) {
        LanravoControlCenter.get().executeGameCleanup(activity);
    }
}
