/* Stand-in for React Native's ViewManager: no build of React Native runs on a JVM. Makes the native
 * view for a JS component name. */
package com.facebook.react.uimanager;

import android.view.View;

public abstract class ViewManager<T extends View> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);
}
