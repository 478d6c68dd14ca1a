/*
 * Declares the controller contract the app uses for React Native: OTA, theme and prefetch updates,
 * bundle and theme sources, payment activity results, root view setup and events sent to JS. It
 * also holds the Dagger wiring for this scope. That wiring is a subcomponent whose builder must be
 * given the controller and a ControllerModule, a module that binds ReactEmitter to
 * ReactEmitterImpl, and the LanravoReactNativeScope annotation. Extending
 * ReactInstanceEventListener lets an implementation be registered on the instance manager.
 */
package com.lanravo.react;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.storage.FileUpdateProgressReceiver;

import dagger.Binds;
import dagger.BindsInstance;
import dagger.Provides;
import dagger.Subcomponent;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

public interface LanravoReactNativeController extends LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, LanravoReactNativeController>, ReactInstanceManager.ReactInstanceEventListener {

    String OTA_DIR = "ota";

    @LanravoReactNativeScope
    @Subcomponent(modules = {ControllerModule.class, AbstractModule.class})
    interface Component {
        // Fills the @Inject fields of the implementation; it must run before any of them are used.
        void inject(LanravoReactNativeControllerImpl lanravoReactNativeController);

        @Subcomponent.Builder
        interface Builder {
            /**
             * Both bound instances must be supplied before build(); otherwise the Dagger-generated
             * builder throws.
             */
            @BindsInstance
            LanravoReactNativeController.Component.Builder lanravoReactNativeController(LanravoReactNativeController lanravoReactNativeController);

            @BindsInstance
            LanravoReactNativeController.Component.Builder controllerModule(ControllerModule controllerModule);

            Component build();
        }
    }

    @dagger.Module
    abstract class AbstractModule {
        /**
         * Scoped, so every injection of ReactEmitter in this component shares one
         * ReactEmitterImpl.
         */
        @Binds
        @LanravoReactNativeScope
        public abstract ReactEmitter bindReactEmitter(LanravoReactNativeControllerImpl.ReactEmitterImpl target);
    }

    @dagger.Module
    class ControllerModule {
        @Provides ReactContext provideReactContext(LanravoReactBridge reactBridge) {
            if (reactBridge.mReactInstanceManager == null) return null;
            return reactBridge.mReactInstanceManager.getCurrentReactContext();
        }
    }

    /**
     * params arrives as an Object; the controller passes null, a boolean, a String or a
     * ReadableMap.
     */
    interface ReactEmitter {
        void emit(String eventName, Object params);
    }

    @Scope
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @interface LanravoReactNativeScope {}

    void updateOtaAndThemeOnBackground();
    void updateOtaPackageWithProgress(FileUpdateProgressReceiver fileUpdateProgressReceiver);
    void updateThemeWithProgress(FileUpdateProgressReceiver fileUpdateProgressReceiver);
    void updateImagePrefetchListWithProgress(FileUpdateProgressReceiver fileUpdateProgressReceiver);
    void releaseStaleAssets();

    void updatePayPalContext();
    void handlePayPalActivityResult(int requestCode, int resultCode, Intent data);
    void onBillingPackageActivityResult(int requestCode, int resultCode, Intent data);

    boolean useDeveloperSupport();

    void setupReactRootView(Bundle bundle);
    ReactInstanceManager getReactInstanceManager();
    LanravoReactNativeControllerImpl.Source getJsBundleSource();
    LanravoReactNativeControllerImpl.Source getThemeSource();
    String getOTAVersion();
    String getThemeJsonString();
    String getImagePrefetchJsonString();

    void onLaunchDataUpdated(String data);

    void emit(String eventName);
    void emit(String eventName, boolean b);
    void emit(String eventName, String string);
    void emit(String eventName, ReadableMap data);
}
