package com.lanravo.react.modules;

import android.app.Activity;
import android.content.res.Resources;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Gives JS and LanravoModule the status bar height, in pixels, read from the activity's resources
 * (the application's when the activity is gone).
 */
public class ExtraDimensionsModule extends ReactContextBaseJavaModule {
    private final WeakReference<Activity> mActivity;

    public ExtraDimensionsModule(ReactApplicationContext reactContext, Activity activity) {
        super(reactContext);
        mActivity = new WeakReference<>(activity);
    }

    @Override
    public String getName() {
        // The name JS looks the module up by.
        return "ExtraDimensions";
    }

    /**
     * The height is a Float: LanravoModule casts the value to float and subtracts it from a pixel y.
     */
    @Override
    public Map<String, Object> getConstants() {
        Activity activity = mActivity.get();
        Resources resources = activity != null ? activity.getResources() : getReactApplicationContext().getResources();
        // An id of 0 means the platform has no such dimen, and 0 px is reported then.
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        final Map<String, Object> constants = new HashMap<>();
        // Reading the constants again does not re-measure an open screen. The value is read when
        // React Native asks for constants.
        constants.put("STATUS_BAR_HEIGHT", (float) (id > 0 ? resources.getDimensionPixelSize(id) : 0));
        return constants;
    }
}
