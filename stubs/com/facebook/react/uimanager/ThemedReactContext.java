/* Stand-in for React Native's ThemedReactContext: no build of React Native runs on a JVM. The
 * context a view manager creates its views with: the themed base context (an activity). */
package com.facebook.react.uimanager;

import android.content.Context;

import com.facebook.react.bridge.ReactContext;

public class ThemedReactContext extends ReactContext {
    ThemedReactContext(Context base) {
        super(base);
    }
}
