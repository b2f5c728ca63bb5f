package com.pelvanix.programs.analytics.convertor.intent;

import com.google.common.base.Preconditions;
import com.pelvanix.model.denormalized.AnaConditionTree;
import com.pelvanix.model.denormalized.BasicInfo;
import com.pelvanix.model.denormalized.IntentDO;
import com.pelvanix.model.denormalized.MetricAggregation;
import com.pelvanix.programs.analytics.convertor.AnalyticsConfig;
import com.pelvanix.programs.analytics.usecase.UseCaseAnalyticsConstants.SDWanConstants.ScopeMetricId;

import java.util.LinkedHashSet;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Makes an intent's base analytics configuration. The intent's type names its threshold slots
 * ("<INTENT>_MetricThreshold<N>" in ScopeMetricId): each slot's metric is aggregated and each slot
 * is a condition of the tree, in the slots' order. The intent's name names the configuration.
 */
public class IntentAnalyticConfigConvertor {
    private static final String METRIC_THRESHOLD_SLOT = "_MetricThreshold";

    private final IntentAnalyticsConfigHelper intentAnalyticsConfigHelper;
    private final Logger logger;

    public IntentAnalyticConfigConvertor(IntentAnalyticsConfigHelper intentAnalyticsConfigHelper, Logger logger) {
        this.intentAnalyticsConfigHelper = intentAnalyticsConfigHelper;
        this.logger = logger;
    }

    /**
     * @return the configuration; null when the intent has no scope condition (nothing to analyse)
     * or its type has no threshold slot
     */
    public AnalyticsConfig convert(IntentDO intent) {
        Preconditions.checkNotNull(intent, "Intent is null");
        try {
            intentAnalyticsConfigHelper.getParentCondition(intent);
        } catch (IllegalArgumentException e) {
            logger.error("No scope condition in intent: {}", intent.getModelKey());
            return null;
        }
        String slotPrefix = intent.getIntentTypeId() + METRIC_THRESHOLD_SLOT;
        Set<MetricAggregation> metricAggregations = new LinkedHashSet<>();
        AnaConditionTree.Builder conditionTree = AnaConditionTree.newBuilder();
        for (ScopeMetricId slot : ScopeMetricId.values()) {
            if (slot.name().startsWith(slotPrefix)) {
                metricAggregations.add(MetricAggregation.newBuilder().setMetricName(slot.getMetricName()).build());
                conditionTree.addNode(slot.name());
            }
        }
        if (metricAggregations.isEmpty()) {
            logger.error("No threshold metric for intent type: {} of intent: {}", intent.getIntentTypeId(),
                    intent.getModelKey());
            return null;
        }
        return new AnalyticsConfig(metricAggregations, conditionTree.build(),
                BasicInfo.newBuilder().setName(intent.getName()).build());
    }
}
