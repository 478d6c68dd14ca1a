package com.lanravo.model;

import java.util.List;

/**
 * The ad units of one location in the SDK (for example the first-run video), one per device
 * type and orientation.
 */
public class MoPubAdUnits {

    /**
     * The SDK location these units belong to, such as the first-run video.
     */
    private String location;
    private List<AdUnit> adUnits;

    public String getLocation() {
        return location;
    }

    public List<AdUnit> getAdUnits() {
        // One entry per device type and orientation; match on AdUnit.getType to pick one.
        return adUnits;
    }

    /**
     * One ad unit id and the device type it is for, such as "AndroidPhone_portrait".
     */
    public static class AdUnit {

        private String unit;
        private String type;

        public String getUnit() {
            return unit;
        }

        /**
         * Platform, device and orientation in one name, for example "AndroidPhone_portrait".
         */
        public String getType() {
            return type;
        }
    }
}
