/* Stand-in for the linear gradient React Native package: no build of React Native runs on a JVM and
 * its JS side is absent, so it adds no modules or views. */
package com.BV.LinearGradient;

import com.facebook.react.ReactPackage;

public class LinearGradientPackage implements ReactPackage {}
