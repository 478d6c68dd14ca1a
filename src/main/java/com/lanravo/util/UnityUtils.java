package com.lanravo.util;

import android.app.Activity;

/**
 * Reaches a Unity host's player activity by reflection, so the SDK builds without Unity; for any
 * other host there is none.
 */
public class UnityUtils {
    private static final String UNITY_PLAYER = "com.unity3d.player.UnityPlayer";

    /**
     * @return Unity's current activity (the player's static {@code currentActivity}), or null
     */
    public static Activity getUnityActivity() {
        try {
            // get(null) because currentActivity is a static field. A missing class or field gives
            // null instead of an error.
            Object activity = Class.forName(UNITY_PLAYER).getField("currentActivity").get(null);
            return activity instanceof Activity ? (Activity) activity : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
