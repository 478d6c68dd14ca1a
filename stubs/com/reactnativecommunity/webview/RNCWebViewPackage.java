/* Stand-in for the React Native WebView package: no build of React Native runs on a JVM and
 * its JS side is absent, so it adds no modules or views. */
package com.reactnativecommunity.webview;

import com.facebook.react.ReactPackage;

public class RNCWebViewPackage implements ReactPackage {}
