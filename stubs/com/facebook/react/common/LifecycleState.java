/* Stand-in for React Native's LifecycleState: no build of React Native runs on a JVM. */
package com.facebook.react.common;

public enum LifecycleState {
    BEFORE_RESUME
}
