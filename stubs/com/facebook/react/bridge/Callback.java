/* Stand-in for React Native's Callback: no build of React Native runs on a JVM. A JS function
 * handed to a native method. */
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
