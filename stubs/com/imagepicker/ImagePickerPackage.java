/* Stand-in for the React Native image picker package: no build of React Native runs on a JVM and
 * its JS side is absent, so it adds no modules or views. */
package com.imagepicker;

import com.facebook.react.ReactPackage;

public class ImagePickerPackage implements ReactPackage {}
