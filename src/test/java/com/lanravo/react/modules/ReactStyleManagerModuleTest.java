/*
 * Checks that the theme the style module hands to JS in its ThemeJSON constant agrees with what
 * its static getters give native screens, and that its asset URLs follow the server's settings.
 * The first test boots to home through the Host rule and takes the module from the live React
 * context. It then parses the constant and compares each getter against the parsed JSON. The
 * second test calls only the static colour parser and never launches home.
 */
package com.lanravo.react.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;

import com.facebook.react.bridge.ReadableMap;
import com.lanravo.Host;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.storage.LanravoPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The theme as JS reads it (the ThemeJSON constant, the asset URLs) and as the native screens
 * read it through the same module.
 */
@RunWith(RobolectricTestRunner.class)
public class ReactStyleManagerModuleTest {
    @Rule
    public final Host host = new Host();

    @Test
    public void jsAndNativeScreensReadTheSameTheme() throws Exception {
        host.launchToHome();
        // The module is looked up on the React context that is current after launch, so its
        // constants are the ones the bridge hands to JS.
        ReactStyleManagerModule module = LanravoApplicationDelegate.getReactController().getReactInstanceManager()
                .getCurrentReactContext().getNativeModule(ReactStyleManagerModule.class);
        // ThemeJSON is a JSON string, not a map, so the test parses it itself and takes every
        // expected value from that data rather than from fixed numbers.
        JSONObject theme = new JSONObject((String) module.getConstants().get("ThemeJSON"));
        JSONObject styles = theme.getJSONObject("sheetStyles");

        // A style with both colours gives its background colour; one with only a text colour gives that.
        JSONObject button = styles.getJSONObject("primaryButton");
        assertEquals(Color.parseColor(button.getString("backgroundColor")), ReactStyleManagerModule.getColorForConstant("primaryButton"));
        JSONObject highlight = styles.getJSONObject("tabHighlight");
        assertEquals(Color.parseColor(highlight.getString("color")), ReactStyleManagerModule.getColorForConstant("tabHighlight"));
        assertEquals(button.getInt("fontSize"), ReactStyleManagerModule.getFontSizeForConstant("primaryButton"));
        // For "background" the font-size getter answers -1, its value for no size.
        assertEquals(-1, ReactStyleManagerModule.getFontSizeForConstant("background"));
        assertNull(ReactStyleManagerModule.getFontForConstant("primaryButton"));

        JSONArray gradient = theme.getJSONObject("gradients").getJSONArray("backgroundViewGradient");
        // A gradient comes back as an int array of parsed colours in the JSON's order, here two
        // stops.
        assertArrayEquals(new int[] {Color.parseColor(gradient.getString(0)), Color.parseColor(gradient.getString(1))},
                ReactStyleManagerModule.getGradientsByKey("backgroundViewGradient"));
        // An unknown gradient key yields null, not an empty array.
        assertNull(ReactStyleManagerModule.getGradientsByKey("noSuchGradient"));
        // A delta of 0 means the getter must return exactly the double the JSON holds.
        assertEquals(theme.getJSONObject("opacityLevels").getDouble("overlay"), ReactStyleManagerModule.getOpacityByKey("overlay"), 0);
        // A level written as a whole number reads as one too.
        assertEquals(1.0, ReactStyleManagerModule.getOpacityByKey("opaque"), 0);

        // The image URLs come from the server's settings.
        ReadableMap[] urls = {null};
        // The one-element array lets the lambda store the callback's map. The next lines read it
        // at once, so the callback has to fire before fetchAssetURLs returns.
        module.fetchAssetURLs(args -> urls[0] = (ReadableMap) args[0]);
        assertEquals(LanravoPreferences.instance(host.app).getSourceImageUrl(), urls[0].getString("baseOTAPackageURL"));
        // customThemeURL is the test server's base URL with /ota appended.
        assertEquals(host.server.url() + "/ota", urls[0].getString("customThemeURL"));
    }

    @Test
    public void rgbaColoursKeepTheirAlpha() {
        // An alpha of 1 maps to 255.
        assertEquals(Color.argb(255, 51, 22, 14), ReactStyleManagerModule.getColorIntFromThemeString("rgba(51,22,14,1)"));
        // Spaces after the commas are accepted. An alpha of 0.5 gives 0.5 × 255 = 127.5, which
        // must come out as 128, so the value is rounded rather than truncated to 127.
        assertEquals(Color.argb(128, 51, 22, 14), ReactStyleManagerModule.getColorIntFromThemeString("rgba(51, 22, 14, 0.5)"));
        assertEquals(Color.argb(0, 0, 0, 0), ReactStyleManagerModule.getColorIntFromThemeString("rgba(0,0,0,0)"));
        // A string not in rgba form is parsed by Color.parseColor.
        assertEquals(Color.parseColor("#2E8B57"), ReactStyleManagerModule.getColorIntFromThemeString("#2E8B57"));
        // null yields 0, the same int as fully transparent black.
        assertEquals(0, ReactStyleManagerModule.getColorIntFromThemeString(null));
    }
}
