/*
 * Base threshold rule handler: every anchor entity counts as applicable, and the threshold is the
 * value configured on the rule's metric. Subclasses override one or both steps.
 */
package com.pelvanix.programs.threshold;

import com.pelvanix.metrics.threshold.ThresholdRule;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.system.IEntitySource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DefaultThresholdRuleHandler {
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected boolean isApplicable(IEntity anchorEntity, IEntitySource entitySource) {
        return true;
    }

    protected double getThresholdValue(ThresholdRule.Metric metric, IEntity anchorEntity) {
        return metric.getThreshold().getValue();
    }
}
