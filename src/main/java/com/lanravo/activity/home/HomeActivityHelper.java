package com.lanravo.activity.home;

import java.lang.ref.WeakReference;

/**
 * Holds the HomeActivity the controller works for; weakly, so a finished activity can be collected.
 */
class HomeActivityHelper {

    /**
     * Starts empty, so getActivity returns null before setActivity.
     */
    private static WeakReference<HomeActivity> sActivity = new WeakReference<>(null);

    static void setActivity(HomeActivity activity) {
        sActivity = new WeakReference<>(activity);
    }

    static HomeActivity getActivity() {
        // Null if never set or already collected; callers must check.
        return sActivity.get();
    }
}
