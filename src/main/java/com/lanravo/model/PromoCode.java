package com.lanravo.model;

import com.facebook.react.bridge.ReadableMap;

/**
 * A promo code the player was granted, with the text of its congratulations page as the JS side
 * sends it (keys code, title, message, image_url).
 */
public class PromoCode {

    private String code;
    private String title;
    private String message;
    private String imageUrl;

    /**
     * Null when the map is null. The key image_url reaches imageUrl through the snake_case
     * mapping.
     */
    public static PromoCode createFromReadableMap(ReadableMap map) {
        return ReadableMapJson.fromReadableMap(map, PromoCode.class);
    }

    /**
     * The code as granted; title, message and image only decorate its page.
     */
    public String getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
