/*
 * Suggests applications and tiers from pattern rules. The rules of a definition run over entity
 * properties fetched per scope object type, member keys matched by the app rules are grouped into
 * apps, and each app's keys are grouped again by the tier rules. Most entry points check the rule
 * lists, call fetchProperties, then execute, then convertToApplications or a flow or connection
 * step, and pass one ruleProcessorMap through every step so that a rule's processor is built once
 * and reused when search criteria are written. App keys that no rule matched go into a
 * caller-owned set and an 'unclassified' group, which is never returned as an application.
 * Per-customer policy limits are checked in execute, while name filtering, paging, curated-app
 * marking and extra properties are applied in memory to the converted list.
 */
package com.pelvanix.programs.appsuggestion;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.pelvanix.common.ArkinEntityException;
import com.pelvanix.common.ErrorCodes;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.datacontracts.AppConnectionResponse;
import com.pelvanix.datacontracts.ApplicationData;
import com.pelvanix.datacontracts.ApplicationReqParams;
import com.pelvanix.datacontracts.ApplicationResponseData;
import com.pelvanix.datacontracts.appsuggestion.RegexMatch;
import com.pelvanix.datacontracts.plan.DiscoveryInfo;
import com.pelvanix.datacontracts.plan.Group;
import com.pelvanix.datacontracts.plan.application.Application;
import com.pelvanix.datacontracts.plan.application.MembershipCriteria;
import com.pelvanix.datacontracts.plan.application.Tier;
import com.pelvanix.metricseval.HeapBasedSorter;
import com.pelvanix.metricseval.SortSpec;
import com.pelvanix.model.appsuggestion.PrbDefinition;
import com.pelvanix.model.appsuggestion.PrbGroupMapping;
import com.pelvanix.model.appsuggestion.PrbRule;
import com.pelvanix.model.appsuggestion.PrbScope;
import com.pelvanix.model.core.LiteReference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.MembershipDefType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.plan.service.helper.CurationInfoSearchUtils;
import com.pelvanix.plan2.Query;
import com.pelvanix.programs.appsuggestion.utils.ApplicationFlowUtils;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.query.runner.DocIds;
import com.pelvanix.resourcemanager.ResourceManager;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.PolicyManager;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only the injected services and a limit are stored on the instance; rule processors, property
 * tables and unmatched-key sets are created inside each public call and passed down explicitly.
 */
public class PrbAppSuggestionController {
    private static final Logger logger = LoggerFactory.getLogger(PrbAppSuggestionController.class);
    /**
     * Static, so it is shared by every instance and replaced each time the constructor runs;
     * fetchProperties reads it from here for every call.
     */
    private static QueryPropertyDataProvider provider;
    /**
     * Property key used to look up a member's display name in the fetched property table; a key
     * has a name only when the table holds this property for it, which fetchPropertyNames ensures
     * for its one special-cased object type or when a rule itself reads this property.
     */
    private static final String NAME = "name";
    /**
     * Used both as the extra-property name the caller may request and as the key of the boolean
     * written back per app.
     */
    private static final String APPS_WITH_PROBLEMS = "apps_with_problems";
    private final SearchUtils searchUtils;
    private final ResourceManager resourceManager;
    /**
     * Passed unchanged to every ApplicationFlowService created in this class.
     */
    private final int entityLimitForExtraProps ;

    public PrbAppSuggestionController(SearchUtils searchUtils,
                                      ResourceManager resourceManager,
                                      int entityLimitForExtraProps) {
        // Rebuilt from the given searchUtils on every construction, overwriting the shared static.
        provider = new QueryPropertyDataProvider(searchUtils);
        this.searchUtils = searchUtils;
        this.resourceManager = resourceManager;
        this.entityLimitForExtraProps = entityLimitForExtraProps;

    }

    /**
     * Provides suggested app and tier groups
     *
     * @return a Map<PrbGroup, List<PrbGroup>> each key is a PrbGroup representing an App with its parameters,
     * the value list is the list of Tiers within that app, represented as PrbGroups with parameters
     */
    public Map<PrbGroup, List<PrbGroup>> getSuggestedAppAndTierGroups(
            int customerId,
            PrbDefinition definition,
            TimeTracker timeTracker) throws Exception {
        logger.info("calculating both suggested apps and tiers");
        // Both rule lists must be non-empty, because this path always runs the app rules and then
        // the tier rules inside execute.
        if (NullOrEmpty.isTrue(definition.getAppMapping().getRuleList())) {
            throw new RuntimeException("No pattern rules found in app definition");
        }
        if (NullOrEmpty.isTrue(definition.getTierMapping().getRuleList())) {
            throw new RuntimeException("No pattern rules found in tier definition");
        }

        Map<PrbRule, PrbRuleProcessor> ruleProcessorMap = new HashMap<>();
        // No time clause is available here, so null is passed through to the provider.
        PropertyDataProviderResponse dataProviderResponse = fetchProperties(customerId, definition, timeTracker, null);

        // The six-argument execute always includes tiers and keeps every app; the fresh set
        // collects unmatched app keys but is not read afterwards, so unmatched keys appear only as
        // the 'unclassified' group in the returned map.
        return execute(customerId, definition, dataProviderResponse, timeTracker, ruleProcessorMap, Sets.newHashSet());
    }

    public void computeSuggestedArkinApps(
            int customerId,
            PrbDefinition definition,
            TimeTracker timeTracker,
            ApplicationReqParams querySemantics,
            ApplicationResponseData applicationResponseData,
            Query.TimeClause timeClause) throws Exception {
        logger.info("calculating suggested arkin applications");
        // Only the app rules are checked here, since the tier rules run only when
        // querySemantics.includeTiers is set.
        if (NullOrEmpty.isTrue(definition.getAppMapping().getRuleList())) {
            throw new RuntimeException("No pattern rules found in app definition");
        }

        Map<PrbRule, PrbRuleProcessor> ruleProcessorMap = new HashMap<>();
        PropertyDataProviderResponse dataProviderResponse = fetchProperties(customerId, definition, timeTracker, timeClause);
        Set<String> unmatchedAppMks = new HashSet<>();
        // execute fills unmatchedAppMks, which is read right afterwards to list unclassified
        // members by name.
        Map<PrbGroup, List<PrbGroup>> appToTiersMap = execute(customerId,
                definition,
                dataProviderResponse,
                timeTracker,
                ruleProcessorMap,
                querySemantics.includeTiers,
                unmatchedAppMks,
                null);

        // Must be set before fillResponseSummary runs, because that method reads the size of this
        // list into summary.unclassified.application.
        applicationResponseData.unclassified = getUnclassifiedMembers(unmatchedAppMks, dataProviderResponse);

        // Only the first key is used: with the group flagged unmatched and parameters excluded,
        // mappingQueryMap joins the rules with 'or' and never reads the group's parameters, so any
        // app yields the same search. An empty map leaves both search strings unset.
        for (PrbGroup app: appToTiersMap.keySet()) {
            PrbGroup anyApp = new PrbGroup(app.getName(), app.getParameters(), app.getModelKeys());
            anyApp.setUnmatched(true);
            // get(0) takes the criterion of whichever scope object type HashMap iteration yields
            // first, and it needs at least one scope in the definition, otherwise the list is
            // empty and get throws.
            MembershipCriteria membershipCriteria = membershipCriteriaQuery(anyApp, null,
                    definition.getAppMapping(), null, false, false, definition.getScopeList(), ruleProcessorMap).get(0);
            applicationResponseData.unclassifiedSearch = memCriteriaToQuery(membershipCriteria);

            // Clearing the flag lets anyApp act as a matched parent, so its rules are joined with
            // 'and' and prefixed to the tier clause of the same object type, still without
            // parameter values.
            anyApp.setUnmatched(false);
            PrbGroup anyTier = new PrbGroup(app.getName(), app.getParameters(), app.getModelKeys());
            anyTier.setUnmatched(true);
            // anyTier is unmatched, so the tier rules are joined with 'or' inside the parent
            // prefix; both parameter flags are false, so no group values enter the query.
            membershipCriteria = membershipCriteriaQuery(anyTier, anyApp,
                    definition.getTierMapping(), definition.getAppMapping(), false, false, definition.getScopeList(), ruleProcessorMap).get(0);
            applicationResponseData.unclassifiedTierMembersSearch = memCriteriaToQuery(membershipCriteria);
            break;
        }

        // true adds app criteria; querySemantics also supplies the name filter and the member cap
        // used during conversion.
        List<ApplicationData> filteredApplicationDataList = convertToApplications(appToTiersMap, definition,
                timeTracker, ruleProcessorMap, dataProviderResponse, true, querySemantics);
        timeTracker.start("markCuratedApp");
        // Must run before fillResponseSummary, which counts an app as saved only if its
        // curated-app list is non-empty.
        markCuratedApps(filteredApplicationDataList, customerId, resourceManager.getConfigStore());
        timeTracker.stop("markCuratedApp");
        // apply pagination in memory
        List<ApplicationData> applicationDataPage = getApplicationDataPage(filteredApplicationDataList, querySemantics);
        // With honorLimit the summary covers only the returned page; otherwise it covers every
        // application that passed the name filter.
        fillResponseSummary(querySemantics.honorLimit ? applicationDataPage : filteredApplicationDataList, querySemantics.fetchSavedAppCount, applicationResponseData);
        applicationResponseData.result = applicationDataPage;
        // resultCount is the size of the page, not the total number of matching applications.
        applicationResponseData.resultCount = applicationDataPage.size();
    }

    /**
     * For each app, looks up curated apps recorded for its pattern parameter sets and adds each as
     * a reference whose name is resolved at the current time; one search and one name lookup run
     * per app, and apps with no curated match are left unchanged.
     */
    private void markCuratedApps(List<ApplicationData> applicationData, int customerId, ConfigStore configStore) throws Exception {
        for (ApplicationData t : applicationData) {
            Set<ModelKey> curatedAppMks = CurationInfoSearchUtils.getCuratedApps(t.getValue().getPrbParameters(), customerId, true,  searchUtils);
            List<Pair<ModelKey, String>> curatedApps = ConfigStoreUtils.getNamesForKeys(curatedAppMks,
                    System.currentTimeMillis(),
                    configStore);
            if (!curatedApps.isEmpty()) {
                for (Pair<ModelKey, String> pair : curatedApps)
                    t.getValue().getCuratedApps().add(new LiteReference(pair.getKey().getKey(), pair.getValue()));
            }
        }
    }


    /**
     * Builds the app list, optionally limited to querySemantics.apps, then attaches the requested
     * extra properties to each app: flow properties come from ApplicationExtraPropsCache keyed by
     * a hash of the app's parameters, and the problem flag comes from AppProblemsService. Apps
     * that got no flow properties are reported in skippedAppIds.
     */
    public void fetchAppExtraProps(
            int customerId,
            PrbDefinition definition,
            TimeTracker timeTracker,
            ApplicationReqParams querySemantics,
            List<String> requestedExtraProps,
            ApplicationResponseData applicationResponseData,
            Query.TimeClause timeClause,
            boolean fetchFlowExtraProps) throws Exception {
        logger.info("calculating suggested arkin applications");
        if (NullOrEmpty.isTrue(definition.getAppMapping().getRuleList())) {
            throw new RuntimeException("No pattern rules found in app definition");
        }
        if (NullOrEmpty.isTrue(definition.getTierMapping().getRuleList())) {
            throw new RuntimeException("No pattern rules found in tier definition");
        }
        Map<PrbRule, PrbRuleProcessor> ruleProcessorMap = new HashMap<>();
        PropertyDataProviderResponse dataProviderResponse = fetchProperties(customerId, definition, timeTracker, timeClause);
        Set<String> unmatchedAppMks = new HashSet<>();
        // querySemantics.apps narrows the groups by name before the maxApps check, so that limit
        // applies to the filtered count.
        Map<PrbGroup, List<PrbGroup>> prbGroupsMap = execute (customerId,
                definition,
                dataProviderResponse,
                timeTracker,
                ruleProcessorMap,
                querySemantics.includeTiers,
                unmatchedAppMks,
                querySemantics.apps);
        // Conversion still applies the name filter from querySemantics, so result may hold fewer
        // apps than execute returned.
        List<ApplicationData> applicationDataList = convertToApplications(prbGroupsMap, definition, timeTracker, ruleProcessorMap, dataProviderResponse, true, querySemantics);
        applicationResponseData.result = applicationDataList;
        applicationResponseData.resultCount = applicationDataList.size();


        Multimap<String, String> vmToAppMap = HashMultimap.create();
        Multimap<String, String> ipEntityToAppMap = HashMultimap.create();
        // Built from every group execute returned, including apps the name filter dropped during
        // conversion; unmatched groups are skipped inside the method.
        updateAppMembersMapping(prbGroupsMap.keySet(), vmToAppMap, ipEntityToAppMap);

        ApplicationFlowService applicationFlowService = new ApplicationFlowService (customerId,
                searchUtils,
                resourceManager,
                timeClause,
                entityLimitForExtraProps);

        Map<String, ApplicationFlowService.ExtraProps> appToExtraProps = new HashMap<>();
        // Maps each app id, which equals its name, to a hash of all its pattern parameters; the
        // cache uses this key to find stored extra properties for the app.
        BiMap<String, Long> appIdToCacheKey = HashBiMap.create();
        applicationDataList.forEach( app -> {
            // The parameter lists are merged into one set before hashing, so grouping and
            // duplicates among them do not affect the key.
            Set<String> params = new HashSet<>();
            for (Set<String> prbParams : app.value.getPrbParameters()) {
                params.addAll(prbParams);
            }

            appIdToCacheKey.put(app.value.getId(), ApplicationExtraPropsCache.hashOfStringSet(params));
       });

        // Flow properties are fetched only when requested and when at least one VM member was
        // mapped; otherwise appToExtraProps stays empty.
        if (fetchFlowExtraProps && !vmToAppMap.isEmpty()) {
            timeTracker.start("vmExtraProps");

            appToExtraProps.putAll(ApplicationExtraPropsCache.getInstance(resourceManager.getConfigStore()).getExtraProp(
                    appIdToCacheKey.keySet(),
                    customerId,
                    appIdToCacheKey,
                    ApplicationExtraPropsCache.AppType.PATTERN_BASED,
                    applicationFlowService,
                    vmToAppMap,
                    timeTracker));

            ApplicationFlowUtils.addDroppedFlowTemplate(applicationResponseData, ApplicationExtraPropsCache.AppType.PATTERN_BASED);
            timeTracker.stop("vmExtraProps");
        }

        Set<String> appswithProblems = new HashSet<>();
        boolean fetchAppsWithProblems = requestedExtraProps.contains(APPS_WITH_PROBLEMS);
        // Problem lookup runs over the VM-to-app map only, and once for all apps, not per app.
        if (fetchAppsWithProblems) {
            timeTracker.start("fetchProblems");
            AppProblemsService appProblemsService = new AppProblemsService(customerId, searchUtils, resourceManager);
            appswithProblems.addAll(appProblemsService.getAppsWithProblems(vmToAppMap, timeClause, false));
            timeTracker.stop("fetchProblems");
        }

        List<String> skippedAppIds = new ArrayList<>();
        for (ApplicationData applicationData : applicationResponseData.result) {
            Application application = applicationData.getValue();
            // Lookup is by name, which is the same string used as the id in appIdToCacheKey.
            ApplicationFlowService.ExtraProps extraProps = appToExtraProps.get(application.getName());
            // When flow properties were requested but none came back for an app, including the
            // case where no VM was mapped and the cache was never asked, the app is listed as
            // skipped.
            if (extraProps == null && fetchFlowExtraProps) {
                skippedAppIds.add(application.getName());
            }

            // extraProps may be null here; the returned list must be mutable, because the problem
            // flag is appended to it below.
            List<ApplicationData.KeyValue> extraPropKV = applicationFlowService.getExtraPropsKeyVal(extraProps, requestedExtraProps);

            // When problems were requested, every app gets an explicit true or false entry rather
            // than a missing key.
            if (fetchAppsWithProblems) {
                if (appswithProblems.contains(application.getName())) {
                    extraPropKV.add(new ApplicationData.KeyValue(APPS_WITH_PROBLEMS, Boolean.valueOf(true)));
                } else {
                    extraPropKV.add(new ApplicationData.KeyValue(APPS_WITH_PROBLEMS, Boolean.valueOf(false)));
                }
            }

            applicationData.setExtraProps(extraPropKV);
        }

        applicationResponseData.skippedAppIds = skippedAppIds;
    }


    /**
     * Computes which other apps the given app talks to, using only the VM members of the apps
     * built from the definition; tiers are not generated on this path.
     */
    public AppConnectionResponse fetchAppConnections(String appId,
                                                     int customerId,
                                                     PrbDefinition definition,
                                                     TimeTracker timeTracker,
                                                     Query.TimeClause timeClause) throws Exception {
        logger.info("calculating suggested arkin applications");
        if (NullOrEmpty.isTrue(definition.getAppMapping().getRuleList())) {
            throw new RuntimeException("No pattern rules found in app definition");
        }
        if (NullOrEmpty.isTrue(definition.getTierMapping().getRuleList())) {
            throw new RuntimeException("No pattern rules found in tier definition");
        }
        Map<PrbRule, PrbRuleProcessor> ruleProcessorMap = new HashMap<>();
        PropertyDataProviderResponse dataProviderResponse = fetchProperties(customerId, definition, timeTracker, timeClause);
        Set<String> unmatchedAppMks = new HashSet<>();
        // Tiers are left out, since connections need only the apps' own member keys.
        Map<PrbGroup, List<PrbGroup>> prbGroupsMap = execute (customerId,
                definition,
                dataProviderResponse,
                timeTracker,
                ruleProcessorMap,
                false,
                unmatchedAppMks,
                null);

        ApplicationFlowService applicationFlowService = new ApplicationFlowService (customerId,
                searchUtils,
                resourceManager,
                timeClause,
                entityLimitForExtraProps);

        Multimap<String, String> vmToAppMap = HashMultimap.create();
        Multimap<String, String> ipEntityToAppMap = HashMultimap.create();
        // Maps each VM member key to every app that holds it; computeVMAppConnections uses this
        // map to resolve the peers of the target app's VMs.
        updateAppMembersMapping(prbGroupsMap.keySet(), vmToAppMap, ipEntityToAppMap);
        logger.info("vmMkToAppMap size {}", Integer.valueOf(vmToAppMap.size()));
        logger.info("ipEntityToAppMap size {}", Integer.valueOf(ipEntityToAppMap.size()));

        // Matched by name; an unknown appId gives null, which leaves both member sets empty, so no
        // connection is computed and the response is built from an empty map.
        PrbGroup appGroup = getAppGroup(prbGroupsMap.keySet(), appId);
        Map<String, ApplicationFlowService.ConnectionEnd> appConnectionMap = new HashMap<>();

        Set<String> vmMembers = new HashSet<>();
        Set<String> ipMembers = new HashSet<>();
        mapAppVMIPMembers(appGroup, vmMembers, ipMembers);

        // Only VM members are used for connections; computation is skipped entirely when the app
        // has none.
        if (!vmMembers.isEmpty()) {
            timeTracker.start("vmConnection");
            applicationFlowService.computeVMAppConnections(vmMembers, vmToAppMap, appConnectionMap);
            timeTracker.stop("vmConnection");
        }

        return applicationFlowService.getAppConnectionResponse(appId, appConnectionMap, false);
    }

    /**
     * Linear scan by name; returns the first match in set iteration order, or null when none
     * matches.
     */
    private PrbGroup getAppGroup(Set<PrbGroup> prbGroups, String appId) {
        for (PrbGroup prbGroup : prbGroups) {
            if (prbGroup.getName().equals(appId)) {
                return prbGroup;
            }
        }

        return null;
    }

    /**
     * Splits each matched group's member keys by object type: IP endpoint keys go into
     * ipEntityToAppMap and keys whose type is in the expansion of GENERIC_VM go into vmToAppMap,
     * each mapped to the group name. Keys of other types are left out, and a key that belongs to
     * several apps maps to all of them, since both maps are multimaps.
     */
    private void updateAppMembersMapping(Set<PrbGroup> prbGroups, Multimap<String, String> vmToAppMap, Multimap<String, String> ipEntityToAppMap) {
        for (PrbGroup prbGroup : prbGroups) {
            // The unclassified group is skipped, so its keys never count as members of an app.
            if (prbGroup.isUnmatched())
                continue;

            List<String> memMks = prbGroup.getModelKeys();
            memMks.forEach( memMkStr -> {
                ModelKey memMk = ModelKey.create(memMkStr);
                ObjectType memOT = ObjectType.valueOf(memMk.getObjectType());
                // The type is parsed out of each key string, so every entry in getModelKeys must
                // be a valid model key string.
                if (memOT.getNumber() == ObjectType.ENDPOINT_IP_ENTITY_VALUE) { // IP endpoint
                    ipEntityToAppMap.put(memMkStr, prbGroup.getName());
                } else if (resourceManager.getDataModel().expandTypes(ObjectType.GENERIC_VM).contains(memOT)) {
                    vmToAppMap.put(memMkStr, prbGroup.getName());
                }
            });
        }
    }

    /**
     * Performs the same type split as updateAppMembersMapping, but for one group and into plain
     * sets; a null group or a group with no keys leaves both sets untouched.
     */
    private void mapAppVMIPMembers(PrbGroup appGroup, Set<String> vmMembers, Set<String> ipMembers) {
        if (appGroup == null || NullOrEmpty.isTrue(appGroup.getModelKeys())) {
            return;
        }

        appGroup.getModelKeys().forEach( memMkStr -> {
            ModelKey memMk = ModelKey.create(memMkStr);
            ObjectType memOT = ObjectType.valueOf(memMk.getObjectType());
            if (memOT.getNumber() == ObjectType.ENDPOINT_IP_ENTITY_VALUE) {
                // IP endpoint
                ipMembers.add(memMkStr);
            } else if (resourceManager.getDataModel().expandTypes(ObjectType.GENERIC_VM).contains(memOT)) {
                vmMembers.add(memMkStr);
            }
        });
    }

    /**
     * Adds counts onto summary with +=, so the summary must start from zero for the totals to be
     * exact.
     */
    private void fillResponseSummary(List<ApplicationData> applicationDataPage,
                                     boolean fetchSavedAppCount,
                                     ApplicationResponseData applicationResponseData) {
        logger.info("applicationDataPage");
        int savedAppCount = 0;

        for (ApplicationData appData : applicationDataPage) {
            // An app counts as saved when markCuratedApps found at least one curated app for it.
            if (fetchSavedAppCount && !appData.getValue().getCuratedApps().isEmpty())
                savedAppCount++;

            applicationResponseData.summary.applicationCount += 1;
            // Unclassified tiers add their member count to the unclassified total instead of the
            // tier count; e.g. a page of two apps with three tiers each, one of them unclassified
            // with 5 members, gives applicationCount 2, tierCount 5 and unclassified.tier 5.
            appData.getValue().getTiers().forEach(tier -> {
                if (tier.isUnclassified()) {
                    applicationResponseData.summary.unclassified.tier += tier.getTotalMemberCount();
                } else {
                    applicationResponseData.summary.tierCount += 1;
                }
            });
        }

        // -1 marks the saved count as not computed.
        applicationResponseData.summary.savedAppCount = fetchSavedAppCount ? savedAppCount : -1;
        // applicationResponseData.unclassified must already be set, which
        // computeSuggestedArkinApps does before calling this method.
        applicationResponseData.summary.unclassified.application = applicationResponseData.unclassified.size();
    }

    /**
     * Keeps only the keys that have a non-empty name in the property table; when several names
     * exist, the first one the set's iterator returns is used.
     */
    private List<LiteReference> getUnclassifiedMembers(Set<String> unmatchedAppMks, PropertyDataProviderResponse dataProviderResponse) {
        List<LiteReference> members = new ArrayList<>();
        for (String mk : unmatchedAppMks) {
            Set<String> vmName = dataProviderResponse.getPropertyTable().get(mk, NAME);
            if (NullOrEmpty.isFalse(vmName)) {
                if (vmName.iterator().hasNext())
                    members.add(new LiteReference(mk, vmName.iterator().next()));
            }
        }

        return members;
    }

    private List<ApplicationData> getApplicationDataPage(List<ApplicationData> applicationDataList,
                                                         ApplicationReqParams querySemantics) {
        // A zero limit returns an immutable empty list without sorting.
        if (querySemantics.limit == 0)
            return Collections.emptyList();

        int start = querySemantics.start;
        // A start past the end gives an empty page; a start equal to the size still runs the
        // sorter, and the loop below then takes nothing.
        if (applicationDataList.size() < start)
            return new ArrayList<>();

        // A negative limit means every remaining item.
        int limit = querySemantics.limit < 0 ? applicationDataList.size() : querySemantics.limit;
        // The sorter is sized to hold everything up to the end of the page; e.g. start 20 and
        // limit 10 give a capacity of 30, and the loop below keeps positions 20 to 29 of its
        // iteration order.
        int heapSize = start + limit;
        Comparator c = ApplicationData.getComparator(querySemantics.sortBy, querySemantics.sortOrder);
        // The direction is always ascending; the requested order reaches the sorter only through
        // the comparator built from sortBy and sortOrder.
        SortSpec.Dir dir = SortSpec.Dir.ASC;
        HeapBasedSorter<ApplicationData> sorter = new HeapBasedSorter(heapSize, dir, c);

        for (ApplicationData applicationData : applicationDataList)
            sorter.add(applicationData);

        List<ApplicationData> result = new ArrayList<>();
        Iterator<ApplicationData> it = sorter.iterator();
        int curr = 0, count = 0;
        // Walks the whole iteration and keeps items from position start onward until limit of them
        // have been taken.
        while (it.hasNext()) {
            ApplicationData applicationData = it.next();
            if ((curr >= start) && (count < limit)) {
                result.add(applicationData);
                count++;
            }
            curr++;
        }

        return result;
    }

    /**
     * An app passes when no filter is set, or when the filter occurs in the app name, in a tier
     * name, or in the first name of any tier member. Only the candidate text is lowercased, so the
     * filter is expected in lowercase, and members of an app without tiers are never checked.
     */
    private boolean applyFilters(PrbGroup app, List<PrbGroup> tiers, ApplicationReqParams reqParams,
                                 PropertyDataProviderResponse propertyDataProviderResponse) {
        if (reqParams == null || NullOrEmpty.isTrue(reqParams.nameFilter))
            return true;

        if (app.getName().toLowerCase().contains(reqParams.nameFilter))
            return true;

        for (PrbGroup tier : tiers) {
            if (tier.getName().toLowerCase().contains(reqParams.nameFilter))
                return true;
            for (String mk : tier.getModelKeys()) {
                Set<String> vmName = propertyDataProviderResponse.getPropertyTable().get(mk, NAME);
                if (NullOrEmpty.isFalse(vmName))
                    if (vmName.iterator().hasNext() && vmName.iterator().next().toLowerCase().contains(reqParams.nameFilter))
                        return true;
            }
        }

        return false;
    }

    /**
     * The request-driven path: fetches properties for the time clause, groups apps and tiers, and
     * converts them using reqParams for the name filter and member cap; unlike
     * computeSuggestedArkinApps it does no paging, curated marking or summary.
     */
    public List<ApplicationData> getSuggestedArkinApps(int customerId,
                                                       ApplicationReqParams reqParams,
                                                       PrbDefinition definition,
                                                       Query.TimeClause timeClause,
                                                       boolean addAppCriteria,
                                                       TimeTracker timeTracker) throws Exception {
        logger.info("calculating suggested arkin applications");
        if (NullOrEmpty.isTrue(definition.getAppMapping().getRuleList())) {
            throw new RuntimeException("No pattern rules found in app definition");
        }
        if (NullOrEmpty.isTrue(definition.getTierMapping().getRuleList())) {
            throw new RuntimeException("No pattern rules found in tier definition");
        }

        Map<PrbRule, PrbRuleProcessor> ruleProcessorMap = new HashMap<>();
        Set<String> unmatchedAppMks = new HashSet<>();
        PropertyDataProviderResponse dataProviderResponse = fetchProperties(customerId, definition, timeTracker, timeClause);
        // The six-argument execute always includes tiers and does not filter apps by name.
        Map<PrbGroup, List<PrbGroup>> appToTiersMap = execute (customerId, definition, dataProviderResponse, timeTracker, ruleProcessorMap, unmatchedAppMks);
        return convertToApplications(appToTiersMap, definition, timeTracker, ruleProcessorMap, dataProviderResponse, addAppCriteria, reqParams);
    }

    /**
     * Takes a ready property table instead of fetching one, and converts without criteria, with no
     * name filter and no member cap, because a null reqParams maps the cap to -1.
     */
    @VisibleForTesting
    public List<ApplicationData> getSuggestedArkinApps(int customerId,
                                                       PrbDefinition definition,
                                                       PropertyDataProviderResponse dataProviderResponse,
                                                       TimeTracker timeTracker) throws Exception {
        logger.info("calculating suggested arkin applications");
        if (NullOrEmpty.isTrue(definition.getAppMapping().getRuleList())) {
            throw new RuntimeException("No pattern rules found in app definition");
        }
        if (NullOrEmpty.isTrue(definition.getTierMapping().getRuleList())) {
            throw new RuntimeException("No pattern rules found in tier definition");
        }

        Map<PrbRule, PrbRuleProcessor> ruleProcessorMap = new HashMap<>();
        Set<String> unmatchedAppMks = new HashSet<>();
        Map<PrbGroup, List<PrbGroup>> appToTiersMap = execute (customerId, definition, dataProviderResponse, timeTracker, ruleProcessorMap, unmatchedAppMks);
        return convertToApplications(appToTiersMap, definition, timeTracker, ruleProcessorMap, dataProviderResponse, false, null);
    }

    /**
     * Defaults to including tiers and keeping every app.
     */
    private Map<PrbGroup, List<PrbGroup>> execute(int customerId,
                                                  PrbDefinition definition,
                                                  PropertyDataProviderResponse dataProviderResponse,
                                                  TimeTracker timeTracker,
                                                  Map<PrbRule, PrbRuleProcessor> ruleProcessorMap,
                                                  Set<String> unmatchedAppMks) throws Exception{
        return execute(customerId,
                definition,
                dataProviderResponse,
                timeTracker,
                ruleProcessorMap,
                true,
                unmatchedAppMks,
                null);
    }

    /**
     * Returns the app groups mapped to their tier groups and enforces the per-customer limits, and
     * it adds every unmatched app key to the caller's set. When tiers are excluded the map holds
     * empty lists.
     */
    private Map<PrbGroup, List<PrbGroup>> execute(int customerId,
                                                  PrbDefinition definition,
                                                  PropertyDataProviderResponse dataProviderResponse,
                                                  TimeTracker timeTracker,
                                                  Map<PrbRule, PrbRuleProcessor> ruleProcessorMap,
                                                  boolean includeTiers,
                                                  Set<String> unmatchedAppMks,
                                                  List<String> specificApps) throws Exception {
        // The limits are read per customer, with defaults of 25000 apps, 75000 tiers in total and
        // 300 tiers per app.
        PolicyManager policyManager = PolicyManager.loadFromSystemProperties(resourceManager.getConfigStore());
        int maxApps = policyManager.getSystemValue(
                customerId,
                IPolicyManager.NAMESPACE.DISCOVERED_APP_POLICY.value,
                IPolicyManager.PROPERTY.PRB_MAX_APPLICATIONS.value,
                25000L).intValue();

        int maxTiers = policyManager.getSystemValue(
                customerId,
                IPolicyManager.NAMESPACE.DISCOVERED_APP_POLICY.value,
                IPolicyManager.PROPERTY.PRB_MAX_TIERS.value,
                75000L).intValue();

        int maxTiersPerApp = policyManager.getSystemValue(
                customerId,
                IPolicyManager.NAMESPACE.DISCOVERED_APP_POLICY.value,
                IPolicyManager.PROPERTY.PRB_MAX_TIERS_PER_APPLICATIONS.value,
                300L).intValue();
        logger.info("limits for prb: maxApps {}, maxTiers {}, maxTiersPerApp {}", maxApps, maxTiers, maxTiersPerApp);

        timeTracker.start("appRuleProcessor");
        // Runs every app rule over the fetched table; processors are created in ruleProcessorMap,
        // so later criteria building reuses the same instances.
        PrbRuleProcessorResponse appRuleResponse = runProcessors(definition.getAppMapping(), dataProviderResponse, ruleProcessorMap);
        timeTracker.stop("appRuleProcessor");
        timeTracker.start("appGroupMapper");
        PrbGroupMapper groupMapper = new PrbGroupMapper();
        //Inspecting multimap of <app mk,<<[param1],[param2]>>>
        ArrayListMultimap<String, List<List<String>>> appParameterTable = appRuleResponse.getParameterTable();
        logger.info("appParameterTable {}", appParameterTable.size());
        logger.info("unmatched {}", appRuleResponse.getUnmatchedModelKeys().size());

        // The caller's set is extended, not replaced, so any keys already in it also count as
        // unmatched and are kept out of the grouping below.
        unmatchedAppMks.addAll(appRuleResponse.getUnmatchedModelKeys());
        // Only keys that produced parameters and are not unmatched are grouped, each group named
        // by the app mapping's name format.
        List<PrbGroup> apps = groupMapper.generateGroups(
                appParameterTable,
                Sets.difference(appParameterTable.keySet(), unmatchedAppMks),
                definition.getAppMapping().getNameFormat(),
                Collections.emptySet());
        logger.info("{} Applications found", apps.size());
        // Every unmatched key, from this run or supplied by the caller, goes into one group named
        // 'unclassified' and flagged unmatched, so later steps can tell it apart.
        if (NullOrEmpty.isFalse(unmatchedAppMks)) {
            PrbGroup unclassified = new PrbGroup("unclassified", unmatchedAppMks);
            unclassified.setUnmatched(true);
            apps.add(unclassified);
        }

        // specificApps filters by exact name, and the 'unclassified' group passes only if that
        // name is listed; the maxApps check below counts that group too and applies after this
        // filter.
        List<PrbGroup> filteredApps;
        if (specificApps == null)
            filteredApps = new ArrayList<>(apps);
        else
            filteredApps = apps.stream().filter(app -> specificApps.contains(app.getName())).collect(Collectors.toList());

        timeTracker.stop("appGroupMapper");
        //bail out when the number of created applications exceeds the limit
        if(filteredApps.size() > maxApps) {
            throw new ArkinEntityException(ErrorCodes.ArkinEntityErrorCode.MAX_APPLICATION_LIMIT_EXCEEDED);
        }

        // Without tiers, every app maps to an empty list; Maps.toMap returns an immutable map.
        if (!includeTiers) {
            return Maps.toMap(filteredApps, group -> Collections.emptyList());
        }

        timeTracker.start("tierRuleProcessor");
        //Inspecting multimap of <tier mk,<<[param1],[param2]>>>
        PrbRuleProcessorResponse tierRuleResponse = runProcessors(definition.getTierMapping(), dataProviderResponse, ruleProcessorMap);
        timeTracker.stop("tierRuleProcessor");
        timeTracker.start("tierGroupMapper");
        Map<PrbGroup, List<PrbGroup>> appToTiersMap = new HashMap<>();
        // Tier keys that no tier rule matched are excluded when the tier groups are formed.
        Set<String> unmatchedTierMks = tierRuleResponse.getUnmatchedModelKeys();
        int numTiers = 0;
        for (PrbGroup app : filteredApps) {
            // The unclassified app gets no tiers.
            if (app.isUnmatched()) {
                appToTiersMap.put(app, Collections.emptyList());
                continue;
            }

            // Tier groups are formed only from the app's own member keys, so each tier lies within
            // one app.
            List<PrbGroup> tiers = groupMapper.generateGroups(
                    tierRuleResponse.getParameterTable(),
                    app.getModelKeys(),
                    definition.getTierMapping().getNameFormat(),
                    unmatchedTierMks);

            // An app with more than maxTiersPerApp tiers is left out of the map entirely rather
            // than kept without tiers, and its tiers do not count toward numTiers; e.g. with the
            // default of 300, an app with 301 tiers disappears from the result.
            if (tiers.size() <= maxTiersPerApp) {
                appToTiersMap.put(app, tiers);
                numTiers += tiers.size();
            } else {
                logger.info("ignoring application {} with {} tiers", app.getName(), tiers.size());
            }

            //bail out when the total number of created tiers exceeds the limit
            if (numTiers > maxTiers) {
                // The total is checked after each app, so the run fails as soon as the running sum
                // passes maxTiers, and no partial result is returned.
                throw new ArkinEntityException(ErrorCodes.ArkinEntityErrorCode.TOTAL_TIER_LIMIT_EXCEEDED);
            }
        }
        timeTracker.stop("tierGroupMapper");
        logger.info("TimeTracker: " + timeTracker);
        return appToTiersMap;
    }

    /**
     * Builds one property table by calling the provider once per scope object type, with all
     * scopes of that type and only the properties the rules read for it. Rule object types without
     * a scope are never fetched, and a scope type that no rule reads gets an empty property set.
     * Each per-type table is merged into the result with putAll.
     */
    private PropertyDataProviderResponse fetchProperties(int customerId, PrbDefinition definition, TimeTracker timeTracker, Query.TimeClause timeClause) throws Exception {
        timeTracker.start("propertyDataProvider");
        PropertyDataProviderResponse dataProviderResponse = new PropertyDataProviderResponse();
        Multimap<Integer, String> propertyMap = fetchPropertyNames(definition);
        Multimap<Integer, PrbScope> scopeMultimap = HashMultimap.create();
        // Scopes are grouped by object type, so the provider is called once per type rather than
        // once per scope.
        definition.getScopeList().forEach(t -> scopeMultimap.put(t.getObjectType(), t));
        for (Map.Entry<Integer, Collection<PrbScope>> entry : scopeMultimap.asMap().entrySet()) {
            dataProviderResponse.getPropertyTable().putAll(provider.fetchProperties(customerId, Lists.newArrayList(entry.getValue()), Sets.newHashSet(propertyMap.get(entry.getKey())), timeClause).getPropertyTable());
        }
        timeTracker.stop("propertyDataProvider");
        return dataProviderResponse;
    }

    /**
     * Turns the groups into Application objects with tiers, counts, member names and, for tiers
     * always and for apps on request, search criteria. Only groups that pass applyFilters are
     * converted, and unmatched groups are never returned. Output order follows the map and is not
     * sorted here.
     */
    private List<ApplicationData> convertToApplications(Map<PrbGroup, List<PrbGroup>> appToTiersMap,
                                                        PrbDefinition definition,
                                                        TimeTracker timeTracker,
                                                        Map<PrbRule, PrbRuleProcessor> ruleProcessorMap,
                                                        PropertyDataProviderResponse propertyDataProviderResponse,
                                                        boolean addAppCriteria,
                                                        ApplicationReqParams reqParams){
        timeTracker.start("prbGroupToApp");
        List<ApplicationData> apps = new ArrayList<>();
        for (Map.Entry<PrbGroup, List<PrbGroup>> entry : appToTiersMap.entrySet()) {

            if (applyFilters(entry.getKey(), entry.getValue(), reqParams, propertyDataProviderResponse)) {
                PrbGroup prbApp = entry.getKey();
                List<PrbGroup> prbTierList = entry.getValue();
                Application app = new Application();
                List<Tier> tiers = new ArrayList<>();
                app.setName(prbApp.getName());
                // Id and name are both the group name; other steps look apps up by name and expect
                // it to equal the id.
                app.setId(prbApp.getName());
                // Every count is the number of member keys, whatever their object type.
                app.setTranslatedVirtualMembersCount(prbApp.getModelKeys().size());
                app.setTotalMemberCount(prbApp.getModelKeys().size());
                app.setTotalMemberCountError(false);
                app.setVmMemberCount(prbApp.getModelKeys().size());
                // The same DiscoveryInfo instance is added to the app and to each of its tiers.
                DiscoveryInfo discoveryInfo = new DiscoveryInfo();
                discoveryInfo.setSource(new DiscoveryInfo.DiscoverySource(DiscoveryInfo.DiscoverySource.Type.CUSTOM_PATTERN));
                app.getDiscoveryInfos().add(discoveryInfo);
                app.getPrbParameters().add(Sets.newHashSet(prbApp.getParameters()));
                app.setUnclassified(prbApp.isUnmatched());
                // An app with tiers lists no members itself (cap 0); an app without tiers lists up
                // to maxMembersToReturn, or all of them when reqParams is null (cap -1).
                fillMembersName(prbApp, app, NullOrEmpty.isTrue(prbTierList)? (reqParams == null ? -1 : reqParams.maxMembersToReturn) : 0, propertyDataProviderResponse);

                if (addAppCriteria) {
                    // App criteria contain parameter values only for matched groups; the true
                    // parent flag has no effect, because there is no parent.
                    app.setCriteria(membershipCriteriaQuery(prbApp, null, definition.getAppMapping(), null, !prbApp.isUnmatched(), true, definition.getScopeList(), ruleProcessorMap));
                }

                prbTierList.forEach(t -> {
                    Tier tier = new Tier();
                    tier.setName(t.getName());
                    tier.setId(t.getName());
                    tier.setTranslatedVirtualMembersCount(t.getModelKeys().size());
                    tier.setVmMemberCount(t.getModelKeys().size());
                    tier.setTotalMemberCount(t.getModelKeys().size());
                    tier.setTotalMemberCountError(false);
                    tier.getDiscoveryInfos().add(discoveryInfo);
                    tier.getPrbParameters().add(Sets.newHashSet(t.getParameters()));
                    tier.setUnclassified(t.isUnmatched());
                    fillMembersName(t, tier, reqParams == null ? -1 : reqParams.maxMembersToReturn, propertyDataProviderResponse);
                    // This overload takes parameter inclusion from the unmatched flags of the tier
                    // and of its app.
                    tier.setCriteria(membershipCriteriaQuery(t, prbApp, definition.getTierMapping(), definition.getAppMapping(), definition.getScopeList(), ruleProcessorMap));
                    tiers.add(tier);
                });

                app.setTiers(tiers);
                app.setTierCount(tiers.size());

                // The unclassified group is converted like the others but is not added to the
                // output.
                if (!prbApp.isUnmatched())
                    apps.add(new ApplicationData(app));
            }
        }
        timeTracker.stop("prbGroupToApp");
        return apps;
    }

    /**
     * Adds named members until the group holds maxMembers translated members; a negative cap means
     * no limit and zero adds nothing. The cap also counts members already in the group, and keys
     * without a name are skipped without using up the cap.
     */
    private void fillMembersName(PrbGroup prbGroup, Group group, int maxMembers, PropertyDataProviderResponse propertyDataProviderResponse) {
        for (String mk : prbGroup.getModelKeys()) {
            if (maxMembers >= 0 && group.getTranslatedVirtualMembers().size() >= maxMembers)
                break;
            Set<String> vmName = propertyDataProviderResponse.getPropertyTable().get(mk, NAME);
            if (NullOrEmpty.isFalse(vmName))
                if (vmName.iterator().hasNext())
                    group.getTranslatedVirtualMembers().add(new LiteReference(mk, vmName.iterator().next()));
        }
    }

    /**
     * Derives both parameter flags from the unmatched flags, so parentGroup must not be null here.
     */
    private List<MembershipCriteria> membershipCriteriaQuery(PrbGroup group,
                                                             PrbGroup parentGroup,
                                                             PrbGroupMapping mapping,
                                                             PrbGroupMapping parentMapping,
                                                             List<PrbScope> scopes,
                                                             Map<PrbRule, PrbRuleProcessor> ruleProcessorMap) {
        return membershipCriteriaQuery(group, parentGroup, mapping, parentMapping, !group.isUnmatched(), !parentGroup.isUnmatched(), scopes, ruleProcessorMap);
    }

    /**
     * Produces one criterion per scope object type: the scope clause, joined with 'and' to the
     * rule clause of the same type when one exists. Rule clauses for types that have no scope are
     * dropped, and the list order follows HashMap iteration over the types.
     */
    private List<MembershipCriteria> membershipCriteriaQuery(PrbGroup group,
                                                             PrbGroup parentGroup,
                                                             PrbGroupMapping mapping,
                                                             PrbGroupMapping parentMapping,
                                                             boolean includeParams,
                                                             boolean parentIncludeParams,
                                                             List<PrbScope> scopes,
                                                             Map<PrbRule, PrbRuleProcessor> ruleProcessorMap) {
        List<MembershipCriteria> membershipCriteriaList = new ArrayList<>();
        //Map<objectType,query>
        Map<Integer, StringBuilder> scopeQueryMap = scopeQueryMap(scopes);
        Map<Integer, StringBuilder> mappingQueryMap = mappingQueryMap(group, parentGroup, mapping, parentMapping, includeParams, parentIncludeParams, ruleProcessorMap);

        scopeQueryMap.forEach(
                (ot, scopeQuery) -> {
                    MembershipCriteria membershipCriteria = new MembershipCriteria();
                    String query;
                    if (mappingQueryMap.containsKey(ot)) {
                        // Appends into a StringBuilder built fresh by scopeQueryMap for this call,
                        // so the change does not carry over to other calls.
                        query = scopeQuery.append(" and ").append(mappingQueryMap.get(ot)).toString();
                    } else {
                        query = scopeQuery.toString();
                    }

                    //Object type is hardcoded regardless of the scope object type
                    membershipCriteria.setObjectType(34);
                    // The search property depends on the scope type: IP endpoints and Kubernetes
                    // services each get their own property, and every other type gets the general
                    // one.
                    switch (ot) {
                        case ObjectType.ENDPOINT_IP_ENTITY_VALUE: // IP endpoint
                            membershipCriteria.setProperty("custom_ip_search");
                            break;
                        case ObjectType.KUBERNETES_SERVICE_VALUE: // Kubernetes entity
                            membershipCriteria.setProperty("custom_k8s_search");
                            break;
                        default:
                            membershipCriteria.setProperty("custom_search");
                    }
                    membershipCriteria.setMembershipType(MembershipDefType.SEARCH);
                    // Expression and value hold the same query string.
                    membershipCriteria.setExpression(query);
                    membershipCriteria.setValue(query);
                    membershipCriteriaList.add(membershipCriteria);
                });
        return membershipCriteriaList;
    }

    /**
     * Joins the queries of the scopes of each object type with 'or' inside one pair of
     * parentheses; e.g. scopes q1 and q2 on one type and q3 on another give '(q1 or q2)' and
     * '(q3)'.
     */
    private Map<Integer, StringBuilder> scopeQueryMap(List<PrbScope> scopes) {
        //map <objectType, query>
        Map<Integer, StringBuilder> queryMap = new HashMap<>();
        scopes.forEach(scope -> {
            if (queryMap.containsKey(scope.getObjectType())) {
                queryMap.get(scope.getObjectType()).append(" or ");
            } else {
                queryMap.put(scope.getObjectType(), new StringBuilder());
                queryMap.get(scope.getObjectType()).append('(');
            }
            queryMap.get(scope.getObjectType()).append(scope.getQuery());
        });

        //Close the parenthesis for every objectType
        queryMap.forEach((ot, query) -> query.append(')'));
        return queryMap;
    }

    /**
     * Builds one rule clause per object type: the rules of a matched group are joined with 'and',
     * those of an unmatched group with 'or', and when the parent mapping has a clause for the same
     * type it is put in front with 'and'. E.g. a parent rule P and tier rules R1 and R2 on one
     * type give '((P) and (R1 and R2))'.
     */
    private Map<Integer, StringBuilder> mappingQueryMap(PrbGroup group,
                                                        PrbGroup parentGroup,
                                                        PrbGroupMapping mapping,
                                                        PrbGroupMapping parentMapping,
                                                        boolean includeParams,
                                                        boolean parentIncludeParams,
                                                        Map<PrbRule, PrbRuleProcessor> ruleProcessorMap) {
        Map<Integer, StringBuilder> queryMap = new HashMap<>();
        Map<Integer, StringBuilder> parentQueryMap = new HashMap<>();
        // Base case: a null group, which the recursion passes as the parent's parent, or a mapping
        // without rules gives an empty map.
        if (group == null || mapping == null || NullOrEmpty.isTrue(mapping.getRuleList())) {
            return queryMap;
        }
        // The parent's clause is built first, with the parent's own parameter flag; its parent is
        // always null, so nesting stops at one level.
        parentQueryMap.putAll(mappingQueryMap(parentGroup, null, parentMapping, null, parentIncludeParams, false, ruleProcessorMap));
        int propIndex = 0;
        // Parameters are consumed in rule order, each processor taking its next
        // getParameterCount() values; e.g. rules needing 1 and 2 values over [x, y, z] get [x] and
        // [y, z], and too few values make subList throw.
        List<String> params = group.getParameters();
        for (PrbRule rule : mapping.getRuleList()) {
            // Reuses the processor that applied the rule, or creates one if this rule never ran,
            // as in regexMatches.
            PrbRuleProcessor ruleProcessor = processor(rule, ruleProcessorMap);
            if (queryMap.containsKey(rule.getObjectType())) {
                if (group.isUnmatched()) {
                    queryMap.get(rule.getObjectType()).append(" or ");
                } else {
                    queryMap.get(rule.getObjectType()).append(" and ");
                }
            } else {
                queryMap.put(rule.getObjectType(), new StringBuilder());
                queryMap.get(rule.getObjectType()).append('(');
                // The parent prefix is added only when a type's clause is first opened, so it
                // appears once per type.
                if (parentQueryMap.containsKey(rule.getObjectType())) {
                    queryMap.get(rule.getObjectType()).append(parentQueryMap.get(rule.getObjectType()))
                            .append(" and ").append('(');
                }
            }

            // For unmatched groups or when parameters are excluded, null is passed instead of
            // values and no parameters are consumed.
            if (group.isUnmatched() || !includeParams) {
                queryMap.get(rule.getObjectType()).append(ruleProcessor.membershipCriteria(null, !group.isUnmatched(), includeParams));
            } else {
                queryMap.get(rule.getObjectType()).append(ruleProcessor.membershipCriteria(params.subList(propIndex, propIndex + ruleProcessor.getParameterCount()), !group.isUnmatched(), includeParams));
                propIndex += ruleProcessor.getParameterCount();
            }
        }

        //Close the parenthesis for every objectType
        queryMap.forEach((ot, query) -> {
            // Closes the clause opened for the type's rules.
            query.append(')');
            // The second ')' closes the '(' that was opened after the parent prefix.
            if (parentQueryMap.containsKey(ot)) {
                query.append(')');
            }
        });

        return queryMap;
    }


    /**
     * Puts an entity name before the expression, chosen from the criterion's property: 'VM' for
     * custom_search and 'IP Endpoint' for any other property.
     */
    private String memCriteriaToQuery(MembershipCriteria membershipCriteria) {
        String entityName = membershipCriteria.getProperty().equals("custom_search") ? "VM" : "IP Endpoint";
        return entityName + " where " + membershipCriteria.getExpression();
    }

    /**
     * Writes an 'in' search over the quoted keys separated by commas; e.g. keys a and b give
     * Objects where modelKey in ('a','b'), and a null or empty input gives an empty string.
     */
    private String modelKeyBasedSearch(Iterable<String> modelKeys) {
        if (NullOrEmpty.isTrue(modelKeys))
            return "";

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Objects where modelKey in ");
        // open the parentheses
        stringBuilder.append('(');
        for (String modelKey : modelKeys) {
            stringBuilder.append("'");
            stringBuilder.append(modelKey);
            stringBuilder.append("'");
            if (!modelKey.equals(Iterables.getLast(modelKeys)))
                stringBuilder.append(",");
        }
        // close the parentheses
        stringBuilder.append(')');
        return stringBuilder.toString();
    }

    /**
     * Previews one rule: builds a throwaway definition with the given scope, the app rules and
     * this rule as the only tier rule, turns it into a search, collects the distinct values of the
     * rule's property from the results, and reports the regex result for each value, up to limit
     * entries.
     */
    public RegexMatch.Response regexMatches(int customerId,
                                            List<PrbScope> scope,
                                            List<PrbRule> appRules,
                                            PrbRule rule,
                                            int limit,
                                            TimeTracker timeTracker) throws Exception {
        timeTracker.start("queryFormation");
        PrbDefinition definition = PrbDefinition.newBuilder()
                .addAllScope(scope)
                .setAppMapping(PrbGroupMapping.newBuilder()
                        .addAllRule(appRules))
                .setTierMapping(PrbGroupMapping.newBuilder()
                        .addRule(rule))
                .build();
        // Both groups stay matched but the parameter flags below are false, so the app rules are
        // joined with 'and' and put in front of the tier rule without specific values; the null
        // name and the empty parameter list are never read.
        PrbGroup anyApp = new PrbGroup(null, Collections.EMPTY_LIST);
        anyApp.setUnmatched(false);
        PrbGroup anyTier = new PrbGroup(null, Collections.EMPTY_LIST);
        anyTier.setUnmatched(false);

        Map<PrbRule, PrbRuleProcessor> ruleProcessorMap = new HashMap<>();

        // get(0) needs at least one scope and takes the first object type in HashMap order.
        MembershipCriteria membershipCriteria = membershipCriteriaQuery(anyTier, anyApp,
                definition.getTierMapping(), definition.getAppMapping(), false, false, definition.getScopeList(),
                ruleProcessorMap).get(0);
        String query = memCriteriaToQuery(membershipCriteria);
        timeTracker.stop("queryFormation");

        timeTracker.start("dataProvider");
        Set<String> properties = new HashSet<>();

        // Only the rule's property is requested, and limit is passed to the search as well as used
        // to stop the loop below.
        DocIds docIds = searchUtils.runSearch(
                customerId,
                query,
                Sets.newHashSet(rule.getProperty()),
                new QueryContext(),
                0,
                limit)
                .get()
                .getDocIds();

        docIds.docIdFieldsIter(
                ImmutableList.of(rule.getProperty()),
                (idx, cid, ot, oid, ts, name, values) -> {
                    // values[0] holds the single requested property; the values go into a set, so
                    // a value repeated across documents is tested once.
                    Set<Object> vals = values[0];
                    if (NullOrEmpty.isFalse(vals)) {
                        vals.forEach(prop -> properties.add(prop.toString()));
                    }
                    return true;
                });

        RegexMatch.Response result = new RegexMatch.Response();
        RegexPrbRuleProcessor processor = new RegexPrbRuleProcessor(rule);
        // Stops once the response holds limit matches; set iteration order decides which values
        // get tested.
        for (String prop : properties) {
            result.addEntry(prop, processor.regexMatch(prop));
            if (result.getMatches().size() >= limit)
                break;
        }
        timeTracker.stop("dataProvider");
        result.setTimeTracker(timeTracker);
        return result;
    }

    //for running all the prb rules
    private PrbRuleProcessorResponse runProcessors(PrbGroupMapping mapping,
                                                   PropertyDataProviderResponse dataProviderResponse,
                                                   Map<PrbRule, PrbRuleProcessor> ruleProcessorMap) {
        // Merges the response of each rule in the mapping into one, in rule list order.
        PrbRuleProcessorResponse ruleResponse = new PrbRuleProcessorResponse();
        mapping.getRuleList().forEach(
                prbRule -> ruleResponse.merge(runProcessor(prbRule, dataProviderResponse, ruleProcessorMap)));
        return ruleResponse;
    }

    private PrbRuleProcessorResponse runProcessor(PrbRule rule,
                                                  PropertyDataProviderResponse dataProviderResponse,
                                                  Map<PrbRule, PrbRuleProcessor> ruleProcessorMap) {
        // Goes through the cache, so the processor that applies a rule is the same one later asked
        // for its criteria text.
        return processor(rule, ruleProcessorMap).applyRule(dataProviderResponse);
    }

    /**
     * Caches one processor per rule in the caller's map, and equal rules share an entry. KEY_VALUE
     * rules get the regex processor just as REGEX rules do, and any other type, including an unset
     * one, reaches the exception.
     */
    private PrbRuleProcessor processor(PrbRule rule,
                                       Map<PrbRule, PrbRuleProcessor> ruleProcessorMap) {
        if (ruleProcessorMap.containsKey(rule)) {
            return ruleProcessorMap.get(rule);
        }
        switch (rule.getType()) {
            case SIMPLE:
                ruleProcessorMap.put(rule, new SimplePrbRuleProcessor(rule));
                return ruleProcessorMap.get(rule);
            case REGEX:
                ruleProcessorMap.put(rule, new RegexPrbRuleProcessor(rule));
                return ruleProcessorMap.get(rule);
            case KEY_VALUE:
                ruleProcessorMap.put(rule, new RegexPrbRuleProcessor(rule));
                return ruleProcessorMap.get(rule);
        }

        throw new RuntimeException("Unknown PrbRule Type");
    }

    /**
     * Unions, per object type, the property names read by the app rules and the tier rules;
     * HashMultimap keeps each name once per type.
     */
    private Multimap<Integer, String> fetchPropertyNames(PrbDefinition definition) {
        Multimap<Integer, String> propertyNames = HashMultimap.create();
        propertyNames.putAll(fetchPropertyNames(definition.getAppMapping()));
        propertyNames.putAll(fetchPropertyNames(definition.getTierMapping()));
        // object type 701 also needs the name property
        if (propertyNames.containsKey(701)) {
            propertyNames.put(701, "name");
        }
        return propertyNames;
    }

    /**
     * One entry per rule, keyed by the rule's object type.
     */
    private Multimap<Integer, String> fetchPropertyNames(PrbGroupMapping mapping) {
        Multimap<Integer, String> propertyNames = HashMultimap.create();
        mapping.getRuleList().forEach(prbRule -> propertyNames.put(prbRule.getObjectType(), prbRule.getProperty()));
        return propertyNames;
    }

}
