package com.pelvanix.query;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.common.EntityProvider;
import com.pelvanix.storage.config.ConfigStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Finds the objects of a type that the search index holds over a period. The index's stand-in
 * indexes canonical objects only and keeps no version times, while the objects asked for here
 * (service endpoints) are denormalized: they are read from the config store the index mirrors.
 */
public class SearchBasedEntityProvider implements EntityProvider {

    private static final String[] GROUPS = {BaseCoreEntity.PropertyName._canonical.name(),
            BaseCoreEntity.PropertyName._denorm.name()};

    private final SearchUtils searchUtils;

    public SearchBasedEntityProvider(SearchUtils searchUtils) {
        this.searchUtils = searchUtils;
    }

    /**
     * Hands over the objects of the type open at endTs (a canonical or denormalized version then,
     * not deleted), in object id order, each with the time of that version. Closed objects are not
     * listed by the config store, so none is handed over whatever openOnly says.
     */
    @Override
    public void processEntity(int customerId, ObjectType objectType, long startTs, long endTs, boolean openOnly,
                              BatchConsumer consumer, int batchSize) {
        ConfigStore configStore = searchUtils.getConfigStore();
        Map<Long, Long> versions = new TreeMap<>();
        for (String group : GROUPS) {
            for (Pair<Long, Long> idAndTime : com.google.common.util.concurrent.Futures.getUnchecked(
                    configStore.getAllObjectIdsAt(customerId, objectType.getNumber(), group, endTs))) {
                versions.merge(idAndTime.getLeft(), idAndTime.getRight(), Math::max);
            }
        }
        List<OidVersionTs> batch = new ArrayList<>();
        for (Map.Entry<Long, Long> version : versions.entrySet()) {
            batch.add(new OidVersionTs(version.getKey(), version.getValue()));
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
