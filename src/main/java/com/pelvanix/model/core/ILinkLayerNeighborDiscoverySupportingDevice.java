package com.pelvanix.model.core;

import com.pelvanix.model.cisco.core.DeviceNeighborInfo;
import java.util.Set;

/**
 * What a i link layer neighbor discovery supporting device offers.
 */
public interface ILinkLayerNeighborDiscoverySupportingDevice {
    Set<DeviceNeighborInfo> getNeighbors();
}
