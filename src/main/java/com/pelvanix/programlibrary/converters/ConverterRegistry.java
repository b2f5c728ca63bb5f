/*
 * Converts internal model entities and events into their UI data contracts through one shared
 * Orika mapper factory. initialize fills that factory with named converters and field-level class
 * maps, and fills a table of prebuilt bound facades keyed by source class and destination class.
 * map looks up a facade by the source's exact runtime class and the requested destination class.
 * On a miss it falls back to the factory's generic facade, which applies the registered class maps
 * or Orika's same-name field mapping. Events mapped to EventDataUI go through a custom mapper that
 * reads the same table to pick the concrete event contract, then fills the wrapper's key,
 * timestamp and admin state.
 */
package com.pelvanix.programlibrary.converters;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.pelvanix.datacontracts.AWSEntityLimitEventUI;
import com.pelvanix.datacontracts.AddressFamilyUI;
import com.pelvanix.datacontracts.AdvertisedSubnetsFailedEventUI;
import com.pelvanix.datacontracts.ArkinApplicationMemberLimitEventUI;
import com.pelvanix.datacontracts.AuthenticationUI;
import com.pelvanix.datacontracts.BackingNetworkTypeUI;
import com.pelvanix.datacontracts.BackingNetworkUi;
import com.pelvanix.datacontracts.BaseManagerUI;
import com.pelvanix.datacontracts.BaseRouterUI;
import com.pelvanix.datacontracts.BaseSwitchUI;
import com.pelvanix.datacontracts.BufferThresholdExceededEventUI;
import com.pelvanix.datacontracts.CheckpointGatewaySicStatusNotCommunicatingEventUI;
import com.pelvanix.datacontracts.CheckpointNsxFabricAgentNotFoundOnHostEventUI;
import com.pelvanix.datacontracts.CheckpointNsxServiceApplianceViewMismatchEventUI;
import com.pelvanix.datacontracts.CheckpointNsxServiceVMNotFoundOnHostEventUI;
import com.pelvanix.datacontracts.ClusterFeatureVersionMismatchEventUI;
import com.pelvanix.datacontracts.ClusterHostsVtepMTUMismatchEventUI;
import com.pelvanix.datacontracts.ClusterUI;
import com.pelvanix.datacontracts.ConnectionTypeUI;
import com.pelvanix.datacontracts.ControllerSysLogServerEventUI;
import com.pelvanix.datacontracts.DLRNetworksNotReachableEventUI;
import com.pelvanix.datacontracts.DataSrcTempThresholdExceededEventUI;
import com.pelvanix.datacontracts.DatastoreUI;
import com.pelvanix.datacontracts.DeleteChangeEventUI;
import com.pelvanix.datacontracts.DeviceCpuEventUI;
import com.pelvanix.datacontracts.DeviceDistributedRouterUI;
import com.pelvanix.datacontracts.DeviceMemEventUI;
import com.pelvanix.datacontracts.DistributedFirewallApplyHostEventUI;
import com.pelvanix.datacontracts.DistributedFirewallApplyVMEventUI;
import com.pelvanix.datacontracts.DistributedRouterUI;
import com.pelvanix.datacontracts.DistributedVirtualPortgroupDataUI;
import com.pelvanix.datacontracts.DistributedVirtualSwitchDataUI;
import com.pelvanix.datacontracts.DnsConfigUI;
import com.pelvanix.datacontracts.DuplexTypeUI;
import com.pelvanix.datacontracts.DuplicateL3SwitchEventUI;
import com.pelvanix.datacontracts.EcmpIsEnabledAndStatefulServicesAreUpEventUI;
import com.pelvanix.datacontracts.EdgeHANotConfiguredEventUI;
import com.pelvanix.datacontracts.EdgeInterfacesDownEventUI;
import com.pelvanix.datacontracts.EdgeMissingInterfaceOSPFAreaMappingEventUI;
import com.pelvanix.datacontracts.EdgeNetworksNotReachableEventUI;
import com.pelvanix.datacontracts.EdgeNotDeployedEventUI;
import com.pelvanix.datacontracts.EdgeNotHAEventUI;
import com.pelvanix.datacontracts.EdgeUnhealthyEventUI;
import com.pelvanix.datacontracts.EdgeVMCommunicationFailureEventUI;
import com.pelvanix.datacontracts.EdgeVMNotRespondingEventUI;
import com.pelvanix.datacontracts.EntityDiscoveryChangeEventUI;
import com.pelvanix.datacontracts.EntityPropertiesChangeEventUI;
import com.pelvanix.datacontracts.EventBaseUI;
import com.pelvanix.datacontracts.EventDataUI;
import com.pelvanix.datacontracts.FeatureImpactedEventUI;
import com.pelvanix.datacontracts.FeatureUnhealthyEventUI;
import com.pelvanix.datacontracts.FirewallMembershipChangeEventUI;
import com.pelvanix.datacontracts.FirewallNotInstalledOnHostEventUI;
import com.pelvanix.datacontracts.FirewallRuleDataUI;
import com.pelvanix.datacontracts.FirewallRuleMaskEventUI;
import com.pelvanix.datacontracts.FolderUI;
import com.pelvanix.datacontracts.GenericEntityUI;
import com.pelvanix.datacontracts.GenericNSXSystemEventUI;
import com.pelvanix.datacontracts.GroupCountUI;
import com.pelvanix.datacontracts.HardwareVTEPMismatchEventUI;
import com.pelvanix.datacontracts.HardwareVTEPPortDownEventUI;
import com.pelvanix.datacontracts.HostDataUI;
import com.pelvanix.datacontracts.HostFeatureStateMismatchEventUI;
import com.pelvanix.datacontracts.HostFeatureVersionMismatchEventUI;
import com.pelvanix.datacontracts.HostNetworkControlPlaneConnectionFailureEventUI;
import com.pelvanix.datacontracts.HostNetworkControlPlaneMismatchEventUI;
import com.pelvanix.datacontracts.HostNetworkControlPlaneNotSyncedEventUI;
import com.pelvanix.datacontracts.HostNotHealthyStatusEventUI;
import com.pelvanix.datacontracts.HostVtepEventUI;
import com.pelvanix.datacontracts.HostWithStaleFirewallRuleEventUI;
import com.pelvanix.datacontracts.HybridConnectBgpStatusDownEventUI;
import com.pelvanix.datacontracts.IPSetAssociationUI;
import com.pelvanix.datacontracts.IPSetDefinitionMismatchEventUI;
import com.pelvanix.datacontracts.IPSetUI;
import com.pelvanix.datacontracts.ImpactedDevicePacketDropEventUI;
import com.pelvanix.datacontracts.ImpactedSwitchPortPacketDropEventUI;
import com.pelvanix.datacontracts.InterfaceThresholdExceededEventUI;
import com.pelvanix.datacontracts.IpAddressChangeEventUI;
import com.pelvanix.datacontracts.IpAddressRangeUI;
import com.pelvanix.datacontracts.IpAddressUI;
import com.pelvanix.datacontracts.IpRouteConfigUI;
import com.pelvanix.datacontracts.IpRouteEntryUI;
import com.pelvanix.datacontracts.IpRouteTableUI;
import com.pelvanix.datacontracts.IpV6AddressUI;
import com.pelvanix.datacontracts.K8SBaseEventUI;
import com.pelvanix.datacontracts.L2GatewayAnomalyEventUI;
import com.pelvanix.datacontracts.L2NetworkAddressAnomalyEventUI;
import com.pelvanix.datacontracts.L2NetworkDiameterExceededEventUI;
import com.pelvanix.datacontracts.L2NetworkUplinkMissingEventUI;
import com.pelvanix.datacontracts.L2NetworkWithNoVMsEventUI;
import com.pelvanix.datacontracts.LBPoolDownEventUI;
import com.pelvanix.datacontracts.LBPoolEmptyEventUI;
import com.pelvanix.datacontracts.LBPoolMemberDownEventUI;
import com.pelvanix.datacontracts.LBPoolMemberVMDownEventUI;
import com.pelvanix.datacontracts.LBServiceNodeIpNotFoundEventUI;
import com.pelvanix.datacontracts.LBServiceNodeMultipleNicFoundEventUI;
import com.pelvanix.datacontracts.LBVirtualServerDisableEventUI;
import com.pelvanix.datacontracts.LBVirtualServerEntityUI;
import com.pelvanix.datacontracts.LatencyProblemEventUI;
import com.pelvanix.datacontracts.Layer3NetworkUI;
import com.pelvanix.datacontracts.LogicalRouterDeployedOnEcmpEdgeHostEventUI;
import com.pelvanix.datacontracts.LogicalRouterNoUplinkEventUI;
import com.pelvanix.datacontracts.MTUMismatchEventUI;
import com.pelvanix.datacontracts.ManagerSegmentAssociationUI;
import com.pelvanix.datacontracts.MembershipChangeEventUI;
import com.pelvanix.datacontracts.MetricPointUI;
import com.pelvanix.datacontracts.ModuleNetworkConnectionFailureEventUI;
import com.pelvanix.datacontracts.ModuleNotLoadedEventUI;
import com.pelvanix.datacontracts.ModuleUnhealthyEventUI;
import com.pelvanix.datacontracts.MtuInterfaceMapUI;
import com.pelvanix.datacontracts.N1KSwitchManagerUI;
import com.pelvanix.datacontracts.NSXBackupAuditLogExcludedEventUI;
import com.pelvanix.datacontracts.NSXBackupEventUI;
import com.pelvanix.datacontracts.NSXBackupNotRecordedEventUI;
import com.pelvanix.datacontracts.NSXBackupNotScheduledEventUI;
import com.pelvanix.datacontracts.NSXBackupSystemEventsExcludedEventUI;
import com.pelvanix.datacontracts.NSXComponentDataUI;
import com.pelvanix.datacontracts.NSXComponentEventUI;
import com.pelvanix.datacontracts.NSXControllerClusterMajorityEventUI;
import com.pelvanix.datacontracts.NSXControllerNotActiveCountEventUI;
import com.pelvanix.datacontracts.NSXControllersDeployedCountEventUI;
import com.pelvanix.datacontracts.NSXControllersOnSameHostEventUI;
import com.pelvanix.datacontracts.NSXEcmpEdgeDownEventUI;
import com.pelvanix.datacontracts.NSXEdgeBGPNeighbourDownEventUI;
import com.pelvanix.datacontracts.NSXEdgeMtuMismatchEventUI;
import com.pelvanix.datacontracts.NSXEdgeSplitBrainEventUI;
import com.pelvanix.datacontracts.NSXFirewallDefaultAllowAllRulesEventUI;
import com.pelvanix.datacontracts.NSXIApplianceAvailabilityEventUI;
import com.pelvanix.datacontracts.NSXIpV6EnabledEventUI;
import com.pelvanix.datacontracts.NSXManagerUI;
import com.pelvanix.datacontracts.NSXNtpServerEventUI;
import com.pelvanix.datacontracts.NSXOspfNeighborDownEventUI;
import com.pelvanix.datacontracts.NSXSysLogServerEventUI;
import com.pelvanix.datacontracts.NSXTBGPNeighbourStateEventUI;
import com.pelvanix.datacontracts.NSXTControllerConnectivityDegradedEventUI;
import com.pelvanix.datacontracts.NSXTControllerConnectivityDownEventUI;
import com.pelvanix.datacontracts.NSXTDoubleVlanTaggingEventUI;
import com.pelvanix.datacontracts.NSXTEventUI;
import com.pelvanix.datacontracts.NSXTExcludedVmFlowEventUI;
import com.pelvanix.datacontracts.NSXTManagerConnectivityDownEventUI;
import com.pelvanix.datacontracts.NSXTMtuMismatchEventUI;
import com.pelvanix.datacontracts.NSXTNoTzAttachedOnTnEventUI;
import com.pelvanix.datacontracts.NSXTNoUplinkConnectivityEventUI;
import com.pelvanix.datacontracts.NSXTRoutingAdvertisementEventUI;
import com.pelvanix.datacontracts.NSXTStandaloneHostsEventUI;
import com.pelvanix.datacontracts.NSXTStandaloneHostsWithoutVcEventUI;
import com.pelvanix.datacontracts.NSXTSwitchIpfixEnabledEventUI;
import com.pelvanix.datacontracts.NSXTSystemEventUI;
import com.pelvanix.datacontracts.NSXTVcNotAddedEventUI;
import com.pelvanix.datacontracts.NSXTVtepDeleteEventUI;
import com.pelvanix.datacontracts.NSXUnsecureBackupEventUI;
import com.pelvanix.datacontracts.NatRuleLargeSubnetEventUI;
import com.pelvanix.datacontracts.NetworkConnectionUI;
import com.pelvanix.datacontracts.OneToManyAssociationUI;
import com.pelvanix.datacontracts.OspfAreaUI;
import com.pelvanix.datacontracts.OspfConfigurationMismatchEventUI;
import com.pelvanix.datacontracts.OspfInsecureAuthRouterEventUI;
import com.pelvanix.datacontracts.PacketDropEventUI;
import com.pelvanix.datacontracts.PanDeviceInDisconnectedStateEventUI;
import com.pelvanix.datacontracts.PanNsxDynamicUpdateDelayedEventUI;
import com.pelvanix.datacontracts.PanNsxFabricAgentNotFoundOnHostEventUI;
import com.pelvanix.datacontracts.PanNsxNotInRegisteredStateEventUI;
import com.pelvanix.datacontracts.PanNsxServiceApplianceViewMismatchEventUI;
import com.pelvanix.datacontracts.PanNsxServiceVMNotFoundOnHostEventUI;
import com.pelvanix.datacontracts.PortOperationalDownEventUI;
import com.pelvanix.datacontracts.PropertyChangeUI;
import com.pelvanix.datacontracts.ProtectionEventUI;
import com.pelvanix.datacontracts.RangeUI;
import com.pelvanix.datacontracts.ReferenceUI;
import com.pelvanix.datacontracts.ResourcePoolUI;
import com.pelvanix.datacontracts.RouterInterfaceUI;
import com.pelvanix.datacontracts.SDWanLinkTrafficThresholdEventUI;
import com.pelvanix.datacontracts.SearchStreamMembershipChangeEventUI;
import com.pelvanix.datacontracts.SecurityGroupUI;
import com.pelvanix.datacontracts.SegmentMismatchEventUI;
import com.pelvanix.datacontracts.SegmentRangeUI;
import com.pelvanix.datacontracts.ServerRuntimeUI;
import com.pelvanix.datacontracts.ServiceGroupUI;
import com.pelvanix.datacontracts.ServiceUI;
import com.pelvanix.datacontracts.ServiceVMNotHealthyEventUI;
import com.pelvanix.datacontracts.StaticRouteTableUI;
import com.pelvanix.datacontracts.StaticRouteUI;
import com.pelvanix.datacontracts.StaticRoutingInstanceUI;
import com.pelvanix.datacontracts.SubnetHostGroupCountUI;
import com.pelvanix.datacontracts.SwitchPortThresholdEventUI;
import com.pelvanix.datacontracts.SwitchPortUI;
import com.pelvanix.datacontracts.ThresholdExceededEventUI;
import com.pelvanix.datacontracts.ThresholdExceededMetricEventUI;
import com.pelvanix.datacontracts.UnderlayDeviceGenericEventUI;
import com.pelvanix.datacontracts.UnknownEntityUI;
import com.pelvanix.datacontracts.VCManagerUI;
import com.pelvanix.datacontracts.VMCBaseEventUI;
import com.pelvanix.datacontracts.VMCEntityLimitExceededBaseEventUI;
import com.pelvanix.datacontracts.VMWithDisconnectedVnicsEventUI;
import com.pelvanix.datacontracts.VMWithMultipleVnicsOnSameL2EventUI;
import com.pelvanix.datacontracts.VMotionEventUI;
import com.pelvanix.datacontracts.VTEPMissingEventUI;
import com.pelvanix.datacontracts.VTEPUnderlayPacketDropEventUI;
import com.pelvanix.datacontracts.VeloCloudProblemEventUI;
import com.pelvanix.datacontracts.VeloCloudThresholdExceededEventUI;
import com.pelvanix.datacontracts.VirtualDistributedRoutingEventUI;
import com.pelvanix.datacontracts.VirtualMachineDataUI;
import com.pelvanix.datacontracts.VirtualSwitchDomainUI;
import com.pelvanix.datacontracts.VlanUI;
import com.pelvanix.datacontracts.VmknicUI;
import com.pelvanix.datacontracts.VmwareDeviceL2SwitchUI;
import com.pelvanix.datacontracts.VmwareVxlanBackingNetworkUI;
import com.pelvanix.datacontracts.VnicUI;
import com.pelvanix.datacontracts.VtepConfigurationFaultEventUI;
import com.pelvanix.datacontracts.VtepCountMismatchEventUI;
import com.pelvanix.datacontracts.VtepFailedPingEventUI;
import com.pelvanix.datacontracts.VtepSubnetMismatchEventUI;
import com.pelvanix.datacontracts.VxLanRangeExhaustEventUI;
import com.pelvanix.datacontracts.analytics.AnalyticsOutlierEventUI;
import com.pelvanix.datacontracts.analytics.AnalyticsThresholdCompositeEventUI;
import com.pelvanix.datacontracts.analytics.AnalyticsThresholdCompositeProblemEventUI;
import com.pelvanix.datacontracts.analytics.AnalyticsThresholdEventUI;
import com.pelvanix.datacontracts.infra.NIDSIdentificationChangeEventUI;
import com.pelvanix.datacontracts.ip.subnet.UserDefinedSubnetUI;
import com.pelvanix.datacontracts.veriflow.DuplexMismatchEventUI;
import com.pelvanix.datacontracts.veriflow.DuplicateIPAddressEventUI;
import com.pelvanix.datacontracts.veriflow.DuplicateMacAddressEventUI;
import com.pelvanix.datacontracts.veriflow.HSRPConfigurationEventUI;
import com.pelvanix.datacontracts.veriflow.HSRPSTPColocationEventUI;
import com.pelvanix.datacontracts.veriflow.LinkMtuMismatchEventUI;
import com.pelvanix.datacontracts.veriflow.LoopDetectionEventUI;
import com.pelvanix.datacontracts.veriflow.NativeVlanMismatchEventUI;
import com.pelvanix.datacontracts.veriflow.NativeVlanTaggingMismatchEventUI;
import com.pelvanix.datacontracts.veriflow.PortChannelMismatchEventUI;
import com.pelvanix.datacontracts.veriflow.PortModeMismatchEventUI;
import com.pelvanix.datacontracts.veriflow.PortTrunkMismatchEventUI;
import com.pelvanix.datacontracts.veriflow.ReachabilityEventUI;
import com.pelvanix.datacontracts.veriflow.STPPathCostMethodInconsistencyEventUI;
import com.pelvanix.datacontracts.veriflow.SegmentationEventUI;
import com.pelvanix.datacontracts.veriflow.StigAccountPasswdEventUI;
import com.pelvanix.datacontracts.veriflow.StigConsolePasswdEventUI;
import com.pelvanix.datacontracts.veriflow.StigDefaultPasswdEventUI;
import com.pelvanix.datacontracts.veriflow.StigMgmtPasswdEventUI;
import com.pelvanix.datacontracts.veriflow.StigPlaintextPasswdEventUI;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.cisco.core.CiscoN2KDevice;
import com.pelvanix.model.cisco.core.CiscoN5KDevice;
import com.pelvanix.model.cisco.core.CiscoVirtualSwitchDomain;
import com.pelvanix.model.cisco.core.L3SwitchManager;
import com.pelvanix.model.cisco.core.N1KSwitchManager;
import com.pelvanix.model.cisco.core.UCSManager;
import com.pelvanix.model.cisco.core.aci.ACISwitch;
import com.pelvanix.model.cisco.core.ucs.CiscoFabricInterconnectDevice;
import com.pelvanix.model.cisco.core.ucs.CiscoFex;
import com.pelvanix.model.core.AddressFamily;
import com.pelvanix.model.core.Authentication;
import com.pelvanix.model.core.BackingNetwork;
import com.pelvanix.model.core.BundledSwitchPort;
import com.pelvanix.model.core.Cluster;
import com.pelvanix.model.core.Datastore;
import com.pelvanix.model.core.DistributedRouterInterface;
import com.pelvanix.model.core.DnsConfig;
import com.pelvanix.model.core.DuplexType;
import com.pelvanix.model.core.Folder;
import com.pelvanix.model.core.GenericEntity;
import com.pelvanix.model.core.GroupCount;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.ILayer2Network;
import com.pelvanix.model.core.IPSet;
import com.pelvanix.model.core.ISwitchPort;
import com.pelvanix.model.core.InterfaceThresholdExceededEvent;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpAddressRange;
import com.pelvanix.model.core.IpRouteConfig;
import com.pelvanix.model.core.IpRouteEntry;
import com.pelvanix.model.core.IpRouteTable;
import com.pelvanix.model.core.IpV4Address;
import com.pelvanix.model.core.IpV6Address;
import com.pelvanix.model.core.NetworkConnection;
import com.pelvanix.model.core.OneToManyAssociation;
import com.pelvanix.model.core.PropertyBag;
import com.pelvanix.model.core.PropertyValue;
import com.pelvanix.model.core.Range;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.ResourcePool;
import com.pelvanix.model.core.RouteTable;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.SecurityGroup;
import com.pelvanix.model.core.ServerRuntime;
import com.pelvanix.model.core.Service;
import com.pelvanix.model.core.ServiceGroup;
import com.pelvanix.model.core.StaticRoute;
import com.pelvanix.model.core.StaticRoutingInstance;
import com.pelvanix.model.core.SubnetHostGroupCount;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.UnknownEntity;
import com.pelvanix.model.core.UserDefinedSubnet;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.core.events.AWSEntityLimitEvent;
import com.pelvanix.model.core.events.AdvertisedSubnetsFailedEvent;
import com.pelvanix.model.core.events.AnalyticsOutlierEvent;
import com.pelvanix.model.core.events.AnalyticsThresholdCompositeEvent;
import com.pelvanix.model.core.events.AnalyticsThresholdCompositeProblemEvent;
import com.pelvanix.model.core.events.AnalyticsThresholdEvent;
import com.pelvanix.model.core.events.ArkinApplicationMemberLimitEvent;
import com.pelvanix.model.core.events.BaseEvent;
import com.pelvanix.model.core.events.BufferThresholdExceededEvent;
import com.pelvanix.model.core.events.CheckpointGatewaySicStatusNotCommunicatingEvent;
import com.pelvanix.model.core.events.CheckpointNsxFabricAgentNotFoundOnHostEvent;
import com.pelvanix.model.core.events.CheckpointNsxServiceApplianceViewMismatchEvent;
import com.pelvanix.model.core.events.CheckpointNsxServiceVMNotFoundOnHostEvent;
import com.pelvanix.model.core.events.ClusterFeatureVersionMismatchEvent;
import com.pelvanix.model.core.events.ClusterHostsVtepMTUMismatchEvent;
import com.pelvanix.model.core.events.DLRNetworksNotReachableEvent;
import com.pelvanix.model.core.events.DeleteChangeEvent;
import com.pelvanix.model.core.events.DeviceCpuEvent;
import com.pelvanix.model.core.events.DeviceMemEvent;
import com.pelvanix.model.core.events.DeviceTempEvent;
import com.pelvanix.model.core.events.DistributedFirewallApplyHostEvent;
import com.pelvanix.model.core.events.DistributedFirewallApplyVMEvent;
import com.pelvanix.model.core.events.DuplicateL3SwitchEvent;
import com.pelvanix.model.core.events.EdgeNetworksNotReachableEvent;
import com.pelvanix.model.core.events.EdgeUnhealthyEvent;
import com.pelvanix.model.core.events.EdgeVMCommunicationFailureEvent;
import com.pelvanix.model.core.events.EdgeVMNotRespondingEvent;
import com.pelvanix.model.core.events.EmptySearchStreamChangeEvent;
import com.pelvanix.model.core.events.EmptySearchStreamProblemEvent;
import com.pelvanix.model.core.events.EntityDiscoveryChangeEvent;
import com.pelvanix.model.core.events.EntityPropertiesChangeEvent;
import com.pelvanix.model.core.events.FeatureImpactedEvent;
import com.pelvanix.model.core.events.FeatureUnhealthyEvent;
import com.pelvanix.model.core.events.FirewallNotInstalledOnHostEvent;
import com.pelvanix.model.core.events.FirewallRuleMaskEvent;
import com.pelvanix.model.core.events.FirewallRuleMembershipChangeEvent;
import com.pelvanix.model.core.events.FirewallRulePropertiesChangeEvent;
import com.pelvanix.model.core.events.GenericNSXSystemEvent;
import com.pelvanix.model.core.events.HardwareVTEPMismatchEvent;
import com.pelvanix.model.core.events.HardwareVTEPPortDownEvent;
import com.pelvanix.model.core.events.HostDatastoreChangeEvent;
import com.pelvanix.model.core.events.HostFeatureStateMismatchEvent;
import com.pelvanix.model.core.events.HostFeatureVersionMismatchEvent;
import com.pelvanix.model.core.events.HostNetworkControlPlaneConnectionFailureEvent;
import com.pelvanix.model.core.events.HostNetworkControlPlaneMismatchEvent;
import com.pelvanix.model.core.events.HostNetworkControlPlaneNotSyncedEvent;
import com.pelvanix.model.core.events.HostVtepEvent;
import com.pelvanix.model.core.events.HostWithStaleFirewallRulesEvent;
import com.pelvanix.model.core.events.HybridConnectBgpStatusDownEvent;
import com.pelvanix.model.core.events.IPSetAssociation;
import com.pelvanix.model.core.events.IPSetDefinitionMismatchEvent;
import com.pelvanix.model.core.events.IPSetMembershipChangeEvent;
import com.pelvanix.model.core.events.IPSetPropertiesChangeEvent;
import com.pelvanix.model.core.events.ImpactedDevicePacketDropEvent;
import com.pelvanix.model.core.events.ImpactedSwitchPortPacketDropEvent;
import com.pelvanix.model.core.events.IpAddressChangeEvent;
import com.pelvanix.model.core.events.L2GatewayAnomalyEvent;
import com.pelvanix.model.core.events.L2NetworkAddressAnomalyEvent;
import com.pelvanix.model.core.events.L2NetworkDiameterExceededEvent;
import com.pelvanix.model.core.events.L2NetworkUplinkMissingEvent;
import com.pelvanix.model.core.events.L2NetworkWithNoVMsEvent;
import com.pelvanix.model.core.events.LBPoolDownEvent;
import com.pelvanix.model.core.events.LBPoolEmptyEvent;
import com.pelvanix.model.core.events.LBPoolMemberDownEvent;
import com.pelvanix.model.core.events.LBPoolMemberVMDownEvent;
import com.pelvanix.model.core.events.LBServiceNodeIpNotFoundEvent;
import com.pelvanix.model.core.events.LBServiceNodeMultipleNicFoundEvent;
import com.pelvanix.model.core.events.LBVirtualServerDisableEvent;
import com.pelvanix.model.core.events.MTUMismatchEvent;
import com.pelvanix.model.core.events.ManagerSegmentAssociation;
import com.pelvanix.model.core.events.ModuleNetworkConnectionFailureEvent;
import com.pelvanix.model.core.events.ModuleNotLoadedEvent;
import com.pelvanix.model.core.events.ModuleUnhealthyEvent;
import com.pelvanix.model.core.events.NSXControllerClusterMajorityEvent;
import com.pelvanix.model.core.events.NSXControllerNotActiveCountEvent;
import com.pelvanix.model.core.events.NSXControllersDeployedCountEvent;
import com.pelvanix.model.core.events.NSXControllersOnSameHostEvent;
import com.pelvanix.model.core.events.NSXFirewallDefaultAllowAllRulesEvent;
import com.pelvanix.model.core.events.NSXTBaseEvent;
import com.pelvanix.model.core.events.NSXTStandaloneHostsEvent;
import com.pelvanix.model.core.events.NSXTVcNotAddedEvent;
import com.pelvanix.model.core.events.NSXVLatencyNoDataEvent;
import com.pelvanix.model.core.events.NatRuleLargeSubnetEvent;
import com.pelvanix.model.core.events.OspfConfigurationMismatchEvent;
import com.pelvanix.model.core.events.PacketDropEvent;
import com.pelvanix.model.core.events.PanDeviceInDisconnectedStateEvent;
import com.pelvanix.model.core.events.PanNsxDynamicUpdateDelayedEvent;
import com.pelvanix.model.core.events.PanNsxFabricAgentNotFoundOnHostEvent;
import com.pelvanix.model.core.events.PanNsxNotInRegisteredStateEvent;
import com.pelvanix.model.core.events.PanNsxServiceApplianceViewMismatchEvent;
import com.pelvanix.model.core.events.PanNsxServiceVMNotFoundOnHostEvent;
import com.pelvanix.model.core.events.PortOperationalDownEvent;
import com.pelvanix.model.core.events.PropertyChange;
import com.pelvanix.model.core.events.ProtectionEvent;
import com.pelvanix.model.core.events.RouteMembershipChangeEvent;
import com.pelvanix.model.core.events.SearchStreamMembershipChangeEvent;
import com.pelvanix.model.core.events.SearchStreamMembershipProblemEvent;
import com.pelvanix.model.core.events.SecurityGroupMembershipChangeEvent;
import com.pelvanix.model.core.events.SecurityGroupPropertiesChangeEvent;
import com.pelvanix.model.core.events.SecurityTagMembershipChangeEvent;
import com.pelvanix.model.core.events.SecurityTagPropertiesChangeEvent;
import com.pelvanix.model.core.events.SegmentMismatchEvent;
import com.pelvanix.model.core.events.ServiceVMNotHealthyEvent;
import com.pelvanix.model.core.events.SwitchPortThresholdEvent;
import com.pelvanix.model.core.events.ThresholdExceededEvent;
import com.pelvanix.model.core.events.ThresholdExceededMetricEvent;
import com.pelvanix.model.core.events.UnderlayDeviceGenericEvent;
import com.pelvanix.model.core.events.VMCSDDCTGWConnectivityFailedEvent;
import com.pelvanix.model.core.events.VMDatastoreChangeEvent;
import com.pelvanix.model.core.events.VMSnapshotChangeEvent;
import com.pelvanix.model.core.events.VMVirtualDiskChangeEvent;
import com.pelvanix.model.core.events.VMWithDisconnectedVnicsEvent;
import com.pelvanix.model.core.events.VMWithMulipleVnicsOnSameL2Event;
import com.pelvanix.model.core.events.VMotionEvent;
import com.pelvanix.model.core.events.VTEPMissingEvent;
import com.pelvanix.model.core.events.VTEPUnderlayPacketDropEvent;
import com.pelvanix.model.core.events.VeloCloudThresholdEvent;
import com.pelvanix.model.core.events.VirtualDistributedRoutingEvent;
import com.pelvanix.model.core.events.VlanMembershipChangeEvent;
import com.pelvanix.model.core.events.VtepConfigurationFaultEvent;
import com.pelvanix.model.core.events.VtepCountMismatchEvent;
import com.pelvanix.model.core.events.VtepFailedPingEvent;
import com.pelvanix.model.core.events.VtepSubnetMismatchEvent;
import com.pelvanix.model.core.events.VxLanRangeExhaustEvent;
import com.pelvanix.model.core.events.VxlanMembershipChangeEvent;
import com.pelvanix.model.core.events.kubernetes.KubernetesBaseEvent;
import com.pelvanix.model.core.events.niinfra.DataSourceCreatedEvent;
import com.pelvanix.model.core.events.niinfra.DataSourceDisabledChangeEvent;
import com.pelvanix.model.core.events.niinfra.DataSourceEnabledChangeEvent;
import com.pelvanix.model.core.events.niinfra.NIClusterChangeEvent;
import com.pelvanix.model.core.events.niinfra.NIClusterCreateEvent;
import com.pelvanix.model.core.events.niinfra.NIDSIdentificationChangeEvent;
import com.pelvanix.model.core.events.niinfra.NISystemProxyChangeEvent;
import com.pelvanix.model.core.events.niinfra.PlatformCpuCoreChangeEvent;
import com.pelvanix.model.core.events.niinfra.PlatformDiskChangeEvent;
import com.pelvanix.model.core.events.niinfra.PlatformMemoryChangeEvent;
import com.pelvanix.model.core.events.niinfra.PlatformRebootedEvent;
import com.pelvanix.model.core.events.niinfra.ProxyCpuCoreChangeEvent;
import com.pelvanix.model.core.events.niinfra.ProxyDiskChangeEvent;
import com.pelvanix.model.core.events.niinfra.ProxyMemoryChangeEvent;
import com.pelvanix.model.core.events.niinfra.ProxyRebootedEvent;
import com.pelvanix.model.core.events.nsx.ControllerSysLogServerEvent;
import com.pelvanix.model.core.events.nsx.EcmpIsEnabledAndStatefulServicesAreUpEvent;
import com.pelvanix.model.core.events.nsx.EdgeHANotConfiguredEvent;
import com.pelvanix.model.core.events.nsx.EdgeInterfacesDownEvent;
import com.pelvanix.model.core.events.nsx.EdgeMissingInterfaceOSPFAreaMappingEvent;
import com.pelvanix.model.core.events.nsx.EdgeNotDeployedEvent;
import com.pelvanix.model.core.events.nsx.EdgeNotHAEvent;
import com.pelvanix.model.core.events.nsx.HostNotHealthyStatusEvent;
import com.pelvanix.model.core.events.nsx.LogicalRouterDeployedOnEcmpEdgeHostEvent;
import com.pelvanix.model.core.events.nsx.LogicalRouterNoUplinkEvent;
import com.pelvanix.model.core.events.nsx.MtuInterfaceMap;
import com.pelvanix.model.core.events.nsx.NSXBackupAuditLogExcludedEvent;
import com.pelvanix.model.core.events.nsx.NSXBackupEvent;
import com.pelvanix.model.core.events.nsx.NSXBackupNotRecordedEvent;
import com.pelvanix.model.core.events.nsx.NSXBackupNotScheduledEvent;
import com.pelvanix.model.core.events.nsx.NSXBackupSystemEventsExcludedEvent;
import com.pelvanix.model.core.events.nsx.NSXComponentEvent;
import com.pelvanix.model.core.events.nsx.NSXEcmpEdgeDownEvent;
import com.pelvanix.model.core.events.nsx.NSXEdgeBGPNeighbourDownEvent;
import com.pelvanix.model.core.events.nsx.NSXEdgeMtuMismatchEvent;
import com.pelvanix.model.core.events.nsx.NSXEdgeSplitBrainEvent;
import com.pelvanix.model.core.events.nsx.NSXIpV6EnabledEvent;
import com.pelvanix.model.core.events.nsx.NSXNtpServerEvent;
import com.pelvanix.model.core.events.nsx.NSXOspfNeighborDownEvent;
import com.pelvanix.model.core.events.nsx.NSXSysLogServerEvent;
import com.pelvanix.model.core.events.nsx.NSXUnsecureBackupEvent;
import com.pelvanix.model.core.events.nsx.OspfInsecureAuthRouterEvent;
import com.pelvanix.model.core.events.nsxt.NSXIApplianceAvailabilityEvent;
import com.pelvanix.model.core.events.nsxt.NSXTBGPNeighbourStateEvent;
import com.pelvanix.model.core.events.nsxt.NSXTControllerConnectivityDegradedEvent;
import com.pelvanix.model.core.events.nsxt.NSXTControllerConnectivityDownEvent;
import com.pelvanix.model.core.events.nsxt.NSXTDoubleVlanTaggingEvent;
import com.pelvanix.model.core.events.nsxt.NSXTEntityPacketDropEvent;
import com.pelvanix.model.core.events.nsxt.NSXTExcludedVmFlowEvent;
import com.pelvanix.model.core.events.nsxt.NSXTManagerConnectivityDownEvent;
import com.pelvanix.model.core.events.nsxt.NSXTMtuMismatchEvent;
import com.pelvanix.model.core.events.nsxt.NSXTNoTzAttachedOnTnEvent;
import com.pelvanix.model.core.events.nsxt.NSXTNoUplinkConnectivityEvent;
import com.pelvanix.model.core.events.nsxt.NSXTRoutingAdvertisementEvent;
import com.pelvanix.model.core.events.nsxt.NSXTStandaloneHostsWithoutVcEvent;
import com.pelvanix.model.core.events.nsxt.NSXTSwitchIpfixEnabledEvent;
import com.pelvanix.model.core.events.nsxt.NSXTSystemEvent;
import com.pelvanix.model.core.events.nsxt.NSXTVtepDeleteEvent;
import com.pelvanix.model.core.events.velocloud.SDWanLinkTrafficThresholdEvent;
import com.pelvanix.model.core.events.velocloud.VeloCloudEdgeDownEvent;
import com.pelvanix.model.core.events.velocloud.VeloCloudEdgeLocationNotSetEvent;
import com.pelvanix.model.core.events.velocloud.VeloCloudLinkDownEvent;
import com.pelvanix.model.core.events.veriflow.DuplexMismatchEvent;
import com.pelvanix.model.core.events.veriflow.DuplicateIPAddressEvent;
import com.pelvanix.model.core.events.veriflow.DuplicateMacAddressEvent;
import com.pelvanix.model.core.events.veriflow.HSRPConfigurationEvent;
import com.pelvanix.model.core.events.veriflow.HSRPSTPColocationEvent;
import com.pelvanix.model.core.events.veriflow.LinkMtuMismatchEvent;
import com.pelvanix.model.core.events.veriflow.LoopDetectionEvent;
import com.pelvanix.model.core.events.veriflow.NativeVlanMismatchEvent;
import com.pelvanix.model.core.events.veriflow.NativeVlanTaggingMismatchEvent;
import com.pelvanix.model.core.events.veriflow.PortChannelMismatchEvent;
import com.pelvanix.model.core.events.veriflow.PortModeMismatchEvent;
import com.pelvanix.model.core.events.veriflow.PortTrunkMismatchEvent;
import com.pelvanix.model.core.events.veriflow.ReachabilityEvent;
import com.pelvanix.model.core.events.veriflow.STPPathCostMethodInconsistencyEvent;
import com.pelvanix.model.core.events.veriflow.SegmentationEvent;
import com.pelvanix.model.core.events.veriflow.StigAccountPasswdEvent;
import com.pelvanix.model.core.events.veriflow.StigConsolePasswdEvent;
import com.pelvanix.model.core.events.veriflow.StigDefaultPasswdEvent;
import com.pelvanix.model.core.events.veriflow.StigMgmtPasswdEvent;
import com.pelvanix.model.core.events.veriflow.StigPlaintextPasswdEvent;
import com.pelvanix.model.core.events.vmc.VMCEntityLimitExceededBaseEvent;
import com.pelvanix.model.core.layer3.Layer3Network;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.routing.OspfArea;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.genericlb.core.LBCoreVirtualServer;
import com.pelvanix.model.hp.HPInterconnect;
import com.pelvanix.model.pan.core.PANNSXVMSeriesDevice;
import com.pelvanix.model.pan.core.PANPhysicalDevice;
import com.pelvanix.model.vmware.nsx.core.DeviceDistributedRouter;
import com.pelvanix.model.vmware.nsx.core.DistributedRouter;
import com.pelvanix.model.vmware.nsx.core.NSXComponentData;
import com.pelvanix.model.vmware.nsx.core.NSXManager;
import com.pelvanix.model.vmware.nsx.core.SegmentRange;
import com.pelvanix.model.vmware.nsx.core.VmwareVxlanBackingNetwork;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualPortgroupData;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualSwitchData;
import com.pelvanix.model.vmware.vcenter.core.NSXFirewallRuleData;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.model.vmware.vcenter.core.Vmknic;
import com.pelvanix.model.vmware.vcenter.core.VmwareHostDeviceL2Switch;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.storage.metrics.MetricStore;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ma.glasnost.orika.BoundMapperFacade;
import ma.glasnost.orika.CustomConverter;
import ma.glasnost.orika.CustomMapper;
import ma.glasnost.orika.MappingContext;
import ma.glasnost.orika.converter.ConverterFactory;
import ma.glasnost.orika.impl.DefaultMapperFactory;
import ma.glasnost.orika.metadata.Type;

/**
 * All state is static and shared by every caller, so there is one factory and one table per class
 * loader. The three init methods write to that state, and initialize runs them while holding the
 * class lock. After initialize, map and the BaseEvent customizer only read the state. Until
 * initialize has run, the table is empty and every map call takes the generic-facade path.
 */
public final class ConverterRegistry {
    /**
     * Name under which the collection-size converter is registered with the factory's
     * ConverterFactory. The class maps for Cluster, ResourcePool, Datastore and HostData pass this
     * same name to .converter(...), so the literal must match the registration exactly. If it did
     * not, Orika would have no converter under that name to apply to those fields.
     */
    private final static String COLLECTION_SIZE_CONVERTER = "COLLECTION_SIZE_CONVERTER";
    /**
     * Name of the converter from a set of IpAddress to a set of CIDR strings, registered in
     * initEventMappers. No class map in this class refers to it by name, so it is only reachable
     * by a class map that names it explicitly.
     */
    private final static String LS_NETWORK_ADDRESS_CONVERTER = "LS_NETWORK_ADDRESS_CONVERTER";
    /**
     * Name of the converter that reduces a set of gateway strings to a single string: the first
     * element yielded by the set's iterator, or null. It is registered in initNonEventMappers.
     */
    private final static String LS_GATEWAY_CONVERTER = "LS_GATEWAY_CONVERTER";
    /**
     * Name of the converter that joins every gateway string in a set into one bracketed text
     * value. It is registered in initNonEventMappers.
     */
    private final static String ALL_GATEWAYS_CONVERTER = "ALL_GATEWAYS_CONVERTER";
    /**
     * Name of the converter from a ModelKey to its key string. The Reference class map in
     * initEventMappers refers to it, so that converter must be registered under this name before
     * that class map is registered.
     */
    private final static String REFERENCE_CONVERTER = "REFERENCE_CONVERTER";

    /**
     * Guard flag for initialize. It is read and written only inside the synchronized initialize,
     * and it is set to true only after all three init methods have returned. If one of those
     * methods throws, the flag stays false and the next call to initialize runs every registration
     * again from the start.
     */
    private volatile static boolean initialized = false;
    /**
     * Lookup from source class (row) and destination class (column) to a BoundMapperFacade
     * prebuilt for that exact pair. Rows are keyed by concrete classes, and lookups use
     * getClass(), so a subclass never matches its parent's row. Every row the init methods fill
     * holds a single destination column. The BaseEvent customizer depends on that when it picks
     * "the" column for an event.
     */
    private final static Table<Class<?>, Class<?>, BoundMapperFacade> table =
            HashBasedTable.create();
    /**
     * The one Orika factory behind every converter, class map, bound facade and generic facade in
     * this class. It is built when the class loads, before initialize runs. Class maps and
     * converters must be registered on this instance for map, or for the facades built from it, to
     * see them.
     */
    private final static DefaultMapperFactory factory = new DefaultMapperFactory.Builder().build();

    @SuppressWarnings("unchecked")
    public static <S, D> D map(S s, Class<D> dest) {
        // Lookup uses the exact runtime class, not the declared type S, so it is the concrete
        // subtype that must be registered. Guava's HashBasedTable returns null when either the row
        // or the column is absent, which sends the call to the fallback below.
        BoundMapperFacade<S, D> facade = table.get(s.getClass(), dest);
        if (facade != null) {
            // A bound facade is tied to one source/destination pair, so this mapping skips the
            // generic facade's per-call type resolution.
            return facade.map(s);
        }

        // Generic path. It covers every pair registered only through factory.classMap(...)
        // (Cluster, HostData, VirtualMachineData, Reference, BaseEvent and others), because those
        // maps are never put into the table. It also covers every event subclass that has no row
        // of its own.
        return factory.getMapperFacade().map(s, dest);
    }

    /**
     * Registers three converters, then class maps whose fields need renaming or computing, then
     * table facades for entity types. Each class map is registered before anything maps with it.
     * The facades are built with getMapperFacade, which uses whatever class map the factory holds
     * for that pair or generates Orika's by-name default.
     */
    private static void initNonEventMappers() {
        // The converters below are registered by name on this factory-wide ConverterFactory. From
        // then on any class map built from the same factory can refer to them through
        // .converter(name).
        ConverterFactory converterFactory = factory.getConverterFactory();

        // Turns any Collection field into an int count for the UI. For example, a Cluster with 4
        // hosts and a null datastores list maps to numHosts 4 and numDatastores 0. The raw
        // Collection type lets one converter serve lists and sets of any element type.
        converterFactory.registerConverter(COLLECTION_SIZE_CONVERTER,
                new CustomConverter<Collection, Integer>() {
                    @Override
                    public Integer convert(Collection source,
                                           Type<? extends Integer> destinationType) {
                        // A null collection counts as zero, so a source without the field still
                        // maps to a number and does not fail inside the converter.
                        if (source == null) {
                            return 0;
                        }
                        return source.size();
                    }
                });

        // Picks a single gateway from a set. A null or empty set gives null, so the UI field stays
        // empty rather than holding an empty string. With more than one element, the one returned
        // is whichever the set's iterator yields first.
        converterFactory.registerConverter(LS_GATEWAY_CONVERTER,
                new CustomConverter<Set<String>, String>() {
                    @Override
                    public String convert(Set<String> source, Type<? extends String> arg1) {
                        // Checking null before size() keeps the size call from throwing on a
                        // missing set. Either case ends in the same null result.
                        if (source == null || source.size() == 0) {
                            return null;
                        }
                        // With exactly one gateway, this returns that gateway. With several, which
                        // one comes back depends on the set implementation's iteration order.
                        return source.iterator().next();
                    }
                });

        // Renders every gateway in a set as one bracketed string for display. A null or empty set
        // gives "[]". Otherwise each element is written followed by ", " inside the brackets, in
        // the set's iteration order.
        converterFactory.registerConverter(ALL_GATEWAYS_CONVERTER,
                new CustomConverter<Set<String>, String>() {
                    @Override
                    public String convert(Set<String> source, Type<? extends String> arg1) {
                        // The string is built with a StringBuilder, so the number of gateways does
                        // not matter. The opening and closing brackets are appended whether or not
                        // the set has elements.
                        StringBuilder sb = new StringBuilder();
                        sb.append("[");

                        // Only the loop is skipped when source is null. The brackets are still
                        // written, so the result is never null.
                        if(source != null) {
                            for (String gw : source) {
                                sb.append(gw);
                                sb.append(", ");
                            }
                        }

                        sb.append("]");
                        return sb.toString();
                    }
                });

        // Flattens a nested property. The UI's defaultGateway is read from the defaultGateway of
        // the source's routeConfig object, through Orika's dotted path syntax. byDefault then maps
        // every other field whose name matches on both sides. register makes this map visible to
        // the generic facade that map falls back to for VirtualMachineData.
        factory.classMap(VirtualMachineData.class, VirtualMachineDataUI.class)
                .fieldMap("routeConfig.defaultGateway", "defaultGateway")
                .add()
                .byDefault()
                .register();

        // ClusterUI gets counts instead of collections: hosts becomes numHosts and datastores
        // becomes numDatastores, each through the size converter. Each .add() closes one field
        // mapping before the next begins. Cluster has no table row, so map(cluster,
        // ClusterUI.class) reaches this class map through the generic facade.
        factory.classMap(Cluster.class, ClusterUI.class)
                .fieldMap("hosts", "numHosts")
                .converter(COLLECTION_SIZE_CONVERTER)
                .add()
                .fieldMap("datastores", "numDatastores")
                .converter(COLLECTION_SIZE_CONVERTER)
                .add()
                .byDefault()
                .register();

        // ResourcePool's vms collection becomes the numVms count. A null vms list yields 0. The
        // remaining fields map by name.
        factory.classMap(ResourcePool.class, ResourcePoolUI.class)
                .fieldMap("vms", "numVms")
                .converter(COLLECTION_SIZE_CONVERTER)
                .add()
                .byDefault()
                .register();

        // Datastore uses the same vms-to-numVms count as ResourcePool. Its own class map is still
        // needed, because class maps are registered per source/destination pair.
        factory.classMap(Datastore.class, DatastoreUI.class)
                .fieldMap("vms", "numVms")
                .converter(COLLECTION_SIZE_CONVERTER)
                .add()
                .byDefault()
                .register();

        // Renames numOfSwitchPorts to numPorts for this switch type, then maps the remaining
        // same-named fields. The other device types that target BaseSwitchUI below have no such
        // rename of their own.
        factory.classMap(CiscoFex.class, BaseSwitchUI.class)
                .fieldMap("numOfSwitchPorts", "numPorts")
                .add()
                .byDefault()
                .register();

        // HPInterconnect gets the same numOfSwitchPorts-to-numPorts rename as CiscoFex. Sharing
        // the destination BaseSwitchUI does not share the class map, so the rename is repeated
        // here.
        factory.classMap(HPInterconnect.class, BaseSwitchUI.class)
                .fieldMap("numOfSwitchPorts", "numPorts")
                .add()
                .byDefault()
                .register();

        // The host's virtualMachines collection becomes numVms through the size converter.
        // HostData has no table row, so this class map is applied by the generic facade.
        factory.classMap(HostData.class, HostDataUI.class)
                .fieldMap("virtualMachines", "numVms")
                .converter(COLLECTION_SIZE_CONVERTER)
                .add()
                .byDefault()
                .register();

        //convert Folder to simple FolderUI
        table.put(Folder.class, FolderUI.class,
            factory.getMapperFacade(Folder.class, FolderUI.class, false));

        //convert VCManager to VCManagerUI from the model for API.
        table.put(VCManager.class, VCManagerUI.class,
            factory.getMapperFacade(VCManager.class, VCManagerUI.class, false));

        //convert NSXManager to NSXManagerUI.
        table.put(NSXManager.class, NSXManagerUI.class,
            factory.getMapperFacade(NSXManager.class, NSXManagerUI.class, false));

        // L3SwitchManager and UCSManager both target BaseManagerUI. Their rows differ, so both
        // entries coexist in the table. No class map for either pair is registered here, so each
        // facade maps by field name.
        table.put(L3SwitchManager.class, BaseManagerUI.class,
                factory.getMapperFacade(L3SwitchManager.class, BaseManagerUI.class, false));

        // N1KSwitchManager has its own contract type, N1KSwitchManagerUI, rather than the shared
        // BaseManagerUI used by the other two switch managers.
        table.put(N1KSwitchManager.class, N1KSwitchManagerUI.class,
                factory.getMapperFacade(N1KSwitchManager.class, N1KSwitchManagerUI.class, false));

        table.put(UCSManager.class, BaseManagerUI.class,
                factory.getMapperFacade(UCSManager.class, BaseManagerUI.class, false));

        // SecurityGroup and IPSet facades are used by map when callers ask for these exact
        // contract classes. An IPSet subclass would miss this row and go to the generic facade.
        table.put(SecurityGroup.class, SecurityGroupUI.class,
                factory.getMapperFacade(SecurityGroup.class, SecurityGroupUI.class, false));

        table.put(IPSet.class, IPSetUI.class,
                factory.getMapperFacade(IPSet.class, IPSetUI.class, false));

        // Prebuilt facade for ServerRuntime, used by map when the source is exactly a
        // ServerRuntime and the destination is ServerRuntimeUI.
        table.put(ServerRuntime.class, ServerRuntimeUI.class,
                factory.getMapperFacade(ServerRuntime.class, ServerRuntimeUI.class, false));

        // Layer3Network gets a prebuilt by-name facade to Layer3NetworkUI.
        table.put(Layer3Network.class, Layer3NetworkUI.class,
                factory.getMapperFacade(Layer3Network.class, Layer3NetworkUI.class, false));

        // Vnic and VnicUI pair for the bound lookup. Matching is on the exact class, as for every
        // row.
        table.put(Vnic.class, VnicUI.class,
                factory.getMapperFacade(Vnic.class, VnicUI.class, false));

        // IpAddressRange has its own row. The single IpV4Address and IpV6Address types are
        // registered as class maps in registerNonUIMappers instead, so they are reached through
        // the generic facade or as nested properties.
        table.put(IpAddressRange.class, IpAddressRangeUI.class,
                factory.getMapperFacade(IpAddressRange.class, IpAddressRangeUI.class, false));

        // Vlan, DnsConfig and DuplexType each get a one-to-one facade to the contract type of the
        // same base name.
        table.put(Vlan.class, VlanUI.class,
                factory.getMapperFacade(Vlan.class, VlanUI.class, false));

        table.put(DnsConfig.class, DnsConfigUI.class,
                factory.getMapperFacade(DnsConfig.class, DnsConfigUI.class, false));

        table.put(DuplexType.class, DuplexTypeUI.class,
                factory.getMapperFacade(DuplexType.class, DuplexTypeUI.class, false));

        // The three routing types IpRouteConfig, IpRouteEntry and IpRouteTable each get their own
        // row, because map looks up only the exact pair it is asked for.
        table.put(IpRouteConfig.class, IpRouteConfigUI.class,
                factory.getMapperFacade(IpRouteConfig.class, IpRouteConfigUI.class, false));

        table.put(IpRouteEntry.class, IpRouteEntryUI.class,
                factory.getMapperFacade(IpRouteEntry.class, IpRouteEntryUI.class, false));

        table.put(IpRouteTable.class, IpRouteTableUI.class,
                factory.getMapperFacade(IpRouteTable.class, IpRouteTableUI.class, false));

        // Vmknic and DistributedVirtualSwitchData facades map their fields by name into the
        // matching UI contracts.
        table.put(Vmknic.class, VmknicUI.class,
                factory.getMapperFacade(Vmknic.class, VmknicUI.class, false));

        table.put(DistributedVirtualSwitchData.class, DistributedVirtualSwitchDataUI.class,
                factory.getMapperFacade(DistributedVirtualSwitchData.class, DistributedVirtualSwitchDataUI.class, false));

        // The row key is the nested type ILayer2Network.BackingNetworkType itself, so a caller
        // must pass a value whose runtime class is that nested type to hit this entry.
        table.put(ILayer2Network.BackingNetworkType.class, BackingNetworkTypeUI.class,
                factory.getMapperFacade(ILayer2Network.BackingNetworkType.class, BackingNetworkTypeUI.class, false));

        // BackingNetwork targets BackingNetworkUi, with that exact casing. A caller asking for any
        // differently cased class would miss this row.
        table.put(BackingNetwork.class, BackingNetworkUi.class,
                factory.getMapperFacade(BackingNetwork.class, BackingNetworkUi.class, false));

        // VmwareVxlanBackingNetwork has its own row. Because lookup uses the exact class, it does
        // not fall under the BackingNetwork entry above even when its value could be seen as a
        // backing network.
        table.put(VmwareVxlanBackingNetwork.class, VmwareVxlanBackingNetworkUI.class,
                factory.getMapperFacade(VmwareVxlanBackingNetwork.class, VmwareVxlanBackingNetworkUI.class, false));

        // GenericEntity maps to GenericEntityUI only when the runtime class is exactly
        // GenericEntity. Subclasses fall back to the generic facade.
        table.put(GenericEntity.class, GenericEntityUI.class,
                factory.getMapperFacade(GenericEntity.class, GenericEntityUI.class, false));

        // DistributedRouter maps to DistributedRouterUI. DeviceDistributedRouter is a separate row
        // further down with its own contract type.
        table.put(DistributedRouter.class, DistributedRouterUI.class,
                factory.getMapperFacade(DistributedRouter.class, DistributedRouterUI.class, false));

        // The first of several device types that all target BaseSwitchUI. The others are
        // CiscoFabricInterconnectDevice, CiscoN5KDevice, ACISwitch, the two PAN devices and
        // CiscoN2KDevice. Each needs its own row because the table is keyed by exact class. These
        // facades use the factory's by-name mapping for the pair.
        table.put(CiscoL3SwitchDevice.class, BaseSwitchUI.class,
                factory.getMapperFacade(CiscoL3SwitchDevice.class, BaseSwitchUI.class, false));

        table.put(CiscoFabricInterconnectDevice.class, BaseSwitchUI.class,
                factory.getMapperFacade(CiscoFabricInterconnectDevice.class, BaseSwitchUI.class, false));

        table.put(CiscoN5KDevice.class, BaseSwitchUI.class,
                factory.getMapperFacade(CiscoN5KDevice.class, BaseSwitchUI.class, false));

        table.put(ACISwitch.class, BaseSwitchUI.class,
                factory.getMapperFacade(ACISwitch.class, BaseSwitchUI.class, false));

        // Both PAN device types are rendered through the common switch contract BaseSwitchUI.
        table.put(PANPhysicalDevice.class, BaseSwitchUI.class,
                factory.getMapperFacade(PANPhysicalDevice.class, BaseSwitchUI.class, false));

        table.put(PANNSXVMSeriesDevice.class, BaseSwitchUI.class,
                factory.getMapperFacade(PANNSXVMSeriesDevice.class, BaseSwitchUI.class, false));

        table.put(CiscoN2KDevice.class, BaseSwitchUI.class,
                factory.getMapperFacade(CiscoN2KDevice.class, BaseSwitchUI.class, false));

        // AddressFamily facade to AddressFamilyUI.
        table.put(AddressFamily.class, AddressFamilyUI.class,
                factory.getMapperFacade(AddressFamily.class, AddressFamilyUI.class, false));

        // DistributedRouterInterface and RouterInterface both produce RouterInterfaceUI. Each
        // still needs a row, so that map finds a bound facade whichever of the two concrete
        // classes it receives.
        table.put(DistributedRouterInterface.class, RouterInterfaceUI.class,
                factory.getMapperFacade(DistributedRouterInterface.class, RouterInterfaceUI.class, false));

        table.put(RouterInterface.class, RouterInterfaceUI.class,
                factory.getMapperFacade(RouterInterface.class, RouterInterfaceUI.class, false));

        // RouteTable is rendered as StaticRouteTableUI. The destination name differs from the
        // source, so callers must ask for StaticRouteTableUI to hit this row.
        table.put(RouteTable.class, StaticRouteTableUI.class,
                factory.getMapperFacade(RouteTable.class, StaticRouteTableUI.class, false));

        // StaticRoutingInstance and StaticRoute map by name into their UI contracts.
        table.put(StaticRoutingInstance.class, StaticRoutingInstanceUI.class,
                factory.getMapperFacade(StaticRoutingInstance.class, StaticRoutingInstanceUI.class, false));

        table.put(StaticRoute.class, StaticRouteUI.class,
                factory.getMapperFacade(StaticRoute.class, StaticRouteUI.class, false));

        table.put(CiscoN2KDevice.class, BaseSwitchUI.class,
                factory.getMapperFacade(CiscoN2KDevice.class, BaseSwitchUI.class, false));

        // ServiceGroup and Service each map to their own contract type.
        table.put(ServiceGroup.class, ServiceGroupUI.class,
                factory.getMapperFacade(ServiceGroup.class, ServiceGroupUI.class, false));

        table.put(Service.class, ServiceUI.class,
                factory.getMapperFacade(Service.class, ServiceUI.class, false));

        // DeviceDistributedRouter gets its own row and contract, separate from the
        // DistributedRouter entry.
        table.put(DeviceDistributedRouter.class, DeviceDistributedRouterUI.class,
                factory.getMapperFacade(DeviceDistributedRouter.class, DeviceDistributedRouterUI.class, false));

        // The row key is the nested MetricStore.MetricPoint type, which maps to MetricPointUI.
        table.put(MetricStore.MetricPoint.class, MetricPointUI.class,
                factory.getMapperFacade(MetricStore.MetricPoint.class, MetricPointUI.class, false));

        // DistributedVirtualPortgroupData maps to its UI contract by field name.
        table.put(DistributedVirtualPortgroupData.class, DistributedVirtualPortgroupDataUI.class,
                factory.getMapperFacade(DistributedVirtualPortgroupData.class, DistributedVirtualPortgroupDataUI.class, false));

        // VmwareHostDeviceL2Switch is rendered as VmwareDeviceL2SwitchUI, so callers must request
        // that exact destination class.
        table.put(VmwareHostDeviceL2Switch.class, VmwareDeviceL2SwitchUI.class,
                factory.getMapperFacade(VmwareHostDeviceL2Switch.class, VmwareDeviceL2SwitchUI.class, false));

        // The nested ISwitchPort.ConnectionType is the row key, with ConnectionTypeUI as its
        // column.
        table.put(ISwitchPort.ConnectionType.class, ConnectionTypeUI.class,
                factory.getMapperFacade(ISwitchPort.ConnectionType.class, ConnectionTypeUI.class, false));

        // SwitchPort and BundledSwitchPort share the SwitchPortUI column. The bundled type needs
        // its own row because the lookup never walks up a class hierarchy.
        table.put(SwitchPort.class, SwitchPortUI.class, 
                factory.getMapperFacade(SwitchPort.class, SwitchPortUI.class, false));

        table.put(BundledSwitchPort.class, SwitchPortUI.class,
                factory.getMapperFacade(BundledSwitchPort.class, SwitchPortUI.class, false));

        // CiscoVirtualSwitchDomain is rendered as VirtualSwitchDomainUI.
        table.put(CiscoVirtualSwitchDomain.class, VirtualSwitchDomainUI.class,
                factory.getMapperFacade(CiscoVirtualSwitchDomain.class, VirtualSwitchDomainUI.class, false));

        // NSXFirewallRuleData maps to FirewallRuleDataUI. Callers must ask for FirewallRuleDataUI,
        // since that is the column this row is stored under.
        table.put(NSXFirewallRuleData.class, FirewallRuleDataUI.class,
                factory.getMapperFacade(NSXFirewallRuleData.class,
                        FirewallRuleDataUI.class, false));

        // UnknownEntity maps to UnknownEntityUI by field name.
        table.put(UnknownEntity.class, UnknownEntityUI.class,
                factory
                        .getMapperFacade(UnknownEntity.class, UnknownEntityUI.class, false));

        // LogicalRouter is rendered through BaseRouterUI.
        table.put(LogicalRouter.class, BaseRouterUI.class,
                factory.getMapperFacade(LogicalRouter.class, BaseRouterUI.class, false));
        
        // register map for user defined subnet
        table.put(UserDefinedSubnet.class, UserDefinedSubnetUI.class,
                factory.getMapperFacade(UserDefinedSubnet.class,
                        UserDefinedSubnetUI.class, false));

        // LBCoreVirtualServer is rendered as LBVirtualServerEntityUI.
        table.put(LBCoreVirtualServer.class, LBVirtualServerEntityUI.class,
                factory.getMapperFacade(LBCoreVirtualServer.class, LBVirtualServerEntityUI.class, false));
    }

    /**
     * Registers by-name class maps for value types and nested parts, and adds nothing to the
     * table. They take effect through the generic facade and wherever Orika maps a field of one of
     * these types inside a larger object. initialize calls this method first, so these maps are in
     * the factory before initEventMappers builds its first bound facade.
     */
    private static void registerNonUIMappers() {
        // NSXComponentData to NSXComponentDataUI, with every same-named field copied.
        factory.classMap(NSXComponentData.class, NSXComponentDataUI.class)
               .byDefault()
               .register();

        // NetworkConnection and GroupCount are plain by-name maps with no renamed or converted
        // fields.
        factory.classMap(NetworkConnection.class, NetworkConnectionUI.class)
                .byDefault()
                .register();

        factory.classMap(GroupCount.class, GroupCountUI.class)
                .byDefault()
                .register();

        // Source and destination here are the same nested type,
        // VtepConfigurationFaultEvent.VtepFaultType, so this map is registered for same-type
        // mapping of that value.
        factory.classMap(VtepConfigurationFaultEvent.VtepFaultType.class, VtepConfigurationFaultEvent.VtepFaultType.class)
                .byDefault()
                .register();

        // Authentication to AuthenticationUI, and OspfArea to OspfAreaUI below, map by field name.
        factory.classMap(Authentication.class, AuthenticationUI.class)
                .byDefault()
                .register();

        factory.classMap(OspfArea.class, OspfAreaUI.class)
                .byDefault()
                .register();

        // PropertyBag is mapped to itself. The same applies to PropertyValue just below.
        factory.classMap(PropertyBag.class, PropertyBag.class)
                .byDefault()
                .register();

        factory.classMap(PropertyValue.class, PropertyValue.class)
                .byDefault()
                .register();

        // IPv4 and IPv6 addresses have separate pairs: IpV4Address goes to IpAddressUI, and
        // IpV6Address goes to IpV6AddressUI.
        factory.classMap(IpV4Address.class, IpAddressUI.class)
                .byDefault()
                .register();

        factory.classMap(IpV6Address.class, IpV6AddressUI.class)
                .byDefault()
                .register();

        // MtuInterfaceMap, a type from the NSX events package, maps by name into
        // MtuInterfaceMapUI.
        factory.classMap(MtuInterfaceMap.class, MtuInterfaceMapUI.class)
                .byDefault()
                .register();

        // PropertyChange to PropertyChangeUI, both by field name.
        factory.classMap(PropertyChange.class, PropertyChangeUI.class)
                .byDefault()
                .register();

        // IPSetAssociation and SubnetHostGroupCount map by name into their contracts.
        factory.classMap(IPSetAssociation.class, IPSetAssociationUI.class)
                .byDefault()
                .register();

        factory.classMap(SubnetHostGroupCount.class, SubnetHostGroupCountUI.class)
                .byDefault()
                .register();

        // OneToManyAssociation maps by field name into its UI contract.
        factory.classMap(OneToManyAssociation.class, OneToManyAssociationUI.class)
                .byDefault()
                .register();

        // SegmentRange and Range each get a by-name map into their own range contract.
        factory.classMap(SegmentRange.class, SegmentRangeUI.class)
                .byDefault()
                .register();

        factory.classMap(Range.class, RangeUI.class)
               .byDefault()
               .register();

        // ManagerSegmentAssociation maps by name into ManagerSegmentAssociationUI.
        factory.classMap(ManagerSegmentAssociation.class,
                ManagerSegmentAssociationUI.class)
               .byDefault()
               .register();
    }

    /**
     * Registers two converters, the BaseEvent-to-EventDataUI wrapper map with its customizer, and
     * the Reference map. It then fills the table with one facade per concrete event class. The
     * customizer reads the table only when a mapping runs, so rows added later in this method are
     * still seen by it.
     */
    private static void initEventMappers() {
        // The converters registered below join those of initNonEventMappers in the same
        // factory-wide ConverterFactory.
        ConverterFactory converterFactory = factory.getConverterFactory();
        // Converts a ModelKey to the string returned by getKey(). A null key gives a null string
        // instead of failing.
        converterFactory.registerConverter(REFERENCE_CONVERTER,
                new CustomConverter<ModelKey, String>() {
                    @Override
                    public String convert(ModelKey source, Type<? extends String> arg1) {
                        return source == null ? null : source.getKey();
                    }
                });

        // Converts a set of IpAddress into a new HashSet of their CIDR strings. A null source
        // gives an empty set, not null. Two addresses with equal CIDR text collapse into one
        // entry, and the source order is not kept.
        converterFactory.registerConverter(LS_NETWORK_ADDRESS_CONVERTER,
                new CustomConverter<Set<com.pelvanix.model.core.IpAddress>, Set<String>>() {
                    @Override
                    public Set<String> convert(Set<IpAddress> source, Type<? extends Set<String>> arg1) {
                        Set<String> cidrs = new HashSet<>();
                        if(source != null) {
                            for(IpAddress ip: source) {
                                cidrs.add(ip.getCidr());
                            }
                        }
                        return cidrs;
                    }
                });

        // Wraps any BaseEvent in an EventDataUI. byDefault maps the same-named fields, and the
        // customizer below builds the typed event contract that becomes the wrapper's value. No
        // table row has EventDataUI as its column, so map(event, EventDataUI.class) reaches this
        // class map through the generic facade.
        factory.classMap(BaseEvent.class, EventDataUI.class)
                .customize(new CustomMapper<BaseEvent, EventDataUI>() {
                    @Override
                    public void mapAtoB(BaseEvent baseEvent, EventDataUI eventDataUI, MappingContext context) {
                        super.mapAtoB(baseEvent, eventDataUI, context);

                        // Row lookup uses the event's exact runtime class. An event type with no
                        // table entry gets an empty row here, not null.
                        Map<Class<?>, BoundMapperFacade> row = table.row(baseEvent.getClass());

                        Class<?> selected = null;

                        // Takes the first destination that is not the plain EventBaseUI. Every row
                        // filled in this class holds one column, so this picks that column. For
                        // example, a VlanMembershipChangeEvent selects MembershipChangeEventUI.
                        for (Map.Entry<Class<?>, BoundMapperFacade> entry : row.entrySet()) {
                            if (!entry.getKey().equals(EventBaseUI.class)) {
                                selected = entry.getKey();
                                break;
                            }
                        }

                        // An event class with no row, such as a subclass of a registered event,
                        // ends with EventBaseUI as its destination.
                        if (selected == null) {
                            selected = EventBaseUI.class;
                        }

                        EventBaseUI e = null;

                        // The second lookup returns null when the row was empty. That case is sent
                        // to the generic facade below.
                        BoundMapperFacade boundMapperFacade = table.get(baseEvent.getClass(), selected);

                        if (boundMapperFacade != null) {
                            // The cast requires every column type used for an event row to be an
                            // EventBaseUI. A column of any other type would make the cast throw
                            // ClassCastException.
                            e = (EventBaseUI) boundMapperFacade.map(baseEvent);
                        } else {
                            // The generic facade maps into the selected class using the registered
                            // class maps, or Orika's by-name default when none is registered.
                            e = (EventBaseUI) factory.getMapperFacade().map(baseEvent, selected);
                        }

                        // The entity type is set after mapping, so it replaces whatever value the
                        // facade copied, using what BaseEvent.getSimpleType returns for the
                        // event's own entity type.
                        e.setEntityType(BaseEvent.getSimpleType(baseEvent.getEntityType()));
                        // The typed contract becomes the wrapper's value. The wrapper's own key,
                        // timestamp and admin state are then taken from the source event.
                        eventDataUI.setValue(e);
                        // A null model key gives a null key string instead of a
                        // NullPointerException.
                        eventDataUI.setModelKey(baseEvent.getModelKey() != null ?
                                baseEvent.getModelKey().getKey() : null);
                        eventDataUI.setTimestamp(baseEvent.getTimestampInMs());
                        eventDataUI.setAdminState(baseEvent.getAdminState());
                    }
                })
                .byDefault()
                .register();

        // modelKey becomes its string key through REFERENCE_CONVERTER, which is registered just
        // above, so the name resolves. name is mapped explicitly, and byDefault then maps any
        // other same-named fields.
        factory.classMap(Reference.class, ReferenceUI.class)
                .fieldMap("modelKey", "modelKey")
                .converter(REFERENCE_CONVERTER)
                .add()
                .fieldMap("name", "name")
                .add()
                .byDefault()
                .register();

        // register events in this table
        table.put(NSXComponentEvent.class, NSXComponentEventUI.class,
                factory.getMapperFacade(NSXComponentEvent.class, NSXComponentEventUI.class, false));

        // The NSX backup rows, NSXBackupNotRecordedEvent through NSXBackupEvent, each pair one
        // concrete event class with its own contract. Because lookup is by exact class, the
        // NSXBackupEvent row does not cover the more specific backup events, so each needs its own
        // row.
        table.put(NSXBackupNotRecordedEvent.class, NSXBackupNotRecordedEventUI.class,
                factory.getMapperFacade(NSXBackupNotRecordedEvent.class, NSXBackupNotRecordedEventUI.class, false));

        table.put(NSXBackupSystemEventsExcludedEvent.class, NSXBackupSystemEventsExcludedEventUI.class,
                factory.getMapperFacade(NSXBackupSystemEventsExcludedEvent.class, NSXBackupSystemEventsExcludedEventUI.class, false));

        table.put(NSXBackupNotScheduledEvent.class, NSXBackupNotScheduledEventUI.class,
                factory.getMapperFacade(NSXBackupNotScheduledEvent.class, NSXBackupNotScheduledEventUI.class, false));

        table.put(NSXBackupAuditLogExcludedEvent.class, NSXBackupAuditLogExcludedEventUI.class,
                factory.getMapperFacade(NSXBackupAuditLogExcludedEvent.class, NSXBackupAuditLogExcludedEventUI.class, false));

        table.put(NSXUnsecureBackupEvent.class, NSXUnsecureBackupEventUI.class,
                factory.getMapperFacade(NSXUnsecureBackupEvent.class, NSXUnsecureBackupEventUI.class, false));

        table.put(NSXBackupEvent.class, NSXBackupEventUI.class,
                factory.getMapperFacade(NSXBackupEvent.class, NSXBackupEventUI.class, false));

        // NTP, syslog and controller-syslog server events each map to a contract of the same base
        // name.
        table.put(NSXNtpServerEvent.class, NSXNtpServerEventUI.class,
                factory.getMapperFacade(NSXNtpServerEvent.class, NSXNtpServerEventUI.class, false));
        
        table.put(NSXSysLogServerEvent.class, NSXSysLogServerEventUI.class,
                factory.getMapperFacade(NSXSysLogServerEvent.class, NSXSysLogServerEventUI.class, false));
        
        table.put(ControllerSysLogServerEvent.class, ControllerSysLogServerEventUI.class,
                factory.getMapperFacade(ControllerSysLogServerEvent.class, ControllerSysLogServerEventUI.class, false));
        
        // NSXIpV6EnabledEvent gets a prebuilt facade so the customizer can find its contract,
        // NSXIpV6EnabledEventUI.
        table.put(NSXIpV6EnabledEvent.class, NSXIpV6EnabledEventUI.class,
                factory.getMapperFacade(NSXIpV6EnabledEvent.class, NSXIpV6EnabledEventUI.class, false));
        
        // The NSX edge events for ECMP edge down, MTU mismatch, OSPF neighbour down, split brain
        // and BGP neighbour down are each registered one-to-one.
        table.put(NSXEcmpEdgeDownEvent.class, NSXEcmpEdgeDownEventUI.class,
                factory.getMapperFacade(NSXEcmpEdgeDownEvent.class, NSXEcmpEdgeDownEventUI.class, false));
        
        table.put(NSXEdgeMtuMismatchEvent.class, NSXEdgeMtuMismatchEventUI.class,
                factory.getMapperFacade(NSXEdgeMtuMismatchEvent.class, NSXEdgeMtuMismatchEventUI.class, false));
        
        table.put(NSXOspfNeighborDownEvent.class, NSXOspfNeighborDownEventUI.class,
                factory.getMapperFacade(NSXOspfNeighborDownEvent.class, NSXOspfNeighborDownEventUI.class, false));
        
        table.put(NSXEdgeSplitBrainEvent.class, NSXEdgeSplitBrainEventUI.class,
                factory.getMapperFacade(NSXEdgeSplitBrainEvent.class, NSXEdgeSplitBrainEventUI.class, false));
        
        table.put(NSXEdgeBGPNeighbourDownEvent.class, NSXEdgeBGPNeighbourDownEventUI.class,
                factory.getMapperFacade(NSXEdgeBGPNeighbourDownEvent.class, NSXEdgeBGPNeighbourDownEventUI.class, false));
        
        // The three module events each map to their own contract for connection failure, not
        // loaded and unhealthy.
        table.put(ModuleNetworkConnectionFailureEvent.class, ModuleNetworkConnectionFailureEventUI.class,
                factory.getMapperFacade(ModuleNetworkConnectionFailureEvent.class, ModuleNetworkConnectionFailureEventUI.class, false));
        
        table.put(ModuleNotLoadedEvent.class, ModuleNotLoadedEventUI.class,
                factory.getMapperFacade(ModuleNotLoadedEvent.class, ModuleNotLoadedEventUI.class, false));
        
        table.put(ModuleUnhealthyEvent.class, ModuleUnhealthyEventUI.class,
                factory.getMapperFacade(ModuleUnhealthyEvent.class, ModuleUnhealthyEventUI.class, false));
        
        // HostNetworkControlPlaneNotSyncedEvent goes to its matching contract. The related
        // mismatch and connection-failure events are registered further down.
        table.put(HostNetworkControlPlaneNotSyncedEvent.class, HostNetworkControlPlaneNotSyncedEventUI.class,
                factory.getMapperFacade(HostNetworkControlPlaneNotSyncedEvent.class, HostNetworkControlPlaneNotSyncedEventUI.class, false));
        
        // VirtualDistributedRoutingEvent maps to its matching contract.
        table.put(VirtualDistributedRoutingEvent.class, VirtualDistributedRoutingEventUI.class,
                factory.getMapperFacade(VirtualDistributedRoutingEvent.class, VirtualDistributedRoutingEventUI.class, false));
        
        // The edge VM events for not responding, unhealthy and communication failure each get a
        // row.
        table.put(EdgeVMNotRespondingEvent.class, EdgeVMNotRespondingEventUI.class,
                factory.getMapperFacade(EdgeVMNotRespondingEvent.class, EdgeVMNotRespondingEventUI.class, false));
        
        table.put(EdgeUnhealthyEvent.class, EdgeUnhealthyEventUI.class,
                factory.getMapperFacade(EdgeUnhealthyEvent.class, EdgeUnhealthyEventUI.class, false));
        
        table.put(EdgeVMCommunicationFailureEvent.class, EdgeVMCommunicationFailureEventUI.class,
                factory.getMapperFacade(EdgeVMCommunicationFailureEvent.class, EdgeVMCommunicationFailureEventUI.class, false));
        
        // EntityPropertiesChangeEventUI is the shared column for many property-change events. Each
        // event class still needs its own row, because the customizer finds the column only
        // through the event's exact class.
        table.put(EntityPropertiesChangeEvent.class, EntityPropertiesChangeEventUI.class,
                factory.getMapperFacade(EntityPropertiesChangeEvent.class, EntityPropertiesChangeEventUI.class, false));
        
        // IPSet, SecurityGroup, SecurityTag and FirewallRule property changes all render as the
        // shared EntityPropertiesChangeEventUI.
        table.put(IPSetPropertiesChangeEvent.class, EntityPropertiesChangeEventUI.class,
                factory.getMapperFacade(IPSetPropertiesChangeEvent.class, EntityPropertiesChangeEventUI.class, false));
        
        table.put(SecurityGroupPropertiesChangeEvent.class, EntityPropertiesChangeEventUI.class,
                factory.getMapperFacade(SecurityGroupPropertiesChangeEvent.class, EntityPropertiesChangeEventUI.class, false));
        
        table.put(SecurityTagPropertiesChangeEvent.class, EntityPropertiesChangeEventUI.class,
                factory.getMapperFacade(SecurityTagPropertiesChangeEvent.class, EntityPropertiesChangeEventUI.class, false));
        
        table.put(FirewallRulePropertiesChangeEvent.class, EntityPropertiesChangeEventUI.class,
                factory.getMapperFacade(FirewallRulePropertiesChangeEvent.class, EntityPropertiesChangeEventUI.class, false));
        
        // Delete and discovery change events map to their own contracts.
        table.put(DeleteChangeEvent.class, DeleteChangeEventUI.class,
                factory.getMapperFacade(DeleteChangeEvent.class, DeleteChangeEventUI.class, false));
        
        table.put(EntityDiscoveryChangeEvent.class, EntityDiscoveryChangeEventUI.class,
                factory.getMapperFacade(EntityDiscoveryChangeEvent.class, EntityDiscoveryChangeEventUI.class, false));
        
        // AWSEntityLimitEvent maps to AWSEntityLimitEventUI.
        table.put(AWSEntityLimitEvent.class, AWSEntityLimitEventUI.class,
                factory.getMapperFacade(AWSEntityLimitEvent.class, AWSEntityLimitEventUI.class, false));
        
        // IP address changes and vMotion events each map to their own contract.
        table.put(IpAddressChangeEvent.class, IpAddressChangeEventUI.class,
                factory.getMapperFacade(IpAddressChangeEvent.class, IpAddressChangeEventUI.class, false));
        
        table.put(VMotionEvent.class, VMotionEventUI.class,
                factory.getMapperFacade(VMotionEvent.class, VMotionEventUI.class, false));
        
        // The L2 gateway and L2 network events for address anomaly, diameter exceeded and uplink
        // missing are registered one-to-one.
        table.put(L2GatewayAnomalyEvent.class, L2GatewayAnomalyEventUI.class,
                factory.getMapperFacade(L2GatewayAnomalyEvent.class, L2GatewayAnomalyEventUI.class,false));

        table.put(L2NetworkAddressAnomalyEvent.class, L2NetworkAddressAnomalyEventUI.class,
                factory.getMapperFacade(L2NetworkAddressAnomalyEvent.class, L2NetworkAddressAnomalyEventUI.class, false));

        table.put(L2NetworkDiameterExceededEvent.class, L2NetworkDiameterExceededEventUI.class,
                factory.getMapperFacade(L2NetworkDiameterExceededEvent.class, L2NetworkDiameterExceededEventUI.class, false));

        table.put(L2NetworkUplinkMissingEvent.class, L2NetworkUplinkMissingEventUI.class,
                factory.getMapperFacade(L2NetworkUplinkMissingEvent.class, L2NetworkUplinkMissingEventUI.class, false));

        // MTUMismatchEvent and FirewallRuleMaskEvent get prebuilt facades into their matching
        // contracts.
        table.put(MTUMismatchEvent.class, MTUMismatchEventUI.class,
                   factory.getMapperFacade(MTUMismatchEvent.class,
                           MTUMismatchEventUI.class, false));

        table.put(FirewallRuleMaskEvent.class, FirewallRuleMaskEventUI.class,
                factory.getMapperFacade(FirewallRuleMaskEvent.class,
                        FirewallRuleMaskEventUI.class, false));

        // The distributed firewall apply events for host and VM each have their own contract.
        table.put(DistributedFirewallApplyHostEvent.class, DistributedFirewallApplyHostEventUI.class,
                   factory.getMapperFacade(DistributedFirewallApplyHostEvent.class,
                           DistributedFirewallApplyHostEventUI.class, false));

        table.put(DistributedFirewallApplyVMEvent.class, DistributedFirewallApplyVMEventUI.class,
                   factory.getMapperFacade(DistributedFirewallApplyVMEvent.class,
                           DistributedFirewallApplyVMEventUI.class, false));

        // FeatureImpactedEvent, VTEPMissingEvent and L2NetworkWithNoVMsEvent map one-to-one.
        table.put(FeatureImpactedEvent.class, FeatureImpactedEventUI.class,
                   factory.getMapperFacade(FeatureImpactedEvent.class,
                           FeatureImpactedEventUI.class, false));

        table.put(VTEPMissingEvent.class, VTEPMissingEventUI.class,
                   factory.getMapperFacade(VTEPMissingEvent.class,
                           VTEPMissingEventUI.class, false));

        table.put(L2NetworkWithNoVMsEvent.class, L2NetworkWithNoVMsEventUI.class,
                   factory.getMapperFacade(L2NetworkWithNoVMsEvent.class,
                           L2NetworkWithNoVMsEventUI.class, false));

        // VtepFailedPingEvent maps to its matching contract.
        table.put(VtepFailedPingEvent.class, VtepFailedPingEventUI.class,
                   factory.getMapperFacade(VtepFailedPingEvent.class,
                           VtepFailedPingEventUI.class, false));

        // The source class is named VMWithMulipleVnicsOnSameL2Event and its contract
        // VMWithMultipleVnicsOnSameL2EventUI, so the two class names differ in spelling.
        table.put(VMWithMulipleVnicsOnSameL2Event.class, VMWithMultipleVnicsOnSameL2EventUI.class,
                   factory.getMapperFacade(VMWithMulipleVnicsOnSameL2Event.class,
                           VMWithMultipleVnicsOnSameL2EventUI.class, false));

        // IP set definition mismatch, VTEP count mismatch, VTEP subnet mismatch and VTEP
        // configuration fault events each map one-to-one. The fault type nested in the last one
        // has its own class map in registerNonUIMappers.
        table.put(IPSetDefinitionMismatchEvent.class, IPSetDefinitionMismatchEventUI.class,
                   factory.getMapperFacade(IPSetDefinitionMismatchEvent.class,
                           IPSetDefinitionMismatchEventUI.class, false));

        table.put(VtepCountMismatchEvent.class, VtepCountMismatchEventUI.class,
                   factory.getMapperFacade(VtepCountMismatchEvent.class,
                           VtepCountMismatchEventUI.class, false));

        table.put(VtepSubnetMismatchEvent.class, VtepSubnetMismatchEventUI.class,
                   factory.getMapperFacade(VtepSubnetMismatchEvent.class,
                           VtepSubnetMismatchEventUI.class, false));

        table.put(VtepConfigurationFaultEvent.class, VtepConfigurationFaultEventUI.class,
                   factory.getMapperFacade(VtepConfigurationFaultEvent.class,
                           VtepConfigurationFaultEventUI.class, false));

        // The DLR and edge network reachability events map into separate contracts.
        table.put(DLRNetworksNotReachableEvent.class, DLRNetworksNotReachableEventUI.class,
                   factory.getMapperFacade(DLRNetworksNotReachableEvent.class,
                           DLRNetworksNotReachableEventUI.class, false));

        table.put(EdgeNetworksNotReachableEvent.class, EdgeNetworksNotReachableEventUI.class,
                   factory.getMapperFacade(EdgeNetworksNotReachableEvent.class,
                           EdgeNetworksNotReachableEventUI.class, false));

        // OSPF configuration mismatch and service VM health events are registered one-to-one.
        table.put(OspfConfigurationMismatchEvent.class, OspfConfigurationMismatchEventUI.class,
                   factory.getMapperFacade(OspfConfigurationMismatchEvent.class,
                           OspfConfigurationMismatchEventUI.class, false));

        table.put(ServiceVMNotHealthyEvent.class, ServiceVMNotHealthyEventUI.class,
                   factory.getMapperFacade(ServiceVMNotHealthyEvent.class,
                           ServiceVMNotHealthyEventUI.class, false));

        // The four NSX controller events for cluster majority, deployed count, controllers on the
        // same host and not-active count each have a contract.
        table.put(NSXControllerClusterMajorityEvent.class, NSXControllerClusterMajorityEventUI.class,
                factory.getMapperFacade(NSXControllerClusterMajorityEvent.class,
                        NSXControllerClusterMajorityEventUI.class, false));

        table.put(NSXControllersDeployedCountEvent.class, NSXControllersDeployedCountEventUI.class,
                factory.getMapperFacade(NSXControllersDeployedCountEvent.class,
                        NSXControllersDeployedCountEventUI.class, false));

        table.put(NSXControllersOnSameHostEvent.class, NSXControllersOnSameHostEventUI.class,
                factory.getMapperFacade(NSXControllersOnSameHostEvent.class,
                        NSXControllersOnSameHostEventUI.class, false));

        table.put(NSXControllerNotActiveCountEvent.class, NSXControllerNotActiveCountEventUI.class,
                factory.getMapperFacade(NSXControllerNotActiveCountEvent.class,
                        NSXControllerNotActiveCountEventUI.class, false));

        // The edge deployment and HA events for not deployed, not HA, HA not configured,
        // interfaces down and missing OSPF area mapping are registered one-to-one.
        table.put(EdgeNotDeployedEvent.class, EdgeNotDeployedEventUI.class,
                   factory.getMapperFacade(EdgeNotDeployedEvent.class,
                           EdgeNotDeployedEventUI.class, false));

        table.put(EdgeNotHAEvent.class, EdgeNotHAEventUI.class,
                   factory.getMapperFacade(EdgeNotHAEvent.class,
                           EdgeNotHAEventUI.class, false));

        table.put(EdgeHANotConfiguredEvent.class, EdgeHANotConfiguredEventUI.class,
                   factory.getMapperFacade(EdgeHANotConfiguredEvent.class,
                           EdgeHANotConfiguredEventUI.class, false));

        table.put(EdgeInterfacesDownEvent.class, EdgeInterfacesDownEventUI.class,
                   factory.getMapperFacade(EdgeInterfacesDownEvent.class,
                           EdgeInterfacesDownEventUI.class, false));

        table.put(EdgeMissingInterfaceOSPFAreaMappingEvent.class, EdgeMissingInterfaceOSPFAreaMappingEventUI.class,
                   factory.getMapperFacade(EdgeMissingInterfaceOSPFAreaMappingEvent.class,
                           EdgeMissingInterfaceOSPFAreaMappingEventUI.class, false));

        // OspfInsecureAuthRouterEvent maps to its contract.
        table.put(OspfInsecureAuthRouterEvent.class, OspfInsecureAuthRouterEventUI.class,
                factory.getMapperFacade(OspfInsecureAuthRouterEvent.class,
                        OspfInsecureAuthRouterEventUI.class, false));

        // NSX-T standalone host and vCenter-not-added events get rows. Re-putting the same row and
        // column pair only replaces the stored facade.
        table.put(NSXTStandaloneHostsEvent.class, NSXTStandaloneHostsEventUI.class,
                factory.getMapperFacade(NSXTStandaloneHostsEvent.class,
                        NSXTStandaloneHostsEventUI.class, false));

        table.put(NSXTVcNotAddedEvent.class, NSXTVcNotAddedEventUI.class,
                factory.getMapperFacade(NSXTVcNotAddedEvent.class,
                        NSXTVcNotAddedEventUI.class, false));

        // NSXTBGPNeighbourStateEvent maps to its matching contract.
        table.put(NSXTBGPNeighbourStateEvent.class, NSXTBGPNeighbourStateEventUI.class,
                factory.getMapperFacade(NSXTBGPNeighbourStateEvent.class,
                        NSXTBGPNeighbourStateEventUI.class, false));

        table.put(NSXTVcNotAddedEvent.class, NSXTVcNotAddedEventUI.class,
                factory.getMapperFacade(NSXTVcNotAddedEvent.class,
                        NSXTVcNotAddedEventUI.class, false));

        table.put(NSXTVcNotAddedEvent.class, NSXTVcNotAddedEventUI.class,
                factory.getMapperFacade(NSXTVcNotAddedEvent.class,
                        NSXTVcNotAddedEventUI.class, false));

        // NSXTSystemEvent maps to its contract. NSX-T events without a row of their own get
        // EventBaseUI in the customizer.
        table.put(NSXTSystemEvent.class, NSXTSystemEventUI.class,
                factory.getMapperFacade(NSXTSystemEvent.class,
                        NSXTSystemEventUI.class, false));

        // KubernetesBaseEvent is rendered as K8SBaseEventUI, a contract name that differs from the
        // source class.
        table.put(KubernetesBaseEvent.class, K8SBaseEventUI.class,
                factory.getMapperFacade(KubernetesBaseEvent.class,
                        K8SBaseEventUI.class, false));

        // The NSX-T manager and controller connectivity events, for manager down, controller
        // degraded and controller down, each map one-to-one.
        table.put(NSXTManagerConnectivityDownEvent.class, NSXTManagerConnectivityDownEventUI.class,
                factory.getMapperFacade(NSXTManagerConnectivityDownEvent.class,
                        NSXTManagerConnectivityDownEventUI.class, false));

        table.put(NSXTControllerConnectivityDegradedEvent.class, NSXTControllerConnectivityDegradedEventUI.class,
                factory.getMapperFacade(NSXTControllerConnectivityDegradedEvent.class,
                        NSXTControllerConnectivityDegradedEventUI.class, false));

        table.put(NSXTControllerConnectivityDownEvent.class, NSXTControllerConnectivityDownEventUI.class,
                factory.getMapperFacade(NSXTControllerConnectivityDownEvent.class,
                        NSXTControllerConnectivityDownEventUI.class, false));

        // The NSXTBaseEvent row matches only when the runtime class is exactly NSXTBaseEvent.
        // Subclasses use their own rows or fall back to EventBaseUI.
        table.put(NSXTBaseEvent.class, NSXTEventUI.class,
                factory.getMapperFacade(NSXTBaseEvent.class,
                        NSXTEventUI.class, false));

        // Appliance availability and the NSX-T MTU, uplink, double VLAN tagging, IPFIX, routing
        // advertisement, VTEP delete and transport-zone events are registered one-to-one.
        table.put(NSXIApplianceAvailabilityEvent.class, NSXIApplianceAvailabilityEventUI.class,
                factory.getMapperFacade(NSXIApplianceAvailabilityEvent.class,
                        NSXIApplianceAvailabilityEventUI.class, false));

        table.put(NSXTMtuMismatchEvent.class, NSXTMtuMismatchEventUI.class,
                factory.getMapperFacade(NSXTMtuMismatchEvent.class,
                        NSXTMtuMismatchEventUI.class, false));

        table.put(NSXTNoUplinkConnectivityEvent.class, NSXTNoUplinkConnectivityEventUI.class,
                factory.getMapperFacade(NSXTNoUplinkConnectivityEvent.class,
                        NSXTNoUplinkConnectivityEventUI.class, false));

        table.put(NSXTDoubleVlanTaggingEvent.class, NSXTDoubleVlanTaggingEventUI.class,
                factory.getMapperFacade(NSXTDoubleVlanTaggingEvent.class,
                        NSXTDoubleVlanTaggingEventUI.class, false));

        table.put(NSXTSwitchIpfixEnabledEvent.class, NSXTSwitchIpfixEnabledEventUI.class,
                factory.getMapperFacade(NSXTSwitchIpfixEnabledEvent.class,
                        NSXTSwitchIpfixEnabledEventUI.class, false));

        table.put(NSXTRoutingAdvertisementEvent.class, NSXTRoutingAdvertisementEventUI.class,
                factory.getMapperFacade(NSXTRoutingAdvertisementEvent.class,
                        NSXTRoutingAdvertisementEventUI.class, false));

        table.put(NSXTVtepDeleteEvent.class, NSXTVtepDeleteEventUI.class,
                factory.getMapperFacade(NSXTVtepDeleteEvent.class,
                        NSXTVtepDeleteEventUI.class, false));

        table.put(NSXTNoTzAttachedOnTnEvent.class, NSXTNoTzAttachedOnTnEventUI.class,
                factory.getMapperFacade(NSXTNoTzAttachedOnTnEvent.class,
                        NSXTNoTzAttachedOnTnEventUI.class, false));

        // Standalone hosts without vCenter and excluded-VM-flow events map to their own contracts.
        table.put(NSXTStandaloneHostsWithoutVcEvent.class, NSXTStandaloneHostsWithoutVcEventUI.class,
                factory.getMapperFacade(NSXTStandaloneHostsWithoutVcEvent.class,
                        NSXTStandaloneHostsWithoutVcEventUI.class, false));

        table.put(NSXTExcludedVmFlowEvent.class, NSXTExcludedVmFlowEventUI.class,
                factory.getMapperFacade(NSXTExcludedVmFlowEvent.class,
                        NSXTExcludedVmFlowEventUI.class, false));

        // The four Checkpoint events each get their own contract: appliance view mismatch, SIC
        // status, service VM not found and fabric agent not found.
        table.put(CheckpointNsxServiceApplianceViewMismatchEvent.class,
                CheckpointNsxServiceApplianceViewMismatchEventUI.class,
                factory.getMapperFacade(CheckpointNsxServiceApplianceViewMismatchEvent.class,
                        CheckpointNsxServiceApplianceViewMismatchEventUI.class, false));

        table.put(CheckpointGatewaySicStatusNotCommunicatingEvent.class,
                CheckpointGatewaySicStatusNotCommunicatingEventUI.class,
                factory.getMapperFacade(CheckpointGatewaySicStatusNotCommunicatingEvent.class,
                        CheckpointGatewaySicStatusNotCommunicatingEventUI.class, false));

        table.put(CheckpointNsxServiceVMNotFoundOnHostEvent.class,
                CheckpointNsxServiceVMNotFoundOnHostEventUI.class,
                factory.getMapperFacade(CheckpointNsxServiceVMNotFoundOnHostEvent.class,
                        CheckpointNsxServiceVMNotFoundOnHostEventUI.class, false));

        table.put(CheckpointNsxFabricAgentNotFoundOnHostEvent.class,
                CheckpointNsxFabricAgentNotFoundOnHostEventUI.class,
                factory.getMapperFacade(CheckpointNsxFabricAgentNotFoundOnHostEvent.class,
                        CheckpointNsxFabricAgentNotFoundOnHostEventUI.class, false));



        // Host control-plane mismatch and connection failure events complete the set that began
        // with the not-synced event above.
        table.put(HostNetworkControlPlaneMismatchEvent.class,
                HostNetworkControlPlaneMismatchEventUI.class,
                factory.getMapperFacade(HostNetworkControlPlaneMismatchEvent.class,
                        HostNetworkControlPlaneMismatchEventUI.class, false));

        table.put(HostNetworkControlPlaneConnectionFailureEvent.class,
                HostNetworkControlPlaneConnectionFailureEventUI.class,
                factory.getMapperFacade(HostNetworkControlPlaneConnectionFailureEvent.class,
                        HostNetworkControlPlaneConnectionFailureEventUI.class, false));

        // ClusterHostsVtepMTUMismatchEvent maps to its contract.
        table.put(ClusterHostsVtepMTUMismatchEvent.class, ClusterHostsVtepMTUMismatchEventUI.class,
                factory.getMapperFacade(ClusterHostsVtepMTUMismatchEvent.class,
                        ClusterHostsVtepMTUMismatchEventUI.class, false));

        // The generic NSX system event and the host feature state mismatch event are registered
        // one-to-one.
        table.put(GenericNSXSystemEvent.class, GenericNSXSystemEventUI.class,
                factory.getMapperFacade(GenericNSXSystemEvent.class,
                        GenericNSXSystemEventUI.class, false));

        table.put(HostFeatureStateMismatchEvent.class, HostFeatureStateMismatchEventUI.class,
                factory.getMapperFacade(HostFeatureStateMismatchEvent.class,
                        HostFeatureStateMismatchEventUI.class, false));

        // Feature health, host VTEP and the cluster and host feature version mismatch events each
        // map to a contract of the same base name.
        table.put(FeatureUnhealthyEvent.class, FeatureUnhealthyEventUI.class,
                factory.getMapperFacade(FeatureUnhealthyEvent.class,
                        FeatureUnhealthyEventUI.class, false));

        table.put(HostVtepEvent.class, HostVtepEventUI.class,
                factory.getMapperFacade(HostVtepEvent.class,
                        HostVtepEventUI.class, false));

        table.put(ClusterFeatureVersionMismatchEvent.class, ClusterFeatureVersionMismatchEventUI.class,
                factory.getMapperFacade(ClusterFeatureVersionMismatchEvent.class,
        ClusterFeatureVersionMismatchEventUI.class, false));

        table.put(HostFeatureVersionMismatchEvent.class, HostFeatureVersionMismatchEventUI.class,
                factory.getMapperFacade(HostFeatureVersionMismatchEvent.class,
        HostFeatureVersionMismatchEventUI.class, false));

        // The packet-drop events for impacted device, impacted switch port and VTEP underlay each
        // map to their own contract.
        table.put(ImpactedDevicePacketDropEvent.class, ImpactedDevicePacketDropEventUI.class,
                factory.getMapperFacade(ImpactedDevicePacketDropEvent.class,
                        ImpactedDevicePacketDropEventUI.class, false));

        table.put(ImpactedSwitchPortPacketDropEvent.class, ImpactedSwitchPortPacketDropEventUI.class,
                factory.getMapperFacade(ImpactedSwitchPortPacketDropEvent.class,
                        ImpactedSwitchPortPacketDropEventUI.class, false));

        table.put(VTEPUnderlayPacketDropEvent.class, VTEPUnderlayPacketDropEventUI.class,
                factory.getMapperFacade(VTEPUnderlayPacketDropEvent.class,
                        VTEPUnderlayPacketDropEventUI.class, false));

        // Buffer threshold, generic underlay device and port operational down events map
        // one-to-one.
        table.put(BufferThresholdExceededEvent.class, BufferThresholdExceededEventUI.class,
                factory.getMapperFacade(BufferThresholdExceededEvent.class,
                        BufferThresholdExceededEventUI.class, false));

        table.put(UnderlayDeviceGenericEvent.class, UnderlayDeviceGenericEventUI.class,
                factory.getMapperFacade(UnderlayDeviceGenericEvent.class,
                        UnderlayDeviceGenericEventUI.class, false));

        table.put(PortOperationalDownEvent.class, PortOperationalDownEventUI.class,
                factory.getMapperFacade(PortOperationalDownEvent.class,
                        PortOperationalDownEventUI.class, false));

        // InterfaceThresholdExceededEvent is imported from the core model package rather than the
        // events package, and it is keyed here like any other event.
        table.put(InterfaceThresholdExceededEvent.class, InterfaceThresholdExceededEventUI.class,
                factory.getMapperFacade(InterfaceThresholdExceededEvent.class,
                        InterfaceThresholdExceededEventUI.class, false));

        // Host health and metric threshold events each have their own contract.
        table.put(HostNotHealthyStatusEvent.class, HostNotHealthyStatusEventUI.class,
                factory.getMapperFacade(HostNotHealthyStatusEvent.class,
                        HostNotHealthyStatusEventUI.class, false));

        table.put(ThresholdExceededMetricEvent.class, ThresholdExceededMetricEventUI.class,
                factory.getMapperFacade(ThresholdExceededMetricEvent.class,
                        ThresholdExceededMetricEventUI.class, false));

        // PacketDropEventUI is also the column for NSXTEntityPacketDropEvent further down. Each
        // source class needs its own row.
        table.put(PacketDropEvent.class, PacketDropEventUI.class,
                factory.getMapperFacade(PacketDropEvent.class, PacketDropEventUI.class, false));

        // The VM virtual disk, snapshot and datastore changes, host datastore, IP set, VXLAN and
        // VLAN membership changes all render as the shared MembershipChangeEventUI.
        table.put(VMVirtualDiskChangeEvent.class, MembershipChangeEventUI.class,
                factory.getMapperFacade(VMVirtualDiskChangeEvent.class,
                        MembershipChangeEventUI.class, false));

        table.put(VMSnapshotChangeEvent.class, MembershipChangeEventUI.class,
                factory.getMapperFacade(VMSnapshotChangeEvent.class,
                        MembershipChangeEventUI.class, false));

        table.put(VMDatastoreChangeEvent.class, MembershipChangeEventUI.class,
                factory.getMapperFacade(VMDatastoreChangeEvent.class,
                        MembershipChangeEventUI.class, false));

        table.put(HostDatastoreChangeEvent.class, MembershipChangeEventUI.class,
                factory.getMapperFacade(HostDatastoreChangeEvent.class,
                        MembershipChangeEventUI.class, false));

        table.put(IPSetMembershipChangeEvent.class, MembershipChangeEventUI.class,
                factory.getMapperFacade(IPSetMembershipChangeEvent.class,
                        MembershipChangeEventUI.class, false));

        table.put(VxlanMembershipChangeEvent.class, MembershipChangeEventUI.class,
                factory.getMapperFacade(VxlanMembershipChangeEvent.class,
                        MembershipChangeEventUI.class, false));

        table.put(VlanMembershipChangeEvent.class, MembershipChangeEventUI.class,
                factory.getMapperFacade(VlanMembershipChangeEvent.class,
                        MembershipChangeEventUI.class, false));

        // Search-stream problem and change events, both membership and empty-stream, share the
        // single contract SearchStreamMembershipChangeEventUI.
        table.put(SearchStreamMembershipProblemEvent.class, SearchStreamMembershipChangeEventUI.class,
                factory.getMapperFacade(SearchStreamMembershipProblemEvent.class,
                        SearchStreamMembershipChangeEventUI.class, false));

        table.put(EmptySearchStreamProblemEvent.class, SearchStreamMembershipChangeEventUI.class,
                factory.getMapperFacade(EmptySearchStreamProblemEvent.class,
                        SearchStreamMembershipChangeEventUI.class, false));

        table.put(SearchStreamMembershipChangeEvent.class, SearchStreamMembershipChangeEventUI.class,
                factory.getMapperFacade(SearchStreamMembershipChangeEvent.class,
                        SearchStreamMembershipChangeEventUI.class, false));

        table.put(EmptySearchStreamChangeEvent.class, SearchStreamMembershipChangeEventUI.class,
                factory.getMapperFacade(EmptySearchStreamChangeEvent.class,
                        SearchStreamMembershipChangeEventUI.class, false));

        // Firewall rule membership changes use FirewallMembershipChangeEventUI rather than the
        // shared MembershipChangeEventUI.
        table.put(FirewallRuleMembershipChangeEvent.class, FirewallMembershipChangeEventUI.class,
                factory.getMapperFacade(FirewallRuleMembershipChangeEvent.class,
                        FirewallMembershipChangeEventUI.class, false));

        // Security tag, route and security group membership changes join the shared
        // MembershipChangeEventUI column.
        table.put(SecurityTagMembershipChangeEvent.class, MembershipChangeEventUI.class,
                factory.getMapperFacade(SecurityTagMembershipChangeEvent.class,
                        MembershipChangeEventUI.class, false));

        table.put(RouteMembershipChangeEvent.class, MembershipChangeEventUI.class,
                factory.getMapperFacade(RouteMembershipChangeEvent.class,
                        MembershipChangeEventUI.class, false));

        table.put(SecurityGroupMembershipChangeEvent.class, MembershipChangeEventUI.class,
                factory.getMapperFacade(SecurityGroupMembershipChangeEvent.class,
                        MembershipChangeEventUI.class, false));

        // ThresholdExceededEvent and FirewallNotInstalledOnHostEvent map one-to-one.
        table.put(ThresholdExceededEvent.class, ThresholdExceededEventUI.class,
                factory.getMapperFacade(ThresholdExceededEvent.class,
                        ThresholdExceededEventUI.class, false));

        table.put(FirewallNotInstalledOnHostEvent.class, FirewallNotInstalledOnHostEventUI.class,
                factory.getMapperFacade(FirewallNotInstalledOnHostEvent.class,
                        FirewallNotInstalledOnHostEventUI.class, false));

        // The source class is HostWithStaleFirewallRulesEvent, plural, and its contract is
        // HostWithStaleFirewallRuleEventUI, singular.
        table.put(HostWithStaleFirewallRulesEvent.class, HostWithStaleFirewallRuleEventUI.class,
                factory.getMapperFacade(HostWithStaleFirewallRulesEvent.class,
                        HostWithStaleFirewallRuleEventUI.class, false));

        // VMWithDisconnectedVnicsEvent maps to its matching contract.
        table.put(VMWithDisconnectedVnicsEvent.class, VMWithDisconnectedVnicsEventUI.class,
                factory.getMapperFacade(VMWithDisconnectedVnicsEvent.class,
                        VMWithDisconnectedVnicsEventUI.class, false));

        // The six PAN events each get their own contract: service VM not found, fabric agent not
        // found, view mismatch, device disconnected, dynamic update delayed and not registered.
        table.put(PanNsxServiceVMNotFoundOnHostEvent.class, PanNsxServiceVMNotFoundOnHostEventUI.class,
                factory.getMapperFacade(PanNsxServiceVMNotFoundOnHostEvent.class,
                        PanNsxServiceVMNotFoundOnHostEventUI.class, false));

        table.put(PanNsxFabricAgentNotFoundOnHostEvent.class, PanNsxFabricAgentNotFoundOnHostEventUI.class,
                factory.getMapperFacade(PanNsxFabricAgentNotFoundOnHostEvent.class,
                        PanNsxFabricAgentNotFoundOnHostEventUI.class, false));

        table.put(PanNsxServiceApplianceViewMismatchEvent.class, PanNsxServiceApplianceViewMismatchEventUI.class,
                factory.getMapperFacade(PanNsxServiceApplianceViewMismatchEvent.class,
                        PanNsxServiceApplianceViewMismatchEventUI.class, false));

        table.put(PanDeviceInDisconnectedStateEvent.class, PanDeviceInDisconnectedStateEventUI.class,
                factory.getMapperFacade(PanDeviceInDisconnectedStateEvent.class,
                        PanDeviceInDisconnectedStateEventUI.class, false));

        table.put(PanNsxDynamicUpdateDelayedEvent.class, PanNsxDynamicUpdateDelayedEventUI.class,
                factory.getMapperFacade(PanNsxDynamicUpdateDelayedEvent.class,
                        PanNsxDynamicUpdateDelayedEventUI.class, false));

        table.put(PanNsxNotInRegisteredStateEvent.class, PanNsxNotInRegisteredStateEventUI.class,
                factory.getMapperFacade(PanNsxNotInRegisteredStateEvent.class,
                        PanNsxNotInRegisteredStateEventUI.class, false));

        // Default allow-all firewall rules, segment mismatch and VXLAN range exhaustion events are
        // registered one-to-one.
        table.put(NSXFirewallDefaultAllowAllRulesEvent.class, NSXFirewallDefaultAllowAllRulesEventUI.class,
                factory.getMapperFacade(NSXFirewallDefaultAllowAllRulesEvent.class,
                        NSXFirewallDefaultAllowAllRulesEventUI.class, false));

        table.put(SegmentMismatchEvent.class, SegmentMismatchEventUI.class,
                factory.getMapperFacade(SegmentMismatchEvent.class,
                        SegmentMismatchEventUI.class, false));

        table.put(VxLanRangeExhaustEvent.class, VxLanRangeExhaustEventUI.class,
                factory.getMapperFacade(VxLanRangeExhaustEvent.class,
                        VxLanRangeExhaustEventUI.class, false));

        // The logical router events for no uplink and deployed on an ECMP edge host, and the
        // ECMP-with-stateful-services event, each map to their own contract.
        table.put(LogicalRouterNoUplinkEvent.class, LogicalRouterNoUplinkEventUI.class,
                factory.getMapperFacade(LogicalRouterNoUplinkEvent.class,
                        LogicalRouterNoUplinkEventUI.class, false));

        table.put(LogicalRouterDeployedOnEcmpEdgeHostEvent.class, LogicalRouterDeployedOnEcmpEdgeHostEventUI.class,
                factory.getMapperFacade(LogicalRouterDeployedOnEcmpEdgeHostEvent.class,
                        LogicalRouterDeployedOnEcmpEdgeHostEventUI.class, false));

        table.put(EcmpIsEnabledAndStatefulServicesAreUpEvent.class, EcmpIsEnabledAndStatefulServicesAreUpEventUI.class,
                factory.getMapperFacade(EcmpIsEnabledAndStatefulServicesAreUpEvent.class,
                        EcmpIsEnabledAndStatefulServicesAreUpEventUI.class, false));

        // Data source creation is rendered as a discovery change, EntityDiscoveryChangeEventUI.
        table.put(DataSourceCreatedEvent.class, EntityDiscoveryChangeEventUI.class,
                factory.getMapperFacade(DataSourceCreatedEvent.class,
                        EntityDiscoveryChangeEventUI.class, false));

        // Data source enable and disable events render as property changes in the shared
        // EntityPropertiesChangeEventUI.
        table.put(DataSourceDisabledChangeEvent.class, EntityPropertiesChangeEventUI.class,
                factory.getMapperFacade(DataSourceDisabledChangeEvent.class,
                        EntityPropertiesChangeEventUI.class, false));

        table.put(DataSourceEnabledChangeEvent.class, EntityPropertiesChangeEventUI.class,
                factory.getMapperFacade(DataSourceEnabledChangeEvent.class,
                        EntityPropertiesChangeEventUI.class, false));


        // The platform CPU, disk, memory and reboot events all use EntityPropertiesChangeEventUI.
        table.put(PlatformCpuCoreChangeEvent.class, EntityPropertiesChangeEventUI.class,
                factory.getMapperFacade(PlatformCpuCoreChangeEvent.class,
                        EntityPropertiesChangeEventUI.class, false));

        table.put(PlatformDiskChangeEvent.class, EntityPropertiesChangeEventUI.class,
                factory.getMapperFacade(PlatformDiskChangeEvent.class,
                        EntityPropertiesChangeEventUI.class, false));

        table.put(PlatformMemoryChangeEvent.class, EntityPropertiesChangeEventUI.class,
                factory.getMapperFacade(PlatformMemoryChangeEvent.class,
                        EntityPropertiesChangeEventUI.class, false));

        table.put(PlatformRebootedEvent.class, EntityPropertiesChangeEventUI.class,
                factory.getMapperFacade(PlatformRebootedEvent.class,
                        EntityPropertiesChangeEventUI.class, false));

        // The proxy CPU, disk, memory and reboot events use the same property-change contract as
        // the platform events above.
        table.put(ProxyCpuCoreChangeEvent.class, EntityPropertiesChangeEventUI.class,
                factory.getMapperFacade(ProxyCpuCoreChangeEvent.class,
                        EntityPropertiesChangeEventUI.class, false));

        table.put(ProxyDiskChangeEvent.class, EntityPropertiesChangeEventUI.class,
                factory.getMapperFacade(ProxyDiskChangeEvent.class,
                        EntityPropertiesChangeEventUI.class, false));

        table.put(ProxyMemoryChangeEvent.class, EntityPropertiesChangeEventUI.class,
                factory.getMapperFacade(ProxyMemoryChangeEvent.class,
                        EntityPropertiesChangeEventUI.class, false));

        table.put(ProxyRebootedEvent.class, EntityPropertiesChangeEventUI.class,
                factory.getMapperFacade(ProxyRebootedEvent.class,
                        EntityPropertiesChangeEventUI.class, false));

        // NI cluster change, cluster create and system proxy change events also render as property
        // changes.
        table.put(NIClusterChangeEvent.class, EntityPropertiesChangeEventUI.class,
                factory.getMapperFacade(NIClusterChangeEvent.class,
                        EntityPropertiesChangeEventUI.class, false));

        table.put(NIClusterCreateEvent.class, EntityPropertiesChangeEventUI.class,
                factory.getMapperFacade(NIClusterCreateEvent.class,
                        EntityPropertiesChangeEventUI.class, false));

        table.put(NISystemProxyChangeEvent.class, EntityPropertiesChangeEventUI.class,
                factory.getMapperFacade(NISystemProxyChangeEvent.class,
                        EntityPropertiesChangeEventUI.class, false));

        // NIDSIdentificationChangeEvent is the one event from the niinfra package with a contract
        // of its own.
        table.put(NIDSIdentificationChangeEvent.class, NIDSIdentificationChangeEventUI.class,
                factory.getMapperFacade(NIDSIdentificationChangeEvent.class,
                        NIDSIdentificationChangeEventUI.class, false));

        // The four analytics events, outlier, threshold, composite threshold and composite
        // problem, each map to the matching contract in the analytics package.
        table.put(AnalyticsOutlierEvent.class, AnalyticsOutlierEventUI.class,
                factory.getMapperFacade(AnalyticsOutlierEvent.class,
                        AnalyticsOutlierEventUI.class, false));

        table.put(AnalyticsThresholdEvent.class, AnalyticsThresholdEventUI.class,
                factory.getMapperFacade(AnalyticsThresholdEvent.class,
                        AnalyticsThresholdEventUI.class, false));

        table.put(AnalyticsThresholdCompositeEvent.class, AnalyticsThresholdCompositeEventUI.class,
                factory.getMapperFacade(AnalyticsThresholdCompositeEvent.class,
                        AnalyticsThresholdCompositeEventUI.class, false));

        table.put(AnalyticsThresholdCompositeProblemEvent.class, AnalyticsThresholdCompositeProblemEventUI.class,
                factory.getMapperFacade(AnalyticsThresholdCompositeProblemEvent.class,
                        AnalyticsThresholdCompositeProblemEventUI.class, false));

        // Duplicate L3 switch and the two hardware VTEP events map one-to-one.
        table.put(DuplicateL3SwitchEvent.class, DuplicateL3SwitchEventUI.class,
                  factory.getMapperFacade(DuplicateL3SwitchEvent.class,
                          DuplicateL3SwitchEventUI.class, false));

        table.put(HardwareVTEPMismatchEvent.class, HardwareVTEPMismatchEventUI.class,
                factory.getMapperFacade(HardwareVTEPMismatchEvent.class,
                        HardwareVTEPMismatchEventUI.class, false));

        table.put(HardwareVTEPPortDownEvent.class, HardwareVTEPPortDownEventUI.class,
                factory.getMapperFacade(HardwareVTEPPortDownEvent.class,
                        HardwareVTEPPortDownEventUI.class, false));

        // The load balancer events for pool member VM down, pool down, multiple NICs, service node
        // IP not found, virtual server disabled, pool member down and empty pool each have a
        // contract.
        table.put(LBPoolMemberVMDownEvent.class, LBPoolMemberVMDownEventUI.class,
                factory.getMapperFacade(LBPoolMemberVMDownEvent.class,
                        LBPoolMemberVMDownEventUI.class, false));

        table.put(LBPoolDownEvent.class, LBPoolDownEventUI.class,
                factory.getMapperFacade(LBPoolDownEvent.class,
                        LBPoolDownEventUI.class, false));

        table.put(LBServiceNodeMultipleNicFoundEvent.class, LBServiceNodeMultipleNicFoundEventUI.class,
                factory.getMapperFacade(LBServiceNodeMultipleNicFoundEvent.class,
                        LBServiceNodeMultipleNicFoundEventUI.class, false));

        table.put(LBServiceNodeIpNotFoundEvent.class, LBServiceNodeIpNotFoundEventUI.class,
                factory.getMapperFacade(LBServiceNodeIpNotFoundEvent.class,
                        LBServiceNodeIpNotFoundEventUI.class, false));

        table.put(LBVirtualServerDisableEvent.class, LBVirtualServerDisableEventUI.class,
                factory.getMapperFacade(LBVirtualServerDisableEvent.class,
                        LBVirtualServerDisableEventUI.class, false));

        table.put(LBPoolMemberDownEvent.class, LBPoolMemberDownEventUI.class,
                factory.getMapperFacade(LBPoolMemberDownEvent.class,
                        LBPoolMemberDownEventUI.class, false));

        table.put(LBPoolEmptyEvent.class, LBPoolEmptyEventUI.class,
                factory.getMapperFacade(LBPoolEmptyEvent.class,
                        LBPoolEmptyEventUI.class, false));

        // ArkinApplicationMemberLimitEvent maps to its contract.
        table.put(ArkinApplicationMemberLimitEvent.class, ArkinApplicationMemberLimitEventUI.class,
                factory.getMapperFacade(ArkinApplicationMemberLimitEvent.class,
                        ArkinApplicationMemberLimitEventUI.class, false));

        // VeloCloud edge down, link down and edge-location-not-set events all share
        // VeloCloudProblemEventUI as their column.
        table.put(VeloCloudEdgeDownEvent.class, VeloCloudProblemEventUI.class,
                factory.getMapperFacade(VeloCloudEdgeDownEvent.class,
                        VeloCloudProblemEventUI.class, false));

        // SDWanLinkTrafficThresholdEvent has a contract of its own.
        table.put(SDWanLinkTrafficThresholdEvent.class, SDWanLinkTrafficThresholdEventUI.class,
                factory.getMapperFacade(SDWanLinkTrafficThresholdEvent.class,
                        SDWanLinkTrafficThresholdEventUI.class, false));

        table.put(VeloCloudLinkDownEvent.class, VeloCloudProblemEventUI.class,
                factory.getMapperFacade(VeloCloudLinkDownEvent.class,
                        VeloCloudProblemEventUI.class, false));

        table.put(VeloCloudThresholdEvent.class, VeloCloudProblemEventUI.class,
                factory.getMapperFacade(VeloCloudThresholdEvent.class,
                        VeloCloudThresholdExceededEventUI.class, false));

        table.put(VeloCloudEdgeLocationNotSetEvent.class, VeloCloudProblemEventUI.class,
                factory.getMapperFacade(VeloCloudEdgeLocationNotSetEvent.class,
                        VeloCloudProblemEventUI.class, false));

        // NSXVLatencyNoDataEvent is rendered as LatencyProblemEventUI.
        table.put(NSXVLatencyNoDataEvent.class, LatencyProblemEventUI.class,
                factory.getMapperFacade(NSXVLatencyNoDataEvent.class,
                        LatencyProblemEventUI.class, false));

        // SwitchPortThresholdEvent maps to its contract.
        table.put(SwitchPortThresholdEvent.class, SwitchPortThresholdEventUI.class,
                factory.getMapperFacade(SwitchPortThresholdEvent.class,
                        SwitchPortThresholdEventUI.class, false));

        // VMC events
        table.put(VMCEntityLimitExceededBaseEvent.class, VMCEntityLimitExceededBaseEventUI.class,
                factory.getMapperFacade(VMCEntityLimitExceededBaseEvent.class,
                        VMCEntityLimitExceededBaseEventUI.class, false));

        // ProtectionEvent maps to its contract. The VMC entity limit entry just above keys on the
        // base event class, so only that exact class matches it.
        table.put(ProtectionEvent.class, ProtectionEventUI.class,
                factory.getMapperFacade(ProtectionEvent.class,
                        ProtectionEventUI.class, false));

        // NSX-T entity packet drops reuse PacketDropEventUI, the same column as PacketDropEvent.
        table.put(NSXTEntityPacketDropEvent.class, PacketDropEventUI.class,
                factory.getMapperFacade(NSXTEntityPacketDropEvent.class,
                        PacketDropEventUI.class, false));

        // The veriflow rows run from here down to HSRPConfigurationEvent: loop detection, duplex
        // and link MTU mismatch, port channel, port mode, native VLAN, trunk, HSRP/STP colocation,
        // and duplicate MAC and IP. Each maps to the matching contract in the veriflow contracts
        // package.
        table.put(LoopDetectionEvent.class, LoopDetectionEventUI.class,
                factory.getMapperFacade(LoopDetectionEvent.class,
                        LoopDetectionEventUI.class, false));

        table.put(DuplexMismatchEvent.class, DuplexMismatchEventUI.class,
                factory.getMapperFacade(DuplexMismatchEvent.class,
                        DuplexMismatchEventUI.class, false));

        table.put(LinkMtuMismatchEvent.class, LinkMtuMismatchEventUI.class,
                factory.getMapperFacade(LinkMtuMismatchEvent.class,
                        LinkMtuMismatchEventUI.class, false));

        table.put(PortChannelMismatchEvent.class, PortChannelMismatchEventUI.class,
                factory.getMapperFacade(PortChannelMismatchEvent.class,
                        PortChannelMismatchEventUI.class, false));

        table.put(PortModeMismatchEvent.class, PortModeMismatchEventUI.class,
                factory.getMapperFacade(PortModeMismatchEvent.class,
                        PortModeMismatchEventUI.class, false));

        table.put(NativeVlanTaggingMismatchEvent.class, NativeVlanTaggingMismatchEventUI.class,
                factory.getMapperFacade(NativeVlanTaggingMismatchEvent.class,
                        NativeVlanTaggingMismatchEventUI.class, false));

        table.put(NativeVlanMismatchEvent.class, NativeVlanMismatchEventUI.class,
                factory.getMapperFacade(NativeVlanMismatchEvent.class,
                        NativeVlanMismatchEventUI.class, false));

        table.put(PortTrunkMismatchEvent.class, PortTrunkMismatchEventUI.class,
                factory.getMapperFacade(PortTrunkMismatchEvent.class,
                        PortTrunkMismatchEventUI.class, false));

        table.put(HSRPSTPColocationEvent.class, HSRPSTPColocationEventUI.class,
                factory.getMapperFacade(HSRPSTPColocationEvent.class,
                        HSRPSTPColocationEventUI.class, false));

        table.put(DuplicateMacAddressEvent.class, DuplicateMacAddressEventUI.class,
                factory.getMapperFacade(DuplicateMacAddressEvent.class,
                        DuplicateMacAddressEventUI.class, false));

        table.put(DuplicateIPAddressEvent.class, DuplicateIPAddressEventUI.class,
                factory.getMapperFacade(DuplicateIPAddressEvent.class,
                        DuplicateIPAddressEventUI.class, false));

        // DeviceTempEvent is rendered as DataSrcTempThresholdExceededEventUI, whose name differs
        // from the source class.
        table.put(DeviceTempEvent.class, DataSrcTempThresholdExceededEventUI.class,
                factory.getMapperFacade(DeviceTempEvent.class,
                        DataSrcTempThresholdExceededEventUI.class, false));

        // STP path cost inconsistency, reachability and segmentation events map one-to-one.
        table.put(STPPathCostMethodInconsistencyEvent.class, STPPathCostMethodInconsistencyEventUI.class,
                factory.getMapperFacade(STPPathCostMethodInconsistencyEvent.class,
                        STPPathCostMethodInconsistencyEventUI.class, false));

        table.put(ReachabilityEvent.class, ReachabilityEventUI.class,
                factory.getMapperFacade(ReachabilityEvent.class,
                        ReachabilityEventUI.class, false));

        table.put(SegmentationEvent.class, SegmentationEventUI.class,
                factory.getMapperFacade(SegmentationEvent.class,
                        SegmentationEventUI.class, false));

        // HybridConnectBgpStatusDownEvent maps to its matching contract.
        table.put(HybridConnectBgpStatusDownEvent.class, HybridConnectBgpStatusDownEventUI.class,
                factory.getMapperFacade(HybridConnectBgpStatusDownEvent.class,
                        HybridConnectBgpStatusDownEventUI.class, false));

        // Device CPU and memory events each have their own contract.
        table.put(DeviceCpuEvent.class, DeviceCpuEventUI.class,
                factory.getMapperFacade(DeviceCpuEvent.class,
                        DeviceCpuEventUI.class, false));

        table.put(DeviceMemEvent.class, DeviceMemEventUI.class,
                factory.getMapperFacade(DeviceMemEvent.class,
                        DeviceMemEventUI.class, false));

        // The five STIG password events, for account, console, default, management and plaintext
        // passwords, each map to a separate contract.
        table.put(StigAccountPasswdEvent.class, StigAccountPasswdEventUI.class,
                factory.getMapperFacade(StigAccountPasswdEvent.class,
                        StigAccountPasswdEventUI.class, false));

        table.put(StigConsolePasswdEvent.class, StigConsolePasswdEventUI.class,
                factory.getMapperFacade(StigConsolePasswdEvent.class,
                        StigConsolePasswdEventUI.class, false));

        table.put(StigDefaultPasswdEvent.class, StigDefaultPasswdEventUI.class,
                factory.getMapperFacade(StigDefaultPasswdEvent.class,
                        StigDefaultPasswdEventUI.class, false));

        table.put(StigMgmtPasswdEvent.class, StigMgmtPasswdEventUI.class,
                factory.getMapperFacade(StigMgmtPasswdEvent.class,
                        StigMgmtPasswdEventUI.class, false));

        table.put(StigPlaintextPasswdEvent.class, StigPlaintextPasswdEventUI.class,
                factory.getMapperFacade(StigPlaintextPasswdEvent.class,
                        StigPlaintextPasswdEventUI.class, false));

        // Advertised-subnet failures, HSRP configuration and large-subnet NAT rule events map
        // one-to-one.
        table.put(AdvertisedSubnetsFailedEvent.class, AdvertisedSubnetsFailedEventUI.class,
                factory.getMapperFacade(AdvertisedSubnetsFailedEvent.class,
                        AdvertisedSubnetsFailedEventUI.class, false));

        table.put(HSRPConfigurationEvent.class, HSRPConfigurationEventUI.class,
                factory.getMapperFacade(HSRPConfigurationEvent.class,
                        HSRPConfigurationEventUI.class, false));

        table.put(NatRuleLargeSubnetEvent.class, NatRuleLargeSubnetEventUI.class,
                factory.getMapperFacade(NatRuleLargeSubnetEvent.class,
                        NatRuleLargeSubnetEventUI.class, false));

        // VMCSDDCTGWConnectivityFailedEvent renders as the base VMC contract, VMCBaseEventUI.
        table.put(VMCSDDCTGWConnectivityFailedEvent.class,
                VMCBaseEventUI.class, factory.getMapperFacade(VMCSDDCTGWConnectivityFailedEvent.class,
                VMCBaseEventUI.class, false));
    }

    /**
     * Runs the three registration steps once per class loader. The synchronized lock lets only one
     * thread register at a time, and callers after the first see initialized set and return at
     * once. map does not call this method, so it must run before map can find any table entry.
     */
    public static synchronized void initialize() {
        // Repeat calls return here. Without this guard, every converter, class map and table entry
        // would be registered again on the shared factory.
        if (initialized) {
            return;
        }

        // Sets Orika's switches for writing generated mapper source and class files to disk to
        // false. They are set before this method registers any mapper or builds any facade.
        System.setProperty("ma.glasnost.orika.writeSourceFiles", "false");
        System.setProperty("ma.glasnost.orika.writeClassFiles", "false");

        // Registration order: value-type class maps first, then event converters, maps and
        // facades, then the non-event converters, maps and facades. This order puts the nested
        // value maps in the factory before initEventMappers builds its first bound facade.
        registerNonUIMappers();
        initEventMappers();
        initNonEventMappers();

        // The flag is set only after all three steps have returned. If any step throws, a later
        // call to initialize runs the whole sequence again.
        initialized = true;
    }
}
