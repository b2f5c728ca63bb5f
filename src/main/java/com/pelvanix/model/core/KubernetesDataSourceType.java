package com.pelvanix.model.core;

/**
 * Values of kubernetes data source type.
 */
public enum KubernetesDataSourceType {
    OPENSHIFT,
    NATIVE_KUBERNETES;

    /**
     * @return the constant's name
     */
    public String getValue() {
        return name();
    }
}
