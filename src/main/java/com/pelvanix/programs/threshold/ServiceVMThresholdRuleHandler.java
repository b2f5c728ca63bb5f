/*
 * Links service VM threshold rules to the role-keyed rule table from ServiceVMEventConfigLoader. A
 * VM qualifies when any of its role object types has an entry in that table. Its threshold for a
 * metric comes from that entry's metric list rather than from the rule.
 */
package com.pelvanix.programs.threshold;

import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.events.MetricThreshold;
import com.pelvanix.events.ServiceVMEventRule;
import com.pelvanix.events.infra.ServiceVMEventConfigLoader;
import com.pelvanix.metrics.threshold.ThresholdRule;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.system.IEntitySource;
import com.pelvanix.model.protobufs.ObjectType;

import java.util.List;
import java.util.Map;
import java.util.Set;

class ServiceVMThresholdRuleHandler extends DefaultThresholdRuleHandler {
    @Override
    protected boolean isApplicable(IEntity anchorEntity, IEntitySource entitySource) {
        Set<Reference> roles = getRoles(anchorEntity);
        if (NullOrEmpty.isTrue(roles)) {
            return false;
        }

        Map<ObjectType, ServiceVMEventRule> rulesMap = ServiceVMEventConfigLoader.getRulesMap();
        for (Reference role : roles) {
            // The role's numeric object type is converted to the enum. The first role found in the
            // table makes the VM applicable, and later roles are not checked.
            ObjectType roleObjectType = ObjectType.valueOf(role.getModelKey().getObjectType());
            if (rulesMap.keySet().contains(roleObjectType)) {
                return true;
            }
        }
        logger.warn("Assigned roles {} to vm are not defined in Service VM config file {} ", roles, rulesMap.keySet());
        return false;
    }

    @Override
    protected double getThresholdValue(ThresholdRule.Metric metric, IEntity anchorEntity) {
        Map<ObjectType, ServiceVMEventRule> rulesMap = ServiceVMEventConfigLoader.getRulesMap();
        Set<Reference> roles = getRoles(anchorEntity);
        // Roles are scanned in set iteration order, and the first matching metric name wins. If
        // roles A and B both list the metric, A's value is returned only when A is iterated first.
        for (Reference role : CollectionUtils.emptyIfNull(roles)) {
            ServiceVMEventRule serviceVMEventRule = rulesMap.get(ObjectType.valueOf(role.getModelKey().getObjectType()));
            if (serviceVMEventRule != null) {
                List<MetricThreshold> metricThresholdList = serviceVMEventRule.getMetricThresholdList();
                for (MetricThreshold metricThreshold : metricThresholdList) {
                    if (metric.getName().equals(metricThreshold.getMetricName())) {
                        return metricThreshold.getThreshold();
                    }
                }
            }
        }
        // Reached when no role entry names this metric, including when the anchor is null or not a
        // VM.
        throw new RuntimeException("Threshold not found");
    }

    /**
     * Returns null, not an empty set, for a null or non-VM anchor; both callers guard against
     * that.
     */
    private Set<Reference> getRoles(IEntity anchorEntity) {
        if (anchorEntity == null || !(anchorEntity instanceof VirtualMachineData)) {
            return null;
        }
        return ((VirtualMachineData) anchorEntity).getRoles();
    }
}
