package com.pelvanix.resourcemanager;

import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.schema.AnnotationSchemaFactory;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ESClient;
import com.pelvanix.storage.config.PolicyManager;
import com.pelvanix.storage.metrics.MetricStore;

/**
 * The stores and model descriptions a service works with, handed around as one: the config store,
 * the metric store, the search index client, the data model, the schema and the policies.
 */
public class ResourceManager {

    private final ConfigStore configStore;
    private final MetricStore metricStore;
    private final ESClient esClient;
    private DataModel dataModel;
    private IPolicyManager policyManager;

    public ResourceManager(ConfigStore configStore, MetricStore metricStore, ESClient esClient) {
        this.configStore = configStore;
        this.metricStore = metricStore;
        this.esClient = esClient;
    }

    public ConfigStore getConfigStore() {
        return configStore;
    }

    public MetricStore getMetricStore() {
        return metricStore;
    }

    public ESClient getEsClient() {
        return esClient;
    }

    /** @return the data model built from the model classes, built on first use */
    public synchronized DataModel getDataModel() {
        if (dataModel == null) {
            dataModel = DataModelFactory.createFromResources();
        }
        return dataModel;
    }

    public Schema getSchema() {
        return AnnotationSchemaFactory.getSchema();
    }

    /** @return the policies, read from the system properties over the config store */
    public synchronized IPolicyManager getPolicyManger() {
        if (policyManager == null) {
            policyManager = PolicyManager.loadFromSystemProperties(configStore);
        }
        return policyManager;
    }
}
