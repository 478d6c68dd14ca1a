package com.lanravo.model;

import com.facebook.react.bridge.ReadableMap;

/**
 * The tournament a match belongs to, as the JS side hands it over when a match starts.
 */
public class Tournament {

    private String id;
    private boolean synchronous;
    private boolean syncCompleted;
    private boolean cash;
    private String tutorialImageUrl;

    /**
     * Null when the map is null. A key missing from the map leaves its flag false.
     */
    public static Tournament createFromReadableMap(ReadableMap map) {
        return ReadableMapJson.fromReadableMap(map, Tournament.class);
    }

    public String getId() {
        return id;
    }

    /**
     * For example, syncCompleted tells whether that synchronous play has finished.
     */
    public boolean isSynchronous() {
        return synchronous;
    }

    public boolean isSyncCompleted() {
        return syncCompleted;
    }

    public boolean isCash() {
        return cash;
    }

    public String getTutorialImageUrl() {
        return tutorialImageUrl;
    }
}
