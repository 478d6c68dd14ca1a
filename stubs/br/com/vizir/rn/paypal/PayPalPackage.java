/* Stand-in for the PayPal React Native package (payments): no build of React Native runs on a JVM
 * and PayPal's SDK is absent. It adds no modules, starts no checkout, and an activity result handed
 * to it is not a payment: nothing is ever paid. */
package br.com.vizir.rn.paypal;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.ReactPackage;

public class PayPalPackage implements ReactPackage {
    public PayPalPackage(Activity activity, int requestCode) {}

    /** No checkout is ever opened, so no activity needs to be followed. */
    public void updateContext(Activity activity) {}

    /** Not handled: no checkout was started, so the result is not a payment. */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {}
}
