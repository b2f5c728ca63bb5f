/*
 * Builds the physical network topology for a set of hosts by adding device and switch-port nodes,
 * and undirected edges between them, to the graph builder of the given TopologyBuilder, which
 * call() then returns. call() first adds the host nodes. When the customer has FEX records it
 * walks the UCS chain: blade, bundled port, active port, FEX, fabric interconnect, L3 switch,
 * router and virtual switch domain. It then always runs the general pass: host, pnic switch port,
 * TOR, L3 switch. That pass also appends N2K uplinks to existing paths. Loads run as futures that
 * waitFor blocks on before each phase reads its results, and traversals walk the model graph
 * through PathProcessorBuilder chains of relation names and filters.
 */
package com.pelvanix.programs.topology.physical;

import akka.dispatch.ExecutionContexts;
import akka.dispatch.Mapper;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.FutureUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.model.ModelVertex;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.cisco.core.CiscoN2KDevice;
import com.pelvanix.model.cisco.core.CiscoVirtualSwitchDomain;
import com.pelvanix.model.cisco.core.ISwitchPortsParent;
import com.pelvanix.model.cisco.core.ucs.CiscoFabricInterconnectDevice;
import com.pelvanix.model.cisco.core.ucs.CiscoFex;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BundledSwitchPort;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.ISwitchPortBase;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPortBase;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.graph.GraphBuilder;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.graph.PathNode;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.EntityUtils;
import com.pelvanix.programlibrary.GraphProgramHelper;
import com.pelvanix.programlibrary.graphbuilders.TopologyBuilder;
import com.pelvanix.programs.common.InventoryLookupService;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.Await;
import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

/**
 * <pre>
 * Graph builder to compute the physical topology of a set of hosts. At a high level:
 * - In a Cisco UCS environment, hosts are connected through their blade servers' switch ports to
 *   the FEX, the fabric interconnects and the L3 switches behind them.
 * - In general, hosts are connected through their pnic switch ports to the TOR switches and the
 *   L3 switches behind them.
 * </pre>
 */
public class ComputePhysicalTopology implements Callable<TopologyBuilder> {

    public static final Logger logger = LoggerFactory.getLogger(ComputePhysicalTopology.class);

    /**
     * Shared builder whose graph builder receives every node and edge; call() returns it, and
     * processFexAndSwitch also appends nodes to its existing paths.
     */
    private final TopologyBuilder topologyBuilder;
    /**
     * Hosts to start from; also the source of the customer id, which is read from the first key
     * only.
     */
    private final Iterable<ModelKey> hostKeys;
    private final GraphBuilder graphBuilder;
    private final IReadSession session;
    /**
     * Wraps the given executor so the flatMap callback in the UCS pass runs on it.
     */
    private final ExecutionContext ec;
    private final InventoryLookupService lookup;
    /**
     * Model graph over the session and schema that every PathProcessorBuilder traversal in this
     * class walks.
     */
    private ModelGraph modelGraph;
    private final GraphProgramHelper graphProgramHelper;
    private final SessionUtils sessionUtils;

    public ComputePhysicalTopology(Iterable<ModelKey> hostKeys, IReadSession session, TopologyBuilder topologyBuilder,
                                   Schema schema, ExecutorService executor) {
        // Rejects only a null iterable; an empty one passes here and is handled by call()
        // returning the builder untouched.
        Preconditions.checkNotNull(hostKeys, "empty blades");
        this.hostKeys = hostKeys;
        this.topologyBuilder = topologyBuilder;
        // The graph builder is fetched once here, so topologyBuilder must be non-null at
        // construction.
        this.graphBuilder = topologyBuilder.getTopologyGraphBuilder();
        this.session = session;
        // The lookup reads through the same session and runs on the same executor as the rest of
        // this class.
        this.lookup = new InventoryLookupService(session, schema, executor);
        this.ec = ExecutionContexts.fromExecutor(executor);
        modelGraph = new ModelGraph(session, schema);
        this.graphProgramHelper = new GraphProgramHelper(session, new EntityUtils());
        this.sessionUtils = new SessionUtils(session);
    }

    @Override
    public TopologyBuilder call() throws Exception {
        logger.info("Beginning physical topology > {} >", hostKeys);

        Stopwatch stopWatch = Stopwatch.createStarted();
        // With no hosts nothing is added and no store reads happen.
        if (!hostKeys.iterator().hasNext()) {
            return topologyBuilder;
        }

        // add hosts to the graph
        for (ModelKey hostKey : hostKeys) {
            // Hosts are added first so they exist as nodes even when no path leads out of them.
            graphBuilder.addNode(hostKey.getKey());
        }

        // All store reads below use the first host's customer. Example: with keys of customers 7
        // and 9, every device lookup uses customer 7.
        int customerId = this.hostKeys.iterator().next().getCustomerId();
        Future<Iterable<IEntity>> l3DevicesFuture = getAll(customerId, ObjectType.CISCO_L3SWITCH_DEVICE);
        // Blocks until the L3 switches load; the double get unwraps Scala's Option and then the
        // Try, rethrowing a failed load.
        waitFor(l3DevicesFuture);
        Iterable<IEntity> l3Switches = l3DevicesFuture.value().get().get();
        // The cast assumes every loaded entity of this type is a CiscoL3SwitchDevice; the flag
        // turns true as soon as one passes isForce10MXL10Device.
        boolean isForce10Env = FluentIterable.from(l3Switches).anyMatch(entity -> CiscoUtils.isForce10MXL10Device((CiscoL3SwitchDevice) entity));
        // The order matters. The UCS pass runs first and only when a FEX exists. The general pass
        // follows, and excludes MXL devices at the L3 hop when some L3 switch is an MXL device.
        if (isCiscoUCSEnv(customerId)) {
            processCiscoUCSTopology(stopWatch, customerId);
        }
        processGeneric(isForce10Env, customerId);

        logger.info("Time taken for physical topology computation phase is {} ms",
                stopWatch.elapsed(TimeUnit.MILLISECONDS));

        return topologyBuilder;
    }

    private boolean isCiscoUCSEnv(int customerId) throws Exception {
        // Looks up FEX ids for this customer as of the session's start time; the get blocks on the
        // store.
        Iterable<ModelKey.WithTime> modelKeys = ConfigStoreUtils.retrieveAllIdsAt(session.getConfigStore(),
                BaseCoreEntity.PropertyName._canonical.name(), ObjectType.CISCO_FEX.getNumber(),
                session.getSessionInitTime(), customerId).get();
        logger.info(" isCiscoUCSEnv {} ", NullOrEmpty.isFalse(modelKeys));
        // Any FEX id at all switches on the UCS pass.
        return NullOrEmpty.isFalse(modelKeys);
    }

    private TopologyBuilder processGeneric(boolean isForce10, int customerId) throws Exception {
        // First hop: from each host through its pnic switch ports and their peer ports to the
        // owning devices. Only devices that are neither hosts nor Cisco server devices are kept,
        // and these become the TOR switches.
        Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph).
                start(toIterable(hostKeys).iterator())
                .rel("pnicSwitchPorts.switchPortBase.device")
                .filterFunction(new Predicate<Vertex>() {
                    @Override
                    public boolean apply(@Nullable Vertex input) {
                        // The cast assumes each vertex is a ModelVertex; the test uses only the
                        // key's object type, so no entity load is needed.
                        int objectType = (((ModelVertex) input).getModelKey()).getObjectType();
                        return objectType != ObjectType.HOST.getNumber() && objectType != ObjectType.CISCO_SERVER_DEVICE.getNumber();
                    }
                })
                .build();
        List<ModelVertex> torSwitches = graphProgramHelper.process(processor, graphBuilder, true);
        // The set collapses a TOR reached from several hosts or ports into one entry.
        Set<ModelKey> torSwitchesMKSet = new HashSet<ModelKey>();
        for (ModelVertex modelVertex : torSwitches) {
            torSwitchesMKSet.add(modelVertex.getModelKey());
        }
        logger.info("Found {} tor Switches ", Iterables.size(torSwitchesMKSet));
        logger.info("TOR are: {}", torSwitchesMKSet);

        // This scan only decides whether processFexAndSwitch runs, which repeats the same type
        // check per key.
        boolean fexFound = false;
        for (ModelKey mk : torSwitchesMKSet) {
            logger.info("Checking if {} is n2k", mk);
            if (mk.getObjectType() == ObjectType.CISCO_N2K_DEVICE.getNumber()) {
                fexFound = true;
                break;
            }
        }
        if (fexFound) {
            processFexAndSwitch(customerId, torSwitchesMKSet);
        }
        // Adds the TORs' switch ports as nodes; N2K and other types not accepted by
        // addAllSPToGraph are skipped with a warning.
        addAllSPToGraph(torSwitchesMKSet);
        logger.info("Completed adding TOR SPs to graph");

        Set<ModelVertex> l3Switches = new HashSet<ModelVertex>();
        // Second hop: for each TOR, its non-PNIC switch ports lead through their peers to devices,
        // so links back down to host NICs are not followed.
        for (String torSwitchMK : toIterable(torSwitchesMKSet)) {
            Processor<Vertex, Vertex> processor1 = new PathProcessorBuilder(modelGraph).start(torSwitchMK)
                    .rel("switchPorts.switchPortBase")
                    .filterFunction(new Predicate<Vertex>() {
                        @Override
                        public boolean apply(@Nullable Vertex input) {
                            IEntity entity = (IEntity) input.getRawElement();
                            if (entity instanceof SwitchPortBase) {
                                SwitchPortBase switchPortBase = (SwitchPortBase) entity;
                                // Only SwitchPortBase peers that are not PNIC ports pass; any
                                // other entity type is dropped.
                                return switchPortBase.getSwitchPortType() != ISwitchPortBase.SwitchPortType.PNIC;
                            } else {
                                return false;
                            }
                        }
                    })
                    .rel("device")
                    .filterFunction(new Predicate<Vertex>() {
                        @Override
                        public boolean apply(@Nullable Vertex input) {
                            IEntity entity = (IEntity) input.getRawElement();
                            logger.info("Got entity: {}", entity.getModelKey().getKey());
                            if (entity instanceof CiscoL3SwitchDevice) {
                                CiscoL3SwitchDevice ciscoL3SwitchDevice = ((CiscoL3SwitchDevice) entity);
                                // An L3 switch passes unless MXL exclusion is on and it is an MXL
                                // device; N2K devices always pass; every other type is dropped.
                                return isForce10 ? !CiscoUtils.isForce10MXL10Device(ciscoL3SwitchDevice) : true;
                            } else if (entity instanceof CiscoN2KDevice) {
                                logger.info("Found N2K Device {}", entity.getModelKey().getKey());
                                return true;
                            } else {
                                logger.info("Returning false for {} ", entity.getModelKey().getKey());
                                return false;
                            }

                        }
                    })
                    .build();

            // Results from all TORs merge into one set, so an upstream switch shared by several
            // TORs counts once.
            l3Switches.addAll(graphProgramHelper.process(processor1, graphBuilder, true));

        }
        logger.info("l3Switches = {}", l3Switches);
        Iterable<ModelKey> l3switchesMKs = Iterables.transform(l3Switches, new Function<ModelVertex, ModelKey>() {
            @Nullable
            @Override
            public ModelKey apply(@Nullable ModelVertex input) {
                return input.getModelKey();
            }
        });
        Set l3switchesMKSet = Sets.newHashSet(l3switchesMKs);
        // TORs reached from other TORs would reappear here; removing them leaves the count and
        // port pass to devices beyond the TOR layer.
        l3switchesMKSet.removeAll(torSwitchesMKSet);
        logger.info("Found {} l3 Switches ", Iterables.size(l3switchesMKSet));
        // The same type filter applies, so N2K devices kept by the second hop get no ports here.
        addAllSPToGraph(l3switchesMKSet);
        logger.info("Completed adding L3 Switch SPs to graph");
        return topologyBuilder;
    }

    /**
     * For each N2K among the TORs, links it to each of its uplink switches and appends that uplink
     * to every existing topology path that passes through the N2K.
     */
    private void processFexAndSwitch(int customerId, Set<ModelKey> torSwitchesMKSet) throws Exception {
        for (ModelKey mk : torSwitchesMKSet) {
            logger.info("Checking if {} is n2k", mk);
            if (mk.getObjectType() == ObjectType.CISCO_N2K_DEVICE.getNumber()) {
                // Blocks on the load; a missing device is logged and skipped so the remaining TORs
                // still run.
                CiscoN2KDevice n2KDevice = session.<CiscoN2KDevice>get(mk, BaseCoreEntity.PropertyName._canonical.name()).get();
                if (null == n2KDevice) {
                    logger.error("Failed to find N2K Device for {}, skipping its processing", mk);
                    continue;
                }
                for (Reference n5KDeviceRef : n2KDevice.getUplinkSwitches()) {
                    //Add the edge between 2K and 5K
                    try {
                        logger.info("Adding edge between 2k & 5k {}, {}", mk.getKey(), n5KDeviceRef.getModelKey());
                        graphBuilder.addNode(mk.getKey());
                        graphBuilder.addNode(n5KDeviceRef.getModelKey().getKey());
                        graphBuilder.addUndirectedEdge(mk.getKey(), n5KDeviceRef.getModelKey().getKey());
                        Set<Path> paths = topologyBuilder.getPaths();
                        logger.info("Number of paths is {}", paths);
                        for (Path onePath : paths) {
                            // The size is read before the scan so nodes appended in this pass are
                            // not rescanned. Example: path [host, port, n2k] with uplinks A then B
                            // becomes [host, port, n2k, A], then [host, port, n2k, A, B]. An N2K
                            // appearing twice in one path appends the uplink twice.
                            int originalSize = onePath.getPathNodes().size();
                            for (int i = 0; i < originalSize; i++) {
                                PathNode originalPathNode = (PathNode) onePath.getPathNodes().get(i);
                                logger.info("Checking {}, {}, {}", originalPathNode.getNode().getId(), mk.getKey(), originalPathNode.getNode().getId().equalsIgnoreCase(mk.getKey()));
                                // Node ids are matched to the N2K key ignoring case.
                                if (originalPathNode.getNode().getId().equalsIgnoreCase(mk.getKey())) {
                                    logger.info("path contains n2k");
                                    // The appended node carries only the uplink key; its second
                                    // constructor argument is null.
                                    Node someNode = new Node(n5KDeviceRef.getModelKey().getKey(), null);
                                    PathNode pathNode = new PathNode(someNode);
                                    onePath.getPathNodes().add(pathNode);
                                    logger.info("Updated path is {}", onePath);
                                } else {
                                    logger.info("path does not have n2k");
                                }
                            }

                        }
                    } catch (Exception e) {
                        logger.info("Exception while creating edges and adding to path", e);
                    }
                }
            } else {
                logger.info("Didnt find n2k {} in the map", mk);
            }
        }

    }


    /**
     * Adds each accepted device and every one of its switch ports as nodes, with an edge from the
     * device to each port.
     */
    private void addAllSPToGraph(Iterable<ModelKey> l3switchDevices) {

        for (ModelKey modelKey : l3switchDevices) {
            try {
                // Only L3 switch, N5K and fabric interconnect keys are loaded; other types are
                // skipped with a warning.
                if (modelKey.getObjectType() != ObjectType.CISCO_L3SWITCH_DEVICE.getNumber() && modelKey.getObjectType() != ObjectType.CISCO_N5K_DEVICE.getNumber() && modelKey.getObjectType() != ObjectType.CISCO_FABRICINTERCONNECT_DEVICE.getNumber()) {
                    logger.warn("Not a CiscoDeviceL3Switch ModelKey {}", modelKey);
                    continue;
                }

                // The load blocks. A failure is caught below, logged, and the loop moves to the
                // next key. If the load yields null, the dereference on the next line throws and
                // is caught the same way.
                ISwitchPortsParent device = session.<ISwitchPortsParent>get(modelKey, BaseCoreEntity.PropertyName._canonical.name()).get();
                String deviceKey = device.getModelKey().getKey();
                graphBuilder.addNode(deviceKey);
                for (Reference sp : device.getSwitchPorts()) {
                    String spKey = sp.getModelKey().getKey();
                    graphBuilder.addNode(spKey);
                    graphBuilder.addUndirectedEdge(deviceKey, spKey);
                }
            } catch (Exception ex) {
                logger.error("Exception occured", ex);
            }
        }

    }

    /**
     * Walks the UCS chain from the hosts' blades to the FEXes, fabric interconnects, L3 switches,
     * routers and virtual switch domains, waiting once per phase for that phase's lookups.
     */
    private TopologyBuilder processCiscoUCSTopology(Stopwatch stopWatch, int customerId) throws Exception {

        // The three type loads and the blade lookup start at once and run concurrently.
        Future<Iterable<IEntity>> vssDomainsFuture = getAll(customerId, ObjectType.CISCO_VIRTUAL_SWITCH_DOMAIN);
        Future<Iterable<IEntity>> fexFutures = getAll(customerId, ObjectType.CISCO_FEX);
        Future<Iterable<IEntity>> fabricInterconnectFutures = getAll(customerId, ObjectType.CISCO_FABRICINTERCONNECT_DEVICE);

        // Blades come from each host's associatedBladeServer relation, and bladeKeys is derived
        // from them.
        Future<Iterable<IEntity>> blades = lookup.fetchRelatedObjects(hostKeys, "associatedBladeServer");
        Future<Iterable<ModelKey>> bladeKeys = lookup.objectToKeys(blades);

        // pairs of blade key and the blade's switch ports
        Future<Iterable<Pair<ModelKey, Iterable<IEntity>>>> bladeNicPairs = bladeKeys.flatMap(new Mapper<Iterable<ModelKey>, Future<Iterable<Pair<ModelKey, Iterable<IEntity>>>>>() {
            @Override
            public Future<Iterable<Pair<ModelKey, Iterable<IEntity>>>> apply(Iterable<ModelKey> keys) {
                return lookup.fetchRelatedObjectsAsPair(keys, "switchPorts");
            }
        }, ec);

        // The zip chain folds every pending future into one, so a single wait covers all five; if
        // any of them fails, the combined future fails and waitFor throws.
        Future f3 = blades.zip(bladeKeys);
        Future f4 = fexFutures.zip(fabricInterconnectFutures);
        Future f5 = bladeNicPairs.zip(f3);
        Future f6 = f4.zip(f5);
        Future f7 = f6.zip(vssDomainsFuture);

        //Access all values synchronously
        waitFor(f7);
        logger.debug("Time taken phase1 {} ms", stopWatch.elapsed(TimeUnit.MILLISECONDS));

        // Adds blade, bundled port and active port nodes and returns the active member ports that
        // lead on to the FEX.
        Set<ModelKey> activePorts = processBladeNics(bladeNicPairs);

        // Index from each FEX switch port key to its FEX; a port listed under two FEXes maps to
        // the one seen last.
        Map<ModelKey, CiscoFex> portFexMap = new HashMap<ModelKey, CiscoFex>();
        Iterable<IEntity> fexes = fexFutures.value().get().get();
        for (IEntity e : fexes) {
            logger.info("Processing UCS FEX {} ", e.getObjectGuid());
            CiscoFex fex = (CiscoFex) e;
            for (Reference ref : fex.getSwitchPorts()) {
                portFexMap.put(ref.getModelKey(), fex);
            }
        }

        // Same index for fabric interconnect ports, with the same last-one-wins rule for shared
        // ports.
        Map<ModelKey, CiscoFabricInterconnectDevice> portFIMap = new HashMap<ModelKey, CiscoFabricInterconnectDevice>();
        Iterable<IEntity> fabricInterconnects = fabricInterconnectFutures.value().get().get();
        for (IEntity e : fabricInterconnects) {
            logger.info("Processing UCS FI {} ", e.getObjectGuid());
            CiscoFabricInterconnectDevice fi = (CiscoFabricInterconnectDevice) e;
            for (Reference ref : fi.getSwitchPorts()) {
                portFIMap.put(ref.getModelKey(), fi);
            }
        }

        // Follows each active blade port's switchPortBase to its peer, and these peers are treated
        // as FEX backplane ports.
        Future<Iterable<Pair<ModelKey, Iterable<IEntity>>>> bladeToFexPorts = lookup.fetchRelatedObjectsAsPair(activePorts, "switchPortBase");
        waitFor(bladeToFexPorts);
        logger.debug("Time taken phase2 {} ms", stopWatch.elapsed(TimeUnit.MILLISECONDS));

        Set<ModelKey> fexBackplanePorts = processFexBackplanePorts(bladeToFexPorts);
        Map<ModelKey, CiscoFex> connectedFexes = new HashMap<>();
        Set<ModelKey> selectedFexFabricPorts = new HashSet<>();
        // Each backplane port whose FEX is known joins that FEX; unknown ports keep only their
        // blade-side edge.
        for (ModelKey fexBackplanePort : fexBackplanePorts) {
            logger.debug("Processing UCS FEX backplane port {} ", fexBackplanePort.getKey());
            CiscoFex fex = portFexMap.get(fexBackplanePort);
            if (fex != null) {
                // The first backplane port of a FEX adds the FEX and all its ports. Ports that are
                // not backplane ports of any FEX become the fabric ports to follow next. Example:
                // FEX ports p1, p2, p3 with only p1 reached from a blade gives fabric ports p2 and
                // p3.
                if (!connectedFexes.containsKey(fex.getModelKey())) {
                    logger.info("Connected UCS FEX backplane port {} Fex {} ", fexBackplanePort.getKey(), fex.getObjectGuid());
                    connectedFexes.put(fex.getModelKey(), fex);
                    graphBuilder.addNode(fex.getModelKey().getKey());
                    for (Reference ref : fex.getSwitchPorts()) {
                        if (!fexBackplanePorts.contains(ref.getModelKey())) {
                            selectedFexFabricPorts.add(ref.getModelKey());
                        }
                        graphBuilder.addNode(ref.getModelKey().getKey());
                        graphBuilder.addUndirectedEdge(fex.getModelKey().getKey(), ref.getModelKey().getKey());
                    }
                }
                // Every backplane port, including later ones of an already added FEX, gets its own
                // edge to the FEX.
                graphBuilder.addUndirectedEdge(fexBackplanePort.getKey(), fex.getModelKey().getKey());
            }
        }

        // Follows the FEX fabric ports to their peers, which are treated as fabric interconnect
        // ports.
        Future<Iterable<Pair<ModelKey, Iterable<IEntity>>>> fexConnectedFIPorts = lookup.fetchRelatedObjectsAsPair(selectedFexFabricPorts, "switchPortBase");
        waitFor(fexConnectedFIPorts);
        logger.debug("Time taken phase3 {} ms", stopWatch.elapsed(TimeUnit.MILLISECONDS));

        Iterable<Pair<ModelKey, Iterable<IEntity>>> pairs = fexConnectedFIPorts.value().get().get();
        Set<ModelKey> fiPorts = new HashSet<>();
        for (Pair<ModelKey, Iterable<IEntity>> pair : pairs) {
            for (IEntity entity : pair.getRight()) {
                fiPorts.add(entity.getModelKey());
                graphBuilder.addNode(entity.getModelKey().getKey());
                graphBuilder.addUndirectedEdge(pair.getLeft().getKey(), entity.getModelKey().getKey());
            }
        }


        // Same pattern as the FEX step: the first port of an FI adds the FI and all its ports,
        // each found port gets an edge to its FI, and ports with no known FI are left alone.
        Map<ModelKey, CiscoFabricInterconnectDevice> selectedFIs = new HashMap<>();
        for (ModelKey fiPort : fiPorts) {
            CiscoFabricInterconnectDevice fi = portFIMap.get(fiPort);
            if (fi != null) {
                logger.debug("Processing FI {} for its port {}", fi.getObjectGuid(), fiPort.getKey());
                if (!selectedFIs.containsKey(fi.getModelKey())) {
                    logger.info("Processing Selected FI {} for its port {}", fi.getObjectGuid(), fiPort.getKey());
                    selectedFIs.put(fi.getModelKey(), fi);
                    graphBuilder.addNode(fi.getModelKey().getKey());
                    for (Reference ref : fi.getSwitchPorts()) {
                        graphBuilder.addNode(ref.getModelKey().getKey());
                        graphBuilder.addUndirectedEdge(fi.getModelKey().getKey(), ref.getModelKey().getKey());
                    }
                }
                graphBuilder.addUndirectedEdge(fiPort.getKey(), fi.getModelKey().getKey());
            }
        }

        // L3 switches are found through the FI ports' peers; the port channel pass then adds
        // port-level edges between FI bundles and L3 switch ports.
        Iterable<ModelVertex> l3switchDevices = connectCiscoL3SwitchDevices(selectedFIs);
        connectFIPortChannelToCiscoL3SwitchDevices(selectedFIs);
        // A lazy view over the returned list, so both uses below recompute the same entities from
        // it.
        Iterable<IEntity> devices = Iterables.transform(l3switchDevices, new Function<ModelVertex, IEntity>() {
            @Nullable
            @Override
            public IEntity apply(@Nullable ModelVertex input) {
                return (IEntity) input.getRawElement();
            }
        });
        processL3SwitchDevices(devices);
        // Only domain members that are among the L3 switches found here are linked.
        processDomains(vssDomainsFuture.value().get().get(), devices);

        return topologyBuilder;
    }

    /**
     * For each bundled port of a selected FI, walks its active member ports through their peers to
     * devices. Only L3 switches other than the FIs themselves are kept, and the bundled port is
     * linked directly to the peer port.
     */
    private void connectFIPortChannelToCiscoL3SwitchDevices(Map<ModelKey, CiscoFabricInterconnectDevice> selectedFIs) {

        //for each port channel of a FI, Get the physical ports and add an edge between its device
        Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph).
                start(toIterable(selectedFIs.keySet()).iterator())
                .rel("switchPorts").filterClass(BundledSwitchPort.class)
                .rel("activePorts.switchPortBase.device")
                .filterFunction(new Predicate<Vertex>() {
                    @Override
                    public boolean apply(@Nullable Vertex input) {
                        IEntity rawElement = (IEntity) input.getRawElement();
                        return !selectedFIs.keySet().contains(rawElement.getModelKey()) && ModelUtils.isCiscoL3SwitchDevice(rawElement.getModelKey());
                    }
                }).build();

        // The processor is drained by hand because each hit needs its whole current path, not only
        // the final vertex.
        while (processor.hasNext()) {
            ModelVertex v = (ModelVertex) processor.next();
            List path = processor.getCurrentPath();
            // Paths shorter than six vertices are logged and skipped. Otherwise the vertex at
            // index 2 is used as the FI's bundled port and the one before last as the peer switch
            // port next to the L3 device.
            if (path.size() >= 6) {
                ModelVertex vertex = (ModelVertex) path.get(2);
                String spModelKey = vertex.getUnderlyingModelKey();
                ModelVertex modelVertex = (ModelVertex) path.get(path.size() - 2);
                String otherSPModelKey = modelVertex.getUnderlyingModelKey();
                logger.info("Adding edge from BSP {} to SP {}", spModelKey, otherSPModelKey);
                graphBuilder.addNode(spModelKey);
                graphBuilder.addNode(otherSPModelKey);
                graphBuilder.addUndirectedEdge(spModelKey, otherSPModelKey);
            } else {
                logger.error("Path size {} is less than 5", path.size());
            }
        }
    }

    /**
     * Links each virtual switch domain to its active and standby members found among the given L3
     * devices.
     */
    private void processDomains(Iterable<IEntity> domains, Iterable<IEntity> l3Devices) {
        Map<ModelKey, CiscoVirtualSwitchDomain> deviceDomain = new HashMap<ModelKey, CiscoVirtualSwitchDomain>();
        Map<ModelKey, CiscoL3SwitchDevice> physicalDevices = new HashMap<ModelKey, CiscoL3SwitchDevice>();
        Map<ModelKey, CiscoL3SwitchDevice> allDevices = new HashMap<ModelKey, CiscoL3SwitchDevice>();
        // The cast assumes each given device is a CiscoL3SwitchDevice.
        for (IEntity entity : l3Devices) {
            CiscoL3SwitchDevice l3Switch = (CiscoL3SwitchDevice) entity;
            allDevices.put(l3Switch.getModelKey(), l3Switch);
        }

        for (IEntity entity : domains) {
            CiscoVirtualSwitchDomain domain = (CiscoVirtualSwitchDomain) entity;
            CiscoL3SwitchDevice device = null;
            logger.info("Processing domain guid {}", domain.getObjectGuid());
            // A member that is not among the given devices looks up to null and is not linked.
            if (domain.getActiveMember() != null)
                device = allDevices.get(domain.getActiveMember().getModelKey());
            if (device != null) {
                physicalDevices.put(device.getModelKey(), device);
                deviceDomain.put(device.getModelKey(), domain);
            }
            if (domain.getStandbyMember() != null)
                device = allDevices.get(domain.getStandbyMember().getModelKey());
            if (device != null) {
                physicalDevices.put(device.getModelKey(), device);
                deviceDomain.put(device.getModelKey(), domain);
            }
        }

        // Both maps are filled together, so each device here has a domain; a device in two domains
        // keeps the later one.
        for (CiscoL3SwitchDevice device : physicalDevices.values()) {
            graphBuilder.addNode(device.getModelKey().getKey());
            ModelKey domainKey = deviceDomain.get(device.getModelKey()).getModelKey();
            graphBuilder.addNode(domainKey.getKey());
            graphBuilder.addUndirectedEdge(domainKey.getKey(), device.getModelKey().getKey());
        }
    }

    /**
     * Finds L3 switches one hop from the selected FIs through their switch ports' peers, skipping
     * the FIs themselves, and returns them as vertices.
     */
    private Iterable<ModelVertex> connectCiscoL3SwitchDevices(Map<ModelKey, CiscoFabricInterconnectDevice> selectedFIs) throws Exception {
        Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph).
                start(toIterable(selectedFIs.keySet()).iterator())
                .rel("switchPorts.switchPortBase.device")
                .filterFunction(new Predicate<Vertex>() {
                    @Override
                    public boolean apply(@Nullable Vertex input) {
                        IEntity rawElement = (IEntity) input.getRawElement();
                        return !selectedFIs.keySet().contains(rawElement.getModelKey()) && ModelUtils.isCiscoL3SwitchDevice(rawElement.getModelKey());
                    }
                }).build();

        List<ModelVertex> l3switchDevices = graphProgramHelper.process(processor, graphBuilder, true);
        return l3switchDevices;
    }

    /**
     * Adds each L3 switch and its switch ports, with an edge from the device to each port, plus a
     * device-to-router edge when a router is set.
     */
    private void processL3SwitchDevices(Iterable<IEntity> l3Devices) {

        for (IEntity en : l3Devices) {
            CiscoL3SwitchDevice l3SwitchDevice = (CiscoL3SwitchDevice) en;
            graphBuilder.addNode(l3SwitchDevice.getModelKey().getKey());
            for (Reference reference : l3SwitchDevice.getSwitchPorts()) {
                graphBuilder.addNode(reference.getModelKey().getKey());
                graphBuilder.addUndirectedEdge(l3SwitchDevice.getModelKey().getKey(), reference.getModelKey().getKey());
            }

            Reference router = l3SwitchDevice.getRouterDevice();
            if (router != null) {
                graphBuilder.addNode(router.getModelKey().getKey());
                graphBuilder.addUndirectedEdge(l3SwitchDevice.getModelKey().getKey(), router.getModelKey().getKey());
            }
        }
    }

    /**
     * Reads the completed pairs of blade port and peer, adds each peer with an edge back to its
     * blade port, and returns all peers as the FEX backplane ports.
     */
    private Set<ModelKey> processFexBackplanePorts(Future<Iterable<Pair<ModelKey, Iterable<IEntity>>>> bladeToFexPorts) {
        Set<ModelKey> fexBackplanePorts = new HashSet<>();
        Iterable<Pair<ModelKey, Iterable<IEntity>>> pairs = bladeToFexPorts.value().get().get();
        for (Pair<ModelKey, Iterable<IEntity>> pair : pairs) {
            for (IEntity entity : pair.getRight()) {
                fexBackplanePorts.add(entity.getModelKey());
                graphBuilder.addNode(entity.getModelKey().getKey());
                graphBuilder.addUndirectedEdge(pair.getLeft().getKey(), entity.getModelKey().getKey());
            }
        }
        return fexBackplanePorts;
    }

    /**
     * Reads the completed pairs of blade and switch ports, and adds blade, bundled port and active
     * port nodes with blade-to-bundle and bundle-to-member edges.
     */
    private Set<ModelKey> processBladeNics(Future<Iterable<Pair<ModelKey, Iterable<IEntity>>>> bladeNicPairs) {

        Set<ModelKey> activePorts = new HashSet<>();
        Iterable<Pair<ModelKey, Iterable<IEntity>>> pairs = bladeNicPairs.value().get().get();
        for (Pair<ModelKey, Iterable<IEntity>> pair : pairs) {
            graphBuilder.addNode(pair.getLeft().getKey());
            for (IEntity entity : pair.getRight()) {
                // Each blade switch port must be a BundledSwitchPort; any other type throws
                // ClassCastException and ends the whole UCS pass.
                BundledSwitchPort bsp = (BundledSwitchPort) entity;
                graphBuilder.addNode(entity.getModelKey().getKey());
                graphBuilder.addUndirectedEdge(pair.getLeft().getKey(), entity.getModelKey().getKey());
                // Member ports collect in a set, so a port shared by two bundles is followed once
                // at the next hop.
                for (Reference reference : bsp.getActivePorts()) {
                    activePorts.add(reference.getModelKey());
                    graphBuilder.addNode(reference.getModelKey().getKey());
                    graphBuilder.addUndirectedEdge(entity.getModelKey().getKey(), reference.getModelKey().getKey());
                }
            }
        }

        return activePorts;
    }

    /**
     * Reads all keys of a type for the customer, blocking on that read, then returns the entity
     * load as an Akka future that can be zipped and awaited with others.
     */
    private Future<Iterable<IEntity>> getAll(int customerId, ObjectType ot) throws Exception {
        Iterable<ModelKey> modelKeys = session.getAllModelKeys(customerId, ot, BaseCoreEntity.PropertyName._canonical.name()).get();
        return FutureUtils.guavaFutureToAkkaFuture(sessionUtils.getEntities(modelKeys, BaseCoreEntity.PropertyName._canonical.name()));
    }

    /**
     * Waits with no time limit. Runtime exceptions are rethrown unchanged and checked ones are
     * wrapped, so a failed load ends the computation.
     */
    private void waitFor(Future future) {
        try {
            Await.result(future, Duration.Inf());
        } catch (Exception ex) {
            logger.error("Timeout occurred in Physical topology computation ... ", ex);
            Throwables.propagateIfInstanceOf(ex, RuntimeException.class);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns a lazy view of the keys as strings; it reads the source on each iteration, so later
     * changes to the source show through.
     */
    private Iterable<String> toIterable(Iterable<ModelKey> modelKeys) {
        return Iterables.transform(modelKeys, new Function<ModelKey, String>() {
            @Nullable
            @Override
            public String apply(@Nullable ModelKey input) {
                return input.getKey();
            }
        });
    }
}
