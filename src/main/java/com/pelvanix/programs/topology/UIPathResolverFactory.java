/*
 * Builds the platform-specific UI path resolvers and hands each of them the session, model graph
 * and shared cache maps it needs. Each call creates a new resolver bound to the given routing
 * path. The cache map instances live in the factory, so the dummy router, logical-port and host
 * nodes created while one resolver computes a path are reused by later resolvers from the same
 * factory.
 */
package com.pelvanix.programs.topology;

import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.graph.PathNode;
import com.pelvanix.programs.events.DPHealthService;
import com.pelvanix.programs.utils.AppUtils;
import com.pelvanix.storage.session.IReadSession;

import java.util.List;
import java.util.concurrent.ConcurrentMap;

public class UIPathResolverFactory {

    private VMToVMTopologyUtils vmToVMTopologyUtils;

    private IReadSession session;

    private ModelGraph modelGraph;
    private DPHealthService dpHealthService;

    // cache of dummy DDR nodes shared with the resolvers to avoid duplicate dummy DDRs
    private final ConcurrentMap<String, PathNode> dummyDDRMap;

    // this is to cache and reuse dummy PS/LP created while computing path
    private final ConcurrentMap<String, PathNode> dummyHostLPMap;

    // this is to cache and reuse dummy hosts with a SDDC router.
    private final ConcurrentMap<String, HostData> dummySDDCRouterHostMap;

    /**
     * The three maps are stored as given; a null dummyDDRMap makes getOrCreateDummyDDR throw in
     * the NSX resolvers built from it.
     */
    public UIPathResolverFactory(VMToVMTopologyUtils vmToVMTopologyUtils,
                                 IReadSession session,
                                 ModelGraph modelGraph,
                                 DPHealthService dpHealthService,
                                 ConcurrentMap<String, PathNode> dummyDDRMap,
                                 ConcurrentMap<String, PathNode> dummyHostLPMap,
                                 ConcurrentMap<String, HostData> dummySDDCRouterHostMap) {
        this.vmToVMTopologyUtils = vmToVMTopologyUtils;
        this.session = session;
        this.modelGraph = modelGraph;
        this.dpHealthService = dpHealthService;
        this.dummyDDRMap = dummyDDRMap;
        this.dummyHostLPMap = dummyHostLPMap;
        this.dummySDDCRouterHostMap = dummySDDCRouterHostMap;
    }

    /**
     * The NSX-V resolver receives the data-plane health service, which none of the other factory
     * methods pass on.
     */
    public UIPathResolver getResolverForNSXV(List<IEntity> fullRoutingPath) {
        return new NSXVUIPathResolver(vmToVMTopologyUtils, session, modelGraph, fullRoutingPath, dpHealthService,
            dummyDDRMap);
    }

    /**
     * Unlike NSX-V, this resolver also receives the logical-port cache but gets no health service.
     */
    public UIPathResolver getResolverForNSXT(List<IEntity> fullRoutingPath) {
        return new NSXTUIPathResolver(vmToVMTopologyUtils, session, modelGraph, fullRoutingPath, dummyDDRMap,
            dummyHostLPMap);
    }

    /**
     * Returns the cloud interface type; VMC is the only resolver here that receives the SDDC
     * router host cache.
     */
    public ICloudUIPathResolver getResolverForVMC(List<IEntity> fullRoutingPath) {
        return new VMCUIPathResolver(session, dummyDDRMap, fullRoutingPath, dummyHostLPMap, dummySDDCRouterHostMap,
            modelGraph);
    }

    /**
     * AWS shares the dummy router and logical-port caches with VMC but not the SDDC host cache.
     */
    public ICloudUIPathResolver getResolverForAWS(List<IEntity> fullRoutingPath) {
        return new AWSUIPathResolver(session, dummyDDRMap, modelGraph,
            fullRoutingPath, dummyHostLPMap);
    }

    /**
     * Receives no session or graph, only the routing path and the logical-port cache.
     */
    public VelocloudUIPathResolver getResolverForVelocloud(List<IEntity> fullRoutingPath) {
        return new VelocloudUIPathResolver(fullRoutingPath, dummyHostLPMap);
    }

    /**
     * Needs only the session; no routing path or cache is passed.
     */
    public L2BridgeUIPathResolver getResolverL2Bridge() {
        return new L2BridgeUIPathResolver(session);
    }

    /**
     * Takes a PathContext in place of a routing path, and only the logical-port cache is shared.
     */
    public EvpnOverlayUIPathResolver getResolverEvpnOverlay(PathContext pathContext) {
        return new EvpnOverlayUIPathResolver(session, pathContext, dummyHostLPMap);
    }

    /**
     * Returns a new AppUtils bound to the factory's session on each call.
     */
    public AppUtils getAppUtils() {
        return new AppUtils(session);
    }
}
