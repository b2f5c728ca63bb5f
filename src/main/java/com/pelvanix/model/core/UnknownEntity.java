package com.pelvanix.model.core;

import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;

/**
 * Entity: unknown entity, the one node per customer that stands in a path for a part of the
 * network that is not known (e.g. the hops between a partial route's end and its destination).
 */
public class UnknownEntity extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.UnknownEntity.config";

    /** Object id of the customer's unknown entity. */
    public static final long OBJECT_ID = 1L;

    public UnknownEntity() {
    }

    /**
     * The customer's unknown entity: of type UNKNOWN_ENTITY, object id {@link #OBJECT_ID}, named
     * "Unknown".
     */
    public UnknownEntity(int customerId) {
        setModelKey(ModelKey.create(customerId, ObjectType.UNKNOWN_ENTITY, OBJECT_ID));
        setName("Unknown");
    }
}
