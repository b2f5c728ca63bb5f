package com.pelvanix.model.core;

/**
 * What a i router interface offers.
 */
public interface IRouterInterface {
    public enum RouterInterfaceType {
        LAN_INTERFACE,
        WAN_INTERFACE;

    }
}
