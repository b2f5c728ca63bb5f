/*
 * Keeps process-wide lookup tables that link entity type strings, ObjectType numbers and the
 * classes objects are stored as in each property group. The static initializer fills them when the
 * class is first used: register for kinds that have a class, registerVendorType for strings that
 * need to resolve to a number, then the firewall pass, the data-source pass, and last
 * CoreModelTypes and VendorModelTypes. Because some steps use put and others putIfAbsent, the
 * order of these calls decides which mapping wins. getEntityTypeForId scans TYPE_TO_ID for the
 * strings mapped to a number and returns the lexicographically smallest. It caches that answer per
 * number in a concurrent map, so registrations made after the first call for a number do not
 * change it. mapObjectType, getClassForId, getEntityTypeForClass and getEntityTypeForId throw
 * IllegalArgumentException for unknown input, while getPropertyGroupForClass returns null and
 * getPropertyGroupsForId returns an empty set.
 */
package com.pelvanix.model.core.system;

import com.pelvanix.model.aws.core.AWSAccountManager;
import com.pelvanix.model.aws.core.AWSAvailabilityZone;
import com.pelvanix.model.aws.core.AWSDXGateway;
import com.pelvanix.model.aws.core.AWSDXGatewayAssociation;
import com.pelvanix.model.aws.core.AWSFirewallConfigData;
import com.pelvanix.model.aws.core.AWSFirewallRuntime;
import com.pelvanix.model.aws.core.AWSFlowContext;
import com.pelvanix.model.aws.core.AWSGatewayRoutingFunction;
import com.pelvanix.model.aws.core.AWSHostData;
import com.pelvanix.model.aws.core.AWSHostRuntime;
import com.pelvanix.model.aws.core.AWSIPSecVPNLocalEndpoint;
import com.pelvanix.model.aws.core.AWSIPSecVPNPeerEndpoint;
import com.pelvanix.model.aws.core.AWSIPSecVPNService;
import com.pelvanix.model.aws.core.AWSIPSet;
import com.pelvanix.model.aws.core.AWSIPSetRuntime;
import com.pelvanix.model.aws.core.AWSInstanceData;
import com.pelvanix.model.aws.core.AWSInstanceRuntime;
import com.pelvanix.model.aws.core.AWSInternetGateway;
import com.pelvanix.model.aws.core.AWSManager;
import com.pelvanix.model.aws.core.AWSRoute;
import com.pelvanix.model.aws.core.AWSRouteBasedIPSecVPNSession;
import com.pelvanix.model.aws.core.AWSSecurityGroup;
import com.pelvanix.model.aws.core.AWSSecurityGroupRuntime;
import com.pelvanix.model.aws.core.AWSService;
import com.pelvanix.model.aws.core.AWSSubnet;
import com.pelvanix.model.aws.core.AWSTGWAttachment;
import com.pelvanix.model.aws.core.AWSTGWRoute;
import com.pelvanix.model.aws.core.AWSTGWRouteTable;
import com.pelvanix.model.aws.core.AWSTunnelPortConfig;
import com.pelvanix.model.aws.core.AWSVPC;
import com.pelvanix.model.aws.core.AWSVPCRouteTable;
import com.pelvanix.model.aws.core.AWSVpcPeeringConnection;
import com.pelvanix.model.aws.core.AWSVpnConnection;
import com.pelvanix.model.aws.core.AWSVpnGateway;
import com.pelvanix.model.aws.core.AwsInterface;
import com.pelvanix.model.aws.core.AwsInterfaceRuntime;
import com.pelvanix.model.aws.directconnect.AWSDXGatewayAssociationEntity;
import com.pelvanix.model.aws.directconnect.AWSDXGatewayEntity;
import com.pelvanix.model.aws.ec2.core.AWSAvailabilityZoneEntity;
import com.pelvanix.model.aws.ec2.core.AWSInternetGatewayEntity;
import com.pelvanix.model.aws.ec2.core.AWSManagerEntity;
import com.pelvanix.model.aws.ec2.core.AWSSGEntity;
import com.pelvanix.model.aws.ec2.core.AWSSubnetEntity;
import com.pelvanix.model.aws.ec2.core.AWSTGWAttachmentEntity;
import com.pelvanix.model.aws.ec2.core.AWSVMEntity;
import com.pelvanix.model.aws.ec2.core.AWSVPCEntity;
import com.pelvanix.model.aws.ec2.core.AWSVpcPeeringConnectionEntity;
import com.pelvanix.model.aws.ec2.core.AWSVpnConnectionEntity;
import com.pelvanix.model.aws.ec2.core.AWSVpnGatewayEntity;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDeviceL2Switch;
import com.pelvanix.model.cisco.core.CiscoN2KDevice;
import com.pelvanix.model.cisco.core.CiscoN5KDevice;
import com.pelvanix.model.cisco.core.CiscoVirtualSwitchDomain;
import com.pelvanix.model.cisco.core.DeviceFabric;
import com.pelvanix.model.cisco.core.L3SwitchManager;
import com.pelvanix.model.cisco.core.N1KSwitchManager;
import com.pelvanix.model.cisco.core.UCSManager;
import com.pelvanix.model.cisco.core.aci.ACIApplicationProfileData;
import com.pelvanix.model.cisco.core.aci.ACIEndPointGroupData;
import com.pelvanix.model.cisco.core.aci.ACILayer2Bridge;
import com.pelvanix.model.cisco.core.aci.ACILogicalFabric;
import com.pelvanix.model.cisco.core.aci.ACIManager;
import com.pelvanix.model.cisco.core.aci.ACISwitch;
import com.pelvanix.model.cisco.core.aci.ACITenantData;
import com.pelvanix.model.cisco.core.ucs.CiscoFabricInterconnectDevice;
import com.pelvanix.model.cisco.core.ucs.CiscoFex;
import com.pelvanix.model.cisco.core.ucs.CiscoServerDevice;
import com.pelvanix.model.cisco.core.ucs.CiscoUCSChassis;
import com.pelvanix.model.cisco.core.ucs.CiscoUCSDeviceSwitch;
import com.pelvanix.model.cloud.azure.core.AzureFlowContext;
import com.pelvanix.model.cloud.azure.core.AzureNetworkInterface;
import com.pelvanix.model.cloud.azure.core.AzureNetworkSecurityGroup;
import com.pelvanix.model.cloud.azure.core.AzureVirtualMachine;
import com.pelvanix.model.cloud.core.CloudFirewall;
import com.pelvanix.model.cloud.core.CloudFirewallRuleData;
import com.pelvanix.model.cloud.core.CloudFlowContext;
import com.pelvanix.model.cloud.core.CloudHost;
import com.pelvanix.model.cloud.core.CloudIPSet;
import com.pelvanix.model.cloud.core.CloudManager;
import com.pelvanix.model.cloud.core.CloudNetwork;
import com.pelvanix.model.cloud.core.CloudNetworkInterface;
import com.pelvanix.model.cloud.core.CloudRoute;
import com.pelvanix.model.cloud.core.CloudRouteTable;
import com.pelvanix.model.cloud.core.CloudSecurityGroup;
import com.pelvanix.model.cloud.core.CloudService;
import com.pelvanix.model.cloud.core.CloudSubnet;
import com.pelvanix.model.cloud.core.CloudVirtualMachine;
import com.pelvanix.model.cmdb.servicenow.ServiceNowEntity;
import com.pelvanix.model.cmdb.servicenow.ServiceNowManager;
import com.pelvanix.model.core.BaseCoreEntity.PropertyName;
import com.pelvanix.model.core.IdAssociationEntity;
import com.pelvanix.model.core.Layer3Domain;
import com.pelvanix.model.core.NatDomain;
import com.pelvanix.model.core.events.BaseEvent;
import com.pelvanix.model.core.events.DuplicateL3SwitchEvent;
import com.pelvanix.model.core.events.ProtectionEvent;
import com.pelvanix.model.dns.InfobloxDnsManager;
import com.pelvanix.model.firewall.core.GenericFirewallAddressData;
import com.pelvanix.model.firewall.core.GenericFirewallDeviceData;
import com.pelvanix.model.firewall.core.GenericFirewallDeviceGroupData;
import com.pelvanix.model.firewall.core.GenericFirewallGroupData;
import com.pelvanix.model.firewall.core.GenericFirewallManagerData;
import com.pelvanix.model.firewall.core.GenericFirewallPolicyData;
import com.pelvanix.model.firewall.core.util.GenericFirewallVendorTypeObjectTypeMapper;
import com.pelvanix.model.genericlb.core.LBCoreDevice;
import com.pelvanix.model.genericlb.core.LBCorePool;
import com.pelvanix.model.genericlb.core.LBCorePoolMember;
import com.pelvanix.model.genericlb.core.LBCoreServiceNode;
import com.pelvanix.model.genericlb.core.LBCoreVirtualServer;
import com.pelvanix.model.genericlb.core.VirtualServerNIC;
import com.pelvanix.model.hp.HPChassis;
import com.pelvanix.model.hp.HPChassisManager;
import com.pelvanix.model.hp.HPInterconnect;
import com.pelvanix.model.hp.HPOVManager;
import com.pelvanix.model.hp.HPServerDevice;
import com.pelvanix.model.hp.HPVCManager;
import com.pelvanix.model.hybridity.vmware.hcx.HcxL2ExtensionAdminDomain;
import com.pelvanix.model.pan.core.PANAddressData;
import com.pelvanix.model.pan.core.PANAddressGroupData;
import com.pelvanix.model.pan.core.PANAddressGroupRuntime;
import com.pelvanix.model.pan.core.PANAddressRuntime;
import com.pelvanix.model.pan.core.PANDeviceGroup;
import com.pelvanix.model.pan.core.PANFirewallConfigData;
import com.pelvanix.model.pan.core.PANFirewallRuntime;
import com.pelvanix.model.pan.core.PANManager;
import com.pelvanix.model.pan.core.PANNSXVMSeriesDevice;
import com.pelvanix.model.pan.core.PANPhysicalDevice;
import com.pelvanix.model.pan.core.PANPolicyData;
import com.pelvanix.model.pan.core.PANServiceData;
import com.pelvanix.model.pan.core.PANServiceGroupData;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.sdwan.velocloud.VeloCloudEdge;
import com.pelvanix.model.sdwan.velocloud.VeloCloudEdgeDestinationService;
import com.pelvanix.model.sdwan.velocloud.VeloCloudLink;
import com.pelvanix.model.velocloud.VeloCloudAdminDomain;
import com.pelvanix.model.velocloud.VeloCloudLayer2Network;
import com.pelvanix.model.velocloud.VeloCloudLogicalRouter;
import com.pelvanix.model.veriflow.DeviceCollectionStoreObject;
import com.pelvanix.model.vmware.nsx.core.NSXTManagerFlowContext;
import com.pelvanix.model.vmware.nsx.core.NsxtFlowContext;
import com.pelvanix.model.vmware.nsxt.core.NSXTFederationL2ExtensionAdminDomain;
import com.pelvanix.model.vmware.policymanager.core.PolicyManagerFlowContext;
import com.pelvanix.modelnew.aws.core.AWSSGFirewallRuleData;
import com.pelvanix.modelnew.core.NSXTFabricNode;
import com.pelvanix.modelnew.vrni.system.NISystem;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Maps between the three names of a kind of object: its entity type string (e.g.
 * "com.pelvanix.model.core.CiscoL3SwitchDevice.config"), its {@link ObjectType} number (the
 * object type part of its model keys) and, per property group, the class it is stored as.
 *
 * A vendor entity type (what a core entity's getEntityType() returns) maps to the object type of
 * the canonical object built from it, so a store program can find that object's model key.
 */
public final class ModelObjectMapper {

    /**
     * Enum name() returns the constant's identifier, so this is the key for the canonical group,
     * both in ID_TO_CLASSES and as a value of CLASS_TO_GROUP; runtime classes go under
     * PropertyName._runtime.name() instead.
     */
    private static final String CANONICAL = PropertyName._canonical.name();

    /** entity type -> object type number */
    private static final Map<String, Integer> TYPE_TO_ID = new HashMap<>();
    /** object type number -> property group -> class */
    private static final Map<Integer, Map<String, Class<?>>> ID_TO_CLASSES = new HashMap<>();
    /**
     * Class to entity type, read by getEntityTypeForClass and hasEntityType. register uses put, so
     * if one class is registered twice the later entity type wins; registerIfAbsent and the
     * firewall pass keep the earlier one.
     */
    private static final Map<Class<?>, String> CLASS_TO_TYPE = new HashMap<>();
    /**
     * Class to property group. Every writer uses putIfAbsent, so a class keeps the first group it
     * was registered under, even if a later call files it under another group or number.
     */
    private static final Map<Class<?>, String> CLASS_TO_GROUP = new HashMap<>();
    /** object type number -> the entity type getEntityTypeForId gives for it */
    private static final Map<Integer, String> ENTITY_TYPE_BY_ID = new java.util.concurrent.ConcurrentHashMap<>();

    static {
        // Registrations run top to bottom during class initialization; a later register for the
        // same entity type or the same number and group replaces what an earlier one set.
        register(ObjectType.CISCO_L3SWITCH_DEVICE, CiscoL3SwitchDevice.ENTITY_TYPE, CiscoL3SwitchDevice.class);
        register(ObjectType.AWS_TGW_ATTACHMENT, AWSTGWAttachment.ENTITY_TYPE, AWSTGWAttachment.class);
        // The vendor string resolves to the same number as the canonical kind registered just
        // above, but it gets no class; getClassForId for that number returns the class registered
        // on the previous line.
        registerVendorType(AWSTGWAttachmentEntity.ENTITY_TYPE, ObjectType.AWS_TGW_ATTACHMENT);
        // This also sets IdAssociationEntity's group to canonical, which the loop below cannot
        // change because CLASS_TO_GROUP is written with putIfAbsent.
        register(ObjectType.ID_TO_ID_ASSOCIATION, IdAssociationEntity.ENTITY_TYPE, IdAssociationEntity.class);
        // The other association kinds are stored as IdAssociationEntity too.
        for (ObjectType ot : new ObjectType[] {ObjectType.VELOCLOUD_EDGE_OBS_ID_ASSOCIATION,
                ObjectType.SECURITY_TAG_ASSOCIATION, ObjectType.VNICID_NETOPA_ENTITY_ASSOCIATION,
                ObjectType.PNICID_NETOPA_ENTITY_ASSOCIATION, ObjectType.SWITCH_PORT_INDEX_ASSOCIATION_ENTITY,
                ObjectType.VELOCLOUD_LINK_INTERNALID_ASSOCIATION_ENTITY,
                ObjectType.VELOCLOUD_LINK_IP_ASSOCIATION_ENTITY, ObjectType.VELOCLOUD_GATEWAY_IP_ASSOCIATION_ENTITY,
                ObjectType.VTEPID_NETOPA_ENTITY_ASSOCIATION, ObjectType.INTERFACE_TO_NIC_ID_ASSOCIATION,
                ObjectType.INTERFACEID_NETOPA_ENTITY_ASSOCIATION}) {
            // These numbers get a canonical class but no entity type string here, so from these
            // lines alone getEntityTypeForId would throw for them.
            // VELOCLOUD_EDGE_OBS_ID_ASSOCIATION is the exception: it gets one from the register
            // call below.
            registerClass(ot, CANONICAL, IdAssociationEntity.class);
        }
        // ... an SD-WAN edge's observation id association as its own subclass, which the flow
        // helpers read it as.
        register(ObjectType.VELOCLOUD_EDGE_OBS_ID_ASSOCIATION,
                com.pelvanix.model.velocloud.VeloCloudEdgeObservationDomainIdAssociationEntity.ENTITY_TYPE,
                com.pelvanix.model.velocloud.VeloCloudEdgeObservationDomainIdAssociationEntity.class);
        // The domain, flow context and event kinds follow the same pattern: one entity type, one
        // number, one canonical class each.
        register(ObjectType.LAYER3_DOMAIN, Layer3Domain.ENTITY_TYPE, Layer3Domain.class);
        register(ObjectType.NAT_DOMAIN, NatDomain.ENTITY_TYPE, NatDomain.class);
        register(ObjectType.AWS_FLOW_CONTEXT, AWSFlowContext.ENTITY_TYPE, AWSFlowContext.class);
        register(ObjectType.NSXT_FLOW_CONTEXT, NsxtFlowContext.ENTITY_TYPE, NsxtFlowContext.class);
        register(ObjectType.NSXT_MANAGER_FLOW_CONTEXT, NSXTManagerFlowContext.ENTITY_TYPE, NSXTManagerFlowContext.class);
        register(ObjectType.POLICYMANAGER_FLOW_CONTEXT, PolicyManagerFlowContext.ENTITY_TYPE,
                PolicyManagerFlowContext.class);
        register(ObjectType.VELOCLOUD_ADMIN_DOMAIN, VeloCloudAdminDomain.ENTITY_TYPE, VeloCloudAdminDomain.class);
        register(ObjectType.HCX_L2_EXTENSION_ADMIN_DOMAIN, HcxL2ExtensionAdminDomain.ENTITY_TYPE,
                HcxL2ExtensionAdminDomain.class);
        register(ObjectType.NSXT_FEDERATION_ADMIN_DOMAIN, NSXTFederationL2ExtensionAdminDomain.ENTITY_TYPE,
                NSXTFederationL2ExtensionAdminDomain.class);
        // Like every register call, this also adds the class to CLASS_TO_TYPE, so
        // getEntityTypeForClass on the event class returns this entity type.
        register(ObjectType.DuplicateL3SwitchEvent, DuplicateL3SwitchEvent.ENTITY_TYPE, DuplicateL3SwitchEvent.class);
        register(ObjectType.ProtectionEvent, ProtectionEvent.ENTITY_TYPE, ProtectionEvent.class);
        // The vendor models (switches, load balancers, firewalls, public clouds, SD-WAN, CMDB).
        register(ObjectType.AWS_ACCOUNT_MANAGER, AWSAccountManager.ENTITY_TYPE, AWSAccountManager.class);
        register(ObjectType.AWS_AVAILABILITY_ZONE, AWSAvailabilityZone.ENTITY_TYPE, AWSAvailabilityZone.class);
        register(ObjectType.AWS_DX_GATEWAY, AWSDXGateway.ENTITY_TYPE, AWSDXGateway.class);
        register(ObjectType.AWS_DX_GATEWAY_ASSOCIATION, AWSDXGatewayAssociation.ENTITY_TYPE, AWSDXGatewayAssociation.class);
        // The canonical config class for this number; the runtime class added further down puts a
        // second group under the same number, so getPropertyGroupsForId returns both group names.
        register(ObjectType.AWS_FIREWALL, AWSFirewallConfigData.ENTITY_TYPE, AWSFirewallConfigData.class);
        register(ObjectType.AWS_GATEWAY_ROUTING_FUNCTION, AWSGatewayRoutingFunction.ENTITY_TYPE, AWSGatewayRoutingFunction.class);
        register(ObjectType.AWS_HOST, AWSHostData.ENTITY_TYPE, AWSHostData.class);
        register(ObjectType.AWS_IPSEC_VPN_LOCAL_ENDPOINT, AWSIPSecVPNLocalEndpoint.ENTITY_TYPE, AWSIPSecVPNLocalEndpoint.class);
        register(ObjectType.AWS_IPSEC_VPN_PEER_ENDPOINT, AWSIPSecVPNPeerEndpoint.ENTITY_TYPE, AWSIPSecVPNPeerEndpoint.class);
        register(ObjectType.AWS_IPSEC_VPN_SERVICE, AWSIPSecVPNService.ENTITY_TYPE, AWSIPSecVPNService.class);
        register(ObjectType.AWS_IPSET, AWSIPSet.ENTITY_TYPE, AWSIPSet.class);
        // Like the firewall above, this number later gains a runtime class, so objects of one
        // instance are stored as two classes under one number.
        register(ObjectType.AWS_INSTANCE, AWSInstanceData.ENTITY_TYPE, AWSInstanceData.class);
        register(ObjectType.AWS_INTERNET_GATEWAY, AWSInternetGateway.ENTITY_TYPE, AWSInternetGateway.class);
        register(ObjectType.AWS_MANAGER, AWSManager.ENTITY_TYPE, AWSManager.class);
        register(ObjectType.AWS_ROUTE, AWSRoute.ENTITY_TYPE, AWSRoute.class);
        register(ObjectType.AWS_ROUTE_BASED_IPSEC_VPN_SESSION, AWSRouteBasedIPSecVPNSession.ENTITY_TYPE, AWSRouteBasedIPSecVPNSession.class);
        register(ObjectType.AWS_SECURITY_GROUP, AWSSecurityGroup.ENTITY_TYPE, AWSSecurityGroup.class);
        register(ObjectType.AWS_SERVICE, AWSService.ENTITY_TYPE, AWSService.class);
        register(ObjectType.AWS_SUBNET, AWSSubnet.ENTITY_TYPE, AWSSubnet.class);
        register(ObjectType.AWS_TGW_ROUTE, AWSTGWRoute.ENTITY_TYPE, AWSTGWRoute.class);
        register(ObjectType.AWS_TGW_ROUTE_TABLE, AWSTGWRouteTable.ENTITY_TYPE, AWSTGWRouteTable.class);
        register(ObjectType.AWS_TUNNEL_PORT_CONFIG, AWSTunnelPortConfig.ENTITY_TYPE, AWSTunnelPortConfig.class);
        register(ObjectType.AWS_VPC, AWSVPC.ENTITY_TYPE, AWSVPC.class);
        // The class name and the ObjectType constant differ in wording; lookups go only through
        // the values passed here, not through matching names.
        register(ObjectType.AWS_ROUTE_TABLE, AWSVPCRouteTable.ENTITY_TYPE, AWSVPCRouteTable.class);
        register(ObjectType.AWS_VPC_PEERING_CONNECTION, AWSVpcPeeringConnection.ENTITY_TYPE, AWSVpcPeeringConnection.class);
        register(ObjectType.AWS_VPN_CONNECTION, AWSVpnConnection.ENTITY_TYPE, AWSVpnConnection.class);
        register(ObjectType.AWS_VPN_GATEWAY, AWSVpnGateway.ENTITY_TYPE, AWSVpnGateway.class);
        register(ObjectType.AWS_INTERFACE, AwsInterface.ENTITY_TYPE, AwsInterface.class);
        register(ObjectType.CISCO_N5K_DEVICE, CiscoN5KDevice.ENTITY_TYPE, CiscoN5KDevice.class);
        register(ObjectType.CISCO_N2K_DEVICE, CiscoN2KDevice.ENTITY_TYPE, CiscoN2KDevice.class);
        // The switch and fabric models below are each given their own number; none of them shares
        // a number with the L3 switch registered first.
        register(ObjectType.ACI_SWITCH, ACISwitch.ENTITY_TYPE, ACISwitch.class);
        register(ObjectType.CISCO_VIRTUAL_SWITCH_DOMAIN, CiscoVirtualSwitchDomain.ENTITY_TYPE, CiscoVirtualSwitchDomain.class);
        register(ObjectType.DEVICE_FABRIC, DeviceFabric.ENTITY_TYPE, DeviceFabric.class);
        register(ObjectType.L3SWITCH_MANAGER, L3SwitchManager.ENTITY_TYPE, L3SwitchManager.class);
        register(ObjectType.N1KSWITCH_MANAGER, N1KSwitchManager.ENTITY_TYPE, N1KSwitchManager.class);
        register(ObjectType.UCS_MANAGER, UCSManager.ENTITY_TYPE, UCSManager.class);
        register(ObjectType.DEVICE_L2_SWITCH, CiscoL3SwitchDeviceL2Switch.ENTITY_TYPE, CiscoL3SwitchDeviceL2Switch.class);
        register(ObjectType.ACI_MANAGER, ACIManager.ENTITY_TYPE, ACIManager.class);
        register(ObjectType.ACI_L2_BRIDGE, ACILayer2Bridge.ENTITY_TYPE, ACILayer2Bridge.class);
        register(ObjectType.ACI_LOGICAL_FABRIC, ACILogicalFabric.ENTITY_TYPE, ACILogicalFabric.class);
        register(ObjectType.ACI_TENANT, ACITenantData.ENTITY_TYPE, ACITenantData.class);
        register(ObjectType.ACI_APPLICATION_PROFILE, ACIApplicationProfileData.ENTITY_TYPE, ACIApplicationProfileData.class);
        register(ObjectType.ACI_ENDPOINT_GROUP, ACIEndPointGroupData.ENTITY_TYPE, ACIEndPointGroupData.class);
        register(ObjectType.CISCO_FABRICINTERCONNECT_DEVICE, CiscoFabricInterconnectDevice.ENTITY_TYPE, CiscoFabricInterconnectDevice.class);
        register(ObjectType.CISCO_FEX, CiscoFex.ENTITY_TYPE, CiscoFex.class);
        register(ObjectType.CISCO_SERVER_DEVICE, CiscoServerDevice.ENTITY_TYPE, CiscoServerDevice.class);
        register(ObjectType.CISCO_UCS_CHASSIS, CiscoUCSChassis.ENTITY_TYPE, CiscoUCSChassis.class);
        register(ObjectType.CISCO_FABRICINTERCONNECT_DEVICE_SWITCH, CiscoUCSDeviceSwitch.ENTITY_TYPE, CiscoUCSDeviceSwitch.class);
        register(ObjectType.AZURE_FLOW_CONTEXT, AzureFlowContext.ENTITY_TYPE, AzureFlowContext.class);
        register(ObjectType.AZURE_NETWORK_INTERFACE, AzureNetworkInterface.ENTITY_TYPE, AzureNetworkInterface.class);
        register(ObjectType.AZURE_NETWORK_SECURITY_GROUP, AzureNetworkSecurityGroup.ENTITY_TYPE, AzureNetworkSecurityGroup.class);
        register(ObjectType.AZURE_VIRTUAL_MACHINE, AzureVirtualMachine.ENTITY_TYPE, AzureVirtualMachine.class);
        register(ObjectType.CLOUD_FIREWALL, CloudFirewall.ENTITY_TYPE, CloudFirewall.class);
        register(ObjectType.CLOUD_FIREWALL_RULE, CloudFirewallRuleData.ENTITY_TYPE, CloudFirewallRuleData.class);
        register(ObjectType.CLOUD_FLOW_CONTEXT, CloudFlowContext.ENTITY_TYPE, CloudFlowContext.class);
        register(ObjectType.CLOUD_HOST, CloudHost.ENTITY_TYPE, CloudHost.class);
        register(ObjectType.CLOUD_IPSET, CloudIPSet.ENTITY_TYPE, CloudIPSet.class);
        register(ObjectType.CLOUD_MANAGER, CloudManager.ENTITY_TYPE, CloudManager.class);
        register(ObjectType.CLOUD_NETWORK, CloudNetwork.ENTITY_TYPE, CloudNetwork.class);
        register(ObjectType.CLOUD_NETWORK_INTERFACE, CloudNetworkInterface.ENTITY_TYPE, CloudNetworkInterface.class);
        register(ObjectType.CLOUD_ROUTE, CloudRoute.ENTITY_TYPE, CloudRoute.class);
        register(ObjectType.CLOUD_ROUTE_TABLE, CloudRouteTable.ENTITY_TYPE, CloudRouteTable.class);
        register(ObjectType.CLOUD_SECURITY_GROUP, CloudSecurityGroup.ENTITY_TYPE, CloudSecurityGroup.class);
        register(ObjectType.CLOUD_SERVICE, CloudService.ENTITY_TYPE, CloudService.class);
        register(ObjectType.CLOUD_SUBNET, CloudSubnet.ENTITY_TYPE, CloudSubnet.class);
        register(ObjectType.CLOUD_VIRTUAL_MACHINE, CloudVirtualMachine.ENTITY_TYPE, CloudVirtualMachine.class);
        register(ObjectType.SNOW_ENTITY, ServiceNowEntity.ENTITY_TYPE, ServiceNowEntity.class);
        register(ObjectType.SNOW_MANAGER, ServiceNowManager.ENTITY_TYPE, ServiceNowManager.class);
        register(ObjectType.GENERIC_DNS_MANAGER, InfobloxDnsManager.ENTITY_TYPE, InfobloxDnsManager.class);
        // Registering the firewall manager here, before registerFirewallVendorKinds, means its
        // canonical class is already set when that pass uses putIfAbsent on the same number.
        register(ObjectType.GENERIC_FIREWALL_MANAGER, GenericFirewallManagerData.ENTITY_TYPE, GenericFirewallManagerData.class);
        register(ObjectType.LB_DEVICE, LBCoreDevice.ENTITY_TYPE, LBCoreDevice.class);
        register(ObjectType.POOL, LBCorePool.ENTITY_TYPE, LBCorePool.class);
        register(ObjectType.POOL_MEMBERS, LBCorePoolMember.ENTITY_TYPE, LBCorePoolMember.class);
        register(ObjectType.SERVICE_NODE, LBCoreServiceNode.ENTITY_TYPE, LBCoreServiceNode.class);
        register(ObjectType.VIRTUAL_SERVER, LBCoreVirtualServer.ENTITY_TYPE, LBCoreVirtualServer.class);
        register(ObjectType.VS_NIC, VirtualServerNIC.ENTITY_TYPE, VirtualServerNIC.class);
        register(ObjectType.HP_CHASSIS, HPChassis.ENTITY_TYPE, HPChassis.class);
        register(ObjectType.HP_CHASSIS_MANAGER, HPChassisManager.ENTITY_TYPE, HPChassisManager.class);
        register(ObjectType.HP_INTERCONNECT, HPInterconnect.ENTITY_TYPE, HPInterconnect.class);
        register(ObjectType.HP_ONEVIEW_MANAGER, HPOVManager.ENTITY_TYPE, HPOVManager.class);
        register(ObjectType.HP_SERVER_DEVICE, HPServerDevice.ENTITY_TYPE, HPServerDevice.class);
        register(ObjectType.HP_VIRTUALCONNECT_MANAGER, HPVCManager.ENTITY_TYPE, HPVCManager.class);
        // The PAN kinds are registered with their config classes; three of them receive runtime
        // classes further down.
        register(ObjectType.PAN_ADDRESS, PANAddressData.ENTITY_TYPE, PANAddressData.class);
        register(ObjectType.PAN_ADDRESS_GROUP, PANAddressGroupData.ENTITY_TYPE, PANAddressGroupData.class);
        register(ObjectType.PAN_DEVICE_GROUP, PANDeviceGroup.ENTITY_TYPE, PANDeviceGroup.class);
        register(ObjectType.PAN_FIREWALL, PANFirewallConfigData.ENTITY_TYPE, PANFirewallConfigData.class);
        register(ObjectType.PAN_MANAGER, PANManager.ENTITY_TYPE, PANManager.class);
        register(ObjectType.PAN_NSX_VMSERIES_DEVICE, PANNSXVMSeriesDevice.ENTITY_TYPE, PANNSXVMSeriesDevice.class);
        register(ObjectType.PAN_PHYSICAL_DEVICE, PANPhysicalDevice.ENTITY_TYPE, PANPhysicalDevice.class);
        register(ObjectType.PAN_POLICY, PANPolicyData.ENTITY_TYPE, PANPolicyData.class);
        register(ObjectType.PAN_SERVICE, PANServiceData.ENTITY_TYPE, PANServiceData.class);
        register(ObjectType.PAN_SERVICE_GROUP, PANServiceGroupData.ENTITY_TYPE, PANServiceGroupData.class);
        // From here to the end of this group, each kind maps one entity type to one number and one
        // canonical class, and sets that class's group to canonical.
        register(ObjectType.VELOCLOUD_EDGE, VeloCloudEdge.ENTITY_TYPE, VeloCloudEdge.class);
        register(ObjectType.VELOCLOUD_EDGE_DESTINATION_SERVICE, VeloCloudEdgeDestinationService.ENTITY_TYPE, VeloCloudEdgeDestinationService.class);
        register(ObjectType.VELOCLOUD_LINK, VeloCloudLink.ENTITY_TYPE, VeloCloudLink.class);
        register(ObjectType.VELOCLOUD_L2_NETWORK, VeloCloudLayer2Network.ENTITY_TYPE, VeloCloudLayer2Network.class);
        register(ObjectType.VELOCLOUD_LOGICAL_ROUTER, VeloCloudLogicalRouter.ENTITY_TYPE, VeloCloudLogicalRouter.class);
        register(ObjectType.DEVICE_COLLECTION_STORE_OBJECT, DeviceCollectionStoreObject.ENTITY_TYPE, DeviceCollectionStoreObject.class);
        register(ObjectType.NSXT_FABRIC_NODE, NSXTFabricNode.ENTITY_TYPE, NSXTFabricNode.class);
        register(ObjectType.NI_SYSTEM, NISystem.ENTITY_TYPE, NISystem.class);
        // This is the last plain register call; the lines that follow add runtime groups and
        // vendor strings to numbers that already exist.
        register(ObjectType.AWS_FIREWALL_RULE, AWSSGFirewallRuleData.ENTITY_TYPE, AWSSGFirewallRuleData.class);
        // registerClass with put replaces any class already stored under _runtime for this number;
        // the canonical entry set at the firewall's register call stays untouched.
        registerClass(ObjectType.AWS_FIREWALL, PropertyName._runtime.name(), AWSFirewallRuntime.class);
        registerClass(ObjectType.AWS_IPSET, PropertyName._runtime.name(), AWSIPSetRuntime.class);
        registerClass(ObjectType.AWS_INSTANCE, PropertyName._runtime.name(), AWSInstanceRuntime.class);
        registerClass(ObjectType.AWS_HOST, PropertyName._runtime.name(), AWSHostRuntime.class);
        registerClass(ObjectType.AWS_SECURITY_GROUP, PropertyName._runtime.name(), AWSSecurityGroupRuntime.class);
        registerClass(ObjectType.AWS_INTERFACE, PropertyName._runtime.name(), AwsInterfaceRuntime.class);
        registerClass(ObjectType.PAN_ADDRESS_GROUP, PropertyName._runtime.name(), PANAddressGroupRuntime.class);
        registerClass(ObjectType.PAN_ADDRESS, PropertyName._runtime.name(), PANAddressRuntime.class);
        registerClass(ObjectType.PAN_FIREWALL, PropertyName._runtime.name(), PANFirewallRuntime.class);
        // The vendor entity strings from here on get a number but no class and no CLASS_TO_TYPE
        // entry, so they can be resolved with mapObjectType, and objects built from them are read
        // as the classes registered for that number.
        registerVendorType(AWSDXGatewayAssociationEntity.ENTITY_TYPE, ObjectType.AWS_DX_GATEWAY_ASSOCIATION);
        registerVendorType(AWSDXGatewayEntity.ENTITY_TYPE, ObjectType.AWS_DX_GATEWAY);
        registerVendorType(AWSAvailabilityZoneEntity.ENTITY_TYPE, ObjectType.AWS_AVAILABILITY_ZONE);
        registerVendorType(AWSInternetGatewayEntity.ENTITY_TYPE, ObjectType.AWS_INTERNET_GATEWAY);
        // No class is registered for INVENTORY in this block, so getClassForId(INVENTORY number)
        // throws unless a later registration adds one.
        registerVendorType(com.pelvanix.model.core.Inventory.ENTITY_TYPE, ObjectType.INVENTORY);
        registerVendorType(AWSManagerEntity.ENTITY_TYPE, ObjectType.AWS_MANAGER);
        registerVendorType(AWSSGEntity.ENTITY_TYPE, ObjectType.AWS_SECURITY_GROUP);
        registerVendorType(AWSSubnetEntity.ENTITY_TYPE, ObjectType.AWS_SUBNET);
        registerVendorType(AWSVMEntity.ENTITY_TYPE, ObjectType.AWS_INSTANCE);
        registerVendorType(AWSVPCEntity.ENTITY_TYPE, ObjectType.AWS_VPC);
        registerVendorType(AWSVpcPeeringConnectionEntity.ENTITY_TYPE, ObjectType.AWS_VPC_PEERING_CONNECTION);
        registerVendorType(AWSVpnConnectionEntity.ENTITY_TYPE, ObjectType.AWS_VPN_CONNECTION);
        registerVendorType(AWSVpnGatewayEntity.ENTITY_TYPE, ObjectType.AWS_VPN_GATEWAY);
        // A switch program's vendor object names the device it describes (the same guid).
        registerVendorType(com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity.ENTITY_TYPE,
                ObjectType.CISCO_L3SWITCH_DEVICE);
        // Three strings now map to the L3 switch device number. getEntityTypeForId returns
        // whichever of them sorts first, which need not be the device's own ENTITY_TYPE.
        registerVendorType(com.pelvanix.model.force10.Force10SwitchEntity.ENTITY_TYPE, ObjectType.CISCO_L3SWITCH_DEVICE);
        // The N5K vendor string joins the device entity type under one number, with the same
        // sorted-first rule in getEntityTypeForId.
        registerVendorType(com.pelvanix.model.cisco.n5k.core.N5KEntity.ENTITY_TYPE, ObjectType.CISCO_N5K_DEVICE);
        // A UCS (or HP enclosure) record of any kind is filed under the manager it was read from.
        registerVendorType(com.pelvanix.model.cisco.ucs.core.UCSEntityModel.ENTITY_TYPE, ObjectType.UCS_MANAGER);
        // A PAN manager record has the guid of the manager it describes.
        registerVendorType(com.pelvanix.model.pan.PanManagerInfoEntity.class.getName() + ".inventory", ObjectType.PAN_MANAGER);
        // A path-verification vendor record (an ACL device, an ARP table, a tunnel, ...) is an
        // inventory item of its collector source, kept under its own guid.
        registerVendorType(com.pelvanix.model.veriflow.core.serialization.GenericVeriflowCoreEntity.ENTITY_TYPE,
                ObjectType.INVENTORY);
        // The collector's type names of the NSX-T, policy manager and Kubernetes objects whose store
        // programs store the object they build under the vendor object's guid.
        registerVendorType("EdgeCluster", ObjectType.NSXT_EDGE_CLUSTER);
        // These plain strings are keys like any other. A misspelling does not fail here; it only
        // makes mapObjectType throw later for the collector's real name.
        registerVendorType("LogicalPort", ObjectType.NSXT_LOGICAL_PORT);
        registerVendorType("TransportNode", ObjectType.NSXT_TRANSPORT_NODE);
        // Two strings share the transport node number, so an object built from either one is keyed
        // by the same number.
        registerVendorType("TransportNodeStatus", ObjectType.NSXT_TRANSPORT_NODE);
        registerVendorType("TransportZone", ObjectType.NSXT_TRANSPORT_ZONE);
        // The string and the ObjectType constant name different things; the mapping records that
        // an object from this vendor type is stored as that kind.
        registerVendorType("KubernetesEndpoint", ObjectType.KUBERNETES_POD);
        registerVendorType("PolicyGroupEffectiveIPs", ObjectType.POLICY_GROUPS);
        registerVendorType("Tier0Interface", ObjectType.ROUTER_INTERFACE);
        // Runs after every register call above, so its putIfAbsent class writes leave classes
        // already set for the same number in place, while its TYPE_TO_ID writes replace any
        // earlier number for the same string.
        registerFirewallVendorKinds();
        // Data sources are read by guid under the entity type named for their data provider id.
        com.pelvanix.model.core.utils.ModelUtils.getDataSourceTypes().values()
                .forEach(type -> TYPE_TO_ID.putIfAbsent(type.getRight(), type.getLeft().getNumber()));
        // Uses the IfAbsent variant: if the data-source pass above already mapped
        // "CiscoSwitchDataSource", that number is kept, and an existing canonical class for the
        // number is not replaced.
        registerIfAbsent(ObjectType.CISCO_SWITCH_DATA_SOURCE, "CiscoSwitchDataSource",
                com.pelvanix.model.vrni.datasource.CiscoSwitchDataSource.class);
        // A logical router's routes are kept in its runtime info.
        registerClassIfAbsent(ObjectType.LOGICAL_ROUTER, PropertyName._runtime.name(),
                com.pelvanix.model.vmware.nsx.core.LogicalRouterRuntimeInfo.class);
        // These run after everything above. Any register or registerClass call made from them
        // would replace mappings set here, while their IfAbsent calls would not.
        CoreModelTypes.registerAll();
        VendorModelTypes.registerAll();
    }

    /**
     * The constructor is private and never called, so the class is used only through its static
     * methods and tables.
     */
    private ModelObjectMapper() {
    }

    /**
     * Registers the entity types of the firewall vendors' object kinds (e.g. a Check Point host),
     * each stored as the generic firewall data class of its base kind.
     */
    private static void registerFirewallVendorKinds() {
        // Base entity type to generic data class; a vendor kind is stored as the class whose
        // BASE_ENTITY_TYPE equals the kind's base entity type.
        Map<String, Class<?>> baseClasses = new HashMap<>();
        for (Class<?> clazz : new Class<?>[] {GenericFirewallAddressData.class, GenericFirewallGroupData.class,
                GenericFirewallDeviceData.class, GenericFirewallDeviceGroupData.class,
                GenericFirewallPolicyData.class, com.pelvanix.model.firewall.core.GenericFirewallConfigData.class,
                com.pelvanix.model.firewall.core.GenericFirewallSectionData.class,
                com.pelvanix.model.firewall.core.GenericFirewallServiceGroupData.class,
                com.pelvanix.model.firewall.core.GenericFirewallServiceData.class,
                com.pelvanix.model.firewall.core.GenericFirewallDynamicGroupData.class}) {
            // If two of these classes declared the same BASE_ENTITY_TYPE, the later one in this
            // array would replace the earlier in the table.
            baseClasses.put(ModelObjectMapper.baseEntityTypeOf(clazz), clazz);
            // With putIfAbsent, a class that already has an entity type from a register call keeps
            // it; others get their base entity type, so getEntityTypeForClass works for them.
            CLASS_TO_TYPE.putIfAbsent(clazz, ModelObjectMapper.baseEntityTypeOf(clazz));
        }
        // The manager is keyed by its ENTITY_TYPE rather than a BASE_ENTITY_TYPE field, so a
        // vendor kind whose base entity type equals the manager's entity type is stored as
        // GenericFirewallManagerData.
        baseClasses.put(GenericFirewallManagerData.ENTITY_TYPE, GenericFirewallManagerData.class);
        // Each vendor config entity type is paired with a kind that supplies both its object type
        // and its base entity type.
        GenericFirewallVendorTypeObjectTypeMapper.getConfigEntityTypes().forEach((entityType, kind) -> {
            // Uses put, so a vendor string registered earlier with a different number takes the
            // number given here.
            TYPE_TO_ID.put(entityType, kind.getObjectType().getNumber());
            Class<?> clazz = baseClasses.get(kind.getBaseEntityType());
            // A kind whose base entity type is not in the table still gets its number, but no
            // class; getClassForId for that number then throws unless a class comes from
            // elsewhere.
            if (clazz != null) {
                // Several vendor kinds can share one number. putIfAbsent keeps the first class
                // reached in the mapper's iteration order and any class already registered above,
                // such as the manager's.
                ID_TO_CLASSES.computeIfAbsent(kind.getObjectType().getNumber(), k -> new LinkedHashMap<>())
                        .putIfAbsent(CANONICAL, clazz);
                // Keeps the class's first group; every class in this table is already set to
                // canonical after its first vendor kind.
                CLASS_TO_GROUP.putIfAbsent(clazz, CANONICAL);
            }
        });
    }

    /**
     * Reads the class's public static BASE_ENTITY_TYPE through reflection; getField also finds
     * public fields inherited from superclasses and interfaces.
     */
    private static String baseEntityTypeOf(Class<?> clazz) {
        try {
            return (String) clazz.getField("BASE_ENTITY_TYPE").get(null);
        } catch (ReflectiveOperationException e) {
            // This runs inside the static initializer, so a class without the field makes class
            // initialization fail with ExceptionInInitializerError, and every later use of
            // ModelObjectMapper fails as well.
            throw new IllegalStateException(clazz.getName() + " has no BASE_ENTITY_TYPE", e);
        }
    }

    /**
     * Registers a kind whose canonical objects are stored as the given class.
     */
    static void register(ObjectType ot, String entityType, Class<?> clazz) {
        // Replaces any number an earlier registration gave this string, so the last register for
        // an entity type decides its number.
        TYPE_TO_ID.put(entityType, ot.getNumber());
        // Replaces the class's entity type; if one class were registered for two entity types,
        // getEntityTypeForClass would return the second.
        CLASS_TO_TYPE.put(clazz, entityType);
        // The class goes under the canonical group with put, so it replaces any canonical class an
        // earlier call stored for this number.
        registerClass(ot, CANONICAL, clazz);
    }

    /**
     * Registers a kind like {@link #register}, but leaves a class already registered for the
     * object type and property group in place: the more specific registrations made before win.
     */
    static void registerIfAbsent(ObjectType ot, String entityType, Class<?> clazz) {
        // putIfAbsent keeps a number already mapped for this string, for example one set by the
        // data-source pass.
        TYPE_TO_ID.putIfAbsent(entityType, ot.getNumber());
        // A class that already has an entity type keeps it.
        CLASS_TO_TYPE.putIfAbsent(clazz, entityType);
        // A number that already has a canonical class keeps it; only the number is added to
        // ID_TO_CLASSES if missing.
        registerClassIfAbsent(ot, CANONICAL, clazz);
    }

    static void registerClassIfAbsent(ObjectType ot, String propertyGroup, Class<?> clazz) {
        // computeIfAbsent creates the group map for a new number as a LinkedHashMap, so its groups
        // keep insertion order; putIfAbsent then leaves an existing class for this group.
        ID_TO_CLASSES.computeIfAbsent(ot.getNumber(), k -> new LinkedHashMap<>()).putIfAbsent(propertyGroup, clazz);
        // The class keeps its first group even if this call files it under another one.
        CLASS_TO_GROUP.putIfAbsent(clazz, propertyGroup);
    }

    static void registerClass(ObjectType ot, String propertyGroup, Class<?> clazz) {
        // Unlike the IfAbsent variant, put replaces an existing class for this number and group;
        // the loop over association types depends on this when the edge association subclass
        // replaces IdAssociationEntity.
        ID_TO_CLASSES.computeIfAbsent(ot.getNumber(), k -> new LinkedHashMap<>()).put(propertyGroup, clazz);
        // Only the class's group is first-wins; the number to class mapping above is last-wins.
        CLASS_TO_GROUP.putIfAbsent(clazz, propertyGroup);
    }

    /**
     * Registers the entity type of a vendor object as a name of the kind built from it.
     */
    private static void registerVendorType(String vendorEntityType, ObjectType ot) {
        // Vendor strings enter only TYPE_TO_ID, yet getEntityTypeForId scans every entry there, so
        // a vendor string that sorts before the canonical one is what it returns for the number.
        TYPE_TO_ID.put(vendorEntityType, ot.getNumber());
    }

    /**
     * @return the object type number of an entity type
     * @throws IllegalArgumentException for an entity type that is not registered
     */
    public static int mapObjectType(String entityType) {
        // HashMap accepts a null key, so a null entity type gets null here instead of a
        // NullPointerException, and the guard below then throws IllegalArgumentException naming
        // null.
        Integer id = TYPE_TO_ID.get(entityType);
        // The prefix rule is used only when the exact string is not registered; a registered
        // string always wins, even if it starts with the prefix.
        if (id == null && entityType != null && entityType.startsWith(BaseEvent.EVENT_ENTITY_TYPE_PREFIX)) {
            // An event class serving several kinds names the kind's object type after the prefix.
            ObjectType ot = objectTypeOrNull(entityType.substring(BaseEvent.EVENT_ENTITY_TYPE_PREFIX.length()));
            // For example, the prefix followed by NAT_DOMAIN yields ObjectType.NAT_DOMAIN's
            // number; the prefix followed by an unknown name, or by nothing, gives null and the
            // throw below. These results are not stored in TYPE_TO_ID.
            id = ot == null ? null : ot.getNumber();
        }
        // Every path that finds no number ends here, so callers never receive a default number.
        if (id == null) {
            throw new IllegalArgumentException("No object type registered for entity type " + entityType);
        }
        return id;
    }

    /**
     * Turns the exception from Enum.valueOf for an unknown name into null, so mapObjectType can
     * report the entity type rather than the enum name.
     */
    private static ObjectType objectTypeOrNull(String name) {
        try {
            // valueOf matches the constant identifier exactly, including case; the suffix must be
            // spelled as the constant, for example NAT_DOMAIN, not NatDomain.
            return ObjectType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * @return the object type number of an entity type, for the object stored under the given
     *         property group. Every property group of a kind shares its object type number.
     */
    public static int mapObjectType(String entityType, String propertyGroup) {
        // The group is ignored: the number depends on the entity type alone, so a config object
        // and its runtime object get the same number.
        return mapObjectType(entityType);
    }

    /**
     * Same result and same exception as mapObjectType(entityType).
     */
    public static int getIdForType(String entityType) {
        return mapObjectType(entityType);
    }

    /**
     * Same result as mapObjectType(entityType, propertyGroup), which also ignores the group.
     */
    public static int getIdForType(String entityType, String propertyGroup) {
        return mapObjectType(entityType, propertyGroup);
    }

    /**
     * @return the class objects of this type are stored as under the canonical property group
     */
    public static Class getClassForId(int objectType) {
        // Throws when the number has no canonical class, which is the case for a number registered
        // only by vendor string or only with a runtime class.
        return getClassForId(objectType, CANONICAL);
    }

    /**
     * @throws IllegalArgumentException when no class is registered for the type and group
     */
    public static Class getClassForId(int objectType, String propertyGroup) {
        // An unknown number falls back to an empty map, so an unknown number and a known number
        // without this group give the same null and the same exception.
        Class<?> clazz = ID_TO_CLASSES.getOrDefault(objectType, Collections.emptyMap()).get(propertyGroup);
        // The message gives both the number and the group, so it can be told which of the two
        // lookups failed.
        if (clazz == null) {
            throw new IllegalArgumentException("No class registered for object type " + objectType
                    + " and property group " + propertyGroup);
        }
        return clazz;
    }

    /**
     * @return the property groups objects of this type are stored under (a new set the caller may change)
     */
    public static Set<String> getPropertyGroupsForId(int objectType) {
        // The copy is a HashSet, so the insertion order kept in the LinkedHashMap is not kept; an
        // unknown number gives an empty set.
        return new HashSet<>(ID_TO_CLASSES.getOrDefault(objectType, Collections.emptyMap()).keySet());
    }

    /**
     * @return the property group a class is stored under, or null for a class that is not
     *         registered
     */
    public static String getPropertyGroupForClass(Class objClass) {
        // Returns the first group the class was registered under; IdAssociationEntity, for
        // example, returns canonical even though it is stored under many numbers.
        return CLASS_TO_GROUP.get(objClass);
    }

    /**
     * @throws IllegalArgumentException for a class that is not registered
     */
    public static String getEntityTypeForClass(Class<?> clazz) {
        // Vendor strings never reach this map, so a class is named only by an entity type given
        // through register, registerIfAbsent or the firewall base pass.
        String type = CLASS_TO_TYPE.get(clazz);
        if (type == null) {
            throw new IllegalArgumentException("No entity type registered for " + clazz.getName());
        }
        return type;
    }

    /**
     * @return whether an entity type is registered for the class
     */
    public static boolean hasEntityType(Class<?> clazz) {
        // Lets callers check first, where getEntityTypeForClass would throw for a class that is
        // not registered.
        return CLASS_TO_TYPE.containsKey(clazz);
    }

    /**
     * @return an entity type registered for the object type number (one that maps back to it)
     * @throws IllegalArgumentException for a number no entity type names
     */
    public static String getEntityTypeForId(int objectType) {
        // looked up once a number: the firewall data classes ask on every getEntityType()
        return ENTITY_TYPE_BY_ID.computeIfAbsent(objectType, ot -> TYPE_TO_ID.entrySet().stream()
                .filter(e -> e.getValue().equals(ot)).map(Map.Entry::getKey).sorted().findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No entity type registered for object type " + ot)));
    }

    /**
     * @return every registered object type number with its canonical class
     */
    public static Map<Integer, Class<?>> getCanonicalClasses() {
        // A LinkedHashMap keeps the order in which ID_TO_CLASSES, a HashMap, is iterated; that
        // order follows hashing, not registration.
        Map<Integer, Class<?>> result = new LinkedHashMap<>();
        ID_TO_CLASSES.forEach((ot, classes) -> {
            // A number with only a _runtime class, as LOGICAL_ROUTER has from the registrations
            // above, is left out of the result.
            if (classes.containsKey(CANONICAL)) {
                result.put(ot, classes.get(CANONICAL));
            }
        });
        // A new map built on each call; changing it does not change the registry.
        return result;
    }
}
