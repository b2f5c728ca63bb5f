package com.pelvanix.model.core.kubernetes;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * Entity: kubernetes namespace.
 */
public class KubernetesNamespace extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.kubernetes.KubernetesNamespace.config";

    private Reference cluster;

    public Reference getCluster() {
        return cluster;
    }

    public void setCluster(Reference cluster) {
        this.cluster = cluster;
    }
}
