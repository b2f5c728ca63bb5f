package com.pelvanix.model.veriflow.core.enums;

/**
 * The values of LinkType of the path-verification model.
 */
public enum LinkType {
    LT_PHYSICAL
}
