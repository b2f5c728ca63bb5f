/*
 * Turns one NSX-T manager's transport and edge nodes into per-node Veriflow host-switch and
 * host-router devices, driven by a single key message. execute reads the manager key, builds a
 * session and helper objects kept in instance fields, then calls compute. compute fills
 * router-to-edge-node and teaming-policy-to-logical-switch maps in parallel, records an expected
 * device count and checks a customer-wide limit. It then hands each transport node to
 * populateHostSwitchModel, which builds switch ports, router ports, routes and ARP entries, links
 * ports to their next hops, and stores the results. compute finally diffs the device keys it
 * produced against the previous run and emits a delete message for the ones that are gone.
 */
package com.pelvanix.programs.veriflow.vmware;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.pelvanix.collector.config.protobufs.SupportedDataSourceEnum;
import com.pelvanix.common.BatchOperation;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.InfraUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.common.utils.VeriflowUtils;
import com.pelvanix.deployment.PlatformLimits;
import com.pelvanix.deploymentdef.DeploymentUtils;
import com.pelvanix.limits.ISystemLimitsManager;
import com.pelvanix.limits.SystemLimitsManagerFactory;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.ILayer2Network;
import com.pelvanix.model.core.InventoryData;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.NSXTLogicalPort;
import com.pelvanix.model.core.NSXTLogicalSwitch;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.VirtualRouterPort;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.core.utils.NSXTModelUtils;
import com.pelvanix.model.mapper.converter.LogicalRouterRuntimeUtil;
import com.pelvanix.model.protobufs.DVPort;
import com.pelvanix.model.protobufs.DVSwitch;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.utils.EntityUtils;
import com.pelvanix.model.veriflow.core.Device;
import com.pelvanix.model.veriflow.core.Util;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsxt.core.NSXTDistributedRouter;
import com.pelvanix.model.vmware.nsxt.core.NSXTEdgeCluster;
import com.pelvanix.model.vmware.nsxt.core.NSXTEntityCreator;
import com.pelvanix.model.vmware.nsxt.core.NSXTHostVirtualSwitch;
import com.pelvanix.model.vmware.nsxt.core.NSXTLayer2Network;
import com.pelvanix.model.vmware.nsxt.core.NSXTManager;
import com.pelvanix.model.vmware.nsxt.core.NSXTRouterDevice;
import com.pelvanix.model.vmware.nsxt.core.NSXTServiceRouter;
import com.pelvanix.model.vmware.nsxt.core.NSXTTransportNode;
import com.pelvanix.model.vmware.nsxt.core.NSXTTransportNodeTeamPolicy;
import com.pelvanix.model.vmware.nsxt.core.NSXTTransportZone;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualSwitchData;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.model.vmware.vcenter.core.VirtualHostRouter;
import com.pelvanix.model.vmware.vcenter.core.VirtualHostSwitch;
import com.pelvanix.modelnew.core.NSXTFabricNode;
import com.pelvanix.network.l3.forwarding.RoutingService;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.programs.infra.KeyMessage;
import com.pelvanix.programs.store.vmware.NSXProgramUtils;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.programs.veriflow.VFDeviceInventoryUtils;
import com.pelvanix.programs.vf.ArpEntry;
import com.pelvanix.programs.vf.HostLogicalRouter;
import com.pelvanix.programs.vf.HostVirtualSwitch;
import com.pelvanix.programs.vf.Node;
import com.pelvanix.programs.vf.Port;
import com.pelvanix.programs.vf.Route;
import com.pelvanix.programs.vf.UplinkTeamingPolicy;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.InventoryUtils;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.KeyValConcurrentUpdater;
import com.pelvanix.storage.utils.VfConfigStoreUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Computation class for subscribing NSX-T transport/edge node data model objects and converting them to Veriflow model objects
 */
public class VeriflowNsxTProgram extends BaseSDMProcessor {
    private static final Logger logger = LoggerFactory.getLogger(VeriflowNsxTProgram.class.getName());
    /**
     * Set again at the start of each execute call from the same per-message session. They are
     * shared by every helper below, including the worker tasks submitted to BatchOperation, so no
     * helper may run before execute has assigned them.
     */
    private SessionUtils sessionUtils;
    private ISession session;
    private InventoryUtils inventoryUtils;
    private EntityAssociationService iIdEntityAssociateService;
    private VeriflowNsxTProgramUtils veriflowNsxTProgramUtils;

    protected static final String FAKE_UPLINK_PORT_GROUP = "Fake_Uplink_PG";
    private static final String PORT_TYPE_LINKPORT_T1 = "LogicalRouterLinkPortOnTIER1";
    private static final String PORT_TYPE_CENTRALIZED_SERVICE = "LogicalRouterCentralizedServicePort";
    /**
     * Router port types that receive gateway firewall ACL table ids in createRouterPort. They get
     * them only when the port is also classed PT_LIF_SR, meaning it sits on a service router on
     * this edge node.
     */
    private static final Set<String> EDGE_FW_PORT_TYPES = ImmutableSet
            .of("LogicalRouterUpLinkPort", PORT_TYPE_LINKPORT_T1, PORT_TYPE_CENTRALIZED_SERVICE);

    /**
     * Key-value entry where limitExceeded writes "true" or "false" for the whole customer after
     * summing every manager's expected device count.
     */
    public static final String NSXT_VF_LIMIT_EXCEEDED_KEY = "NSXTVfLimitExceeded";
    /**
     * Formatted with a manager's model-key string; computeExpectedVFDeviceCount writes that
     * manager's expected device count under it, and limitExceeded reads it back for every manager
     * of the customer.
     */
    public static final String NSXT_VF_DEVICE_COUNT_KEY_TEMP = "nsxt_vf_device_count_%s";

    /**
     * Reads the first payload as a KeyMessage naming the NSX-T manager and runs compute for it. It
     * returns absent only when Veriflow is disabled. Otherwise it always returns a list, possibly
     * empty, because parse and processing errors are caught and logged rather than rethrown.
     */
    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM)
            throws Exception {
        logger.info("NsxTDomainConverter Message Type {} {} {}",
                inputSDM.getType(), inputSDM.getSourceId(), inputSDM.getHashKey());

        ByteString payload = inputSDM.getPayloads(0);
        int cid = inputSDM.getCustomerId();

        if (!DeploymentUtils.isVeriflowEnabled()) {
            logger.info("Veriflow is disabled.");
            return Optional.absent();
        }

        // Synchronized because the per-transport-node tasks in compute append delete and inventory
        // messages to this list from several threads at once.
        List<SelfDescribingMessageDO> returnSdms = Collections.synchronizedList(new ArrayList<>());
        try {
            KeyMessage keyMessage = KeyMessage.parseFrom(payload);
            ModelKey nsxMgrMk = ModelKey.create(keyMessage.getKey());
            logger.info("Processing NsxTDomainConverter Computation message for NSX-T {}", nsxMgrMk.getKey());
            // A fresh session is built for each message at the input's timestamp. The four helpers
            // created next all wrap this session, so they are rebuilt here too; compute and every
            // method below rely on all of them being set.
            session = SessionFactory.getInstance().getInitTimeSession(configStore, dataModel, inputSDM.getTimestamp(), changeEventQueue);
            sessionUtils = new SessionUtils(session);
            inventoryUtils = new InventoryUtils(session);
            iIdEntityAssociateService = new EntityAssociationService(session);
            veriflowNsxTProgramUtils = new VeriflowNsxTProgramUtils(session);
            compute(nsxMgrMk, cid, returnSdms);
        } catch (InvalidProtocolBufferException ex) {
            logger.error("Failed to parse input sdm occurred " + inputSDM.getHashKey(), ex);
        } catch (Exception e) {
            logger.error("Exception running NsxTDomainConverter for " + inputSDM.getHashKey(), e);
        }

        // Messages added before an exception inside compute are still returned, since the catch
        // blocks fall through to this copy.
        return Optional.of(ImmutableList.copyOf(returnSdms));
    }

    private void compute(ModelKey nsxMk, int cid, List<SelfDescribingMessageDO> returnSdms) throws Exception {
        // Loads the manager's canonical record; when it is missing nothing is computed and execute
        // returns whatever is already in the list, which is empty at this point.
        NSXTManager nsx = (NSXTManager) session
                .get(nsxMk, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (nsx == null) {
            logger.error("NSX-T Manager not found {}, skipping computation", nsxMk);
            return;
        }

        if (skipProcessingForManager(nsx)) {
            logger.info("NSX-T and linked VC data-sources are disabled for manager {}, skipping computation", nsxMk);
            return;
        }

        String managerId = nsx.getManagerId();
        BatchOperation batchOperation = new BatchOperation(executor, logger);

        // Device keys saved by the previous run form the baseline for stale detection below. If
        // none are saved, the keys are rebuilt from the config store, so a first run or a lost
        // entry still deletes devices that no longer exist.
        Set<ModelKey> prevRunVfDeviceMks = veriflowNsxTProgramUtils.getVfDeviceMksFromKV(nsxMk);
        if (prevRunVfDeviceMks.isEmpty()) {
            prevRunVfDeviceMks = veriflowNsxTProgramUtils.findVfDeviceMksFromCfgStore(cid, managerId, batchOperation);
            logger.info("Count of existing device mks for manager {} = {}", nsxMk, prevRunVfDeviceMks.size());
        }

        // Resolves the manager's router-device inventory through its inventory guid and object id.
        // Each member router is then passed to populateEdgeNodeRouterMap in its own task; both
        // maps are ConcurrentHashMaps because those tasks write to them at the same time.
        String routerGuid = ModelUtils.getInventoryGuid(ObjectType.NSXT_ROUTER_DEVICE, managerId);
        long routerInvOid = (long) session.getConfigStore().getObjectId(cid, routerGuid).get();
        InventoryData inventoryData =
                (InventoryData) session
                        .get(new ModelKey(cid, ObjectType.NSXT_ROUTER_DEVICE_INVENTORY.getNumber(), routerInvOid),
                                BaseCoreEntity.PropertyName._canonical.name())
                        .get();
        Map<ModelKey, Set<ModelKey>> tnRouterMap = new ConcurrentHashMap<>();
        Map<ModelKey, Set<ModelKey>> t0LinkedRouterMap = new ConcurrentHashMap<>();
        if (inventoryData != null && inventoryData.getInventory() != null) {
            for (String memberMk : inventoryData.getInventory().getMemberModelKeyList()) {
                batchOperation.submit(() -> {
                    ModelKey modelKey = ModelKey.create(memberMk);
                    populateEdgeNodeRouterMap(modelKey, tnRouterMap, t0LinkedRouterMap);
                });
            }
            // Blocks until every submitted router task ends, so tnRouterMap and t0LinkedRouterMap
            // are complete before the transport-node tasks read them. The same BatchOperation is
            // reused for later batches after each complete.
            batchOperation.complete();
        } else {
            logger.info("No router inventory present for NSX {}", nsxMk);
        }

        // Same inventory lookup as above, now for the manager's transport nodes; its member list
        // drives both the device-count estimate and the per-node conversion loop.
        String tnGuid = ModelUtils.getInventoryGuid(ObjectType.NSXT_TRANSPORT_NODE, managerId);
        long invOid = (long) session.getConfigStore().getObjectId(cid, tnGuid).get();
        inventoryData = (InventoryData) session
                .get(new ModelKey(cid, ObjectType.NSXT_TRANSPORT_NODE_INVENTORY.getNumber(), invOid),
                        BaseCoreEntity.PropertyName._canonical.name())
                .get();
        Map<ModelKey, Set<ModelKey>> uplinkPolicyMkToLsMkMap = getUplinkTeamingPolicyToLogicalSwitchMkMap(cid, managerId, batchOperation);

        // The count estimate has to be written before limitExceeded runs, because the limit check
        // sums the stored counts of all managers, including this one.
        int countOfTransportNodes = inventoryData.getInventory().getMemberModelKeyList().size();
        int maxLinkedT1Count = getMaxLinkedT1Count(t0LinkedRouterMap);
        computeExpectedVFDeviceCount(countOfTransportNodes, maxLinkedT1Count, nsxMk, configStore.getKeyValStore());

        // All NSX-T managers of the customer are passed in, so the limit applies to the customer's
        // combined expected device count, not just to this manager's.
        Iterable<ModelKey> allManagerMKs = session.getAllModelKeys(cid, ObjectType.NSXT_MANAGER, BaseCoreEntity.PropertyName._canonical.name()).get();
        int entitiesLimit = getEntitiesLimit(cid);
        if (limitExceeded(cid, entitiesLimit, configStore.getKeyValStore(), allManagerMKs)) {
            logger.warn("veriflow device count exceeded than supported limit for customer {}, skipping conversion", cid);
            return;
        }

        // Refreshed before any node task runs, because populateHostSwitchModel reads per-DVS NSX
        // node data from this same shared instance when it handles VDS-backed switches.
        VeriflowNsxTMpNodesData.getInstance(cid, configStore).refresh(executor);

        // Concurrent set because each transport-node task adds its switch and router device keys
        // from its own thread.
        Set<ModelKey> vfDeviceMks = Sets.newConcurrentHashSet();
        // The firewall converter creates its shared ACL devices first and is then passed into
        // every node task, where router ports pick up its gateway ACL table ids.
        VeriflowNsxTFirewallConverter vfFirewallConverter = new VeriflowNsxTFirewallConverter(nsxMk, session, schema, executor, policyManager);
        Set<ModelKey> aclSharedDeviceMks = vfFirewallConverter.createSharedDevices();
        vfDeviceMks.addAll(aclSharedDeviceMks);

        // Collects data from each node's switches and routers through processHostSwitch and
        // processHostRouter during the tasks. Its createSharedDevices call must therefore come
        // after batchOperation.complete, or it would miss nodes still being processed.
        VeriflowNsxTSharedDeviceConverter vfSharedDeviceConverter = new VeriflowNsxTSharedDeviceConverter(managerId, session);
        for (String memberMk : inventoryData.getInventory().getMemberModelKeyList()) {
            batchOperation.submit(() -> {
                ModelKey modelKey = ModelKey.create(memberMk);
                Set<ModelKey> hostDeviceMks = populateHostSwitchModel(
                        modelKey, vfSharedDeviceConverter, vfFirewallConverter, tnRouterMap, uplinkPolicyMkToLsMkMap, returnSdms);
                vfDeviceMks.addAll(hostDeviceMks);
            });
        }
        batchOperation.complete();

        Set<ModelKey> vtepArpSharedDeviceMks = vfSharedDeviceConverter.createSharedDevices(executor);
        vfDeviceMks.addAll(vtepArpSharedDeviceMks);

        // Keys present last run but not produced now. Example: previous {A,B,C} and current
        // {B,C,D} give {A}, which goes out as one inventory-change message under the manager key.
        // The difference is a live view, so it is consumed before vfDeviceMks changes again.
        Set<ModelKey> staleVfDeviceMks = Sets.difference(prevRunVfDeviceMks, vfDeviceMks);
        if (!staleVfDeviceMks.isEmpty()) {
            SelfDescribingMessageDO deleteSdm = inventoryUtils.getInventoryChangeSDM(
                    nsxMk.getCustomerId(),
                    this.getClass().getName(),
                    ModelKey.toKeyStr(staleVfDeviceMks),
                    nsxMk.getKey());
            returnSdms.add(deleteSdm);
        }

        // Saved as the baseline that the next run's getVfDeviceMksFromKV returns for stale
        // detection.
        veriflowNsxTProgramUtils.storeVfDeviceMksToKV(nsxMk, vfDeviceMks);

        logger.info("Completed processing for NSX-T manager {}. Device count = {}. Stale devices deleted = {}.",
                new Object[]{nsxMk, vfDeviceMks.size(), staleVfDeviceMks.size()});
    }


    /**
     * Returns false whenever the NSX-T data source is enabled. Otherwise it skips only if no
     * linked vCenter has its data source enabled. A linked vCenter whose check throws counts as
     * enabled, so an error keeps processing going. With no linked vCenters found, the result is
     * true and the manager is skipped.
     */
    private boolean skipProcessingForManager(NSXTManager nsxtManager) throws Exception {
        boolean isNsxTDataSourceEnabled = ProgramUtils.isDataSourceEnabled(SupportedDataSourceEnum.NSXT, nsxtManager, session);
        if (isNsxTDataSourceEnabled) {
            // Process if NSX-T data-source is enabled
            return false;
        }
        boolean anyLinkedVcDataSourceEnabled = false;
        Optional<Set<VCManager>> vcManagersOpt = new VmwareUtils(session).getVCsForNSXTManager(nsxtManager);
        if (vcManagersOpt.isPresent()) {
            anyLinkedVcDataSourceEnabled = vcManagersOpt.get().stream().anyMatch(vcManager -> {
                try {
                    return ProgramUtils.isDataSourceEnabled(SupportedDataSourceEnum.VCENTER, vcManager, session);
                } catch (Exception e) {
                    logger.error("Error while checking if datasource enabled for VC {}", vcManager.getManagerId());
                    // Process in case of exception
                    return true;
                }
            });
        }
        // Process if a VC data-source is linked and enabled
        return !anyLinkedVcDataSourceEnabled;
    }

    /**
     * A zero limit disables the check. Otherwise the stored per-manager counts are summed, and
     * missing or empty entries add nothing. The comparison is strict: counts 30 and 20 with limit
     * 50 total 50, which is not over, so the result is false. The result is also written under
     * NSXT_VF_LIMIT_EXCEEDED_KEY, so the flag is refreshed on every run that has a limit.
     */
    protected boolean limitExceeded(int cid, int entitiesLimit,
                                    ConfigStore.KeyValueStore keyValueStore,
                                    Iterable<ModelKey> allManagerMKs) throws Exception {
        // we need to check some platform limit. If the limit is 0, then do not apply the limit
        if (entitiesLimit == 0) return false;

        AtomicInteger vfDeviceCounter = new AtomicInteger(0);
        for (ModelKey mk : allManagerMKs) {
            // A stored value that does not parse as an int makes Integer.parseInt throw. That
            // exception leaves this method, and execute catches and logs it.
            String countOfDevices = keyValueStore.get(cid, String.format(NSXT_VF_DEVICE_COUNT_KEY_TEMP, mk.getKey())).get();
            if (NullOrEmpty.isFalse(countOfDevices)) {
                vfDeviceCounter.addAndGet(Integer.parseInt(countOfDevices));
            }
        }

        logger.info("Expected count if VF devices {} for customer {}, limit {}", vfDeviceCounter.get(), cid, entitiesLimit);
        boolean limitExceeded = vfDeviceCounter.get() > entitiesLimit;

        KeyValConcurrentUpdater.update(cid, keyValueStore, NSXT_VF_LIMIT_EXCEEDED_KEY, v -> String.valueOf(limitExceeded), 5);
        return limitExceeded;
    }

    /**
     * Estimates this manager's devices as transport nodes times the largest number of T1 routers
     * linked to any T0. Example: 10 nodes and a T0 with 3 linked T1s give 30. With no linked T1s
     * the estimate falls back to the node count, 10. A failed write is only logged, so the limit
     * check then sees whatever value was stored earlier.
     */
    protected void computeExpectedVFDeviceCount(int countOfTransportNodes,
                                                int maxLinkedT1Count,
                                                ModelKey nsxMk,
                                                ConfigStore.KeyValueStore keyValueStore) {
        int countOfMaxDevices = maxLinkedT1Count > 0 ? countOfTransportNodes * maxLinkedT1Count : countOfTransportNodes;
        logger.info("Expected count of VF devices {} for NSX {}", countOfMaxDevices, nsxMk);
        int cid = nsxMk.getCustomerId();
        try {
            keyValueStore.set(cid,
                    String.format(NSXT_VF_DEVICE_COUNT_KEY_TEMP, nsxMk.getKey()),
                    String.valueOf(countOfMaxDevices),
                    Long.MAX_VALUE).get();
        } catch (Exception e) {
            logger.error("Failed to persist limit exceeded flag for customer {}", cid, e);
        }
    }

    /**
     * Largest linked-router set over all T0 entries; an empty map gives 0, which makes the caller
     * use the plain node count.
     */
    protected int getMaxLinkedT1Count(Map<ModelKey, Set<ModelKey>> t0LinkedRouterMap) {
        int maxLinkedT1Count = 0;
        for (ModelKey t0Mk : t0LinkedRouterMap.keySet()) {
            Set<ModelKey> t1Mks = t0LinkedRouterMap.get(t0Mk);
            if (maxLinkedT1Count < t1Mks.size()) {
                maxLinkedT1Count = t1Mks.size();
            }
        }
        return maxLinkedT1Count;
    }

    /**
     * Uses the platform limits for the current brick and platform count when available. When they
     * are null it falls back to the customer's policy override property, cast to int.
     */
    private int getEntitiesLimit(int cid) {
        final ISystemLimitsManager mgr = SystemLimitsManagerFactory.getSystemLimitsManager(policyManager);
        PlatformLimits platformLimits = mgr.getPlatformLimits(InfraUtils.getCurrentBrick(), InfraUtils.getNumberOfPlatforms(), cid);
        return platformLimits != null
                ? platformLimits.getVeriflowEntityCount()
                : (int) VeriflowUtils.getPolicyPropertyValue(
                    policyManager,
                    cid,
                    IPolicyManager.PROPERTY.PLATFORM_VERIFLOW_ENTITY_COUNT_OVERRIDE.value);
    }

    /**
     * Runs once per router in a parallel task. A T0 router records its linked routers in
     * t0LinkedRouterMap even when it has no edge cluster, because that step comes before the
     * edge-cluster check. A router with an edge cluster is then added under every member of that
     * cluster in tnRouterMap, which later tells each edge transport node which routers it hosts.
     */
    private void populateEdgeNodeRouterMap(ModelKey routerMK,
                                           Map<ModelKey, Set<ModelKey>> tnRouterMap,
                                           Map<ModelKey, Set<ModelKey>> t0LinkedRouterMap) throws Exception {
        NSXTRouterDevice routerDevice = (NSXTRouterDevice) session
                .get(routerMK, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (routerDevice == null) {
            logger.info("Router Device not present skipping. TN mk {}", routerMK);
            return;
        }

        if ("TIER0".equals(routerDevice.getType())) {
            Set<ModelKey> routerMks = routerDevice.getLinkedRouters().stream()
                    .map(Reference::getModelKey)
                    .collect(Collectors.toSet());

            t0LinkedRouterMap.put(routerDevice.getModelKey(), routerMks);
        }

        Reference edgeCluster = routerDevice.getEdgeCluster();
        if (edgeCluster == null) {
            logger.info("Edge Cluster not present skipping as there will not be any edge node for this router. mk {}", routerMK);
            return;
        }
        NSXTEdgeCluster nsxtEdgeCluster = (NSXTEdgeCluster) session
                .get(edgeCluster.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
        Set<Reference> members = nsxtEdgeCluster.getMembers();
        for (Reference member : CollectionUtils.emptyIfNull(members)) {
            // computeIfAbsent with a concurrent set lets two router tasks that share an
            // edge-cluster member add to the same set without either entry being lost.
            Set<ModelKey> routerSet = tnRouterMap.computeIfAbsent(member.getModelKey(), T -> Sets.newConcurrentHashSet());
            routerSet.add(routerMK);
        }
    }

    /**
     * Builds, stores and converts every switch and router device for one transport node, and
     * returns the keys of the devices produced. It returns an empty set when the node, its fabric
     * node, the fabric node's transport-node reference, a host node's host, VMs or vCenter is
     * missing. Switches are converted before routers so that resolveNextHopInfo can link ports
     * across both before any device is finalized.
     */
    private Set<ModelKey> populateHostSwitchModel(ModelKey tnMk,
                                                  VeriflowNsxTSharedDeviceConverter vfSharedDeviceConverter,
                                                  VeriflowNsxTFirewallConverter vfFirewallConverter,
                                                  Map<ModelKey, Set<ModelKey>> tnRouterMap,
                                                  Map<ModelKey, Set<ModelKey>> uplinkPolicyMkToLsMkMap,
                                                  List<SelfDescribingMessageDO> returnSdms) throws Exception {
        NSXTTransportNode transportNode = (NSXTTransportNode) session
                .get(tnMk, BaseCoreEntity.PropertyName._canonical.name()).get();

        int customerId = tnMk.getCustomerId();
        if (transportNode == null) {
            logger.warn("Transport Node not present skipping. TN mk {}", tnMk);
            return Collections.emptySet();
        }
        NSXTFabricNode fabricNode = getFabricNode(transportNode);
        if (fabricNode == null) {
            logger.warn("Fabric node not present for tn{}", tnMk);
            return Collections.emptySet();
        }
        if (fabricNode.getTransportNode() == null) {
            logger.warn("Transport node not set in fabric node {}. Skipping TN mk {}", fabricNode.getModelKey(), tnMk);
            return Collections.emptySet();
        }
        String nodeType = fabricNode.getNodeType();
        logger.info("Processing node type {} mk {}", nodeType, tnMk);
        HostData hostData = null;
        Set<ModelKey> hostRouters = new HashSet<>();
        Map<ModelKey, Set<ModelKey>> tzVnicMap = new HashMap<>();
        // The fabric node type decides between the two paths below. Host nodes need a host with
        // VMs and a vCenter. Any other type is treated as an edge, whose routers come from
        // tnRouterMap and whose host is taken from its edge VM.
        boolean isHostNode = "HostNode".equalsIgnoreCase(nodeType);
        ModelKey edgeHostModelKey = null;
        String vcManagerId = null;
        if (isHostNode) {
            hostData = getHost(fabricNode);
            if (hostData == null) {
                logger.info("Host not present skipping. TN mk {}", tnMk);
                return Collections.emptySet();
            }
            if (NullOrEmpty.isTrue(hostData.getVirtualMachines())) {
                logger.info("No VM present on this host skipping this host. Host mk {}", hostData.getModelKey());
                return Collections.emptySet();
            }
            // Fills hostRouters and tzVnicMap from the VMs on this host. These supply the routers
            // converted for a host node and the VNIC ports placed on each switch by transport
            // zone.
            veriflowNsxTProgramUtils.findEntitiesOnHostNode(hostData, hostRouters, tzVnicMap);
            VCManager vc = getVcManager(hostData);
            if (vc == null) {
                return Collections.emptySet();
            }
            // The vCenter object guid is later passed to getVds to find the distributed switch
            // behind a CVDS host switch.
            vcManagerId = vc.getObjectGuid();
        } else {
            // get edge host for this transport node
            Reference edgeVMRef = NSXProgramUtils.getDeviceForNSXTEntity(transportNode);
            // Only a VM-typed device reference yields a host. Otherwise edgeHostModelKey stays
            // null and the stored switch and router objects carry a transport-node reference but
            // no host.
            if (edgeVMRef != null && edgeVMRef.getModelKey().getObjectType() == ObjectType.VM.getNumber()) {
                VirtualMachineData virtualMachineData = (VirtualMachineData) session
                        .get(edgeVMRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                if (virtualMachineData != null) {
                    logger.info("Edge VM found {} for {}", edgeVMRef.getModelKey(), transportNode.getModelKey());
                    edgeHostModelKey = virtualMachineData.getHost().getModelKey();
                }
            }
        }

        // Groups the node's transport zones by host-switch name. A host switch that lists no
        // transport zones of its own falls back to the group under its name. Zones not yet in the
        // store are left out.
        Set<Reference> tzRefs = transportNode.getTransportZones();
        Map<String, Set<Reference>> switchNameTzMap = new HashMap<>();
        for (Reference tzRef : tzRefs) {
            NSXTTransportZone tz = (NSXTTransportZone) session
                    .get(tzRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            if (tz == null) {
                logger.info("NSX-T TZ not created yet. Skipping it TZ {}", tzRef.getModelKey());
                continue;
            }

            String hostSwitchName = tz.getHostSwitchName();
            Set<Reference> nsxtTransportZones = switchNameTzMap.computeIfAbsent(hostSwitchName, T -> new HashSet<>());
            nsxtTransportZones.add(new Reference(tz.getModelKey()));
        }

        // For a host node this is the host; for an edge it is the fabric node. Its name goes into
        // every device and port name built below, and its object type later separates host from
        // edge behavior.
        IEntity finalHostData = hostData != null ? hostData : fabricNode;
        Set<ModelKey> routerMKs = isHostNode ? hostRouters : tnRouterMap.get(tnMk);
        Set<ModelKey> allRoutersOnNode = veriflowNsxTProgramUtils.getAllRouters(routerMKs);
        Map<ModelKey, Set<Reference>> allInterfacesOnNode = veriflowNsxTProgramUtils.getAllInterfacesOnNode(allRoutersOnNode, finalHostData);
        // ARP entries are computed once for all router interfaces on the node.
        // populateVirtualHostRouter then attaches them per router port, setting the outgoing
        // interface name.
        Map<ModelKey, List<ArpEntry.Builder>> riArpEntryMap = getAllRINextHopArpEntries(allInterfacesOnNode);
        Node.NodeType vfNodeType = "HostNode".equalsIgnoreCase(nodeType) ? Node.NodeType.NT_HOST : Node.NodeType.NT_EDGE;
        Node.Builder node = Node.newBuilder().setName(finalHostData.getName()).setType(vfNodeType);

        List<HostVirtualSwitch.Builder> hostSwitchBuilders = new ArrayList<>();
        List<HostLogicalRouter.Builder> hostRouterBuilders = new ArrayList<>();
        Set<ModelKey> localInventory = new HashSet<>();
        VeriflowNsxTConverter nsxVeriflowConverter = new VeriflowNsxTConverter(configStore);

        // Every device built for this node is stamped with the session's init time, so all of them
        // share one timestamp.
        long ts = session.getSessionInitTime();
        Map<String, Device> switchDeviceMap = new HashMap<>();
        Map<String, Pair<Set<String>, Set<String>>> switchPnicMap = new HashMap<>();

        for (Reference hostSwitchRef : CollectionUtils.emptyIfNull(transportNode.getHostSwitches())) {
            NSXTHostVirtualSwitch hostVirtualSwitch = (NSXTHostVirtualSwitch) session
                    .get(hostSwitchRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();

            if (hostVirtualSwitch == null) {
                logger.info("Host virtual switch not present skipping. hostSwitch mk {}", hostSwitchRef.getModelKey());
                continue;
            }
            DistributedVirtualSwitchData dvsData = null;
            // A CVDS host switch is converted only when exactly one matching vCenter distributed
            // switch is found. Otherwise the whole switch is skipped and produces no device.
            if (NSXTModelUtils.isCvds(hostVirtualSwitch)) {
                logger.info("switch type is VDS for switch {}", hostVirtualSwitch.getModelKey());
                String vdsUuid = hostVirtualSwitch.getUuid();
                dvsData = getVds(customerId, vdsUuid, vcManagerId);
                if (dvsData == null) {
                    logger.info("DVS is null for {}", hostVirtualSwitch.getModelKey());
                    continue;
                }
            }
            List<Port> ports = new ArrayList<>();
            Set<Reference> dvPortRefs = new HashSet<>();
            VirtualHostSwitch vfHostSwitch = createVirtualHostSwitch(customerId, finalHostData, hostVirtualSwitch, edgeHostModelKey);
            // Snapshot of the ports stored on the last run, taken before the calls below add the
            // new set to dvPortRefs. It is compared at the end of this loop so that vanished ports
            // get a delete message.
            Set<Reference> oldPorts = ImmutableSet.copyOf(vfHostSwitch.getSwitchPorts());

            // Uplink pNICs
            Set<Reference> transportZones = NullOrEmpty.isFalse(hostVirtualSwitch.getTransportZones()) ?
                    hostVirtualSwitch.getTransportZones() :
                    switchNameTzMap.get(hostVirtualSwitch.getName());

            // These three calls run in order: uplink pNIC ports, then VNIC ports, then
            // router-interface ports. They all append to the same ports list and dvPortRefs set,
            // and the port order in the device follows from it.
            veriflowNsxTProgramUtils.createPorts(finalHostData, hostVirtualSwitch, ports, dvPortRefs, vfHostSwitch);

            // VNICs port which are mapped to VM interface
            veriflowNsxTProgramUtils.createVnicPorts(
                    tzVnicMap, ports, dvPortRefs, vfHostSwitch, transportZones, vfFirewallConverter);

            // Add router-interface entries which are mapped to local transport-zone
            veriflowNsxTProgramUtils.createRIPortsOnSwitch(finalHostData, allInterfacesOnNode, ports, dvPortRefs, vfHostSwitch, transportZones);

            vfHostSwitch.setSwitchPorts(dvPortRefs);
            HostVirtualSwitch.Builder vSwitchBuilder = HostVirtualSwitch.newBuilder();
            vSwitchBuilder
                    .setName(VeriflowVmwareConverterUtils.buildName(hostVirtualSwitch.getName(), finalHostData.getName()))
                    .setNode(node)
                    .setModelKey(vfHostSwitch.getModelKey().getKey())
                    .addAllPorts(ports);
            // Host name and domain are set only for host nodes; an edge's fabric node has no host
            // DNS data, so its switch gets neither.
            if (finalHostData instanceof HostData) {
                HostData host = (HostData) finalHostData;
                String hostName = host.getOSHostName();
                if (NullOrEmpty.isFalse(hostName)) {
                    vSwitchBuilder.setHostName(hostName);
                } else {
                    logger.warn("Hostname not set for host '{}'", host.getName());
                }

                if (host.getDnsConfig() != null) {
                    String domainName = host.getDnsConfig().getDomainName();
                    if (NullOrEmpty.isFalse(domainName)) {
                        vSwitchBuilder.setDomainName(domainName);
                    } else {
                        logger.warn("Domain name not set for host '{}'", host.getName());
                    }
                } else {
                    logger.warn("DNS config not set for host '{}'", host.getName());
                }
            }
            // The device is built from a snapshot taken before teaming policies and next-hop links
            // are added. It is kept by switch key and later handed to processHostDvs together with
            // the completed switch.
            Device vfDevice = nsxVeriflowConverter.getVeriflowDevice(vSwitchBuilder.build(), ts, customerId);
            switchDeviceMap.put(vSwitchBuilder.getModelKey(), vfDevice);

            // Only a host node whose switch is a CVDS gets its DV ports processed. The returned
            // pair of active and standby pNIC names becomes the switch's default teaming policy;
            // without it the default is taken from VMNIC port flags.
            if (dvsData != null && isHostNode) {
                VeriflowVdsConvertor vdsConvertor = new VeriflowVdsConvertor(configStore, changeEventQueue);
                VeriflowVsphereService vsphereService =
                        new VeriflowVsphereService(configStore, dataModel, policyManager, executor, changeEventQueue, null);
                ModelKey dvsMk = dvsData.getModelKey();
                String hostMor = hostData.getVendorId();
                DVSwitch dvsVendor = vsphereService.getDVSVendor(dvsMk, session);
                VeriflowVsphereService.DvsData programDvsData = vsphereService.getDvsData(dvsMk, dvsVendor, Collections.singleton(hostMor));
                VeriflowNsxTMpNodesData.DvsNsxNodesData data =
                        VeriflowNsxTMpNodesData.getInstance(customerId, configStore).getDvsNsxNodesData(dvsMk.getObjectId());
                Map<String, DVPort> dvPorts = programDvsData.getHostToPort().get(hostMor);
                if (NullOrEmpty.isFalse(dvPorts)) {
                    Set<String> unresolvedPorts = new HashSet<>();
                    Pair<Set<String>, Set<String>> activeStandbyPorts = vdsConvertor.processDvPorts(
                            hostMor, customerId, session, data, dvPorts, dvsData.getVendorId(),
                            vcManagerId, sessionUtils, unresolvedPorts, hostData, vfHostSwitch, vfDevice, programDvsData);
                    switchPnicMap.put(vSwitchBuilder.getModelKey(), activeStandbyPorts);

                } else {
                    logger.info("No ports for dvs {} on host {}", dvsMk, hostData.getModelKey());
                }
                vfHostSwitch.setVirtualSwitch(new Reference(dvsMk));
            } else {
                vfHostSwitch.setVirtualSwitch(hostVirtualSwitch.getVirtualDistributedSwitch());
            }
            localInventory.add(vfHostSwitch.getModelKey());
            // Removed ports are sent for deletion before the switch is stored with its new port
            // set. The teaming policies are then added to the builder, which is built again in the
            // conversion loop below.
            this.generatePortDeleteSdm(oldPorts, vfHostSwitch.getSwitchPorts()).ifPresent(returnSdms::add);
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), vfHostSwitch, null);
            populateHostSwitchUplinkPolicies(hostVirtualSwitch, vSwitchBuilder, uplinkPolicyMkToLsMkMap, switchPnicMap.get(vSwitchBuilder.getModelKey()));
            hostSwitchBuilders.add(vSwitchBuilder);
        }
        // Each router is handled on its own: an exception is logged and the next router continues.
        // A null builder means the router had no ports on this node and gets no device.
        for (ModelKey routerMk : allRoutersOnNode) {
            try {
                HostLogicalRouter.Builder lrBuilder = populateVirtualHostRouter(routerMk, node, finalHostData, allInterfacesOnNode.get(routerMk),
                        riArpEntryMap, edgeHostModelKey, vfFirewallConverter, returnSdms);
                if (lrBuilder == null) {
                    continue;
                }
                localInventory.add(ModelKey.create(lrBuilder.getModelKey()));
                hostRouterBuilders.add(lrBuilder);
            } catch (Exception e) {
                logger.error("Failed to populate VirtualHostRouter {}", routerMk, e);
            }
        }

        // Runs after all switches and routers of the node are collected, because a port's next hop
        // may sit on another device of the same node.
        resolveNextHopInfo(hostSwitchBuilders, hostRouterBuilders);

        Set<ModelKey> vfDeviceMks = new HashSet<>();
        // Each switch is converted with the device saved earlier under its key, and its data is
        // also handed to the shared-device converter for createSharedDevices.
        for (HostVirtualSwitch.Builder hostVirtualSwitchBldr : hostSwitchBuilders) {
            HostVirtualSwitch hostSwitch = hostVirtualSwitchBldr.build();
            ModelKey dvsDeviceMk = nsxVeriflowConverter.processHostDvs(
                    hostSwitch,
                    switchDeviceMap.get(hostSwitch.getModelKey()),
                    ts);

            vfSharedDeviceConverter.processHostSwitch(hostSwitch);
            vfDeviceMks.add(dvsDeviceMk);
        }
        for (HostLogicalRouter.Builder hostLogicalRouterBldr : hostRouterBuilders) {
            HostLogicalRouter hostRouter = hostLogicalRouterBldr.build();
            ModelKey routerDeviceMk = nsxVeriflowConverter.processHostRouter(hostRouter, ts);
            vfSharedDeviceConverter.processHostRouter(hostRouter);
            vfDeviceMks.add(routerDeviceMk);
        }

        // Reports this node's switch and router keys as its inventory; the helper may return a
        // message, which joins the output.
        new VFDeviceInventoryUtils(session).handleTransportNodeInventory(customerId, localInventory, transportNode)
                .ifPresent(returnSdms::add);

        return vfDeviceMks;
    }


    /**
     * Maps each uplink teaming policy key to the logical switches whose L2 network uses it.
     * System-created switches and switches with a positive VNI are skipped, as are switches with
     * no L2 network. A missing inventory returns an empty map without waiting on the batch.
     */
    private Map<ModelKey, Set<ModelKey>> getUplinkTeamingPolicyToLogicalSwitchMkMap(int cid, String managerId, BatchOperation batchOperation) throws Exception {
        Map<ModelKey, Set<ModelKey>> uplinkPolicyMkToLsMkMap = new ConcurrentHashMap<>();
        String lsInvGuid = ModelUtils.getInventoryGuid(ObjectType.NSXT_LOGICAL_SWITCH, managerId);
        long oid = (long) session.getConfigStore().getObjectId(cid, lsInvGuid).get();
        InventoryData inventoryData = (InventoryData) session.get(
                new ModelKey(cid, ObjectType.NSXT_LOGICAL_SWITCH_INVENTORY.getNumber(), oid),
                BaseCoreEntity.PropertyName._canonical.name()).get();

        if (inventoryData != null && inventoryData.getInventory() != null) {
            for (String lsMkStr : inventoryData.getInventory().getMemberModelKeyList()) {
                batchOperation.submit(() -> {
                    ModelKey lsMk = ModelKey.create(lsMkStr);
                    NSXTLogicalSwitch ls = (NSXTLogicalSwitch) session.get(lsMk, BaseCoreEntity.PropertyName._canonical.name()).get();
                    if (ls == null || ls.getLayer2Network() == null) {
                        logger.warn("LS {} not yet created or L2 not set", lsMk);
                        return;
                    }
                    if (ls.getCreator() == NSXTEntityCreator.SYSTEM || ls.getVni() > 0) {
                        return;
                    }
                    NSXTLayer2Network l2Network = (NSXTLayer2Network) session.get(ls.getLayer2Network().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                    if (l2Network != null && l2Network.getUplinkTeamingPolicy() != null) {
                        // compute runs atomically per key on a ConcurrentHashMap, so two tasks
                        // adding switches to the same policy do not replace each other's sets.
                        uplinkPolicyMkToLsMkMap.compute(l2Network.getUplinkTeamingPolicy().getModelKey(), (k, lsMks) -> {
                            if (lsMks == null) {
                                lsMks = new HashSet<>();
                            }
                            lsMks.add(lsMk);
                            return lsMks;
                        });
                    }
                });
            }
            // wait for the map to be filled before it is used
            batchOperation.complete();
        }
        return uplinkPolicyMkToLsMkMap;
    }

    /**
     * Sets three policy kinds on the switch builder. The default comes from the VDS active/standby
     * pNICs when given, otherwise from VMNIC ports split by their active flag. A named policy is
     * added for each NSX-T named teaming policy that has logical switches. Vmknic policies follow
     * the rules below.
     */
    private void populateHostSwitchUplinkPolicies(
            NSXTHostVirtualSwitch hostVirtualSwitch,
            HostVirtualSwitch.Builder vfHostSwitchBuilder,
            Map<ModelKey, Set<ModelKey>> uplinkPolicyMkToLsMkMap,
            Pair<Set<String>, Set<String>> defaultActiveStandbyPnics) {

        Set<String> defaultActiveUplinks = new HashSet<>();
        Set<String> defaultStandbyUplinks = new HashSet<>();

        if (defaultActiveStandbyPnics != null) {
            defaultActiveUplinks.addAll(defaultActiveStandbyPnics.getLeft());
            defaultStandbyUplinks.addAll(defaultActiveStandbyPnics.getRight());
        } else {
            vfHostSwitchBuilder.getPortsList().stream()
                    .filter(port -> port.getType() == Port.PortType.PT_VMNIC)
                    .forEach(port -> {
                        if (port.getIsActive()) {
                            defaultActiveUplinks.add(port.getName());
                        } else {
                            defaultStandbyUplinks.add(port.getName());
                        }
                    });
        }

        vfHostSwitchBuilder.setDefaultTeamingPolicy(UplinkTeamingPolicy.newBuilder()
                .addAllActiveUplinks(defaultActiveUplinks)
                .addAllStandbyUplinks(defaultStandbyUplinks)
                .build());

        // Named policies with no logical switches in the map are skipped with a warning, so the
        // switch carries only policies that some logical switch uses.
        for (NSXTTransportNodeTeamPolicy teamingPolicy : hostVirtualSwitch.getNamedTeamPolicies()) {
            ModelKey policyMk = teamingPolicy.getPolicy().getModelKey();
            Set<ModelKey> lsMks = uplinkPolicyMkToLsMkMap.get(policyMk);
            if (NullOrEmpty.isTrue(lsMks)) {
                logger.warn("LS not found for named teaming policy {} of type {}", policyMk, teamingPolicy.getPolicyType());
                continue;
            }
            Set<String> lsMkStrs = lsMks.stream().map(ModelKey::getKey).collect(Collectors.toSet());
            vfHostSwitchBuilder.addNamedTeamingPolicies(UplinkTeamingPolicy.newBuilder()
                    .addAllLogicalSwitchModelKeys(lsMkStrs)
                    .addAllActiveUplinks(teamingPolicy.getActiveUplinks())
                    .addAllStandbyUplinks(teamingPolicy.getStandbyUplinks())
                    .build());
        }

        List<String> vmknicNames = vfHostSwitchBuilder.getPortsList().stream()
                .filter(p -> p.getType() == Port.PortType.PT_VMKNIC)
                .map(Port::getName)
                .sorted()
                .collect(Collectors.toList());

        // With several vmknics and several active uplinks, the sorted names are paired one to one.
        // Example: vmk0 and vmk1 with uplink2 and uplink1 give vmk0 to uplink1 and vmk1 to
        // uplink2. Unequal counts stop here with no vmknic policies, though the default and named
        // policies are already set.
        if (vmknicNames.size() > 1 && defaultActiveUplinks.size() > 1) {
            List<String> sortedUplinkNames = defaultActiveUplinks.stream().sorted().collect(Collectors.toList());
            int n = vmknicNames.size();
            if (sortedUplinkNames.size() != n) {
                logger.error("Uplinks count not equal to vmknics - {} , {}", sortedUplinkNames, vmknicNames);
                return;
            }
            for (int i = 0; i < n; i++) {
                vfHostSwitchBuilder.addVmknicTeamingPolicies(UplinkTeamingPolicy.newBuilder()
                        .setVmknicName(vmknicNames.get(i))
                        .addActiveUplinks(sortedUplinkNames.get(i))
                        .build());
            }
        } else if (vmknicNames.size() == 1) {
            vfHostSwitchBuilder.addVmknicTeamingPolicies(UplinkTeamingPolicy.newBuilder()
                    .setVmknicName(vmknicNames.get(0))
                    .addAllActiveUplinks(defaultActiveUplinks)
                    .addAllStandbyUplinks(defaultStandbyUplinks)
                    .build());
        }
    }

    /**
     * For each router interface on the node, finds its L2 network and lists the other gateway
     * interfaces on it as ARP entries. Example: A on a network whose gateways are A, B and C
     * yields entries for B and C. Next hops missing an IP or MAC are skipped. The builders have no
     * outgoing interface yet; populateVirtualHostRouter sets it.
     */
    private Map<ModelKey, List<ArpEntry.Builder>> getAllRINextHopArpEntries(Map<ModelKey, Set<Reference>> routerMkToRIMap) throws Exception {
        Set<ModelKey> riMks = routerMkToRIMap.values().stream().flatMap(Set::stream).map(Reference::getModelKey).collect(Collectors.toSet());
        Map<ModelKey, List<ArpEntry.Builder>> riNextHopArpMap = new HashMap<>();
        for (ModelKey riMk : riMks) {
            // Futures.getUnchecked rethrows a failed lookup unchecked, so it leaves this method
            // rather than skipping the interface.
            RouterInterface ri = (RouterInterface) Futures.getUnchecked(session.get(riMk, BaseCoreEntity.PropertyName._canonical.name()));
            if (ri == null) {
                logger.warn("Router Interface {} does not exist. Skipping", riMk);
                continue;
            }
            if (ri.getLayer2Network() == null) {
                logger.warn("L2 network not set for router interface '{}' and mk '{}'. Skipping", ri.getName(), riMk);
                continue;
            }
            // Handle NSXTLayer2Network with VLAN backing
            ModelKey l2Mk = ri.getLayer2Network().getModelKey();
            Layer2Network l2Network = (Layer2Network) Futures.getUnchecked(session.get(l2Mk, BaseCoreEntity.PropertyName._canonical.name()));
            if (l2Network == null) {
                logger.warn("L2 network does not exist for mk {}", l2Mk);
                continue;
            }
            // An NSX-T L2 backed by VLAN is swapped for its VLAN L2 network, and the gateway
            // interfaces are read from that network instead; an unset or missing VLAN network
            // skips the interface.
            if (l2Network instanceof NSXTLayer2Network && l2Network.getBackingNetworkType() == ILayer2Network.BackingNetworkType.VLAN) {
                NSXTLayer2Network nsxtL2Network = (NSXTLayer2Network) l2Network;
                if (nsxtL2Network.getVlanLayer2Network() == null) {
                    logger.warn("VLAN L2 network is not set in NSX-T L2 {} for RI {}", l2Mk, riMk);
                    continue;
                }
                l2Mk = nsxtL2Network.getVlanLayer2Network().getModelKey();
                l2Network = (Layer2Network) Futures.getUnchecked(session.get(l2Mk, BaseCoreEntity.PropertyName._canonical.name()));
                if (l2Network == null) {
                    logger.warn("VLAN L2 network does not exist for mk {}", l2Mk);
                    continue;
                }
            }
            List<ArpEntry.Builder> nextHopArpEntries = new ArrayList<>();
            for (Reference nextHopRef : l2Network.getGatewayRouterNetworkInterfaces()) {
                ModelKey nextHopMk = nextHopRef.getModelKey();
                if (nextHopMk.equals(riMk)) {
                    continue;
                }
                RouterInterface nextHopRI = (RouterInterface) Futures.getUnchecked(session.get(nextHopMk, BaseCoreEntity.PropertyName._canonical.name()));
                if (nextHopRI == null) {
                    logger.warn("Next-hop {} of router interface {} does not exist", nextHopMk, riMk);
                    continue;
                }
                if (nextHopRI.getIPv4Address() == null || nextHopRI.getIPv4Address().getIpAddress() == null || nextHopRI.getPhysicalAddress() == null) {
                    logger.warn("Next-hop {} of router interface {} has IP or MAC address missing", nextHopMk, riMk);
                    continue;
                }
                ArpEntry.Builder nextHopArp = ArpEntry.newBuilder()
                        .setNetworkAddress(nextHopRI.getIPv4Address().getIpAddress())
                        .setHardwareAddress(Util.convertMacAddress(nextHopRI.getPhysicalAddress()));
                nextHopArpEntries.add(nextHopArp);
                logger.debug("Added next-hop to RI with name={} mk={} IP={}. NextHop: name={} mk={} IP={}",
                        ri.getName(), ri.getModelKey(), ri.getIPv4Address().getIpAddress(),
                        nextHopRI.getName(), nextHopRI.getModelKey(), nextHopArp.getNetworkAddress());
            }
            riNextHopArpMap.put(riMk, nextHopArpEntries);
        }
        return riNextHopArpMap;
    }

    /**
     * Builds one router device for a node, or returns null when the router is missing or has no
     * usable ports here. On an edge, routes come from each service router placed on this node's
     * transport node, and their VRF keys mark ports as PT_LIF_SR. An edge router without service
     * routers, and any router on a host, takes routes from the distributed router.
     */
    private HostLogicalRouter.Builder populateVirtualHostRouter(ModelKey routerMk, Node.Builder node, IEntity hostData,
                                                                Set<Reference> routerInterfaces,
                                                                Map<ModelKey, List<ArpEntry.Builder>> riArpEntryMap,
                                                                ModelKey edgeHostModelKey,
                                                                VeriflowNsxTFirewallConverter vfFirewallConverter,
                                                                List<SelfDescribingMessageDO> returnSdms) throws Exception {
        logger.info("Populating virtual host router for router {}, host {}", routerMk, hostData.getModelKey());
        NSXTRouterDevice routerDevice =
                (NSXTRouterDevice) session.get(routerMk, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (routerDevice == null) {
            logger.info("Router Device is not present skipping. router mk {}", routerMk);
            return null;
        }
        boolean isTier0Router = "TIER0".equals(routerDevice.getType());
        HostLogicalRouter.LogicalRouterType lrt = isTier0Router
                ? HostLogicalRouter.LogicalRouterType.LRT_TIER0
                : HostLogicalRouter.LogicalRouterType.LRT_TIER1;
        Set<Reference> dvPortRefs = new HashSet<>();
        List<Port> ports = new ArrayList<>();

        Set<ModelKey> serviceRouterVrfMks = new HashSet<>();
        Set<Route> routes = new HashSet<>();
        if (hostData.getModelKey().getObjectType() != ObjectType.HOST.getNumber()) {
            if (!NullOrEmpty.isTrue(routerDevice.getServiceRouters())) {
                for (Reference sr : routerDevice.getServiceRouters()) {
                    NSXTServiceRouter srRouter = (NSXTServiceRouter) session
                            .get(sr.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                    // A T0 service router is matched on the first of its transport nodes, a T1 on
                    // its active transport node. Service routers on other edge nodes are skipped,
                    // so their routes and VRFs do not enter this node's device.
                    Reference transportNode = isTier0Router ? srRouter.getTransportNodes().iterator().next() : srRouter.getActiveTransportNode();

                    if (transportNode == null || !transportNode.getModelKey().equals(((NSXTFabricNode) hostData).getTransportNode().getModelKey())) {
                        logger.info(
                                "This SR is not present on this edge node {} {}",
                                sr.getModelKey(),
                                hostData.getModelKey());
                        continue;
                    }
                    Reference vrf = srRouter.getLogicalRouters().iterator().next();
                    routes.addAll(createRoutes(vrf, hostData.getName()));
                    serviceRouterVrfMks.add(vrf.getModelKey());
                }
            } else {
                if (routerDevice.getDistributedRouter() != null) {
                    NSXTDistributedRouter dr = (NSXTDistributedRouter) session
                            .get(routerDevice.getDistributedRouter().getModelKey(), BaseCoreEntity.PropertyName._canonical.name())
                            .get();
                    Reference vrf = dr.getLogicalRouters().iterator().next();
                    routes.addAll(createRoutes(vrf, hostData.getName()));
                }
            }
        } else {
            // host node: routes come from the distributed router
            if (routerDevice.getDistributedRouter() != null) {
                NSXTDistributedRouter dr = (NSXTDistributedRouter) session
                        .get(routerDevice.getDistributedRouter().getModelKey(), BaseCoreEntity.PropertyName._canonical.name())
                        .get();
                Reference vrf = dr.getLogicalRouters().iterator().next();
                routes.addAll(createRoutes(vrf, hostData.getName()));
            }
        }

        Reference lrRef = routerDevice.getLogicalRouters().iterator().next();

        int customerId = routerMk.getCustomerId();
        VirtualHostRouter vfHostRouter =
                createVirtualHostRouter(customerId, hostData, routerDevice, edgeHostModelKey, isTier0Router);
        // Gateway firewall inbound and outbound table ids for this router; createRouterPort
        // applies them only to service-router ports of the types in EDGE_FW_PORT_TYPES.
        Pair<String, String> aclTableIds = vfFirewallConverter.getGatewayFirewallAclRuleTableIds(routerMk);
        List<ArpEntry> hostRouterArpEntries = new ArrayList<>();
        // A router interface that fails or yields no port is left out; the router keeps the ports
        // that succeeded.
        CollectionUtils.emptyIfNull(routerInterfaces).forEach(riRef -> {
            try {
                Port riPort = createRouterPort(riRef, hostData, vfHostRouter, serviceRouterVrfMks, aclTableIds);
                if (riPort != null) {
                    dvPortRefs.add(new Reference(ModelKey.create(riPort.getModelKey())));
                    ports.add(riPort);

                    List<ArpEntry.Builder> riArpEntries = riArpEntryMap.get(riRef.getModelKey());
                    if (NullOrEmpty.isFalse(riArpEntries)) {
                        riArpEntries.forEach(arpEntry -> {
                            // Mutates the shared builder from getAllRINextHopArpEntries to set
                            // this port's name before building, so each built entry carries the
                            // outgoing interface it was built for.
                            ArpEntry portArpEntry = arpEntry.setOutgoingInterfaceName(riPort.getName()).build();
                            hostRouterArpEntries.add(portArpEntry);
                        });
                    }
                }
            } catch (Exception e) {
                logger.error("Failed to createVnicPort for vnic {}", riRef.getModelKey(), e);
            }
        });
        // Runs before the empty-ports check, so a router with no ports left on this node still has
        // all its old ports deleted even though no device is returned.
        this.generatePortDeleteSdm(vfHostRouter.getSwitchPorts(), dvPortRefs).ifPresent(returnSdms::add);

        if (NullOrEmpty.isTrue(ports)) {
            logger.info("No router ports present on this transport node {} so skip this router {}", hostData.getModelKey(), routerMk);
            return null;
        }

        vfHostRouter.setSwitchPorts(dvPortRefs);
        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), vfHostRouter, null);
        HostLogicalRouter.Builder vLRBuilder = HostLogicalRouter.newBuilder();
        vLRBuilder
                .setName(VeriflowVmwareConverterUtils.buildName(routerDevice.getName(), hostData.getName()))
                .setModelKey(vfHostRouter.getModelKey().getKey())
                .setLrModelKey(lrRef.getModelKey().getKey())
                .setNode(node)
                .setType(lrt)
                .addAllRoutes(routes)
                .addAllPorts(ports)
                .addAllArpEntries(hostRouterArpEntries);

        logger.info("done populating virtual host router for router {}, host {}", routerMk, hostData.getModelKey());
        return vLRBuilder;
    }

    /**
     * Loads the VRF's routes and groups them by a key made of the node-local interface name, route
     * type, next-hop IP, and interface model key. Within a key, routes with the same prefix length
     * share one value holding all their network IPs. A route that fails is logged and left out.
     */
    private Set<Route> createRoutes(Reference vrf, String hostName) throws Exception {
        logger.info("Populating routes for vrf {}, host {}", vrf.getModelKey(), hostName);
        LogicalRouter logicalRouter = (LogicalRouter) session.get(vrf.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
        if (logicalRouter == null) {
            logger.info("logical router {} not present", vrf.getModelKey());
            return Collections.emptySet();
        }
        EntityUtils entityUtils = new EntityUtils();
        RoutingService routingService = new RoutingService();
        routingService.addAllRoutes(entityUtils.resolveReferencesRemoveNull(LogicalRouterRuntimeUtil.getRoutes(session, logicalRouter), session));
        HashMap<Route.RouteKey, HashSet<Route.RouteValue.Builder>> routeGroupingByKey = new HashMap<>();
        routingService.getAllRoutes().forEach(route -> {
            try {
                Route.RouteKey.Builder routeKey = Route.RouteKey.newBuilder();
                java.util.Optional.ofNullable(route.getInterfaceName()).ifPresent(intfName -> {
                    String localIntfName = VeriflowVmwareConverterUtils.buildName(intfName, hostName);
                    routeKey.setInterfaceName(localIntfName);
                });
                java.util.Optional.ofNullable(route.getSourceProtocol()).ifPresent(routeKey::setRouteType);
                java.util.Optional.ofNullable(route.getNextHop()).ifPresent(nextHop -> routeKey.setNextHopIp(IpAddressUtils.ipToInt(nextHop)));
                java.util.Optional.ofNullable(route.getRouterInterface()).ifPresent(riRef -> routeKey.setInterfaceModelKey(riRef.getModelKey().getKey()));
                Route.RouteValue.Builder value = Route.RouteValue.newBuilder();
                if (routeGroupingByKey.containsKey(routeKey.build())) {
                    // combine routes having same nexthop port, nexthop ip and same nw prefix length
                    Set<Route.RouteValue.Builder> routeValues = filterRoutesBasedOnNw(routeGroupingByKey.get(routeKey.build()), route.getNetworkIp());
                    // add the network ip to existing values with the same prefix length, else start a new value
                    if (routeValues.isEmpty()) {
                        Route.Networks.Builder nwBuilder = createNwProto(route.getNetworkIp(), route.getModelKey());
                        value.setNetwork(nwBuilder);
                        routeGroupingByKey.get(routeKey.build()).add(value);
                    } else {
                        // The filtered set holds the same builder objects stored in the grouping
                        // map, so adding the IP here changes the stored value directly.
                        routeValues.forEach(routeVal -> routeVal.getNetworkBuilder().addIp(Route.RouteIp
                                .newBuilder()
                                .setIp(IpAddressUtils.ipToInt(route.getNetworkIp().getIpAddress()))
                                .setContextModelKey(route.getModelKey().getKey())
                                .build()));
                    }
                } else {
                    HashSet<Route.RouteValue.Builder> values = new HashSet<>();
                    Route.Networks.Builder nwBuilder = createNwProto(route.getNetworkIp(), route.getModelKey());
                    value.setNetwork(nwBuilder);
                    values.add(value);
                    routeGroupingByKey.put(routeKey.build(), values);
                }
            } catch (Exception e) {
                logger.error("Failed to populate route {}", route.getModelKey(), e);
            }
        });
        Set<Route> routeSet = new HashSet<>();
        routeGroupingByKey.keySet().forEach(routeKey -> {
            Route.Builder routeBuilder = Route.newBuilder();
            routeBuilder.setRouteKey(routeKey);
            routeGroupingByKey.get(routeKey).forEach(routeBuilder::addRouteValues);
            routeSet.add(routeBuilder.build());
        });
        logger.info("Done populating routes for vrf {}, host {}, count of routes {}",
                vrf.getModelKey(), hostName, routeSet.size());
        return routeSet;
    }

    /**
     * Starts a network value with the route's prefix length and its first IP, tagged with the
     * route's model key so each IP can be traced to the route it came from.
     */
    private Route.Networks.Builder createNwProto(IpAddress nwAddress, ModelKey routeMk) {
        Route.Networks.Builder nwBuilder = Route.Networks.newBuilder();
        nwBuilder.setPrefixLength(nwAddress.getPrefixLength());
        nwBuilder.addIp(Route.RouteIp.newBuilder()
                .setIp(IpAddressUtils.ipToInt(nwAddress.getIpAddress()))
                .setContextModelKey(routeMk.getKey())
                .build());
        return nwBuilder;
    }

    /**
     * Returns the existing values whose prefix length equals the new route's; an empty result
     * tells createRoutes to start a new value.
     */
    private Set<Route.RouteValue.Builder> filterRoutesBasedOnNw(HashSet<Route.RouteValue.Builder> routes, IpAddress nwAddress) {
        return routes.stream().filter(routeValue -> {
            return routeValue.getNetwork().getPrefixLength() == nwAddress.getPrefixLength();
        }).collect(Collectors.toSet());
    }

    /**
     * Splits the source guid into manager and vendor ids, builds an object guid from the suffix
     * and vendor id, and wraps it with the manager id. Equal inputs always give the same guid, so
     * getOrCreateObject returns the same stored object across runs.
     */
    @VisibleForTesting
    public String generateVeriflowGuid(String vrniGuid, String suffix) {
        Pair<String, String> managerVendorIdPair = VfConfigStoreUtils.getManagerVendorIdPair(vrniGuid);
        String managerId = managerVendorIdPair.getLeft();
        String vendorId = managerVendorIdPair.getRight();
        String vfHostSwitchGuid = VMwareModelUtils.getObjectGuid(suffix, vendorId);
        return new GenericGuid(vfHostSwitchGuid, managerId).getGuid();
    }

    /**
     * Builds the guid from the config-store guids of both keys, then looks up or allocates a model
     * key of the given type under the entity's customer.
     */
    private ModelKey generateVeriflowMk(ModelKey entityMk, ModelKey hostMk, ObjectType ot) {
        String guid = generateVeriflowGuid(VfConfigStoreUtils.getGuidFromMk(entityMk, configStore),
                VfConfigStoreUtils.getGuidFromMk(hostMk, configStore));
        return sessionUtils.getOrCreateModelKey(entityMk.getCustomerId(), guid, ot);
    }

    /**
     * The guid comes from the NSX-T host switch's own guid with suffix "VF", so each host switch
     * maps to one stored object on every run. A host is referenced directly. An edge references
     * its transport node, plus the edge VM's host when one was found. A model key is assigned if
     * the object lacks one.
     */
    private VirtualHostSwitch createVirtualHostSwitch(int customerId,
                                                      IEntity hostData,
                                                      NSXTHostVirtualSwitch hostVirtualSwitch,
                                                      ModelKey edgeHostModelKey) throws Exception {
        String vfHostSwitchGuid = generateVeriflowGuid(hostVirtualSwitch.getObjectGuid(), "VF");
        VirtualHostSwitch vfHostSwitch = (VirtualHostSwitch) sessionUtils.getOrCreateObject(
                customerId,
                vfHostSwitchGuid,
                ObjectType.VIRTUAL_HOST_SWITCH,
                BaseCoreEntity.PropertyName._canonical.name());
        vfHostSwitch.setName(VeriflowVmwareConverterUtils.buildName(hostVirtualSwitch.getName(), hostData.getName()));
        if (hostData.getModelKey().getObjectType() == ObjectType.HOST.getNumber()) {
            vfHostSwitch.setHost(new Reference(hostData.getModelKey()));
            vfHostSwitch.setTransportNode(null);
        } else {
            if (edgeHostModelKey != null) {
                vfHostSwitch.setHost(new Reference(edgeHostModelKey));
                vfHostSwitch.setTransportNode(((NSXTFabricNode) hostData).getTransportNode());
            } else {
                vfHostSwitch.setHost(null);
                vfHostSwitch.setTransportNode(((NSXTFabricNode) hostData).getTransportNode());
            }
        }
        vfHostSwitch.setVendorType(VendorType.vmware.name());
        ModelKey vfHostSwitchModelKey = vfHostSwitch.getModelKey();
        if (vfHostSwitchModelKey == null) {
            vfHostSwitchModelKey = sessionUtils.getOrCreateModelKey(customerId, vfHostSwitchGuid, ObjectType.VIRTUAL_HOST_SWITCH);
            vfHostSwitch.setModelKey(vfHostSwitchModelKey);
        }
        return vfHostSwitch;
    }

    /**
     * Looks up distributed switches associated with the uuid under the given manager. It returns
     * null unless exactly one reference is found, so zero or several matches both skip the switch.
     */
    private DistributedVirtualSwitchData getVds(int cid,
                                                String vdsUuid,
                                                String managerId) throws Exception {
        Set<Reference> dvsRefs = iIdEntityAssociateService.getAssociatedReferences(
                cid,
                vdsUuid,
                ObjectType.DVS,
                managerId);

        if (NullOrEmpty.isTrue(dvsRefs)) {
            logger.error("No non-deleted VDS references found for maganer {} for customer {} vds uuid {}",
                    managerId, cid, vdsUuid);
            return null;
        }
        if (dvsRefs.size() != 1) {
            logger.error("More than one non-deleted VDS references {} found for vdsUUID {}, maganer {} for customer {}",
                    dvsRefs, vdsUuid, managerId, cid);
            return null;
        }
        Reference vdsRef = dvsRefs.iterator().next();
        return (DistributedVirtualSwitchData) session.get(vdsRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
    }

    private VCManager getVcManager(IEntity hostData) throws InterruptedException, ExecutionException {
        Reference manager = hostData.getManager();
        VCManager vc = (VCManager) session.get(manager.getModelKey(),
                BaseCoreEntity.PropertyName._canonical.name()).get();
        if (vc == null) {
            logger.error("vc manager not found for vc {}", manager.getModelKey());
            return null;
        }
        return vc;
    }

    /**
     * The guid joins the router's guid with the host or fabric node's vendor id, giving one router
     * object per router per node. It references the router's first logical router and sets the
     * tier type from the flag.
     */
    private VirtualHostRouter createVirtualHostRouter(int customerId,
                                                      IEntity hostData,
                                                      NSXTRouterDevice routerDevice,
                                                      ModelKey edgeHostModelKey,
                                                      boolean tier0Router) throws Exception {
        String vfHostRouterGuid = generateVeriflowGuid(routerDevice.getObjectGuid(), hostData.getVendorId());
        VirtualHostRouter vfHostRouter = (VirtualHostRouter) sessionUtils.getOrCreateObject(
                customerId,
                vfHostRouterGuid,
                ObjectType.VIRTUAL_HOST_ROUTER,
                BaseCoreEntity.PropertyName._canonical.name());
        vfHostRouter.setName(routerDevice.getName() + "-" + hostData.getName());
        if (hostData.getModelKey().getObjectType() == ObjectType.HOST.getNumber()) {
            vfHostRouter.setHost(new Reference(hostData.getModelKey()));
            vfHostRouter.setTransportNode(null);
        } else {
            if (edgeHostModelKey != null) {
                vfHostRouter.setHost(new Reference(edgeHostModelKey));
                vfHostRouter.setTransportNode(((NSXTFabricNode) hostData).getTransportNode());
            } else {
                vfHostRouter.setHost(null);
                vfHostRouter.setTransportNode(((NSXTFabricNode) hostData).getTransportNode());
            }
        }
        vfHostRouter.setVendorType(VendorType.vmware.name());
        Reference lrRef = routerDevice.getLogicalRouters().iterator().next();
        vfHostRouter.setLogicalRouter(new Reference(lrRef.getModelKey()));
        ModelKey vfHostRouterModelKey = vfHostRouter.getModelKey();

        if (vfHostRouterModelKey == null) {
            vfHostRouterModelKey = sessionUtils.getOrCreateModelKey(customerId, vfHostRouterGuid, ObjectType.VIRTUAL_HOST_ROUTER);
            vfHostRouter.setModelKey(vfHostRouterModelKey);
        }
        vfHostRouter.setType(tier0Router ? ObjectType.NSXT_TIER0_ROUTER_VALUE : ObjectType.NSXT_TIER1_ROUTER_VALUE);
        return vfHostRouter;
    }

    /**
     * Returns null when the router interface, its logical port, or that port's L2 network is
     * missing. The port is PT_LIF_SR if the interface's router or internal VRF is one of this
     * node's service-router VRFs, and PT_LIF_DR otherwise. It also stores a VirtualRouterPort
     * keyed by host guid and interface guid, such as "H-[R]".
     */
    private Port createRouterPort(Reference riRef,
                                  IEntity hostData,
                                  VirtualHostRouter vfHostRouter,
                                  Set<ModelKey> serviceRouterVrfMks,
                                  Pair<String, String> aclTableId) throws Exception {
        RouterInterface ri =
                (RouterInterface) session.get(riRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
        if (ri == null) {
            logger.info("RI not present {}", riRef.getModelKey());
            return null;
        }
        Port.Builder port = Port.newBuilder();
        Reference lportRef = ri.getSwitchPortBase();
        if (lportRef == null) {
            logger.error("Logical port is not present for {} port type {}", riRef.getModelKey(), ri.getRouterPortType());
            return null;
        }
        NSXTLogicalPort nsxtLogicalPort =
                (NSXTLogicalPort) session.get(lportRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
        if (nsxtLogicalPort == null) {
            logger.error("Logical port is not present for {} port type {}", lportRef.getModelKey(), ri.getRouterPortType());
            return null;
        }
        if (nsxtLogicalPort.getLayer2Network() == null) {
            logger.warn("L2 not set in LP {}", nsxtLogicalPort.getModelKey());
            return null;
        }
        String hostName = hostData.getName();
        // The next-hop interface name is the logical port's node-local name. resolveNextHopInfo
        // later matches it against switch ports of the same name on the same logical switch.
        String nextHopIntfName = VeriflowVmwareConverterUtils.buildName(nsxtLogicalPort.getName(), hostName);

        Port.PortType portType = (serviceRouterVrfMks.contains(ri.getRouter().getModelKey())
                || (ri.getInternalVrf() != null && serviceRouterVrfMks.contains(ri.getInternalVrf().getModelKey())))
                ? Port.PortType.PT_LIF_SR : Port.PortType.PT_LIF_DR;

        port
                .setName(VeriflowVmwareConverterUtils.buildName(ri.getName(), hostData.getName()))
                .setType(portType)
                .setNextHopInterfaceName(nextHopIntfName)
                .setHardwareAddress(ri.getPhysicalAddress())
                .setNetworkAddress(ri.getIPv4Address().getCidr())
                .setConnectedPortModelKey(lportRef.getModelKey().getKey())
                .setContextModelKey(ri.getModelKey().getKey());

        veriflowNsxTProgramUtils.setNetworkAttributes(nsxtLogicalPort.getLayer2Network().getModelKey(), port);

        // Add fw acl rule table ids to RI if RI is on centralized/service-router (edge node)
        if (aclTableId != null && portType == Port.PortType.PT_LIF_SR
                && ri.getRouterPortType() != null && EDGE_FW_PORT_TYPES.contains(ri.getRouterPortType())) {
            logger.debug("Adding gateway ACLs to RI {}", riRef.getModelKey());
            port
                    .setInboundAclRuleTableId(aclTableId.getLeft())
                    .setOutboundAclRuleTableId(aclTableId.getRight());
        }

        String guid = String.format("%s-[%s]", hostData.getObjectGuid(), ri.getObjectGuid());
        int customerId = riRef.getModelKey().getCustomerId();

        // The peer switch-port key uses the host guid and logical port guid in the same "%s-[%s]"
        // pattern, so it matches the key of that switch port.
        String peerPortGuid = String.format("%s-[%s]", hostData.getObjectGuid(), nsxtLogicalPort.getObjectGuid());
        ModelKey peerPortMk = sessionUtils.getOrCreateModelKey(customerId, peerPortGuid, ObjectType.VIRTUAL_SWITCH_PORT);

        VirtualRouterPort vrp = (VirtualRouterPort) sessionUtils.getOrCreateObject(customerId,
                guid, ObjectType.VIRTUAL_ROUTER_PORT, BaseCoreEntity.PropertyName._canonical.name());
        vrp.setName(VeriflowVmwareConverterUtils.buildName(ri.getName(), hostData.getName()));
        vrp.setDevice(new Reference(vfHostRouter.getModelKey()));
        vrp.setSwitchPortBase(new Reference(peerPortMk));
        vrp.setNumberedInterface(new Reference(ri.getModelKey()));
        vrp.setIpAddresses(Sets.newHashSet(ri.getIPv4Address()));
        vrp.setPhysicalAddress(ri.getPhysicalAddress());
        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), vrp, null);
        port.setModelKey(vrp.getModelKey().getKey());
        return port.build();
    }

    /**
     * A fabric node without a server reference yields null, which makes populateHostSwitchModel
     * skip the host node.
     */
    private HostData getHost(NSXTFabricNode fabricNode) throws Exception {
        if (fabricNode.getServer() == null) {
            logger.warn("Host ref set in fabricNode {}", fabricNode.getModelKey());
            return null;
        }
        return (HostData) session.get(fabricNode.getServer().getModelKey(), BaseCoreEntity.PropertyName._canonical.getName()).get();
    }

    private NSXTFabricNode getFabricNode(@NotNull NSXTTransportNode transportNode) throws Exception {
        if (transportNode.getFabricNode() == null) {
            logger.warn("Fabric node not set in tn {}", transportNode.getModelKey());
            return null;
        }
        return (NSXTFabricNode) session
                .get(transportNode.getFabricNode().getModelKey(), BaseCoreEntity.PropertyName._canonical.getName()).get();
    }

    /**
     * Sends one inventory-change message for all references in the old set but not the new one,
     * under the first removed key's customer and key. Example: old {p1,p2} and new {p2,p3} delete
     * p1 only. No removal means no message.
     */
    private java.util.Optional<SelfDescribingMessageDO> generatePortDeleteSdm(Set<Reference> oldPortRefs, Set<Reference> newPortRefs) {
        Set<Reference> deletedRefs = Sets.difference(oldPortRefs, newPortRefs);
        if (deletedRefs.isEmpty()) {
            return java.util.Optional.empty();
        }
        ModelKey firstKey = deletedRefs.iterator().next().getModelKey();
        Set<String> mks = deletedRefs.stream().map(ref -> ref.getModelKey().getKey()).collect(Collectors.toSet());
        logger.info("Deleting stale ports - {}", mks);
        SelfDescribingMessageDO deleteSdm = inventoryUtils.getInventoryChangeSDM(
                firstKey.getCustomerId(), this.getClass().getName(), mks, firstKey.getKey());
        return java.util.Optional.of(deleteSdm);
    }

    /**
     * Example: port guid "p1" of type PT_VMNIC gives "[VIRTUAL_SWITCH_PORT]-[VMNIC]-p1", and any
     * other type gives "[VIRTUAL_SWITCH_PORT]-p1". The marker keeps a VMNIC port from sharing a
     * guid with another port built from the same guid.
     */
    public static String getVirtualSwitchPortGuid(String portGuid, Port.PortType portType) {
        if (portType == Port.PortType.PT_VMNIC) {
            return String.format("[%s]-[VMNIC]-%s", ObjectType.VIRTUAL_SWITCH_PORT.name(), portGuid);
        }
        return String.format("[%s]-%s", ObjectType.VIRTUAL_SWITCH_PORT.name(), portGuid);
    }

    /**
     * Indexes ports by logical switch key and then by name: only PT_LP ports from switches, but
     * every router port. A port with a next-hop interface name but no next-hop device gets the
     * key, device name and device key of a same-named port on another device. The builders belong
     * to their parent builders, so the links end up in the devices built afterwards.
     */
    private void resolveNextHopInfo(Collection<HostVirtualSwitch.Builder> hostSwitches,
                                    Collection<HostLogicalRouter.Builder> hostRouters) {
        Map<String, Multimap<String, PortInfo>> lsMkToPortInfoMap = new HashMap<>();

        hostSwitches.forEach(hostVds -> {
            String hostVdsMk = hostVds.getModelKey();
            String hostVdsName = hostVds.getName();
            hostVds.getPortsBuilderList().forEach(port -> {
                // skip entries for generated port
                if (port.getType() != Port.PortType.PT_LP) {
                    return;
                }
                if (port.hasLogicalSwitchModelKey()) {
                    lsMkToPortInfoMap.computeIfAbsent(port.getLogicalSwitchModelKey(), k -> HashMultimap.create())
                            .put(port.getName(), new PortInfo(port, hostVdsName, hostVdsMk));
                } else {
                    logger.error("LogicalSwitch modelKey not set in port {} of VDS device {}",
                            port.getName(), hostVdsName);
                }
            });
        });
        hostRouters.forEach(hostRouter -> {
            String routerMk = hostRouter.getModelKey();
            String routerName = hostRouter.getName();
            hostRouter.getPortsBuilderList().forEach(port -> {
                if (port.hasLogicalSwitchModelKey()) {
                    lsMkToPortInfoMap.computeIfAbsent(port.getLogicalSwitchModelKey(), k -> HashMultimap.create())
                            .put(port.getName(), new PortInfo(port, routerName, routerMk));
                } else {
                    logger.error("LogicalSwitch modelKey not set in port {} of router device {}",
                            port.getName(), routerName);
                }
            });
        });

        lsMkToPortInfoMap.forEach((lsMk, portInfoMap) -> portInfoMap.values().forEach(portInfo -> {
            Port.Builder port = portInfo.getPort();
            // Next hop info already set for this port
            if (port.hasNextHopInterfaceName() && port.hasNextHopDeviceName()) {
                return;
            }
            if (!port.hasNextHopInterfaceName()) {
                logger.error("Next hop interface not set for port {} in device {}",
                        port.getName(), portInfo.getDeviceName());
                return;
            }
            // The name can appear on several devices, so the port's own device is excluded. If
            // more than one other device matches, the one picked depends on the multimap's
            // iteration order.
            PortInfo nextHopInfo = portInfoMap.get(port.getNextHopInterfaceName()).stream()
                    .filter(p -> !p.getDeviceMk().equals(portInfo.getDeviceMk()))
                    .findFirst()
                    .orElse(null);
            if (nextHopInfo == null) {
                logger.error("Invalid next hop interface name {} set for port {} in device {}",
                        port.getNextHopInterfaceName(), port.getName(), portInfo.getDeviceName());
                return;
            }
            port.setNextHopInterfaceModelKey(nextHopInfo.getPort().getModelKey());
            port.setNextHopDeviceName(nextHopInfo.getDeviceName());
            port.setNextHopDeviceModelKey(nextHopInfo.getDeviceMk());
        }));
    }

    /**
     * Holds a port builder with its device's name and model key. Lombok's generated equals and
     * hashCode cover all three fields, and HashMultimap uses them to drop exact duplicates under
     * one name.
     */
    @Data
    @AllArgsConstructor
    @EqualsAndHashCode
    @ToString
    private static class PortInfo {
        private Port.Builder port;
        private String deviceName;
        private String deviceMk;
    }
}
