package com.pelvanix.model.core.kubernetes;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * Entity: kubernetes namespace.
 */
public class KubernetesNamespace extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.kubernetes.KubernetesNamespace.config";
    private String cluster;

    public String getCluster() {
        return cluster;
    }

    public void setCluster(String cluster) {
        this.cluster = cluster;
    }
}
