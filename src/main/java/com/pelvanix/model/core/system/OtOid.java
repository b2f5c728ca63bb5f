package com.pelvanix.model.core.system;

import java.util.Objects;

/**
 * An object of a customer named by its object type and object id (a model key without the
 * customer), as a map key.
 */
public class OtOid {

    private final int ot;
    private final long oid;

    public OtOid(int ot, long oid) {
        this.ot = ot;
        this.oid = oid;
    }

    public OtOid(ModelKey modelKey) {
        this(modelKey.getObjectType(), modelKey.getObjectId());
    }

    public int getOt() {
        return ot;
    }

    public long getOid() {
        return oid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OtOid)) {
            return false;
        }
        OtOid that = (OtOid) o;
        return ot == that.ot && oid == that.oid;
    }

    @Override
    public int hashCode() {
        return Objects.hash(ot, oid);
    }

    @Override
    public String toString() {
        return ot + ":" + oid;
    }
}
