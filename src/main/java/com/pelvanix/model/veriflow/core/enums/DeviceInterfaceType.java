package com.pelvanix.model.veriflow.core.enums;

/**
 * The values of DeviceInterfaceType of the path-verification model.
 */
public enum DeviceInterfaceType {
    DIT_ETHERNET,
    DIT_LAG
}
