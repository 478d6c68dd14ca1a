package com.lanravo.util;

import javax.inject.Inject;

/**
 * Image helper held by the app graph (LanravoApplicationDelegate.getImageUtils); no member is used yet.
 */
public class ImageUtils {

    @Inject
    ImageUtils() {
    }
}
