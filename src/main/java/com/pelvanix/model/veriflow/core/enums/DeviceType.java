package com.pelvanix.model.veriflow.core.enums;

/**
 * The values of DeviceType of the path-verification model.
 */
public enum DeviceType {
    DT_HOST,
    DT_HOST_ROUTER,
    DT_HOST_VDS,
    DT_SHARED_DEVICE
}
