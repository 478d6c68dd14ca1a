/*
 * Collects device-state flags into a React Native map through a builder that writes each value
 * straight into one Device instance. The private constructor leaves the Builder as the only way to
 * make one.
 */
package com.lanravo.model;

import com.facebook.react.bridge.WritableNativeMap;

/**
 * The device's integrity and connectivity state, sent to the JS side as a map (keys id, wifi,
 * rooted, gps, network_location, location_services, mock_location).
 */
public class Device extends WritableNativeMap {

    private Device() {
    }

    public static class Builder {

        /**
         * One map per builder: each setter writes into it, so calling a setter twice keeps the
         * last value, and a key that is never set is absent from the map.
         */
        private final Device mDevice = new Device();

        public Builder setID(String id) {
            mDevice.putString("id", id);
            return this;
        }

        public Builder setWiFi(boolean wiFi) {
            mDevice.putBoolean("wifi", wiFi);
            return this;
        }

        public Builder setRooted(boolean rooted) {
            mDevice.putBoolean("rooted", rooted);
            return this;
        }

        public Builder setGPS(boolean gps) {
            mDevice.putBoolean("gps", gps);
            return this;
        }

        public Builder setNetworkLocation(boolean networkLocation) {
            mDevice.putBoolean("network_location", networkLocation);
            return this;
        }

        public Builder setLocationServices(boolean locationServices) {
            mDevice.putBoolean("location_services", locationServices);
            return this;
        }

        public Builder setMockLocation(boolean mockLocation) {
            mDevice.putBoolean("mock_location", mockLocation);
            return this;
        }

        /**
         * Returns the builder's own map, not a copy, so later setter calls still change it.
         */
        public Device create() {
            return mDevice;
        }
    }
}
