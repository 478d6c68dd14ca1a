package com.lanravo.react.packages;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.react.modules.ReactStyleManagerModule;
import com.lanravo.react.modules.ReactUserManagerModule;
import com.lanravo.react.modules.ReactVersusManagerModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The SDK's own native modules, which the JS side calls through the bridge. Each module injects
 * itself from the app component when built, so Dagger must be set up before the React instance.
 */
public class LanravoReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new instance of each module is made per React instance. Module names must be unique
        // across all packages, or React Native rejects the duplicate.
        return Arrays.<NativeModule>asList(
                new LanravoModule(reactContext),
                new ReactStyleManagerModule(reactContext),
                new ReactUserManagerModule(reactContext),
                new ReactVersusManagerModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
