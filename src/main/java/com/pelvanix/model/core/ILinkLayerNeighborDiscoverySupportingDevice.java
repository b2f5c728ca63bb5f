package com.pelvanix.model.core;

/**
 * What a i link layer neighbor discovery supporting device offers.
 */
public interface ILinkLayerNeighborDiscoverySupportingDevice {
    String getNeighbors();
}
