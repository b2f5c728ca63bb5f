/*
 * Fills ModelObjectMapper's registry in one static pass, using two kinds of key. Entity and event
 * classes are keyed by object type plus the class's own ENTITY_TYPE string. Runtime and
 * stored-message classes are keyed by object type plus a property group name taken from
 * PropertyName. Fixed lists come first, then a scan of the ObjectType constants for inventory
 * types, then change events, stored-message (_denorm) classes, and two loops that point several
 * event object types at one shared class. One object type may carry several classes under
 * different groups, and one class may serve several object types.
 */
package com.pelvanix.model.core.system;

import com.pelvanix.model.core.BaseCoreEntity.PropertyName;
import com.pelvanix.model.protobufs.ObjectType;

/**
 * The entity and event classes of model.core with the object type they are stored as: canonical
 * classes under their own entity type, runtime classes under the runtime property group of the
 * object they describe. Called once by {@link ModelObjectMapper}, after the registrations of its
 * own, which keep their classes where both name the same object type and property group.
 */
final class CoreModelTypes {

    /**
     * The class holds no state and has only the static registerAll, so the constructor is private;
     * with the class final, no instance or subclass can be made.
     */
    private CoreModelTypes() {
    }

    /**
     * Package-private, so only code in com.pelvanix.model.core.system can call it. Each call hands
     * the mapper a key and a class; where a class is already held for that key, the if-absent
     * registration leaves it in place. An earlier registration, in the mapper or higher up in this
     * method, therefore wins over a later one with the same key. Order inside this method matters
     * where two calls share both object type and group.
     */
    static void registerAll() {
        // Entity form of the call: the object type, then the ENTITY_TYPE constant read from the
        // class itself, then the class literal. Because the key is read from the class, key and
        // class stay in step: changing a class's ENTITY_TYPE moves its registration with it.
        // Classes come from many packages, so each is written fully qualified rather than
        // imported, and a new entry must do the same or add an import.
        ModelObjectMapper.registerIfAbsent(ObjectType.AWS_DX_TUNNEL, com.pelvanix.model.core.hybridconnect.aws.AWSDxTunnel.ENTITY_TYPE, com.pelvanix.model.core.hybridconnect.aws.AWSDxTunnel.class);
        // Event classes take the same entity form as entities. The ObjectType constant carries the
        // event class's simple name, as with AnalyticsThresholdEvent here, and the second part of
        // the key is the event's own ENTITY_TYPE.
        ModelObjectMapper.registerIfAbsent(ObjectType.AnalyticsThresholdEvent, com.pelvanix.model.core.events.AnalyticsThresholdEvent.ENTITY_TYPE, com.pelvanix.model.core.events.AnalyticsThresholdEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.ArkinApplicationMemberLimitEvent, com.pelvanix.model.core.events.ArkinApplicationMemberLimitEvent.ENTITY_TYPE, com.pelvanix.model.core.events.ArkinApplicationMemberLimitEvent.class);
        // Entity object types are upper case with underscores, and the class name does not always
        // follow them: BAREMETAL_HOST maps to BaremetalHost here, and HOST to HostData, VM to
        // VirtualMachineData and USER_SUBNET to UserDefinedSubnet below. A new entry must be
        // matched to its ObjectType constant by hand, not derived from the class name.
        ModelObjectMapper.registerIfAbsent(ObjectType.BAREMETAL_HOST, com.pelvanix.model.core.BaremetalHost.ENTITY_TYPE, com.pelvanix.model.core.BaremetalHost.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.BGP_CONNECTION, com.pelvanix.model.core.routing.BgpConnection.ENTITY_TYPE, com.pelvanix.model.core.routing.BgpConnection.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.BRIDGED_L2_NETWORK, com.pelvanix.model.core.BridgedLayer2Network.ENTITY_TYPE, com.pelvanix.model.core.BridgedLayer2Network.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.BUNDLED_SWITCH_PORT, com.pelvanix.model.core.BundledSwitchPort.ENTITY_TYPE, com.pelvanix.model.core.BundledSwitchPort.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.CIF, com.pelvanix.model.core.CIF.ENTITY_TYPE, com.pelvanix.model.core.CIF.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.CLUSTER, com.pelvanix.model.core.Cluster.ENTITY_TYPE, com.pelvanix.model.core.Cluster.class);
        // The hybrid-connect classes come from com.pelvanix.model.core.hybridconnect and its aws
        // subpackage: AWS_DX_TUNNEL above, and GENERIC_ROUTER_DX_PEERING_CONFIG and
        // VMC_AWS_DX_CONNECTION further down. Only the fully qualified names show this split.
        ModelObjectMapper.registerIfAbsent(ObjectType.CONNECTION_ENTITY_MAP, com.pelvanix.model.core.hybridconnect.ConnectionEntityMap.ENTITY_TYPE, com.pelvanix.model.core.hybridconnect.ConnectionEntityMap.class);
        // CONTAINER and the KUBERNETES_ object types below take their classes from the kubernetes
        // subpackage, and PKS_CLUSTER takes its class from pks. The object type name does not
        // carry the package, so the class reference is the only place it shows.
        ModelObjectMapper.registerIfAbsent(ObjectType.CONTAINER, com.pelvanix.model.core.kubernetes.Container.ENTITY_TYPE, com.pelvanix.model.core.kubernetes.Container.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.CUSTOM_L2_NETWORK, com.pelvanix.model.core.CustomLayer2Network.ENTITY_TYPE, com.pelvanix.model.core.CustomLayer2Network.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.CheckpointGatewaySicStatusNotCommunicatingEvent, com.pelvanix.model.core.events.CheckpointGatewaySicStatusNotCommunicatingEvent.ENTITY_TYPE, com.pelvanix.model.core.events.CheckpointGatewaySicStatusNotCommunicatingEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.CheckpointNsxFabricAgentNotFoundOnHostEvent, com.pelvanix.model.core.events.CheckpointNsxFabricAgentNotFoundOnHostEvent.ENTITY_TYPE, com.pelvanix.model.core.events.CheckpointNsxFabricAgentNotFoundOnHostEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.CheckpointNsxServiceApplianceViewMismatchEvent, com.pelvanix.model.core.events.CheckpointNsxServiceApplianceViewMismatchEvent.ENTITY_TYPE, com.pelvanix.model.core.events.CheckpointNsxServiceApplianceViewMismatchEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.CheckpointNsxServiceVMNotFoundOnHostEvent, com.pelvanix.model.core.events.CheckpointNsxServiceVMNotFoundOnHostEvent.ENTITY_TYPE, com.pelvanix.model.core.events.CheckpointNsxServiceVMNotFoundOnHostEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.ClusterHostsVtepMTUMismatchEvent, com.pelvanix.model.core.events.ClusterHostsVtepMTUMismatchEvent.ENTITY_TYPE, com.pelvanix.model.core.events.ClusterHostsVtepMTUMismatchEvent.class);
        // The first event here whose class comes from a subpackage of events rather than from
        // events itself. The object type holds only the simple name, so the package must be read
        // off the class reference; it cannot be derived from the constant.
        ModelObjectMapper.registerIfAbsent(ObjectType.ControllerSysLogServerEvent, com.pelvanix.model.core.events.nsx.ControllerSysLogServerEvent.ENTITY_TYPE, com.pelvanix.model.core.events.nsx.ControllerSysLogServerEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.DATASTORE, com.pelvanix.model.core.Datastore.ENTITY_TYPE, com.pelvanix.model.core.Datastore.class);
        // The object type and the class name differ here, and the class comes from
        // com.pelvanix.model.vmware.vcenter.core rather than model.core. The second part of the
        // key is still FirewallConfigData's own ENTITY_TYPE, so whatever that constant holds
        // decides which key this registration fills for DISTRIBUTED_FIREWALL.
        ModelObjectMapper.registerIfAbsent(ObjectType.DISTRIBUTED_FIREWALL, com.pelvanix.model.vmware.vcenter.core.FirewallConfigData.ENTITY_TYPE, com.pelvanix.model.vmware.vcenter.core.FirewallConfigData.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.DISTRIBUTED_ROUTER_INTERFACE, com.pelvanix.model.core.DistributedRouterInterface.ENTITY_TYPE, com.pelvanix.model.core.DistributedRouterInterface.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.DLRNetworksNotReachableEvent, com.pelvanix.model.core.events.DLRNetworksNotReachableEvent.ENTITY_TYPE, com.pelvanix.model.core.events.DLRNetworksNotReachableEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.ENDPOINT_IP_ENTITY, com.pelvanix.model.core.EndpointIPEntity.ENTITY_TYPE, com.pelvanix.model.core.EndpointIPEntity.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.EcmpIsEnabledAndStatefulServicesAreUpEvent, com.pelvanix.model.core.events.nsx.EcmpIsEnabledAndStatefulServicesAreUpEvent.ENTITY_TYPE, com.pelvanix.model.core.events.nsx.EcmpIsEnabledAndStatefulServicesAreUpEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.EdgeHANotConfiguredEvent, com.pelvanix.model.core.events.nsx.EdgeHANotConfiguredEvent.ENTITY_TYPE, com.pelvanix.model.core.events.nsx.EdgeHANotConfiguredEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.EdgeInterfacesDownEvent, com.pelvanix.model.core.events.nsx.EdgeInterfacesDownEvent.ENTITY_TYPE, com.pelvanix.model.core.events.nsx.EdgeInterfacesDownEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.EdgeMissingInterfaceOSPFAreaMappingEvent, com.pelvanix.model.core.events.nsx.EdgeMissingInterfaceOSPFAreaMappingEvent.ENTITY_TYPE, com.pelvanix.model.core.events.nsx.EdgeMissingInterfaceOSPFAreaMappingEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.EdgeNotDeployedEvent, com.pelvanix.model.core.events.nsx.EdgeNotDeployedEvent.ENTITY_TYPE, com.pelvanix.model.core.events.nsx.EdgeNotDeployedEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.EdgeNotHAEvent, com.pelvanix.model.core.events.nsx.EdgeNotHAEvent.ENTITY_TYPE, com.pelvanix.model.core.events.nsx.EdgeNotHAEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.EdgeUnhealthyEvent, com.pelvanix.model.core.events.EdgeUnhealthyEvent.ENTITY_TYPE, com.pelvanix.model.core.events.EdgeUnhealthyEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.EdgeVMCommunicationFailureEvent, com.pelvanix.model.core.events.EdgeVMCommunicationFailureEvent.ENTITY_TYPE, com.pelvanix.model.core.events.EdgeVMCommunicationFailureEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.EdgeVMNotRespondingEvent, com.pelvanix.model.core.events.EdgeVMNotRespondingEvent.ENTITY_TYPE, com.pelvanix.model.core.events.EdgeVMNotRespondingEvent.class);
        // The empty-search-stream pair here and the search-stream membership pair further down are
        // four separate object types with four classes. None of them is the SEARCH_STREAM object
        // type, whose classes are registered under group names further down.
        ModelObjectMapper.registerIfAbsent(ObjectType.EmptySearchStreamChangeEvent, com.pelvanix.model.core.events.EmptySearchStreamChangeEvent.ENTITY_TYPE, com.pelvanix.model.core.events.EmptySearchStreamChangeEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.EmptySearchStreamProblemEvent, com.pelvanix.model.core.events.EmptySearchStreamProblemEvent.ENTITY_TYPE, com.pelvanix.model.core.events.EmptySearchStreamProblemEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.FEATURE, com.pelvanix.model.core.Feature.ENTITY_TYPE, com.pelvanix.model.core.Feature.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.FirewallNotInstalledOnHostEvent, com.pelvanix.model.core.events.FirewallNotInstalledOnHostEvent.ENTITY_TYPE, com.pelvanix.model.core.events.FirewallNotInstalledOnHostEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.FirewallRuleMaskEvent, com.pelvanix.model.core.events.FirewallRuleMaskEvent.ENTITY_TYPE, com.pelvanix.model.core.events.FirewallRuleMaskEvent.class);
        // GENERIC_ENTITY, like UNKNOWN_ENTITY further down, is registered exactly as any concrete
        // type is. Nothing in this method points other object types at either of them.
        ModelObjectMapper.registerIfAbsent(ObjectType.GENERIC_ENTITY, com.pelvanix.model.core.GenericEntity.ENTITY_TYPE, com.pelvanix.model.core.GenericEntity.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.GENERIC_NETWORK_INTERFACE, com.pelvanix.model.core.GenericNetworkInterface.ENTITY_TYPE, com.pelvanix.model.core.GenericNetworkInterface.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.GENERIC_ROUTER_DX_PEERING_CONFIG, com.pelvanix.model.core.hybridconnect.aws.GenericRouterDxPeeringConfig.ENTITY_TYPE, com.pelvanix.model.core.hybridconnect.aws.GenericRouterDxPeeringConfig.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.GenericNSXSystemEvent, com.pelvanix.model.core.events.GenericNSXSystemEvent.ENTITY_TYPE, com.pelvanix.model.core.events.GenericNSXSystemEvent.class);
        // HOST gets two classes: HostData under its entity type here, and HostRuntime under the
        // "_runtime" group further down. The keys differ in their second part, so neither
        // registration blocks the other. NSGROUP, SECURITY_GROUP, SECURITY_TAG,
        // UNIVERSAL_SECURITY_GROUP, VLAN_L2_NETWORK and VXLAN_L2_NETWORK follow the same pattern,
        // and VM adds a third class.
        ModelObjectMapper.registerIfAbsent(ObjectType.HOST, com.pelvanix.model.core.HostData.ENTITY_TYPE, com.pelvanix.model.core.HostData.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.HOST_DATASTORE_LINK, com.pelvanix.model.core.HostDatastoreLink.ENTITY_TYPE, com.pelvanix.model.core.HostDatastoreLink.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.HOST_DISK_LINK, com.pelvanix.model.core.HostDiskLink.ENTITY_TYPE, com.pelvanix.model.core.HostDiskLink.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.HOST_SCSI_DISK, com.pelvanix.model.core.HostScsiDisk.ENTITY_TYPE, com.pelvanix.model.core.HostScsiDisk.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.HardwareVTEPMismatchEvent, com.pelvanix.model.core.events.HardwareVTEPMismatchEvent.ENTITY_TYPE, com.pelvanix.model.core.events.HardwareVTEPMismatchEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.HardwareVTEPPortDownEvent, com.pelvanix.model.core.events.HardwareVTEPPortDownEvent.ENTITY_TYPE, com.pelvanix.model.core.events.HardwareVTEPPortDownEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.HostNetworkControlPlaneConnectionFailureEvent, com.pelvanix.model.core.events.HostNetworkControlPlaneConnectionFailureEvent.ENTITY_TYPE, com.pelvanix.model.core.events.HostNetworkControlPlaneConnectionFailureEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.HostNetworkControlPlaneNotSyncedEvent, com.pelvanix.model.core.events.HostNetworkControlPlaneNotSyncedEvent.ENTITY_TYPE, com.pelvanix.model.core.events.HostNetworkControlPlaneNotSyncedEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.HostWithStaleFirewallRulesEvent, com.pelvanix.model.core.events.HostWithStaleFirewallRulesEvent.ENTITY_TYPE, com.pelvanix.model.core.events.HostWithStaleFirewallRulesEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.HybridConnectBgpStatusDownEvent, com.pelvanix.model.core.events.HybridConnectBgpStatusDownEvent.ENTITY_TYPE, com.pelvanix.model.core.events.HybridConnectBgpStatusDownEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.INTERNET_SERVICE_PROVIDER, com.pelvanix.model.core.InternetServiceProvider.ENTITY_TYPE, com.pelvanix.model.core.InternetServiceProvider.class);
        // ObjectType.INVENTORY maps to a class from com.pelvanix.model.appdiscovery.flowbased, not
        // to InventoryData. The inventory scan below does not reach it: "INVENTORY" has nine
        // characters and the suffix "_INVENTORY" has ten, so endsWith returns false and this entry
        // stands alone.
        ModelObjectMapper.registerIfAbsent(ObjectType.INVENTORY, com.pelvanix.model.appdiscovery.flowbased.FlowBasedAppInventory.ENTITY_TYPE, com.pelvanix.model.appdiscovery.flowbased.FlowBasedAppInventory.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.IPSetDefinitionMismatchEvent, com.pelvanix.model.core.events.IPSetDefinitionMismatchEvent.ENTITY_TYPE, com.pelvanix.model.core.events.IPSetDefinitionMismatchEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.IP_COLLECTION, com.pelvanix.model.core.IPCollectionData.ENTITY_TYPE, com.pelvanix.model.core.IPCollectionData.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.KUBERNETES_CLUSTER, com.pelvanix.model.core.kubernetes.KubernetesCluster.ENTITY_TYPE, com.pelvanix.model.core.kubernetes.KubernetesCluster.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.KUBERNETES_NAMESPACE, com.pelvanix.model.core.kubernetes.KubernetesNamespace.ENTITY_TYPE, com.pelvanix.model.core.kubernetes.KubernetesNamespace.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.KUBERNETES_NODE, com.pelvanix.model.core.kubernetes.KubernetesNode.ENTITY_TYPE, com.pelvanix.model.core.kubernetes.KubernetesNode.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.KUBERNETES_POD, com.pelvanix.model.core.kubernetes.KubernetesPod.ENTITY_TYPE, com.pelvanix.model.core.kubernetes.KubernetesPod.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.KUBERNETES_SERVICE, com.pelvanix.model.core.kubernetes.KubernetesService.ENTITY_TYPE, com.pelvanix.model.core.kubernetes.KubernetesService.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.KVM_HOST, com.pelvanix.model.core.KVMHost.ENTITY_TYPE, com.pelvanix.model.core.KVMHost.class);
        // A base event class is registered under an object type of its own, so that object type
        // maps to the base class itself and not to any subclass.
        ModelObjectMapper.registerIfAbsent(ObjectType.KubernetesBaseEvent, com.pelvanix.model.core.events.kubernetes.KubernetesBaseEvent.ENTITY_TYPE, com.pelvanix.model.core.events.kubernetes.KubernetesBaseEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.L2_BRIDGE, com.pelvanix.model.core.L2Bridge.ENTITY_TYPE, com.pelvanix.model.core.L2Bridge.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.LBPoolDownEvent, com.pelvanix.model.core.events.LBPoolDownEvent.ENTITY_TYPE, com.pelvanix.model.core.events.LBPoolDownEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.LBPoolEmptyEvent, com.pelvanix.model.core.events.LBPoolEmptyEvent.ENTITY_TYPE, com.pelvanix.model.core.events.LBPoolEmptyEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.LBPoolMemberDownEvent, com.pelvanix.model.core.events.LBPoolMemberDownEvent.ENTITY_TYPE, com.pelvanix.model.core.events.LBPoolMemberDownEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.LBPoolMemberVMDownEvent, com.pelvanix.model.core.events.LBPoolMemberVMDownEvent.ENTITY_TYPE, com.pelvanix.model.core.events.LBPoolMemberVMDownEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.LBServiceNodeMultipleNicFoundEvent, com.pelvanix.model.core.events.LBServiceNodeMultipleNicFoundEvent.ENTITY_TYPE, com.pelvanix.model.core.events.LBServiceNodeMultipleNicFoundEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.LBVirtualServerDisableEvent, com.pelvanix.model.core.events.LBVirtualServerDisableEvent.ENTITY_TYPE, com.pelvanix.model.core.events.LBVirtualServerDisableEvent.class);
        // The routing classes (BgpConnection above, and LogicalRouter, Route and RouterDevice here
        // and below) come from com.pelvanix.model.core.routing. RouterInterface and
        // DistributedRouterInterface stay in model.core, so both packages have to be checked when
        // adding a router-related entry.
        ModelObjectMapper.registerIfAbsent(ObjectType.LOGICAL_ROUTER, com.pelvanix.model.core.routing.LogicalRouter.ENTITY_TYPE, com.pelvanix.model.core.routing.LogicalRouter.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.LogicalRouterDeployedOnEcmpEdgeHostEvent, com.pelvanix.model.core.events.nsx.LogicalRouterDeployedOnEcmpEdgeHostEvent.ENTITY_TYPE, com.pelvanix.model.core.events.nsx.LogicalRouterDeployedOnEcmpEdgeHostEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.LogicalRouterNoUplinkEvent, com.pelvanix.model.core.events.nsx.LogicalRouterNoUplinkEvent.ENTITY_TYPE, com.pelvanix.model.core.events.nsx.LogicalRouterNoUplinkEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.MODULE, com.pelvanix.model.core.Module.ENTITY_TYPE, com.pelvanix.model.core.Module.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.MTUMismatchEvent, com.pelvanix.model.core.events.MTUMismatchEvent.ENTITY_TYPE, com.pelvanix.model.core.events.MTUMismatchEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.ModuleNetworkConnectionFailureEvent, com.pelvanix.model.core.events.ModuleNetworkConnectionFailureEvent.ENTITY_TYPE, com.pelvanix.model.core.events.ModuleNetworkConnectionFailureEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.ModuleNotLoadedEvent, com.pelvanix.model.core.events.ModuleNotLoadedEvent.ENTITY_TYPE, com.pelvanix.model.core.events.ModuleNotLoadedEvent.class);
        // The layer-2 network variants (BRIDGED, CUSTOM, NATIVE, PHYSICAL_VXLAN, VLAN and VXLAN)
        // each have an object type and a class of their own. In this method, only VLAN_L2_NETWORK
        // and VXLAN_L2_NETWORK also receive a "_runtime" class.
        ModelObjectMapper.registerIfAbsent(ObjectType.NATIVE_L2_NETWORK, com.pelvanix.model.core.NativeLayer2Network.ENTITY_TYPE, com.pelvanix.model.core.NativeLayer2Network.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NAT_FUNCTION, com.pelvanix.model.core.NatFunction.ENTITY_TYPE, com.pelvanix.model.core.NatFunction.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NET_FLOW_REPORTER, com.pelvanix.model.core.NetFlowReporter.ENTITY_TYPE, com.pelvanix.model.core.NetFlowReporter.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NODE_FILE_SYSTEM, com.pelvanix.model.core.NodeFileSystem.ENTITY_TYPE, com.pelvanix.model.core.NodeFileSystem.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSGROUP, com.pelvanix.model.core.NSGroup.ENTITY_TYPE, com.pelvanix.model.core.NSGroup.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXBackupAuditLogExcludedEvent, com.pelvanix.model.core.events.nsx.NSXBackupAuditLogExcludedEvent.ENTITY_TYPE, com.pelvanix.model.core.events.nsx.NSXBackupAuditLogExcludedEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXBackupEvent, com.pelvanix.model.core.events.nsx.NSXBackupEvent.ENTITY_TYPE, com.pelvanix.model.core.events.nsx.NSXBackupEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXBackupNotRecordedEvent, com.pelvanix.model.core.events.nsx.NSXBackupNotRecordedEvent.ENTITY_TYPE, com.pelvanix.model.core.events.nsx.NSXBackupNotRecordedEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXBackupNotScheduledEvent, com.pelvanix.model.core.events.nsx.NSXBackupNotScheduledEvent.ENTITY_TYPE, com.pelvanix.model.core.events.nsx.NSXBackupNotScheduledEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXBackupSystemEventsExcludedEvent, com.pelvanix.model.core.events.nsx.NSXBackupSystemEventsExcludedEvent.ENTITY_TYPE, com.pelvanix.model.core.events.nsx.NSXBackupSystemEventsExcludedEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXComponentEvent, com.pelvanix.model.core.events.nsx.NSXComponentEvent.ENTITY_TYPE, com.pelvanix.model.core.events.nsx.NSXComponentEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXControllerClusterMajorityEvent, com.pelvanix.model.core.events.NSXControllerClusterMajorityEvent.ENTITY_TYPE, com.pelvanix.model.core.events.NSXControllerClusterMajorityEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXControllerNotActiveCountEvent, com.pelvanix.model.core.events.NSXControllerNotActiveCountEvent.ENTITY_TYPE, com.pelvanix.model.core.events.NSXControllerNotActiveCountEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXControllersDeployedCountEvent, com.pelvanix.model.core.events.NSXControllersDeployedCountEvent.ENTITY_TYPE, com.pelvanix.model.core.events.NSXControllersDeployedCountEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXEcmpEdgeDownEvent, com.pelvanix.model.core.events.nsx.NSXEcmpEdgeDownEvent.ENTITY_TYPE, com.pelvanix.model.core.events.nsx.NSXEcmpEdgeDownEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXEdgeBGPNeighbourDownEvent, com.pelvanix.model.core.events.nsx.NSXEdgeBGPNeighbourDownEvent.ENTITY_TYPE, com.pelvanix.model.core.events.nsx.NSXEdgeBGPNeighbourDownEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXEdgeMtuMismatchEvent, com.pelvanix.model.core.events.nsx.NSXEdgeMtuMismatchEvent.ENTITY_TYPE, com.pelvanix.model.core.events.nsx.NSXEdgeMtuMismatchEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXEdgeSplitBrainEvent, com.pelvanix.model.core.events.nsx.NSXEdgeSplitBrainEvent.ENTITY_TYPE, com.pelvanix.model.core.events.nsx.NSXEdgeSplitBrainEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXFirewallDefaultAllowAllRulesEvent, com.pelvanix.model.core.events.NSXFirewallDefaultAllowAllRulesEvent.ENTITY_TYPE, com.pelvanix.model.core.events.NSXFirewallDefaultAllowAllRulesEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXIpV6EnabledEvent, com.pelvanix.model.core.events.nsx.NSXIpV6EnabledEvent.ENTITY_TYPE, com.pelvanix.model.core.events.nsx.NSXIpV6EnabledEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXNtpServerEvent, com.pelvanix.model.core.events.nsx.NSXNtpServerEvent.ENTITY_TYPE, com.pelvanix.model.core.events.nsx.NSXNtpServerEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXOspfNeighborDownEvent, com.pelvanix.model.core.events.nsx.NSXOspfNeighborDownEvent.ENTITY_TYPE, com.pelvanix.model.core.events.nsx.NSXOspfNeighborDownEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXSysLogServerEvent, com.pelvanix.model.core.events.nsx.NSXSysLogServerEvent.ENTITY_TYPE, com.pelvanix.model.core.events.nsx.NSXSysLogServerEvent.class);
        // Classes for object types that share one prefix are split across packages.
        // NSXTStandaloneHostsEvent and NSXTVcNotAddedEvent come from events itself, while the rest
        // of this run come from the nsxt subpackage. The package of a new entry therefore has to
        // be checked, not guessed from its prefix.
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXTBGPNeighbourStateEvent, com.pelvanix.model.core.events.nsxt.NSXTBGPNeighbourStateEvent.ENTITY_TYPE, com.pelvanix.model.core.events.nsxt.NSXTBGPNeighbourStateEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXTControllerConnectivityDegradedEvent, com.pelvanix.model.core.events.nsxt.NSXTControllerConnectivityDegradedEvent.ENTITY_TYPE, com.pelvanix.model.core.events.nsxt.NSXTControllerConnectivityDegradedEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXTControllerConnectivityDownEvent, com.pelvanix.model.core.events.nsxt.NSXTControllerConnectivityDownEvent.ENTITY_TYPE, com.pelvanix.model.core.events.nsxt.NSXTControllerConnectivityDownEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXTDoubleVlanTaggingEvent, com.pelvanix.model.core.events.nsxt.NSXTDoubleVlanTaggingEvent.ENTITY_TYPE, com.pelvanix.model.core.events.nsxt.NSXTDoubleVlanTaggingEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXTExcludedVmFlowEvent, com.pelvanix.model.core.events.nsxt.NSXTExcludedVmFlowEvent.ENTITY_TYPE, com.pelvanix.model.core.events.nsxt.NSXTExcludedVmFlowEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXTManagerConnectivityDownEvent, com.pelvanix.model.core.events.nsxt.NSXTManagerConnectivityDownEvent.ENTITY_TYPE, com.pelvanix.model.core.events.nsxt.NSXTManagerConnectivityDownEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXTMtuMismatchEvent, com.pelvanix.model.core.events.nsxt.NSXTMtuMismatchEvent.ENTITY_TYPE, com.pelvanix.model.core.events.nsxt.NSXTMtuMismatchEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXTNoTzAttachedOnTnEvent, com.pelvanix.model.core.events.nsxt.NSXTNoTzAttachedOnTnEvent.ENTITY_TYPE, com.pelvanix.model.core.events.nsxt.NSXTNoTzAttachedOnTnEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXTNoUplinkConnectivityEvent, com.pelvanix.model.core.events.nsxt.NSXTNoUplinkConnectivityEvent.ENTITY_TYPE, com.pelvanix.model.core.events.nsxt.NSXTNoUplinkConnectivityEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXTRoutingAdvertisementEvent, com.pelvanix.model.core.events.nsxt.NSXTRoutingAdvertisementEvent.ENTITY_TYPE, com.pelvanix.model.core.events.nsxt.NSXTRoutingAdvertisementEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXTStandaloneHostsEvent, com.pelvanix.model.core.events.NSXTStandaloneHostsEvent.ENTITY_TYPE, com.pelvanix.model.core.events.NSXTStandaloneHostsEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXTStandaloneHostsWithoutVcEvent, com.pelvanix.model.core.events.nsxt.NSXTStandaloneHostsWithoutVcEvent.ENTITY_TYPE, com.pelvanix.model.core.events.nsxt.NSXTStandaloneHostsWithoutVcEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXTSwitchIpfixEnabledEvent, com.pelvanix.model.core.events.nsxt.NSXTSwitchIpfixEnabledEvent.ENTITY_TYPE, com.pelvanix.model.core.events.nsxt.NSXTSwitchIpfixEnabledEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXTSystemEvent, com.pelvanix.model.core.events.nsxt.NSXTSystemEvent.ENTITY_TYPE, com.pelvanix.model.core.events.nsxt.NSXTSystemEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXTVcNotAddedEvent, com.pelvanix.model.core.events.NSXTVcNotAddedEvent.ENTITY_TYPE, com.pelvanix.model.core.events.NSXTVcNotAddedEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXTVtepDeleteEvent, com.pelvanix.model.core.events.nsxt.NSXTVtepDeleteEvent.ENTITY_TYPE, com.pelvanix.model.core.events.nsxt.NSXTVtepDeleteEvent.class);
        // NSXT_FIREWALL_RULE is a different constant from NSXT_FIREWALL. This method registers
        // NSXT_FIREWALL only under "_runtime" further down, so the two keys never meet.
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXT_COMPUTE_MANAGER, com.pelvanix.model.core.NSXTComputeManager.ENTITY_TYPE, com.pelvanix.model.core.NSXTComputeManager.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXT_FIREWALL_RULE, com.pelvanix.model.core.NSXTFirewallRuleData.ENTITY_TYPE, com.pelvanix.model.core.NSXTFirewallRuleData.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXT_LOAD_BALANCER, com.pelvanix.model.core.NSXTLoadBalancer.ENTITY_TYPE, com.pelvanix.model.core.NSXTLoadBalancer.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXT_LOGICAL_PORT, com.pelvanix.model.core.NSXTLogicalPort.ENTITY_TYPE, com.pelvanix.model.core.NSXTLogicalPort.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXT_LOGICAL_SWITCH, com.pelvanix.model.core.NSXTLogicalSwitch.ENTITY_TYPE, com.pelvanix.model.core.NSXTLogicalSwitch.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXT_POOL_MEMBER, com.pelvanix.model.core.NSXTPoolMember.ENTITY_TYPE, com.pelvanix.model.core.NSXTPoolMember.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXT_SERVER_POOL, com.pelvanix.model.core.NSXTServerPool.ENTITY_TYPE, com.pelvanix.model.core.NSXTServerPool.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXT_VIRTUAL_SERVER, com.pelvanix.model.core.NSXTVirtualServer.ENTITY_TYPE, com.pelvanix.model.core.NSXTVirtualServer.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXUnsecureBackupEvent, com.pelvanix.model.core.events.nsx.NSXUnsecureBackupEvent.ENTITY_TYPE, com.pelvanix.model.core.events.nsx.NSXUnsecureBackupEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSXVLatencyNoDataEvent, com.pelvanix.model.core.events.NSXVLatencyNoDataEvent.ENTITY_TYPE, com.pelvanix.model.core.events.NSXVLatencyNoDataEvent.class);
        // Object type and class names drift in this run: NSX_ALB_POOL maps to NSXALBServerPool,
        // NSX_ALB_SE to NSXALBServiceEngine and NSX_ALB_VIRTUAL_SERVICE to NSXALBVirtualServer.
        // Searching by either name alone can miss the pairing.
        ModelObjectMapper.registerIfAbsent(ObjectType.NSX_ALB_CLOUD, com.pelvanix.model.core.nsxalb.NSXALBCloud.ENTITY_TYPE, com.pelvanix.model.core.nsxalb.NSXALBCloud.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSX_ALB_CLUSTER, com.pelvanix.model.core.nsxalb.NSXALBCluster.ENTITY_TYPE, com.pelvanix.model.core.nsxalb.NSXALBCluster.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSX_ALB_CONTROLLER, com.pelvanix.model.core.nsxalb.NSXALBController.ENTITY_TYPE, com.pelvanix.model.core.nsxalb.NSXALBController.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSX_ALB_POOL, com.pelvanix.model.core.nsxalb.NSXALBServerPool.ENTITY_TYPE, com.pelvanix.model.core.nsxalb.NSXALBServerPool.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSX_ALB_POOL_GROUP, com.pelvanix.model.core.nsxalb.NSXALBServerPoolGroup.ENTITY_TYPE, com.pelvanix.model.core.nsxalb.NSXALBServerPoolGroup.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSX_ALB_POOL_MEMBER, com.pelvanix.model.core.nsxalb.NSXALBPoolMember.ENTITY_TYPE, com.pelvanix.model.core.nsxalb.NSXALBPoolMember.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSX_ALB_SE, com.pelvanix.model.core.nsxalb.NSXALBServiceEngine.ENTITY_TYPE, com.pelvanix.model.core.nsxalb.NSXALBServiceEngine.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSX_ALB_SE_GROUP, com.pelvanix.model.core.nsxalb.NSXALBSEGroup.ENTITY_TYPE, com.pelvanix.model.core.nsxalb.NSXALBSEGroup.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSX_ALB_TENANT, com.pelvanix.model.core.nsxalb.NSXALBTenant.ENTITY_TYPE, com.pelvanix.model.core.nsxalb.NSXALBTenant.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NSX_ALB_VIRTUAL_SERVICE, com.pelvanix.model.core.nsxalb.NSXALBVirtualServer.ENTITY_TYPE, com.pelvanix.model.core.nsxalb.NSXALBVirtualServer.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NatRuleLargeSubnetEvent, com.pelvanix.model.core.events.NatRuleLargeSubnetEvent.ENTITY_TYPE, com.pelvanix.model.core.events.NatRuleLargeSubnetEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.OspfConfigurationMismatchEvent, com.pelvanix.model.core.events.OspfConfigurationMismatchEvent.ENTITY_TYPE, com.pelvanix.model.core.events.OspfConfigurationMismatchEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.OspfInsecureAuthRouterEvent, com.pelvanix.model.core.events.nsx.OspfInsecureAuthRouterEvent.ENTITY_TYPE, com.pelvanix.model.core.events.nsx.OspfInsecureAuthRouterEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.PATHS_ANCHOR_ENTITY, com.pelvanix.model.core.PathsAnchorEntity.ENTITY_TYPE, com.pelvanix.model.core.PathsAnchorEntity.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.PATHS_ENTITY, com.pelvanix.model.core.PathsEntity.ENTITY_TYPE, com.pelvanix.model.core.PathsEntity.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.PHYSICAL_SERVER, com.pelvanix.model.core.PhysicalServer.ENTITY_TYPE, com.pelvanix.model.core.PhysicalServer.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.PHYSICAL_VXLAN_L2_NETWORK, com.pelvanix.model.core.PhysicalVxlanLayer2Network.ENTITY_TYPE, com.pelvanix.model.core.PhysicalVxlanLayer2Network.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.PKS_CLUSTER, com.pelvanix.model.core.pks.PKSCluster.ENTITY_TYPE, com.pelvanix.model.core.pks.PKSCluster.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.PanDeviceInDisconnectedStateEvent, com.pelvanix.model.core.events.PanDeviceInDisconnectedStateEvent.ENTITY_TYPE, com.pelvanix.model.core.events.PanDeviceInDisconnectedStateEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.PanNsxDynamicUpdateDelayedEvent, com.pelvanix.model.core.events.PanNsxDynamicUpdateDelayedEvent.ENTITY_TYPE, com.pelvanix.model.core.events.PanNsxDynamicUpdateDelayedEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.PanNsxNotInRegisteredStateEvent, com.pelvanix.model.core.events.PanNsxNotInRegisteredStateEvent.ENTITY_TYPE, com.pelvanix.model.core.events.PanNsxNotInRegisteredStateEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.PanNsxServiceApplianceViewMismatchEvent, com.pelvanix.model.core.events.PanNsxServiceApplianceViewMismatchEvent.ENTITY_TYPE, com.pelvanix.model.core.events.PanNsxServiceApplianceViewMismatchEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.PanNsxServiceVMNotFoundOnHostEvent, com.pelvanix.model.core.events.PanNsxServiceVMNotFoundOnHostEvent.ENTITY_TYPE, com.pelvanix.model.core.events.PanNsxServiceVMNotFoundOnHostEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.PanNsxFabricAgentNotFoundOnHostEvent, com.pelvanix.model.core.events.PanNsxFabricAgentNotFoundOnHostEvent.ENTITY_TYPE, com.pelvanix.model.core.events.PanNsxFabricAgentNotFoundOnHostEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.RAW_SERVICE, com.pelvanix.model.core.RawService.ENTITY_TYPE, com.pelvanix.model.core.RawService.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.RESOURCE_POOL, com.pelvanix.model.core.ResourcePool.ENTITY_TYPE, com.pelvanix.model.core.ResourcePool.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.ROUTE, com.pelvanix.model.core.routing.Route.ENTITY_TYPE, com.pelvanix.model.core.routing.Route.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.ROUTER_DEVICE, com.pelvanix.model.core.routing.RouterDevice.ENTITY_TYPE, com.pelvanix.model.core.routing.RouterDevice.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.ROUTER_INTERFACE, com.pelvanix.model.core.RouterInterface.ENTITY_TYPE, com.pelvanix.model.core.RouterInterface.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.SECURITY_GROUP, com.pelvanix.model.core.SecurityGroup.ENTITY_TYPE, com.pelvanix.model.core.SecurityGroup.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.SECURITY_TAG, com.pelvanix.model.core.SecurityTag.ENTITY_TYPE, com.pelvanix.model.core.SecurityTag.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.SECURITY_TAG_ASSOCIATION, com.pelvanix.model.core.SecurityTagAssociationData.ENTITY_TYPE, com.pelvanix.model.core.SecurityTagAssociationData.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.SERVER_APPLIANCE, com.pelvanix.model.core.ServerAppliance.ENTITY_TYPE, com.pelvanix.model.core.ServerAppliance.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.SERVICE, com.pelvanix.model.core.Service.ENTITY_TYPE, com.pelvanix.model.core.Service.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.SERVICE_GROUP, com.pelvanix.model.core.ServiceGroup.ENTITY_TYPE, com.pelvanix.model.core.ServiceGroup.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.SWITCH_PORT, com.pelvanix.model.core.SwitchPort.ENTITY_TYPE, com.pelvanix.model.core.SwitchPort.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.SWITCH_PORT_GROUP, com.pelvanix.model.core.SwitchPortGroup.ENTITY_TYPE, com.pelvanix.model.core.SwitchPortGroup.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.SearchStreamMembershipChangeEvent, com.pelvanix.model.core.events.SearchStreamMembershipChangeEvent.ENTITY_TYPE, com.pelvanix.model.core.events.SearchStreamMembershipChangeEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.SearchStreamMembershipProblemEvent, com.pelvanix.model.core.events.SearchStreamMembershipProblemEvent.ENTITY_TYPE, com.pelvanix.model.core.events.SearchStreamMembershipProblemEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.SegmentMismatchEvent, com.pelvanix.model.core.events.SegmentMismatchEvent.ENTITY_TYPE, com.pelvanix.model.core.events.SegmentMismatchEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.UNIVERSAL_SECURITY_GROUP, com.pelvanix.model.core.UniversalSecurityGroup.ENTITY_TYPE, com.pelvanix.model.core.UniversalSecurityGroup.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.UNKNOWN_ENTITY, com.pelvanix.model.core.UnknownEntity.ENTITY_TYPE, com.pelvanix.model.core.UnknownEntity.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.USER_SUBNET, com.pelvanix.model.core.UserDefinedSubnet.ENTITY_TYPE, com.pelvanix.model.core.UserDefinedSubnet.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.UnderlayDeviceGenericEvent, com.pelvanix.model.core.events.UnderlayDeviceGenericEvent.ENTITY_TYPE, com.pelvanix.model.core.events.UnderlayDeviceGenericEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.VIRTUAL_DISK, com.pelvanix.model.core.VirtualDisk.ENTITY_TYPE, com.pelvanix.model.core.VirtualDisk.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.VIRTUAL_ROUTER_PORT, com.pelvanix.model.core.VirtualRouterPort.ENTITY_TYPE, com.pelvanix.model.core.VirtualRouterPort.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.VIRTUAL_SWITCH_PORT, com.pelvanix.model.core.VirtualSwitchPort.ENTITY_TYPE, com.pelvanix.model.core.VirtualSwitchPort.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.VLAN_L2_NETWORK, com.pelvanix.model.core.VlanLayer2Network.ENTITY_TYPE, com.pelvanix.model.core.VlanLayer2Network.class);
        // VM collects three classes in this method, one per group: VirtualMachineData under its
        // entity type here, VirtualMachineRuntime under "_runtime", and VirtualMachineDataDO under
        // "_denorm" further down. The three keys differ only in their second part.
        ModelObjectMapper.registerIfAbsent(ObjectType.VM, com.pelvanix.model.core.VirtualMachineData.ENTITY_TYPE, com.pelvanix.model.core.VirtualMachineData.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.VMCSDDCTGWConnectivityFailedEvent, com.pelvanix.model.core.events.VMCSDDCTGWConnectivityFailedEvent.ENTITY_TYPE, com.pelvanix.model.core.events.VMCSDDCTGWConnectivityFailedEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.VMC_AWS_DX_CONNECTION, com.pelvanix.model.core.hybridconnect.aws.VmcAWSDxConnection.ENTITY_TYPE, com.pelvanix.model.core.hybridconnect.aws.VmcAWSDxConnection.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.VMWithDisconnectedVnicsEvent, com.pelvanix.model.core.events.VMWithDisconnectedVnicsEvent.ENTITY_TYPE, com.pelvanix.model.core.events.VMWithDisconnectedVnicsEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.VMWithMulipleVnicsOnSameL2Event, com.pelvanix.model.core.events.VMWithMulipleVnicsOnSameL2Event.ENTITY_TYPE, com.pelvanix.model.core.events.VMWithMulipleVnicsOnSameL2Event.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.VMWithNoIpAddressEvent, com.pelvanix.model.core.events.VMWithNoIpAddressEvent.ENTITY_TYPE, com.pelvanix.model.core.events.VMWithNoIpAddressEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.VMWithMulipleVnicsOnDifferentVxlansEvent, com.pelvanix.model.core.events.VMWithMulipleVnicsOnDifferentVxlansEvent.ENTITY_TYPE, com.pelvanix.model.core.events.VMWithMulipleVnicsOnDifferentVxlansEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.L2GatewayAnomalyEvent, com.pelvanix.model.core.events.L2GatewayAnomalyEvent.ENTITY_TYPE, com.pelvanix.model.core.events.L2GatewayAnomalyEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.L2NetworkAddressAnomalyEvent, com.pelvanix.model.core.events.L2NetworkAddressAnomalyEvent.ENTITY_TYPE, com.pelvanix.model.core.events.L2NetworkAddressAnomalyEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.L2NetworkWithNoVMsEvent, com.pelvanix.model.core.events.L2NetworkWithNoVMsEvent.ENTITY_TYPE, com.pelvanix.model.core.events.L2NetworkWithNoVMsEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.VTEPUnderlayPacketDropEvent, com.pelvanix.model.core.events.VTEPUnderlayPacketDropEvent.ENTITY_TYPE, com.pelvanix.model.core.events.VTEPUnderlayPacketDropEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.VXLAN_L2_NETWORK, com.pelvanix.model.core.VxlanLayer2Network.ENTITY_TYPE, com.pelvanix.model.core.VxlanLayer2Network.class);
        // These three events come from the velocloud subpackage of events, unlike the layer-2
        // events just above, which come from events itself.
        ModelObjectMapper.registerIfAbsent(ObjectType.VeloCloudEdgeDownEvent, com.pelvanix.model.core.events.velocloud.VeloCloudEdgeDownEvent.ENTITY_TYPE, com.pelvanix.model.core.events.velocloud.VeloCloudEdgeDownEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.VeloCloudEdgeLocationNotSetEvent, com.pelvanix.model.core.events.velocloud.VeloCloudEdgeLocationNotSetEvent.ENTITY_TYPE, com.pelvanix.model.core.events.velocloud.VeloCloudEdgeLocationNotSetEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.VeloCloudLinkDownEvent, com.pelvanix.model.core.events.velocloud.VeloCloudLinkDownEvent.ENTITY_TYPE, com.pelvanix.model.core.events.velocloud.VeloCloudLinkDownEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.VirtualDistributedRoutingEvent, com.pelvanix.model.core.events.VirtualDistributedRoutingEvent.ENTITY_TYPE, com.pelvanix.model.core.events.VirtualDistributedRoutingEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.VtepConfigurationFaultEvent, com.pelvanix.model.core.events.VtepConfigurationFaultEvent.ENTITY_TYPE, com.pelvanix.model.core.events.VtepConfigurationFaultEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.VxLanRangeExhaustEvent, com.pelvanix.model.core.events.VxLanRangeExhaustEvent.ENTITY_TYPE, com.pelvanix.model.core.events.VxLanRangeExhaustEvent.class);
        // Runtime form: the second argument is PropertyName._runtime.name(), the constant's own
        // name, the string "_runtime", rather than an entity type. These keys are therefore
        // (object type, "_runtime"), and renaming that PropertyName constant would change every
        // key written here at once. In this method, ACI_SWITCH, FIREWALL and NSXT_FIREWALL get no
        // entity-type class, and SEARCH_STREAM gets none apart from its group classes.
        ModelObjectMapper.registerClassIfAbsent(ObjectType.ACI_SWITCH, PropertyName._runtime.name(), com.pelvanix.model.core.ACISwitchRuntime.class);
        ModelObjectMapper.registerClassIfAbsent(ObjectType.FIREWALL, PropertyName._runtime.name(), com.pelvanix.model.core.FirewallRuntime.class);
        ModelObjectMapper.registerClassIfAbsent(ObjectType.HOST, PropertyName._runtime.name(), com.pelvanix.model.core.HostRuntime.class);
        ModelObjectMapper.registerClassIfAbsent(ObjectType.NSGROUP, PropertyName._runtime.name(), com.pelvanix.model.core.NSGroupRuntime.class);
        ModelObjectMapper.registerClassIfAbsent(ObjectType.NSXT_FIREWALL, PropertyName._runtime.name(), com.pelvanix.model.core.NSXTFirewallRuntime.class);
        // SEARCH_STREAM is registered twice in this method: SearchStreamRuntimeData here under
        // "_runtime", and SearchStream under "_denorm" further down. Both stand because their
        // groups differ.
        ModelObjectMapper.registerClassIfAbsent(ObjectType.SEARCH_STREAM, PropertyName._runtime.name(), com.pelvanix.model.core.SearchStreamRuntimeData.class);
        ModelObjectMapper.registerClassIfAbsent(ObjectType.SECURITY_GROUP, PropertyName._runtime.name(), com.pelvanix.model.core.SecurityGroupRuntime.class);
        ModelObjectMapper.registerClassIfAbsent(ObjectType.SECURITY_TAG, PropertyName._runtime.name(), com.pelvanix.model.core.SecurityTagRuntime.class);
        ModelObjectMapper.registerClassIfAbsent(ObjectType.UNIVERSAL_SECURITY_GROUP, PropertyName._runtime.name(), com.pelvanix.model.core.UniversalSecurityGroupRuntime.class);
        ModelObjectMapper.registerClassIfAbsent(ObjectType.VLAN_L2_NETWORK, PropertyName._runtime.name(), com.pelvanix.model.core.VlanLayer2NetworkRuntime.class);
        ModelObjectMapper.registerClassIfAbsent(ObjectType.VM, PropertyName._runtime.name(), com.pelvanix.model.core.VirtualMachineRuntime.class);
        ModelObjectMapper.registerClassIfAbsent(ObjectType.VXLAN_L2_NETWORK, PropertyName._runtime.name(), com.pelvanix.model.core.VxlanLayer2NetworkRuntime.class);
        // The inventory objects of a type (named <TYPE>_INVENTORY, see DataModel.getInventoryType)
        // list a manager's objects of that type.
        for (ObjectType ot : ObjectType.values()) {
            // Scans the ObjectType constants in declaration order, as values() returns them. The
            // match is on the exact, case-sensitive end of the name, so a constant named, say,
            // HOST_INVENTORY would match, while Host_Inventory or INVENTORY_HOST would not. A new
            // constant with this ending is picked up with no edit here.
            if (ot.name().endsWith("_INVENTORY")) {
                // Each match gets the same second key part, InventoryData.ENTITY_TYPE, and the
                // same class, so these object types differ only in the first part of the key. A
                // matching type already registered higher up under that same entity type would
                // keep its class, because that call runs first.
                ModelObjectMapper.registerIfAbsent(ot, com.pelvanix.model.core.InventoryData.ENTITY_TYPE, com.pelvanix.model.core.InventoryData.class);
            }
        }
        // the change events of the change event processors
        ModelObjectMapper.registerIfAbsent(ObjectType.EntityDiscoveryChangeEvent, com.pelvanix.model.core.events.EntityDiscoveryChangeEvent.ENTITY_TYPE, com.pelvanix.model.core.events.EntityDiscoveryChangeEvent.class);
        // These calls come after the inventory scan, but none of their names ends in "_INVENTORY",
        // so the order of the two blocks changes nothing.
        ModelObjectMapper.registerIfAbsent(ObjectType.EntityPropertiesChangeEvent, com.pelvanix.model.core.events.EntityPropertiesChangeEvent.ENTITY_TYPE, com.pelvanix.model.core.events.EntityPropertiesChangeEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.SecurityGroupPropertiesChangeEvent, com.pelvanix.model.core.events.SecurityGroupPropertiesChangeEvent.ENTITY_TYPE, com.pelvanix.model.core.events.SecurityGroupPropertiesChangeEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.SecurityTagPropertiesChangeEvent, com.pelvanix.model.core.events.SecurityTagPropertiesChangeEvent.ENTITY_TYPE, com.pelvanix.model.core.events.SecurityTagPropertiesChangeEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.FirewallRulePropertiesChangeEvent, com.pelvanix.model.core.events.FirewallRulePropertiesChangeEvent.ENTITY_TYPE, com.pelvanix.model.core.events.FirewallRulePropertiesChangeEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.IPSetPropertiesChangeEvent, com.pelvanix.model.core.events.IPSetPropertiesChangeEvent.ENTITY_TYPE, com.pelvanix.model.core.events.IPSetPropertiesChangeEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.FirewallRuleMembershipChangeEvent, com.pelvanix.model.core.events.FirewallRuleMembershipChangeEvent.ENTITY_TYPE, com.pelvanix.model.core.events.FirewallRuleMembershipChangeEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.HostDatastoreChangeEvent, com.pelvanix.model.core.events.HostDatastoreChangeEvent.ENTITY_TYPE, com.pelvanix.model.core.events.HostDatastoreChangeEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.VMDatastoreChangeEvent, com.pelvanix.model.core.events.VMDatastoreChangeEvent.ENTITY_TYPE, com.pelvanix.model.core.events.VMDatastoreChangeEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.VMSnapshotChangeEvent, com.pelvanix.model.core.events.VMSnapshotChangeEvent.ENTITY_TYPE, com.pelvanix.model.core.events.VMSnapshotChangeEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.VMVirtualDiskChangeEvent, com.pelvanix.model.core.events.VMVirtualDiskChangeEvent.ENTITY_TYPE, com.pelvanix.model.core.events.VMVirtualDiskChangeEvent.class);
        // The membership change events take the same entity form as the properties events above.
        // Each object type has a class and an entity type of its own, unlike the threshold and
        // port-down events at the end, which share a class.
        ModelObjectMapper.registerIfAbsent(ObjectType.SecurityGroupMembershipChangeEvent, com.pelvanix.model.core.events.SecurityGroupMembershipChangeEvent.ENTITY_TYPE, com.pelvanix.model.core.events.SecurityGroupMembershipChangeEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.SecurityTagMembershipChangeEvent, com.pelvanix.model.core.events.SecurityTagMembershipChangeEvent.ENTITY_TYPE, com.pelvanix.model.core.events.SecurityTagMembershipChangeEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.IPSetMembershipChangeEvent, com.pelvanix.model.core.events.IPSetMembershipChangeEvent.ENTITY_TYPE, com.pelvanix.model.core.events.IPSetMembershipChangeEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.RouteMembershipChangeEvent, com.pelvanix.model.core.events.RouteMembershipChangeEvent.ENTITY_TYPE, com.pelvanix.model.core.events.RouteMembershipChangeEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.VlanMembershipChangeEvent, com.pelvanix.model.core.events.VlanMembershipChangeEvent.ENTITY_TYPE, com.pelvanix.model.core.events.VlanMembershipChangeEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.VxlanMembershipChangeEvent, com.pelvanix.model.core.events.VxlanMembershipChangeEvent.ENTITY_TYPE, com.pelvanix.model.core.events.VxlanMembershipChangeEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.VMotionEvent, com.pelvanix.model.core.events.VMotionEvent.ENTITY_TYPE, com.pelvanix.model.core.events.VMotionEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.IpAddressChangeEvent, com.pelvanix.model.core.events.IpAddressChangeEvent.ENTITY_TYPE, com.pelvanix.model.core.events.IpAddressChangeEvent.class);
        // From here to the last change event the classes come from events.niinfra. Platform and
        // proxy variants of the reboot, disk, memory and CPU-core changes are separate object
        // types with separate classes, so each pair needs two entries.
        ModelObjectMapper.registerIfAbsent(ObjectType.DataSourceCreatedEvent, com.pelvanix.model.core.events.niinfra.DataSourceCreatedEvent.ENTITY_TYPE, com.pelvanix.model.core.events.niinfra.DataSourceCreatedEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.DataSourceEnabledChangeEvent, com.pelvanix.model.core.events.niinfra.DataSourceEnabledChangeEvent.ENTITY_TYPE, com.pelvanix.model.core.events.niinfra.DataSourceEnabledChangeEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.DataSourceDisabledChangeEvent, com.pelvanix.model.core.events.niinfra.DataSourceDisabledChangeEvent.ENTITY_TYPE, com.pelvanix.model.core.events.niinfra.DataSourceDisabledChangeEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.PlatformRebootedEvent, com.pelvanix.model.core.events.niinfra.PlatformRebootedEvent.ENTITY_TYPE, com.pelvanix.model.core.events.niinfra.PlatformRebootedEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.ProxyRebootedEvent, com.pelvanix.model.core.events.niinfra.ProxyRebootedEvent.ENTITY_TYPE, com.pelvanix.model.core.events.niinfra.ProxyRebootedEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.PlatformDiskChangeEvent, com.pelvanix.model.core.events.niinfra.PlatformDiskChangeEvent.ENTITY_TYPE, com.pelvanix.model.core.events.niinfra.PlatformDiskChangeEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.ProxyDiskChangeEvent, com.pelvanix.model.core.events.niinfra.ProxyDiskChangeEvent.ENTITY_TYPE, com.pelvanix.model.core.events.niinfra.ProxyDiskChangeEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.PlatformMemoryChangeEvent, com.pelvanix.model.core.events.niinfra.PlatformMemoryChangeEvent.ENTITY_TYPE, com.pelvanix.model.core.events.niinfra.PlatformMemoryChangeEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.ProxyMemoryChangeEvent, com.pelvanix.model.core.events.niinfra.ProxyMemoryChangeEvent.ENTITY_TYPE, com.pelvanix.model.core.events.niinfra.ProxyMemoryChangeEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.PlatformCpuCoreChangeEvent, com.pelvanix.model.core.events.niinfra.PlatformCpuCoreChangeEvent.ENTITY_TYPE, com.pelvanix.model.core.events.niinfra.PlatformCpuCoreChangeEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.ProxyCpuCoreChangeEvent, com.pelvanix.model.core.events.niinfra.ProxyCpuCoreChangeEvent.ENTITY_TYPE, com.pelvanix.model.core.events.niinfra.ProxyCpuCoreChangeEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NIClusterChangeEvent, com.pelvanix.model.core.events.niinfra.NIClusterChangeEvent.ENTITY_TYPE, com.pelvanix.model.core.events.niinfra.NIClusterChangeEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NIClusterCreateEvent, com.pelvanix.model.core.events.niinfra.NIClusterCreateEvent.ENTITY_TYPE, com.pelvanix.model.core.events.niinfra.NIClusterCreateEvent.class);
        ModelObjectMapper.registerIfAbsent(ObjectType.NISystemProxyChangeEvent, com.pelvanix.model.core.events.niinfra.NISystemProxyChangeEvent.ENTITY_TYPE, com.pelvanix.model.core.events.niinfra.NISystemProxyChangeEvent.class);
        // the stored messages (_denorm) of VMs and vNICs, as the generic consistency checks read them
        ModelObjectMapper.registerClassIfAbsent(ObjectType.VM, PropertyName._denorm.name(),
                com.pelvanix.model.denormalized.VirtualMachineDataDO.class);
        // Stored-message form: the group is "_denorm", from PropertyName._denorm.name(), and the
        // classes come from com.pelvanix.model.denormalized. VM's "_denorm" class sits beside its
        // entity and runtime classes, while VNIC gets a class only under this group in this
        // method.
        ModelObjectMapper.registerClassIfAbsent(ObjectType.VNIC, PropertyName._denorm.name(),
                com.pelvanix.model.denormalized.VirtualNicDO.class);
        // the saved searches and alert subscriptions users make (_denorm), as the subscription manager reads them
        ModelObjectMapper.registerClassIfAbsent(ObjectType.SEARCH_STREAM, PropertyName._denorm.name(),
                com.pelvanix.model.denormalized.SearchStream.class);
        // SUBSCRIPTION_V2, like VERIFLOW_REGION just below, gets only a "_denorm" registration in
        // this method, so its key is (SUBSCRIPTION_V2, "_denorm") and nothing else for it is
        // filled here.
        ModelObjectMapper.registerClassIfAbsent(ObjectType.SUBSCRIPTION_V2, PropertyName._denorm.name(),
                com.pelvanix.model.denormalized.SubscriptionV2.class);
        // the regions the region inference stores (_denorm), as it and the topology layout read them back
        ModelObjectMapper.registerClassIfAbsent(ObjectType.VERIFLOW_REGION, PropertyName._denorm.name(),
                com.pelvanix.model.denormalized.VeriflowRegionDO.class);
        // the events of the metric threshold rules (threshold_rules.txt), as the threshold detector stores them
        for (ObjectType ot : new ObjectType[] {ObjectType.SwitchPortRxNetworkUsageThresholdExceededEvent,
                ObjectType.SwitchPortTxNetworkUsageThresholdExceededEvent,
                ObjectType.SwitchPortRxNetworkUsageThresholdExceededCriticalEvent,
                ObjectType.SwitchPortTxNetworkUsageThresholdExceededCriticalEvent,
                ObjectType.ManagementHostPnicRxPacketDropEvent, ObjectType.ManagementHostPnicTxPacketDropEvent,
                ObjectType.EdgeVmVnicRxPacketDropEvent, ObjectType.EdgeVmVnicTxPacketDropEvent}) {
            // Every object type in the array shares ThresholdExceededEvent's entity type and
            // class, so the object type, not the class, separates, for example, a receive-side
            // from a transmit-side switch-port overage. The array lists eight constants and is
            // built anew each time this method runs.
            ModelObjectMapper.registerIfAbsent(ot, com.pelvanix.model.core.events.ThresholdExceededEvent.ENTITY_TYPE,
                    com.pelvanix.model.core.events.ThresholdExceededEvent.class);
        }
        // the port down events of switch ports and router interfaces, as GDNetworkInterfaceEventStoreConfigProgram stores them
        for (ObjectType ot : new ObjectType[] {ObjectType.SwitchPortOperationalDownEvent,
                ObjectType.RouterInterfaceOperationalDownEvent}) {
            // Same shape as the threshold loop, for two object types. Switch-port and
            // router-interface down events share PortOperationalDownEvent and its entity type, so
            // only the object type tells them apart.
            ModelObjectMapper.registerIfAbsent(ot, com.pelvanix.model.core.events.PortOperationalDownEvent.ENTITY_TYPE,
                    com.pelvanix.model.core.events.PortOperationalDownEvent.class);
        }
    }
}
