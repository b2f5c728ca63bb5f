package com.pelvanix.model.veriflow.core.enums;

public enum DeviceCollectionType {
    DCT_HSRP
}
