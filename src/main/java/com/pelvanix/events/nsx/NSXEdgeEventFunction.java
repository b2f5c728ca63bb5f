/*
 * Runs a fixed set of configuration and health checks against one NSX edge device and returns the
 * problems it finds as events. call() first resolves the edge's router device and its logical
 * routers from the session. When the router is universal, it widens the set of NSX managers to the
 * whole manager group. It then runs each enabled check in turn, each inside its own try/catch. The
 * checks read the instance fields that call() sets, so they work only after those are filled. A
 * check that fires builds an event, passes it through fillEvent for the shared related entities
 * and base fields, and appends it to one list, which call() returns as a completed future.
 */
package com.pelvanix.events.nsx;

import akka.dispatch.Futures;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.events.AbstractEventFunction;
import com.pelvanix.model.core.AdministrativeStatus;
import com.pelvanix.model.core.Authentication;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.FlagState;
import com.pelvanix.model.core.IdAssociationEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.events.ImpactType;
import com.pelvanix.model.core.events.NSXManagerBaseEvent;
import com.pelvanix.model.core.events.Severity;
import com.pelvanix.model.core.events.nsx.EcmpIsEnabledAndStatefulServicesAreUpEvent;
import com.pelvanix.model.core.events.nsx.EdgeHANotConfiguredEvent;
import com.pelvanix.model.core.events.nsx.EdgeInterfacesDownEvent;
import com.pelvanix.model.core.events.nsx.EdgeMissingInterfaceOSPFAreaMappingEvent;
import com.pelvanix.model.core.events.nsx.EdgeNotDeployedEvent;
import com.pelvanix.model.core.events.nsx.EdgeNotHAEvent;
import com.pelvanix.model.core.events.nsx.NSXEdgeBGPNeighbourDownEvent;
import com.pelvanix.model.core.events.nsx.NSXEdgeSplitBrainEvent;
import com.pelvanix.model.core.events.nsx.NSXOspfNeighborDownEvent;
import com.pelvanix.model.core.events.nsx.OspfInsecureAuthRouterEvent;
import com.pelvanix.model.core.routing.BgpNeighbour;
import com.pelvanix.model.core.routing.OspfArea;
import com.pelvanix.model.core.routing.OspfInterface;
import com.pelvanix.model.core.routing.RouterConfig;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.core.routing.RouterDeviceHelper;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsx.core.EdgeDevice;
import com.pelvanix.model.vmware.nsx.core.EdgeFeature;
import com.pelvanix.model.vmware.nsx.core.NSXManager;
import com.pelvanix.model.vmware.nsx.core.NSXManagerGroupInfo;
import com.pelvanix.model.vmware.vcenter.ManagedEntityStatus;
import com.pelvanix.programs.common.InventoryLookupService;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

/**
 * The anchor edge and vmwareUtils are fixed at construction. The remaining fields are filled on
 * each call() and then read by the check methods, so an instance carries state from call() into
 * every check it runs.
 */
class NSXEdgeEventFunction extends AbstractEventFunction<EdgeDevice> {

    /**
     * Edge status values that count as healthy, compared case-insensitively in
     * addEdgeNotDeployedEvent. Any other non-empty status raises EdgeNotDeployedEvent.
     */
    private static final String DEPLOYED = "deployed";
    private static final String ACTIVE = "active";

    /**
     * Message keys for the events. Each check that has a pair picks the EDGE_ key when
     * RouterDeviceHelper reports a gateway service router, and the matching DLR_ key otherwise.
     */
    private static final String EDGE_NOT_DEPLOYED_EVENT_MSG = "com.pelvanix.events.nsx.NSXEdgeEventFunction.EDGE_NOT_DEPLOYED_EVENT_MSG";
    private static final String EDGE_NOT_HA_EVENT_MSG = "com.pelvanix.events.nsx.NSXEdgeEventFunction.EDGE_NOT_HA_EVENT_MSG";
    private static final String EDGE_HA_NOT_CONFIGURED_EVENT_MSG = "com.pelvanix.events.nsx.NSXEdgeEventFunction.EDGE_HA_NOT_CONFIGURED_EVENT_MSG";
    private static final String ECMP_ENABLED_WITH_STATEFUL_SERVICES_EVENT_MSG = "com.pelvanix.events.nsx.NSXEdgeEventFunction.ECMP_ENABLED_WITH_STATEFUL_SERVICES_EVENT_MSG";
    private static final String EDGE_MISSING_INTERFACE_OSPF_AREA_MAPPING_EVENT_MSG = "com.pelvanix.events.nsx.NSXEdgeEventFunction.EDGE_MISSING_INTERFACE_OSPF_AREA_MAPPING_EVENT_MSG";
    private static final String EDGE_INTERFACES_DOWN_EVENT_MSG = "com.pelvanix.events.nsx.NSXEdgeEventFunction.EDGE_INTERFACES_DOWN_EVENT_MSG";
    private static final String EDGE_OSPF_INSECURE_AUTH_MSG = "com.pelvanix.events.nsx.NSXEdgeEventFunction.EDGE_OSPF_INSECURE_AUTH_MSG";
    private static final String EDGE_SPLIT_BRAIN_MSG = "com.pelvanix.events.nsx.NSXEdgeEventFunction.EDGE_SPLIT_BRAIN_MSG";

    private static final String DLR_NOT_DEPLOYED_EVENT_MSG = "com.pelvanix.events.nsx.NSXEdgeEventFunction.DLR_NOT_DEPLOYED_EVENT_MSG";
    private static final String DLR_NOT_HA_EVENT_MSG = "com.pelvanix.events.nsx.NSXEdgeEventFunction.DLR_NOT_HA_EVENT_MSG";
    private static final String DLR_HA_NOT_CONFIGURED_EVENT_MSG = "com.pelvanix.events.nsx.NSXEdgeEventFunction.DLR_HA_NOT_CONFIGURED_EVENT_MSG";
    private static final String DLR_MISSING_INTERFACE_OSPF_AREA_MAPPING_EVENT_MSG = "com.pelvanix.events.nsx.NSXEdgeEventFunction.DLR_MISSING_INTERFACE_OSPF_AREA_MAPPING_EVENT_MSG";
    private static final String DLR_INTERFACES_DOWN_EVENT_MSG = "com.pelvanix.events.nsx.NSXEdgeEventFunction.DLR_INTERFACES_DOWN_EVENT_MSG";
    private static final String DLR_OSPF_INSECURE_AUTH_MSG = "com.pelvanix.events.nsx.NSXEdgeEventFunction.DLR_OSPF_INSECURE_AUTH_MSG";
    private static final String DLR_SPLIT_BRAIN_MSG = "com.pelvanix.events.nsx.NSXEdgeEventFunction.DLR_SPLIT_BRAIN_MSG";

    /**
     * An OSPF area whose authentication object has any other type, compared case-insensitively, is
     * reported as insecure. Areas with no authentication object are not reported.
     */
    private static final String MD5_AUTH_TYPE = "md5";

    /**
     * Message keys that addEdgeNotHAEvent sets directly on the event. The choice depends on how
     * many distinct hosts the edge VMs run on and whether any of them is powered off.
     */
    private static final String EDGE_HA_POWEREDOFF_VM = "com.pelvanix.events.nsx.NSXEdgeEventFunction.EDGE_HA_POWEREDOFF_VM";
    private static final String EDGE_HA_VM_ON_SAME_HOST = "com.pelvanix.events.nsx.NSXEdgeEventFunction.EDGE_HA_VM_ON_SAME_HOST";
    private static final String EDGE_HA_POWEREDOFF_VM_AND_VMS_ON_SAME_HOST = "com.pelvanix.events.nsx.NSXEdgeEventFunction.EDGE_HA_POWEREDOFF_VM_AND_VMS_ON_SAME_HOST";

    /**
     * The edge under evaluation; the constructor rejects null.
     */
    private final EdgeDevice edgeDevice;
    private final VmwareUtils vmwareUtils;
    /**
     * Canonical reference to the edge, built in call(). Every event uses it as an anchor or
     * related entity.
     */
    private Reference edgeDeviceRef;
    /**
     * Reference to the edge's router device, taken from the edge in call(). Some checks use it as
     * the anchor instead of the edge.
     */
    private Reference routerDeviceRef;
    /**
     * Router device loaded from the session in call(). The checks read its router config,
     * interfaces and gateway-service flag from here.
     */
    private RouterDevice routerDevice;
    /**
     * Logical routers of the router device. call() stops before any check when this is null or
     * empty, and fillEvent adds all of them to every event's related entities.
     */
    private Set<Reference> vrfs;

    /**
     * Fails fast with a NullPointerException when edgeDevice is null. The other arguments are
     * passed to the base class, and vmwareUtils is stored without a check.
     */
    NSXEdgeEventFunction(VmwareUtils vmwareUtils, EdgeDevice edgeDevice, ISession session, String eventSource,
                         InventoryLookupService invService, Schema schema, ExecutionContext ec, Set<ObjectType> disabledEventTypes) {
        super(session, eventSource, invService, schema, ec, disabledEventTypes);
        Preconditions.checkNotNull(edgeDevice, "edgeDevice");
        this.edgeDevice = edgeDevice;
        this.vmwareUtils = vmwareUtils;
    }

    /**
     * Returns the edge passed to the constructor, so the anchor never changes for the life of the
     * instance.
     */
    @Override
    public EdgeDevice getAnchorEntity() {
        return edgeDevice;
    }

    /**
     * Checks run in a fixed order, so events appear in the list in that order. A check that throws
     * is logged and skipped, so one bad lookup cannot hide the results of the others. Disabled
     * event types are skipped before their check does any lookups.
     */
    @Override
    public Future<Iterable<IEvent>> call() throws Exception {
        List<IEvent> events = new ArrayList<>();
        // These two references must be set before any check runs, because the checks and fillEvent
        // read them from the fields rather than from parameters.
        edgeDeviceRef = Reference.createCanonicalRef(edgeDevice);
        routerDeviceRef = edgeDevice.getRouterDevice();


        // The router device is read in canonical form. Everything below depends on it, so it is
        // loaded once here rather than in each check.
        routerDevice = session.<RouterDevice>get(routerDeviceRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();

        // With no router device there is nothing to evaluate. The caller gets a successful future
        // with an empty list rather than a failure.
        if (routerDevice == null) {
            logger.error("Router Device is not present for {}", routerDeviceRef.getModelKey().getKey());
            return Futures.successful(events);
        }

        // An edge whose router has no logical routers yields no events at all, not even the checks
        // that never look at routing.
        vrfs = routerDevice.getLogicalRouters();
        if (NullOrEmpty.isTrue(vrfs)) {
            logger.error("VRF is not present for {}", routerDeviceRef.getModelKey().getKey());
            return Futures.successful(events);
        }

        // Starts with the edge's own manager. For a universal router, the other members of that
        // manager's group are added, so events list every manager that shares the router. If the
        // manager or its group cannot be loaded, only the edge's own manager is kept.
        Set<Reference> nsxManagersRef = Sets.newHashSet(edgeDevice.getManager());
        if (routerDevice.isUniversal()) {
            NSXManager nsxManager = session.<NSXManager>get(edgeDevice.getManager().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            if (nsxManager != null) {
                Reference nsxManagerGroupRef = nsxManager.getNsxManagerGroup();
                if (nsxManagerGroupRef != null) {
                    NSXManagerGroupInfo nsxManagerGroup = session.<NSXManagerGroupInfo>get(nsxManagerGroupRef.getModelKey(),
                            BaseCoreEntity.PropertyName._canonical.name()).get();
                    if (nsxManagerGroup != null) {
                        nsxManagersRef.addAll(nsxManagerGroup.getManagers());
                    }
                }
            }
        }

        // The ECMP and stateful-services check applies only to gateway service routers. The other
        // checks run for both router kinds.
        if (RouterDeviceHelper.isGatewayServiceRouterDevice(routerDevice) && !isEventDisabled(ObjectType.EcmpIsEnabledAndStatefulServicesAreUpEvent)) {
            try {
                addEcmpIsEnabledAndStatefulServicesAreUpEvent(events, edgeDevice, nsxManagersRef);
            } catch (Exception e) {
                logger.error(String.format("Error while processing EcmpIsEnabledAndStatefulServicesAreUpEvent for %s, continuing", edgeDevice.getModelKey().getKey()), e);
            }
        }

        if (!isEventDisabled(ObjectType.EdgeMissingInterfaceOSPFAreaMappingEvent)) {
            try {
                addEdgeMissingInterfaceOSPFAreaMappingEvent(events, edgeDevice, nsxManagersRef);
            } catch (Exception e) {
                logger.error(String.format("Error while processing EdgeMissingInterfaceOSPFAreaMappingEvent for %s, continuing", edgeDevice.getModelKey().getKey()), e);
            }
        }

        if (!isEventDisabled(ObjectType.EdgeNotHAEvent)) {
            try {
                addEdgeNotHAEvent(events, edgeDevice, nsxManagersRef);
            } catch (Exception e) {
                logger.error(String.format("Error while processing EdgeNotHAEvent for %s, continuing", edgeDevice.getModelKey().getKey()), e);
            }

        }

        if (!isEventDisabled(ObjectType.EdgeHANotConfiguredEvent)) {
            try {
                addEdgeHANotConfiguredEvent(events, edgeDevice, nsxManagersRef);
            } catch (Exception e) {
                logger.error(String.format("Error while processing EdgeHANotConfiguredEvent for %s, continuing", edgeDevice.getModelKey().getKey()), e);
            }
        }


        if (!isEventDisabled(ObjectType.EdgeNotDeployedEvent)) {
            try {
                addEdgeNotDeployedEvent(events, edgeDevice, nsxManagersRef);
            } catch (Exception e) {
                logger.error(String.format("Error while processing EdgeNotDeployedEvent for %s, continuing", edgeDevice.getModelKey().getKey()), e);
            }
        }

        if (!isEventDisabled(ObjectType.EdgeInterfacesDownEvent)) {
            try {
                addEdgeInterfacesDownEvent(events, edgeDevice, nsxManagersRef);
            } catch (Exception e) {
                logger.error(String.format("Error while processing EdgeInterfacesDownEvent for %s, continuing", edgeDevice.getModelKey().getKey()), e);
            }
        }

        if (!isEventDisabled(ObjectType.OspfInsecureAuthRouterEvent)) {
            try {
                addOspfInsecureAuthRouterEvent(events, edgeDevice, nsxManagersRef);
            } catch (Exception e) {
                logger.error(String.format("Error while processing OspfInsecureAuthRouterEvent for %s, continuing", edgeDevice.getModelKey().getKey()), e);
            }
        }

        if (!isEventDisabled(ObjectType.NSXOspfNeighborDownEvent)) {
            try {
                addNSXOspfNeighborDownEvent(events, edgeDevice, nsxManagersRef);
            } catch (Exception e) {
                logger.error(String.format("Error while processing NSXOspfNeighborDownEvent for %s, continuing", edgeDevice.getModelKey().getKey()), e);
            }
        }

        if (!isEventDisabled(ObjectType.NSXEdgeSplitBrainEvent)) {
            try {
                addNSXEdgeSplitBrainEvent(events, edgeDevice, nsxManagersRef);
            } catch (Exception e) {
                logger.error(String.format("Error while processing NSXEdgeSplitBrainEvent for %s, continuing", edgeDevice.getModelKey().getKey()), e);
            }
        }

        if (!isEventDisabled(ObjectType.NSXEdgeBGPNeighbourDownEvent)) {
            try {
                addNSXBgpNeighborDownEvent(events, edgeDevice, nsxManagersRef);
            } catch (Exception e) {
                logger.error(String.format("Error while processing NSXEdgeBGPNeighbourDownEvent for %s, continuing", edgeDevice.getModelKey().getKey()), e);
            }
        }

        // Holds whatever the successful checks appended, possibly nothing.
        return Futures.successful(events);
    }

    /**
     * Raises one event listing every down BGP neighbour. The steps are to require a router config,
     * BGP flagged Enabled, at least one neighbour, and an edge state equal to GREEN ignoring case,
     * and to stop quietly at the first gate that fails. A down edge is left to other checks rather
     * than reporting its neighbours.
     */
    private void addNSXBgpNeighborDownEvent(List<IEvent> events, EdgeDevice edgeDevice, Set<Reference> nsxManagersRef)
            throws Exception {
        logger.info("Evaluating {} for edge: {} ", ObjectType.NSXEdgeBGPNeighbourDownEvent.name(), edgeDevice.getModelKey().getKey());
        RouterConfig routerConfig = routerDevice.getRouterConfig();
        if (routerConfig == null) {
            logger.info("Router config is null for {} returning", edgeDevice.getModelKey().getKey());
            return;
        }


        if (routerConfig.getBgp() != FlagState.Enabled) {
            logger.info("BGP is not enabled on {} returning", edgeDevice.getModelKey().getKey());
            return;
        }


        if (routerConfig.getBgpConfig() == null || NullOrEmpty.isTrue(routerConfig.getBgpConfig().getBgpNeighbours())) {
            logger.info("BGP config or neighbours not found {} returning", edgeDevice.getModelKey().getKey());
            return;
        }

        if (!ManagedEntityStatus.GREEN.value().equalsIgnoreCase(edgeDevice.getEdgeState())) {
            logger.info("BGP edge {} is down, returning", edgeDevice.getModelKey().getKey());
            return;
        }

        Set<BgpNeighbour> bgpNeighbours = routerConfig.getBgpConfig().getBgpNeighbours();
        Map<String, String> downBgpNeighbours = new HashMap<>();
        // A neighbour counts as down when its status is non-empty, contains neither "established"
        // nor "up" once lower-cased, and is not "unknown". For example, "Established" and "Up"
        // pass, "Idle" and "Connect" are reported, and "Unknown", null and empty are ignored.
        for (BgpNeighbour bgpNeighbour : bgpNeighbours) {
            String state = bgpNeighbour.getBgpStatus();
            if (!NullOrEmpty.isTrue(state) && (!state.toLowerCase().contains("established") && !state.toLowerCase().contains("up"))) {
                if (!"unknown".equalsIgnoreCase(state)) {
                    // Keyed by neighbour IP with the remote AS as the value. Two neighbours with
                    // the same IP keep only the one iterated last.
                    downBgpNeighbours.put(bgpNeighbour.getIpAddress().getIpAddress(), bgpNeighbour.getRemoteAS());
                }

            }
        }


        //Return if all BGP neighbours are running
        if (NullOrEmpty.isTrue(downBgpNeighbours)) {
            logger.debug("All BGP neighbours of {} are running ", edgeDevice.getModelKey().getKey());
            return;
        }

        logger.info("BGP neighbours - {} of edge {} are down, raising event", downBgpNeighbours, edgeDevice.getModelKey().getKey());

        // The related set built here already holds what fillEvent adds. Because these are sets,
        // the repeated additions collapse into a single copy of each reference.
        NSXEdgeBGPNeighbourDownEvent event = new NSXEdgeBGPNeighbourDownEvent();
        event.setEdge(edgeDeviceRef);
        event.setDownBgpNeighbours(downBgpNeighbours);
        Set<Reference> anchorEntities = new HashSet<>();
        Set<Reference> relatedEntities = new HashSet<>();
        anchorEntities.add(edgeDeviceRef);
        relatedEntities.addAll(anchorEntities);
        relatedEntities.addAll(nsxManagersRef);
        relatedEntities.add(routerDeviceRef);
        relatedEntities.addAll(vrfs);
        event.setAnchorEntities(anchorEntities);
        event.setRelatedEntities(relatedEntities);
        fillEvent(event, edgeDevice.getManager(), ObjectType.NSXEdgeBGPNeighbourDownEvent, nsxManagersRef, Severity.MAJOR,
                ImpactType.HEALTH, "", relatedEntities, anchorEntities);
        events.add(event);
    }

    /**
     * Reports OSPF neighbours whose own edge is not green. It uses the same gates as the BGP
     * check: router config present, OSPF Enabled, neighbours present, and this edge GREEN. Unlike
     * BGP, each neighbour's health comes from the edge it is associated with, not from a status
     * string on the neighbour.
     */
    private void addNSXOspfNeighborDownEvent(List<IEvent> events, EdgeDevice edgeDevice, Set<Reference> nsxManagersRef)
            throws Exception {
        logger.info("Evaluating for {} ", ObjectType.NSXOspfNeighborDownEvent.name());
        RouterConfig routerConfig = routerDevice.getRouterConfig();
        if (routerConfig == null) {
            logger.info("Router config is null for {}", routerDevice.getModelKey().getKey());
            return;
        }


        if (routerConfig.getOspf() != FlagState.Enabled) {
            logger.info("Ospf is not enabled on {}", routerDevice.getModelKey().getKey());
            return;
        }


        if (routerConfig.getOspfConfig() == null || NullOrEmpty.isTrue(routerConfig.getOspfConfig().getOspfNeighbours())) {
            logger.info("Ospf config or neighbours not found {}", routerDevice.getModelKey().getKey());
            return;
        }

        if (!ManagedEntityStatus.GREEN.value().equalsIgnoreCase(edgeDevice.getEdgeState())) {
            logger.info("OSPF edge {} is down, returning", edgeDevice.getModelKey().getKey());
            return;
        }

        Set<Reference> ospfNeighbours = routerConfig.getOspfConfig().getOspfNeighbours();
        Set<Reference> downOspfNeighbours = new HashSet<>();
        Set<Reference> runningOspfNeighbours = new HashSet<>();
        // Each neighbour reference is resolved to an association entity, and the first associated
        // reference whose object type is EDGE_DEVICE is loaded. A neighbour with no entity, no
        // associations or no associated edge lands in neither the down set nor the running set.
        for (Reference ospfNeighbour : ospfNeighbours) {

            IdAssociationEntity entity = session.<IdAssociationEntity>get(ospfNeighbour.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            if (entity == null) {
                continue;
            }
            Set<Reference> associatedEntityRefs = entity.getAssociatedEntities();
            if (NullOrEmpty.isTrue(associatedEntityRefs)) {
                continue;
            }
            EdgeDevice associatedEdgeDevice = null;
            // Inside this loop the name refers to the neighbour's edge, shadowing the field. After
            // the loop, the same name again means this edge's field, which is what the event's
            // edge is set to.
            Reference edgeDeviceRef = null;
            for (Reference associatedEntityRef : associatedEntityRefs) {
                if (ObjectType.EDGE_DEVICE.equals(ObjectType.valueOf(associatedEntityRef.getModelKey().getObjectType()))) {
                    associatedEdgeDevice = session.<EdgeDevice>get(associatedEntityRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                    edgeDeviceRef = associatedEntityRef;
                    break;
                }
            }
            if (associatedEdgeDevice != null) {
                logger.info("OSPF neighbour of {} is {} ", edgeDevice.getModelKey().getKey(),
                        associatedEdgeDevice.getModelKey().getKey());
                // The set records the neighbour's edge reference, not the neighbour reference
                // itself, so two neighbours on one edge appear once.
                if (!ManagedEntityStatus.GREEN.value().equalsIgnoreCase(associatedEdgeDevice.getEdgeState())) {
                    logger.info("OSPF neighbour {} is NOT green", associatedEdgeDevice.getModelKey().getKey());
                    downOspfNeighbours.add(edgeDeviceRef);
                } else {
                    runningOspfNeighbours.add(edgeDeviceRef);
                }

            }
        }
        //Return if all OSPF neighbours are running
        if (NullOrEmpty.isTrue(downOspfNeighbours)) {
            logger.debug("All OSPF neighbours of {} are running ", edgeDevice.getModelKey().getKey());
            return;
        }

        logger.info("OSPF neighbours - {} of edge {} are down, raising event", downOspfNeighbours, edgeDevice.getModelKey().getKey());

        NSXOspfNeighborDownEvent event = new NSXOspfNeighborDownEvent();
        event.setEdge(edgeDeviceRef);
        event.setDownOspfNeighbours(downOspfNeighbours);
        event.setRunningOspfNeighbours(runningOspfNeighbours);
        Set<Reference> anchorEntities = new HashSet<>();
        Set<Reference> relatedEntities = new HashSet<>();
        anchorEntities.add(edgeDeviceRef);
        relatedEntities.addAll(anchorEntities);
        relatedEntities.addAll(ospfNeighbours);
        relatedEntities.addAll(nsxManagersRef);
        relatedEntities.add(routerDeviceRef);
        relatedEntities.addAll(vrfs);
        event.setAnchorEntities(anchorEntities);
        event.setRelatedEntities(relatedEntities);
        fillEvent(event, edgeDevice.getManager(), ObjectType.NSXOspfNeighborDownEvent, nsxManagersRef, Severity.MAJOR,
                ImpactType.HEALTH, "", relatedEntities, anchorEntities);
        events.add(event);
    }

    /**
     * Reports OSPF areas that are configured but that no OSPF interface uses. raiseEvents starts
     * as true and is cleared only when at least one area is configured and every configured area
     * appears among the interfaces' area ids. The event is therefore raised when the OSPF config
     * is missing or has no areas, and in that case unusedAreaIds is empty.
     */
    private void addEdgeMissingInterfaceOSPFAreaMappingEvent(List<IEvent> events, EdgeDevice edgeDevice, Set<Reference> nsxManagersRef)
            throws Exception {
        logger.info("Evaluating for {} ", ObjectType.EdgeMissingInterfaceOSPFAreaMappingEvent.name());
        RouterConfig routerConfig = routerDevice.getRouterConfig();
        if (routerConfig == null) {
            logger.info("Router config is null for {}", routerDevice.getModelKey().getKey());
            return;
        }

        if (routerConfig.getOspf() != FlagState.Enabled) {
            logger.info("Ospf is not enabled on {}", routerDevice.getModelKey().getKey());
            return;
        }

        Set<Integer> configuredAreaIds = Sets.newHashSet();
        Set<Integer> usedAreaIds = Sets.newHashSet();
        Set<Integer> unusedAreaIds = Sets.newHashSet();
        boolean raiseEvents = true;
        if (routerConfig.getOspfConfig() != null) {
            Set<OspfArea> ospfAreas = routerConfig.getOspfConfig().getOspfAreas();
            for (OspfArea ospfArea : CollectionUtils.emptyIfNull(ospfAreas)) {
                configuredAreaIds.add(ospfArea.getAreaId());
            }
            Set<OspfInterface> ospfInterfaces = routerConfig.getOspfConfig().getOspfInterfaces();
            for (OspfInterface ospfInterface : CollectionUtils.emptyIfNull(ospfInterfaces)) {
                usedAreaIds.add(ospfInterface.getAreaId());
            }
            // The difference is one-way: interface areas missing from the configured list do not
            // count. For example, configured {0,1} with used {0} gives unused {1} and an event,
            // while configured {0} with used {0,5} gives an empty difference and no event.
            Set<Integer> diff = Sets.difference(configuredAreaIds, usedAreaIds);
            if (NullOrEmpty.isFalse(configuredAreaIds) && diff.isEmpty()) {
                raiseEvents = false;
            }
            // Copied out of the difference view so that the event keeps a fixed set.
            unusedAreaIds.addAll(diff);
        }

        if (raiseEvents) {
            logger.info("OSPF config is not present or no mapping found for {}", routerDevice.getModelKey().getKey());
            EdgeMissingInterfaceOSPFAreaMappingEvent event = new EdgeMissingInterfaceOSPFAreaMappingEvent();
            Set<String> recommendations = new HashSet<String>();
            recommendations.add("com.pelvanix.events.nsx.NSXEdgeEventFunction.VerifyTheOSPFConfiguration");
            event.setRecommendations(recommendations);

            event.setUnusedAreaIds(unusedAreaIds);

            // The related set starts empty here. fillEvent adds the edge, the router, the logical
            // routers and the managers.
            Set<Reference> relatedEntities = new HashSet<>();
            Set<Reference> anchorEntities = new HashSet<>();
            anchorEntities.add(edgeDeviceRef);

            fillEvent(event, edgeDevice.getManager(), ObjectType.EdgeMissingInterfaceOSPFAreaMappingEvent, nsxManagersRef, Severity.MAJOR, ImpactType.HEALTH,
                    RouterDeviceHelper.isGatewayServiceRouterDevice(routerDevice) ?
                            EDGE_MISSING_INTERFACE_OSPF_AREA_MAPPING_EVENT_MSG :
                            DLR_MISSING_INTERFACE_OSPF_AREA_MAPPING_EVENT_MSG, relatedEntities, anchorEntities);

            events.add(event);
        }
    }

    /**
     * Reports an edge that has ECMP Enabled while at least one stateful service is enabled. The
     * feature map is built before the ECMP flag is read, so the feature lookups happen even when
     * ECMP is off. An edge with no resolvable features stops early.
     */
    private void addEcmpIsEnabledAndStatefulServicesAreUpEvent(List<IEvent> events, EdgeDevice edgeDevice, Set<Reference> nsxManagersRef)
            throws Exception {
        logger.info("Evaluating for {} ", ObjectType.EcmpIsEnabledAndStatefulServicesAreUpEvent.name());
        RouterConfig routerConfig = routerDevice.getRouterConfig();
        if (routerConfig == null) {
            logger.info("Router config is null for {}", routerDevice.getModelKey().getKey());
            return;
        }
        Map<String, Boolean> serviceStatusMap = getEdgeFeaturesStateMap(edgeDevice.getServices());
        if (NullOrEmpty.isTrue(serviceStatusMap)) {
            logger.info("Services are not present for {}", edgeDevice.getModelKey().getKey());
            return;
        }

        Set<String> enabledStatefulServices = Sets.newHashSet();
        // Only six feature names count as stateful, matched ignoring case, and only when their
        // enabled value converts to true. The event lists the names as they are stored on the
        // features.
        for (Map.Entry<String, Boolean> entry : serviceStatusMap.entrySet()) {
            if (CommonUtils.toBoolean(entry.getValue()) && ("EdgeIPsec".equalsIgnoreCase(entry.getKey()) ||
                    "EdgeFirewall".equalsIgnoreCase(entry.getKey()) ||
                    "EdgeNAT".equalsIgnoreCase(entry.getKey()) ||
                    "EdgeLoadBalancer".equalsIgnoreCase(entry.getKey()) ||
                    "EdgeSSLVPNConfig".equalsIgnoreCase(entry.getKey()) ||
                    "EdgeL2VPN".equalsIgnoreCase(entry.getKey()))) {
                enabledStatefulServices.add(entry.getKey());
            }
        }

        if (routerConfig.getEcmp() == FlagState.Enabled && NullOrEmpty.isFalse(enabledStatefulServices)) {
            EcmpIsEnabledAndStatefulServicesAreUpEvent event = new EcmpIsEnabledAndStatefulServicesAreUpEvent();
            event.setEnabledStatefulServices(enabledStatefulServices);
            Set<String> recommendations = new HashSet<String>();
            recommendations.add("com.pelvanix.events.nsx.NSXEdgeEventFunction.DisableAllStatefulServices");
            event.setRecommendations(recommendations);
            Set<Reference> relatedEntities = new HashSet<>();
            Set<Reference> anchorEntities = new HashSet<>();
            anchorEntities.add(edgeDeviceRef);
            fillEvent(event, edgeDevice.getManager(), ObjectType.EcmpIsEnabledAndStatefulServicesAreUpEvent, nsxManagersRef, Severity.MAJOR, ImpactType.HEALTH,
                    ECMP_ENABLED_WITH_STATEFUL_SERVICES_EVENT_MSG, relatedEntities, anchorEntities);
            events.add(event);
        }
    }

    /**
     * Reports OSPF areas whose authentication type is not md5, at INFO severity with risk impact.
     * Unlike most checks, it anchors the event on the router device rather than on the edge.
     */
    private void addOspfInsecureAuthRouterEvent(List<IEvent> events, EdgeDevice edgeDevice, Set<Reference> nsxManagersRef)
            throws Exception {
        logger.info("Evaluating for {} ", ObjectType.OspfInsecureAuthRouterEvent.name());
        RouterConfig routerConfig = routerDevice.getRouterConfig();
        if (routerConfig == null) {
            logger.info("Router config is null for {}", routerDevice.getModelKey().getKey());
            return;
        }

        if (routerConfig.getOspf() != FlagState.Enabled) {
            logger.info("Ospf is not enabled on {}", routerDevice.getModelKey().getKey());
            return;
        }

        Set<OspfArea> insecureAreas = Sets.newHashSet();
        boolean raiseEvents = false;
        if (routerConfig.getOspfConfig() != null) {
            Set<OspfArea> ospfAreas = routerConfig.getOspfConfig().getOspfAreas();
            // Areas with no authentication object are skipped, so an area with authentication
            // absent never sets raiseEvents.
            for (OspfArea ospfArea : CollectionUtils.emptyIfNull(ospfAreas)) {
                Authentication authentication = ospfArea.getAuthentication();
                if (authentication != null) {
                    if (!MD5_AUTH_TYPE.equalsIgnoreCase(authentication.getType())) {
                        raiseEvents = true;
                        insecureAreas.add(ospfArea);
                    }
                }
            }
        }

        if (raiseEvents) {
            OspfInsecureAuthRouterEvent event = new OspfInsecureAuthRouterEvent();

            event.setInsecureAreas(insecureAreas);
            Set<String> recommendations = new HashSet<String>();
            recommendations.add("com.pelvanix.events.nsx.NSXEdgeEventFunction.ConfigureToUseMD5Authentication");
            event.setRecommendations(recommendations);

            Set<Reference> relatedEntities = new HashSet<>();
            Set<Reference> anchorEntities = new HashSet<>();
            anchorEntities.add(routerDeviceRef);

            fillEvent(event, edgeDevice.getManager(), ObjectType.OspfInsecureAuthRouterEvent, nsxManagersRef, Severity.INFO, ImpactType.RISK,
                    RouterDeviceHelper.isGatewayServiceRouterDevice(routerDevice) ?
                            EDGE_OSPF_INSECURE_AUTH_MSG :
                            DLR_OSPF_INSECURE_AUTH_MSG, relatedEntities, anchorEntities);

            events.add(event);

        }
    }

    /**
     * Reports router interfaces whose administrative status is DOWN, anchored on the router
     * device. Operational state is not consulted.
     */
    private void addEdgeInterfacesDownEvent(List<IEvent> events, EdgeDevice edgeDevice, Set<Reference> nsxManagersRef)
            throws Exception {
        logger.info("Evaluating for {} ", ObjectType.EdgeInterfacesDownEvent.name());
        Set<Reference> routerInterfaces = routerDevice.getRouterInterfaces();
        if (NullOrEmpty.isTrue(routerInterfaces)) {
            return;
        }

        Set<Reference> downRI = Sets.newHashSet();
        RouterInterface riEntity;
        for (Reference ri : routerInterfaces) {
            // Each interface is loaded on its own. A failed lookup is logged and that interface is
            // left out, so one bad interface does not stop the others from being checked.
            try {
                riEntity = session.<RouterInterface>get(ri.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                if (null != riEntity && null != riEntity.getAdministrativeStatus() && AdministrativeStatus.DOWN.equals(riEntity.getAdministrativeStatus())) {
                    logger.info("Router Interface status is down {}", ri.getModelKey().getKey());
                    downRI.add(ri);
                }
            } catch (Exception e) {
                logger.error("Failed to get RouterInterface for " + ri.getModelKey().getKey(), e);
            }
        }

        if (NullOrEmpty.isTrue(downRI)) {
            return;
        }

        EdgeInterfacesDownEvent event = new EdgeInterfacesDownEvent();

        event.setDownInterfaces(downRI);
        Set<String> recommendations = new HashSet<String>();
        recommendations.add("com.pelvanix.events.nsx.NSXEdgeEventFunction.CheckTheAdminStatus");
        event.setRecommendations(recommendations);

        Set<Reference> relatedEntities = new HashSet<>();
        Set<Reference> anchorEntities = new HashSet<>();
        anchorEntities.add(routerDeviceRef);

        fillEvent(event, edgeDevice.getManager(), ObjectType.EdgeInterfacesDownEvent, nsxManagersRef, Severity.MAJOR, ImpactType.HEALTH,
                RouterDeviceHelper.isGatewayServiceRouterDevice(routerDevice) ?
                        EDGE_INTERFACES_DOWN_EVENT_MSG :
                        DLR_INTERFACES_DOWN_EVENT_MSG, relatedEntities, anchorEntities);

        events.add(event);

    }

    /**
     * Case-insensitive prefix match on five name prefixes. For example, "DHCP-edge-1" matches and
     * "edge-dhcp" does not. The name is dereferenced without a null check, so callers test for a
     * non-empty name first.
     */
    private boolean ignoreEdgeDeviceForName() {
        return edgeDevice.getName().toLowerCase().startsWith("backup-") || edgeDevice.getName().toLowerCase().startsWith("dhcp-") ||
                edgeDevice.getName().toLowerCase().startsWith("router-") || edgeDevice.getName().toLowerCase().startsWith("plr-")
                || edgeDevice.getName().toLowerCase().startsWith("lb-");
    }

    /**
     * Reports an edge with HA not turned on, but only after several exclusions: edges whose names
     * match ignoreEdgeDeviceForName, edges with no stored features, a missing router config, and
     * any ECMP state other than Disabled.
     */
    private void addEdgeHANotConfiguredEvent(List<IEvent> events, EdgeDevice edgeDevice, Set<Reference> nsxManagersRef) {
        logger.info("Evaluating for {} ", ObjectType.EdgeHANotConfiguredEvent.name());
        if (NullOrEmpty.isFalse(edgeDevice.getName()) && ignoreEdgeDeviceForName()) {
            logger.info("Edge Device with name : {} starts with backup- or dhcp- or router- or plr- or lb-", edgeDevice.getName());
            return;
        }

        Set<Reference> services = edgeDevice.getServices();
        if (NullOrEmpty.isTrue(services)) {
            logger.info("Edge Features not stored yet for {}", edgeDevice.getModelKey().getKey());
            return;
        }

        RouterConfig routerConfig = routerDevice.getRouterConfig();
        if (routerConfig == null) {
            logger.info("Router config is null for {}", routerDevice.getModelKey().getKey());
            return;
        }

        // The comparison is against Disabled, so a null ECMP flag also skips the HA check, just as
        // Enabled does.
        if (routerConfig.getEcmp() != FlagState.Disabled) {
            logger.info("HA check not required since ECMP is enabled on {}", routerDevice.getModelKey().getKey());
            return;
        }

        // Runs the feature lookups again, separately from the other HA-dependent checks.
        boolean haEnabled = isEdgeHAEnabled(services);

        if (haEnabled) {
            return;
        }

        EdgeHANotConfiguredEvent event = new EdgeHANotConfiguredEvent();
        // Always false at this point, because an enabled HA returns above.
        event.setHaEnabled(haEnabled);
        Set<String> recommendations = new HashSet<String>();
        recommendations.add("com.pelvanix.events.nsx.NSXEdgeEventFunction.EnableHighAvailability");
        event.setRecommendations(recommendations);

        Set<Reference> relatedEntities = new HashSet<>();
        Set<Reference> anchorEntities = new HashSet<>();
        anchorEntities.add(edgeDeviceRef);

        fillEvent(event, edgeDevice.getManager(), ObjectType.EdgeHANotConfiguredEvent, nsxManagersRef, Severity.INFO, ImpactType.RISK,
                RouterDeviceHelper.isGatewayServiceRouterDevice(routerDevice) ?
                        EDGE_HA_NOT_CONFIGURED_EVENT_MSG :
                        DLR_HA_NOT_CONFIGURED_EVENT_MSG, relatedEntities, anchorEntities);

        events.add(event);
    }

    /**
     * For edges that do have HA enabled, checks whether the HA pair can actually fail over. It
     * looks at whether any edge VM is powered off and whether the VMs are spread over more than
     * one host.
     */
    private void addEdgeNotHAEvent(List<IEvent> events, EdgeDevice edgeDevice, Set<Reference> nsxManagersRef) {
        logger.info("Evaluating for {} ", ObjectType.EdgeNotHAEvent.name());
        Set<Reference> services = edgeDevice.getServices();
        if (NullOrEmpty.isTrue(services)) {
            logger.info("Edge Features not stored yet for {}", edgeDevice.getModelKey().getKey());
            return;
        }
        boolean haEnabled = isEdgeHAEnabled(services);

        if (!haEnabled) {
            return;
        }
        Set<Reference> poweredOffVms = new HashSet<>();
        Set<Reference> edgeVMHosts = new HashSet<>();
        Set<Reference> vms = edgeDevice.getServers();
        if (NullOrEmpty.isTrue(vms)) {
            logger.info("Edge vms not present for {}", edgeDevice.getModelKey().getKey());
            return;
        }

        VirtualMachineData vm;
        // A VM counts only if it loads and has a host. A VM with no host adds to neither set, and
        // a failed lookup is logged and skipped.
        for (Reference vmRef : vms) {
            try {
                vm = session.<VirtualMachineData>get(vmRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                if (vm != null && vm.getHost() != null) {
                    edgeVMHosts.add(vm.getHost());
                    if (!vm.getRuntime().isPoweredOn()) {
                        poweredOffVms.add(vmRef);
                    }
                }
            } catch (Exception e) {
                logger.error("Failed to get vm for " + vmRef.getModelKey().getKey(), e);
            }
        }
        // The event fires when any VM is off or when fewer than two distinct hosts were found. Two
        // VMs both on h1 and powered on give one host and EDGE_HA_VM_ON_SAME_HOST. VMs on h1 and
        // h2 with one off give EDGE_HA_POWEREDOFF_VM. If no VM resolved to a host, the host count
        // is zero, the else branch picks EDGE_HA_POWEREDOFF_VM, and no host is set.
        if (poweredOffVms.size() != 0 || edgeVMHosts.size() <= 1) {
            logger.info("Raising addEdgeNotHAEvent allVmsPoweredOn {}, vmsOnDifferentHost {}, for {}", poweredOffVms.size() == 0, edgeVMHosts.size() > 1, edgeDevice.getModelKey().getKey());

            EdgeNotHAEvent event = new EdgeNotHAEvent();
            event.setVms(vms);
            if (edgeVMHosts.size() == 1) {
                event.setHost(edgeVMHosts.iterator().next());
            }
            if (poweredOffVms.size() > 0) {
                event.setPoweredOffVms(poweredOffVms);
            }
            if (edgeVMHosts.size() == 1 && poweredOffVms.size() > 0) {
                event.setMessage(EDGE_HA_POWEREDOFF_VM_AND_VMS_ON_SAME_HOST);
            } else if (edgeVMHosts.size() == 1 && poweredOffVms.isEmpty()) {
                event.setMessage(EDGE_HA_VM_ON_SAME_HOST);
            } else {
                event.setMessage(EDGE_HA_POWEREDOFF_VM);
            }
            Set<String> recommendations = new HashSet<String>();
            recommendations.add("com.pelvanix.events.nsx.NSXEdgeEventFunction.VerifyVMsAreDeployedOnDifferentHosts");
            recommendations.add("com.pelvanix.events.nsx.NSXEdgeEventFunction.VerifyBothVMsArePoweredOn");
            event.setRecommendations(recommendations);

            Set<Reference> relatedEntities = new HashSet<>();
            // All edge VMs are listed as related entities, not just the powered-off ones.
            relatedEntities.addAll(vms);
            Set<Reference> anchorEntities = new HashSet<>();
            anchorEntities.add(edgeDeviceRef);

            fillEvent(event, edgeDevice.getManager(), ObjectType.EdgeNotHAEvent, nsxManagersRef, Severity.INFO, ImpactType.RISK,
                    RouterDeviceHelper.isGatewayServiceRouterDevice(routerDevice) ?
                            EDGE_NOT_HA_EVENT_MSG :
                            DLR_NOT_HA_EVENT_MSG, relatedEntities, anchorEntities);

            events.add(event);
        }
    }

    /**
     * An empty or null status raises nothing. Otherwise any status other than deployed or active,
     * ignoring case, raises an event carrying that status. For example, "failed" fires, and
     * "Deployed" does not.
     */
    private void addEdgeNotDeployedEvent(List<IEvent> events, EdgeDevice edgeDevice, Set<Reference> nsxManagersRef) {
        logger.info("Evaluating for {} ", ObjectType.EdgeNotDeployedEvent.name());
        if (NullOrEmpty.isFalse(edgeDevice.getStatus()) && !(DEPLOYED.equalsIgnoreCase(edgeDevice.getStatus())
                || ACTIVE.equalsIgnoreCase(edgeDevice.getStatus()))) {
            EdgeNotDeployedEvent event = new EdgeNotDeployedEvent();
            event.setEdgeStatus(edgeDevice.getStatus());
            Set<String> recommendations = new HashSet<String>();
            recommendations.add("com.pelvanix.events.nsx.NSXEdgeEventFunction.CheckForErrorsThatOccurred");
            recommendations.add("com.pelvanix.events.nsx.NSXEdgeEventFunction.RedeployTheNSXEdge");
            event.setRecommendations(recommendations);

            Set<Reference> relatedEntities = new HashSet<>();
            Set<Reference> anchorEntities = new HashSet<>();
            anchorEntities.add(edgeDeviceRef);

            fillEvent(event, edgeDevice.getManager(), ObjectType.EdgeNotDeployedEvent, nsxManagersRef, Severity.MAJOR, ImpactType.HEALTH,
                    RouterDeviceHelper.isGatewayServiceRouterDevice(routerDevice) ?
                            EDGE_NOT_DEPLOYED_EVENT_MSG :
                            DLR_NOT_DEPLOYED_EVENT_MSG, relatedEntities, anchorEntities);

            events.add(event);
        }
    }

    /**
     * Shared finishing step for every event. It mutates the caller's related set by adding the
     * edge, the router, all logical routers and all managers. It also stamps the manager, the
     * entity type and the manager set, then hands off to the base class with the PROBLEM type.
     */
    private void fillEvent(NSXManagerBaseEvent event, Reference manager, ObjectType ot, Set<Reference> nsxManagersRef,
                           Severity severity, ImpactType impactType, String msgKey, Set<Reference> relatedEntities, Set<Reference> anchorEntities) {
        relatedEntities.add(edgeDeviceRef);
        relatedEntities.add(routerDeviceRef);
        relatedEntities.addAll(vrfs);
        relatedEntities.addAll(nsxManagersRef);
        event.setManager(manager);
        event.setEntityType(ot);
        event.setNsxManagers(nsxManagersRef);

        updateBaseEventFields(event, relatedEntities, anchorEntities, eventSource, msgKey, ObjectType.PROBLEM);
    }


    /**
     * Maps feature name to enabled flag for each stored edge feature. Null or empty services give
     * an empty map, and a feature that fails to load or is missing is left out. If two features
     * share a name, the one iterated last wins.
     */
    private Map<String, Boolean> getEdgeFeaturesStateMap(Set<Reference> services) {
        Map<String, Boolean> edgeFeatureStateMap = Maps.newHashMap();
        for (Reference featureRef : CollectionUtils.emptyIfNull(services)) {
            try {
                EdgeFeature edgeFeature = session.<EdgeFeature>get(featureRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                if (edgeFeature != null) {
                    edgeFeatureStateMap.put(edgeFeature.getName(), edgeFeature.isEnabled());
                }
            } catch (Exception e) {
                logger.error("Failed to get edge feature for " + featureRef.getModelKey(), e);
            }
        }
        return edgeFeatureStateMap;
    }

    /**
     * HA is read from the feature named EdgeHighAvailability through CommonUtils.toBoolean. The
     * map is rebuilt from the session on every call, so each HA-dependent check repeats all the
     * feature lookups.
     */
    private boolean isEdgeHAEnabled(Set<Reference> services) {
        return CommonUtils.toBoolean(getEdgeFeaturesStateMap(services).get("EdgeHighAvailability"));
    }


    /**
     * Raises a CRITICAL event when HA is enabled and the edge itself is flagged as split brain.
     * The edge's servers are reported as the active VMs and added to the related entities. The
     * chosen message key is both set on the event and passed to fillEvent.
     */
    private void addNSXEdgeSplitBrainEvent(List<IEvent> events, EdgeDevice edgeDevice,
                                           Set<Reference> nsxManagersRef) {
        logger.info("Evaluating for {} ", ObjectType.NSXEdgeSplitBrainEvent.name());
        Set<Reference> services = edgeDevice.getServices();
        if (NullOrEmpty.isTrue(services)) {
            logger.info("Edge Features not stored yet for {}", edgeDevice.getModelKey().getKey());
            return;
        }

        boolean haEnabled = isEdgeHAEnabled(services);
        if (!haEnabled) {
            return;
        }

        if (edgeDevice.isEdgeSplitBrain()) {
            NSXEdgeSplitBrainEvent event = new NSXEdgeSplitBrainEvent();

            event.setActiveVMs(edgeDevice.getServers());
            event.setEdge(edgeDeviceRef);

            Set<Reference> anchorEntities = new HashSet<>();
            Set<Reference> relatedEntities = new HashSet<>();
            anchorEntities.add(edgeDeviceRef);
            relatedEntities.addAll(anchorEntities);
            relatedEntities.addAll(nsxManagersRef);
            // The servers are added without a null check. The empty-services gate above does not
            // cover them.
            relatedEntities.addAll(edgeDevice.getServers());
            String message = RouterDeviceHelper.isGatewayServiceRouterDevice(routerDevice) ?
                    EDGE_SPLIT_BRAIN_MSG :
                    DLR_SPLIT_BRAIN_MSG;
            event.setMessage(message);

            fillEvent(event, edgeDevice.getManager(), ObjectType.NSXEdgeSplitBrainEvent, nsxManagersRef,
                    Severity.CRITICAL, ImpactType.HEALTH, message, relatedEntities, anchorEntities);

            events.add(event);
        }
    }

}
