package com.pelvanix.model.core.routing;

/**
 * Values of route protocol type.
 */
public enum RouteProtocolType {
    BGP,
    ISIS,
    OSPF;

    /**
     * @return the constant's name
     */
    public String getValue() {
        return name();
    }

    public enum Connected {
        ;

        /**
         * @return the constant's name
         */
        public String getValue() {
            return name();
        }
    }

    public enum Static {
        ;

        /**
         * @return the constant's name
         */
        public String getValue() {
            return name();
        }
    }
}
