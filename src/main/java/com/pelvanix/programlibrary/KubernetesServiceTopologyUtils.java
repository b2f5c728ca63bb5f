/*
 * Builds a Kubernetes service topology graph. It starts from a service's pods and walks outward
 * through NSX-T objects, writing results into caller-supplied concurrent collections and into the
 * shared GraphBuilder. Pods yield their nodes and logical ports, ports yield layer 2 networks, and
 * layer 2 networks yield tier-1 routers through their gateway interfaces. Tier-1 routers yield
 * tier-0 routers through their default gateway VRFs, and each tier-0 is then chained to physical
 * routers, the NSX-T manager, its compute managers and an unknown-IP node. The port-to-entity map
 * filled by the pod and node steps must be complete before the layer 2 step reads it, and the
 * manager set filled by the tier-0 step is what the master-node lookup queries by. Problem counts
 * for nodes and routers are attached to property bags through search queries.
 */
package com.pelvanix.programlibrary;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.BatchOperation;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.GenericTag;
import com.pelvanix.model.core.NSXTLogicalPort;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.kubernetes.KubernetesNode;
import com.pelvanix.model.core.kubernetes.KubernetesPod;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.KubernetesNodeDO;
import com.pelvanix.model.denormalized.NSXTLogicalPortDO;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.denormalized.RouterDO;
import com.pelvanix.model.graph.Edge;
import com.pelvanix.model.graph.GraphBuilder;
import com.pelvanix.model.graph.PropertyBag;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsxt.core.NSXTLayer2Network;
import com.pelvanix.model.vmware.nsxt.core.NSXTManager;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.common.QueryException;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.eclipse.jetty.util.ConcurrentHashSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KubernetesServiceTopologyUtils {
    private final Logger logger = LoggerFactory.getLogger(KubernetesServiceTopologyUtils.class);
    /**
     * Tag key and tag value used by the fallback in addMasterNodesFromVM. A VM whose job tag has a
     * value equal to master, ignoring case, is treated as a Kubernetes master.
     */
    private static final String JOB = "job";
    private static final String MASTER = "master";
    /**
     * Property name set on a graph node to hold a master's model key. It goes on the layer 2
     * network node in the role-based path and on each Kubernetes node entity's graph node in the
     * VM fallback.
     */
    private static final String MASTER_NODE = "master_node";
    /**
     * Property names set on router graph nodes. is_physical separates hops added past the tier-0
     * service router, and nat_enabled copies the router's NAT flag.
     */
    public static final String IS_PHYSICAL = "is_physical";
    public static final String NAT_ENABLED = "nat_enabled";
    /**
     * Compared case-insensitively against each entry of a Kubernetes node's roles list to detect a
     * master.
     */
    private static final String K8S_MASTER = "K8S_Master";

    /**
     * Set to true on the directed edges that getPathFromTier0ToVCAndNSXT adds in place of
     * undirected connectivity edges when isPartial is true.
     */
    private static final String IS_PARTIAL = "isPartial";
    /**
     * Three placeholders, filled as node, service, node. The query matches problems on that
     * service's pods running on that node, or on the node itself.
     */
    public static final String KUBERNETES_PODS_AND_NODES_WITH_PROBLEMS = "open problems where Related Entity " +
        "in (Kubernetes pod where nodeRef.modelkey = '%s' and services.modelkey = '%s') or Related Entity " +
        "in (kubernetes node where modelkey = '%s') ";
    /**
     * Single-placeholder template of the kind genericResponsePropertyBag fills with one entity
     * key.
     */
    public static final String ENTITY_WITH_PROBLEMS = "Open Problem where relatedEntities.modelKey.key = '%s'";
    /**
     * Two placeholders, filled as service then node. It counts the service's pods on that node
     * that have a problem set.
     */
    public static final String PODS_WITH_PROBLEMS = "Kubernetes Pod where services.modelkey = '%s' and nodeRef.modelkey = '%s' " +
        "and Problem is set";
    /**
     * Property bag keys under which genericResponsePropertyBagForNodes stores the pod problem
     * count and the query that produced it.
     */
    public static final String PODS_WITH_PROBLEMS_COUNT = "PODS_WITH_PROBLEMS";
    public static final String PODS_WITH_PROBLEMS_QUERY = "PODS_WITH_PROBLEMS_QUERY";
    private final SessionUtils sessionUtils;
    private final GraphBuilder graphBuilder;
    private final SearchUtils searchUtils;
    private final QueryRunner queryRunner;
    private final int customerId;
    private final IReadSession session;
    /**
     * Shared by every method that batches work. Each of them submits its tasks and then calls
     * complete() before returning, and getKubernetesMasterNodes runs two such batches in turn
     * through this same object.
     */
    private final BatchOperation batchOperation;

    public KubernetesServiceTopologyUtils(SessionUtils sessionUtils,GraphBuilder graphBuilder, SearchUtils searchUtils,
                                          QueryRunner queryRunner,IReadSession session, int customerId,
                                          ListeningExecutorService executorService) {
        this.sessionUtils = sessionUtils;
        this.graphBuilder = graphBuilder;
        this.searchUtils = searchUtils;
        this.queryRunner = queryRunner;
        this.session = session;
        this.customerId = customerId;
        this.batchOperation = new BatchOperation(executorService, logger);
    }

    /**
     * method to get the nodes and ports for a kubernetes service
     *
     * @param podsMks           pods
     * @param nodeToPodMap      kubernetes node key and the pods on it
     * @param nodeMks           kubernetes node reference in pod
     * @param podsPortMks       nsxt logical port model keys
     * @param portEntityMksMap  mapper for port to entity
     */
    public void populatePortsAndNodesFromPods(Set<ModelKey> podsMks,
                                                              ConcurrentHashMap<ModelKey, Set<ModelKey>> nodeToPodMap,
                                                              ConcurrentHashSet<ModelKey> nodeMks,
                                                              ConcurrentHashSet<ModelKey> podsPortMks,
                                                              ConcurrentHashMap<ModelKey, ModelKey> portEntityMksMap) {

        // One task per pod loads the canonical pod entity and records its node and its logical
        // port. A pod without a node reference still contributes its port, and one without a port
        // still contributes its node. A null entity is only logged. Results land in the caller's
        // concurrent collections, so tasks can write to them side by side.
        try {
            for (ModelKey podMk : podsMks) {
                batchOperation.submit(() -> {
                    KubernetesPod podEntity = (KubernetesPod) session.get(podMk, BaseCoreEntity.PropertyName._canonical.name()).get();
                    if (podEntity != null) {
                        if (podEntity.getNodeRef() != null) {
                            ModelKey nodeMk = podEntity.getNodeRef().getModelKey();
                            nodeMks.add(nodeMk);
                            // computeIfAbsent on the ConcurrentHashMap creates each node's set
                            // once, and the set itself is concurrent, so pods on the same node are
                            // all listed. Example: pods p1 and p2 on node n1 give n1 -> {p1, p2}.
                            nodeToPodMap.computeIfAbsent(nodeMk, k -> new ConcurrentHashSet<>()).add(podEntity.getModelKey());
                        } else logger.warn("Kubernetes node is empty for pod with model key {}", podMk);
                        if (podEntity.getLogicalPort() != null) {
                            ModelKey portMk = podEntity.getLogicalPort().getModelKey();
                            podsPortMks.add(portMk);
                            // Maps the port back to its pod. populatePortsAndL2Network reads this
                            // entry to key its layer 2 result by pod rather than by port.
                            portEntityMksMap.put(portMk, podEntity.getModelKey());
                        } else logger.warn("Logical Port is empty for pod with model key {}", podMk);
                    } else logger.warn("Pod is null with model key {}", podMk);
                });
            }
        } catch (Exception e) {
            CommonUtils.logException(logger, e, "Exception while getting nodes nad ports from pods");
            // Throwables.propagate rethrows an unchecked exception as is and wraps a checked one
            // in a RuntimeException.
            Throwables.propagate(e);
        }
        // Called once, after a task has been submitted for every pod.
        batchOperation.complete();
    }

    /**
     * method to get list for l2Networks, and list of ports in each l2n for a kubernetes service
     *
     * @param podsPortMks      ports
     * @param l2nToPortMap     layer 2 networks and ports on each layer 2 network
     * @param entityl2nMks     mapper for entity to logical switch
     */
    public void populatePortsAndL2Network(ConcurrentHashSet<ModelKey> podsPortMks,
                                                          ConcurrentHashMap<ModelKey, Set<ModelKey>> l2nToPortMap,
                                                          ConcurrentHashMap<ModelKey, ModelKey> entityl2nMks,
                                                          ConcurrentHashMap<ModelKey, ModelKey> portEntityMksMap) {

        try {
            for (ModelKey portMks : podsPortMks) {
                // One task per port loads the canonical logical port. Ports that are not found, or
                // that have no layer 2 network, are only logged.
                batchOperation.submit(() -> {
                    NSXTLogicalPort portEntity = (NSXTLogicalPort) session.get(portMks,
                        BaseCoreEntity.PropertyName._canonical.name()).get();
                    if (portEntity != null && portEntity.getLayer2Network() != null) {
                        ModelKey l2nMk = portEntity.getLayer2Network().getModelKey();
                        // Groups ports by layer 2 network. Example: ports a and b on switch s give
                        // s -> {a, b}.
                        l2nToPortMap.computeIfAbsent(l2nMk, k -> new ConcurrentHashSet<>()).add(portEntity.getModelKey());
                        // Translates the port back to the pod or node that owns it through
                        // portEntityMksMap, so entityl2nMks is keyed by entity. Example: pod p
                        // with port a on switch s gives p -> s. portEntityMksMap must hold an
                        // entry for every port passed in.
                        entityl2nMks.put(portEntityMksMap.get(portEntity.getModelKey()), l2nMk);
                    } else logger.warn("Logical Switch is empty for port with model key {}", portMks);
                });
            }
        } catch (Exception e) {
            CommonUtils.logException(logger, e, "Exception while getting data from pods ports");
            Throwables.propagate(e);
        }
        batchOperation.complete();

    }

    /**
     * method to get the tier1 routers for the layer2 networks and the tier0 routers behind them
     *
     * @param l2nMks            layer2-model keys
     * @param tier1RouterMks    tier1 router model keys
     * @param tier0RouterMks    tier0 router model keys
     * @param l2nToTierRouterMap tier1 router mapped to layer2
     * @param tier1ToTier0Map    tier1 mapped to tier0
     * @throws Exception thrown back to caller
     */
    public boolean getL2NetworkToTierRouter(ConcurrentHashMap<ModelKey, ModelKey> l2nMks, ConcurrentHashSet<ModelKey> tier1RouterMks,
                                            ConcurrentHashSet<ModelKey> tier0RouterMks,
                                            ConcurrentHashMap<ModelKey, ModelKey> l2nToTierRouterMap,
                                            ConcurrentHashMap<ModelKey, ModelKey> tier1ToTier0Map) throws Exception {

        // Loads the layer 2 networks named by the values of the entity-to-network map. Several
        // entities on one network give repeated keys in that collection.
        Iterable<NSXTLayer2Network> l2nEntites = sessionUtils.<NSXTLayer2Network>getEntities(l2nMks.values(), BaseCoreEntity.PropertyName._canonical.name()).
            get();
        l2nEntites.forEach(l2nEntity -> {
            if (l2nEntity.getGatewayRouterNetworkInterfaces() != null) {
                Set<ModelKey> routerInterfaceMks = new HashSet<>();
                for (Reference routerInterface : l2nEntity.getGatewayRouterNetworkInterfaces()) {
                    ModelKey routerInterfaceMk = routerInterface.getModelKey();
                    routerInterfaceMks.add(routerInterfaceMk);
                }

                // Skips a network whose gateway interface list is present but empty. A null list
                // is already skipped by the check above.
                if (routerInterfaceMks.isEmpty()) return;
                try {
                    Iterable<RouterInterface> routerInterfaceIterable = sessionUtils.<RouterInterface>getEntities(routerInterfaceMks,
                        BaseCoreEntity.PropertyName._canonical.name()).get();
                    // Uses only the first router interface returned, so a network with several
                    // gateway interfaces maps to a single tier-1 router.
                    RouterInterface routerInterface = routerInterfaceIterable.iterator().next();
                    if (routerInterface.getRouter() != null) {
                        ModelKey tier1routerMk = routerInterface.getRouter().getModelKey();
                        tier1RouterMks.add(tier1routerMk);
                        l2nToTierRouterMap.put(l2nEntity.getModelKey(), tier1routerMk);
                    }
                } catch (Exception e) {
                    CommonUtils.logException(logger, e, "Error while fetching the router interface for layer2 " +
                        l2nEntity.getName());
                    // Checked exceptions from get() cannot leave the forEach lambda directly. They
                    // are rethrown unchecked, which ends the rest of the walk.
                    Throwables.propagate(e);
                }

            }
        });

        // Tier-1 routers are loaded in denormalized form because the default gateway VRF list is
        // read from RouterDO.
        Set<RouterDO> tierRouterEntites = new HashSet<>();
        tier1RouterMks.forEach(tier1Router -> {
            tierRouterEntites.add((RouterDO) sessionUtils.getDenorm(tier1Router, RouterDO.newBuilder()));
        });
        tierRouterEntites.forEach(tier1Router -> {
            int defaultGatewayVrf = tier1Router.getDefaultGatewayVRFsCount();
            // Each default gateway VRF is taken as a tier-0 router. tier0RouterMks collects all of
            // them, but tier1ToTier0Map keeps only the last one put. Example: VRFs t0a then t0b
            // give tier0RouterMks {t0a, t0b} and tier1 -> t0b.
            for (int i = 0; i < defaultGatewayVrf; i++) {
                String tier0MK = tier1Router.getDefaultGatewayVRFs(i).getModelKey();
                tier0RouterMks.add(new ModelKey(tier0MK));
                tier1ToTier0Map.put(new ModelKey(tier1Router.getModelKey()), new ModelKey(tier0MK));
            }
        });
        // Returns true whenever it finishes. Failures surface as exceptions instead.
        return true;

    }

    /**
     * method to get node to port mapping for kubernetes nodes
     *
     * @param nodeEntities      kubernetes nodes
     * @param nodesPortMks      port model keys on the nodes
     * @param portEntityMksMap  entity to port mapping
     * @return boolean value denoting successful return
     */
    public boolean getPortsFromNodes(Iterable<KubernetesNode> nodeEntities,
                                     ConcurrentHashSet<ModelKey> nodesPortMks,
                                     ConcurrentHashMap<ModelKey, ModelKey> portEntityMksMap) {
        // Adds every logical port of every node to nodesPortMks and maps each port back to its
        // node in portEntityMksMap. That is the same map the pod step fills, so
        // populatePortsAndL2Network can resolve node ports too. Nodes with no ports only log a
        // warning, and the method always returns true.
        nodeEntities.forEach(nodeEntity -> {
            if (nodeEntity.getLogicalPorts().size() != 0) {
                Set<Reference> logicalPortsRef = nodeEntity.getLogicalPorts();
                logicalPortsRef.forEach(logicalPort -> {
                    ModelKey portMk = logicalPort.getModelKey();
                    nodesPortMks.add(portMk);
                    portEntityMksMap.put(portMk, nodeEntity.getModelKey());
                });
            } else
                logger.warn("Logical Port is empty for pod {} with model key {}", nodeEntity.getName(),
                    nodeEntity.getModelKey().getKey());
        });
        return true;
    }

    /**
     * get vc associated with each node
     *
     * @param nodeEntitiesDO   node entities
     * @param nodesVcMksMap    vc model key
     */
    public void getVCFromNodes(ConcurrentHashSet<KubernetesNodeDO> nodeEntitiesDO, ConcurrentHashMap<ModelKey, ModelKey>
        nodesVcMksMap) {
        for (KubernetesNodeDO nodeEntityDO : nodeEntitiesDO) {
            // One task per node loads the node's virtual machine and stores the key of that VM's
            // manager against the node key. Nodes that are null or have no VM are skipped without
            // logging.
            batchOperation.submit(() -> {
                try {
                    Set<ModelKey> vmMksSet = new HashSet<>();
                    if (nodeEntityDO != null && nodeEntityDO.getVirtualMachine() != null) {
                        vmMksSet.add(new ModelKey(nodeEntityDO.getVirtualMachine().getModelKey()));
                        Iterable<VirtualMachineData> vmData = sessionUtils.<VirtualMachineData>getEntities(vmMksSet, BaseCoreEntity.PropertyName._canonical.name()).
                            get();
                        // The set holds exactly one VM key, so only the first returned entity is
                        // read.
                        ModelKey vcMk = vmData.iterator().next().getManager().getModelKey();
                        nodesVcMksMap.put(new ModelKey(nodeEntityDO.getModelKey()), vcMk);
                    }
                } catch (Exception e) {
                    CommonUtils.logException(logger, e, "Error while getting vc info for node with model key "
                            + nodeEntityDO.getModelKey() );
                    Throwables.propagate(e);
                }
            });
        }
        batchOperation.complete();
    }

    /**
     * find the kubernetes master nodes and connect them to their layer2 network
     *
     * @param nodesl2nMksMap logical switch model key for nodes
     * @param masterNodes    master node model key
     */
    public void getKubernetesMasterNodes(Map<ModelKey, ModelKey> nodesl2nMksMap, Set<ModelKey> masterNodes, Set<ModelKey> nsxtManagerMk) {
        Set<ModelKey> nodeMks = new HashSet<>();
        try {
            // Queries Kubernetes nodes by the first NSX-T manager key in nsxtManagerMk, so that
            // set must be filled first; getPathFromTier0ToVCAndNSXT adds to it. An empty set makes
            // iterator().next() throw inside this try, which is only logged and leaves nodeMks
            // empty.
            nodeMks = queryRunner.runQuery(getNodesQuery(nsxtManagerMk.iterator().next().getKey()), searchUtils, customerId,
                session.getSessionInitTime());
        } catch (Exception e) {
            // Query failures are logged and not rethrown. With no nodes found, foundMaster stays
            // false and the VM tag fallback runs.
            CommonUtils.logException(logger, e, "Error while executing query for nodes");

        }
        ConcurrentHashSet<KubernetesNodeDO> kubernetesNodeDO = getKubernetesNodesDO(nodeMks);
        boolean foundMaster = false;
            // A node counts as a master when any role equals K8S_Master, ignoring case. The break
            // stops at the first such role, so each node is handled once.
            for (KubernetesNodeDO kubernetesNode : kubernetesNodeDO) {
                List<String> rolesList = kubernetesNode.getK8SRolesList();
                for (String role : rolesList) {
                    if (K8S_MASTER.equalsIgnoreCase(role)) {
                        foundMaster = true;
                        masterNodes.add(new ModelKey(kubernetesNode.getModelKey()));
                        if (!graphBuilder.isNodeExist(kubernetesNode.getModelKey()))
                            graphBuilder.addNode(kubernetesNode.getModelKey());
                        List<ReferenceDO> lpList = kubernetesNode.getLogicalPortsList();
                        ConcurrentHashSet<NSXTLogicalPortDO> logicalPortDOs = getNSXTLogicalPortDO(lpList);
                        // The master is attached to the layer 2 network of whichever of its
                        // logical ports the concurrent set yields first. The set must hold at
                        // least one port for next() to succeed.
                        ModelKey l2Mk = new ModelKey(logicalPortDOs.iterator().next().getLayer2Network().getModelKey());
                        graphBuilder.addUndirectedEdge(l2Mk.getKey(), kubernetesNode.getModelKey(),
                            Edge.EdgeRelationship.CONNECTIVITY);
                        if (!graphBuilder.isNodeExist(l2Mk.getKey()))
                            graphBuilder.addNode(l2Mk.getKey());
                        // Records the master's key on the network's graph node under MASTER_NODE.
                        PropertyBag propertyBag = graphBuilder.getNode(l2Mk.getKey()).getPropertyBag();
                        propertyBag.setProperty(MASTER_NODE, new ModelKey(kubernetesNode.getModelKey()));
                        break;
                    }
                }

            }
        // The VM tag fallback runs only when no queried node carried a master role.
        if (!foundMaster) {
            addMasterNodesFromVM(nodesl2nMksMap, masterNodes);
        }
    }

    private ConcurrentHashSet<NSXTLogicalPortDO> getNSXTLogicalPortDO(List<ReferenceDO> lpList) {
        // Loads each referenced logical port in denormalized form through the shared batch. Ports
        // that resolve to null are dropped, so the result can be smaller than lpList and has no
        // defined order.
        ConcurrentHashSet<NSXTLogicalPortDO> logicalPortDO = new ConcurrentHashSet<>();
        for(ReferenceDO ref : lpList){
            batchOperation.submit(() -> {
                NSXTLogicalPortDO logicalPort = (NSXTLogicalPortDO) sessionUtils.getDenorm(new ModelKey(ref.getModelKey()), NSXTLogicalPortDO.newBuilder());
                if(logicalPort != null)
                    logicalPortDO.add(logicalPort);
            });
        }
        batchOperation.complete();
        return logicalPortDO;
    }

    private void addMasterNodesFromVM(Map<ModelKey, ModelKey> nodesl2nMksMap, Set<ModelKey> masterNodes) {
        // Reduces the node-to-network map to its distinct networks so that each network's VMs are
        // queried once. Example: n1 and n2 on s1 plus n3 on s2 give two queries.
        Set<ModelKey> uniqueL2NetworkMk = nodesl2nMksMap.values().stream().distinct().collect(Collectors.toSet());
        uniqueL2NetworkMk.forEach(l2NMk -> {
            try {
                // Finds VMs attached to the network either directly or through its realized
                // entities.
                Set<ModelKey> vmMks = queryRunner.runQuery(getVMsQuery(l2NMk.getKey()), searchUtils, customerId,
                    session.getSessionInitTime());
                Iterable<VirtualMachineData> vmEntities = sessionUtils.<VirtualMachineData>getEntities(vmMks, BaseCoreEntity.PropertyName._canonical.name()).get();
                vmEntities.forEach(vmEntity -> {
                    List<GenericTag> genericTags = vmEntity.getTags();
                    genericTags.forEach(genericTag -> {
                        // Each matching master VM is added as a graph node, linked to the network
                        // by a connectivity edge and recorded in masterNodes.
                        if (JOB.equals(genericTag.getKey())) {
                            List<String> values = genericTag.getValues();
                            values.forEach(value -> {
                                if (MASTER.equalsIgnoreCase(value)) {
                                    masterNodes.add(vmEntity.getModelKey());
                                    graphBuilder.addNode(vmEntity.getModelKey().getKey());
                                    graphBuilder.addUndirectedEdge(l2NMk.getKey(), vmEntity.getModelKey().getKey(),
                                        Edge.EdgeRelationship.CONNECTIVITY);
                                }

                            });
                            // Every Kubernetes node entity on the same network gets MASTER_NODE
                            // set to the master VM's key on its graph node, so those node keys
                            // must already be in the graph. Example: n1 and n2 on s1 with master
                            // VM v both point to v.
                            for (Map.Entry<ModelKey, ModelKey> entry : nodesl2nMksMap.entrySet()) {
                                if (entry.getValue().equals(l2NMk) && values.stream().anyMatch(MASTER::equalsIgnoreCase)) {
                                    PropertyBag propertyBag = graphBuilder.getNode(entry.getKey().getKey()).getPropertyBag();
                                    propertyBag.setProperty(MASTER_NODE, vmEntity.getModelKey());
                                }
                            }
                        }
                    });
                });
            } catch (Exception e) {
                CommonUtils.logException(logger, e, "Error while fetching Kubernetes master nodes");
                // A failure for one network is rethrown unchecked out of the forEach and stops the
                // networks that remain.
                Throwables.propagate(e);
            }
        });
    }

    /**
     * to get path from tier0 routers to management plane and vc
     *
     * @param tier0RouterMks tier0 routers
     * @param nsxtManagerMk  nsxt manager
     * @param unknownIpAddress  invalid ip
     * @param logicalRouters all routers
     */
    public void getPathFromTier0ToVCAndNSXT(Set<ModelKey> tier0RouterMks,
                                                            Set<ModelKey> nsxtManagerMk,
                                                            ModelKey unknownIpAddress,
                                                            Iterable<LogicalRouter> logicalRouters, boolean isPartial) {

        // Only InterruptedException and ExecutionException are caught here. Either one leaves
        // tier0Routers null, so no path is built and the null case is logged below.
        Iterable<LogicalRouter> tier0Routers = null;
        try {
            tier0Routers = sessionUtils.<LogicalRouter>getEntities(tier0RouterMks, BaseCoreEntity.PropertyName._canonical.name()).get();
        } catch (InterruptedException | ExecutionException e) {
            logger.warn("Error while getting tier0 Routers {}",e.getMessage());
        }
        if(tier0Routers != null) {
            tier0Routers.forEach(tier0Router -> {
                boolean foundFirstT0 = false;
                // Collects an ordered chain of hops that starts at this tier-0 router. The
                // LinkedHashSet keeps first insertion order and drops repeats.
                Set<ModelKey> physicalRouter = new LinkedHashSet<>();
                physicalRouter.add(tier0Router.getModelKey());
                for (LogicalRouter logicalRouter : logicalRouters) {
                    logger.info("router mk {}", logicalRouter.getModelKey());
                    // Routers are scanned in the caller's order. Everything before the tier-0
                    // service router whose parent VRF is this tier-0 is skipped, and that service
                    // router itself is not added to the chain.
                    if (!foundFirstT0) {

                        if (logicalRouter.getSubTypes().contains(ObjectType.NSXT_TIER0_ROUTER.getNumber())
                            && logicalRouter.getSubTypes().contains(ObjectType.NSXT_SERVICE_ROUTER.getNumber()) &&
                            logicalRouter.getParentVrf() != null && logicalRouter.getParentVrf().getModelKey().equals(
                            tier0Router.getModelKey())) {
                            logger.info("Found T0");
                            foundFirstT0 = true;
                            continue;
                        }

                    }
                    // Past that point, distributed routers are ignored. A tier-0 service router
                    // with a different parent adds that parent as a non-physical hop, and any
                    // other router is added as a physical hop. Example: order SR(T), DR, SR(T2), R
                    // gives the chain T, T2, R.
                    if (foundFirstT0) {
                        if (logicalRouter.getSubTypes().contains(ObjectType.NSXT_DISTRIBUTED_ROUTER.getNumber())) {
                            logger.info("Ignore the DR Logical Router {}", logicalRouter.getModelKey());
                            continue;
                        }
                        // move to the T0 above it
                        if (logicalRouter.getSubTypes().contains(ObjectType.NSXT_TIER0_ROUTER.getNumber())
                            && logicalRouter.getSubTypes().contains(ObjectType.NSXT_SERVICE_ROUTER.getNumber()) &&
                            logicalRouter.getParentVrf() != null && !logicalRouter.getParentVrf().getModelKey().equals(
                            tier0Router.getModelKey())) {
                            logger.info("Tier-0 model key above default T0 {}", logicalRouter.getModelKey());
                            PropertyBag propertyBag = new PropertyBag();
                            propertyBag.getProperties().add(new PropertyBag.PropertyObject(IS_PHYSICAL, false));
                            graphBuilder.addNode(logicalRouter.getParentVrf().getModelKey().getKey(), propertyBag);
                            physicalRouter.add(logicalRouter.getParentVrf().getModelKey());
                            continue;
                        } else {
                            logger.info("Logical Router mk {}", logicalRouter.getModelKey());
                            PropertyBag propertyBag = new PropertyBag();
                            propertyBag.getProperties().add(new PropertyBag.PropertyObject(IS_PHYSICAL, true));
                            graphBuilder.addNode(logicalRouter.getModelKey().getKey(), propertyBag);
                            physicalRouter.add(logicalRouter.getModelKey());
                        }
                    }
                }
                List<ModelKey> physicalRouterList = new ArrayList<>(physicalRouter);
                logger.info("Size of physical routers including tier0 {}",physicalRouterList.size());
                // Links consecutive hops. Example: T, T2, R gives edges T-T2 and T2-R. A chain of
                // only T adds no edges, and T itself is the last hop.
                for (int i = 0; i < physicalRouterList.size() - 1; i++) {
                    graphBuilder.addUndirectedEdge(physicalRouterList.get(i).getKey(),
                        physicalRouterList.get(i + 1).getKey(), Edge.EdgeRelationship.CONNECTIVITY);
                }


                // The chain's last hop is what connects to the manager, the compute managers and
                // the unknown IP node. With isPartial, these links are directed edges flagged
                // isPartial rather than undirected connectivity edges.
                if (tier0Router.getManager() != null) {
                    ModelKey managerMk = tier0Router.getManager().getModelKey();
                    logger.info("Manager details {} for router{}",managerMk,tier0Router.getModelKey());
                    // Adds the manager to the caller's set. The set feeds the manager lookup below
                    // and, later, getKubernetesMasterNodes.
                    nsxtManagerMk.add(managerMk);
                    if (!graphBuilder.isNodeExist(managerMk.getKey()))
                        graphBuilder.addNode(managerMk.getKey());
                    if(isPartial) {
                        PropertyBag propertyBag = new PropertyBag();
                        propertyBag.getProperties().add(new PropertyBag.PropertyObject(IS_PARTIAL, true));
                        graphBuilder.addDirectedEdge(physicalRouterList.get(physicalRouterList.size() - 1).getKey(),
                            managerMk.getKey(), propertyBag);
                    }else {
                        graphBuilder.addUndirectedEdge(physicalRouterList.get(physicalRouterList.size() - 1).getKey(),
                            managerMk.getKey(), Edge.EdgeRelationship.CONNECTIVITY);
                    }
                    logger.info("physical details {} for manager{}",physicalRouterList.get(physicalRouterList.size() - 1).getKey(),managerMk.getKey());
                }else {
                    logger.warn("Manager not set for router {}",tier0Router.getModelKey());
                }

                try {
                    // Loads every manager collected so far, including ones added for earlier
                    // tier-0 routers, and links their compute and associated managers to this
                    // tier-0's last hop.
                    Iterable<NSXTManager> nsxtManagersEntity = sessionUtils.<NSXTManager>getEntities(nsxtManagerMk, BaseCoreEntity.PropertyName._canonical.name()).
                        get();
                    Set<Reference> vcAssociatedNsx = new HashSet<>();
                    nsxtManagersEntity.forEach(nsxtManager -> {
                        Set<Reference> managerRefSet = nsxtManager.getComputeManagers();
                        Set<Reference> associatedManagerRefSet = nsxtManager.getAssociatedManagers();
                        // vcAssociatedNsx is built up across the managers in this loop, so
                        // references gathered for earlier managers are linked again on each later
                        // pass.
                        vcAssociatedNsx.addAll(managerRefSet);
                        vcAssociatedNsx.addAll(associatedManagerRefSet);
                        logger.info("vc associated nsxt size {}",vcAssociatedNsx.size());
                        vcAssociatedNsx.forEach(managerRef -> {
                            // References without a model key are skipped.
                            if (managerRef.getModelKey() != null) {
                                if (!graphBuilder.isNodeExist(managerRef.getModelKey().getKey()))
                                    graphBuilder.addNode(managerRef.getModelKey().getKey());

                                if(isPartial) {
                                    PropertyBag propertyBag1 = new PropertyBag();
                                    propertyBag1.getProperties().add(new PropertyBag.PropertyObject(IS_PARTIAL, true));
                                    graphBuilder.addDirectedEdge(physicalRouterList.get(physicalRouterList.size() - 1).getKey(),
                                        managerRef.getModelKey().getKey(), propertyBag1);
                                }else {

                                    graphBuilder.addUndirectedEdge(physicalRouterList.get(physicalRouterList.size() - 1).getKey(),
                                        managerRef.getModelKey().getKey(), Edge.EdgeRelationship.CONNECTIVITY);
                                }
                                logger.info("router info {} for vc {}",physicalRouterList.get(physicalRouterList.size() - 1).getKey(),managerRef.getModelKey().getKey());
                            }
                        });
                    });
                } catch (Exception e) {
                    CommonUtils.logException(logger, e, "Error while fetching nsxt Mangers");
                    Throwables.propagate(e);
                }
                // Links the unknown IP address node to the last hop of every tier-0 chain.
                if(isPartial) {
                    PropertyBag propertyBag = new PropertyBag();
                    propertyBag.getProperties().add(new PropertyBag.PropertyObject(IS_PARTIAL, true));
                    graphBuilder.addDirectedEdge(physicalRouterList.get(physicalRouterList.size() - 1).getKey(),
                        unknownIpAddress.getKey(), propertyBag);
                }else {
                    graphBuilder.addUndirectedEdge(physicalRouterList.get(physicalRouterList.size() - 1).getKey(),
                        unknownIpAddress.getKey(), Edge.EdgeRelationship.CONNECTIVITY);
                }
            });
        }else {
            logger.info("Tier0 Routers is null");
        }

    }

    private String getVMsQuery(String l2nMk) {
        String query = "vms where layer2Networks.modelKey = '%s' or layer2Networks.realizedEntities.modelKey = '%s'";
        // Both placeholders take the same layer 2 network key.
        return String.format(query, l2nMk, l2nMk);
    }


    public Map<ModelKey, Set<ModelKey>> getFirewallAndNatRuleOnRouters(Set<ModelKey> tierRouters) {
        // For each router, writes its NAT flag as nat_enabled on the router's graph node, which
        // must already exist. It then queries edge firewall rules applied to the router's device.
        // Only routers with at least one rule get an entry, so a router with none is absent from
        // the returned map.
        Map<ModelKey, Set<ModelKey>> routerToFirewallRuleMap = new HashMap<>();
        try {
            Iterable<LogicalRouter> routerEntities = sessionUtils.<LogicalRouter>getEntities(tierRouters, BaseCoreEntity.PropertyName._canonical.name()).get();
            routerEntities.forEach(router -> {
                if (router.isNatEnabled())
                    graphBuilder.getNode(router.getModelKey().getKey()).getPropertyBag().getProperties().add(new PropertyBag.PropertyObject(NAT_ENABLED, true));
                else
                    graphBuilder.getNode(router.getModelKey().getKey()).getPropertyBag().getProperties().add(new PropertyBag.PropertyObject(NAT_ENABLED, false));
                Reference reference = router.getRouterDevice();
                Set<ModelKey> firewallMks = new HashSet<>();
                try {
                    firewallMks = queryRunner.runQuery(getFirewallRulesQuery(reference.getModelKey().getKey()),
                        searchUtils, customerId, session.getSessionInitTime());
                } catch (Exception e) {
                    // An exception here is logged and rethrown unchecked. The outer handler then
                    // catches it, logs it again and rethrows it once more.
                    CommonUtils.logException(logger, e, "Exception while running firewall query");
                    Throwables.propagate(e);
                }
                if (firewallMks.size() != 0) {
                    routerToFirewallRuleMap.put(router.getModelKey(), firewallMks);
                }
            });
        } catch (Exception e) {
            CommonUtils.logException(logger, e, "Error while getting firewall rules in service topology");
            Throwables.propagate(e);
        }
        return routerToFirewallRuleMap;
    }

    private String getFirewallRulesQuery(String routerMk) {
        String query = "Firewall Rule where firewall type = 'Edge Firewall' and Appliedto.entityRef.modelKey = '%s'";
        return String.format(query, routerMk);
    }

    private String getNodesQuery(String nsxtManagerMk) {
        // Filled by getKubernetesMasterNodes with the first NSX-T manager key.
        String query = "kubernetes node where manager.modelKey = '%s'";
        return String.format(query, nsxtManagerMk);
    }

    public Map<ModelKey, Set<ModelKey>> sortNodeToPodMap(Map<ModelKey, Set<ModelKey>> nodeToPodMap) {

        // Orders entries by pod count, largest first, and collects them into a LinkedHashMap so
        // that order survives. Example: n1 with 3 pods, n2 with 5 and n3 with 1 give n2, n1, n3.
        // Equal counts compare as equal. The merge function is never reached because the keys come
        // from a map and are unique.
        return nodeToPodMap.entrySet().stream().sorted((o1, o2) -> {
            if (o1.getValue().size() > o2.getValue().size()) return -1;
            else if (o1.getValue().size() < o2.getValue().size()) return 1;
            return 0;
        }).collect(Collectors.toMap(
            Map.Entry::getKey,
            Map.Entry::getValue,
            (e1, e2) -> e2,
            LinkedHashMap::new));
    }

    public void genericResponsePropertyBagForNodes(String service, String node, PropertyBag propertyBag) {
        try {
            // Placeholders are filled node, service, node, matching the template's order.
            String eventSearchQuery = String.format(KUBERNETES_PODS_AND_NODES_WITH_PROBLEMS, node, service, node);
            Integer eventCount = getProblemEntitiesCount(eventSearchQuery);
            propertyBag.setProperty("PROBLEM_COUNT", eventCount);
            propertyBag.setProperty("PROBLEM_QUERY", eventSearchQuery);

            // PODS_WITH_PROBLEMS takes the service first, then the node.
            String podsWithProblemsQuery = String.format(PODS_WITH_PROBLEMS, service, node);
            Integer podsCount = getProblemEntitiesCount(podsWithProblemsQuery);
            propertyBag.setProperty(PODS_WITH_PROBLEMS_COUNT, podsCount);
            propertyBag.setProperty(PODS_WITH_PROBLEMS_QUERY, podsWithProblemsQuery);

        } catch (Exception e) {
            logger.warn("Failed to retrieve event count from search query: {}, error: {}",
                KUBERNETES_PODS_AND_NODES_WITH_PROBLEMS, e);
            // ERROR is set for any failure except a QueryException with status
            // FEATURE_NOT_SUPPORTED; any other exception type gives a null status and so also sets
            // ERROR. If only the second query fails, the first count and query are already in the
            // bag alongside ERROR.
            QueryException.Status status = e instanceof QueryException ? ((QueryException) e).status : null;
            if (status != QueryException.Status.FEATURE_NOT_SUPPORTED) {
                propertyBag.setProperty("ERROR", "PROBLEM_COUNT");
            }
        }
    }

    // Specific property bags can pass query template and resource id.
    public void genericResponsePropertyBag(String query, String logicalRouter, PropertyBag propertyBag) {
        try {
            // Expects a template with exactly one placeholder, such as ENTITY_WITH_PROBLEMS. Error
            // handling works the same way as in the node variant.
            String eventSearchQuery = String.format(query, logicalRouter);
            Integer eventCount = getProblemEntitiesCount(eventSearchQuery);
            propertyBag.setProperty("PROBLEM_COUNT", eventCount);
            propertyBag.setProperty("PROBLEM_QUERY", eventSearchQuery);
        } catch (Exception e) {
            logger.warn("Failed to retrieve event count from search query: {}, error: {}", query, e);
            QueryException.Status status = e instanceof QueryException ? ((QueryException) e).status : null;
            if (status != QueryException.Status.FEATURE_NOT_SUPPORTED) {
                propertyBag.setProperty("ERROR", "PROBLEM_COUNT");
            }
        }
    }

    private Integer getProblemEntitiesCount(String eventSearchQuery) throws Exception {
        // Passes the session's init time, the same value the model-key queries in this class use,
        // and marks the query source as USER.
        return queryRunner.getSearchCountResult(customerId, eventSearchQuery,
            searchUtils, session.getSessionInitTime(), QueryContext.QuerySource.USER);
    }



    public ConcurrentHashSet<KubernetesNodeDO> getKubernetesNodesDO(Set<ModelKey> nodeMks) {
        // Loads each node in denormalized form through the shared batch. Keys that resolve to null
        // are dropped silently, so an empty input or all-missing nodes give an empty set.
        ConcurrentHashSet<KubernetesNodeDO> kubernetesNodeDO = new ConcurrentHashSet<>();

        for (ModelKey mk : nodeMks) {
            batchOperation.submit(() -> {
                KubernetesNodeDO kubernetesNode = (KubernetesNodeDO) sessionUtils.getDenorm(mk, KubernetesNodeDO.newBuilder());
                if(kubernetesNode != null)
                    kubernetesNodeDO.add(kubernetesNode);
            });
        }
        batchOperation.complete();
        return kubernetesNodeDO;
    }



}
