/* Stand-in for the Braintree React Native package (payments): no build of React Native runs on a JVM
 * and its JS side is absent, so it adds no modules or views and no payment is ever made. */
package com.pw.droplet.braintree;

import com.facebook.react.ReactPackage;

public class BraintreePackage implements ReactPackage {}
