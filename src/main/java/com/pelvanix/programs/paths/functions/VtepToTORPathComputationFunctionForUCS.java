/*
 * Builds the end-to-end paths from one vmknic on a UCS host to the physical routers and stores
 * them against that vmknic. call() schedules the work on the supplied executor. computePaths takes
 * the vmknic-to-pnic paths from VtepTORPathFunction and groups them by the pnic they end at. It
 * then uses three lookup maps taken from the shared context to find, in turn, each pnic's veth,
 * that veth's fabric-interconnect paths and the uplink-to-router paths. The pieces are joined in
 * two steps, and each joined path becomes one PathsEntity. This class only reads the context maps.
 */
package com.pelvanix.programs.paths.functions;

import akka.dispatch.ExecutionContexts;
import akka.dispatch.Futures;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.model.core.PathType;
import com.pelvanix.model.core.PathsEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.core.utils.PathUtils;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.graph.PathNode;
import com.pelvanix.model.mapper.ModelPathUtils;
import com.pelvanix.model.vmware.vcenter.core.Vmknic;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

/**
 * This calculates the vmknic to fabric interconnects path and then it appends
 * the paths to the uplinks from fabric interconnects to topologSwitches.
 *
 */
public class VtepToTORPathComputationFunctionForUCS
        implements Callable<Future<Void>> {

    protected final Logger logger = LoggerFactory.getLogger(getClass());
    protected final Vmknic vmknic;
    protected final int customerId;
    protected final ModelGraph modelGraph;
    protected final ExecutionContext ec;
    protected final ISession session;
    protected final ModelPathUtils modelPathUtils;
    protected final Map<ModelKey, ModelKey> pnicToVeth;
    protected final Map<ModelKey, List<Path>> vethToFI;
    protected final Map<ModelKey, List<Path>> uplinkToRouterPaths;
    /**
     * Context keys under which VnicToTORPathPersistenceProgram.getContext stores the three maps
     * that this constructor reads back.
     */
    public static final String PNIC_TO_VETH_MAP_KEY = "pnicToVethKey";
    public static final String VETH_TO_FI_MAP_KEY = "vethToFIKey";
    public static final String UPLINK_TO_ROUTER_PATHS_KEY = "uplinkToRouterPathsKey";

    public VtepToTORPathComputationFunctionForUCS(final ISession session,
            final Vmknic vmknic,
            final ExecutorService executorService,
            final Map<String, Object> context) {
        this.vmknic = vmknic;
        this.customerId = vmknic.getModelKey().getCustomerId();
        this.modelGraph = new ModelGraph(session, StoreProgramLibrary.schema);
        this.ec = ExecutionContexts.fromExecutor(executorService);
        this.session = session;
        this.modelPathUtils = new ModelPathUtils(session);
        // The casts are unchecked, and a missing key leaves the field null. The caller must
        // therefore pass a context built for a UCS host, which holds all three keys.
        this.pnicToVeth = (Map<ModelKey, ModelKey>) context.get(PNIC_TO_VETH_MAP_KEY);
        this.vethToFI = (Map<ModelKey, List<Path>>) context.get(VETH_TO_FI_MAP_KEY);
        this.uplinkToRouterPaths = (Map<ModelKey, List<Path>>) context.get(UPLINK_TO_ROUTER_PATHS_KEY);
    }

    @Override
    public Future<Void> call() {

        // The work runs on ec, so call() returns at once. An exception from computePaths fails the
        // returned future instead of reaching the caller.
        return Futures.future(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                final Iterable<PathsEntity> pathsEntities = computePaths();
                // Stores the computed entities against the vmknic's key under the
                // VTEP_TO_PHYSICAL_ROUTER_PATH type. When no paths were found, this call still
                // runs with an empty list.
                ModelPathUtils.updatePathsAnchor(vmknic.getModelKey(),
                        session,
                        pathsEntities,
                        PathType.VTEP_TO_PHYSICAL_ROUTER_PATH);
                return null;
            }
        }, ec);
    }

    private Iterable<PathsEntity> computePaths() {
        try {
            //Collects VTEP_TO_PHYSICAL_ROUTER_PATH entities, which give the end to end path from the VTEP to top of Rack.
            List<PathsEntity> pathsToPhysicalRouter = new ArrayList<PathsEntity>();
            //Create a VtepTOR function to get the path from vmknic to pnic
            VtepTORPathFunction vtepPathsFunction = new VtepTORPathFunction(session);
            //Get the path from VMKnic to pnic
            List<Path> vtepPaths = vtepPathsFunction.vmknicToPnicPath(modelGraph, vmknic, vmknic.getServer());
            // A null or empty result returns the empty list at once and skips all of the map
            // lookups below.
            if (NullOrEmpty.isTrue(vtepPaths)) {
                logger.info("No Paths computed for vmknic {}, return empty paths", vmknic.getModelKey());
                return pathsToPhysicalRouter;
            }
            // Groups the paths by the model key of their end node. For example, p1 and p2 ending
            // at pnic A and p3 ending at pnic B give {A: [p1, p2], B: [p3]}.
            Map<ModelKey, List<Path>> pnicPath = new HashMap<>();
            for (Path p : vtepPaths) {
                PathNode pNode = PathUtils.getEndNode(p);
                ModelKey pnicMk = ModelKey.create(pNode.getNode().getId());
                if (null == pnicPath.get(pnicMk)) {
                    pnicPath.put(pnicMk, Lists.<Path>newArrayList());
                }
                pnicPath.get(pnicMk).add(p);
            }
            // Keeps only pnics that have a veth in the context map. A pnic without one is only
            // logged, so it has no link key for the first join.
            Map<ModelKey, ModelKey> pnicToVethMap = new HashMap<>();
            for (ModelKey pnic : pnicPath.keySet()) {
                ModelKey activeVeth = pnicToVeth.get(pnic);
                if (activeVeth != null) {
                    pnicToVethMap.put(pnic, activeVeth);
                    logger.info("pnic {} is bound to active Veth interface {}", pnic.getKey(), activeVeth);
                } else {
                    logger.warn("Pnic {} is not bound to any active Veth", pnic.getKey());
                }
            }
            // Only veths with a non-null, non-empty path list are kept, so the get(0) below cannot
            // hit an empty list.
            Map<ModelKey, List<Path>> vethToFIPathMap = new HashMap<>();
            for (ModelKey veth : pnicToVethMap.values()) {
                List<Path> paths = vethToFI.get(veth);
                if (paths != null && !paths.isEmpty()) {
                    vethToFIPathMap.put(veth, paths);
                }
            }
            //From the destination of this path, check for switch and then join with fi paths            
            Map<ModelKey, List<Path>> uplinkToRouterPathsMap = new HashMap<>();
            Map<ModelKey, ModelKey> vethToFIUplinkMap = new HashMap<>();
            for (ModelKey veth : vethToFIPathMap.keySet()) {
                // The uplink is read only from the end node of the first path listed for this
                // veth.
                Path path1 = vethToFIPathMap.get(veth).get(0);
                ModelKey uplinkPortKey = PathUtils.getEndNodeModelKey(path1);
                // The uplink is recorded before the switch-port check, so this map can also hold
                // ends that are not switch ports. Those ends never get an entry in
                // uplinkToRouterPathsMap.
                vethToFIUplinkMap.put(veth, uplinkPortKey);
                if (!ModelUtils.isSwitchPort(uplinkPortKey)) {
                    logger.error("veth {} path is not upto fi uplink", veth.getKey());
                    continue;
                } else {
                    if (null != this.uplinkToRouterPaths.get(uplinkPortKey)) {
                        uplinkToRouterPathsMap.put(uplinkPortKey, this.uplinkToRouterPaths.get(uplinkPortKey));
                    }
                }
            }

            // Compute the path which are representing the paths that need to be appended to the above paths
            Map<ModelKey, List<Path>> pathsToFI = PathUtils.joinPaths(pnicPath, pnicToVethMap, vethToFIPathMap);
            // The first join links the pnic-ended paths to the veth-to-FI paths through the
            // pnic-to-veth map. The second join links that result to the uplink-to-router paths
            // through the veth-to-uplink map.
            Map<ModelKey, List<Path>> pathsToRouter = PathUtils.joinPaths(pathsToFI, vethToFIUplinkMap, uplinkToRouterPathsMap);

            for (List<Path> paths : pathsToRouter.values()) {
                for (Path p : paths) {
                    PathsEntity pathsEntity = PathsEntity.create(PathType.VTEP_TO_PHYSICAL_ROUTER_PATH, p);
                    // Each entity gets a freshly generated guid, so running the computation again
                    // produces new guids.
                    pathsEntity.setObjectGuid(ModelPathUtils.pathRandomGuid());
                    pathsToPhysicalRouter.add(pathsEntity);
                }
            }
            return pathsToPhysicalRouter;
        } catch (Exception ex) {
            // The error is logged with the vmknic's guid. Runtime exceptions are rethrown
            // unchanged and checked ones are wrapped, so the future created in call() fails.
            logger.error("Exception occurred while computing router path for vmknic {}", vmknic.getObjectGuid(), ex);
            Throwables.propagateIfInstanceOf(ex, RuntimeException.class);
            throw new RuntimeException(ex);
        }
    }
}
