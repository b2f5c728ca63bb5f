package com.pelvanix.programs.analytics.evaluator;

import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.AnaAlgoProperties;

import java.util.List;
import java.util.Set;

/**
 * Works out the scope of an analytics configuration (e.g. an intent): the entities (buckets) each
 * of its conditions applies to.
 *
 * @param <T> the configuration
 */
public interface IScopeEvaluator<T> {

    /** @return the scope the configuration applies to as a whole */
    String getParentScope(T config) throws Exception;

    /**
     * @param forcedCompute whether to compute the scopes anew rather than take ones computed
     *                      before
     * @return the scope of each condition of the configuration as of the time
     */
    List<ConditionScope> getConditionScopes(T config, long ts, boolean forcedCompute) throws Exception;

    /** The entities one condition of a configuration applies to, with its analytics properties. */
    class ConditionScope {

        /** How the condition's entities take part. */
        public enum Scope {
            /** The configuration's own scope. */
            SCOPE_PARENT,
            /** Entities with properties of their own, taking the place of the parent's. */
            SCOPE_EXCEPTION,
            /** Entities left out. */
            SCOPE_EXCLUDE
        }

        private final Scope scope;
        private final String scopeId;
        private final Set<ModelKey> bucketMks;
        private final Set<AnaAlgoProperties> properties;

        public ConditionScope(Scope scope, String scopeId, Set<ModelKey> bucketMks,
                              Set<AnaAlgoProperties> properties) {
            this.scope = scope;
            this.scopeId = scopeId;
            this.bucketMks = bucketMks;
            this.properties = properties;
        }

        public Scope getScope() {
            return scope;
        }

        /** @return the condition's scope id, e.g. comma-separated model keys */
        public String getScopeId() {
            return scopeId;
        }

        /** @return the entities, a set callers may change */
        public Set<ModelKey> getBucketMks() {
            return bucketMks;
        }

        public Set<AnaAlgoProperties> getProperties() {
            return properties;
        }

        @Override
        public String toString() {
            return "ConditionScope{scope=" + scope + ", scopeId=" + scopeId + ", buckets=" + bucketMks.size() + "}";
        }
    }
}
