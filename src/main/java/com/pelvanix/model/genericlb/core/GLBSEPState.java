package com.pelvanix.model.genericlb.core;

public enum GLBSEPState {
    DISABLED,
    ENABLED,
    FORCED_OFFLINE,
    UNKNOWN_SEPSTATE
}
