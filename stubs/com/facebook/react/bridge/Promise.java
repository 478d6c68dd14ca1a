/* Stand-in for React Native's Promise: no build of React Native runs on a JVM. The answer to a JS
 * call that awaits one. */
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);

    void reject(String message);
}
