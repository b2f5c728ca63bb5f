/*
 * Builds an undirected topology graph in a GraphBuilder by walking a ModelGraph outward from
 * network entities and copying the vertices and links it finds into the builder. processRouter
 * walks from a layer 2 network to its gateway router interfaces and then to the router, and
 * branches to edge-router or distributed-router handling based on the first router's kind. process
 * is the shared step that drains a path processor and, on request, copies each traversal path into
 * the builder as nodes and edges. The pnic and vmknic helpers read canonical entities through the
 * shared read session to reach underlay switch ports, DVSs and routers. The firewall methods turn
 * rule sets or a ready FirewallContext into context nodes tagged with a rule-protection flag; the
 * async variants run the same work on a supplied ExecutionContext.
 */
package com.pelvanix.programlibrary;

import akka.dispatch.Futures;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.datacontracts.ListView;
import com.pelvanix.datacontracts.denorm.DenormEntityView;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.model.ModelVertex;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.ISwitchPort;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpV4Address;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.system.DataLeaf;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.FirewallContext;
import com.pelvanix.model.graph.Edge;
import com.pelvanix.model.graph.GraphBuilder;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.EntityUtils;
import com.pelvanix.model.utils.IModelEntitySource;
import com.pelvanix.model.utils.SessionBackedEntitySource;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualPortgroupData;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualSwitchData;
import com.pelvanix.model.vmware.vcenter.core.RuleSet;
import com.pelvanix.model.vmware.vcenter.core.Vmknic;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.programs.topology.FirewallContextFactory;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

public class GraphProgramHelper {
    /**
     * Property key under which addFirewallNode and addFirewallContextNode store the
     * isRuleProtectionApplied flag in each context node's property bag.
     */
    public static final String RULE_PROTECTION_APPLIED = "ruleProtectionApplied";
    public final Logger logger = LoggerFactory.getLogger(getClass());
    private final EntityUtils entityUtils;
    /**
     * Read session used for the direct canonical lookups in processDistributedRouter, both
     * underlay switch-port methods and processVmknic.
     */
    private final IReadSession session;
    /**
     * Entity source paired with the session; the session-based constructor wraps that same
     * session, so both read the same data.
     */
    private final IModelEntitySource entitySource;

    @Deprecated
    public GraphProgramHelper(IModelEntitySource source, EntityUtils entityUtils) {
        this.entityUtils = entityUtils;
        this.entitySource = source;
        this.session = SessionFactory.getInstance().getReadSessionTemporary(source);
    }

    /**
     * Wraps the given session in a SessionBackedEntitySource, so the session and entitySource
     * views share one session.
     */
    public GraphProgramHelper(IReadSession session, EntityUtils entityUtils) {
        this.entityUtils = entityUtils;
        this.session = session;
        this.entitySource = new SessionBackedEntitySource(session);
    }

    /**
     * Generates a unique list of switch port and host data based on the given switch ports and hosts
     * @param pnicSwitchPorts
     * @param hosts
     * @return
     */
    public List<Pair<SwitchPort, HostData>> createSwitchPortHostMapping(Iterable<ModelVertex> pnicSwitchPorts, Iterable<ModelVertex> hosts) {
        Set<String> keySet = new HashSet<>();
        List<Pair<SwitchPort, HostData>> pnicHostList = new ArrayList<>();
        // Indexes the input ports by model key so that each host reference is resolved with one
        // map lookup; a later vertex with the same key replaces an earlier one.
        Map<ModelKey, SwitchPort> spMap = new HashMap<>();
        for (ModelVertex pnicSp : pnicSwitchPorts) {
            spMap.put(pnicSp.getModelKey(), (SwitchPort) pnicSp.getRawElement());
        }
        for (ModelVertex host : hosts) {
            HostData hostData = (HostData) host.getRawElement();
            for (Reference refSp : hostData.getPnicSwitchPorts()) {
                SwitchPort sp = spMap.get(refSp.getModelKey());
                if (sp != null) {
                    // The dedup key joins the port key and the host key, e.g. port "sp1" and host
                    // "h1" give "sp1h1". A second reference from the same host to the same port
                    // produces the same key and is skipped.
                    String compositeKey = sp.getModelKey().getKey() + hostData.getModelKey().getKey();
                    if (!keySet.contains(compositeKey)) {
                        pnicHostList.add(Pair.of(sp, hostData));
                        keySet.add(compositeKey);
                    }
                }
            }
        }
        return pnicHostList;
    }

    /**
     * Runs processRouter on ec and logs the elapsed time. The future completes with null, or fails
     * with whatever processRouter throws.
     */
    public Future<Void> processRouterAsync(ModelGraph modelGraph, ModelKey l2Key, GraphBuilder graphBuilder, ExecutionContext ec) {
        return Futures.future(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                Stopwatch sp = Stopwatch.createStarted();
                processRouter(modelGraph, l2Key, graphBuilder);
                logger.debug("Time taken to process router = {} ms", sp.elapsed(TimeUnit.MILLISECONDS));
                return null;
            }
        }, ec);
    }

    /**
     * Adds the gateway router of the layer 2 network and its connections to the graph
     *
     * @param modelGraph
     * @param l2Key
     * @param graphBuilder
     * @throws Exception
     */
    public void processRouter(ModelGraph modelGraph, ModelKey l2Key, GraphBuilder graphBuilder) throws Exception {
        Processor<Vertex, Vertex> processor = null;
        processor = new PathProcessorBuilder(modelGraph)
                .start(l2Key.getKey())
                .rel("gatewayRouterNetworkInterfaces")
                .build();
        // processPaths=true copies each network→interface path into the builder and returns the
        // interface vertices.
        List<ModelVertex> routerInterfaces = process(processor, graphBuilder, true);
        Iterable<String> routerInterfacesIds = entityUtils.getModelKeys(routerInterfaces);

        // With no interfaces there is nothing to start the router step from, so processing stops
        // here.
        if (routerInterfaces.size() == 0)
            return;

        // Only the first interface is kept; processEdgeRouter later matches edge VM vnic IPv4
        // addresses against this interface's addresses.
        RouterInterface rnic = (RouterInterface) routerInterfaces.get(0).getRawElement();
        processor = new PathProcessorBuilder(modelGraph)
                .start(routerInterfacesIds.iterator())
                .rel("router")
                .build();
        List<ModelVertex> routers = process(processor, graphBuilder, true);

        if (routers.isEmpty()) {
            logger.info("Routers not found for router interface {}", rnic.getModelKey());
            return;
        }

        // The kind of the first router decides the branch for every router found, even if the list
        // holds more than one.
        LogicalRouter gatewayRouter = (LogicalRouter) routers.get(0).getRawElement();
        if (gatewayRouter.isEdgeRouter()) {
            processEdgeRouter(modelGraph, graphBuilder, rnic, routers);
        } else if (gatewayRouter.isDistributedRouter()) {
            // The distributed branch does not use the vertices found above. It reloads the layer 2
            // network from the session and walks again from its gateway reference.
            processDistributedRouter(graphBuilder, modelGraph, l2Key);
        } else {
            logger.info("Router {} is not a virtual edge/ distributed router", gatewayRouter.getObjectGuid());
        }
    }

    /**
     * Links each server found through routerDevice.associatedDevices.servers to the first router.
     * If the first server is a VM, it then picks that VM's vnic that shares an IPv4 address with
     * rnic, attaches the vnic's layer 2 network and DVS hosts, and connects every router to every
     * host of the servers.
     */
    private void processEdgeRouter(ModelGraph modelGraph, GraphBuilder graphBuilder, RouterInterface rnic, List<ModelVertex> routers) {
        Iterable<String> routerIds = entityUtils.getModelKeys(routers);
        Processor<Vertex, Vertex> processor;
        processor = new PathProcessorBuilder(modelGraph)
                .start(routerIds.iterator())
                .rel("routerDevice.associatedDevices.servers")
                .build();
        // processPaths=false keeps the intermediate device vertices out of the graph; the server
        // links come from the loop below instead.
        List<ModelVertex> servers = process(processor, graphBuilder, false);

        for (ModelVertex server : servers) {
            String serverKey = server.getId();
            graphBuilder.addNode(serverKey);
            // Every server is tied to the first router id only, so with routers R1 and R2 and two
            // servers, both servers link to R1.
            graphBuilder.addUndirectedEdge(serverKey, routerIds.iterator().next());
        }

        // serverIds is derived before the empty check and is only read on the VM branch, for the
        // host lookup.
        Iterable<String> serverIds = entityUtils.getModelKeys(servers);
        if (servers.size() == 0) {
            return;
        }

        IEntity server = (IEntity) servers.get(0).getRawElement();
        VirtualMachineData edgeVm = null;
        // Only the first server is inspected. If its object type is not VM, the vnic and host
        // steps are all skipped and the warning below is logged, even when later servers are VMs.
        if (server.getModelKey().getObjectType() == ObjectType.VM.getNumber()) {
            edgeVm = (VirtualMachineData) servers.get(0).getRawElement();
        }

        if (edgeVm != null) {
            processor = new PathProcessorBuilder(modelGraph)
                    .start(edgeVm.getModelKey().getKey())
                    .rel("vnics")
                    .build();
            // The VM→vnic paths are written into the graph, so the chosen vnic's node already
            // exists when its layer 2 edge is added below.
            List<ModelVertex> vnicVertices = process(processor, graphBuilder, true);
            // This is a lazy view: each vertex is cast to Vnic only as Iterables.find walks it.
            Iterable<Vnic> vnics = Iterables.transform(vnicVertices, new Function<ModelVertex, Vnic>() {
                @Nullable
                @Override
                public Vnic apply(@Nullable ModelVertex input) {
                    return (Vnic) input.getRawElement();
                }
            });

            // Returns the first vnic that has an IPv4 address string equal to any IPv4 address of
            // rnic; non-IPv4 addresses on either side never match. The default is null when no
            // vnic matches, so a missing match skips the layer 2 and DVPG steps without throwing.
            Vnic selectedVnic = Iterables.find(vnics, new Predicate<Vnic>() {
                @Override
                public boolean apply(@Nullable Vnic vnic) {
                    for (IpAddress address : vnic.getIpAddresses()) {
                        for (IpAddress add : rnic.getIpAddresses()) {
                            if (address instanceof IpV4Address && add instanceof IpV4Address && address.getIpAddress().equals(add.getIpAddress()))
                                return true;
                        }
                    }
                    return false;
                }
            }, null);


            if (selectedVnic != null) {
                Reference layer2Network = selectedVnic.getLayer2Network();
                if (layer2Network != null) {
                    // Adds the vnic's layer 2 network node and links it to the vnic, whose node
                    // came from the vnics path above.
                    graphBuilder.addNode(layer2Network.getModelKey().getKey());
                    graphBuilder.addUndirectedEdge(selectedVnic.getModelKey().getKey(), layer2Network.getModelKey().getKey());
                }

                // process DVPG
                addLinkedDvpgDvsHost(modelGraph, selectedVnic, graphBuilder);
            }

            // Hosts are looked up for all servers, not only the VM, and their paths are written
            // into the graph.
            processor = new PathProcessorBuilder(modelGraph)
                    .start(serverIds.iterator())
                    .rel("host")
                    .build();
            List<ModelVertex> hosts = process(processor, graphBuilder, true);

            // an edge between host an router
            for (ModelVertex router : routers) {
                for (ModelVertex host : hosts) {
                    graphBuilder.addUndirectedEdge(router.getId(), host.getId());
                }
            }
        } else {
            logger.warn("No VM found for router {} ", routerIds);
        }
    }

    /**
     * Loads the canonical layer 2 network and takes its first gateway reference in the set's
     * iteration order. Only a reference of type ROUTER_INTERFACE is followed; any other type, or
     * an empty set, adds nothing.
     */
    private void processDistributedRouter(GraphBuilder graphBuilder, ModelGraph modelGraph, ModelKey l2Key) throws Exception {
        Layer2Network layer2Network = (Layer2Network) session.get(l2Key, BaseCoreEntity.PropertyName._canonical.name()).get();
        Set<Reference> gatewayRefs = layer2Network.getGatewayRouterNetworkInterfaces();
        if (!gatewayRefs.isEmpty()) {
            Reference gatewayRef = gatewayRefs.iterator().next();
            if (gatewayRef.getModelKey().getObjectType() == ObjectType.ROUTER_INTERFACE.getNumber()) {
                Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph)
                        .start(gatewayRef.getModelKey().getKey())
                        .rel("router")
                        .uniq()
                        .build();
                // Only the first router reached is used; if none is found, an error is logged and
                // the graph is left unchanged.
                if (!processor.hasNext()) {
                    logger.error("Distributed Router for router interface {} not found", gatewayRef.getModelKey());
                    return;
                } else {
                    LogicalRouter router = (LogicalRouter) processor.next().getRawElement();
                    graphBuilder.addNode(router.getModelKey().getKey());
                    // Only the router node is added here; this method does not add the interface
                    // node that the edge also touches.
                    graphBuilder.addUndirectedEdge(router.getModelKey().getKey(), gatewayRef.getModelKey().getKey());
                }
            }
        }
    }

    /**
     * Writes vnic → portgroup → DVS paths into the graph, then DVS → host paths, keeping only
     * hosts that also host the vnic's VM. For example, a DVS spanning H1, H2 and H3 with the VM on
     * H2 adds only the DVS–H2 path. The host list is only logged, not returned.
     */
    public void addLinkedDvpgDvsHost(ModelGraph modelGraph, Vnic vnic, GraphBuilder graphBuilder) {
        Processor<Vertex, Vertex> processorVnicHost = new PathProcessorBuilder(modelGraph)
                .start(vnic.getVirtualMachine().getModelKey().getKey())
                .rel("host")
                .build();
        // These host paths are not written into the graph; the hosts only serve as the filter set
        // for the DVS walk below.
        List<ModelVertex> vnicHostList = process(processorVnicHost, graphBuilder, false);
        // The filter compares plain model-key strings, so this set holds the keys of the VM's
        // hosts.
        Set<String> vnicHostMks = Sets.newHashSet(entityUtils.getModelKeys(vnicHostList));

        Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph)
                .start(vnic.getModelKey().getKey())
                .rel("distributedVirtualPortgroup.distributedVirtualSwitch")
                .build();

        List<ModelVertex> dvsList = process(processor, graphBuilder, true);
        Iterable<String> dvsIds = entityUtils.getModelKeys(dvsList);

        processor = new PathProcessorBuilder(modelGraph)
                .start(dvsIds.iterator())
                .rel("hosts")
                .filterFunction(new Predicate<Vertex>() {
                    @Override
                    public boolean apply(@Nullable Vertex input) {
                        // Every vertex reached through the hosts relation is cast to IEntity to
                        // read its key.
                        IEntity host = (IEntity) input.getRawElement();
                        return (vnicHostMks.contains(host.getModelKey().getKey()));
                    }
                })
                .build();
        List<ModelVertex> dvsHosts = process(processor, graphBuilder, true);
        // An empty result, whether the DVS has no hosts or the filter removed them all, only logs
        // an error; the DVPG and DVS paths added above stay in the graph.
        if (NullOrEmpty.isFalse(dvsHosts)) {
            logger.debug("Edge vnic {} hosts {} : {}", vnic.getModelKey().getKey(), dvsHosts.size(), entityUtils.getModelKeys(dvsHosts));
        } else {
            logger.error("No DVS hosts for edge vnic {}", vnic.getModelKey().getKey());
        }
    }

    /**
     * process traversal
     *
     * @param processor
     * @param graphBuilder
     * @param processPaths
     * @return objects satisfies predicate condition
     */
    public List<ModelVertex> process(Processor<Vertex, Vertex> processor, GraphBuilder graphBuilder, boolean processPaths) {
        List<ModelVertex> objs = new ArrayList<>();
        while (processor.hasNext()) {
            ModelVertex v = (ModelVertex) processor.next();
            objs.add(v);

            if (processPaths) {
                // getCurrentPath returns a raw List, so each element is cast to ModelVertex.
                List path = processor.getCurrentPath();

                // first create all nodes
                for (int i = 1; i < path.size(); i++) {
                    ModelVertex vertex = (ModelVertex) path.get(i);
                    // Graph node ids here come from the vertex's underlying model key, not from
                    // its id.
                    String modelKey = vertex.getUnderlyingModelKey();
                    logger.debug("Adding node in graph {}", modelKey);
                    graphBuilder.addNode(modelKey);
                }

                // now create undirected edges among nodes
                for (int i = 1; i < path.size(); i++) {
                    ModelVertex vertex1 = (ModelVertex) path.get(i);
                    // The guard stops at the second-to-last element, so a path of size n yields
                    // n-2 edges; for example, size 3 gives one edge, from index 1 to index 2.
                    if (i <= path.size() - 2) {
                        ModelVertex vertex2 = (ModelVertex) path.get(i + 1);
                        String modelKey1 = vertex1.getUnderlyingModelKey();
                        String modelKey2 = vertex2.getUnderlyingModelKey();
                        logger.debug("Adding undirected edge from {} to {}", modelKey1, modelKey2);
                        graphBuilder.addUndirectedEdge(modelKey1, modelKey2);
                    }
                }
            }
        }

        return objs;
    }

    /**
     * Builds a detached node whose id comes from graphBuilder.getNodeId(modelKey) and whose
     * DataLeaf data carries the model key. The node is returned without being added to the
     * builder.
     */
    public Node createNode(String modelKey, GraphBuilder graphBuilder) {
        String nodeId = graphBuilder.getNodeId(modelKey);
        Node<DataLeaf> node = new Node<>(nodeId);
        node.setData(new DataLeaf());
        node.getData().setModelKey(modelKey);
        return node;
    }

    /**
     * Add egde between pnic and underlay connected switch-port to graphBuilder
     *
     * @param graphBuilder
     * @param pnicHostList
     * @return model key list of underlay switch-port
     * @throws Exception
     */
    public List<ModelKey> connectAndGetUnderlaySwitchPorts(GraphBuilder graphBuilder, List<Pair<SwitchPort, HostData>> pnicHostList) throws Exception {
        List<ModelKey> underlaySwitchPorts = new ArrayList<>();
        for (Pair<SwitchPort, HostData> pnicPair : pnicHostList) {
            SwitchPort pnic = pnicPair.getLeft();
            // Only pnics with connection type SWITCH can lead to an underlay port; all others are
            // skipped.
            if (pnic.getConnectionType() == null || pnic.getConnectionType() != ISwitchPort.ConnectionType.SWITCH) {
                continue;
            }
            SwitchPort port = null;
            Reference connectedSP = pnic.getSwitchPortBase();
            if (connectedSP != null) {
                ModelKey spModelKey = connectedSP.getModelKey();
                // Loads the canonical data of the connected port; a null result is logged as an
                // error and that pnic is skipped.
                port = (SwitchPort) session.get(spModelKey, BaseCoreEntity.PropertyName._canonical.name()).get();
                if (port == null) {
                    logger.error("Port {} is not found, is connected to pnic {}", spModelKey, pnic.getModelKey());
                    continue;
                }
            }

            // Covers pnics that have no switch port base, which left port null without any lookup.
            if (port == null) {
                continue;
            }

            logger.info("Found connected switch port {} from source pnic {}", port.getObjectGuid(), pnic.getObjectGuid());
            underlaySwitchPorts.add(port.getModelKey());

            graphBuilder.addNode(pnic.getModelKey().getKey());
            graphBuilder.addNode(port.getModelKey().getKey());
            graphBuilder.addUndirectedEdge(port.getModelKey().getKey(), pnic.getModelKey().getKey());
        }

        return underlaySwitchPorts;
    }

    /**
     * Add egde between pnic and underlay connected switch-port to graphBuilder
     *
     * @param graphBuilder
     * @param pnics
     * @return model key list of underlay switch-port
     * @throws Exception
     */
    public List<ModelKey> connectAndGetUnderlayConnectedSwitchPorts(GraphBuilder graphBuilder, List<SwitchPort> pnics) throws Exception {
        List<ModelKey> underlaySwitchPortsMKs = new ArrayList<>();
        for (SwitchPort pnic : pnics) {
            if (pnic.getConnectionType() == null || pnic.getConnectionType() != ISwitchPort.ConnectionType.SWITCH || pnic.getSwitchPortBase() == null) {
                continue;
            }
            SwitchPort port = (SwitchPort) session.get(pnic.getSwitchPortBase().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            if (port == null) {
                logger.info("No port connected from source pnic {}", pnic.getModelKey());
                continue;
            }
            logger.info("Found connected switch port {} from source pnic {}", port.getModelKey(), pnic.getModelKey());
            underlaySwitchPortsMKs.add(port.getModelKey());
            graphBuilder.addNode(pnic.getModelKey().getKey());
            graphBuilder.addNode(port.getModelKey().getKey());
            graphBuilder.addUndirectedEdge(port.getModelKey().getKey(), pnic.getModelKey().getKey());
        }

        return underlaySwitchPortsMKs;
    }

    /**
     * Add edge between vmknic and its pnic to graphbuilders
     *
     * @param modelGraph
     * @param graphBuilder
     * @param vmknic
     * @param ec
     * @return
     */
    public Future<Iterable<ModelVertex>> processVmknicAsync(ModelGraph modelGraph, GraphBuilder graphBuilder, Vmknic vmknic, ExecutionContext ec) {
        return Futures.future(new Callable<Iterable<ModelVertex>>() {
            @Override
            public Iterable<ModelVertex> call() throws Exception {
                return processVmknic(modelGraph, graphBuilder, vmknic);
            }
        }, ec);
    }

    /**
     * Acts only on vmknics whose portgroup name passes VMwareModelUtils.isVTEP. It adds
     * vmknic–server and pnic–server edges, a pnic–router edge when the vmknic's layer 2 network
     * has a gateway router, and a vmknic–DVS edge. It returns the pnic vertices, or an empty list
     * when the portgroup is missing or not a VTEP.
     */
    public List<ModelVertex> processVmknic(ModelGraph modelGraph, GraphBuilder graphBuilder, Vmknic vmknic) throws Exception {
        Processor<Vertex, ModelVertex> processor1;
        List<ModelVertex> pnics = new ArrayList<>();
        Reference vmknicDvpgRef = vmknic.getDistributedVirtualPortgroup();
        // The canonical portgroup is needed for its name, used in the VTEP check, and for its DVS
        // reference, used at the end.
        DistributedVirtualPortgroupData vmknicPg = (DistributedVirtualPortgroupData) session.get(vmknicDvpgRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
        if (vmknicPg == null || !VMwareModelUtils.isVTEP(vmknicPg.getName())) {
            return pnics;
        }

        // add edge between vmknic and host
        graphBuilder.addNode(vmknic.getModelKey().getKey());
        // This method adds the vmknic node but not the server node.
        graphBuilder.addUndirectedEdge(vmknic.getServer().getModelKey().getKey(), vmknic.getModelKey().getKey());

        // add edge between vmknic -> pnic -> router if present
        processor1 = new PathProcessorBuilder(modelGraph)
                .start(vmknic.getModelKey().getKey())
                .rel("switchPortGroup.deviceL2Switches.switchPortBases")
                .filterClass(SwitchPort.class)
                .build();

        while (processor1.hasNext()) {
            ModelVertex pnicVertex = processor1.next();
            pnics.add(pnicVertex);
            SwitchPort pnic = (SwitchPort) pnicVertex.getRawElement();

            graphBuilder.addNode(pnic.getModelKey().getKey());
            graphBuilder.addUndirectedEdge(pnic.getModelKey().getKey(), vmknic.getServer().getModelKey().getKey());

            // if present add vmknic -> pnic -> router
            Processor<Vertex, ModelVertex> processor2 = new PathProcessorBuilder(modelGraph)
                    .start(vmknic.getModelKey().getKey())
                    .rel("layer2Network.gatewayRouterNetworkInterfaces.router")
                    .build();

            if (processor2.hasNext()) {
                IEntity router = (IEntity) processor2.next().getRawElement();
                graphBuilder.addNode(router.getModelKey().getKey());
                graphBuilder.addUndirectedEdge(pnic.getModelKey().getKey(), router.getModelKey().getKey());
            }
        }

        // find DVSs corresponding dvps
        Reference vmknicDvsRef = vmknicPg.getDistributedVirtualSwitch();
        // The DVS edge is added whether or not any pnic was found above.
        if (vmknicDvsRef != null) {
            DistributedVirtualSwitchData vmknicDvs = (DistributedVirtualSwitchData) session.get(vmknicDvsRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            if (vmknicDvs != null) {
                graphBuilder.addNode(vmknicDvs.getModelKey().getKey());
                graphBuilder.addNode(vmknic.getModelKey().getKey());
                graphBuilder.addUndirectedEdge(vmknic.getModelKey().getKey(), vmknicDvs.getModelKey().getKey());
            }
        }
        return pnics;
    }

    /**
     * Convenience overload: the VM is treated as not NSX-T managed and rule protection is off.
     */
    public void addFirewallNode(FirewallContextFactory firewallContextFactory, GraphBuilder builder, ModelKey appliedTo, Set<RuleSet> fwRuleSets) throws Exception {
        addFirewallNode(firewallContextFactory, builder, appliedTo, fwRuleSets, false, false);
    }

    /**
     * Merges rule references by firewall across the rule sets, skipping any set without a firewall
     * or rules. It then asks the factory for contexts once per firewall, passing that firewall's
     * rule keys, its key and appliedTo. Each distinct context is added as a node that holds a
     * DenormEntityView in a ListView; unlike addFirewallContextNode, no edges are added.
     */
    public void addFirewallNode(FirewallContextFactory firewallContextFactory, GraphBuilder builder, ModelKey appliedTo, Set<RuleSet> fwRuleSets,
                                boolean isVMManagedByNsxt, boolean isRuleProtectionApplied) throws Exception {
        // the map is used to ensure rules are grouped by firewall
        Map<Reference, Set<Reference>> firewallMap = new HashMap<>();
        for (RuleSet rs : fwRuleSets) {
            Reference firewallRef = rs.getFirewall();
            if (firewallRef == null) {
                logger.error("Firewall config not present in ruleset: " + rs.getType());
                continue;
            }

            if (NullOrEmpty.isTrue(rs.getRules())) {
                logger.warn("No firewall rules in ruleset: " + rs.getType());
                continue;
            }

            logger.info("Attempting to add FW {} for Ruleset type {}", firewallRef, rs.getType());
            // Rule sets pointing at the same firewall merge, e.g. R1{a,b} and R2{b,c} for firewall
            // F give F:{a,b,c} and a single factory call.
            if (firewallMap.containsKey(firewallRef)) {
                firewallMap.get(firewallRef).addAll(rs.getRules());
            } else {
                // A new mutable set is created, so the later addAll for another rule set with the
                // same firewall adds to this set rather than to the rule set's own collection.
                Set<Reference> fwRules = Sets.newHashSet(rs.getRules());
                firewallMap.put(firewallRef, fwRules);
            }
        }

        // A HashSet, so contexts that are equal by FirewallContext equality, even when returned
        // for different firewalls, become a single node.
        Set<FirewallContext> firewallContexts = new HashSet<>();
        for (Reference fwReference : firewallMap.keySet()) {
            firewallContexts.addAll(firewallContextFactory.getContextData(firewallMap.get(fwReference).stream().map(Reference::getModelKey).collect(Collectors.toSet()), Sets.newHashSet(fwReference.getModelKey()), appliedTo, null, null, isVMManagedByNsxt));
        }

        // add the context as a node
        for (FirewallContext fwContext : firewallContexts) {
            // The node id is the context's model key, and the flag below lets later graph
            // consumers read the rule-protection state.
            Node<ListView> contextNode = new Node<>(fwContext.getModelKey());
            DenormEntityView denormView = new DenormEntityView(fwContext.getModelKey(), fwContext.getName(), fwContext);
            ListView<DenormEntityView> listView = new ListView<>();
            listView.setConfig(denormView);
            contextNode.setData(listView);
            contextNode.getPropertyBag().setProperty(RULE_PROTECTION_APPLIED, isRuleProtectionApplied);
            builder.addNode(contextNode);
            logger.info("Added firewall context {}", fwContext.getModelKey());
        }
    }

    /**
     * Convenience overload with rule protection off.
     */
    public void addFirewallContextNode(GraphBuilder graphBuilder, FirewallContext fwContext) {
        addFirewallContextNode(graphBuilder, fwContext, false);
    }

    /**
     * Builds the same node shape as addFirewallNode, then adds a bidirectional CONNECTIVITY edge
     * between the entity the context is applied at and the context node. The node is added first,
     * so the edge's context endpoint already exists.
     */
    public void addFirewallContextNode(GraphBuilder graphBuilder, FirewallContext fwContext, boolean isRuleProtectionApplied) {
        Node<ListView> contextNode = new Node<>(fwContext.getModelKey());
        DenormEntityView denormView = new DenormEntityView(fwContext.getModelKey(), fwContext.getName(), fwContext);
        ListView<DenormEntityView> listView = new ListView<>();
        listView.setConfig(denormView);
        contextNode.setData(listView);
        contextNode.getPropertyBag().setProperty(RULE_PROTECTION_APPLIED, isRuleProtectionApplied);
        graphBuilder.addNode(contextNode);
        graphBuilder.addEdge(fwContext.getAppliedAt().getModelKey(), fwContext.getModelKey(), Edge.EdgeRelationship.CONNECTIVITY, Edge.EdgeDirection.BI);
    }
}
