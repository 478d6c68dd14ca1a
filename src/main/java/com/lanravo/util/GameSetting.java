package com.lanravo.util;

/**
 * Server game settings the code reads by name, each with the key it has in the settings list.
 */
public enum GameSetting {
    // Base URL of the OTA package (bundle, theme, image list); the same key LanravoOTAPackage reads.
    OTA_BASE_PACKAGE_URL("theme.base.url"),
    // Base URL of a game's own theme; also LanravoOTAPackage's key.
    CUSTOM_THEME_URL("theme.custom.url"),
    // An AWS region name such as "us-east-1" (given to Regions.fromName).
    COGNITO_REGION("cognito.region"),
    COGNITO_POOL_ID("cognito.pool_id");

    private final String mKey;

    GameSetting(String key) {
        mKey = key;
    }

    /**
     * This is the name to look up in the settings list. It differs from the constant's own name.
     */
    public String getKey() {
        return mKey;
    }
}
