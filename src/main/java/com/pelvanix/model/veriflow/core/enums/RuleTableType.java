package com.pelvanix.model.veriflow.core.enums;

public enum RuleTableType {
    IP_ACL_IN,
    IP_ACL_OUT
}
