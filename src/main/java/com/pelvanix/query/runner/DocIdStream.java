package com.pelvanix.query.runner;

import com.pelvanix.model.protobufs.ObjectType;

import java.util.Set;

/** The documents of a query result, with the object types the query asked for. */
public interface DocIdStream {

    /** @return the object types the query asked for (meta types not expanded) */
    Set<ObjectType> getObjectTypes();

    DocIds getDocIds();
}
