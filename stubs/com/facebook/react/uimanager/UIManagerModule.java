/* Stand-in for React Native's UIManagerModule: no build of React Native runs on a JVM. Registered
 * by ReactInstanceManager as a core module; runs UI blocks on the main thread. */
package com.facebook.react.uimanager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.UiThreadUtil;

public class UIManagerModule extends ReactContextBaseJavaModule {
    public UIManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "UIManager";
    }

    public void addUIBlock(UIBlock block) {
        UiThreadUtil.runOnUiThread(() -> block.execute(new NativeViewHierarchyManager(getCurrentActivity())));
    }
}
