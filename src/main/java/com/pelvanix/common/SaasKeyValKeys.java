package com.pelvanix.common;

/**
 * Keys of the key-value store entries that the cloning of data between deployments uses.
 */
public final class SaasKeyValKeys {

    private static final String PRODUCER_AD_MAPPING_KEY = "saas_producer_admin_domain_mapping";
    private static final String SYSTEM_AD_MAPPING_KEY = "saas_system_admin_domain_mapping";
    private static final String CLONING_ROLE_KEY_PREFIX = "saas_cloning_enabled_";

    private SaasKeyValKeys() {
    }

    /** @return the key of a customer's admin domain mapping on the deployment that clones its data out */
    public static String getProducerADMappingKey() {
        return PRODUCER_AD_MAPPING_KEY;
    }

    /** @return the key of a customer's admin domain mapping on this deployment */
    public static String getSystemADMappingKey() {
        return SYSTEM_AD_MAPPING_KEY;
    }

    /** @return the key of the system entry that says whether this deployment plays a cloning role */
    public static String getCloningEnabledKey(String role) {
        return CLONING_ROLE_KEY_PREFIX + role.toLowerCase();
    }
}
