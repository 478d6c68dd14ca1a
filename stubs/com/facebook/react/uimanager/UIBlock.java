/* Stand-in for React Native's UIBlock: no build of React Native runs on a JVM. Work queued to run
 * against the native views. */
package com.facebook.react.uimanager;

public interface UIBlock {
    void execute(NativeViewHierarchyManager nativeViewHierarchyManager);
}
