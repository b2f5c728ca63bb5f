package com.pelvanix.model.vmware.nsx.v4_0;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * The nat rule type values the programs name. NSX-V writes an edge rule's action in lower case
 * ("dnat", "snat"), NSX-T in upper case; both read as the constant of that name.
 */
public enum NatRuleType {
    DNAT,
    NO_DNAT,
    NO_SNAT,
    OTHER_TYPE,
    REFLEXIVE,
    SNAT;

    /** @return the constant whose name the given value is, in either case */
    @JsonCreator
    public static NatRuleType fromValue(String value) {
        return valueOf(value.toUpperCase());
    }
}
