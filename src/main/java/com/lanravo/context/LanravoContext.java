/*
 * Keeps the state of the match being played in static fields that all callers share: the
 * tournament and match, a replay result code and intent, and whether the score has been reported.
 * setCurrentMatch replaces the tournament and match together and clears the reported flag, and
 * setScoreReported sets it, so the flag only ever covers the current match.
 */
package com.lanravo.context;

import android.content.Intent;

import com.lanravo.model.Match;
import com.lanravo.model.Tournament;
import com.lanravo.util.ContraUtils;

import java.util.Locale;

public class LanravoContext {
    private static String TAG = "LanravoContext";
    private static Match currentMatch;

    private static Tournament currentTournament;

    private static int replayResultCode;
    private static Intent replayResultData;

    private static boolean isScoreReported = false;

    /**
     * Sets the current match being played with corresponding tournament.
     * @param t The prize pool tournament being played for this match.
     * @param m The match to be played in game.
     */
    public static void setCurrentMatch(Tournament t, Match m) {
        // A null tournament or null match is logged and ignored, which leaves the previous pair
        // and the reported flag unchanged.
        if (t == null) {
            ContraUtils.log(TAG, "e", "setCurrentMatch failed: passed null tournament");
            return;
        }

        if (m == null) {
            ContraUtils.log(TAG, "e", "setCurrentMatch failed: passed null match");
            return;
        }

        ContraUtils.log(TAG, "i", String.format(Locale.getDefault(), "setCurrentMatch: Tournament: %s, Match: %s", t.toString(), m.toString()));
        currentTournament = t;
        currentMatch = m;

        isScoreReported = false;
    }

    /**
     * Leaves the reported flag and the replay values as they are.
     */
    public static void clearCurrentMatch() {
        currentTournament = null;
        currentMatch = null;
    }

    public static Match getCurrentMatch() {
        return currentMatch;
    }

    public static Tournament getCurrentTournament() {
        return currentTournament;
    }

    /**
     * Both values are stored as passed, with no checks, until the next call replaces them.
     */
    public static void setReplayPermissions(int resultCode, Intent data) {
        replayResultCode = resultCode;
        replayResultData = data;
    }

    public static int getReplayResultCode() {
        return replayResultCode;
    }

    public static Intent getReplayResultData() {
        return replayResultData;
    }

    public static boolean isScoreReported() {
        return isScoreReported;
    }

    public static void setScoreReported() {
        isScoreReported = true;
    }
}
