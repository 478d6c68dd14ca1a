/* Stand-in for React Native's PermissionListener: no build of React Native runs on a JVM. Receives
 * the result of a permission request a module made. */
package com.facebook.react.modules.core;

public interface PermissionListener {
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
