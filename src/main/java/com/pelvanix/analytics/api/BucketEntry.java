package com.pelvanix.analytics.api;

import com.pelvanix.model.core.system.ModelKey;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * One bucket of an analytics configuration: the entity whose metrics are analysed, the entities
 * whose metrics make up the bucket, and the entities an event of the bucket relates to.
 */
public class BucketEntry {
    private final ModelKey entityMk;
    private final List<ModelKey> memberMks;
    private final Set<ModelKey> eventRelatedEntities;

    public BucketEntry(ModelKey entityMk, List<ModelKey> memberMks, Collection<ModelKey> eventRelatedEntities) {
        this.entityMk = entityMk;
        this.memberMks = memberMks;
        this.eventRelatedEntities = new LinkedHashSet<>(eventRelatedEntities);
    }

    public ModelKey getEntityMk() {
        return entityMk;
    }

    public List<ModelKey> getMemberMks() {
        return memberMks;
    }

    public Set<ModelKey> getEventRelatedEntities() {
        return eventRelatedEntities;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BucketEntry && entityMk.equals(((BucketEntry) o).entityMk);
    }

    @Override
    public int hashCode() {
        return entityMk.hashCode();
    }

    @Override
    public String toString() {
        return "BucketEntry{" + entityMk + ", members=" + memberMks + "}";
    }
}
