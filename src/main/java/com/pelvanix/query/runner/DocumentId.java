package com.pelvanix.query.runner;

import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.SearchFields;

/**
 * One version of an object a search found: its model key, when the version began and ended (-1
 * while it is still the current one) and its status.
 */
public class DocumentId {

    private final ModelKey modelKey;
    private final long startTs;
    private final long endTs;
    private final SearchFields.STATUS status;

    public DocumentId(ModelKey modelKey, long startTs, long endTs, SearchFields.STATUS status) {
        this.modelKey = modelKey;
        this.startTs = startTs;
        this.endTs = endTs;
        this.status = status;
    }

    public ModelKey getModelKey() {
        return modelKey;
    }

    public long getStartTs() {
        return startTs;
    }

    public long getEndTs() {
        return endTs;
    }

    public SearchFields.STATUS getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return modelKey + "@" + startTs + (endTs == -1 ? "" : "-" + endTs) + " " + status;
    }
}
