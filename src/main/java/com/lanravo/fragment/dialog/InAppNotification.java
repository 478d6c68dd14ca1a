/*
 * Shows a push message as an overlay fragment placed inside a container view, closing it after a
 * timeout, a tap or an upward fling. A class-load block reads the display length and interval from
 * client properties, falling back to 5000 ms and 2000 ms when a property is -1. onCreate takes the
 * PushMessage from the arguments and prepares a Handler with a dismiss Runnable. onCreateView
 * picks a chat or a plain layout by the message action, themes and fills it, installs the gesture
 * handling and posts the timed dismiss. Removal always goes through HomeActivity's fragment
 * manager, and the host activity, when it implements NotificationCallback, receives the tap and
 * early-dismiss events.
 */
package com.lanravo.fragment.dialog;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.lanravo.R;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.push.PushMessage;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoConstants;
import com.lanravo.util.LanravoStyleManager;
import com.lanravo.util.themeStyleManager.ThemeStyleManager;

import java.util.Locale;

/**
 * A notification overlay shown for a push message, dismissed automatically after DISPLAY_LENGTH.
 *
 */
public class InAppNotification extends OverlayDialogFragment {
    /**
     * Log tag for the tap event.
     */
    public static final String IN_APP_NOTIFICATION = "InAppNotification";

    public static final String DISPLAY_LENGTH_CLIENT_KEY = "inAppNotifications.displayLength";
    public static final String DISPLAY_INTERVAL_CLIENT_KEY = "inAppNotifications.displayInterval";
    public static final String ARG_PUSH_MSG = "push_message";
    /**
     * Derived once in the static block, so a property change after class load has no effect.
     */
    public static final int DISPLAY_LENGTH;
    public static final int DISPLAY_INTERVAL;

    /**
     * Set in onCreate from ARG_PUSH_MSG. The arguments must contain it, because onCreateView reads
     * its action without a null check.
     */
    private PushMessage mMessage;
    /**
     * Comes from onAttach only when the host context implements the interface. After a navigating
     * tap it is cleared so the callback fires once.
     */
    private NotificationCallback mCallback;
    private Handler mHandler;
    private Runnable mDismissRunnable;

    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.i(IN_APP_NOTIFICATION, "onSingleTapUp: Initiate Deep Linking");
            // The tap acts only when there is both a callback and a navigation target. Otherwise
            // it is consumed and the overlay stays.
            if (mCallback != null && mMessage.navigation != null) {
                mCallback.navigatePushMessage(mMessage);
                mCallback.notificationDismissedEarly();
                mCallback = null;

                dismissToastView();
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // An upward swipe makes the start Y larger than the end Y. For example, going from 300
            // to 100 gives 200, which must exceed the minimum distance, and the vertical speed
            // must also pass the threshold. Returning false does not affect the dismiss, which has
            // already been issued.
            if (e1.getY() - e2.getY() > LanravoConstants.SWIPE_MIN_DISTANCE && Math.abs(velocityY) > LanravoConstants.SWIPE_THRESHOLD_VELOCITY) {
                if(mCallback != null) {
                    mCallback.notificationDismissedEarly();
                }
                dismissToastView();
            }
            return false;
        }
    };

    static {
        int displayLength = LanravoPreferences.getIntClientProperty(DISPLAY_LENGTH_CLIENT_KEY);
        int displayInterval = LanravoPreferences.getIntClientProperty(DISPLAY_INTERVAL_CLIENT_KEY);

        // -1 is the "not set" value from the property read, and any other value is used as given,
        // including 0.
        DISPLAY_LENGTH = displayLength == -1 ? 5000 : displayLength; // in milliseconds
        DISPLAY_INTERVAL = displayInterval == -1 ? 2000 : displayInterval; // in milliseconds
    }

    public interface NotificationCallback {
        void navigatePushMessage(PushMessage message);
        void notificationDismissedEarly();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMessage = getArguments().getParcelable(ARG_PUSH_MSG);
        // The no-argument Handler binds to the looper of the thread running onCreate, so the
        // dismiss runs there.
        mHandler = new Handler();
        mDismissRunnable = new Runnable() {
            @Override
            public void run() {
                dismissToastView();
            }
        };
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement the interface leaves mCallback null, so taps never
        // navigate.
        if (context instanceof NotificationCallback) {
            mCallback = (NotificationCallback) context;
        }
    }

    /**
     * Adds the fragment into the container with id root using slide animations, with no tag. A
     * null manager or dialog means nothing happens.
     */
    public static void show(InAppNotification dialog, FragmentManager fragmentManager, int root) {
        if (fragmentManager != null && dialog != null) {
            fragmentManager.beginTransaction().setCustomAnimations(R.anim.abc_slide_in_top,
                    R.anim.abc_slide_out_top).add(root, dialog).commitAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Compares the action case-insensitively. It throws if action is null.
        boolean isChatNotification = mMessage.action.equalsIgnoreCase("showChat");
        View root;

        if (isChatNotification) {
            root = inflater.inflate(R.layout.fragment_chat_in_app_notification, container, false);
        } else {
            root = inflater.inflate(R.layout.fragment_in_app_notification, container, false);
        }

        themeViews(root, isChatNotification);
        setTextContent(root, isChatNotification);
        addTouchListener(root);

        // Posted on every view creation; dismissEarly or the view's end (onDestroyView) removes it.
        mHandler.postDelayed(mDismissRunnable, DISPLAY_LENGTH);

        return root;
    }

    @Override
    public void onDestroyView() {
        // Removing the pending dismiss here stops the runnable from removing a fragment whose view
        // is already gone.
        mHandler.removeCallbacks(mDismissRunnable);
        super.onDestroyView();
    }

    /**
     * Only the chat layout is themed in code. The plain layout keeps the colors from its XML.
     */
    private void themeViews(View root, boolean isChatNotification) {
        if (isChatNotification) {
            LinearLayout headerContainer = byId(root, R.id.skz_chat_notification_header);
            ImageView headerIcon = byId(root, R.id.skz_notification_icon);
            TextView headerText = byId(root, R.id.skz_chat_notification_header_text);
            LinearLayout messageContainer = byId(root, R.id.skz_chat_notification_message_container);
            TextView messageTitle = byId(root, R.id.skz_notification_title);
            TextView messageContent = byId(root, R.id.skz_notification_message);

            headerContainer.setBackgroundColor(ThemeStyleManager.getViewPrimaryColor());

            Drawable headerIconBackground = headerIcon.getBackground();
            int chatBubbleBGColor = LanravoStyleManager.lightenColor(ThemeStyleManager.getViewPrimaryColor());
            // LIGHTEN keeps, for each channel, the lighter of the filter color and the drawable,
            // so the bubble is never darker than the lightened primary color.
            headerIconBackground.setColorFilter(chatBubbleBGColor, PorterDuff.Mode.LIGHTEN);
            headerIcon.setBackground(headerIconBackground);

            headerIcon.setColorFilter(ThemeStyleManager.getTabHighlightColor());

            headerText.setTextColor(ThemeStyleManager.getTextColorPrimary());

            messageContainer.setBackgroundColor(ThemeStyleManager.getViewSecondaryColor());
            messageTitle.setTextColor(ThemeStyleManager.getTextColorSecondary());
            messageContent.setTextColor(ThemeStyleManager.getTextColorSecondary());


        }
    }

    /**
     * The icon field is a drawable resource id when positive. It is set only on the plain layout,
     * and a value of 0 or less hides the icon there. In the chat layout the icon keeps the themed
     * look from themeViews.
     */
    private void setTextContent(View root, boolean isChatNotification) {
        TextView title = byId(root, R.id.skz_notification_title);
        ImageView icon = byId(root, R.id.skz_notification_icon);

        title.setText(mMessage.title);

        TextView message = byId(root, R.id.skz_notification_message);
        if (mMessage.message != null) {
            message.setText(mMessage.message);
        } else {
            message.setVisibility(View.GONE);
        }

        if (mMessage.icon > 0) {
            if (!isChatNotification) {
                ContraUtils.log(getClass().getSimpleName(), "d", String.format("Icon: %s", getResources().getResourceEntryName(mMessage.icon)));
                icon.setImageDrawable(getResources().getDrawable(mMessage.icon));
            }
        } else {
            if (!isChatNotification) {
                icon.setVisibility(View.GONE);
            }
        }
    }

    private void addTouchListener(View root) {
        LinearLayout layout = byId(root, R.id.skz_notification_root);

        // The detector feeds every touch to the gestureListener, which handles single taps and
        // flings.
        final GestureDetector gestureDetector = new GestureDetector(getContext(), gestureListener);
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                // Returning true claims every touch on the root layout, including the down event
                // that the detector needs to recognise a tap or fling.
                return true;
            }
        });
    }

    /**
     * Removes the fragment with slide animations through HomeActivity's fragment manager,
     * whichever manager added it. Nothing happens when there is no HomeActivity.
     */
    public void dismissToastView() {
        if (HomeActivity.getHomeActivity() != null && HomeActivity.getHomeActivity().getSupportFragmentManager() != null) {
            HomeActivity.getHomeActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.abc_slide_in_top, R.anim.abc_slide_out_top).remove(this)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Cancels the timed dismiss first and then removes the fragment. Unlike the gestures, it does
     * not call notificationDismissedEarly.
     */
    public void dismissEarly() {
        mHandler.removeCallbacks(mDismissRunnable);

        dismissToastView();
    }

    @Override
    public String toString() {
        // Each part is null-guarded, because toString can run before onCreate has set these
        // fields.
        String callbackString = mCallback == null ? "null" : mCallback.toString();
        String handlerString = mHandler == null ? "null" : mHandler.toString();
        String runnableString = mDismissRunnable == null ? "null" : mDismissRunnable.toString();
        String messageString = mMessage == null ? "null" : mMessage.toString();

        return String.format(Locale.getDefault(), "InAppNotification: Callback: %s, Handler: %s, Runnable: %s, %s",
                callbackString, handlerString, runnableString, messageString);
    }
}
