/*
 * Adapts AnalyticsClient to the UseCaseAnalyticsClient interface by checking arguments and then
 * delegating each call. The create, edit, delete-bucket and get-config methods throw
 * UseCaseException with INCORRECT_INPUT on bad input. The metric-data and lifecycle methods
 * instead use Guava Preconditions, which throw NullPointerException or IllegalArgumentException.
 * The class holds no state apart from the client and a logger, so its methods need no particular
 * call order. Apart from validation, only createOrUpdateBucket, which makes one call per entry,
 * and deleteBucketConfigurations, which logs missing configs, do work of their own.
 */
package com.pelvanix.programs.analytics.usecase;

import com.google.common.base.Preconditions;
import com.pelvanix.analytics.api.AnaConfigDefinition;
import com.pelvanix.analytics.api.AnalyticsClient;
import com.pelvanix.analytics.api.BucketEntry;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.datacontracts.MetricData;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.AnaAlgoProperties;
import com.pelvanix.model.denormalized.AnaConditionTree;
import com.pelvanix.model.denormalized.AnalyticsErrorCode;
import com.pelvanix.model.denormalized.BasicInfo;
import com.pelvanix.model.denormalized.MetricAggregation;
import com.pelvanix.storage.common.TimeSeriesFilter;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UseCaseAnalyticsClientImpl implements UseCaseAnalyticsClient {


    /**
     * The delegate that every method ends by calling; the constructor stores it without a null
     * check.
     */
    private final AnalyticsClient analyticsClient;
    private final Logger logger = LoggerFactory.getLogger(getClass());

    public UseCaseAnalyticsClientImpl(AnalyticsClient analyticsClient) {
        this.analyticsClient = analyticsClient;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void createParentConfiguration(final int customerId,
                                          final String configurationName,
                                          final Set<MetricAggregation> metricAggregations,
                                          final AnaConditionTree anaConditionTree,
                                          final BasicInfo basicInfo,
                                          final ModelKey intentMk) {
        // The checks run in this order and the first failure is thrown: intentMk, then the
        // aggregations, then the condition tree's node list, then basicInfo.
        if (null == intentMk) {
            throw new UseCaseException("intentMk cannot be null", AnalyticsErrorCode.INCORRECT_INPUT);
        }
        if (NullOrEmpty.isTrue(metricAggregations)) {
            throw new UseCaseException("Metric Aggregation cannot be null or empty", AnalyticsErrorCode.INCORRECT_INPUT);
        }
        if (NullOrEmpty.isTrue(anaConditionTree.getNodeList())) {
            throw new UseCaseException("Condition tree cannot be empty", AnalyticsErrorCode.INCORRECT_INPUT);
        }
        if (null == basicInfo) {
            throw new UseCaseException("BasicInfo cannot be null", AnalyticsErrorCode.INCORRECT_INPUT);
        }

        // The delegate takes customerId after basicInfo, which differs from this method's
        // parameter order.
        analyticsClient.createBaseConfig(configurationName, metricAggregations, anaConditionTree, basicInfo, customerId, intentMk);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void editParentConfiguration(ModelKey intentMk,
                                        Set<AnaAlgoProperties> algoProperties,
                                        int violationDuration,
                                        String eventSeverity) {
        if (null == intentMk) {
            throw new UseCaseException("intentMk cannot be null", AnalyticsErrorCode.INCORRECT_INPUT);
        }
        // Only algoProperties is checked; violationDuration and eventSeverity are passed on as
        // they are.
        if (NullOrEmpty.isTrue(algoProperties)) {
            throw new UseCaseException("algoProperties cannot be null or empty", AnalyticsErrorCode.INCORRECT_INPUT);
        }
        analyticsClient.editBaseConfiguration(intentMk, algoProperties, violationDuration, eventSeverity);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void createOrReplaceBuckets(final Set<BucketEntry> bucketEntries,
                                       final ModelKey intentMk) {
        if (null == intentMk) {
            throw new UseCaseException("intentMk cannot be null", AnalyticsErrorCode.INCORRECT_INPUT);
        }
        if(NullOrEmpty.isTrue(bucketEntries)){
            throw new UseCaseException("Buckets cannot be null or empty", AnalyticsErrorCode.INCORRECT_INPUT);
        }
        // The whole set goes to the delegate in a single associateBuckets call.
        analyticsClient.associateBuckets(bucketEntries, intentMk);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void createOrUpdateBucket(Set<BucketEntry> bucketEntries,
                                     ModelKey intentMk,
                                     Set<AnaAlgoProperties> algoProperties) {
        if(null == intentMk){
            throw new UseCaseException("intentMk cannot be null", AnalyticsErrorCode.INCORRECT_INPUT);
        }
        if(NullOrEmpty.isTrue(bucketEntries)){
            throw new UseCaseException("Buckets cannot be null or empty", AnalyticsErrorCode.INCORRECT_INPUT);
        }
        // Each entry needs its own remote call, with the same algoProperties each time; if one
        // call throws, earlier entries have already been sent and later ones are not.
        for(BucketEntry be: bucketEntries){
            analyticsClient.createOrUpdateBucket(be, intentMk, algoProperties);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<ModelKey> deleteBucketConfigurations(ModelKey intentMk, Set<ModelKey> entityMks) {
        if(null == intentMk){
            throw new UseCaseException("intentMk cannot be null", AnalyticsErrorCode.INCORRECT_INPUT);
        }
        if(NullOrEmpty.isTrue(entityMks)){
            throw new UseCaseException("Entities cannot be null or empty", AnalyticsErrorCode.INCORRECT_INPUT);
        }
        // The returned set holds the entities that had no bucket config; a non-empty set is logged
        // as an error and is still returned to the caller.
        Set<ModelKey> resultMks = analyticsClient.deleteBucketConfigurations(intentMk, entityMks);
        if(resultMks.size()>0){
            logger.error("Bucket Config not found for the following entities: {}", resultMks);
        }
        return resultMks;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AnaConfigDefinition getParentConfig(ModelKey intentMk) {
        if(null == intentMk){
            throw new UseCaseException("Parent config modelKey cannot be null", AnalyticsErrorCode.INCORRECT_INPUT);
        }
        return analyticsClient.getBaseConfiguration(intentMk);
    }

    /**
     * {@inheritDoc}
     * @param bucketCongigListMks , list of modelkeys of the bucket configs
     */
    @Override
    public Map<ModelKey, AnaConfigDefinition> getBucketConfiguration(final ModelKey intentMk,final List<ModelKey> bucketCongigListMks) {
        // The list is checked before intentMk, so when both are bad the caller sees the "Entities"
        // message.
        if(NullOrEmpty.isTrue(bucketCongigListMks)){
            throw new UseCaseException("Entities cannot be null or empty", AnalyticsErrorCode.INCORRECT_INPUT);
        }
        if(null == intentMk){
            throw new UseCaseException("Parent config modelKey cannot be null", AnalyticsErrorCode.INCORRECT_INPUT);
        }
        return analyticsClient.getBucketConfiguration(intentMk, bucketCongigListMks);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<MetricData.MetricResponse> getMetricDataForBuckets(final ModelKey intentMk,
                                                                   final List<ModelKey> entityMks,
                                                                   final TimeSeriesFilter tsf) {
        // Unlike the methods above, a failure here throws NullPointerException or
        // IllegalArgumentException rather than UseCaseException, so callers that catch only
        // UseCaseException will not handle it.
        Preconditions.checkNotNull(intentMk, "IntentMk cannot be null");
        // The message strings are formatted on every call, even when the checks pass.
        Preconditions.checkArgument(NullOrEmpty.isFalse(entityMks), String.format("Null or empty buckets for intent :%s", intentMk));
        Preconditions.checkNotNull(tsf, String.format("Time series filter null for intent :%s",intentMk));
        return analyticsClient.readProcessedDataForBuckets(intentMk, entityMks, tsf);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<MetricData.MetricResponse> defaultMetricData(final Iterable<ModelKey> entityMks, final List<Integer> metrics, final TimeSeriesFilter tsf) {
        // Both the entities and the metric ids must be non-empty, and the filter non-null; this
        // method takes no intent.
        Preconditions.checkArgument(NullOrEmpty.isFalse(entityMks), "Received Null or Empty entityMKs");
        Preconditions.checkArgument(NullOrEmpty.isFalse(metrics), "Reveived Null or Empty metrics");
        Preconditions.checkNotNull(tsf, "Received Null Time series filter");
        return analyticsClient.defaultMetricData(entityMks, metrics, tsf);

    }

    /**
     * {@inheritDoc}
     * @param intentMk The analytics configuration model key of the parent
     */
    @Override
    public void deleteConfiguration(final ModelKey intentMk) {
        // Only null is rejected here; the delegate decides what happens for an unknown intent.
        Preconditions.checkNotNull(intentMk, "IntentMk cannot be null");
        analyticsClient.deleteConfiguration(intentMk);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void disableConfiguration(final ModelKey intentMk) {
        // The same null check as deleteConfiguration, followed by a single delegated call.
        Preconditions.checkNotNull(intentMk, "IntentMk cannot be null");
        analyticsClient.disableConfiguration(intentMk);
    }

    /**
     * {@inheritDoc}
     * @param intentMk The analytics configuration model key of the parent
     */
    @Override
    public void enableConfiguration(final ModelKey intentMk) {
        // Only null is rejected; whether the config was disabled before is not checked here.
        Preconditions.checkNotNull(intentMk, "IntentMk cannot be null");
        analyticsClient.enableConfiguration(intentMk);
    }

    /**
     * {@inheritDoc}
     * @param intentMk The analytics configuration model key of the parent
     */
    @Override
    public boolean parentConfigExists(final ModelKey intentMk) {
        Preconditions.checkNotNull(intentMk, "IntentMk cannot be null");
        // The result comes straight from the delegate.
        return analyticsClient.parentConfigExists(intentMk);
    }

    /**
     * {@inheritDoc}
     * @param intentMk The intent modelkey
     * @param entityMk The bucket association modelkey
     */
    @Override
    public boolean bucketExists(final ModelKey intentMk, final ModelKey entityMk) {
        Preconditions.checkNotNull(intentMk, "IntentMk cannot be null");
        Preconditions.checkNotNull(entityMk, "entityMk cannot be null");
        // The delegate method is named bucketConfigExists; both keys must be non-null.
        return analyticsClient.bucketConfigExists(intentMk, entityMk);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void editBucketConfiguration(final ModelKey intentMk, final ModelKey entityMk, final Set<ModelKey> entities, final Set<AnaAlgoProperties> algoProperties) {
        Preconditions.checkNotNull(intentMk, "IntentMk cannot be null");
        Preconditions.checkNotNull(entityMk, "entityMk cannot be null");
        // Only the two keys are checked; entities and algoProperties are passed on unchecked.
        analyticsClient.editBucketConfiguration(intentMk, entityMk, entities, algoProperties);
    }
}
