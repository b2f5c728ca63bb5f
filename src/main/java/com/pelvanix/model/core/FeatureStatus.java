package com.pelvanix.model.core;

/**
 * Values of feature status.
 */
public enum FeatureStatus {
    RED;

    public String getStatus() {
        return name();
    }
}
