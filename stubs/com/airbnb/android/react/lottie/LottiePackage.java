/* Stand-in for the React Native Lottie animation package: no build of React Native runs on a JVM and
 * its JS side is absent, so it adds no modules or views. */
package com.airbnb.android.react.lottie;

import com.facebook.react.ReactPackage;

public class LottiePackage implements ReactPackage {}
