/* Stand-in for the in-app billing React Native bridge: no build of React Native runs on a JVM and
 * no billing service is present. It adds no modules, and an activity result handed to it is not a
 * purchase: nothing is ever bought. */
package com.idehub.Billing;

import android.content.Intent;

import com.facebook.react.ReactPackage;

public class InAppBillingBridgePackage implements ReactPackage {
    /** Not handled: no purchase flow was started, so the result is not a purchase. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}
}
