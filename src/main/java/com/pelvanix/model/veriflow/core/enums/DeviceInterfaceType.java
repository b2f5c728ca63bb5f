package com.pelvanix.model.veriflow.core.enums;

public enum DeviceInterfaceType {
    DIT_ETHERNET,
    DIT_LAG
}
