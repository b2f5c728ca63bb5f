package com.pelvanix.programs.analytics.evaluator.intent;

import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.IntentDO;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.denormalized.ScopeType;
import com.pelvanix.programs.analytics.convertor.intent.IntentAnalyticsConfigHelper;
import com.pelvanix.programs.analytics.convertor.intent.IntentAnalyticsConfigHelper.ScopeCondition;
import com.pelvanix.programs.analytics.evaluator.IScopeEvaluator;
import com.pelvanix.query.SearchUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Works out the scopes of an intent of one kind: the entities of its parent condition, as the
 * kind's {@link #getScope} finds them, and those of each exception condition, as its
 * {@link #getExceptionScope} narrows the exception's objects to the parent scope. The kind then
 * settles entities shared by several exceptions in {@link #doPostProcess}.
 */
public abstract class BaseIntentScopeEvaluator implements IScopeEvaluator<IntentDO> {

    protected final Logger logger = LoggerFactory.getLogger(getClass());
    protected final SearchUtils searchUtils;
    protected final IntentAnalyticsConfigHelper intentAnalyticsConfigHelper;

    protected BaseIntentScopeEvaluator(SearchUtils searchUtils, IntentAnalyticsConfigHelper intentAnalyticsConfigHelper) {
        this.searchUtils = searchUtils;
        this.intentAnalyticsConfigHelper = intentAnalyticsConfigHelper;
    }

    /** @return the entities of a scope of the customer at the time, within the intent's managers */
    protected abstract Set<ModelKey> getScope(int cid, ScopeType scopeType, String scopeId,
                                              @Nullable List<ReferenceDO> managerList, long ts) throws Exception;

    /** @return the entities of the parent scope that the exception's objects stand for */
    protected abstract Set<ModelKey> getExceptionScope(int cid, String parentScopeId,
                                                       Collection<ModelKey> exceptionModelKeysWithoutParentScope,
                                                       long ts) throws Exception;

    /** Settles the condition scopes once all are computed, e.g. an entity in several exceptions. */
    protected abstract void doPostProcess(List<ConditionScope> conditionScopes);

    @Override
    public String getParentScope(IntentDO intent) {
        return intentAnalyticsConfigHelper.getParentCondition(intent).getScopeId();
    }

    /**
     * @return the parent scope first, then one exception scope per exception condition, in order
     */
    @Override
    public List<ConditionScope> getConditionScopes(IntentDO intent, long ts, boolean forcedCompute) throws Exception {
        int cid = ModelKey.create(intent.getModelKey()).getCustomerId();
        ScopeCondition parent = intentAnalyticsConfigHelper.getParentCondition(intent);
        List<ConditionScope> conditionScopes = new ArrayList<>();
        conditionScopes.add(new ConditionScope(ConditionScope.Scope.SCOPE_PARENT, parent.getScopeId(),
                new HashSet<>(getScope(cid, parent.getScopeType(), parent.getScopeId(), intent.getManagersList(), ts)),
                parent.getProperties()));
        for (ScopeCondition exception : intentAnalyticsConfigHelper.getExceptionConditions(intent)) {
            Set<ModelKey> exceptionMks = new HashSet<>();
            if (exception.getScopeType() == ScopeType.SCOPE_OBJECTS) {
                for (String key : exception.getScopeId().split(",")) {
                    exceptionMks.add(ModelKey.create(key));
                }
            } else {
                exceptionMks.addAll(getScope(cid, exception.getScopeType(), exception.getScopeId(),
                        intent.getManagersList(), ts));
            }
            conditionScopes.add(new ConditionScope(ConditionScope.Scope.SCOPE_EXCEPTION, exception.getScopeId(),
                    new HashSet<>(getExceptionScope(cid, parent.getScopeId(), exceptionMks, ts)),
                    exception.getProperties()));
        }
        doPostProcess(conditionScopes);
        logger.info("Condition scopes of intent {} at {}: {}", intent.getModelKey(), ts, conditionScopes);
        return conditionScopes;
    }

    /** @return the entities the search query finds among the customer's objects as they were at the time */
    protected Set<ModelKey> getModelKeysFromQuery(int cid, String query, long ts) throws Exception {
        SearchUtils.QueryResult result = searchUtils.runSearch(cid, query, ts, ts, true).get();
        Set<ModelKey> modelKeys = new HashSet<>();
        if (result != null && result.docIds != null) {
            result.docIds.mkIter((idx, customerId, objectType, objectId) -> {
                modelKeys.add(ModelKey.create(customerId, objectType, objectId));
                return true;
            });
        }
        return modelKeys;
    }
}
