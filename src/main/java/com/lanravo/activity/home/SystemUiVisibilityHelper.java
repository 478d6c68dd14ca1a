/*
 * Bridges the window's system UI visibility to the React side through the given controller. A
 * decor-view listener emits onSystemUiVisibilityChange with whether the navigation bar is shown.
 * An initial call emits false and switches the system bars to low-profile.
 */
package com.lanravo.activity.home;

import android.app.Activity;
import android.view.View;

import com.lanravo.react.LanravoReactNativeController;

class SystemUiVisibilityHelper {

    static final String SYS_UI_VISIBILITY_CHANGE = "onSystemUiVisibilityChange";

    private SystemUiVisibilityHelper() {
    }

    static void setupSystemUiVisibilityListener(final Activity activity,
                                                final LanravoReactNativeController emitter) {
        activity.getWindow()
                .getDecorView()
                .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // Changes that arrive while the home activity is missing or lacks window
                        // focus are not emitted.
                        if (HomeActivity.getHomeActivity() == null
                                || HomeActivity.getHomeActivity().hasWindowFocus() == false) {
                            return;
                        }
                        // Visibility 0 means no system UI flags are set, i.e. the nav bar is shown
                        boolean navShown = visibility == View.SYSTEM_UI_FLAG_VISIBLE;
                        emitter.emit(SYS_UI_VISIBILITY_CHANGE, navShown);
                    }
                });
    }

    static void setInitialUiVisibility(Activity activity,
                                       LanravoReactNativeController emitter) {
        // LOW_PROFILE is a nonzero flag, so any listener callback it triggers also reports false.
        // The direct emit covers the case where the listener skips that callback.
        emitter.emit(SYS_UI_VISIBILITY_CHANGE, false);
        activity.getWindow()
                .getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }
}
