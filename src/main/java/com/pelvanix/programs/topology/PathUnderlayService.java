/*
 * Finds the virtual machines that carry traffic between a source and a destination entity, and
 * lists each one with the IPv4 addresses of its interfaces. The service first computes VM-to-VM
 * topology paths, one computation per destination vNIC. It then walks those paths to gather the
 * source VM, any edge-router VMs in the middle and the destination VM, each mapped to the
 * interfaces it uses. Kubernetes pod or service endpoints are resolved to their VMs by a query,
 * and those VMs are added with their usable vNICs. All reads go through the read session, data
 * model and metric store given at construction.
 */
package com.pelvanix.programs.topology;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.pelvanix.common.PelvanixExecutors;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.EntityKeyName;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.core.utils.KubernetesUtils;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.core.utils.VelocloudModelUtils;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.graph.GraphIdentifier;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.graph.PathComponent;
import com.pelvanix.model.graph.PathNode;
import com.pelvanix.model.graph.Topology;
import com.pelvanix.model.graph.TopologySpec;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programlibrary.QueryRunner;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programlibrary.graphbuilders.TopologyBuilder;
import com.pelvanix.programlibrary.graphbuilders.TopologyGraphBuilder;
import com.pelvanix.programs.events.DPHealthService;
import com.pelvanix.programs.routing.VMRouteSelector;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.storage.config.ESClient;
import com.pelvanix.storage.metrics.MetricStore;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PathUnderlayService {

    protected static final Logger logger = LoggerFactory.getLogger(PathUnderlayService.class.getName());

    /**
     * Pairs one IP address with the model key of the interface that holds it; Jackson serializes a
     * list of these through the getters into the JSON stored under the interfaces property.
     */
    private static class InterfaceInfo {

        public InterfaceInfo() {
        }

        public InterfaceInfo(String ip, String modelKey) {
            this.ip = ip;
            this.modelKey = modelKey;
        }

        private String ip;
        private String modelKey;

        public String getIp() {
            return ip;
        }

        public String getModelKey() {
            return modelKey;
        }


        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            InterfaceInfo that = (InterfaceInfo) o;

            // Compares null-safely, so two instances whose fields are both null count as equal.
            if (ip != null ? !ip.equals(that.ip) : that.ip != null) return false;
            return modelKey != null ? modelKey.equals(that.modelKey) : that.modelKey == null;

        }

        @Override
        public int hashCode() {
            // Combines both field hashes with the usual 31 multiplier, using 0 for a null field,
            // so equal instances get equal hashes.
            int result = ip != null ? ip.hashCode() : 0;
            result = 31 * result + (modelKey != null ? modelKey.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "InterfaceInfo{" +
                    "ip='" + ip + '\'' +
                    ", modelKey='" + modelKey + '\'' +
                    '}';
        }
    }


    /**
     * Property-bag key under which addVmNicInfoNode stores the JSON interface list of a VM.
     */
    private static final String INTERFACES = "interfaces";

    private final IReadSession session;
    private final DataModel dataModel;
    private final MetricStore metricStore;
    /**
     * Used both in every graph identifier and in the TopologySpec of each topology computation.
     */
    private final int customerId;
    private final ESClient esClient;
    /**
     * Used only by processK8sNodes to run the pod-to-VM queries.
     */
    private final QueryRunner queryRunner = new QueryRunner();

    /**
     * Property-bag key that getIpForVelocloudEdge reads to get an edge's IP address.
     */
    private final String IP_ADDRESS_KEY = "IpAddress";

    public PathUnderlayService(IReadSession session, DataModel dataModel,
                               MetricStore metricStore, int customerId, ESClient esClient) {
        this.session = session;
        this.dataModel = dataModel;
        this.metricStore = metricStore;
        this.customerId = customerId;
        this.esClient = esClient;
    }

    /**
     * Entries from the topology paths come first, followed by entries for the Kubernetes
     * endpoints. The two lists are appended without merging, so a VM found both ways appears once
     * per source.
     */
    public final List<EntityKeyName> getUnderlayRelations(EntityKeyName srcEntityKeyName, EntityKeyName dstEntityKeyName) {
        try {
            List<EntityKeyName> entityKeyNames = new ArrayList<>();
            List<Path> paths = computeVMtoVMTopology(srcEntityKeyName, dstEntityKeyName);
            if(NullOrEmpty.isFalse(paths)) {
                entityKeyNames.addAll(processPaths(paths));
            }
            // Runs even when no path was found, so Kubernetes endpoints still get their underlay
            // VMs.
            entityKeyNames.addAll(processK8sNodes(new ModelKey(srcEntityKeyName.getModelKey()), new ModelKey(dstEntityKeyName.getModelKey())));
            return entityKeyNames;
        } catch (Exception e) {
            logger.error("Error in computing underlay for srcMk={}, dstMk={}", srcEntityKeyName, dstEntityKeyName, e);
            return Collections.emptyList();
        }
    }



    /**
     * @return the underlay VM entities of the Kubernetes pods or services among the given endpoints.
     */
    private List<EntityKeyName> processK8sNodes(ModelKey srcMk, ModelKey dstMk) throws Exception {
        // An endpoint that is neither a Kubernetes service nor a pod is skipped. If both are
        // skipped, the method returns before building any SearchUtils.
        List<EntityKeyName> k8sNodes = new ArrayList<>();
        List<ModelKey> k8sEntities = new ArrayList<>();
        if (KubernetesUtils.isKubernetesService(srcMk) || KubernetesUtils.isKubernetesPod(srcMk)) {
            k8sEntities.add(srcMk);
        }
        if (KubernetesUtils.isKubernetesService(dstMk) || KubernetesUtils.isKubernetesPod(dstMk)) {
            k8sEntities.add(dstMk);
        }
        if (NullOrEmpty.isTrue(k8sEntities)) {
            return k8sNodes;
        }

        SearchUtils searchUtils = new SearchUtils(dataModel, StoreProgramLibrary.schema, session.getConfigStore(),
                metricStore, esClient, true);

        // A set, so a VM that backs both endpoints is queried and reported once.
        Set<ModelKey> vms = new HashSet<>();
        for (ModelKey mk: k8sEntities) {
            // The same key fills both placeholders, so the query matches whether mk is a pod key
            // or a service key.
            String queryVMsForK8s = String.format("list(VM) of Kubernetes Pod where modelKey = '%s' or kubernetes service.modelKey = '%s'",
                    mk, mk);

            // Both queries use the customer id of the source key.
            vms.addAll(queryRunner.runQuery(queryVMsForK8s, searchUtils, srcMk.getCustomerId(),
                    session.getSessionInitTime()));
        }
        logger.info("underlay vms for {} and {} are {}", srcMk, dstMk, vms);

        for (ModelKey vmMk : vms) {
            // A VM is only added if at least one of its filtered vNICs has a non-link-local IPv4
            // address.
            addVmNicInfoNode(vmMk, getVnics(vmMk), k8sNodes);
        }
        return k8sNodes;
    }

    /**
     * Velocloud edge IPs are resolved before the loop, so a missing IpAddress property aborts the
     * whole call. A failure in one per-destination computation only drops that destination's
     * paths.
     */
    private List<Path> computeVMtoVMTopology(EntityKeyName srcEntityKeyName, EntityKeyName dstEntityKeyName) throws Exception {
        ModelKey srcMk = ModelKey.create(srcEntityKeyName.getModelKey());
        ModelKey dstMk = ModelKey.create(dstEntityKeyName.getModelKey());
        String srcVelocloudEdgeIp = getIpForVelocloudEdge(srcEntityKeyName);
        String dstVelocloudEdgeIp = getIpForVelocloudEdge(dstEntityKeyName);
        logger.info("Compute VM to VM path for src {}, dst {}", srcMk, dstMk);
        GraphIdentifier.GraphType graphType = GraphIdentifier.GraphType.VM_TO_VM_TOPOLOGY2;
        // Is empty for destination types that getDestinationMKs does not handle, and then no path
        // is computed.
        Set<ModelKey> dstMks = getDestinationMKs(dstMk);
        logger.info("Destination Vnics {} for dstMk {}", dstMks, dstMk);
        List<Path> paths = Lists.newLinkedList();
        if(NullOrEmpty.isFalse(dstMks)) {
            for(ModelKey dstVnicMk : dstMks) {
                try {
                    GraphIdentifier<ModelKey> gi = createGraphIdentifier(srcMk, dstVnicMk, srcVelocloudEdgeIp, dstVelocloudEdgeIp, graphType);
                    // A fresh builder and computation are created for each destination vNIC, each
                    // with the source as the other object of interest.
                    TopologyGraphBuilder topologyGraphBuilder = new TopologyGraphBuilder(PelvanixExecutors.instance().getFixedSizeExecutor("topo-graph-builder-exec"),
                            new TopologySpec(false, false, true, customerId, session.getSessionInitTime()),
                            session, dataModel, metricStore);
                    ComputeVMToVMTopology graphComputation = new ComputeVMToVMTopology(gi, session, new TopologyBuilder(topologyGraphBuilder),
                            StoreProgramLibrary.schema, StoreProgramLibrary.GRAPH_EXECUTOR, new DPHealthService(session.getConfigStore()), new VMRouteSelector(),
                            false);
                    // Runs the computation on this thread; the paths of every successful
                    // destination are gathered into one list.
                    Topology topology = graphComputation.call().build();
                    paths.addAll(topology.getPaths());
                } catch (Exception e) {
                    // Logged and swallowed, so the loop goes on with the next destination.
                    logger.info("Error computing vm to vm path for src {}, dst {}", srcMk, dstVnicMk, e);
                }
            }
        }
        return paths;
    }

    /**
     * Returns null for anything other than a Velocloud edge. For an edge, the IpAddress property
     * must be present and hold a String, or the call throws.
     */
    private String getIpForVelocloudEdge(EntityKeyName srcEntityKeyName) {
        if(!VelocloudModelUtils.isVelocloudEdge(new ModelKey(srcEntityKeyName.getModelKey()))) return null;
        Object ip = srcEntityKeyName.getPropertyBag().getProperty(IP_ADDRESS_KEY);
        if(ip == null) throw new RuntimeException(String.format("IpAddress not found in property bag for entityKeyName %s", srcEntityKeyName));
        return (String)ip;
    }

    /**
     * vNIC, internet, physical server and Velocloud edge keys are used as they are. A VM is
     * expanded into its filtered vNICs, and any other type gives an empty set. The linked set
     * keeps insertion order.
     */
    private Set<ModelKey> getDestinationMKs(ModelKey dstMk) throws Exception {
        if(dstMk == null) return null;
        Set<ModelKey> dstMks = Sets.newLinkedHashSet();
        if (ModelUtils.isVnic(dstMk)
                || (dstMk.getObjectType() == ObjectType.SECURITY_INTERNET_VALUE)
                || (dstMk.getObjectType() == ObjectType.PHYSICAL_SERVER_VALUE)
                || (dstMk.getObjectType() == ObjectType.VELOCLOUD_EDGE_VALUE) ) {
            dstMks.add(dstMk);
        } else if (ModelUtils.isVirtualMachine(dstMk)) {
            dstMks.addAll(getVnics(dstMk));
        }
        return dstMks;
    }

    /**
     * Loads the VM, collects the keys of its vNIC references and fetches those interfaces in one
     * batch. Only keys that pass filterVnic are kept. If the VM is null, the batch is fetched with
     * an empty key set.
     */
    private Set<ModelKey> getVnics(ModelKey vmMK) throws Exception {
        VirtualMachineData vm = (VirtualMachineData) session.get(vmMK, BaseCoreEntity.PropertyName._canonical.name()).get();
        Set<ModelKey> vnics = Sets.newHashSet();
        if(vm != null) vnics.addAll(vm.getVnics().stream().map(Reference::getModelKey).collect(Collectors.toSet()));
        Iterable<NumberedNetworkInterface> allVnics = (Iterable<NumberedNetworkInterface>) (new SessionUtils(session)).<NumberedNetworkInterface>getEntities(vnics, BaseCoreEntity.PropertyName._canonical.name()).get();
        // Null entries in the batch result are dropped before filtering.
        return StreamSupport.stream(allVnics.spliterator(), false)
                .filter(vnic -> vnic != null)
                .filter(vnic -> filterVnic(vnic))
                .map(BaseDataEntity::getModelKey).collect(Collectors.toSet());
    }

    /**
     * Keeps a vNIC only if it is connected, has a non-empty primary IPv4 address that is not
     * link-local, and has a layer-2 network; each rejection is logged with its reason. The null
     * check on the address comes before isLinkLocal so that call never runs on a missing address.
     */
    private boolean filterVnic(NumberedNetworkInterface vnic) {
        if (vnic == null) {
            logger.info("Vnic is null");
            return false;
        }
        if (!vnic.isConnected()) {
            logger.info("Vnic {} is not connected", vnic.getModelKey());
            return false;
        }
        if (vnic.getIPv4Address() == null || NullOrEmpty.isTrue(vnic.getIPv4Address().getIpAddress())) {
            logger.info("Vnic {} doesn't have ip", vnic.getModelKey());
            return false;
        }
        if (vnic.getIPv4Address().isLinkLocal()) {
            logger.info("Vnic {} has link local ip", vnic.getModelKey());
            return false;
        }

        if (vnic.getLayer2Network() == null) {
            logger.info("Vnic {} layer2Network is not set", vnic.getModelKey());
            return false;
        }

        return true;
    }

    /**
     * The source and destination become the objects of interest in that order. A Velocloud edge IP
     * is passed in the parameter bag keyed by that endpoint's key. For an edge destination,
     * getDestinationMKs returns the edge key itself, so the key matches.
     */
    private GraphIdentifier<ModelKey> createGraphIdentifier(ModelKey srcMk, ModelKey dstMk, String srcVelocloudEdgeIp,
                                                            String dstVelocloudEdgeIp, GraphIdentifier.GraphType graphType) {
        GraphIdentifier<ModelKey> gi = new GraphIdentifier<>();
        gi.setCustomerId(customerId);
        gi.setGraphType(graphType);
        gi.setGraphLevel(GraphIdentifier.GraphLevel.L2_UNDERLAY_OVERLAY);
        gi.setObjectsOfInterest(Arrays.asList(srcMk, dstMk));
        if(NullOrEmpty.isFalse(srcVelocloudEdgeIp)) {
            gi.getParamPropertyBag().add(srcMk.getKey(), srcVelocloudEdgeIp);
        }
        if(NullOrEmpty.isFalse(dstVelocloudEdgeIp)) {
            gi.getParamPropertyBag().add(dstMk.getKey(), dstVelocloudEdgeIp);
        }
        return gi;
    }

    /**
     * The linked map keeps the order source VM, then edge VMs in path order, then destination VM,
     * and the output follows that order. An edge VM met on several paths or directions collects
     * all its interfaces under one key.
     */
    private List<EntityKeyName> processPaths(List<Path> paths) {
        if(NullOrEmpty.isTrue(paths)) return java.util.Collections.emptyList();
        try {
            Pair<ModelKey, ModelKey> endPoints = getEndpoints(getForwardPath(paths));
            Map<ModelKey, Set<ModelKey>> underlayMap = Maps.newLinkedHashMap();
            addBeginVMUnderlay(underlayMap, paths, endPoints.getLeft());
            // Both forward and reverse paths are scanned for edge routers.
            paths.stream().forEach(path -> addEdgeVRFVMUnderlay(path, underlayMap));
            addEndVMUnderlay(underlayMap, paths, endPoints.getRight());
            List<EntityKeyName> entityKeyNames = Lists.newArrayList();
            for (Map.Entry<ModelKey, Set<ModelKey>> vmInterfaces : underlayMap.entrySet()) {
                addVmNicInfoNode(vmInterfaces.getKey(),vmInterfaces.getValue(),entityKeyNames);
            }
            return entityKeyNames;
        } catch (Exception e) {
            logger.error("Error building vm underlay relations for paths {}", paths, e);
            // Rethrown unchecked, so getUnderlayRelations turns it into an empty result.
            throw Throwables.propagate(e);
        }
    }

    /**
     * Reads the VM name and collects every IPv4 address of each given interface, producing JSON
     * such as [{"ip":"…","modelKey":"…"}]. The VM is appended only if that list is not empty.
     */
    private void addVmNicInfoNode(ModelKey vmMk, Set<ModelKey> vnics, List<EntityKeyName> entityKeyNames) throws Exception {
        String vmName = (String) session.retrieve(vmMk, BaseCoreEntity.PropertyName._name.name()).get();
        EntityKeyName vmEntity = new EntityKeyName(vmMk.getKey(), vmName);
        List<InterfaceInfo> interfaceInfos = Lists.newLinkedList();
        for (ModelKey nicMk : vnics) {
            List<String> ips = getIps(nicMk);
            if (NullOrEmpty.isFalse(ips)) {
                ips.stream().forEach(ip -> interfaceInfos.add(new InterfaceInfo(ip, nicMk.getKey())));
            }
        }
        if(NullOrEmpty.isFalse(interfaceInfos)) {
            String value = (new ObjectMapper()).writeValueAsString(interfaceInfos);
            vmEntity.getPropertyBag().setProperty(INTERFACES, value);
            entityKeyNames.add(vmEntity);
        }
    }

    /**
     * Takes the node ids of the first and last nodes of the path. The path must have at least one
     * node; with a single node, both ends are the same key.
     */
    private Pair<ModelKey, ModelKey> getEndpoints(Path fwPath) {
        ModelKey srcVM = ModelKey.create(((PathNode) fwPath.getPathNodes().get(0)).getNode().getId());
        ModelKey dstVM = ModelKey.create(((PathNode) fwPath.getPathNodes().get(fwPath.getPathNodes().size() - 1)).getNode().getId());
        return Pair.of(srcVM, dstVM);
    }

    /**
     * Returns every IPv4 address on the interface, leaving out nulls and link-local addresses.
     * Integer.compareUnsigned treats the ints from ipToInt as unsigned, so an int with its top bit
     * set sorts after any int without it.
     */
    private List<String> getIps(ModelKey nicMk) throws Exception {
        NumberedNetworkInterface nic = (NumberedNetworkInterface) session.get(nicMk, BaseCoreEntity.PropertyName._canonical.name()).get();
        if(nic != null) {
            return nic.getIPv4Addresses().stream()
                    .filter(ipV4Address -> ipV4Address != null)
                    .filter(ip -> !ip.isLinkLocal())
                    .map(IpAddress::getIpAddress)
                    .sorted((o1, o2) -> Integer.compareUnsigned(IpAddressUtils.ipToInt(o1), IpAddressUtils.ipToInt(o2)))
                    .collect(Collectors.toList());
        }
        // A missing interface gives no addresses, so it adds nothing to the VM's entry.
        return Collections.emptyList();
    }

    /**
     * A lone path is returned whatever its direction. Otherwise the first path marked FORWARD is
     * returned, falling back to the first path. The list must not be empty, which processPaths
     * checks.
     */
    private Path getForwardPath(List<Path> paths) {
        if (paths.size() == 1) return paths.iterator().next();
        for(Path path : paths) {
            if (ComputeVMToVMTopology.PathDirection.FORWARD.name().equals(path.getPropertyBag().getProperty(ComputeVMToVMTopology.PathProperty.DIRECTION.name()))) {
                return path;
            }
        }
        return paths.iterator().next();
    }

    // Add underlay for Edge VMs in the middle of a path
    private void addEdgeVRFVMUnderlay(Path path, Map<ModelKey, Set<ModelKey>> underlayMap) {
        // Index of the current node, used to look at the nodes just before and after an edge
        // router.
        int i = 0;
        VmwareUtils vmwareUtils = new VmwareUtils(session);
        int size = path.getPathNodes().size();
        for(PathComponent pathCommponent: path.getPathNodes()) {
            PathNode node = (PathNode) pathCommponent;
            ModelKey nodeMk = ModelKey.create(node.getNode().getId());
            // Only logical routers flagged as edge routers count. The VM comes from
            // VmwareUtils.getActiveVM, and an edge with no active VM is skipped.
            if(isEdgeVRF(nodeMk)) {
                Reference edgeVM = vmwareUtils.getActiveVM(nodeMk);
                if (edgeVM != null) {
                    ModelKey vmMk = edgeVM.getModelKey();
                    // The entry is created only once, so the same edge VM met again on another
                    // path keeps its interfaces.
                    if(!underlayMap.containsKey(edgeVM.getModelKey()))  underlayMap.put(vmMk, Sets.newLinkedHashSet());

                    //If there is a router interface before this vrf, add that in map
                    if(i > 0 && path.getPathNodes().get(i-1) != null) {
                        PathNode riPathNode = (PathNode) path.getPathNodes().get(i-1);
                        ModelKey riNodeMk = ModelKey.create(riPathNode.getNode().getId());
                        // For example, in the path vNIC, RI-a, edge VRF, RI-b, both RI-a and RI-b
                        // are recorded under the edge VM unless they are edge sub-interfaces.
                        if(isRouterInterface(riNodeMk) && !isEdgeSubInterface(riNodeMk)) {
                            underlayMap.get(vmMk).add(riNodeMk);
                        }
                    }
                    //If there is a router interface after this vrf, add that in map
                    if(i < size - 1 && path.getPathNodes().get(i+1) != null) {
                        PathNode riPathNode = (PathNode) path.getPathNodes().get(i+1);
                        ModelKey riNodeMk = ModelKey.create(riPathNode.getNode().getId());
                        if(isRouterInterface(riNodeMk) && !isEdgeSubInterface(riNodeMk)) {
                            underlayMap.get(vmMk).add(riNodeMk);
                        }
                    }
                }
            }
            i++;
        }
    }

    // Checks whether the router interface is an NSX Edge sub interface
    private boolean isEdgeSubInterface(ModelKey riNodeMk) {
        // True only for a router interface whose subtypes include VMW_EDGE_ROUTER_INTERFACE and
        // that is flagged as a sub-interface. A failed read is logged and counts as false, so the
        // interface is kept.
        boolean isSubInterface = false;
        RouterInterface ri = null;
        try {
            ri = (RouterInterface) session.get(riNodeMk, BaseCoreEntity.PropertyName._canonical.name()).get();
            if(ri != null) {
                if (ri.getSubTypesEnum().contains(ObjectType.VMW_EDGE_ROUTER_INTERFACE)) {
                    isSubInterface = ri.isSubInterface();
                }
            }
        } catch (Exception e) {
            logger.error("exception while fetching RI",e);
        }
        return isSubInterface;
    }

    private boolean isRouterInterface(ModelKey nodeMk) {
        // Decided from the key's object type code alone, without a session read.
        return nodeMk.getObjectType() == ObjectType.ROUTER_INTERFACE_VALUE;
    }

    // Find VM underlay from the beginning of the forward path.
    // If underlayMap doesn't have the src vm modelKey, add that entry and add the vnic that follows it.
    private void addBeginVMUnderlay(Map<ModelKey, Set<ModelKey>> underlayMap, List<Path> paths, ModelKey vmMk) {
        addVMUnderlay(underlayMap, paths, vmMk, true);
    }

    // Find VM underlay from the beginning of the reverse path.
    // If underlayMap doesn't have the dst vm modelKey, add that entry and add the vnic that follows it.
    private void addEndVMUnderlay(Map<ModelKey, Set<ModelKey>> underlayMap, List<Path> paths, ModelKey vmMk) {
        addVMUnderlay(underlayMap, paths, vmMk, false);
    }

    /**
     * Only paths whose DIRECTION property matches are used: FORWARD for the source and REVERSE for
     * the destination. A path without that property never adds an endpoint VM, even when
     * getForwardPath chose it.
     */
    private void addVMUnderlay(Map<ModelKey, Set<ModelKey>> underlayMap, List<Path> paths, ModelKey vmMk, boolean isSrc) {
        paths.stream()
                .filter(path -> path != null)
                .filter(path -> NullOrEmpty.isFalse(path.getPathNodes()))
                .filter(path -> {
                    ComputeVMToVMTopology.PathDirection direction = isSrc ? ComputeVMToVMTopology.PathDirection.FORWARD : ComputeVMToVMTopology.PathDirection.REVERSE;
                    return direction.name().equals(path.getPropertyBag().getProperty(ComputeVMToVMTopology.PathProperty.DIRECTION.name()));
                })
                .forEach(path -> addVMUnderlay(underlayMap, path, vmMk));
    }

    /**
     * The first node must be a VM whose id equals vmMk, and the second node is added if it is a
     * vNIC. On a reverse path, the destination VM is the first node.
     */
    private void addVMUnderlay(Map<ModelKey, Set<ModelKey>> underlayMap, Path path, ModelKey vmMk) {
        if (path.getPathNodes().get(0) != null) {
            PathNode vmPathNode = (PathNode) path.getPathNodes().get(0);
            if (ModelUtils.isVirtualMachine(ModelKey.create(vmPathNode.getNode().getId())) && vmMk.getKey().equals(vmPathNode.getNode().getId())) {
                // The entry is created even when the next node is not a vNIC. That leaves an empty
                // set, which addVmNicInfoNode then drops.
                if (!underlayMap.containsKey(vmMk)) underlayMap.put(vmMk, Sets.newHashSet());
                if (path.getPathNodes().get(1) != null) {
                    PathNode vnicPathNode = (PathNode) path.getPathNodes().get(1);
                    if (ModelUtils.isVnic(ModelKey.create(vnicPathNode.getNode().getId()))) {
                        ModelKey vnicMk = ModelKey.create(vnicPathNode.getNode().getId());
                        underlayMap.get(vmMk).add(vnicMk);
                    }
                }
            }
        }
    }

    /**
     * Reads the entity only for logical-router keys. A read failure is rethrown unchecked, which
     * aborts processPaths.
     */
    private boolean isEdgeVRF(ModelKey nodeMk) {
        if(nodeMk.getObjectType() == ObjectType.LOGICAL_ROUTER_VALUE) {
            try {
                LogicalRouter vrf = (LogicalRouter) session.get(nodeMk, BaseCoreEntity.PropertyName._canonical.name()).get();
                if(vrf != null && vrf.isEdgeRouter()) {
                    return true;
                }
            } catch (Exception e) {
                throw Throwables.propagate(e);
            }
        }
        return false;
    }
}
