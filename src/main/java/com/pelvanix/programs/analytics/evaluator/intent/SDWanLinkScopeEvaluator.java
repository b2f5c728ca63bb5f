/*
 * Resolves the link model keys in scope for link-based intents and makes their exception scopes
 * disjoint. getScope queries either a predefined scope id's query plus an enterprise clause, or
 * the links whose edge is in a given comma separated list of model keys; both paths go through the
 * inherited getModelKeysFromQuery. getExceptionScope narrows the parent scope's query to the given
 * exception keys. doPostProcess keeps each bucket key only in the earliest exception scope that
 * holds it, in list order.
 */
package com.pelvanix.programs.analytics.evaluator.intent;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.denormalized.ScopeType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.analytics.convertor.intent.IntentAnalyticsConfigHelper;
import com.pelvanix.programs.analytics.evaluator.IScopeEvaluator;
import com.pelvanix.programs.analytics.usecase.UseCaseAnalyticsConstants;
import com.pelvanix.query.SearchUtils;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Scope evaluator for sdwan link intents
 */
public final class SDWanLinkScopeEvaluator extends BaseIntentScopeEvaluator {
    /**
     * Appended to a predefined scope's query in getExceptionScope, so the result is limited to the
     * listed key parts within that parent scope.
     */
    private static final String MODEL_KEYS_CLAUSE_TEMPLATE = " and modelKey in (%s)";
    private static final String ENTERPRISE_CLAUSE_TEMPLATE = " and enterprise.modelKey = '%s'";
    /**
     * The query used for explicit edge lists; unlike the predefined path, no enterprise clause is
     * appended to it.
     */
    private static final String VELOCLOUD_LINK_EDGE_QUERY = "sdwan link where edge.modelKey in (%s)";

    SDWanLinkScopeEvaluator(SearchUtils searchUtils, IntentAnalyticsConfigHelper intentAnalyticsConfigHelper) {
        super(searchUtils, intentAnalyticsConfigHelper);
    }

    @Override
    protected final Set<ModelKey> getScope(int cid, ScopeType scopeType, String scopeId, @Nullable List<ReferenceDO> managerList, long ts) throws Exception {
        Preconditions.checkNotNull(scopeType, "ScopeType is null");
        Preconditions.checkNotNull(scopeId, "ScopeId is null for scopeType: " + scopeType);
        // A null or empty manager list throws IllegalArgumentException despite the nullable
        // annotation.
        Preconditions.checkArgument(NullOrEmpty.isFalse(managerList), "Manager list is null or empty");

        // The enterprise clause uses the key part of the first manager reference with the
        // enterprise object type; without one, the method returns an empty set and runs no query.
        Optional<ReferenceDO> enterpriseMk = managerList.stream().filter(mk -> mk.hasModelKey() && ModelKey.create(mk.getModelKey()).getObjectType() == ObjectType.VELOCLOUD_ENTERPRISE_VALUE).findFirst();
        if (!enterpriseMk.isPresent()) {
            logger.info("Enterprise is not present in manager list");
            return Collections.emptySet();
        }

        String enterpriseClause = String.format(ENTERPRISE_CLAUSE_TEMPLATE, ModelKey.create(enterpriseMk.get().getModelKey()).getKey());
        logger.info("GetScope for cid: {}, scopeType: {}, scopeId: {}, at ts: {}", cid, scopeType, scopeId, ts);
        switch (scopeType) {
            case SCOPE_PREDEFINED_LIST:
                // scopeId must be an exact ScopeId constant name here; an unknown name makes
                // valueOf throw IllegalArgumentException.
                String query = UseCaseAnalyticsConstants.SDWanConstants.ScopeId.valueOf(scopeId).query + enterpriseClause;
                return getModelKeysFromQuery(cid, query, ts);
            case SCOPE_OBJECTS:
                // Removing whitespace first turns a scopeId of "e1, e2" into two entries, each
                // reduced to its key part before being joined into the edge clause.
                final String modelKeyStr = scopeId.replaceAll("\\s+", "");
                query = String.format(VELOCLOUD_LINK_EDGE_QUERY, CommonUtils.collectionToCommaSeparatedStringWithSingleQuote(Lists.newArrayList(modelKeyStr.split(",")).stream()
                                                                                                                                     .map(key -> ModelKey.create(key).getKey())
                                                                                                                                     .collect(Collectors.toList())));
                return getModelKeysFromQuery(cid, query, ts);
            default:
                throw new IllegalArgumentException(String.format("Scope type=[%s] is not supported for parent scope with scopeId=[%s]", scopeType, scopeId));
        }
    }

    /**
     * parentScopeId must be a ScopeId constant name, because its query is the base that the model
     * key clause narrows.
     */
    @Override
    protected final Set<ModelKey> getExceptionScope(int cid, String parentScopeId, Collection<ModelKey> exceptionModelKeysWithoutParentScope, long ts) throws Exception {
        logger.info("GetExceptionScope for cid: {}, parentScopeId: {}, exceptionModelKeys size: {}, ts: {}", cid, parentScopeId, exceptionModelKeysWithoutParentScope.size(), ts);
        // An empty or null collection short-circuits to an empty set, so an in-list with no keys
        // is never queried.
        if (NullOrEmpty.isTrue(exceptionModelKeysWithoutParentScope)) {
            return Collections.emptySet();
        }
        return getModelKeysFromQuery(cid,
                                     UseCaseAnalyticsConstants.SDWanConstants.ScopeId.valueOf(parentScopeId).query + String.format(MODEL_KEYS_CLAUSE_TEMPLATE,
                                                                                                         CommonUtils.collectionToCommaSeparatedStringWithSingleQuote(exceptionModelKeysWithoutParentScope.stream()
                                                                                                                                                                                         .map(mk -> mk.getKey())
                                                                                                                                                                                         .collect(Collectors.toList()))),
                                     ts);
    }

    /**
     * Unlike the application evaluator, this one does not sort, so the order in which the caller
     * supplies the scopes decides which scope keeps a shared key.
     */
    @Override
    protected void doPostProcess(List<IScopeEvaluator.ConditionScope> conditionScopes) {
        if (NullOrEmpty.isTrue(conditionScopes)) {
            return;
        }
        final List<IScopeEvaluator.ConditionScope> exceptionScopes = conditionScopes.stream().filter(c -> c.getScope() != IScopeEvaluator.ConditionScope.Scope.SCOPE_PARENT)
                                                                            .collect(Collectors.toList());
        // a bucket model key stays only in the first exception scope that contains it
        final Set<ModelKey> usedBucketMks = new HashSet<>();
        // For example, A{1,2}, B{2,3}, C{1,3,4} becomes A{1,2}, B{3}, C{4}.
        for (IScopeEvaluator.ConditionScope exceptionScope : exceptionScopes) {
            exceptionScope.getBucketMks().removeIf(usedBucketMks::contains);
            // The set is added after it has been trimmed, so usedBucketMks always equals the union
            // of the scopes processed so far.
            usedBucketMks.addAll(exceptionScope.getBucketMks());
        }
    }
}
