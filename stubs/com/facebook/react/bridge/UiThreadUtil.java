/* Stand-in for React Native's UiThreadUtil: no build of React Native runs on a JVM. */
package com.facebook.react.bridge;

import android.os.Handler;
import android.os.Looper;

public class UiThreadUtil {
    private UiThreadUtil() {}

    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
