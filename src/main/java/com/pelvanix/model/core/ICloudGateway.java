package com.pelvanix.model.core;

/**
 * What a icloud gateway offers.
 */
public interface ICloudGateway extends IEntity {
}
