package com.pelvanix.programs.topology;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.features.FeatureManager;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.routing.BgpNeighbour;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.routing.Route;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.core.routing.UnknownRoute;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.graph.Edge;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.graph.PathComponent;
import com.pelvanix.model.graph.PathNode;
import com.pelvanix.model.protobufs.ObjectInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsx.core.DeviceDistributedRouter;
import com.pelvanix.network.l3.forwarding.RouteSegment;
import com.pelvanix.programlibrary.graphbuilders.TopologyBuilder;
import com.pelvanix.programs.topology.path.NetworkEndpoint;
import com.pelvanix.storage.config.PolicyManager;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

public class ComputeVMToVMTopology extends BaseComputeTopology {

    private Integer customerId;

    /**
     * In and out interface names of a VRF or distributed router on a path.
     */
    public static final class InterfaceInfo {
        private ModelKey vrfMk;
        private String inInterface;
        private String outInterface;

        public InterfaceInfo(){}

        public InterfaceInfo(ModelKey vrfMk) {
            this.vrfMk = vrfMk;
        }

        public InterfaceInfo(ModelKey vrfMk, String inInterface, String outInterface) {
            this.vrfMk = vrfMk;
            this.inInterface = inInterface;
            this.outInterface = outInterface;
        }

        public String getInInterface() {
            return inInterface;
        }

        public String getOutInterface() {
            return outInterface;
        }
        public ModelKey getVrfMk() {
            return vrfMk;
        }
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("InterfaceInfo{");
            sb.append("vrfMk=").append(vrfMk);
            sb.append(", inInterface='").append(inInterface).append('\'');
            sb.append(", outInterface='").append(outInterface).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }

    @VisibleForTesting
    public static final class VRFRouteInfo {
        private ModelKey vrfMk;
        private final List<RouteInfo> routeInfos = Lists.newArrayList();

        public VRFRouteInfo() {}

        private VRFRouteInfo(ModelKey vrfMk) {
            this.vrfMk = vrfMk;
        }

        public ModelKey getVrfMk() {
            return vrfMk;
        }

        public List<RouteInfo> getRouteInfos() {
            return routeInfos;
        }

        /**
         * Replaces the current contents. A null or empty list leaves this VRFRouteInfo with no
         * routes. Because the list field is final, getRouteInfos returns this same live list.
         */
        private void setRouteInfos(List<RouteInfo> routeInfos) {
            this.routeInfos.clear();
            if (NullOrEmpty.isFalse(routeInfos)) {
                this.routeInfos.addAll(routeInfos);
            }
        }

        @Override
        public String toString() {
            return "VRFRouteInfo{" +
                    "vrfMk=" + vrfMk +
                    ", routeInfos=" + routeInfos +
                    '}';
        }
    }

    /**
     * The property is set to "true" on the first forward or reverse path the helper accepts. If
     * none is accepted, the property is not added at all.
     */
    private void checkAndAddNavigationLink(Iterable<Path> fwdPaths, Iterable<Path> revPaths, String key,
                                              TopologyBuilder topologyBuilder, Map<String, String> vrfDevice) {
        NavigationLinkHelper helper = new NavigationLinkHelper(session, searchUtils, customerId);
        for (Path path : fwdPaths) {
            if (helper.isNavigateToNAV(path, vrfDevice)) {
                topologyBuilder.addProperty(key, "true");
                return;
            }
        }
        for (Path path : revPaths) {
            if (helper.isNavigateToNAV(path, vrfDevice)) {
                topologyBuilder.addProperty(key, "true");
                return;
            }
        }
    }

    /**
     * Null or empty errors are skipped. Because the target is a set, the same error from several
     * paths is kept only once.
     */
    private void populateEVPNPathErrors(Set<String> evpnPathErrors, Path fwdPath) {
        String evpnPathError = ((PathContext) fwdPath.getPathContext()).getEvpnPathError();
        if (NullOrEmpty.isFalse(evpnPathError)) {
            evpnPathErrors.add(evpnPathError);
        }
    }

    /**
     * The property is added only when BGPEVPN is enabled for this customer and at least one error
     * was collected. An empty or null set adds nothing.
     */
    private void addEvpnPathErrors(Set<String> errorMessages) throws Exception {
        // Check if the tenant is an EVPN tenant or not
        IPolicyManager policyManager = PolicyManager.loadFromSystemProperties(session.getConfigStore());
        DataModel dataModel = DataModelFactory.createFromResources();
        FeatureManager featureManager = FeatureManager.createFrom(policyManager, dataModel);
        if (featureManager.isFeatureEnabled(customerId, ObjectInfo.FeatureType.BGPEVPN)) {
            if (!NullOrEmpty.isFalse(errorMessages)) {
                return;
            }
            topologyBuilder.addProperty(
                    "EVPN_PATH_ERRORS",
                    CommonUtils.stringSetToJsonString(errorMessages)
            );
        }
    }

    /**
     * Each entry is transformed by _lambda$addVRFRRInfo$3 before it is serialized. Nothing is
     * added unless BGPEVPN is enabled for this customer.
     */
    private void addVRFRRInfo(Map<String, String> rrInfo) throws Exception {
        IPolicyManager policyManager = PolicyManager.loadFromSystemProperties(session.getConfigStore());
        DataModel dataModel = DataModelFactory.createFromResources();
        FeatureManager featureManager = FeatureManager.createFrom(policyManager, dataModel);
        if (featureManager.isFeatureEnabled(customerId, ObjectInfo.FeatureType.BGPEVPN)) {
            topologyBuilder.addProperty(
                    "vrfToRRs",
                    CommonUtils.objectHashMapToJsonString(Maps.transformEntries(rrInfo,
                            (key, value) -> _lambda$addVRFRRInfo$3(key, value)))
            );
        }
    }

    /**
     * Each entry is transformed by _lambda$addVRFVtepInfo$4 before it is serialized. Nothing is
     * added unless BGPEVPN is enabled for this customer.
     */
    private void addVRFVtepInfo(Map<String, String> vtepInfo) throws Exception {
        IPolicyManager policyManager = PolicyManager.loadFromSystemProperties(session.getConfigStore());
        DataModel dataModel = DataModelFactory.createFromResources();
        FeatureManager featureManager = FeatureManager.createFrom(policyManager, dataModel);
        if (featureManager.isFeatureEnabled(customerId, ObjectInfo.FeatureType.BGPEVPN)) {
            topologyBuilder.addProperty(
                    "vrfToVteps",
                    CommonUtils.objectHashMapToJsonString(Maps.transformEntries(vtepInfo,
                            (key, value) -> _lambda$addVRFVtepInfo$4(key, value)))
            );
        }
    }

    /**
     * A VM key stays null when its endpoint is not a vnic. All four firewall helpers are still
     * called with that null key.
     */
    private void add3rdPartyFirewallContextNodes(NetworkEndpoint begin,
                                                 NetworkEndpoint end,
                                                 Path path,
                                                 List<RouteSegment> segments) throws Exception {
        ModelKey beginVmMk = null;
        if (ModelUtils.isVnic(begin.getModelKey())) {
            NumberedNetworkInterface nic = (NumberedNetworkInterface) session.get(begin.getModelKey(),
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            beginVmMk = ModelUtils.getVmForInterface(nic);
        }
        ModelKey endVmMk = null;
        if (ModelUtils.isVnic(end.getModelKey())) {
            NumberedNetworkInterface nic = (NumberedNetworkInterface) session.get(end.getModelKey(),
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            endVmMk = ModelUtils.getVmForInterface(nic);
        }
        addFirewallContextNodeForPANVrf(beginVmMk, endVmMk, path, segments);
        addFirewallContextNodeForCheckpoint(beginVmMk, endVmMk, path, segments);
        addFirewallContextNodeForCiscoASA(beginVmMk, endVmMk, path, segments);
        addFirewallContextNodeForFortinetVrf(beginVmMk, endVmMk, path, segments);
    }

    /**
     * Endpoints with an unknown IP, and endpoints that are not vnics, are skipped. The map is
     * keyed by VM, so when two vnics share a VM the later one wins. Null or empty input returns an
     * empty map that cannot be modified.
     */
    private Map<ModelKey, NumberedNetworkInterface> getVMVnicMap(List<NetworkEndpoint> pathEndPoints) throws Exception {
        if (NullOrEmpty.isTrue(pathEndPoints)) {
            return Collections.emptyMap();
        }
        Map<ModelKey, NumberedNetworkInterface> vmVnicMap = new HashMap<>();
        for (NetworkEndpoint endPoint : pathEndPoints) {
            if (!endPoint.isUnknownIpEp() && ModelUtils.isVnic(endPoint.getModelKey())) {
                NumberedNetworkInterface nic = (NumberedNetworkInterface) session.get(endPoint.getModelKey(),
                        BaseCoreEntity.PropertyName._canonical.name()).get();
                ModelKey vm = ModelUtils.getVmForInterface(nic);
                vmVnicMap.put(vm, nic);
            }
        }
        return vmVnicMap;
    }

    /**
     * Fills the four maps for every physical or ACI VRF on the path, keyed by the VRF's key.
     * Fabric values are "fabricKey_fabricName" and device values are "deviceKey_deviceName".
     */
    private void populateVrfProps(Path path, Map<String, String> vrfRoles, Map<String, String> vrfFabric,
                                  Map<String, String> vrfDevice, Map<String, String> vrfVtepInfo,
                                  Map<String, String> vrfRRInfo){
        for (PathComponent pathCommponent : path.getPathNodes()) {
            // Each node gets its own try block, so a failing lookup for one node is logged and the
            // rest of the path is still processed.
            try {
                PathNode node = (PathNode) pathCommponent;
                ModelKey nodeMk = ModelKey.create(node.getNode().getId());
                if (isVRF(nodeMk)) {
                    logger.info("Populate Vrf Props for {}", nodeMk);
                    LogicalRouter vrf = (LogicalRouter) session.get(nodeMk,
                            BaseCoreEntity.PropertyName._canonical.name()).get();
                    if (null != vrf && (vrf.isPhysicalRouter() || vrf.isACIRouter())) {
                        RouterDevice rd = (RouterDevice) session.get(vrf.getRouterDevice().getModelKey(),
                                BaseCoreEntity.PropertyName._canonical.name()).get();
                        // fetch device to get role
                        if (null != rd) {
                            for (Reference deviceRef : rd.getAssociatedDevices()) {
                                if (ObjectType.CISCO_L3SWITCH_DEVICE.getNumber() == deviceRef.getModelKey().getObjectType() ||
                                        ObjectType.ACI_SWITCH.getNumber() == deviceRef.getModelKey().getObjectType() ||
                                        ObjectType.CISCO_N5K_DEVICE.getNumber() == deviceRef.getModelKey().getObjectType()) {
                                    CiscoL3SwitchDevice deviceEntity = (CiscoL3SwitchDevice) session.get(deviceRef.getModelKey(),
                                            BaseCoreEntity.PropertyName._canonical.name()).get();
                                    populateEVPNInfo(vrf, rd, vrfVtepInfo, vrfRRInfo, deviceEntity);
                                    if (null != deviceEntity && null != deviceEntity.getRole()) {
                                        vrfRoles.put(nodeMk.getKey(), deviceEntity.getRole());
                                    }
                                    if (null != deviceEntity && null != deviceEntity.getFabric()) {
                                        String fabricName = (String) session
                                                .retrieve(deviceEntity.getFabric().getModelKey(), BaseCoreEntity.PropertyName._name.name())
                                                .get();
                                        vrfFabric.put(nodeMk.getKey(), deviceEntity.getFabric().getModelKey().getKey() + "_" + fabricName);
                                    }
                                    if (null != deviceEntity) {
                                        vrfDevice.put(nodeMk.getKey(), deviceEntity.getModelKey().getKey() + "_" + deviceEntity.getName());
                                    }
                                    // Only the first associated device of a matching switch type
                                    // is used for a VRF.
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.info("Error in processing pathNode {}", pathCommponent);
                logger.error("Exception is ", e);
            }
        }
    }

    /**
     * A VRF is flagged as RR if any BGP neighbour of its router device is a route reflector
     * client. It is flagged as a VTEP only when some neighbour carries the "evpn" address family,
     * the VRF has an interface named "lo0.0" (case ignored), and the device has a non-empty
     * hardware VTEP mapping. Only the value "true" is ever written; a missing key means the flag
     * is not set.
     */
    private void populateEVPNInfo(LogicalRouter vrf, RouterDevice rd, Map<String, String> vrfVtepInfo,
                                  Map<String, String> vrfRRInfo, CiscoL3SwitchDevice deviceEntity) {
        try {
            boolean isRR = false;
            boolean isEvpn = false;
            boolean isLoopback = false;

            Set<BgpNeighbour> bgpNeighbours = null != rd.getRouterConfig() && null != rd.getRouterConfig().getBgpConfig() ? rd.getRouterConfig().getBgpConfig().getBgpNeighbours() : null;
            for (BgpNeighbour bn : CollectionUtils.emptyIfNull(bgpNeighbours)) {
                if (bn.isRouteReflectorClient()) {
                    isRR = true;
                }
                if (NullOrEmpty.isFalse(bn.getAddressFamilies()) && bn.getAddressFamilies().contains("evpn")) {
                    isEvpn = true;
                }
            }
            Iterator<Reference> iterator = vrf.getRouterInterfaces() == null ? null : vrf.getRouterInterfaces().iterator();
            while (iterator != null && iterator.hasNext()) {
                Reference riRef = iterator.next();
                RouterInterface ri = (RouterInterface) session.get(riRef.getModelKey(),
                        BaseCoreEntity.PropertyName._canonical.name()).get();
                if (ri != null && "lo0.0".equalsIgnoreCase(ri.getName())) {
                    isLoopback = true;
                    break;
                }
            }
            // add to map with key vrf model key --> "true"
            if (isRR) {
                vrfRRInfo.put(vrf.getModelKey().getKey(), "true");
            }

            if (isEvpn && isLoopback && NullOrEmpty.isFalse(deviceEntity.getHardwareVTEPMapping()) && deviceEntity.getHardwareVTEPMapping().size() > 0) {
                vrfVtepInfo.put(vrf.getModelKey().getKey(), "true");
            }
        } catch (Exception e) {
            logger.error("Unable to populate EVPN info", e);
        }
    }
    /**
     * Maps each VRF or DDR node on the path to the names of its neighbouring router interfaces.
     * The node before it gives the in interface and the node after it gives the out interface. For
     * the nodes [vnic, ri A, vrf, ri B, vnic], the vrf gets in=A and out=B. Results are keyed by
     * node key, so a node that appears twice keeps only its last entry.
     */
    private Map<ModelKey, InterfaceInfo> getVrfInterfaces(Path path) {
        Map<ModelKey, InterfaceInfo> vrfInterfaces = Maps.newHashMap();
        int i = 0;
        int size = path.getPathNodes().size();
        for (PathComponent pathCommponent : path.getPathNodes()) {
            try {
                PathNode node = (PathNode) pathCommponent;
                ModelKey nodeMk = ModelKey.create(node.getNode().getId());
                if (isVRF(nodeMk) || isDDR(nodeMk)) {
                    InterfaceInfo interfaceInfo = new InterfaceInfo(nodeMk);
                    // The first node has no predecessor, and the last node has no successor (see
                    // the i < size - 1 check), so their in or out interface stays null.
                    if (i > 0 && path.getPathNodes().get(i-1) != null) {
                        PathNode riPathNode = (PathNode) path.getPathNodes().get(i-1);
                        ModelKey riNodeMk = ModelKey.create(riPathNode.getNode().getId());
                        if (isRouterInterface(riNodeMk)) {
                            String inInfName = (String) session
                                    .retrieve(riNodeMk, BaseCoreEntity.PropertyName._name.name()).get();
                            if (NullOrEmpty.isFalse(inInfName)) {
                                interfaceInfo.inInterface = inInfName;
                            }
                        }
                    }
                    if (i < size - 1 && path.getPathNodes().get(i+1) != null) {
                        PathNode riPathNode = (PathNode) path.getPathNodes().get(i+1);
                        ModelKey riNodeMk = ModelKey.create(riPathNode.getNode().getId());
                        if (isRouterInterface(riNodeMk)) {
                            String outInfName = (String) session
                                    .retrieve(riNodeMk, BaseCoreEntity.PropertyName._name.name()).get();
                            if (NullOrEmpty.isFalse(outInfName)) {
                                interfaceInfo.outInterface = outInfName;
                            }
                        }
                    }
                    vrfInterfaces.put(nodeMk, interfaceInfo);
                }
            } catch (Exception e) {
                logger.error("Error in processing pathNode {} at index {}", pathCommponent, i, e);
            }
            // The index advances outside the try block, so a node that throws still counts and i
            // keeps matching the position used for the get(i-1) and get(i+1) lookups.
            i++;
        }
        return vrfInterfaces;
    }

    /**
     * Each key pair is (underlay, overlay). Both sides must have object type 96, the same type
     * isVRF tests, or the pair is skipped. The route info is attached to the overlay VRF, and a
     * one-way CONNECTIVITY edge is drawn from the overlay to the underlay.
     */
    private List<VRFRouteInfo> getEvpnOverlayInfo(Map<Pair<ModelKey, ModelKey>, RouteInfo> evpnRouteInfo) {
        List<VRFRouteInfo> vrfRouteInfos = Lists.newArrayList();
        if (NullOrEmpty.isTrue(evpnRouteInfo)) {
            return vrfRouteInfos;
        }
        // The whole loop shares one try block. An exception stops the remaining pairs, and only
        // the entries collected so far are returned.
        try {
            for (Pair<ModelKey, ModelKey> e : evpnRouteInfo.keySet()) {
                ModelKey underlayVrfMk = e.getLeft();
                ModelKey overlayVrfMk = e.getRight();

                if (underlayVrfMk == null || overlayVrfMk == null ||
                    underlayVrfMk.getObjectType() != 96 ||
                    overlayVrfMk.getObjectType() != 96) {
                    logger.warn("Unexpected pair received key={} value={}", underlayVrfMk, overlayVrfMk);
                    continue;
                }
                graphBuilder.addNode(underlayVrfMk.getKey());
                VRFRouteInfo vrfRouteInfo = new VRFRouteInfo(overlayVrfMk);
                vrfRouteInfo.setRouteInfos(Lists.newArrayList(evpnRouteInfo.get(e)));
                vrfRouteInfos.add(vrfRouteInfo);
                graphBuilder.addNode(overlayVrfMk.getKey());
                graphBuilder.addEdge(overlayVrfMk.getKey(), underlayVrfMk.getKey(), Edge.EdgeRelationship.CONNECTIVITY, Edge.EdgeDirection.UNI);
            }
        } catch (Exception e) {
            logger.error("Couldn't process evpn route information", e);
        }

        return vrfRouteInfos;
    }

    /**
     * Each route becomes its own VRFRouteInfo holding a single RouteInfo. One VRF can therefore
     * appear in several entries, one per route.
     */
    private List<VRFRouteInfo> getRouteInfos(Map<ModelKey, InterfaceInfo> vrfInterfaces, SetMultimap<ModelKey, Route> vrfToRoutes) {
        List<VRFRouteInfo> vrfRouteInfos = Lists.newArrayList();
        int i = 0;
        // Add the routes of nodes with object type 621 or 617
        vrfToRoutes.forEach((vrfMk, vrfToRoute) -> {
            Set<Route> routes = vrfToRoutes.get(vrfMk);
            routes.forEach(r -> {
                if (vrfMk.getObjectType() == 621 ||
                        vrfMk.getObjectType() == 617) {
                    VRFRouteInfo vrfRouteInfo = new VRFRouteInfo(vrfMk);
                    RouteInfo routeInfo = new RouteInfo();
                    if (NullOrEmpty.isFalse(r.getNetwork())) {
                        routeInfo.setNetwork(r.getNetwork());
                    }
                    if (NullOrEmpty.isFalse(r.getNextHop())) {
                        routeInfo.setNextHop(r.getNextHop());
                    }
                    if (null != r.getVpnLabel()) {
                        routeInfo.setVpnLabel(r.getVpnLabel());
                    }
                    if (null != r.getTransportLabel()) {
                        routeInfo.setTransportLabel(r.getTransportLabel());
                    }
                    vrfRouteInfo.setRouteInfos(Lists.newArrayList(routeInfo));
                    vrfRouteInfos.add(vrfRouteInfo);
                }
            });
        });
        for (Map.Entry<ModelKey, InterfaceInfo> vrfInterface : vrfInterfaces.entrySet()) {
            try {
                ModelKey nodeMk = vrfInterface.getKey();
                // A DDR node's routes are looked up under its distributed router's key. The
                // resulting VRFRouteInfo is still keyed by the path node itself.
                ModelKey vrfMk = getVrf(nodeMk);
                Set<Route> routes = vrfToRoutes.get(vrfMk);
                // When a VRF has no routes, it still gets one entry that holds only its interface
                // info. This keeps every VRF on the path in the output.
                if (NullOrEmpty.isTrue(routes)) {
                    logger.info("Route not found for node {} and vrf {} adding only In Interface", nodeMk, vrfMk);
                    VRFRouteInfo vrfRouteInfo = new VRFRouteInfo(nodeMk);
                    RouteInfo routeInfo = new RouteInfo();
                    routeInfo.interfaceInfo = vrfInterface.getValue();
                    vrfRouteInfo.setRouteInfos(Lists.newArrayList(routeInfo));
                    vrfRouteInfos.add(vrfRouteInfo);
                } else {
                    routes.forEach(route -> {
                        VRFRouteInfo vrfRouteInfo = new VRFRouteInfo(nodeMk);
                        RouteInfo routeInfo = new RouteInfo();
                        // An UnknownRoute contributes no network, next hop or labels. Only the
                        // interface info is attached.
                        if (!(route instanceof UnknownRoute)) {
                            routeInfo.setNetwork(route.getNetwork());
                            routeInfo.setNextHop(route.getNextHop());
                            if (null != route.getVpnLabel()) {
                                routeInfo.setVpnLabel(route.getVpnLabel());
                            }
                            if (null != route.getTransportLabel()) {
                                routeInfo.setTransportLabel(route.getTransportLabel());
                            }
                        }
                        routeInfo.interfaceInfo = vrfInterface.getValue();
                        vrfRouteInfo.setRouteInfos(Lists.newArrayList(routeInfo));
                        vrfRouteInfos.add(vrfRouteInfo);
                    });
                }
            } catch (Exception e) {
                logger.error("Error in processing pathNode {} at index {}", vrfInterface, i, e);
            }
            i++;
        }
        return vrfRouteInfos;
    }

    private boolean isVRF(ModelKey nodeMk) {
        return nodeMk.getObjectType() == 96;
    }

    private boolean isRouterInterface(ModelKey nodeMk) {
        return nodeMk.getObjectType() == 16;
    }

    private boolean isDDR(ModelKey nodeMk) {
        return nodeMk.getObjectType() == 50;
    }

    /**
     * A VRF resolves to itself. A DDR resolves to its distributed router, or falls back to its own
     * key when that router is absent. Any other type throws.
     */
    private ModelKey getVrf(ModelKey nodeMk) throws Exception {
        if (isVRF(nodeMk)) {
            return nodeMk;
        }
        if (isDDR(nodeMk)) {
            DeviceDistributedRouter ddr = (DeviceDistributedRouter) session
                    .get(nodeMk, BaseCoreEntity.PropertyName._canonical.name())
                    .get();
            if (ddr != null && ddr.getDistributedRouter() != null) {
                return ddr.getDistributedRouter().getModelKey();
            } else {
                return nodeMk;
            }
        }
        throw new RuntimeException("Unable to find vrf for node model key: " + nodeMk);
    }
}
