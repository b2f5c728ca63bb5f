package com.pelvanix.analytics.api;

import com.pelvanix.datacontracts.MetricData;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.AnaAlgoProperties;
import com.pelvanix.model.denormalized.AnaConditionTree;
import com.pelvanix.model.denormalized.BasicInfo;
import com.pelvanix.model.denormalized.MetricAggregation;
import com.pelvanix.storage.common.TimeSeriesFilter;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The analytics engine as its users see it: a base (parent) configuration per owner (e.g. an
 * intent, by its model key) saying which metrics are aggregated and which conditions raise
 * events, and bucket configurations under it, one per group of entities, that the engine
 * evaluates and whose processed data it keeps.
 */
public interface AnalyticsClient {

    /** Creates the owner's base configuration. */
    void createBaseConfig(String configurationName, Set<MetricAggregation> metricAggregations,
            AnaConditionTree conditionTree, BasicInfo basicInfo, int customerId, ModelKey ownerMk);

    /** Replaces the algorithm properties, violation duration and event severity of the base configuration. */
    void editBaseConfiguration(ModelKey ownerMk, Set<AnaAlgoProperties> algoProperties, int violationDuration,
            String eventSeverity);

    /** Replaces the buckets of the base configuration by the given ones. */
    void associateBuckets(Set<BucketEntry> bucketEntries, ModelKey ownerMk);

    /** Creates the bucket, or updates it when it exists, with the algorithm properties. */
    void createOrUpdateBucket(BucketEntry bucketEntry, ModelKey ownerMk, Set<AnaAlgoProperties> algoProperties);

    /** Deletes the buckets of the entities; @return the entities that had no bucket */
    Set<ModelKey> deleteBucketConfigurations(ModelKey ownerMk, Set<ModelKey> entityMks);

    AnaConfigDefinition getBaseConfiguration(ModelKey ownerMk);

    /** @return the bucket configurations by their model keys */
    Map<ModelKey, AnaConfigDefinition> getBucketConfiguration(ModelKey ownerMk, List<ModelKey> bucketConfigMks);

    /** @return the data the engine processed for the buckets of the entities in the time range */
    List<MetricData.MetricResponse> readProcessedDataForBuckets(ModelKey ownerMk, List<ModelKey> entityMks,
            TimeSeriesFilter timeSeriesFilter);

    /** @return the metrics of the entities in the time range, as stored */
    List<MetricData.MetricResponse> defaultMetricData(Iterable<ModelKey> entityMks, List<Integer> metrics,
            TimeSeriesFilter timeSeriesFilter);

    /** Deletes the base configuration and its buckets. */
    void deleteConfiguration(ModelKey ownerMk);

    void disableConfiguration(ModelKey ownerMk);

    void enableConfiguration(ModelKey ownerMk);

    boolean parentConfigExists(ModelKey ownerMk);

    boolean bucketConfigExists(ModelKey ownerMk, ModelKey entityMk);

    /** Replaces the entities and algorithm properties of the entity's bucket. */
    void editBucketConfiguration(ModelKey ownerMk, ModelKey entityMk, Set<ModelKey> entities,
            Set<AnaAlgoProperties> algoProperties);
}
