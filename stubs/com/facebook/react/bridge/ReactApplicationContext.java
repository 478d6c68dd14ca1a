/* Stand-in for React Native's ReactApplicationContext: no build of React Native runs on a JVM.
 * The ReactContext built on the application. */
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {
    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }
}
