package com.pelvanix.query.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A search query that cannot be run, with the status the caller reports and the parameters of
 * its message.
 */
public class QueryException extends RuntimeException {

    public enum Status {
        OK,
        SYNTAX_ERROR,
        UNKNOWN_TYPE,
        FEATURE_NOT_SUPPORTED,
        TOO_MANY_RESULTS,
        TOO_MANY_RESULTS_AGG,
        RESOURCE_NOT_AVAILABLE,
        FLOW_STORE_CACHE_NOT_INITIALIZED,
        CATCHALL_ERROR
    }

    public final Status status;
    public final List<String> params;

    public QueryException(Status status, String message, String... params) {
        super(message);
        this.status = status;
        this.params = new ArrayList<>(Arrays.asList(params));
    }
}
