/* Stand-in for React Native's ReadableArray: no build of React Native runs on a JVM. A JS array as
 * the native side reads it. */
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {
    int size();

    String getString(int index);

    ReadableMap getMap(int index);

    ArrayList<Object> toArrayList();
}
