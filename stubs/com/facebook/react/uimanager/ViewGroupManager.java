/* Stand-in for React Native's ViewGroupManager: no build of React Native runs on a JVM. A manager
 * of views that hold JS children. */
package com.facebook.react.uimanager;

import android.view.ViewGroup;

public abstract class ViewGroupManager<T extends ViewGroup> extends ViewManager<T> {
}
