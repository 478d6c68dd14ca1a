package com.lanravo.model;

import com.facebook.react.bridge.ReadableMap;
import com.lanravo.Lanravo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns a map sent by the JS side into a model through the same snake_case Gson mapping the API
 * uses, so a match or tournament from JS and one from the server read alike.
 */
final class ReadableMapJson {

    private ReadableMapJson() {
    }

    static <T> T fromReadableMap(ReadableMap map, Class<T> type) {
        if (map == null) {
            return null;
        }
        // The map goes through a JSON tree so that the snake_case names the API uses also apply to
        // JS maps.
        return Lanravo.GSON.fromJson(Lanravo.GSON.toJsonTree(plain(map.toHashMap())), type);
    }

    // The bridge hands every number over as a double; whole ones become longs so that an id of
    // 12345 stays "12345" instead of "12345.0" when read into a String field.
    private static Object plain(Object value) {
        if (value instanceof Map) {
            Map<String, Object> copy = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys become strings whatever their kind, as JSON object names must be.
                copy.put(String.valueOf(entry.getKey()), plain(entry.getValue()));
            }
            return copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (List<?>) value) {
                copy.add(plain(item));
            }
            return copy;
        }
        if (value instanceof Double) {
            double number = (Double) value;
            // 9e15 is below 2^53, so every whole double under it is exact as a long. For example,
            // 12345.0 becomes 12345, while 1.5, NaN and infinity stay doubles.
            if (number == Math.rint(number) && Math.abs(number) < 9e15) {
                return (long) number;
            }
        }
        return value;
    }
}
