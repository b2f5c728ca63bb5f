package com.pelvanix.model.veriflow.core.enums;

public enum LinkType {
    LT_PHYSICAL
}
