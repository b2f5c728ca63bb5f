// Stands in for the analytics engine behind AnalyticsClient: it keeps the base configurations and
// their bucket configurations by owner model key in this JVM's memory, and computes no analytics
// (it processes no metric data and raises no events).
package com.pelvanix.analytics.api;

import com.pelvanix.datacontracts.MetricData;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.AnaAlgoProperties;
import com.pelvanix.model.denormalized.AnaConditionTree;
import com.pelvanix.model.denormalized.BasicInfo;
import com.pelvanix.model.denormalized.MetricAggregation;
import com.pelvanix.storage.common.TimeSeriesFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** In-memory analytics engine; every call holds this object's lock. */
public class InMemoryAnalyticsClient implements AnalyticsClient {

    /** A base configuration and its buckets by entity model key. */
    private static final class Config {
        final AnaConfigDefinition base;
        final Map<ModelKey, AnaConfigDefinition> buckets = new LinkedHashMap<>();

        Config(AnaConfigDefinition base) {
            this.base = base;
        }
    }

    private final Map<ModelKey, Config> configs = new HashMap<>();

    @Override
    public synchronized void createBaseConfig(String configurationName, Set<MetricAggregation> metricAggregations,
            AnaConditionTree conditionTree, BasicInfo basicInfo, int customerId, ModelKey ownerMk) {
        AnaConfigDefinition base = new AnaConfigDefinition(ownerMk);
        base.setName(configurationName);
        base.setCustomerId(customerId);
        base.setMetricAggregations(metricAggregations);
        base.setConditionTree(conditionTree);
        base.setBasicInfo(basicInfo);
        configs.put(ownerMk, new Config(base));
    }

    @Override
    public synchronized void editBaseConfiguration(ModelKey ownerMk, Set<AnaAlgoProperties> algoProperties,
            int violationDuration, String eventSeverity) {
        AnaConfigDefinition base = get(ownerMk).base;
        base.setAlgoProperties(algoProperties);
        base.setViolationDuration(violationDuration);
        base.setEventSeverity(eventSeverity);
    }

    @Override
    public synchronized void associateBuckets(Set<BucketEntry> bucketEntries, ModelKey ownerMk) {
        Config config = get(ownerMk);
        config.buckets.clear();
        for (BucketEntry entry : bucketEntries) {
            config.buckets.put(entry.getEntityMk(), newBucket(ownerMk, entry, Collections.emptySet()));
        }
    }

    @Override
    public synchronized void createOrUpdateBucket(BucketEntry bucketEntry, ModelKey ownerMk,
            Set<AnaAlgoProperties> algoProperties) {
        get(ownerMk).buckets.put(bucketEntry.getEntityMk(), newBucket(ownerMk, bucketEntry, algoProperties));
    }

    @Override
    public synchronized Set<ModelKey> deleteBucketConfigurations(ModelKey ownerMk, Set<ModelKey> entityMks) {
        Config config = configs.get(ownerMk);
        Set<ModelKey> notFound = new LinkedHashSet<>();
        for (ModelKey entityMk : entityMks) {
            if (config == null || config.buckets.remove(entityMk) == null) {
                notFound.add(entityMk);
            }
        }
        return notFound;
    }

    /** @return the owner's base configuration; null when it has none */
    @Override
    public synchronized AnaConfigDefinition getBaseConfiguration(ModelKey ownerMk) {
        Config config = configs.get(ownerMk);
        return config == null ? null : config.base;
    }

    /** @return the buckets of those entities that have one */
    @Override
    public synchronized Map<ModelKey, AnaConfigDefinition> getBucketConfiguration(ModelKey ownerMk,
            List<ModelKey> bucketConfigMks) {
        Map<ModelKey, AnaConfigDefinition> result = new LinkedHashMap<>();
        Config config = configs.get(ownerMk);
        if (config != null) {
            for (ModelKey mk : bucketConfigMks) {
                AnaConfigDefinition bucket = config.buckets.get(mk);
                if (bucket != null) {
                    result.put(mk, bucket);
                }
            }
        }
        return result;
    }

    /** The stand-in processes no data, so no bucket has any. */
    @Override
    public List<MetricData.MetricResponse> readProcessedDataForBuckets(ModelKey ownerMk, List<ModelKey> entityMks,
            TimeSeriesFilter timeSeriesFilter) {
        return new ArrayList<>();
    }

    /** The stand-in reads no metric store, so it has no metric data to give. */
    @Override
    public List<MetricData.MetricResponse> defaultMetricData(Iterable<ModelKey> entityMks, List<Integer> metrics,
            TimeSeriesFilter timeSeriesFilter) {
        return new ArrayList<>();
    }

    @Override
    public synchronized void deleteConfiguration(ModelKey ownerMk) {
        configs.remove(ownerMk);
    }

    @Override
    public synchronized void disableConfiguration(ModelKey ownerMk) {
        get(ownerMk).base.setEnabled(false);
    }

    @Override
    public synchronized void enableConfiguration(ModelKey ownerMk) {
        get(ownerMk).base.setEnabled(true);
    }

    @Override
    public synchronized boolean parentConfigExists(ModelKey ownerMk) {
        return configs.containsKey(ownerMk);
    }

    @Override
    public synchronized boolean bucketConfigExists(ModelKey ownerMk, ModelKey entityMk) {
        Config config = configs.get(ownerMk);
        return config != null && config.buckets.containsKey(entityMk);
    }

    @Override
    public synchronized void editBucketConfiguration(ModelKey ownerMk, ModelKey entityMk, Set<ModelKey> entities,
            Set<AnaAlgoProperties> algoProperties) {
        AnaConfigDefinition bucket = get(ownerMk).buckets.get(entityMk);
        if (bucket == null) {
            throw new IllegalArgumentException("No bucket configuration of " + entityMk + " under " + ownerMk);
        }
        bucket.setEventRelatedEntities(entities);
        bucket.setAlgoProperties(algoProperties);
    }

    private Config get(ModelKey ownerMk) {
        Config config = configs.get(ownerMk);
        if (config == null) {
            throw new IllegalArgumentException("No base configuration of " + ownerMk);
        }
        return config;
    }

    private static AnaConfigDefinition newBucket(ModelKey ownerMk, BucketEntry entry,
            Set<AnaAlgoProperties> algoProperties) {
        AnaConfigDefinition bucket = new AnaConfigDefinition(ownerMk, entry.getEntityMk());
        bucket.setCustomerId(ownerMk.getCustomerId());
        bucket.setMemberMks(entry.getMemberMks());
        bucket.setEventRelatedEntities(entry.getEventRelatedEntities());
        bucket.setAlgoProperties(algoProperties);
        return bucket;
    }
}
