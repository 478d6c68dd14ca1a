/*
 * Acts as the home screen's singleton controller, routing system UI visibility setup, push
 * notification handling and React Native integration calls. The activity is not held here: every
 * method reads it from HomeActivityHelper on each call, and most return quietly when none is set.
 * Push queueing and display live in PushNotificationHelper's static state. The chat client
 * connection flag is the only state held here, and it decides whether chat deep links must wait.
 * React-related calls are passed straight to the injected LanravoReactNativeController.
 */
package com.lanravo.activity.home;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;

import com.facebook.react.ReactInstanceManager;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.fragment.dialog.InAppNotification;
import com.lanravo.push.PushMessage;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.util.LanravoConstants;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Injected as a singleton, so the chat connection flag below is shared by every caller of this
 * controller for the app's lifetime.
 */
@Singleton
class HomeActivityControllerImpl implements HomeActivity.Controller
{
    @Inject
    LanravoReactNativeController mReactController;

    /*
     * Flag used to track if the in-app chat client is connected.
     */
    boolean mIsChatClientConnected = false;

    @Inject HomeActivityControllerImpl() {
    }


    /* Setup UI Visibility Methods
     **************************************************************************************/

    @Override
    public void setActivity(HomeActivity activity) {
        // The activity is kept in HomeActivityHelper, not in this class. Each method below fetches
        // it from there on every call, so visibility and deep-link calls do nothing until it has
        // been set.
        HomeActivityHelper.setActivity(activity);
    }

    @Override
    public void setupSystemUiVisibility(String device) {
        HomeActivity activity = HomeActivityHelper.getActivity();

        // Only a device whose name contains LanravoConstants.SMSG_S8_DEVICE_NAME, in portrait,
        // gets the listener. Otherwise nothing is installed and no initial state is emitted.
        if (!isEnabled(device) || activity == null) {
            return;
        }

        SystemUiVisibilityHelper.setupSystemUiVisibilityListener(activity, mReactController);
        // The listener is installed first and the initial state applied second, so the React side
        // hears changes that follow the initial false event.
        setInitialUiVisibility(device);
    }

    @Override
    public void setInitialUiVisibility(String device) {
        HomeActivity activity = HomeActivityHelper.getActivity();

        if (!isEnabled(device) || activity == null) {
            return;
        }

        SystemUiVisibilityHelper.setInitialUiVisibility(activity, mReactController);
    }

    /*package*/ boolean isEnabled(String device) {
        // This is a substring match, so any device string that contains the constant qualifies,
        // for example a longer model name with a suffix. Landscape always disables the feature.
        return device.contains(LanravoConstants.SMSG_S8_DEVICE_NAME) && !isLandscape();
    }

    /*package*/ boolean isLandscape() {
        HomeActivity activity = HomeActivityHelper.getActivity();

        // With no activity, the orientation counts as portrait.
        if (activity == null) {
            return false;
        }

        // Landscape is reported if either the resource configuration or the device utilities say
        // so.
        return (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ||
                 LanravoApplicationDelegate.getDeviceUtils()
                                            .isLandscapeOrientation());
    }


    /* Push Notifications Methods
     **************************************************************************************/

    @Override
    public void handleStoredNotifications() {
        PushNotificationHelper.handleStoredNotifications();
    }

    @Override
    public void handlePushNotifications() {
        PushNotificationHelper.handlePushNotifications(0);
    }

    @Override
    public void handlePushMessageDeepLink(PushMessage next) {

        HomeActivity activity = HomeActivityHelper.getActivity();

        if (activity == null) {
            return;
        }

        // The indicator is turned on before deciding, so it stays visible while a deferred link
        // waits to be replayed.
        activity.toggleLoadingIndicator(true);

        // && binds tighter than ||. The link is deferred when the home screen isn't mounted, or
        // when it is a chat push and the chat client is disconnected. Only one pending link is
        // held, so a newer deferral replaces an older one.
        if (!activity.isHomeScreenMounted() || !mIsChatClientConnected && PushNotificationHelper.isChatNotification(next)) {
            PushNotificationHelper.setPushPendingDeepLink(next);
        } else {
            activity.navigatePushMessage(next);
            // For chat pushes the indicator is not turned off here. For other pushes it is hidden
            // 100 ms after navigating, on a Handler bound to the calling thread's looper.
            if (!PushNotificationHelper.isChatNotification(next)) {
                new Handler().postDelayed(() -> activity.toggleLoadingIndicator(false),
                        100);
            }
        }
    }

    @Override
    public void handlePendingPushMessageDeepLink() {

        PushMessage pushMessage = PushNotificationHelper.retrievePushPendingDeepLink();

        if (pushMessage == null) {
            return;
        }

        // This runs through the same checks again, so a link that still can't be handled is stored
        // as pending once more.
        handlePushMessageDeepLink(pushMessage);
    }

    @Override
    public void onPushAvailable(PushMessage pushMessage) {
        PushNotificationHelper.onPushAvailable(pushMessage);
    }

    @Override
    public void onChatClientConnectionChanged(boolean isConnected) {
        // Only written here; handlePushMessageDeepLink reads it to decide whether chat deep links
        // must wait.
        mIsChatClientConnected = isConnected;
    }

    @Override
    public void clearPushNotifications() {
        PushNotificationHelper.clearPushNotifications();
    }

    /*package*/ static void showInAppNotification(InAppNotification dialog) {
        // Called from PushNotificationHelper's show runnable. With no activity the dialog is
        // dropped, though the helper has already recorded it as the one showing.
        if (HomeActivityHelper.getActivity() == null) {
            return;
        }

        HomeActivityHelper.getActivity().showInAppNotification(dialog);
    }

    @Override
    public String getChatRoom(PushMessage pushMessage) {
        return PushNotificationHelper.getChatRoom(pushMessage);
    }

    /*package*/ static void setChatRoom(String roomName) {
        // Pushes whose deep link names this stored room get no banner. An empty string turns the
        // check off.
        PushNotificationHelper.setChatRoom(roomName);
    }


    /* Integration
     **************************************************************************************/

    @Override
    public ReactInstanceManager getReactInstanceManager() {
        // The integration methods below pass their arguments and results through the injected
        // React controller unchanged.
        return mReactController.getReactInstanceManager();
    }

    @Override
    public void setupReactRootView(@Nullable Bundle initProps) {
        mReactController.setupReactRootView(initProps);
    }

    @Override
    public boolean useDeveloperSupport() {
        return mReactController.useDeveloperSupport();
    }

    @Override
    public void updateOtaAndThemeOnBackground() {
        if (HomeActivityHelper.getActivity().isFinishing()) {
            return;
        }
        mReactController.updateOtaAndThemeOnBackground();
    }

    @Override
    public void updatePayPalContext() {
        mReactController.updatePayPalContext();
    }

    @Override
    public void handlePayPalActivityResult(int requestCode, int resultCode, Intent data) {
        mReactController.handlePayPalActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBillingPackageActivityResult(int requestCode, int resultCode, Intent data) {
        mReactController.onBillingPackageActivityResult(requestCode, resultCode, data);
    }

}
