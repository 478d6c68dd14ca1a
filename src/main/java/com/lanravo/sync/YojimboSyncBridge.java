package com.lanravo.sync;

import android.os.Handler;
import android.os.Looper;

import com.lanravo.activity.home.HomeActivity;
import com.lanravo.context.LanravoContext;
import com.lanravo.model.Match;
import com.lanravo.model.Tournament;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.GameUtils;

import java.util.Objects;

/**
 * Bridge between the SDK and the real-time client of a server-synced match. It holds the match and
 * tournament the client is asked to join and the completion waiting for that match to end; the
 * client answers through onConnected and onMatchCompleted. Joining, waiting for the end and leaving
 * are handed on to the client.
 */
public class YojimboSyncBridge {
    private static final String TAG = "YojimboSyncBridge";

    private static Match sMatch;
    private static Tournament sTournament;
    private static Runnable sCompletion;

    /**
     * A new match clears any completion left from an earlier one, so an old completion never runs
     * when this match ends. The match must not be null, as its id is logged.
     */
    public static synchronized void connectClient(Match match, Tournament tournament) {
        sMatch = match;
        sTournament = tournament;
        sCompletion = null;
        ContraUtils.log(TAG, "d", "Waiting for the sync client to join match " + match.getId());
        YojimboClient.connect(tournament);
    }

    /**
     * Keeps the completion until the client reports the match ended; a later call replaces it.
     */
    public static synchronized void handleMatchCompleted(Runnable completion) {
        sCompletion = completion;
        YojimboClient.awaitMatchEnd();
    }

    public static synchronized void disconnectClient() {
        sMatch = null;
        sTournament = null;
        sCompletion = null;
        YojimboClient.disconnect();
    }

    /**
     * Called by the client once it has joined: sync matches on the SDK's server start the game
     * here rather than in ReactVersusManagerModule's start runnable.
     */
    public static void onConnected() {
        // The check is made under the lock, but the game start is posted outside it, so the lock
        // is never held while the main thread runs.
        synchronized (YojimboSyncBridge.class) {
            if (sMatch == null) return;
        }
        // The game is started on the main thread, whatever thread the client calls back on.
        new Handler(Looper.getMainLooper()).post(() -> {
            LanravoModule.didConnectToMatch();
            GameUtils.startGame(HomeActivity.getHomeActivity());
        });
    }

    /**
     * Called by the client when the server ends the match, with the tournament as it now stands.
     * It becomes the current tournament before the completion runs, because the completion
     * re-reads it to decide whether the score can be reported yet.
     */
    public static void onMatchCompleted(Tournament tournament) {
        Match match;
        Runnable completion;
        synchronized (YojimboSyncBridge.class) {
            // A report that comes after disconnectClient, or that is for another tournament, is
            // ignored.
            if (sMatch == null || !Objects.equals(sTournament.getId(), tournament.getId())) return;
            match = sMatch;
            sTournament = tournament;
            // The completion is taken and cleared under the lock, so it runs at most once even if
            // the client reports the end twice.
            completion = sCompletion;
            sCompletion = null;
        }
        // This runs on the calling thread before the post, so the completion always sees the new
        // tournament.
        LanravoContext.setCurrentMatch(tournament, match);
        if (completion != null) new Handler(Looper.getMainLooper()).post(completion);
    }
}
