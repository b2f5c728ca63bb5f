/*
 * Routes scope evaluation for an intent to the evaluator registered for its intent type id, and
 * caches the condition scopes it computes. A lazily created singleton fills a static map from
 * intent type name to evaluator when it is constructed. Three link intent types share one link
 * evaluator, while application performance and application utilisation each get an application
 * evaluator built with edge- or link-application query templates. getConditionScopes first looks
 * in a size- and time-bounded cache keyed by the intent and its aligned timestamp, and calls the
 * delegate only on a miss or when forced. getInstance must run before any lookup, because the map
 * stays empty until the constructor fills it.
 */
package com.pelvanix.programs.analytics.evaluator.intent;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.pelvanix.common.utils.MetricCommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.denormalized.IntentDO;
import com.pelvanix.model.denormalized.KeyValueDO;
import com.pelvanix.model.denormalized.KeyValueSetDO;
import com.pelvanix.programs.analytics.convertor.intent.IntentAnalyticsConfigHelper;
import com.pelvanix.programs.analytics.evaluator.IScopeEvaluator;
import com.pelvanix.programs.analytics.usecase.UseCaseAnalyticsConstants;
import com.pelvanix.query.SearchUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Intent scope evaluator which delegates to the evaluator registered for the intent type and caches condition scopes
 */
public class IntentScopeEvaluator implements IScopeEvaluator<IntentDO> {

    /**
     * Upper bound on cached (intent, aligned ts) entries; Guava evicts entries once the count
     * would exceed this.
     */
    private static final long MAX_SIZE = 10_000;
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, so each cache entry expires thirty minutes after it was
     * written.
     */
    private static final int CACHE_EXPIRY_IN_MILLS = 30 * 60 * 1000;
    private static final Logger logger = LoggerFactory.getLogger(IntentScopeEvaluator.class);

    /**
     * Volatile so that the unsynchronized first check in getInstance sees a fully constructed
     * instance or null, never a partly built one.
     */
    private static volatile IntentScopeEvaluator instance;

    /**
     * The prefix and clause templates for edge applications; each %s receives the joined list of
     * model key parts built by the application evaluator.
     */
    private static final String SDWAN_EDGE_APPLICATION_QUERY = "sdwan edge application";
    private static final String SDWAN_LINK_APPLICATION_QUERY = "sdwan link application";
    private static final String SDWAN_EDGE_APPLICATION_CLAUSE_TEMPLATE = " where dstService.modelKey in (%s)";
    private static final String SDWAN_EDGE_APPLICATION_CATEGORY_CLAUSE_TEMPLATE = " where dstService.veloCloudL7ApplicationCategory.modelKey in (%s)";

    /**
     * Link applications use the same pattern as edge applications, but filter on sdwanApplication
     * instead of dstService.
     */
    private static final String SDWAN_LINK_APPLICATION_CLAUSE_TEMPLATE = " where sdwanApplication.modelKey in (%s)";
    private static final String SDWAN_LINK_APPLICATION_CATEGORY_CLAUSE_TEMPLATE = " where sdwanApplication.veloCloudL7ApplicationCategory.modelKey in (%s)";

    /**
     * Static and shared by every instance; it is filled only by the constructor under the class
     * lock and emptied by destroy, so getParentScope and getConditionScopes fail for every type
     * until getInstance has run.
     */
    private static final Map<String, IScopeEvaluator<IntentDO>> intentToScopeEvaluator = new HashMap<>();

    /**
     * Per instance, so a new instance after destroy starts with an empty cache; with
     * expireAfterWrite, reading an entry does not extend its life.
     */
    private final Cache<Key, List<ConditionScope>> conditionScopesByConfig = CacheBuilder.newBuilder().maximumSize(MAX_SIZE).
                                                                                                             expireAfterWrite(CACHE_EXPIRY_IN_MILLS, TimeUnit.MILLISECONDS).
                                                                                                             build();

    private IntentScopeEvaluator(SearchUtils searchUtils, IntentAnalyticsConfigHelper intentAnalyticsConfigHelper) {
        registerScopeEvaluators(searchUtils, intentAnalyticsConfigHelper);
    }

    /**
     * Double-checked locking: only the call that creates the instance uses the arguments, and
     * later calls return the existing instance whatever they pass.
     */
    public static IntentScopeEvaluator getInstance(SearchUtils searchUtils, IntentAnalyticsConfigHelper intentAnalyticsConfigHelper)
    {
        if (null != instance)
        {
            return instance;
        }
        synchronized (IntentScopeEvaluator.class)
        {
            if (null == instance)
            {
                instance = new IntentScopeEvaluator(searchUtils, intentAnalyticsConfigHelper);
            }
        }
        return instance;
    }

    @VisibleForTesting
    public static void destroy() {
        // Clearing the map and dropping the instance lets the next getInstance register fresh
        // evaluators built with new dependencies.
        if (instance != null) {
            intentToScopeEvaluator.clear();
            instance = null;
        }
    }

    /**
     * Unlike getConditionScopes, nothing is cached here; each call goes straight to the registered
     * delegate or throws IllegalArgumentException for an unknown intent type.
     */
    @Override
    public final String getParentScope(IntentDO intentDO) throws Exception {
        Preconditions.checkNotNull(intentDO);
        logger.info("GetParentScope for intent: {}", intentDO.getModelKey());
        IScopeEvaluator<IntentDO> intentScopeEvaluator = intentToScopeEvaluator.get(intentDO.getIntentTypeId());
        if (null == intentScopeEvaluator) {
            throw new IllegalArgumentException(String.format("No scope evaluator is registered for intentType = %s", intentDO.getIntentTypeId()));
        }
        return intentScopeEvaluator.getParentScope(intentDO);
    }

    @Override
    public List<ConditionScope> getConditionScopes(IntentDO intentDO, long ts, boolean forcedCompute) throws Exception {
        Preconditions.checkNotNull(intentDO);
        logger.info("GetConditionScopes for intent: {} at ts: {}, forcedCompute: {}", intentDO.getModelKey(), ts, forcedCompute);
        // The cache key uses ts passed through upperAlign with 600, so calls whose timestamps
        // align to the same value share an entry, while the delegate still receives the original
        // ts.
        long upperAllignedTs = MetricCommonUtils.upperAlign(ts, 600);
        Key key = new Key(intentDO, upperAllignedTs);
        // A forced compute skips only the cache read; its result is still written back, so it
        // refreshes the entry for later non-forced calls.
        if (!forcedCompute) {
            logger.info("Stale is ok for intentMk: {} at ts: {}", intentDO.getModelKey(), ts);
            List<ConditionScope> conditionScopes = conditionScopesByConfig.getIfPresent(key);
            if (NullOrEmpty.isFalse(conditionScopes)) {
                return conditionScopes;
            }
        }
        IScopeEvaluator<IntentDO> intentScopeEvaluator = intentToScopeEvaluator.get(intentDO.getIntentTypeId());
        if (null == intentScopeEvaluator) {
            throw new IllegalArgumentException(String.format("No scope evaluator is registered for intentType = %s", intentDO.getIntentTypeId()));
        }
        List<ConditionScope> conditionScopes = intentScopeEvaluator.getConditionScopes(intentDO, ts, forcedCompute);
        // Only non-empty results are cached; an intent whose delegate returns null or an empty
        // list gets an empty list and is recomputed on every call.
        if (NullOrEmpty.isFalse(conditionScopes)) {
            conditionScopesByConfig.put(key, conditionScopes);
            return conditionScopes;
        }
        return Collections.emptyList();
    }

    /**
     * Returns the values of all intent and exception params with valueType = SCOPE_CONDITION
     *
     * @return list of condition values, or null if the intent is null
     */
    @Nullable
    public List<String> getIntentConditions(IntentDO intentData) {
        // Values come from intent params first and exception params second, in list order, with
        // duplicates kept.
        if (intentData == null) {
            logger.info("Received null intent data");
            return null;
        }
        List<String> conditionList = new ArrayList<>();
        for (KeyValueSetDO intentParam : intentData.getIntentParamsList()) {
            for (KeyValueDO keyValueDO : intentParam.getKeyValuesList()) {
                if (keyValueDO.getValueType() == KeyValueDO.ValueType.SCOPE_CONDITION) {
                    conditionList.add(keyValueDO.getValue());
                }
            }
        }
        for (KeyValueSetDO intentParam : intentData.getExceptionParamsList()) {
            for (KeyValueDO keyValueDO : intentParam.getKeyValuesList()) {
                if (keyValueDO.getValueType() == KeyValueDO.ValueType.SCOPE_CONDITION) {
                    conditionList.add(keyValueDO.getValue());
                }
            }
        }
        return conditionList;
    }

    /**
     * The link evaluator is one shared object for three intent types; the two application
     * evaluators differ only in the query prefix and clause templates they are given.
     */
    private void registerScopeEvaluators(SearchUtils searchUtils, IntentAnalyticsConfigHelper intentAnalyticsConfigHelper) {
        SDWanLinkScopeEvaluator sdWanLinkScopeEvaluator = new SDWanLinkScopeEvaluator(searchUtils, intentAnalyticsConfigHelper);
        SDWanApplicationScopeEvaluator edgeAppScopeEvaluator = new SDWanApplicationScopeEvaluator(searchUtils, intentAnalyticsConfigHelper,
                                                                                                  SDWAN_EDGE_APPLICATION_QUERY, SDWAN_EDGE_APPLICATION_CLAUSE_TEMPLATE,
                                                                                                  SDWAN_EDGE_APPLICATION_CATEGORY_CLAUSE_TEMPLATE);
        SDWanApplicationScopeEvaluator linkAppScopeEvaluator = new SDWanApplicationScopeEvaluator(searchUtils, intentAnalyticsConfigHelper,
                                                                                                  SDWAN_LINK_APPLICATION_QUERY, SDWAN_LINK_APPLICATION_CLAUSE_TEMPLATE,
                                                                                                  SDWAN_LINK_APPLICATION_CATEGORY_CLAUSE_TEMPLATE);

        intentToScopeEvaluator.put(UseCaseAnalyticsConstants.SDWanConstants.Intent.EDGE_UPLINK_UTILISATION.name(), sdWanLinkScopeEvaluator);
        intentToScopeEvaluator.put(UseCaseAnalyticsConstants.SDWanConstants.Intent.LINK_METERING.name(), sdWanLinkScopeEvaluator);
        intentToScopeEvaluator.put(UseCaseAnalyticsConstants.SDWanConstants.Intent.EDGE_UPLINK_PERFORMANCE.name(), sdWanLinkScopeEvaluator);

        intentToScopeEvaluator.put(UseCaseAnalyticsConstants.SDWanConstants.Intent.APPLICATION_PERFORMANCE.name(), edgeAppScopeEvaluator);

        intentToScopeEvaluator.put(UseCaseAnalyticsConstants.SDWanConstants.Intent.APPLICATION_UTILISATION.name(), linkAppScopeEvaluator);
    }

    /**
     * Key for internal cache
     */
    private static class Key {
        /**
         * Two lookups hit the same cache entry only when Objects.equals holds for their IntentDO
         * values and their aligned timestamps match.
         */
        private IntentDO config;
        private long ts;

        Key(IntentDO config, long ts) {
            this.config = config;
            this.ts = ts;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Key key = (Key) o;
            return ts == key.ts && Objects.equals(config, key.config);
        }

        @Override
        public int hashCode() {
            return Objects.hash(config, ts);
        }
    }
}
