package com.pelvanix.model.core;

/**
 * What a i switch port base offers.
 */
public interface ISwitchPortBase {
    public enum SwitchPortType {
        PNIC,
        EPHEMERAL,
        STANDARD_SWITCH_PORT,
        OTHER,
        PORT_CHANNEL,
        BLADE_NIC,
        UCS_BLADE_VETH;

        /**
         * @return the constant's name
         */
        public String getValue() {
            return name();
        }
    }
}
