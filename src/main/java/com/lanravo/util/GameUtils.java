package com.lanravo.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.lanravo.Lanravo;
import com.lanravo.R;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.context.LanravoContext;
import com.lanravo.model.Match;
import com.lanravo.model.Tournament;
import com.lanravo.storage.LanravoPreferences;

/**
 * Passes control from the SDK back to the host game: on leaving the SDK, and when a match starts.
 * A Unity host gets its Unity player activity back; any other host its launch activity.
 */
public class GameUtils {
    private static final String TAG = "GameUtils";

    /**
     * Closes the SDK screen, which uncovers the game's activity beneath it.
     */
    public static void exitLanravo(Activity activity) {
        if (activity == null) {
            return;
        }
        // Cleared before finish() so the flag is already false when the host's activity is
        // uncovered.
        Lanravo.mIsLanravoActivityInForeground = false;
        activity.finish();
    }

    public static void exitLanravoWithDelay(final Activity activity, int delayMs) {
        // Always runs on the main thread, whatever thread calls it; a null activity is still
        // ignored when the delay ends.
        new Handler(Looper.getMainLooper()).postDelayed(() -> exitLanravo(activity), delayMs);
    }

    /**
     * Brings the Unity player activity to the front, or restarts the host through its launch
     * activity when Unity's is gone.
     */
    public static void startUnityActivity(Activity activity) {
        Activity unityActivity = UnityUtils.getUnityActivity();
        Intent intent;
        // A finishing or destroyed Unity activity cannot be brought forward, so the host is
        // restarted from its launch activity instead.
        if (unityActivity != null && !unityActivity.isFinishing() && !unityActivity.isDestroyed()) {
            // REORDER_TO_FRONT moves the existing instance to the top rather than creating
            // another.
            intent = new Intent(activity, unityActivity.getClass()).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        } else {
            intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        }
        if (intent == null) {
            ContraUtils.log(TAG, "e", "startUnityActivity: the app has no launch activity");
            return;
        }
        activity.startActivity(intent);
    }

    /**
     * Hands the current match (LanravoContext) to the game. The home screen closes; the game
     * reports the score and calls returnToLanravo, which opens a new one with the results.
     * A match that is recorded starts its replay first.
     */
    public static void startGame(HomeActivity homeActivity) {
        if (homeActivity == null) {
            ContraUtils.log(TAG, "e", "startGame: no home screen");
            return;
        }
        Match match = LanravoContext.getCurrentMatch();
        Tournament tournament = LanravoContext.getCurrentTournament();
        if (ReplayUtil.isReplayRecordingEnabled(homeActivity, match, tournament)) {
            // The screen-capture prompt blocks until its result arrives, so it waits off the UI
            // thread.
            new Thread(() -> {
                // Blocks this worker thread until the prompt is answered; the replay starts only
                // after that.
                homeActivity.checkScreenRecordPermission();
                ReplayUtil.startReplay(homeActivity, match, tournament);
                // Finishing and starting activities must happen on the UI thread, so the hand-over
                // is posted back there.
                homeActivity.runOnUiThread(() -> handOverToGame(homeActivity));
            }).start();
        } else {
            handOverToGame(homeActivity);
        }
    }

    private static void handOverToGame(HomeActivity homeActivity) {
        if (LanravoPreferences.instance(homeActivity).isUnity()) {
            startUnityActivity(homeActivity);
        } else {
            Intent intent = homeActivity.getPackageManager().getLaunchIntentForPackage(homeActivity.getPackageName());
            // Returns before finish(), so with no launch activity the home screen stays open.
            if (intent == null) {
                ContraUtils.log(TAG, "e", "startGame: the app has no launch activity");
                return;
            }
            // Reuses the game's activity under the SDK (onNewIntent) instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            homeActivity.startActivity(intent);
        }
        Lanravo.mIsLanravoActivityInForeground = false;
        homeActivity.finish();
        // Must follow finish() so the closing screen fades instead of using the default
        // transition.
        homeActivity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }
}
