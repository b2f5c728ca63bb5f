package com.pelvanix.model.genericlb.core;

public enum GLBDeviceType {
    F5,
    NSXT,
    NSXV
}
