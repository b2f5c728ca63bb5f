package com.pelvanix.common.utils;

import com.pelvanix.deployment.BrickSize;

/**
 * Facts about the deployment this process runs in, as its start sets them in system properties:
 * "pelvanix.brickSize" (a {@link BrickSize} name) and "pelvanix.platformCount".
 */
public class InfraUtils {

    /** @return the brick size of the platform nodes, UNKNOWN when it is not set or not known */
    public static BrickSize getCurrentBrick() {
        String brick = System.getProperty("pelvanix.brickSize");
        if (brick != null) {
            for (BrickSize size : BrickSize.values()) {
                if (size.name().equalsIgnoreCase(brick.trim())) {
                    return size;
                }
            }
        }
        return BrickSize.UNKNOWN;
    }

    /** @return the number of platform nodes of the deployment, 1 when it is not set */
    public static int getNumberOfPlatforms() {
        return Integer.getInteger("pelvanix.platformCount", 1);
    }
}
