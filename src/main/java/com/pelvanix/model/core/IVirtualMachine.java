package com.pelvanix.model.core;

/**
 * What a ivirtual machine offers.
 */
public interface IVirtualMachine extends IEntity {
    IpRouteConfig getRouteConfig();
}
