/* Stand-in for the React Native image picker's permission hook: no build of React Native runs on a
 * JVM. The host activity takes the listener that wants its permission results. */
package com.imagepicker.permissions;

import com.facebook.react.modules.core.PermissionListener;

public interface OnImagePickerPermissionsCallback {
    void setPermissionListener(PermissionListener listener);
}
