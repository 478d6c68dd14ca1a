/* Stand-in for the card.io React Native package (card scanning): no build of React Native runs on a
 * JVM and its JS side is absent, so it adds no modules or views. */
package com.cardio;

import com.facebook.react.ReactPackage;

public class RNCardIOPackage implements ReactPackage {}
