package com.pelvanix.programs.flow;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.denormalized.FlowInfoDO;
import com.pelvanix.model.denormalized.FlowNetworkLayer;
import com.pelvanix.model.denormalized.FlowTag;
import com.pelvanix.model.denormalized.LoadBalancerInfo;
import com.pelvanix.model.flow.base.FlowInfoTag;
import com.pelvanix.model.flow.base.FlowKeyTuple;
import com.pelvanix.model.protobufs.IpAddress;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.Protocol;
import com.pelvanix.programs.UserIpTags;
import com.pelvanix.storage.flowstore.IpTagsHelper;

import java.net.UnknownHostException;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common helper methods used by Flow Programs for generating flow tags.
 */
class TagHelper {

    private static final Logger logger = LoggerFactory.getLogger(TagHelper.class);

    /**
     * Context key under which precomputed subnet tags are stored. They seed outTags before any
     * other tag is added.
     */
    static final String SUBNET_TAGS = "SUBNET_TAGS";

    /**
     * Adds type tags on the flow
     **/
    static void addTypeTags(int cid, IpTagsHelper ipTagsHelper, FlowKeyTuple keyTuple,
                                     Set<FlowInfoTag> ipfixTags,
                                     boolean dstIpBroadcast, boolean isShared,
                                     Map<String, Object> ctx,
                                     boolean isL2ExtensionFlow,
                                     FlowInfoDO.Builder builder,
                                     FederationFlowsEnrichHelper federationFlowsEnrichHelper, L2ExtensionHelper l2ExtensionHelper,
                                     TGWFlowHelper tgwHelper) {
        try {
            @SuppressWarnings("unchecked")
            Set<NatHelper.NatTags> natTags = (Set<NatHelper.NatTags>) ctx.get("FLOW_NAT_CAT");
            NatHelper.addNatTags(builder, natTags);
            Set<FlowTag> outTags = Sets.newHashSet();
            if (ctx.containsKey(TagHelper.SUBNET_TAGS)) {
                @SuppressWarnings("unchecked")
                Set<FlowTag> tags = (Set<FlowTag>) ctx.get(TagHelper.SUBNET_TAGS);
                outTags.addAll(tags);
            }
            String srcIp = IpAddressUtils.intToIp(keyTuple.getSrcIP());
            String dstIp = IpAddressUtils.intToIp(keyTuple.getDstIP());
            outTags.add(isShared ? FlowTag.TAG_SHARED_SERVICE : FlowTag.TAG_NOT_SHARED_SERVICE);
            // The bucketed client IP tag forces the source to count as internet and skips the
            // source class E check below.
            boolean srcIpGenericInternet = ipfixTags.contains(FlowInfoTag.IPFIX_CLIENT_IP_BUCKETED);
            if (srcIpGenericInternet) {
                outTags.add(FlowTag.TAG_GENERIC_INTERNET_SRC_IP);
            }
            boolean valid;
            // Every protocol other than TCP is checked with the UDP rules, not only UDP.
            if (keyTuple.getProtocol() == Protocol.TCP) {
                valid = isTcpFlowValid(keyTuple, dstIpBroadcast, srcIpGenericInternet);
            } else {
                valid = isUdpFlowValid(keyTuple, dstIpBroadcast, ipfixTags, srcIpGenericInternet, outTags);
            }

            if (!valid) {
                outTags.add(FlowTag.TAG_INVALID_IP_PACKETS);
            }
            if (!srcIpGenericInternet && IpAddressUtils.isClassE(srcIp)) {
                outTags.add(FlowTag.TAG_SRC_IP_CLASS_E);
            }
            if (IpAddressUtils.isClassE(dstIp)) {
                outTags.add(FlowTag.TAG_DST_IP_CLASS_E);
            }
            if (IpAddressUtils.isClassAReserved(srcIp)) {
                outTags.add(FlowTag.TAG_SRC_IP_CLASS_A_RESERVED);
            }
            if (IpAddressUtils.isClassAReserved(dstIp)) {
                outTags.add(FlowTag.TAG_DST_IP_CLASS_A_RESERVED);
            }
            // User INTERNET tags override location. A VM or pod pair with either end forced to
            // internet is classed as internet traffic rather than east-west.
            boolean srcIpForcedInternet = ipTagsHelper.isTagSetOnIp(cid, keyTuple.getSrcIP(), UserIpTags
                    .Tag.INTERNET);
            boolean dstIpForcedInternet = ipTagsHelper.isTagSetOnIp(cid, keyTuple.getDstIP(), UserIpTags
                    .Tag.INTERNET);

            // Decide whether src or dst endpoint is on the internet. Priority goes to user tags on the IP.
            // Without user tags, the endpoint is not on the internet if required location elements
            // (subnet or k8s) are available in the flow or the address is a non-internet address.
            // Source Internet Ip is additionally looked up in ipfix tags as it is not usually set in flow.
            boolean srcIpInternet = srcIpGenericInternet || srcIpForcedInternet || (
                    !builder.hasSrcSubnet() && !builder.hasSrcK8SInfo() &&
                            !IpAddressUtils.isNonInternetIPAddress(srcIp) && !ipTagsHelper.isTagSetOnIp
                            (cid, keyTuple.getSrcIP(),
                            UserIpTags.Tag.NON_INTERNET)
            );
            // Unlike the source, the destination has no ipfix bucket check, and a broadcast
            // destination never counts as internet.
            boolean dstIPInternet = dstIpForcedInternet || (!builder.hasDstSubnet() && !builder
                    .hasDstK8SInfo() &&
                    !IpAddressUtils.isNonInternetIPAddress(dstIp) && !ipTagsHelper.isTagSetOnIp
                    (cid, keyTuple.getDstIP(), UserIpTags.Tag.NON_INTERNET) && !dstIpBroadcast);
            boolean dstIpMulticast = IpAddressUtils.isMulticastIPAddress(dstIp);
            // Exactly one of BROADCAST, MULTICAST or UNICAST is added. Broadcast is tested first,
            // so a broadcast address that is also multicast gets only TAG_BROADCAST.
            if (dstIpBroadcast) {
                outTags.add(FlowTag.TAG_BROADCAST);
                if (srcIpInternet) {
                    outTags.add(FlowTag.TAG_INVALID_IP_PACKETS);
                }
            } else if (dstIpMulticast) {
                outTags.add(FlowTag.TAG_MULTICAST);
                if (srcIpInternet) {
                    outTags.add(FlowTag.TAG_INVALID_IP_PACKETS);
                }
            } else {
                outTags.add(FlowTag.TAG_UNICAST);
            }
            if (IpAddressUtils.isLinkLocal(srcIp)) {
                outTags.add(FlowTag.TAG_SRC_IP_LINK_LOCAL);
                if (dstIPInternet) {
                    outTags.add(FlowTag.TAG_INVALID_IP_PACKETS);
                }
            }
            if (IpAddressUtils.isLinkLocal(dstIp)) {
                outTags.add(FlowTag.TAG_DST_IP_LINK_LOCAL);
                if (srcIpInternet) {
                    outTags.add(FlowTag.TAG_INVALID_IP_PACKETS);
                }
            }
            // Exactly one source kind is added, in the priority VM, pod, SD-WAN edge, internet,
            // physical. Only a VM can also carry TAG_SRC_IP_INTERNET.
            if (builder.hasSrcVm()) {
                outTags.add(FlowTag.TAG_SRC_IP_VM);
                // A VM forced to internet by user tag is also tagged as internet
                if (srcIpForcedInternet) {
                    outTags.add(FlowTag.TAG_SRC_IP_INTERNET);
                }
            } else if (builder.hasSrcK8SInfo()) {
                outTags.add(FlowTag.TAG_SRC_K8S_POD);
            } else if (builder.hasSrcSdwanEdge()) {
                outTags.add(FlowTag.TAG_SRC_SDWAN_EDGE);
            } else if (srcIpInternet) {
                outTags.add(FlowTag.TAG_SRC_IP_INTERNET);
            } else {
                outTags.add(FlowTag.TAG_SRC_IP_PHYSICAL);
            }
            // A VM forced to internet by user tag is also tagged as internet
            if (builder.hasDstVm()) {
                outTags.add(FlowTag.TAG_DST_IP_VM);
                if (dstIpForcedInternet) {
                    outTags.add(FlowTag.TAG_DST_IP_INTERNET);
                }
            } else if (builder.hasDstK8SInfo()) {
                outTags.add(FlowTag.TAG_DST_K8S_POD);
            } else if (builder.hasDstSdwanEdge()) {
                outTags.add(FlowTag.TAG_DST_SDWAN_EDGE);
            } else if (dstIPInternet) {
                outTags.add(FlowTag.TAG_DST_IP_INTERNET);
            } else {
                outTags.add(FlowTag.TAG_DST_IP_PHYSICAL);
            }


            // Same-kind pairs are tested first and use only the user-forced flags. srcIpInternet
            // and dstIPInternet are consulted only in the later branches.
            if (builder.hasSrcVm() && builder.hasDstVm()) {
                outTags.add(FlowTag.TAG_VM_VM_TRAFFIC);
                if (!srcIpForcedInternet && !dstIpForcedInternet) {
                    outTags.add(FlowTag.TAG_EAST_WEST_TRAFFIC);
                } else {
                    outTags.add(FlowTag.TAG_INTERNET_TRAFFIC);
                }
            } else if (builder.hasSrcK8SInfo() && builder.hasDstK8SInfo()) {
                outTags.add(FlowTag.TAG_POD_POD_TRAFFIC);
                if (!srcIpForcedInternet && !dstIpForcedInternet) {
                    outTags.add(FlowTag.TAG_EAST_WEST_TRAFFIC);
                } else {
                    outTags.add(FlowTag.TAG_INTERNET_TRAFFIC);
                }
            } else if (builder.hasSrcSdwanEdge() && builder.hasDstSdwanEdge()) {
                outTags.add(FlowTag.TAG_SDWAN_EDGE_TO_EDGE);
                if (builder.getSrcSdwanEdge().getModelKey().equals(builder.getDstSdwanEdge().getModelKey())) {
                    outTags.add(FlowTag.TAG_SDWAN_INTRA_EDGE);
                } else {
                    outTags.add(FlowTag.TAG_SDWAN_INTER_EDGE);
                }
                if (!srcIpForcedInternet && !dstIpForcedInternet) {
                    outTags.add(FlowTag.TAG_EAST_WEST_TRAFFIC);
                } else {
                    outTags.add(FlowTag.TAG_INTERNET_TRAFFIC);
                }
            } else if (!srcIpInternet && !dstIPInternet) {
                // Reached only when neither end is internet. && binds tighter than ||, so each
                // pair is tested as a unit.
                if (builder.hasSrcVm() && builder.hasDstK8SInfo() ||
                        builder.hasSrcK8SInfo() && builder.hasDstVm()) {
                    outTags.add(FlowTag.TAG_EAST_WEST_TRAFFIC);
                    outTags.add(FlowTag.TAG_VM_POD_TRAFFIC);
                } else if (((builder.hasSrcVm() || builder.hasSrcK8SInfo()) && builder.hasDstSdwanEdge()) ||
                            ((builder.hasDstK8SInfo() || builder.hasDstVm()) && builder.hasSrcSdwanEdge())) {
                    outTags.add(FlowTag.TAG_EAST_WEST_TRAFFIC);
                } else if (builder.hasSrcK8SInfo() || builder.hasDstK8SInfo()) {
                    outTags.add(FlowTag.TAG_EAST_WEST_TRAFFIC);
                    outTags.add(FlowTag.TAG_POD_PHYSICAL_TRAFFIC);
                } else if (builder.hasSrcVm() || builder.hasDstVm()) {
                    outTags.add(FlowTag.TAG_EAST_WEST_TRAFFIC);
                    outTags.add(FlowTag.TAG_VM_PHY_TRAFFIC);
                } else if (builder.hasSrcSdwanEdge() || builder.hasDstSdwanEdge()) {
                    outTags.add(FlowTag.TAG_EAST_WEST_TRAFFIC);
                } else {
                    // With no VM, pod or edge on either side, an invalid flow gets
                    // TAG_TRAFFIC_TYPE_UNKNOWN instead of physical-to-physical east-west.
                    if (outTags.contains(FlowTag.TAG_INVALID_IP_PACKETS)) {
                        outTags.add(FlowTag.TAG_TRAFFIC_TYPE_UNKNOWN);
                    } else {
                        outTags.add(FlowTag.TAG_EAST_WEST_TRAFFIC);
                        outTags.add(FlowTag.TAG_PHY_PHY_TRAFFIC);
                    }
                }
            } else {
                // Any pairing with an internet endpoint, such as a VM to the internet, lands here.
                outTags.add(FlowTag.TAG_INTERNET_TRAFFIC);
            }

            // Federated flow
            federationFlowsEnrichHelper.setTagsForFederation(outTags, builder);

            // Must run after the traffic-type tags are final, because it reads
            // TAG_INTERNET_TRAFFIC and TAG_INVALID_IP_PACKETS from outTags. An invalid flow always
            // ends up as TAG_NETWORK_UNKNOWN.
            FlowNetworkLayer switchingLayer = determineSwitching(builder, keyTuple,
                    outTags.contains(FlowTag.TAG_INTERNET_TRAFFIC), outTags.contains
                            (FlowTag.TAG_INVALID_IP_PACKETS), dstIpBroadcast, dstIpMulticast, federationFlowsEnrichHelper,
                    l2ExtensionHelper);
            builder.setNetworkLayer(switchingLayer);
            switch (switchingLayer) {
                case UNKNOWN_LAYER:
                    outTags.add(FlowTag.TAG_NETWORK_UNKNOWN);
                    break;
                case LAYER_2:
                    outTags.add(FlowTag.TAG_NETWORK_SWITCHED);
                    break;
                case LAYER_3:
                    outTags.add(FlowTag.TAG_NETWORK_ROUTED);
                    break;
                default:
                    break;
            }

            // Must run after all validity and address tags are added. addScopeTags reads them to
            // choose between TAG_COMMON_HOST_INFO_UNKNOWN and TAG_DIFF_HOST.
            addScopeTags(builder, ctx, outTags);

            /* Load Balancer stuff */
            if (builder.hasLbFlowType()) {
                switch (builder.getLbFlowType()) {
                    case PRE_NAT:
                        outTags.add(FlowTag.TAG_PRE_NAT_FLOW);
                        break;
                    case POST_NAT:
                        outTags.add(FlowTag.TAG_POST_NAT_FLOW);
                        break;
                    case LOGICAL:
                        outTags.add(FlowTag.TAG_LOGICAL_FLOW);
                        break;
                    default:
                        break;
                }
            }

            // True when any load balancer entry has no type. A LOGICAL flow with such an entry is
            // still analyzed. An empty list leaves this false.
            boolean isAlsoNormalFlow = false;
            LoadBalancerInfo loadBalancerInfo = builder.getLoadBalancerInfoList().stream()
                    .filter(lbInfo -> !lbInfo.hasType()).findFirst().orElse(null);
            if (loadBalancerInfo != null) {
                isAlsoNormalFlow = true;
            }

            // Must run after addScopeTags, since TAG_COMMON_HOST_INFO_UNKNOWN is only added there.
            // TAG_NOT_ANALYZED may already be present from the DHCP client leg in isUdpFlowValid,
            // even when the flow counted as valid.
            if (outTags.contains(FlowTag.TAG_INVALID_IP_PACKETS)
                    || outTags.contains(FlowTag.TAG_TRAFFIC_TYPE_UNKNOWN)
                    || outTags.contains(FlowTag.TAG_COMMON_HOST_INFO_UNKNOWN)
                    || outTags.contains(FlowTag.TAG_SRC_IP_IN_MULTIPLE_SUBNETS)
                    || outTags.contains(FlowTag.TAG_DST_IP_IN_MULTIPLE_SUBNETS)
                    || (outTags.contains(FlowTag.TAG_LOGICAL_FLOW) && ! isAlsoNormalFlow)) {
                outTags.add(FlowTag.TAG_NOT_ANALYZED);
            }

            if (builder.hasConnectionEntity()) {
                ModelKey connectionMk = ModelKey.create(builder.getConnectionEntity().getModelKey());
                // The connection tag depends only on the object type in the connection entity's
                // model key. Any other type adds no tag.
                if (ObjectType.VMC_AWS_DX_CONNECTION_VALUE == connectionMk.getObjectType()) {
                    outTags.add(FlowTag.TAG_DX_CONNECTION);
                } else if (940 == connectionMk.getObjectType()) {
                    outTags.add(FlowTag.TAG_VPN_CONNECTION);
                }
            }
            if (isL2ExtensionFlow) {
                outTags.add(FlowTag.TAG_L2_EXTENSION);
            }

            // Only the first matching TGW pattern is tagged.
            if (tgwHelper.isTgwFlow(builder)) {
                if (tgwHelper.isVMCtoVMCViaTGWFlow(builder.getSrcTgwAttachment(), builder.getDstTgwAttachment())) {
                    // vmc to vmc via tgw
                    outTags.add(FlowTag.TAG_VMC_VMC_VIA_TGW);
                } else if (tgwHelper.isVMCtoVPCviaTGWFlow(builder.getSrcTgwAttachment(), builder.getDstTgwAttachment())) {
                    // vmc to vpc via tgw
                    outTags.add(FlowTag.TAG_VMC_VPC_VIA_TGW);
                } else if (tgwHelper.isVPCtoVMCviaTGWFlow(builder.getSrcTgwAttachment(), builder.getDstTgwAttachment())) {
                    // vpc to vmc via tgw
                    outTags.add(FlowTag.TAG_VPC_VMC_VIA_TGW);
                }
            }

            // The tags reach the builder only here, in one call. An exception earlier leaves the
            // NAT tags, within-host flag and network layer already set on the builder.
            builder.addAllTypeTag(outTags);
        } catch (Exception e) {
            logger.error(String.format("Exception while setting type tags tuple: [%s] ipfixTags: [%s], " +
                    "builder: [%s]", keyTuple, ipfixTags, builder), e);
            // The error is logged with the tuple and builder, then rethrown. Unchecked exceptions
            // pass through unchanged and checked ones are wrapped in a RuntimeException.
            throw Throwables.propagate(e);
        }
    }

    @VisibleForTesting
    static void addScopeTags(FlowInfoDO.Builder builder, Map<String, Object> ctx, Set<FlowTag> outTags) {
        // withinHost is set only when both hosts are known. Otherwise the field is left as it was.
        if (builder.hasSrcHost() && builder.hasDstHost()) {
            boolean commonHost = builder.getSrcHost().getModelKey().equals(builder.getDstHost().getModelKey());
            builder.setWithinHost(commonHost);
            if (commonHost) {
                outTags.add(FlowTag.TAG_SAME_HOST);
            } else {
                outTags.add(FlowTag.TAG_DIFF_HOST);
            }
        } else {
            // Without both hosts, a different host is assumed unless an address anomaly tag
            // suggests that endpoint lookup itself failed.
            if (outTags.contains(FlowTag.TAG_INVALID_IP_PACKETS)
                    || outTags.contains(FlowTag.TAG_SRC_IP_CLASS_E)
                    || outTags.contains(FlowTag.TAG_DST_IP_CLASS_E)
                    || outTags.contains(FlowTag.TAG_SRC_IP_CLASS_A_RESERVED)
                    || outTags.contains(FlowTag.TAG_DST_IP_CLASS_A_RESERVED)
                    || outTags.contains(FlowTag.TAG_SRC_IP_LINK_LOCAL)
                    || outTags.contains(FlowTag.TAG_DST_IP_LINK_LOCAL)) {
                // If there are invalid IPs then
                // we cannot assume that the host is diff as we did not find information on any end-point
                outTags.add(FlowTag.TAG_COMMON_HOST_INFO_UNKNOWN);
            } else {
                // We don't have host at all.
                outTags.add(FlowTag.TAG_DIFF_HOST);
            }
        }

        // A missing DC on either side counts as a different DC. Missing VPCs or cloud networks add
        // no tag at all.
        if (builder.hasSrcDc() && builder.hasDstDc()) {
            boolean commonDC = builder.getSrcDc().getModelKey().equals(builder.getDstDc().getModelKey());
            if (commonDC) {
                outTags.add(FlowTag.TAG_WITHIN_DC);
            } else {
                outTags.add(FlowTag.TAG_DIFF_DC);
            }
        } else {
            outTags.add(FlowTag.TAG_DIFF_DC);
        }

        if (builder.hasSrcVpc() && builder.hasDstVpc()) {
            boolean commonVPC = builder.getSrcVpc().getModelKey().equals(builder.getDstVpc().getModelKey());
            if (commonVPC) {
               outTags.add(FlowTag.TAG_WITHIN_VPC);
            } else {
               outTags.add(FlowTag.TAG_DIFF_VPC);
            }
        }

        if (builder.hasSrcCloudNetwork() && builder.hasDstCloudNetwork()) {
            boolean commonVNET = builder.getSrcCloudNetwork().getModelKey().equals(
                    builder.getDstCloudNetwork().getModelKey());
            if (commonVNET) {
                outTags.add(FlowTag.TAG_WITHIN_VNET);
            } else {
                outTags.add(FlowTag.TAG_DIFF_VNET);
            }
        }

        // Manager tags are taken from the context as ready-made FlowTag values.
        if (ctx.containsKey("SRC_MANAGER_TAG")) {
            outTags.add((FlowTag)ctx.get("SRC_MANAGER_TAG"));
        }

        if (ctx.containsKey("DST_MANAGER_TAG")) {
            outTags.add((FlowTag)ctx.get("DST_MANAGER_TAG"));
        }
    }

    /**
     * @return false if there is any src/dst broadcast, multicast, 0,255 classA, ClassE (classA for
     * DHCP) Handling any edge cases as true violation of header DHCP Handling - DHCP Conversation
     * valid flows: Both legs of flows DHCP Req will have src - 0.0.0.0 dst will be broadcast  -
     * 255.255.255.255 (dstIpBroadcast) DHCP Rep will have src - DHCP Server IP could be anything
     * dst will be either subnet broadcast (192.168.x.255) or 255.255.255.255, due to this
     * dstIpBroadcast check will not be used for dhcp rep Flow cases which are valid and shouldnt be
     * dhcp flows- Any ports other than DHCP ports 67 or 68 do not raise strong suspicion of
     * misbehaviour ( such as randomly 0-255 octet of Class A - 10.x, 11.x.. 20.x or Class E ,
     * BadRx/responses )
     */
    private static boolean isUdpFlowValid(FlowKeyTuple keyTuple, boolean dstIpBroadcast,
                                                  Set<FlowInfoTag>
                                                          ipfixTags, boolean srcIpGenericInternet, Set<FlowTag> outTags)
            throws
            UnknownHostException {
        // Flows with DHCP tag which were not able to catch DHCP header still raise invalid flow
        // warning if they have invalid IPs for DHCP
        String srcIp = IpAddressUtils.intToIp(keyTuple.getSrcIP());
        String dstIp = IpAddressUtils.intToIp(keyTuple.getDstIP());
        // A leg counts as DHCP only when exactly one of the two DHCP tags is present. Both tags,
        // or neither, fall through to the generic UDP rules.
        boolean dhcpClientToServer = ipfixTags.contains(FlowInfoTag
                .IPFIX_DHCP_CLIENT_SERVER_LEG)
                && !ipfixTags.contains(FlowInfoTag.IPFIX_DHCP_SERVER_CLIENT_LEG);
        boolean dhcpServerToClient = !ipfixTags.contains(FlowInfoTag
                .IPFIX_DHCP_CLIENT_SERVER_LEG)
                && ipfixTags.contains(FlowInfoTag.IPFIX_DHCP_SERVER_CLIENT_LEG);
        if (dhcpClientToServer) {
            // BOOTP and DHCP header varies as follows for DHCP req/response as follows
            // op (1 oct = 8 bits) - always 1 for client to server, 2 for server to client
            // htype(1), hlen(1)
            // hops (1)
            // xid (4)
            // secs (2) ( number of secs since DHCP initialisation started ( from acquiring or renewing an IP address as a client), always 0 for server to client)
            // flags(2)
            // ciaddr (4) (Client IP address ; only filled in if client is in BOUND, RENEW or REBINDING state and can respond to ARP requests and 0.0.0.0 otherwise - bounding refers to ip state between states, after address is assigned and valid )
            // yiaddr (4) (your IP address - filled by server if client doesn't know it's own address, was 0.0.0.0)
            // siaddr  (4) (Server IP address - IP address of server)
            // giaddr (4) ( Gateway IP address - filled by relay agents if used, 0.0.0.0 otherwise) 
            // chaddr (16) (Client hardware address), sname (64), file(128), options (var)
            if ((!srcIpGenericInternet && IpAddressUtils.isClassE(srcIp)) || IpAddressUtils.isClassE(dstIp)) {
                return false;
            }

            if (IpAddressUtils.isClassAReserved(srcIp) || IpAddressUtils.isClassAReserved(dstIp)) {
                return false;
            }

            // For unbounded dhcp address, client will show up src ip 0 and dst ip as broadcast;
            // these might be valid hence only the annotation is added
            if (srcIp.equals("0.0.0.0") ||
                    dstIp.equals("255.255.255.255")) {
                outTags.add(FlowTag.TAG_NOT_ANALYZED);
            }
            return true;
        } else if (dhcpServerToClient) {
            // Server to client leg must not use a broadcast source, multicast or empty addresses;
            // the destination may be the limited or subnet broadcast address
            if (srcIp.equals("255.255.255.255")) {
                return false;
            }

            if (IpAddressUtils.isMulticastIPAddress(srcIp) || IpAddressUtils.isMulticastIPAddress(dstIp)) {
                return false;
            }

            if (srcIp.equals("0.0.0.0") || dstIp.equals("0.0.0.0")) {
                return false;
            }

            if ((!srcIpGenericInternet && IpAddressUtils.isClassE(srcIp))
                    || (IpAddressUtils.isClassE(dstIp) && !dstIp.equals("255.255.255.255"))) {
                return false;
            }

            if (IpAddressUtils.isClassAReserved(srcIp) || IpAddressUtils.isClassAReserved(dstIp)) {
                return false;
            }
        } else {
            if (srcIp.equals("255.255.255.255")) {
                return false;
            }

            if (IpAddressUtils.isMulticastIPAddress(srcIp)) {
                return false;
            }

            if (dstIp.equals("0.0.0.0")) {
                return false;
            }

            if ((!srcIpGenericInternet && IpAddressUtils.isClassE(srcIp)) || IpAddressUtils.isClassE(dstIp)) {
                return false;
            }

            if (IpAddressUtils.isClassAReserved(srcIp) || IpAddressUtils.isClassAReserved(dstIp)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isTcpFlowValid(FlowKeyTuple keyTuple, boolean dstIpBroadcast, boolean srcIpGenericInternet) throws UnknownHostException {
        String srcIp = IpAddressUtils.intToIp(keyTuple.getSrcIP());
        String dstIp = IpAddressUtils.intToIp(keyTuple.getDstIP());
        if (dstIpBroadcast) {
            return false;
        }
        if (srcIp.equals("255.255.255.255")) {
            return false;
        }
        if (IpAddressUtils.isMulticastIPAddress(srcIp) || IpAddressUtils.isMulticastIPAddress(dstIp)) {
            return false;
        }
        if (srcIp.equals("0.0.0.0") || dstIp.equals("0.0.0.0")) {
            return false;
        }
        if ((!srcIpGenericInternet && IpAddressUtils.isClassE(srcIp)) || IpAddressUtils.isClassE(dstIp)) {
            return false;
        }
        if (IpAddressUtils.isClassAReserved(srcIp) || IpAddressUtils.isClassAReserved(dstIp)) {
            return false;
        }
        return true;
    }

    /**
     * Determines whether the flow is switched or routed
     */
    private static FlowNetworkLayer determineSwitching(FlowInfoDO.Builder builder, FlowKeyTuple tuple,
                                                       boolean internet, boolean invalid,
                                                       boolean broadcast, boolean multicast,
                                                       FederationFlowsEnrichHelper federationFlowsEnrichHelper, L2ExtensionHelper l2ExtensionHelper) {
        // Invalid is checked first, so an invalid broadcast flow is UNKNOWN_LAYER, not LAYER_2.
        if (invalid) {
            return FlowNetworkLayer.UNKNOWN_LAYER;
        }

        if (broadcast || multicast) {
            return FlowNetworkLayer.LAYER_2;
        }

        // nic switching based determination
        FlowNetworkLayer networkTag = determineSwitchingBasedOnNicL2(builder, federationFlowsEnrichHelper, l2ExtensionHelper);
        // A non-null answer from the L2 net comparison wins over the subnet and namespace rules
        // below.
        if (networkTag != null) {
            return networkTag;
        }

        IpAddress srcSubnet = builder.hasSrcSubnet() ? builder.getSrcSubnet() : null;
        IpAddress dstSubnet = builder.hasDstSubnet() ? builder.getDstSubnet() : null;
        String srcK8sNamespace = builder.hasSrcK8SInfo() && builder.getSrcK8SInfo().hasK8SNamespace() ?
                builder.getSrcK8SInfo().getK8SNamespace().getModelKey() :
                null;
        String dstK8sNamespace = builder.hasDstK8SInfo() && builder.getDstK8SInfo().hasK8SNamespace() ?
                builder.getDstK8SInfo().getK8SNamespace().getModelKey() :
                null;

        // A namespace on either side takes precedence over subnet information.
        if ((srcK8sNamespace == null) && (dstK8sNamespace == null)) {
            if (srcSubnet == null && dstSubnet == null) {

                // if one of the end points is internet, clearly Layer3. Else, Layer unknown
                if (internet)
                    return FlowNetworkLayer.LAYER_3;
                else
                    return FlowNetworkLayer.UNKNOWN_LAYER;
            } else {
                try {
                    com.pelvanix.model.core.IpAddress range;
                    if (srcSubnet != null) {
                        range = com.pelvanix.model.core.IpAddress.create(srcSubnet.getIpAddress(),
                                srcSubnet.getPrefixLength());
                    } else {
                        range = com.pelvanix.model.core.IpAddress.create(IpAddressUtils.intToIp(tuple.getSrcIP()),
                                dstSubnet.getPrefixLength());
                    }

                    // TODO - See if there is a flag with subnet to find if gateway exists or not
                    //        and only then check for in range
                    if (IpAddressUtils.isInRange(IpAddressUtils.intToIp(tuple.getDstIP()), range)) {
                        return FlowNetworkLayer.LAYER_2;
                    } else {
                        return FlowNetworkLayer.LAYER_3;
                    }
                } catch (Exception e) {
                    logger.error("exception while determining switching", e);
                    return FlowNetworkLayer.UNKNOWN_LAYER;
                }
            }
        } else {
            // Only equal namespace keys on both sides are switched. A single missing namespace, or
            // two different ones, is routed.
            if ((srcK8sNamespace != null) && srcK8sNamespace.equals(dstK8sNamespace)) {
                return FlowNetworkLayer.LAYER_2;
            }
            return FlowNetworkLayer.LAYER_3;
        }
    }

    /**
     * Some flows especially ones where we are trying to find if source is within same zone as destination, we see the
     * vm nic and destination nic and respective port groups. If these do not belong to same port group, we define it as
     * routed or unknown if its not internet
     *	- We use vnic pg for SP case.
     *  - They should also have same src and dst l2 net which would be virtual switch
     * 	- Even if DVPort group exists for nic, it could belong to other VMC and virtual switch when we know that the
     * 		flow is for same VMC as all egress are on VMC but not enough to conclude switched network
     * Using virtual switch tag set on flow from end points list nic or outside of AWS
     */
    @Nullable
    @VisibleForTesting
    static FlowNetworkLayer determineSwitchingBasedOnNicL2(FlowInfoDO.Builder builder,
                                                           FederationFlowsEnrichHelper federationFlowsEnrichHelper,
                                                           L2ExtensionHelper l2ExtensionHelper) {
        // Returns null only when either L2 net is missing. If both are present but differ and
        // neither helper decides the layer, the federation helper's result is returned as is. A
        // null from it also sends the caller to the subnet rules.
        if (builder.hasSrcL2Net() && builder.hasDstL2Net()) {
            // Do not compare l2 in case of VPC flows, even if one tag is mapped as DV port group
            // and other as Virtual Switch for VMC which hosts the VPC or VPN
            // TODO - For some reason, we are tagging both on vswitch. This is to defend
            // against condition wherein we do not have l2 pg for one leg
            String srcL2 = builder.getSrcL2Net().getModelKey();
            String dstL2 = builder.getDstL2Net().getModelKey();
            // Equal L2 net model keys are enough for LAYER_2, before either helper is asked.
            if (srcL2.equals(dstL2)) {
                return FlowNetworkLayer.LAYER_2;
            }
            if (l2ExtensionHelper.isSwitchedFlow(builder)) {
                return FlowNetworkLayer.LAYER_2;
            }

            return federationFlowsEnrichHelper.determineSwitching(builder);
        } else {
            return null;
        }
    }
}
