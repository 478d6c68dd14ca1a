/* Stand-in for React Native's Arguments: no build of React Native runs on a JVM. Makes the maps and
 * arrays passed to JS. */
package com.facebook.react.bridge;

public class Arguments {
    private Arguments() {}

    public static WritableMap createMap() {
        return new WritableNativeMap();
    }

    public static WritableArray createArray() {
        return new WritableNativeArray();
    }
}
