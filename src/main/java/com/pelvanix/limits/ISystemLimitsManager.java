package com.pelvanix.limits;

import com.pelvanix.deployment.BrickSize;
import com.pelvanix.deployment.PlatformLimits;

/**
 * Knows the limits of a deployment from the size of its nodes (brick) and their number.
 */
public interface ISystemLimitsManager {

    /**
     * @return the limits of a deployment of that many platform nodes of the brick size for the
     *         customer, or null when none are configured for the brick size
     */
    PlatformLimits getPlatformLimits(BrickSize brickSize, int numberOfPlatforms, int customerId);
}
