package com.pelvanix.model.core;

/**
 * What a iserver offers.
 */
public interface IServer extends IEntity {
    ServerRuntime getRuntime();
}
