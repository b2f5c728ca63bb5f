package com.pelvanix.model.core;

/**
 * What a i router interface offers.
 */
public interface IRouterInterface {
    public enum RouterInterfaceType {
        LAN_INTERFACE,
        WAN_INTERFACE;

        // The type as the layer-3 graph nodes keep it: the constant's name.
        public String getValue() {
            return name();
        }
    }
}
