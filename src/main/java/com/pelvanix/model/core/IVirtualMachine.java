package com.pelvanix.model.core;

/**
 * What a i virtual machine offers.
 */
public interface IVirtualMachine extends IEntity {
    IpRouteConfig getRouteConfig();
}
