package com.pelvanix.query.runner;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.query.common.InMemorySearchIndex;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ESClient;
import com.pelvanix.storage.metrics.MetricStore;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Loads what queries read: the documents of the search index that mirrors the config store, and
 * the query results stored there under a result context key (object type QUERY_RESULT_CONTEXT).
 */
public class QueryResultLoader {

    /** A stored query result: the context of the query that found it, its type and its documents. */
    private static final class StoredResult {
        final QueryContext context;
        final com.pelvanix.model.protobufs.ObjectType objectType;
        final DocIds docIds;

        StoredResult(QueryContext context, com.pelvanix.model.protobufs.ObjectType objectType, DocIds docIds) {
            this.context = context;
            this.objectType = objectType;
            this.docIds = docIds;
        }
    }

    /** The stored results one piece of work has loaded, so each is looked up once. */
    public static class QueryResultCache {
        private final Map<String, StoredResult> results = new HashMap<>();
    }

    private final ESClient esClient;
    private final MetricStore metricStore;
    private final ConfigStore configStore;
    private final DataModel dataModel;
    private final Schema schema;
    private final InMemorySearchIndex index;

    public QueryResultLoader(ESClient esClient, MetricStore metricStore, ConfigStore configStore, DataModel dataModel,
                             Schema schema) {
        this.esClient = esClient;
        this.metricStore = metricStore;
        this.configStore = configStore;
        this.dataModel = dataModel;
        this.schema = schema;
        this.index = new InMemorySearchIndex(configStore);
    }

    /** @return the documents of the customer of the type (every type a meta type stands for) at the time */
    public List<IEntity> loadDocuments(int customerId, com.pelvanix.model.protobufs.ObjectType objectType,
                                       long timestamp) {
        List<IEntity> documents = new java.util.ArrayList<>();
        List<com.pelvanix.model.protobufs.ObjectType> types = dataModel == null
                ? java.util.Collections.singletonList(objectType) : dataModel.expandTypes(objectType);
        for (com.pelvanix.model.protobufs.ObjectType type : types) {
            documents.addAll(index.getDocuments(customerId, type.getNumber(), timestamp));
        }
        return documents;
    }

    /** @return the document of the key at the time, or null when it has none */
    public IEntity loadDocument(ModelKey modelKey, long timestamp) {
        return index.getDocument(modelKey, timestamp);
    }

    /**
     * Stores a query's result (the context it ran in, the type it asked for and the documents it
     * found) under a new result context key of the customer.
     */
    public QueryResultContext storeQueryResult(int customerId, QueryContext context,
                                               com.pelvanix.model.protobufs.ObjectType objectType, DocIds docIds) {
        ModelKey key = new ModelKey(customerId, com.pelvanix.model.protobufs.ObjectType.QUERY_RESULT_CONTEXT.getNumber(),
                index.nextResultId(customerId));
        ObjectNode record = JsonNodeFactory.instance.objectNode().put("query", context.getQuery())
                .put("objectType", String.valueOf(objectType));
        DocIds.toMkStrsSet(docIds).forEach(record.putArray("documents")::add);
        index.storeResult(key, new StoredResult(context, objectType, docIds), record.toString());
        return new QueryResultContext(key);
    }

    private StoredResult load(QueryResultCache cache, ModelKey resultContext) {
        StoredResult result = cache == null ? null : cache.results.get(resultContext.getKey());
        if (result == null) {
            result = (StoredResult) index.getStoredResult(resultContext);
            if (result == null) {
                throw new IllegalArgumentException("No query result is stored under " + resultContext);
            }
            if (cache != null) {
                cache.results.put(resultContext.getKey(), result);
            }
        }
        return result;
    }

    /**
     * @return the documents stored under the result context key that pass the filter (all with a
     * null filter), with the types of the stored query
     * @throws IllegalArgumentException when nothing is stored under the key
     */
    public DocIdStream getQueryResult(QueryResultCache cache, ModelKey resultContext, Predicate<DocIds.DocId> filter) {
        StoredResult result = load(cache, resultContext);
        List<DocIds.DocId> docs = new java.util.ArrayList<>();
        for (DocIds.DocId d : result.docIds.getDocs()) {
            if (filter == null || filter.test(d)) {
                docs.add(d);
            }
        }
        Set<com.pelvanix.model.protobufs.ObjectType> types = new LinkedHashSet<>();
        types.add(result.objectType);
        DocIds docIds = new DocIds(docs);
        return new DocIdStream() {
            @Override
            public Set<com.pelvanix.model.protobufs.ObjectType> getObjectTypes() {
                return types;
            }

            @Override
            public DocIds getDocIds() {
                return docIds;
            }
        };
    }

    /**
     * @return the context (with its query) of the result stored under the result context key
     * @throws IllegalArgumentException when nothing is stored under the key
     */
    public QueryContext getQueryContext(QueryResultCache cache, ModelKey resultContext) {
        return load(cache, resultContext).context;
    }

    public ConfigStore getConfigStore() {
        return configStore;
    }

    public DataModel getDataModel() {
        return dataModel;
    }

    public Schema getSchema() {
        return schema;
    }

    public MetricStore getMetricStore() {
        return metricStore;
    }

    public ESClient getEsClient() {
        return esClient;
    }
}
