package com.pelvanix.model.veriflow.core;

public enum VfHashingUtils {
    TI_CATEGORIES
}
