package com.pelvanix.model.core;

/**
 * What a i server offers.
 */
public interface IServer extends IEntity {
    ServerRuntime getRuntime();
}
