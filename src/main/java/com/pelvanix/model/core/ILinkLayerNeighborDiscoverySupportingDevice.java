package com.pelvanix.model.core;

/**
 * What a ilink layer neighbor discovery supporting device offers.
 */
public interface ILinkLayerNeighborDiscoverySupportingDevice {
    String getNeighbors();
}
