/* Stand-in for React Native's WritableNativeArray: no build of React Native runs on a JVM. Backed
 * by a list. */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class WritableNativeArray implements WritableArray {
    private final List<Object> mValues = new ArrayList<>();

    @Override
    public int size() {
        return mValues.size();
    }

    @Override
    public String getString(int index) {
        return (String) mValues.get(index);
    }

    @Override
    public ReadableMap getMap(int index) {
        return (ReadableMap) mValues.get(index);
    }

    @Override
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> list = new ArrayList<>();
        for (Object value : mValues) {
            list.add(WritableNativeMap.unwrap(value));
        }
        return list;
    }

    @Override
    public void pushString(String value) {
        mValues.add(value);
    }

    @Override
    public void pushMap(ReadableMap value) {
        // Stores the map object itself; React Native's array takes its contents into native
        // storage instead.
        mValues.add(value);
    }
}
