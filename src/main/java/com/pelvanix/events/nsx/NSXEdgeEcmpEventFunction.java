/*
 * Scans the layer 3 graph for edge-router logical routers and derives two kinds of NSX events from
 * them. For each such router whose device has ECMP enabled, one pass flags internal logical
 * routers whose active VM shares a host with the edge's active VM. A second pass groups edge
 * devices into ECMP clusters keyed by the layer 2 network they connect to, their OSPF area and
 * their BGP neighbour IPs. The grouping fills four maps that live for one checkEvents run only.
 * Once every node is visited, each cluster with more than one edge and at least one non-green edge
 * yields a down event whose type depends on the share of edges that are down. All events go into
 * one list, returned as an already completed future.
 */
package com.pelvanix.events.nsx;

import akka.dispatch.Futures;

import com.google.common.collect.Sets;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.events.AbstractEventFunction;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.FlagState;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.events.ImpactType;
import com.pelvanix.model.core.events.NSXManagerBaseEvent;
import com.pelvanix.model.core.events.Severity;
import com.pelvanix.model.core.events.nsx.LogicalRouterDeployedOnEcmpEdgeHostEvent;
import com.pelvanix.model.core.events.nsx.NSXEcmpEdgeDownEvent;
import com.pelvanix.model.core.layer3.L3L2NetworkNode;
import com.pelvanix.model.core.layer3.L3RouterInterfaceNode;
import com.pelvanix.model.core.layer3.L3RouterNode;
import com.pelvanix.model.core.routing.BgpNeighbour;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.routing.OspfInterface;
import com.pelvanix.model.core.routing.RouterConfig;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.graph.Edge;
import com.pelvanix.model.graph.Graph;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsx.core.EdgeDevice;
import com.pelvanix.model.vmware.vcenter.ManagedEntityStatus;
import com.pelvanix.programs.common.InventoryLookupService;
import com.pelvanix.programs.layer3.Layer3Utils;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

/**
 * Holds no per-run state: the cluster maps are created inside checkEvents, so each call starts
 * from empty maps.
 */
public class NSXEdgeEcmpEventFunction extends AbstractEventFunction<EdgeDevice> {


    /**
     * Passed as the event message for every same-host event raised by this class.
     */
    private static final String DLR_DEPLOYED_ON_ECMP_EDGE_HOST = "com.pelvanix.events.nsx.NSXEdgeEcmpEventFunction.DLR_DEPLOYED_ON_ECMP_EDGE_HOST";
    /**
     * Walked in full on every call, and looked up by node id when resolving the endpoints of
     * connectivity edges.
     */
    private final Graph graph;
    private final VmwareUtils vmwareUtils;
    private final Layer3Utils layer3Utils;

    /**
     * Layer3Utils comes from the caller, while VmwareUtils is built here over the same session
     * that the base class uses for its lookups.
     */
    public NSXEdgeEcmpEventFunction(ISession session, String eventSource, InventoryLookupService invService,
            Schema schema, ExecutionContext ec, Set<ObjectType> disabledEventTypes, Graph graph, Layer3Utils layer3Utils) {
        super(session, eventSource, invService, schema, ec, disabledEventTypes);
        this.graph = graph;
        this.vmwareUtils = new VmwareUtils(session);
        this.layer3Utils = layer3Utils;
    }

    @Override
    public EdgeDevice getAnchorEntity() {
        // Returns a new, empty EdgeDevice on each call, matching the class's type parameter.
        return new EdgeDevice();
    }
    
    @Override
    public Future<Iterable<IEvent>> call() throws Exception {
        logger.info("Started processing for NSXEdgeEcmpEventFunction ...");
     
        List<IEvent> events = new ArrayList<>();
        
        // When both event types are disabled, neither pass could add anything, so the graph walk
        // is skipped and an empty list is returned.
        if (isEventDisabled(ObjectType.LogicalRouterDeployedOnEcmpEdgeHostEvent)
                && isEventDisabled(ObjectType.NSXEcmpEdgeDownEvent)) {
            return Futures.successful(events);
        }
        // Failures are logged, not propagated. Because checkEvents adds to this same list as it
        // goes, events built before a failure are still returned.
        try {
            checkEvents(events);
        } catch (Exception e) {
            logger.error("Error while processing NSXEdgeEcmpEventFunction", e);
        }
        return Futures.successful(events);
    }

    private void checkEvents(List<IEvent> events) throws Exception {
        // All four maps share the cluster key from createKey: the edges seen per cluster, the
        // subset that are down, the managers of those down edges, and the description recorded for
        // the cluster.
        Map<String, Set<Reference>> ecmpClusterDownEdgesNSXManagers = new HashMap<String, Set<Reference>>();
        Map<String, Set<Reference>> ecmpClusterDownEdges = new HashMap<String, Set<Reference>>();
        Map<String, Set<Reference>> ecmpClusterEdges = new HashMap<String, Set<Reference>>();
        Map<String, EcmpClusterEntities> ecmpClusterEntities = new HashMap<>();
        for (Node node : graph.getNodes()) {
            ModelKey nodeMk = ModelKey.create(node.getId());

            // Only logical-router nodes whose graph data is an L3RouterNode are considered, and
            // among them only those tagged as VMware edge routers.
            if (nodeMk.getObjectType() == ObjectType.LOGICAL_ROUTER.getNumber() && node.getData() instanceof L3RouterNode) {
                L3RouterNode l3RouterNode = (L3RouterNode) node.getData();

                if (l3RouterNode.getSubTypes().contains(ObjectType.VMW_EDGE_ROUTER)) {
                    // The canonical LogicalRouter is loaded to reach its router device reference.
                    // A node without a router device is skipped for both checks.
                    LogicalRouter edgeVrf = (LogicalRouter) session.get(nodeMk,
                            BaseCoreEntity.PropertyName._canonical.name()).get();
                    RouterDevice routerDevice = getRouterDevice(edgeVrf);
                    if (null == routerDevice) {
                        logger.info("No router device found corresponding to {}", nodeMk.getKey());
                        continue;
                    }
                    // The two checks are independent. Each runs only when its own event type is
                    // enabled, so disabling one does not suppress the other.
                    if (!isEventDisabled(ObjectType.LogicalRouterDeployedOnEcmpEdgeHostEvent)) {
                        addLogicalRouterDeployedOnEcmpEdgeHostEvent(events, routerDevice, edgeVrf);
                    }
                    
                    if (!isEventDisabled(ObjectType.NSXEcmpEdgeDownEvent)) {
                        checkEcmpClusterEdgeEvent(routerDevice, ecmpClusterDownEdges, ecmpClusterDownEdgesNSXManagers,
                                ecmpClusterEdges, ecmpClusterEntities);
                    }
                }
            }
        }
        
        // With no down edges anywhere, no cluster can raise an event, so the per-cluster pass is
        // skipped.
        if(NullOrEmpty.isTrue(ecmpClusterDownEdges)){
            logger.info("No Down Edges in Ecmp cluster");
            return;
        }

        for (Map.Entry<String, Set<Reference>> entry : ecmpClusterEdges.entrySet()) {

            logger.info("Cluster key {}", entry.getKey());

            Set<Reference> devices = entry.getValue();

            // A cluster needs at least two edges; a single edge, down or not, never raises a down
            // event here. Down edges are always recorded in ecmpClusterEdges under the same key,
            // so downEdges is a subset of devices.
            if (devices.size() > 1) {
                Set<Reference> nsxManagers = ecmpClusterDownEdgesNSXManagers.get(entry.getKey());
                Set<Reference> downEdges = ecmpClusterDownEdges.get(entry.getKey());
                if (NullOrEmpty.isFalse(downEdges)) {
                    raiseEcmpEvent(events, devices, downEdges, nsxManagers, ecmpClusterEntities.get(entry.getKey()));
                }
            }
        }
    }

    /**
     * Returns null when the logical router or its router-device reference is missing; otherwise
     * loads the canonical RouterDevice.
     */
    private RouterDevice getRouterDevice(LogicalRouter vrf) throws Exception {
        if (null != vrf
                && null != vrf.getRouterDevice()) {

            return (RouterDevice) session.get(vrf.getRouterDevice().getModelKey(),
                    BaseCoreEntity.PropertyName._canonical.name()).get();
        }

        return null;
    }

    /**
     * Picks the first associated device whose model key has the EDGE_DEVICE object type and loads
     * its canonical form. Returns null when the router device is null or has no such association.
     * It is called once per qualifying connectivity edge, so the same device may be loaded several
     * times in one run.
     */
    private EdgeDevice getEdgeDevice(RouterDevice routerDevice) throws Exception {
        if(null == routerDevice){
            return null;
        }
        for (Reference associatedDeviceRef : routerDevice.getAssociatedDevices()) {

            if (ObjectType.EDGE_DEVICE.getNumber() == associatedDeviceRef.getModelKey().getObjectType()) {

                return (EdgeDevice) session.get(associatedDeviceRef.getModelKey(),
                        BaseCoreEntity.PropertyName._canonical.name()).get();
            }
        }

        return null;
    }

    private void addLogicalRouterDeployedOnEcmpEdgeHostEvent(List<IEvent> events, RouterDevice routerDevice, LogicalRouter edgeVrf)
            throws Exception {
        logger.info("Evaluating for {} ", ObjectType.LogicalRouterDeployedOnEcmpEdgeHostEvent.name());
        // The same-host check stops, after logging, unless all of these hold: the router config
        // exists with ECMP enabled, the edge router has internal logical routers, an edge device
        // is associated, and that device reports an active VM.
        RouterConfig routerConfig = routerDevice.getRouterConfig();
        if (routerConfig == null) {
            logger.info("Router config is null for {}", routerDevice.getModelKey().getKey());
            return;
        }
        if (routerConfig.getEcmp() != FlagState.Enabled) {
            logger.info("ECMP is not enabled on {}", routerDevice.getModelKey().getKey());
            return;
        }

        Set<ModelKey> internalLDRMks = layer3Utils.getInternalLDRs(edgeVrf.getModelKey());
        
        if (NullOrEmpty.isTrue(internalLDRMks)) {
            logger.info("No downstream LDRS for {}", routerDevice.getModelKey().getKey());
            return;
        }
        
        EdgeDevice edgeDevice = getEdgeDevice(routerDevice);
        if (edgeDevice == null) {
            return;
        }
        
        Reference activeVmRef = edgeDevice.getActiveDevice();
        
        if(activeVmRef == null){
            return;
        }
        
        // May be null when the VM record is missing or has no host.
        Reference activeVmHostRef = getHost(activeVmRef);
        
        // Each internal LDR is handled inside its own try block, so a lookup failure for one LDR
        // is logged and the rest are still checked.
        internalLDRMks.stream().forEach(ldrMK -> {
            try {
                Reference ldrRef = new Reference(ldrMK);
                Reference activeLDRVmRef = vmwareUtils.getActiveVM(ldrMK);
                if (activeLDRVmRef != null) {
                    Reference activeLDRHostRef = getHost(activeLDRVmRef);       
                    
                    // Host references are compared with equals. An event is added for every LDR
                    // whose active VM runs on the same host as the edge's active VM. The manager
                    // set passed holds only the edge device's manager.
                    if (activeLDRHostRef != null && activeLDRHostRef.equals(activeVmHostRef)) {
                        addLogicalRouterDeployedOnEcmpEdgeHostEvent(events, Sets.newHashSet(edgeDevice.getManager()), ldrRef,
                                activeLDRHostRef, activeLDRVmRef, activeVmRef, routerDevice, edgeDevice);
                    }
                } else {
                    logger.warn("Active DLR VM ref is null for {} ", ldrMK);
                }
                
                
            } catch (Exception e) {
                logger.error(String.format("Failed to get host reference for %s", ldrMK.getKey()), e);
            }
        });
    }
    
    /**
     * Resolves a VM reference to its host reference by loading the canonical VirtualMachineData.
     * Returns null for a null reference or a missing VM record.
     */
    private Reference getHost(Reference vmRef) throws Exception{
        
        if (vmRef == null) {
            logger.debug("vmRef is null, returning null");
            return null;
        }
        
        VirtualMachineData vm = (VirtualMachineData) session.get(vmRef.getModelKey(),
                BaseCoreEntity.PropertyName._canonical.name()).get();

        return vm == null ? null : vm.getHost();
    }

    /**
     * Builds one same-host event. The edge VM, LDR VM and shared host go on the event, the LDR is
     * the only anchor, and the related set starts empty so that fillEvent can fill it.
     */
    private void addLogicalRouterDeployedOnEcmpEdgeHostEvent(List<IEvent> events, Set<Reference> nsxManagersRef,
            Reference logicalRouter, Reference host, Reference ldrVM, Reference edgeVM, RouterDevice routerDevice,
            EdgeDevice edgeDevice) {
        logger.info("Logical Router is deployed to the same host as one or more ECMP Edges {}", routerDevice.getModelKey().getKey());
        LogicalRouterDeployedOnEcmpEdgeHostEvent event = new LogicalRouterDeployedOnEcmpEdgeHostEvent();
        event.setEdgeVM(edgeVM);
        event.setLdrVM(ldrVM);
        event.setHost(host);
        Set<String> recommendations = new HashSet<String>();
        // The recommendation is stored as a key string, not as display text.
        recommendations.add("com.pelvanix.events.nsx.NSXEdgeEcmpEventFunction.MoveVirtualMachinesToDifferentHost");
        event.setRecommendations(recommendations);
        Set<Reference> relatedEntities = new HashSet<>();
        Set<Reference> anchorEntities = new HashSet<>();
        anchorEntities.add(logicalRouter);
        // Marked with INFO severity and RISK impact, and carries the same-host message key as its
        // message.
        fillEvent(event, edgeDevice.getManager(), ObjectType.LogicalRouterDeployedOnEcmpEdgeHostEvent, nsxManagersRef,
                Severity.INFO, ImpactType.RISK, DLR_DEPLOYED_ON_ECMP_EDGE_HOST, relatedEntities, anchorEntities,
                Reference.createCanonicalRef(edgeDevice), Reference.createCanonicalRef(routerDevice),
                routerDevice.getLogicalRouters());

        events.add(event);
    }

    /**
     * Adds the edge device, the router device, all logical routers of the router device and the
     * given managers to relatedEntities in place. The caller's set is therefore mutated before it
     * is handed to updateBaseEventFields with the problem type.
     */
    private void fillEvent(NSXManagerBaseEvent event, Reference manager, ObjectType ot, Set<Reference> nsxManagersRef,
            Severity severity, ImpactType impactType, String eventMsg, Set<Reference> relatedEntities,
            Set<Reference> anchorEntities, Reference edgeDeviceRef, Reference routerDeviceRef, Set<Reference> vrfs) {

        relatedEntities.add(edgeDeviceRef);
        relatedEntities.add(routerDeviceRef);
        relatedEntities.addAll(vrfs);
        relatedEntities.addAll(nsxManagersRef);

        event.setManager(manager);
        event.setEntityType(ot);
        event.setNsxManagers(nsxManagersRef);
        updateBaseEventFields(event, relatedEntities, anchorEntities, eventSource, eventMsg, ObjectType.PROBLEM);   
    }

    /**
     * Cluster pass for one router device. It runs only when the device's config exists with ECMP
     * enabled, and adds to the maps for each connectivity edge that touches a layer 2 network.
     */
    private void checkEcmpClusterEdgeEvent(RouterDevice routerDevice,
            Map<String, Set<Reference>> ecmpClusterDownEdges,
            Map<String, Set<Reference>> ecmpClusterDownEdgesNSXManagers, Map<String, Set<Reference>> ecmpClusterEdges,
            Map<String, EcmpClusterEntities> ecmpClusterEntities)
            throws Exception {

        logger.info("Checking for NSXEcmpEdgeDownEvent ...");

        logger.info("Processing for routerDevice {}", routerDevice.getName());

        RouterConfig routerConfig = routerDevice.getRouterConfig();

        if (routerConfig == null) {
            logger.info("Router config is null for {}", routerDevice.getModelKey().getKey());
            return;
        }

        if (routerConfig.getEcmp().equals(FlagState.Enabled)) {

            logger.info("ECMP is enabled on {}", routerDevice.getModelKey().getKey());

            boolean ospfEnabled = routerConfig.getOspf().equals(FlagState.Enabled);

            boolean bgpEnabled = routerConfig.getBgp().equals(FlagState.Enabled);

            // Both stay null when their protocol is off. A null bgpNeighbours leaves IPs out of
            // the key, and a null vnics leaves every area id empty.
            Set<BgpNeighbour> bgpNeighbours = null;
            Map<Reference, OspfInterface> vnics = null;

            if (bgpEnabled) {
                bgpNeighbours = routerConfig.getBgpConfig().getBgpNeighbours();
                logger.info("BGP Enabled");
            }

            if (ospfEnabled && routerConfig.getOspfConfig() != null) {
                Set<OspfInterface> ospfInterfaces = routerConfig.getOspfConfig().getOspfInterfaces();

                if (NullOrEmpty.isFalse(ospfInterfaces)) {
                    // Maps each OSPF interface by its vnic reference, so a router interface found
                    // in the graph can be matched to its OSPF area in one lookup. If two
                    // interfaces share a vnic, the later one wins.
                    vnics = new HashMap<>();

                    for (OspfInterface ospf : ospfInterfaces) {
                        vnics.put(ospf.getVnic(), ospf);
                    }
                }

                logger.info("Ospf Enabled");
            }

            logger.info("Vnics {}", vnics);

            for (Reference vrf : routerDevice.getLogicalRouters()) {

                // For each logical router of the device, the internal router interfaces feed the
                // connectivity map. Only the map's keys, the edges, are used below.
                Set<Reference> ris = layer3Utils.getInternalRouterInterfaces(vrf.getModelKey());

                Map<Edge, List<Edge>> map = layer3Utils.getConnectivityMap(vrf.getModelKey(), ris);

                logger.info("Internal Router Interfaces {}", ris);
                logger.info("Connectivity map {}", map);

                if (NullOrEmpty.isFalse(map)) {

                    logger.info("Connectivity map not empty");

                    Set<Edge> edges = map.keySet();
                    logger.info("Edges {}", edges);
                    for (Edge edge : edges) {
                        // Reset for each edge so that an area id from one edge cannot leak into
                        // the next edge's key.
                        String key = "";
                        String areaId = "";

                        Node fromNode = graph.getNode(edge.getFromNodeId());
                        Node toNode = graph.getNode(edge.getToNodeId());

                        int fromNodeObjectType = ModelKey.create(fromNode.getId()).getObjectType();
                        int toNodeObjectType = ModelKey.create(toNode.getId()).getObjectType();

                        // Each endpoint is classified on its own. If both ends are of the same
                        // kind, the to-node's data overwrites the from-node's.
                        L3RouterInterfaceNode l3Ri = null;
                        L3L2NetworkNode l2 = null;

                        // object type 16 is a router interface node, 11 a layer 2 network node
                        if (fromNodeObjectType == ObjectType.ROUTER_INTERFACE_VALUE) {
                            l3Ri = (L3RouterInterfaceNode) fromNode.getData();
                        } else if (fromNodeObjectType == ObjectType.VXLAN_L2_NETWORK_VALUE) {
                            l2 = (L3L2NetworkNode) fromNode.getData();
                        }

                        if (toNodeObjectType == ObjectType.ROUTER_INTERFACE_VALUE) {
                            l3Ri = (L3RouterInterfaceNode) toNode.getData();
                        } else if (toNodeObjectType == ObjectType.VXLAN_L2_NETWORK_VALUE) {
                            l2 = (L3L2NetworkNode) toNode.getData();
                        }

                        logger.info("L3RouterInterfaceNode l3Ri {}", l3Ri);

                        logger.info("L3L2NetworkNode l2 {}", l2);

                        // The area id is set only when OSPF supplied vnics and this edge's router
                        // interface matches one of them; otherwise it stays empty.
                        if (NullOrEmpty.isFalse(vnics) && l3Ri != null) {
                            OspfInterface ospf = vnics.get(l3Ri.getRouterInterface());
                            if (ospf != null) {
                                areaId = String.valueOf(ospf.getAreaId());
                            }
                        }

                        // Only edges that reach a layer 2 network count toward a cluster. The edge
                        // device is looked up afresh here, and the edge is skipped if the router
                        // device has none.
                        if (l2 != null && l2.getLayer2Network() != null) {
                            
                            EdgeDevice edgeDevice = getEdgeDevice(routerDevice);
                            if (null == edgeDevice) {
                                continue;
                            }
                            Reference edgeDeviceRef = Reference.createCanonicalRef(edgeDevice);
                            // Edges that share the same layer 2 network, OSPF area and BGP
                            // neighbour IPs get the same key, so they fall into the same cluster.
                            key = createKey(l2.getLayer2Network().getModelKey().getKey(), areaId, bgpNeighbours);
                            if (!ecmpClusterEdges.containsKey(key)) {
                                ecmpClusterEdges.put(key, new HashSet<>());
                            }
                            // Sets remove duplicates, so an edge device reached over several
                            // connectivity edges with the same key counts once.
                            ecmpClusterEdges.get(key).add(edgeDeviceRef);
                            // Any state other than green counts the edge as down, including a
                            // missing state; the comparison ignores case. A down edge also has its
                            // manager recorded for that cluster.
                            if (edgeDevice.getEdgeState() == null || !edgeDevice.getEdgeState()
                                    .equalsIgnoreCase(ManagedEntityStatus.GREEN.value())) {
                                if (!ecmpClusterDownEdges.containsKey(key)) {
                                    ecmpClusterDownEdges.put(key, new HashSet<>());
                                }
                                ecmpClusterDownEdges.get(key).add(edgeDeviceRef);
                                if (!ecmpClusterDownEdgesNSXManagers.containsKey(key)) {
                                    ecmpClusterDownEdgesNSXManagers.put(key, new HashSet<>());
                                }
                                ecmpClusterDownEdgesNSXManagers.get(key).add(edgeDevice.getManager());
                            }

                            // Only the first description seen for a key is kept. Later edges with
                            // the same key do not replace it, although the argument is still built
                            // each time.
                            ecmpClusterEntities.putIfAbsent(key,
                                    createEcmpClusterEntities(l2.getLayer2Network(), areaId, bgpNeighbours));
                        } else {
                            logger.info("l2 is null, continuing");
                        }
                    }
                }
            }
        }
    }

    /**
     * Concatenates the non-empty parts, each followed by a hyphen: first the layer 2 key, then the
     * area id, then the neighbour IPs. The IPs are sorted by a TreeSet, so the key does not depend
     * on set order. For l2 "L", area "5" and neighbour IPs "b" and "a", the result is "L-5-a-b-".
     * Neighbours without an IP address are left out.
     */
    private String createKey(String l2, String areaId, Set<BgpNeighbour> bgpNeighbours) {
        logger.info("creating key l2 {}, areaId {}, bgpNeighbours {}", l2, areaId, bgpNeighbours);

        String format = "%s%s-";
        String key = "";
        if (NullOrEmpty.isFalse(l2)) {
            key = String.format(format, key, l2);
        }

        if (NullOrEmpty.isFalse(areaId)) {
            key = String.format(format, key, areaId);
        }

        if (NullOrEmpty.isFalse(bgpNeighbours)) {
            Set<String> ipAddresses = new TreeSet<String>();

            for (BgpNeighbour neighbour : bgpNeighbours) {
                if (null != neighbour.getIpAddress()) {
                    ipAddresses.add(neighbour.getIpAddress().getIpAddress());
                }
            }

            for (String ipAddress : ipAddresses) {
                key = String.format(format, key, ipAddress);
            }

        }
        return key;
    }

    private void raiseEcmpEvent(List<IEvent> events, Set<Reference> ecmpClusterEdges,
            Set<Reference> downEcmpClusterEdges, Set<Reference> nsxManagers, EcmpClusterEntities entities)
            throws Exception {
        logger.info("Raising NSXEcmpEdgeDownEvent ...");
        // Percentage of down edges, truncated by intValue for the choice below. Callers guarantee
        // at least two edges, so the divisor is never zero. The down set is a subset of the
        // cluster, so the value never exceeds 100.
        Double downEdgePercent = downEcmpClusterEdges.size() * 100.0 / ecmpClusterEdges.size();
        NSXEcmpEdgeDownEvent event = null;
        // Examples: 4 of 4 down gives 100 and the all-down type. 3 of 4 gives 75 and 2 of 4 gives
        // 50, both the majority type. 1 of 3 gives 33 and the plain edge-down type.
        if (downEdgePercent.intValue() == 100) {
            logger.info("All of ECMP enabled edges are down");
            event = new NSXEcmpEdgeDownEvent(ObjectType.NSXAllEcmpEdgesDownEvent);
        } else if (downEdgePercent.intValue() < 100 && downEdgePercent.intValue() >= 50) {
            logger.info("Majority of ECMP enabled edges are down {}%", downEdgePercent.intValue());
            event = new NSXEcmpEdgeDownEvent(ObjectType.NSXMajorityEcmpEdgesDownEvent);
        } else {
            logger.info("Few of ECMP enabled edges are down {}%", downEdgePercent.intValue());
            event = new NSXEcmpEdgeDownEvent(ObjectType.NSXEcmpEdgeDownEvent);
        }

        // Counts come from the set sizes, so each distinct edge reference counts once.
        event.setDownEdgeCount(downEcmpClusterEdges.size());
        event.setEcmpEnabledEdgeCount(ecmpClusterEdges.size());

        // Copies the cluster's layer 2 reference, area id and neighbour IPs when a description was
        // recorded for the key.
        if (entities != null) {
            logger.info("Setting ECMP cluster properties, L2 Ref = {}", entities.getL2Ref().getModelKey());
            event.setL2Ref(entities.getL2Ref());
            event.setAreaId(entities.getAreaId());
            event.setBgpNeighours(entities.getBgpNeighbourIPs());
        }
        createEcmpClusterEdgesDownEvent(event, downEcmpClusterEdges, ecmpClusterEdges, nsxManagers);

        events.add(event);

    }

    /**
     * Per-cluster description stored under the cluster key: the layer 2 network reference, plus
     * the OSPF area id and BGP neighbour IPs, which stay null when absent.
     */
    private static class EcmpClusterEntities {

        private Reference l2Ref;
        private String areaId;
        private Set<String> bgpNeighbourIPs;


        public Reference getL2Ref() {
            return l2Ref;
        }

        public void setL2Ref(Reference l2Ref) {
            this.l2Ref = l2Ref;
        }

        public String getAreaId() {
            return areaId;
        }

        public void setAreaId(String areaId) {
            this.areaId = areaId;
        }

        public Set<String> getBgpNeighbourIPs() {
            return bgpNeighbourIPs;
        }

        public void setBgpNeighbourIPs(Set<String> bgpNeighbourIPs) {
            this.bgpNeighbourIPs = bgpNeighbourIPs;
        }

    }

    /**
     * Recommendations are left empty, all edges of the cluster are related entities, and only the
     * down edges are anchors. The event's manager is the first element of the manager set; with
     * several managers, the choice follows the set's iteration order.
     */
    private void createEcmpClusterEdgesDownEvent(NSXManagerBaseEvent event, Set<Reference> downEcmpEnabledEdges,
            Set<Reference> ecmpEnabledEdges, Set<Reference> nsxManagers) throws Exception {

        Set<String> recommendations = Collections.emptySet();
        event.setRecommendations(recommendations);

        Set<Reference> relatedEntities = new HashSet<>();

        relatedEntities.addAll(ecmpEnabledEdges);
        Set<Reference> anchorEntities = new HashSet<>();

        anchorEntities.addAll(downEcmpEnabledEdges);

        event.setNsxManagers(nsxManagers);

        // The entity type is re-derived from the event's current entity type through getSimpleType
        // and ObjectType.valueOf.
        fillEvent(event, nsxManagers.iterator().next(), ObjectType.valueOf(NSXManagerBaseEvent.getSimpleType(event.getEntityType())), relatedEntities,
        anchorEntities);
    }

    /**
     * Unlike the overload above, this one adds nothing to relatedEntities, does not set the
     * manager set, and passes an empty event message.
     */
    private void fillEvent(NSXManagerBaseEvent event, Reference manager, ObjectType ot, Set<Reference> relatedEntities,
            Set<Reference> anchorEntities) {

        event.setManager(manager);
        event.setEntityType(ot);
        updateBaseEventFields(event, relatedEntities, anchorEntities, eventSource, "", ObjectType.PROBLEM);
    }

    /**
     * The area id and neighbour IPs are set only when present. The IPs go into an unordered
     * HashSet, unlike the sorted set used for the key.
     */
    private EcmpClusterEntities createEcmpClusterEntities(Reference ref, String areaId,
            Set<BgpNeighbour> bgpNeighbours) {

        EcmpClusterEntities tmp = new EcmpClusterEntities();

        Set<String> ips = new HashSet<String>();

        tmp.setL2Ref(ref);

        if (NullOrEmpty.isFalse(areaId)) {
            tmp.setAreaId(areaId);
        }

        if (NullOrEmpty.isFalse(bgpNeighbours)) {

            for (BgpNeighbour t : bgpNeighbours) {
                if (null != t.getIpAddress()) {
                    ips.add(t.getIpAddress().getIpAddress());
                }
            }

            tmp.setBgpNeighbourIPs(ips);
        }

        return tmp;
    }
}
