/*
 * Turns NSX fabric status messages into problem events on hosts and clusters, and opens or closes
 * those events. execute parses one payload into an NSXFabricStatusResource, resolves the NSX
 * manager reference and its paired vCenter, and then routes on the event state to open or close.
 * Each of those then dispatches on the event type string. The open builders look up clusters,
 * hosts, features and vmknics in the config store as of the message timestamp, fill a BaseProblem
 * subclass, and hand it to the EventManager under a bookmark key. That key is built from the event
 * type, the feature, entity ids and the manager and vCenter guids. The close path rebuilds the
 * same bookmark strings so that it reaches the events stored under them. doStart must run before
 * execute, because it creates the eventManager and closeStrategy that both paths use.
 */
package com.pelvanix.programs.store.vmware.nsx.events;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.protobuf.ByteString;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Cluster;
import com.pelvanix.model.core.Feature;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.BaseProblem;
import com.pelvanix.model.core.events.ClusterFeatureVersionMismatchEvent;
import com.pelvanix.model.core.events.ClusterHostsVtepMTUMismatchEvent;
import com.pelvanix.model.core.events.FeatureUnhealthyEvent;
import com.pelvanix.model.core.events.GroupByValue;
import com.pelvanix.model.core.events.HostFeatureStateMismatchEvent;
import com.pelvanix.model.core.events.HostFeatureVersionMismatchEvent;
import com.pelvanix.model.core.events.HostVtepEvent;
import com.pelvanix.model.core.events.PropertyPair;
import com.pelvanix.model.core.events.Severity;
import com.pelvanix.model.core.system.ModelConstants;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.schema.CoreDomainClass;
import com.pelvanix.model.vmware.nsx.core.NSXManager;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.model.vmware.vcenter.core.Vmknic;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.EntityFeatureValue;
import com.pelvanix.programs.EventKeyV2;
import com.pelvanix.programs.EventState;
import com.pelvanix.programs.NSXFabricStatusResource;
import com.pelvanix.programs.events.EventManager;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Apart from eventManager and closeStrategy, which doStart sets once and every later message
 * reuses, no state is kept between messages.
 */
@CoreDomainClass
public class FeatureEventsProcessor extends BaseSDMProcessor
{
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Null until doStart succeeds; every open and close call goes through it.
     */
    private EventManager eventManager;
    /**
     * Shared by every closeEvent call; decides which open events under a bookmark are closed.
     */
    private EventManager.CloseStrategy closeStrategy;

    /**
     * Every open and close in this class uses this one namespace, so a close only finds events
     * that this processor opened.
     */
    private static final String NSX_FABRIC_STATUS_NAMESPACE = FeatureEventsProcessor.class.getSimpleName();

    /**
     * Used for both host version diff types, HOST_CLUSTER_ and
     * HOST_NSX_FABRIC_FEATURE_VERSION_DIFF.
     */
    private static final String HOST_FEATURE_VERSION_MISMATCH_MSG = "Host Feature Version Mismatch";
    private static final String CLUSTER_FEATURE_VERSION_MISMATCH_MSG = "Cluster Feature Version Mismatch";
    private static final String HOST_FEATURE_ENABLED_MISMATCH_MSG = "Host Feature Enabled Mismatch";
    private static final String HOST_FEATURE_INSTALLED_MISMATCH_MSG = "Host Feature Installed Mismatch";
    private static final String HOST_VTEP_NOT_FOUND_MSG = "Host Vtep Not Found";
    private static final String HOST_VTEP_DISCONNECTED_MSG = "Host Vtep Disconnected";
    private static final String HOST_VTEP_MTU_MISMATCH_MSG = "Host Vtep MTU Mismatch within a Cluster";
    private static final String VIB_UNHEALTHY_MSG = "VIB is unhealthy";

    /**
     * Processing works only through side effects in the event store: every path returns
     * Optional.absent(), and failures while handling a valid message are rethrown rather than
     * returned.
     */
    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) {
        // Exactly one payload is accepted, and only index 0 is read below; zero or several
        // payloads drop the whole message.
        if (inputSDM.getPayloadsCount() > 1 || inputSDM.getPayloadsCount() == 0) {
            logger.error("Invalid payloads size {}", inputSDM.getPayloadsCount());
            return Optional.absent();
        }

        int customerId = inputSDM.getCustomerId();
        // The message timestamp serves both as the event time and as the point in time for every
        // config store lookup below.
        long currentTime = inputSDM.getTimestamp();
        ByteString payload = inputSDM.getPayloads(0);

        try {
            NSXFabricStatusResource change = NSXFabricStatusResource.parseFrom(payload);

            if (change != null && change.isInitialized()) {
                // The session is only used to build VmwareUtils, which finds the vCenter paired
                // with the NSX manager.
                ISession session = SessionFactory.getInstance()
                        .getInitTimeSession(
                                configStore, dataModel, inputSDM.getTimestamp(),
                                changeEventQueue);
                final VmwareUtils vmwareUtils = new VmwareUtils(session);
                String entityType = change.getEntityType();
                String parentId = change.getParentId();
                List<EntityFeatureValue> entitiesFeatureValue = change.getEntitiesFeatureValueList();
                String managerId = change.getManagerId();
                String eventType = change.getEventType();
                EventState eventState = change.getState();
                String featureType = change.getFeatureType();
                String parentFeatureValue = change.getParentFeatureValue();
                String managerFeatureVersion = change.getManagerFeatureValue();

                // The manager reference's object guid becomes the vendor and source id of every
                // event and a part of every bookmark.
                Reference managerRef = ProgramUtils.createCanonicalRef(configStore, customerId, managerId, NSXManager.ENTITY_TYPE, managerId);
                Optional<VCManager> vcOp = vmwareUtils.getVCForNSX(customerId, managerId);
                // Every bookmark contains the vCenter guid, so without a paired vCenter no event
                // can be opened or closed and the message is dropped.
                if (!vcOp.isPresent()) {
                    logger.error("No VC for NSX {} yet - skipping NSX fabric status resource events ", managerId);
                    return Optional.absent();
                }
                VCManager vcManager = vcOp.get();
                // Only OPEN and CLOSE do any work; any other state is logged and the method still
                // returns absent.
                switch (eventState) {
                    case OPEN:
                        open(customerId, currentTime, vcManager, managerRef, eventType,
                                parentId, entitiesFeatureValue, featureType, parentFeatureValue, managerFeatureVersion, entityType);
                        break;
                    case CLOSE:
                        close(customerId, currentTime, vcManager, managerRef, eventType,
                                parentId, entitiesFeatureValue, featureType);
                        break;
                    default:
                        logger.error("Invalid event state {}", change.getState());
                }
            } else {
                logger.error("Invalid NSXFabricStatusResource");
                return Optional.absent();
            }
        } catch (Exception e) {
            logger.error("Error in processing NSX Controller change ", e);
            // Throwables.propagate always throws: a RuntimeException is rethrown as is, and a
            // checked exception is wrapped in one. The return below is therefore only reached on
            // the normal path.
            Throwables.propagate(e);
        }
        return Optional.absent();
    }

    @Override
    public boolean doStart() {
        boolean retVal = super.doStart();
        if (!retVal) return false;

        eventManager = new EventManager(configStore);

        // Closes every open event older than the current time
        closeStrategy = new EventManager.CloseStrategy() {
            @Override
            public Collection<EventKeyV2> close(Collection<EventKeyV2> openEvents,
                                                long currentTime) {
                List<EventKeyV2> ret = Lists.newArrayList();
                for (EventKeyV2 e : openEvents) {
                    // The comparison is strict. An event stamped 1000 stays open when the close
                    // message is also stamped 1000, and is closed by a message stamped 1001.
                    if (e.getTimestamp() < currentTime) {
                        ret.add(e);
                    }
                }
                return ret;
            }
        };

        return true;
    }

    /**
     * Each branch rebuilds the exact bookmark string that its open counterpart used. If a key
     * layout changes on one side, the close side silently stops finding events.
     */
    private void close(int customerId, long currentTime, VCManager vcManager, Reference managerRef,
                       String eventType, String parentId, List<EntityFeatureValue> entities, String featureType) throws Exception {
        // Unknown types are only logged, so a new event type needs a case both here and in open.
        switch (eventType) {
            case "CLUSTER_FABRIC_FEATURE_VERSION_DIFF":
                closeClusterEvents(customerId, currentTime, vcManager, managerRef, eventType, entities, featureType);
                break;

            case "HOST_CLUSTER_FABRIC_FEATURE_VERSION_DIFF":
            case "HOST_NSX_FABRIC_FEATURE_VERSION_DIFF":
            case "HOST_FEATURE_ENABLED_DIFF":
            case "HOST_FEATURE_INSTALLED_DIFF":
            case "HOST_VTEP_DISCONNECTED":
            case "HOST_VTEP_NOT_FOUND":
                closeHostEvents(customerId, currentTime, vcManager, managerRef, eventType, parentId, entities, featureType);
                break;

            // The MTU event is a single event per cluster, keyed by parentId rather than by
            // entity, so the entity list is not used when closing it.
            case "HOST_VTEP_MTU_MISMATCH":
                String bookmark = getClusterEventGuid(vcManager, managerRef, eventType, featureType, parentId);
                closeEvent(customerId, currentTime, eventType, bookmark);
                break;

            // VIB unhealthy events are opened with an inline key that has the same layout as
            // getClusterEventGuid, so the cluster helper closes both the host and the cluster
            // forms.
            case "HOST_VIB_UNHEALTHY":
            case "CLUSTER_VIB_UNHEALTHY":
                closeClusterEvents(customerId, currentTime, vcManager, managerRef, eventType, entities, featureType);
                break;

            default:
                logger.error("Invalid event type for NSX fabric status resource close change");
        }
    }

    /**
     * Performs one close per entity, using the entity id as the cluster id in the key.
     */
    private void closeClusterEvents(int customerId, long currentTime, VCManager vcManager, Reference managerRef,
                                    String eventType, List<EntityFeatureValue> entities, String featureType) throws Exception {
        for (EntityFeatureValue entity : entities) {
            String objectGuid = getClusterEventGuid(vcManager, managerRef, eventType, featureType, entity.getEntityId());
            closeEvent(customerId, currentTime, eventType, objectGuid);
        }
    }

    /**
     * parentId is part of each key here, so the close must carry the same parent cluster as the
     * open did.
     */
    private void closeHostEvents(int customerId, long currentTime, VCManager vcManager, Reference managerRef,
                                 String eventType, String parentId, List<EntityFeatureValue> entities, String featureType) throws Exception {
        for (EntityFeatureValue entity : entities) {
            String objectGuid = getHostEventGuid(vcManager, managerRef, eventType, parentId, featureType, entity);
            closeEvent(customerId, currentTime, eventType, objectGuid);
        }
    }

    /**
     * Closes what the close strategy selects under one bookmark. Nothing is logged at info level
     * when nothing was closed, for example when the event never opened or is no newer than the
     * close message.
     */
    private void closeEvent(int customerId, long currentTime, String eventType, String objectGuid) throws Exception {
        // getBookmarkKey returns the guid unchanged, so the store key is exactly the string built
        // by the guid helpers.
        String bookmarkKey = getBookmarkKey(objectGuid);
        logger.debug("Attempting to close events {} at bookmark {}", eventType, bookmarkKey);
        Collection<EventKeyV2> closed = eventManager.closeEvents(
                customerId, NSX_FABRIC_STATUS_NAMESPACE, bookmarkKey, currentTime, closeStrategy, true);
        if (closed.size() > 0) {
            logger.info("Closed event type {} count {}", eventType, closed.size());
        }
    }

    /**
     * Extra inputs are only used by some types: parentFeatureValue by the host version and state
     * diffs, managerFeatureVersion by the version diffs, and entityType only by the VIB unhealthy
     * types.
     */
    private void open(int customerId, long currentTime, VCManager vcManager, Reference managerRef,
                      String eventType, String parentId, List<EntityFeatureValue> entities, String featureType, String parentFeatureValue,
                      String managerFeatureVersion, String entityType) {
        switch (eventType) {
            case "CLUSTER_FABRIC_FEATURE_VERSION_DIFF":
                openClusterFeatureVersionMismatchEvent(customerId, currentTime, vcManager, managerRef,
                        eventType, entities, featureType, managerFeatureVersion);
                break;
            case "HOST_CLUSTER_FABRIC_FEATURE_VERSION_DIFF":
            case "HOST_NSX_FABRIC_FEATURE_VERSION_DIFF":
                openHostFeatureVersionMismatchEvent(customerId, currentTime, vcManager, managerRef, eventType, parentId,
                        parentFeatureValue, entities, HOST_FEATURE_VERSION_MISMATCH_MSG, featureType, managerFeatureVersion);
                break;
            // Enabled and installed mismatches share one builder and differ only in message text
            // and ObjectType.
            case "HOST_FEATURE_ENABLED_DIFF":
                openHostFeatureStateMismatchEvent(customerId, currentTime, vcManager, managerRef, eventType, parentId, parentFeatureValue,
                        entities, HOST_FEATURE_ENABLED_MISMATCH_MSG, ObjectType.HostFeatureEnabledMismatchEvent, featureType);
                break;
            case "HOST_FEATURE_INSTALLED_DIFF":
                openHostFeatureStateMismatchEvent(customerId, currentTime, vcManager, managerRef, eventType, parentId, parentFeatureValue,
                        entities, HOST_FEATURE_INSTALLED_MISMATCH_MSG, ObjectType.HostFeatureInstalledMismatchEvent, featureType);
                break;
            case "HOST_VTEP_DISCONNECTED":
                openHostVtepEvent(customerId, currentTime, vcManager, managerRef, eventType, parentId,
                        entities, HOST_VTEP_DISCONNECTED_MSG, ObjectType.HostVtepDisconnectedEvent, featureType);
                break;
            case "HOST_VTEP_NOT_FOUND":
                openHostVtepEvent(customerId, currentTime, vcManager, managerRef, eventType, parentId,
                        entities, HOST_VTEP_NOT_FOUND_MSG, ObjectType.HostVtepNotFoundEvent, featureType);
                break;
            case "HOST_VTEP_MTU_MISMATCH":
                openHostVtepMTUMismatchEvent(customerId, currentTime, vcManager, managerRef, eventType, parentId,
                        entities, HOST_VTEP_MTU_MISMATCH_MSG, ObjectType.ClusterHostsVtepMTUMismatchEvent, featureType);
                break;
            case "HOST_VIB_UNHEALTHY":
            case "CLUSTER_VIB_UNHEALTHY":
                openFeatureUnhealthyEvent(customerId, currentTime, vcManager, managerRef, eventType, parentId,
                        entities, featureType, entityType);
                break;
            default:
                logger.error("Invalid event type for NSX fabric status resource open change");
        }
    }

    /**
     * Fills the fields common to all events. The vendor and source ids are both the manager guid,
     * and the related entities gain the manager, the vCenter and the anchor, in that order. Every
     * caller passes ObjectType.PROBLEM as the event type.
     */
    private void fillBaseProblemProperties(BaseProblem event, String objectGuid, Reference managerRef, ObjectType eventType, long currentTime, String msg, Reference vcRef, Reference anchorRef, Severity severity) {
        event.setObjectGuid(objectGuid);
        event.setManager(managerRef);
        event.setVendorId(managerRef.getObjectGuid());
        event.addRelatedEntity(managerRef);
        event.setSourceId(managerRef.getObjectGuid());
        event.setEventType(eventType);
        event.setTimestampInMs(currentTime);
        event.setMessage(msg);
        event.setEventSeverity(severity.getName());
        event.addRelatedEntity(vcRef);
        event.addRelatedEntity(anchorRef);
    }

    /**
     * Builds one event per cluster that groups the VTEPs of all listed hosts by MTU, so a cluster
     * whose VTEPs disagree on MTU shows each MTU value with the host and VTEP pairs that use it.
     */
    private void openHostVtepMTUMismatchEvent(int customerId, long currentTime, VCManager vcManager,
                                              Reference managerRef, String eventType, String parentId,
                                              List<EntityFeatureValue> entities, String msg, ObjectType objectType,
                                              String featureType) {

        Reference vcRef = Reference.createCanonicalRef(vcManager);
        logger.debug("VTEP MTU Mismtach found, parent {}", parentId);
        ClusterHostsVtepMTUMismatchEvent event = new ClusterHostsVtepMTUMismatchEvent();

        Reference clusterRef = null;
        try {
            // If the cluster is missing, the whole event is abandoned. A lookup exception here is
            // rethrown and fails the message, unlike the per-host failures below, which only skip
            // that host.
            clusterRef = getClusterRefFromId(customerId, currentTime, parentId);
            if (clusterRef == null) {
                logger.error("Failed to find cluster for guid {} at time {}", parentId, currentTime);
                return;
            }
            event.setCluster(clusterRef);
            event.addAnchorEntity(clusterRef);
        } catch (Exception ex){
            logger.error(String.format("Exception in fetching related entities for id %s", parentId), ex);
            Throwables.propagate(ex);
        }

        logger.debug("Adding Hosts into related entities for VTEP MTU mismatch");
        // Maps each distinct MTU to one group. For example, host A with VTEPs at 1600 and 9000 and
        // host B with a VTEP at 1600 give two groups: 1600 holding the pairs (A, vtepA1) and (B,
        // vtepB1), and 9000 holding (A, vtepA2).
        HashMap<Integer, GroupByValue> MtuHostsVtepsGroup = new HashMap<>();
        for (EntityFeatureValue entity : entities) {
            logger.debug("Host {} with {} vteps {}", entity.getEntityId(),
                    entity.getFeatureValueList().size(), entity.getFeatureValueList());

            Reference hostRef;
            HashMap<Reference, Integer> vtepsInfo = null;
            try {
                // An unknown host, or an exception while resolving the host or its vmknics, skips
                // only that host; the event still opens with the remaining hosts.
                hostRef = getHostRefFromId(customerId, currentTime, entity.getEntityId());
                if (hostRef == null) {
                    logger.error("Failed to find Host for {}", entity.getEntityId());
                    continue;
                }
                event.addRelatedEntity(hostRef);
                // For this event type the feature values are vmknic model key strings;
                // getVtepsInfoFromMK resolves them to references and MTUs.
                vtepsInfo = getVtepsInfoFromMK(entity.getFeatureValueList(), currentTime);
            } catch (Exception ex){
                logger.error(String.format("Exception in fetching related entities for id %s", entity.getEntityId()), ex);
                continue;
            }

            GroupByValue mtuHostsVteps = null;
            for (Map.Entry<Reference, Integer> entry : vtepsInfo.entrySet()) {
                mtuHostsVteps = MtuHostsVtepsGroup.get(entry.getValue());
                if (mtuHostsVteps == null) {
                    mtuHostsVteps = new GroupByValue();
                    MtuHostsVtepsGroup.put(entry.getValue(), mtuHostsVteps);
                }
                logger.debug("Adding Host {} vtep {} for mtu {}", hostRef.getModelKey().getKey(), entry.getKey(), entry.getValue());
                // Name and value are rewritten on each pass, but for a given map key they are
                // always "MTU" and that same number.
                mtuHostsVteps.setName("MTU");
                mtuHostsVteps.setValue(String.format("%d", entry.getValue()));
                PropertyPair pair = new PropertyPair(hostRef, entry.getKey());
                mtuHostsVteps.addGroup(pair);
                // Each VTEP also becomes a related entity, next to the hosts added earlier.
                event.addRelatedEntity(entry.getKey());
            }
            if (mtuHostsVteps != null) {
                mtuHostsVteps.setHost(hostRef);
            }
        }

        // The object guid is random on every call. The bookmark below is stable per cluster, and
        // it is the bookmark that the close path matches.
        String objectGuid = UUID.randomUUID().toString();
        fillBaseProblemProperties(event, objectGuid, managerRef, ObjectType.PROBLEM, currentTime, msg, vcRef, clusterRef, Severity.HIGH);
        // Only the grouped values are kept; the MTU map keys are already held as each group's
        // value string.
        event.setMtuHostsVtepsGroup(Sets.newHashSet(MtuHostsVtepsGroup.values()));
        event.setNsxManager(managerRef);
        event.setFeatureName(featureType);

        try {
            logger.debug("Attempting to open");
            // The key layout is eventType-featureType-clusterId-managerGuid-vcGuid, which matches
            // the close path for HOST_VTEP_MTU_MISMATCH.
            String bookmark = getClusterEventGuid(vcManager, managerRef, eventType, featureType, parentId);

            boolean opened = eventManager.openEvent(customerId,
                    NSX_FABRIC_STATUS_NAMESPACE, getBookmarkKey(bookmark),
                    event,
                    true);
            if (opened) {
                logger.info("Publishing Open Event {} for MK {} anchors {}",
                            eventType, event.getModelKey().getKey(),
                            event.getAnchorEntities());
            }            
        } catch (Exception ex) {
            // A failure to open is logged and swallowed, so the message is still treated as
            // processed.
            String errMsg = String.format("Exception in opening event %s for MK %s anchor %s", eventType,
                                            event.getModelKey().getKey(),
                                            event.getAnchorEntities());
            logger.error(errMsg, ex);
        }
    }

    /**
     * Opens one event per entity, anchored on a cluster or on a host depending on entityType; an
     * entity is skipped if it cannot be resolved.
     */
    private void openFeatureUnhealthyEvent(int customerId,long currentTime, VCManager vcManager,
                                           Reference managerRef,String eventType,String parentId,
                                           List<EntityFeatureValue> entities, String featureType,
                                           String entityType) {

        Reference vcRef = Reference.createCanonicalRef(vcManager);
        for (EntityFeatureValue entity : entities)
        {
            FeatureUnhealthyEvent event = new FeatureUnhealthyEvent();
            String objectGuid = UUID.randomUUID().toString();

            Reference anchorRef = null;
            Reference parentRef = null;
            try{
                // With any entityType other than the cluster or host type, anchorRef stays null
                // and every entity is skipped.
                if (Cluster.ENTITY_TYPE.equals(entityType)) {
                    anchorRef = getClusterRefFromId(customerId, currentTime, entity.getEntityId());
                    // A cluster's source parent is the NSX manager itself.
                    parentRef = managerRef;
                } else if (HostData.ENTITY_TYPE.equals(entityType)) {
                    anchorRef = getHostRefFromId(customerId, currentTime, entity.getEntityId());
                    // A host's parent is the cluster named by parentId. If that cluster is
                    // missing, the event still opens with a null source parent.
                    parentRef = getClusterRefFromId(customerId, currentTime, parentId);
                    if (parentRef != null) {
                        event.addRelatedEntity(parentRef);
                    }
                }

                if (anchorRef == null) {
                    continue;
                }

                event.setSource(anchorRef);
                event.addAnchorEntity(anchorRef);
                event.setSourceParent(parentRef);
                // The first feature value carries the error text. An empty list makes the protobuf
                // getter throw, which the catch below turns into skipping this entity.
                event.setErrorMessage(entity.getFeatureValue(0));

                // A missing feature only leaves out a related entity, but an exception from the
                // lookup skips the entity.
                Reference featureRef = getFeatureFromName(customerId, currentTime,
                                                            managerRef.getObjectGuid(), anchorRef.getObjectGuid(),
                                                            featureType);
                if (featureRef != null) {
                    event.addRelatedEntity(featureRef);
                }

            } catch (Exception ex) {
                logger.error(String.format("Exception in fetching host for id %s", entity.getEntityId()), ex);
                continue;
            }

            fillBaseProblemProperties(event, objectGuid, managerRef, ObjectType.PROBLEM, currentTime, VIB_UNHEALTHY_MSG, vcRef, anchorRef, Severity.CRITICAL);
            event.setNsxManager(managerRef);
            event.setFeatureName(featureType);
            event.setFeatureEventType(eventType);

            try {
                // Built inline with the same five-part layout as getClusterEventGuid, without
                // parentId, so closeClusterEvents finds it for both VIB event types.
                String bookmark = String.format("%s-%s-%s-%s-%s", eventType, featureType, entity.getEntityId(),
                        managerRef.getObjectGuid(), vcManager.getObjectGuid());
                boolean opened = eventManager.openEvent(customerId,
                        NSX_FABRIC_STATUS_NAMESPACE, getBookmarkKey(bookmark),
                        event,
                        true);
                if (opened) {
                    logger.info("Publishing Open Event {} for MK {} anchors {}",
                                eventType, event.getModelKey().getKey(),
                                event.getAnchorEntities());
                }                
            } catch (Exception ex) {
                String errMsg = String.format("Exception in opening event %s for MK %s anchor %s", eventType,
                                            event.getModelKey().getKey(),
                                            event.getAnchorEntities());
                logger.error(errMsg, ex);
            }
        }
    }

    /**
     * Opens one CRITICAL event per host for VTEP disconnected or not found, anchored on the host,
     * with the cluster and any resolved VTEPs as related entities.
     */
    private void openHostVtepEvent(int customerId, long currentTime, VCManager vcManager,
                                   Reference managerRef, String eventType, String parentId,
                                   List<EntityFeatureValue> entities, String msg, ObjectType objectType, String featureType) {

        Reference hostRef;
        Reference vcRef = Reference.createCanonicalRef(vcManager);
        for (EntityFeatureValue entity : entities) {
            boolean opened = false;
            HostVtepEvent event = new HostVtepEvent(objectType);
            // This is a deterministic key, not a random UUID; it serves both as the event's object
            // guid and, through the call at the open below, as its bookmark.
            String objectGuid = getHostEventGuid(vcManager, managerRef, eventType, parentId, featureType, entity);
            try {
                hostRef = getHostRefFromId(customerId, currentTime, entity.getEntityId()) ;
                if (hostRef == null) {
                    continue;
                }
                event.setHost(hostRef);
                event.addAnchorEntity(hostRef);

                HashMap<Reference, Integer> vtepsInfo = null;
                vtepsInfo = getVtepsInfoFromMK(entity.getFeatureValueList(), currentTime);
                // VTEPs are attached only when at least one vmknic resolved; the event still opens
                // without them.
                if (!vtepsInfo.isEmpty()) {
                    event.setVteps(vtepsInfo.keySet());
                    event.addRelatedEntities(vtepsInfo.keySet());
                }

                Reference clusterRef = getClusterRefFromId(customerId, currentTime, parentId);
                // A missing parent cluster drops the event for this host, even though the host
                // itself resolved.
                if (clusterRef == null) {
                    continue;
                }
                event.setCluster(clusterRef);
                event.addRelatedEntity(clusterRef);

            } catch (Exception ex) {
                logger.error(String.format("Exception in fetching related entities for id %s", entity.getEntityId()), ex);
                continue;
            }
            fillBaseProblemProperties(event, objectGuid, managerRef, ObjectType.PROBLEM, currentTime, msg, vcRef, hostRef, Severity.CRITICAL);
            event.setNsxManager(managerRef);
            event.setFeatureName(featureType);
            event.setFeatureEventType(eventType);
            try {
                // The key is read back from the event, where fillBaseProblemProperties stored
                // objectGuid, so it equals getHostEventGuid and matches closeHostEvents.
                opened = eventManager.openEvent(customerId,
                        NSX_FABRIC_STATUS_NAMESPACE, getBookmarkKey(event.getObjectGuid()),
                        event,
                        true);
                if (opened) {
                    logger.info("Publishing Open Event {} for MK {} anchors {}",
                                eventType, event.getModelKey().getKey(),
                                event.getAnchorEntities());
                }                
            } catch (Exception ex) {
                String errMsg = String.format("Exception in opening event %s for MK %s anchor %s", eventType,
                                            event.getModelKey().getKey(),
                                            event.getAnchorEntities());
                logger.error(errMsg, ex);
            }
        }

    }

    /**
     * The six-part key includes the parent cluster, so the same host reported under different
     * clusters gives distinct events. For example, HOST_VTEP_NOT_FOUND, feature f, host h1,
     * manager m, cluster c1 and vCenter v give "HOST_VTEP_NOT_FOUND-f-h1-m-c1-v".
     */
    private String getHostEventGuid(VCManager vcManager, Reference managerRef, String eventType,
                                    String parentId, String featureType, EntityFeatureValue entity) {
        return String.format("%s-%s-%s-%s-%s-%s", eventType, featureType, entity.getEntityId(),
                managerRef.getObjectGuid(), parentId, vcManager.getObjectGuid());
    }

    /**
     * Opens one event per host whose enabled or installed state differs from its cluster's. The
     * host side comes from the entity's first feature value and the cluster side from
     * parentFeatureValue.
     */
    private void openHostFeatureStateMismatchEvent(int customerId, long currentTime, VCManager vcManager,
                                                   Reference managerRef, String eventType, String parentId, String parentFeatureValue,
                                                   List<EntityFeatureValue> entities, String msg,
                                                   ObjectType objectType, String featureType) {

        Reference hostRef;
        Reference vcRef = Reference.createCanonicalRef(vcManager);
        for (EntityFeatureValue entity : entities) {
            boolean opened = false;
            HostFeatureStateMismatchEvent event = new HostFeatureStateMismatchEvent(objectType);
            String objectGuid = getHostEventGuid(vcManager, managerRef, eventType, parentId, featureType, entity);

            try {
                hostRef = getHostRefFromId(customerId, currentTime, entity.getEntityId());
                if (hostRef == null) {
                    continue;
                }
                event.setHost(hostRef);
                event.addAnchorEntity(hostRef);
                // An empty feature value list throws here, and the catch skips this host.
                event.setHostFeatureValue(entity.getFeatureValue(0));

                Reference clusterRef = getClusterRefFromId(customerId, currentTime, parentId);
                // A host whose parent cluster cannot be found gets no event.
                if (clusterRef == null) {
                    continue;
                }
                event.setCluster(clusterRef);
                event.setParentFeatureValue(parentFeatureValue);
                event.addRelatedEntity(clusterRef);

                // Features are owned per host here, so the feature guid is built from the host
                // guid.
                Reference featureRef = getFeatureFromName(customerId, currentTime,
                        managerRef.getObjectGuid(), hostRef.getObjectGuid(),
                        featureType);
                if (featureRef != null) {
                    event.addRelatedEntity(featureRef);
                }
            } catch (Exception ex) {
                logger.error(String.format("Exception in fetching host for id %s", entity.getEntityId()), ex);
                continue;
            }
            // Uses HIGH severity, unlike the VTEP events, which are CRITICAL.
            fillBaseProblemProperties(event, objectGuid, managerRef, ObjectType.PROBLEM, currentTime, msg, vcRef, hostRef, Severity.HIGH);
            event.setNsxManager(managerRef);
            event.setFeatureName(featureType);
            event.setFeatureEventType(eventType);
            try {
                opened = eventManager.openEvent(customerId,
                        NSX_FABRIC_STATUS_NAMESPACE, getBookmarkKey(event.getObjectGuid()),
                        event,
                        true);
                if (opened) {
                    logger.info("Publishing Open Event {} for MK {} anchors {}",
                                eventType, event.getModelKey().getKey(),
                                event.getAnchorEntities());
                }
            } catch (Exception ex) {
                String errMsg = String.format("Exception in opening event %s for MK %s anchor %s", eventType,
                                            event.getModelKey().getKey(),
                                            event.getAnchorEntities());
                logger.error(errMsg, ex);
            }
        }
    }

    /**
     * Opens one event per host whose feature version differs from its cluster's or the manager's,
     * and records the manager version alongside the host and cluster versions.
     */
    private void openHostFeatureVersionMismatchEvent(int customerId, long currentTime, VCManager vcManager,
                                                     Reference managerRef, String eventType, String parentId, String parentFeatureVersion,
                                                     List<EntityFeatureValue> entities, String msg,
                                                     String featureType, String managerFeatureVersion) {

        Reference hostRef;
        Reference vcRef = Reference.createCanonicalRef(vcManager);
        for (EntityFeatureValue entity : entities) {
            boolean opened = false;
            HostFeatureVersionMismatchEvent event = new HostFeatureVersionMismatchEvent();
            String objectGuid = getHostEventGuid(vcManager, managerRef, eventType, parentId, featureType, entity);

            try {
                hostRef = getHostRefFromId(customerId, currentTime, entity.getEntityId());
                if (hostRef == null) {
                    continue;
                }
                event.setHost(hostRef);
                event.addAnchorEntity(hostRef);
                // The host version is the entity's first feature value; an empty list throws and
                // skips the host.
                event.setHostFeatureVersion(entity.getFeatureValue(0));

                Reference clusterRef = getClusterRefFromId(customerId, currentTime, parentId);
                if (clusterRef == null) {
                    continue;
                }
                event.setCluster(clusterRef);
                // For both host version diff types, the message's parent feature value is stored
                // as the cluster feature version.
                event.setClusterFeatureVersion(parentFeatureVersion);
                event.addRelatedEntity(clusterRef);

                Reference featureRef = getFeatureFromName(customerId, currentTime,
                                                            managerRef.getObjectGuid(), hostRef.getObjectGuid(),
                                                            featureType);
                if (featureRef != null) {
                    event.addRelatedEntity(featureRef);
                }
            } catch (Exception ex) {
                logger.error(String.format("Exception in fetching host for id %s", entity.getEntityId()), ex);
                continue;
            }
            fillBaseProblemProperties(event, objectGuid, managerRef, ObjectType.PROBLEM, currentTime, msg, vcRef, hostRef, Severity.HIGH);
            event.setNsxManager(managerRef);
            event.setFeatureName(featureType);
            event.setFeatureEventType(eventType);
            // Unlike the state mismatch event, this event also carries the vCenter reference and
            // the manager's feature version.
            event.setVcManager(vcRef);
            event.setNsxManagerFeatureVersion(managerFeatureVersion);

            try {
                opened = eventManager.openEvent(customerId,
                        NSX_FABRIC_STATUS_NAMESPACE, getBookmarkKey(event.getObjectGuid()),
                        event,
                        true);
                if (opened) {
                    logger.info("Publishing Open Event {} for MK {} anchors {}",
                                eventType, event.getModelKey().getKey(),
                                event.getAnchorEntities());
                }                
            } catch (Exception ex) {
                String errMsg = String.format("Exception in opening event %s for MK %s anchor %s", eventType,
                                            event.getModelKey().getKey(),
                                            event.getAnchorEntities());
                logger.error(errMsg, ex);
            }
        }
    }

    /**
     * Here the entities are the clusters themselves, so no parentId is involved and each cluster's
     * own first feature value is its version.
     */
    private void openClusterFeatureVersionMismatchEvent(int customerId, long currentTime, VCManager vcManager,
                                                        Reference managerRef, String eventType,
                                                        List<EntityFeatureValue> entities, String featureType,
                                                        String managerFeatureVersion) {

        Reference clusterRef;
        Reference vcRef = Reference.createCanonicalRef(vcManager);
        for (EntityFeatureValue entity : entities) {
            boolean opened = false;
            ClusterFeatureVersionMismatchEvent event = new ClusterFeatureVersionMismatchEvent();
            // The key uses the cluster's own id and matches closeClusterEvents for
            // CLUSTER_FABRIC_FEATURE_VERSION_DIFF.
            String objectGuid = getClusterEventGuid(vcManager, managerRef, eventType, featureType, entity.getEntityId());
            try {
                clusterRef = getClusterRefFromId(customerId, currentTime, entity.getEntityId());
                if (clusterRef == null) {
                    continue;
                }
                event.setCluster(clusterRef);
                event.addAnchorEntity(clusterRef);
                event.setClusterFeatureVersion(entity.getFeatureValue(0));

                Reference featureRef = getFeatureFromName(customerId, currentTime,
                                                            managerRef.getObjectGuid(), clusterRef.getObjectGuid(),
                                                            featureType);
                if (featureRef != null) {
                    event.addRelatedEntity(featureRef);
                }
            } catch (Exception ex) {
                // SLF4J fills the placeholder with the entity id and logs the trailing exception
                // with its stack trace.
                logger.error("Exception in fetching cluster for id {}", entity.getEntityId(), ex);
                continue;
            }
            fillBaseProblemProperties(event, objectGuid, managerRef, ObjectType.PROBLEM, currentTime, CLUSTER_FEATURE_VERSION_MISMATCH_MSG, vcRef, clusterRef, Severity.HIGH);
            event.setNsxManager(managerRef);
            event.setFeatureName(featureType);
            event.setFeatureEventType(eventType);
            event.setVcManager(vcRef);
            event.setNsxManagerFeatureVersion(managerFeatureVersion);

            try {
                opened = eventManager.openEvent(customerId,
                        NSX_FABRIC_STATUS_NAMESPACE, getBookmarkKey(event.getObjectGuid()),
                        event,
                        true);
                if (opened) {
                    logger.info("Publishing Open Event {} for MK {} anchors {}",
                            eventType, event.getModelKey().getKey(),
                            event.getAnchorEntities());
                }
            } catch (Exception ex) {
                String errMsg = String.format("Exception in opening event %s for MK %s anchor %s", eventType,
                        event.getModelKey().getKey(),
                        event.getAnchorEntities());
                logger.error(errMsg, ex);
            }
        }
    }

    /**
     * Five-part key without a parent id, for example
     * "CLUSTER_FABRIC_FEATURE_VERSION_DIFF-f-c1-m-v". It is used for cluster version diffs, for
     * the MTU event keyed by its parent cluster, and for closing VIB unhealthy events.
     */
    private String getClusterEventGuid(VCManager vcManager, Reference managerRef, String eventType,
                                       String featureType, String entityId) {
        return String.format("%s-%s-%s-%s-%s", eventType, featureType, entityId,
                managerRef.getObjectGuid(), vcManager.getObjectGuid());
    }

    /**
     * Returns a canonical reference to the cluster with this guid as of currentTime, or null if
     * none exists then. Config store errors surface as exceptions to the caller.
     */
    private Reference getClusterRefFromId(int customerId, long currentTime, String entityId) throws Exception{
        Reference clusterRef;
        logger.debug("Looking for cluster with GUID {}", entityId);
        Optional<Cluster> op = ConfigStoreUtils.retrieveCanonicalObjectByGuid(customerId,
                                                                                configStore, entityId,
                                                                                Cluster.ENTITY_TYPE, Cluster.class,
                                                                                currentTime);
        if (op.isPresent()) {
            logger.debug("Found cluster for GUID {}", entityId);
            Cluster cluster = op.get();
            clusterRef = Reference.createCanonicalRef(cluster);
        } else {
            logger.error(String.format("No anchor for GUID [%s] at ts [%d].", entityId, currentTime));
            return null;
        }
        return clusterRef;
    }

    /**
     * Same contract as the cluster lookup, for hosts: a reference as of currentTime, null when
     * absent, exceptions passed through.
     */
    private Reference getHostRefFromId(int customerId, long currentTime, String hostId) throws Exception{
        Reference hostRef;
        logger.debug("Looking for host with GUID {}", hostId);
        Optional<HostData> op = ConfigStoreUtils.retrieveCanonicalObjectByGuid(customerId,
                                                                                configStore, hostId,
                                                                                HostData.ENTITY_TYPE, HostData.class,
                                                                                currentTime);
        if (op.isPresent()) {
            logger.debug("Found host for GUID {}", hostId);
            HostData host = op.get();
            hostRef = Reference.createCanonicalRef(host);
        } else {
            logger.error(String.format("No anchor for GUID [%s] at ts [%d].", hostId, currentTime));
            return null;
        }
        return hostRef;
    }

    /**
     * Resolves a feature name back to its id through the model's id-to-name map, builds the
     * feature guid for this manager and owner, and makes a canonical reference from the stored
     * object id. It returns null when no id maps to that name.
     */
    private Reference getFeatureFromName(int customerId, long currentTime, String managerGuid, String ownerGuid, String featureType) {

        Reference featureRef = null;
        try {
            for (Map.Entry<String,String> entry : ModelConstants.nsxFeatureIdToNameMap.entrySet()) {
                if (entry.getValue().equals(featureType)) {
                    String featureId = entry.getKey();
                    String featureGuid = Feature.getFeatureGuid(managerGuid, ownerGuid, featureId);

                    // The object id for the guid is needed to build the model key of the
                    // reference.
                    Long id = configStore.getObjectId(customerId, featureGuid).get();

                    if (id != null) {
                        ModelKey modelKey = ModelKey.create(customerId, ObjectType.FEATURE.getNumber(), id);
                        featureRef = Reference.createRef(modelKey, featureGuid, BaseCoreEntity.PropertyName._canonical.name());
                    } else {
                        String msg = String.format("Failed to find id for feature guid %s", featureGuid);
                        // A feature name with a guid that has no stored id is an error. It is
                        // rethrown by the catch below, and the callers' catch blocks then skip
                        // that entity.
                        throw new RuntimeException(msg);
                    }
                    // Only the first id whose name matches is used.
                    break;
                }
            }
        } catch (Exception ex) {
            logger.error(String.format("Failed to create reference of feature for type %s", featureType), ex);
            Throwables.propagate(ex);
        }
        return featureRef;
    }

    /**
     * Treats each string as a ModelKey, loads the canonical vmknic as of currentTime, and maps its
     * reference to its MTU. Keys that resolve to nothing are skipped, so the result may be empty
     * but is never null; a duplicate key collapses into one entry.
     */
    private HashMap<Reference, Integer> getVtepsInfoFromMK(List<String> featureValueList, long currentTime) throws Exception {

        HashMap<Reference, Integer> vtepsInfoMap = new HashMap<>();
        for (String mk : featureValueList) {
            Optional<Vmknic> vmknicOp = ConfigStoreUtils.retrieveCanonicalObject(configStore, ModelKey.create(mk),
                                                                                    Vmknic.class, currentTime);
            if (vmknicOp.isPresent()) {
                logger.debug("Found vmknic for {}", mk);
                Vmknic vmknic = vmknicOp.get();
                vtepsInfoMap.put(Reference.createCanonicalRef(vmknic), vmknic.getMtu());
            }
        }
        return vtepsInfoMap;
    }

    /**
     * Returns the argument unchanged as a string, so stored keys equal the guid strings; a null
     * argument becomes the text "null".
     */
    public String getBookmarkKey(String s) {
        return String.format("%s", s);
    }
}
