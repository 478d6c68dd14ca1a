/*
 * Stand-in for the real-time client of server-synced matches (native code) and for the match
 * server it talks to, a game's server that is not rebuilt. It joins the match it is asked to and
 * reports the client connected; once the SDK waits for the match's end, it ends the match with the
 * tournament as the match server sends it then: sync completed. Its answers come on a thread of
 * its own, as a network client's do.
 */
package com.lanravo.sync;

import com.google.gson.JsonObject;
import com.lanravo.Lanravo;
import com.lanravo.model.Tournament;

public class YojimboClient {

    private static Tournament sTournament;

    /** Joins the match of the given tournament. */
    public static synchronized void connect(Tournament tournament) {
        sTournament = tournament;
        answer(YojimboSyncBridge::onConnected);
    }

    /** The SDK waits for the match's end: the match server ends it. */
    public static synchronized void awaitMatchEnd() {
        if (sTournament == null) {
            return;
        }
        JsonObject ended = Lanravo.GSON.toJsonTree(sTournament).getAsJsonObject();
        ended.addProperty("sync_completed", true);
        Tournament tournament = Lanravo.GSON.fromJson(ended, Tournament.class);
        answer(() -> YojimboSyncBridge.onMatchCompleted(tournament));
    }

    public static synchronized void disconnect() {
        sTournament = null;
    }

    public static synchronized boolean isConnected() {
        return sTournament != null;
    }

    private static void answer(Runnable callback) {
        new Thread(callback, "real-time-client").start();
    }
}
