package com.lanravo.storage;

/**
 * The kinds of OTA file; the names travel as strings in intents and job extras.
 */
public enum OtaPackageType {
    /**
     * Since the names travel as strings, renaming a constant makes valueOf fail on strings written
     * under the old name.
     */
    JsBundle,
    Theme,
    ImagePrefetchList
}
