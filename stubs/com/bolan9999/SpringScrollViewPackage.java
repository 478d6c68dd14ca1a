/* Stand-in for the React Native spring scroll view package: no build of React Native runs on a JVM and
 * its JS side is absent, so it adds no modules or views. */
package com.bolan9999;

import com.facebook.react.ReactPackage;

public class SpringScrollViewPackage implements ReactPackage {}
