package com.pelvanix.model.core;

/**
 * Values of nat rule type.
 */
public enum NatRuleType {
    SNAT,
    DNAT,
    REFLEXIVE,
    NO_SNAT,
    NO_DNAT,
    OTHER_TYPE,
    NO_NAT;
}
