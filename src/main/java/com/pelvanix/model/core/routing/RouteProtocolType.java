package com.pelvanix.model.core.routing;

/**
 * Values of route protocol type.
 */
public enum RouteProtocolType {
    BGP,
    ISIS,
    OSPF,
    Connected,
    Static;

    /**
     * @return the constant's name
     */
    public String getValue() {
        return name();
    }
}
