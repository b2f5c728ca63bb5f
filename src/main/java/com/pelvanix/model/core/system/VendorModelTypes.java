/*
 * Fills the object-type registry of ModelObjectMapper with vendor classes through one long run of
 * calls in registerAll. Entries go in through a few shapes: register builds an entity type from
 * the class's simple name, registerIfAbsent takes an explicit entity type, and
 * registerClassIfAbsent ties a class to a named property (_runtime or _canonical) of an object
 * type. The helpers runtimeOf, nsx and vcenter read back the class already held for a number and
 * add further entity types for it, so the order of calls matters. registerFirewallRuntimes adds
 * generic firewall runtime classes for the vendor kinds the firewall mapper lists.
 */
package com.pelvanix.model.core.system;

import com.pelvanix.model.core.BaseCoreEntity.PropertyName;
import com.pelvanix.model.protobufs.ObjectType;

/**
 * The vendor model classes that the store and computation programs create and read, with the
 * object type they are stored as: each is the class the programs cast the objects of that type
 * to. Data sources go under the entity type their data provider id names (see
 * {@link com.pelvanix.model.core.utils.ModelUtils#getDataSourceTypes()}); a class that names no
 * ENTITY_TYPE of its own goes under "com.pelvanix.model.core.&lt;class name&gt;.config", the form of
 * the entity types the programs write out. Called once by {@link ModelObjectMapper}, after the
 * registrations of its own and of {@link CoreModelTypes}, which keep their classes.
 */
final class VendorModelTypes {

    /**
     * Only static members; the private constructor keeps the class from being instantiated.
     */
    private VendorModelTypes() {
    }

    /**
     * The calls run top to bottom, and several depend on earlier ones. For example,
     * vcenter("Datacenter", VC_DATACENTER) further down reads the class put in by
     * register(VC_DATACENTER, VCDatacenterData.class), and nsx("FabricAgentEntity",
     * NSX_FABRIC_AGENT) reads the class from the register call just before it. Moving a helper
     * call above the registration it reads can leave it reading a different class or none.
     */
    static void registerAll() {
        // BGP neighbors go under the class's own ENTITY_TYPE constant instead of a built name. The
        // same registerIfAbsent form recurs below for other classes that carry such a constant.
        ModelObjectMapper.registerIfAbsent(ObjectType.BGP_NEIGHBOR, com.pelvanix.model.core.RealizedBGPNeighbor.ENTITY_TYPE, com.pelvanix.model.core.RealizedBGPNeighbor.class);
        // The entity type here is a short literal with no package or suffix. The same short form
        // is used below for the NSX-T, policy manager and VeloCloud data sources.
        ModelObjectMapper.registerIfAbsent(ObjectType.CISCO_ACI_DATA_SOURCE, "CiscoACIDataSource", com.pelvanix.model.vrni.datasource.CiscoACIDataSource.class);
        // register builds the name from the simple name alone, so this entry is stored as
        // com.pelvanix.model.core.DeviceDistributedRouter.config even though the class lives in an
        // nsx package.
        register(ObjectType.DEVICE_DISTRIBUTED_ROUTER, com.pelvanix.model.vmware.nsx.core.DeviceDistributedRouter.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.DVPG, com.pelvanix.model.vmware.vcenter.core.DistributedVirtualPortgroupData.ENTITY_TYPE, com.pelvanix.model.vmware.vcenter.core.DistributedVirtualPortgroupData.class);
        register(ObjectType.DVS, com.pelvanix.model.vmware.vcenter.core.DistributedVirtualSwitchData.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.EDGE_DEVICE, com.pelvanix.model.vmware.nsx.core.EdgeDevice.ENTITY_TYPE, com.pelvanix.model.vmware.nsx.core.EdgeDevice.class);
        register(ObjectType.FABRIC_AGENT_APPLIANCE, com.pelvanix.model.vmware.nsx.core.FabricAgentAppliance.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.FIREWALL_EXCLUSION, com.pelvanix.model.vmware.vcenter.core.FirewallExclusion.ENTITY_TYPE, com.pelvanix.model.vmware.vcenter.core.FirewallExclusion.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.FLOW_BASED_APP_MANAGER, com.pelvanix.model.appdiscovery.flowbased.FlowBasedAppManager.ENTITY_TYPE, com.pelvanix.model.appdiscovery.flowbased.FlowBasedAppManager.class);
        register(ObjectType.HCX_MANAGER, com.pelvanix.model.hybridity.vmware.hcx.HcxManager.class);
        // the sites as the store programs keep them (the model.hcx.core classes are the collector's form they read)
        register(ObjectType.HCX_LOCAL_SITE, com.pelvanix.model.hybridity.vmware.hcx.HcxLocalSite.class);
        register(ObjectType.HCX_REMOTE_SITE, com.pelvanix.model.hybridity.vmware.hcx.HcxRemoteSite.class);
        register(ObjectType.HOST_PORT_LINK, com.pelvanix.model.vmware.vcenter.core.HostPortLinkData.class);
        register(ObjectType.HVS, com.pelvanix.model.vmware.vcenter.core.HostVirtualSwitchData.class);
        // The model.core.vpn classes sit beside the NSX-T and NSX VPN classes, which are
        // registered under object types of their own further down.
        register(ObjectType.IPSEC_VPN_LOCAL_ENDPOINT, com.pelvanix.model.core.vpn.IPSecVPNLocalEndpoint.class);
        register(ObjectType.IPSEC_VPN_PEER_ENDPOINT, com.pelvanix.model.core.vpn.IPSecVPNPeerEndpoint.class);
        register(ObjectType.IPSEC_VPN_POLICY_RULE, com.pelvanix.model.core.vpn.IPSecVPNPolicyRule.class);
        register(ObjectType.IPSEC_VPN_SERVICE, com.pelvanix.model.core.vpn.IPSecVPNService.class);
        register(ObjectType.IPSEC_VPN_TUNNEL, com.pelvanix.model.core.vpn.IPSecVPNTunnel.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.KVM_VM, com.pelvanix.model.core.KernelVirtualMachine.ENTITY_TYPE, com.pelvanix.model.core.KernelVirtualMachine.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NAT_IP_ENTITY, com.pelvanix.model.core.NattedIpEntity.ENTITY_TYPE, com.pelvanix.model.core.NattedIpEntity.class);
        register(ObjectType.NSXT_CONTROLLER, com.pelvanix.model.vmware.nsxt.core.NSXTController.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXT_DATA_SOURCE, "NSXTManagerDataSource", com.pelvanix.model.vrni.datasource.NSXTManagerDataSource.class);
        register(ObjectType.NSXT_EDGE_CLUSTER, com.pelvanix.model.vmware.nsxt.core.NSXTEdgeCluster.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXT_FIREWALL, com.pelvanix.model.core.NSXTFirewallConfigData.ENTITY_TYPE, com.pelvanix.model.core.NSXTFirewallConfigData.class);
        register(ObjectType.NSXT_HOST_VIRTUAL_SWITCH, com.pelvanix.model.vmware.nsxt.core.NSXTHostVirtualSwitch.class);
        register(ObjectType.NSXT_IPSEC_VPN_LOCAL_ENDPOINT, com.pelvanix.model.vmware.nsxt.core.NSXTIPSecVPNLocalEndpoint.class);
        register(ObjectType.NSXT_IPSEC_VPN_PEER_ENDPOINT, com.pelvanix.model.vmware.nsxt.core.NSXTIPSecVPNPeerEndpoint.class);
        register(ObjectType.NSXT_IPSEC_VPN_SERVICE, com.pelvanix.model.vmware.nsxt.core.NSXTIPSecVPNService.class);
        // This class comes from the modelnew package, but register still prefixes
        // com.pelvanix.model.core, giving com.pelvanix.model.core.NSXTIPSet.config.
        register(ObjectType.NSXT_IPSET, com.pelvanix.modelnew.core.NSXTIPSet.class);
        register(ObjectType.NSXT_L2_NETWORK, com.pelvanix.model.vmware.nsxt.core.NSXTLayer2Network.class);
        // This call passes no entity type. Instead it passes the name of the _runtime property
        // constant, which ties NSXTLayer2NetworkRuntime to that property of NSXT_L2_NETWORK,
        // beside the config class registered on the line above.
        ModelObjectMapper.registerClassIfAbsent(ObjectType.NSXT_L2_NETWORK, PropertyName._runtime.name(), com.pelvanix.model.vmware.nsxt.core.NSXTLayer2NetworkRuntime.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXT_MANAGER, com.pelvanix.model.vmware.nsxt.core.NSXTManager.ENTITY_TYPE, com.pelvanix.model.vmware.nsxt.core.NSXTManager.class);
        register(ObjectType.NSXT_MP_NODE, com.pelvanix.model.vmware.nsxt.core.NSXTMPNode.class);
        register(ObjectType.NSXT_NAMED_TEAM_POLICY, com.pelvanix.model.vmware.nsxt.core.NSXTNamedTeamPolicy.class);
        register(ObjectType.NSXT_POLICY_BASED_IPSEC_VPN_SESSION, com.pelvanix.model.vmware.nsxt.core.NSXTPolicyBasedIPSecVPNSession.class);
        register(ObjectType.NSXT_ROUTER_DEVICE, com.pelvanix.model.vmware.nsxt.core.NSXTRouterDevice.class);
        register(ObjectType.NSXT_ROUTER_DEVICE_DISTRIBUTED, com.pelvanix.model.vmware.nsxt.core.NSXTDistributedRouter.class);
        register(ObjectType.NSXT_ROUTER_DEVICE_SERVICE, com.pelvanix.model.vmware.nsxt.core.NSXTServiceRouter.class);
        // The transport node's runtime property is set here. Its config class is registered
        // further down, both by register and under the TransportNode.config name.
        ModelObjectMapper.registerClassIfAbsent(ObjectType.NSXT_TRANSPORT_NODE, PropertyName._runtime.name(), com.pelvanix.model.vmware.nsxt.core.NSXTTransportNodeRuntime.class);
        register(ObjectType.NSXT_TRANSPORT_ZONE, com.pelvanix.model.vmware.nsxt.core.NSXTTransportZone.class);
        register(ObjectType.NSX_CONTROLLER, com.pelvanix.model.vmware.nsx.core.NSXController.class);
        register(ObjectType.NSX_EDGE_APPLIANCE, com.pelvanix.model.vmware.nsx.core.NSXEdgeAppliance.class);
        register(ObjectType.NSX_GBL_MANAGER, com.pelvanix.model.vmware.policymanager.core.NSXGlobalManager.class);
        register(ObjectType.NSX_GBL_SEGMENT, com.pelvanix.model.vmware.policymanager.core.NSXGlobalSegment.class);
        // NSX_MANAGER collects several registrations in this method. They are: this ENTITY_TYPE,
        // the v4_0 NSXManager inventory name, the runtime property, a built name for
        // NSXManagerRuntime, and the underlay health entity type mapped back to NSXManager.
        ModelObjectMapper.registerIfAbsent(ObjectType.NSX_MANAGER, com.pelvanix.model.vmware.nsx.core.NSXManager.ENTITY_TYPE, com.pelvanix.model.vmware.nsx.core.NSXManager.class);
        register(ObjectType.NSX_POLICY_MANAGER, com.pelvanix.model.vmware.policymanager.core.NSXPolicyManager.class);
        register(ObjectType.NSX_SITE, com.pelvanix.model.vmware.policymanager.core.NSXSite.class);
        register(ObjectType.POLICYMANAGER_FIREWALL, com.pelvanix.model.vmware.firewall.policymanager.PolicyManagerFirewallConfigData.class);
        ModelObjectMapper.registerClassIfAbsent(ObjectType.POLICYMANAGER_FIREWALL, PropertyName._runtime.name(), com.pelvanix.model.vmware.policymanager.core.PolicyManagerFirewallRuntime.class);
        register(ObjectType.POLICYMANAGER_FIREWALL_RULE, com.pelvanix.model.vmware.firewall.policymanager.PolicyManagerFirewallRule.class);
        register(ObjectType.POLICYMANAGER_FIREWALL_SECTION, com.pelvanix.model.vmware.firewall.policymanager.PolicyManagerFirewallSection.class);
        register(ObjectType.POLICYMANAGER_POLICY_BASED_IPSEC_VPN_SESSION, com.pelvanix.model.vmware.policymanager.ipsecvpn.PolicyManagerPolicyBasedIPSecVPNSession.class);
        register(ObjectType.POLICYMANAGER_REALIZED_FW_RULE_ID, com.pelvanix.model.vmware.policymanager.firewall.PolicyManagerRealizedFwRuleId.class);
        register(ObjectType.POLICYMANAGER_SEGMENT, com.pelvanix.model.vmware.policymanager.core.PolicyManagerSegment.class);
        register(ObjectType.POLICYMANAGER_SERVICE_CONFIG, com.pelvanix.model.vmware.policymanager.service.PolicyManagerServiceGroup.class);
        register(ObjectType.POLICYMANAGER_SERVICE_ENTRY_CONFIG, com.pelvanix.model.vmware.policymanager.service.PolicyManagerService.class);
        // POLICY_GROUPS gets two entity types for the same class. One is the explicit name in the
        // policymanager package here. The other is com.pelvanix.model.core.PolicyGroups.config,
        // from register on the next line.
        ModelObjectMapper.registerIfAbsent(ObjectType.POLICY_GROUPS, "com.pelvanix.model.vmware.policymanager.PolicyGroups.config", com.pelvanix.model.vmware.policymanager.PolicyGroups.class);
        register(ObjectType.POLICY_GROUPS, com.pelvanix.model.vmware.policymanager.PolicyGroups.class);
        register(ObjectType.POLICY_MANAGER_ENFORCEMENT_POINT, com.pelvanix.model.vmware.policymanager.core.PolicyManagerEnforcementPoint.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.POLICY_MGR_DATA_SOURCE, "PolicyManagerDataSource", com.pelvanix.model.vrni.datasource.PolicyManagerDataSource.class);
        register(ObjectType.STANDARD_PORT_GROUP, com.pelvanix.model.vmware.vcenter.core.StandardPortgroupData.class);
        register(ObjectType.VC_MANAGER, com.pelvanix.model.vmware.vcenter.core.VCManager.class);
        register(ObjectType.VELOCLOUD_BUSINESS_POLICY, com.pelvanix.model.sdwan.velocloud.VeloCloudBusinessPolicy.class);
        register(ObjectType.VELOCLOUD_CLUSTER, com.pelvanix.model.sdwan.velocloud.VeloCloudCluster.class);
        register(ObjectType.VELOCLOUD_DESTINATION_SERVICE, com.pelvanix.model.sdwan.velocloud.VeloCloudDestinationService.class);
        register(ObjectType.VELOCLOUD_ENTERPRISE, com.pelvanix.model.sdwan.velocloud.VeloCloudEnterprise.class);
        register(ObjectType.VELOCLOUD_GATEWAY, com.pelvanix.model.sdwan.velocloud.VeloCloudGateway.class);
        register(ObjectType.VELOCLOUD_L7_APPLICATION_CATEGORY, com.pelvanix.model.sdwan.velocloud.VeloCloudL7ApplicationCategory.class);
        register(ObjectType.VELOCLOUD_MANAGER, com.pelvanix.model.sdwan.velocloud.VeloCloudManager.class);
        register(ObjectType.VELOCLOUD_PROFILE, com.pelvanix.model.sdwan.velocloud.VeloCloudProfile.class);
        register(ObjectType.VELOCLOUD_SEGMENT, com.pelvanix.model.sdwan.velocloud.VeloCloudSegment.class);
        register(ObjectType.VELOCLOUD_SITE, com.pelvanix.model.sdwan.velocloud.VeloCloudSite.class);
        register(ObjectType.VELOCLOUD_WAN, com.pelvanix.model.sdwan.velocloud.VeloCloudWanOverlay.class);
        register(ObjectType.VIRTUAL_HOST_ROUTER, com.pelvanix.model.vmware.vcenter.core.VirtualHostRouter.class);
        register(ObjectType.VIRTUAL_HOST_SWITCH, com.pelvanix.model.vmware.vcenter.core.VirtualHostSwitch.class);
        register(ObjectType.VMC_ORG, com.pelvanix.model.vmware.vmc.core.Org.class);
        register(ObjectType.VMC_SDDC_GROUP, com.pelvanix.model.vmware.vmc.core.SddcGroup.class);
        register(ObjectType.VMC_TGW_SDDC_ATTACHMENT, com.pelvanix.model.vmware.vmc.core.VMCTGWSDDCAttachment.class);
        register(ObjectType.VMKNIC, com.pelvanix.model.vmware.vcenter.core.Vmknic.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.VMWARE_HOST_DEVICE_L2_SWITCH, com.pelvanix.model.vmware.vcenter.core.VmwareHostDeviceL2Switch.ENTITY_TYPE, com.pelvanix.model.vmware.vcenter.core.VmwareHostDeviceL2Switch.class);
        register(ObjectType.VMWARE_HOST_DEVICE_SWITCH, com.pelvanix.model.vmware.vcenter.core.VmwareHostDeviceSwitch.class);
        // the switch of a physical L3 switch device, holding its device L2 switches (one per VLAN)
        register(ObjectType.SWITCH, com.pelvanix.model.cisco.core.CiscoL3SwitchDeviceSwitch.class);
        register(ObjectType.VMWARE_TRANSIT_GATEWAY, com.pelvanix.model.vmware.vmc.core.VMWareTransitGateway.class);
        register(ObjectType.VNIC, com.pelvanix.model.vmware.vcenter.core.Vnic.class);
        register(ObjectType.VNIC_GO_TRANSLATION_ENTITY, com.pelvanix.model.vmware.vcenter.core.VnicGOTranslationEntity.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.VXLAN_L2_MANAGEMENT_DOMAIN, com.pelvanix.model.vmware.nsx.core.VxlanLayer2ManagementDomain.ENTITY_TYPE, com.pelvanix.model.vmware.nsx.core.VxlanLayer2ManagementDomain.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSSERVICE, com.pelvanix.model.core.NSService.ENTITY_TYPE, com.pelvanix.model.core.NSService.class);
        register(ObjectType.NSSERVICE_GROUP, com.pelvanix.modelnew.core.NSServiceGroup.class);
        register(ObjectType.NSXT_TRANSPORT_NODE, com.pelvanix.model.vmware.nsxt.core.NSXTTransportNode.class);
        register(ObjectType.HCX_L2_EXTENSION, com.pelvanix.model.hybridity.vmware.hcx.HcxL2Extension.class);
        register(ObjectType.NVDS, com.pelvanix.model.vmware.nsxt.core.NSXVirtualDistributedSwitch.class);
        // PLATFORM_NODE and PROXY_NODE both pass InfraNode, so both calls build the same entity
        // type string, com.pelvanix.model.core.InfraNode.config, for two different numbers.
        register(ObjectType.PLATFORM_NODE, com.pelvanix.model.vrni.node.InfraNode.class);
        register(ObjectType.PROXY_NODE, com.pelvanix.model.vrni.node.InfraNode.class);
        // Only the runtime property is set in this class for the three Cisco device numbers.
        // IP_COLLECTION also gets its runtime's own entity type further down, and VNIC already has
        // its config class from register above.
        ModelObjectMapper.registerClassIfAbsent(ObjectType.CISCO_FABRICINTERCONNECT_DEVICE, PropertyName._runtime.name(), com.pelvanix.model.core.FabricInterconnectSwitchDeviceRuntime.class);
        ModelObjectMapper.registerClassIfAbsent(ObjectType.CISCO_L3SWITCH_DEVICE, PropertyName._runtime.name(), com.pelvanix.model.core.L3SwitchDeviceRuntime.class);
        ModelObjectMapper.registerClassIfAbsent(ObjectType.CISCO_N5K_DEVICE, PropertyName._runtime.name(), com.pelvanix.model.core.N5KDeviceRuntime.class);
        ModelObjectMapper.registerClassIfAbsent(ObjectType.IP_COLLECTION, PropertyName._runtime.name(), com.pelvanix.model.core.IPCollectionRuntimeData.class);
        ModelObjectMapper.registerClassIfAbsent(ObjectType.VNIC, PropertyName._runtime.name(), com.pelvanix.model.vmware.vcenter.core.VnicRuntime.class);
        // runtime objects stored by guid alone take the entity type of their kind's canonical object
        runtimeOf(ObjectType.AWS_HOST, com.pelvanix.model.aws.core.AWSHostRuntime.class);
        // Like the AWS_HOST call above, each of these runtimeOf calls names a number that gets no
        // class in this class. Each therefore reads whatever class was registered for that number
        // before registerAll runs.
        runtimeOf(ObjectType.AWS_FIREWALL, com.pelvanix.model.aws.core.AWSFirewallRuntime.class);
        runtimeOf(ObjectType.AWS_IPSET, com.pelvanix.model.aws.core.AWSIPSetRuntime.class);
        runtimeOf(ObjectType.AWS_INSTANCE, com.pelvanix.model.aws.core.AWSInstanceRuntime.class);
        runtimeOf(ObjectType.AWS_SECURITY_GROUP, com.pelvanix.model.aws.core.AWSSecurityGroupRuntime.class);
        runtimeOf(ObjectType.AWS_INTERFACE, com.pelvanix.model.aws.core.AwsInterfaceRuntime.class);
        runtimeOf(ObjectType.SECURITY_TAG, com.pelvanix.model.core.SecurityTagRuntime.class);
        // The comment further down places the distributed firewall's config data in
        // CoreModelTypes, so this runtimeOf call reads a registration made before this method. The
        // same runtime class is also set as the _runtime property further down.
        runtimeOf(ObjectType.DISTRIBUTED_FIREWALL, com.pelvanix.model.core.FirewallRuntime.class);
        // the Azure kinds of cloud firewall rules and IP sets, stored as the cloud classes the cloud store programs cast to
        ModelObjectMapper.registerClassIfAbsent(ObjectType.AZURE_FIREWALL_RULE, PropertyName._canonical.name(), com.pelvanix.model.cloud.core.CloudFirewallRuleData.class);
        ModelObjectMapper.registerClassIfAbsent(ObjectType.AZURE_IPSET, PropertyName._canonical.name(), com.pelvanix.model.cloud.core.CloudIPSet.class);
        // The policy groups runtime goes in as a property class, apart from the two entity types
        // registered for PolicyGroups above.
        ModelObjectMapper.registerClassIfAbsent(ObjectType.POLICY_GROUPS, PropertyName._runtime.name(), com.pelvanix.model.vmware.policymanager.core.PolicyGroupsRuntime.class);
        register(ObjectType.VMC_SDDC, com.pelvanix.model.vmware.vmc.core.Sddc.class);
        register(ObjectType.NSX_GBL_FW_RULE, com.pelvanix.model.vmware.policymanager.core.NSXGlobalFirewallRule.class);
        register(ObjectType.NSX_GBL_GROUP, com.pelvanix.model.vmware.policymanager.core.NSXGlobalGroup.class);
        register(ObjectType.NSX_GBL_SECURITY_POLICY, com.pelvanix.model.vmware.policymanager.core.NSXGlobalSecurityPolicy.class);
        // NSXTIPSetRuntime plays two roles for NSXT_IPSET. It is the _runtime property class, and
        // through its own ENTITY_TYPE on the next line it is also a class stored directly under
        // that number.
        ModelObjectMapper.registerClassIfAbsent(ObjectType.NSXT_IPSET, PropertyName._runtime.name(), com.pelvanix.model.core.NSXTIPSetRuntime.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXT_IPSET, com.pelvanix.model.core.NSXTIPSetRuntime.ENTITY_TYPE, com.pelvanix.model.core.NSXTIPSetRuntime.class);
        // the entity types the NSX-T status programs look their stored objects up by
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXT_TRANSPORT_NODE, "com.pelvanix.model.vmware.nsxt.core.TransportNode.config", com.pelvanix.model.vmware.nsxt.core.NSXTTransportNode.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXT_CONTROLLER, "com.pelvanix.model.vmware.nsxt.core.ClusterNode.config", com.pelvanix.model.vmware.nsxt.core.NSXTController.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXT_MP_NODE, "com.pelvanix.model.vmware.nsxt.core.NSXTMPNode.config", com.pelvanix.model.vmware.nsxt.core.NSXTMPNode.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXT_ROUTER_DEVICE, "com.pelvanix.model.vmware.nsxt.LogicalRouter.config", com.pelvanix.model.vmware.nsxt.core.NSXTRouterDevice.class);
        // IP_COLLECTION's runtime class also gets its own entity type, so it can be found by that
        // name as well as through the _runtime property set above.
        ModelObjectMapper.registerIfAbsent(ObjectType.IP_COLLECTION, com.pelvanix.model.core.IPCollectionRuntimeData.ENTITY_TYPE, com.pelvanix.model.core.IPCollectionRuntimeData.class);
        register(ObjectType.NSX_CONTROLLER_CLUSTER, com.pelvanix.model.vmware.nsx.core.NSXControllerCluster.class);
        register(ObjectType.NSX_APPLIANCES, com.pelvanix.model.vmware.nsx.core.NSXAppliances.class);
        register(ObjectType.NSX_MANAGER_GROUP, com.pelvanix.model.vmware.nsx.core.NSXManagerGroupInfo.class);
        // L3_NETWORK is registered three ways in a row. First, Layer3Network goes under its
        // ENTITY_TYPE. Second, Layer3NetworkRuntime becomes its _runtime property class. Third,
        // runtimeOf looks up the class now held for the number (Layer3Network, unless an earlier
        // registration holds it), takes that class's entity type and maps Layer3NetworkRuntime to
        // it.
        ModelObjectMapper.registerIfAbsent(ObjectType.L3_NETWORK, com.pelvanix.model.core.layer3.Layer3Network.ENTITY_TYPE, com.pelvanix.model.core.layer3.Layer3Network.class);
        ModelObjectMapper.registerClassIfAbsent(ObjectType.L3_NETWORK, PropertyName._runtime.name(), com.pelvanix.model.core.Layer3NetworkRuntime.class);
        runtimeOf(ObjectType.L3_NETWORK, com.pelvanix.model.core.Layer3NetworkRuntime.class);
        // No class for LOGICAL_ROUTER, VLAN_L2_NETWORK or VXLAN_L2_NETWORK is registered in this
        // class. These runtimeOf calls therefore read classes registered before registerAll runs.
        runtimeOf(ObjectType.LOGICAL_ROUTER, com.pelvanix.model.vmware.nsx.core.LogicalRouterRuntimeInfo.class);
        runtimeOf(ObjectType.VLAN_L2_NETWORK, com.pelvanix.model.core.VlanLayer2NetworkRuntime.class);
        runtimeOf(ObjectType.VXLAN_L2_NETWORK, com.pelvanix.model.core.VxlanLayer2NetworkRuntime.class);
        // vCenter: the datacenters, folders, standard networks and management domains the programs store, and the
        // vendor objects' own entity types ("com.pelvanix.model.vmware.vcenter.<class>.inventory"), each naming
        // the kind the program builds from it.
        register(ObjectType.VC_DATACENTER, com.pelvanix.model.vmware.vcenter.core.VCDatacenterData.class);
        // Folders are stored under the GROUP object type, and vcenter("Folder", GROUP) below maps
        // the vCenter folder name to whatever class is held for GROUP.
        ModelObjectMapper.registerIfAbsent(ObjectType.GROUP, com.pelvanix.model.core.Folder.ENTITY_TYPE, com.pelvanix.model.core.Folder.class);
        register(ObjectType.VMWARE_STANDARD_NETWORK, com.pelvanix.model.vmware.vcenter.core.VmwareStandardNetwork.class);
        register(ObjectType.VMWARE_MANAGEMENT_DOMAIN, com.pelvanix.model.vmware.VmwareManagementDomain.class);
        register(ObjectType.VIB, com.pelvanix.model.vmware.VIBData.class);
        // vcenter("VCManager", VC_MANAGER) maps
        // com.pelvanix.model.vmware.vcenter.VCManager.inventory to the class held for VC_MANAGER,
        // which is VCManager from register above unless one was held before. CLUSTER, HOST, VM,
        // DATASTORE, RESOURCE_POOL and HOST_SCSI_DISK get no class in this class, so those calls
        // rely on earlier registrations.
        vcenter("VCManager", ObjectType.VC_MANAGER);
        vcenter("Datacenter", ObjectType.VC_DATACENTER);
        vcenter("Folder", ObjectType.GROUP);
        vcenter("ClusterComputeResource", ObjectType.CLUSTER);
        vcenter("HostSystem", ObjectType.HOST);
        vcenter("VirtualMachine", ObjectType.VM);
        vcenter("Datastore", ObjectType.DATASTORE);
        vcenter("ResourcePool", ObjectType.RESOURCE_POOL);
        vcenter("Network", ObjectType.VMWARE_STANDARD_NETWORK);
        vcenter("DistributedVirtualSwitch", ObjectType.DVS);
        vcenter("DistributedVirtualPortgroup", ObjectType.DVPG);
        vcenter("HostDisk", ObjectType.HOST_SCSI_DISK);
        // NSX: the firewall, transport zones and hardware gateway bridges the programs store, and the vendor
        // objects' entity types ("com.pelvanix.model.vmware.nsx.v4_0.<class>.inventory").
        // The NSX firewall is a distributed firewall (its config data: CoreModelTypes); its runtime:
        ModelObjectMapper.registerClassIfAbsent(ObjectType.DISTRIBUTED_FIREWALL, PropertyName._runtime.name(), com.pelvanix.model.core.FirewallRuntime.class);
        // register stores VirtualNetworkScope as
        // com.pelvanix.model.core.VirtualNetworkScope.config. nsx("VdnScopeEntity",
        // TRANSPORT_ZONE) further down reads the class held for this number.
        register(ObjectType.TRANSPORT_ZONE, com.pelvanix.model.vmware.nsx.core.VirtualNetworkScope.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.HARDWARE_VTEP_L2_BRIDGE, com.pelvanix.model.core.HardwareVTEPL2Bridge.ENTITY_TYPE, com.pelvanix.model.core.HardwareVTEPL2Bridge.class);
        // the hardware VTEP and its VNI-VLAN bridges that the binding program builds for an Arista switch (AristaHardwareVTEPUtils)
        ModelObjectMapper.registerIfAbsent(ObjectType.ARISTA_HARDWARE_VTEP, com.pelvanix.model.core.HardwareVTEP.ENTITY_TYPE, com.pelvanix.model.core.HardwareVTEP.class);
        register(ObjectType.ARISTA_HARDWARE_VTEP_L2_BRIDGE, com.pelvanix.model.core.AristaHardwareVTEPL2Bridge.class);
        // IPSET and UNIVERSAL_IPSET each get a config class under its ENTITY_TYPE and a _runtime
        // property class. Their runtime classes also get entity types of their own a few lines
        // down.
        ModelObjectMapper.registerIfAbsent(ObjectType.IPSET, com.pelvanix.model.core.IPSet.ENTITY_TYPE, com.pelvanix.model.core.IPSet.class);
        ModelObjectMapper.registerClassIfAbsent(ObjectType.IPSET, PropertyName._runtime.name(), com.pelvanix.model.core.IPSetRuntime.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.UNIVERSAL_IPSET, com.pelvanix.model.core.UniversalIPSet.ENTITY_TYPE, com.pelvanix.model.core.UniversalIPSet.class);
        ModelObjectMapper.registerClassIfAbsent(ObjectType.UNIVERSAL_IPSET, PropertyName._runtime.name(), com.pelvanix.model.core.UniversalIPSetRuntime.class);
        // An IP set runtime the program builds without a model key is stored under its own entity type.
        ModelObjectMapper.registerIfAbsent(ObjectType.IPSET, com.pelvanix.model.core.IPSetRuntime.ENTITY_TYPE, com.pelvanix.model.core.IPSetRuntime.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.UNIVERSAL_IPSET, com.pelvanix.model.core.UniversalIPSetRuntime.ENTITY_TYPE, com.pelvanix.model.core.UniversalIPSetRuntime.class);
        // Maps com.pelvanix.model.vmware.nsx.v4_0.IPSetEntity.inventory to the class held for
        // IPSET. It comes after the IPSET registrations above so that it reads them, unless a
        // class was held before.
        nsx("IPSetEntity", ObjectType.IPSET);
        // An edge's features (firewall, routing, NAT, ...) are features of the edge device.
        ModelObjectMapper.registerIfAbsent(ObjectType.FEATURE, com.pelvanix.model.vmware.nsx.core.EdgeFeature.ENTITY_TYPE, com.pelvanix.model.vmware.nsx.core.EdgeFeature.class);
        register(ObjectType.NSX_IPSEC_VPN_SERVICE, com.pelvanix.model.vmware.nsx.core.NSXIPSecVPNService.class);
        register(ObjectType.NSX_IPSEC_VPN_LOCAL_ENDPOINT, com.pelvanix.model.vmware.nsx.core.NSXIPSecVPNLocalEndpoint.class);
        register(ObjectType.NSX_IPSEC_VPN_PEER_ENDPOINT, com.pelvanix.model.vmware.nsx.core.NSXIPSecVPNPeerEndpoint.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSX_FIREWALL_RULE, com.pelvanix.model.vmware.vcenter.core.NSXFirewallRuleData.ENTITY_TYPE, com.pelvanix.model.vmware.vcenter.core.NSXFirewallRuleData.class);
        // The literal names the model.core package while the class comes from modelnew. register
        // would have built the same string, com.pelvanix.model.core.NSXRedirectRuleData.config,
        // from the simple name.
        ModelObjectMapper.registerIfAbsent(ObjectType.NSX_REDIRECT_RULE, "com.pelvanix.model.core.NSXRedirectRuleData.config", com.pelvanix.modelnew.vmware.vcenter.core.NSXRedirectRuleData.class);
        // The CLI outputs the edge CLI program reads are data of NSX edges.
        ModelObjectMapper.registerIfAbsent(ObjectType.EDGE_DEVICE, com.pelvanix.model.vmware.nsx.core.EdgeRouterCLIDataEntity.ENTITY_TYPE, com.pelvanix.model.vmware.nsx.core.EdgeDevice.class);
        // The event the host status CLI program opens for an unhealthy host.
        ModelObjectMapper.registerIfAbsent(ObjectType.HostUnHealthyEvent, com.pelvanix.model.core.events.nsx.HostNotHealthyStatusEvent.ENTITY_TYPE, com.pelvanix.model.core.events.nsx.HostNotHealthyStatusEvent.class);
        // the events the path-verification intent program opens (it looks each up by the simple name of its entity type)
        ModelObjectMapper.registerIfAbsent(ObjectType.LinkMtuMismatchEvent, com.pelvanix.model.core.events.veriflow.LinkMtuMismatchEvent.ENTITY_TYPE, com.pelvanix.model.core.events.veriflow.LinkMtuMismatchEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.DuplexMismatchEvent, com.pelvanix.model.core.events.veriflow.DuplexMismatchEvent.ENTITY_TYPE, com.pelvanix.model.core.events.veriflow.DuplexMismatchEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.PortModeMismatchEvent, com.pelvanix.model.core.events.veriflow.PortModeMismatchEvent.ENTITY_TYPE, com.pelvanix.model.core.events.veriflow.PortModeMismatchEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.PortTrunkMismatchEvent, com.pelvanix.model.core.events.veriflow.PortTrunkMismatchEvent.ENTITY_TYPE, com.pelvanix.model.core.events.veriflow.PortTrunkMismatchEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NativeVlanMismatchEvent, com.pelvanix.model.core.events.veriflow.NativeVlanMismatchEvent.ENTITY_TYPE, com.pelvanix.model.core.events.veriflow.NativeVlanMismatchEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NativeVlanTaggingMismatchEvent, com.pelvanix.model.core.events.veriflow.NativeVlanTaggingMismatchEvent.ENTITY_TYPE, com.pelvanix.model.core.events.veriflow.NativeVlanTaggingMismatchEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.PortChannelMismatchEvent, com.pelvanix.model.core.events.veriflow.PortChannelMismatchEvent.ENTITY_TYPE, com.pelvanix.model.core.events.veriflow.PortChannelMismatchEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.LoopDetectionEvent, com.pelvanix.model.core.events.veriflow.LoopDetectionEvent.ENTITY_TYPE, com.pelvanix.model.core.events.veriflow.LoopDetectionEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.STPPathCostMethodInconsistencyEvent, com.pelvanix.model.core.events.veriflow.STPPathCostMethodInconsistencyEvent.ENTITY_TYPE, com.pelvanix.model.core.events.veriflow.STPPathCostMethodInconsistencyEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.HSRPSTPColocationEvent, com.pelvanix.model.core.events.veriflow.HSRPSTPColocationEvent.ENTITY_TYPE, com.pelvanix.model.core.events.veriflow.HSRPSTPColocationEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.ReachabilityEvent, com.pelvanix.model.core.events.veriflow.ReachabilityEvent.ENTITY_TYPE, com.pelvanix.model.core.events.veriflow.ReachabilityEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.SegmentationEvent, com.pelvanix.model.core.events.veriflow.SegmentationEvent.ENTITY_TYPE, com.pelvanix.model.core.events.veriflow.SegmentationEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.DuplicateMacAddressEvent, com.pelvanix.model.core.events.veriflow.DuplicateMacAddressEvent.ENTITY_TYPE, com.pelvanix.model.core.events.veriflow.DuplicateMacAddressEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.DuplicateIPAddressEvent, com.pelvanix.model.core.events.veriflow.DuplicateIPAddressEvent.ENTITY_TYPE, com.pelvanix.model.core.events.veriflow.DuplicateIPAddressEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.StigAccountPasswdEvent, com.pelvanix.model.core.events.veriflow.StigAccountPasswdEvent.ENTITY_TYPE, com.pelvanix.model.core.events.veriflow.StigAccountPasswdEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.StigConsolePasswdEvent, com.pelvanix.model.core.events.veriflow.StigConsolePasswdEvent.ENTITY_TYPE, com.pelvanix.model.core.events.veriflow.StigConsolePasswdEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.StigDefaultPasswdEvent, com.pelvanix.model.core.events.veriflow.StigDefaultPasswdEvent.ENTITY_TYPE, com.pelvanix.model.core.events.veriflow.StigDefaultPasswdEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.StigMgmtPasswdEvent, com.pelvanix.model.core.events.veriflow.StigMgmtPasswdEvent.ENTITY_TYPE, com.pelvanix.model.core.events.veriflow.StigMgmtPasswdEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.StigPlaintextPasswdEvent, com.pelvanix.model.core.events.veriflow.StigPlaintextPasswdEvent.ENTITY_TYPE, com.pelvanix.model.core.events.veriflow.StigPlaintextPasswdEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.HSRPConfigurationEvent, com.pelvanix.model.core.events.veriflow.HSRPConfigurationEvent.ENTITY_TYPE, com.pelvanix.model.core.events.veriflow.HSRPConfigurationEvent.class);
        // Several vendor objects name one kind, so EDGE_DEVICE, DISTRIBUTED_FIREWALL, SECURITY_TAG
        // and SECURITY_GROUP each get two inventory names mapped to the same class.
        // SECURITY_GROUP, SERVICE and SERVICE_GROUP have no class registered in this class and
        // read earlier registrations.
        nsx("NSXManager", ObjectType.NSX_MANAGER);
        nsx("DistributedRouterEdgeEntity", ObjectType.EDGE_DEVICE);
        nsx("GatewayServicesEdgeEntity", ObjectType.EDGE_DEVICE);
        nsx("FirewallConfigurationEntity", ObjectType.DISTRIBUTED_FIREWALL);
        nsx("FirewallStatusEntity", ObjectType.DISTRIBUTED_FIREWALL);
        nsx("VshieldAppConfigurationEntity", ObjectType.FIREWALL_EXCLUSION);
        nsx("SecurityTagEntity", ObjectType.SECURITY_TAG);
        nsx("SecurityGroupEntity", ObjectType.SECURITY_GROUP);
        nsx("SecurityGroupTranslationEntity", ObjectType.SECURITY_GROUP);
        nsx("SecurityTagMemberBasicInfoListEntity", ObjectType.SECURITY_TAG);
        nsx("ApplicationEntity", ObjectType.SERVICE);
        nsx("ApplicationGroupEntity", ObjectType.SERVICE_GROUP);
        nsx("VdnScopeEntity", ObjectType.TRANSPORT_ZONE);
        nsx("LogicalSwitchEntity", ObjectType.VXLAN_L2_MANAGEMENT_DOMAIN);
        nsx("HardwareGatewayBindingEntity", ObjectType.HARDWARE_VTEP_L2_BRIDGE);
        // The router and switch tables the NSX controller data program reads are data of NSX controllers.
        nsx("NSXControllerDataEntity", ObjectType.NSX_CONTROLLER);
        // This register call has to come before nsx("FabricAgentEntity", NSX_FABRIC_AGENT) on the
        // next line, since that call reads the class held for this number.
        register(ObjectType.NSX_FABRIC_AGENT, com.pelvanix.model.vmware.nsx.core.FabricAgent.class);
        nsx("FabricAgentEntity", ObjectType.NSX_FABRIC_AGENT);
        // The NSXAppliancesEntity name is mapped to NSXAppliances, the class register gave
        // NSX_APPLIANCES above, not to the entity class itself.
        ModelObjectMapper.registerIfAbsent(ObjectType.NSX_APPLIANCES, com.pelvanix.model.vmware.nsx.core.NSXAppliancesEntity.ENTITY_TYPE, com.pelvanix.model.vmware.nsx.core.NSXAppliances.class);
        // An NSX manager's underlay health is stored as the manager's runtime.
        ModelObjectMapper.registerClassIfAbsent(ObjectType.NSX_MANAGER, PropertyName._runtime.name(), com.pelvanix.model.vmware.nsx.core.NSXManagerRuntime.class);
        // This register call builds com.pelvanix.model.core.NSXManagerRuntime.config under
        // NSX_MANAGER. The next line maps the underlay health entity type back to the manager
        // class itself.
        register(ObjectType.NSX_MANAGER, com.pelvanix.model.vmware.nsx.core.NSXManagerRuntime.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSX_MANAGER, com.pelvanix.model.vmware.nsx.core.UnderlayHealthEntity.ENTITY_TYPE, com.pelvanix.model.vmware.nsx.core.NSXManager.class);
        // the entity type the flow program reads a flow's Kubernetes services under
        ModelObjectMapper.registerIfAbsent(ObjectType.KUBERNETES_SERVICE, "com.pelvanix.model.core.kubernetes.Service.config", com.pelvanix.model.core.kubernetes.KubernetesService.class);
        register(ObjectType.GO_FW_RELATIONSHIP_ENTITY, com.pelvanix.model.vmware.vcenter.core.GOFWRelationshipEntity.class);
        // Runs partway through the list. It only sets _runtime property classes, for object types
        // taken from the generic firewall mapper.
        registerFirewallRuntimes();
        // The PAN classes and the ACI controller use the built com.pelvanix.model.core.<simple
        // name>.config names.
        register(ObjectType.PAN_LOGICAL_DEVICE, com.pelvanix.model.pan.core.PANLogicalDevice.class);
        register(ObjectType.PAN_VIRTUAL_SYSTEM, com.pelvanix.model.pan.core.PANVirtualSystem.class);
        register(ObjectType.PAN_SECURITY_ZONE, com.pelvanix.model.pan.core.PANSecurityZone.class);
        register(ObjectType.ACI_CONTROLLER_DEVICE, com.pelvanix.model.cisco.core.aci.ACIControllerDevice.class);
        // The SD-WAN orchestrator data source, at the number the reporter cache reads it under.
        ModelObjectMapper.registerIfAbsent(ObjectType.VELOCLOUD_DATA_SOURCE, "VeloCloudDataSource",
                com.pelvanix.model.vrni.datasource.VeloCloudDataSource.class);
        // The ServiceNow data source, under the entity type the ServiceNow programs read it by (ServiceNowProgramUtils).
        ModelObjectMapper.registerIfAbsent(ObjectType.SNOW_DATA_SOURCE, "com.pelvanix.model.core.ServiceNowDataSource.config",
                com.pelvanix.model.vrni.datasource.ServiceNowDataSource.class);
        // The NAT rules the NSX edge program stores for an edge's vrf.
        register(ObjectType.EDGE_NAT_RULE, com.pelvanix.model.vmware.nsx.core.EdgeNatRule.class);
    }

    /**
     * Chains two lookups: first the class held for ot's number, then that class's entity type. It
     * then registers runtimeClass under the same entity type for ot. For AWS_HOST, if the class
     * held for its number has entity type E, AWSHostRuntime is registered under E too. The number
     * must already have a class when this runs.
     */
    private static void runtimeOf(ObjectType ot, Class<?> runtimeClass) {
        ModelObjectMapper.registerIfAbsent(ot, ModelObjectMapper.getEntityTypeForClass(ModelObjectMapper.getClassForId(ot.getNumber())), runtimeClass);
    }

    /**
     * Registers the entity type of an NSX vendor object as a name of the kind the program builds from it.
     */
    private static void nsx(String vendorClass, ObjectType ot) {
        // For example, "LogicalSwitchEntity" with VXLAN_L2_MANAGEMENT_DOMAIN gives
        // com.pelvanix.model.vmware.nsx.v4_0.LogicalSwitchEntity.inventory. That name is mapped to
        // VxlanLayer2ManagementDomain if that is the class held for the number.
        ModelObjectMapper.registerIfAbsent(ot, "com.pelvanix.model.vmware.nsx.v4_0." + vendorClass + ".inventory",
                ModelObjectMapper.getClassForId(ot.getNumber()));
    }

    /**
     * Registers the entity type of a vCenter vendor object as a name of the kind the program builds from it.
     */
    private static void vcenter(String vendorClass, ObjectType ot) {
        // For example, "HostSystem" with HOST gives
        // com.pelvanix.model.vmware.vcenter.HostSystem.inventory, mapped to whatever class is held
        // for HOST when the call runs.
        ModelObjectMapper.registerIfAbsent(ot, "com.pelvanix.model.vmware.vcenter." + vendorClass + ".inventory",
                ModelObjectMapper.getClassForId(ot.getNumber()));
    }

    /**
     * The runtime data the generic firewall programs keep beside an address, a group or a
     * firewall of each vendor kind.
     */
    private static void registerFirewallRuntimes() {
        // Keyed by the base entity type of each generic firewall data kind (address, group,
        // firewall), so a vendor kind finds its runtime by the base it shares.
        java.util.Map<String, Class<?>> runtimes = new java.util.HashMap<>();
        runtimes.put(com.pelvanix.model.firewall.core.GenericFirewallAddressData.BASE_ENTITY_TYPE,
                com.pelvanix.model.firewall.core.GenericFirewallAddressRuntime.class);
        runtimes.put(com.pelvanix.model.firewall.core.GenericFirewallGroupData.BASE_ENTITY_TYPE,
                com.pelvanix.model.firewall.core.GenericFirewallGroupRuntime.class);
        runtimes.put(com.pelvanix.model.firewall.core.GenericFirewallConfigData.BASE_ENTITY_TYPE,
                com.pelvanix.model.firewall.core.GenericFirewallRuntime.class);
        // Each vendor kind whose base entity type is one of the three keys gets the matching
        // runtime as its _runtime property class. For instance, a kind based on
        // GenericFirewallGroupData's base type gets GenericFirewallGroupRuntime. Kinds with any
        // other base are skipped.
        com.pelvanix.model.firewall.core.util.GenericFirewallVendorTypeObjectTypeMapper.getConfigEntityTypes().values()
                .forEach(kind -> {
                    Class<?> runtime = runtimes.get(kind.getBaseEntityType());
                    if (runtime != null) {
                        ModelObjectMapper.registerClassIfAbsent(kind.getObjectType(), PropertyName._runtime.name(), runtime);
                    }
                });
    }

    /**
     * Builds the entity type from the simple name only, so the class's own package never appears:
     * com.pelvanix.model.vmware.vcenter.core.Vnic gives com.pelvanix.model.core.Vnic.config. Two
     * classes sharing a simple name would build the same entity type, and one class passed for two
     * numbers does the same, as InfraNode does for PLATFORM_NODE and PROXY_NODE.
     */
    private static void register(ObjectType ot, Class<?> clazz) {
        ModelObjectMapper.registerIfAbsent(ot, "com.pelvanix.model.core." + clazz.getSimpleName() + ".config", clazz);
    }
}
