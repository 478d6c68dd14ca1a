package com.lanravo.react.packages;

import android.app.Activity;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.lanravo.react.modules.ExtraDimensionsModule;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

/**
 * Registers ExtraDimensionsModule, which measures screen dimensions from the activity given here.
 * The activity is held weakly, as LanravoReactBridge keeps this package in a static field.
 */
public class ExtraDimensionsPackage implements ReactPackage {
    private final WeakReference<Activity> mActivity;

    public ExtraDimensionsPackage(Activity activity) {
        mActivity = new WeakReference<>(activity);
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // get() is null once the activity is collected, and the module then falls back to the
        // application's resources. Each React instance gets a new module.
        return Collections.<NativeModule>singletonList(new ExtraDimensionsModule(reactContext, mActivity.get()));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // This package has no views to register.
        return Collections.emptyList();
    }
}
