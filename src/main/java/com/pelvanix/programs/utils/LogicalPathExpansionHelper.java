/*
 * Expands a logical path of model entities into one or more concrete paths by replacing NSX-T
 * router segments with their expanded node sequences. expand scans the entity list once. A router
 * interface, tier-0 or tier-1 logical router and router interface triple is replaced inline by the
 * expander's path. A router interface followed by a tier-0 router is set aside together with its
 * position. Any other entity is copied as a node. Set-aside tier-0 positions are then expanded
 * into every combination of tier-0 paths, spliced between the copied nodes.
 */
package com.pelvanix.programs.utils;

import com.google.common.base.Stopwatch;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.core.utils.PathUtils;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.graph.PathComponent;
import com.pelvanix.model.mapper.ModelPathUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.topology.NSXTLogicalPathExpansionFunction;
import com.pelvanix.storage.session.IReadSession;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 *  A set of functions that help expand a logical path into concrete paths
 *
 */
public class LogicalPathExpansionHelper {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final ModelGraph modelGraph;

    /**
     * Converts the input path into the entity list that the scan in expand works on.
     */
    private final ModelPathUtils modelPathUtils;
    private final IReadSession session;


    public LogicalPathExpansionHelper(ModelGraph modelGraph, IReadSession session) {
        this.modelGraph = modelGraph;
        this.session = session;
        modelPathUtils = new ModelPathUtils(this.session);
    }

    /**
     * Returns one path, or one path per combination of T0 expansions when T0 pairs are found; that can be zero
     * paths if the T0 expander returns none. Every result takes partial and context from the
     * input.
     */
    public List<Path> expand(Path inputPath) throws Exception{
        Stopwatch sw = Stopwatch.createStarted();

        // To determine if expansion is needed, we need to check for nsx-t patterns:
        // (RouterInterface, LogicalRouter, RouterInterface) and (RouterInterface, T0 LogicalRouter)
        List<IEntity> pathEntities = modelPathUtils.toEntityList(inputPath);

        logger.info("Path expansion will be carried out on logical path {} ", pathEntities.stream().map(IEntity::getModelKey).collect(
                Collectors.toList()));

        Path finalPath = new Path();

        int pathLength = pathEntities.size();

        // Parallel lists: entry m holds a tier-0 router interface and the node count of finalPath
        // when it was reached, which is where its expansions are spliced in.
        List<RouterInterface> t0RNics = new LinkedList<>();
        List<Integer> t0RNicIndexes = new LinkedList<>();

        NSXTLogicalPathExpansionFunction expander = new NSXTLogicalPathExpansionFunction(modelGraph);

        int i = 0;
        while (i < pathLength) {
            IEntity currElement = pathEntities.get(i);
            // The triple check runs first, so a tier-0 router between two NSX-T router interfaces
            // is expanded inline rather than set aside; i + 2 < pathLength keeps the lookahead in
            // bounds.
            if (currElement.getModelKey().getObjectType() == ObjectType.ROUTER_INTERFACE_VALUE && i + 2 < pathLength &&
                    isNSXTExpansionCandidate(currElement, pathEntities.get(i + 1), pathEntities.get(i + 2))) {
                IEntity end = pathEntities.get(i + 2);
                Path tierPath = expander.getExpandedPath((RouterInterface) currElement, (RouterInterface) end);
                tierPath.getPathNodes().forEach(finalPath::addPathNode);
                i+=3;
            } else if (currElement.getModelKey().getObjectType() == ObjectType.ROUTER_INTERFACE_VALUE && i + 1 < pathLength &&
                    isNSXTSpecialCase(currElement, pathEntities.get(i + 1))) {
                logger.info("NSX-T T0 router {} expansion needs to be handled separately.", pathEntities.get(i+1).getModelKey().getKey());
                t0RNics.add((RouterInterface) pathEntities.get(i));
                // Remember the position of the T0 router NIC and handle it later.
                // Insert each path from the T0 expansion at that position
                t0RNicIndexes.add(finalPath.getPathNodes().size());
                // Advancing by two drops the tier-0 router entity; its part of the path returns
                // only through expandTier0Router's paths.
                i+=2;
            } else {
                finalPath.addPathNode(PathUtils.pathNode(currElement.getModelKey()));
                i++;
            }
        }

        List<Path> finalPaths = new LinkedList<>();

        // Starts from one empty path. For each set-aside router in order, every current path is
        // extended by the nodes since the previous splice point and then by each tier-0 path, so
        // the path count multiplies. Example: tier-0 routers with 2 and 3 expansions give 6 paths;
        // if any expansion set is empty or null, the result is empty.
        if (!t0RNics.isEmpty()) {
            finalPaths.add(new Path());
            int start = 0;
            for (int m = 0; m < t0RNics.size(); m++) {
                RouterInterface t0RNic = t0RNics.get(m);
                int t0RNicIndex = t0RNicIndexes.get(m);
                logger.info("Expanding NSX-T T0 router {} at index {}", t0RNic.getModelKey().getKey(), t0RNicIndex);
                Set<Path> t0Paths = expander.expandTier0Router(t0RNic);
                List<Path> nextPaths = new LinkedList<>();
                for (Path base : finalPaths) {
                    for (Path t0Path : CollectionUtils.emptyIfNull(t0Paths)) {
                        Path fPath = new Path();
                        base.getPathNodes().forEach(fPath::addPathNode);
                        for (int j = start; j < t0RNicIndex; j++) {
                            fPath.addPathNode(finalPath.getPathNodes().get(j));
                        }
                        for (int k = 0; k < t0Path.getPathNodes().size(); k++) {
                            fPath.addPathNode(t0Path.getPathNodes().get(k));
                        }
                        nextPaths.add(fPath);
                    }
                }
                finalPaths = nextPaths;
                // Moving start to this splice point makes the next round copy only the nodes after
                // it.
                start = t0RNicIndex;
            }
            // Appends the nodes after the last splice point to every combined path.
            for (Path fPath : finalPaths) {
                for (int l = start; l < finalPath.getPathNodes().size(); l++) {
                    fPath.addPathNode(finalPath.getPathNodes().get(l));
                }
            }
        } else {
            finalPaths.add(finalPath);
        }

        // Update path properties that have not been copied implicitly in the expansion
        for (Path p : finalPaths) {
            // Adjacent repeated nodes are collapsed before the partial flag and the context are
            // copied from the input.
            ModelUtils.removeConsecutiveDuplicates(p.getPathNodes());
            p.setPartial(inputPath.isPartial());
            p.setPathContext(inputPath.getPathContext());
        }

        logger.info("Time taken for path expansion is {} ms", sw.elapsed(TimeUnit.MILLISECONDS));


        return finalPaths;
    }

    /**
     * True for an NSX-T router interface, then a logical router with tier-0 or tier-1 subtype,
     * then another NSX-T router interface.
     */
    private boolean isNSXTExpansionCandidate(IEntity startNic, IEntity lr, IEntity endNic) {

        return ModelUtils.isNSXTRouterNic(startNic) && ModelUtils.isNSXTRouterNic(endNic) &&
                lr.getModelKey().getObjectType() == ObjectType.LOGICAL_ROUTER_VALUE &&
                (lr.getSubTypesEnum().contains(ObjectType.NSXT_TIER0_ROUTER) ||
                 lr.getSubTypesEnum().contains(ObjectType.NSXT_TIER1_ROUTER));
    }

    /**
     * True for an NSX-T router interface followed by a tier-0 logical router; expand tests this
     * only when the triple test fails.
     */
    private boolean isNSXTSpecialCase(IEntity startNic, IEntity lr) {

        return ModelUtils.isNSXTRouterNic(startNic) &&
                lr.getModelKey().getObjectType() == ObjectType.LOGICAL_ROUTER_VALUE &&
                lr.getSubTypesEnum().contains(ObjectType.NSXT_TIER0_ROUTER);
    }



}
