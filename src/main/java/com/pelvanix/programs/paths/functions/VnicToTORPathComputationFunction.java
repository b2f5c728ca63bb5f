/*
 * Extends each stored vnic-to-pnic path of a vnic towards the physical router and stores the
 * results on the vnic's anchor as VNIC_TO_PHYSICAL_ROUTER_PATH. It reads the VM_VNIC_TO_PNIC_PATH
 * paths already on the vnic's paths anchor, and gets an empty list when there is no anchor. A path
 * whose end node loads as a switch port is passed to the inherited processUplinkPortsOfTOR for
 * extension. A path whose end node loads as null is kept unchanged. It also supplies the VLAN
 * lookup used by the parent class, resolving VXLAN vnics through the host's connected VTEP.
 */
package com.pelvanix.programs.paths.functions;

import akka.dispatch.Futures;

import com.google.common.base.Throwables;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IHost;
import com.pelvanix.model.core.PathType;
import com.pelvanix.model.core.PathsAnchorEntity;
import com.pelvanix.model.core.PathsEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.PathUtils;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.mapper.ModelPathUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.EntityUtils;
import com.pelvanix.model.utils.SessionBackedEntitySource;
import com.pelvanix.model.vmware.vcenter.core.VirtualNic;
import com.pelvanix.model.vmware.vcenter.core.Vmknic;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.programs.layer2.Layer2Utils;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.Future;

public class VnicToTORPathComputationFunction extends AbstractTORPathComputationFunction {
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    public VnicToTORPathComputationFunction(ISession session, Vnic vnic, ExecutorService executorService) {
        super(session, vnic, executorService);
    }

    @Override
    public Future<Void> call() {

        // The order matters, because the pnic paths must be read before computePaths can extend
        // them, and only the finished set is written back to the anchor.
        return Futures.future(() -> {
            Iterable<PathsEntity> pathsEntities = computePaths(virtualNic, getVnicToPnicPaths());
            ModelPathUtils.updatePathsAnchor(virtualNic.getModelKey(), session, pathsEntities,
                    PathType.VNIC_TO_PHYSICAL_ROUTER_PATH);
            return null;
        }, ec);
    }

    private Iterable<PathsEntity> getVnicToPnicPaths() throws Exception {
        PathsAnchorEntity vnicPaths;
        // The anchor is looked up by the guid PathUtils derives from the vnic, and either a
        // missing key or a missing anchor entity yields an empty list of paths.
        ModelKey vnicPathsMK = new EntityUtils().getModelKeyFromGuid(session.getConfigStore(),
                customerId,
                PathUtils.getPathsAnchorGuid(virtualNic),
                PathsAnchorEntity.ENTITY_TYPE,
                false);
        vnicPaths = null;
        if(vnicPathsMK != null) {
            vnicPaths = (PathsAnchorEntity) session.get(vnicPathsMK, BaseCoreEntity.PropertyName._canonical.name()).get();
        }
        if (vnicPaths == null) {
            logger.info("No Paths computed for vnic {}, return empty paths", virtualNic.getModelKey());
            return Collections.emptyList();
        } else {
            return PathUtils.getPaths(new SessionBackedEntitySource(session),
                    vnicPaths,
                    PathType.VM_VNIC_TO_PNIC_PATH);
        }
    }

    /**
     * A HashSet gathers the extended paths, so equal paths produced from different pnic paths are
     * stored once, as far as Path's equals allows. A runtime exception is logged and rethrown as
     * it is, and a checked one is wrapped in a RuntimeException.
     */
    protected Iterable<PathsEntity> computePaths(VirtualNic vnic, Iterable<PathsEntity> pnicPaths) {

        try {
            List<PathsEntity> pathsToPhysicalRouter = new ArrayList<>();
            Set<Path> pathsToSwitch = new HashSet<>();
            for (PathsEntity p : pnicPaths) {
                Path p1 = p.getPath();
                ModelKey pnic = p.getEndNode();
                SwitchPort pnicSP = (SwitchPort) session.get(pnic, BaseCoreEntity.PropertyName._canonical.name()).get();
                // When the end node loads as null the vnic-to-pnic path is kept as it is rather
                // than dropped.
                if(pnicSP != null) {
                    pathsToSwitch.addAll(processUplinkPortsOfTOR(p1, pnicSP));
                } else {
                    pathsToSwitch.add(p1);
                }
            }
            for(Path p : pathsToSwitch) {
                PathsEntity pathsEntity = PathsEntity.create(PathType.VNIC_TO_PHYSICAL_ROUTER_PATH, p);
                pathsEntity.setObjectGuid(ModelPathUtils.pathRandomGuid());
                pathsToPhysicalRouter.add(pathsEntity);
            }

            return pathsToPhysicalRouter;
        } catch(Exception ex) {
            logger.error("Exception occurred while computing router path for vnic {}",virtualNic.getObjectGuid(), ex);
            Throwables.propagateIfInstanceOf(ex, RuntimeException.class);
            throw new RuntimeException(ex);
        }
    }

    @Override
    protected Vlan getVlanForVnicOrConnectedVtep(){
        Reference l2n = virtualNic.getLayer2Network();
        if (null != l2n) {
            if (l2n.getModelKey().getObjectType() == ObjectType.VLAN_L2_NETWORK.getNumber()) {
                return getVlan(modelGraph, virtualNic.getModelKey());
            } else if (l2n.getModelKey().getObjectType() == ObjectType.VXLAN_L2_NETWORK.getNumber()) {
                Processor<Vertex, Vertex> builder = new PathProcessorBuilder(modelGraph).start(virtualNic.getModelKey().getKey())
                        .rel("virtualMachine.host").build();
                IHost host = (IHost) new EntityUtils().first(builder);
                Vmknic vmknic = Layer2Utils.getConnectedVtep(modelGraph, virtualNic.getModelKey(), host);
                if(vmknic != null) {
                    Reference vmknicL2n = vmknic.getLayer2Network();
                    if (vmknicL2n != null && vmknicL2n.getModelKey().getObjectType() == ObjectType.VLAN_L2_NETWORK.getNumber()) {
                        return getVlan(modelGraph, vmknic.getModelKey());
                    }
                } else {
                    logger.error("No Vtep found for vnic {}", virtualNic.getModelKey());
                }
            }
        }
        return null;
    }

}
