package com.pelvanix.model.core;

/**
 * What a ivirtual machine offers.
 */
public interface IVirtualMachine extends IEntity {
    String getRouteConfig();
}
