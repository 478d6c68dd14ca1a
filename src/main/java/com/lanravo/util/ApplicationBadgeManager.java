package com.lanravo.util;

import android.content.Context;
import android.content.Intent;

/**
 * Sets the count on the app's launcher icon through the badge broadcast that launchers with count
 * badges listen to; other launchers ignore it.
 */
public class ApplicationBadgeManager {
    /**
     * Launchers that use this broadcast find the icon by package name and launch activity class.
     */
    private static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    public static void setAppBadgeCount(Context context, int count) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // With no launch activity there is no class to name in the broadcast, so the badge is left
        // unchanged.
        if (launchIntent == null || launchIntent.getComponent() == null) {
            return;
        }
        Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
        // Negative counts go out as 0.
        intent.putExtra("badge_count", Math.max(0, count));
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launchIntent.getComponent().getClassName());
        context.sendBroadcast(intent);
    }
}
