/*
 * Resolves SD-WAN (VeloCloud) links, edge destination services and link applications against
 * analytics intents: which entities an intent covers, which intents cover an entity, and which
 * enterprise an entity belongs to. Intents are read as denormalized IntentDO records and turned
 * into condition scopes by the supplied IScopeEvaluator; the bucket model keys of those scopes are
 * the candidate entities. For each bucket entity a BucketEntry is built from its denormalized
 * record, pairing the entity with its edge, enterprise and other referenced keys. Bulk evaluation
 * fans this work out over an executor into a concurrent set. Edge-level lookups use either search
 * queries built from the edge key or the canonical edge's link references, and scope evaluation
 * and searches are pinned to the session's init time.
 */
package com.pelvanix.programs.analytics.usecase.sdwan;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.analytics.api.BucketEntry;
import com.pelvanix.common.BatchOperation;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.sdwan.SDWanLinkEnum;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.IntentDO;
import com.pelvanix.model.denormalized.VeloCloudEdgeDestinationServiceDO;
import com.pelvanix.model.denormalized.VeloCloudLinkApplicationDO;
import com.pelvanix.model.denormalized.VeloCloudLinkDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.sdwan.velocloud.VeloCloudEdge;
import com.pelvanix.model.sdwan.velocloud.VeloCloudEdgeDestinationService;
import com.pelvanix.model.sdwan.velocloud.VeloCloudLink;
import com.pelvanix.programs.analytics.evaluator.IScopeEvaluator;
import com.pelvanix.programs.analytics.evaluator.IScopeEvaluator.ConditionScope;
import com.pelvanix.programs.analytics.usecase.IUseCaseHandler;
import com.pelvanix.programs.analytics.usecase.UseCaseAnalyticsConstants.SDWanConstants;
import com.pelvanix.programs.analytics.usecase.UseCaseAnalyticsConstants.SDWanConstants.Intent;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.runner.DocIds;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.eclipse.jetty.util.ConcurrentHashSet;
import org.slf4j.Logger;

/**
 * One instance is bound to one customer id and one read session; every read, scope evaluation and
 * search below goes through them.
 */
public class SDWanUseCaseHandler implements IUseCaseHandler {
    /**
     * Network-type names that getLinkScope compares case-insensitively against a link's network
     * type; matching either one puts the link in the wireless-uplinks scope.
     */
    public final static String WIRELESS = "WIRELESS";
    public final static String WIFI = "WIFI";
    private final IReadSession session;
    private final SessionUtils sessionUtils;
    private final int cid;
    private final Logger logger;
    /**
     * Object types that filterIntents accepts; any other entity type gets an empty result without
     * any scope evaluation. Filled once in the static block below and only read afterwards.
     */
    private final static Set<Integer> objectTypes = new HashSet<>();
    private final SearchUtils searchUtils;
    /**
     * Search templates whose single %s getEntities fills with the edge key, e.g. key abc gives
     * "... where edge.modelKey = 'abc'". The first serves the application-performance intent type,
     * the second the application-utilisation type.
     */
    private static final String APPLICATION_PERFORMANCE_QUERY = "SD-WAN Edge Application where edge.modelKey = '%s'";
    private static final String APPLICATION_UTILIZATION_QUERY = "SD-WAN Link Application where edge.modelKey = '%s'";

    static {
        objectTypes.add(ObjectType.VELOCLOUD_LINK.getNumber());
        objectTypes.add(ObjectType.VELOCLOUD_EDGE_DESTINATION_SERVICE.getNumber());
        objectTypes.add(ObjectType.VELOCLOUD_LINK_APPLICATION.getNumber());
    }

    /**
     * sessionUtils wraps the same session and serves the denormalized reads in getEntities,
     * getEntitiesByIntents and getIntentContextMksForEntity; the bucket-building paths receive
     * their own SessionUtils as a parameter instead.
     */
    public SDWanUseCaseHandler(int customerId, IReadSession session, Logger logger, SearchUtils searchUtils) {
        this.session = session;
        this.cid = customerId;
        this.logger = logger;
        this.sessionUtils = new SessionUtils(session);
        this.searchUtils = searchUtils;
    }

    /**
     * returns the list of properties and the buckets on which the intent is applied
     * it evaluates the buckets elements by {@code executorService}
     *
     * @param intentData
     * @param executorService
     * @param scopeEvaluator
     * @return List of Bucketelements for Properties
     */
    @Override
    public List<BucketEntriesByScope> getAnalyticsPropertiesWithBuckets(IntentDO intentData,
                                                                        ListeningExecutorService executorService,
                                                                        IScopeEvaluator<IntentDO> scopeEvaluator)
            throws Exception {
        // A null intent or executor fails fast with NullPointerException before any scope is
        // evaluated.
        Preconditions.checkNotNull(intentData, "intent cannot be null");
        Preconditions.checkNotNull(executorService, "Executors cannot be null");

        List<BucketEntriesByScope> resultList = new ArrayList<>();
        // The evaluator is asked at the session's init time with the flag true, the same arguments
        // getEntitiesByIntents and getBucketsForMK use, so all three see the same scopes for an
        // intent.
        List<ConditionScope> scopeWithPropsList = scopeEvaluator.getConditionScopes(intentData,
                                                                                    session.getSessionInitTime(),
                                                                                    true);
        // No scopes means no buckets to evaluate, so the caller gets an empty immutable list.
        if (NullOrEmpty.isTrue(scopeWithPropsList)) {
            return Collections.emptyList();
        }

        // A local SessionUtils over the same session is handed to every task of every batch below,
        // instead of the field.
        SessionUtils sessionUtils = new SessionUtils(session);

        for (ConditionScope conditionScope : scopeWithPropsList) {
            // Scopes without bucket keys are skipped, so the result can hold fewer entries than
            // the evaluator returned scopes. Include and exclude scopes are both kept; the scope
            // kind travels with each result entry.
            if (NullOrEmpty.isTrue(conditionScope.getBucketMks())) {
                continue;
            }

            // Created fresh per scope, so each scope's entries are collected separately. The set
            // is concurrent because tasks of the same scope run on executor threads and add to it
            // at the same time.
            ConcurrentHashSet<BucketEntry> bucketEntries = new ConcurrentHashSet<>();
            BatchOperation batchOperation = new BatchOperation(executorService, logger);

            for (ModelKey bucketMk : conditionScope.getBucketMks()) {
                // One task per bucket key; an entity whose type is unhandled or whose denormalized
                // record is missing adds nothing, so the set can be smaller than the bucket list.
                batchOperation.submit(() -> getBucketEntryForEntity(bucketMk, bucketEntries, sessionUtils));
            }

            // Scopes are handled one after another: the next scope's tasks are submitted only
            // after this call returns, and this scope's set is put into the result only then.
            batchOperation.complete();
            resultList.add(new BucketEntriesByScope(conditionScope.getProperties(), bucketEntries,
                                                    conditionScope.getScope()));
        }

        return resultList;
    }

    /**
     * Routes an entity to the builder for its object type; each builder adds at most one
     * BucketEntry to the shared set and adds nothing when the denormalized record cannot be read.
     * Called from executor tasks and from getBucketsForMK.
     */
    void getBucketEntryForEntity(ModelKey entityMk, ConcurrentHashSet<BucketEntry> bucketEntries,
                                 SessionUtils sessionUtils) {

        // dispatch on the object type of the entity (link, destination service, link application)
        switch (entityMk.getObjectType()) {
            case ObjectType.VELOCLOUD_LINK_VALUE:
                getBucketEntryForLink(entityMk, bucketEntries, sessionUtils);
                break;
            case ObjectType.VELOCLOUD_EDGE_DESTINATION_SERVICE_VALUE:
                getBucketEntryForDestinationService(entityMk, bucketEntries, sessionUtils);
                break;
            // Entities of this literal object type are built as link applications;
            // getIntentContextMksForEntity reads the same type as a link-application record.
            case 1248:
                getBucketEntryForLinkApplication(entityMk, bucketEntries, sessionUtils);
                break;
            // Any other object type adds no entry and leaves the set unchanged.
            default:
        }
    }

    /**
     * Builds the entry for a link: the link is both the bucket key and the sole member, and the
     * related set holds the link plus its edge and enterprise when the record sets them. E.g. link
     * L with edge E and no enterprise gives related {L, E}.
     */
    @VisibleForTesting
    void getBucketEntryForLink(ModelKey linkMk, ConcurrentHashSet<BucketEntry> bucketEntries,
                               SessionUtils sessionUtils) {
        VeloCloudLinkDO link = (VeloCloudLinkDO) sessionUtils.getDenorm(linkMk, VeloCloudLinkDO.newBuilder());
        Set<ModelKey> relatedEntities = new HashSet<>();
        relatedEntities.add(linkMk);

        // The related set is started before this check but discarded here, so a missing record
        // produces no entry at all rather than one holding only the link.
        if (link == null) {
            return;
        }

        if (link.hasEdge()) {
            // Denormalized references hold the key as a string, hence ModelKey.create.
            relatedEntities.add(ModelKey.create(link.getEdge().getModelKey()));
        }

        if (link.hasEnterprise()) {
            relatedEntities.add(ModelKey.create(link.getEnterprise().getModelKey()));
        }

        bucketEntries.add(new BucketEntry(linkMk, Lists.newArrayList(linkMk), relatedEntities));
    }

    /**
     * Filter's the intents which apply to the velocloud object
     *
     * @param entityMk
     * @param intentDataSet
     * @param scopeEvaluator
     * @return modelKeys of the all intents on which the VeloCloud objects are applied.
     */
    @Override
    public Set<ModelKey> filterIntents(ModelKey entityMk, Set<ModelKey> intentDataSet,
                                       IScopeEvaluator<IntentDO> scopeEvaluator) throws Exception {

        // A null entity or an empty intent set is logged and returns an immutable empty set
        // without touching the evaluator.
        if (null == entityMk || NullOrEmpty.isTrue(intentDataSet)) {
            logger.info("entity Modelkey cannot be null or Intent set cannot be null or empty");
            return Collections.emptySet();
        }

        Set<ModelKey> intentMks = new HashSet<>();
        int objectType = entityMk.getObjectType();
        // Only link, destination-service and link-application types are considered; an edge or
        // enterprise key, for example, yields an empty set here.
        if (!objectTypes.contains(objectType)) {
            return Sets.newHashSet();
        }

        // Reuses the bulk matcher with a one-element entity set, so each returned intent maps to
        // at most this one entity.
        EntitiesByIntentsResponse entitiesByIntentsResponse = getEntitiesByIntents(intentDataSet,
                                                                                   Sets.newHashSet(entityMk),
                                                                                   scopeEvaluator);

        // getEntitiesByIntents returns null when its inputs are empty and an empty map when no
        // intent covers the entity; both end in an empty result.
        if (null == entitiesByIntentsResponse || NullOrEmpty.isTrue(entitiesByIntentsResponse.getEntitiesByIntent())) {
            return Collections.emptySet();
        }

        Map<ModelKey, Set<ModelKey>> entitiesByIntentMap = entitiesByIntentsResponse.getEntitiesByIntent();
        for (ModelKey intentMk : entitiesByIntentMap.keySet()) {
            // Keeps intents whose matched set is non-empty, i.e. whose non-exclude scopes list
            // this entity among their bucket keys.
            if (entitiesByIntentMap.get(intentMk).size() > 0) {
                intentMks.add(intentMk);
            }
        }

        return intentMks;
    }


    /**
     * Returns the model keys of the entities of the edge {@code edgeMk} to which the intents
     * in {@code intentModelKey} apply, depending on each intent's type
     *
     * @param edgeMk
     * @param intentModelKey
     * @return Entity Mks
     */
    @Override
    public Set<ModelKey> getEntities(ModelKey edgeMk, Set<ModelKey> intentModelKey) throws Exception {
        // Nothing is read when the intent set is empty; the edge is loaded only once there is at
        // least one intent.
        if (NullOrEmpty.isTrue(intentModelKey)) {
            logger.info("IntentMk set is empty for edgeMk: {} at ts: {} for cid: {}",
                        edgeMk, session.getSessionInitTime(), cid);
            return Collections.emptySet();
        }

        // The canonical edge is used only by the link-based intent types, but it is loaded up
        // front, and a missing edge ends the whole call with an empty set.
        VeloCloudEdge edge = (VeloCloudEdge) session.get(edgeMk, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (edge == null) {
            logger.info("Velocloud edge is null for edgeMk: {} at ts: {} for cid: {}",
                        edgeMk, session.getSessionInitTime(), cid);
            return Collections.emptySet();
        }

        Set<ModelKey> entities = new HashSet<>();
        for (ModelKey intentMk : intentModelKey) {
            // Intents whose denormalized record cannot be read are skipped; the rest feed one
            // combined set, so keys found by several intents appear once.
            IntentDO id = (IntentDO) sessionUtils.getDenorm(intentMk, IntentDO.newBuilder());
            if (id == null) {
                logger.info("Invalid intent data for cid: {} at ts: {}", cid, session.getSessionInitTime());
                continue;
            }

            // The intent type decides how entities are found: the two application types by a
            // search on the edge key, the three uplink and metering types by the edge's link
            // references.
            switch (Intent.valueOf(id.getIntentTypeId())) {
                case APPLICATION_PERFORMANCE:
                    entities.addAll(getEntityMksFromSearch(String.format(APPLICATION_PERFORMANCE_QUERY,
                                                                         edgeMk.getKey())));
                    break;
                case APPLICATION_UTILISATION:
                    entities.addAll(getEntityMksFromSearch(String.format(APPLICATION_UTILIZATION_QUERY,
                                                                         edgeMk.getKey())));
                    break;
                case LINK_METERING:
                case EDGE_UPLINK_UTILISATION:
                case EDGE_UPLINK_PERFORMANCE:
                    // Null link references are dropped before mapping; these keys come from the
                    // canonical edge, not from a search.
                    entities.addAll(edge.getLinks().stream()
                                            .filter(Objects::nonNull)
                                            .map(Reference::getModelKey)
                                            .collect(Collectors.toSet()));
                    break;
                default:
                    // An unlisted type aborts the call, so entities gathered from earlier intents
                    // are not returned.
                    throw new IllegalArgumentException(String.format("Not supported intent type: %s",
                                                                     id.getIntentTypeId()));
            }
        }
        return entities;
    }

    /**
     * Runs a search for the customer as of the session's init time and turns every hit into a
     * ModelKey from its customer id, object type and object id. A null or empty hit list is logged
     * and returns an immutable empty set.
     */
    Set<ModelKey> getEntityMksFromSearch(String query) throws Exception {
        DocIds elements = SearchUtils
                .queryResultToDocIds(searchUtils.runSearch(cid, query, Collections.emptySet(),
                                                           searchUtils.createContext(true,
                                                                                     session.getSessionInitTime())))
                .get();

        if (DocIds.isNullOrEmpty(elements)) {
            logger.info("Returning null for cid: {}, query: {}", cid, query);
            return Collections.emptySet();
        }

        Set<ModelKey> entities = new HashSet<>();
        elements.mkIter(
                (idx, customerId, ot, oid) -> {
                    // Keys are built from each hit's own customer id rather than from cid.
                    entities.add(ModelKey.create(customerId, ot, oid));
                    return true;
                });
        return entities;
    }

    /**
     * Maps each intent to those given entities that appear among the bucket keys of its
     * non-exclude scopes. Intents with an unreadable record, no key, no scopes or no matching
     * entity are left out, so the map can be empty but never holds an empty set. Returns null, not
     * an empty response, when either input set is empty.
     */
    @Override
    @Nullable
    public EntitiesByIntentsResponse getEntitiesByIntents(Set<ModelKey> intentsData,
                                                          Set<ModelKey> entityMks,
                                                          IScopeEvaluator<IntentDO> scopeEvaluator) throws Exception {
        if (NullOrEmpty.isTrue(intentsData)) {
            logger.info("Received empty intent data for cid: {}", cid);
            return null;

        }

        if (NullOrEmpty.isTrue(entityMks)) {
            logger.info("Received empty entity list for cid: {}", cid);
            return null;

        }

        Map<ModelKey, Set<ModelKey>> entitiesByIntent = new HashMap<>();
        for (ModelKey intentMk : intentsData) {
            IntentDO id = (IntentDO) sessionUtils.getDenorm(intentMk, IntentDO.newBuilder());
            if (id == null || NullOrEmpty.isTrue(id.getModelKey())) {
                logger.info("Invalid intent data for cid: {}", cid);
                continue;
            }

            // Bucket keys are gathered per intent, so one intent's scopes never affect another
            // intent's result.
            Set<ModelKey> bucketMks = new HashSet<>();
            List<ConditionScope> conditionScopes = scopeEvaluator.getConditionScopes(id,
                                                                                     session.getSessionInitTime(),
                                                                                     true);

            if (NullOrEmpty.isTrue(conditionScopes)) {
                logger.info("Received empty condition scope for intent: {} cid: {}", id.getModelKey(), cid);
                continue;
            }

            // Exclude scopes are ignored rather than subtracted: an entity listed in both an
            // include scope and an exclude scope still counts. E.g. include buckets {L1, L2},
            // exclude {L2} and entities {L2, L3} give {L2}.
            conditionScopes.stream()
                    .filter(k -> k.getScope() != ConditionScope.Scope.SCOPE_EXCLUDE)
                    .forEach(k -> bucketMks.addAll(k.getBucketMks()));

            Set<ModelKey> parsedEntities = entityMks.stream()
                    .filter(bucketMks::contains)
                    .collect(Collectors.toSet());

            if (NullOrEmpty.isTrue(parsedEntities)) {
                logger.info("No entities found for intent :{} for cid: {}", id.getModelKey(), cid);
                continue;
            }

            // The map key is built from the key stored in the intent record.
            entitiesByIntent.put(ModelKey.create(id.getModelKey()), parsedEntities);
        }
        return new EntitiesByIntentsResponse(entitiesByIntent);
    }

    /**
     * Resolves an SD-WAN entity to its enterprise key: an enterprise maps to itself, an edge to
     * its enterprise, a link or destination service via its edge, and a link application via the
     * enterprise on its denormalized record. A missing record gives an empty set; any other object
     * type throws IllegalArgumentException.
     */
    @Override
    public Set<ModelKey> getIntentContextMksForEntity(ModelKey entityMk) throws Exception {
        if (entityMk == null) {
            logger.info("Received null entity Mk for cid: {} at ts: {}", cid, session.getSessionInitTime());
            return Collections.emptySet();
        }
        VeloCloudEdge edge;
        switch (entityMk.getObjectType()) {
            case ObjectType.VELOCLOUD_ENTERPRISE_VALUE:
                return Collections.singleton(entityMk);
            case ObjectType.VELOCLOUD_EDGE_VALUE:
                // VeloCloud edge
                edge = (VeloCloudEdge) session.get(entityMk, BaseCoreEntity.PropertyName._canonical.name()).get();
                // A missing edge is handled inside getEnterpriseForEdge, which returns an empty
                // set for null.
                return getEnterpriseForEdge(edge, entityMk);
            case ObjectType.VELOCLOUD_LINK_VALUE:
                VeloCloudLink link = (VeloCloudLink) session.get(entityMk,
                                                                 BaseCoreEntity.PropertyName._canonical.name()).get();
                if (link == null) {
                    logger.info("Velocloud link is null for link: {} at ts: {}", entityMk,
                                session.getSessionInitTime());
                    return Collections.emptySet();
                }
                // Two reads: the link's canonical record first, then the edge it references.
                edge = getEdgeForLink(link);
                return getEnterpriseForEdge(edge, entityMk);
            case ObjectType.VELOCLOUD_EDGE_DESTINATION_SERVICE_VALUE:
                VeloCloudEdgeDestinationService dstService = (VeloCloudEdgeDestinationService) session
                        .get(entityMk, BaseCoreEntity.PropertyName._canonical.name()).get();
                if (dstService == null) {
                    logger.info("Velocloud Edge Destination Service is null for dstServiceMk: {} at ts: {}",
                                entityMk, session.getSessionInitTime());
                    return Collections.emptySet();
                }
                edge = getEdgeForEdgeDestinationService(dstService);
                return getEnterpriseForEdge(edge, entityMk);
            // This literal type is read as a link application through its denormalized record,
            // which carries the enterprise directly, so no edge read is needed.
            case 1248:
                VeloCloudLinkApplicationDO veloCloudLinkApplicationDO = (VeloCloudLinkApplicationDO) sessionUtils
                        .getDenorm(entityMk, VeloCloudLinkApplicationDO.newBuilder());
                if (veloCloudLinkApplicationDO == null) {
                    logger.info("Velocloud Link Application is null for linkAppMk: {} at ts: {}", entityMk,
                                session.getSessionInitTime());
                    return Collections.emptySet();
                }

                if (!veloCloudLinkApplicationDO.hasEnterprise()) {
                    logger.info("Enterprise is not set for linkAppMk: {} at ts: {}", entityMk,
                                session.getSessionInitTime());
                    return Collections.emptySet();
                }
                String veloCloudEnterpriseMk = veloCloudLinkApplicationDO.getEnterprise().getModelKey();
                return Collections.singleton(ModelKey.create(veloCloudEnterpriseMk));

            default:
                // Unlike filterIntents, which returns an empty set for types it does not handle,
                // this method throws.
                throw new IllegalArgumentException(
                        String.format("Not supported ObjectType = %s, entityMk: %s", entityMk.getObjectType(), entityMk));
        }
    }

    /**
     * Loads the canonical edge a link references; returns null, with a log line, when the link is
     * null or has no edge reference.
     */
    @VisibleForTesting
    VeloCloudEdge getEdgeForLink(VeloCloudLink link) throws Exception {
        if (link != null) {
            Reference edgeRef = link.getEdge();
            if (edgeRef != null) {
                return (VeloCloudEdge) session.get(edgeRef.getModelKey(),
                                                   BaseCoreEntity.PropertyName._canonical.name()).get();
            }
        }
        logger.info("Velocloud link entity is null");
        return null;
    }

    /**
     * Returns the edge's enterprise reference key as a one-element set, or an empty set when the
     * edge or its enterprise reference is null. entityMk is used only in the log line.
     */
    @VisibleForTesting
    Set<ModelKey> getEnterpriseForEdge(VeloCloudEdge edge, ModelKey entityMk) {
        if (edge == null) {
            logger.info("Velocloud edge is null for entityMk: {} at ts: {}", entityMk, session.getSessionInitTime());
            return Collections.emptySet();
        }

        Reference enterpriseRef = edge.getEnterprise();
        if (enterpriseRef == null) {
            logger.info("Enterprise is not set for Velocloud Edge: {} at ts: {}", edge.getModelKey(),
                        session.getSessionInitTime());
            return Collections.emptySet();
        }
        return Collections.singleton(enterpriseRef.getModelKey());
    }

    /**
     * Loads the canonical edge that a destination service references; a null service gives null
     * and a log line.
     */
    @VisibleForTesting
    VeloCloudEdge getEdgeForEdgeDestinationService(VeloCloudEdgeDestinationService dstService) throws Exception {
        if (dstService != null) {
            ModelKey edgeMk = dstService.getEdge().getModelKey();
            return (VeloCloudEdge) session.get(edgeMk, BaseCoreEntity.PropertyName._canonical.name()).get();
        }
        logger.info("Velocloud Edge Destination Service entity is null");
        return null;
    }

    /**
     * Groups links under every scope they fall in, so one link can appear under several scopes.
     * E.g. a private link A and a public wireless link B give all-uplinks [A, B], MPLS [A],
     * internet [B], wireless [B]. Scopes with no links get no key, and links that cannot be read
     * are absent from every list.
     */
    @VisibleForTesting
    Map<SDWanConstants.ScopeId, List<ModelKey>> getLinkEntitiesByScope(List<ModelKey> linkEntities) throws Exception {
        if (NullOrEmpty.isTrue(linkEntities)) {
            logger.info("Received empty entities list for cid: {}", cid);
            return Collections.emptyMap();
        }

        Map<SDWanConstants.ScopeId, List<ModelKey>> linksByScope = new HashMap<>();
        // linkEntities -> ModelKeys of object type VeloCloudLink
        for (ModelKey linkMk : linkEntities) {
            List<SDWanConstants.ScopeId> scopeId = getLinkScope(linkMk);
            for (SDWanConstants.ScopeId s : scopeId) {
                // Lists keep input order and are not deduplicated, so a key passed twice is listed
                // twice.
                linksByScope.computeIfAbsent(s, k -> new ArrayList<>()).add(linkMk);
            }
        }

        return linksByScope;
    }

    /**
     * Derives a link's scopes from its canonical record: every readable link gets all-uplinks,
     * then MPLS for private or internet for public network mode, then wireless when the network
     * type is WIRELESS or WIFI in any letter case. A null key or a missing link gives an empty
     * list.
     */
    @VisibleForTesting
    List<SDWanConstants.ScopeId> getLinkScope(ModelKey linkMk) throws Exception {
        if (linkMk == null) {
            return Collections.emptyList();
        }
        List<SDWanConstants.ScopeId> scopeIds = new ArrayList<>();
        VeloCloudLink link = (VeloCloudLink) session.get(linkMk, BaseCoreEntity.PropertyName._canonical.getName())
                .get();

        if (link == null) {
            return Collections.emptyList();
        }

        scopeIds.add(SDWanConstants.ScopeId.SCOPE_ALL_UPLINKS);

        // Other network modes add neither MPLS nor internet, leaving all-uplinks and possibly
        // wireless.
        if (link.getNetworkMode() == SDWanLinkEnum.NetworkMode.NETWORKMODE_PRIVATE) {
            scopeIds.add(SDWanConstants.ScopeId.SCOPE_ALL_MPLS_UPLINKS);
        } else if (link.getNetworkMode() == SDWanLinkEnum.NetworkMode.NETWORKMODE_PUBLIC) {
            scopeIds.add(SDWanConstants.ScopeId.SCOPE_ALL_INTERNET_UPLINKS);
        }

        // E.g. network type "wifi" on a public link yields [ALL_UPLINKS, ALL_INTERNET_UPLINKS,
        // ALL_WIRELESS_UPLINKS].
        if (link.getNetworkType().equalsIgnoreCase(WIRELESS) ||
                link.getNetworkType().equalsIgnoreCase(WIFI)) {
            scopeIds.add(SDWanConstants.ScopeId.SCOPE_ALL_WIRELESS_UPLINKS);
        }
        return scopeIds;
    }

    /**
     * returns the properties of the object if applied on the particular {@code entityMk}
     * eg: VeloCloudLink with correct conditions returns the properties of VeloCloudLink on the same link.
     *
     * @param intent
     * @param entityMk
     * @param scopeEvaluator
     * @return bucket entries of the first scope containing {@code entityMk}, or null if there is none
     */
    @Override
    public BucketEntriesByScope getBucketsForMK(IntentDO intent,
                                                ModelKey entityMk, IScopeEvaluator<IntentDO> scopeEvaluator)
            throws Exception {
        Preconditions.checkNotNull(intent, "intent cannot be null");
        Preconditions.checkNotNull(entityMk, "entity modelkey cannot be null");

        // As in the bulk path, a local SessionUtils over the session is passed to the builder.
        SessionUtils sessionUtils = new SessionUtils(session);
        List<ConditionScope> conditionScopes = scopeEvaluator.getConditionScopes(intent,
                                                                                 session.getSessionInitTime(), true);
        // if an entity can be a member of only any one of the buckets specified in {@code conditionScopes}(scope),
        // then this logic to break early can be used.
        for (ConditionScope conditionScope : conditionScopes) {
            for (ModelKey bucketMk : conditionScope.getBucketMks()) {
                // The first scope listing the entity wins, include or exclude alike; its entry set
                // can be empty when the entity's type is unhandled or its record cannot be read.
                if (entityMk.equals(bucketMk)) {
                    ConcurrentHashSet<BucketEntry> bucketEntries = new ConcurrentHashSet<>();
                    // Runs on the calling thread; a concurrent set is used here because the
                    // builders take that type.
                    getBucketEntryForEntity(entityMk, bucketEntries, sessionUtils);
                    return new BucketEntriesByScope(conditionScope.getProperties(), bucketEntries,
                                                    conditionScope.getScope());
                }
            }
        }

        // Null, not an empty result, signals that no scope lists the entity.
        return null;
    }

    /**
     * Builds a link-application entry whose related set holds the entity itself plus, when
     * present, its edge, link, SD-WAN application and enterprise; a missing record adds nothing.
     */
    private void getBucketEntryForLinkApplication(ModelKey entityMk, ConcurrentHashSet<BucketEntry> bucketEntries,
                                                  SessionUtils sessionUtils) {
        VeloCloudLinkApplicationDO linkApplicationDO = (VeloCloudLinkApplicationDO) sessionUtils
                .getDenorm(entityMk, VeloCloudLinkApplicationDO.newBuilder());
        Set<ModelKey> relatedEntities = new HashSet<>();
        relatedEntities.add(entityMk);

        if (linkApplicationDO == null) {
            return;
        }

        if (linkApplicationDO.hasEdge()) {
            relatedEntities.add(ModelKey.create(linkApplicationDO.getEdge().getModelKey()));
        }

        if (linkApplicationDO.hasLink()) {
            relatedEntities.add(ModelKey.create(linkApplicationDO.getLink().getModelKey()));
        }

        if (linkApplicationDO.hasSdwanApplication()) {
            relatedEntities.add(ModelKey.create(linkApplicationDO.getSdwanApplication().getModelKey()));
        }

        if (linkApplicationDO.hasEnterprise()) {
            relatedEntities.add(ModelKey.create(linkApplicationDO.getEnterprise().getModelKey()));
        }

        // As with the other builders, the entity is its own bucket key and sole member.
        bucketEntries.add(new BucketEntry(entityMk, Lists.newArrayList(entityMk), relatedEntities));
    }

    /**
     * Builds a destination-service entry whose related set holds the entity plus its edge,
     * destination-service reference and enterprise when each is set. E.g. entity S with only edge
     * E set gives related {S, E}; a missing record adds nothing.
     */
    private void getBucketEntryForDestinationService(ModelKey entityMk,
                                                     ConcurrentHashSet<BucketEntry> bucketEntries,
                                                     SessionUtils sessionUtils) {
        VeloCloudEdgeDestinationServiceDO destinationService = (VeloCloudEdgeDestinationServiceDO) sessionUtils
                .getDenorm(entityMk, VeloCloudEdgeDestinationServiceDO.newBuilder());
        Set<ModelKey> relatedEntities = new HashSet<>();
        relatedEntities.add(entityMk);

        if (destinationService == null) {
            return;
        }

        if (destinationService.hasEdge()) {
            relatedEntities.add(ModelKey.create(destinationService.getEdge().getModelKey()));
        }

        if (destinationService.hasDstService()) {
            relatedEntities.add(ModelKey.create(destinationService.getDstService().getModelKey()));
        }

        if (destinationService.hasEnterprise()) {
            relatedEntities.add(ModelKey.create(destinationService.getEnterprise().getModelKey()));
        }

        bucketEntries.add(new BucketEntry(entityMk, Lists.newArrayList(entityMk), relatedEntities));
    }
}
