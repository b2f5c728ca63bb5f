package com.pelvanix.metricseval;

import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.metrics.MetricStore;

/**
 * Reads metrics of the model's objects: the data model and schema say which metrics an object has,
 * the metric store holds their series, the config store the objects.
 */
public class MetricsHelper {
    private final DataModel dataModel;
    private final MetricStore metricStore;
    private final ConfigStore configStore;
    private final Schema schema;

    public MetricsHelper(DataModel dataModel, MetricStore metricStore, ConfigStore configStore, Schema schema) {
        this.dataModel = dataModel;
        this.metricStore = metricStore;
        this.configStore = configStore;
        this.schema = schema;
    }
}
