package com.pelvanix.model.genericlb.core;

public enum GLBVSType {
    TCP
}
