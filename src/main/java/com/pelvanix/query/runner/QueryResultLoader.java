package com.pelvanix.query.runner;

import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.query.common.InMemorySearchIndex;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ESClient;
import com.pelvanix.storage.metrics.MetricStore;

import java.util.List;

/**
 * Loads what queries read: the documents of the search index that mirrors the config store.
 */
public class QueryResultLoader {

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
