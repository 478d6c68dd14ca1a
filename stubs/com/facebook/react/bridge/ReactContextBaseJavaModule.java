/* Stand-in for React Native's ReactContextBaseJavaModule: no build of React Native runs on a JVM.
 * A native module bound to the app's ReactApplicationContext. */
package com.facebook.react.bridge;

import android.app.Activity;

import java.util.Map;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext mReactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        mReactApplicationContext = reactContext;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return mReactApplicationContext;
    }

    protected final Activity getCurrentActivity() {
        return mReactApplicationContext.getCurrentActivity();
    }

    @Override
    public Map<String, Object> getConstants() {
        return null;
    }

    public void onCatalystInstanceDestroy() {}
}
