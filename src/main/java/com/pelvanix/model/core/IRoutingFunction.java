package com.pelvanix.model.core;

/**
 * What a irouting function offers.
 */
public interface IRoutingFunction {
}
