/* Stand-in for React Native's NativeViewHierarchyManager: no build of React Native runs on a JVM,
 * so no JS view tags exist; a view is resolved by its id in the current activity's window. */
package com.facebook.react.uimanager;

import android.app.Activity;
import android.view.View;

public class NativeViewHierarchyManager {
    private final Activity mActivity;

    NativeViewHierarchyManager(Activity activity) {
        mActivity = activity;
    }

    /** Null when there is no current activity or no view with that id. */
    public View resolveView(int tag) {
        // An unknown id gives null here; React Native throws instead.
        return mActivity == null ? null : mActivity.findViewById(tag);
    }
}
