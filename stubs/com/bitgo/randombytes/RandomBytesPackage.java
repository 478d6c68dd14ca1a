/* Stand-in for the React Native random bytes package: no build of React Native runs on a JVM and
 * its JS side is absent, so it adds no modules or views. */
package com.bitgo.randombytes;

import com.facebook.react.ReactPackage;

public class RandomBytesPackage implements ReactPackage {}
