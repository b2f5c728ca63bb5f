package com.pelvanix.model.core.kubernetes;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * Entity: K8 s data entity.
 */
public class K8SDataEntity extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.kubernetes.K8SDataEntity.config";

    private Reference cluster;
    private String hashKey;

    public Reference getCluster() {
        return cluster;
    }

    public void setCluster(Reference cluster) {
        this.cluster = cluster;
    }

    public String getHashKey() {
        return hashKey;
    }

    public void setHashKey(String hashKey) {
        this.hashKey = hashKey;
    }
}
