// Stands in for the factory of the analytics engine: it hands out the one in-memory engine
// stand-in (InMemoryAnalyticsClient) of this JVM, so that all programs of a run share its
// configurations. The stores the real engine reads and writes are taken and not used.
package com.pelvanix.analytics.api;

import com.pelvanix.analytics.utils.AnalyticsStoreUtils;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.metricseval.MetricsHelper;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.resourcemanager.ResourceManager;
import com.pelvanix.storage.config.ConfigStore;

public final class AnalyticsClientFactory {

    private static AnalyticsClient instance;

    private AnalyticsClientFactory() {
    }

    public static synchronized AnalyticsClient getInstance(AnalyticsStoreUtils analyticsStoreUtils,
            SearchUtils searchUtils, ResourceManager resourceManager, IPolicyManager policyManager,
            MetricsHelper metricsHelper, ConfigStore configStore) {
        if (instance == null) {
            instance = new InMemoryAnalyticsClient();
        }
        return instance;
    }
}
