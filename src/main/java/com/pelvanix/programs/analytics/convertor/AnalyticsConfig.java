package com.pelvanix.programs.analytics.convertor;

import com.pelvanix.model.denormalized.AnaConditionTree;
import com.pelvanix.model.denormalized.BasicInfo;
import com.pelvanix.model.denormalized.MetricAggregation;

import java.util.Set;

/**
 * The base analytics configuration made from a configuration source (e.g. an intent): the metrics
 * it aggregates, the conditions it checks, and its name and description.
 */
public final class AnalyticsConfig {
    private final Set<MetricAggregation> metricAggregations;
    private final AnaConditionTree conditionTree;
    private final BasicInfo basicInfo;

    public AnalyticsConfig(Set<MetricAggregation> metricAggregations, AnaConditionTree conditionTree,
                           BasicInfo basicInfo) {
        this.metricAggregations = metricAggregations;
        this.conditionTree = conditionTree;
        this.basicInfo = basicInfo;
    }

    public Set<MetricAggregation> getMetricAggregations() {
        return metricAggregations;
    }

    public AnaConditionTree getConditionTree() {
        return conditionTree;
    }

    public BasicInfo getBasicInfo() {
        return basicInfo;
    }
}
