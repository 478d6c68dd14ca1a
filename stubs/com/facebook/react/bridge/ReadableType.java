/* Stand-in for React Native's ReadableType: no build of React Native runs on a JVM. */
package com.facebook.react.bridge;

public enum ReadableType {
    Null, Boolean, Number, String, Map, Array
}
