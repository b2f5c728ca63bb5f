package com.pelvanix.model.veriflow.core.enums;

public enum AclListLayer {
    IP
}
