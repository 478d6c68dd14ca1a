package com.amazonaws.mobileconnectors.cognito;

/**
 * Stand-in for AWS Cognito Sync's record (not served by Maven Central): one key and its value.
 */
public class Record {

    private final String mKey;
    private final String mValue;

    Record(String key, String value) {
        mKey = key;
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    public String getValue() {
        return mValue;
    }
}
