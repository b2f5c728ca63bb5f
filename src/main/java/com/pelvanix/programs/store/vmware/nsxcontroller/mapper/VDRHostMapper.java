/*
 * Resolves an NSX distributed router and the hosts attached to it from a controller's raw command
 * output, then stores the result as that router's runtime info. `map()` asks a subclass to parse
 * the output into a `VDRHostInfo` (router id, host IPs, owning controller IP). It then finds the
 * single `LogicalRouter` associated with that id and updates its router device's controller link.
 * When this controller owns the router, it gathers the hosts of the vCenter attached to the NSX
 * manager and keeps those with a vmknic IP in the parsed set. Subclasses differ only in how
 * `getVDRHostInfo` parses the output.
 */
package com.pelvanix.programs.store.vmware.nsxcontroller.mapper;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.InventoryData;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsx.core.LogicalRouterRuntimeInfo;
import com.pelvanix.model.vmware.nsx.core.NSXControllerRuntimeInfoEntity;
import com.pelvanix.model.vmware.nsx.v4_0.NSXControllerDataEntity;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.programs.common.IEntityAssociationService;
import com.pelvanix.programs.store.mapper.AbstractModelObjectMapper;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.storage.session.ISession;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class VDRHostMapper extends AbstractModelObjectMapper<NSXControllerRuntimeInfoEntity> {
    private final Logger logger = LoggerFactory.getLogger(getClass().getName());

    /**
     * Keys of the text processor context multimap that subclasses fill while parsing; `HOSTS`
     * collects host IPs and `ROUTER_ID` the router id.
     */
    public static String ROUTER_ID = "routerId";
    public static String HOSTS = "hosts";
    /**
     * Traversed from each host's vmknic model keys to their `ipAddresses` property when matching
     * hosts to the parsed IPs.
     */
    private final ModelGraph modelGraph;

    private final DistributedRouterUtil routerUtil;
    private final IEntityAssociationService iIdEntityAssociateService;


    public VDRHostMapper(ModelGraph modelGraph, NSXControllerRuntimeInfoEntity coreObj, ISession session,
    int customerId, DistributedRouterUtil routerUtil, ListeningExecutorService executor, IEntityAssociationService
                                 iIdEntityAssociateService
    ) {
        super(coreObj, session, customerId, executor);
        this.modelGraph = modelGraph;
        this.routerUtil = routerUtil;
        this.iIdEntityAssociateService = iIdEntityAssociateService;
    }

    /**
     * Parse result handed from a subclass to `map()`. A null `ldrId` means parsing failed and
     * stops mapping; `controllerIp` may stay null, which makes the ownership test in `map()`
     * false.
     */
    public static class VDRHostInfo {
        public String ldrId;
        public Set<String> hostIPs = new HashSet<>();
        public String controllerIp;

        @Override
        public String toString() {
            return "VDRHostInfo{" +
                "ldrId='" + ldrId + '\'' +
                ", hostIPs=" + hostIPs +
                ", controllerIp='" + controllerIp + '\'' +
                '}';
        }
    }

    @Override
    public void map() {
        // The vendor payload carries both the raw command output (entity data) and the controller
        // and NSX manager identifiers, reduced to host names by `extractHostname`.
        String commandOutput = ((NSXControllerDataEntity) coreObj.getVendorObject()).getEntityData();
        String controllerIP = CommonUtils.extractHostname(((NSXControllerDataEntity) coreObj
            .getVendorObject()).getManagerId());
        String nsxManagerId = CommonUtils.extractHostname(((NSXControllerDataEntity) coreObj.getVendorObject()).getNsxManagerId());
        // Nothing is parsed or written for empty output, so an existing runtime info is left
        // untouched.
        if (Strings.isNullOrEmpty(commandOutput)) {
            logger.warn("Empty routes info received {}", commandOutput);
            return;
        }
        VDRHostInfo info = getVDRHostInfo(controllerIP, commandOutput);

        if (info.ldrId == null) {
            logger.error("Failed to extract distributed router id from input \n [{}]", commandOutput);
            return;
        }

        if (info.hostIPs.isEmpty()) {
            logger.warn("No hosts registered with the distributed router id {}", info.ldrId);
            return;
        }

        logger.info("# of hosts {}, router {}", info.hostIPs.size(), info.ldrId);

    /*
        look up (or create) the LogicalRouterRuntimeInfo of the LogicalRouter for given id and attach the matching hosts.
     */
        try {
            String routerAssistId = info.ldrId;
            // The parsed id is converted by `getDecimalEdgeAssistId` before the association
            // lookup, and this converted value is also stored as the vendor id of a new runtime
            // info.
            routerAssistId = VMwareModelUtils.getDecimalEdgeAssistId(routerAssistId);
            Set<Reference> references = iIdEntityAssociateService.getAssociatedReferences(
                customerId, routerAssistId, ObjectType.LOGICAL_ROUTER, nsxManagerId);

            // Exactly one association is required: zero or several references end processing
            // without updating the router device or the runtime info.
            if(NullOrEmpty.isTrue(references)){
                logger.error("No associated reference for edgeAssistId {}, managerId {} at time {}, hence skip further processing.",
                    routerAssistId, nsxManagerId, session.getSessionInitTime());
                return;
            }
            if(references.size() != 1){
                logger.error("Got more than one non deleted associated reference for edgeAssistId {}, managerId {} at time {}, " +
                        "hence skip further processing.",
                    routerAssistId, nsxManagerId, session.getSessionInitTime());
                return;
            }
            Reference reference = references.iterator().next();
            LogicalRouter router = session.<LogicalRouter>get(
                    reference.getModelKey(),
                    BaseCoreEntity.PropertyName._canonical.name()
            ).get();
            if (router == null) {
                logger.error("Distributed Router for edgeAssistId {} not present", routerAssistId);
                return;
            }

            Reference routerDevice = router.getRouterDevice();

            // Compared case-insensitively; a null parsed controller IP yields false. The router
            // device is updated before this test and receives the flag, so non-owning controllers
            // still record their link while only the owner writes hosts.
            boolean isNSXControllerOwner = controllerIP.equalsIgnoreCase(info.controllerIp);
            if(routerDevice != null) {
                routerUtil.updateNSXControllerAndRouterDevice(controllerIP, nsxManagerId, routerDevice, isNSXControllerOwner);
            }
            if(!isNSXControllerOwner){
                logger.info("LDR {} is managed by controller {} while this controller is {}",
                    info.ldrId, info.controllerIp,controllerIP);
                return;
            }
            // An existing runtime info is reused so its other properties survive; otherwise a new
            // one is tied to the router by its object GUID.
            LogicalRouterRuntimeInfo runtimeInfo = session.<LogicalRouterRuntimeInfo>get(
                    reference.getModelKey(),
                    BaseCoreEntity.PropertyName._runtime.name()
            ).get();
            if(runtimeInfo == null){
                runtimeInfo = new LogicalRouterRuntimeInfo();
                runtimeInfo.setObjectGuid(router.getObjectGuid());
                runtimeInfo.setVendorId(routerAssistId);
            }
            // Every member of the vCenter's host inventories is a candidate and is checked
            // individually, so the cost grows with inventory size.
            Set<ModelKey> hostModelKeys = getAllHostMks(nsxManagerId);
            logger.info("Total number of host modelkeys: {}", hostModelKeys.size());
            Set<Reference> hosts = new HashSet<>();
            for (ModelKey hostMK : hostModelKeys) {
                HostData hostData = session.<HostData>get(hostMK,
                        BaseCoreEntity.PropertyName._canonical.name()).get();
                // host data could be null
                if (null == hostData) {
                    continue;
                }
                // Vmknic references are turned into model key strings, which seed the graph
                // traversal below.
                Set<String> vmknicMKs = Reference.toModelKeys(hostData.getVmknics()).stream()
                        .map(r -> r.getKey()).collect(Collectors.toSet());
                Processor<Vertex, Vertex> processor =
                        new PathProcessorBuilder(modelGraph)
                                .start(vmknicMKs.iterator())
                                .prop("ipAddresses").build();

                boolean found = false;
                while(processor.hasNext() && !found){
                    // Each step yields one vmknic's `ipAddresses` property, read through a raw
                    // cast as a set of `IpAddress`.
                    Set<IpAddress> ipAddresses = (Set) processor.next();
                    for(IpAddress address : ipAddresses){
                        if(info.hostIPs.contains(address.getIpAddress())){
                            logger.info("Adding host reference {} to DistributedRouter runtime info {}", hostMK.getKey(), routerAssistId);
                            hosts.add(Reference.createCanonicalRef(hostData));
                            found = true;
                            break;
                        }
                    }
                }
            }
            // Replaces the stored host set wholesale; with no match it becomes empty rather than
            // keeping old hosts.
            runtimeInfo.setHosts(hosts);

            routerUtil.storeDistributedRouterRuntimeInfo(customerId, runtimeInfo);
        } catch (Exception e) {
            logger.error("Failed to map hosts to router", e);
            throw new RuntimeException(e);
        }

    }


    /**
     * Collects model keys of all members of the host-type inventories of the vCenter found for the
     * NSX manager. Returns an empty set when no vCenter is found; exceptions are rethrown through
     * `Throwables.propagate`, so the final return is reached only on success.
     */
    private Set<ModelKey> getAllHostMks(String nsxManagerId) {
        Set<ModelKey> hostModelKeys = new HashSet<>();
        try {
            VmwareUtils vmwareUtils = new VmwareUtils(session);
            Optional<VCManager> vcManager = vmwareUtils.getVCForNSX(customerId,nsxManagerId);
            if (null != vcManager && vcManager.isPresent()) {
                for (Reference inv : vcManager.get().getInventorySet()) {
                    // 116 is the inventory object type
                    if (ObjectType.HOST_INVENTORY_VALUE == inv.getModelKey().getObjectType()) {

                        InventoryData inventoryData = session.<InventoryData>get(inv.getModelKey(),
                                BaseCoreEntity.PropertyName._canonical.name()).get();
                        if (null != inventoryData) {
                            final List<String> inventoryModelKeys = inventoryData.getInventory().getMemberModelKeyList();
                            // An empty member list skips only this inventory; other host
                            // inventories are still read.
                            if (NullOrEmpty.isTrue(inventoryModelKeys)) {
                                    logger.warn("Host inventory is empty for VC attached to nsx: {}", nsxManagerId);
                                    continue;
                                }
                            for (String memberMK : inventoryModelKeys) {
                                final ModelKey modelKey = ModelKey.create(memberMK);
                                hostModelKeys.add(modelKey);
                            }
                        }
                    }
                }
            } else {
                logger.warn("Vc not found corresponding to nsx: {}", nsxManagerId);
                return hostModelKeys;

            }
        } catch (final Exception e) {
            logger.error("Exception while getting hosts for VC attached to nsx: {}. Error: ",nsxManagerId, e);
            Throwables.propagate(e);
        }
        return hostModelKeys;
    }

    /**
     * Must fill `ldrId`, `hostIPs` and `controllerIp` from the raw output; leaving `ldrId` null or
     * `hostIPs` empty makes `map()` stop.
     */
    protected abstract VDRHostInfo getVDRHostInfo(String controllerIP, String commandOutput);
}
