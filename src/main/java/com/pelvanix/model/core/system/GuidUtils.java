package com.pelvanix.model.core.system;

import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.NatRuleType;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.Protocol;
import com.pelvanix.model.vmware.policymanager.core.PolicyManagerGuidCreator;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Builds the guids of objects whose guid is derived from other ids.
 */
public final class GuidUtils {

    private static final String SEPARATOR = ":";
    private static final String ID_ASSOCIATION_PREFIX = "IdAssociation";
    private static final String SHORT_IP_ASSOCIATION_NAMESPACE = "ShortIpDomain";

    private GuidUtils() {
    }

    /**
     * Guid of the id association entity of a uuid within a namespace, e.g.
     * "IdAssociation:ns:uuid".
     */
    public static String getIdAssociationGuid(String namespace, String uuid) {
        return ID_ASSOCIATION_PREFIX + SEPARATOR + namespace + SEPARATOR + uuid;
    }

    /**
     * Guid of the association entity that maps a domain's short (one char) unique identity back
     * to the domain. The char is written as its number, e.g. 'd' gives "...:ShortIpDomain:100".
     */
    public static String getShortIpAssociationGuid(char uniqueIdentity) {
        return getIdAssociationGuid(SHORT_IP_ASSOCIATION_NAMESPACE, String.valueOf((int) uniqueIdentity));
    }

    /** Prefix of the guids of the layer-3 domains made for NSX-V NAT-enabled vrfs. */
    private static final String LAYER3_GUID = "Layer3";

    private static String join(Object... parts) {
        StringBuilder guid = new StringBuilder();
        for (Object part : parts) {
            if (guid.length() > 0) {
                guid.append(SEPARATOR);
            }
            guid.append(part);
        }
        return guid.toString();
    }

    /**
     * @return the two addresses in ascending order joined by "-", the same whichever end is given
     *         first
     */
    public static String getSortedIPs(String ip1, String ip2) {
        return ip1.compareTo(ip2) <= 0 ? ip1 + "-" + ip2 : ip2 + "-" + ip1;
    }

    /**
     * Guid of the entity of an IP address (endpoint or subnet) within an IP domain. A subnet is
     * written with its prefix length.
     */
    public static String getIPEntityGuid(String ip, IPAddressType type, long domainId) {
        return join("IpEntity", domainId, type == null ? IPAddressType.ENDPOINT : type, ip);
    }

    public static String getIPEntityGuid(IpAddress ip, long domainId) {
        IPAddressType type = ip.getIpAddressType() == null
                ? (ip.getPrefixLength() >= (IpAddress.isIpV6(ip.getIpAddress()) ? 128 : 32) ? IPAddressType.ENDPOINT
                        : IPAddressType.SUBNET)
                : ip.getIpAddressType();
        String address = type == IPAddressType.SUBNET ? ip.getIpAddress() + "/" + ip.getPrefixLength() : ip.getIpAddress();
        return getIPEntityGuid(address, type, domainId);
    }

    /** Guid of a subnet of an IP domain on a VLAN. */
    public static String getSubnetGuid(long domainId, int vlanId, String cidr) {
        return join("Subnet", domainId, vlanId, cidr);
    }

    /** Guid of the device that reports flows from an address within an IP domain. */
    public static String getNetFlowReporterGuid(IpAddress ip, long domainId) {
        return join("NetFlowReporter", domainId, ip.getIpAddress());
    }

    /** Guid of the relationship of a grouping object with the firewall rules that use it. */
    public static String getGOFWGuid(ModelKey groupingObjectKey) {
        return join("GOFW", groupingObjectKey.getKey());
    }

    public static String getImpactedEntitiesGuid(ModelKey intentKey) {
        return join("ImpactedEntities", intentKey.getKey());
    }

    public static String getConnectionEntityMapGuid(String namespaceGuid) {
        return join("ConnectionEntityMap", namespaceGuid);
    }

    public static String getNatIpEntityGuid(NatRuleType natRuleType, String ip) {
        return join("NatIp", natRuleType.name(), ip);
    }

    /** Guid of the association entity that leads from a flow context to its entities. */
    public static String getAssociatedEntityGuidForFlowContext(String flowContextGuid) {
        return getIdAssociationGuid("FlowContext", flowContextGuid);
    }

    /**
     * Guid of the association that leads from an SD-WAN edge's observation id to the edge: the
     * edge store program files it in the namespace of its enterprise's guid.
     */
    public static String getVeloCloudEdgeObservationIdAssociationGuid(String enterpriseGuid, int observationId) {
        return getIdAssociationGuid(enterpriseGuid, String.valueOf(observationId));
    }

    /**
     * Guid of an SD-WAN object: "[manager]-[entity id]-[object type number]", an entity id already
     * in the bracketed form ("[enterprise]-[edge]") kept as it is. An edge's guid is thus
     * "[a]-[b]-[c]-[type]", which VeloCloudUtils.getEdgeVrfGuid turns into the guid of the edge's VRF
     * (the same parts with the logical router's type).
     */
    public static String getVeloCloudEntityGuid(String entityId, String managerId, ObjectType objectType) {
        String id = entityId != null && entityId.startsWith("[") && entityId.endsWith("]") ? entityId : "[" + entityId + "]";
        return "[" + managerId + "]-" + id + "-[" + objectType.getNumber() + "]";
    }

    public static String getVeloCloudAdminDomainGuid(String guid) {
        return join("VeloCloudAdminDomain", guid);
    }

    public static String getVeloCloudLinkAppGuid(String linkUuid, String appId) {
        return join("VeloCloudLinkApp", linkUuid, appId);
    }

    public static String getVeloCloudTunnelGuid(String linkUuid, String destinationIp) {
        return join("VeloCloudTunnel", linkUuid, destinationIp);
    }

    public static String getISPGuid(String ispName) {
        return join("ISP", ispName.trim().toLowerCase());
    }

    /** Guid of the NAT domain rooted at the router or domain with the given guid. */
    public static String getNatDomainGuid(String guid) {
        return join("NatDomain", guid);
    }

    /** A fresh guid for a new layer-3 domain: each NAT-enabled vrf gets a domain of its own. */
    public static String getLayer3Guid() {
        return join(LAYER3_GUID, java.util.UUID.randomUUID());
    }

    public static String getNatFunctionGuid(String routerGuid) {
        return join("NatFunction", routerGuid);
    }

    public static String getHcxL2ExtensionAdminDomainGuid(String l2ExtensionGuid) {
        return join("HcxL2ExtensionAdminDomain", l2ExtensionGuid);
    }

    public static String getNSXTManagerFlowContextGuid(String guid) {
        return join("NSXTManagerFlowContext", guid);
    }

    public static String getNsxtFlowContextGuid(String tier0Guid) {
        return join("NsxtFlowContext", tier0Guid);
    }

    public static String getPolicyManagerFlowContextGuid(String guid) {
        return join("PolicyManagerFlowContext", guid);
    }

    public static String getAwsFlowContextGuid(String accountId, String vpcId) {
        return join("AWSFlowContext", accountId, vpcId);
    }

    public static String getApplianceInfoGuid(String name, ObjectType applianceType) {
        return join(applianceType.name(), name);
    }

    public static String getDeviceInterfaceServiceGuid(String deviceIp, String interfaceId, String serviceEndpointGuid) {
        return join("DeviceInterfaceService", deviceIp, interfaceId, serviceEndpointGuid);
    }

    /** The manager is given by its id or URL; the guid holds its host name, as the manager's own guid does. */
    public static String getServiceNowEntityGuid(String managerId, String sysId) {
        return join("ServiceNow", com.pelvanix.common.utils.CommonUtils.extractHostname(managerId), sysId);
    }

    public static String getIpsecVPNGuid(String managerId, String edgeId, ObjectType objectType) {
        return join("IPSecVPN", objectType.name(), managerId, edgeId);
    }

    /** Guid of the tunnel between two addresses, the same from either end. */
    public static String getIpSecVpnTunnelGuid(String localAddress, String remoteAddress) {
        return join("IPSecVPNTunnel", getSortedIPs(localAddress, remoteAddress));
    }

    /** Guid of the session between two endpoints, the same from either end. */
    public static String getIpSecVpnSessionGuid(String endpoint1, String endpoint2) {
        return join("IPSecVPNSession", getSortedIPs(endpoint1, endpoint2));
    }

    public static String getIpSecLocalEndpointGuid(String localAddress) {
        return join("IPSecLocalEndpoint", localAddress);
    }

    public static String getLBDeviceGUID(String routerVendorId, String edgeId, String managerId) {
        return join("LBDevice", managerId, edgeId, routerVendorId);
    }

    public static String getNSXPolicyManagerEntityGuid(String kind, String managerId, String entityId) {
        return join("NSXPolicyManager", kind, managerId, entityId);
    }

    public static String getNSXPolicyManagerEnforcementPointGuid(String managerId, String enforcementPointPath) {
        return getNSXPolicyManagerEntityGuid("EnforcementPoint", managerId, enforcementPointPath);
    }

    /**
     * @param managerId the policy manager's host name or its guid (both name the same firewall:
     *                  the policy manager refers to it by its own guid, the firewall config program
     *                  by the host name)
     */
    public static String getNSXPolicyManagerFirewallConfigGuid(String managerId) {
        return join("NSXPolicyManager", "FirewallConfig",
                PolicyManagerGuidCreator.getHostNameFromPolicyManagerGuid(managerId));
    }

    /** @param managerId the policy manager's host name or its guid, as above */
    public static String getNSXPolicyManagerGatewayFirewallConfigGuid(String managerId) {
        return join("NSXPolicyManager", "GatewayFirewallConfig",
                PolicyManagerGuidCreator.getHostNameFromPolicyManagerGuid(managerId));
    }

    public static String getDvsLagSwitchPortGuid(String managerId, String dvsMor, String hostName, String lagName) {
        return join("DvsLag", managerId, dvsMor, hostName, lagName);
    }

    public static String getCiscoASAFirewallGuid(String managerId, String securityContext) {
        return join("CiscoASAFirewall", managerId, securityContext);
    }

    /** Guid of the IPsec VPN peer endpoint at the peer address, shared by every session to it. */
    public static String getIpSecPeerEndpointGuid(String peerAddress) {
        return join("IPSecPeerEndpoint", peerAddress);
    }

    /** Guid of a file system mounted on a manager, controller or transport node. */
    public static String getNodeFileSystemGuid(String nodeGuid, String name, String mount) {
        return join("NodeFileSystem", nodeGuid, name, mount);
    }

    /** Guid of the admin domain stretched over the locations of an NSX-T federation. */
    public static String getNSXTFederationAdminDomainGuid(String vendorId, String federationId) {
        return join("NSXTFederationAdminDomain", vendorId, federationId);
    }

    /** Guid of a NAT rule of the router (VRF) with the given guid. */
    public static String getNatRuleGuid(String vrfGuid, String ruleId) {
        return join("NatRule", vrfGuid, ruleId);
    }

    /** Same guid as {@link #getNatRuleGuid(String, String)} for a numeric rule id. */
    public static String getNatRuleGuid(String vrfGuid, int ruleId) {
        return getNatRuleGuid(vrfGuid, String.valueOf(ruleId));
    }

    /** Guid of the BGP peering configuration of an AS number and peer address. */
    public static String getPeeringConfigGuid(Integer asn, String ipAddress) {
        return join("PeeringConfig", String.valueOf(asn), ipAddress);
    }

    public static String getPeeringConfigGuid(int asn, String ipAddress) {
        return getPeeringConfigGuid(Integer.valueOf(asn), ipAddress);
    }

    /**
     * Guid of the service endpoint at an address of an L3 domain, for a destination port range and
     * protocol.
     */
    public static String getServiceEpGuid(String ip, long domainId, Pair<? extends Number, ? extends Number> ports,
                                          Protocol protocol) {
        return join("ServiceEndpoint", ip, String.valueOf(domainId),
                ports.getLeft().longValue() + "-" + ports.getRight().longValue(), String.valueOf(protocol));
    }

    /** Guid of the inventory of the given entity type in a Check Point domain. */
    public static String getCheckPointDomainInventoryGuid(String domainGuid, String entityType) {
        return join("CheckPointDomainInventory", domainGuid, entityType);
    }

    /** Id of a load balancer object (virtual server, pool, pool member, service node) of an NSX edge. */
    public static String getNSXVLBEntityId(ObjectType objectType, String edgeId, String id) {
        return join(objectType.name(), edgeId, id);
    }

    /**
     * Guid of a flow: its key (source and destination address, destination ports, protocol) within
     * the lookup domains of its two ends, e.g.
     * "Flow:10.0.0.1:10.0.0.2:443-443:TCP:LOGICAL_ROUTER:12:LOGICAL_ROUTER:12". The addresses are
     * the first two parts after the prefix.
     */
    public static String getFlowGuid(com.pelvanix.model.flow.base.FlowKeyTuple keyTuple, ObjectType srcDomainType,
                                     long srcDomainId, ObjectType dstDomainType, long dstDomainId) {
        return join("Flow", intToIp(keyTuple.getSrcIP()), intToIp(keyTuple.getDstIP()),
                keyTuple.getDstPortStart() + "-" + keyTuple.getDstPortEnd(), keyTuple.getProtocol(),
                srcDomainType, srcDomainId, dstDomainType, dstDomainId);
    }

    private static String intToIp(int ip) {
        return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
    }

    /**
     * Flow guids: "Flow:src:dst:ports:protocol" (version 0, without lookup domains) or that
     * followed by the two lookup domains (version 1, see getFlowGuid); groups 1 and 2 are the
     * source and destination address.
     */
    public static final java.util.regex.Pattern FLOW_GUID_REGEX = java.util.regex.Pattern.compile(
            "^Flow:(\\d+\\.\\d+\\.\\d+\\.\\d+):(\\d+\\.\\d+\\.\\d+\\.\\d+):(\\d+-\\d+):(\\w+)((?::[^:]+){4})?$");

    /** A flow guid and the version of its form. */
    public static class FlowGuidWithVersion {
        public final String guid;
        public final int version;

        public FlowGuidWithVersion(String guid, int version) {
            this.guid = guid;
            this.version = version;
        }
    }

    /**
     * @return among the guids of one flow object, the flow guid of the newest form (the first of
     *         them on a tie), or null when none is a flow guid
     */
    public static FlowGuidWithVersion getPreferredFlowGuid(java.util.List<String> guids) {
        FlowGuidWithVersion preferred = null;
        for (String guid : guids) {
            java.util.regex.Matcher m = FLOW_GUID_REGEX.matcher(guid);
            if (!m.matches()) {
                continue;
            }
            int version = m.group(5) == null ? 0 : 1;
            if (preferred == null || version > preferred.version) {
                preferred = new FlowGuidWithVersion(guid, version);
            }
        }
        return preferred;
    }
}
