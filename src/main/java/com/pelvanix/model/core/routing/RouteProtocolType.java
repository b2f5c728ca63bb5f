package com.pelvanix.model.core.routing;

/**
 * Values of route protocol type.
 */
public enum RouteProtocolType {
    BGP,
    ISIS,
    OSPF;


    public enum Connected {
        ;

    }

    public enum Static {
        ;

    }
}
