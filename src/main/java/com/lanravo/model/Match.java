package com.lanravo.model;

import com.facebook.react.bridge.ReadableMap;

import java.util.List;

/**
 * The match in play: its players, how it is synchronised, and whether it is over. Read from the
 * server's JSON or from the JS side's map, and handed to the game's activity and back as a Parcelable.
 */
public class Match extends JsonParcelable {

    private static final String LANRAVO_SERVER_SYNC = "LANRAVO_SERVER";
    private static final String CUSTOM_SERVER_SYNC = "CUSTOM_SERVER";
    private static final String COMPLETED = "COMPLETED";

    private String id;
    private String matchmakerMatchId;
    private String state;
    // LANRAVO_SERVER, CUSTOM_SERVER, or absent for an asynchronous match.
    private String syncType;
    private int numPlayers;
    private boolean recordReplay;
    private List<Player> players;

    /**
     * Goes through the same JSON fields as the server's form.
     */
    public static Match createFromReadableMap(ReadableMap map) {
        return ReadableMapJson.fromReadableMap(map, Match.class);
    }

    public String getId() {
        return id;
    }

    public String getMatchmakerMatchId() {
        return matchmakerMatchId;
    }

    /**
     * False when syncType is absent, as for an asynchronous match.
     */
    public boolean isLanravoServerSync() {
        return LANRAVO_SERVER_SYNC.equals(syncType);
    }

    public boolean isCustomServerSync() {
        return CUSTOM_SERVER_SYNC.equals(syncType);
    }

    /**
     * Any state other than COMPLETED, absent included, counts as not over.
     */
    public boolean isCompleted() {
        return COMPLETED.equals(state);
    }

    public int getNumPlayers() {
        return numPlayers;
    }

    public boolean getRecordReplay() {
        return recordReplay;
    }

    public List<Player> getPlayers() {
        return players;
    }

    /**
     * Null when the user is null or not among the players.
     */
    public Player getPlayerByUser(User user) {
        // A user with no id, or a match with no players, finds no player.
        if (user == null || user.getId() == null || players == null) {
            return null;
        }
        for (Player player : players) {
            // Matched by user id; the first matching player wins.
            if (user.getId().equals(player.getUserId())) {
                return player;
            }
        }
        return null;
    }

    /**
     * Parcelable finds this field by the name CREATOR, so the name must stay.
     */
    public static final Creator<Match> CREATOR = creator(Match.class);
}
