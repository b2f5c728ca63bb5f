package com.pelvanix.model.vmware.vcenter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * A host's connection state; each constant has the value the vendor API writes it as.
 */
public enum HostSystemConnectionState {
    CONNECTED("connected"),
    NOTRESPONDING("notResponding"),
    DISCONNECTED("disconnected");

    private final String value;

    HostSystemConnectionState(String value) {
        this.value = value;
    }

    /** @return the value the vendor API writes this constant as */
    @JsonValue
    public String value() {
        return value;
    }

    /** @return the constant the vendor API writes as the given value */
    @JsonCreator
    public static HostSystemConnectionState fromValue(String value) {
        for (HostSystemConnectionState constant : values()) {
            if (constant.value.equals(value)) {
                return constant;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
