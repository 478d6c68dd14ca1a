/*
 * Registers one view manager, DirectedScrollViewChildManager, and no native modules with React
 * Native; each time React asks for view managers, a new manager is built.
 */
package com.lanravo.react.packages.directedScroll;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers the view manager behind the JS DirectedScrollViewChild component.
 */
public class DirectedScrollViewPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The singleton list cannot be changed, so React always receives exactly this one manager.
        return Collections.<ViewManager>singletonList(new DirectedScrollViewChildManager());
    }
}
