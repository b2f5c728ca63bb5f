package com.pelvanix.programs.analytics.convertor.intent;

import com.pelvanix.analytics.api.utils.MetricUnitConverter;
import com.pelvanix.model.denormalized.AnaAlgoProperties;
import com.pelvanix.model.denormalized.IntentDO;
import com.pelvanix.model.denormalized.KeyValueDO;
import com.pelvanix.model.denormalized.KeyValueSetDO;
import com.pelvanix.model.denormalized.ScopeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Reads the analytics configuration out of an intent's parameters. Each parameter set of an
 * intent is one condition: its SCOPE_CONDITION value names the objects the condition applies to,
 * either a predefined scope (e.g. "SCOPE_ALL_UPLINKS") or comma-separated model keys, and its other
 * values are the condition's analytics parameters. The intent parameters hold the parent
 * condition, the exception parameters the exceptions to it.
 */
public class IntentAnalyticsConfigHelper {

    private final MetricUnitConverter metricUnitConverter;

    public IntentAnalyticsConfigHelper(MetricUnitConverter metricUnitConverter) {
        this.metricUnitConverter = metricUnitConverter;
    }

    public MetricUnitConverter getMetricUnitConverter() {
        return metricUnitConverter;
    }

    /** The objects one condition applies to, and its analytics parameters. */
    public static final class ScopeCondition {
        private final ScopeType scopeType;
        private final String scopeId;
        private final Set<AnaAlgoProperties> properties;

        public ScopeCondition(ScopeType scopeType, String scopeId, Set<AnaAlgoProperties> properties) {
            this.scopeType = scopeType;
            this.scopeId = scopeId;
            this.properties = properties;
        }

        public ScopeType getScopeType() {
            return scopeType;
        }

        /** @return the predefined scope's name, or the comma-separated model keys */
        public String getScopeId() {
            return scopeId;
        }

        public Set<AnaAlgoProperties> getProperties() {
            return properties;
        }
    }

    /**
     * @return the parent condition: that of the first intent parameter set with a scope
     * @throws IllegalArgumentException when the intent has none
     */
    public ScopeCondition getParentCondition(IntentDO intent) {
        List<ScopeCondition> conditions = getConditions(intent.getIntentParamsList());
        if (conditions.isEmpty()) {
            throw new IllegalArgumentException("No scope condition in intent " + intent.getModelKey());
        }
        return conditions.get(0);
    }

    /** @return the exception conditions, in the order of the exception parameter sets */
    public List<ScopeCondition> getExceptionConditions(IntentDO intent) {
        return getConditions(intent.getExceptionParamsList());
    }

    private static List<ScopeCondition> getConditions(List<KeyValueSetDO> paramSets) {
        List<ScopeCondition> conditions = new ArrayList<>();
        for (KeyValueSetDO paramSet : paramSets) {
            String scope = null;
            AnaAlgoProperties.Builder properties = AnaAlgoProperties.newBuilder();
            for (KeyValueDO keyValue : paramSet.getKeyValuesList()) {
                if (keyValue.getValueType() == KeyValueDO.ValueType.SCOPE_CONDITION) {
                    scope = keyValue.getValue();
                } else {
                    properties.addParams(keyValue);
                }
            }
            if (scope != null) {
                conditions.add(new ScopeCondition(getScopeType(scope), scope.replaceAll("\\s+", ""),
                        Collections.singleton(properties.build())));
            }
        }
        return conditions;
    }

    /** Model keys ("customerId:objectType:objectId") hold colons; predefined scope names do not. */
    private static ScopeType getScopeType(String scope) {
        return scope.contains(":") ? ScopeType.SCOPE_OBJECTS : ScopeType.SCOPE_PREDEFINED_LIST;
    }
}
