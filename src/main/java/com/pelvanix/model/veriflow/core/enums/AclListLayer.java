package com.pelvanix.model.veriflow.core.enums;

/**
 * The values of AclListLayer of the path-verification model.
 */
public enum AclListLayer {
    IP
}
