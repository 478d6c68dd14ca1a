package com.lanravo.util.themeStyleManager;

import com.lanravo.react.modules.ReactStyleManagerModule;

/**
 * Theme colours for native views, read from the theme's sheetStyles through
 * ReactStyleManagerModule (a style's backgroundColor, else its color), as ThemeImageManager reads
 * the theme's images. The theme must define each style named below.
 */
public class ThemeStyleManager {
    /**
     * These names are the lookup keys and must match the style names in the theme's sheetStyles
     * exactly.
     */
    private static final String VIEW_PRIMARY = "primaryView";
    private static final String VIEW_SECONDARY = "secondaryView";
    private static final String TAB_HIGHLIGHT = "tabHighlight";
    private static final String TEXT_PRIMARY = "primaryText";
    private static final String TEXT_SECONDARY = "secondaryText";

    /**
     * Nothing is cached here; each call asks ReactStyleManagerModule again.
     */
    public static int getViewPrimaryColor() {
        return ReactStyleManagerModule.getColorForConstant(VIEW_PRIMARY);
    }

    public static int getViewSecondaryColor() {
        return ReactStyleManagerModule.getColorForConstant(VIEW_SECONDARY);
    }

    public static int getTabHighlightColor() {
        return ReactStyleManagerModule.getColorForConstant(TAB_HIGHLIGHT);
    }

    public static int getTextColorPrimary() {
        return ReactStyleManagerModule.getColorForConstant(TEXT_PRIMARY);
    }

    public static int getTextColorSecondary() {
        return ReactStyleManagerModule.getColorForConstant(TEXT_SECONDARY);
    }
}
