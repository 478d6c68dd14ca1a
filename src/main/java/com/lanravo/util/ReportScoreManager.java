/*
 * Reports a match result or abort to the server and tracks whether scores are still pending.
 * submit and the abort overloads build a match patch and pass it to the inner MatchManager.
 * MatchManager finds the user's player, builds a request key, shows a loading indicator after a
 * delay and sends the patch through UserApi. Success clears the stored pending match and notifies
 * the listener on the main thread; failure stores the match again and may show a retry dialog.
 * setPendingMatch and clearPendingMatch set the static reported flag and the stored pending match,
 * and fetchSyncScores reads the server copy of the current match to decide whether its scores are
 * complete.
 */
package com.lanravo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.core.util.Pair;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.lanravo.R;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.UserApi;
import com.lanravo.context.LanravoContext;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.User;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@Singleton
public class ReportScoreManager {
    private static final String TAG = "REPORT_SCORE_UTILS";
    private static final String FINISHED = "FINISHED";
    private static final String ABORTED = "ABORTED";

    /**
     * Starts true, so fetchSyncScores does nothing until setPendingMatch marks a match as
     * unreported; being static, it is shared by every instance.
     */
    private static boolean areScoresReported = true;
    /**
     * True while a getMatch request is in flight, so a second fetchSyncScores call does not send
     * another request.
     */
    private static boolean isFetchPending;

    @Inject DeviceUtils mDeviceUtils;

    @Inject UserApi mUserApi;

    /**
     * Inner instance, so it reads and writes mIsPostingMatchScore and uses the injected mUserApi
     * of this manager.
     */
    private MatchManager mMatchManager = new MatchManager();
    /**
     * Set by each MatchManager submit and cleared on success, on a silent failure, or when the
     * retry dialog is dismissed.
     */
    private boolean mIsPostingMatchScore;

    @Inject
    ReportScoreManager() { }

    public void abort(User user, Match match) {
        abort(user, match, null);
    }

    public void abort(User user, Match match, ReportScoreListener reportScoreListener) {
        abort(user, match, reportScoreListener, 0);
    }

    /**
     * Overloads default to no listener, a zero delay (indicator posted to the next main-loop pass)
     * and an intentional abort.
     */
    public void abort(User user, Match match, ReportScoreListener reportScoreListener, int loadingIndicatorDelay) {
        abort(user, match, reportScoreListener, loadingIndicatorDelay, AbortSentinelFile.MatchAbortType.INTENTIONAL_ABORT);
    }

    /**
     * A null reason falls back to an intentional abort; the patch carries no score, so the request
     * key uses ABORT in its place.
     */
    public void abort(User user, Match match, ReportScoreListener reportScoreListener, int loadingIndicatorDelay, AbortSentinelFile.MatchAbortType reason) {
        if (reason == null) {
            reason = AbortSentinelFile.MatchAbortType.INTENTIONAL_ABORT;
        }
        UserApi.MatchPatch patch = new UserApi.MatchPatch();
        patch.state = ABORTED;
        patch.abort_state = reason.toString();
        mMatchManager.submit(user, match, patch, null, reportScoreListener, loadingIndicatorDelay);
        ContraUtils.log(TAG, "d", "abort: patch.abort_state: " + patch.abort_state);
    }

    public void submit(User user, Match match, BigDecimal score) {
        submit(user, match, score, null);
    }

    public void submit(User user, Match match, BigDecimal score,
                       ReportScoreListener reportScoreListener) {
        submit(user, match, score, reportScoreListener, 0);
    }

    /**
     * A finished patch carries the score and the matchmaker match id; the same score is also
     * passed on for the retry path.
     */
    public void submit(User user, Match match, BigDecimal score,
                       ReportScoreListener reportScoreListener, int loadingIndicatorDelay) {
        UserApi.MatchPatch patch = new UserApi.MatchPatch();
        patch.state = FINISHED;
        patch.score = score;
        patch.matchmakerMatchId = match.getMatchmakerMatchId();
        mMatchManager.submit(user, match, patch, score, reportScoreListener, loadingIndicatorDelay);
    }

    public boolean isPostingMatchScore() {
        return mIsPostingMatchScore;
    }

    /**
     * Marks scores as unreported and stores the current user and match, which abortMatchWithState
     * and fetchSyncScores later rely on.
     */
    public void setPendingMatch(final Context context) {
        areScoresReported = false;

        User user = LanravoUserPreferences.instance(context).getUser();
        Match match = LanravoContext.getCurrentMatch();

        ContraUtils.log(TAG, "d",
                String.format(Locale.getDefault(), "setPendingMatch called: User: %s | Match: %s",
                        user == null ? "null" : user.toString(),
                        match != null ? match.toString() : "null"));

        LanravoPreferences.instance().setPendingMatch(user, match);
    }

    public void clearPendingMatch() {
        // The flag is set before the preferences check, so it is reset even when preferences are
        // unavailable.
        areScoresReported = true;

        if (LanravoPreferences.instance() == null) {
            ContraUtils.log(TAG, "e", "clearPendingMatch failed: LanravoPreferences not found");
            return;
        }

        LanravoPreferences.instance().setPendingMatch(null, null);
    }

    /**
     * Aborts only when the stored pending user and match ids equal the given ones; the delay of -1
     * makes it silent, with no loading indicator and no retry dialog on failure.
     */
    public void abortMatchWithState(final Context context, String userId, String matchId, AbortSentinelFile.MatchAbortType reason) {
        ContraUtils.log(TAG, "d", "abortMatchWithState: " + reason.toString());
        LanravoPreferences prefs = LanravoPreferences.instance();
        // Falls back to the context-initialised preferences when no shared instance exists yet.
        if (LanravoPreferences.instance() == null) prefs = LanravoPreferences.instance(context);
        Pair<User, Match> pair = prefs.getPendingMatch();
        if (pair == null) {
            ContraUtils.log(TAG, "d", "abortMatchWithState: MatchNotFound: No Match aborted");
            return;
        }
        User user = pair.first;
        Match match = pair.second;
        if (!user.getId().equals(userId) || !match.getId().equals(matchId)) {
            ContraUtils.log(TAG, "d", "abortMatchWithState: userId and/or matchId do not match data stored " +
                "from pending match " + user.getId() + " vs " + userId + " AND " + match.getId() + " vs " + matchId);
            return;
        }
        abort(user, match, null, -1, reason);

    }

    public boolean areScoresReported() {
        return areScoresReported;
    }

    public void fetchSyncScores(Context context) {
        if (areScoresReported || isFetchPending) {
            return;
        }

        fetchScores(context);
    }

    private void fetchScores(Context context) {
        User user = LanravoUserPreferences.instance(context).getUser();
        Match match = LanravoContext.getCurrentMatch();

        // With no match, or no player for the user, the scores are treated as reported so that
        // later calls stop fetching.
        if ((match == null) || (match.getPlayerByUser(user) == null)) {
            ContraUtils.log(TAG, "d", String.format(Locale.getDefault(),
                    "fetchScores: Unable to fulfill request: %s",
                    match == null ? "Match Not Found" : "Player Not Found In Match"
            ));
            areScoresReported = true;
            return;
        }

        isFetchPending = true;
        // The callback's match parameter is the server copy, which hides the local current match
        // inside the callback.
        mUserApi.getMatch(user.getId(), match.getId(), new Callback<Match>() {
            @Override
            public void success(Match match, Response response) {
                isFetchPending = false;
                checkMatchScores(match);
            }

            @Override
            public void failure(RetrofitError error) {
                // The reported flag stays false here, so the next fetchSyncScores call tries
                // again.
                isFetchPending = false;
            }
        });
    }

    private void checkMatchScores(Match match) {
        List<Player> players = match.getPlayers();

        // For example, with numPlayers 2 and only one player listed, the flag is left unchanged
        // and a later fetch may run.
        if (players == null || players.size() == 0 || players.size() != match.getNumPlayers()) {
            return;
        }

        // A completed match ends further fetching; an incomplete one keeps the flag false.
        areScoresReported = match.isCompleted();
    }


    /**
     * Every callback defaults to a no-op; MatchManager calls onReportResult with the server map on
     * success and with null on failure.
     */
    public static abstract class ReportScoreListener {
        public void onScoresReported() { }

        public void onReportResult(HashMap result) { }

        public void onUserCancel() { }
    }

    private class MatchManager {
        private static final String ABORT = "ABORT";
        private static final String SUBMIT = "SUBMIT";
        private static final String LAST_SCORE_STRING = "lastScoreString";

        /**
         * Reset at each submit and set once the request answers either way, so a delayed indicator
         * is skipped when the response arrives first.
         */
        private boolean mHasReported;

        /**
         * Without a player for the user, the failure path runs directly and no request is sent.
         */
        private void submit(User user, Match match, UserApi.MatchPatch patch, BigDecimal score, ReportScoreListener reportScoreListener, int loadingIndicatorDelay) {
            mHasReported = false;
            mIsPostingMatchScore = true;
            Player player = match.getPlayerByUser(user);
            if (player == null) {
                onFailure(user, match, patch, score, reportScoreListener, loadingIndicatorDelay);
            } else {
                // Example keys: "SUBMIT-m1-p7-12.5-FINISHED" for a score and
                // "SUBMIT-m1-p7-ABORT-ABORTED" for an abort; a retry of the same patch builds the
                // same key.
                String requestKey = String.format(Locale.getDefault(), "%s-%s-%s-%s-%s",
                        SUBMIT,
                        match.getId(),
                        player.getId(),
                        (patch.score == null ? ABORT : patch.score),
                        patch.state);

                updateScore(user, match, patch, score, reportScoreListener, loadingIndicatorDelay, requestKey, player);
            }
        }

        private void updateScore(final User user, final Match match, final UserApi.MatchPatch patch, BigDecimal score, final ReportScoreListener reportScoreListener, int loadingIndicatorDelay, final String requestKey, Player player) {
            showHideLoadingIndicator(true, loadingIndicatorDelay);
            // Both callbacks post their UI work to the main looper, so the indicator, dialog and
            // listener run on the main thread whatever thread the callback uses.
            mUserApi.updateScore(user.getId(), match.getId(), player.getId(), requestKey, patch, new Callback<HashMap>() {
                @Override
                public void success(final HashMap result, Response response) {
                    mHasReported = true;
                    mIsPostingMatchScore = false;
                    // Adds the submitted score to the result map under lastScoreString; for aborts
                    // this value is null.
                    result.put(LAST_SCORE_STRING, patch.score);
                    // The stored pending match is cleared and the abort observer reset at once,
                    // before the posted UI work runs.
                    LanravoPreferences.instance().setPendingMatch(null, null);
                    AbortObserver.getInstance().hardResetObserver();
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showHideLoadingIndicator(false);
                            onSuccess(result, reportScoreListener);
                        }
                    });
                }

                @Override
                public void failure(RetrofitError error) {
                    // The posting flag is left for onFailure or the retry dialog's dismissal to
                    // clear.
                    mHasReported = true;
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showHideLoadingIndicator(false);
                            onFailure(user, match, patch, score, reportScoreListener, loadingIndicatorDelay);
                        }
                    });
                }
            });
        }

        /**
         * Marks the match complete on the abort observer and detaches it from the process
         * lifecycle before telling the listener.
         */
        private void onSuccess(HashMap result, ReportScoreListener reportScoreListener) {
            AbortObserver.getInstance().matchDidComplete();
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(AbortObserver.getInstance());
            if (reportScoreListener != null) {
                reportScoreListener.onReportResult(result);
            }
            // stops the terminate service once the result has been reported
            Context context = LanravoApplicationDelegate.getContext();
            if (context != null) {
                // Stopped only when an application context is available.
                context.stopService(new Intent(context, LanravoTerminateService.class));
            }
        }

        private void onFailure(User user, Match match, UserApi.MatchPatch patch, BigDecimal score, ReportScoreListener reportScoreListener, int loadingIndicatorDelay) {
            // A negative delay marks a silent report: the listener is told and the match
            // persisted, but no retry dialog appears, whose dismissal would clear the posting flag.
            if (loadingIndicatorDelay >= 0) {
                showRetryDialog(user, match, patch, score, reportScoreListener, loadingIndicatorDelay);
            } else {
                mIsPostingMatchScore = false;
            }
            if (reportScoreListener != null) {
                reportScoreListener.onReportResult(null);
            }
            // Storing the user and match again lets abortMatchWithState find them later by id.
            LanravoPreferences.instance().setPendingMatch(user, match);
        }

        /**
         * Needs a live HomeActivity; without one, nothing is shown or dismissed.
         */
        private void showHideLoadingIndicator(boolean show) {
            HomeActivity homeActivity = HomeActivity.getHomeActivity();
            if (homeActivity != null) {
                if (show) {
                    ProgressModalDialog.show(homeActivity.getSupportFragmentManager());
                } else {
                    ProgressModalDialog.dismiss(homeActivity.getSupportFragmentManager());
                }
            }
        }

        /**
         * Hiding is immediate, a negative delay never shows the indicator, and otherwise it is
         * shown after the delay unless a response came first: with a 500 ms delay and a reply
         * after 200 ms, nothing appears.
         */
        private void showHideLoadingIndicator(boolean show, int loadingIndicatorDelay) {
            if (!show) {
                showHideLoadingIndicator(false);
                return;
            }
            if (loadingIndicatorDelay < 0) {
                return;
            }
            Handler handler = new Handler(Looper.getMainLooper());
            Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    if (!mHasReported) {
                        showHideLoadingIndicator(true);
                    }
                }
            };
            handler.postDelayed(runnable, loadingIndicatorDelay);
        }

        private String getTimeoutMessage(Match match, Context applicationContext) {
            String uhOhMessage = applicationContext.getString(R.string.skz_uh_oh_general_error_message);
            // Server-synced matches leave out the time-to-submit sentence, so only the general
            // error and retry lines carry text.
            String timeToSubmitScore = match.isLanravoServerSync() ? "" : applicationContext.getString(R.string.skz_time_to_submit_message);
            String retryWhenConnected = applicationContext.getString(R.string.skz_retry_when_connected_message);
            return String.format("%s %s\n\n%s", uhOhMessage, timeToSubmitScore, retryWhenConnected);
        }

        /**
         * Retry sends the same arguments back through MatchManager.submit, which resets
         * mHasReported and sets the posting flag again.
         */
        private void showRetryDialog(
                final User user,
                final Match match,
                final UserApi.MatchPatch patch,
                final BigDecimal score,
                final ReportScoreListener reportScoreListener,
                final int loadingIndicatorDelay) {
            Activity homeActivity = HomeActivity.getHomeActivity();
            if (homeActivity != null) {
                    final AlertDialog scoresFailureDialog = new AlertDialog.Builder(homeActivity)
                            .setMessage(getTimeoutMessage(match, homeActivity))
                            .setPositiveButton(R.string.skz_general_error_retry, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    mMatchManager.submit(user, match, patch, score, reportScoreListener, loadingIndicatorDelay);
                                }
                            })
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    mIsPostingMatchScore = false;
                                }
                            })
                            .create();
                    // Touches outside the dialog do not dismiss it, so the user has to choose a
                    // button.
                    scoresFailureDialog.setCanceledOnTouchOutside(false);

                    homeActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            scoresFailureDialog.show();
                        }
                    });
            } else {
               // App has just entered the background. Keep looping to snag control back when it enters again
                Handler handler = new Handler(Looper.getMainLooper());
                // Rechecks every 200 ms with the same arguments until a HomeActivity exists.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showRetryDialog(user, match, patch, score, reportScoreListener, loadingIndicatorDelay);
                    }
                }, 200);
            }
        }
    }
}
