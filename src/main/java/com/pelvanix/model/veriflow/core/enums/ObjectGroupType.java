package com.pelvanix.model.veriflow.core.enums;

/**
 * The values of ObjectGroupType of the path-verification model.
 */
public enum ObjectGroupType {
    IP
}
