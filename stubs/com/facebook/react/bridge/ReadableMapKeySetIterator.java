/* Stand-in for React Native's ReadableMapKeySetIterator: no build of React Native runs on a JVM. */
package com.facebook.react.bridge;

public interface ReadableMapKeySetIterator {
    boolean hasNextKey();

    String nextKey();
}
