/*
 * Queues push messages and shows them one at a time as in-app notification dialogs, using static
 * state shared across the package. Messages enter a FIFO queue from stored preferences or from
 * onPushAvailable. handlePushNotifications schedules a show runnable, which dequeues one message,
 * displays it and reschedules itself after DISPLAY_INTERVAL until the queue is empty. A separate
 * runnable clears the reference to the dialog showing. The helper also holds the current chat
 * room, used to suppress banners for it, and a single pending deep link that the controller stores
 * and later takes back.
 */
package com.lanravo.activity.home;

import android.os.Bundle;
import android.os.Handler;

import com.lanravo.fragment.dialog.InAppNotification;
import com.lanravo.push.PushMessage;
import com.lanravo.storage.LanravoPreferences;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Queue;

class PushNotificationHelper {

    private static final String TAG = "PUSH_NOTIFICATION_HELPER";

    private static final String PLAYER_LEVEL = "PLAYER_LEVEL";
    private static final String ROOM_NAME = "roomName";

    static Queue<PushMessage> mPushMessages = new LinkedList<>();
    /**
     * new Handler() binds to the looper of the thread that initializes this class, and both
     * runnables run on that thread.
     */
    static Handler mNotificationsHandler = new Handler();
    static InAppNotification mShowingNotification = null;
    static String mChatRoom = "";
    private static PushMessage mPushPendingDeepLink;

    private PushNotificationHelper() {
    }

    static void handleStoredNotifications() {
        PushMessage[] storedPushes = LanravoPreferences.instance()
                .getPushMessages();

        // Stored messages are appended after any already queued.
        Collections.addAll(mPushMessages, storedPushes);
        handlePushNotifications(0);
    }

    static void handlePushNotifications(int delay) {

        // An empty queue ends the show chain. Each runnable is removed before it is posted, so
        // repeated calls restart the delay instead of stacking copies.
        if (mPushMessages.isEmpty()) {
            return;
        }

        // Show the next notification after the given delay
        mNotificationsHandler.removeCallbacks(mShowNotificationRunnable);
        mNotificationsHandler.postDelayed(mShowNotificationRunnable, delay);

        // Clear the notification after it has been shown for the display length
        mNotificationsHandler.removeCallbacks(mClearNotificationRunnable);
        // The clear is timed from this call, not from when the show runs. With a delay of
        // DISPLAY_INTERVAL, the clear fires DISPLAY_LENGTH after scheduling.
        mNotificationsHandler.postDelayed(mClearNotificationRunnable, InAppNotification.DISPLAY_LENGTH);
    }

    static Runnable mShowNotificationRunnable = new Runnable() {
        @Override
        public void run() {
            // Do nothing if there isn't a pushMessage ready to show
            if (mPushMessages.isEmpty()) {
                return;
            }

            // This also removes it from the queue
            PushMessage pendingPush = mPushMessages.remove();
            // A message that gets skipped has still left the queue, and the next show is still
            // scheduled.
            showPushNotification(pendingPush);

            // Try to show the next push message in DISPLAY_INTERVAL
            handlePushNotifications(InAppNotification.DISPLAY_INTERVAL);
        }
    };

    private static void showPushNotification(PushMessage pushMessage) {

        // PLAYER_LEVEL pushes, and pushes for the chat room currently open, are dropped without a
        // banner.
        if (pushMessage.action.equals(PLAYER_LEVEL) ||
                isDeepLinkForCurrentChatRoom(pushMessage)) {
            return;
        }

        // Dismiss the notification currently showing, if any
        if (mShowingNotification != null) {
            mShowingNotification.dismissEarly();
        }

        InAppNotification inAppNotification = new InAppNotification();
        inAppNotification.setArguments(new Bundle());
        inAppNotification.getArguments().putParcelable("push_message", pushMessage);

        mShowingNotification = inAppNotification;
        HomeActivityControllerImpl.showInAppNotification(inAppNotification);
    }

    static boolean isDeepLinkForCurrentChatRoom(PushMessage pushMessage) {
        // A null or empty room never matches.
        return null != mChatRoom && !mChatRoom.equals("") && mChatRoom.equals(getChatRoom(pushMessage));
    }

    static String getChatRoom(PushMessage pushMessage) {

        if (pushMessage == null || pushMessage.deepLinkUrl == null) {
            return null;
        }

        final String[] urlSections = pushMessage.deepLinkUrl.split("\\?");
        final String parameters = urlSections[urlSections.length - 1];
        for (String parameter : parameters.split("&")) {

            if (!parameter.startsWith(ROOM_NAME)) {
                continue;
            }

            String[] keyValuePair = parameter.split("=");
            if (keyValuePair.length < 2) {
                // A roomName parameter with no value stops the search and returns null, even if a
                // later parameter would match.
                break;
            }
            return keyValuePair[1];
        }
        return null;
    }

    static void setChatRoom(String roomName) {
        mChatRoom = roomName;
    }

    static Runnable mClearNotificationRunnable = new Runnable() {
        @Override
        public void run() {
            mShowingNotification = null;
        }
    };

    static void setPushPendingDeepLink(PushMessage pushMessage) {
        mPushPendingDeepLink = pushMessage;
    }

    static PushMessage retrievePushPendingDeepLink() {

        PushMessage pushPendingDeepLink = mPushPendingDeepLink;
        // Reading clears the link, so a pending link is replayed at most once.
        mPushPendingDeepLink = null;
        return pushPendingDeepLink;
    }

    static boolean isChatNotification(PushMessage pushMessage) {
        // Calling equalsIgnoreCase on the literal means a null navigation counts as not chat
        // rather than throwing.
        return "chat".equalsIgnoreCase(pushMessage.navigation);
    }

    static void onPushAvailable(PushMessage pushMessage) {
        // Queue the notification to be shown
        mPushMessages.add(pushMessage);

        // Only the message that makes the queue non-empty starts the show chain. When more are
        // queued, the chain already scheduled picks them up in order.
        if (mPushMessages.size() == 1) {
            // Show the notification after DISPLAY_INTERVAL if there is already one displaying
            int delay = mShowingNotification == null ? 0 : InAppNotification.DISPLAY_INTERVAL;
            handlePushNotifications(delay);
        }
    }

    static void clearPushNotifications() {
        mPushMessages.clear();
    }
}
