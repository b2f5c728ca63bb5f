package com.pelvanix.programs.topology;

import akka.dispatch.ExecutionContexts;
import akka.dispatch.Futures;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Iterables;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.datacontracts.ListView;
import com.pelvanix.datacontracts.UnknownEntityUI;
import com.pelvanix.datacontracts.PelvanixBaseUiObject;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelVertex;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.UnknownEntity;
import com.pelvanix.model.core.layer3.MultiPathNode;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.genericlb.core.LBCorePool;
import com.pelvanix.model.genericlb.core.LBCoreVirtualServer;
import com.pelvanix.model.genericlb.core.VirtualServerNIC;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.graph.PathComponent;
import com.pelvanix.model.graph.PathNode;
import com.pelvanix.model.graph.PropertyBag;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programlibrary.TransformFunctionLibrary;
import com.pelvanix.programs.topology.path.NetworkEndpoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import scala.concurrent.Future;

public class ComputeVMToVMTopology extends BaseComputeTopology {
    private final VMToVMTopologyUtils vmToVMTopologyUtils;

    /**
     * Processes each node of the path according to its object type.
     *
     * @param path
     * @param vmVnicMap
     * @return the futures of the relation lookups started for the path nodes
     * @throws Exception
     */
    private List<Future<List<ModelVertex>>> processLogicalPath(
        Path path, Map<ModelKey, NumberedNetworkInterface> vmVnicMap) throws Exception {
        List<Future<List<ModelVertex>>> futures = new ArrayList<>();

        List<ModelKey> switchPorts = new ArrayList<>();
        // Keys of every path node, taken before dummy DDR nodes are skipped and before multi-path
        // nodes are filtered out, so processLayer2Networks sees the full path.
        final List<ModelKey> pathNodesMks = path.getPathNodes().stream()
            .map(pathComponent -> ModelKey.create(((PathNode) pathComponent).getNode().getId()))
            .collect(Collectors.toList());

        // Traverse all path nodes
            for (PathComponent pc : path.getPathNodes()) {
                if (pc instanceof PathNode) {
                    PathNode pn = (PathNode) pc;
                    // Dummy DDR nodes are skipped
                    if (pn.getNode().getPropertyBag().getProperty("dumyDDR") != null) {
                        logger.info("In processLogicalPath, skipping processing of Dummy DDR node {}", pn.getNode());
                        continue;
                    }

                    ModelKey key = ModelKey.create(pn.getNode().getId());
                    logger.info("Processing Path Node {}", key);

                    switch (ObjectType.valueOf(key.getObjectType())) {
                        case AWS_INSTANCE:
                            futures.add(process(key, "vpc"));
                            futures.add(process(key, "vnics"));
                            break;

                        case VM:
                            futures.add(process(key, "vnics"));
                            // NSX-T is tested before Policy. The "host" lookup is made only when
                            // the VNIC matches neither.
                            if (isEndPointManagedByNSXT(key, vmVnicMap)) {
                                vmToVMTopologyUtils.processVMFromNSXT(modelGraph, graphBuilder, key);
                            } else if (isEndPointManagedByPolicy(key, vmVnicMap)) {
                                vmToVMTopologyUtils.processVMFromPolicy(modelGraph, graphBuilder, key);
                            } else {
                                futures.add(process(key, "host"));
                            }
                            break;
                        // These types get no node or lookup of their own here.
                        case VNIC:
                        case HOST_LPORT:
                            break;
                        case AWS_INTERFACE:
                            processAWSInterface(key);
                            break;
                        case AWS_ROUTE_TABLE:
                            futures.add(process(key, "vpc"));
                            break;

                        case AWS_VPN_GATEWAY:
                            futures.add(process(key, "vpcs"));
                            break;

                        case AWS_INTERNET_GATEWAY:
                            futures.add(process(key, "vpcs"));
                            break;

                        case AWS_VPC_PEERING_CONNECTION:
                            graphBuilder.addNode(key.getKey());
                            break;

                        case VMWARE_HOST_DEVICE_L2_SWITCH:
                            futures.add(process(key, "host"));
                            futures.add(process(key, "distributedVirtualPortgroup"));
                            futures.add(process(key, "standardPortgroup"));
                            processLayer2Networks(key, pathNodesMks);
                            break;

                        case ROUTER_INTERFACE:
                            futures.add(process(key, "router"));
                            break;

                        case DEVICE_DISTRIBUTED_ROUTER:
                            futures.add(process(key, "host"));
                            futures.add(process(key, "distributedRouter"));
                            break;

                        case LOGICAL_ROUTER:
                            processLogicalRouter(key);
                            break;

                        case SWITCH_PORT:
                            switchPorts.add(key);
                            break;

                        case IPSEC_VPN_TUNNEL:
                            graphBuilder.addNode(key.getKey());
                            break;
                        case VMC_AWS_DX_CONNECTION:
                            PropertyBag properties = new PropertyBag();
                            // Only NUM_VIFS is carried over from the path node's properties.
                            properties.setProperty("NUM_VIFS", pn.getNode().getPropertyBag().getProperty(
                                "NUM_VIFS"));
                            graphBuilder.addNode(key.getKey(), properties);
                            break;
                        case UNKNOWN_ENTITY:
                            addUnknownNode(key);
                            break;
                        case ENDPOINT_IP_ENTITY:
                        case UNKNOWN_IP_ADDRESS:
                            addUnknownIpAddressNode(key);
                            break;
                        case VIRTUAL_SERVER:
                            addLBVirtualServerNode(key);
                            break;
                        case KUBERNETES_POD:
                            futures.add(process(key, "cif"));
                            futures.add(process(key, "nodeRef"));
                            vmToVMTopologyUtils.processK8sPod(modelGraph, graphBuilder, key, session);
                            break;

                        case MULTI_PATH_NODE:
                            futures.add(processMultiPathNode(pn.getNode()));
                            break;
                        case VELOCLOUD_GATEWAY:
                        case VELOCLOUD_EDGE:
                            graphBuilder.addNode(key.getKey());
                            break;
                        case ARISTA_HARDWARE_VTEP_L2_BRIDGE:
                            futures.add(process(key, "hardwareVTEP"));
                            break;
                        case VMKNIC:
                            futures.add(process(key, "server"));
                            break;
                        // Types without a case are logged and add nothing to the graph.
                        default:
                            logger.error("Unknown object type in path node key {}", key);
                            break;
                    }
                }
            }

        // Switch ports are handled after the traversal so that transport nodes added synchronously
        // in the loop already exist when processSwitchPort checks for them.
        processSwitchPort(switchPorts, futures);
        // Multi-path nodes are removed only after the loop, not while iterating the same list.
        // Their futures hold the Node itself, so they do not depend on it staying in the path.
        filterMultiPathNode(path);
        return futures;
    }

    private void processSwitchPort(List<ModelKey> switchPorts, List<Future<List<ModelVertex>>> futures) {
        for (ModelKey key : switchPorts) {
            graphBuilder.addNode(key.getKey());
            Reference tn = (Reference) entityUtils.getRelatedObject(modelGraph, key,
                "device.nodes->transportNode", Reference.class);
            String tnMk = tn == null ? null : tn.getModelKey().getKey();
            // A direct pnic-to-transport-node edge is added only when the transport node is
            // already in the graph. A missing relation or an absent node falls back to a "device"
            // lookup.
            if (tnMk != null && graphBuilder.isNodeExist(tnMk)) {
                logger.info("adding edge between pnic {} and tn {}", key, tn.getModelKey());
                graphBuilder.addNode(tnMk);
                graphBuilder.addUndirectedEdge(key.getKey(), tnMk);
            } else {
                futures.add(process(key, "device"));
            }
        }
    }

    private void filterMultiPathNode(Path path) {
        //remove multi path nodes from the path
        Iterables.removeIf(path.getPathNodes(),
            pathComponent -> shouldRemovePathNode(pathComponent)
        );
    }

    private static boolean shouldRemovePathNode(PathComponent pathnode) {
        if (!(pathnode instanceof PathNode)) {
            return false;
        }
        PathNode pn = (PathNode) pathnode;
        return pn != null
            && pn.getNode() != null
            && pn.getNode().getData() instanceof MultiPathNode;
    }

    private Future<List<ModelVertex>> processMultiPathNode(Node node) {
        // Runs on the executor and always yields an empty list. Its work is the nodes and edges
        // added to graphBuilder, so whoever waits on this future waits for those edges.
        return Futures.future(() -> {
            MultiPathNode multiPathNode = (MultiPathNode) node.getData();
            Reference sourceNode = multiPathNode.getSourceNode();
            Reference destNode = multiPathNode.getDestNode();
            List<List<Reference>> viaEntities = multiPathNode.getViaEntities();
            logger.info("Processing Multi Path Node with source {}, dest {}, viaEntities {}",
                sourceNode, destNode, viaEntities);
            // With no via entities the result is a single direct edge from source to dest.
            if (NullOrEmpty.isTrue(viaEntities)) {
                if (!graphBuilder.isNodeExist(sourceNode.getModelKey().getKey())) {
                    graphBuilder.addNode(sourceNode.getModelKey().getKey());
                }
                if (!graphBuilder.isNodeExist(destNode.getModelKey().getKey())) {
                    graphBuilder.addNode(destNode.getModelKey().getKey());
                }
                graphBuilder.addDirectedEdge(sourceNode.getModelKey().getKey(), destNode.getModelKey().getKey());
                return Collections.emptyList();
            }

            // Each inner list is a chain and must hold at least one entry. For vias [A, B] the
            // edges are S->A, A->B and B->D. With one entry A they are S->A and A->D.
            for (List<Reference> vias : viaEntities) {
                String first = vias.get(0).getModelKey().getKey();
                graphBuilder.addNode(first);
                String curr = first;
                for (int i = 1; i < vias.size(); i++) {
                    String next = vias.get(i).getModelKey().getKey();
                    graphBuilder.addNode(next);
                    graphBuilder.addDirectedEdge(curr, next);
                    curr = next;
                }
                if (!graphBuilder.isNodeExist(sourceNode.getModelKey().getKey())) {
                    graphBuilder.addNode(sourceNode.getModelKey().getKey());
                }
                graphBuilder.addDirectedEdge(sourceNode.getModelKey().getKey(), first);
                if (!graphBuilder.isNodeExist(destNode.getModelKey().getKey())) {
                    graphBuilder.addNode(destNode.getModelKey().getKey());
                }
                // curr is the last entry of the chain here.
                graphBuilder.addDirectedEdge(curr, destNode.getModelKey().getKey());
            }
            return Collections.emptyList();
        }, ExecutionContexts.fromExecutor(executor));
    }

    /**
     * Adds the AWS interface node and links its subnet and vpc.
     *
     * @param interfaceKey
     */
    private void processAWSInterface(ModelKey interfaceKey) {
        logger.info("Adding node {}", interfaceKey);
        graphBuilder.addNode(interfaceKey.getKey());

        //then layer2network (subnet)
        Map<String, List<Vertex>> map = new HashMap<>();
        // Walks interface -> layer2Network -> vpc and stores the vertices reached at each step
        // under "l2n" and "vpc".
        Processor<Vertex, Vertex> p = new PathProcessorBuilder(modelGraph)
            .start(interfaceKey.getKey())
            .rel("layer2Network").store("l2n", map)
            .rel("->vpc").store("vpc", map)
            .build();
        graphProgramHelper.process(p, graphBuilder, false);
        final List<Vertex> subnets = map.get("l2n");
        final List<Vertex> vpc = map.get("vpc");
        // Only the first subnet and the first vpc are used. If either is missing, the interface
        // node is left without edges. The interface is linked to the vpc, not to the subnet.
        if (NullOrEmpty.isFalse(subnets) && NullOrEmpty.isFalse(vpc)) {
            ModelKey subnetMk = ((ModelVertex) subnets.get(0)).getModelKey();
            ModelKey vpcMk = ((ModelVertex) vpc.get(0)).getModelKey();
            graphBuilder.addNode(subnetMk.getKey());
            graphBuilder.addNode(vpcMk.getKey());
            graphBuilder.addUndirectedEdge(subnetMk.getKey(), vpcMk.getKey());
            graphBuilder.addUndirectedEdge(interfaceKey.getKey(), vpcMk.getKey());
        }
    }

    @VisibleForTesting
    boolean isEndPointManagedByNSXT(ModelKey vmKey, Map<ModelKey, NumberedNetworkInterface> vmVnicMap) {
        // False for a null or empty map and for VMs without an entry. True only when both the nic
        // type and its layer 2 network type match.
        if (NullOrEmpty.isTrue(vmVnicMap) || !vmVnicMap.containsKey(vmKey)) {
            return false;
        }
        NumberedNetworkInterface nic = vmVnicMap.get(vmKey);
        if (nic != null && nic.getModelKey().getObjectType() == 18
            && nic.getLayer2Network() != null
            && nic.getLayer2Network().getModelKey().getObjectType()
            == 191) {
            logger.info("VNIC is managed by NSX-T {}", nic.getModelKey().getKey());
            return true;
        }
        return false;
    }

    @VisibleForTesting
    boolean isEndPointManagedByPolicy(ModelKey vmKey, Map<ModelKey, NumberedNetworkInterface> vmVnicMap) {
        // Same checks as isEndPointManagedByNSXT, but with a different layer 2 network type, so at
        // most one of the two can hold for a nic.
        if (NullOrEmpty.isTrue(vmVnicMap) || !vmVnicMap.containsKey(vmKey)) {
            return false;
        }
        NumberedNetworkInterface nic = vmVnicMap.get(vmKey);
        if (nic != null && nic.getModelKey().getObjectType() == 18
            && nic.getLayer2Network() != null
            && nic.getLayer2Network().getModelKey().getObjectType()
            == 950) {
            logger.info("VNIC is managed by Policy {}", nic.getModelKey().getKey());
            return true;
        }
        return false;
    }

    private void addUnknownNode(ModelKey key) {
        Node node = new Node(key.getKey(), new PropertyBag());
        final Class<PelvanixBaseUiObject>
            uiClass = (Class) TransformFunctionLibrary.getObjectTypeUiClassMap().get(ObjectType.UNKNOWN_ENTITY.getNumber());
        final UnknownEntityUI unknownEntityUI = (UnknownEntityUI)
            TransformFunctionLibrary.convertCanonicalObjectToUiObject(uiClass, key.getCustomerId(), entitySource)
                .apply(new UnknownEntity(key.getCustomerId()));
        ListView listView = new ListView();
        listView.setConfig(unknownEntityUI);
        node.setData(listView);
        graphBuilder.addNode(node);
    }

    private void addUnknownIpAddressNode(ModelKey key) {
        Node node = new Node(key.getKey(), new PropertyBag());
        UnknownEntityUI unknownEntityUI = new UnknownEntityUI();
        // The UI name comes from the key alone, with no lookup.
        unknownEntityUI.setModelKey(key.getKey());
        // An object id of 0 stands for the Internet, otherwise it is the IP address
        String name = "";
        if (key.getObjectId() == 0) {
            name = "Internet";
        } else {
            long ipLong = key.getObjectId();
            name = IpAddressUtils.longToIp(ipLong);
        }
        unknownEntityUI.setName(name);
        ListView listView = new ListView();
        listView.setConfig(unknownEntityUI);
        node.setData(listView);
        graphBuilder.addNode(node);
    }

    private void addLBRouteInfo(Path path, NetworkEndpoint begin, NetworkEndpoint end) throws Exception {
        //if one of them is VS then set the route info on the path
        LBCoreVirtualServer vs = null;
        ModelKey vsNicKey = null;
        // begin is checked first, so if both ends are VS NICs the begin NIC is used.
        if (ModelUtils.isVSNic(begin.getModelKey())) {
            vsNicKey = begin.getModelKey();
        } else if (ModelUtils.isVSNic(end.getModelKey())) {
            vsNicKey = end.getModelKey();
        }
        if (vsNicKey != null) {
            // Failures of these two lookups are not caught here and leave through throws
            // Exception.
            VirtualServerNIC nic = (VirtualServerNIC)
                session.get(vsNicKey, BaseCoreEntity.PropertyName._canonical.name()).get();
            vs = (LBCoreVirtualServer)
                session.get(nic.getVsRef().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
        }

        if (null != vs) {
            String lbRouteString = "";
            // The next hop always comes from begin, whichever end is the VS NIC. With no next hop
            // the value is "GATEWAY=>DIRECT".
            lbRouteString = "GATEWAY=>" + ((begin.getNextHop() != null) ? begin.getNextHop() : "DIRECT");
            // A failed pool lookup is only logged. The property is still set, just without the
            // LB_ALGO line, e.g. "GATEWAY=>DIRECT" instead of "GATEWAY=>DIRECT\nLB_ALGO=>...".
            try {
                LBCorePool lbCorePool = (LBCorePool)
                    session.get(vs.getPool().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                if (null != lbCorePool) {
                    lbRouteString += "\nLB_ALGO=>" + lbCorePool.getLbMethod().toString();
                }
            } catch (Exception e) {
                logger.error("Failed to find LBCorePool for {}", vs.getModelKey());
            }
            logger.info("Setting property LB_ROUTE_INFO as {}", lbRouteString);
            path.getPropertyBag().setProperty("LB_ROUTE_INFO", lbRouteString);
        } else {
            // When neither end is a VS NIC, the path gets no LB_ROUTE_INFO.
            logger.info("failed to find endpoint to use {}, {}", begin, end);
        }

    }

}
