package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The nat rule type values the programs name.
 */
public enum NatRuleType {
    DNAT,
    NO_DNAT,
    NO_SNAT,
    OTHER_TYPE,
    REFLEXIVE,
    SNAT;
}
