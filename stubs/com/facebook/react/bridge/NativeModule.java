/* Stand-in for React Native's NativeModule: no build of React Native runs on a JVM. A module the
 * JS side would call by name. */
package com.facebook.react.bridge;

import java.util.Map;

public interface NativeModule {
    String getName();

    Map<String, Object> getConstants();
}
