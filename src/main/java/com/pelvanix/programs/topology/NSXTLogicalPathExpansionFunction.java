package com.pelvanix.programs.topology;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.pelvanix.common.ErrorCodes;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.graph.traversal.Graph;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.PathUtils;
import com.pelvanix.model.graph.Path;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compute expanded path between two NSX-T Router Interfaces belonging to the same Router.
 */
public class NSXTLogicalPathExpansionFunction {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Compared case-insensitively against each router interface's port type in getUplinkRIs.
     */
    public static final String PORT_TYPE_UPLINK = "LogicalRouterUpLinkPort";
    private final Graph modelGraph;
    private final PathProcessorBuilder uplinkRIProcessorBuilder;

    /**
     * Constructor to construct this function
     *
     * @param modelGraph graph from session to traverse for NSX-T paths
     */
    public NSXTLogicalPathExpansionFunction(ModelGraph modelGraph) {
        this.modelGraph = modelGraph;
        // Built once and reused for every uplink lookup, while the other lookups create a fresh
        // builder on each call.
        this.uplinkRIProcessorBuilder = new PathProcessorBuilder(this.modelGraph);
    }

    /**
     * Helper function to compute and expanded path between two router interfaces
     *
     * @param startNic RI instance from which to find the logical path
     * @param endNic   RI instance to which to find the logical path
     * @return Path from source RI to destination RI; throws if a child LR or internal RI cannot be found
     */
    public Path getExpandedPath(RouterInterface startNic, RouterInterface endNic) {
        // Both endpoints must be distinct interfaces of the same router. Either check failing
        // throws IllegalArgumentException before any graph lookup.
        Preconditions.checkArgument(!startNic.getModelKey().equals(endNic.getModelKey()), "RI end points should be different.");
        Preconditions.checkArgument(startNic.getRouter().getModelKey().equals(endNic.getRouter().getModelKey()), "Expansion function works on single LR");

        logger.info("Expanding path between startRNic {} endRNic {}", startNic.getModelKey().getKey(), endNic.getModelKey().getKey());
        Stopwatch sw = Stopwatch.createStarted();
        Path p = new Path();
        // Both child VRFs are resolved and verified before any node is added, so a missing VRF
        // throws instead of returning a partial path.
        LogicalRouter leftLr = getChildVrf(startNic);
        verifyLR(leftLr, startNic);
        LogicalRouter rightLr = getChildVrf(endNic);
        verifyLR(rightLr, endNic);

        p.addPathNode(PathUtils.pathNode(startNic.getModelKey()));
        // With the same child VRF the path is start, VRF, end (three nodes). Otherwise it crosses
        // both VRFs through their internal transit interfaces: start, left VRF, left RI, optional
        // layer2 network, right RI, right VRF, end (six or seven nodes).
        if (leftLr.getModelKey().equals(rightLr.getModelKey())) {
            p.addPathNode(PathUtils.pathNode(leftLr.getModelKey()));
        } else {
            // Both internal interfaces are checked before the left VRF is added, for the same
            // reason.
            RouterInterface leftRI = getInternalRI(leftLr);
            verifyRI(leftRI, leftLr);
            RouterInterface rightRI = getInternalRI(rightLr);
            verifyRI(rightRI, rightLr);
            p.addPathNode(PathUtils.pathNode(leftLr.getModelKey()));
            p.addPathNode(PathUtils.pathNode(leftRI.getModelKey()));
            // The layer2 network comes from the left internal interface only. When it is null, the
            // two internal interfaces sit next to each other in the path.
            if (leftRI.getLayer2Network() != null) {
                p.addPathNode(PathUtils.pathNode(leftRI.getLayer2Network().getModelKey()));
            }
            p.addPathNode(PathUtils.pathNode(rightRI.getModelKey()));
            p.addPathNode(PathUtils.pathNode(rightLr.getModelKey()));
        }
        p.addPathNode(PathUtils.pathNode(endNic.getModelKey()));

        logger.info("Time taken for NSX-T logical path expansion between {} to {} is {} ms",
                startNic.getModelKey().getKey(), endNic.getModelKey().getKey(), sw.elapsed(TimeUnit.MILLISECONDS));

        return p;
    }

    /**
     * Helper function to compute an expanded path between a router interface and all uplink interfaces of the parent T0 router
     *
     * @param startNic Source RI instance from which to find logical paths
     * @return Set of all logical paths starting from router interface to all uplink router interfaces belonging to the
     * parent T0 router (could be an empty list of paths or paths depending on the number of t0-t1 links)
     */
    public Set<Path> expandTier0Router(RouterInterface startNic) {
        // A null start throws NullPointerException. A start without a router yields an empty set
        // rather than an error.
        Preconditions.checkNotNull(startNic);
        Stopwatch sw = Stopwatch.createStarted();
        if (startNic.getRouter() == null) {
            logger.warn("Router not populated for rnic {}", startNic.getModelKey().getKey());
            return Collections.emptySet();
        }
        // Every uplink of the start's own router becomes an endpoint, with one path per uplink. An
        // exception from any one of them aborts the whole set.
        Set<RouterInterface> uplinkRIs = getUplinkRIs(startNic.getRouter().getModelKey());
        Set<Path> paths = new HashSet<>();
        for (RouterInterface ri : CollectionUtils.emptyIfNull(uplinkRIs)) {
            Path expandedPath = getExpandedPath(startNic, ri);
            paths.add(expandedPath);
        }
        logger.info("Time taken for NSX-T T0 router {} expansion is {} ms", startNic.getRouter().getModelKey().getKey(),
                sw.elapsed(TimeUnit.MILLISECONDS));
        return paths;
    }

    /**
     * Function to get the child VRF instance of the given router interface
     *
     * @param routerInterface Router Interface instance to find its child VRF instance
     * @return Child VRF instance of the router interface
     */
    private LogicalRouter getChildVrf(RouterInterface routerInterface) {
        // Walks from the interface to its router's child VRFs and keeps the first VRF whose
        // interface references include this interface. Returns null when none matches, and the
        // caller turns that into an error.
        Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph).start(routerInterface.getModelKey().getKey()).
                rel("router.childVrfs").filterClass(LogicalRouter.class).
                filterFunction(vertex -> {
                    LogicalRouter vrf = (LogicalRouter) vertex.getRawElement();
                    Set<Reference> routerInterfaces = vrf.getRouterInterfaces();
                    boolean found = false;
                    for (Reference ri : routerInterfaces) {
                        if (routerInterface.getModelKey().equals(ri.getModelKey())) {
                            found = true;
                            break;
                        }
                    }
                    return found;
                }).build();

        LogicalRouter leftLR = null;
        if (processor.hasNext()) {
            leftLR = (LogicalRouter) processor.next().getRawElement();
        }
        return leftLR;
    }

    /**
     * Function to get the internal RI instance belonging to the VRF instance
     *
     * @param lr VRF instance to find its internal RI
     * @return Router Interface instance belonging to the provided VRF instance
     */
    private RouterInterface getInternalRI(LogicalRouter lr) {
        // Returns the first interface of the VRF whose port type is INTERNAL_TRANSIT, compared
        // case-insensitively, or null when there is none.
        Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph).start(lr.getModelKey().getKey()).
                rel("routerInterfaces").filterClass(RouterInterface.class).
                filterFunction(vertex -> {
                    RouterInterface ri = (RouterInterface) vertex.getRawElement();
                    return "INTERNAL_TRANSIT".equalsIgnoreCase(ri.getRouterPortType());
                }).build();

        RouterInterface leftRI = null;
        if (processor.hasNext()) {
            leftRI = (RouterInterface) processor.next().getRawElement();
        }
        return leftRI;
    }

    /**
     * Validate the given VRF instance corresponding to the provided Router interface
     *
     * @param lr VRF entity instance
     * @param ri Router interface entity instance
     */
    private void verifyLR(LogicalRouter lr, RouterInterface ri) {
        // A null VRF is fatal for the whole expansion. The log carries the model key and the
        // thrown message carries the interface name.
        if (lr == null) {
            logger.error("NSX-T: Could not find child LR corresponding to RI {}", ri.getModelKey());
            throw new PathComputationException(6028,
                    ErrorCodes.getPathErrorMsg(String.format("Unable to find internal logical router for rnic %s", ri.getName())));
        }
    }

    /**
     * Validate the given RI instance corresponding to the provided VRF instance
     *
     * @param ri RI instance
     * @param lr VRF instance corresponding to the provided RI instance
     */
    private void verifyRI(RouterInterface ri, LogicalRouter lr) {
        // A VRF without an internal transit interface is fatal, in the same way as a missing VRF.
        if (ri == null) {
            logger.error("NSX-T: Could not find internal RI for child LR {}", lr.getModelKey());
            throw new PathComputationException(6029,
                    ErrorCodes.getPathErrorMsg(String.format("Unable to find internal rnic for logical router %s", lr.getName())));
        }
    }


    /**
     * Collects the router interfaces of the given router whose routerPortType is LogicalRouterUpLinkPort
     *
     * @param parentRouterMK model key of the router whose interfaces are scanned
     * @return uplink router interfaces of the router
     */
    private Set<RouterInterface> getUplinkRIs(ModelKey parentRouterMK) {
        Processor<Vertex, Vertex> riProcessor = uplinkRIProcessorBuilder.start(parentRouterMK.getKey()).
                rel("routerInterfaces").filterClass(RouterInterface.class).
                filterFunction(vertex -> {
                    RouterInterface ri = (RouterInterface) vertex.getRawElement();
                    return PORT_TYPE_UPLINK.equalsIgnoreCase(ri.getRouterPortType());
                }).build();
        Set<RouterInterface> uplinkRIs = new HashSet<RouterInterface>();
        // Collects every match. The result is never null and is empty when the router has no
        // uplinks.
        while (riProcessor.hasNext()) {
            uplinkRIs.add((RouterInterface) riProcessor.next().getRawElement());
        }
        return uplinkRIs;
    }


}
