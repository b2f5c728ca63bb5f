/*
 * Resolves the entities a VM-to-VM topology path needs: the host behind an interface, transport
 * nodes, distributed routers, a vnic's next router IP, and route segments between endpoints. Most
 * lookups build a PathProcessorBuilder from a start key along a dotted relation string, then take
 * the first raw element the processor yields, or all of them. The process* methods write nodes and
 * undirected edges into a caller-supplied GraphBuilder. Each links a VM, pod or service to the
 * host, transport node or pods found for it. getNextRouterIPAddress runs the route-table fallback
 * only after its gateway-interface search has found no address.
 */
package com.pelvanix.programs.topology;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pelvanix.common.Clock;
import com.pelvanix.common.ErrorCodes;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.features.FeatureManager;
import com.pelvanix.graph.traversal.Compare;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.model.ModelVertex;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.aws.core.AwsInterface;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.GenericNetworkInterface;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.HostLPort;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IHost;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpRouteEntry;
import com.pelvanix.model.core.IpV4Address;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.NSXTLogicalPort;
import com.pelvanix.model.core.NatDomain;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.VlanLayer2Network;
import com.pelvanix.model.core.hybridconnect.aws.AWSDxTunnel;
import com.pelvanix.model.core.hybridconnect.aws.VmcAWSDxConnection;
import com.pelvanix.model.core.kubernetes.KubernetesPod;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.core.utils.KubernetesUtils;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.core.utils.NSXTModelUtils;
import com.pelvanix.model.denormalized.RuleDataDO;
import com.pelvanix.model.graph.GraphBuilder;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.graph.PathComponent;
import com.pelvanix.model.graph.PropertyBag;
import com.pelvanix.model.protobufs.ObjectInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.EntityUtils;
import com.pelvanix.model.velocloud.VeloCloudLayer2Network;
import com.pelvanix.model.vmware.nsx.core.DeviceDistributedRouter;
import com.pelvanix.model.vmware.nsxt.core.NSXTLayer2Network;
import com.pelvanix.model.vmware.nsxt.core.NSXTTransportNode;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.model.vmware.vcenter.core.helper.VCenterSddcType;
import com.pelvanix.network.l3.forwarding.L3DomainRoutingService;
import com.pelvanix.network.l3.forwarding.RouteSegment;
import com.pelvanix.programlibrary.QueryRunner;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.common.ErrorCodeUtils;
import com.pelvanix.programs.layer2.NextHopFallbackComputation;
import com.pelvanix.programs.routing.VMRouteSelector;
import com.pelvanix.programs.topology.path.NetworkEndpoint;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VMToVMTopologyUtils {
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Static, so every instance shares it; only getRandomObjId draws from it.
     */
    private static final Random random = new Random();
    /**
     * Used only by processK8sServiceNode to run the pod search query.
     */
    private final QueryRunner queryRunner = new QueryRunner();

    /**
     * Returns a canonical Reference to the host that getHost resolves, or null after logging an
     * error when no host is found.
     */
    public Reference getHostRef(ModelGraph modelGraph, NumberedNetworkInterface nic, List<IEntity> fullRoutingPath) {
        logger.info("Retrieving host for interface {}", nic.getObjectGuid());
        IHost host = getHost(modelGraph, nic, fullRoutingPath);
        if (host != null) {
            return Reference.createCanonicalRef(host);
        }
        logger.error("Failed to retrieve host for interface {}", nic.getObjectGuid());
        return null;
    }

    /**
     * Picks the host lookup by interface kind: vnic, edge router interface, distributed router
     * interface, or VS interface. Any other kind leaves the result null. Only the distributed
     * router case reads fullRoutingPath, so callers may pass any list for the other kinds.
     */
    public IHost getHost(ModelGraph modelGraph, NumberedNetworkInterface nic, List<IEntity> fullRoutingPath) {
        IHost host = null;

        if (nic.getModelKey().getObjectType() == ObjectType.VNIC.getNumber()) {
            host = hostForVnic(modelGraph, nic);
        } else if (ModelUtils.isEdgeRouterNic(nic)) {
            host = hostForEdgeRouterNic(modelGraph, nic);
        } else if (ModelUtils.isDistributedRouterNic(nic)) {
            // Finds the nic's position by ModelKey equality. If the nic is not in the path, no
            // host is resolved and null is returned.
            for (int k = 0; k < fullRoutingPath.size(); k++) {
                if (fullRoutingPath.get(k).getModelKey().equals(nic.getModelKey())) {
                    // Walks backwards from the entry just before the nic and stops at the nearest
                    // vnic, edge router interface, or distributed router interface with a
                    // designate host. Example: path [vnicA, drIf1, drIf2] with nic drIf2, where
                    // drIf1 has no designate host. The walk skips drIf1 and returns the host of
                    // vnicA's VM.
                    for (int j = k - 1; j >= 0; j--) {
                        IEntity entity = fullRoutingPath.get(j);
                        if (entity.getModelKey().getObjectType() == ObjectType.VNIC.getNumber()) {
                            host = hostForVnic(modelGraph, (NumberedNetworkInterface) entity);
                            break;
                        } else if ((entity.getModelKey().getObjectType() == ObjectType.ROUTER_INTERFACE.getNumber()) &&
                                ModelUtils.isEdgeRouterNic(entity)) {
                            RouterInterface rnic = (RouterInterface) entity;
                            host = hostForEdgeRouterNic(modelGraph, rnic);
                            break;
                        } else if ((entity.getModelKey().getObjectType() == ObjectType.ROUTER_INTERFACE.getNumber()) &&
                                ModelUtils.isDistributedRouterNic(entity)) {
                            RouterInterface rnic = (RouterInterface) entity;
                            // A distributed router interface without a designate host gives no
                            // host, so the walk continues further back instead of stopping.
                            if (rnic.getDesignateHost() != null) {
                                host = getDesignateHostForDistributedRouterRnic(modelGraph, rnic);
                                break;
                            }
                        }
                    }
                    // Only the first occurrence of the nic in the path is considered, whether or
                    // not the backward walk found a host.
                    break;
                }
            }
        } else if (ModelUtils.isVSNic(nic)) {    //can a vs nic have its own host?
            logger.info("Going for getting host for VS NIC for {}", nic.getModelKey());
            host = hostForVirtualServerNic(modelGraph, nic);
            logger.info("Got host: {}", host != null ? host.getModelKey() : null);
        }
        return host;
    }

    /**
     * Follows the designateHost relation and returns the first entity reached, typed as IHost.
     */
    private IHost getDesignateHostForDistributedRouterRnic(ModelGraph modelGraph, NumberedNetworkInterface nic) {
        Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph).
                start(nic.getModelKey().getKey()).rel("designateHost").build();
        return new EntityUtils().first(processor);
    }

    /**
     * Reaches the host through the router device's associated devices and their servers, and keeps
     * the first host found.
     */
    private IHost hostForEdgeRouterNic(ModelGraph modelGraph, NumberedNetworkInterface nic) {
        Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph).
                start(nic.getModelKey().getKey()).rel("routerDevice.associatedDevices.servers.host").build();
        return new EntityUtils().first(processor);
    }

    /**
     * Starts from the virtual server reference and goes through its load balancer device, logical
     * router and router device to the servers' hosts. The first host found is used.
     */
    private IHost hostForVirtualServerNic(ModelGraph modelGraph, NumberedNetworkInterface nic) {
        Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph).
                start(nic.getModelKey().getKey()).rel("vsRef.lbDevice.logicalRouterRef.routerDevice.associatedDevices.servers.host").build();
        return new EntityUtils().first(processor);
    }

    /**
     * Follows the interface's VM to its host. Returns null when the VM has no host edge. If
     * several are reached, only the first is returned.
     */
    public IHost hostForVnic(ModelGraph modelGraph, NumberedNetworkInterface nic) {
        Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph).
                start(nic.getModelKey().getKey()).rel("virtualMachine.host").build();
        if (processor.hasNext()) {
            IHost host = (IHost) processor.next().getRawElement();
            return host;
        }
        return null;
    }


    /**
     * Returns the first DX connection linked to the tunnel, or null when the tunnel has none.
     */
    public VmcAWSDxConnection getDxConnectionForDxTunnelEntity(ModelGraph modelGraph, AWSDxTunnel tunnelEntity) throws Exception {
        Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph).
                start(tunnelEntity.getModelKey().getKey()).rel("dxConnection").build();
        if (processor.hasNext()) {
            VmcAWSDxConnection dxConnection = (VmcAWSDxConnection) processor.next().getRawElement();
            return dxConnection;
        }
        return null;
    }

    /**
     * Among the device distributed routers of the router device behind sourceRnic, returns the key
     * of the first one that runs on the host in hostRef. Returns null when none matches.
     */
    public ModelKey resolveDDR(ModelGraph modelGraph, RouterInterface sourceRnic, Reference hostRef) {
        Processor<Vertex, ModelVertex> processor = new PathProcessorBuilder(modelGraph).start(sourceRnic.
                getModelKey().getKey()).rel("router.routerDevice.deviceDistributedRouters").
                filterFunction(new Predicate<Vertex>() {
                    @Override
                    public boolean apply(@Nullable Vertex input) {
                        DeviceDistributedRouter deviceRouter = (DeviceDistributedRouter) input.getRawElement();
                        // Matching is by ModelKey, so a different Reference object pointing at the
                        // same host still matches.
                        if (deviceRouter.getHost().getModelKey().equals(hostRef.getModelKey())) {
                            return true;
                        }
                        return false;
                    }
                }).build();

        if (processor.hasNext()) {
            return processor.next().getModelKey();
        }
        return null;
    }

    /**
     * Appends the reverse path's nodes, last to first, onto fwd, then returns that same fwd object
     * changed in place. Example: fwd [A, B] and rev [D, C] give [A, B, C, D]. Lists.reverse is a
     * view, so rev's own list keeps its order.
     */
    public Path combinePath(Path fwd, Path rev) {
        List<PathComponent> revPath = Lists.reverse(rev.getPathNodes());

        for (PathComponent pc: revPath) {
            fwd.addPathNode(pc);
        }
        return fwd;
    }

    /**
     * If any rule is a redirect rule, the input set itself is returned unchanged. Otherwise a new
     * set is returned with the PAN, Checkpoint and Fortinet policy-package keys removed. An empty
     * rule iterable counts as no redirect, so filtering applies.
     */
    public Set<ModelKey> filterFirewallBasedOnRedirect(Set<ModelKey> fwMks, Iterable<RuleDataDO> rules) {
        boolean isRedirect = false;
        for (RuleDataDO rule : rules) {
            // The OR-assignment visits every rule rather than stopping at the first redirect rule.
            // The result depends only on whether at least one rule is a redirect.
            isRedirect |= ModelKey.create(rule.getModelKey()).getObjectType() == ObjectType.NSX_REDIRECT_RULE_VALUE;
        }
        if (isRedirect) {
            // return all
            return fwMks;
        }
        Set<ModelKey> retMk = new HashSet<>();
        for (ModelKey fwMk : fwMks) {
            if (fwMk.getObjectType() == ObjectType.PAN_FIREWALL_VALUE ||
                    fwMk.getObjectType() == ObjectType.CHECKPOINT_FIREWALL_VALUE ||
                    fwMk.getObjectType() == ObjectType.FORTINET_POLICY_PACKAGE_VALUE) {
                continue;
            } else {
                retMk.add(fwMk);
            }
        }
        return retMk;
    }

    /**
     * Builds its own ModelGraph over the given session instead of taking one from the caller.
     * Returns null for a null VM, a VM without a key, or when no cluster is reached.
     */
    public ModelKey getClusterMkViaTraversal(IReadSession session, VirtualMachineData vm) {
        ModelKey clusterModelKey = null;
        if (vm != null && vm.getModelKey() != null) {
            String vmClusterPath = "host->cluster";
            ModelGraph modelGraph = new ModelGraph(session, StoreProgramLibrary.schema);
            Processor<Vertex, ?> processor = new PathProcessorBuilder(modelGraph).
                    start(vm.getModelKey().getKey()).
                    rel("host->cluster").build();

            // Each yielded vertex overwrites the previous key, so when several clusters are
            // reached the last one yielded is returned.
            while (processor.hasNext()) {
                Object v = processor.next();
                ModelVertex vertex = (ModelVertex) v;
                clusterModelKey = vertex.getModelKey();
            }
            logger.info("Cluster {} returned for vm {}", clusterModelKey, vm.getModelKey());
        }
        return clusterModelKey;
    }

    /**
     * mk must be an entity with a vnics relation, such as a VM. Returns true as soon as one vnic's
     * layer 2 network has the NSXT_L2_NETWORK object type.
     */
    public boolean isVMNetworkManagedByNSXT(ModelGraph modelGraph, ModelKey mk) {
        Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph).
                start(mk.getKey()).
                rel("vnics.layer2Network").
                filter("modelKey.objectType", Compare.EQUAL, ObjectType.NSXT_L2_NETWORK_VALUE).
                build();
        return processor.hasNext();
    }

    /**
     * Runs the same traversal and filter as isVMNetworkManagedByPolicy. It is true when any vnic
     * sits on a POLICYMANAGER_SEGMENT network.
     */
    public boolean isVMNetworkManagedByVMC(ModelGraph modelGraph, ModelKey mk) {
        Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph).
                start(mk.getKey()).
                rel("vnics.layer2Network").
                filter("modelKey.objectType", Compare.EQUAL, ObjectType.POLICYMANAGER_SEGMENT_VALUE).
                build();
        return processor.hasNext();
    }

    /**
     * Chooses the relation from the key's object type. A logical router key uses the active
     * transport node only when subType is NSXT_SERVICE_ROUTER. Pod and container-interface keys
     * reach the transport node through the parent vnic's VM host.
     */
    public NSXTTransportNode getTransportNode(ModelGraph modelGraph, ModelKey mk, ObjectType subType) {
        logger.info("Getting NSX-T TN for {}", mk);
        String relation = "";
        if (mk.getObjectType() == ObjectType.VNIC_VALUE) {
            relation = "virtualMachine.host.nodes.transportNode";
        } else if (mk.getObjectType() == ObjectType.VM_VALUE) {
            relation = "host.nodes.transportNode";
        } else if (mk.getObjectType() == ObjectType.LOGICAL_ROUTER_VALUE && ObjectType.NSXT_SERVICE_ROUTER == subType) {
            relation = "routerDevice.activeTransportNode";
        } else if (mk.getObjectType() == ObjectType.KUBERNETES_CONTAINER_INTERFACE_VALUE) {
            relation = "connectedTo.logicalPort.parentVNIC.virtualMachine.host.nodes.transportNode";
        } else if (mk.getObjectType() == ObjectType.KUBERNETES_POD_VALUE) {
            relation = "logicalPort.parentVNIC.virtualMachine.host.nodes.transportNode";
        }

        Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph).
                start(mk.getKey()).
                rel(relation).
                build();
        // With a direct match, only the first transport node yielded is returned.
        if (processor.hasNext()) {
            NSXTTransportNode tn = (NSXTTransportNode) processor.next().getRawElement();
            logger.info("Found NSX-T TN {} for Entity {} ", tn.getModelKey(), mk.getKey());
            return tn;
        } else if (mk.getObjectType() == ObjectType.LOGICAL_ROUTER_VALUE && ObjectType.NSXT_SERVICE_ROUTER == subType) {
            // hack for when edge node for the SR is not found. Most likely it is down.
            logger.info("Edge Node for SR {} coldnt be found. Most likely it is down. We will return TN from " +
                    "routerDevice.transportNodes", mk.getKey());
            // For a service router with no active transport node, all transport nodes of the
            // router device are collected instead.
            relation = "routerDevice.transportNodes";
            Processor<Vertex, Vertex> processorSR = new PathProcessorBuilder(modelGraph).
                    start(mk.getKey()).
                    rel(relation).
                    build();

            Set<NSXTTransportNode> tns = new HashSet<>();
            while (processorSR.hasNext()) {
                NSXTTransportNode tn = (NSXTTransportNode) processorSR.next().getRawElement();
                logger.info("Found NSX-T TN {} for Entity {} ", tn.getModelKey(), mk);
                tns.add(tn);
            }
            // No candidate transport nodes means the method returns null.
            if (tns.isEmpty()) {
                return null;
            }
            // Picks the node with the smallest key string, so repeated calls over the same data
            // return the same node. The comparison is lexicographic: keys "n10" and "n9" give
            // "n10".
            return Collections.min(tns, Comparator.comparing(t -> t.getModelKey().getKey()));
        }
        return null;
    }

    /**
     * Follows the VM's direct host relation and casts the first result to HostData. Returns null
     * when the VM has no host.
     */
    public HostData getHostForPolicyVM(ModelGraph modelGraph, ModelKey vmMk) {
        logger.info("Getting host for policy based VM");
        Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph).start(vmMk.getKey()).rel("host").build();
        if (processor.hasNext()) {
            HostData host = (HostData) processor.next().getRawElement();
            logger.info("Found host {} for policy managed VM {}", host.getModelKey(), vmMk);
            return host;
        }
        return null;
    }

    /**
     * Returns true when any vnic of the entity lies on a POLICYMANAGER_SEGMENT layer 2 network.
     */
    public boolean isVMNetworkManagedByPolicy(ModelGraph modelGraph, ModelKey mk) {
        Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph).
                start(mk.getKey()).
                rel("vnics.layer2Network").
                filter("modelKey.objectType", Compare.EQUAL, ObjectType.POLICYMANAGER_SEGMENT_VALUE).
                build();
        return processor.hasNext();
    }

    /**
     * No relation is added, so the processor can yield only the start vertex itself. The result is
     * true exactly when the predicate accepts that vertex.
     */
    public boolean isLogicalRouterManagedByPolicy(ModelGraph modelGraph, ModelKey mk) {
        Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph).
                start(mk.getKey()).filterFunction(new Predicate<Vertex>() {
            @Override
            public boolean apply(@Nullable Vertex input) {
                if (input.getRawElement() == null) {
                    return false;
                }
                // Checks the key type before the cast, so keys that are not logical routers return
                // false instead of being cast to LogicalRouter.
                if (mk.getObjectType() != ObjectType.LOGICAL_ROUTER_VALUE) {
                    return false;
                }
                LogicalRouter lr = (LogicalRouter) input.getRawElement();
                // Accepts a logical router flagged as either a VMC provider or a VMC network.
                return lr.isVMCProvider() || lr.isVMCNetwork();
            }
        }).build();
        return processor.hasNext();
    }

    /**
     * The VM node is added first and stays in the graph even when no transport node is found. In
     * that case only the edge is left out.
     */
    public void processVMFromNSXT(ModelGraph modelGraph, GraphBuilder graphBuilder, ModelKey vmMK) {
        graphBuilder.addNode(vmMK.getKey());
        NSXTTransportNode tn = getTransportNode(modelGraph, vmMK, null);
        if(tn != null) {
            logger.info("Adding edge vm {} <-> tn {}", vmMK.getKey(),
                    tn.getModelKey().getKey());
            graphBuilder.addNode(tn.getModelKey().getKey());
            graphBuilder.addUndirectedEdge(vmMK.getKey(), tn.getModelKey().getKey());
        } else {
            logger.error("transport node not found for vm {}", vmMK);
        }
    }

    /**
     * No lookup is done. The caller supplies the host key, and the host node is tagged with a
     * fixed "vmc" property value before being linked to the VM.
     */
    public void processVMFromVMC(GraphBuilder graphBuilder, ModelKey vmMK, ModelKey hostMk) {
        PropertyBag properties = new PropertyBag();
        properties.setProperty("vmc", "DUMMY_SDDC_HOST");
        graphBuilder.addNode(hostMk.getKey(), properties);
        graphBuilder.addNode(vmMK.getKey());
        graphBuilder.addUndirectedEdge(vmMK.getKey(), hostMk.getKey());
    }

    /**
     * Matches processVMFromNSXT for pods, except that a missing transport node is an error. The
     * session is read for the pod's name, and PathComputationException 6097 is thrown after the
     * pod node has already been added.
     */
    public void processK8sPod(ModelGraph modelGraph, GraphBuilder graphBuilder, ModelKey podMk, IReadSession session) throws Exception {
        graphBuilder.addNode(podMk.getKey());
        NSXTTransportNode tn = getTransportNode(modelGraph, podMk, null);
        if(tn != null) {
            logger.info("Adding edge pod {} <-> tn {}", podMk.getKey(), tn.getModelKey().getKey());
            graphBuilder.addNode(tn.getModelKey().getKey());
            graphBuilder.addUndirectedEdge(podMk.getKey(), tn.getModelKey().getKey());
        } else {
            logger.error("transport node not found for pod {}", podMk);
            String podName = session.retrieve(podMk, BaseCoreEntity.PropertyName._name.name()).get();
            String errorMsg = ErrorCodes.getPathErrorMsg(String.format("Unable to find Transport Node for Kubernetes Pod %s." +
                    " Please try after sometime.", podName));
            throw new PathComputationException(6097, errorMsg);
        }
    }

    public HostLPort createEphmeralPortForVnicAndVm(ModelGraph modelGraph, Vnic vnic) {
        vnic.getVirtualMachine().getModelKey();
        // Needs hostForVnic to find a host for the vnic's VM, because its key is read straight
        // away.
        Reference hostRef = new Reference(hostForVnic(modelGraph, vnic).getModelKey());
        Random random = new Random();
        NSXTLogicalPort lp = new NSXTLogicalPort();
        lp.setLayer2Network(vnic.getLayer2Network());
        lp.setVirtualMachine(vnic.getVirtualMachine());
        ModelKey mk = ModelKey.create(vnic.getModelKey().getCustomerId(),
                ObjectType.NSXT_LOGICAL_PORT_VALUE, random.nextLong());
        lp.setModelKey(mk);
        HostLPort hostLPort = new HostLPort();
        hostLPort.setHost(hostRef);
        hostLPort.setLayer2Network(vnic.getLayer2Network());
        // The host port's key id is the current Clock time in milliseconds. Two calls for the same
        // customer in the same millisecond therefore produce equal keys.
        hostLPort.setModelKey(ModelKey.create(vnic.getModelKey().getCustomerId(),
                ObjectType.HOST_LOGICAL_PORT_VALUE, Clock.instance().getCurrentTimeMillis()));
        return hostLPort;
    }

    /**
     * Same shape as processVMFromNSXT, but it links the VM to its host. The host node's "vmc"
     * property holds the key of the host's manager, so the host must have a manager.
     */
    public void processVMFromPolicy(ModelGraph modelGraph, GraphBuilder graphBuilder, ModelKey vmMK) {
        graphBuilder.addNode(vmMK.getKey());
        HostData host = getHostForPolicyVM(modelGraph, vmMK);
        if(host != null) {
            logger.info("Adding edge vm {} <-> host {}", vmMK.getKey(), host.getModelKey().getKey());
            PropertyBag properties = new PropertyBag();
            properties.setProperty("vmc", host.getManager().getModelKey().getKey());
            graphBuilder.addNode(host.getModelKey().getKey(), properties);
            graphBuilder.addUndirectedEdge(vmMK.getKey(), host.getModelKey().getKey());
        } else {
            logger.error("Host node not found for vm {}", vmMK);
        }
    }

    /**
     * Method to find the routers for a VNIC.
     */
    public String getNextRouterIPAddress(IReadSession session, SearchUtils searchUtils, Vnic vnic,
                                         IPolicyManager policyManager, VMRouteSelector routeSelector,
                                         NetworkEndpoint otherNetworkEndpoint) throws Exception {
        Preconditions.checkNotNull(vnic, "Vnic is empty");
        IpV4Address ipV4Address = vnic.getIPv4Address();
        if (ipV4Address != null && !NullOrEmpty.isTrue(ipV4Address.getIpAddress()) ) {
            String vnicIpAddress = ipV4Address.getIpAddress();
            // As a set, it counts an address shared by several gateway interfaces once, so that
            // case still counts as a unique router.
            Set<String> ips = new HashSet<>();
            if (vnic.getLayer2Network() != null) {

                // Find the layer 2 network
                Layer2Network l2 = session.<Layer2Network>get(vnic.getLayer2Network().getModelKey(),
                        BaseCoreEntity.PropertyName._canonical.name()).get();

                // A standalone VLAN segment is replaced by its backing VLAN layer 2 network.
                // Gateways are then read from that backing network.
                if (NSXTModelUtils.isStandaloneVlan(l2)) {
                    NSXTLayer2Network nsxtL2 = (NSXTLayer2Network) l2;
                    l2 = session.<Layer2Network>get(nsxtL2.getVlanLayer2Network().getModelKey(),
                            BaseCoreEntity.PropertyName._canonical.name()).get();
                    logger.info("Using vlan l2 {} for vnic {}", nsxtL2.getVlanLayer2Network(), vnic.getModelKey());
                }
                if (l2 != null) {

                    Set<Reference> gatewayRouterNetworkInterfaces = l2.getGatewayRouterNetworkInterfaces();

                    for (Reference ref : CollectionUtils.emptyIfNull(gatewayRouterNetworkInterfaces)) {
                        RouterInterface ri = session.<RouterInterface>get(ref.getModelKey(),
                                BaseCoreEntity.PropertyName._canonical.name()).get();
                        if (ri != null) {
                            Set<IpAddress> ipAddresses = ri.getIpAddresses();
                            // Only the interface addresses whose range contains the vnic's address
                            // are kept. The gateway's own address is stored, not the vnic's.
                            ipAddresses.forEach(range -> {
                                if (IpAddressUtils.isInRange(vnicIpAddress, range)) {
                                    ips.add(range.getIpAddress());
                                }
                            });
                        }
                    }

                    // The VeloCloud lookup runs only when no gateway address matched and the
                    // network is a VLAN layer 2 network.
                    if (NullOrEmpty.isTrue(ips) && l2 instanceof VlanLayer2Network) {
                        // No RI found for a Vlan, check if it's a corresponding VeloCloud L2
                        VelocloudTopologyHelper velocloudTopologyHelper = new VelocloudTopologyHelper(vnic.getModelKey().getCustomerId(),
                                session,
                                searchUtils);
                        Set<ModelKey> velol2s = velocloudTopologyHelper.getVelocloudL2ForVlan((VlanLayer2Network) l2);
                        if (NullOrEmpty.isFalse(velol2s)) {
                            // More than one matching VeloCloud network is ambiguous and is
                            // rejected with error 6086, naming the VLAN network's key.
                            if (velol2s.size() > 1) {
                                throw new PathComputationException(6086, ErrorCodeUtils.getErrorMessage(session,
                                        6086, new Object[] { l2.getModelKey() }));
                            }
                            VeloCloudLayer2Network velol2 = session.<VeloCloudLayer2Network>get(velol2s.iterator().next(), BaseCoreEntity.PropertyName._canonical.name()).get();
                            if (velol2 != null) {
                                // Only the first network address of the VeloCloud network is used.
                                ips.add(velol2.getNetworkAddresses().iterator().next().getNetworkAddress());
                            }
                        }
                    }
                }
            }
            // Exceptions from the fallback are logged and swallowed. Success or failure is judged
            // only by what the fallback added to ips.
            if (ips.size() == 0) {  //fallback logic for route filtered router interface
                try {
                    fallbackLogic(vnic, searchUtils, policyManager, session, otherNetworkEndpoint, ips, routeSelector);
                } catch (Exception e) {
                    logger.error("Error in fallback logic of endpoint selector for vnic {}", vnic.getModelKey(), e);
                }
            }
            // An empty result throws 6074. Several candidates give null instead of an exception,
            // so callers must handle both outcomes.
            if (ips.size() == 0) {
                logger.error("Fallback logic also failed for the the vnic {}", vnic.getModelKey());
                throw new PathComputationException(6074,
                        ErrorCodes.getPathErrorMsg(
                                "No router interface found for Vnic"));
            } else if (ips.size() != 1) {
                // Set of connected router interfaces is > 1
                logger.error("unique router interface not found {}", ips);
                return null;
            }
            return ips.iterator().next();
        } else {
            logger.error("no valid ip4 address of vnic found");
            return null;
        }
    }

    /**
     * Adds next-hop IPs to the caller's ips set from the source VM's route table. It returns
     * without adding anything when the route selector, the other endpoint, the VM or its route
     * table is missing.
     */
    private void fallbackLogic(Vnic vnic, SearchUtils searchUtils, IPolicyManager policyManager, IReadSession session,
                               NetworkEndpoint otherNetworkEndpoint, Set<String> ips, VMRouteSelector routeSelector) throws Exception {
        if (routeSelector == null) {
            logger.error("routeselector is null");
            return;
        }
        if (otherNetworkEndpoint == null) {
            logger.error("otherNetworkEndpoint is null");
            return;
        }
        logger.info("running fall back logic for vnic {} and other ep {}", vnic.getName(), otherNetworkEndpoint);
        //otherNetworkEndpoint is dst vm, comparing its ip with vm route

        VirtualMachineData vm = null;
        if (vnic.getVirtualMachine() != null) {
            vm = session.<VirtualMachineData>get(vnic.getVirtualMachine().getModelKey(),
                    BaseCoreEntity.PropertyName._canonical.getName()).get();
        } else {
            logger.info("vnic {} has no associated VM", vnic.getModelKey());
        }
        if (vm == null) {
            logger.info("VM is null for mk {}",
                    vnic.getVirtualMachine() != null ? vnic.getVirtualMachine().getModelKey() : null);
            return;
        }
        if (vm.getRouteConfig() == null || vm.getRouteConfig().getRouteTable() == null || vm.getRouteConfig().
                getRouteTable().getIpRoutes() == null) {
            logger.info("VM's routes are missing for mk {}, returning as fallback logic needs routes",
                    vnic.getVirtualMachine().getModelKey());
            return;
        }
        Set<IpRouteEntry> vmRoutes = vm.getRouteConfig().getRouteTable().getIpRoutes();
        Set<IpRouteEntry> selectedRoutes = Sets.newHashSet();
        // Only an IPv4 address on the other endpoint is matched. For any other address
        // selectedRoutes stays empty and nothing is added.
        if (otherNetworkEndpoint.getIpAddress() != null && (otherNetworkEndpoint.getIpAddress() instanceof IpV4Address)) {
            // Selects the VM routes whose prefix best matches the other endpoint's address.
            selectedRoutes = routeSelector.findLongestPrefixMatchRoute(vmRoutes, (IpV4Address) otherNetworkEndpoint.getIpAddress());
        }
        populateNextHopIpsUsingFallbackSearch(selectedRoutes, searchUtils, policyManager, session, ips, vnic);
    }

    /**
     * Adds each selected route's next hop only when a router interface for it is found by search.
     * The stored value is the route's next-hop string, not the interface's own address.
     */
    private void populateNextHopIpsUsingFallbackSearch(Set<IpRouteEntry> selectedRoutes, SearchUtils searchUtils,
                                                       IPolicyManager policyManager, IReadSession session, Set<String> ips, Vnic vnic) {
        NextHopFallbackComputation fallbackComputation = new NextHopFallbackComputation(searchUtils, policyManager, session);

        for (IpRouteEntry selectedRoute : CollectionUtils.emptyIfNull(selectedRoutes)) {
            String nextHop = selectedRoute.getNextHop();
            if (NullOrEmpty.isTrue(nextHop)) {
                logger.info("nextHop is null or empty for route {}", selectedRoute);
                continue;
            }
            RouterInterface ri = null;
            try {
                // A search failure is logged and then treated like a missing router interface, so
                // that route is skipped.
                ri = fallbackComputation.findNextHopRIWithoutL2ViaSearch(nextHop, vnic.getModelKey().getCustomerId());
            } catch (Exception e) {
                logger.error("Got exception when using fall back logic on nexthop {}", nextHop);
            }
            if (ri == null) {
                logger.info("no matching RI found without l2 for Route {}", selectedRoute);
                continue;
            }
            logger.info("Using fall back logic in getting the RI {} for vnic {}. Adding IP {} to ips",
                    ri.getIPv4Address(), vnic.getModelKey(), nextHop);
            ips.add(nextHop);
        }
    }

    /**
     * Looks for L2 segment for a Vnic managed by Policy, and returns the next hop CGW
     */
    public String getNextHopForPolicyManagedVnics(IReadSession session, NumberedNetworkInterface nic) throws Exception {
        // The precondition checks throw for a null or non-vnic interface. Every other missing
        // link, such as no layer 2 network, no stored segment or no gateway entities, gives null.
        Preconditions.checkNotNull(nic, "NIC cannot be null");
        Preconditions.checkArgument(ModelUtils.isVnic(nic), "NIC %s is not a vnic", nic.getModelKey());

        if (nic.getLayer2Network() == null) {
            logger.warn("Vnic {} is not associated with layer2 network", nic.getModelKey());
            return null;
        }

        Layer2Network l2Network = session.<Layer2Network>get(nic.getLayer2Network().getModelKey(),
                BaseCoreEntity.PropertyName._canonical.name()).get();
        if (l2Network == null) {
            logger.warn("Policy segment {}  for Vnic {}not found in the system", nic.getLayer2Network().getModelKey(),
                    nic.getModelKey());
            return null;
        }

        if (NullOrEmpty.isTrue(l2Network.getGatewayEntities())) {
            logger.info("Policy segment {} associated with Vnic  {} has no gateway entities",
                    nic.getLayer2Network().getModelKey(), nic.getModelKey());
            return null;
        }

        // When the segment has several gateway entities, the chosen one depends on the set's
        // iteration order.
        ModelKey nextHopRouterMk = l2Network.getGatewayEntities().iterator().next().getModelKey();
        logger.info("Policy segment {} for Vnic {} has next hop CGW {}", l2Network.getModelKey(),
                nic.getModelKey(), nextHopRouterMk);
        return nextHopRouterMk.getKey();
    }

    /**
     * @param session ModelKey session to check manager for a VM
     * @param vm      VM to check vCenter type i.e., onPrem or VMC
     * @return true if vm is VMC and false otherwise.
     * @throws Exception
     */
    public boolean isVMCVm(IReadSession session, VirtualMachineData vm) throws Exception {
        // Throws on a null VM or a key that is not of VM type. It is true only when the VM's
        // stored vCenter manager reports the VMC SDDC type, and false when the manager reference
        // or record is missing.
        Preconditions.checkNotNull(vm, "NIC cannot be null");
        Preconditions.checkArgument(vm.getModelKey().getObjectType() == ObjectType.VM_VALUE, "VM %s is not a VMware VM", vm.getModelKey());

        if (vm.getManager() == null) {
            logger.warn("No manager found for VM {}", vm.getModelKey());
            return false;
        }

        VCManager vcManager = session.<VCManager>get(vm.getManager().getModelKey(),
                BaseCoreEntity.PropertyName._canonical.name()).get();

        if (vcManager == null) {
            logger.warn("No manager found for VM {}", vm.getModelKey());
            return false;
        }

        return VCenterSddcType.VMC.equals(vcManager.getSddcType());
    }

    /**
     * Reads the load-balancer-in-path feature flag from the policy manager. Any failure while
     * building or querying the FeatureManager is rethrown as a RuntimeException wrapping the
     * cause.
     */
    public boolean isLBPathEnabled(IPolicyManager policyManager) {
        try {
            return FeatureManager.createFrom(policyManager)
                    .isFeatureEnabled(0, ObjectInfo.FeatureType.LB_IN_PATH);
        } catch (Exception polExc) {
            logger.error("Failed to find info about Load Balanced Path policy, setting it to false");
            throw new RuntimeException("Failed to create FeatureManager", polExc);
        }
    }

    /**
     * Draws from the shared static Random and takes the absolute value.
     */
    public static long getRandomObjId() {
        return Math.abs(random.nextLong());
    }

    /**
     * uniq() keeps duplicate vertices out of the traversal, and the HashSet removes equal entities
     * again. The cast to T is unchecked, so a wrong element type only fails where the caller uses
     * the element.
     */
    public <T> Set<T> traverseRelation(ModelKey start, String relation, ModelGraph modelGraph) {
        Processor<Vertex, ModelVertex> processor = new PathProcessorBuilder(modelGraph)
                .start(start.getKey())
                .rel(relation)
                .uniq()
                .build();
        Set<T> result = new HashSet<>();
        while (processor.hasNext()) {
            result.add((T) processor.next().getRawElement());
        }
        return result;
    }

    /**
     * Maps an interface to the entity it hangs off. Vnics and AWS interfaces give their VM's key,
     * and container interfaces give their connectedTo key. Type value 874 gives the interface's
     * own key, and every other type throws IllegalArgumentException.
     */
    public static ModelKey getConnectedTo(NumberedNetworkInterface nic) {
        switch (nic.getModelKey().getObjectType()) {
            case ObjectType.VNIC_VALUE:
                return ((Vnic) nic).getVirtualMachine().getModelKey();
            case ObjectType.AWS_INTERFACE_VALUE:
                return ((AwsInterface) nic).getVirtualMachine().getModelKey();
            case 874:
                return nic.getModelKey();
            case ObjectType.KUBERNETES_CONTAINER_INTERFACE_VALUE:
                // The interface is cast through Object because NumberedNetworkInterface cannot be
                // cast straight to GenericNetworkInterface.
                return ((GenericNetworkInterface) (Object) nic).getConnectedTo().getModelKey();
            default:
                throw new IllegalArgumentException("Unsupported interface type " + nic.getModelKey() +
                        " , expecting Vnic or AwsInterface");
        }
    }

    public ModelKey getVmMkForVnic(ModelKey vnicMk, IReadSession session) throws Exception {
        // A key that is not a vnic gives null without a session read. Otherwise the stored
        // interface is loaded and ModelUtils resolves its VM.
        if (!ModelUtils.isVnic(vnicMk)) {
            return null;
        }
        NumberedNetworkInterface nic =
                session.<NumberedNetworkInterface>get(vnicMk, BaseCoreEntity.PropertyName._canonical.name()).get();
        return ModelUtils.getVmForInterface(nic);
    }

    /**
     * Does nothing for keys that are not Kubernetes services. For a service, it adds the service
     * node, searches at the given time for its pods that have a host, and links each pod to the
     * service. A pod with a node reference is also linked to that node.
     */
    public void processK8sServiceNode(ModelKey k8sServiceMk, GraphBuilder graphBuilder, SearchUtils searchUtils,
                                      SessionUtils sessionUtils, long time) throws Exception {
        if (!KubernetesUtils.isKubernetesService(k8sServiceMk)) {
            return;
        }
        graphBuilder.addNode(k8sServiceMk.getKey());
        int cid = k8sServiceMk.getCustomerId();
        // The ModelKey's string form is embedded in the query text through %s.
        String formattedQuery = String.format("Kubernetes Pod where Kubernetes Services.modelkey = '%s' " +
                "and host is set", k8sServiceMk);
        Set<ModelKey> podMks = queryRunner.runQuery(formattedQuery, searchUtils, cid, time);
        Iterable<KubernetesPod> pods = sessionUtils.
                <KubernetesPod>getEntities(podMks, BaseCoreEntity.PropertyName._canonical.name()).get();

        for (KubernetesPod pod : pods) {
            graphBuilder.addNode(pod.getModelKey().getKey());
            graphBuilder.addUndirectedEdge(k8sServiceMk.getKey(), pod.getModelKey().getKey());
            if(pod.getNodeRef() != null) {
                graphBuilder.addNode(pod.getNodeRef().getModelKey().getKey());
                graphBuilder.addUndirectedEdge(pod.getModelKey().getKey(), pod.getNodeRef().getModelKey().getKey());
            }
        }
    }

    /**
     * This api returns the segment for l3 or nat
     * @param begin : Ip Ep for begin
     * @param end : Ip Ep for end
     * @param natService : natService containing the nat rules to get from nat domain to ip
     * @param session : session
     * @param l3DomainHelper : l3DomainHelper
     * @param l3DomainRoutingService : L3DomainRoutingService
     * @param customerId This method populates the nat and segments for traffic path.
     * @throws Exception
     */
    public List<RouteSegment> computeSegments(NetworkEndpoint begin, NetworkEndpoint end, NatService natService, IReadSession session,
                                              Layer3DomainHelper l3DomainHelper, L3DomainRoutingService l3DomainRoutingService, int customerId) throws Exception {
        // Set proper segments and nats
        List<RouteSegment> finalSegments = new ArrayList<>();
        // The branches are tried in order. An unknown end address gives one segment in the global
        // NAT domain. A non-global end domain goes to natService. A global end domain with a
        // non-global begin domain gives one global segment. Every remaining case, including both
        // domains global or either domain missing, goes to l3Segments.
        if (end.isUnknownIpEp()) {
            // Add the last segment for unknown ipEP
            NatDomain globalDomain = session.<NatDomain>get(l3DomainHelper.getGlobalNatDomain(customerId),
                    BaseCoreEntity.PropertyName._canonical.name()).get();

            // End Ep ( unknown ip or blank vm)
            RouteSegment finalSegment = RouteSegment.create(globalDomain, begin.getIpAddress(),
                    end.getIpAddress(), null, null);
            finalSegments.add(finalSegment);
        } else if (begin.getNatDomain() != null && end.getNatDomain() != null &&
                ! end.getNatDomain().getModelKey().equals(l3DomainHelper.getGlobalNatDomain(customerId))) {
            // If there is only a single nat-domain staring from begin to end! The the net-ep has a single domain.
            // Then no need to create one begin and end for that!
            // send it back to L3 domain routing api to compute the route
            // retrieves all segments and nat rules from start to the domainEP
            finalSegments.addAll(natService.getSegmentsForNat(begin, end, l3DomainHelper, l3DomainRoutingService));
        } else if (end.getNatDomain() != null && begin.getNatDomain() != null &&
                ! begin.getNatDomain().getModelKey().equals(l3DomainHelper.getGlobalNatDomain(customerId))){
            // ( Begin Ep) ---> ( NatDomain, end EP)
            // Find the last segment from nat domain to end EP
            // For source EP, it will be ( EP, INTERNET).
            //find Segment from NatDomain-Global and dest nat domain
            NatDomain globalDomain = session.<NatDomain>get(l3DomainHelper.getGlobalNatDomain(customerId),
                    BaseCoreEntity.PropertyName._canonical.name()).get();

            // End Ep ( unknown ip or blank vm)
            RouteSegment finalSegment = RouteSegment.create(globalDomain, begin.getIpAddress(),
                    end.getIpAddress(), null, null);
            // This branch is reached only when both domains are set and the end domain is the
            // global one. Example: begin in a private domain and end in the global domain give a
            // single segment from the begin IP to the end IP in the global domain.
            finalSegments.add(finalSegment);
        } else {
           // If there are more than one domains, then a more sophisticated approach
            // Use to get from begin ip to end ip EP.
            finalSegments.addAll(l3DomainRoutingService.l3Segments(begin, end));
        }
        return finalSegments;
    }
}
