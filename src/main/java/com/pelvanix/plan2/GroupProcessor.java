/*
 * Builds a graph of groups and the relations between them from batches of flow records, and keeps
 * per-port traffic totals. The constructor and init must run first: init stores the time clause
 * and prepares every GroupCriteria. Each process call turns one batch of MinFlowInfo into
 * FlowInfoDocuments, matches both flow ends against every criterion, and returns batch-local
 * groups, relations and port totals without touching the global maps. endWave merges those results
 * into the global maps, pruning external groups once node or edge limits are exceeded, and finish
 * fills in group names and keeps only the top ports. Atomic flags and concurrent caches are shared
 * by all batch calls, so a limit breach or a missing metric resource seen in one batch stops the
 * others.
 */
package com.pelvanix.plan2;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.common.product.ProductFeatures;
import com.pelvanix.common.utils.ByteUtils;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.metricseval.HeapBasedSorter;
import com.pelvanix.metricseval.SortSpec;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.PortInfoHelper;
import com.pelvanix.model.denormalized.ProtectionStatus;
import com.pelvanix.model.graph.PropertyBag;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.Protocol;
import com.pelvanix.model.utils.EntitySource;
import com.pelvanix.plan.MembershipType;
import com.pelvanix.plan2.criteria.GroupCriteria;
import com.pelvanix.plan2.topology.ResourceNotAvailableException;
import com.pelvanix.plan2.topology.TooManyElementsException;
import com.pelvanix.programs.plan.PlanConstants;
import com.pelvanix.programs.plan.PlanUtils;
import com.pelvanix.programs.plan.rules.FlowCounts;
import com.pelvanix.programs.plan.rules.OthersSubGroupUtil;
import com.pelvanix.programs.utils.FilterIdAssigner;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.resourcemanager.ResourceManager;
import com.pelvanix.storage.config.PolicyManager;
import com.pelvanix.storage.flowstore.Document;
import com.pelvanix.storage.flowstore.FlowConstants;
import com.pelvanix.storage.flowstore.FlowInfoDocument;
import com.pelvanix.storage.flowstore.FlowStore;
import com.pelvanix.storage.flowstore.PortProtocolPair;
import com.pelvanix.storage.flowstore.model.MinFlowInfo;

import it.unimi.dsi.fastutil.longs.Long2DoubleMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the FlowStore batch contract. process writes only to maps it creates for each call,
 * while the global maps are written in endWave, removeExternalGroupsAndRelations and finish.
 */
public class GroupProcessor implements FlowStore.ConcurrentProcessor<GroupProcessorResult> {

    public static final Logger logger = LoggerFactory.getLogger(GroupProcessor.class);
    /**
     * User-facing text carried by the TooManyElementsException that breachError throws.
     */
    public static final String MICRO_SEG_COUNT_EXCEEDED_MSG = "Too many micro-segments to analyse. Please select a different entity or micro-segmentation criteria";
    /**
     * Message of the ResourceNotAvailableException thrown from endWave after any batch found
     * allMetrics missing.
     */
    public static final String RESOURCE_NOT_AVAILABLE_MSG = "RESOURCE_NOT_AVAILABLE";
    /**
     * Used by addProps to turn a packed port value into the IANA display string stored on groups
     * and relations.
     */
    private static final PortInfoHelper portInfoHelper = PortInfoHelper.get("port_info.configuration");
    /**
     * Returned by process for every skipped batch. Its port map is one shared instance, and
     * endWave ignores it because it is empty.
     */
    private static final GroupProcessorResult EMPTY_GP_RESULT = new GroupProcessorResult(Collections.emptyMap(),
            Collections.emptyMap(), new Long2ObjectOpenHashMap<>());

    /**
     * Limits and feature switches, read on every document. They are not copied, so changes made
     * through the caller's reference take effect.
     */
    private final Settings settings;

    /**
     * Source of the data model, config store, metric store and search client used to build
     * SearchUtils, documents and queries.
     */
    private ResourceManager resourceManager;
    /**
     * Merged groups keyed by group id string. Entries are the Group objects taken from the first
     * batch that produced each id, and later batches mutate them in place.
     */
    private final Map<String, Group> globalGroupMap = new HashMap<>();
    /**
     * Merged relations keyed by "fromId-toId". Later batches mutate the first stored Relation
     * object.
     */
    private final Map<String, Relation> globalRelationMap = new HashMap<>();
    /**
     * Merged port totals keyed by packed port value. finish replaces it with an ordered,
     * size-limited map.
     */
    private Long2ObjectMap<PortFlowInfo> globalPortFlowInfoMap = new Long2ObjectOpenHashMap<>();

    /**
     * Set by init. It bounds membership queries and supplies the upper bound used for name lookups
     * in finish.
     */
    private Query.TimeClause timeClause;
    /**
     * Property names extracted per document for the source group, the destination group and the
     * relation. "port" is added on the destination side only.
     */
    private final PropertyDef propertyDef;
    /**
     * Flow-document property names for the micro-segment endpoint and IP entity on each side. The
     * boolean in each pair selects source (true) or destination (false).
     */
    private final String srcVirtualProperty;
    private final String dstVirtualProperty;
    private final String srcIpEntityProperty;
    private final String dstIpEntityProperty;
    /**
     * When non-empty, internal groups that have a model key outside this set are dropped in
     * processGroup.
     */
    private final Set<String> childGroups = new HashSet<>();
    /**
     * Starts empty when the constructor gets null or an empty list. In that case process returns
     * EMPTY_GP_RESULT for every batch.
     */
    private final List<GroupCriteria> criteria = new ArrayList<>();
    /**
     * Starts false and is set to true, for good, by removeExternalGroupsAndRelations. From then
     * on, external groups and their relations are dropped during every merge.
     */
    private boolean excludeExternalGroupsAndFlows;
    private RelationsMissingPropertyHandler relationsMissingPropertyHandler;
    /**
     * Applied to the ids a criterion returns for one flow end. True sends that end to an others
     * group instead.
     */
    private final Predicate<Set<Object>> othersPredicate;
    /**
     * Cache from group id to the key extracted by PlanUtils.extractKey, where "noModelKey" means
     * none. It is concurrent because all batch calls fill it.
     */
    private final Map<String, String> groupIdToGroupMk = new ConcurrentHashMap<>();
    /**
     * Others sub-group id to its info, including the peer group's model key. It is filled by
     * getOthersSubGroupId and read by skipRelation and by group building.
     */
    private final Map<String, OthersSubGroupUtil.GroupInfo> othersSubGroupIdToInfoMap = new ConcurrentHashMap<>();
    private final SearchUtils searchUtils;
    /**
     * Set when a batch exceeds the node or edge limit. Later documents, batches and endWave then
     * stop.
     */
    private AtomicBoolean limitsBreachedOnStream = new AtomicBoolean(false);
    /**
     * Set when port totals are needed but allMetrics is null.
     */
    private AtomicBoolean resourceNotAvailable = new AtomicBoolean(false);
    private PolicyManager policyManager=null;
    /**
     * Byte totals keyed by flow object id, where -1 is read as zero. If it is null while
     * computePortFlowInfo is on, every batch fails with the resource flag.
     */
    @Nullable
    private final Long2DoubleMap allMetrics;
    /**
     * Static, so it is shared by every instance. Each constructor adds "src-dst" strings read from
     * the degradedLinks policy value.
     */
    private static Set<String> srcDstPair = new HashSet<>();


    /**
     * Fails fast when resourceManager, its data model or settings is null. Policy problems are
     * only logged, so construction still finishes.
     */
    public GroupProcessor(
            final List<GroupCriteria> criteria
            , final ResourceManager resourceManager
            , final Settings settings
            , final Set<String> relationProperties
            , final Set<String> childGroups
            , final Predicate<Set<Object>> othersPredicate
            , @Nullable final Long2DoubleMap allMetrics) {


        Preconditions.checkNotNull(resourceManager, "resource manager");
        Preconditions.checkNotNull(resourceManager.getDataModel(), "data model");
        Preconditions.checkNotNull(settings, "settings");

        this.settings = settings;

        // Copies the list so later changes by the caller do not affect matching.
        if (NullOrEmpty.isFalse(criteria)) this.criteria.addAll(criteria);

        propertyDef = new PropertyDef();

        // Only the destination side collects port, so the port shown on a group is the port its
        // flows were sent to.
        if (settings.includePorts) {
            propertyDef.groupDstProps.add("port");
        }

        propertyDef.relProps.addAll(relationProperties);

        // Set up resourceManager
        this.resourceManager = resourceManager;

        srcVirtualProperty = FlowConstants.getProperty(Pair.of(ObjectType.MICRO_SEG_ENDPOINT, true));
        dstVirtualProperty = FlowConstants.getProperty(Pair.of(ObjectType.MICRO_SEG_ENDPOINT, false));
        srcIpEntityProperty = FlowConstants.getProperty(Pair.of(ObjectType.ENDPOINT_IP_ENTITY, true));
        dstIpEntityProperty = FlowConstants.getProperty(Pair.of(ObjectType.ENDPOINT_IP_ENTITY, false));

        excludeExternalGroupsAndFlows = false;

        this.othersPredicate = othersPredicate;

        // Copied into this instance's own set. A null argument would throw here, since addAll is
        // called on it directly.
        this.childGroups.addAll(childGroups);

        this.allMetrics = allMetrics;

        // The trailing true is passed through to SearchUtils as given. This instance goes to every
        // criterion in init and supplies the query result loader for membership queries.
        this.searchUtils = new SearchUtils(resourceManager.getDataModel(),
                resourceManager.getSchema(),
                resourceManager.getConfigStore(),
                resourceManager.getMetricStore(),
                resourceManager.getEsClient(),true);

        // Any exception while loading policy or parsing the value is caught below, which leaves
        // srcDstPair with whatever was added before the failure.
        try {
            policyManager =PolicyManager.loadFromSystemProperties(resourceManager.getConfigStore());
            // Reads key degradedLinks from the MICRO_SEG_LIMITS namespace with "" as the default,
            // so an unset key skips parsing.
            String degradedLinks = policyManager.getSystemValue(0, IPolicyManager.NAMESPACE.MICRO_SEG_LIMITS.value, "degradedLinks", "").toString();
            // format: src,dst;src,dst
            if (NullOrEmpty.isFalse(degradedLinks)) {
                // Each ';'-separated entry must hold a source and destination separated by a
                // comma. For example, "a,b;c,d" adds "a-b" and "c-d".
                String[] degradedArr=degradedLinks.split(";");
                for (String degraded:degradedArr){
                    String[] srcDst= degraded.split(",");
                    String src = srcDst[0];
                    String dst = srcDst[1];
                    srcDstPair.add(src+"-"+dst);
                    logger.info("degraded link pairs {}",srcDstPair);
                }
            }
        }catch (Exception e){
            logger.error("Error while getting policy",e);
        }
    }


    /**
     * @param customerId
     * @param time
     * @param relationsMissingPropertyHandler - used for getting relations not available in
     *                                        FlowStore Document {@code doc} using {@code modelKey} iff property value(s)
     *                                        is(are) requested but not available in Flow Doc.
     */
    public void init(final int customerId
            , final Query.TimeClause time
            , final RelationsMissingPropertyHandler relationsMissingPropertyHandler) {
        // time must be non-null. customerId and the handler are passed through unchecked.
        Preconditions.checkNotNull(time, "time");

        logger.info("Group Processor Init()");

        this.timeClause = time;
        // One assigner instance is handed to every criterion in list order, so all of them draw
        // from the same assigner.
        FilterIdAssigner filterIdAssigner = new FilterIdAssigner();
        for (GroupCriteria criterion : criteria) {
            criterion.init(customerId, searchUtils, filterIdAssigner);
        }
        // Used in processDocs for protection status and rule model keys. It must be non-null when
        // either of those settings is on.
        this.relationsMissingPropertyHandler = relationsMissingPropertyHandler;
    }


    /**
     * Handles one batch, possibly alongside other batches. It returns the empty result early when
     * a shared flag is already set, when there are no criteria or when there are no flows, and
     * otherwise returns the local maps that processDocs filled.
     */
    @Override
    public GroupProcessorResult process(List<MinFlowInfo> flows) {
        logger.info("Processing flows {} for groups", flows.size());

        // Checking the shared flags first lets batches queued after a breach finish at once
        // instead of scanning flows.
        if (limitsBreachedOnStream.get()) {
            logger.error("Limits breached - no processing {} {}", settings.nodeLimit, settings.edgeLimit);
            return EMPTY_GP_RESULT;
        }
        if (resourceNotAvailable.get()) {
            logger.error("resource not available - no processing");
            return EMPTY_GP_RESULT;
        }

        if (NullOrEmpty.isTrue(criteria)) {
            logger.info("No criteria specified");
            return EMPTY_GP_RESULT;
        }
        if (NullOrEmpty.isTrue(flows)) {
            logger.info("No flows");
            return EMPTY_GP_RESULT;
        }

        // The stream is lazy, so each MinFlowInfo becomes a document only when processDocs reaches
        // it.
        Stream<Document> stream = flows.stream().map(d -> new FlowInfoDocument(d,resourceManager.getConfigStore()));

        // These maps are new for each call. The result owns them, and endWave merges them later.
        Map<String, Group> groupMap = new HashMap<>();
        Map<String, Relation> relationMap = new HashMap<>();
        Long2ObjectMap<PortFlowInfo> portFlowInfoMap = new Long2ObjectOpenHashMap<>();

        // The two private exceptions are the only ones handled here. Any other failure escapes to
        // the FlowStore caller.
        try {
            processDocs(stream, groupMap, relationMap, portFlowInfoMap);
        } catch (LimitsBreachedException e) {
            logger.error("Limits breached during processing of the stream");
            // Sets the shared flag so other batches stop and endWave throws. Partial groups and
            // relations are discarded, while port totals gathered so far are returned.
            limitsBreachedOnStream.compareAndSet(false, true);
            groupMap.clear();
            relationMap.clear();
        } catch (MetricResourceNotAvailableException e) {
            logger.error("Metric Resource not available", e);
            // Same handling as a limit breach, but endWave reports it as
            // ResourceNotAvailableException.
            resourceNotAvailable.compareAndSet(false, true);
            groupMap.clear();
            relationMap.clear();
        }

        return new GroupProcessorResult(groupMap, relationMap, portFlowInfoMap);
    }


    /**
     * Must run after all process calls of a wave. It throws on a recorded breach or missing
     * resource before merging anything, then merges each batch result in turn.
     */
    public void endWave(Collection<GroupProcessorResult> batchOut) {

        if (limitsBreachedOnStream.get()) {
            // breachError always throws. Here it reports the configured limits, because the actual
            // counts were lost when the batch maps were cleared.
            breachError(settings.nodeLimit, settings.edgeLimit);
        }
        if (resourceNotAvailable.get()) {
            logger.error("One more more resource not available");
            throw new ResourceNotAvailableException(RESOURCE_NOT_AVAILABLE_MSG);
        }

        for (GroupProcessorResult p : batchOut) {

            // The edge filter sees each batch's relations before the merge.
            settings.edgeFilter.filterEdges(p.relations);
            mergeGroupsAndRelations(p.groups, p.relations);

            // The first batch that reports a port stores its own PortFlowInfo, and later batches
            // merge into that object. For example, batches with port P at 10 and 5 bytes leave one
            // entry holding both.
            if (settings.computePortFlowInfo && NullOrEmpty.isFalse(p.portFlowInfoMap)) {
                p.portFlowInfoMap.forEach((port, localPFInfo) -> {
                    PortFlowInfo globalPFInfo = globalPortFlowInfoMap.get(port.longValue());
                    if (globalPFInfo != null) {
                        globalPFInfo.merge(localPFInfo);
                    } else {
                        globalPortFlowInfoMap.put(port.longValue(), localPFInfo);
                    }
                });
            }

            // Checked after every batch. Exceeding either limit turns on exclusion, so the
            // remaining batches merge without their external groups and relations.
            int groupCount = globalGroupMap.size();
            int relCount = globalRelationMap.size();
            if (groupCount > settings.nodeLimit || relCount > settings.edgeLimit) {
                removeExternalGroupsAndRelations();
            }
        }

        // The final check after pruning. For example, with nodeLimit 100 and 120 groups of which
        // 30 are external, pruning leaves 90 and nothing is thrown, but 105 internal groups would
        // still throw with count 105.
        int groupCount = globalGroupMap.size();
        int relCount = globalRelationMap.size();
        if (groupCount > settings.nodeLimit || relCount > settings.edgeLimit) {
            breachError(groupCount, relCount);
        }
    }

    private void breachError(int groupCount, int relCount) {
        // The counts are shown as lower bounds, since callers pass either the limits or the sizes
        // reached when checking stopped.
        final String msg = String.format("Too many segments [>=%s] (max allowed: %s) or relations [>=%s] (max allowed: %s)"
                , groupCount, settings.nodeLimit, relCount, settings.edgeLimit);
        logger.error(msg);
        throw new TooManyElementsException(MICRO_SEG_COUNT_EXCEEDED_MSG, groupCount, settings.nodeLimit, relCount, settings.edgeLimit);
    }

    /**
     * Removes every group whose isChildOfExternal is true, then every relation that touches one of
     * them, and leaves exclusion on for all later merges.
     */
    private void removeExternalGroupsAndRelations() {

        excludeExternalGroupsAndFlows = true;

        //First remove the external groups.
        Set<String> groupIdsToRemove = new HashSet<>();
        // Removal goes through the iterator, so entries can be deleted while the map is being
        // walked.
        for (Iterator<Map.Entry<String, Group>> it = globalGroupMap.entrySet().iterator(); it.hasNext(); ) {
            final Map.Entry<String, Group> entry = it.next();
            if (entry.getValue().isChildOfExternal()) {
                groupIdsToRemove.add(entry.getValue().id);
                it.remove();
            }
        }

        // Now remove the relations associated with removed groups.
        for (Iterator<Map.Entry<String, Relation>> relIt = globalRelationMap.entrySet().iterator(); relIt.hasNext(); ) {
            final Map.Entry<String, Relation> entry = relIt.next();
            final String relStart = entry.getValue().fromId;
            final String relEnd = entry.getValue().toId;
            if (groupIdsToRemove.contains(relStart) || groupIdsToRemove.contains(relEnd)) {
                relIt.remove();
            }
        }
    }

    /**
     * Adds a batch's relations to the global map. New keys are stored as they are, while existing
     * ones take the union of members and combined values.
     */
    private void mergeRelations(Map<String, Relation> localRelMap, Set<String> groupsToExclude) {
        for (Map.Entry<String, Relation> e : localRelMap.entrySet()) {

            final String relStart = e.getValue().fromId;
            final String relEnd = e.getValue().toId;

            // If flags to exclude flows with external groups is set, check if the relation
            // belongs to the excluded group.
            if (excludeExternalGroupsAndFlows && (groupsToExclude.contains(relStart) || groupsToExclude.contains(relEnd))) {
                continue;
            }

            final String key = e.getKey();
            final Relation localRel = e.getValue();
            final Relation globalRel = globalRelationMap.get(key);

            // The local object is stored by reference, so later merges change it in place.
            if (globalRel == null) {

                // Relation is not present so insert directly.
                globalRelationMap.put(key, localRel);
            } else {

                // Merge the local relation with global relation.
                globalRel.members.putAll(localRel.members);
                globalRel.memberObjectIds.addAll(localRel.memberObjectIds);

                // With per-rule counting on, the first FlowCounts under flow_count is merged into
                // the global one and every other value is added under its key. With it off, all
                // values are appended.
                if (settings.countFlowsPerRule) {
                    localRel.values.forEach((constant, values) -> {
                        if (constant.equals("flow_count")) {
                            // Each side needs a flow_count value for the merge to happen.
                            // getAndAddFlowCount creates one for every relation built while this
                            // setting is on.
                            final Iterator<Object> globalIt = globalRel.values.get(constant).iterator();
                            final Iterator<Object> localIt = localRel.values.get(constant).iterator();
                            if (localIt.hasNext() && globalIt.hasNext()) {
                                final FlowCounts localFlowCounts = (FlowCounts) localIt.next();
                                final FlowCounts globalFlowCounts = (FlowCounts) globalIt.next();
                                globalFlowCounts.mergeFlowCounts(localFlowCounts);
                            }
                        } else {
                            globalRel.values.put(constant, values);
                        }
                    });
                } else {
                    globalRel.values.putAll(localRel.values);
                }
            }
        }
    }

    /**
     * Merges batch groups first, collecting the external ones skipped under exclusion, so
     * mergeRelations can drop the relations that touch them.
     */
    private void mergeGroupsAndRelations(Map<String, Group> localGroupMap, Map<String, Relation> localRelations) {
        final Set<String> groupsToExclude = new HashSet<>();

        for (Map.Entry<String, Group> e : localGroupMap.entrySet()) {

            // If group has an external parent then exclude it based on exclude flag.
            if (e.getValue().isChildOfExternal() && excludeExternalGroupsAndFlows) {
                groupsToExclude.add(e.getValue().id);
                continue;
            }

            final String key = e.getKey();
            final Group localGroup = e.getValue();
            final Group globalGroup = globalGroupMap.get(key);
            // The first batch's Group becomes the global object. Later batches add only members
            // and values, so fields such as name, objectType and propertyBag stay as the first
            // batch set them.
            if (globalGroup == null) {
                globalGroupMap.put(key, localGroup);
            } else {
                globalGroup.members.putAll(localGroup.members);
                globalGroup.values.putAll(localGroup.values);
            }
        }
        // Merge relations
        mergeRelations(localRelations, groupsToExclude);
    }

    /**
     * Works in two phases. A pass over the documents collects group ids, members, properties,
     * relations and flow ids in local multimaps, and a second pass turns those into Group and
     * Relation objects in the maps supplied by the caller. It throws LimitsBreachedException or
     * MetricResourceNotAvailableException to abort.
     */
    private void processDocs(
            Stream<Document> stream
            , final Map<String, Group> groupMap
            , final Map<String, Relation> relationMap
            , final Long2ObjectMap<PortFlowInfo> portFlowInfoMap) {
        // Maps each group id to the member values recorded by processGroup, which are parsed later
        // as ModelKey strings.
        final Multimap<Object, Object> groupMembers = HashMultimap.create();

        // Holds, for each group, the members seen on flows whose protection status is unprotected.
        // It is filled only when includeProtectionStatus is on.
        final Multimap<Object, Object> unprotectedMembersMap = HashMultimap.create();

        // Distinct (source group id, destination group id) pairs in the batch. Its size is checked
        // against edgeLimit.
        final Set<Pair<Object, Object>> relations = new HashSet<>();
        // Flow object ids for each relation pair, recorded only when includeFlows is on.
        final Multimap<Pair<Object, Object>, Long> relationMembers = HashMultimap.create();

        // Group and relation properties gathered across every document in the batch, later copied
        // onto the objects through addProps.
        final Map<Object, Multimap<String, Object>> allGroupProps = new HashMap<>();
        final Map<Pair<Object, Object>, Multimap<String, Object>> allRelProps = new HashMap<>();

        // Every criterion that matched a group id. Together they build the group's property bag,
        // its object type and its membership expressions.
        final Multimap<Object, GroupCriteria> idCriteria = HashMultimap.create();

        // Batch-wide sets. A group id found in both sets gets direction BOTH.
        Set<Object> allSrcGroupIds = new HashSet<>();
        Set<Object> allDstGroupIds = new HashSet<>();

        Set<Object> allGroupIds = new HashSet<>();
        // allGroupIds is batch-wide for the node limit, while srcGroupIds and dstGroupIds are per
        // document and cleared at its end.
        Set<Object> srcGroupIds = new HashSet<>();
        Set<Object> dstGroupIds = new HashSet<>();

        // Scratch multimaps refilled for each document and cleared after it.
        final HashMultimap<String, Object> srcGroupProperties = HashMultimap.create();
        final HashMultimap<String, Object> dstGroupProperties = HashMultimap.create();
        final HashMultimap<String, Object> relProperties = HashMultimap.create();

        // Per-document member sets for each side. Left is passed on to processGroup as vms and
        // right as eips. Both are reset to empty sets after every document.
        final MutablePair<Set<Object>, Set<Object>> srcMemberPair = MutablePair.of(Collections.emptySet(), Collections.emptySet());
        final MutablePair<Set<Object>, Set<Object>> dstMemberPair = MutablePair.of(Collections.emptySet(), Collections.emptySet());

        // Cache passed to isMember. Clearing it after each document keeps cached results from
        // leaking into the next flow.
        final Map<Integer, Boolean> memoizationMap = new HashMap<>();

        stream.forEach(doc -> {
            // Rechecked for each document so a breach found by another batch also stops this one.
            // The exceptions are caught in process.
            if (limitsBreachedOnStream.get()) {
                throw new LimitsBreachedException();
            }
            if (resourceNotAvailable.get()) {
                throw new MetricResourceNotAvailableException();
            }

            PlanUtils.computeProperties(doc, propertyDef.groupSrcProps, srcGroupProperties);
            PlanUtils.computeProperties(doc, propertyDef.groupDstProps, dstGroupProperties);
            PlanUtils.computeProperties(doc, propertyDef.relProps, relProperties);

            // isP2P is true only when endpoints are extracted and neither side yielded vms values.
            // It is passed on to flow counting.
            boolean isP2P = false;
            if (settings.includeEndpoints) {
                PlanUtils.extractVirtualIPMembers(doc, srcVirtualProperty, srcIpEntityProperty, srcMemberPair);
                PlanUtils.extractVirtualIPMembers(doc, dstVirtualProperty, dstIpEntityProperty, dstMemberPair);

                isP2P = NullOrEmpty.isTrue(srcMemberPair.left) && NullOrEmpty.isTrue(dstMemberPair.left);
            }

            boolean unprotected = false;
            if(settings.includeProtectionStatus)
            {
                // Looks up the flow's first modelKey value through the handler and uses the first
                // protection status returned. Each known status adds one boolean relation
                // property.
                final Set<Object> protectionStatus = relationsMissingPropertyHandler.getPropertyValues((String) doc.getPropertyValues("modelKey").iterator().next(), "protectionStatus");
                if(NullOrEmpty.isFalse(protectionStatus))
                {
                    String protStatus = String.valueOf(protectionStatus.iterator().next());

                    if(ProtectionStatus.UN_PROTECTED.name().equalsIgnoreCase(protStatus))
                    {
                        // An unprotected flow also records its members under every group it
                        // matches, further down.
                        unprotected = true;
                        relProperties.put("unprotected", true);
                    }
                    else if(ProtectionStatus.PROTECTED.name().equalsIgnoreCase(protStatus))
                    {
                        relProperties.put("protected", true);
                    }
                    else if(ProtectionStatus.UNKNOWN_STATUS.name().equalsIgnoreCase(protStatus))
                    {
                        relProperties.put("unknown", true);
                    }
                }
            }
            // Every criterion is tried on both ends, so one document can fall into several source
            // and destination groups.
            for (GroupCriteria criterion : criteria) {

                final Set<Object> matchedSrcGroupIds = processGroup(doc, criterion, true, srcMemberPair.getLeft(), srcMemberPair.getRight(), groupMembers, memoizationMap);
                if (matchedSrcGroupIds.size() > 0) {
                    srcGroupIds.addAll(matchedSrcGroupIds);
                    allSrcGroupIds.addAll(matchedSrcGroupIds);
                    allGroupIds.addAll(matchedSrcGroupIds);
                }
                for (Object srcGroupId : matchedSrcGroupIds) {
                    // Each matched source group receives this document's source properties, and
                    // the same happens for destination groups below.
                    if (srcGroupProperties.size() > 0) {
                        allGroupProps.computeIfAbsent(srcGroupId, k -> HashMultimap.create()).putAll(srcGroupProperties);
                    }
                    idCriteria.put(srcGroupId, criterion);

                    if (unprotected) {
                        unprotectedMembersMap.putAll(srcGroupId, srcMemberPair.left);
                        unprotectedMembersMap.putAll(srcGroupId, srcMemberPair.right);
                    }
                }

                final Set<Object> matchedDstGroupIds = processGroup(doc, criterion, false, dstMemberPair.getLeft(), dstMemberPair.getRight(), groupMembers, memoizationMap);
                if (matchedDstGroupIds.size() > 0) {
                    dstGroupIds.addAll(matchedDstGroupIds);
                    allDstGroupIds.addAll(matchedDstGroupIds);
                    allGroupIds.addAll(matchedDstGroupIds);
                }
                for (Object dstGroupId : matchedDstGroupIds) {
                    if (dstGroupProperties.size() > 0) {
                        allGroupProps.computeIfAbsent(dstGroupId, k -> HashMultimap.create()).putAll(dstGroupProperties);
                    }
                    idCriteria.put(dstGroupId, criterion);

                    if (unprotected) {
                        unprotectedMembersMap.putAll(dstGroupId, dstMemberPair.left);
                        unprotectedMembersMap.putAll(dstGroupId, dstMemberPair.right);
                    }
                }
            }
            // check the node limit after each doc
            if (allGroupIds.size() > settings.nodeLimit) {
                logger.error("Stream Breach for nodes all {} src {} dst {} limit {}", allGroupIds.size(), srcGroupIds.size(), dstGroupIds.size(), settings.nodeLimit);
                throw new LimitsBreachedException();
            }

            Protocol protocol = null;
            // Uses the first protocol value and the rule model keys from the handler. Both are
            // stored together as one relation property so they stay paired.
            if (settings.addRulesToFlows) {
                protocol = (Protocol) doc.getPropertyValues("protocol").iterator().next();
                final Set<Object> ruleMKs = relationsMissingPropertyHandler.getPropertyValues((String) doc.getPropertyValues("modelKey").iterator().next(), "ruleProtocolMks");
                if (NullOrEmpty.isFalse(ruleMKs)) {
                    final Pair<Set<Object>, Protocol> protocolMKPair = Pair.of(ruleMKs, protocol);
                    relProperties.put("ruleProtocolMks", protocolMKPair);
                }
            }

            // -1 means no flow id. Only includeFlows adds ids to relations.
            long flow = -1;
            if (settings.includeFlows) {

                flow = ((FlowInfoDocument) doc).getObjectId();
            }

            // This also sets flow, but relationMembers below still needs includeFlows before it
            // records the id.
            if (settings.computePortFlowInfo) {
                flow = populatePortFlowInfo(doc, portFlowInfoMap);
            }

            // Every matched source group is paired with every matched destination group. For
            // example, 2 source and 3 destination ids give up to 6 relations, less any that
            // skipRelation drops.
            for (Object srcGroupId : srcGroupIds) {

                final boolean isSrcOthersSubGroup = othersSubGroupIdToInfoMap.containsKey(srcGroupId);

                for (Object dstGroupId : dstGroupIds) {
                    final Pair<Object, Object> key = Pair.of(srcGroupId, dstGroupId);

                    final boolean isDstOthersSubGroup = othersSubGroupIdToInfoMap.containsKey(dstGroupId);
                    if (skipRelation(key, isSrcOthersSubGroup, isDstOthersSubGroup)) {
                        continue;
                    }

                    if (relProperties.size() > 0) {
                        allRelProps.computeIfAbsent(key, k -> HashMultimap.create()).putAll(relProperties);
                    }

                    if (!relations.contains(key)) {
                        relations.add(key);
                    }
                    // The distinct relation pairs of the whole batch are checked each time one is
                    // added.
                    if (relations.size() > settings.edgeLimit) {
                        logger.error("Stream Breach for relations {} {}", relations.size(), settings.edgeLimit);
                        throw new LimitsBreachedException();
                    }
                    if (settings.includeFlows && flow != -1) {
                        relationMembers.put(key, flow);
                    }

                    if (settings.countFlowsPerRule) {
                        // The protocol is read here only if the rules step above did not already
                        // read it.
                        if (protocol == null) {
                            protocol = (Protocol) doc.getPropertyValues("protocol").iterator().next();
                        }
                        getAndAddFlowCount(key, allRelProps, protocol, isP2P);
                    }
                }
            }

            // Resetting the member pairs to empty keeps a document without endpoint data from
            // inheriting the previous document's members.
            srcGroupIds.clear();
            dstGroupIds.clear();
            srcGroupProperties.clear();
            dstGroupProperties.clear();
            relProperties.clear();
            srcMemberPair.setLeft(Collections.emptySet());
            srcMemberPair.setRight(Collections.emptySet());
            dstMemberPair.setLeft(Collections.emptySet());
            dstMemberPair.setRight(Collections.emptySet());
            memoizationMap.clear();
        });

        // Each id appears once in the union even when it matched on both sides.
        for (Object groupId : Sets.union(allSrcGroupIds, allDstGroupIds)) {

            final Collection<GroupCriteria> criterion = idCriteria.get(groupId);

            // The property bag merges the bags of all criteria that matched this id, for the
            // direction it was seen in.
            final PropertyBag propertyBag = getPropertyBag(criterion, getDirection(groupId, allSrcGroupIds, allDstGroupIds));

            final String id = groupId.toString();
            // groupMap comes from process and starts empty, so each id is normally created here
            // once per batch.
            Group group = groupMap.get(id);
            if (group == null) {

                group = new Group();
                group.id = id;

                if (settings.extractGroupModelKey) {
                    // Extract modelKey from groupId
                    final String key = groupIdToGroupMk.computeIfAbsent(id, PlanUtils::extractKey);
                    if (!key.equals("noModelKey")) {
                        group.modelKey = key;
                    }
                }

                addProps(allGroupProps.get(groupId), group.values);

                group.propertyBag = PropertyBag.copy(propertyBag);
                // A keyed group takes its type from the model key. Otherwise the type comes from
                // the first matching criterion, or OTHERS_GROUP when isOthers holds, and the name
                // is derived from the id.
                if (group.hasKey()) {
                    group.objectType = ObjectType.valueOf(ModelKey.create(group.modelKey).getObjectType());
                } else {
                    final ObjectType groupOt = criterion.iterator().next().getGroupObjectType();
                    group.objectType = group.isOthers() ? ObjectType.OTHERS_GROUP : groupOt;
                    group.name = Group.extractIdName(id);
                }

                // Internal shared groups record their parent as the model key when there is one,
                // and as the name otherwise.
                if (group.isInternal() && group.isShared()) {
                    group.propertyBag.setProperty("PARENT_GROUP_ID", group.hasKey() ? group.modelKey : group.name);
                }

                // Others sub-groups created in getOthersSubGroupId get their info copied into the
                // bag.
                final OthersSubGroupUtil.GroupInfo othersSubGroupInfo = othersSubGroupIdToInfoMap.get(id);
                if (othersSubGroupInfo != null) {
                    OthersSubGroupUtil.addGroupInfoProps(group.propertyBag, othersSubGroupInfo);
                }

                // Builds one membership query for each enabled type. Each uses the same expression
                // builder with a different MembershipType.
                if (settings.includeMembershipQueryWithScope) {
                    putMembershipExpression(criterion, MembershipType.withScope, group);
                }
                if (settings.includeMembershipQueryWithoutScope) {
                    putMembershipExpression(criterion, MembershipType.withoutScope, group);
                }
                groupMap.put(id, group);
            }

            // Each member string is parsed as a ModelKey and filed under its object type.
            final Collection<Object> gMembers = groupMembers.get(groupId);
            for (Object obj : gMembers) {
                ModelKey memberKey = ModelKey.create(obj.toString());
                group.members.put(ObjectType.valueOf(memberKey.getObjectType()), memberKey.getKey());
            }

            final Collection<Object> unprotectedMembers = unprotectedMembersMap.get(groupId);
            for (Object obj : unprotectedMembers) {
                ModelKey memberKey = ModelKey.create(obj.toString());
                group.unprotectedMembers.put(ObjectType.valueOf(memberKey.getObjectType()), memberKey.getKey());
            }
        }

        // A relation id is "fromId-toId" built from toString. For example, ids g1 and g2 give
        // "g1-g2", the key endWave merges on.
        for (Pair<Object, Object> pair : relations) {
            String id = pair.getLeft() + "-" + pair.getRight();
            Relation relation = relationMap.get(id);
            if (relation == null) {
                relation = new Relation();
                relation.id = id;
                relation.fromId = pair.getLeft().toString();
                relation.toId = pair.getRight().toString();
                relation.propertyBag = null;
                relationMap.put(id, relation);
            }
            final Collection<Long> rMembers = relationMembers.get(pair);
            for (long obj : rMembers) {
                relation.memberObjectIds.add(obj);
            }
            addProps(allRelProps.get(pair), relation.values);
        }


    }

    /**
     * Applies only with createOthersSubGroups on and exactly one side an others sub-group, since
     * XOR is false when both or neither are. The pair is skipped when the sub-group's peer key
     * differs from the other side's model key. For example, peer "A" against a group with key "B"
     * is skipped. The non-sub-group side's key is read from the cache that processGroup fills.
     */
    private boolean skipRelation(Pair<Object, Object> relation, boolean isSrcOthersSubGroup, boolean isDstOthersSubGroup) {
        if (settings.createOthersSubGroups && isSrcOthersSubGroup ^ isDstOthersSubGroup) {

            final String srcId = relation.getLeft().toString();
            final String dstId = relation.getRight().toString();

            final String srcMk = isSrcOthersSubGroup ? othersSubGroupIdToInfoMap.get(srcId).getPeerGroupMk() : groupIdToGroupMk.get(srcId);
            final String dstMk = isDstOthersSubGroup ? othersSubGroupIdToInfoMap.get(dstId).getPeerGroupMk() : groupIdToGroupMk.get(dstId);
            return !srcMk.equals(dstMk);
        }
        return false;
    }

    /**
     * Adds this flow's bytes to the total for its first port value and returns the flow's object
     * id. A null allMetrics throws, and process turns that into the resource flag.
     */
    private long populatePortFlowInfo(Document doc, Long2ObjectMap<PortFlowInfo> portFlowInfoMap) {
        if (null == allMetrics) {
            // allMetrics resource is not available
            throw new MetricResourceNotAvailableException();
        }
        long flow = ((FlowInfoDocument) doc).getObjectId();
        final Set<Object> portVals = doc.getPropertyValues("port");
        if (NullOrEmpty.isFalse(portVals)) {
            // The port value is a long that packs two ints, the same value addProps splits for
            // display.
            final long portRange = (long) portVals.iterator().next();
            double bytes = allMetrics.get(flow);
            // A byte value of -1 counts as zero, so the flow still adds to the port's flow count.
            bytes = (bytes == -1) ? 0 : bytes;
            portFlowInfoMap.computeIfAbsent(portRange, p -> new PortFlowInfo()).addFlowInfo((long) bytes);
        }
        return flow;
    }


    /**
     * Attaches one membership Query of the given type. finalExp is null when no criterion produced
     * an expression.
     */
    private void putMembershipExpression(final Collection<GroupCriteria> criterion,
                                         final MembershipType type,
                                         Group group) {
        String finalExp = getMembershipExpression(group, criterion, type);
        if (logger.isDebugEnabled()) {
            logger.debug("Group {} OT {} finalExp {}", group.id, group.objectType, finalExp);
        }
        group.membershipQueryMap.put(type, new Query(ObjectType.MICRO_SEG_ENDPOINT, finalExp, timeClause,
                resourceManager.getDataModel(), searchUtils.getQueryResultLoader()));
    }


    /**
     * Merges one bag per matching criterion for the given direction.
     */
    private PropertyBag getPropertyBag(Collection<GroupCriteria> criteria, GroupCriteria.Direction direction) {

        List<PropertyBag> bags = new ArrayList<>();
        for (GroupCriteria criterion : criteria) {
            bags.add(criterion.getPropertyBag(direction));
        }

        return PropertyBag.merge(bags);
    }


    /**
     * Called only with ids from the union of the two sets, so the final branch means the id was
     * seen as a destination only.
     */
    private GroupCriteria.Direction getDirection(Object groupId, Set<Object> allSrcGroupIds, Set<Object> allDstGroupIds) {

        boolean src = allSrcGroupIds.contains(groupId);
        boolean dst = allDstGroupIds.contains(groupId);

        GroupCriteria.Direction direction;

        if (src && dst) direction = GroupCriteria.Direction.BOTH;
        else if (src) direction = GroupCriteria.Direction.SRC;
        else direction = GroupCriteria.Direction.DST;
        return direction;
    }

    /**
     * Skips criteria that cannot compute membership and drops null or empty expressions. The rest
     * are joined with AND, and null is returned when none remain.
     */
    private String getMembershipExpression(Group group, Collection<GroupCriteria> criterion, MembershipType type) {

        List<String> exps = new ArrayList<>();
        for (GroupCriteria criteria : criterion) {

            if (!criteria.isGroupMembershipComputable()) continue;

            final String exp = criteria.getGroupMembershipExpression(group, type);
            if (logger.isDebugEnabled()) {
                logger.info("Group {} Exp {}", group.id, exp);
            }
            if (NullOrEmpty.isFalse(exp)) exps.add(exp);
        }

        return NullOrEmpty.isTrue(exps) ? null : ExpressionUtils.and(exps);
    }


    /**
     * Copies properties into a group's or relation's values. Ports become display strings,
     * flow_count values merge into the one FlowCounts kept under that key, and all other values
     * are appended. allValues must be non-null, while null or empty props is a no-op.
     */
    private void addProps(Multimap<String, Object> props, Multimap<String, Object> allValues) {
        Preconditions.checkNotNull(allValues, "all values");
        if (NullOrEmpty.isFalse(props)) {
            for (String propName : props.keySet()) {
                Collection<Object> values = props.get(propName);
                final boolean isPortProp = propName.equals("port");
                final boolean isCountProp = propName.equals("flow_count");

                for (Object value : values) {

                    if (isPortProp) {

                        // The packed long splits into a left and right int for the port lookup.
                        final String portDisplay = portInfoHelper.getIanaPortDisplay(ByteUtils.getLeftInt((long) value), ByteUtils.getRightInt((long) value));
                        allValues.put(propName, portDisplay);

                    } else if (isCountProp) {

                        // Creates the target FlowCounts the first time, so later merges add into
                        // that single object.
                        final Collection<Object> flowCountMaps = allValues.get(propName);
                        if (NullOrEmpty.isTrue(flowCountMaps)) {
                            allValues.put(propName, new FlowCounts());
                        }
                        final Iterator<Object> it = allValues.get(propName).iterator();
                        if (it.hasNext()) {
                            final FlowCounts allFlowCounts = (FlowCounts) it.next();
                            props.get(propName);
                            if (values.iterator().hasNext()) {
                                final FlowCounts flowCounts = (FlowCounts) values.iterator().next();
                                allFlowCounts.mergeFlowCounts(flowCounts);
                            }
                        }

                    } else {
                        allValues.put(propName, value);
                    }
                }
            }
        }
    }

    /**
     * Runs after the last endWave. It resolves display names for every keyed group as of the time
     * upper bound, then cuts the port totals down to the top entries.
     */
    public void finish() {

        logger.info("Finish group processing");

        EntitySource source = new EntitySource(timeClause.getUpperBound(), resourceManager.getConfigStore());

        List<ListenableFuture<Void>> nameFuts = new ArrayList<>();
        for (final String id : globalGroupMap.keySet()) {
            Group group = globalGroupMap.get(id);
            if (group.hasKey()) {
                ListenableFuture<String> nameFut = source.getName(ModelKey.create(group.modelKey));
                // Each callback sets the name on its own group object, so the groups are updated
                // in place.
                nameFuts.add(Futures.transform(nameFut, new Function<String, Void>() {
                    @Nullable
                    @Override
                    public Void apply(@Nullable String input) {
                        group.name = input;
                        return null;
                    }
                }));
            }
        }

        try {
            // successfulAsList turns a failed lookup into a null result, so that group keeps its
            // earlier name. Only a failure of the wait itself, such as an interruption, is
            // rethrown unchecked.
            Futures.successfulAsList(nameFuts).get();
        } catch (Exception e) {
            logger.error("Error in fetching names", e);
            throw Throwables.propagate(e);
        }

        if (settings.computePortFlowInfo) {
            // Ports are ordered by bytes, with ties broken by flow count.
            Comparator<Long2ObjectMap.Entry<PortFlowInfo>> byBytes = Comparator.<Long2ObjectMap.Entry<PortFlowInfo>>comparingLong(
                    o1 -> o1.getValue().getBytes()).thenComparing(o1 -> o1.getValue().getFlows());
            final int limit = settings.currentPortLimit;
            // The sorter is given currentPortLimit and descending order.
            HeapBasedSorter<Long2ObjectMap.Entry<PortFlowInfo>> sorter = new HeapBasedSorter<>(limit, SortSpec.Dir.DESC, byBytes);

            for (ObjectIterator<Long2ObjectMap.Entry<PortFlowInfo>> iterator = globalPortFlowInfoMap.long2ObjectEntrySet().iterator(); iterator.hasNext(); ) {
                final Long2ObjectMap.Entry<PortFlowInfo> p = iterator.next();
                sorter.add(p);
            }

            // A linked map keeps the order in which the sorter's iterator returns entries, so
            // getPortFlowInfoMap returns ports in ranked order.
            Long2ObjectLinkedOpenHashMap<PortFlowInfo> sortedPortFlowInfoMap = new Long2ObjectLinkedOpenHashMap<>(limit);
            for (Iterator<Long2ObjectMap.Entry<PortFlowInfo>> sortedIt = sorter.iterator(); sortedIt.hasNext(); ) {
                final Long2ObjectMap.Entry<PortFlowInfo> entry = sortedIt.next();
                sortedPortFlowInfoMap.put(entry.getLongKey(), entry.getValue());
            }
            globalPortFlowInfoMap = sortedPortFlowInfoMap;
        }
    }

    /**
     * Returns the group ids this criterion assigns to one end of the flow, after filtering. It
     * returns an empty set when the criterion does not match, and records the end's member values
     * under each kept id when the criterion includes endpoints.
     */
    private Set<Object> processGroup(final Document doc
            , final GroupCriteria criterion
            , final boolean src
            , final Set<Object> vms
            , final Set<Object> eips
            , final Multimap<Object, Object> groupMembers
            , final Map<Integer, Boolean> memoizationMap) {

        Set<Object> groupIds = Collections.emptySet();
        final Set<Object> filteredGroupIds = new HashSet<>();
        if (criterion.isMember(doc, src, memoizationMap)) {

            groupIds = getGroupIds(doc, criterion, src);

            final PropertyBag propertyBag = criterion.getPropertyBag(src ? GroupCriteria.Direction.SRC : GroupCriteria.Direction.DST);
            // Counts as internal unless the bag sets Internal to false. A missing bag or missing
            // property counts as internal.
            final boolean isInternal = (propertyBag == null) || (propertyBag.getProperty("Internal") == null) || (boolean) propertyBag.getProperty("Internal");

            // If the criterion matched but yielded no ids, the end falls into an others group
            // chosen from the bag, or gets nothing when there is no bag.
            groupIds = NullOrEmpty.isTrue(groupIds) ? (propertyBag == null ? Collections.emptySet() : getOthersGroupId(propertyBag)) : groupIds;
            for (Object groupId : groupIds) {
                final String id = groupId.toString();

                // Skip internal groups that are not among the requested child groups.
                if (criterion.extractGroupModelKey()) {
                    final String groupMk = groupIdToGroupMk.computeIfAbsent(id, PlanUtils::extractKey);

                    // For example, with childGroups {"mkA"}, an internal id whose key is "mkB" is
                    // skipped, while ids without a key pass.
                    if (!groupMk.equals("noModelKey") && NullOrEmpty.isFalse(childGroups) && isInternal) {
                        if (!childGroups.contains(groupMk)) {
                            continue;
                        }
                    }
                }

                filteredGroupIds.add(groupId);
                if (criterion.includeEndpoints()) {
                    if (NullOrEmpty.isFalse(vms)) {
                        for (Object vm : vms) {
                            groupMembers.put(groupId, vm);
                        }
                    }
                    if (NullOrEmpty.isFalse(eips)) {
                        for (Object eip : eips) {
                            groupMembers.put(groupId, eip);
                        }
                    }
                }
            }
        }
        return filteredGroupIds;
    }

    /**
     * Asks the criterion for ids and replaces them with an others id when othersPredicate says so.
     * With sub-groups enabled and wanted by the bag, it splits that others id by peer group.
     */
    private Set<Object> getGroupIds(Document doc, GroupCriteria criterion, boolean src) {
        Set<Object> groupIds = criterion.getGroupIds(doc, src);
        final PropertyBag propertyBag = criterion.getPropertyBag(src ? GroupCriteria.Direction.SRC : GroupCriteria.Direction.DST);

        boolean isOthers = othersPredicate.apply(groupIds);
        // Without a bag there is no way to pick an others id, so the end matches nothing.
        if (isOthers && propertyBag == null) {
            return Collections.emptySet();
        }
        groupIds = isOthers ? getOthersGroupId(propertyBag) : groupIds;

        if (isOthers && settings.createOthersSubGroups && OthersSubGroupUtil.shouldCreateOthersSubGroup(propertyBag)) {
            return getOthersSubGroupId(groupIds, doc, criterion, src);
        }

        return groupIds;
    }

    /**
     * Builds one sub-group id per value of the opposite end's group property, combining the parent
     * others id, the peer key and the flow's port and protocol. Any failure falls back to the
     * plain others ids.
     */
    private Set<Object> getOthersSubGroupId(Set<Object> othersGroupIds, Document document, GroupCriteria criterion, boolean src) {

        final String peerGrpProp = PlanUtils.getFullyQualifiedPropertyName(criterion.getGroupObjectType(), !src);
        final Set<Object> peerGrpValues;
        try {
            peerGrpValues = document.getPropertyValues(peerGrpProp, criterion.getMissingPropertyHandler());
        } catch (RuntimeException e) {
            logger.error("Peer group property not found in flow doc - '{}'", peerGrpProp, e);
            return othersGroupIds;
        }
        if (NullOrEmpty.isTrue(peerGrpValues)) {
            return othersGroupIds;
        }

        final PortProtocolPair portProtocolPair = (PortProtocolPair) document.getPropertyValues("port_protocol").iterator().next();
        // The parent is the first others id. getOthersGroupId returns a PlanConstants set for each
        // case.
        final String parentGroupId = (String) othersGroupIds.iterator().next();
        try {
            return peerGrpValues.stream().map(mk -> {
                final OthersSubGroupUtil.GroupInfo groupInfo = OthersSubGroupUtil.createOthersSubGroupInfo(parentGroupId, mk.toString(), portProtocolPair);
                String groupId = OthersSubGroupUtil.getOthersSubGroupId(groupInfo);
                // The first info stored for an id wins, whichever batch produces it.
                othersSubGroupIdToInfoMap.putIfAbsent(groupId, groupInfo);
                return groupId;
            }).collect(Collectors.toSet());
        } catch (Exception e) {
            logger.error("Error while getting others sub-group IDs", e);
            return othersGroupIds;
        }
    }

    /**
     * Checked in order, so Internal=true wins over any PARENT_GROUP_ID. A bag matching none of the
     * cases gives an empty set.
     */
    private Set<Object> getOthersGroupId(final PropertyBag propertyBag) {
        if (propertyBag.hasPropertyValue("Internal", true)) {
            return PlanConstants.OTHERS_GROUP_ID;
        } else if (propertyBag.hasPropertyValue("PARENT_GROUP_ID", PlanConstants.DC_PHYSICAL)) {
            return PlanConstants.OTHERS_DC_PHYSICAL_GROUP_ID;
        } else if (propertyBag.hasPropertyValue("PARENT_GROUP_ID", PlanConstants.DC_VIRTUAL)) {
            return PlanConstants.OTHERS_DC_VIRTUAL_GROUP_ID;
        } else if (propertyBag.hasPropertyValue("PARENT_GROUP_ID", "Internet")) {
            return PlanConstants.OTHERS_INTERNET_GROUP_ID;
        }
        return Collections.emptySet();
    }

    /**
     * Creates the relation's property multimap and its single FlowCounts if they are missing, then
     * counts one flow for this protocol and P2P status.
     */
    private void getAndAddFlowCount(final Pair<Object, Object> rel, final Map<Pair<Object, Object>, Multimap<String, Object>> allRelProps, final Protocol protocol, boolean isP2P) {
        final Collection<Object> flowCountMaps = allRelProps.computeIfAbsent(rel, k -> HashMultimap.create()).get("flow_count");
        if (NullOrEmpty.isTrue(flowCountMaps)) {
            allRelProps.get(rel).put("flow_count", new FlowCounts());
        }
        final Iterator<Object> it = allRelProps.get(rel).get("flow_count").iterator();
        if (it.hasNext()) {
            final FlowCounts flowCounts = (FlowCounts) it.next();
            flowCounts.incrementCount(protocol, isP2P);
        }
    }

    /**
     * A read-only view of the live global map, so later endWave or finish calls show through it.
     */
    public Collection<Group> getGroups() {
        return Collections.unmodifiableCollection(globalGroupMap.values());
    }

    public Collection<Relation> getRelations() {
        return Collections.unmodifiableCollection(globalRelationMap.values());
    }

    /**
     * Returns a copy, so callers cannot change the stored totals. After finish the copy keeps the
     * ranked order.
     */
    public Long2ObjectMap<PortFlowInfo> getPortFlowInfoMap() {
        return new Long2ObjectLinkedOpenHashMap<>(globalPortFlowInfoMap);
    }

    /**
     * May be null, which is the same condition that makes port totals fail.
     */
    public Long2DoubleMap getAllMetrics() {
        return allMetrics;
    }

    /**
     * Defaults are read from ProductFeatures when each Settings object is created. Callers change
     * the public fields before passing the object to the constructor.
     */
    public static class Settings {
        public int nodeLimit = ProductFeatures.<Integer>get(ProductFeatures.FeatureName.MICROSEG_TOPOLOGY_NODE_LIMIT).get();
        public int edgeLimit = ProductFeatures.<Integer>get(ProductFeatures.FeatureName.MICROSEG_TOPOLOGY_EDGE_LIMIT).get();
        public int portLimit = ProductFeatures.<Integer>get(ProductFeatures.FeatureName.PORT_WIDGET_TABLE_LIMIT).get();
        /**
         * Starts equal to portLimit. finish uses this field, not portLimit, as the number of ports
         * to keep.
         */
        public int currentPortLimit = portLimit;
        public boolean includeFlows = ProductFeatures.<Boolean>get(ProductFeatures.FeatureName.MICROSEG_TOPOLOGY_INCLUDE_FLOW_MEMBERS).get();
        public boolean includeEndpoints = true;
        public boolean includePorts = true;
        public boolean includeMembershipQueryWithScope = true;
        public boolean includeMembershipQueryWithoutScope = false;
        public boolean extractGroupModelKey = true;
        public boolean addRulesToFlows = false;
        public boolean countFlowsPerRule = false;
        public boolean computePortFlowInfo = false;
        public boolean includeProtectionStatus = false;
        public int appFlowLimit = ProductFeatures.<Integer>get(ProductFeatures.FeatureName.APP_FLOW_LIMIT).get();
        public EdgeFilter edgeFilter = new EdgeFilter();
        public boolean populateIPInfo = false;
        public boolean createOthersSubGroups = false;
    }

    /**
     * Internal signal thrown from processDocs and caught in process, where it sets
     * limitsBreachedOnStream.
     */
    private static class LimitsBreachedException extends RuntimeException {
    }

    /**
     * Internal signal for a missing allMetrics, caught in process, where it sets
     * resourceNotAvailable.
     */
    private static class MetricResourceNotAvailableException extends RuntimeException {
    }

}
