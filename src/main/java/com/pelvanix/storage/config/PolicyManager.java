/*
 * Resolves policy values per customer from three layers, with later layers overwriting same-named
 * keys of earlier ones: system properties named policy.namespace.key, then the system-wide JSON
 * stored under customer -1, then the customer's own stored JSON. Every read goes through
 * getTenantPolicy, which builds a fresh merged map on each call, so each read hits the key-value
 * store. setSystemValue reads, changes and writes back only the customer's stored layer. Typed
 * reads convert the raw merged value to the type of the caller's default.
 */
package com.pelvanix.storage.config;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.Futures;
import com.pelvanix.common.utils.IPolicyManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Policy manager over a config store. The policy of a customer is kept as JSON
 * (namespace -> key -> value) in the store's key-value store under {@link #POLICY_KEY}; the
 * system-wide policy is that of customer -1. Below both come system properties named
 * "policy.&lt;namespace&gt;.&lt;key&gt;", e.g. -Dpolicy.samzaJobConfiguration.disabled=1,2.
 */
public class PolicyManager implements IPolicyManager {

    public static final String POLICY_KEY = "tenant-policy";
    public static final String SYSTEM_PROPERTY_PREFIX = "policy.";
    private static final int SYSTEM_CUSTOMER_ID = -1;
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final TypeReference<Map<String, Map<String, Object>>> POLICY_TYPE =
            new TypeReference<Map<String, Map<String, Object>>>() {
            };

    private final ConfigStore configStore;

    private PolicyManager(ConfigStore configStore) {
        this.configStore = configStore;
    }

    /**
     * @return a policy manager reading the policies kept in the config store, over the policy
     * values given as system properties
     */
    public static PolicyManager loadFromSystemProperties(ConfigStore configStore) {
        return new PolicyManager(configStore);
    }

    /** The same, over the config store of the type. */
    public static PolicyManager loadFromSystemProperties(ConfigStoreFactory.StoreType storeType) {
        return loadFromSystemProperties(ConfigStoreFactory.getInstance().getOrCreateStore(storeType));
    }

    @Override
    public <T> T getSystemValue(int customerId, String namespace, String property, T defaultValue) {
        Object value = getSystemValue(customerId, namespace, property);
        // A missing value yields the default, but present text that does not parse, such as "abc"
        // for an Integer default, throws NumberFormatException from convert.
        return value == null ? defaultValue : convert(value, defaultValue);
    }

    @Override
    public Object getSystemValue(int customerId, String namespace, String property) {
        return getValue(getTenantPolicy(customerId), namespace, property);
    }

    @Override
    public void setSystemValue(int customerId, String namespace, String property, Object value) {
        // Only the customer's stored layer is read, so values from system properties and from
        // customer -1 are not copied into the customer's JSON when it is written back.
        Map<String, Map<String, Object>> policy = readPolicy(customerId);
        policy.computeIfAbsent(namespace, n -> new HashMap<>()).put(property, value);
        try {
            // The get() blocks until the write finishes, so a read right after sees the new value;
            // any failure is rethrown unchecked.
            configStore.getKeyValStore().set(customerId, POLICY_KEY, MAPPER.writeValueAsString(policy),
                    Long.MAX_VALUE).get();
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    @Override
    public Map<String, Map<String, Object>> getTenantPolicy(int customerId) {
        Map<String, Map<String, Object>> policy = new HashMap<>();
        for (String name : System.getProperties().stringPropertyNames()) {
            // The search for a dot starts past the prefix, so for "policy.a.b.c" the namespace is
            // "a" and the key is "b.c". A name with no second dot gives -1 and is skipped.
            int dot = name.indexOf('.', SYSTEM_PROPERTY_PREFIX.length());
            if (name.startsWith(SYSTEM_PROPERTY_PREFIX) && dot > 0) {
                policy.computeIfAbsent(name.substring(SYSTEM_PROPERTY_PREFIX.length(), dot), n -> new HashMap<>())
                        .put(name.substring(dot + 1), System.getProperty(name));
            }
        }
        // The stored system-wide policy overrides system properties, and the customer's policy
        // then overrides both. Customer -1 is read only once.
        merge(policy, readPolicy(SYSTEM_CUSTOMER_ID));
        if (customerId != SYSTEM_CUSTOMER_ID) {
            merge(policy, readPolicy(customerId));
        }
        return policy;
    }

    @Override
    public Object getValue(Map<String, Map<String, Object>> tenantPolicy, String namespace, String property) {
        Map<String, Object> values = tenantPolicy.get(namespace);
        return values == null ? null : values.get(property);
    }

    @Override
    public Map<String, Object> policyToMap(Map<String, Map<String, Object>> tenantPolicy, String namespace) {
        // Returns a copy, so a caller changing the map does not alter the tenant policy.
        return new HashMap<>(tenantPolicy.getOrDefault(namespace, new HashMap<>()));
    }

    private Map<String, Map<String, Object>> readPolicy(int customerId) {
        // A customer with nothing stored gets an empty map, which contributes nothing when merged.
        String json = Futures.getUnchecked(configStore.getKeyValStore().get(customerId, POLICY_KEY));
        if (json == null) {
            return new HashMap<>();
        }
        try {
            return MAPPER.readValue(json, POLICY_TYPE);
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    private static void merge(Map<String, Map<String, Object>> policy, Map<String, Map<String, Object>> over) {
        // Values are merged key by key within each namespace, so a later layer replaces single
        // keys rather than whole namespaces.
        over.forEach((namespace, values) -> policy.computeIfAbsent(namespace, n -> new HashMap<>()).putAll(values));
    }

    /**
     * Converts a policy value (a string from a system property, or a JSON number, boolean, string
     * or list) to the type of the default value.
     */
    @SuppressWarnings("unchecked")
    private static <T> T convert(Object value, T defaultValue) {
        // With a null default there is no type to convert to, so the raw value is returned.
        if (defaultValue == null) {
            return (T) value;
        }
        // A JSON list such as [1, 2] becomes "1,2", which a String[] default then splits into
        // {"1", "2"}.
        String text = value instanceof Collection ? String.join(",", ((Collection<?>) value).stream()
                .map(String::valueOf).toArray(String[]::new)) : String.valueOf(value).trim();
        Object converted;
        if (defaultValue instanceof Long) {
            converted = Long.valueOf(text);
        } else if (defaultValue instanceof Integer) {
            converted = Integer.valueOf(text);
        } else if (defaultValue instanceof Double) {
            converted = Double.valueOf(text);
        } else if (defaultValue instanceof Boolean) {
            // Any text other than "true", in any case, gives false.
            converted = Boolean.valueOf(text);
        } else if (defaultValue instanceof String[]) {
            converted = text.isEmpty() ? new String[0] : text.split("\\s*,\\s*");
        } else if (defaultValue instanceof String) {
            converted = text;
        } else {
            // For other default types the raw value is returned, so a mismatch surfaces as
            // ClassCastException where the caller uses it.
            converted = value;
        }
        return (T) converted;
    }
}
