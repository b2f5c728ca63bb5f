/*
 * Enriches one flow record, a FlowInfoDO.Builder, with configuration context for each endpoint,
 * and builds the NSX rule engines used to match flows against firewall and redirect rules. For
 * each side, denormNic reads the NIC's denormalized object from the ConfigStore at the trigger
 * timestamp. It then dispatches by NIC type to fill the subnet, L2 network, managers, host, VM,
 * tags and security groups, writing src or dst fields according to isSrc. setTags must run after
 * those lookups, because broadcast detection and traffic-type choice read the subnet and VM fields
 * they leave on the builder. Manager tags go into the caller's ctx map, keyed by SRC_MANAGER_TAG
 * or DST_MANAGER_TAG, for later type tagging. processNSXFirewalls loads all latest rules for a
 * customer, groups them per NSX manager and builds one engine per rule kind.
 */
package com.pelvanix.programs.flow;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.aws.core.AWSInstanceData;
import com.pelvanix.model.cloud.azure.core.AzureVirtualMachine;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.EndpointIPEntity;
import com.pelvanix.model.core.FQDN;
import com.pelvanix.model.core.GenericTag;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.IdAssociationEntity;
import com.pelvanix.model.core.NetFlowReporter;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.system.ModelConstants;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.core.utils.PortInfoHelper;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.denorm.DenormEntity;
import com.pelvanix.model.denormalized.AwsVnicDO;
import com.pelvanix.model.denormalized.CloudNetworkInterfaceDO;
import com.pelvanix.model.denormalized.FirewallConfigDataDO;
import com.pelvanix.model.denormalized.FlowInfoDO;
import com.pelvanix.model.denormalized.FlowTag;
import com.pelvanix.model.denormalized.FlowTrafficType;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.denormalized.LoadBalancerInfo;
import com.pelvanix.model.denormalized.ManagerFWRuleSeqIdMap;
import com.pelvanix.model.denormalized.Range;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.denormalized.Reporter;
import com.pelvanix.model.denormalized.RouterInterfaceDO;
import com.pelvanix.model.denormalized.RuleDataDO;
import com.pelvanix.model.denormalized.VCManagerDO;
import com.pelvanix.model.denormalized.VirtualNicDO;
import com.pelvanix.model.denormalized.VmknicDO;
import com.pelvanix.model.denormalized.VnicDO;
import com.pelvanix.model.flow.FlowTypeTagHelper;
import com.pelvanix.model.flow.base.FlowInfo;
import com.pelvanix.model.flow.base.FlowInfoTag;
import com.pelvanix.model.flow.base.FlowKeyTuple;
import com.pelvanix.model.flow.base.FlowSourceType;
import com.pelvanix.model.flow.base.WorkloadDomain;
import com.pelvanix.model.protobufs.GeoLocation;
import com.pelvanix.model.protobufs.IpAddress;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.vcenter.core.VnicGOTranslationEntity;
import com.pelvanix.model.vmware.vcenter.core.VnicRuntime;
import com.pelvanix.programs.UserIpTags;
import com.pelvanix.programs.flow.ruleengine.NsxRuleConverter;
import com.pelvanix.programs.flow.ruleengine.RuleBuilder;
import com.pelvanix.programs.flow.ruleengine.RuleEngine;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.flowstore.IpTagsHelper;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only static helpers plus the nested NSXFirewall holder; the class's static fields are shared by
 * every call.
 */
public class FlowStoreProgramUtils {
    /**
     * Compared case-insensitively with a vmknic's nic type to decide whether it gets the VTEP type
     * tag.
     */
    private static final String VTEP = "vtep";
    private static final Logger logger = LoggerFactory.getLogger(FlowStoreProgramUtils.class.getName());
    /**
     * Loaded once per class load from the named configuration; every call uses it for port display
     * strings, shared-port checks and port-based broadcast checks.
     */
    private static final PortInfoHelper portInfoHelper = PortInfoHelper.get("port_info.configuration");
    /**
     * Returned by getRuleId for policy-manager flows whose rule id is null or empty, so such flows
     * share one key.
     */
    static final String  UNSET_RULE_KEY = "UNSET_RULE_KEY";
    /**
     * Inserted between the NSG id and the upper-cased rule name by getAzureRuleGuid when the rule
     * is in defaultAzureRules.
     */
    static final String AZURE_DEFAULT_RULE_SUFFIX = "/DEFAULTSECURITYRULES/";
    /**
     * Inserted by getAzureRuleGuid for any rule not in defaultAzureRules.
     */
    static final String AZURE_USER_RULE_SUFFIX = "/SECURITYRULES/";
    /**
     * Prefix plus SEPARATOR is stripped from default rule ids in getAzureRuleGuid, so its length
     * fixes the substring offset.
     */
    static final String AZURE_DEFAULT_RULE_PREFIX = "DefaultRule";
    /**
     * Prefix plus SEPARATOR is stripped from user rule ids; with "UserRule_" the offset is 9.
     */
    static final String AZURE_USER_RULE_PREFIX = "UserRule";
    static final String SEPARATOR = "_";
    /**
     * Exact rule ids, in prefix_name form, that getAzureRuleGuid treats as default rules;
     * membership is a case-sensitive exact match.
     */
    static Set<String> defaultAzureRules = new HashSet<>();

    static {
        // Six default names are registered here, three inbound and three outbound, each as
        // "DefaultRule_" plus the name.
        defaultAzureRules.add(AZURE_DEFAULT_RULE_PREFIX + SEPARATOR + "AllowVnetInBound");
        defaultAzureRules.add(AZURE_DEFAULT_RULE_PREFIX + SEPARATOR + "AllowAzureLoadBalancerInBound");
        defaultAzureRules.add(AZURE_DEFAULT_RULE_PREFIX + SEPARATOR + "DenyAllInBound");
        defaultAzureRules.add(AZURE_DEFAULT_RULE_PREFIX + SEPARATOR + "AllowVnetOutBound");
        defaultAzureRules.add(AZURE_DEFAULT_RULE_PREFIX + SEPARATOR + "AllowInternetOutBound");
        defaultAzureRules.add(AZURE_DEFAULT_RULE_PREFIX + SEPARATOR + "DenyAllOutBound");
    }

    /**
     * Computes broadcast status, traffic type, shared-port flag and type tags, then stores the
     * tags sorted and packed; reads builder subnets and VMs, so the denorm steps must have filled
     * them first.
     */
    static void setTags(int cid, IpTagsHelper ipTagsHelper, FlowInfo trigger, FlowKeyTuple keyTuple, int start, int end,
                        String dstIp, Map<String, Object> ctx, boolean isL2ExtensionFlow, FlowInfoDO.Builder builder,
                        FederationFlowsEnrichHelper federationFlowsEnrichHelper, L2ExtensionHelper l2ExtensionHelper,
                        TGWFlowHelper tgwHelper) {
        // The subnets come from the builder rather than the key tuple, so they exist only if
        // setSubnet matched the endpoint IP to a NIC address earlier.
        boolean dstIpBroadcast = isBroadcast(builder.hasSrcSubnet() ? builder.getSrcSubnet() : null,
                builder.hasDstSubnet() ? builder.getDstSubnet() : null, keyTuple, portInfoHelper);
        // Copies the trigger's IPFIX tags into a set; setTrafficType only tests membership, so
        // order and duplicates do not matter.
        Set<FlowInfoTag> ipfixTags = Sets.newHashSet(trigger.getTagList());
        // Traffic type is set before addTypeTags runs; the broadcast flag is passed so a broadcast
        // destination is never counted as internet.
        setTrafficType(cid, ipTagsHelper, keyTuple, builder, dstIpBroadcast, ipfixTags);
        // Shared-port status is judged from the destination IP string and the port range with
        // protocol, then recorded on the builder before tagging uses it.
        boolean isShared = portInfoHelper.isShared(IpAddressUtils.ipToInt(dstIp), start, end,
                keyTuple.getProtocol());
        builder.setShared(isShared);
        // TagHelper adds the type tags to the builder; ctx carries the manager tags that
        // addManager stored while the endpoints were denormalized.
        TagHelper.addTypeTags(cid, ipTagsHelper, keyTuple, ipfixTags, dstIpBroadcast, isShared, ctx, isL2ExtensionFlow,
                builder, federationFlowsEnrichHelper, l2ExtensionHelper, tgwHelper);
        // The TreeSet sorts tags in their natural order and drops duplicates, so clearing and
        // re-adding leaves each tag once, in a stable order.
        TreeSet<FlowTag> sorted = Sets.newTreeSet(builder.getTypeTagList());
        builder.clearTypeTag().addAllTypeTag(sorted);
        // The packed string is built from the same sorted set, so it matches the repeated field.
        String serialized = FlowTypeTagHelper.get().serialize(sorted);
        // An empty or null serialization leaves typeTagsPacked unset rather than storing an empty
        // value.
        if(NullOrEmpty.isFalse(serialized)) {
            builder.setTypeTagsPacked(serialized);
        }
    }

    /**
     * Sets noMetrics only when at least one reporter is a NetFlow reporter of sFlow type and no
     * reporter is of another kind; AWS and flow data source reporters are ignored in the test.
     */
    static void setTypeTagMetricsFlag(Set<Reporter> curReporters, ReporterCache reporterCache,
                                      FlowInfoDO.Builder builder) throws Exception {
        boolean nonSFlowReporter = false;
        boolean sFlowType = false;
        for(Reporter reporter : curReporters) {
            ModelKey reporterMk = ModelKey.create(reporter.getReporter().getModelKey());
            // NetFlow reporters whose cached physical type is absent or not sFlow neither add the
            // tag nor block the flag.
            if(reporterMk.getObjectType() == ObjectType.NET_FLOW_REPORTER_VALUE) {
                Optional<NetFlowReporter.PhysicalFlowType> type = reporterCache.getNetFlowReporterType(reporterMk);
                if(type.isPresent() && type.get() == NetFlowReporter.PhysicalFlowType.FLOW_TYPE_SFLOW) {
                    builder.addTypeTag(FlowTag.TAG_SFLOW);
                    sFlowType = true;
                }
            } else if(reporterMk.getObjectType() != ObjectType.AWS_DATA_SOURCE_VALUE &&
                    reporterMk.getObjectType() != ObjectType.FLOW_DATA_SOURCE_VALUE) {
                // Any reporter that is neither a NetFlow reporter nor one of the two data-source
                // types means the flow has a non-sFlow source.
                nonSFlowReporter = true;
            }
        }
        // Example: one sFlow NetFlow reporter plus one AWS data source gives true; add any other
        // reporter type and it becomes false; an empty reporter set gives false.
        builder.setNoMetrics(sFlowType && !nonSFlowReporter);
    }

    /**
     * Decides whether the destination is a broadcast address, checking the limited broadcast
     * address first, then the source subnet, then ports.
     */
    private static boolean isBroadcast(IpAddress srcSubnet, IpAddress dstSubnet, FlowKeyTuple keyTuple,
                                       PortInfoHelper portInfoHelper) {
        String dstIP = IpAddressUtils.intToIp(keyTuple.getDstIP());
        if(dstIP.equals("255.255.255.255")) {
            return true;
        }
        if(srcSubnet != null) {
            String broadcastAddress = IpAddressUtils.getBroadcastAddress(srcSubnet.getCidr());
            return dstIP.equals(broadcastAddress);
        }
        // The port-based test applies only when neither subnet is known; a known destination
        // subnet alone makes the result false.
        return dstSubnet == null && portInfoHelper.isBroadcast(keyTuple.getDstPortStart(),
                keyTuple.getDstPortEnd(),
                keyTuple.getProtocol());
    }

    /**
     * Classifies the flow as east-west or internet from the builder's VM and subnet fields, user
     * IP tags, the IP utility's non-internet test and the IPFIX tags.
     */
    private static void setTrafficType(int cid, IpTagsHelper ipTagsHelper, FlowKeyTuple keyTuple,
                                       FlowInfoDO.Builder builder, boolean dstIpBroadcast,
                                       Set<FlowInfoTag> ipfixTags) {
        // A user INTERNET tag on either IP overrides everything else and forces internet traffic,
        // even between two known VMs.
        boolean srcIpForcedInternet = ipTagsHelper.isTagSetOnIp(cid, keyTuple.getSrcIP(), UserIpTags.Tag.INTERNET);
        boolean dstIpForcedInternet = ipTagsHelper.isTagSetOnIp(cid, keyTuple.getDstIP(), UserIpTags.Tag.INTERNET);
        // Both endpoints resolved to VMs and neither forced to internet is east-west, with no
        // address checks.
        if (builder.hasSrcVm() && !srcIpForcedInternet && builder.hasDstVm() && !dstIpForcedInternet) {
            builder.setTrafficType(FlowTrafficType.EAST_WEST_TRAFFIC);
        } else {
            try {
                // The source counts as internet only if no subnet was resolved, the IP utility
                // does not class it as non-internet, and no user NON_INTERNET tag is set.
                boolean srcIpInternet = !builder.hasSrcSubnet() &&
                        (!IpAddressUtils.isNonInternetIPAddress(IpAddressUtils.intToIp(keyTuple.getSrcIP())) &&
                                !ipTagsHelper.isTagSetOnIp(cid,
                                        keyTuple.getSrcIP(),
                                        UserIpTags.Tag.NON_INTERNET));
                // Same test for the destination, with the extra rule that a broadcast destination
                // never counts as internet.
                boolean dstIPInternet = !builder.hasDstSubnet() &&
                        (!IpAddressUtils.isNonInternetIPAddress(IpAddressUtils.intToIp(keyTuple.getDstIP())) &&
                                !ipTagsHelper.isTagSetOnIp(cid,
                                        keyTuple.getDstIP(),
                                        UserIpTags.Tag.NON_INTERNET) &&
                                !dstIpBroadcast);
                // A bucketed IPFIX client IP marks the source as generic internet even when its
                // own address would not.
                boolean srcIpGenericInternet = ipfixTags.contains(FlowInfoTag.IPFIX_CLIENT_IP_BUCKETED);
                if (srcIpInternet || dstIPInternet || srcIpForcedInternet || dstIpForcedInternet ||
                        srcIpGenericInternet) {
                    builder.setTrafficType(FlowTrafficType.INTERNET_TRAFFIC);
                } else {
                    builder.setTrafficType(FlowTrafficType.EAST_WEST_TRAFFIC);
                }
            } catch (UnknownHostException e) {
                // If address conversion throws, the error is logged and the traffic type stays
                // unset on the builder.
                logger.error("bad ip " + IpAddressUtils.intToIp(keyTuple.getSrcIP()) + " " +
                        IpAddressUtils.intToIp(keyTuple.getDstIP()), e);
            }
        }
    }

    // identifies the endpoint node and adds denormalized info
    static void denormNic(final String ip, ModelKey nic, final boolean isSrc, final long triggerTs,
                          final ConfigStore configStore, final FlowInfoDO.Builder out, final Map<String, Object> ctx,
                          final ReporterCache reporterCache, final DataModel dataModel,
                          final VMSecurityCache vmSecurityCache, final FederationFlowsEnrichHelper
            federationFlowsEnrichHelper, final boolean attachSecurityGroupIPSetForNicOnFlows) throws Exception {
        // A null NIC leaves the builder untouched; otherwise the NIC reference is recorded before
        // the type dispatch, so it is kept even when the type is unsupported or the lookup finds
        // nothing.
        if (nic == null) {
            return;
        }
        // The reference carries only the model key, without a name lookup.
        ReferenceDO nicRef = ReferenceDO.newBuilder().setModelKey(nic.getKey()).build();
        if (isSrc) {
            out.setSrcNic(nicRef);
        } else {
            out.setDstNic(nicRef);
        }
        int nicType = nic.getObjectType();
        // Each supported NIC type has its own denorm path; unknown types are logged and add
        // nothing beyond the NIC reference.
        switch (nicType) {
            case ObjectType.VNIC_VALUE:
                FlowStoreProgramUtils.denormVnic(ip, nic, isSrc, triggerTs, out, configStore, ctx,
                        reporterCache, dataModel, vmSecurityCache,
                        federationFlowsEnrichHelper, attachSecurityGroupIPSetForNicOnFlows);
                break;
            case ObjectType.VMKNIC_VALUE:
                FlowStoreProgramUtils.denormVMKNic(ip, nic, isSrc, triggerTs, out, configStore, ctx);
                break;
            case ObjectType.ROUTER_INTERFACE_VALUE:
                FlowStoreProgramUtils.denormRouterInterface(ip, nic, isSrc, triggerTs, out, configStore, ctx);
                break;
            case ObjectType.AWS_INTERFACE_VALUE:
                FlowStoreProgramUtils.denormAwsInterface(ip, nic, isSrc, triggerTs, out, configStore, ctx, dataModel,
                        vmSecurityCache, attachSecurityGroupIPSetForNicOnFlows);
                break;
            case ObjectType.AZURE_NETWORK_INTERFACE_VALUE:
                FlowStoreProgramUtils.denormAzureNetworkInterface(ip, nic, isSrc, triggerTs, out, configStore, ctx,
                        dataModel, vmSecurityCache, attachSecurityGroupIPSetForNicOnFlows);
                break;
            default:
                // Unsupported NIC types are not fatal; the caller continues with whatever was set.
                logger.error("Nic={} not supported.", nic);
        }
    }

    /**
     * Adds router interface tags, L2 network, subnet and manager for one endpoint; a missing
     * object is logged and nothing more is added.
     */
    private static void denormRouterInterface(String ip, ModelKey nic, boolean isSrc, long triggerTs,
                                              FlowInfoDO.Builder builder, ConfigStore configStore,
                                              Map<String, Object> ctx) throws
            Exception {
        // The asynchronous lookup is blocked on with get(), so this call waits for the store read
        // to finish.
        RouterInterfaceDO ri = (RouterInterfaceDO) ConfigStoreUtils.retrieveDenormObjectAsync(
                configStore, nic, RouterInterfaceDO.newBuilder(), triggerTs).get();

        if (ri == null) {
            logger.error("no router interface object found for {} at ts {}", nic, triggerTs);
            return;
        }

        // The router-interface type tag is added only after the object is found.
        if (isSrc) {
            builder.addTypeTag(FlowTag.TAG_SRC_IP_ROUTER_INT);
        } else {
            builder.addTypeTag(FlowTag.TAG_DST_IP_ROUTER_INT);
        }
        if (ri.hasL2N()) {
            ReferenceDO layer2Network = ri.getL2N();
            if (isSrc) {
                builder.setSrcL2Net(layer2Network);
            } else {
                builder.setDstL2Net(layer2Network);
            }
        }

        // Subnet is chosen from the interface's own numbered addresses that equal the flow
        // endpoint IP.
        List<IpAddress> riNicIps = ri.getNumberednetworkinterfaceParent().getIpAddressesList();
        setSubnet(ip, riNicIps, isSrc, builder);
        // Only the interface's own manager is added; no related managers are looked up on this
        // path.
        if (ri.hasManager()) {
            addManager(ri.getManager(), isSrc, builder, ctx);
        }
    }

    // identifies vcenter manager, host and associated info
    private static void denormVMKNic(String ip, ModelKey nic, boolean isSrc, long triggerTs,
                                     FlowInfoDO.Builder builder, ConfigStore configStore,
                                     Map<String, Object> ctx) throws Exception {

        // Reads the vmknic at the trigger time; a missing object is logged and leaves the endpoint
        // with only its NIC reference.
        VmknicDO vmknic = (VmknicDO) ConfigStoreUtils
                .retrieveDenormObjectAsync(configStore, nic, VmknicDO.newBuilder(), triggerTs).get();

        if (vmknic == null) {
            logger.error("no vmknic object found for {} at ts {}", nic, triggerTs);
            return;
        }

        // A VTEP vmknic gets the VTEP tag in addition to the VMKNIC tag added below.
        if (vmknic.getNicType().equalsIgnoreCase(VTEP)) {
            if (isSrc) {
                builder.addTypeTag(FlowTag.TAG_SRC_IP_VTEP);
            } else {
                builder.addTypeTag(FlowTag.TAG_DST_IP_VTEP);
            }
        }

        // Host comes straight from the vmknic; the VMKNIC tag is added whatever the nic type.
        if (isSrc) {
            builder.addTypeTag(FlowTag.TAG_SRC_IP_VMKNIC);
            builder.setSrcHost(vmknic.getHost());
        } else {
            builder.addTypeTag(FlowTag.TAG_DST_IP_VMKNIC);
            builder.setDstHost(vmknic.getHost());
        }

        // Reading the parent without a presence check is done on a protobuf getter, which gives a
        // default message, so an absent parent simply has no L2 network.
        if (vmknic.getVirtualNicParent().hasLayer2Network()) {
            ReferenceDO layer2Network = vmknic.getVirtualNicParent().getLayer2Network();
            if (isSrc) {
                builder.setSrcL2Net(layer2Network);
            } else {
                builder.setDstL2Net(layer2Network);
            }
        }

        // Port group and switch are copied only from a present parent.
        if (vmknic.hasVirtualNicParent()) {
            addDvpgAndDvsInfo(vmknic.getVirtualNicParent(), builder, isSrc);
        }

        List<IpAddress> vmkNicIps = vmknic.getVirtualNicParent().getNumberednetworkinterfaceParent()
                .getIpAddressesList();
        setSubnet(ip, vmkNicIps, isSrc, builder);

        // Requires a manager on the vmknic, but the VC key returned may instead come from the
        // host's manager; if neither gives a VC, no manager is added.
        if (vmknic.hasManager()) {
            // The VC reference is built from the key alone, with no name, and then its associated
            // managers are added too.
            ModelKey vcMk = getVCFromVmknic(vmknic, configStore, triggerTs).orNull();
            if (vcMk != null) {
                ReferenceDO vc = ReferenceDO.newBuilder().setModelKey(vcMk.getKey()).build();
                addManager(vc, isSrc, builder, ctx);
                addRelatedManagers(vc, configStore, triggerTs, isSrc, builder, ctx);
            }
        }
    }

    // the vc is either the vmknic's own manager or the manager of its host
    private static Optional<ModelKey> getVCFromVmknic(VmknicDO vmknic, ConfigStore configStore,
                                                      long ts) throws Exception {
        // Prefers the vmknic's own manager if it is a VC; otherwise loads the host and uses the
        // host's manager if that is a VC; anything else gives absent.
        if (vmknic == null) {
            return Optional.absent();
        }

        // A manager that is not a VC falls through to the host branch only through the else-if,
        // which also requires a host of HOST type.
        if (vmknic.hasManager() &&
                ModelKey.create(vmknic.getManager().getModelKey()).getObjectType() == ObjectType.VC_MANAGER_VALUE) {
            return Optional.of(ModelKey.create(vmknic.getManager().getModelKey()));
        } else if (vmknic.hasHost() &&
                ModelKey.create(vmknic.getHost().getModelKey()).getObjectType() == ObjectType.HOST_VALUE) {
            // The host is read as a canonical object at the same timestamp used for the flow.
            HostData hostData = ConfigStoreUtils.retrieveCanonicalObjectAsync(configStore, ModelKey
                    .create(vmknic.getHost().getModelKey()), HostData.class, ts).get();
            // Hosts whose manager is absent or not a VC give no result.
            if (hostData != null && hostData.getManager() != null &&
                    hostData.getManager().getModelKey().getObjectType() == ObjectType.VC_MANAGER_VALUE) {
                return Optional.of(hostData.getManager().getModelKey());
            }
        }

        return Optional.absent();
    }

    /**
     * Copies port group and switch references from a virtual NIC parent into the src or dst
     * fields; each is copied only when present.
     */
    private static void addDvpgAndDvsInfo(VirtualNicDO virtualNicParent, FlowInfoDO.Builder builder,
            boolean isSrc) {
        if (isSrc) {
            if (virtualNicParent.hasDvpg()) {
                builder.setSrcDvpg(virtualNicParent.getDvpg());
            }
            if (virtualNicParent.hasDvs()) {
                builder.setSrcDvs(virtualNicParent.getDvs());
            }
        } else {
            if (virtualNicParent.hasDvpg()) {
                builder.setDstDvpg(virtualNicParent.getDvpg());
            }
            if (virtualNicParent.hasDvs()) {
                builder.setDstDvs(virtualNicParent.getDvs());
            }
        }
    }

    /**
     * Adds every manager associated with the given VC to the same side, using the same ctx tagging
     * as addManager; a missing VC object or an empty list adds nothing.
     */
    private static void addRelatedManagers(ReferenceDO vc, ConfigStore configStore, long triggerTs, boolean isSrc,
                                           FlowInfoDO.Builder builder, Map<String, Object> ctx) throws Exception {
        VCManagerDO vcManagerDO = ConfigStoreUtils.<VCManagerDO>retrieveDenormObjectAsync(configStore,
                ModelKey.create(vc.getModelKey()), VCManagerDO.newBuilder(), triggerTs).get();
        // Because addManager overwrites the ctx tag key, the last associated manager's type
        // decides the side's manager tag.
        if (vcManagerDO == null ||
                vcManagerDO.getAssociatedManagersCount() == 0) {
            return;
        }
        for (ReferenceDO r : vcManagerDO.getAssociatedManagersList()) {
            addManager(r, isSrc, builder, ctx);
        }
    }


    /**
     * Fills VM-level context for a vCenter VM: host, cluster and transport node, groups, tags,
     * datacenter, resource pool and security info; a null reference or missing VM is logged and
     * adds nothing.
     */
    public static void denormVcenterVM(ReferenceDO vmRef, ModelKey vnicMk, boolean isSrc, ConfigStore store,
                                        long triggerTs, FlowInfoDO.Builder out, ReporterCache reporterCache,
                                        DataModel dataModel, VMSecurityCache vmSecurityCache,
                                        boolean attachSecurityGroupIPSetForNicOnFlows)
            throws Exception {
        // Null check happens before the lookup so the store is not queried with a missing key.
        if (vmRef == null) {
            logger.warn("vmRef is null at ts={}", triggerTs);
            return;
        }
        VirtualMachineData vm = ConfigStoreUtils.retrieveCanonicalObjectAsync(store,
                ModelKey.create(vmRef.getModelKey()), VirtualMachineData.class, triggerTs).get();

        if (vm == null) {
            logger.warn("no vm entry found for mk={} at ts={}", vmRef.getModelKey(), triggerTs);
            return;
        }

        // Host info is added before the VM reference itself, and uses the reporter cache to find
        // the NSX manager paired with the VC.
        FlowStoreProgramUtils.addHostInfo(vm, store, triggerTs, out, isSrc, reporterCache);

        // Groups are named references sorted by model key; tag key-values are merged into one
        // sorted set.
        SortedSet<ReferenceDO> groupList = FlowStoreProgramUtils.getReferenceDOs(vm.getGroups(), store, triggerTs);
        SortedSet<String> tagKeyVals = FlowStoreProgramUtils.getVmTagKeyVals(vm);

        // Tag strings are copied to a sorted list before adding; datacenter and resource pool are
        // added only when the VM has them.
        if (isSrc) {
            out.setSrcVm(vmRef);
            out.addAllSrcVmTags(sortStrings(tagKeyVals));
            out.addAllSrcGroup(groupList);
            if (vm.getDatacenter() != null) {
                out.setSrcDc(FlowStoreProgramUtils.getReferenceDO(vm.getDatacenter().getModelKey(), store, triggerTs));
            }
            if (vm.getResourcePool() != null) {
                out.setSrcRp(
                        FlowStoreProgramUtils.getReferenceDO(vm.getResourcePool().getModelKey(), store, triggerTs));
            }
        } else {
            out.setDstVm(vmRef);
            out.addAllDstVmTags(sortStrings(tagKeyVals));
            out.addAllDstGroup(groupList);
            if (vm.getDatacenter() != null) {
                out.setDstDc(FlowStoreProgramUtils.getReferenceDO(vm.getDatacenter().getModelKey(), store, triggerTs));
            }
            if (vm.getResourcePool() != null) {
                out.setDstRp(
                        FlowStoreProgramUtils.getReferenceDO(vm.getResourcePool().getModelKey(),
                                                                store, triggerTs));
            }
        }
        // Security info comes last and uses the vNIC key, not the VM key, for the group
        // translation lookup.
        addVMSecurityInfo(vm, vnicMk, out, store, triggerTs, dataModel, isSrc, vmSecurityCache,
                          attachSecurityGroupIPSetForNicOnFlows);
    }

    /**
     * Adds security groups, IP sets and security tags for one side; groups and IP sets come from
     * the vNIC's grouping translation and are only fetched when the flag is set.
     */
    private static void addVMSecurityInfo(VirtualMachineData vm, ModelKey vnicMk, FlowInfoDO.Builder out,
                                          ConfigStore store, long ts, DataModel dataModel, boolean isSrc,
                                          final VMSecurityCache vmSecurityCache,
                                          boolean attachSecurityGroupIPSetForNicOnFlows) throws Exception {
        VnicGOTranslationEntity goTransEntity = null;
        // With the flag off, or no translation entity found, groups and IP sets are empty and only
        // security tags can be added.
        if (attachSecurityGroupIPSetForNicOnFlows) {
            goTransEntity = ConfigStoreUtils.retrieveCanonicalObjectByGuid(vnicMk.getCustomerId(), store,
                    VnicRuntime.getGOTransGuid(vnicMk.getKey()),
                    "com.pelvanix.model.core.VnicGOTranslationEntity.config", VnicGOTranslationEntity.class, ts)
                    .orNull();
        }
        final SortedSet<ReferenceDO> sgList;
        // Object types are expanded through the data model so that every type under the generic
        // security group is accepted.
        if (goTransEntity != null) {
            List<Integer> sgOts = dataModel.expandTypes(ObjectType.GENERIC_SECURITY_GROUP).stream()
                    .map(ObjectType::getNumber)
                    .collect(Collectors.toList());
            sgList = getSGOrIpsetRefDOsFromGoTransEntity(goTransEntity, store, ts, sgOts);
        } else {
            // The empty fallback uses the same model-key ordering as the filled set.
            sgList = new TreeSet<>(Comparator.comparing(ReferenceDO::getModelKey));
        }

        final SortedSet<ReferenceDO> ipSetList;
        if (goTransEntity != null) {
            List<Integer> ipsetOts = dataModel.expandTypes(ObjectType.GENERIC_IPSET).stream()
                    .map(ObjectType::getNumber).collect(Collectors.toList());
            ipSetList = getSGOrIpsetRefDOsFromGoTransEntity(goTransEntity, store, ts, ipsetOts);
        } else {
            ipSetList = new TreeSet<>(Comparator.comparing(ReferenceDO::getModelKey));
        }

        // Security tags come from the VM security cache and keep their looked-up names.
        final SortedSet<ReferenceDO> stList = getSecurityTags(vm, store, ts, vmSecurityCache);

        if (isSrc) {
            // Group and IP set references are rebuilt from model keys only, so the names fetched
            // for them are dropped here and the result is sorted by key.
            out.addAllSrcSg(getSortedRefsWithoutName(sgList.stream().map(ReferenceDO::getModelKey)
                            .map(ModelKey::new).collect(Collectors.toSet())));
            out.addAllSrcIpSet(getSortedRefsWithoutName(ipSetList.stream().map(ReferenceDO::getModelKey)
                            .map(ModelKey::new).collect(Collectors.toSet())));
            out.addAllSrcSt(stList);
        } else {
            out.addAllDstSg(getSortedRefsWithoutName(sgList.stream().map(ReferenceDO::getModelKey)
                            .map(ModelKey::new).collect(Collectors.toSet())));
            out.addAllDstIpSet(getSortedRefsWithoutName(ipSetList.stream().map(ReferenceDO::getModelKey)
                            .map(ModelKey::new).collect(Collectors.toSet())));
            out.addAllDstSt(stList);
        }
    }

    /**
     * Returns named security-tag references for the VM from the cache's association entity, sorted
     * by model key; a null VM or no entity gives an empty set.
     */
    private static SortedSet<ReferenceDO> getSecurityTags(VirtualMachineData vm,
            ConfigStore store, long ts,
            final VMSecurityCache vmSecurityCache) throws Exception {
        if (vm == null) {
            return Collections.emptySortedSet();
        }
        // The cache is keyed by the VM's model key; store lookups happen only for the names of the
        // associated entities.
        IdAssociationEntity sgTagDataAssociateEntity =
                vmSecurityCache.getSecurityTagAssociationEntity(vm.getModelKey());
        if (sgTagDataAssociateEntity == null) {
            return Collections.emptySortedSet();
        }
        return getReferenceDOs(new HashSet<>(sgTagDataAssociateEntity.getAssociatedEntities()), store, ts);
    }

    /**
     * Keeps only the grouping objects whose object type is in the given list, then resolves them
     * to named references; a null entity or no grouping objects gives an empty set.
     */
    private static SortedSet<ReferenceDO> getSGOrIpsetRefDOsFromGoTransEntity(VnicGOTranslationEntity goTransEntity,
            ConfigStore store, long ts, List<Integer> ots) throws Exception {
        if ((goTransEntity == null) || NullOrEmpty.isTrue(goTransEntity.getGroupingObjects())) {
            return Collections.emptySortedSet();
        }
        final Set<Reference> refs = new HashSet<>();
        // The list check is a linear scan per reference, and a HashSet collapses repeated
        // references before name lookups.
        for (Reference r : goTransEntity.getGroupingObjects()) {
            if (ots.contains(r.getModelKey().getObjectType())) {
                refs.add(r);
            }
        }
        return getReferenceDOs(refs, store, ts);
    }

    /**
     * Merges the key-value strings of all non-null VM tags into one sorted, duplicate-free set; a
     * null VM or no tags gives an empty set.
     */
    private static SortedSet<String> getVmTagKeyVals(VirtualMachineData vm) {
        if (vm == null || NullOrEmpty.isTrue(vm.getTags())) {
            return Collections.emptySortedSet();
        }
        // merge them into a single sorted set
        TreeSet<String> tags = new TreeSet<>();
        // Tags whose key-value collection is null or empty are skipped rather than failing.
        for (GenericTag tag : vm.getTags()) {
            if (tag != null && NullOrEmpty.isFalse(tag.getKeyVals())) {
                tags.addAll(tag.getKeyVals());
            }
        }
        return tags;
    }

    /**
     * AWS counterpart of denormVcenterVM: sets the VM, sorted tags and VPC, then security info; no
     * host, group or datacenter data is added on this path.
     */
    private static void denormAwsVM(ReferenceDO vmRef, ModelKey vnicMk, boolean isSrc, ConfigStore store,
                                    long triggerTs, FlowInfoDO.Builder out, DataModel dataModel,
                                    VMSecurityCache vmSecurityCache, boolean attachSecurityGroupIPSetForNicOnFlows)
            throws Exception {
        if (vmRef == null) {
            logger.warn("vmRef is null at ts={}", triggerTs);
            return;
        }
        AWSInstanceData vm = ConfigStoreUtils.retrieveCanonicalObjectAsync(store,
                ModelKey.create(vmRef.getModelKey()), AWSInstanceData.class, triggerTs).get();

        if (vm == null) {
            logger.warn("no aws instance found for mk={} at ts={}", vmRef.getModelKey(), triggerTs);
            return;
        }

        // The same merger is used for AWS instances, which are passed where VirtualMachineData is
        // expected.
        Collection<String> tagKeyVals = FlowStoreProgramUtils.getVmTagKeyVals(vm);

        if (isSrc) {
            out.setSrcVm(vmRef);
            out.addAllSrcVmTags(sortStrings(tagKeyVals));
            if (vm.getVpc() != null) {
                out.setSrcVpc(FlowStoreProgramUtils.getReferenceDO(vm.getVpc().getModelKey(), store, triggerTs));
            }
        } else {
            out.setDstVm(vmRef);
            out.addAllDstVmTags(sortStrings(tagKeyVals));
            if (vm.getVpc() != null) {
                out.setDstVpc(FlowStoreProgramUtils.getReferenceDO(vm.getVpc().getModelKey(), store, triggerTs));
            }
        }
        addVMSecurityInfo(vm, vnicMk, out, store, triggerTs, dataModel, isSrc, vmSecurityCache,
                          attachSecurityGroupIPSetForNicOnFlows);
    }

    /**
     * Adds subnet and manager from the AWS interface, then descends to its instance; a missing
     * interface returns without logging.
     */
    private static void denormAwsInterface(String ip, ModelKey nic, boolean isSrc, long triggerTs,
                                           FlowInfoDO.Builder out, ConfigStore store,
                                           Map<String, Object> ctx, DataModel dataModel,
                                           VMSecurityCache vmSecurityCache,
                                           boolean attachSecurityGroupIPSetForNicOnFlows) throws Exception {

        // The interface is read as a denormalized object at the trigger time.
        AwsVnicDO awsInterface = ConfigStoreUtils.<AwsVnicDO>retrieveDenormObjectAsync(store, nic,
                AwsVnicDO.newBuilder(), triggerTs).get();

        // No L2 network is set on this path; only subnet, manager and VM details are added.
        if (awsInterface == null) {
            return;
        }

        // Subnet is matched against the interface's own numbered addresses.
        List<IpAddress> interfaceIps = awsInterface.getNumberednetworkinterfaceParent().getIpAddressesList();
        setSubnet(ip, interfaceIps, isSrc, out);

        // Only the interface's manager is added; related managers are not looked up for AWS.
        if (awsInterface.hasManager()) {
            addManager(awsInterface.getManager(), isSrc, out, ctx);
        }

        // An interface without an instance keeps its subnet and manager but gets no VM fields.
        if (!awsInterface.hasVirtualMachine()) {
            logger.warn("aws interface no vm reference {}", awsInterface);
            return;
        }

        FlowStoreProgramUtils.denormAwsVM(awsInterface.getVirtualMachine(), nic, isSrc, store, triggerTs, out,
                dataModel, vmSecurityCache, attachSecurityGroupIPSetForNicOnFlows);
    }

    /**
     * Azure counterpart of denormAwsInterface; it also records the cloud subnet as the side's L2
     * network before the subnet and manager.
     */
    private static void denormAzureNetworkInterface(String ip, ModelKey nic, boolean isSrc, long triggerTs,
                                                  FlowInfoDO.Builder out, ConfigStore store,
                                                  Map<String, Object> ctx, DataModel dataModel,
                                                  VMSecurityCache vmSecurityCache,
                                                  boolean attachSecurityGroupIPSetForNicOnFlows) throws Exception {

        CloudNetworkInterfaceDO azureNetworkInterface = ConfigStoreUtils.<CloudNetworkInterfaceDO>retrieveDenormObjectAsync(store, nic,
                CloudNetworkInterfaceDO.newBuilder(), triggerTs).get();

        if (azureNetworkInterface == null) {
            return;
        }

        // The cloud subnet reference is stored in the L2 network field so it sits where VMware
        // flows keep their layer 2 network.
        if (azureNetworkInterface.hasCloudSubnet()) {
            ReferenceDO layer2Network = azureNetworkInterface.getCloudSubnet();
            if (isSrc) {
                out.setSrcL2Net(layer2Network);
            } else {
                out.setDstL2Net(layer2Network);
            }
        }

        List<IpAddress> interfaceIps = azureNetworkInterface.getNumberednetworkinterfaceParent().getIpAddressesList();
        setSubnet(ip, interfaceIps, isSrc, out);

        if (azureNetworkInterface.hasManager()) {
            addManager(azureNetworkInterface.getManager(), isSrc, out, ctx);
        }

        if (!azureNetworkInterface.hasVirtualMachine()) {
            logger.warn("Azure network interface no vm reference {}", azureNetworkInterface);
            return;
        }

        FlowStoreProgramUtils.denormAzureVM(azureNetworkInterface.getVirtualMachine(), nic, isSrc, store, triggerTs,
                out, dataModel, vmSecurityCache, attachSecurityGroupIPSetForNicOnFlows);
    }

    /**
     * Sets the Azure VM, sorted tags and cloud network reference, then security info; a null
     * reference or missing VM is logged and adds nothing.
     */
    private static void denormAzureVM(ReferenceDO vmRef, ModelKey vnicMk, boolean isSrc, ConfigStore store,
                                      long triggerTs, FlowInfoDO.Builder out, DataModel dataModel,
                                      VMSecurityCache vmSecurityCache,
                                      boolean attachSecurityGroupIPSetForNicOnFlows) throws Exception {
        if (vmRef == null) {
            logger.warn("vmRef is null at ts={}", triggerTs);
            return;
        }
        AzureVirtualMachine vm = ConfigStoreUtils.retrieveCanonicalObjectAsync(store,
                ModelKey.create(vmRef.getModelKey()), AzureVirtualMachine.class, triggerTs).get();

        if (vm == null) {
            logger.warn("no azure vm found for mk={} at ts={}", vmRef.getModelKey(), triggerTs);
            return;
        }

        Collection<String> tagKeyVals = FlowStoreProgramUtils.getVmTagKeyVals(vm);

        if (isSrc) {
            out.setSrcVm(vmRef);
            out.addAllSrcVmTags(sortStrings(tagKeyVals));
            if (vm.getCloudNetwork()!= null) {
                out.setSrcCloudNetwork(FlowStoreProgramUtils.getReferenceDO(vm.getCloudNetwork().getModelKey(),
                        store, triggerTs));
            }
        } else {
            out.setDstVm(vmRef);
            out.addAllDstVmTags(sortStrings(tagKeyVals));
            if (vm.getCloudNetwork() != null) {
                out.setDstCloudNetwork(FlowStoreProgramUtils.getReferenceDO(vm.getCloudNetwork().getModelKey(),
                        store, triggerTs));
            }
        }
        addVMSecurityInfo(vm, vnicMk, out, store, triggerTs, dataModel, isSrc, vmSecurityCache,
                attachSecurityGroupIPSetForNicOnFlows);
    }

    /**
     * Fills vNIC-level fields (L2 network, subnet, managers, port group, switch) and then the
     * vCenter VM details; a missing vNIC returns silently.
     */
    private static void denormVnic(String ip, ModelKey nic, boolean isSrc, long triggerTs,
                                   FlowInfoDO.Builder out, ConfigStore store, Map<String, Object> ctx,
                                   final ReporterCache reporterCache, DataModel dataModel,
                                   final VMSecurityCache securityCache, final FederationFlowsEnrichHelper
            federationFlowsEnrichHelper, boolean attachSecurityGroupIPSetForNicOnFlows) throws Exception {
        // The vNIC is read as a denormalized object at the trigger timestamp.
        VnicDO vnic = ConfigStoreUtils.<VnicDO>retrieveDenormObjectAsync(store, nic,
                VnicDO.newBuilder(), triggerTs).get();

        if (vnic == null) {
            return;
        }

        if (vnic.getVirtualNicParent().hasLayer2Network()) {
            ReferenceDO layer2Network = vnic.getVirtualNicParent().getLayer2Network();
            if (isSrc) {
                out.setSrcL2Net(layer2Network);
            } else {
                out.setDstL2Net(layer2Network);
            }
        }

        List<IpAddress> vnicIps = vnic.getVirtualNicParent().getNumberednetworkinterfaceParent().getIpAddressesList();
        setSubnet(ip, vnicIps, isSrc, out);

        // The vNIC's own manager is added first, so the federation helper sees it on the builder.
        if (vnic.hasManager()) {
            addManager(vnic.getManager(), isSrc, out, ctx);
            // The helper reads the builder and store for this side; what it returns decides
            // whether related managers are added.
            Set<ModelKey> managerMks = federationFlowsEnrichHelper.getManagersForFederation(store, out, triggerTs,
                    isSrc);
            // Associated managers of the vNIC's manager are added only when no federation managers
            // are returned; any result suppresses them.
            if (managerMks.size() == 0) {
                addRelatedManagers(vnic.getManager(), store, triggerTs, isSrc, out, ctx);
            }
        }

        // Port group and switch are added even when the vNIC has no VM reference.
        if (vnic.hasVirtualNicParent()) {
            addDvpgAndDvsInfo(vnic.getVirtualNicParent(), out, isSrc);
        }

        // Without a VM reference the endpoint keeps its network fields but gets no VM, host or
        // security info.
        if (!vnic.hasVirtualMachine()) {
            logger.warn("vnic no vm reference {}", vnic);
            return;
        }

        FlowStoreProgramUtils.denormVcenterVM(vnic.getVirtualMachine(), nic, isSrc, store, triggerTs, out,
                reporterCache, dataModel, securityCache, attachSecurityGroupIPSetForNicOnFlows);
    }

    /**
     * Appends the manager to the side's manager list and, for known manager types, stores the
     * side's manager tag in ctx; a later call for the same side overwrites the tag.
     */
    private static void addManager(ReferenceDO manager, boolean isSrc, FlowInfoDO.Builder builder,
                                   Map<String, Object> ctx) {
        if (isSrc) {
            builder.addSrcManagers(manager);
        } else {
            builder.addDstManagers(manager);
        }
        // The object type is taken from the manager's model key string.
        int mgrOT = ModelKey.create(manager.getModelKey()).getObjectType();
        switch (mgrOT) {
            case ObjectType.VC_MANAGER_VALUE:
                if (isSrc) {
                    ctx.put("SRC_MANAGER_TAG", FlowTag.TAG_SRC_VC);
                } else {
                    ctx.put("DST_MANAGER_TAG", FlowTag.TAG_DST_VC);
                }
                break;
            case ObjectType.AWS_ACCOUNT_MANAGER_VALUE:
                if (isSrc) {
                    ctx.put("SRC_MANAGER_TAG", FlowTag.TAG_SRC_AWS);
                } else {
                    ctx.put("DST_MANAGER_TAG", FlowTag.TAG_DST_AWS);
                }
                break;
            // A manager whose object type is 1708 records the Azure tags; other unmatched types
            // add the manager but leave ctx untouched.
            case 1708:
                if (isSrc) {
                    ctx.put("SRC_MANAGER_TAG", FlowTag.TAG_SRC_AZURE);
                } else {
                    ctx.put("DST_MANAGER_TAG", FlowTag.TAG_DST_AZURE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Adds host, cluster and, when the VC is paired with an NSX-T manager, the host's first NSX-T
     * transport node for one side.
     */
    private static void addHostInfo(VirtualMachineData vm, ConfigStore store, long ts, FlowInfoDO.Builder out,
                                    boolean isSrc, ReporterCache reporterCache) throws Exception {
        // The host reference is set before the host data is read, so it survives even if the host
        // object is missing.
        if (vm == null || vm.getHost() == null) {
            return;
        }
        if (isSrc) {
            out.setSrcHost(FlowStoreProgramUtils.getReferenceDO(vm.getHost().getModelKey(), store, ts));
        } else {
            out.setDstHost(FlowStoreProgramUtils.getReferenceDO(vm.getHost().getModelKey(), store, ts));
        }

        // Host data is read at the same timestamp; a missing host stops here with only the host
        // reference set.
        HostData hostData = ConfigStoreUtils.retrieveCanonicalObjectAsync(store, vm.getHost().getModelKey(),
                HostData.class, ts).get();

        if (hostData == null) {
            return;
        }

        // Cluster is resolved by name lookup for the side when the host has one.
        if (hostData.getCluster() != null) {
            ReferenceDO clusterRef = FlowStoreProgramUtils.getReferenceDO(hostData.getCluster().getModelKey(), store,
                    ts);
            if (isSrc) {
                out.setSrcCluster(clusterRef);
            } else {
                out.setDstCluster(clusterRef);
            }
        }

        // No manager on the VM means no transport node lookup.
        if (vm.getManager() == null) {
            return;
        }

        // add transport node info here
        ReferenceDO nsxRef = (reporterCache.getNsxRefForVc(vm.getManager().getModelKey())).orNull();
        // The reporter cache maps the VC to an NSX reference; absent, or of a type other than
        // NSX-T manager, means no transport node.
        if (nsxRef == null || ModelKey.create(nsxRef.getModelKey()).getObjectType() != ObjectType.NSXT_MANAGER_VALUE) {
            return;
        }

        // Only the first node of NSX-T transport node type is used; other node types are skipped.
        if (!NullOrEmpty.isTrue(hostData.getNodes())) {
            for (Reference r : hostData.getNodes()) {
                if (r.getModelKey().getObjectType() != ObjectType.NSXT_TRANSPORT_NODE_VALUE) {
                    continue;
                }
                if (isSrc) {
                    out.setSrcTransportNode(FlowStoreProgramUtils.getReferenceDO(r.getModelKey(), store, ts));
                } else {
                    out.setDstTransportNode(FlowStoreProgramUtils.getReferenceDO(r.getModelKey(), store, ts));
                }
                break;
            }
        }
    }

    /**
     * Turns references into named ReferenceDOs sorted by model key; refs with equal model keys
     * collapse to one entry, and null or empty input gives an empty set.
     */
    private static SortedSet<ReferenceDO> getReferenceDOs(Collection<Reference> refs, ConfigStore store,
                                                          long ts) throws Exception {
        if (NullOrEmpty.isTrue(refs)) {
            return Collections.emptySortedSet();
        }
        // The comparator orders by the model key string, so the order is lexical, not by object
        // type.
        TreeSet<ReferenceDO> set = new TreeSet<>(Comparator.comparing(ReferenceDO::getModelKey));
        for (Reference r : refs) {
            set.add(FlowStoreProgramUtils.getReferenceDO(r.getModelKey(), store, ts));
        }
        return set;
    }

    /**
     * Builds a reference with the model key and, when the store has a non-empty name at the
     * timestamp, the name; blocks on the name lookup.
     */
    static ReferenceDO getReferenceDO(ModelKey mk, ConfigStore store, long ts) throws Exception {
        ReferenceDO.Builder refDO = ReferenceDO.newBuilder().setModelKey(mk.getKey());
        // One store read per call, so sets of references cost one read each.
        String name = ConfigStoreUtils.retrieveNameAsync(store, mk, ts).get();
        if (NullOrEmpty.isFalse(name)) {
            refDO.setName(name);
        }
        return refDO.build();
    }

    /**
     * Sets the side's subnet from the first NIC address whose text equals the endpoint IP; no
     * match leaves it unset.
     */
    private static void setSubnet(String ip, List<IpAddress> nicIps, boolean isSrc, FlowInfoDO.Builder builder) {
        // Non-IPv4 endpoints never get a subnet, so broadcast detection later falls back to other
        // checks.
        if (!IpAddressUtils.isIPv4Address(ip)) {
            return;
        }
        // The comparison is exact string equality, so differently formatted forms of the same
        // address do not match.
        for (IpAddress nicIp : nicIps) {
            if (nicIp.getIpAddress().equals(ip)) {
                if (isSrc) {
                    builder.setSrcSubnet(subnet(nicIp));
                } else {
                    builder.setDstSubnet(subnet(nicIp));
                }
                return;
            }
        }
    }

    /**
     * Builds a port range with its display and IANA display strings from the shared helper; the
     * IANA name is set only when the helper has one.
     */
    public static Range getPort(int start, int end) {
        Range.Builder portBuilder = Range.newBuilder().setStart(start).setEnd(end)
                .setDisplay(portInfoHelper.getPortDisplay(start, end));
        portBuilder.setIanaPortDisplay(portInfoHelper.getIanaPortDisplay(start, end));
        // The helper is asked twice for the name; the field stays unset when it returns null.
        if (portInfoHelper.getIanaName(start, end) != null) {
            portBuilder.setIanaName(portInfoHelper.getIanaName(start, end));
        }
        return portBuilder.build();
    }

    /**
     * Builds a short location label from country ISO code and optional city, or null when the
     * country name is empty; for example city Paris, country France, ISO FR gives "Paris, FR".
     */
    private static String locationName(GeoLocation location) {
        if (NullOrEmpty.isFalse(location.getCountryName())) {
            // The country name is only the presence test; the label uses the ISO code.
            String loc = location.getCountryIso();
            if (NullOrEmpty.isFalse(location.getCityName())) {
                loc = location.getCityName() + ", " + loc;
            }
            return loc;
        }
        return null;
    }

    private static String ipWithLocationName(IpAddress ip) {
        String name;
        if (ip.getIpMetadata() != null && ip.getIpMetadata().hasLocation()) {
            String location = locationName(ip.getIpMetadata().getLocation());
            if (NullOrEmpty.isFalse(location)) {
                name = String.format("%s(%s)", ip.getIpAddress(), location);
            } else {
                name = ip.getIpAddress();
            }
        } else {
            name = ip.getIpAddress();
        }
        return name;
    }

    /**
     * Picks the endpoint display name: VM name first, then SD-WAN edge name, then all non-null
     * FQDNs joined by ", "; null when none apply.
     */
    static String getFlowEndpointName(@Nullable String vmName, EndpointIPEntity eip,
                                      @Nullable String sdwanEdgeName) {
        if (NullOrEmpty.isFalse(vmName)) {
            return vmName;
        } else if (NullOrEmpty.isFalse(sdwanEdgeName)) {
            return sdwanEdgeName;
        }
        if (eip == null) {
            return null;
        }
        // Null FQDN entries are removed first so they neither print nor count toward the
        // separator.
        Iterable<FQDN> fqdns = CommonUtils.removeNulls(eip.getFqdns());
        if (NullOrEmpty.isTrue(fqdns)) {
            return null;
        }
        // Example: FQDNs a.example and b.example give "a.example, b.example"; one FQDN gives just
        // its text.
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (FQDN fqdn : fqdns) {
            if (count == 0) {
                sb.append(fqdn.getFqdn());
            } else {
                sb.append(", ").append(fqdn.getFqdn());
            }
            count++;
        }
        return sb.toString();
    }

    /**
     * Builds a readable flow label "src -> dst [port:p]", with the load balancer name in the
     * middle when present.
     */
    static String flowName(int startPort, int endPort, IpAddress srcIp, IpAddress dstIp,
                           @Nullable String srcVm, @Nullable String dstVm,
                           @Nullable String srcIpDisplay, @Nullable String dstIpDisplay,
                           @Nullable String lbDisplayName) {
        String srcName;
        // With a VM name the IP (or its display override) is shown with the VM in parentheses;
        // without a VM, the display override wins, else the IP with its location label.
        if (NullOrEmpty.isFalse(srcVm)) {
            srcName = String.format("%s(%s)", NullOrEmpty.isFalse(srcIpDisplay) ? srcIpDisplay : srcIp.getIpAddress(),
                    srcVm);
        } else {
            srcName = NullOrEmpty.isFalse(srcIpDisplay) ? srcIpDisplay : ipWithLocationName(srcIp);
        }
        String dstName;
        if (NullOrEmpty.isFalse(dstVm)) {
            dstName = String.format("%s(%s)", NullOrEmpty.isFalse(dstIpDisplay) ? dstIpDisplay : dstIp.getIpAddress(),
                    dstVm);
        } else {
            dstName = NullOrEmpty.isFalse(dstIpDisplay) ? dstIpDisplay : ipWithLocationName(dstIp);
        }
        // Example: ports 443 to 443 give "443", ports 1000 to 2000 give "1000-2000".
        String portDisplay = startPort == endPort ?
                String.format("%d", startPort) :
                String.format("%d-%d", startPort, endPort);
        if (NullOrEmpty.isTrue(lbDisplayName)) {
            return String.format("%s -> %s [port:%s]", srcName, dstName, portDisplay);
        } else {
            return String.format("%s -> %s -> %s [port:%s]", srcName, lbDisplayName, dstName, portDisplay);
        }
    }

    private static IpAddress subnet(IpAddress endpointIPAddress) {
        try {
            String networkAddress = com.pelvanix.model.core.IpAddress.create(endpointIPAddress.getIpAddress(),
                    endpointIPAddress.getPrefixLength()).getNetworkAddress();
            return IpAddressUtils.createIpAddress(networkAddress, endpointIPAddress.getPrefixLength(),
                    IPAddressType.SUBNET);
        } catch (Exception e) {
            logger.error("error while converting ip to subnet {}", endpointIPAddress, e);
            // On any conversion failure the original endpoint address is returned, so the subnet
            // field then holds the endpoint itself.
            return endpointIPAddress;
        }
    }

    /**
     * Returns the non-null references sorted by model key, with equal keys collapsed; null or
     * empty input is returned as given.
     */
    static Collection<ReferenceDO> sortRef(Collection<ReferenceDO> in) {
        if (NullOrEmpty.isTrue(in)) {
            return in;
        }
        TreeSet<ReferenceDO> set = new TreeSet<>(Comparator.comparing(ReferenceDO::getModelKey));
        for (ReferenceDO r : in) {
            if (r != null) {
                set.add(r);
            }
        }
        return set;
    }

    /**
     * Builds name-less references from model keys, sorted by key; null or empty input gives an
     * empty set with no store reads.
     */
    static Collection<ReferenceDO> getSortedRefsWithoutName(Set<ModelKey> mks) {
        if (NullOrEmpty.isTrue(mks)) {
            return Collections.emptySet();
        }
        Set<ReferenceDO> set = new TreeSet<>(Comparator.comparing(ReferenceDO::getModelKey));
        for (ModelKey mk : mks) {
            set.add(ReferenceDO.newBuilder().setModelKey(mk.getKey()).build());
        }
        return set;
    }

    /**
     * Returns a new sorted copy of the strings; null or empty input is returned as given, so the
     * caller gets null back for null.
     */
    private static Collection<String> sortStrings(Collection<String> in) {
        if (NullOrEmpty.isTrue(in)) {
            return in;
        }
        ArrayList<String> t = new ArrayList<>(in);
        Collections.sort(t);
        return t;
    }

    /**
     * Loads all latest rules, redirect rules and distributed firewall configs for the customer,
     * groups them per NSX manager, and builds each manager's engines; uses the passed logger,
     * which shadows the class logger.
     */
    @VisibleForTesting
    static Map<String, NSXFirewall> processNSXFirewalls(int cid, ConfigStore configStore, Logger logger)
            throws Exception {
        // One timestamp is taken up front and passed to every rule conversion, so all engines are
        // built against the same moment.
        long now = Clock.instance().getCurrentTimeMillis();
        Map<String, NSXFirewall> firewalls = Maps.newHashMap();
        // Rules of object type 87 are read from the latest denormalized entities of that type for
        // this customer.
        Iterable<DenormEntity> firewallRuleDenormEntities = ConfigStoreUtils
                .retrieveAllLatest(configStore,
                        BaseCoreEntity.PropertyName._denorm.name(), 87, DenormEntity.class, cid);
        logger.info("read {} NSX_FIREWALL_RULE_VALUE RuleDataDO objects for cid {}",
                Iterables.size(firewallRuleDenormEntities), cid);
        // Rules must be organized before the firewall configs are read, since exclusions attach
        // only to managers already holding rules.
        organizeRules(firewallRuleDenormEntities, firewalls, false);

        Iterable<DenormEntity> redirectRuleDenormEntities = ConfigStoreUtils
                .retrieveAllLatest(configStore,
                        BaseCoreEntity.PropertyName._denorm.name(),
                        ObjectType.NSX_REDIRECT_RULE_VALUE, DenormEntity.class, cid);
        logger.info("read {} NSX_REDIRECT_RULE_VALUE RuleDataDO objects for cid {}",
                Iterables.size(redirectRuleDenormEntities), cid);
        // Redirect rules go into the same map, creating managers that may have no firewall rules.
        organizeRules(redirectRuleDenormEntities, firewalls, true);

        Iterable<DenormEntity> firewallDenormEntities = ConfigStoreUtils
                .retrieveAllLatest(configStore,
                        BaseCoreEntity.PropertyName._denorm.name(), ObjectType.DISTRIBUTED_FIREWALL_VALUE, DenormEntity.class, cid);
        // Each firewall config is decoded from its stored message bytes with the model's extension
        // registry.
        for (DenormEntity fwDenormEntity : firewallDenormEntities) {
            FirewallConfigDataDO fw = FirewallConfigDataDO
                    .newBuilder()
                    .mergeFrom(fwDenormEntity.getMessage()
                            .toByteArray(), ModelConstants.extensionRegistry)
                    .build();
            String mkStr = fw.getManager().getModelKey();
            // Only configs managed by an NSX manager are used; others are skipped silently.
            if (ModelKey.create(mkStr).getObjectType() != ObjectType.NSX_MANAGER_VALUE) {
                continue;
            }
            // Exclusion VM keys are added only for managers already in the map; a config for a
            // manager with no rules is logged and dropped.
            if (firewalls.containsKey(mkStr)) {
                for (ReferenceDO ref : fw.getExclusionListList()) {
                    firewalls.get(mkStr).exclusionVms.add(ref.getModelKey());
                }
            } else {
                logger.warn("firewall {} has no corresponding rules", mkStr);
            }
        }
        // Engines are built for every manager in the map, including ones with only redirect rules.
        for (String manager : firewalls.keySet()) {
            NSXFirewall fw = firewalls.get(manager);
            logger.info("cid {} manager {} num_fw_rules {} num_redirects {}, num_exclusions {}",
                    cid, manager,
                    fw.firewallRules.size(), fw.redirectRules.size(), fw.exclusionVms.size());
            // Engine building converts each rule and may do store reads, so this loop holds most
            // of the work.
            fw.initEngines(configStore, manager, now);
            logger.info("cid {} manager {} all rule work done..", cid, manager);
        }
        return firewalls;
    }

    /**
     * Decodes each rule and files it under every NSX manager it belongs to, its own manager plus
     * those in its NSX list, in the firewall or redirect map.
     */
    private static void organizeRules(Iterable<DenormEntity> ruleDenormEntities, Map<String, NSXFirewall> firewalls,
                                      boolean isRedirect) throws Exception {
        for (DenormEntity ruleDenormEntity : ruleDenormEntities) {
            RuleDataDO rule = RuleDataDO
                    .newBuilder()
                    .mergeFrom(ruleDenormEntity.getMessage()
                            .toByteArray(), ModelConstants.extensionRegistry)
                    .build();
            // A set is used so a manager listed both as owner and in the NSX list gets the rule
            // once.
            Set<String> associatedManagers = Sets.newHashSet();
            associatedManagers.add(rule.getManager().getModelKey());
            for (ReferenceDO ref : rule.getNsxList()) {
                associatedManagers.add(ref.getModelKey());
            }
            // Non-NSX-manager keys are skipped, and a manager's entry is created on first use.
            for (String mkStr : associatedManagers) {
                if (ModelKey.create(mkStr).getObjectType() != ObjectType.NSX_MANAGER_VALUE) {
                    continue;
                }
                if (!firewalls.containsKey(mkStr)) {
                    firewalls.put(mkStr, new NSXFirewall());
                }
                // Rules are keyed by model key, so a later rule with the same key replaces the
                // earlier one for that manager.
                if (isRedirect) {
                    firewalls.get(mkStr).redirectRules.put(rule.getModelKey(), rule);
                } else {
                    firewalls.get(mkStr).firewallRules.put(rule.getModelKey(), rule);
                }
            }
        }
    }

    /**
     * Keeps only attributes whose type is one of the seven listed; attributes without a type are
     * dropped, and null or empty input gives an empty list.
     */
    static List<FlowInfo.FlowAttribute> filterAttributesForStorage(List<FlowInfo.FlowAttribute> attributes) {
        if (NullOrEmpty.isTrue(attributes)) {
            return Collections.emptyList();
        }
        return attributes.stream()
                .filter(a -> {
                    // Presence is checked first because a protobuf getter would return a default
                    // type for an unset field.
                    if (a.hasType()) {
                        switch (a.getType()) {
                            case NSX_POLICY_MANAGER:
                            case AZURE:
                            case NSX_V2:
                            case NSX:
                            case NSXT:
                            case K8S:
                            case AWS:
                                return true;
                            default:
                                return false;
                        }
                    }
                    return false;
                })
                .collect(Collectors.toList());
    }

    /**
     * Per-manager holder of firewall rules, redirect rules and excluded VM keys, plus the engines
     * built from them by initEngines.
     */
    static class NSXFirewall {
        /**
         * Keyed by rule model key; filled by organizeRules before initEngines runs.
         */
        final Map<String, RuleDataDO> firewallRules = Maps.newHashMap();
        final Map<String, RuleDataDO> redirectRules = Maps.newHashMap();
        /**
         * Model keys of VMs on the manager's exclusion list, taken from the distributed firewall
         * config.
         */
        final Set<String> exclusionVms = Sets.newHashSet();

        /**
         * Null when there were no rules or none could be converted; readers must handle a missing
         * engine.
         */
        RuleEngine firewallEngine;
        RuleEngine redirectEngine;

        /**
         * Must be called after all rules are filled in; later changes to the maps do not reach the
         * built engines.
         */
        void initEngines(ConfigStore configStore, String manager, long now) {
            firewallEngine = create(configStore, firewallRules.values(), manager, now);
            redirectEngine = create(configStore, redirectRules.values(), manager, now);
        }

        /**
         * Converts enabled rules with their manager-specific sequence ids and builds an engine;
         * returns null for no rules or no successful conversions.
         */
        private RuleEngine create(ConfigStore configStore, Collection<RuleDataDO> rules, String manager,
                                  long now) {
            // Null or empty rule collections return null without logging.
            if (!NullOrEmpty.isFalse(rules)) {
                return null;
            }
            List<RuleBuilder.Rule> transformedRules = Lists.newArrayList();
            int disabledRuleCnt = 0;
            for (RuleDataDO rule : rules) {
                // Disabled rules are counted for the log line and never converted.
                if (rule.getDisabled()) {
                    disabledRuleCnt++;
                    continue;
                }
                // A rule that converts to null or throws is logged and left out; the engine is
                // still built from the remaining rules.
                try {
                    RuleBuilder.Rule transformed = NsxRuleConverter.convert(configStore, rule,
                            FlowStoreProgramUtils.getSeqId(rule, manager), now);
                    if (transformed != null) {
                        transformedRules.add(transformed);
                        logger.debug("transformed ruleDataDO {} => {}", rule, transformed);
                    } else {
                        logger.warn("unable to convert rule " + rule);
                    }
                } catch (Exception e) {
                    logger.error("exception while converting rule {}", rule, e);
                }
            }
            logger.info("transformed {} out of {} rules; {} are disabled",
                    transformedRules.size(), rules.size(), disabledRuleCnt);
            // All rules disabled or failing conversion gives no engine rather than an empty one.
            if (transformedRules.size() == 0) {
                return null;
            }
            RuleEngine engine = new RuleEngine();
            engine.init(transformedRules);
            return engine;
        }
    }

    /**
     * Uses the sequence id mapped to this manager if the rule has one, else the rule's own
     * sequence number; the first matching mapping wins.
     */
    private static int getSeqId(RuleDataDO rule, String manager) {
        int seqId = rule.getSequenceNumber();
        for (ManagerFWRuleSeqIdMap mapping : rule.getManagerFWRuleSeqIdMapList()) {
            if (mapping.getModelKey().equals(manager)) {
                seqId = mapping.getSeqId();
                break;
            }
        }
        return seqId;
    }

    /**
     * Returns the workload domain only when both source and destination ids are present and
     * nonzero; otherwise null.
     */
    public static WorkloadDomain getWorkloadDomainFromFlowInfo(FlowInfo flowInfo) {
        if (flowInfo.hasWorkloadDomain()) {
            WorkloadDomain workloadDomain = flowInfo.getWorkloadDomain();
            if (workloadDomain.hasSrcWorkloadDomain() && workloadDomain.hasDstWorkloadDomain() &&
                    workloadDomain.getSrcWorkloadDomain() != 0 && workloadDomain.getDstWorkloadDomain() != 0) {
                return workloadDomain;
            }
        }
        return null;
    }

    /**
     * For policy-manager flows returns the parsed rule id or UNSET_RULE_KEY; for Azure returns the
     * path after the last NSG marker; other types return ruleId unchanged.
     */
    public static String getRuleId(FlowSourceType type, RuleInfoRequest.RuleInfo ri, String ruleId) {
        switch (type) {
            case NSX_POLICY_MANAGER:
                // The parsed RuleInfo is used here, and the ruleId argument is ignored for this
                // type.
                if (NullOrEmpty.isTrue(ri.ruleId)) {
                    return UNSET_RULE_KEY;
                } else {
                    return ri.ruleId;
                }
            case AZURE:
                // Example: "X/NETWORKSECURITYGROUPS/NSG1/SECURITYRULES/R1" gives
                // "NSG1/SECURITYRULES/R1"; a string without the marker is returned whole.
                String[] pathParts = ruleId.split("NETWORKSECURITYGROUPS/");
                return pathParts[pathParts.length - 1];
            default:
                return ruleId;
        }
    }

    /**
     * Builds a rule path from the NSG resource id and the flow's rule id by stripping the rule
     * prefix and upper-casing the name; null when either id is missing or empty.
     */
    public static String getAzureRuleGuid(FlowInfo.FlowAttribute.AzureInfo azureFlowInfo) {
        String nsgId = azureFlowInfo.hasResourceId() ? azureFlowInfo.getResourceId().toStringUtf8() : null;
        String ruleId = azureFlowInfo.hasRuleId() ? azureFlowInfo.getRuleId().toStringUtf8() : null;
        if (NullOrEmpty.isFalse(nsgId) && NullOrEmpty.isFalse(ruleId)) {
            // Example: rule "DefaultRule_DenyAllInBound" drops its 12-character prefix and gives
            // nsgId + "/DEFAULTSECURITYRULES/DENYALLINBOUND"; "UserRule_allow-ssh" gives nsgId +
            // "/SECURITYRULES/ALLOW-SSH".
            if (defaultAzureRules.contains(ruleId)) {
                return nsgId + AZURE_DEFAULT_RULE_SUFFIX +
                        ruleId.substring(AZURE_DEFAULT_RULE_PREFIX.length() + SEPARATOR.length()).toUpperCase();
            } else {
                return nsgId + AZURE_USER_RULE_SUFFIX +
                        ruleId.substring(AZURE_USER_RULE_PREFIX.length() + SEPARATOR.length()).toUpperCase();
            }
        }
        return null;
    }

    /**
     * Adds load-balancer entries for this collector to the running set, copies the whole set onto
     * the builder and sets the LB flow type from the first entry with a VIP.
     */
    static void setLoadBalancerInfo(int collectorId, List<FlowInfo.FlowAttribute> attributes,
                                     TreeSet<LoadBalancerInfo> currentLoadBalancerInfos,
                                     FlowInfoDO.Builder builder) {
        // At most one bare entry, holding only the collector id, is added per call, for the first
        // attribute without load-balancer info.
        boolean addDefaultLbInfoForNormalFlows = true;
        for (FlowInfo.FlowAttribute attribute : attributes) {
            // VIP and internal IP are stored as /32 endpoint addresses converted from their
            // integer form.
            if (attribute.hasLoadBalancerInfo()) {
                IpAddress.Builder lbVipBuilder = IpAddressUtils.createIpAddress(IpAddressUtils
                                .intToIp(attribute.getLoadBalancerInfo().getLoadBalancerVip()),
                                        32, IPAddressType.ENDPOINT)
                        .toBuilder();
                IpAddress.Builder lbInternalIpBuilder = IpAddressUtils.createIpAddress(IpAddressUtils
                                .intToIp(attribute.getLoadBalancerInfo().getLoadBalancerInternalIp()), 32,
                                        IPAddressType.ENDPOINT)
                        .toBuilder();
                currentLoadBalancerInfos.add(LoadBalancerInfo.newBuilder()
                        .setCollectorId(collectorId)
                        .setType(attribute.getLoadBalancerInfo().getSubtype())
                        .setLoadBalancerVip(lbVipBuilder)
                        .setLoadBalancerInternalIp(lbInternalIpBuilder)
                        .setRelevantPort(attribute.getLoadBalancerInfo().getRelevantPort())
                        .build());
            } else if (addDefaultLbInfoForNormalFlows) {
                // The bare entry marks that this collector also saw the flow without a load
                // balancer; empty attributes add nothing.
                currentLoadBalancerInfos.add(LoadBalancerInfo.newBuilder()
                        .setCollectorId(collectorId)
                        .build());
                addDefaultLbInfoForNormalFlows = false;
            }
        }
        // All entries in the set are added, including ones from earlier calls, so the caller owns
        // deduplication through the set.
        builder.addAllLoadBalancerInfo(currentLoadBalancerInfos);
        // The type comes from the first entry with a VIP in the set's sort order; with none,
        // lbFlowType stays unset.
        currentLoadBalancerInfos.stream().filter(LoadBalancerInfo::hasLoadBalancerVip).findFirst()
                .ifPresent(loadBalancerInfo -> {
                    builder.setLbFlowType(loadBalancerInfo.getType());
                });
    }

    /**
     * Returns the first NSX-T manager met in iteration order; otherwise the last policy manager
     * seen; null if there is neither, including for an empty set.
     */
    public static ModelKey selectNSXTManagerForConnectionEntityLookup(Set<ModelKey> managerMks) {
        ModelKey policyMk = null;
        for (ModelKey mk : managerMks) {
            if (mk.getObjectType() == ObjectType.NSX_POLICY_MANAGER_VALUE) {
                policyMk = mk;
            } else if (mk.getObjectType() == ObjectType.NSXT_MANAGER_VALUE) {
                return mk;
            }
        }
        return policyMk;
    }
}
