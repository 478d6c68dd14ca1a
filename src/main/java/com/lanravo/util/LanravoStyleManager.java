package com.lanravo.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;

import com.lanravo.react.modules.ReactStyleManagerModule;
import com.lanravo.storage.LanravoPreferences;

public class LanravoStyleManager {

    private static final String DRAWABLE = "drawable";
    private static final String BACKGROUND_VIEW_GRADIENT = "backgroundViewGradient";
    private static final String BACKGROUND_IMAGE = "backgroundImage";
    private static final int RADIX = 16;
    /**
     * 26 is about 10% of the 0 to 255 channel range.
     */
    private static final int DEFAULT_COLOR_CHANGE = 26;  // ~10%

    /**
     * Method to apply an opacity to an ARGB colour
     *
     * @param colour - ARGB value of the colour, in this format #AARRGGBB, like 0C0000FF
     * @param opacity - Opacity between 0 and 1; values outside that range keep the colour's own alpha
     * @return 32 bit int value of the colour with opacity applied
     */
    public static int applyOpacityToHexColor(int colour, double opacity) {
        // format this int to a string  in hex format
        String hexColor = String.format("%08x", colour);
        // "%08x" pads to eight hex digits, so the alpha byte is always at positions 0 to 2, even
        // when it is zero. For example, 0x0000FF00 becomes "0000ff00". An int with the top bit
        // set, such as 0xFF0000FF, formats as its unsigned hex "ff0000ff".
        int a = Integer.parseInt(hexColor.substring(0, 2), RADIX);
        int r = Integer.parseInt(hexColor.substring(2, 4), RADIX);
        int g = Integer.parseInt(hexColor.substring(4, 6), RADIX);
        int b = Integer.parseInt(hexColor.substring(6, 8), RADIX);
        // Truncates toward zero: 0.5 gives 127. A value above 1, such as 1.2, gives 306 and keeps
        // the original alpha. A small negative value such as -0.001 still truncates to 0, so it
        // gives alpha 0, not the original.
        final int alpha = (int) (opacity * 255);
        return Color.argb(alpha < 0 || alpha > 255 ? a : alpha, r, g, b);
    }

    /**
     * Method to make a supplied colour lighter
     *
     * @param colour - The hex value for the colour, as an integer, in the order #AARRGGBB
     * @return - An integer representation of a colour
     */
    public static int lightenColor(int colour) {
        String hexColor = String.format("%08x", colour);
        int a = Integer.parseInt(hexColor.substring(0, 2), RADIX);
        int r = Integer.parseInt(hexColor.substring(2, 4), RADIX);
        int g = Integer.parseInt(hexColor.substring(4, 6), RADIX);
        int b = Integer.parseInt(hexColor.substring(6, 8), RADIX);
        // Each channel is clamped at 255, and alpha is never touched. For example, 0xF0 + 26 =
        // 0x10A becomes 255, so repeated calls converge on white.
        r = Math.min(255, r + DEFAULT_COLOR_CHANGE);
        g = Math.min(255, g + DEFAULT_COLOR_CHANGE);
        b = Math.min(255, b + DEFAULT_COLOR_CHANGE);
        return Color.argb(a, r, g, b);
    }

    /**
     * Method to make a supplied colour darker
     *
     * @param colour - The hex value for the colour, as an integer, in the order #AARRGGBB
     * @return - An integer representation of a colour
     */
    public static int darkenColor(int colour) {
        String hexColor = String.format("%08x", colour);
        int a = Integer.parseInt(hexColor.substring(0, 2), RADIX);
        int r = Integer.parseInt(hexColor.substring(2, 4), RADIX);
        int g = Integer.parseInt(hexColor.substring(4, 6), RADIX);
        int b = Integer.parseInt(hexColor.substring(6, 8), RADIX);
        // Clamped at 0, so repeated calls converge on black with the alpha unchanged.
        r = Math.max(0, r - DEFAULT_COLOR_CHANGE);
        g = Math.max(0, g - DEFAULT_COLOR_CHANGE);
        b = Math.max(0, b - DEFAULT_COLOR_CHANGE);
        return Color.argb(a, r, g, b);
    }

    /**
     * Method to make a colour gradient darker
     *
     * @param colors - Accept an array of two integer colour values
     * @return - An array of two integer colour values
     */
    public static int[] darkenGradient(int[] colors) {
        final int length = colors.length;
        // Arrays shorter than two come back as the same instance, unchanged. Longer arrays lose
        // every entry after the second. A null array throws.
        if (length < 2) {
            return colors;
        }
        return new int[]{darkenColor(colors[0]), darkenColor(colors[1])};
    }

    /**
     * Method to make a colour gradient lighter
     *
     * @param colors - Accept an array of two integer colour values
     * @return - An array of two integer colour values
     */
    public static int[] lightenGradient(int[] colors) {
        final int length = colors.length;
        if (length < 2) {
            return colors;
        }
        return new int[]{lightenColor(colors[0]), lightenColor(colors[1])};
    }

    /**
     * Method to get the application background
     *
     * @return An object that can be either a drawable or a URI
     */
    public static Object getBackground(Context context) {
        // Lookup order is a bundled drawable, then a theme image URI, then the gradient. The
        // result may be a Drawable, a Uri or null, so callers must check its type.
        Object bgObject = getBackgroundImageDrawable(context);
        if (bgObject == null) {
            bgObject = getImageUri(true, BACKGROUND_IMAGE, context, true);
        }
        if (bgObject == null) {
            bgObject = getBackgroundGradientDrawable(context);
        }
        return bgObject;
    }

    /**
     * Method to get the application background
     *
     * @return Return a GradientDrawable or null
     */
    private static Drawable getBackgroundGradientDrawable(Context context) {
        Drawable bgGradientDrawable = null;
        int[] backgroundViewGradients = getBackgroundViewGradients();
        if (backgroundViewGradients != null) {
            // TOP_BOTTOM puts the first colour at the top.
            bgGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, backgroundViewGradients);
        }
        return bgGradientDrawable;
    }

    /**
     * Method to get the background view gradient style
     *
     * @return - An integer array of two colour hex values
     */
    private static int[] getBackgroundViewGradients() {
        int[] rgbValues = null;
        try {
            // Any failure is swallowed and yields null, which the caller treats as having no
            // gradient.
            rgbValues = ReactStyleManagerModule.getGradientsByKey(BACKGROUND_VIEW_GRADIENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rgbValues;
    }

    /**
     * Method to get the application background
     *
     * @return A drawable representing the background image theme.
     */
    private static Drawable getBackgroundImageDrawable(Context context) {
        Drawable bgDrawable = null;
        String nameString = getImageResName(BACKGROUND_IMAGE, true);

        // Both an empty string and the literal text "null" mean that no image is set.
        if (!nameString.equals("") && !nameString.equals("null")) {
            Resources resource = context.getResources();
            int resId = resource.getIdentifier(nameString, DRAWABLE, context.getPackageName());
            // getIdentifier returns 0 when the app package has no drawable of that name.
            if (resId == 0) {
                return bgDrawable;
            } else {
                bgDrawable = resource.getDrawable(resId);
            }
        }
        return bgDrawable;
    }

    /**
     * Theme images resolve under the theme URL's theme_images folder, and getImageByKey picks the
     * lookup method. Otherwise imageKey itself is used as the file name under source_images, and
     * getImageByKey is ignored.
     */
    public static Uri getImageUri(boolean isTheme, String imageKey, Context context, boolean getImageByKey) {
        if (isTheme) {
            String baseUrl = getCustomThemeUrl(context);
            String resName = getImageResName(imageKey, getImageByKey);
            return getCompletedUri(resName, baseUrl);
        } else {
            String baseUrl = getSourceImageUrl(context);
            return getSourceImageUri(imageKey, baseUrl);
        }
    }

    private static Uri getCompletedUri(String nameString, String baseUrl) {
        if (nameString == null || nameString.equals("null") || nameString.equals("")) {
            return null;
        } else {
            String url = baseUrl + "/assets/theme_images/" + nameString;
            return Uri.parse(url);
        }
    }

    private static Uri getSourceImageUri(String nameString, String baseUrl) {
        if (nameString == null || nameString.equals("null") || nameString.equals("")) {
            return null;
        } else {
            String url = baseUrl + "/assets/source_images/" + nameString;
            return Uri.parse(url);
        }
    }

    private static String getImageResName(String imageKey, boolean getImageByKey) {
        String resName;
        if (getImageByKey) {
            resName = ReactStyleManagerModule.getImageUrlByKey(imageKey);
        } else {
            // The style value must be a String or null. Any other type throws ClassCastException
            // here.
            resName = (String) ReactStyleManagerModule.getStyleForKey(imageKey);
        }
        if (resName == null) {
            resName = "";
        }
        return resName;
    }

    public static String getCustomThemeUrl(Context context) {
        LanravoPreferences prefs = LanravoPreferences.instance(context);
        String url = prefs.getSetting(GameSetting.CUSTOM_THEME_URL);
        // Falls back to the OTA base package URL when no custom theme URL is stored or it is
        // empty.
        if (url == null || url.length() == 0) {
            url = prefs.getSetting(GameSetting.OTA_BASE_PACKAGE_URL);
        }
        AppUtils.isEmulator();
        return url;
    }

    public static String getSourceImageUrl(Context context) {
        LanravoPreferences prefs = LanravoPreferences.instance(context);
        String url = prefs.getSourceImageUrl();
        if (url == null || url.length() == 0) {
            url = prefs.getSetting(GameSetting.OTA_BASE_PACKAGE_URL);
        }
        AppUtils.isEmulator();
        return url;
    }
}
