/* Stand-in for React Native's WritableArray: no build of React Native runs on a JVM. */
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
    void pushString(String value);

    void pushMap(ReadableMap value);
}
