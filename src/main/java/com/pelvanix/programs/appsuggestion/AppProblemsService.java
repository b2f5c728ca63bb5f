/*
 * Finds which applications have open problems and which tier pairs of an application have open
 * tier-to-tier threshold events, by building and running search queries for one customer.
 * getAppsWithProblems turns endpoint model keys into an endpoint query, maps each matching
 * endpoint back to its application ids, and can also query applications and tiers directly.
 * getTierToTierThresholdEvents loads an application's tiers, collects open problem events on them,
 * loads the threshold events in batches, and groups them by tier pair. Both methods log and
 * swallow any exception and return whatever they had collected by then.
 */
package com.pelvanix.programs.appsuggestion;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.common.Clock;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.AnalyticsThresholdEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.SearchFields;
import com.pelvanix.model.denormalized.ArkinGroup;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.plan2.Query;
import com.pelvanix.programlibrary.EventUtils;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.parser.Expression;
import com.pelvanix.query.parser.ParserUtils;
import com.pelvanix.query.runner.ArkinGroupUtils;
import com.pelvanix.query.runner.DocIds;
import com.pelvanix.query.runner.QueryResultLoader;
import com.pelvanix.resourcemanager.ResourceManager;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppProblemsService {
    private final static Logger logger = LoggerFactory.getLogger(AppProblemsService.class.getSimpleName());
    private static final String MK = "modelKey";
    private static final String PROBLEM = "Problem";
    private static final String APP_MK_ATTR = "groupDef.parent.modelKey";
    /**
     * The %s slot receives the output of getCommaSeparatedQuotedValues, for example 'a1','a2', and
     * matches tiers whose parent application key is in that list.
     */
    private static final String TIER_PROBLEM_QUERY = "Tier where " + APP_MK_ATTR + " in (%s) and problem is set";
    private static final String APP_PROBLEM_QUERY = "Application where modelKey in (%s) and problem is set";
    /**
     * Number of threshold-event futures waited on together in each batch of
     * getTierToTierThresholdEvents.
     */
    private static final int EVENT_BATCH_SIZE = 50;

    private final int customerId;
    final SearchUtils searchUtils;
    final ResourceManager resourceManager;
    final ConfigStore configStore;
    private final QueryResultLoader queryResultLoader;

    public AppProblemsService(int customerId,
                              SearchUtils searchUtils,
                              ResourceManager resourceManager) {
        this.customerId = customerId;
        this.searchUtils = searchUtils;
        this.resourceManager = resourceManager;
        this.configStore = resourceManager.getConfigStore();

        // Built once from the resource manager's stores and schema and handed to every Query built
        // in getAppsWithProblems.
        queryResultLoader = new QueryResultLoader(resourceManager.getEsClient(),
                resourceManager.getMetricStore(), resourceManager.getConfigStore(),
                resourceManager.getDataModel(), resourceManager.getSchema());
    }

    /**
     * epMkAppIdMap maps an endpoint model key to the application ids it belongs to, so one
     * endpoint can mark several applications. The result is a set, so an application found by
     * several paths appears once. If an exception occurs, the apps gathered before it are still
     * returned.
     */
    public Set<String> getAppsWithProblems(Multimap<String, String> epMkAppIdMap,
                                                           Query.TimeClause timeClause, boolean savedAppContext) {
        TimeTracker timeTracker = new TimeTracker();
        Set<String> appIdswithProblem = new HashSet<>();
        try {
            //Find all endpoints with Problems
            String epProblemExp = getEPProblemExp(epMkAppIdMap.keySet());
            // No endpoint keys means there is nothing to query, so the method returns early
            // without running a search.
            if(NullOrEmpty.isTrue(epProblemExp)) {
                return Collections.emptySet();
            }

            //create select endpoints query with problem
            Query query = new Query(null, null, ObjectType.MICRO_SEG_ENDPOINT, epProblemExp, timeClause,
                    resourceManager.getDataModel(), queryResultLoader
            );
            String epProbQuery = query.toString();
            timeTracker.start("endpoint_problems");
            ListenableFuture<SearchUtils.QueryResult> result = searchUtils.runSearch(customerId, epProbQuery);
            DocIds elements = SearchUtils.queryResultToDocIds(result).get();
            // Each matching endpoint is turned back into its model key, and all applications
            // mapped to that key are added. Endpoints missing from the map are ignored.
            elements.mkIter((idx, cid, ot, oid) -> {
                String mk = ModelKey.createKey(cid, ot, oid);
                if(epMkAppIdMap.containsKey(mk)) {
                    appIdswithProblem.addAll(epMkAppIdMap.get(mk));
                }
                return true;
            });
            timeTracker.stop("endpoint_problems");
            // Only in a saved-app context are the applications themselves, and their tiers,
            // checked for a set problem, in addition to their endpoints.
            if(savedAppContext) {
                // Multimap values can repeat an application id when several endpoints share it.
                // The repeated ids only lengthen the IN list.
                Collection<String> appIds = epMkAppIdMap.values();
                String appQuotedAndCommaSep = getCommaSeparatedQuotedValues(appIds);
                timeTracker.start("app_problems");
                ListenableFuture<SearchUtils.QueryResult> appResult = searchUtils.runSearch(customerId, String.format(
                        APP_PROBLEM_QUERY, appQuotedAndCommaSep));
                DocIds appsWithProb = SearchUtils.queryResultToDocIds(appResult).get();
                // Application hits are added by their own model key, not through the map.
                appsWithProb.mkIter((idx, cid, ot, oid) -> {
                    appIdswithProblem.add(ModelKey.createKey(cid, ot, oid));
                    return true;
                });
                timeTracker.stop("app_problems");

                timeTracker.start("tier_problems");
                ListenableFuture<SearchUtils.QueryResult> tierResult = searchUtils.runSearch(customerId, String.format(
                        TIER_PROBLEM_QUERY, appQuotedAndCommaSep));
                DocIds tierElements = SearchUtils.queryResultToDocIds(tierResult).get();
                // Only the parent application key field is requested, so values[0] holds that
                // tier's parent key(s). The first one is taken as the application with a problem.
                tierElements.docIdFieldsIter(ImmutableList.of(APP_MK_ATTR),
                                ((idx, cid, ot, oid, ts, name, values) -> {
                            Set<Object> vals = values[0];
                            String appMk = NullOrEmpty.isFalse(vals) ? (String) vals.iterator().next() : null;
                            appIdswithProblem.add(appMk);
                            return true;
                        })
                );
                timeTracker.stop("tier_problems");
            }
            logger.info("Time taken across various phases to fetch problems for apps {}",timeTracker );
        } catch (Exception e) {
            logger.error("Error while processing flows for getting application extra properties", e);
        }
        logger.info("appIdswithProblem size {}", appIdswithProblem.size());
        return appIdswithProblem;
    }

    /**
     * Joins the values as a quoted, comma-separated list. For example, [a, b] gives 'a','b' and an
     * empty collection gives ''.
     */
    private String getCommaSeparatedQuotedValues(Collection<String> values) {
        String valueString = String.join("','", values);
        return "'" + valueString + "'";
    }

    /**
     * Builds an expression equal to "modelKey IN (keys) AND Problem = 'Problem'" on endpoints and
     * returns its query string. For a null or empty key set it returns null, which the caller
     * treats as "no apps".
     */
    private String getEPProblemExp(Set<String> epMks) {
        if(NullOrEmpty.isTrue(epMks)) {
            return null;
        }
        Expression.VariableExpression epExpVar = ParserUtils.parseVariable(
                resourceManager.getDataModel(), ObjectType.MICRO_SEG_ENDPOINT, MK, false
        );
        List<Expression.ConstantExpression> epMkValues = convertStringToConstantExpression(epMks);
        Expression.ConstantExpression epListExp = new Expression.ListConstantExpression(epMkValues);
        Expression.BooleanExpression epExp = new Expression.BaseBinaryExpression(epExpVar, Expression.BinaryOp.IN, epListExp);

        Expression.VariableExpression problemVar = ParserUtils.parseVariable(resourceManager.getDataModel(), ObjectType.MICRO_SEG_ENDPOINT,
                PROBLEM, false);
        Expression.ConstantExpression problemVal = new Expression.StringConstantExpression(PROBLEM);
        Expression.BooleanExpression problemExp = new Expression.BaseBinaryExpression(problemVar, Expression.BinaryOp.EQ, problemVal);
        Expression expr = new Expression.AndExpression(epExp, problemExp);
        return expr.toQueryStr();
    }

    private List<Expression.ConstantExpression> convertStringToConstantExpression(Iterable<String> values) {
        List<Expression.ConstantExpression> stringExpressions = Lists.newArrayList();
        for (String val : values) {
            // The second argument of true is passed for every key, so all model keys in the IN
            // list are built the same way.
            stringExpressions.add(new Expression.StringConstantExpression(val, true));
        }
        return stringExpressions;
    }

    /**
     * The customerId parameter shadows the field and is the one used for the event lookup.
     * startTime and endTime bound the event search, while the application itself is read at the
     * current time.
     */
    public List<TierToTierThresholdViolation> getTierToTierThresholdEvents(int customerId, String appId,
                                                              long startTime, long endTime) {
        List<TierToTierThresholdViolation> result = new ArrayList<>();
        TimeTracker timeTracker = new TimeTracker();
        try {
            timeTracker.start("fetch_app");
            // get(0) assumes the lookup returns the application. An empty result throws here, and
            // the outer catch then returns an empty list.
            ArkinGroup application = ArkinGroupUtils.fetchDenormObjects(
                    resourceManager.getConfigStore(),
                    Lists.newArrayList(ModelKey.create(appId)),
                    Clock.instance().getCurrentTimeMillis()).get(0);
            timeTracker.stop("fetch_app");

            // The application's sub-groups are taken as its tiers, and their keys become the
            // entities whose events are searched.
            List<ModelKey> tierMks = application.getGroupDef().getSubGroupList().stream().map(t ->
                    ModelKey.create(t.getModelKey())).collect(Collectors.toList());

            // Fetch tier related events
            timeTracker.start("fetch_tier_probs");
            Set<ObjectType> eventTypes = Sets.newHashSet(ObjectType.PROBLEM);
            DocIds eventDocs = EventUtils.toDocumentIds(customerId, eventTypes, tierMks, startTime, endTime,
                    true, false);
            timeTracker.stop("fetch_tier_probs");

            timeTracker.start("event_mks_future");
            Set<ModelKey> eventMks = new HashSet<>();
            // Only events whose status is OPEN are kept. The set removes duplicate event keys
            // returned by the search.
            eventDocs.docIdVersionIter(
                    ((idx, cid, ot, oid, ts, name, endTs, status) -> {
                        if(status != null && status == SearchFields.STATUS.OPEN) {
                            eventMks.add(ModelKey.create(cid, ot, oid));
                        }
                return true;
            }));
            List<ListenableFuture<AnalyticsThresholdEvent>> eventFutures = new ArrayList<>();
            for (ModelKey eventMk : eventMks) {
                // Among the open problem events, only threshold events are loaded. Each one is
                // fetched asynchronously as a canonical object.
                if(eventMk.getObjectType() == ObjectType.AnalyticsThresholdEvent_VALUE) {
                    eventFutures.add(ConfigStoreUtils.retrieveCanonicalObjectAsync(
                            resourceManager.getConfigStore(),
                            eventMk,
                            AnalyticsThresholdEvent.class,
                            Clock.instance().getCurrentTimeMillis()
                    ));
                }
            }
            timeTracker.stop("event_mks_future");

            timeTracker.start("fetch_events_process");
            HashMultimap<Pair<String, String>, String> tierEventMap = HashMultimap.create();
            //Process batches of eventFutures
            CommonUtils.batchIterate(eventFutures, EVENT_BATCH_SIZE, eventBatch -> {
                try {
                    // successfulAsList puts null in place of any future that failed or was
                    // cancelled, which is why the loop checks event for null.
                    List<AnalyticsThresholdEvent> thresholdEvents = Futures.successfulAsList(
                            eventBatch).get();
                    for (AnalyticsThresholdEvent event : thresholdEvents) {
                        if(event != null && event.getCondition() != null &&
                                "srcTierAndDestTier".equals(event.getCondition().getAggLevel())) {
                            ModelKey tier1Mk = null, tier2Mk = null;
                            // The first tier reference becomes the source and the second becomes
                            // the destination. Any further tier references and non-tier references
                            // are ignored.
                            for (Reference reference : event.getRelatedEntities()) {
                                if(reference != null && ObjectType.ARKIN_TIER_VALUE == reference.getModelKey().getObjectType()) {
                                    if(tier1Mk == null) {
                                        tier1Mk =  reference.getModelKey();
                                        continue;
                                    }
                                    if(tier2Mk == null) {
                                        tier2Mk =  reference.getModelKey();
                                    }
                                }
                            }
                            // When only one tier is referenced, the event is recorded as that tier
                            // to itself, for example (T1, T1). If no tier is referenced, the event
                            // is dropped.
                            if(tier2Mk == null) {
                                tier2Mk = tier1Mk;
                            }
                            if(tier1Mk != null && tier2Mk != null) {
                                // HashMultimap groups event keys under each ordered tier pair and
                                // stores each event once per pair, so (T1, T2) and (T2, T1) stay
                                // separate.
                                tierEventMap.put(Pair.of(tier1Mk.getKey(), tier2Mk.getKey()), event.getModelKey().getKey());
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.error("Error while processing threshold event batch", e);
                }
            });

            timeTracker.stop("fetch_events_process");

            timeTracker.start("prepare_result");
            // Produces one violation per distinct tier pair, carrying every threshold event key
            // recorded for that pair.
            for (Pair<String, String> tierToTierKey : tierEventMap.keySet()) {
                Set<String> thresholdEventMks = tierEventMap.get(tierToTierKey);
                result.add(new TierToTierThresholdViolation(tierToTierKey.getLeft(), tierToTierKey.getRight(),
                        thresholdEventMks));
            }
            timeTracker.stop("prepare_result");
            logger.info("Time taken across various phases of tier to tier threshold events {}",timeTracker );
        } catch (Exception e) {
            logger.error("Error while processing threshold violation around tiers", e);
        }
        return result;
    }

    /**
     * Snake-case naming serializes these fields as src_tier_id, dst_tier_id and problem_mks, and
     * NON_NULL leaves out any field that is null.
     */
    @JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class TierToTierThresholdViolation {
        public String srcTierId;
        public String dstTierId;
        /**
         * These are the model keys of the threshold events grouped under this tier pair. The set
         * is the one taken from the grouping multimap.
         */
        public Set<String> problemMks;

        public TierToTierThresholdViolation(String srcTierId, String dstTierId, Set<String> problemMks) {
            this.srcTierId = srcTierId;
            this.dstTierId = dstTierId;
            this.problemMks = problemMks;
        }
    }
}
