/*
 * Declares the contract for use-case handlers that relate intents, intent contexts and entities
 * through model keys, and that gather analytics properties and buckets per scope with the help of
 * a scope evaluator. Every method may throw any checked exception. Two nested holders carry the
 * results: entities grouped by intent, and properties with buckets for one scope.
 */
package com.pelvanix.programs.analytics.usecase;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.analytics.api.BucketEntry;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.AnaAlgoProperties;
import com.pelvanix.model.denormalized.IntentDO;
import com.pelvanix.programs.analytics.evaluator.IScopeEvaluator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IUseCaseHandler {

    List<BucketEntriesByScope> getAnalyticsPropertiesWithBuckets(final IntentDO intent, final ListeningExecutorService executorService, final IScopeEvaluator<IntentDO> scopeEvaluator) throws Exception;

    BucketEntriesByScope getBucketsForMK(final IntentDO intent, final ModelKey mk, final IScopeEvaluator<IntentDO> scopeEvaluator) throws Exception;

    Set<ModelKey> filterIntents(final ModelKey entityMk, final Set<ModelKey> allKnownIntentContextMks, final IScopeEvaluator<IntentDO> scopeEvaluator) throws Exception;

    Set<ModelKey> getIntentContextMksForEntity(final ModelKey entityMk) throws Exception;

    Set<ModelKey> getEntities(final ModelKey intentMk, final Set<ModelKey> intentMks) throws Exception;

    EntitiesByIntentsResponse getEntitiesByIntents(final Set<ModelKey> intentContextMks, final Set<ModelKey> entityMks, final IScopeEvaluator<IntentDO> scopeEvaluator) throws Exception;

    /**
     * Holds the entity keys that belong to each intent key.
     */
    final class EntitiesByIntentsResponse {
        private final Map<ModelKey, Set<ModelKey>> entitiesByIntent;

        /**
         * Copies the given map into a new HashMap, so later puts or removes on the caller's map do
         * not show here; the value sets themselves are shared, not copied. A null argument fails
         * in putAll with NullPointerException.
         */
        public EntitiesByIntentsResponse(final Map<ModelKey, Set<ModelKey>> entitiesByIntent) {
            final java.util.Map<ModelKey, Set<ModelKey>> tmpEntitiesByIntent = new HashMap<>();
            tmpEntitiesByIntent.putAll(entitiesByIntent);
            this.entitiesByIntent = tmpEntitiesByIntent;
        }

        /**
         * Returns the internal copy itself, so a caller that changes it changes this response.
         */
        public Map<ModelKey, Set<ModelKey>> getEntitiesByIntent() {
            return entitiesByIntent;
        }
    }

    /**
     * Groups a set of analytics properties and a set of bucket entries under one scope.
     */
    final class BucketEntriesByScope {
        private final Set<AnaAlgoProperties> properties;
        private final Set<BucketEntry> buckets;
        private final IScopeEvaluator.ConditionScope.Scope scope;

        /**
         * Stores the given sets as they are, with no copying and no null checks.
         */
        public BucketEntriesByScope(final Set<AnaAlgoProperties> properties, final Set<BucketEntry> buckets,
                                    final IScopeEvaluator.ConditionScope.Scope scope) {
            this.properties = properties;
            this.buckets = buckets;
            this.scope = scope;
        }

        public Set<AnaAlgoProperties> getProperties() {
            return properties;
        }

        public Set<BucketEntry> getBuckets() {
            return buckets;
        }

        public IScopeEvaluator.ConditionScope.Scope getScope() {
            return scope;
        }
    }
}
