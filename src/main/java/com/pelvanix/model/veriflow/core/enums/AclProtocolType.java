package com.pelvanix.model.veriflow.core.enums;

/**
 * The values of AclProtocolType of the path-verification model.
 */
public enum AclProtocolType {
    
}
