/* Stand-in for React Native's developer support manager: no build of React Native runs on a JVM,
 * and there is no development server; it only tells whether developer support was asked for. */
package com.facebook.react.devsupport;

public class DevSupportManager {
    private final boolean mEnabled;

    public DevSupportManager(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean getDevSupportEnabled() {
        return mEnabled;
    }
}
