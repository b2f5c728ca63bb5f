package com.pelvanix.model.core.kubernetes;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * Entity: kubernetes namespace.
 */
public class KubernetesNamespace extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.kubernetes.KubernetesNamespace.config";
    private String status;

    private Reference cluster;

    public Reference getCluster() {
        return cluster;
    }

    public void setCluster(Reference cluster) {
        this.cluster = cluster;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
