package com.lanravo.react.packages;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Stands where React Native's main package would be listed. The SDK's Java code needs no module or
 * view manager from it: the UI manager and device events come with the React instance itself, and
 * the JS-only core components have nothing to render on the stand-in bridge.
 */
public class LanravoMainReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // An empty list, not null, since React Native goes through every package's list.
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The same holds for view managers.
        return Collections.emptyList();
    }
}
