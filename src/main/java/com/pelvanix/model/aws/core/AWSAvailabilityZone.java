/*
 * Plain data holder for an availability zone that pairs its zone name with the name of its region
 * and a state string; each field is set and read on its own, with no checks.
 */
package com.pelvanix.model.aws.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * A canonical AWS object of the config store.
 */
public class AWSAvailabilityZone extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AWSAvailabilityZone.config";
    private String regionName;
    /**
     * Kept as free text, so no set of allowed values is enforced here.
     */
    private String state;
    private String zoneName;

    public String getRegionName() {
        return regionName;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZoneName() {
        return zoneName;
    }

    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }
}
