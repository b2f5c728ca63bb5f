package com.pelvanix.model.core;

/**
 * What a icloud peering connection offers.
 */
public interface ICloudPeeringConnection extends IEntity {
}
