package com.pelvanix.model.vmware.nsx.v4_0;

public enum NatRuleType {
    DNAT,
    NO_DNAT,
    NO_SNAT,
    OTHER_TYPE,
    REFLEXIVE,
    SNAT;
}
