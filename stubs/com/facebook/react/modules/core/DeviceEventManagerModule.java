/* Stand-in for React Native's DeviceEventManagerModule: no build of React Native runs on a JVM, so
 * no JS receives device events. Each ReactContext's emitter keeps the events, in order, so a run
 * or a test can read what the JS side would have received. */
package com.facebook.react.modules.core;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceEventManagerModule {
    private DeviceEventManagerModule() {}

    public static class RCTDeviceEventEmitter {
        // Events come from any thread (network callbacks, the main thread).
        private final List<Map.Entry<String, Object>> mEvents = new CopyOnWriteArrayList<>();

        public void emit(String eventName, Object data) {
            mEvents.add(new AbstractMap.SimpleImmutableEntry<>(eventName, data));
        }

        /** The events emitted so far: name and data, oldest first. */
        public List<Map.Entry<String, Object>> getEmittedEvents() {
            return Collections.unmodifiableList(mEvents);
        }
    }
}
