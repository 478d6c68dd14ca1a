/* Stand-in for the React Native fast image package: no build of React Native runs on a JVM and
 * its JS side is absent, so it adds no modules or views. */
package com.dylanvann.fastimage;

import com.facebook.react.ReactPackage;

public class FastImageViewPackage implements ReactPackage {}
