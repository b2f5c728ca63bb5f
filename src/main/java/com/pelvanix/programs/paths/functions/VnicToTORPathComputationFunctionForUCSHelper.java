/*
 * Builds, from the model graph and stored path anchors, the three lookup maps that the UCS vnic
 * path function reads. The methods are meant to run in order, each taking the previous result:
 * pnic switch ports of a host to their active veth, each veth to its stored veth-to-FI-uplink
 * paths, then each FI uplink to its paths toward routers. Entries that cannot be resolved are left
 * out rather than stored as null, so every map holds only keys that have data.
 */
package com.pelvanix.programs.paths.functions;

import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.PathType;
import com.pelvanix.model.core.PathsAnchorEntity;
import com.pelvanix.model.core.PathsEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.core.utils.PathUtils;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.mapper.ModelPathUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.EntityUtils;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.storage.session.ISession;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VnicToTORPathComputationFunctionForUCSHelper {

    /**
     * hostData must be a HostData, or the cast below throws; a pnic with no connected active veth
     * is omitted, and each call builds a fresh ModelGraph over the session.
     */
    public Map<ModelKey, ModelKey> getPnicToVethMap(
            IEntity hostData, ISession session) throws Exception {
        ModelGraph modelGraph = new ModelGraph(session,
                StoreProgramLibrary.schema);
        /*PNIC->VETH*/
        Map<ModelKey/*pnic*/, ModelKey/*active veth*/> pnicToVethMap = new HashMap<>();
        for (Reference pnic : ((HostData)hostData).getPnicSwitchPorts()) {
            SwitchPort activeVeth = ModelPathUtils.getConnectedActiveVeth(
                    modelGraph, pnic.getModelKey());
            if (activeVeth != null) {
                pnicToVethMap.put(pnic.getModelKey(), activeVeth.getModelKey());
            }
        }
        return pnicToVethMap;
    }

    public Map<ModelKey, List<Path>> getVethToFI(
            Map<ModelKey, ModelKey> pnicToVethMap, ISession session) throws Exception {
        /*VETH->FI*/
        Map<ModelKey/*veth*/, List<Path>> vethToFIPathMap = new HashMap<>();
        for (ModelKey veth : pnicToVethMap.values()) {
            IEntity vethEntity = (IEntity) session
                    .get(veth, BaseCoreEntity.PropertyName._canonical.name()).get();

            // The veth's paths-anchor guid is resolved to a model key; a null key means the veth
            // has no anchor, and the veth is skipped.
            ModelKey vethPathsMK = new EntityUtils().getModelKeyFromGuid(
                    session.getConfigStore(), veth.getCustomerId(),
                    PathUtils.getPathsAnchorGuid(vethEntity),
                    PathsAnchorEntity.ENTITY_TYPE, false);
            PathsAnchorEntity vethPaths = null;
            if (vethPathsMK != null) {
                vethPaths = (PathsAnchorEntity) session.get(vethPathsMK,
                        BaseCoreEntity.PropertyName._canonical.name()).get();
            }
            if (vethPaths == null) {
                continue;
            }

            Iterable<PathsEntity> pathsEntities = new ModelPathUtils(session)
                    .getPaths(vethPaths,
                            PathType.CISCO_UCS_VETH_FI_UPLINK_PATH);
            // Only the first stored CISCO_UCS_VETH_FI_UPLINK_PATH entity is used; any further
            // entities for the same veth are ignored.
            if(pathsEntities.iterator().hasNext()){
                List<Path> paths = pathsEntities.iterator().next().getPaths();
                // A null or empty path list is omitted, which guarantees the get(0) in
                // getUplinkToRouterPathsMap always has an element.
                if (paths!=null && !paths.isEmpty()) {
                    vethToFIPathMap.put(veth, paths);
                }
            }

        }
        return vethToFIPathMap;
    }

    public Map<ModelKey, List<Path>> getUplinkToRouterPathsMap(
            Map<ModelKey, List<Path>> vethToFIPathMap, ISession session) throws Exception {
        /*FI->Agg Router*/
        Map<ModelKey /*Veth*/, ModelKey /*FI uplink*/> vethToFIUplinkMap = new HashMap<>();
        Map<ModelKey/*FI uplink*/, List<Path>> uplinkToRouterPaths = new HashMap<>();
        ModelGraph modelGraph = new ModelGraph(session,
                StoreProgramLibrary.schema);
        for (ModelKey veth : vethToFIPathMap.keySet()) {
            // The end node of the first veth-to-FI path is taken as the FI uplink port, the same
            // choice the UCS path function makes.
            Path path1 = vethToFIPathMap.get(veth).get(0);
            ModelKey uplinkPortKey = PathUtils.getEndNodeModelKey(path1);
            vethToFIUplinkMap.put(veth, uplinkPortKey);

            // An end node that is not a switch port cannot lead to a router, so the loop moves to
            // the next veth.
            if(!ModelUtils.isSwitchPort(uplinkPortKey)){
                continue;
            }

            SwitchPort uplinkPort = (SwitchPort) session
                    .get(uplinkPortKey,
                            BaseCoreEntity.PropertyName._canonical.name()).get();
            if (uplinkPort != null) {
                List<Path> pathsToRouter;
                // A bundled switch port is followed through its active member ports to
                // switchPortBase, while a plain port follows switchPortBase directly.
                if (uplinkPort.getModelKey().getObjectType() == ObjectType.BUNDLED_SWITCH_PORT
                        .getNumber()) {
                    pathsToRouter = ModelPathUtils.getPathFromRelation(
                            modelGraph, uplinkPort.getModelKey(),
                            "activePorts.switchPortBase");
                } else {
                    pathsToRouter = ModelPathUtils.getPathFromRelation(
                            modelGraph, uplinkPort.getModelKey(), "switchPortBase");
                }
                // The relation result is stored as returned, keyed by the uplink port's model key.
                uplinkToRouterPaths.put(uplinkPortKey, pathsToRouter);
            }
        }
        return uplinkToRouterPaths;
    }
}
