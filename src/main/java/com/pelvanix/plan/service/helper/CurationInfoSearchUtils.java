/*
 * Looks up curation info records through the search service to connect discovered applications and
 * their managers with the curated applications and tiers built from them. Three public
 * getCuratedApps overloads each build a filter: by discovered entity model key, by a list of
 * concatenated prb parameters, or by discovery source type. All three share one private runner
 * that fetches the curated entity model key from matching records. getAppChangeStatusMap reads
 * each curated app's manager and status and turns some statuses into NO_CHANGE.
 * getDeletedDiscoveredApps lists discovered entities whose source under a given manager is marked
 * DELETED. All methods are static and keep no state.
 */
package com.pelvanix.plan.service.helper;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.pelvanix.common.ArkinEntityException;
import com.pelvanix.common.Clock;
import com.pelvanix.common.ErrorCodes;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.datacontracts.plan.Group;
import com.pelvanix.datacontracts.plan.application.Application;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.CurationInfoSource;
import com.pelvanix.model.denormalized.DiscoverySource;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.plan.ArkinGroupConstants;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.query.parser.TimeRange;
import com.pelvanix.query.runner.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CurationInfoSearchUtils {
	
    private static final Logger logger = LoggerFactory.getLogger(CurationInfoSearchUtils.class.getName());

    /**
     * Model name used as the searched model, both in the composed query and directly in the
     * deleted-app query.
     */
    private static final String CURATION_INFO_MODEL = "curation info";
    private static final String DISCOVERY_SOURCE_TYPE = "groupData.sources.source.type";
    private static final String DISCOVERED_ENTITY = "groupData.sources.sourceEntity";
    private static final String DISCOVERED_ENTITY_MODEL_KEY = DISCOVERED_ENTITY + ".modelKey";
    private static final String DISCOVERY_PARAMETER = "groupData.sources.concatenatedPrbParams";
    private static final String CURATED_ENTITY_PROPERTY = "groupData.curatedEntity.modelKey";
    /**
     * The same curated entity property is kept as a list and as a set. The list gives the field
     * order read from each result document, and the set is passed to runSearch as the fields to
     * fetch.
     */
    private static final List<String> curatedEntity =
            Collections.singletonList(CURATED_ENTITY_PROPERTY);
    private static final Set<String> curatedEntitySet = ImmutableSet.of(CURATED_ENTITY_PROPERTY);

    private static String convertListToInFilter(List<String> filterList) {
        // Builds a quoted list for an in clause, so ["a", "b"] becomes ('a', 'b'); an empty list
        // gives ('').
        return filterList.stream().collect(Collectors.joining("', '", "('", "')"));
    }

    /**
     * Obtain set of curated entities (ex: tiers/apps) for specified discovered application's modelKey
     *
     * @param discoveredAppMk Modelkey of the discovered application (or managed entity)
     * @param customerId      Current customerId
     * @param ignoreTiers     Option to ignore tiers
     * @return Returns a set containing curated entities for specified discovered application.
     */
    public static Set<ModelKey> getCuratedApps(ModelKey discoveredAppMk, int customerId,
            boolean ignoreTiers, SearchUtils searchUtils) {
        try {
            // Matches curation info whose source entity model key equals the given key, for
            // example groupData.sources.sourceEntity.modelKey = 'key'.
            String filter = String.format("%s.%s = '%s'", DISCOVERED_ENTITY, "modelKey",
                    discoveredAppMk.getKey());
            return getCuratedApps(filter, customerId, ignoreTiers, searchUtils);
        } catch (Exception e) {
            // Any exception, including one from the search, is logged and turned into an empty
            // set, so callers cannot tell a failure from no matches; the other two overloads do
            // the same.
            CommonUtils.logException(logger, e, "Failed to get curated entities for specified discovered application.");
        }
        return new HashSet<>();
    }

    /**
     * Obtain set of curated entities (ex: tiers/apps) for specified concatenatedPrbParams.
     *
     * @param prbParams   List of prb parameters for which user wants to get the curated entity.
     * @param customerId  Current customerId
     * @param ignoreTiers Option to ignore tiers
     * @return Returns a set containing curated entities for specified concatenatedPrbParams.
     */
    public static Set<ModelKey> getCuratedApps(List<Set<String>> prbParams, int customerId,
            boolean ignoreTiers, SearchUtils searchUtils) {
        try {
            // Each parameter set becomes one concatenated string. Sets for which
            // createConcatenatedPrbParams returns null are dropped before the in clause is built.
            List<String> allowedConcatenatedPrbParams = prbParams.stream()
                    .map(CurationInfoUtils::createConcatenatedPrbParams).filter(Objects::nonNull)
                    .collect(Collectors.toList());
            String allowedPrbParams = convertListToInFilter(allowedConcatenatedPrbParams);
            String filter = String.format("%s in %s", DISCOVERY_PARAMETER, allowedPrbParams);
            return getCuratedApps(filter, customerId, ignoreTiers, searchUtils);
        } catch (Exception e) {
            CommonUtils.logException(logger, e, "Failed to get curated entities for specified pattern based application.");
        }
        return new HashSet<>();
    }

    /**
     * Obtain set of curated entities (ex: tiers/apps) for specified discovery type.
     *
     * @param discoveryType Type of discovery
     * @param customerId    Current customerId
     * @param ignoreTiers   Option to ignore tiers
     * @return Returns a set containing curated entities for specified discovery type.
     */
    public static Set<ModelKey> getCuratedApps(DiscoverySource.Type discoveryType,
            int customerId, boolean ignoreTiers, SearchUtils searchUtils) {
        try {
            String filter = String
                    .format("%s = %s", DISCOVERY_SOURCE_TYPE, discoveryType.name());
            return getCuratedApps(filter, customerId, ignoreTiers, searchUtils);
        } catch (Exception e) {
            CommonUtils.logException(logger, e, "Failed to get curated entities for specified discovery type.");
        }
        return new HashSet<>();
    }

    /**
     * Common function to get curated entities
     *
     * @param filter      custom filter on curation info entity
     * @param customerId  customerId
     * @param ignoreTiers Option to ignore tiers
     * @return Set containing curated entities for specified criteria from custom filter
     */
    private static Set<ModelKey> getCuratedApps(String filter, int customerId, boolean ignoreTiers,
            SearchUtils searchUtils) throws Exception {
        String query = Utils.composeQuery(CURATED_ENTITY_PROPERTY, CURATION_INFO_MODEL, filter);
        // The query context is created at the current clock time.
        QueryContext context = searchUtils.createContext(true, Clock.instance().getCurrentTimeMillis());
        SearchUtils.QueryResult result = searchUtils
                .runSearch(customerId, query, curatedEntitySet, context).get();
        Set<ModelKey> curatedEntities = new HashSet<>();
        // values[0] holds the fetched curated entity model keys of one document. Only the first is
        // used, and documents without one are skipped.
        result.docIds.docIdFieldsIter(curatedEntity, (idx, cid, ot, oid, startTs, name, values) -> {
            String curatedEntityMk =
                    NullOrEmpty.isFalse(values[0]) ? values[0].iterator().next().toString() : null;
            if (curatedEntityMk != null) {
                curatedEntities.add(ModelKey.create(curatedEntityMk));
            }
            return true;
        });
        // Tiers are removed after collection, by the object type of each parsed model key.
        if (ignoreTiers) {
            // 562 is the object type of tiers
            curatedEntities.removeIf(mk -> mk.getObjectType() == ObjectType.ARKIN_TIER_VALUE);
        }
        return curatedEntities;
    }

    /**
     * Map each application's model key to the change status recorded in its curation info
     */
    public static Map<String, CurationInfoSource.STATUS> getAppChangeStatusMap(
            List<Application> appList, List<String> discoveredAppManagers, int customerId,
            TimeRange timeRange, ArkinGroupUtils arkinGroupUtils) {
        // Builds an in clause over all the given applications' model keys and searches curation
        // info within the time range. Each result document supplies the curated app key, the
        // source manager key and the status, in that field order.
        List<String> appMks = appList.stream().map(Group::getModelKey).collect(Collectors.toList());
        String queryExpression = String
                .format("%s in (%s)", CURATED_ENTITY_PROPERTY,
                        com.pelvanix.query.runner.ArkinGroupUtils.getCommaSeparatedQuotedValues(appMks));
        String changeQuery = arkinGroupUtils
                .getQuery(ObjectType.CURATION_INFO, queryExpression, ArkinGroupConstants.CURATION_INFO_PROJECTIONS);
        SearchUtils.QueryResult searchResult = arkinGroupUtils
                .searchSavedApplications(changeQuery, timeRange, 0, -1, customerId);
        Map<String, CurationInfoSource.STATUS> appChangeMap = new HashMap<>();
        searchResult.getDocIds().docIdFieldsIter(ImmutableList.of(CURATED_ENTITY_PROPERTY,
                "groupData.sources.source.source.modelKey", "groupData.status"),
                (idx, cid, ot, oid, ts, name, values) -> {
                    String curatedAppKey = (String) values[0].iterator().next();
                    // A document with no manager is recorded as NO_CHANGE instead of failing.
                    if (!NullOrEmpty.isFalse(values[1])) {
                        logger.error("No discovered manager found");
                        appChangeMap.put(curatedAppKey, CurationInfoSource.STATUS.NO_CHANGE);
                        return true;
                    }
                    String appManager = (String) values[1].iterator().next();
                    if (!NullOrEmpty.isFalse(values[2])) {
                        logger.error("No change state found");
                        // A missing status aborts the iteration with CHANGE_STATE_NOT_FOUND, and
                        // nothing in this method catches it.
                        throw new ArkinEntityException(ErrorCodes.ArkinEntityErrorCode.CHANGE_STATE_NOT_FOUND);
                    }
                    // The stored value must be the name of a STATUS constant; valueOf throws for
                    // anything else.
                    CurationInfoSource.STATUS changeState = CurationInfoSource.STATUS.valueOf(String.valueOf(values[2].iterator().next()));
                    // Ignore DELETED when the manager has object type 888 or is no longer discovered
                    if (changeState.equals(CurationInfoSource.STATUS.DELETED) &&
                            (ModelKey.create(appManager).getObjectType() == ObjectType.FLOW_BASED_APP_MANAGER_VALUE
                                    || !discoveredAppManagers.contains(appManager))) {
                        // Example: DELETED from manager m1 becomes NO_CHANGE when
                        // discoveredAppManagers lacks m1. DELETED from a still-discovered manager
                        // of any other type stays DELETED.
                        changeState = CurationInfoSource.STATUS.NO_CHANGE;
                        logger.warn("Overriding the database change state DELETED to NO_CHANGE: {}",
                                curatedAppKey);
                    }
                    // Ignore UPDATED when the manager is no longer discovered
                    if ((changeState.equals(CurationInfoSource.STATUS.UPDATED) &&
                            (!discoveredAppManagers.contains(appManager)))) {
                        // UPDATED from manager m1 becomes NO_CHANGE only if m1 is absent from
                        // discoveredAppManagers; all other statuses are kept as stored.
                        changeState = CurationInfoSource.STATUS.NO_CHANGE;
                        logger.warn(
                                "Overriding the database change state as the manager is deleted: {}",
                                curatedAppKey);
                    }
                    // If several documents name the same curated app, the value from the last
                    // document iterated remains.
                    appChangeMap.put(curatedAppKey, changeState);
                    return true;
                });

        return appChangeMap;
    }

    public static Set<ModelKey> getDeletedDiscoveredApps(String managerMk, int customerId, SearchUtils searchUtils) throws Exception {
        Set<ModelKey> deletedDiscoveredApps = new HashSet<>();
        // Selects curation info whose source manager matches managerMk and whose source status is
        // DELETED, fetching only the discovered entity model key.
        String deletedFbadAppQuery = String.format(
                "%s where %s = '%s' and %s = 'DELETED'",
                CURATION_INFO_MODEL, "groupData.sources.source.source.modelKey", managerMk,
                "groupData.sources.status");
        SearchUtils.QueryResult deletedFbadQueryResults = searchUtils
                .runSearch(customerId, deletedFbadAppQuery, ImmutableSet.of(DISCOVERED_ENTITY_MODEL_KEY))
                .get();
        List<String> discoveredEntityMkList = ImmutableList.of(DISCOVERED_ENTITY_MODEL_KEY);
        deletedFbadQueryResults.docIds.docIdFieldsIter(discoveredEntityMkList,
                (idx, cid, ot, oid, ts, name, values) -> {
                    Set<Object> vals = values[0];
                    if (NullOrEmpty.isFalse(vals)) {
                        // Every discovered entity key in a document is added, not only the first,
                        // and the set removes duplicates across documents. Unlike the
                        // getCuratedApps overloads, search failures here are thrown to the caller.
                        vals.forEach(prop -> deletedDiscoveredApps.add(ModelKey.create(prop.toString())));
                    }
                    return true;
                });
        return deletedDiscoveredApps;
    }
}
