/*
 * Resolves the model keys in scope for an application-based intent and removes overlaps between
 * its exception scopes. One class serves both edge and link applications: the query prefix and the
 * destination-service and category clause templates come from the constructor, while the edge and
 * enterprise clauses are fixed. getScope builds a search query from either a predefined scope id
 * plus an enterprise clause or a comma separated list of model keys, then hands it to the
 * inherited getModelKeysFromQuery. doPostProcess sorts the exception condition scopes by object
 * type and strips from each bucket set the keys already held by a higher-priority scope.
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
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Application scope evaluator for sdwan edge/link applications
 */
public class SDWanApplicationScopeEvaluator extends BaseIntentScopeEvaluator {
    private static final String VELOCLOUD_EDGE_CLAUSE_TEMPLATE = " where edge.modelKey in (%s)";
    /**
     * Appended only to predefined-list queries; it begins with " and" because the predefined query
     * text comes before it.
     */
    private static final String ENTERPRISE_CLAUSE_TEMPLATE = " and enterprise.modelKey = '%s'";
    private final String applicationClauseTemplate;
    private final String applicationCategoryClauseTemplate;
    private final String applicationQuery;

    SDWanApplicationScopeEvaluator(SearchUtils searchUtils,
                                   IntentAnalyticsConfigHelper intentAnalyticsConfigHelper,
                                   String applicationQuery,
                                   String applicationClauseTemplate,
                                   String applicationCategoryClauseTemplate) {
        super(searchUtils, intentAnalyticsConfigHelper);
        this.applicationQuery = applicationQuery;
        this.applicationClauseTemplate = applicationClauseTemplate;
        this.applicationCategoryClauseTemplate = applicationCategoryClauseTemplate;
    }

    @Override
    protected final Set<ModelKey> getScope(int cid, ScopeType scopeType, String scopeId, @Nullable List<ReferenceDO> managerList, long ts) throws Exception {
        Preconditions.checkNotNull(scopeType, "ScopeType is null");
        Preconditions.checkNotNull(scopeId, "ScopeId is null for scopeType: " + scopeType);
        // Although the parameter is marked nullable, a null or empty manager list fails here with
        // IllegalArgumentException.
        Preconditions.checkArgument(NullOrEmpty.isFalse(managerList), "Manager list is null or empty");

        // Only the first reference whose model key has the enterprise object type is used; any
        // other enterprise references are ignored.
        Optional<ReferenceDO> enterpriseMk = managerList.stream().filter(mk -> mk.hasModelKey() && ModelKey.create(mk.getModelKey()).getObjectType() == ObjectType.VELOCLOUD_ENTERPRISE_VALUE).findFirst();
        // With no enterprise, the method returns an empty set and runs no query, whatever the
        // scope type.
        if (!enterpriseMk.isPresent()) {
            logger.info("Enterprise is not present in manager list");
            return Collections.emptySet();
        }

        String enterpriseClause = String.format(ENTERPRISE_CLAUSE_TEMPLATE, ModelKey.create(enterpriseMk.get().getModelKey()).getKey());
        logger.info("GetScope for cid: {}, scopeType: {}, scopeId: {}, at ts: {}", cid, scopeType, scopeId, ts);
        switch (scopeType) {
            case SCOPE_PREDEFINED_LIST:
                // For a predefined list, scopeId must be an exact ScopeId constant name; valueOf
                // throws IllegalArgumentException for anything else.
                String query = UseCaseAnalyticsConstants.SDWanConstants.ScopeId.valueOf(scopeId).query + enterpriseClause;
                return getModelKeysFromQuery(cid, query, ts);
            case SCOPE_OBJECTS:
                // Whitespace is stripped before splitting, so "a, b" yields the entries "a" and
                // "b"; each entry is parsed as a model key and only its key part is kept, and this
                // path adds no enterprise clause.
                final String modelKeyStr = scopeId.replaceAll("\\s+", "");
                query = getExceptionQuery(Lists.newArrayList(modelKeyStr.split(",")).stream()
                                               .map(key -> ModelKey.create(key).getKey())
                                               .collect(Collectors.toList()));
                return getModelKeysFromQuery(cid, query, ts);
            default:
                throw new IllegalArgumentException(String.format("Scope type=[%s] is not supported for parent scope with scopeId=[%s]", scopeType, scopeId));
        }
    }

    /**
     * An empty list returns the empty string; otherwise the result is applicationQuery followed by
     * one clause whose in-list is the joined list of all the given keys.
     */
    private String getExceptionQuery(List<String> modelKeys) {
        if (NullOrEmpty.isTrue(modelKeys)) {
            return "";
        }
        final ModelKey mk = ModelKey.create(modelKeys.get(0));
        String exceptionClause = null;
        // object type of the first model key decides which clause is used
        switch (mk.getObjectType()) {
            case ObjectType.VELOCLOUD_EDGE_VALUE:
                exceptionClause = String.format(VELOCLOUD_EDGE_CLAUSE_TEMPLATE, CommonUtils.collectionToCommaSeparatedStringWithSingleQuote(modelKeys));
                break;
            case ObjectType.VELOCLOUD_DESTINATION_SERVICE_VALUE:
                exceptionClause = String.format(applicationClauseTemplate, CommonUtils.collectionToCommaSeparatedStringWithSingleQuote(modelKeys));
                break;
            // Keys whose type matches this case are formatted with the category template supplied
            // to the constructor.
            case 1244:
                exceptionClause = String.format(applicationCategoryClauseTemplate, CommonUtils.collectionToCommaSeparatedStringWithSingleQuote(modelKeys));
                break;
            // Any other object type, including a mix in which the first entry is unsupported, ends
            // the evaluation with IllegalArgumentException.
            default:
                throw new IllegalArgumentException(String.format("ObjectType:[%s] is not supported for exception", mk.getObjectType()));
        }
        return applicationQuery + exceptionClause;
    }

    /**
     * Runs no query: for the two all-applications parent scope ids, the exception keys are
     * returned as a new set, and any other ScopeId constant throws.
     */
    @Override
    protected final Set<ModelKey> getExceptionScope(int cid, String parentScopeId, Collection<ModelKey> exceptionModelKeysWithoutParentScope, long ts) {
        logger.info("GetExceptionScope for cid: {}, parentScopeId: {}, exceptionModelKeys size: {}, ts: {}", cid, parentScopeId, exceptionModelKeysWithoutParentScope.size(), ts);
        UseCaseAnalyticsConstants.SDWanConstants.ScopeId scopeId = UseCaseAnalyticsConstants.SDWanConstants.ScopeId.valueOf(parentScopeId);
        switch (scopeId) {
            case SCOPE_ALL_EDGE_APPLICATIONS:
            case SCOPE_ALL_LINK_APPLICATIONS:
                return new HashSet<>(exceptionModelKeysWithoutParentScope);
            default:
                throw new IllegalArgumentException(String.format("scopeId:[%s] is not supported for Application scope evaluator", scopeId));
        }
    }

    @Override
    protected void doPostProcess(List<IScopeEvaluator.ConditionScope> conditionScopes) {
        if (NullOrEmpty.isTrue(conditionScopes)) {
            return;
        }
        List<IScopeEvaluator.ConditionScope> exceptionConditionScope = conditionScopes.stream().filter(c -> c.getScope() != IScopeEvaluator.ConditionScope.Scope.SCOPE_PARENT)
                                                                     .collect(Collectors.toList());
        // order exceptions by priority: destination service, then application category, then edge
        exceptionConditionScope.sort((first, second) -> {
            // Each scope's type is read from the first comma separated entry of its scopeId, so
            // one entry decides the priority of the whole scope.
            final ObjectType ota = ObjectType.forNumber(ModelKey.create(Lists.newArrayList(first.getScopeId().split(",")).get(0)).getObjectType());
            final ObjectType otb = ObjectType.forNumber(ModelKey.create(Lists.newArrayList(second.getScopeId().split(",")).get(0)).getObjectType());

            // Returns 0 for equal types and 1 when the first scope ranks below the second; every
            // other pair returns -1. For [edge, destination service], comparing edge with
            // destination service returns 1, so destination service sorts first.
            if ((ota == ObjectType.VELOCLOUD_DESTINATION_SERVICE &&
                 otb == ObjectType.VELOCLOUD_DESTINATION_SERVICE) ||
                (ota == ObjectType.VELOCLOUD_L7_APPLICATION_CATEGORY &&
                 otb == ObjectType.VELOCLOUD_L7_APPLICATION_CATEGORY) ||
                (ota == ObjectType.VELOCLOUD_EDGE &&
                 otb == ObjectType.VELOCLOUD_EDGE)) {
                return 0;
            } else if ((ota == ObjectType.VELOCLOUD_L7_APPLICATION_CATEGORY &&
                        otb == ObjectType.VELOCLOUD_DESTINATION_SERVICE) ||
                       (ota == ObjectType.VELOCLOUD_EDGE &&
                        otb == ObjectType.VELOCLOUD_DESTINATION_SERVICE) ||
                       (ota == ObjectType.VELOCLOUD_EDGE &&
                        otb == ObjectType.VELOCLOUD_L7_APPLICATION_CATEGORY)) {
                return 1;
            }
            return -1;
        });

        // Each scope, already trimmed by the scopes before it, removes its keys from every later
        // scope. For example, A{1,2}, B{2,3}, C{3,4} becomes A{1,2}, B{3}, C{4}.
        for (int i = 0; i < exceptionConditionScope.size() - 1; i++) {
            final Set<ModelKey> highPriorityMks = exceptionConditionScope.get(i).getBucketMks();
            for (int j = i + 1; j < exceptionConditionScope.size(); j++) {
                final Set<ModelKey> bucketMks = exceptionConditionScope.get(j).getBucketMks();
                final Iterator<ModelKey> iterator = bucketMks.iterator();
                while (iterator.hasNext()) {
                    final ModelKey modelKey = iterator.next();
                    if (highPriorityMks.contains(modelKey)) {
                        iterator.remove();
                    }
                }
            }
        }
    }
}
