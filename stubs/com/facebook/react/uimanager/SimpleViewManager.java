/* Stand-in for React Native's SimpleViewManager: no build of React Native runs on a JVM. A manager
 * of views without JS children. */
package com.facebook.react.uimanager;

import android.view.View;

public abstract class SimpleViewManager<T extends View> extends ViewManager<T> {
}
