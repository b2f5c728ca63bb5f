package com.pelvanix.programs.topology;

import com.google.common.base.Throwables;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.datacontracts.IpAddressUI;
import com.pelvanix.datacontracts.LBVirtualServerEntityUI;
import com.pelvanix.datacontracts.ListView;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelVertex;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpV4Address;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.genericlb.core.GLBDeviceType;
import com.pelvanix.model.genericlb.core.LBCoreDevice;
import com.pelvanix.model.genericlb.core.LBCorePool;
import com.pelvanix.model.genericlb.core.LBCorePoolMember;
import com.pelvanix.model.genericlb.core.LBCoreServiceNode;
import com.pelvanix.model.genericlb.core.LBCoreVirtualServer;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.graph.PropertyBag;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsx.core.EdgeDevice;
import com.pelvanix.model.vmware.nsxt.core.NSXTTransportNode;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualPortgroupData;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

/**
 * Computes topology between two VMs
 */
public class ComputeVMToVMTopology extends BaseComputeTopology {
    private ModelKey key2;
    private final VMToVMTopologyUtils vmToVMTopologyUtils;
    /**
     * Parent VRF key to the keys of its NSX-T service routers, filled by processLogicalRouter.
     */
    private final ConcurrentMap<ModelKey, Set<ModelKey>> parentToSRMap;
    /**
     * Router key strings that are tagged IS_COLO_ROUTER when their node is added.
     */
    private final ConcurrentHashMap<String, Boolean> coloRouters;
    /**
     * VMC network and provider routers seen while processing logical routers, by key.
     */
    private final ConcurrentHashMap<ModelKey, IEntity> vmcGateways;

    /**
     * Method to add vip node to the graph
     */
    private void addLBVirtualServerNode(ModelKey key) {
        logger.info("in addLBVirtualServerNode for {}, {}", key, this.key2);
        Node node = new Node(key.getKey(), new PropertyBag());
        // Node to be sent to the UI
        LBVirtualServerEntityUI virtualServerEntityUI = new LBVirtualServerEntityUI();
        virtualServerEntityUI.setModelKey(key.getKey());

        try {
            LBCoreVirtualServer lbCoreVirtualServer = (LBCoreVirtualServer) session.get(key, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (null == lbCoreVirtualServer) {
                logger.error("Address {} is supposed to be of a load balancer VIP, but failed to find an object for the same", key);
                // This is thrown without a throws clause, so it is unchecked and lands in the
                // catch below. The node is then still added, with the generic name.
                throw new PathComputationException(5000, "Unable to determine path");
            }
            // A /32 prefix makes the destination a single host address.
            IpV4Address address = (IpV4Address) IpAddress.create(lbCoreVirtualServer.getDestIP().getIpAddress(), 32);
            virtualServerEntityUI.setName(lbCoreVirtualServer.getName());
            IpAddressUI destIpAddrUI = new IpAddressUI();
            destIpAddrUI.setIpAddress(address.getIpAddress());
            virtualServerEntityUI.setDestIP(destIpAddrUI);
            // get the source IP from the virtual server
            IpAddressUI sourceIpAddrUI = new IpAddressUI();
            sourceIpAddrUI.setIpAddress(lbCoreVirtualServer.getSourceIP().getIpAddress());
            virtualServerEntityUI.setSourceIP(sourceIpAddrUI);
            virtualServerEntityUI.setServicePort(lbCoreVirtualServer.getServicePort());
            virtualServerEntityUI.setLbType(lbCoreVirtualServer.getLbType());
            virtualServerEntityUI.setLbDeviceType(lbCoreVirtualServer.getLbDeviceType());
            //get the LBCorePool
            LBCorePool lbCorePool = (LBCorePool) session.get(lbCoreVirtualServer.getPool().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            if (null != lbCorePool) {
                logger.info("Found lbCorePool {}", lbCorePool.getObjectGuid());
                virtualServerEntityUI.setLoadBalancedAlgo(lbCorePool.getLbMethod());
                // get the pool members, process each one of them, and get the service node as well
                List<ModelKey> poolMemberMKs = lbCorePool.getPoolMembers().stream().map(pm -> pm.getModelKey()).collect(Collectors.toList());
                Iterable<IEntity> poolMemberEntities = sessionUtils.getEntities(poolMemberMKs, BaseCoreEntity.PropertyName._canonical.name()).get();
                for (IEntity pmEntity : poolMemberEntities) {
                    logger.info("Pool member entity: {}", pmEntity.getName());
                    LBCorePoolMember lbCorePoolMember = (LBCorePoolMember) pmEntity;
                    Map<String, String> pmFields = new HashMap<>();
                    pmFields.put("name", lbCorePoolMember.getName());
                    pmFields.put("modelKey", lbCorePoolMember.getModelKey().toString());
                    pmFields.put("pm_port", String.valueOf(lbCorePoolMember.getServicePort()));
                    pmFields.put("pm_state", lbCorePoolMember.getState().toString());
                    if (null != lbCorePoolMember.getLbServiceNode()) {
                        logger.info("lb service node is not null {}", lbCorePoolMember.getLbServiceNode().getObjectGuid());
                        LBCoreServiceNode lbCoreServiceNode = (LBCoreServiceNode) session.get(lbCorePoolMember.getLbServiceNode().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                        if (null != lbCoreServiceNode) {
                            //check if this has vm reference!
                            String epType = lbCoreServiceNode.getVmRef() != null ? "VM" : "Physical Server";
                            pmFields.put("ep_type", epType);
                            // The endpoint name defaults to the service node IP, or an empty
                            // string when it has none. It is replaced by the VM name when one can
                            // be found.
                            String epName = (lbCoreServiceNode.getIpAddress() != null ? lbCoreServiceNode.getIpAddress().getIpAddress() : "");
                            if (lbCoreServiceNode.getVmRef() != null) {
                                pmFields.put("ep_mk", lbCoreServiceNode.getVmRef().getModelKey().toString());
                                // get the name from the vmRef, as these ones seem to have it
                                if (NullOrEmpty.isTrue(lbCoreServiceNode.getVmRef().getName())) {
                                    logger.info("trying to get name for VM {}", lbCoreServiceNode.getVmRef().getModelKey());
                                    String vmName = (String) session.retrieve(lbCoreServiceNode.getVmRef().getModelKey(), BaseCoreEntity.PropertyName._name.name()).get();
                                    if (null != vmName) {
                                        logger.info("Got VM name as: {}", vmName);
                                        epName = vmName;
                                    } else {
                                        logger.info("failed to get vm name for {}, using the IP address", lbCoreServiceNode.getVmRef().getModelKey());
                                    }
                                } else {
                                    logger.info("service node ref has the vm name, using it");
                                    epName = lbCoreServiceNode.getVmRef().getName();
                                }
                            } else {
                                // "NONE" marks a member whose service node has no VM reference.
                                // When the service node itself is not found, no ep_* fields are
                                // set at all.
                                pmFields.put("ep_mk", "NONE");
                            }
                            pmFields.put("ep_name", epName);
                        }
                    } else {
                        logger.info("No service node info for {}", lbCorePoolMember.getLbServiceNode());
                    }
                    logger.info("Adding info for {}: {}", lbCorePoolMember.getName(), pmFields);
                    virtualServerEntityUI.addTargetInfo(lbCorePoolMember.getName(), pmFields);
                }
            } else {
                logger.info("Didnt find pool information for {}, returning whatever info we have", lbCoreVirtualServer.getPool().getModelKey());
            }
            ListView listView = new ListView();
            listView.setConfig(virtualServerEntityUI);
            node.setData(listView);
            graphBuilder.addNode(node);
            // For NSX-V, the VIP is attached to the host running the edge's active VM. The chain
            // goes through LB device, logical router, router device, the first associated edge
            // device, active VM and host.
            if (lbCoreVirtualServer.getLbDeviceType().equals(GLBDeviceType.NSXV)) {
                //search for NSX device, get the host and add that as a neighbour to the node
                // get the LBDevice
                Reference lbDeviceRef = lbCoreVirtualServer.getLbDevice();
                // get the nsx logical router
                LBCoreDevice lbCoreDevice = (LBCoreDevice) session.get(lbDeviceRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                logger.info("Got LBCoreDevice {}", lbCoreDevice.getObjectGuid());
                Reference lbLogicalRouterRef = lbCoreDevice.getLogicalRouterRef();
                LogicalRouter logicalRouter = (LogicalRouter) session.get(lbLogicalRouterRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                logger.info("Got logical router {}", logicalRouter.getObjectGuid());
                Reference routerDeviceRef = logicalRouter.getRouterDevice();
                RouterDevice routerDevice = (RouterDevice) session.get(routerDeviceRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                logger.info("Got router device {}", routerDevice.getObjectGuid());
                // Only the first associated device is followed.
                Reference edgeDeviceRef = (Reference) routerDevice.getAssociatedDevices().iterator().next();
                EdgeDevice edgeDevice = (EdgeDevice) session.get(edgeDeviceRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                logger.info("Got edge device {}", edgeDevice.getObjectGuid());
                Reference vmRef = edgeDevice.getActiveDevice();
                VirtualMachineData virtualMachineData = (VirtualMachineData) session.get(vmRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                logger.info("Got VM {}", virtualMachineData.getObjectGuid());
                Reference hostRef = virtualMachineData.getHost();
                logger.info("Got host {}", hostRef.getModelKey());
                //now, create a node for host and add an edge
                graphBuilder.addNode(hostRef.getModelKey().toString());
                logger.info("Added host node to graph for {}", hostRef.getModelKey());
                //now add an edge from node to host
                graphBuilder.addUndirectedEdge(lbCoreVirtualServer.getModelKey().getKey(), hostRef.getModelKey().getKey());
                logger.info("Added edge from virtual server {} to host {}", lbCoreVirtualServer.getModelKey(), hostRef.getModelKey());
            }
        } catch (Exception e) {
            logger.error("failed to find virtual server for {}", key, e);
            virtualServerEntityUI.setName("VirtualServer");
            ListView listView = new ListView();
            listView.setConfig(virtualServerEntityUI);
            node.setData(listView);
            graphBuilder.addNode(node);
        }
    }

    /**
     * function to process L2 network and add nodes
     *
     * @param key     MK of physical network
     * @param pathMks path so far
     */
    private void processLayer2Networks(ModelKey key, List<ModelKey> pathMks) {
        logger.info("Adding node {}", key);
        graphBuilder.addNode(key.getKey());
        Map<String, List<Vertex>> map = new HashMap<>();
        // Collects the layer2 networks of key under "l2n" and their vendor bridges under "bridge",
        // for the choice below.
        Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph)
                .start(key.getKey())
                .rel("layer2Networks")
                .store("l2n", map)
                .rel("bridgedNetworks.associatedVendorBridge")
                .store("bridge", map)
                .build();
        graphProgramHelper.process(processor, graphBuilder, false);
        ModelKey l2nMK = null;
        List<Vertex> networks = map.get("l2n");
        List<Vertex> bridges = map.get("bridge");
        // With vendor bridges present, a bridge network replaces the plain layer2 network only
        // when shouldProcessBridging allows it and a single bridge can be chosen. In every other
        // case the first layer2 network is used.
        if (!bridges.isEmpty()) {
            //we have vendor bridge, when bridge is hit?
            boolean ifRiOnSameL2 = shouldProcessBridging(pathMks, key, networks);
            if (ifRiOnSameL2) {
                if (bridges.size() == 1) {
                    l2nMK = ((ModelVertex) bridges.iterator().next()).getModelKey();
                } else {
                    //select based on epg host
                    //get DL2S
                    //get dvPortgroup for the DL2S
                    l2nMK = selectBridgeNetwork(key, bridges);
                }
            }
            // selectBridgeNetwork returns null when no single bridge matches the port group's EPG,
            // and bridging may also have been declined.
            if (l2nMK == null) {
                l2nMK = ((ModelVertex) networks.iterator().next()).getModelKey();
            }
        } else {
            //doing NSX flow
            l2nMK = ((ModelVertex) networks.iterator().next()).getModelKey();
        }
        if (null != l2nMK) { //todo: handle isolated network
            graphBuilder.addNode(l2nMK.getKey());
            graphBuilder.addUndirectedEdge(key.getKey(), l2nMK.getKey());
        }
    }

    /**
     * Decides whether the bridge network should be used instead of the plain layer2 network. It
     * looks for a router interface next to the switch key in the path and returns true only when
     * that interface has no layer2 network or a different one from the first entry in networks.
     * Any failure, including a failed lookup, gives false.
     */
    private boolean shouldProcessBridging(List<ModelKey> pathMks, ModelKey key, List<Vertex> networks) {
        try {
            //start traversing pathMks from key, till get DL2S (ignore) or RI on same or other layer2
            ListIterator<ModelKey> iterator = pathMks.listIterator();
            ModelKey riMk = null;
            boolean deviceL2SwitchFound = false;
            while (iterator.hasNext()) {
                ModelKey next = iterator.next();
                if (next.equals(key)) {
                    deviceL2SwitchFound = true;
                    continue;
                }
                if (deviceL2SwitchFound && next.getObjectType() == 500)
                    return false;
                if (deviceL2SwitchFound && next.getObjectType() == 16) {
                    riMk = next;
                    break;
                }
            }
            if (riMk == null) {
                // No break happened, so the iterator is now at the end of the list. This pass
                // walks back from there. Keys after key are skipped again until key is passed, so
                // it finds the type 16 key nearest before key. Example: [vm, r(16), key, vm2]
                // selects r.
                deviceL2SwitchFound = false;
                while (iterator.hasPrevious()) {
                    ModelKey previous = iterator.previous();
                    if (previous.equals(key)) {
                        deviceL2SwitchFound = true;
                        continue;
                    }
                    if (deviceL2SwitchFound && previous.getObjectType() == 500)
                        return false;
                    if (deviceL2SwitchFound && previous.getObjectType() == 16) {
                        riMk = previous;
                        break;
                    }
                }
            }
            if (riMk == null) {
                return false;
            }
            RouterInterface ri = (RouterInterface) session.get(riMk, BaseCoreEntity.PropertyName._canonical.name())
                    .get();
            if (ri == null) return false;
            if (ri.getLayer2Network() == null) return true;
            ModelVertex l2mk = (ModelVertex) networks.iterator().next();
            return !l2mk.getModelKey().equals(ri.getLayer2Network().getModelKey());
        } catch (Exception e) {
            logger.error("Unable to check if ri are on same layer2", e);
            return false;
        }
    }

    /**
     * @param dl2sMK DL2S model key
     * @return select layer2 network, having vendor bridge
     */
    private ModelKey selectBridgeNetwork(ModelKey dl2sMK, List<Vertex> bridges) {

        try {
            //selecting based on epg name present on L2 network
            Processor<Vertex, Vertex> processor1 = new PathProcessorBuilder(modelGraph)
                    .start(dl2sMK.getKey())
                    .rel("distributedVirtualPortgroup")
                    .build();
            List<ModelVertex> dvpgs = graphProgramHelper.process(processor1, graphBuilder, false);
            if (NullOrEmpty.isFalse(dvpgs)) {
                ModelKey dvpgMK = dvpgs.get(0).getModelKey();
                String dvpgName = (String) session.retrieve(dvpgMK, BaseCoreEntity.PropertyName._name.name()).get();
                // A name with exactly three '|' separated parts carries the EPG name in the third
                // part. For example, "a|b|c" gives "c". Any other shape falls back to the EPG of
                // the first vnic that has one.
                String[] dvpgParts = dvpgName.split("\\|");
                String epgNameFromDVPG = null;
                if (dvpgParts.length != 3) {
                    logger.warn("DVPG name not as per format {} ", dvpgName);
                    //get dvpg's vnic
                    DistributedVirtualPortgroupData dvpg = (DistributedVirtualPortgroupData) session.get(dvpgMK, BaseCoreEntity.PropertyName._canonical.name()).get();
                    if (dvpg != null) {
                        for (Reference vnicRef : dvpg.getVnics()) {
                            Vnic vnic = (Vnic) session.get(vnicRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                            if (vnic != null && vnic.getEpg() != null) {
                                epgNameFromDVPG = (String) session.retrieve(vnic.getEpg().getModelKey(), BaseCoreEntity.PropertyName._name.name()).get();
                                logger.info("Got epg {} from dvpg {}", epgNameFromDVPG, dvpgName);
                                break;
                            }
                        }
                    }
                    if (epgNameFromDVPG == null) {
                        logger.warn("Could not determine epg from dvpg {}", dvpgName);
                        return null;
                    }
                } else {
                    epgNameFromDVPG = dvpgParts[2];
                }
                // A set, so a bridge matched by several EPGs with the same name counts once.
                Set<ModelKey> bridgeMKs = new HashSet<>();
                for (Vertex v : bridges) {
                    ModelKey currBridgeMK = ((ModelVertex) v).getModelKey();
                    Processor<Vertex, Vertex> processor2 = new PathProcessorBuilder(modelGraph)
                            .start(currBridgeMK.getKey())
                            .rel("epgs")
                            .build();
                    List<ModelVertex> epgs = graphProgramHelper.process(processor2, graphBuilder, false);
                    if (NullOrEmpty.isFalse(epgs)) {
                        for (ModelVertex epgMV : epgs) {
                            String epgName = epgMV.getName();
                            if (epgNameFromDVPG.equals(epgName)) {
                                bridgeMKs.add(currBridgeMK);
                            }
                        }
                    }
                }
                // Only a single matching bridge is returned. Zero or several matches return null,
                // and the caller then falls back to the first layer2 network.
                if (bridgeMKs.size() == 1) {
                    ModelKey bridgeMK = bridgeMKs.iterator().next();
                    logger.info("Found 1 bridgeNetwork {} for DVPG {}", bridgeMK.getKey(), dvpgMK.getKey());
                    return bridgeMK;
                } else {
                    logger.warn("Found {} bridgeNetwork(s) for DVPG {}", bridgeMKs.size(), dvpgMK.getKey());
                    //TODO - remove below logging after all testing is done. This should not happen
                    if (bridgeMKs.size() > 1) {
                        StringBuilder sb = new StringBuilder();
                        for (ModelKey mk : bridgeMKs) {
                            sb.append(mk.getKey()).append(" ");
                        }
                        logger.warn("Bridgenetworks : {}", sb.toString());
                    }
                }
            } else {
                logger.warn("No DVPG associated to DL2S {}", dl2sMK.getKey());
            }
        } catch (Exception ex) {
            // Rethrows the exception as is if it is unchecked, otherwise wrapped in a
            // RuntimeException. The null return below is reached only when nothing was thrown.
            Throwables.propagate(ex);
        }
        return null;
    }

    public void processLogicalRouter(ModelKey key) {
        logger.info("Adding node {}", key);
        //process the edge router, which in turn has an edge device
        //add the edge router
        graphBuilder.addNode(key.getKey());
        try {
            //get the router
            LogicalRouter router = (LogicalRouter) session.get(key, BaseCoreEntity.PropertyName._canonical.name()).get();
            // Routers listed in coloRouters, looked up by key string, are tagged for the UI. The
            // existing property bag is kept when the node already has one.
            if (coloRouters.containsKey(key.getKey())) {
                Node n = graphBuilder.getNode(key.getKey());
                PropertyBag properties = n.getPropertyBag() != null ? n.getPropertyBag() : new PropertyBag();
                properties.setProperty("IS_COLO_ROUTER", "true");
                n.setPropertyBag(properties);
            }
            // VMC network and provider routers are tied to hosts and recorded in vmcGateways. This
            // happens before and independently of the edge or service router handling below.
            if (router.isVMCNetwork() || router.isVMCProvider()) {
                associateHostWithCloudBasedRouters(key, router, false);
                vmcGateways.put(key, router);
            }
            if (router.isEdgeRouter()) {
                Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph)
                        .start(key.getKey())
                        .rel("routerDevice.associatedDevices.servers")
                        .build();
                List<ModelVertex> servers = graphProgramHelper.process(processor, graphBuilder, false);
                // An edge router without edge VMs cannot be placed on a host, so path computation
                // is aborted with the router's name, or its key when the name is empty.
                if (servers.isEmpty()) {
                    String routerName = (String)session.retrieve(key, BaseCoreEntity.PropertyName._name.name()).get();
                    String error = String.format("No Edge VMs for edge Router %s", NullOrEmpty.isTrue(routerName) ? key : routerName);
                    logger.error(error);
                    throw new RuntimeException(error);
                }
                //take first edge vm and add host
                ModelKey edgeVM = servers.iterator().next().getModelKey();
                VirtualMachineData vm = (VirtualMachineData) session.get(edgeVM, BaseCoreEntity.PropertyName._canonical.name()).get();
                if (vm != null) {
                    //add host of edgeVM as bidirectional edge
                    logger.info("Adding edge node {} to node {}", key, vm.getHost().getModelKey());
                    graphBuilder.addNode(vm.getHost().getModelKey().getKey());
                    graphBuilder.addUndirectedEdge(key.getKey(), vm.getHost().getModelKey().getKey());
                }
            } else if (router.getSubTypesEnum().contains(ObjectType.NSXT_SERVICE_ROUTER)) {
                NSXTTransportNode transportNode = vmToVMTopologyUtils.getTransportNode(modelGraph, key, ObjectType.NSXT_SERVICE_ROUTER);
                if (transportNode != null) {
                    //add transport node bidirectional edge
                    String tnKey = transportNode.getModelKey().getKey();
                    logger.info("Adding Edge vrf {} <-> tn {}", key, tnKey);
                    graphBuilder.addNode(tnKey);
                    graphBuilder.addUndirectedEdge(key.getKey(), tnKey);
                } else {
                    logger.warn("Transport node not found for NSX-T SR {}", key);
                }
                ModelKey parentVRFMk = router.getParentVrf() == null ? null : router.getParentVrf().getModelKey();
                if (parentVRFMk != null) {
                    // Several service routers can share one parent VRF, so each key is added to
                    // that parent's set.
                    if (parentToSRMap.containsKey(parentVRFMk)) {
                        parentToSRMap.get(parentVRFMk).add(key);
                    } else {
                        Set<ModelKey> srMKs = new HashSet<>();
                        srMKs.add(key);
                        parentToSRMap.put(parentVRFMk, srMKs);
                    }
                } else {
                    logger.warn("Parent vrf not found for NSX-T SR {}", key);
                }
            }
        } catch (Exception ex) {
            logger.error("Exception occured in path computation", ex);
            // Unchecked exceptions are rethrown unchanged, and checked ones are wrapped in a
            // RuntimeException, so callers only ever see unchecked failures.
            Throwables.propagateIfInstanceOf(ex, RuntimeException.class);
            throw new RuntimeException(ex);
        }
    }
}
