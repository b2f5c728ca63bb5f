package com.pelvanix.programs.analytics.toptalkers;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

/**
 * Encapsulate program result immediately after processing one batch of rows.
 */
class TopTalkersProcessorResult {
    // Map of aggregates key to its metric aggregates bucket
    private final Object2ObjectMap<AggregatesKey, AggregatesBucket> topTalkersAggregates;

    TopTalkersProcessorResult() {
        this.topTalkersAggregates = new Object2ObjectOpenHashMap<>();
    }

    // aggregates present in currentResult
    public Object2ObjectMap<AggregatesKey, AggregatesBucket> getTopTalkersAggregates() {
        return topTalkersAggregates;
    }
}
