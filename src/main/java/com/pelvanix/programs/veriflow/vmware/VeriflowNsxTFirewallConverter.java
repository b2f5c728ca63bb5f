/*
 * Converts one NSX-T manager's firewall configuration into shared ACL devices. The distributed
 * firewall rule set gets one device, and each router named by edge firewall rules gets its own
 * device. Rules are fetched and expanded concurrently through BatchOperation into AclEntry lists,
 * which DeviceAclInfo keys by sequence number. Source and destination members become IP object
 * groups, cached in objGrpMap and shared by every device built in the run. Once all rules of a
 * rule set are processed, each device gets inbound and outbound ACL lists plus the object groups
 * its entries reach, and is stored in the config store. createSharedDevices must run first,
 * because the rule-table-id getters read the dfwAclDeviceMk and routerMks it sets.
 */
package com.pelvanix.programs.veriflow.vmware;

import com.google.common.base.Stopwatch;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.BatchOperation;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.model.ModelVertex;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IPSet;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpAddressRange;
import com.pelvanix.model.core.NSGroup;
import com.pelvanix.model.core.NSXTFirewallConfigData;
import com.pelvanix.model.core.NSXTFirewallRuleData;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.PortRange;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.SecurityGroupRuntime;
import com.pelvanix.model.core.Service;
import com.pelvanix.model.core.ServiceGroup;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.veriflow.core.AclEntry;
import com.pelvanix.model.veriflow.core.AclList;
import com.pelvanix.model.veriflow.core.ContextEntry;
import com.pelvanix.model.veriflow.core.DdmApi;
import com.pelvanix.model.veriflow.core.Device;
import com.pelvanix.model.veriflow.core.IdRange;
import com.pelvanix.model.veriflow.core.ObjectGroup;
import com.pelvanix.model.veriflow.core.Util;
import com.pelvanix.model.veriflow.core.enums.AclListLayer;
import com.pelvanix.model.veriflow.core.enums.AclProtocolType;
import com.pelvanix.model.veriflow.core.enums.DeviceType;
import com.pelvanix.model.veriflow.core.enums.ObjectGroupType;
import com.pelvanix.model.veriflow.core.enums.RuleTableType;
import com.pelvanix.model.vmware.nsxt.core.NSXTManager;
import com.pelvanix.model.vmware.vcenter.core.FirewallAction;
import com.pelvanix.model.vmware.vcenter.core.FirewallDirection;
import com.pelvanix.model.vmware.vcenter.core.NSXRuleAppliedTo;
import com.pelvanix.model.vmware.vcenter.core.RuleSet;
import com.pelvanix.model.vmware.vcenter.core.RuleSetType;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.programs.store.vmware.nsxt.NSGroupEffectiveLPStore;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.utils.VfConfigStoreUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance is meant for one manager; its maps and device keys fill up during
 * createSharedDevices and are read afterwards by the getters.
 */
public class VeriflowNsxTFirewallConverter {
    private static final Logger logger = LoggerFactory.getLogger(VeriflowNsxTFirewallConverter.class);

    /**
     * The %s takes the left value of the manager/vendor-id pair. The resulting string, together
     * with the manager id, forms the GUID whose object id becomes the shared device key.
     */
    public static final String DEVICE_VENDOR_ID_FORMAT = "[%s]-[VF_SHARED_ACL_DEVICE]";
    private static final String DFW_DEVICE_NAME = "DFW";
    /**
     * Fallback passed to the policy manager when no customer-specific limit is configured. A
     * firewall with more rules than the limit gets no devices at all.
     */
    private static final int DEFAULT_FW_COUNT_LIMIT = 5000;

    private final IReadSession session;
    private final ModelGraph modelGraph;
    private final ListeningExecutorService executor;
    private final IPolicyManager policyManager;
    private final ModelKey managerMk;
    /**
     * Maps an object group name to its group. It holds single-entity groups, named by the entity's
     * key, and multi-member wrapper groups, named hash_index. Concurrent rule tasks and both rule
     * sets share it, so an entity referenced by many rules is resolved to IPs only once.
     */
    private final Map<String, ObjectGroup> objGrpMap = new ConcurrentHashMap<>();
    /**
     * Maps a murmur3 hash of a member set to the names of wrapper groups with that hash. It is a
     * list because different member sets can collide on the 32-bit hash; the list position becomes
     * the name suffix.
     */
    private final Map<Integer, List<String>> hashToObjGrpNameMap = new ConcurrentHashMap<>();
    /**
     * Consulted only for NSGroups whose members are not all of the switch/port kinds, to get their
     * effective logical ports directly.
     */
    private final NSGroupEffectiveLPStore nsgLpStore;
    /**
     * Set as soon as an NSX_STANDARD rule set starts processing and reset to null on failure.
     * While it is null, getDistributedFirewallAclRuleTableIds returns null.
     */
    private ModelKey dfwAclDeviceMk;
    /**
     * Holds the routers that had at least one usable edge rule. createEdgeFirewallDevices replaces
     * it with the key set of its per-run map, and a failure clears it.
     */
    private Set<ModelKey> routerMks = new HashSet<>();

    public VeriflowNsxTFirewallConverter(ModelKey managerMk, IReadSession session, Schema schema,
                                         ListeningExecutorService executor, IPolicyManager policyManager) {
        this.managerMk = managerMk;
        this.session = session;
        this.executor = executor;
        this.policyManager = policyManager;
        // Graph over the same session, used only by execTraversal to walk from logical ports and
        // switches to their numbered interfaces.
        modelGraph = new ModelGraph(session, schema);
        nsgLpStore = new NSGroupEffectiveLPStore(session.getConfigStore().getKeyValStore());
    }

    /**
     * Returns the keys of all devices created: the DFW device, if any, plus one per router. It
     * returns an empty set when the manager or its firewall config is missing, or when the rule
     * count exceeds the policy limit. If any rule set throws, both the DFW key and the router set
     * are reset, so the returned set and the later getters report no devices.
     */
    public Set<ModelKey> createSharedDevices() throws Exception {
        // The session future is awaited here, so this call blocks until the canonical manager
        // entity is loaded or found absent.
        NSXTManager manager = session.<NSXTManager>get(managerMk, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (manager == null || manager.getFirewall() == null) {
            logger.error("Manager does not exist {}", managerMk);
            return Collections.emptySet();
        }

        ModelKey fwMk = manager.getFirewall().getModelKey();
        NSXTFirewallConfigData fwConfig = session.<NSXTFirewallConfigData>get(fwMk, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (fwConfig == null) {
            logger.error("Firewall does not exist {}", fwMk);
            return Collections.emptySet();
        }

        // The limit is checked before any rule is fetched. For example, 6000 rules against the
        // default limit of 5000 returns an empty set without touching any rule.
        int fwRuleCount = fwConfig.getRuleCount();
        int fwRuleCountLimit = getFirewallRuleCountProtectionLimit(fwMk.getCustomerId());
        if (fwRuleCount > fwRuleCountLimit) {
            logger.error("Firewall-rule count protection limit exceeded. Count= {}, limit= {}", fwRuleCount, fwRuleCountLimit);
            return Collections.emptySet();
        }

        logger.info("Started firewall device creation for manager {} and firewall {}", managerMk, fwMk);
        Stopwatch stopwatch = Stopwatch.createStarted();

        try {
            // Rule sets are processed one after another; only the rules inside a set run in
            // parallel. Unknown rule set types are logged and skipped rather than failing the run.
            for (RuleSet ruleSet : fwConfig.getRuleSets()) {
                RuleSetType ruleSetType = ruleSet.getType();
                if (ruleSetType == RuleSetType.NSX_STANDARD) {
                    createDistributedFirewallDevice(ruleSet);
                } else if (ruleSetType == RuleSetType.NSXT_EDGE_FIREWALL) {
                    createEdgeFirewallDevices(ruleSet);
                } else {
                    logger.error("Unsupported ruleSet type {}", ruleSetType);
                }
            }
        } catch (Exception e) {
            logger.error("Error creating firewall devices for manager {}", managerMk, e);
            dfwAclDeviceMk = null;
            routerMks.clear();
        }

        logger.info("Completed firewall device creation for manager {}. Took {} millis", managerMk,
                stopwatch.elapsed(TimeUnit.MILLISECONDS));

        // Router device keys are derived again with the same getAclSharedDeviceMk call that
        // createEdgeFirewallDevices used, so they match the stored devices.
        Set<ModelKey> deviceMks = routerMks.stream()
                .map(routerMk -> getAclSharedDeviceMk(routerMk, session.getConfigStore()))
                .collect(Collectors.toSet());
        if (dfwAclDeviceMk != null) {
            deviceMks.add(dfwAclDeviceMk);
        }

        return deviceMks;
    }

    /**
     * Returns the (inbound, outbound) rule table ids of the DFW device for a vnic. It returns null
     * when no DFW device exists or when VmwareUtils reports that the vnic's VM is not behind the
     * firewall.
     */
    public Pair<String, String> getDistributedFirewallAclRuleTableIds(Vnic vnic) {
        if (dfwAclDeviceMk == null) {
            return null;
        }
        ModelKey vmMk = vnic.getVirtualMachine().getModelKey();
        boolean behindFirewall = new VmwareUtils(session).isVmBehindFirewall(vmMk);
        if (behindFirewall) {
            // The left value is the inbound table (outbound=false) and the right value is the
            // outbound table, matching the Pair order.
            String inAclRuleTableId = getAclRuleTableId(dfwAclDeviceMk, false);
            String outAclRuleTableId = getAclRuleTableId(dfwAclDeviceMk, true);

            return Pair.of(inAclRuleTableId, outAclRuleTableId);
        } else {
            logger.info("Vnic is not behind firewall - {}", vnic.getModelKey());
            return null;
        }
    }

    /**
     * Returns the (inbound, outbound) rule table ids of a router's edge firewall device. It
     * returns null for routers that had no usable edge rule in the last run.
     */
    public Pair<String, String> getGatewayFirewallAclRuleTableIds(ModelKey routerMk) {
        if (routerMks.contains(routerMk)) {
            ModelKey deviceMk = getAclSharedDeviceMk(routerMk, session.getConfigStore());
            String inAclRuleTableId = getAclRuleTableId(deviceMk, false);
            String outAclRuleTableId = getAclRuleTableId(deviceMk, true);
            return Pair.of(inAclRuleTableId, outAclRuleTableId);
        }
        return null;
    }

    /**
     * The device key serves as both of the first two arguments, and the ACL names match the
     * AclList names createAclDevice gives each device. For example, outbound=true yields the
     * IP_ACL_OUT table named SHARED_ACL_OUT on that device.
     */
    public static String getAclRuleTableId(ModelKey deviceMk, boolean outbound) {
        String aclName = outbound ? "SHARED_ACL_OUT" : "SHARED_ACL_IN";
        RuleTableType ruleTableType = outbound ? RuleTableType.IP_ACL_OUT : RuleTableType.IP_ACL_IN;
        return Device.getRuleTableId(deviceMk.getKey(), deviceMk.getKey(), ruleTableType, aclName).toString();
    }

    /**
     * The limit is read for the given customer, with 5000 passed as a long default, and narrowed
     * back to int.
     */
    private int getFirewallRuleCountProtectionLimit(int cid) {
        return policyManager.getSystemValue(cid, IPolicyManager.NAMESPACE.POLICY.value,
                IPolicyManager.PROPERTY.VF_NSXT_FW_RULES_LIMIT.value, (long) DEFAULT_FW_COUNT_LIMIT).intValue();
    }

    /**
     * Builds the single DFW device, whose key is derived from the firewall key. All rules share
     * one DeviceAclInfo; they are processed concurrently, and their order is restored by sequence
     * number when the device is built.
     */
    private void createDistributedFirewallDevice(RuleSet dfwRuleSet) throws Exception {
        Set<Reference> dfwRuleRefs = dfwRuleSet.getRules();

        logger.info("Processing DFW rules with count - {}", dfwRuleRefs.size());

        // Assigned before any rule is processed, so on failure createSharedDevices must reset it
        // explicitly.
        dfwAclDeviceMk = getAclSharedDeviceMk(dfwRuleSet.getFirewall().getModelKey(), session.getConfigStore());
        DeviceAclInfo aclInfo = new DeviceAclInfo(dfwAclDeviceMk);
        BatchOperation batchOperation = new BatchOperation(executor, logger);

        for (Reference fwRuleRef : dfwRuleRefs) {
            batchOperation.submit(() -> {
                NSXTFirewallRuleData fwRule = getFwRuleAndValidate(fwRuleRef);
                if (fwRule == null) {
                    return;
                }
                processFirewallRule(fwRule, aclInfo);
            });
        }
        // Waits for every rule task. The device must not be built before this point, because its
        // entry lists would then be incomplete.
        batchOperation.complete();

        // The DFW device is always named DFW, whatever the firewall is called.
        createAclDevice(dfwAclDeviceMk, DFW_DEVICE_NAME, aclInfo);
    }

    /**
     * Groups edge rules by the router their appliedTo resolves to and builds one device per
     * router. Rules without a resolvable router are skipped.
     */
    private void createEdgeFirewallDevices(RuleSet edgeRuleSet) throws Exception {
        Set<Reference> edgeRuleRefs = edgeRuleSet.getRules();

        logger.info("Processing edge firewall rules with count - {}", edgeRuleRefs.size());

        Map<ModelKey, DeviceAclInfo> routerAclInfoMap = new ConcurrentHashMap<>();
        BatchOperation batchOperation = new BatchOperation(executor, logger);

        for (Reference fwRuleRef : edgeRuleRefs) {
            batchOperation.submit(() -> {
                NSXTFirewallRuleData fwRule = getFwRuleAndValidate(fwRuleRef);
                if (fwRule == null) {
                    return;
                }

                ModelKey routerMk = getAppliedToRouterMk(fwRule.getAppliedTo());

                if (routerMk == null) {
                    logger.warn("Router not set in edge rule appliedTo for {}. Skipping", fwRuleRef.getModelKey());
                    return;
                }

                // computeIfAbsent on the concurrent map ensures that tasks handling rules of the
                // same router share one DeviceAclInfo and one derived device key.
                DeviceAclInfo aclInfo = routerAclInfoMap.computeIfAbsent(routerMk,
                        k -> new DeviceAclInfo(getAclSharedDeviceMk(routerMk, session.getConfigStore())));

                processFirewallRule(fwRule, aclInfo);
            });
        }
        batchOperation.complete();

        // From here on, routerMks is a view of this map's keys; getGatewayFirewallAclRuleTableIds
        // and createSharedDevices read it.
        routerMks = routerAclInfoMap.keySet();
        for (ModelKey routerMk : routerMks) {
            // The second batch builds one device per router, named after the router's _name
            // property. It runs only after all rules have been added.
            batchOperation.submit(() -> {
                String routerName = (String) Futures.getUnchecked(session.retrieve(routerMk,
                        BaseCoreEntity.PropertyName._name.name()));
                DeviceAclInfo aclInfo = routerAclInfoMap.get(routerMk);
                createAclDevice(aclInfo.getDeviceMK(), routerName, aclInfo);
            });
        }
        batchOperation.complete();
    }

    /**
     * Derives a stable device key for a firewall or router. For example, a pair (X, M) gives
     * vendor id "[X]-[VF_SHARED_ACL_DEVICE]" and a GUID from that vendor id and M. The object id
     * is resolved through getOrCreateObjectIdWithStatus under the input's customer id, and the
     * key's type is VF_FIREWALL.
     */
    public static ModelKey getAclSharedDeviceMk(ModelKey fwOrRouterMk, ConfigStore configStore) {
        Pair<String, String> managerVendorIdPair = VfConfigStoreUtils.getManagerVendorIdPair(fwOrRouterMk, configStore);
        String vendorId = String.format(DEVICE_VENDOR_ID_FORMAT, managerVendorIdPair.getLeft());
        String managerId = managerVendorIdPair.getRight();
        String guid = new GenericGuid(vendorId, managerId).getGuid();

        int cid = fwOrRouterMk.getCustomerId();
        // Blocks on the config store future. A failure surfaces as an unchecked exception from
        // Futures.getUnchecked.
        long oid = Futures.getUnchecked(configStore.getOrCreateObjectIdWithStatus(cid, guid)).getLeft();

        return new ModelKey(cid, ObjectType.VF_FIREWALL_VALUE, oid);
    }

    /**
     * Returns null for a rule that is not yet stored or is disabled, so callers skip it without
     * creating entries.
     */
    private NSXTFirewallRuleData getFwRuleAndValidate(Reference fwRuleRef) {
        ModelKey fwRuleMk = fwRuleRef.getModelKey();
        NSXTFirewallRuleData fwRule = fetchEntity(fwRuleMk, BaseCoreEntity.PropertyName._canonical);
        if (fwRule == null) {
            logger.warn("Firewall rule not yet created - {}. Skipping", fwRuleMk);
            return null;
        }

        if (fwRule.isDisabled()) {
            logger.debug("Ignoring disabled rule {}", fwRuleMk);
            return null;
        }
        return fwRule;
    }

    /**
     * Turns one rule into ACL entries on a device. A base entry gets the rule's context, object
     * group names for non-any sources and destinations, the allow flag, and, for DFW rules only,
     * the applied-to switches and ports. The base entry is then expanded to one entry per protocol
     * and placed into direction lists. DFW rules land in swapped lists (IN goes to
     * SHARED_ACL_OUT); edge rules land in matching lists. Allowed stateful rules also add reverse
     * entries.
     */
    private void processFirewallRule(NSXTFirewallRuleData fwRule, DeviceAclInfo deviceAclInfo) throws Exception {
        AclEntry baseAclEntry = new AclEntry();
        DdmApi.addContext(baseAclEntry, new ContextEntry(fwRule.getModelKey()));

        // When the rule matches any source, no source group is set on the entry.
        if (!fwRule.isAnySource()) {
            String srcIpObjGrpName = createIpObjectGroup(fwRule.getSources());
            DdmApi.setSourceIpObjectGroupName(baseAclEntry, srcIpObjGrpName);
        }

        if (!fwRule.isAnyDestination()) {
            String dstIpObjGrpName = createIpObjectGroup(fwRule.getDestinations());
            DdmApi.setDestinationIpObjectGroupName(baseAclEntry, dstIpObjGrpName);
        }

        // Only ALLOW and ACCEPT produce an allowing entry; every other action becomes a deny
        // entry.
        boolean allowed = (fwRule.getAction() == FirewallAction.ALLOW || fwRule.getAction() == FirewallAction.ACCEPT);
        DdmApi.setAllowed(baseAclEntry, allowed);

        // Edge rules are recognised only by the exact firewall type string "Edge Firewall". Their
        // appliedTo is skipped here because it was already used to choose the per-router device.
        boolean isEdgeRule = fwRule.getFirewallType() != null && fwRule.getFirewallType().equals("Edge Firewall");
        if (!isEdgeRule && !fwRule.isAnyAppliedTo()) {
            // Applied-to entities are reduced to logical switches and ports, expanding NSGroups.
            // Routers and IP sets among them contribute nothing.
            Set<ModelKey> appliedToMks = extractLsAndLpMks(getAppliedToMks(fwRule.getAppliedTo()));
            DdmApi.setAclAppliedTo(baseAclEntry, appliedToMks);
        }

        List<AclEntry> expandedAclEntries = new ArrayList<>();

        // Services are merged per protocol. For example, TCP 80, TCP 443 and UDP 53 give two
        // entries: TCP with destination ports {80, 443} and UDP with {53}. If every service is
        // skipped or missing, the loop adds nothing and the rule yields no entries. A rule with
        // any service keeps the base entry, with no protocol set.
        if (!fwRule.isAnyService()) {
            Collection<PortProtocolInfo> portProtocolInfos = getPortProtocolInfos(fwRule.getServices());
            for (PortProtocolInfo portProtocolInfo : portProtocolInfos) {
                AclEntry expandedAclEntry = cloneAclEntry(baseAclEntry);
                DdmApi.setProtocolType(expandedAclEntry, portProtocolInfo.getProtocol());
                DdmApi.setSrcPortRanges(expandedAclEntry, portProtocolInfo.getSrcPortRanges());
                DdmApi.setDstPortRanges(expandedAclEntry, portProtocolInfo.getDstPortRanges());
                expandedAclEntries.add(expandedAclEntry);
            }
        } else {
            expandedAclEntries.add(baseAclEntry);
        }

        // INOUT counts as both directions, so such a rule fills both lists.
        boolean bothDirection = (fwRule.getDirection() == FirewallDirection.INOUT);
        boolean inDirection = (fwRule.getDirection() == FirewallDirection.IN) || bothDirection;
        boolean outDirection = (fwRule.getDirection() == FirewallDirection.OUT) || bothDirection;
        int seqNum = fwRule.getSequenceNumber();

        List<AclEntry> inboundAclEntries = new ArrayList<>();
        List<AclEntry> outboundAclEntries = new ArrayList<>();

        // This condition sends DFW IN rules and edge OUT rules to the outbound list.
        if ((inDirection && !isEdgeRule) || (outDirection && isEdgeRule)) {
            outboundAclEntries.addAll(expandedAclEntries);
        }

        if ((outDirection && !isEdgeRule) || (inDirection && isEdgeRule)) {
            // For INOUT rules the inbound list gets clones. The same objects would otherwise sit
            // in both lists, and the id computed for one list would be held on the object shared
            // with the other.
            if (bothDirection) {
                List<AclEntry> clonedAclEntries = expandedAclEntries.stream()
                        .map(this::cloneAclEntry)
                        .collect(Collectors.toList());
                inboundAclEntries.addAll(clonedAclEntries);
            } else {
                inboundAclEntries.addAll(expandedAclEntries);
            }
        }

        ModelKey deviceMK = deviceAclInfo.getDeviceMK();
        // Entry ids depend on the device key and the list name, so they are computed only after
        // each entry's list is known.
        computeIdForAcls(inboundAclEntries, deviceMK.getKey(), "SHARED_ACL_IN");
        computeIdForAcls(outboundAclEntries, deviceMK.getKey(), "SHARED_ACL_OUT");

        // For an allowed stateful rule, each inbound entry gets a reverse entry in the outbound
        // list, and each outbound entry gets one in the inbound list. The reverse entries are
        // added under the same sequence number before the forward entries, so they come first
        // within that bucket.
        if (allowed && fwRule.isStateful()) {
            List<AclEntry> outStatefulReverseAclEntries = inboundAclEntries.stream()
                    .map(DdmApi::createStatefulAclEntry)
                    .collect(Collectors.toList());
            computeIdForAcls(outStatefulReverseAclEntries, deviceMK.getKey(), "SHARED_ACL_OUT");
            deviceAclInfo.addOutboundAclEntries(seqNum, outStatefulReverseAclEntries);

            List<AclEntry> inStatefulReverseAclEntries = outboundAclEntries.stream()
                    .map(DdmApi::createStatefulAclEntry)
                    .collect(Collectors.toList());
            computeIdForAcls(inStatefulReverseAclEntries, deviceMK.getKey(), "SHARED_ACL_IN");
            deviceAclInfo.addInboundAclEntries(seqNum, inStatefulReverseAclEntries);
        }

        // Empty lists are ignored by DeviceAclInfo, so a one-direction rule leaves the other
        // list's bucket untouched.
        deviceAclInfo.addInboundAclEntries(seqNum, inboundAclEntries);
        deviceAclInfo.addOutboundAclEntries(seqNum, outboundAclEntries);

        logger.debug("Adding ACLEntry for rule mk={}, name='{}', seqNum={}, expandedRuleCount={}",
                fwRule.getModelKey(), fwRule.getName(), seqNum, expandedAclEntries.size());
    }

    /**
     * Assigns each entry its id for the given device and list name.
     */
    private void computeIdForAcls(List<AclEntry> aclEntries, String deviceMK, String aclListName) {
        aclEntries.forEach(e -> DdmApi.computeIdForAclEntry(e, deviceMK, aclListName));
    }

    /**
     * Builds and stores one shared device. Its key serves as the device id, and the vendor-id pair
     * supplies the vendor fields. It gets two IP ACL lists filled in sequence-number order, plus
     * the object groups those entries reach. Its timestamp is the session init time, so every
     * device stored in the session carries the same timestamp.
     */
    private void createAclDevice(ModelKey deviceMk, String deviceName, DeviceAclInfo aclInfo) throws Exception {
        Pair<String, String> managerVendorIdPair = VfConfigStoreUtils.getManagerVendorIdPair(deviceMk,
                session.getConfigStore());

        long ts = session.getSessionInitTime();
        // The second argument is generated only from the customer id string, so every device built
        // for one customer receives the same generated UUID.
        Device device = new Device(deviceMk.getKey(),
                Device.generateDeterministicUuid(String.valueOf(deviceMk.getCustomerId())),
                deviceMk.getKey(),
                managerVendorIdPair.getLeft(),
                DeviceType.DT_SHARED_DEVICE,
                VendorType.vmware.name(),
                deviceName,
                null,
                String.valueOf(ts));
        DdmApi.setVendorIdOverride(device, managerVendorIdPair.getRight());
        DdmApi.setL2BroadcastEnabled(device.getDetails(), false);

        // Each list is flattened in ascending sequence-number order. Within one sequence number,
        // entries keep the order in which they were added.
        List<AclEntry> inboundAclEntries = aclInfo.getOrderedInboundAclEntries();
        List<AclEntry> outboundAclEntries = aclInfo.getOrderedOutboundAclEntries();

        AclList inboundAclList = new AclList("", AclListLayer.IP, "SHARED_ACL_IN");
        DdmApi.addAcl(device, inboundAclList, null);
        DdmApi.addAclEntriesToAclList(device, inboundAclEntries, inboundAclList, false);

        AclList outboundAclList = new AclList("", AclListLayer.IP, "SHARED_ACL_OUT");
        DdmApi.addAcl(device, outboundAclList, null);
        DdmApi.addAclEntriesToAclList(device, outboundAclEntries, outboundAclList, false);

        // Only the groups referenced by this device's entries, including nested members, are
        // attached, even though objGrpMap holds the groups of every device in the run.
        List<ObjectGroup> objectGroups = getObjectGroups(inboundAclEntries, outboundAclEntries);
        DdmApi.setObjectGroups(device, objectGroups);

        VfConfigStoreUtils.storeDeviceAsVendorObject(managerMk.getCustomerId(), device, ts, session.getConfigStore());
        logger.info("Created firewall device with mk {} and name '{}', " +
                        "with Inbound ACL count={}, Outbound ACL count={}, ObjectGroup count={}",
                deviceMk, deviceName, inboundAclEntries.size(), outboundAclEntries.size(), objectGroups.size());
    }

    /**
     * Collects every group name used as a source or destination in either list, expanded through
     * nested members. The set removes duplicates before each name is looked up in objGrpMap.
     */
    private List<ObjectGroup> getObjectGroups(List<AclEntry> inboundAclEntries, List<AclEntry> outboundAclEntries) {
        Set<String> objectGroupNames = new HashSet<>();

        for (AclEntry aclEntry : inboundAclEntries) {
            objectGroupNames.addAll(extractObjectGroupNames(aclEntry.getSourceIpObjectGroupName()));
            objectGroupNames.addAll(extractObjectGroupNames(aclEntry.getDestinationIpObjectGroupName()));
        }

        for (AclEntry aclEntry : outboundAclEntries) {
            objectGroupNames.addAll(extractObjectGroupNames(aclEntry.getSourceIpObjectGroupName()));
            objectGroupNames.addAll(extractObjectGroupNames(aclEntry.getDestinationIpObjectGroupName()));
        }

        return objectGroupNames.stream()
                .map(objGrpMap::get)
                .collect(Collectors.toList());
    }

    /**
     * Returns the name plus the names of all groups nested under it, recursively; a null name
     * gives an empty set. For example, wrapper "h_0" with members "a" and "b" gives {"h_0", "a",
     * "b"}. Single-entity groups list no nested groups, which ends the recursion.
     */
    private Set<String> extractObjectGroupNames(String objectGroupName) {
        if (objectGroupName == null) {
            return new HashSet<>();
        }

        Set<String> childObjectGroupNames = objGrpMap.get(objectGroupName).getObjectGroups()
                .stream()
                .flatMap(memberObjGrpName -> extractObjectGroupNames(memberObjGrpName).stream())
                .collect(Collectors.toSet());

        Set<String> objectGroupNames = new HashSet<>();
        objectGroupNames.add(objectGroupName);
        objectGroupNames.addAll(childObjectGroupNames);
        return objectGroupNames;
    }

    /**
     * Returns the name of one IP object group covering all members, or null for an empty set. A
     * single member is used directly as its own group, named by its key. Several members get a
     * wrapper group that lists each member's group by name and is reused for an identical member
     * set. For example, the object ids {7, 3} hash as [3, 7] to h; the first such set is named
     * "h_0", a different set with the same hash becomes "h_1", and {3, 7} again returns "h_0".
     */
    private String createIpObjectGroup(Set<Reference> memberRefs) {
        if (memberRefs.isEmpty()) {
            return null;
        }

        if (memberRefs.size() == 1) {
            ModelKey memberMk = memberRefs.iterator().next().getModelKey();
            String objGroupName = memberMk.getKey();
            // The member is resolved to IPs only the first time its key is seen, across all
            // threads and rule sets.
            objGrpMap.computeIfAbsent(objGroupName, k -> createIpObjectGroup(memberMk));

            return objGroupName;
        }

        // Hashing the object ids narrows the search to the few groups that could match, so it is
        // not necessary to compare against every existing group.
        Integer objGrpHash = computeObjectGroupHashFromMembers(memberRefs);
        MutableObject objGrpNameMutable = new MutableObject();

        // ConcurrentHashMap.compute runs this function atomically for the hash key. Two tasks with
        // the same member set therefore cannot both create a wrapper, and they agree on a single
        // name.
        hashToObjGrpNameMap.compute(objGrpHash, (o1, objGrpNames) -> {
            if (objGrpNames == null) {
                objGrpNames = new ArrayList<>();
            }

            // Reuse an existing group with the same members
            for (String existingObjGrpName : objGrpNames) {
                if (objectGroupExistsForMembers(memberRefs, Collections.singletonList(existingObjGrpName))) {
                    objGrpNameMutable.setValue(existingObjGrpName);
                    return objGrpNames;
                }
            }

            // The suffix is the list size before this group is appended, so names under one hash
            // run 0, 1, 2 and so on.
            String objGrpName = objGrpHash + "_" + objGrpNames.size();
            ObjectGroup objGrp = new ObjectGroup(objGrpName);
            DdmApi.setType(objGrp, ObjectGroupType.IP);

            for (Reference memberRef : memberRefs) {
                ModelKey memberMk = memberRef.getModelKey();
                String memberObjGrpName = memberMk.getKey();
                objGrpMap.computeIfAbsent(memberObjGrpName, k -> createIpObjectGroup(memberMk));
                DdmApi.addObjectGroup(objGrp, memberObjGrpName);
            }

            // The group is published in objGrpMap before its name is recorded under the hash, so
            // later lookups by name find it.
            objGrpMap.putIfAbsent(objGrpName, objGrp);
            objGrpNames.add(objGrpName);

            objGrpNameMutable.setValue(objGrpName);
            return objGrpNames;
        });

        // Every path through the compute function sets this value, so a wrapper name is always
        // returned for non-empty input.
        return (String) objGrpNameMutable.getValue();
    }

    /**
     * Builds the group for one entity, named by its key, from IPs resolved according to its object
     * type. IP sets use their addresses and ranges, NSGroups use runtime IPs, and logical ports
     * and switches use vnic host addresses. Missing entities and unsupported types still yield a
     * group, just with no addresses, and callers cache it.
     */
    private ObjectGroup createIpObjectGroup(ModelKey mk) {
        ObjectType ot = ObjectType.forNumber(mk.getObjectType());

        Set<String> ips = new HashSet<>();
        switch (ot) {
            case NSXT_IPSET:
            case IP_COLLECTION:
                IPSet ipset = fetchEntity(mk, BaseCoreEntity.PropertyName._canonical);
                if (ipset != null) {
                    ips = convertIpAndIpRanges(ipset.getIpAddresses(), ipset.getIpAddressRanges());
                } else {
                    logger.warn("IPSet not yet created {}", mk);
                }
                break;
            case NSGROUP:
                NSGroup nsg = fetchEntity(mk, BaseCoreEntity.PropertyName._canonical);
                if (nsg == null) {
                    logger.warn("NSG not yet created {}", mk);
                    break;
                }

                // If the NSGroup is associated with a policy group, runtime IPs are read from that
                // policy group; otherwise they are read from the NSGroup itself. When several
                // policy groups are associated, any one of them may be picked.
                ModelKey policyGrpMk = nsg.getAssociatedSecurityGroups().stream()
                        .map(Reference::getModelKey)
                        .filter(sgMk -> sgMk.getObjectType() == ObjectType.POLICY_GROUPS_VALUE)
                        .findAny().orElse(null);

                ModelKey sgRuntimeMk = policyGrpMk != null ? policyGrpMk : mk;
                SecurityGroupRuntime sgRuntime = fetchEntity(sgRuntimeMk, BaseCoreEntity.PropertyName._runtime);
                if (sgRuntime != null) {
                    ips = convertIpAndIpRanges(sgRuntime.getIps(), sgRuntime.getIpRanges());
                } else {
                    logger.warn("NSG or Policy Group runtime not yet created {}", mk);
                }
                break;
            case NSXT_LOGICAL_PORT:
                // For a port, the traversal follows numberedInterface; for a switch, it first goes
                // through switchPortBases to reach each port's interfaces.
                ips = getVnicIpsByTraversal(mk, "numberedInterface");
                break;
            case NSXT_LOGICAL_SWITCH:
                ips = getVnicIpsByTraversal(mk, "switchPortBases.numberedInterface");
                break;
            default:
                logger.error("Unsupported entity {}", mk);
        }

        ObjectGroup objGrp = new ObjectGroup(mk.getKey());
        DdmApi.setType(objGrp, ObjectGroupType.IP);
        ips.forEach(ip -> DdmApi.addIpAddress(objGrp, ip));
        return objGrp;
    }

    /**
     * Collects address CIDR strings, and replaces each range with the list of prefixes covering
     * it. Null or empty inputs add nothing. A range that fails to convert is logged and left out
     * while the others are still added.
     */
    private Set<String> convertIpAndIpRanges(Set<IpAddress> ipAddrs, Set<IpAddressRange> ipRanges) {
        Set<String> ips = new HashSet<>();
        if (NullOrEmpty.isFalse(ipAddrs)) {
            for (IpAddress ip : ipAddrs) {
                ips.add(ip.getCidr());
            }
        }

        if (NullOrEmpty.isFalse(ipRanges)) {
            for (IpAddressRange ipRange : ipRanges) {
                List<String> prefixList = null;
                try {
                    prefixList = Util.prefixListFromIpRange(IpAddressUtils.longToIp(ipRange.getStart()),
                            IpAddressUtils.longToIp(ipRange.getEnd()));
                } catch (Exception e) {
                    logger.error("Error while parsing IP range {}", ipRange.getIpRangeString(), e);
                }

                if (prefixList != null) {
                    ips.addAll(prefixList);
                }
            }
        }
        return ips;
    }

    /**
     * True when any named group's nested member names equal the member keys of the references. The
     * comparison uses sets, so member order does not matter.
     */
    private boolean objectGroupExistsForMembers(Set<Reference> memberRefs, List<String> objectGroupNames) {
        Set<String> expectedMemberNames = memberRefs.stream()
                .map(ref -> ref.getModelKey().getKey())
                .collect(Collectors.toSet());

        return objectGroupNames.stream().anyMatch(name -> {
            ObjectGroup objGrp = objGrpMap.get(name);
            Set<String> memberNames = new HashSet<>(objGrp.getObjectGroups());
            return expectedMemberNames.equals(memberNames);
        });
    }

    /**
     * Object ids are sorted first so the iteration order of the set does not change the hash.
     * The hash function is unseeded, so these names are stable across runs.
     */
    private Integer computeObjectGroupHashFromMembers(Set<Reference> memberRefs) {
        final List<Long> oids = memberRefs.stream()
                .map(ref -> ref.getModelKey().getObjectId())
                .sorted()
                .collect(Collectors.toList());
        // Each object id contributes its eight bytes to a 32-bit murmur3 hash. Different member
        // sets can therefore still share a value, which the list in hashToObjGrpNameMap absorbs.
        Hasher hasher = Hashing.murmur3_32().newHasher();
        for (Long oid : oids) {
            hasher = hasher.putLong(oid);
        }
        return hasher.hash().asInt();
    }

    // Recursively process NSGroup and extract logical switches and ports from them
    private Set<ModelKey> extractLsAndLpMks(Set<ModelKey> mks) {
        // The result contains only switch and port keys, collected from the given keys and from
        // the NSGroups among them.
        Set<ModelKey> lsAndLpMks = new HashSet<>();

        for (ModelKey mk : mks) {
            ObjectType ot = ObjectType.valueOf(mk.getObjectType());

            switch (ot) {
                case NSGROUP:
                    NSGroup nsg = fetchEntity(mk, BaseCoreEntity.PropertyName._canonical);
                    if (nsg == null) {
                        logger.warn("NSGroup not yet created {}", mk);
                        break;
                    }

                    // When any member has an object type other than 802 or a logical port, the
                    // group's effective logical ports come from nsgLpStore. Only when all members
                    // are of those two kinds are the members themselves expanded recursively.
                    boolean containsNonLsLpMembers = nsg.getMembers().stream().anyMatch(ref -> {
                        int memberOt = ref.getModelKey().getObjectType();
                        return memberOt != 802 &&
                                memberOt != ObjectType.NSXT_LOGICAL_PORT_VALUE;
                    });
                    if (containsNonLsLpMembers) {
                        lsAndLpMks.addAll(nsgLpStore.get(mk));
                    } else {
                        Set<ModelKey> nsgLsAndLpMks = extractLsAndLpMks(Reference.toModelKeys(nsg.getMembers()));
                        lsAndLpMks.addAll(nsgLsAndLpMks);
                    }
                    break;

                case NSXT_LOGICAL_PORT:
                case NSXT_LOGICAL_SWITCH:
                    lsAndLpMks.add(mk);
                    break;

                // These types are accepted in appliedTo but add no switch or port.
                case NSXT_ROUTER_DEVICE:
                case NSXT_IPSET:
                case IP_COLLECTION:
                    // Skip
                    break;

                default:
                    logger.error("Unsupported entity {}", mk);
                    break;
            }
        }

        return lsAndLpMks;
    }

    /**
     * Uses only the first appliedTo in the set's iteration order. A router interface is resolved
     * to its router, and any other entity key is returned unchanged. The result is null for an
     * empty set, a missing entity reference, or a router interface not yet stored.
     */
    private ModelKey getAppliedToRouterMk(Set<NSXRuleAppliedTo> appliedTos) throws Exception {
        if (appliedTos == null || appliedTos.isEmpty()) return null;

        Reference entityRef = appliedTos.iterator().next().getEntityRef();
        if (entityRef != null && ObjectType.ROUTER_INTERFACE_VALUE == entityRef.getModelKey().getObjectType()) {
            // This get blocks on the session future.
            RouterInterface routerDevice = (RouterInterface) session.get(entityRef.getModelKey(),
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            if (null != routerDevice) {
                return routerDevice.getRouter().getModelKey();
            }
        } else if (entityRef != null) {
            return entityRef.getModelKey();
        }

        return null;
    }

    /**
     * AppliedTo entries without an entity reference are dropped; duplicate keys collapse in the
     * set.
     */
    private Set<ModelKey> getAppliedToMks(Set<NSXRuleAppliedTo> appliedTos) {
        return appliedTos.stream()
                .filter(appliedTo -> appliedTo.getEntityRef() != null)
                .map(appliedTo -> appliedTo.getEntityRef().getModelKey())
                .collect(Collectors.toSet());
    }

    /**
     * Returns one PortProtocolInfo per protocol, merged from all services reachable through the
     * references and nested groups.
     */
    private Collection<PortProtocolInfo> getPortProtocolInfos(Set<Reference> serviceRefs) throws Exception {
        Map<AclProtocolType, PortProtocolInfo> portProtocolInfoMap = new ConcurrentHashMap<>();
        processServices(serviceRefs, portProtocolInfoMap);
        return portProtocolInfoMap.values();
    }

    /**
     * Walks services and service groups recursively, adding each service's ports into the entry
     * for its protocol. Missing entities are logged and skipped, as are entities that are neither
     * services nor groups.
     */
    private void processServices(Set<Reference> serviceRefs, Map<AclProtocolType,
            PortProtocolInfo> portProtocolInfoMap) {
        for (Reference ref : serviceRefs) {
            IEntity entity = fetchEntity(ref.getModelKey(), BaseCoreEntity.PropertyName._canonical);
            if (entity == null) {
                logger.warn("Service or ServiceGroup not yet created {}", ref.getModelKey());
                continue;
            }

            if (entity instanceof Service) {
                Service service = (Service) entity;

                AclProtocolType aclProtocolType;
                // Protocol names are upper-cased so that they match the AclProtocolType constant
                // names.
                String protocol = service.getProtocol().toUpperCase();
                try {
                    if (protocol.equals("ICMPV4")) {
                        protocol = "ICMP";
                    } else if (protocol.equals("ICMPV6")) {
                        // Skip ICMPv6 services
                        continue;
                    }

                    // A name with no matching constant throws here, and the service is logged and
                    // skipped instead of failing the rule.
                    aclProtocolType = AclProtocolType.valueOf(protocol);
                } catch (Exception e) {
                    logger.error("Unsupported protocol type - {}", protocol);
                    continue;
                }

                Set<IdRange> srcPorts = convertPortAndPortRanges(service.getSrcPortSet(), service.getSrcPortRange());
                Set<IdRange> dstPorts = convertPortAndPortRanges(service.getPortSet(), service.getPortRange());

                // The first service for a protocol stores its port sets directly; later services
                // add into those same sets. For example, TCP {80} followed by TCP {443} leaves one
                // TCP entry with destination ports {80, 443}.
                portProtocolInfoMap.compute(aclProtocolType, (k, portProtocolInfo) -> {
                    if (portProtocolInfo == null) {
                        portProtocolInfo = new PortProtocolInfo(aclProtocolType, srcPorts, dstPorts);
                    } else {
                        portProtocolInfo.getSrcPortRanges().addAll(srcPorts);
                        portProtocolInfo.getDstPortRanges().addAll(dstPorts);
                    }
                    return portProtocolInfo;
                });

            } else if (entity instanceof ServiceGroup) {
                // Groups are expanded into the same map, so ports of nested services merge with
                // those of top-level services.
                ServiceGroup serviceGroup = (ServiceGroup) entity;
                processServices(serviceGroup.getMembers(), portProtocolInfoMap);
            }
        }
    }

    /**
     * Each single port becomes a one-value IdRange, and each range becomes a start-to-end IdRange.
     * For example, {22} plus 8000–8080 gives two IdRanges, and null inputs give an empty set.
     */
    private Set<IdRange> convertPortAndPortRanges(Set<Integer> portSet, Set<PortRange> portRanges) {
        Set<IdRange> ports = new HashSet<>();
        if (NullOrEmpty.isFalse(portSet)) {
            for (Integer port : portSet) {
                ports.add(new IdRange(port.intValue()));
            }
        }

        if (NullOrEmpty.isFalse(portRanges)) {
            for (PortRange portRange : portRanges) {
                ports.add(new IdRange(portRange.getStart(), portRange.getEnd()));
            }
        }
        return ports;
    }

    private Set<String> getVnicIpsByTraversal(ModelKey entityMk, String pathExpr) {
        Set<String> vnicIps = new HashSet<>();
        execTraversal(entityMk, pathExpr, entity -> {
            NumberedNetworkInterface vnic = (NumberedNetworkInterface) entity;
            for (IpAddress ipAddr : vnic.getIpAddresses()) {
                vnicIps.add(ipAddr.getIpAddress() + "/32");
            }
        });
        return vnicIps;
    }

    /**
     * Starts at the entity's key and follows the relation path, passing each vertex's raw element
     * to the consumer. An empty result is logged and the consumer is never called.
     */
    private void execTraversal(ModelKey entityMk, String pathExpr, Consumer<IEntity> consumeFn) {
        Processor<Vertex, ModelVertex> processor =
                new PathProcessorBuilder(modelGraph)
                        .start(entityMk.getKey())
                        .rel(pathExpr)
                        .build();

        if (!processor.hasNext()) {
            logger.error("No entities found for '{}' at traversal path '{}'", entityMk, pathExpr);
            return;
        }

        while (processor.hasNext()) {
            IEntity entity = (IEntity) processor.next().getRawElement();
            consumeFn.accept(entity);
        }
    }

    /**
     * Blocks until the property is loaded. The result is cast to whatever type the caller assigns
     * it to, so a mismatched type fails at the caller.
     */
    private <X extends IEntity> X fetchEntity(ModelKey mk, BaseCoreEntity.PropertyName propertyName) {
        return Futures.getUnchecked(session.get(mk, propertyName.name()));
    }

    /**
     * Copies the entry and then adds the source entry's context to the copy, so a clone keeps the
     * rule's context.
     */
    private AclEntry cloneAclEntry(AclEntry aclEntry) {
        AclEntry clonedAclEntry = new AclEntry(aclEntry);
        DdmApi.addContext(clonedAclEntry, aclEntry.getContext());
        return clonedAclEntry;
    }

    /**
     * Collects one device's entries while rule tasks run concurrently. Skip-list maps keep the
     * buckets sorted by sequence number, so flattening the values yields rule order.
     */
    private static class DeviceAclInfo {
        private ModelKey deviceMK;
        private Map<Integer, List<AclEntry>> inboundAclMap = new ConcurrentSkipListMap<>();
        private Map<Integer, List<AclEntry>> outboundAclMap = new ConcurrentSkipListMap<>();

        DeviceAclInfo(@Nonnull ModelKey deviceMK) {
            this.deviceMK = deviceMK;
        }

        public void addInboundAclEntries(Integer seqNumber, List<AclEntry> aclEntries) {
            addAclEntries(seqNumber, aclEntries, false);
        }

        public void addOutboundAclEntries(Integer seqNumber, List<AclEntry> aclEntries) {
            addAclEntries(seqNumber, aclEntries, true);
        }

        public List<AclEntry> getOrderedInboundAclEntries() {
            return getOrderedAclEntries(inboundAclMap);
        }

        public List<AclEntry> getOrderedOutboundAclEntries() {
            return getOrderedAclEntries(outboundAclMap);
        }

        /**
         * Null or empty lists are ignored, so no empty bucket is created. Entries from different
         * rules that share a sequence number are appended to the same bucket.
         */
        private void addAclEntries(Integer seqNumber, List<AclEntry> aclEntries, boolean out) {
            if (NullOrEmpty.isTrue(aclEntries)) {
                return;
            }

            Map<Integer, List<AclEntry>> aclMap = out ? outboundAclMap : inboundAclMap;
            aclMap.compute(seqNumber, (k, v) -> {
                if (v == null) {
                    v = new ArrayList<>();
                }
                v.addAll(aclEntries);
                return v;
            });
        }

        /**
         * Values come out in ascending key order, so a rule with sequence number 2 precedes one
         * with 10.
         */
        private List<AclEntry> getOrderedAclEntries(Map<Integer, List<AclEntry>> aclMap) {
            return aclMap.values().stream()
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());
        }

        public ModelKey getDeviceMK() {
            return deviceMK;
        }

        public void setDeviceMK(ModelKey deviceMK) {
            this.deviceMK = deviceMK;
        }
    }

    /**
     * Holds the port sets by reference; processServices adds the ports of later services of the
     * same protocol directly into them.
     */
    private static class PortProtocolInfo {
        private AclProtocolType protocol;
        private Set<IdRange> srcPortRanges;
        private Set<IdRange> dstPortRanges;

        public PortProtocolInfo(AclProtocolType protocol, Set<IdRange> srcPortRanges, Set<IdRange> dstPortRanges) {
            this.protocol = protocol;
            this.srcPortRanges = srcPortRanges;
            this.dstPortRanges = dstPortRanges;
        }

        public AclProtocolType getProtocol() {
            return protocol;
        }

        public Set<IdRange> getSrcPortRanges() {
            return srcPortRanges;
        }

        public Set<IdRange> getDstPortRanges() {
            return dstPortRanges;
        }
    }

}
