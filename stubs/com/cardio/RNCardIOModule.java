/* Stand-in for the card.io React Native module (card scanning): no build of React Native runs on a
 * JVM and card.io's scanner is absent, so no scan is ever started and a result answers nothing. */
package com.cardio;

import android.content.Intent;

public class RNCardIOModule {
    private RNCardIOModule() {}

    public static void handleActivityResult(int requestCode, Intent data) {}
}
