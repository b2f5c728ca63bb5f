package com.pelvanix.query.runner;

import com.pelvanix.model.core.system.ModelKey;

/**
 * A stored query result: the key (object type QUERY_RESULT_CONTEXT) under which a query's result and
 * context were stored, to be read again with {@link QueryResultLoader#getQueryResult} and
 * {@link QueryResultLoader#getQueryContext}.
 */
public class QueryResultContext {

    private final ModelKey modelKey;

    public QueryResultContext(ModelKey modelKey) {
        this.modelKey = modelKey;
    }

    /** @return the key string of the stored result */
    public String getModelKey() {
        return modelKey.getKey();
    }

    public ModelKey getKey() {
        return modelKey;
    }
}
