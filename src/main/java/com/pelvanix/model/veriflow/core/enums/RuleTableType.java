package com.pelvanix.model.veriflow.core.enums;

/**
 * The values of RuleTableType of the path-verification model.
 */
public enum RuleTableType {
    IP_ACL_IN,
    IP_ACL_OUT
}
