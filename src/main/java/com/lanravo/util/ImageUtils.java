package com.lanravo.util;

import javax.inject.Inject;

/**
 * Image utilities of the app graph (LanravoApplicationDelegate.getImageUtils); none are called yet.
 */
public class ImageUtils {

    /**
     * Injectable so the app graph can supply it; it holds no state.
     */
    @Inject
    ImageUtils() {
    }
}
