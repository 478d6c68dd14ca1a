/* Stand-in for React Native's PixelUtil: no build of React Native runs on a JVM. JS sizes are in dp. */
package com.facebook.react.uimanager;

import android.content.res.Resources;
import android.util.TypedValue;

public class PixelUtil {
    private PixelUtil() {}

    public static float toPixelFromDIP(double value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) value,
                Resources.getSystem().getDisplayMetrics());
    }
}
