package com.lanravo.react.views;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReadableMap;
import com.lanravo.activity.home.HomeActivity;

/**
 * Touch side of the tutorial spotlight mask, which the JS side draws over the home screen. JS hands
 * back each touch it catches inside the spotlight, and it is replayed on the home screen's window
 * so the highlighted control reacts as if the mask were not there.
 */
public class SpotlightMaskedViewManager {
    // Down time of the gesture being replayed; every event of one gesture must carry it.
    private static long sDownTime;

    /**
     * @param touchEventValue a MotionEvent action (ACTION_DOWN, ACTION_MOVE, ACTION_UP, ...)
     * @param pointData       the point as {x, y} in dp, in the window's coordinates
     * @param activeUI        whether the spotlighted control may be used; when false the touch is
     *                        swallowed by the mask
     * @param onTouchError    told why a touch could not be delivered
     */
    public static void onSpotlightMaskTouch(int touchEventValue, ReadableMap pointData, boolean activeUI, Callback onTouchError) {
        // This returns without calling onTouchError, since a swallowed touch is not an error. Each
        // path calls the callback at most once, because a React Native callback may be called only
        // once.
        if (!activeUI) return;
        final Activity activity = HomeActivity.getHomeActivity();
        if (activity == null) {
            onTouchError.invoke("No home screen to receive the touch");
            return;
        }
        if (pointData == null || !pointData.hasKey("x") || !pointData.hasKey("y")) {
            onTouchError.invoke("The touch has no point");
            return;
        }
        // JS sends dp and MotionEvent wants pixels. For example, x = 100 dp at density 2.75
        // becomes 275 px.
        float density = activity.getResources().getDisplayMetrics().density;
        float x = (float) pointData.getDouble("x") * density;
        float y = (float) pointData.getDouble("y") * density;
        // The point is read on the calling thread, while the event is built and dispatched on the
        // UI thread, where the view tree may be touched.
        activity.runOnUiThread(() -> {
            long now = SystemClock.uptimeMillis();
            // Only a DOWN starts a gesture. MOVE and UP reuse its down time, so they must follow a
            // DOWN replayed here.
            if (touchEventValue == MotionEvent.ACTION_DOWN) sDownTime = now;
            MotionEvent event = MotionEvent.obtain(sDownTime, now, touchEventValue, x, y, 0);
            boolean handled = activity.getWindow().getDecorView().dispatchTouchEvent(event);
            // The event goes back to the pool here and must not be used after this.
            event.recycle();
            // Only a refused DOWN is reported. Later events of that gesture are not.
            if (!handled && touchEventValue == MotionEvent.ACTION_DOWN) {
                onTouchError.invoke("Nothing under the spotlight took the touch");
            }
        });
    }
}
