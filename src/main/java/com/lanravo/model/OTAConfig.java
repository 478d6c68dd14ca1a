package com.lanravo.model;

/**
 * The server's over-the-air config: which of theme, JS bundle and image list to download at
 * start-up, whether the bundle is required, and where the bundle lives.
 */
public class OTAConfig {

    /**
     * The three load flags are independent, so any mix of theme, bundle and images can be asked
     * for.
     */
    private boolean loadTheme;
    private boolean loadBundle;
    private boolean loadImages;
    private boolean required;
    private String bundleUrl;

    public boolean isLoadTheme() {
        return loadTheme;
    }

    public boolean isLoadBundle() {
        return loadBundle;
    }

    public boolean isLoadImages() {
        return loadImages;
    }

    /**
     * This applies to the JS bundle only, not to the theme or images.
     */
    public boolean isRequired() {
        return required;
    }

    public String getBundleUrl() {
        return bundleUrl;
    }
}
