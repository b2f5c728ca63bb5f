// Stands in for the search index server that mirrors the config store (the index the query runner
// and the flow and event searches read). Its documents are the canonical objects of the config
// store, and the saved groups (applications, tiers, ...) that the store keeps denormalized, read
// from the store itself at the time a query looks at; nothing of them is copied or kept. Flows, which
// the flow program stores in denormalized form, are documents of their FlowInfoDO, custom metrics of
// their CustomMetricDO. Query results that a search asks to store are kept here, in this JVM's memory,
// for the run, and each has its record in the config store (the time it was stored, its query, type and
// documents), which a store file can give and the query index cleanup deletes.
package com.pelvanix.query.common;

import com.google.common.util.concurrent.Futures;
import com.pelvanix.common.Clock;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The search index of one config store.
 */
public class InMemorySearchIndex {

    /** Stored query results by the key string of their result context. */
    private static final Map<String, Object> STORED_RESULTS = new ConcurrentHashMap<>();
    /** The config store group of a stored query result's record (object type QUERY_RESULT_CONTEXT). */
    public static final String RESULT_GROUP = "_runtime";

    private final ConfigStore configStore;

    public InMemorySearchIndex(ConfigStore configStore) {
        this.configStore = configStore;
    }

    public ConfigStore getConfigStore() {
        return configStore;
    }

    /**
     * The document of a saved group: its key and name, the group it belongs to (an application of a
     * tier) and its members (endpoint: its virtual members, member VMs and member IPs).
     */
    public static class GroupDocument extends com.pelvanix.model.core.BaseDataEntity {
        private final com.pelvanix.model.denormalized.ArkinGroup group;

        GroupDocument(ModelKey modelKey, com.pelvanix.model.denormalized.ArkinGroup group) {
            this.group = group;
            setModelKey(modelKey);
            setName(group.getName());
        }

        public List<com.pelvanix.model.core.Reference> getEndpoint() {
            List<com.pelvanix.model.core.Reference> members = new ArrayList<>();
            for (List<com.pelvanix.model.denormalized.ReferenceDO> refs : List.of(group.getTranslatedVirtualMembersList(),
                    group.getTranslatedMemberVmList(), group.getTranslatedMemberIpList())) {
                refs.forEach(r -> members.add(new com.pelvanix.model.core.Reference(r.getModelKey(), r.getName())));
            }
            return members;
        }

        public com.pelvanix.model.core.Reference getParent() {
            return group.getGroupDef().hasParent() ? new com.pelvanix.model.core.Reference(
                    group.getGroupDef().getParent().getModelKey(), group.getGroupDef().getParent().getName()) : null;
        }
    }

    /** The document of a custom metric: its denormalized CustomMetricDO, with the entity it refers to. */
    public static class CustomMetricDocument extends com.pelvanix.model.core.BaseDataEntity {
        private final com.pelvanix.model.denormalized.CustomMetricDO metric;

        CustomMetricDocument(ModelKey modelKey, com.pelvanix.model.denormalized.CustomMetricDO metric) {
            this.metric = metric;
            setModelKey(modelKey);
            setName(metric.getName());
        }

        public com.pelvanix.model.core.Reference getReferredEntity() {
            return metric.hasReferredEntity() ? new com.pelvanix.model.core.Reference(
                    metric.getReferredEntity().getModelKey(), metric.getReferredEntity().getName()) : null;
        }
    }

    private static boolean isCustomMetric(int objectType) {
        return objectType == com.pelvanix.model.protobufs.ObjectType.CUSTOM_METRIC_VALUE;
    }

    private static boolean isGroup(int objectType) {
        com.pelvanix.model.protobufs.ObjectType type = com.pelvanix.model.protobufs.ObjectType.forNumber(objectType);
        return type != null && com.pelvanix.model.datamodel.DataModel.isArkinGroup(type);
    }

    /**
     * @return the documents (canonical objects, or saved groups) of the customer of the type at the
     * time, in object id order
     */
    public List<IEntity> getDocuments(int customerId, int objectType, long timestamp) {
        List<IEntity> documents = new ArrayList<>();
        for (ModelKey.WithTime key : Futures.getUnchecked(ConfigStoreUtils.retrieveAllIdsAt(configStore,
                isGroup(objectType) || isFlow(objectType) || isCustomMetric(objectType) ? "_denorm" : "_canonical",
                objectType, timestamp, customerId))) {
            IEntity entity = getDocument(key.getModelKey(), timestamp);
            if (entity != null) {
                documents.add(entity);
            }
        }
        documents.sort((a, b) -> Long.compare(a.getModelKey().getObjectId(), b.getModelKey().getObjectId()));
        return documents;
    }

    private static boolean isFlow(int objectType) {
        return objectType == com.pelvanix.model.protobufs.ObjectType.FLOW_INFO_VALUE;
    }

    /** @return the document of the key at the time, or null when it has none */
    public IEntity getDocument(ModelKey modelKey, long timestamp) {
        if (isFlow(modelKey.getObjectType())) {
            com.pelvanix.model.denormalized.FlowInfoDO flow = Futures.getUnchecked(ConfigStoreUtils
                    .<com.pelvanix.model.denormalized.FlowInfoDO>retrieveDenormObjectAsync(configStore, modelKey,
                            com.pelvanix.model.denormalized.FlowInfoDO.newBuilder(), timestamp));
            return flow == null ? null : new com.pelvanix.storage.flowstore.FlowDocument(modelKey, flow);
        }
        if (isCustomMetric(modelKey.getObjectType())) {
            com.pelvanix.model.denormalized.CustomMetricDO metric = Futures.getUnchecked(ConfigStoreUtils
                    .<com.pelvanix.model.denormalized.CustomMetricDO>retrieveDenormObjectAsync(configStore, modelKey,
                            com.pelvanix.model.denormalized.CustomMetricDO.newBuilder(), timestamp));
            return metric == null ? null : new CustomMetricDocument(modelKey, metric);
        }
        if (isGroup(modelKey.getObjectType())) {
            com.pelvanix.model.denormalized.ArkinGroup group = com.pelvanix.query.runner.ArkinGroupUtils.fetchDenormObject(
                    configStore, modelKey, timestamp);
            return group == null ? null : new GroupDocument(modelKey, group);
        }
        return Futures.getUnchecked(ConfigStoreUtils.retrieveCanonicalObjectAsync(configStore, modelKey, IEntity.class,
                timestamp));
    }

    /** @return a new object id of the config store for a stored query result of the customer */
    public long nextResultId(int customerId) {
        return Futures.getUnchecked(configStore.getOrCreateObjectId(customerId,
                "QueryResult:" + java.util.UUID.randomUUID()));
    }

    /**
     * Stores a query result under the key: the result in this JVM's memory, its record (JSON: the
     * query, its type, its documents' keys) as the key's RESULT_GROUP version in the config store,
     * at the time it is stored.
     */
    public void storeResult(ModelKey modelKey, Object result, String record) {
        STORED_RESULTS.put(modelKey.getKey(), result);
        Futures.getUnchecked(configStore.setPropertyAt(resultKey(modelKey), RESULT_GROUP,
                Clock.instance().getCurrentTimeMillis(), record));
    }

    /** @return the keys of the customer's stored query results (in the config store) stored before the time */
    public static List<ModelKey> getStoredResultsBefore(ConfigStore configStore, int customerId, long time) {
        List<ModelKey> keys = new ArrayList<>();
        for (ModelKey.WithTime key : Futures.getUnchecked(ConfigStoreUtils.retrieveAllIdsAt(configStore, RESULT_GROUP,
                com.pelvanix.model.protobufs.ObjectType.QUERY_RESULT_CONTEXT_VALUE, Long.MAX_VALUE, customerId))) {
            if (key.getTimestamp() < time) {
                keys.add(key.getModelKey());
            }
        }
        return keys;
    }

    /** Drops the stored query result of the key: a delete of its record in the config store at the current time. */
    public static void removeStoredResult(ConfigStore configStore, ModelKey modelKey) {
        STORED_RESULTS.remove(modelKey.getKey());
        Futures.getUnchecked(configStore.setPropertyAt(resultKey(modelKey), RESULT_GROUP,
                Clock.instance().getCurrentTimeMillis(), null));
    }

    private static com.pelvanix.storage.common.ConfigKey resultKey(ModelKey modelKey) {
        return new com.pelvanix.storage.common.ConfigKey(modelKey.getCustomerId(), modelKey.getObjectType(),
                modelKey.getObjectId());
    }

    /** @return the query result stored under the key, or null when none is */
    public Object getStoredResult(ModelKey modelKey) {
        return STORED_RESULTS.get(modelKey.getKey());
    }
}
