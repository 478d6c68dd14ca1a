package com.lanravo.model;

/**
 * One game setting from the server's settings list, a key and its value.
 */
public class SettingCell {

    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    /**
     * The value is kept as text, whatever kind of setting it is.
     */
    public String getValue() {
        return value;
    }
}
