package com.pelvanix.query;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.FlowInfoDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.query.runner.DocIds;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Finds flows. A flow request array names flows two longs each: the flow
 * object's id, then the time of the version found ([oid0, ts0, oid1, ts1, ...]).
 */
public class FlowProviderViaQuery {

    /** Gets a batch of flow requests; returns whether more batches are wanted. */
    @FunctionalInterface
    public interface FlowBatchConsumer {
        boolean accept(long[] requests);
    }

    private final SearchUtils searchUtils;

    public FlowProviderViaQuery(SearchUtils searchUtils) {
        this.searchUtils = searchUtils;
    }

    public SearchUtils getSearchUtils() {
        return searchUtils;
    }

    /**
     * Finds the customer's flows that are open at the time (whose version then is not closed) and
     * hands their requests, from flow number from on, to the consumer in batches of at most
     * batchSize flows, until the flows run out or the consumer wants no more. Each request carries
     * the time of the flow's version at the time. The search index's stand-in holds canonical
     * objects only, and a flow is a denormalized object: the flows are read from the config store
     * the index mirrors, in object id order. filterOnly (model keys only) changes nothing here.
     */
    public void processFlows(int customerId, long time, int from, boolean filterOnly, FlowBatchConsumer consumer,
                             int batchSize) throws Exception {
        ConfigStore configStore = searchUtils.getConfigStore();
        List<ModelKey.WithTime> open = new ArrayList<>();
        for (ModelKey.WithTime flow : ConfigStoreUtils.retrieveAllIdsAt(configStore,
                BaseCoreEntity.PropertyName._denorm.name(), ObjectType.FLOW_INFO_VALUE, time, customerId).get()) {
            FlowInfoDO flowInfo = ConfigStoreUtils.<FlowInfoDO>retrieveDenormObjectAsync(configStore,
                    flow.getModelKey(), FlowInfoDO.newBuilder(), time).get();
            // a closed flow's last activity is Long.MAX_VALUE
            if (flowInfo != null && flowInfo.getLastActivity() != Long.MAX_VALUE) {
                open.add(flow);
            }
        }
        open.sort(Comparator.comparingLong(flow -> flow.getModelKey().getObjectId()));
        List<ModelKey.WithTime> found = open.subList(Math.min(Math.max(0, from), open.size()), open.size());
        long[] requests = new long[found.size() * 2];
        for (int i = 0; i < found.size(); i++) {
            requests[2 * i] = found.get(i).getModelKey().getObjectId();
            requests[2 * i + 1] = found.get(i).getTimestamp();
        }
        int step = 2 * Math.max(1, batchSize);
        for (int start = 0; start < requests.length; start += step) {
            if (!consumer.accept(java.util.Arrays.copyOfRange(requests, start, Math.min(requests.length, start + step)))) {
                return;
            }
        }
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
