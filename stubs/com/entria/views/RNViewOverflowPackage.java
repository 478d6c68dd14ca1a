/* Stand-in for the React Native view overflow package: no build of React Native runs on a JVM and
 * its JS side is absent, so it adds no modules or views. */
package com.entria.views;

import com.facebook.react.ReactPackage;

public class RNViewOverflowPackage implements ReactPackage {}
