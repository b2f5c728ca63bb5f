package com.pelvanix.programs.analytics.usecase;

import com.pelvanix.analytics.api.AnaConfigDefinition;
import com.pelvanix.analytics.api.BucketEntry;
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
 * Manages the analytics configurations tied to an intent model key. There is one parent (base)
 * configuration per intent, plus bucket configurations under it keyed by entity model key. The
 * parent holds the metric aggregations, the condition tree and the algo properties used to compute
 * thresholds and raise events. Buckets apply that configuration per entity. In
 * UseCaseAnalyticsClientImpl, a null intent key or a null or empty collection argument is rejected
 * before any call reaches the analytics service. Disable stops event generation without removing
 * configuration; enable restores it, and delete removes the configuration.
 */
public interface UseCaseAnalyticsClient {

    /**
     * Creates a parent configuration
     * @param customerId   - The customer id
     * @param configurationName  configuration name of the parent
     * @param metricAggregations set of metric aggregation using which threshold data would be computed
     * @param anaConditionTree condition for analysis
     * @param basicInfo basic info of the configuration
     * @param intentMk intent model key of the configuration
     */
    void createParentConfiguration(final int customerId,
                                   final String configurationName,
                                   final Set<MetricAggregation> metricAggregations,
                                   final AnaConditionTree anaConditionTree,
                                   final BasicInfo basicInfo,
                                   final ModelKey intentMk);

    /**
     * Method used to do edit changes to parent configuration
     * @param algoProperties algoProperties of the Parent configuration
     * @param intentMk intent modelKey
     */
    void editParentConfiguration(ModelKey intentMk,
                                 Set<AnaAlgoProperties> algoProperties,
                                 int violationDuration,
                                 String eventSeverity);

    /**
     * Creates bucket configurations using parent configuration
     * @param bucketEntries    - The bucket entries to associate
     * @param intentMk intent model key of the parent configuration
     */
    void createOrReplaceBuckets(Set<BucketEntry> bucketEntries,
                                ModelKey intentMk);
    /**
     * Creates or Updates a bucket configuration.
     */
    void createOrUpdateBucket(Set<BucketEntry> bucketEntries,
                              ModelKey intentMk,
                              Set<AnaAlgoProperties> algoProperties);

    /**
     * Deletes bucket configurations based on the parent intent message
     * @param intentMk  intentModelKey
     * @param entities  bucket entities which identifies the bucket configuration for the entity
     * @return list of entity's in which bucket configuration is not found
     */
    Set<ModelKey> deleteBucketConfigurations(ModelKey intentMk,
                                          Set<ModelKey> entities);

    /**
     * retrieves parent configuration based on the intent modelkey
     * @param intentMk    The analytics configuration modelkey of the parent
     * @return  Anaconfig definition of the base parent
     */
    AnaConfigDefinition getParentConfig(ModelKey intentMk);

    /**
     * Returns bucket configuration
     * @param bucketCongigListMks , list of modelkeys of the bucket configs
     */
    Map<ModelKey, AnaConfigDefinition> getBucketConfiguration(final ModelKey intentMk,
                                                              final List<ModelKey> bucketCongigListMks);
    /**
     * Bulk read of the data for bucket configurations
     */
    List<MetricData.MetricResponse> getMetricDataForBuckets(final ModelKey intentMk,
                                                                       final List<ModelKey> entityMks,
                                                                       final TimeSeriesFilter tsFilter);
    /**
     * Reads raw metric data for the given entities and metrics
     */
    List<MetricData.MetricResponse> defaultMetricData(final Iterable<ModelKey> entityMks,
                                                               final List<Integer> metrics,
                                                               final TimeSeriesFilter tsf);
    /**
     * Deletes the configuration from the analytics service.
     *
     * @param intentMk The analytics configuration model key of the parent
     */
    void deleteConfiguration(final ModelKey intentMk);
    /**
     * Disables any event generation
     * @param intentMk The analytics configuration model key of the parent
     */
    void disableConfiguration(final ModelKey intentMk);
    /**
     * Enables event generation, if it was previously disabled
     * @param intentMk The analytics configuration model key of the parent
     */
    void enableConfiguration(final ModelKey intentMk);

    /**
     * Checks if the parent configuration corresponding to the intent is present or not
     * @param intentMk The analytics configuration model key of the parent
     */
    boolean parentConfigExists(final ModelKey intentMk);

    /**
     * Checks if the bucket corresponding to the give entity and associated with the the intent exists or not
     * @param intentMk The intent modelkey
     * @param entityMk The bucket association modelkey
     */
    boolean bucketExists(final ModelKey intentMk, final ModelKey entityMk);

    /**
     * Edits the bucket configuration of the given entity under the intent
     */
    void editBucketConfiguration(ModelKey intentMk, ModelKey entityMk, Set<ModelKey> entities, Set<AnaAlgoProperties> algoProperties);
}
