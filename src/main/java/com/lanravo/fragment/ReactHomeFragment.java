package com.lanravo.fragment;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.util.LanravoConstants;

/**
 * Tab navigation of the React home screen. The React root view itself lives in HomeActivity's
 * {@code react_container}; the tabs belong to the JS side, so every call here is an event sent
 * to it through the React controller (dropped while React has not started).
 */
public final class ReactHomeFragment {

    /**
     * Tabs are sent by name(), so renaming a constant changes the event the JS side receives.
     */
    public enum Tab { HOME, LEAGUES, STORE, PLAY }

    private ReactHomeFragment() {
    }

    public static void switchToTab(Tab tab) {
        switchToTab(tab, false);
    }

    /**
     * @param popToRoot first returns the JS main navigator to its root; callers that have just
     *                  done so themselves (HomeActivity.navigateHomeToTab) pass false
     */
    public static void switchToTab(Tab tab, boolean popToRoot) {
        LanravoReactNativeController controller = LanravoApplicationDelegate.getReactController();
        if (controller == null) {
            // With no controller the request is dropped silently, with no retry once React starts.
            return;
        }
        if (popToRoot) {
            // The pop is emitted before the tab switch, so the switch arrives after the navigator
            // has been reset.
            controller.emit(LanravoConstants.POP_OTA_TO_ROOT);
        }
        controller.emit(LanravoConstants.SWITCH_TO_TAB, tab.name());
    }

    /**
     * Opens the store tab, which shows its home page (LanravoConstants.STORE_HOME_PAGE, the only
     * page the code names).
     */
    public static void gotoStore(int page) {
        switchToTab(Tab.STORE);
    }

    // Match selection is the Play tab (the "matchSelect" deep link also lands there).
    public static void goToMatchSelect() {
        switchToTab(Tab.PLAY);
    }
}
