package com.pelvanix.programs.topology;
import com.google.common.collect.Maps;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.datacontracts.DeviceDistributedRouterUI;
import com.pelvanix.datacontracts.ListView;
import com.pelvanix.datacontracts.ModelKeyUI;
import com.pelvanix.datacontracts.ReferenceUI;
import com.pelvanix.datacontracts.VMToVMPathOverviewUI;
import com.pelvanix.datacontracts.PelvanixBaseUiObject;
import com.pelvanix.features.FeatureManager;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.genericlb.core.LBCorePool;
import com.pelvanix.model.genericlb.core.LBCorePoolMember;
import com.pelvanix.model.genericlb.core.LBCoreServiceNode;
import com.pelvanix.model.genericlb.core.LBCoreVirtualServer;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.graph.PathNode;
import com.pelvanix.model.graph.PropertyBag;
import com.pelvanix.model.graph.TopologyContext;
import com.pelvanix.model.protobufs.ObjectInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsx.core.DeviceDistributedRouter;
import com.pelvanix.programs.topology.path.NetworkEndpoint;
import com.pelvanix.storage.config.PolicyManager;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ComputeVMToVMTopology extends BaseComputeTopology {

    // Contains DDRs whose host is missing from model
    private final ConcurrentMap<String, PathNode> dummyDDRMap;

    // Map from parent VRF to SR MK(s)
    // used for DDR association with asociated SR
    private final ConcurrentMap<ModelKey, Set<ModelKey>> parentToSRMap;

    // Map from VMC host node xMk->xMk; required for DDR and DistributedRouter association
    private final ConcurrentHashMap<String, HostData> dummySDDCHostMap;

    // Map from Colo Location key -> Colo Host; required for DDR and Distributed Router association
    private final ConcurrentHashMap<String, HostData> dummyColoHostMap;

    /**
     * Used for the per-customer feature checks in addVRFRoles.
     */
    private Integer customerId;

    /**
     * Links a VMC or colo router to a ghost host node, so that DDR and distributed router
     * association has a host to attach to.
     */
    private void associateHostWithCloudBasedRouters(ModelKey key, LogicalRouter router, boolean isColoRouter) {
        String dummyHostKey = getDummyRouterHostKey(router, isColoRouter);

        HostData dummyHostNode = null;
        PropertyBag properties = new PropertyBag();
        properties.setProperty("ghost", "true");

        // An SDDC router with no known host is skipped: no ghost node and no edge are added for
        // it.
        if(!isColoRouter) {
            dummyHostNode = dummySDDCHostMap.get(dummyHostKey);
            if (null == dummyHostNode) {
                logger.error("No host associated with VMC router {}. Ignoring", key);
                return;
            }

            properties.setProperty("vmc", dummyHostNode.getManager().getModelKey().getKey());
            logger.info("Associated host {} with VMC router {}", dummyHostNode.getModelKey(), router.getModelKey());
        } else {
            // The colo host is reused if one is already stored under this key, but its model key
            // is reassigned on every call. The new key uses the size of dummySDDCHostMap: with 2
            // SDDC hosts it is Long.MAX_VALUE - 3.
            dummyHostNode = dummyColoHostMap.getOrDefault(dummyHostKey, new HostData());
            dummyHostNode.setModelKey(
                    ModelKey.create(key.getCustomerId(),
                            4,
                            Long.MAX_VALUE - (1 + dummySDDCHostMap.size())));

            properties.setProperty("IS_COLO_LOCATION", "true");
            logger.info("Associated colo host {} with router {}", dummyHostNode.getModelKey(), router.getModelKey());
            // The colo host is stored under the caller's key, while the lookup above uses the
            // router's key.
            dummyColoHostMap.putIfAbsent(key.getKey(), dummyHostNode);
        }

        // The ghost flag marks the host as synthetic. The node is added before the edge that
        // refers to it.
        graphBuilder.addNode(dummyHostNode.getModelKey().getKey(), properties);
        graphBuilder.addUndirectedEdge(key.getKey(), dummyHostNode.getModelKey().getKey());
    }

    private String getDummyRouterHostKey(LogicalRouter router, boolean isColoRouter) {
        if(isColoRouter) {
            return router.getModelKey().getKey();
        }
        // A non-VMC router must have at least one directly connected gateway, because next()
        // throws on an empty set. Only the first gateway in iteration order is used.
        return router.isVMCNetwork() ?  router.getModelKey().getKey() :
                router.getDirectlyConnectedGateways().iterator().next().getModelKey().getKey();
    }

    /**
     * Builds the overview node from the two endpoints. For each vnic endpoint, it resolves the VM
     * that owns the vnic.
     */
    private void setTopologyContext(NetworkEndpoint ep1, NetworkEndpoint ep2) throws Exception {
        TopologyContext context = new TopologyContext();
        Node node = new Node("Overview");
        VMToVMPathOverviewUI pathOverviewUI = new VMToVMPathOverviewUI();
        if (ep1.isVnicEp()) {
            NumberedNetworkInterface vnic = (NumberedNetworkInterface) session.get(ep1.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            ModelKey beginVmMk = ModelUtils.getVmForInterface(vnic);
            VirtualMachineData vm = (VirtualMachineData) session.get(beginVmMk, BaseCoreEntity.PropertyName._canonical.name()).get();

            // vnic1 info
            ModelKeyUI vnic1ModelKeyUI = new ModelKeyUI(vnic.getModelKey(), vnic.getName());
            pathOverviewUI.setVnic1Key(vnic1ModelKeyUI);
            // vm1 info
            ModelKeyUI vm1ModelKeyUI = new ModelKeyUI(vm.getModelKey(), vm.getName());
            pathOverviewUI.setVm1Key(vm1ModelKeyUI);
        }
        if (ep2.isVnicEp()) {
            NumberedNetworkInterface vnic = (NumberedNetworkInterface) session.get(ep2.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            ModelKey endVmMk = ModelUtils.getVmForInterface(vnic);
            VirtualMachineData vm = (VirtualMachineData) session.get(endVmMk, BaseCoreEntity.PropertyName._canonical.name()).get();

            // vnic2 info
            ModelKeyUI vnic2ModelKeyUI = new ModelKeyUI(vnic.getModelKey(), vnic.getName());
            pathOverviewUI.setVnic2Key(vnic2ModelKeyUI);

            // vm2 info
            ModelKeyUI vm2ModelKeyUI = new ModelKeyUI(vm.getModelKey(), vm.getName());
            pathOverviewUI.setVm2Key(vm2ModelKeyUI);
        }
        // The IP key is set only for a non-vnic second endpoint. A non-vnic first endpoint
        // contributes nothing to the overview.
        if (!ep2.isVnicEp()) {
            ModelKeyUI ip2ModelKeyUI = new ModelKeyUI(ep2.getModelKey(), ep2.getIpAddress().getIpAddress());
            pathOverviewUI.setIp2Key(ip2ModelKeyUI);
        }
        node.setData(pathOverviewUI);
        context.setNode(node);
        topologyBuilder.setContext(context);
    }

    private void addVRFRoles(Map<String, String> vrfRoles) throws Exception {
        IPolicyManager policyManager = PolicyManager.loadFromSystemProperties(session.getConfigStore());
        DataModel dataModel = DataModelFactory.createFromResources();
        FeatureManager featureManager = FeatureManager.createFrom(policyManager, dataModel);

        // vrfToRoles is published only when BGPEVPN or ACI is enabled for this customer. Otherwise
        // the property is absent, not empty.
        if (! featureManager.isFeatureEnabled(customerId, ObjectInfo.FeatureType.BGPEVPN) &&
                ! featureManager.isFeatureEnabled(customerId, ObjectInfo.FeatureType.ACI)) {
            return;
        }
        topologyBuilder.addProperty("vrfToRoles",
                CommonUtils.objectHashMapToJsonString(Maps.transformEntries(vrfRoles,(k, v)-> _lambda$addVRFRoles$14(k, v))));
    }

    private void addVRFFabric(Map<String, String> vrfFabric) throws Exception {
        topologyBuilder
                .addProperty("vrfToFabric", CommonUtils.objectHashMapToJsonString(Maps.transformEntries(vrfFabric, (k, v)-> _lambda$addVRFFabric$15(k, v))));
    }

    private void addVRFDevice(Map<String, String> vrfDevice) throws Exception {
        topologyBuilder
                .addProperty("vrfToDevice", CommonUtils.objectHashMapToJsonString(Maps.transformEntries(vrfDevice, (k, v)-> _lambda$addVRFDevice$16(k, v))));
    }

    /**
     * Publishes the fabric map only when every VRF that has a role also has a fabric entry. If
     * even one is missing, an empty map is published instead of a partial one. An empty vrfRoles
     * always publishes vrfFabric as given.
     */
    private void addVRFFabric(Map<String, String> vrfFabric, Map<String, String> vrfRoles) throws Exception {
        boolean skipVRFFabricAddition = false;
        for (String vrfMK : vrfRoles.keySet()) {
            if (!vrfFabric.containsKey(vrfMK)) {
                skipVRFFabricAddition = true;
                break;
            }
        }

        if (skipVRFFabricAddition) {
            addVRFFabric(new HashMap<>());
        } else {
            addVRFFabric(vrfFabric);
        }
    }

    /**
     * Follows the chain VM, service nodes, pool members, pools, virtual servers, and publishes
     * virtual server names with their keys. This applies only to vnic endpoints.
     */
    private void addLBVirtualServerPathOptions(NetworkEndpoint end) throws Exception {
        if(!ModelUtils.isVnic(end.getModelKey())) {
            return;
        }

        NumberedNetworkInterface vnic =
            (NumberedNetworkInterface) session.get(end.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
        ModelKey vmMk = ModelUtils.getVmForInterface(vnic);
        VirtualMachineData vm = (VirtualMachineData) session.get(vmMk, BaseCoreEntity.PropertyName._canonical.name()).get();

        // No virtualServersInPath property is added when the VM has no LB service nodes. If nodes
        // exist but resolve to no virtual servers, an empty map is still published.
        if(vm.getLbServiceNodes() == null || vm.getLbServiceNodes().size() <= 0) {
            return;
        }

        // vsName -> vsMK
        Map<String, String> vsNameToMKMap = new HashMap<>();
        for (Reference serviceNodeRef: vm.getLbServiceNodes()) {
            //serviceNode --> members
            LBCoreServiceNode lbServiceNode =
                (LBCoreServiceNode) session.get(serviceNodeRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();

            // A service node that cannot be loaded is skipped, and the remaining nodes are still
            // processed.
            if(null == lbServiceNode) {
                continue;
            }

            //members --> pools (lbPool)
            Set<Reference> lbCorePoolMemberRefList = lbServiceNode.getMembers();
            Set<ModelKey> lbCorePoolMemberMKs = new HashSet<>();
            for(Reference ref: lbCorePoolMemberRefList) {
                lbCorePoolMemberMKs.add(ref.getModelKey());
            }
            Iterable<IEntity> lbCorePoolMemberSet =
                    sessionUtils.getEntities(lbCorePoolMemberMKs, BaseCoreEntity.PropertyName._canonical.name()).get();
            Set<Reference> poolReferences = new HashSet<>();
            for(IEntity iEntity : lbCorePoolMemberSet) {
                LBCorePoolMember lbCorePoolMember = (LBCorePoolMember)iEntity;
                // Members without a pool contribute nothing.
                if (lbCorePoolMember.getLbPool() != null) {
                    poolReferences.add(lbCorePoolMember.getLbPool());
                }
            }

            //pool -> virtual-server
            Set<ModelKey> lbCorePoolMKs = new HashSet<>();
            for(Reference ref: poolReferences) {
                lbCorePoolMKs.add(ref.getModelKey());
            }
            Iterable<IEntity> lbCorePoolSet =
                    sessionUtils.getEntities(lbCorePoolMKs, BaseCoreEntity.PropertyName._canonical.name()).get();

            Set<Reference> lbCoreVirtualServerReferences = new HashSet<>();
            for(IEntity iEntity : lbCorePoolSet) {
                LBCorePool lbCorePool = (LBCorePool)iEntity;
                // Pools with no virtual servers are skipped.
                if(lbCorePool.getVirtServers() != null && lbCorePool.getVirtServers().size() > 0) {
                    lbCoreVirtualServerReferences.addAll(lbCorePool.getVirtServers());
                }
            }

            //virtual-server --> name
            Set<ModelKey> lbCoreVSMKs = new HashSet<>();
            for(Reference ref: lbCoreVirtualServerReferences) {
                lbCoreVSMKs.add(ref.getModelKey());
            }
            Iterable<IEntity> lbCoreVSSet =
                    sessionUtils.getEntities(lbCoreVSMKs, BaseCoreEntity.PropertyName._canonical.name()).get();

            for(IEntity iEntity : lbCoreVSSet) {
                LBCoreVirtualServer lbCoreVirtualServer = (LBCoreVirtualServer)iEntity;
                // Virtual servers with the same name overwrite each other, across all service
                // nodes, so the last one read wins.
                vsNameToMKMap.put(lbCoreVirtualServer.getName(), lbCoreVirtualServer.getModelKey().toString());
            }
        }
        // json[vsName, vsMK]
        topologyBuilder.addProperty("virtualServersInPath",
                CommonUtils.objectHashMapToJsonString(Maps.transformEntries(vsNameToMKMap,(k, v)-> _lambda$addLBVirtualServerPathOptions$17(k, v))));
    }

    /**
     * Turns each host-less DDR into a graph node wrapped in a ListView. It links the node to its
     * host, its distributed router and any associated SRs.
     */
    private void addDummyDDRNodes(ConcurrentMap<String, PathNode> dummyDDRMap) throws Exception {
        if (dummyDDRMap.isEmpty()) {
            logger.info("dummyDDRMap is empty, nothing to process");
            return;
        }

        for(String key: dummyDDRMap.keySet()) {
            Node dummyDDRNode = dummyDDRMap.get(key).getNode();
            String ddrNodeId = dummyDDRNode.getId();
            // Read the DDR here, before its node data is replaced by the ListView further down;
            // after that, getData no longer returns a DeviceDistributedRouter.
            DeviceDistributedRouter dummyDDR = (DeviceDistributedRouter)dummyDDRNode.getData();

            DeviceDistributedRouterUI uiObject = new DeviceDistributedRouterUI();
            Reference hostReference = dummyDDR.getHost();
            Reference distRouterReference = dummyDDR.getDistributedRouter();
            uiObject.setHost(new ReferenceUI(hostReference.getModelKey().toString(),
                    dummyDDR.getHost().getName()));
            uiObject.setDistributedRouter(new ReferenceUI(distRouterReference.getModelKey().toString(),
                    dummyDDR.getDistributedRouter().getName()));
            uiObject.setName(dummyDDR.getName());
            uiObject.setModelKey(dummyDDR.getModelKey().getKey());

            ListView<PelvanixBaseUiObject> view = new ListView<>();
            view.setConfig(uiObject);
            dummyDDRNode.setData(view);
            graphBuilder.addNode(dummyDDRNode);
            // Host and router nodes are added before the edges that reference them.
            graphBuilder.addNode(hostReference.getModelKey().getKey());
            graphBuilder.addNode(distRouterReference.getModelKey().getKey());

            // add linkages to host and distributed router
            graphBuilder.addUndirectedEdge(ddrNodeId, hostReference.getModelKey().getKey());
            graphBuilder.addUndirectedEdge(ddrNodeId, distRouterReference.getModelKey().getKey());

            // add linkage to associated SR, if any
            LogicalRouter router =
                    (LogicalRouter) session.get(distRouterReference.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            ModelKey parentVRFMk = router.getParentVrf() == null ? null : router.getParentVrf().getModelKey();
            // Edges to SRs are added only for NSX-T distributed routers whose parent VRF has
            // entries in parentToSRMap. Other DDRs link only to their host and distributed router.
            if (router.getSubTypesEnum().contains(ObjectType.NSXT_DISTRIBUTED_ROUTER) &&
                    parentVRFMk != null &&
                    parentToSRMap.containsKey(parentVRFMk)) {
                Set<ModelKey> srMKs = parentToSRMap.get(parentVRFMk);

                for(ModelKey srMK: srMKs) {
                    logger.info("Adding edge between DDR {} SR {}", dummyDDR.getModelKey().getKey(), srMK);
                    graphBuilder.addUndirectedEdge(dummyDDR.getModelKey().getKey(), srMK.getKey());
                }
            }
        }
    }

}
