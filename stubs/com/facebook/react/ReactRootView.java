/* Stand-in for React Native's ReactRootView: no build of React Native runs on a JVM, so nothing is
 * rendered in it. It keeps the app's launch options and asks the manager to start. */
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {
    private Bundle mAppProperties;

    public ReactRootView(Context context) {
        super(context);
    }

    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName, Bundle initialProperties) {
        mAppProperties = initialProperties;
        // Runs on every start; React Native skips this once context creation has begun.
        reactInstanceManager.createReactContextInBackground();
    }

    public void unmountReactApplication() {
        mAppProperties = null;
    }

    public Bundle getAppProperties() {
        return mAppProperties;
    }
}
