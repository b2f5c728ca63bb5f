package com.pelvanix.model.veriflow.core.enums;

public enum ObjectGroupType {
    IP
}
