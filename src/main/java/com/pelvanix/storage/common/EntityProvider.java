package com.pelvanix.storage.common;

import com.pelvanix.model.protobufs.ObjectType;

import java.util.List;

/**
 * Hands the objects of one type that exist over a period to a consumer, in batches.
 */
public interface EntityProvider {

    /** An object id and the time of the object's version found. */
    final class OidVersionTs {
        public final long oid;
        public final long versionTs;

        public OidVersionTs(long oid, long versionTs) {
            this.oid = oid;
            this.versionTs = versionTs;
        }
    }

    /** One batch of objects. */
    final class EntityBatch {
        public final List<OidVersionTs> entities;

        public EntityBatch(List<OidVersionTs> entities) {
            this.entities = entities;
        }
    }

    /** Takes a batch; returns false to stop the provider from handing over further batches. */
    interface BatchConsumer {
        boolean accept(EntityBatch batch);
    }

    /**
     * @param openOnly  when true, only objects whose version is still open (not closed or
     *                  deleted) are handed over
     * @param batchSize the most objects in one batch
     */
    void processEntity(int customerId, ObjectType objectType, long startTs, long endTs, boolean openOnly,
                       BatchConsumer consumer, int batchSize);
}
