/*
 * Extends virtual NIC paths on a UCS-backed host from each physical NIC, through its active veth
 * and a fabric interconnect uplink, on to routers. It reads three shared lookup maps out of the
 * context map handed to the constructor and never writes to them. computePaths narrows those maps
 * to the pnics actually reached by the incoming paths. It then joins the paths in two stages with
 * PathUtils.joinPaths, first pnic to FI uplink and then uplink to router. Each joined path becomes
 * its own VNIC_TO_PHYSICAL_ROUTER_PATH entity with a random guid.
 */
package com.pelvanix.programs.paths.functions;

import com.google.common.base.Throwables;
import com.pelvanix.model.core.PathType;
import com.pelvanix.model.core.PathsEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.core.utils.PathUtils;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.mapper.ModelPathUtils;
import com.pelvanix.model.vmware.vcenter.core.VirtualNic;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class VnicToTORPathComputationFunctionForUCS extends
        VnicToTORPathComputationFunction {

    /**
     * The caller must store the three maps in the context under exactly these keys, because the
     * constructor looks them up by name.
     */
    public static final String PNIC_TO_VETH_MAP_KEY = "pnicToVethKey";
    public static final String VETH_TO_FI_MAP_KEY = "vethToFIKey";
    public static final String UPLINK_TO_ROUTER_PATHS_KEY = "uplinkToRouterPathsKey";

    private final Map<ModelKey, ModelKey> pnicToVeth;
    private final Map<ModelKey, List<Path>> vethToFI;
    private final Map<ModelKey, List<Path>> uplinkToRouterPaths;

    public VnicToTORPathComputationFunctionForUCS(ISession session,
                                                  Vnic vnic, ExecutorService executorService, Map<String, Object> context) {
        super(session,vnic,executorService);
        // The casts are unchecked, so a value of another type under one of these keys fails only
        // later, when computePaths uses it; the declared types match what
        // VnicToTORPathComputationFunctionForUCSHelper returns.
        pnicToVeth = (Map<ModelKey, ModelKey>) context.get(PNIC_TO_VETH_MAP_KEY);
        vethToFI =  (Map<ModelKey, List<Path>>) context.get(VETH_TO_FI_MAP_KEY);
        uplinkToRouterPaths = (Map<ModelKey, List<Path>>) context.get(UPLINK_TO_ROUTER_PATHS_KEY);
    }

    @Override
    protected Iterable<PathsEntity> computePaths(VirtualNic vnic, Iterable<PathsEntity> pnicPaths) {
        try {
            List<PathsEntity> pathsToPhysicalRouter = new ArrayList<>();
            // This map is keyed by each entity's end pnic, so if two entities end at the same pnic
            // the later one replaces the earlier.
            Map<ModelKey, List<Path>> pnicPath = new HashMap<>();
            for(PathsEntity p: pnicPaths){
                logger.info("Retrieved {} number of paths from vnic {} to pnic {}",p.getPaths().size(), virtualNic.getObjectGuid(), p.getEndNode().getKey());
                pnicPath.put(p.getEndNode(), p.getPaths());
            }

            Map<ModelKey/*pnic*/, ModelKey/*active veth*/> pnicToVethMap = new HashMap<>();
            for (ModelKey pnic : pnicPath.keySet()) {
                // A pnic with no active veth is logged and left out of pnicToVethMap, which is the
                // link map for the first join.
                ModelKey activeVeth = pnicToVeth.get(pnic);
                if (activeVeth != null) {
                    pnicToVethMap.put(pnic, activeVeth);
                    logger.info("pnic {} is bound to active Veth interface {}", pnic.getKey(), activeVeth);
                } else {
                    logger.warn("Pnic {} is not bound to any active Veth",
                            pnic.getKey());
                }
            }
            /*VETH->FI*/
            Map<ModelKey/*veth*/, List<Path>> vethToFIPathMap = new HashMap<>();
            for (ModelKey veth : pnicToVethMap.values()) {
                List<Path> paths = vethToFI.get(veth);
                // A veth whose FI path list is missing or empty gets no entry, so every value kept
                // here is non-empty and the get(0) below cannot hit an empty list.
                if (paths!=null && !paths.isEmpty()) {
                    vethToFIPathMap.put(veth, paths);
                }
            }

            /*FI->Agg Router*/
            Map<ModelKey/*FI uplink*/, List<Path>> uplinkToRouterPathsMap = new HashMap<>();
            Map<ModelKey/*Veth*/, ModelKey/*FI uplink*/> vethToFIUplinkMap=new HashMap<>();
            for (ModelKey veth : vethToFIPathMap.keySet()) {
                // Only the first path decides the uplink; a veth with paths ending at U1 and U2,
                // in that order, maps to U1 alone.
                Path path1 = vethToFIPathMap.get(veth).get(0);
                ModelKey uplinkPortKey = PathUtils.getEndNodeModelKey(path1);
                // The veth-to-uplink entry is recorded before the switch-port check, so an end
                // node that is not a switch port still appears here but never gets router paths.
                vethToFIUplinkMap.put(veth,uplinkPortKey);

                if(!ModelUtils.isSwitchPort(uplinkPortKey)){
                    logger.error("veth {} path is not upto fi uplink",veth.getKey());
                    continue;
                }

                // An uplink with no precomputed router paths gets no entry in the second join's
                // right-hand map.
                if(null != uplinkToRouterPaths.get(uplinkPortKey))
                    uplinkToRouterPathsMap.put(uplinkPortKey, uplinkToRouterPaths.get(uplinkPortKey));


            }

            // join pnic to veth paths (One to many and Many to one)
            Map<ModelKey, List<Path>> pathsToFI = PathUtils.joinPaths(pnicPath,
                    pnicToVethMap, vethToFIPathMap);
            // The second join chains the pnic-to-FI results through vethToFIUplinkMap and the
            // uplink router paths; the keys of the result are ignored when it is flattened below.
            Map<ModelKey, List<Path>> pathsToRouter = PathUtils.joinPaths(pathsToFI,
                    vethToFIUplinkMap, uplinkToRouterPathsMap);

            for( List<Path> paths: pathsToRouter.values()){
                for(Path p: paths){
                    // Each joined path gets an entity of its own, so three joined paths give three
                    // entities, each holding a one-element path array.
                    PathsEntity pathsEntity = PathsEntity.create(PathType.VNIC_TO_PHYSICAL_ROUTER_PATH,new Path[]{p});
                    pathsEntity.setObjectGuid(ModelPathUtils.pathRandomGuid());
                    pathsToPhysicalRouter.add(pathsEntity);
                }
            }
            return pathsToPhysicalRouter;

        } catch (Exception ex){
            logger.error("Exception occurred while computing router path for vnic {}", virtualNic.getObjectGuid(), ex);
            // Runtime exceptions are rethrown unchanged, and checked ones are wrapped, so callers
            // see only unchecked failures.
            Throwables.propagateIfInstanceOf(ex, RuntimeException.class);
            throw new RuntimeException(ex);
        }
    }
}
