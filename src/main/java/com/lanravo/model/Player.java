/*
 * Holds a match participant's id and user id, filled from a JS bridge map by ReadableMapJson; a
 * null map gives null.
 */
package com.lanravo.model;

import com.facebook.react.bridge.ReadableMap;

/**
 * One participant of a match and the user behind it.
 */
public class Player extends JsonParcelable {

    private String id;
    private String userId;

    public static Player createFromReadableMap(ReadableMap map) {
        return ReadableMapJson.fromReadableMap(map, Player.class);
    }

    public String getId() {
        return id;
    }

    /**
     * Package-private, so only model-package code reads the user id.
     */
    String getUserId() {
        return userId;
    }

    public static final Creator<Player> CREATOR = creator(Player.class);
}
