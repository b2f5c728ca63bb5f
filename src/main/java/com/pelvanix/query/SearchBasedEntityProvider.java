package com.pelvanix.query;

import com.pelvanix.model.datamodel.SearchFields;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.query.runner.DocIds;
import com.pelvanix.storage.common.EntityProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the objects through a search over the period (see {@link SearchUtils#getAllObjectsBetween}).
 */
public class SearchBasedEntityProvider implements EntityProvider {

    private final SearchUtils searchUtils;

    public SearchBasedEntityProvider(SearchUtils searchUtils) {
        this.searchUtils = searchUtils;
    }

    @Override
    public void processEntity(int customerId, ObjectType objectType, long startTs, long endTs, boolean openOnly,
                              BatchConsumer consumer, int batchSize) {
        DocIds docIds = searchUtils.getAllObjectsBetween(customerId, objectType, startTs, endTs);
        List<OidVersionTs> batch = new ArrayList<>();
        for (DocIds.DocId doc : docIds.getDocs()) {
            if (openOnly && doc.status == SearchFields.STATUS.CLOSED) {
                continue;
            }
            batch.add(new OidVersionTs(doc.objectId, doc.timestamp));
            if (batch.size() >= batchSize) {
                if (!consumer.accept(new EntityBatch(batch))) {
                    return;
                }
                batch = new ArrayList<>();
            }
        }
        if (!batch.isEmpty()) {
            consumer.accept(new EntityBatch(batch));
        }
    }
}
