package com.pelvanix.common.product;

import java.util.Optional;

/**
 * The product's feature limits and switches with their default values; a value can be changed for
 * the process with the system property "product.feature.NAME".
 */
public final class ProductFeatures {

    public enum FeatureName {
        MICROSEG_TOPOLOGY_NODE_LIMIT(2000),
        MICROSEG_TOPOLOGY_EDGE_LIMIT(10000),
        MICROSEG_TOPOLOGY_INCLUDE_FLOW_MEMBERS(true),
        RULE_GENERATOR_TOPOLOGY_NODE_LIMIT(2000),
        RULE_GENERATOR_TOPOLOGY_EDGE_LIMIT(10000),
        APP_MEM_NODE_LIMIT(2000),
        APP_MEM_EDGE_LIMIT(10000),
        APP_FLOW_LIMIT(100000),
        FLOW_ANALYTICS_TOP_TALKERS_GROUP_LIMIT(1000L),
        PORT_WIDGET_TABLE_LIMIT(1000),
        TOTAL_IPs_IN_P2P_RULE_EXPORT_LIMIT(100000),
        MEMBER_IPs_IN_P2P_RULE_EXPORT_LIMIT(10000);

        private final Object defaultValue;

        FeatureName(Object defaultValue) {
            this.defaultValue = defaultValue;
        }

        public Object getDefaultValue() {
            return defaultValue;
        }
    }

    private ProductFeatures() {
    }

    /** @return the feature's value, of the type of its default (Integer, Long or Boolean) */
    @SuppressWarnings("unchecked")
    public static <T> Optional<T> get(FeatureName feature) {
        return (Optional<T>) read(feature);
    }

    private static Optional<Object> read(FeatureName feature) {
        String override = System.getProperty("product.feature." + feature.name());
        Object def = feature.getDefaultValue();
        if (override == null) {
            return Optional.of(def);
        }
        if (def instanceof Long) {
            return Optional.of(Long.parseLong(override.trim()));
        }
        if (def instanceof Integer) {
            return Optional.of(Integer.parseInt(override.trim()));
        }
        return Optional.of(Boolean.parseBoolean(override.trim()));
    }
}
