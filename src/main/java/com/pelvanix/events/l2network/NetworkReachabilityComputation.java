/*
 * Starting from a distributed router's VRF, walks upward through the VRF hierarchy and records,
 * for each upper VRF, which layer-2 networks on the VRFs beneath it have no covering route there.
 * A distributed router leads to edge VRFs that share a layer-2 network with it, and an edge VRF
 * leads to physical VRFs reached through its routes' next hops. The recursive compute builds up
 * the set of underneath VRFs along each path, so every upper VRF is checked against all VRFs below
 * it on that path. The networksOnVRF cache is shared across calls, filled once per VRF under a
 * lock, and read by checkNetworkReachability. An unhealthy edge VRF is skipped along with its
 * whole upward branch.
 */
package com.pelvanix.events.l2network;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.collector.config.protobufs.DPHealthStatus;
import com.pelvanix.common.BatchOperation;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.model.ModelVertex;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.routing.Route;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.mapper.converter.Layer2Converters;
import com.pelvanix.model.mapper.converter.LogicalRouterRuntimeUtil;
import com.pelvanix.model.vmware.nsx.core.EdgeDevice;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.events.DPHealthService;
import com.pelvanix.saasrpc.interfaces.ERROR_CODE;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkReachabilityComputation {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    private final ModelGraph graph;

    private final DPHealthService dpHealthService;

    private final ISession session;

    private final ListeningExecutorService executor;

    /**
     * Cache of layer-2 networks per VRF, shared by every compute call on this instance.
     * checkNetworkReachability reads an entry for each underneath VRF and relies on compute having
     * stored it first.
     */
    public final Map<ModelKey, Set<Layer2Network>> networksOnVRF = new ConcurrentHashMap<>();

    public NetworkReachabilityComputation(ModelGraph graph, DPHealthService dpHealthService,
            ISession session, ListeningExecutorService executor) {
        this.graph = graph;
        this.dpHealthService = dpHealthService;
        this.session = session;
        this.executor = executor;
    }

    /**
     * Requires the VRF's canonical router to be a distributed router; otherwise checkArgument
     * throws IllegalArgumentException. The recursion starts with no child VRFs, and the list stays
     * empty when nothing lies above the VRF.
     */
    public Collection<UnreachableNetworks> compute(ModelKey vrfMK) throws Exception {
        LogicalRouter logicalRouter = session.<LogicalRouter>get(vrfMK, BaseCoreEntity.PropertyName._canonical.name()).get();
        Preconditions.checkArgument(logicalRouter.isDistributedRouter());
        ArrayList<UnreachableNetworks> vrfUnreachableNetworks = new ArrayList<>();
        compute(vrfMK, new HashSet<>(), vrfUnreachableNetworks);
        return vrfUnreachableNetworks;
    }

    /**
     * Example: a distributed router A with edge E above it, and physical P above E. compute(A, {})
     * caches A, checks E against {A} and calls compute(E, {A}). That call caches E, checks P
     * against {E, A} and calls compute(P, {E, A}), which returns at once because a physical VRF
     * has nothing above it.
     */
    private void compute(ModelKey vrf, Set<ModelKey> childVRFs, List<UnreachableNetworks> vrfUnreachableNetworks)
            throws Exception {
        Set<ModelKey> aboveVRFs = getVRFsAbove(vrf);
        // Dropping the VRF itself keeps a VRF that reaches itself through the traversal from
        // recursing into itself.
        aboveVRFs.remove(vrf);
        // A VRF with nothing above is the top of its path; its networks are not cached because it
        // is never anyone's underneath VRF.
        if (aboveVRFs.isEmpty()) {
            return;
        }

        // containsKey and put are not atomic on a ConcurrentHashMap, so the lock keeps concurrent
        // callers from computing and storing the same entry twice.
        synchronized(networksOnVRF) {
            if (!networksOnVRF.containsKey(vrf)) {
                networksOnVRF.put(vrf, getAllL2Networks(vrf));
            }
        }
        // Each level builds a fresh set, and the recursive call copies it again rather than adding
        // to it. Sibling branches above the same VRF therefore see only the VRFs on their own
        // path.
        Set<ModelKey> allUnderneathVRFs = new HashSet<>();
        allUnderneathVRFs.add(vrf);
        allUnderneathVRFs.addAll(childVRFs);

        for (ModelKey aboveVRF : aboveVRFs) {
            // An unhealthy VRF is neither checked nor recursed into, so no VRF above it is
            // examined along this path.
            if (isHealthy(aboveVRF)) {
                checkNetworkReachability(aboveVRF, allUnderneathVRFs, vrfUnreachableNetworks);
                compute(aboveVRF, allUnderneathVRFs, vrfUnreachableNetworks);
            } else {
                logger.error("VRF {} is not Healthy, discarding calculation", aboveVRF.getKey());
            }
        }
    }

    /**
     * Any router that is not an edge router counts as healthy. For an edge router, only the first
     * EdgeDevice found through routerDevice.associatedDevices is consulted, and it is healthy only
     * if its health error code equals SUCCEEDED, ignoring case. A missing edge device or router
     * gives false. A missing health status is only logged and falls through to true.
     */
    private boolean isHealthy(ModelKey modelKey) throws Exception {
        LogicalRouter logicalRouter = session.<LogicalRouter>get(modelKey, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (logicalRouter == null) {
            return false;
        }
        if (!logicalRouter.isEdgeRouter()) {
            return true;
        }

        Processor<Vertex, ModelVertex> builder;
        ModelVertex edgeDevice;
        builder = new PathProcessorBuilder(graph).start(modelKey.getKey())
                .rel("routerDevice.associatedDevices")
                .filterClass(EdgeDevice.class)
                .build();
        if (builder.hasNext()) {
            edgeDevice = builder.next();
            DPHealthStatus dpHealthStatus = dpHealthService.getDPHealthStatus(edgeDevice.getModelKey());
            if (dpHealthStatus != null) {
                return ERROR_CODE.SUCCEEDED.name()
                        .equalsIgnoreCase(dpHealthStatus.getHealthReport().getHealthErrorCode());
            } else {
                logger.error("DPHealthStatus for edge {} not found", modelKey);
            }
        } else {
            logger.error("EdgeDevice not found for edge {}", modelKey);
            return false;
        }
        return true;
    }

    /**
     * Dispatches on router kind. Any router that is neither distributed nor edge, such as a
     * physical one, gets an empty set, which stops the recursion in compute.
     */
    private Set<ModelKey> getVRFsAbove(ModelKey vrf) throws Exception {
        LogicalRouter logicalRouter = session.<LogicalRouter>get(vrf, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (logicalRouter.isDistributedRouter()) {
            return getEdgeVRFsAboveLDR(vrf);
        }
        if (logicalRouter.isEdgeRouter()) {
            return getPhysicalVRFsAboveEdgeVRF(vrf);
        }
        return new HashSet<>();
    }

    /**
     * The routes of fromVRF are loaded once and reused for every underneath VRF. A network is left
     * out of the report when it has no addresses, when the converter gives fewer than one, or when
     * any one of its addresses falls inside a non-default route's range. Each underneath VRF with
     * networks remaining yields one UnreachableNetworks entry.
     */
    private void checkNetworkReachability(ModelKey fromVRF, Set<ModelKey> underneathVRFs,
            List<UnreachableNetworks> vrfUnreachableNetworks) throws Exception {
        Iterable<Route> routes = getRoutes(fromVRF);
        for (ModelKey underneathVRF : underneathVRFs) {
            logger.debug("Validating reachability of networks on vrf {} from vrf {} ", underneathVRF, fromVRF);
            // The cached set is copied so that removals below never alter the cache.
            Set<Layer2Network> l2networks = new HashSet<>(networksOnVRF.get(underneathVRF));
            // A network counts as reachable when some non-default route covers its whole address range
            Iterator<Layer2Network> iter = l2networks.iterator();
            Set<Layer2Network> networksToRemove = new HashSet<>();
            while (iter.hasNext()) {
                Layer2Network network = iter.next();
                Set<IpAddress> networkAddresses = network.getNetworkAddresses();
                // A network with no addresses is excluded here, and the address loop below does
                // nothing for it.
                if (networkAddresses.isEmpty()) {
                    networksToRemove.add(network);
                }
                Layer2Converters.Layer2VirtualMachineConverter converter = new Layer2Converters
                        .Layer2VirtualMachineConverter();
                // The converter's int result is taken as the network's VM count; networks with
                // none are never reported.
                int vmsInLayer2Network = converter.convert(session, StoreProgramLibrary.schema, network, null, null);
                if (vmsInLayer2Network < 1) {
                    networksToRemove.add(network);
                }
                // One covered address is enough to exclude the whole network. For example, a
                // network range of [100, 199] is covered by a route range of [0, 255], because 0
                // <= 100 and 255 >= 199, but not by [150, 255].
                for (IpAddress networkAddress : networkAddresses) {
                    Pair<Long, Long> range = IpAddressUtils.getRange(networkAddress);
                    for (Route r : CollectionUtils.emptyIfNull(routes)) {
                        // A default route would contain every range and make every network look
                        // reachable, so it is ignored along with null entries.
                        if (r == null || r.isDefaultRoute()) {
                            continue;
                        }
                        Pair<Long, Long> routeNetworkRange = IpAddressUtils.getRange(r.getNetworkIp());
                        if (routeNetworkRange.getLeft() <= range.getLeft()
                                && routeNetworkRange.getRight() >= range.getRight()) {
                            networksToRemove.add(network);
                            // The break only leaves the route loop; the network's remaining
                            // addresses are still scanned even though it is already marked.
                            break;
                        }
                    }
                }
            }
            l2networks.removeAll(networksToRemove);

            if (!l2networks.isEmpty()) {
                logger.info("Networks {} on vrf {} are not reachable  from vrf {} ",
                        l2networks, underneathVRF, fromVRF);
                // Collections2.transform returns a lazy view over l2networks, which is a local set
                // left unchanged after this point.
                Collection<ModelKey> l2networksMK = Collections2.transform(l2networks, new Function<Layer2Network,
                        ModelKey>() {
                    @Nullable
                    @Override
                    public ModelKey apply(@Nullable Layer2Network input) {
                        return input.getModelKey();
                    }
                });
                UnreachableNetworks relations = new UnreachableNetworks(fromVRF, underneathVRF, l2networksMK);
                vrfUnreachableNetworks.add(relations);
            } else {
                logger.debug("All networks on vrf {} are reachable from vrf {} ", underneathVRF, fromVRF);
            }
        }
    }

    /**
     * Routes are loaded in parallel, so the set must be concurrent. Keys with no stored route are
     * skipped. An ExecutionException or InterruptedException is rethrown as IllegalStateException,
     * so a partial route set is never returned.
     */
    private Set<Route> getRoutes(final ModelKey fromVRF) {
        final Set<Route> routesConcurrent = Sets.newConcurrentHashSet();
        try {
            BatchOperation batchOperation = new BatchOperation(executor, logger);
            Set<ModelKey> routeMks = LogicalRouterRuntimeUtil.getRouteMks(session, fromVRF);
            for (final ModelKey routeMk : CollectionUtils.emptyIfNull(routeMks)) {
                batchOperation.submit(() -> {
                    Route route = session.<Route>get(routeMk, BaseCoreEntity.PropertyName._canonical.name()).get();
                    if (route == null) {
                        return;
                    }
                    routesConcurrent.add(route);
                });
            }
            batchOperation.complete();
        } catch (ExecutionException | InterruptedException e) {
            if (e instanceof InterruptedException) {
                // Catching InterruptedException clears the thread's interrupt flag, so it is set
                // again for callers further up the stack.
                Thread.currentThread().interrupt();
            }
            logger.error("Error while fetching vrf with mk = {}", fromVRF);
            throw new IllegalStateException("Error while fetching routes of vrf " + fromVRF, e);
        }
        return routesConcurrent;
    }

    /**
     * Follows each route's next hop to the router owning the numbered interface, keeping only
     * physical routers. On ExecutionException or InterruptedException it logs and returns whatever
     * it has collected so far, possibly nothing, which ends the recursion above this edge VRF.
     */
    private Set<ModelKey> getPhysicalVRFsAboveEdgeVRF(ModelKey vrf) {
        Set<ModelKey> neighborVRFs = new HashSet<>();
        try {
            Set<ModelKey> routeMks = LogicalRouterRuntimeUtil.getRouteMks(session, vrf);
            // Path is queried for all routes at once.
            Set<String> mkString = routeMks.stream().map(mk -> mk.getKey()).collect(Collectors.toSet());
            Processor<Vertex, ModelVertex> processor = new PathProcessorBuilder(graph)
                    .start(mkString.iterator())
                    .rel("nextHopEndpointIPEntity.numberedNetworkInterfaces.router")
                    .filterFunction(vertex -> {
                        LogicalRouter router = (LogicalRouter) vertex.getRawElement();
                        return router.isPhysicalRouter();
                    }).build();
            // The same physical VRF may show up more than once; the set eliminates duplicates
            while (processor.hasNext()) {
                LogicalRouter lr = (LogicalRouter) processor.next().getRawElement();
                neighborVRFs.add(lr.getModelKey());
            }
        } catch (ExecutionException | InterruptedException e) {
            logger.error("Error while fetching vrf with mk = {}", vrf);
        }
        return neighborVRFs;
    }

    /**
     * Goes from the distributed router's interfaces to their layer-2 networks, then to the routers
     * on those networks' gateway interfaces, keeping only edge routers. An edge reached through
     * several networks is added once, but its network lookup runs on every visit.
     */
    private Set<ModelKey> getEdgeVRFsAboveLDR(final ModelKey vrf) {
        Set<ModelKey> neighborVRFs = new HashSet<>();
        Processor<Vertex, ModelVertex> processor = new PathProcessorBuilder(graph)
                .start(vrf.getKey())
                .rel("routerInterfaces.layer2Network.gatewayRouterNetworkInterfaces.router")
                .filterFunction(new Predicate<Vertex>() {
                    @Override
                    public boolean apply(@Nullable Vertex input) {
                        LogicalRouter router = (LogicalRouter) input.getRawElement();
                        return router.isEdgeRouter();
                    }
                }).build();

        while (processor.hasNext()) {
            LogicalRouter lr = (LogicalRouter) processor.next().getRawElement();
            // An edge attached to at most one layer-2 network is never treated as above this VRF.
            // The lookup is not stored in networksOnVRF here.
            if (getAllL2Networks(lr.getModelKey()).size() <= 1) {
                logger.info("Only 1 leg of this Edge Router {} is connected to L2n", lr.getModelKey());
                continue;
            }
            neighborVRFs.add(lr.getModelKey());
        }
        return neighborVRFs;
    }

    /**
     * Returns the cached set when present. Otherwise it traverses the graph and returns a new set
     * without storing it, leaving storage to compute. An empty result is logged but still
     * returned.
     */
    private Set<Layer2Network> getAllL2Networks(ModelKey vrf) {
        if (!networksOnVRF.containsKey(vrf)) {
            Set<Layer2Network> l2networks = new HashSet<>();
            Processor<Vertex, ModelVertex> processor = new PathProcessorBuilder(graph)
                    .start(vrf.getKey())
                    .rel("routerInterfaces.layer2Network")
                    .build();
            while (processor.hasNext()) {
                Layer2Network l2n = (Layer2Network) processor.next().getRawElement();
                l2networks.add(l2n);
            }
            if (l2networks.isEmpty()) {
                logger.error("Network not set in any of router interfaces associated with this VRF {}", vrf);
            }
            return l2networks;
        } else {
            return networksOnVRF.get(vrf);
        }
    }

    /**
     * Result record pairing fromVRF, the upper VRF lacking routes, with toVRF, the underneath VRF
     * hosting the networks, and the keys of those networks. The private constructor is still
     * reachable from the enclosing class. The field's HashSet initializer is always replaced by
     * the constructor argument.
     */
    static final class UnreachableNetworks {
        private ModelKey fromVRF;
        private ModelKey toVRF;
        private Collection<ModelKey> notReachableNetworks = new HashSet<>();

        private UnreachableNetworks(ModelKey fromVRF, ModelKey toVRF, Collection<ModelKey> l2Networks) {
            this.fromVRF = fromVRF;
            this.toVRF = toVRF;
            this.notReachableNetworks = l2Networks;
        }

        public ModelKey getFromVRF() {
            return fromVRF;
        }

        public ModelKey getToVRF() {
            return toVRF;
        }

        public Collection<ModelKey> getNotReachableNetworks() {
            return notReachableNetworks;
        }

        @Override
        public String toString() {
            return "UnreachableNetworks{fromVRF=" + fromVRF + ", toVRF=" + toVRF + ", notReachableNetworks="
                    + notReachableNetworks
                    + '}';
        }
    }
}
