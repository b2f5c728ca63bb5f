package com.pelvanix.model.core;

/**
 * What a i cloud gateway offers.
 */
public interface ICloudGateway extends IEntity {
}
