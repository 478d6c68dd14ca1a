/* Stand-in for the in-app billing React Native bridge: no build of React Native runs on a JVM and
 * no billing service is present. It adds no modules, and an activity result handed to it is not a
 * purchase: nothing is ever bought. */
package com.idehub.Billing;

import android.content.Intent;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

public class InAppBillingBridgePackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    /** Not handled: no purchase flow was started, so the result is not a purchase. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}
}
