/* Stand-in for the React Native haptic feedback package: no build of React Native runs on a JVM and
 * its JS side is absent, so it adds no modules or views. */
package com.reactlibrary;

import com.facebook.react.ReactPackage;

public class RNReactNativeHapticFeedbackPackage implements ReactPackage {}
