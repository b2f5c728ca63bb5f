/*
 * Works out the path hops around NSX routers and NICs, using the model graph, the traversal path
 * and a read session. resolveRouter picks a host, either the interface's designated host or one
 * found by utils in fullRoutingPath, and hands it to resolveDDR. resolveDDR asks utils for the
 * device distributed router on that host. If none is found, it checks the NSX manager's controller
 * cluster health before falling back to getOrCreateDummyDDR. nicToL2Path walks the graph from a
 * NIC to the host's VmwareHostDeviceL2Switch. A VS NIC is first swapped for the logical-router
 * interface that has the same IP.
 */
package com.pelvanix.programs.topology;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.pelvanix.collector.config.protobufs.DPHealthStatus;
import com.pelvanix.common.ErrorCodes;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.model.ModelVertex;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.routing.interfaces.ILogicalRouter;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.core.utils.PathUtils;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.graph.PathNode;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.EntityUtils;
import com.pelvanix.model.vmware.nsx.core.NSXManager;
import com.pelvanix.model.vmware.vcenter.core.VmwareHostDeviceL2Switch;
import com.pelvanix.programs.events.DPHealthService;
import com.pelvanix.saasrpc.interfaces.ERROR_CODE;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class NSXVUIPathResolver extends UIPathResolver {

    /**
     * Helper for host lookup and DDR lookup; every method that needs a host or a DDR goes through
     * it.
     */
    private VMToVMTopologyUtils utils;
    private ModelGraph modelGraph;
    /**
     * Entities of the routing path already traversed; utils.getHostRef searches it for the host
     * that matches a NIC.
     */
    private List<IEntity> fullRoutingPath;
    private DPHealthService dpHealthService;

    /**
     * All state is fixed here; session and dummyDDRMap go to the superclass, which owns them.
     */
    NSXVUIPathResolver(VMToVMTopologyUtils utils, IReadSession session,
                       ModelGraph modelGraph, List<IEntity> fullRoutingPath,
                       DPHealthService dpHealthService,
                       ConcurrentMap<String, PathNode> dummyDDRMap) {
        super(session, dummyDDRMap);
        this.utils = utils;
        this.modelGraph = modelGraph;
        this.fullRoutingPath = fullRoutingPath;
        this.dpHealthService = dpHealthService;

    }

    /**
     * A host set on the interface takes priority over the traversal path; if neither yields a
     * host, resolveDDR throws error 5000.
     */
    @Override
    public PathNode resolveRouter(RouterInterface sourceRnic) throws Exception {
        Reference hostRef;
        // check if host has been manually defined
        if (sourceRnic.getDesignateHost() != null) {
            hostRef = sourceRnic.getDesignateHost();
        }
        // finds host reference from traversal path
        else {
            hostRef = utils.getHostRef(modelGraph, sourceRnic, fullRoutingPath);
        }
        return resolveDDR(sourceRnic, hostRef);
    }

    /**
     * Adds the router interface and its router as hops.
     */
    @Override
    public Path resolvePathTillL3VpnEndpoint(NumberedNetworkInterface nic) {
        Preconditions.checkNotNull(nic, "VNIC cannot be null");
        // The caller must pass a RouterInterface; any other NumberedNetworkInterface fails this
        // cast with ClassCastException.
        RouterInterface ri = (RouterInterface) nic;
        // With no router there is no second hop, so the method fails with error 6063 rather than
        // return a one-node path.
        if (ri.getRouter() == null) {
            throw new PathComputationException(
                    6063, ErrorCodes
                    .getPathErrorMsg("Unable to find service router"));
        }
        // Order is the interface first, then its router.
        Path path = new Path();
        path.addPathNode(PathUtils.pathNode(ri.getModelKey()));
        path.addPathNode(PathUtils.pathNode(ri.getRouter().getModelKey()));
        return path;
    }

    /**
     * Gets the DL2s based on host.
     */
    @Override
    public Path nicToL2Path(NumberedNetworkInterface nic) {
       Path path = new Path();
       // get switch path
       Reference sourceHostRef = utils.getHostRef(modelGraph, nic, fullRoutingPath);
       // With no host the path holds only the NIC; with a host it can come back empty when no
       // switch on that host qualifies.
       if(sourceHostRef != null ) path = nicToDeviceL2SwitchPath(nic, sourceHostRef, modelGraph);
       else path.addPathNode(PathUtils.pathNode(nic.getModelKey())); // add nic on path
       return path;
    }

    private Path nicToDeviceL2SwitchPath(NumberedNetworkInterface nic, Reference hostRef,
                                         ModelGraph modelGraph) {
        Path path = new Path();
        String pathToDeviceL2Switch = "";
        NumberedNetworkInterface tempNic = nic;
        // The relation to walk depends on the NIC kind, tested in this order: VNIC via port group,
        // edge router NIC or VS NIC via switch port base, distributed router NIC via its layer 2
        // network.
        if (nic.getModelKey().getObjectType() == ObjectType.VNIC.getNumber()) {
            pathToDeviceL2Switch = "switchPortGroup.deviceL2Switches";
        } else if (ModelUtils.isEdgeRouterNic(nic)) {
            pathToDeviceL2Switch = "switchPortBase.deviceL2Switches";
        } else if (ModelUtils.isDistributedRouterNic(nic)) {
            pathToDeviceL2Switch = "layer2Network.deviceL2Switches";
        } else if (ModelUtils.isVSNic(nic)){
            pathToDeviceL2Switch = "switchPortBase.deviceL2Switches";
            // The walk then starts from the matching router interface rather than the VS NIC, when
            // one is found.
            tempNic = getNumberedNetworkInterfaceForVSNic(nic,modelGraph);
        }
        // A final copy is needed because the anonymous predicate below captures it.
        final NumberedNetworkInterface finalNI = tempNic;
        Processor<Vertex, Vertex> deviceL2Processor = new PathProcessorBuilder(modelGraph)
                .start(finalNI.getModelKey().getKey())
                .rel(pathToDeviceL2Switch)
                .filterClass(VmwareHostDeviceL2Switch.class)
                .filterFunction(new Predicate<Vertex>() {
                    @Override
                    public boolean apply(@Nullable Vertex input) {
                        boolean found = false;
                        VmwareHostDeviceL2Switch deviceL2Switch =  (VmwareHostDeviceL2Switch) input.getRawElement();
                        // Only switches on the given host qualify, and only if they carry a
                        // distributed or a standard port group; a switch with neither is skipped
                        // and logged at debug level.
                        if (deviceL2Switch.getHost().getModelKey().equals(hostRef.getModelKey())){
                            Reference dvpgInDl2S = deviceL2Switch.getDistributedVirtualPortgroup();
                            Reference stdpgInDl2S = deviceL2Switch.getStandardPortgroup();
                            if ( dvpgInDl2S == null && stdpgInDl2S == null ){
                                logger.debug("No dvpg or stdpg associated with guid {} " +
                                                "dl2s  {} on host {}",
                                        finalNI.getObjectGuid(), deviceL2Switch.getObjectGuid(),
                                            hostRef.getObjectGuid());
                                found = false;
                            }
                            else {
                                logger.info("Associating nic {} with dl2s {} based on host",
                                        finalNI.getObjectGuid(), deviceL2Switch.getObjectGuid());
                                found =  true;
                            }
                        }
                        return found;
                    }
                })
                .build();

        // Only the first qualifying switch is used. The hops are taken from the processor's
        // current path, keeping only ModelVertex entries. For a VNIC that means the NIC, its port
        // group and the switch, in walk order.
        if (deviceL2Processor.hasNext()) {
            deviceL2Processor.next();
            List currentPath = deviceL2Processor.getCurrentPath();
            for (Object e : currentPath) {
                if (e instanceof  ModelVertex) {
                    path.addPathNode(PathUtils.pathNode(((ModelVertex) e).getModelKey()));
                }
            }
        }
        return path;
    }

    private NumberedNetworkInterface getNumberedNetworkInterfaceForVSNic(
            final NumberedNetworkInterface nic, ModelGraph modelGraph){

        NumberedNetworkInterface tempNic = nic;
        SessionUtils sessionUtils = new SessionUtils(session);
        // Follows vsRef, then lbDevice, then logicalRouterRef to reach the logical router behind
        // the VS NIC; only the first result is used.
        Processor<Vertex, Vertex> processor =
                new PathProcessorBuilder(modelGraph)
                        .start(nic.getModelKey().getKey())
                        .rel("vsRef.lbDevice.logicalRouterRef")
                        .build();
        ILogicalRouter logicalRouter = (ILogicalRouter) new EntityUtils().first(processor);
        // No logical router means no replacement, so the VS NIC itself is returned.
        if (logicalRouter == null) return tempNic;
        logger.info("Got logical router {}", logicalRouter.getModelKey());
        try {
            List<ModelKey> logicalRouterRIMKs = logicalRouter.getRouterInterfaces().stream().map(
                    reference -> reference.getModelKey()).collect(Collectors.toList());
            logger.info("Got {} RIs for LogicalRouter {}", logicalRouterRIMKs.size()
                    , logicalRouter.getModelKey());

            // Loads all the router's interfaces in one batch call through the session.
            Iterable<IEntity> logicalRouterRIs =
                    sessionUtils.getEntities(logicalRouterRIMKs, BaseCoreEntity.PropertyName._canonical.name()).get();
            for(IEntity entity : logicalRouterRIs) {
                boolean found;
                RouterInterface ri = (RouterInterface) entity;
                found = false;
                // Interfaces without a layer 2 network are never candidates, whatever their IP.
                if(ri.getLayer2Network() != null) {
                    for (IpAddress ipAddress : ri.getIpAddresses()) {
                        logger.info("Checking ip {}, {} with the VS NIC IP {}",
                                ipAddress.getIpAddress(), ipAddress.getCidr()
                                , nic.getIPv4Address().toString().split("/")[0]);
                        if (ipAddress.getIpAddress().equalsIgnoreCase
                                (nic.getIPv4Address().toString().split("/")[0])) {
                            logger.info("IPs matched, using the RI {} as replacement for further logic",
                                    ri.getModelKey());
                            tempNic = ri;
                            found = true;
                            break;
                        }
                    }
                    // The first interface with a matching address wins; the remaining interfaces
                    // are not checked.
                    if (found) {
                        logger.info("Have found a matching nic, not checking other RIs.");
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure during the lookup is only logged; the method still returns a NIC, either
            // the VS NIC or a replacement chosen before the failure.
            logger.info("Exception while looking up replacement RI for {}",nic, ex);
        }
        logger.info("returning nic {} from getNumberedNetworkInterfaceForVSNic", tempNic.getModelKey());
        return tempNic;
    }

    /**
     * @param sourceRnic : source rnic
     * @param hostRef :  host reference in source path
     */
    @VisibleForTesting
    protected PathNode resolveDDR(RouterInterface sourceRnic, Reference hostRef) throws Exception {
        // A null host cannot be resolved, so the method throws error 5000.
        if (hostRef != null) {
            ModelKey ddrMK = utils.resolveDDR(modelGraph,
                    sourceRnic, hostRef);
            // Normal case: the DDR found by utils becomes the node.
            if (ddrMK != null) {
                return PathUtils.pathNode(ddrMK);
            } else {
                logger.error("Unable to find DDR for sourceRnic {} and host {}",
                        sourceRnic.getModelKey(), hostRef);
                // When no DDR is found, the interface's NSX manager is loaded so that its
                // controller cluster can be checked.
                ModelKey nsxManagerMK = sourceRnic.getManager().getModelKey();
                NSXManager nsxManager = (NSXManager)session.get(nsxManagerMK,
                        BaseCoreEntity.PropertyName._canonical.name()).get();
                boolean controllerRegistered = false, controllerHealthy = false;
                // With no controller cluster, controllerRegistered stays false and the method
                // throws error 5002.
                if (nsxManager.getControllerCluster() != null) {
                    DPHealthStatus dpHealthStatus = dpHealthService
                            .getDPHealthStatus(nsxManager.getControllerCluster().getModelKey());
                    // Any health status at all counts as registered. Healthy means the report's
                    // error code equals SUCCEEDED's name, ignoring case.
                    if (dpHealthStatus != null) {
                        controllerRegistered = true;
                        if (ERROR_CODE.SUCCEEDED.name()
                                .equalsIgnoreCase(dpHealthStatus
                                        .getHealthReport()
                                        .getHealthErrorCode())) {
                            controllerHealthy = true;
                        }
                    }


                }
                if (!controllerRegistered) {
                    logger.error("NSX Controller is not registered.");
                    throw new PathComputationException(5002,
                            ErrorCodes.getPathErrorMsg("Path has one or more distributed routers. Please add NSX Controller to view path"));
                }
                // An unhealthy controller is only logged; the method still goes on to return a
                // dummy DDR.
                if (!controllerHealthy) {
                    logger.error("NSX Controller DP is not healthy.");
                }
                // The dummy node is keyed by the interface's router and the host, and the
                // superclass shares it through dummyDDRMap.
                Reference router = sourceRnic.getRouter();
                return getOrCreateDummyDDR(router, hostRef);
            }
        } else {
            String errorMsg = ErrorCodes.getPathErrorMsg( String.format("Failed to resolve device distributed router for rnic %s",
                    sourceRnic.getName()));
            logger.error(errorMsg);
            throw new PathComputationException(5000,
                    errorMsg);
        }

    }

}
