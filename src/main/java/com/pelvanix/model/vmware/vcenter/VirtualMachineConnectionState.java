package com.pelvanix.model.vmware.vcenter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * A virtual machine's connection state as the vendor API sends it; each constant has the value the vendor API writes it as.
 */
public enum VirtualMachineConnectionState {
    CONNECTED("connected"),
    DISCONNECTED("disconnected"),
    ORPHANED("orphaned"),
    INACCESSIBLE("inaccessible"),
    INVALID("invalid");

    private final String value;

    VirtualMachineConnectionState(String value) {
        this.value = value;
    }

    /** @return the value the vendor API writes this constant as */
    @JsonValue
    public String value() {
        return value;
    }

    /** @return the constant the vendor API writes as the given value */
    @JsonCreator
    public static VirtualMachineConnectionState fromValue(String value) {
        for (VirtualMachineConnectionState constant : values()) {
            if (constant.value.equals(value)) {
                return constant;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
