package com.pelvanix.model.core;

/**
 * A static routing instance, as part of the model.
 */
public class StaticRoutingInstance {
}
