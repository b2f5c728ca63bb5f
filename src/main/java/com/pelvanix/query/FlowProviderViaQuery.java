package com.pelvanix.query;

import com.pelvanix.query.runner.DocIds;

/**
 * Finds flows through searches. A flow request array names flows two longs each: the flow
 * object's id, then the time of the version found ([oid0, ts0, oid1, ts1, ...]).
 */
public class FlowProviderViaQuery {

    private final SearchUtils searchUtils;

    public FlowProviderViaQuery(SearchUtils searchUtils) {
        this.searchUtils = searchUtils;
    }

    public SearchUtils getSearchUtils() {
        return searchUtils;
    }

    /** @return the flow requests of the found flow documents, in result order */
    public static long[] convert(DocIds docIds) {
        long[] requests = new long[docIds.size() * 2];
        for (int i = 0; i < docIds.size(); i++) {
            DocIds.DocId doc = docIds.get(i);
            requests[2 * i] = doc.objectId;
            requests[2 * i + 1] = doc.timestamp;
        }
        return requests;
    }
}
