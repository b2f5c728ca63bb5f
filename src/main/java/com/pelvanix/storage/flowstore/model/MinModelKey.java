package com.pelvanix.storage.flowstore.model;

import com.pelvanix.model.core.system.ModelKey;

import java.util.Objects;

/**
 * A model key held in its three numbers only (customer, object type, object id), for the flow
 * store's compact flows and indexes; equal when the three are.
 */
public class MinModelKey {

    public final int cid;
    public final int ot;
    public final long oid;

    public MinModelKey(int cid, int ot, long oid) {
        this.cid = cid;
        this.ot = ot;
        this.oid = oid;
    }

    public MinModelKey(ModelKey modelKey) {
        this(modelKey.getCustomerId(), modelKey.getObjectType(), modelKey.getObjectId());
    }

    /** Parses the text form of a model key. */
    public MinModelKey(String modelKey) {
        this(ModelKey.create(modelKey));
    }

    /** @return the model key of the three numbers */
    public ModelKey traditional() {
        return new ModelKey(cid, ot, oid);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MinModelKey)) {
            return false;
        }
        MinModelKey that = (MinModelKey) o;
        return cid == that.cid && ot == that.ot && oid == that.oid;
    }

    @Override
    public int hashCode() {
        return Objects.hash(cid, ot, oid);
    }

    @Override
    public String toString() {
        return traditional().toString();
    }
}
