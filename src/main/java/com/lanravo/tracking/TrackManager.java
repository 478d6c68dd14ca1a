package com.lanravo.tracking;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanravo.util.ContraUtils;

import java.util.UUID;

/**
 * Static front for install attribution, an outside service that is not called: this class keeps
 * the tracker's local state, an install id, and the counts of events and identity links that the
 * debug menu shows. Nothing is sent off the device.
 */
public class TrackManager {

    private static final String TAG = "TrackManager";
    private static final String PREFS = "lanravo_tracking";
    private static final String KEY_TRACKER_ID = "tracker_id";

    // Key: the name the JS side uses; value: the event name recorded.
    public static final String SKZ_KOCHAVA_EVENT_NAME_DEPOSIT = "DEPOSIT";
    public static final String SKZ_KOCHAVA_EVENT_DEPOSIT = "Deposit";
    public static final String SKZ_KOCHAVA_EVENT_NAME_VIRTUAL_PURCHASE = "VIRTUAL_PURCHASE";
    public static final String SKZ_KOCHAVA_EVENT_VIRTUAL_PURCHASE = "Virtual Purchase";
    public static final String SKZ_KOCHAVA_EVENT_NAME_IDENTITY_USERID = "IDENTITY_USERID";
    public static final String SKZ_KOCHAVA_IDENTITY_USERID = "User ID";
    public static final String SKZ_KOCHAVA_EVENT_NAME_LEVELS_ADD_NEW_GAME = "LEVELS_ADD_NEW_GAME";
    public static final String SKZ_KOCHAVA_EVENT_LEVELS_ADD_NEW_GAME = "Add New Game";

    private static boolean sInitialized;
    private static String sTrackerId;
    private static int sEventsAttempted;
    private static int sSkippedEvents;
    private static int sIdentityLinksMade;
    private static int sSkippedLinks;
    private static String sLastLinkedId;

    public static synchronized void initTracker(Context context) {
        // Only the first call does anything. Later calls keep the id already loaded.
        if (sInitialized) return;
        // The install id stays the same across launches, as an attribution id would.
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        sTrackerId = prefs.getString(KEY_TRACKER_ID, null);
        if (sTrackerId == null) {
            sTrackerId = UUID.randomUUID().toString();
            // apply() writes in the background. The id in memory holds for this process either
            // way.
            prefs.edit().putString(KEY_TRACKER_ID, sTrackerId).apply();
        }
        sInitialized = true;
    }

    /** Links the user to this install; isImpression marks a link made by signing in. */
    public static synchronized void sendIdentityLinkEvent(String userId, boolean isImpression) {
        // A link before initTracker, or without a user id, is only counted as skipped and is not
        // recorded as the last link.
        if (!sInitialized || userId == null || userId.isEmpty()) {
            sSkippedLinks++;
            return;
        }
        sIdentityLinksMade++;
        sLastLinkedId = userId;
        ContraUtils.log(TAG, "d", String.format("Identity link %s=%s (sign-in: %b)", SKZ_KOCHAVA_IDENTITY_USERID, userId, isImpression));
    }

    public static synchronized void sendEvent(String name, String value) {
        // The same rule applies to events. A null value is allowed and is logged as "null".
        if (!sInitialized || name == null || name.isEmpty()) {
            sSkippedEvents++;
            return;
        }
        sEventsAttempted++;
        ContraUtils.log(TAG, "d", String.format("Event %s: %s", name, value));
    }

    /**
     * All the counters and this flag live in memory, so they start over with each process.
     */
    public static synchronized boolean getIsKochavaInitialized() {
        return sInitialized;
    }

    /**
     * Null until initTracker has run.
     */
    public static synchronized String getKochavaID() {
        return sTrackerId;
    }

    public static synchronized int getEventsAttempted() {
        return sEventsAttempted;
    }

    public static synchronized int getSkippedEvents() {
        return sSkippedEvents;
    }

    public static synchronized int getIdentityLinksMade() {
        return sIdentityLinksMade;
    }

    public static synchronized int getSkippedLinks() {
        return sSkippedLinks;
    }

    public static synchronized String getLastLinkedId() {
        return sLastLinkedId;
    }
}
