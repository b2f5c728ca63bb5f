package com.pelvanix.model.core;

/**
 * What a i switch port offers.
 */
public interface ISwitchPort {
    public enum ConnectionType {
        UNDERLAY,
        SWITCH,
        NUMBERED_INTERFACE;

    }

    public enum UsageType {
        INTERNET,
        MPLS,
        OTHERS;

        /**
         * @return the constant's name
         */
        public String getValue() {
            return name();
        }
    }
}
