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

        private String id;
        private boolean wiFi;
        private boolean rooted;
        private boolean gps;
        private boolean networkLocation;
        private boolean locationServices;
        private boolean mockLocation;

        public Builder setID(String id) {
            this.id = id;
            return this;
        }

        public Builder setWiFi(boolean wiFi) {
            this.wiFi = wiFi;
            return this;
        }

        public Builder setRooted(boolean rooted) {
            this.rooted = rooted;
            return this;
        }

        public Builder setGPS(boolean gps) {
            this.gps = gps;
            return this;
        }

        public Builder setNetworkLocation(boolean networkLocation) {
            this.networkLocation = networkLocation;
            return this;
        }

        public Builder setLocationServices(boolean locationServices) {
            this.locationServices = locationServices;
            return this;
        }

        public Builder setMockLocation(boolean mockLocation) {
            this.mockLocation = mockLocation;
            return this;
        }

        public Device create() {
            Device device = new Device();
            device.putString("id", id);
            device.putBoolean("wifi", wiFi);
            device.putBoolean("rooted", rooted);
            device.putBoolean("gps", gps);
            device.putBoolean("network_location", networkLocation);
            device.putBoolean("location_services", locationServices);
            device.putBoolean("mock_location", mockLocation);
            return device;
        }
    }
}
