package com.pelvanix.model.core;

/**
 * Entity: user defined subnet.
 */
public class UserDefinedSubnet extends Subnet {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.UserDefinedSubnet.config";
}
