/* Stand-in for the React Native SVG package: no build of React Native runs on a JVM and
 * its JS side is absent, so it adds no modules or views. */
package com.horcrux.svg;

import com.facebook.react.ReactPackage;

public class SvgPackage implements ReactPackage {}
