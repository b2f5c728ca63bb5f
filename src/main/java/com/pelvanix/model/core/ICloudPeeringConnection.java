package com.pelvanix.model.core;

/**
 * What a i cloud peering connection offers.
 */
public interface ICloudPeeringConnection extends IEntity {
}
