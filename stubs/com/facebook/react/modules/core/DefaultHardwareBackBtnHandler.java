/* Stand-in for React Native's DefaultHardwareBackBtnHandler: no build of React Native runs on a JVM.
 * The host's own back handling, used when JS does not take the press. */
package com.facebook.react.modules.core;

public interface DefaultHardwareBackBtnHandler {
    void invokeDefaultOnBackPressed();
}
