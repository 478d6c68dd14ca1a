/*
 * Loads the theme JSON string from the React controller, caches it in static fields as a Gson map,
 * an org.json object and a flattened map, and answers style lookups for native code and for
 * JavaScript. Each lookup except getStyleForKey first calls loadThemeJSON(false), which parses
 * only while a cache field is null, and refreshStyles forces a fresh parse. Sheet-style lookups
 * read the Gson map under "sheetStyles", while gradient, opacity and image lookups read the
 * JSONObject. Colour strings from both paths go through getColorIntFromThemeString. The cache is
 * static, so every module instance shares it.
 */
package com.lanravo.react.modules;

import android.graphics.Color;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.AppUtils;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.GameSetting;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ReactModule(name = ReactStyleManagerModule.REACT_CLASS)
public class ReactStyleManagerModule extends ReactContextBaseJavaModule {
    public static final String REACT_CLASS = "SKZReactStyleManager";
    private static final String TAG = "REACT_STYLE_MANAGER_MODULE";

    private static final String THEME_JSON = "ThemeJSON";
    private static final String SHEET_STYLES = "sheetStyles";
    private static final String BACKGROUND_COLOR = "backgroundColor";
    private static final String COLOR = "color";
    private static final String FONT_SIZE = "fontSize";
    private static final String FONT_FAMILY = "fontFamily";

    private static final String GRADIENTS = "gradients";
    private static final String OPACITY_LEVELS = "opacityLevels";
    private static final String IMAGES = "images";

    /**
     * These static fields form one cache; loadThemeJSON fills them together, and a null in any of
     * them makes the next lookup reload all of them.
     */
    private static LanravoReactNativeController mReactController;
    private static Map<String, Object> mThemeMap;
    private static Map<String, Object> mMergedThemeMap;
    private static String mThemeJsonString;
    private static JSONObject mThemeJson;

    public ReactStyleManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Unlike the other lookups, this one does not call loadThemeJSON, so another lookup or
     * refreshStyles must have run first or mMergedThemeMap is still null. Keys are looked up one
     * level down, across every nested map of the theme.
     */
    public static Object getStyleForKey(String key) {
        return mMergedThemeMap.get(key);
    }

    @Override
    public Map<String, Object> getConstants() {
        // JavaScript receives the whole parsed theme as one JSON string under "ThemeJSON",
        // re-serialised from the Gson map rather than passed through from the controller's string.
        final Map<String, Object> constants = new HashMap<>();
        String themeJson = new Gson().toJson(getStyleValues());
        try {
            constants.put(ReactStyleManagerModule.THEME_JSON, themeJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return constants;
    }

    public static int getColorForConstant(String styleNameKey) {
        // The key must exist under "sheetStyles", because a missing entry gives a null style and
        // containsKey then throws. A style with both keys yields backgroundColor. A style with
        // neither passes null on, which gives 0.
        Map<String, Object> map = (Map<String, Object>) getStyleValues().get(ReactStyleManagerModule.SHEET_STYLES);
        String themeColor = null;

        Map<String, String> style = (Map<String, String>) map.get(styleNameKey);
        if (style.containsKey(BACKGROUND_COLOR)) {
            themeColor = style.get(BACKGROUND_COLOR);
        } else if (style.containsKey(COLOR)) {
            themeColor = style.get(ReactStyleManagerModule.COLOR);
        }
        return getColorIntFromThemeString(themeColor);
    }

    public static int getColorIntFromThemeString(String str) {
        int color = 0;
        // 'color' would be rgba(51,22,14,1)
        // converted to an ARGB color int
        if (str != null && str.contains("rgba")) {
            // The pattern matches integers and decimals, so "rgba(51,22,14,0.5)" yields the tokens
            // 51, 22, 14 and 0.5, and the alpha becomes round(0.5 * 255) = 128.
            Pattern pattern = Pattern.compile("\\d+(\\.\\d*)?|\\.\\d+");
            Matcher matcher = pattern.matcher(str);

            List<String> rgba = new ArrayList<>();
            while (matcher.find()) {
                rgba.add(matcher.group());
            }
            // Alpha is token 3, a fraction from 0 to 1 such as "0.5", scaled to 0-255.
            int alpha = Math.round(Float.parseFloat(rgba.get(3)) * 255);
            // A string that contains "rgba" but has fewer than four numbers makes rgba.get throw
            // IndexOutOfBoundsException, which getGradientsByKey catches.
            color = Color.argb(alpha, Integer.parseInt(rgba.get(0)), Integer.parseInt(rgba.get(1)), Integer.parseInt(rgba.get(2)));
        }
        // Anything without "rgba", such as "#FF0000", goes to Color.parseColor, which throws
        // IllegalArgumentException on formats it does not know. A null string returns 0.
        return str != null && !str.contains("rgba") ? Color.parseColor(str) : color;
    }

    public static int getFontSizeForConstant(String styleNameKey) {
        Map<String, Object> map = (Map<String, Object>) getStyleValues().get(ReactStyleManagerModule.SHEET_STYLES);

        // -1 means the style has no fontSize.
        int fontSize = -1;
        Map<String, Object> style = (Map<String, Object>) map.get(styleNameKey);
        if (style.containsKey(FONT_SIZE)) {
            // Gson reads every JSON number in an untyped map as a Double, so the cast holds, and
            // intValue truncates, turning 14.7 into 14.
            fontSize = ((Double) style.get(ReactStyleManagerModule.FONT_SIZE)).intValue();
        }
        return fontSize;
    }

    public static String getFontForConstant(String styleNameKey) {
        Map<String, Object> map = (Map<String, Object>) getStyleValues().get(ReactStyleManagerModule.SHEET_STYLES);

        String fontFamily = null;
        // The same precondition holds as for colours: the key must be present under "sheetStyles".
        // The result is null when the style has no fontFamily.
        Map<String, String> style = (Map<String, String>) map.get(styleNameKey);
        if (style.containsKey(FONT_FAMILY)) {
            fontFamily = style.get(ReactStyleManagerModule.FONT_FAMILY);
        }
        return fontFamily;
    }

    public static int[] getGradientsByKey(String key) {
        int[] colors = null;
        try {
            // The theme's "gradients" object maps each key to an array of colour strings. A
            // missing key or object throws JSONException, and the method then returns null instead
            // of a partial array.
            JSONArray colorsJSONArray = (JSONArray) getThemeJson().getJSONObject(GRADIENTS).get(key);
            colors = new int[colorsJSONArray.length()];
            for (int i = 0; i < colorsJSONArray.length(); ++i) {
                colors[i] = getColorIntFromThemeString(colorsJSONArray.getString(i));
            }
        } catch (JSONException | IndexOutOfBoundsException e) {
            ContraUtils.log(TAG, "e", "getGradientsByKey failed for key: " + key);
            e.printStackTrace();
            return null;
        }
        return colors;
    }

    /**
     * Reads the level as a double, so a whole number in the JSON such as 1 gives 1.0.
     */
    public static Double getOpacityByKey(String key) {
        try {
            // A missing "opacityLevels" object, a missing key or a non-numeric value throws
            // JSONException and gives null. org.json also converts a numeric string here.
            return getThemeJson().getJSONObject(OPACITY_LEVELS).getDouble(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getImageUrlByKey(String key) {
        try {
            // The value's toString is returned, so a non-string entry comes back as its JSON text.
            // A missing object or key gives null.
            return getThemeJson().getJSONObject(IMAGES).get(key).toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static JSONObject getThemeJson() throws JSONException {
        loadThemeJSON(false);
        return mThemeJson;
    }

    /**
     * @return a {@link Map} of all the styles of the theme
     */
    public static Map<String, Object> getStyleValues() {
        loadThemeJSON(false);
        return mThemeMap;
    }

    /**
     * Reloads the theme json and keeps it in memory
     */
    public static void refreshStyles() {
        loadThemeJSON(true);
    }

    private static void loadThemeJSON(boolean refreshCachedEntries) {
        // A forced refresh reparses even when the cache is full.
        if (refreshCachedEntries || mThemeMap == null || mMergedThemeMap == null || mThemeJsonString == null || mThemeJson == null) {
            try {
                mReactController = LanravoApplicationDelegate.getReactController();
                // The order matters: getThemeMap reads mThemeJsonString, and getMergedThemeMap
                // reads mThemeMap, so each must be assigned before the next step.
                mThemeJsonString = mReactController.getThemeJsonString();
                mThemeMap = getThemeMap();
                mThemeJson = new JSONObject(mThemeJsonString);
                mMergedThemeMap = getMergedThemeMap();
            } catch (JSONException e) {
                // If the JSONObject parse fails, mThemeJsonString and mThemeMap already hold the
                // new values while mThemeJson and mMergedThemeMap keep their old ones. On a first
                // load they stay null, so the next lookup tries again.
                ContraUtils.log(TAG, "w", "Failed to load theme json: " + e.getMessage());
            }
        }
    }

    private static Map<String, Object> getThemeMap() {
        Type type = new TypeToken<Map<String, Object>>() {
        }.getType();
        return new Gson().fromJson(mThemeJsonString, type);
    }

    /**
     * Merge all nested maps of the theme together so they can be accessed by the same key
     */
    private static Map<String, Object> getMergedThemeMap() {
        Map<String, Object> map = new HashMap<>();

        for (Map.Entry<String, Object> entry : mThemeMap.entrySet()) {
            // Only nested objects are merged, and top-level scalars are dropped. When two nested
            // maps share a key, the one iterated later overwrites the earlier one.
            if (Map.class.isInstance(entry.getValue())) {
                map.putAll((Map<? extends String, ?>) entry.getValue());
            }
        }

        return map;
    }

    @ReactMethod
    public void fetchAssetURLs(Callback callback) {
        WritableMap jsObject = Arguments.createMap();
        LanravoPreferences lanravoPreferences = LanravoPreferences.instance(getReactApplicationContext());
        String baseUrl = lanravoPreferences.getSourceImageUrl();
        String customThemePath = lanravoPreferences.getSetting(GameSetting.CUSTOM_THEME_URL);

        // An unset or empty custom theme setting falls back to the base image URL, so both fields
        // are always filled from the preferences.
        customThemePath = (customThemePath == null || customThemePath.length() == 0) ? baseUrl : customThemePath;
        AppUtils.isEmulator();

        jsObject.putString("baseOTAPackageURL", baseUrl);
        jsObject.putString("customThemeURL", customThemePath);
        // The callback gets the map as its only argument, with no leading error slot.
        callback.invoke(jsObject);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
