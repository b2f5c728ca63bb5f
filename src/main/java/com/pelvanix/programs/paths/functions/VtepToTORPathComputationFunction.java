/*
 * Computes paths from a VTEP vmknic to physical routers and stores them on the vmknic's paths
 * anchor as VTEP_TO_PHYSICAL_ROUTER_PATH. call() only schedules the work on ec and returns a Scala
 * Future. The scheduled task takes the vmknic-to-pnic paths from VtepTORPathFunction for the
 * vmknic's server. It extends each path through processUplinkPortsOfTOR when the pnic's switch
 * port loads, removes duplicates, and wraps each path in its own entity. The VLAN override
 * supplies a VLAN only when the vmknic sits on a VLAN L2 network.
 */
package com.pelvanix.programs.paths.functions;

import akka.dispatch.Futures;

import com.google.common.base.Throwables;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.PathType;
import com.pelvanix.model.core.PathsEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.PathUtils;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.graph.PathNode;
import com.pelvanix.model.mapper.ModelPathUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.vcenter.core.Vmknic;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import scala.concurrent.Future;

/**
 * Computes Vtep to Router paths
 */
public class VtepToTORPathComputationFunction extends AbstractTORPathComputationFunction implements Callable<Future<Void>> {

    public VtepToTORPathComputationFunction(ISession session, Vmknic vmknic, ExecutorService executorService) {
        super(session, vmknic,executorService);
    }

    /**
     * Nothing is computed on the calling thread; an exception thrown in the task completes the
     * returned Future with that failure.
     */
    public Future<Void> call() {
        return Futures.future(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                Iterable<PathsEntity> pathsEntities = computePaths();
                // The anchor update runs only after computePaths returns normally, so a failed
                // computation leaves the stored paths untouched.
                ModelPathUtils.updatePathsAnchor(virtualNic.getModelKey(),session,pathsEntities,PathType.VTEP_TO_PHYSICAL_ROUTER_PATH);
                return null;
            }
        },ec);
    }

    private Iterable<PathsEntity> computePaths() {
        try {
            List<PathsEntity> pathsToPhysicalRouter = new ArrayList<>();

            VtepTORPathFunction vtepPathsFunction = new VtepTORPathFunction(session);
            // Passing the vmknic's server as the host limits the walk to switches on that host.
            List<Path> vtepPaths = vtepPathsFunction.vmknicToPnicPath(modelGraph, virtualNic, ((Vmknic)virtualNic).getServer());

            // The empty list returned here still reaches updatePathsAnchor in call(), so the
            // anchor is updated with no paths.
            if (NullOrEmpty.isTrue(vtepPaths)) {
                logger.info("No Paths computed for vmknic {}, return empty paths", virtualNic.getModelKey());
                return pathsToPhysicalRouter;
            }

            // The HashSet drops identical paths reached through different pnics, by Path equality,
            // and does not keep their order.
            Set<Path> pathsToSwitch = new HashSet<>();
            for (Path p : vtepPaths) {
                PathNode pNode = PathUtils.getEndNode(p);
                ModelKey pnic = ModelKey.create(pNode.getNode().getId());
                SwitchPort pnicSP = (SwitchPort) session.
                        get(pnic, BaseCoreEntity.PropertyName._canonical.name()).get();

                // If the pnic's switch port cannot be loaded, the vmknic-to-pnic path is kept as
                // it is instead of being dropped.
                if(pnicSP!=null){
                    pathsToSwitch.addAll(processUplinkPortsOfTOR(p,pnicSP));
                } else{
                    pathsToSwitch.add(p);
                }
            }
            for(Path p : pathsToSwitch){
                PathsEntity pathsEntity = PathsEntity.create(PathType.VTEP_TO_PHYSICAL_ROUTER_PATH, new Path[]{p});
                pathsEntity.setObjectGuid(ModelPathUtils.pathRandomGuid());
                pathsToPhysicalRouter.add(pathsEntity);
            }
            return pathsToPhysicalRouter;

        }catch (Exception ex){
            logger.error("Exception occurred while computing router path for vmknic {}",virtualNic.getObjectGuid(), ex);
            // Runtime exceptions pass through unchanged, and checked ones are wrapped, so the
            // Future fails with an unchecked exception.
            Throwables.propagateIfInstanceOf(ex,RuntimeException.class);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Find VLAN of the vtep's layer 2 network. If it is not a VLAN network, then return null
     * @return VLAN of vtep
     */
    @Override
    protected Vlan getVlanForVnicOrConnectedVtep() {
        Reference vmknicL2n = virtualNic.getLayer2Network();
        // A vmknic with no L2 network, or one whose network is not of the VLAN_L2_NETWORK type,
        // yields null.
        if (vmknicL2n!=null && vmknicL2n.getModelKey().getObjectType() == ObjectType.VLAN_L2_NETWORK.getNumber()) {
            return getVlan(modelGraph,virtualNic.getModelKey());
        }
        return null;
    }
}
