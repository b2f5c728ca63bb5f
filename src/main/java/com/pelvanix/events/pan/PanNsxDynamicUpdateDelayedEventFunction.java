/*
 * Detects security groups whose dynamic membership changed well after the Panorama manager last
 * synced, and reports them in one PROBLEM event. shouldCreateEvent gates the scan on registration
 * and non-zero sync and threshold values, then runs getSGRuntimeDynamicMembersLastUpdateTimestamp.
 * That scan walks this manager's address groups and loads each linked security group runtime both
 * now and just before its latest write. It diffs VM members, IP ranges and IPs between the two,
 * and stores lagging changes in dynamicMembersUpdates. call reads that field only after
 * shouldCreateEvent has filled it, and attaches it to the event.
 */
package com.pelvanix.events.pan;

import akka.dispatch.Futures;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpAddressRange;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SecurityGroup;
import com.pelvanix.model.core.SecurityGroupRuntime;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.events.PanNsxDynamicUpdateDelayedEvent;
import com.pelvanix.model.core.events.SecurityGroupDynamicMembersUpdate;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.pan.core.PANAddressGroupData;
import com.pelvanix.model.pan.core.PANManager;
import com.pelvanix.model.pan.core.PANPartnerServiceManagerStatus;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.common.InventoryLookupService;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.query.runner.DocIds;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.config.ConfigIndexerFactory;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ESClient;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTimeZone;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

public class PanNsxDynamicUpdateDelayedEventFunction extends PanNsxBaseEventFunction<PANManager> {

    private static final String EVENT_MSG = "Panorama dynamic membership is not with NSX";
    /**
     * The placeholder takes a security group model key and selects the names of VMs that belong to
     * that group.
     */
    private static final String VM_WHERE_SG_QUERY = "name of vm where securityGroups.modelKey = '%s'";
    private int customerId;
    /**
     * Maximum allowed gap, in the same units as the config-store timestamps, between the manager's
     * last sync and a security group's latest runtime write.
     */
    private Long thresholdTime;
    /**
     * Filled as a side effect of the scan and read by call, so shouldCreateEvent must run first.
     */
    private Set<SecurityGroupDynamicMembersUpdate> dynamicMembersUpdates = new HashSet<>();

    public PanNsxDynamicUpdateDelayedEventFunction(PANManager panManager, int customerId, Long thresholdTime, ISession session,
                                                   String eventSource, InventoryLookupService invService, Schema schema, ExecutionContext ec,
                                                   Set<ObjectType> disabledEventTypes) {
        super(panManager, session, eventSource, invService, schema,ec,disabledEventTypes);
        this.customerId = customerId;
        this.thresholdTime = thresholdTime;
    }

    @Override
    public Future<Iterable<IEvent>> call() throws Exception {
        List<IEvent> events = new ArrayList<>();
        // The event is built only when the scan found at least one security group update.
        if(shouldCreateEvent()) {
            logger.info("Creating PanNsxDynamicUpdateDelayedEvent for Panoram {} NSX {}, membership {}",panManager.getModelKey(),
                nsxManager.getModelKey(),dynamicMembersUpdates);
            Reference panRef = Reference.createCanonicalRef(panManager);
            PanNsxDynamicUpdateDelayedEvent event = new PanNsxDynamicUpdateDelayedEvent();
            event.setManager(panRef);
            event.setNsxManager(nsxManager);
            event.setEventType(ObjectType.PROBLEM);

            Set<Reference> relatedEntities = new HashSet<>();
            relatedEntities.add(panRef);
            relatedEntities.add(nsxManager);

            Set<Reference> anchorEntities = new HashSet<>();
            anchorEntities.add(panRef);
            // Every security group update collected during the scan goes into this single event.
            event.setDynamicMembersUpdates(dynamicMembersUpdates);

            updateBaseEventFields(event, relatedEntities, anchorEntities, eventSource,
                    EVENT_MSG, ObjectType.PROBLEM);
            events.add(event);
        }
        return Futures.successful(events);
    }

    /**
     * Returns true only for a Registered manager with a non-null, non-zero last sync time and a
     * non-zero threshold, when the scan has also recorded at least one update.
     */
    private boolean shouldCreateEvent() throws Exception {
        Long panLastSyncedTime = panManager.getLastSyncedTime();

        if(PANPartnerServiceManagerStatus.Registered.equals(panManager.getStatus()) && panLastSyncedTime != null
                && panLastSyncedTime != 0 && thresholdTime != 0) {
            getSGRuntimeDynamicMembersLastUpdateTimestamp(thresholdTime, panLastSyncedTime);
            if(!dynamicMembersUpdates.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private void getSGRuntimeDynamicMembersLastUpdateTimestamp(Long thresholdTime, Long panLastSyncedTime) throws Exception {
        // One timestamp drives the address group and runtime reads, so they all see the same
        // moment in the store.
        Long now = Clock.instance().getCurrentTimeMillis();
        //get all PANAddressGroupData latest object
        Iterable<PANAddressGroupData> panAddressGroups = ConfigStoreUtils.retrieveAllLatestAt(session.getConfigStore(),
                BaseCoreEntity.PropertyName._canonical.name(), ObjectType.PAN_ADDRESS_GROUP.getNumber(),
                PANAddressGroupData.class, now,customerId);

        // One SearchUtils instance is built per scan and shared by every membership query in the
        // loop.
        SearchUtils searchUtils = getSearchUtilsInstance();
        Map<ModelKey, Set<Reference>> sgMkPrevMembersMap = new HashMap<>();
        Map<ModelKey, Set<Reference>> sgMkCurrMembersMap = new HashMap<>();

        // An address group is skipped if it belongs to another Panorama manager, if it has no
        // associated security group, or if its runtime cannot be loaded or is managed by a
        // different NSX manager.
        for(PANAddressGroupData panAddressGroup : panAddressGroups){
            //filter on basis of panManager only
            if(!panAddressGroup.getManager().getModelKey().equals(panManager.getModelKey())) {
                continue;
            }
            Reference associatedSg = panAddressGroup.getAssociatedSg();
            if(associatedSg == null) {
                continue;
            }
            Optional<SecurityGroupRuntime> sgRuntimeOp = ConfigStoreUtils.retrieveRuntimeObject(session.getConfigStore(),associatedSg.getModelKey(), SecurityGroupRuntime.class, now);
            if(!sgRuntimeOp.isPresent()) {
                logger.error("Failed to fetch SecurityGroupRuntime {} at time {}",associatedSg.getModelKey(), now);
                continue;
            }
            SecurityGroupRuntime sg = sgRuntimeOp.get();
            // filter on basis of nsx manager
            if(!sg.getManager().getModelKey().equals(nsxManager.getModelKey())) {
                continue;
            }

            // The right element of the returned pair is taken as the time of the latest indexed
            // write to this security group's _runtime property. A null pair skips the group.
            Pair<Long,Long> ts = session.getConfigStore().getLatestTsForObjectId(
                    new ConfigKey(customerId, ObjectType.SECURITY_GROUP.getNumber(), sg.getModelKey().getObjectId()),
                    BaseCoreEntity.PropertyName._runtime.name(), now, ConfigStore.Indexable.INDEX).get();
            if(ts == null) {
                logger.error("Failed to find the last update time of security group runtime {}",sg.getModelKey());
                continue;
            }

            Long latestTs = ts.getRight();
            // Reading at one tick before the latest write gives the state just before that change.
            // For example, with latestTs 1000 the previous runtime is read at 999.
            Long prevTs = latestTs - 1;
            Optional<SecurityGroupRuntime> prevSGOp = ConfigStoreUtils.retrieveObject(customerId, session.getConfigStore(),
                        sg.getObjectGuid(), SecurityGroup.ENTITY_TYPE, BaseCoreEntity.PropertyName._runtime.name(), SecurityGroupRuntime.class, prevTs);
            // Without an earlier version there is nothing to diff against, so the group is
            // skipped.
            if(!prevSGOp.isPresent()) {
                logger.info("No previous entry exist for security group runtime for {} at time {} ", sg.getModelKey(), prevTs);
                continue;
            }
            SecurityGroupRuntime preSG = prevSGOp.get();
            Set<Reference> currTranslatedMembers = new HashSet<>();
            Set<Reference> prevTranslatedMembers = new HashSet<>();

            // Member sets are reused from the maps when both hold this group. Otherwise the VM
            // query runs twice, once at the current time and once at prevTs.
            if(sgMkCurrMembersMap.get(sg.getModelKey()) != null && sgMkPrevMembersMap.get(sg.getModelKey()) != null) {
                currTranslatedMembers.addAll(sgMkCurrMembersMap.get(sg.getModelKey()));
                prevTranslatedMembers.addAll(sgMkPrevMembersMap.get(sg.getModelKey()));
            }else {
                String query = String.format(VM_WHERE_SG_QUERY, sg.getModelKey());
                Set<Reference> currMembersResult = runQuery(searchUtils, Clock.instance().getCurrentTimeMillis(), query);
                currTranslatedMembers.addAll(currMembersResult);
                Set<Reference> prevMembersResult = runQuery(searchUtils, prevTs, query);
                prevTranslatedMembers.addAll(prevMembersResult);
            }
            // Each pair of Guava differences gives what was added and what was removed. These are
            // unmodifiable views backed by the sets, not copies.
            Sets.SetView<Reference>  addedTransMembers = Sets.difference(currTranslatedMembers, prevTranslatedMembers);
            Sets.SetView<Reference>  deletedTransMembers = Sets.difference(prevTranslatedMembers, currTranslatedMembers);
            Sets.SetView<IpAddressRange> addIpAddressRanges = Sets.difference(sg.getIpRanges(), preSG.getIpRanges());
            Sets.SetView<IpAddressRange> deletedIpAddressRanges = Sets.difference(preSG.getIpRanges(), sg.getIpRanges());
            Sets.SetView<IpAddress> addedIps = Sets.difference(sg.getIps(), preSG.getIps());
            Sets.SetView<IpAddress> deletedIps = Sets.difference(preSG.getIps(), sg.getIps());

            // A group is skipped when nothing changed, or when its latest write came too soon
            // after the sync. For example, latestTs 10000, lastSynced 4000 and threshold 5000 give
            // a gap of 6000, which exceeds 5000, so the update is recorded; a threshold of 6000
            // would skip it.
            if((addedTransMembers.isEmpty() && deletedTransMembers.isEmpty() && addIpAddressRanges.isEmpty() && deletedIpAddressRanges.isEmpty() &&
                    addedIps.isEmpty() && deletedIps.isEmpty()) || (latestTs-panLastSyncedTime <= thresholdTime)) {
                continue;
            }
            // The record keeps a canonical reference to the group together with the six difference
            // views.
            SecurityGroupDynamicMembersUpdate sgUpdate = new SecurityGroupDynamicMembersUpdate();
            sgUpdate.setSecurityGroup(Reference.createCanonicalRef(sg));
            sgUpdate.setAddedTranlatedMembers(addedTransMembers);
            sgUpdate.setDeletedTranlatedMembers(deletedTransMembers);
            sgUpdate.setAddedIpAddressRanges(addIpAddressRanges);
            sgUpdate.setDeletedIpAddressRanges(deletedIpAddressRanges);
            sgUpdate.setAddedipAddresses(addedIps);
            sgUpdate.setDeletedipAddresses(deletedIps);
            dynamicMembersUpdates.add(sgUpdate);
        }
    }

    /**
     * Builds a search helper from the config store's Elasticsearch client and a data model loaded
     * from resources. A failure to load the model is logged and rethrown unchecked.
     */
    private SearchUtils getSearchUtilsInstance(){
        ESClient esClient = ConfigIndexerFactory.getOrCreateEsClient(session.getConfigStore());
        DataModel dataModel;
        try {
            dataModel = DataModelFactory.createFromResources();
        } catch (Exception e) {
            logger.error("Error getting dataModel", e);
            throw new RuntimeException(e);
        }
        SearchUtils searchUtils = new SearchUtils(dataModel, schema, session.getConfigStore(), null, esClient, false);
        return searchUtils;
    }

    /**
     * Runs a query as of the given timestamp and turns each hit into a VM reference named by its
     * "name" field.
     */
    private Set<Reference> runQuery(SearchUtils searchUtils, long timestamp, String query) throws Exception {
        // The query is evaluated at the given time in UTC, as a program query, with implicit sort
        // and facets off and only model keys returned.
        QueryContext context = QueryContext.create(timestamp, DateTimeZone.UTC);
        context.setQuerySource(QueryContext.QuerySource.PROGRAM);
        context.setDisableImplicitSort(true);
        context.setIncludeFacets(false);
        context.setIncludeModelKeyOnly(true);
        // Blocks until the search finishes. A null result or empty doc ids yield an immutable
        // empty set, which callers copy into their own sets.
        SearchUtils.QueryResult queryResult = searchUtils.runSearch(customerId, query, Collections.emptySet(), context).get();
        if(queryResult == null) {
            logger.info("Query result null for query {}",query);
            return Collections.<Reference>emptySet();
        }
        DocIds elements = queryResult.getDocIds();
        if (DocIds.isNullOrEmpty(elements)) {
            logger.info("Empty docIds for query {}", query);
            return Collections.<Reference>emptySet();
        }
        Set<Reference> responseVMRefs = new HashSet<>(elements.size());
        elements.docIdFieldsIter(ImmutableList.of("name"), (idx, cid, ot, oid, ts, name, values) -> {
            ModelKey mk = new ModelKey(cid, ot, oid, false);
            // values[0] holds the "name" field, the only field requested. Its first value becomes
            // the reference name, or null when it is empty.
            Set<Object> vals = values[0];
            String val = NullOrEmpty.isFalse(vals) ? (String) vals.iterator().next() : null;
            responseVMRefs.add(Reference.createRef(mk, val));
            return true;
        });
        return responseVMRefs;
    }
}
