package com.pelvanix.model.vmware.vcenter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Each constant has the value the vendor API writes it as, the constant's name in lower camel
 * case (e.g. POWERED_ON is "poweredOn"), except STANDBY, which the vendor API writes as "standBy".
 */
public enum HostSystemPowerState {
    POWERED_ON, POWERED_OFF, STANDBY, UNKNOWN;

    /** @return the value the vendor API writes this constant as */
    @JsonValue
    public String value() {
        if (this == STANDBY) {
            return "standBy";
        }
        String[] words = name().toLowerCase().split("_");
        StringBuilder value = new StringBuilder(words[0]);
        for (int i = 1; i < words.length; i++) {
            value.append(Character.toUpperCase(words[i].charAt(0))).append(words[i].substring(1));
        }
        return value.toString();
    }

    /** @return the constant the vendor API writes as the given value */
    @JsonCreator
    public static HostSystemPowerState fromValue(String value) {
        for (HostSystemPowerState constant : values()) {
            if (constant.value().equals(value)) {
                return constant;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
