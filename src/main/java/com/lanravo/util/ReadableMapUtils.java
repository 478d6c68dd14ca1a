package com.lanravo.util;

import com.facebook.react.bridge.ReadableMap;

/**
 * Readers for values that JavaScript may send in more than one form.
 */
public class ReadableMapUtils {

    /**
     * Reads an id that arrives as a number (a double on the bridge) or as a string, as the digits of
     * a long: 1234.0 gives "1234". A missing, null or other value gives the default.
     */
    public static String getLongString(ReadableMap map, String key, String defaultValue) {
        if (map == null || !map.hasKey(key) || map.isNull(key)) {
            return defaultValue;
        }
        switch (map.getType(key)) {
            case Number:
                // The cast drops any fraction toward zero, so 12.9 gives "12". Ids beyond 2^53 may
                // already have lost digits as doubles.
                return String.valueOf((long) map.getDouble(key));
            case String:
                return map.getString(key);
            default:
                return defaultValue;
        }
    }
}
