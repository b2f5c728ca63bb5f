/*
 * The common base for the namespace, node and pod entities. It adds a cluster reference, a hash
 * key string, annotation tags and a creation timestamp to BaseDataEntity.
 */
package com.pelvanix.model.core.kubernetes;

import java.util.List;
import java.util.ArrayList;
import com.pelvanix.model.core.GenericTag;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * Entity: K8 s data entity.
 */
public class K8SDataEntity extends BaseDataEntity {
    /**
     * Subclasses declare their own ENTITY_TYPE, which hides this one. The constant that is read
     * therefore depends on the class named in the expression.
     */
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.kubernetes.K8SDataEntity.config";
    /**
     * A primitive long, 0 until set. Its unit is not fixed here.
     */
    private long creationTimestamp;
    private List<GenericTag> annotations = new ArrayList<>();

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

    public List<GenericTag> getAnnotations() {
        return annotations;
    }

    public void setAnnotations(List<GenericTag> annotations) {
        this.annotations = annotations;
    }

    public long getCreationTimestamp() {
        return creationTimestamp;
    }

    public void setCreationTimestamp(long creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }
}
