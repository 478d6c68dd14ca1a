/* Stand-in for React Native's ReactInstanceManager: no build of React Native runs on a JVM, so no
 * JS bundle is run. It keeps the application and packages it was built with; when a
 * root view starts the app it creates the ReactApplicationContext with the packages' native
 * modules and tells the listeners, as the real host does once its bridge is up. */
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.devsupport.DevSupportManager;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.uimanager.UIManagerModule;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactInstanceManager {

    public interface ReactInstanceEventListener {
        void onReactContextInitialized(ReactContext context);
    }

    private final Application mApplication;
    private final List<ReactPackage> mPackages;
    private final DevSupportManager mDevSupportManager;
    // A listener may remove itself while being told, so the list is iterated on a copy.
    private final List<ReactInstanceEventListener> mListeners = new CopyOnWriteArrayList<>();
    private volatile ReactApplicationContext mCurrentReactContext;
    private boolean mContextCreationStarted;
    private WeakReference<Activity> mCurrentActivity = new WeakReference<>(null);
    private DefaultHardwareBackBtnHandler mBackBtnHandler;

    ReactInstanceManager(Application application, List<ReactPackage> packages, boolean useDeveloperSupport) {
        mApplication = application;
        mPackages = packages;
        mDevSupportManager = new DevSupportManager(useDeveloperSupport);
    }

    public static ReactInstanceManagerBuilder builder() {
        return new ReactInstanceManagerBuilder();
    }

    public DevSupportManager getDevSupportManager() {
        return mDevSupportManager;
    }

    /** There is no development server whose options could be shown. */
    public void showDevOptionsDialog() {}

    public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
        mListeners.add(listener);
    }

    public void removeReactInstanceEventListener(ReactInstanceEventListener listener) {
        mListeners.remove(listener);
    }

    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    /**
     * Called by ReactRootView. The context is made once; like the real host (which builds it in
     * the background), it is ready on a later turn of the main looper, not during this call.
     */
    void createReactContextInBackground() {
        if (mContextCreationStarted) return;
        mContextCreationStarted = true;
        new Handler(Looper.getMainLooper()).post(this::setupReactContext);
    }

    private void setupReactContext() {
        ReactApplicationContext context = new ReactApplicationContext(mApplication);
        List<NativeModule> modules = new ArrayList<>();
        // Core module the real host always registers, whatever the packages.
        modules.add(new UIManagerModule(context));
        for (ReactPackage reactPackage : mPackages) {
            // The package list may hold a null (a collected weak reference).
            if (reactPackage != null) {
                modules.addAll(reactPackage.createNativeModules(context));
            }
        }
        context.initializeWithModules(modules);
        Activity activity = mCurrentActivity.get();
        if (activity != null) {
            context.onHostResume(activity);
        }
        mCurrentReactContext = context;
        for (ReactInstanceEventListener listener : mListeners) {
            listener.onReactContextInitialized(context);
        }
    }

    /**
     * This accepts any thread, unlike React Native, which asserts it is on the UI thread here.
     */
    public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler backBtnHandler) {
        mCurrentActivity = new WeakReference<>(activity);
        mBackBtnHandler = backBtnHandler;
        ReactContext context = mCurrentReactContext;
        if (context != null) {
            context.onHostResume(activity);
        }
    }

    /** Nothing runs in the background here, so there is nothing to pause. */
    public void onHostPause(Activity activity) {}

    /** No JS can consume the press, so it goes straight back to the host's default handling. */
    public void onBackPressed() {
        if (mBackBtnHandler != null) {
            mBackBtnHandler.invokeDefaultOnBackPressed();
        }
    }

    /** No native module here waits for an activity result, so the result is not routed on. */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {}
}
