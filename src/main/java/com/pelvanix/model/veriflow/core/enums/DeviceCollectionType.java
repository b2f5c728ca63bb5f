package com.pelvanix.model.veriflow.core.enums;

/**
 * The values of DeviceCollectionType of the path-verification model.
 */
public enum DeviceCollectionType {
    DCT_HSRP
}
