/* Stand-in for React Native's ReactContext: no build of React Native runs on a JVM. It holds the
 * native modules the host registered, the current activity and the device event emitter, which
 * keeps what would have been sent to JS. */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.ref.WeakReference;
import java.util.List;

public class ReactContext extends ContextWrapper {
    private final DeviceEventManagerModule.RCTDeviceEventEmitter mDeviceEventEmitter =
            new DeviceEventManagerModule.RCTDeviceEventEmitter();
    private volatile List<NativeModule> mNativeModules;
    private WeakReference<Activity> mCurrentActivity = new WeakReference<>(null);

    public ReactContext(Context base) {
        super(base);
    }

    /** Called by ReactInstanceManager once the packages' modules are made. */
    public void initializeWithModules(List<NativeModule> nativeModules) {
        mNativeModules = nativeModules;
    }

    public void onHostResume(Activity activity) {
        mCurrentActivity = new WeakReference<>(activity);
    }

    public boolean hasActiveCatalystInstance() {
        return mNativeModules != null;
    }

    public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
        List<NativeModule> modules = mNativeModules;
        if (modules == null) return null;
        for (NativeModule module : modules) {
            if (moduleClass.isInstance(module)) {
                return moduleClass.cast(module);
            }
        }
        return null;
    }

    /** The device event emitter is the only JS module the project asks for. */
    public <T> T getJSModule(Class<T> jsInterface) {
        // Any other interface fails the cast here, where React Native would return a proxy for
        // that JS module.
        return jsInterface.cast(mDeviceEventEmitter);
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity.get();
    }
}
