package com.pelvanix.model.core;

/**
 * What a i routing function offers.
 */
public interface IRoutingFunction {
}
