package com.lanravo.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.util.AbortSentinelFile.MatchAbortType;

/**
 * Watches the process lifecycle while a match is in play (ReactVersusManagerModule adds it to
 * ProcessLifecycleOwner) and keeps an {@link AbortSentinelFile} naming the match and whether the app
 * was backgrounded or terminated mid-match. The next launch aborts such a match on the server.
 */
public class AbortObserver implements LifecycleObserver {
    private static final String TAG = "AbortObserver";

    /**
     * Created lazily, on first use.
     */
    private static AbortObserver sInstance;

    /** Null for the singleton, which takes the application context when it first needs one. */
    private final Context mContext;

    private String mUserId;
    private String mMatchId;
    private MatchAbortType mAbortType;

    private AbortObserver(Context context) {
        mContext = context;
    }

    public static synchronized AbortObserver getInstance() {
        if (sInstance == null) {
            // With no context, context() asks the application delegate on each use, so the
            // singleton can exist before that context is set.
            sInstance = new AbortObserver(null);
        }
        return sInstance;
    }

    /**
     * A throwaway observer working only on the sentinel file, for code that may run without the
     * SDK's graph, such as the terminate service.
     */
    public static AbortObserver getEphemeralInstance(Context context) {
        // Each ephemeral observer has its own in-memory match state. Only the sentinel file is
        // shared.
        return new AbortObserver(context.getApplicationContext());
    }

    /**
     * Records the match as in play (aborting it needs no tournament) and starts the terminate
     * service, whose onTaskRemoved reports a swiped-away task. A repeated call replaces the match.
     */
    public synchronized void startObservingMatch(String userId, String matchId, String tournamentId) {
        mUserId = userId;
        mMatchId = matchId;
        // Any abnormal event from the previous match is cleared. The file is saved before the
        // service starts, so a task removed right away still finds the match.
        mAbortType = null;
        save();

        Context context = context();
        try {
            ContextCompat.startForegroundService(context, new Intent(context, LanravoTerminateService.class));
        } catch (RuntimeException e) {
            // The sentinel file still records the match; only the swipe-away notice is lost.
            ContraUtils.log(TAG, "e", e, "Could not start the terminate service");
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public synchronized void onAppBackgrounded() {
        // The first abnormal event is kept: coming back to the foreground does not undo it.
        if (mMatchId != null && mAbortType == null) {
            mAbortType = MatchAbortType.BACKGROUNDED;
            save();
        }
    }

    /**
     * Called when the user removes the task mid-match; it marks the recorded match as terminated.
     */
    public synchronized void onTerminate() {
        AbortSentinelFile file = new AbortSentinelFile(context());
        // Only a file that names a match is rewritten, keeping its user and match ids. The
        // in-memory type becomes TERMINATED either way, replacing BACKGROUNDED.
        if (file.read()) {
            file.abortType = MatchAbortType.TERMINATED;
            file.write();
        }
        mAbortType = MatchAbortType.TERMINATED;
    }

    /**
     * At launch: a match still named in the sentinel file was left by an earlier process (or by a
     * removed task) without a report, so it is aborted on the server with the recorded reason. A
     * process that died with the app in the foreground left no reason: that counts as terminated.
     */
    public synchronized void checkForAbortedStates(Activity activity) {
        AbortSentinelFile file = new AbortSentinelFile(activity);
        if (!file.read()) {
            return;
        }
        // A match this process still observes is live, and its own report is still to come.
        if (mMatchId != null && file.abortType != MatchAbortType.TERMINATED) {
            return;
        }
        // A null reason means the process died in the foreground, and that is reported as
        // TERMINATED.
        MatchAbortType reason = file.abortType != null ? file.abortType : MatchAbortType.TERMINATED;
        ContraUtils.log(TAG, "d", "checkForAbortedStates: aborting match " + file.matchId + " as " + reason);
        LanravoApplicationDelegate.getReportScoreManager().abortMatchWithState(activity, file.userId, file.matchId, reason);
        // The file is deleted only after the abort is handed on, so each left match is aborted
        // once.
        file.delete();
    }

    /**
     * @return how the app was left during the current match, or null when nothing abnormal happened
     */
    public synchronized MatchAbortType getAbnormalAbortType() {
        return mAbortType;
    }

    /**
     * The server accepted a report for the match, so nothing about it is left to record.
     */
    public void matchDidComplete() {
        // Not synchronized itself; hardResetObserver takes the lock.
        hardResetObserver();
    }

    /**
     * Forgets the match and deletes the sentinel file, whatever state they are in.
     */
    public synchronized void hardResetObserver() {
        mUserId = null;
        mMatchId = null;
        mAbortType = null;
        // Deletes the file whichever match it names.
        new AbortSentinelFile(context()).delete();
    }

    private void save() {
        // Writes the whole state each time, replacing the file's earlier contents.
        AbortSentinelFile file = new AbortSentinelFile(context());
        file.userId = mUserId;
        file.matchId = mMatchId;
        file.abortType = mAbortType;
        file.write();
    }

    private Context context() {
        return mContext != null ? mContext : LanravoApplicationDelegate.getContext();
    }
}
