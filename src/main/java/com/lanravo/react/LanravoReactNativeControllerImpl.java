/*
 * Implements the controller by forwarding. OTA, theme and prefetch calls go to LanravoOTAPackage;
 * root view, developer-support and payment calls go to LanravoReactBridge; events go to the scoped
 * ReactEmitter. inject must run first, since it builds the subcomponent and fills the fields that
 * every other method uses. getReactInstanceManager hands the bridge the OTA bundle path and this
 * object as instance listener, so once the React context is ready it emits RequestLaunchData to
 * JS. Launch data given to onLaunchDataUpdated goes on to the OTA package.
 */
package com.lanravo.react;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.storage.FileUpdateProgressReceiver;
import com.lanravo.storage.PreferencesManager;

import javax.inject.Inject;
import javax.inject.Provider;

public class LanravoReactNativeControllerImpl implements LanravoReactNativeController {
    private static final String REQUEST_LAUNCH_DATA = "RequestLaunchData";

    /**
     * Kept so the subcomponent, and the scoped objects it holds, live as long as this controller.
     */
    LanravoReactNativeController.Component mControllerComponent;

    @Inject LanravoReactBridge mReactBridge;
    @Inject LanravoOTAPackage mPackage;
    @Inject PreferencesManager.LanravoManager mLanravoPreferences;
    @Inject ReactEmitter mReactEmitter;

    @Override
    public void inject(LanravoApplicationDelegate.AppComponent component, LanravoReactNativeController controller) {
        // The controller bound into the graph is the argument, which need not be this object.
        mControllerComponent = component
                .lanravoReactNativeBuilder()
                .lanravoReactNativeController(controller)
                .controllerModule(new ControllerModule())
                .build();
        mControllerComponent.inject(this);
    }

    @Override
    public void releaseStaleAssets() {
        mPackage.releaseStaleAssets();
    }

    @Override
    public ReactInstanceManager getReactInstanceManager() {
        // The path is read on every call but used only when the bridge builds its first manager.
        String jsBundleFilePath = mPackage.getJsBundlePath();
        ReactInstanceManager manager = mReactBridge.getReactInstanceManager(jsBundleFilePath, this);
        // Runs on every call, after the bridge returns the manager, and only in production.
        handleJsBundleFileAuthentication();

        return manager;
    }

    private void handleJsBundleFileAuthentication() {
        if (mLanravoPreferences.isProductionEnvironment()) {
            mPackage.handleJsBundleFileAuthentication();
        }
    }

    @Override
    public void onReactContextInitialized(ReactContext context) {
        // Asks JS for launch data as soon as the context exists, since an emit before then finds
        // no context.
        emit(REQUEST_LAUNCH_DATA);
    }

    @Override
    public void setupReactRootView(Bundle bundle) {
        mReactBridge.setupReactRootView(bundle);
    }

    @Override
    public String getThemeJsonString() {
        return mPackage.getThemeJsonString();
    }

    @Override
    public boolean useDeveloperSupport() {
        return mReactBridge.useDeveloperSupport();
    }

    @Override
    public void updateOtaAndThemeOnBackground() {
        mPackage.updateOtaAndThemeOnBackground();
    }

    @Override
    public void updateOtaPackageWithProgress(FileUpdateProgressReceiver fileUpdateProgressReceiver) {
        mPackage.updateOtaPackageWithProgress(fileUpdateProgressReceiver);
    }

    @Override
    public void updateThemeWithProgress(FileUpdateProgressReceiver fileUpdateProgressReceiver) {
        mPackage.updateThemeWithProgress(fileUpdateProgressReceiver);
    }

    @Override
    public void updateImagePrefetchListWithProgress(FileUpdateProgressReceiver fileUpdateProgressReceiver) {
        mPackage.updateImagePrefetchListWithProgress(fileUpdateProgressReceiver);
    }

    @Override
    public void updatePayPalContext() {
        mReactBridge.updatePayPalContext();
    }

    @Override
    public void handlePayPalActivityResult(int requestCode, int resultCode, Intent data) {
        mReactBridge.handlePayPalActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBillingPackageActivityResult(int requestCode, int resultCode, Intent data) {
        mReactBridge.onBillingPackageActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Source getJsBundleSource() {
        return mPackage.getJsBundleSource();
    }

    @Override
    public Source getThemeSource() {
        return mPackage.getThemeSource();
    }

    @Override
    public String getOTAVersion() {
        return mPackage.getOTAVersion();
    }

    @Override
    public String getImagePrefetchJsonString() {
        return mPackage.getImagePrefetchJsonString();
    }

    @Override
    public void onLaunchDataUpdated(String data) {
        mPackage.onLaunchDataUpdated(data);
    }

    /* JS Emitters */
    @Override
    public void emit(String eventName) {
        // The name-only event carries a null payload.
        mReactEmitter.emit(eventName, null);
    }

    @Override
    public void emit(String eventName, boolean b) {
        mReactEmitter.emit(eventName, b);
    }

    @Override
    public void emit(String eventName, String string) {
        mReactEmitter.emit(eventName, string);
    }

    @Override
    public void emit(String eventName, ReadableMap data) {
        mReactEmitter.emit(eventName, data);
    }

    /* keep out of Controller Interface */

    @LanravoReactNativeScope
    public static class ReactEmitterImpl implements LanravoReactNativeController.ReactEmitter {
        /**
         * A Provider, so the context is looked up at each emit rather than once at injection, when
         * it may not exist yet.
         */
        @Inject Provider<ReactContext> mReactContext;

        @Inject
        ReactEmitterImpl() {}

        @Override
        public void emit(String eventName, Object obj) {
            try {
                // A missing context makes this throw NullPointerException, from the provider or
                // from the call on its result; the exception is printed and the event is dropped.
                mReactContext.get().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, obj);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Where can Lanravo load its Javascript bundle from?
     */
    public enum Source {
        /** Load from the development server. */
        LOCAL,
        /** Load from a JS bundle in the Android "assets" directory. */
        ASSETS,
        /** Load from a JS bundle in the Android "raw" directory. */
        RAW,
        /** Load via OverTheAir. */
        OTA,
        NONE
    }
}
