/*
 * Wraps one AWS SDK AvailabilityZone object in a BaseDataEntity.
 */
package com.pelvanix.model.aws.ec2.core;

import com.amazonaws.services.ec2.model.AvailabilityZone;
import com.pelvanix.model.core.BaseDataEntity;

/**
 * A canonical AWS object of the config store.
 */
public class AWSAvailabilityZoneExtended extends BaseDataEntity {
    /**
     * Null until set, and the getter returns the SDK object itself.
     */
    private AvailabilityZone availabilityZone;

    public AvailabilityZone getAvailabilityZone() {
        return availabilityZone;
    }

    public void setAvailabilityZone(AvailabilityZone availabilityZone) {
        this.availabilityZone = availabilityZone;
    }
}
