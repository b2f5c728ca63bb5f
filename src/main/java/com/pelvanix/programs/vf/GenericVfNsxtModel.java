package com.pelvanix.programs.vf;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;

public final class GenericVfNsxtModel {
    private static Descriptors.FileDescriptor descriptor;

    static {
        String[] descriptorData = {"\n/com/vnera/programs/veriflow/vf_nsxt_model.proto\u0012\u001bcom.vnera.programs.veriflow\"\u00a7\u0004\n\u0011HostLogicalRouter\u0012\u0010\n\bmodelKey\u0018\u0001 \u0001(\t\u0012\u0012\n\nlrModelKey\u0018\u0002 \u0001(\t\u0012\f\n\u0004name\u0018\u0003 \u0001(\t\u0012/\n\u0004node\u0018\u0004 \u0001(\u000b2!.com.vnera.programs.veriflow.Node\u0012N\n\u0004type\u0018\u0005 \u0001(\u000e2@.com.vnera.programs.veriflow.HostLogicalRouter.LogicalRouterType\u0012P\n\bcompType\u0018\u0006 \u0001(\u000e2>.com.vnera.programs.veriflow.HostLogicalRouter.LRComponentType\u00120\n\u0005ports\u0018\u0007 \u0003(\u000b2!.com.vnera.programs.veriflow.Port\u00129\n\narpEntries\u0018\b \u0003(\u000b2%.com.vnera.programs.veriflow.ArpEntry\u00122\n\u0006routes\u0018\t \u0003(\u000b2\".com.vnera.programs.veriflow.Route\"1\n\u0011LogicalRouterType\u0012\r\n\tLRT_TIER0\u0010\u0000\u0012\r\n\tLRT_TIER1\u0010\u0001\"7\n\u000fLRComponentType\u0012\u0013\n\u000fLRC_DISTRIBUTED\u0010\u0000\u0012\u000f\n\u000bLRC_SERVICE\u0010\u0001\"\u00ad\u0003\n\u0011HostVirtualSwitch\u0012\u0010\n\bmodelKey\u0018\u0001 \u0001(\t\u0012\f\n\u0004name\u0018\u0002 \u0001(\t\u0012/\n\u0004node\u0018\u0003 \u0001(\u000b2!.com.vnera.programs.veriflow.Node\u00120\n\u0005ports\u0018\u0004 \u0003(\u000b2!.com.vnera.programs.veriflow.Port\u0012\u0010\n\bhostName\u0018\u0005 \u0001(\t\u0012\u0012\n\ndomainName\u0018\u0006 \u0001(\t\u0012N\n\u0014defaultTeamingPolicy\u0018\u0007 \u0001(\u000b20.com.vnera.programs.veriflow.UplinkTeamingPolicy\u0012N\n\u0014namedTeamingPolicies\u0018\b \u0003(\u000b20.com.vnera.programs.veriflow.UplinkTeamingPolicy\u0012O\n\u0015vmknicTeamingPolicies\u0018\t \u0003(\u000b20.com.vnera.programs.veriflow.UplinkTeamingPolicy\"x\n\u0013UplinkTeamingPolicy\u0012\u001e\n\u0016logicalSwitchModelKeys\u0018\u0001 \u0003(\t\u0012\u0015\n\ractiveUplinks\u0018\u0002 \u0003(\t\u0012\u0016\n\u000estandbyUplinks\u0018\u0003 \u0003(\t\u0012\u0012\n\nvmknicName\u0018\u0004 \u0001(\t\"t\n\u0004Node\u0012\f\n\u0004name\u0018\u0001 \u0001(\t\u00128\n\u0004type\u0018\u0002 \u0001(\u000e2*.com.vnera.programs.veriflow.Node.NodeType\"$\n\bNodeType\u0012\u000b\n\u0007NT_HOST\u0010\u0000\u0012\u000b\n\u0007NT_EDGE\u0010\u0001\"\u00da\u0006\n\u0004Port\u0012\u0010\n\bmodelKey\u0018\u0001 \u0001(\t\u0012\f\n\u0004name\u0018\u0002 \u0001(\t\u0012\u0016\n\u000enetworkAddress\u0018\u0003 \u0001(\t\u0012\u0017\n\u000fhardwareAddress\u0018\u0004 \u0001(\t\u00128\n\u0004type\u0018\u0005 \u0001(\u000e2*.com.vnera.programs.veriflow.Port.PortType\u0012\u001d\n\u0015logicalSwitchModelKey\u0018\u0006 \u0001(\t\u0012\u0019\n\u0011logicalSwitchName\u0018\u0007 \u0001(\t\u0012\u001d\n\u0015connectedPortModelKey\u0018\b \u0001(\t\u0012B\n\u000bnetworkType\u0018\t \u0001(\u000e2-.com.vnera.programs.veriflow.Port.NetworkType\u0012>\n\tisolation\u0018\n \u0003(\u000b2+.com.vnera.programs.veriflow.IsolationRange\u0012\u0019\n\u0011nextHopDeviceName\u0018\u000b \u0001(\t\u0012\u001d\n\u0015nextHopDeviceModelKey\u0018\f \u0001(\t\u0012\u001c\n\u0014nextHopInterfaceName\u0018\r \u0001(\t\u0012 \n\u0018nextHopInterfaceModelKey\u0018\u000e \u0001(\t\u0012\u0018\n\u0010defaultGatewayIP\u0018\u000f \u0001(\t\u0012\u0019\n\u0011defaultGatewayMac\u0018\u0010 \u0001(\t\u0012\u0016\n\bisActive\u0018\u0011 \u0001(\b:\u0004true\u0012\u001d\n\u0015inboundAclRuleTableId\u0018\u0012 \u0001(\t\u0012\u001e\n\u0016outboundAclRuleTableId\u0018\u0013 \u0001(\t\u0012\u0016\n\bisLinkUp\u0018\u0014 \u0001(\b:\u0004true\u0012\u0017\n\u000fcontextModelKey\u0018\u0015 \u0001(\t\u0012#\n\u0014ignoreUplinkMacEntry\u0018\u0016 \u0001(\b:\u0005false\"]\n\bPortType\u0012\u000b\n\u0007PT_VNIC\u0010\u0000\u0012\f\n\bPT_VMNIC\u0010\u0001\u0012\r\n\tPT_VMKNIC\u0010\u0002\u0012\t\n\u0005PT_LP\u0010\u0003\u0012\r\n\tPT_LIF_DR\u0010\u0004\u0012\r\n\tPT_LIF_SR\u0010\u0005\"/\n\u000bNetworkType\u0012\u000b\n\u0007OVERLAY\u0010\u0000\u0012\b\n\u0004VLAN\u0010\u0001\u0012\t\n\u0005TRUNK\u0010\u0002\"Z\n\bArpEntry\u0012\u0016\n\u000enetworkAddress\u0018\u0001 \u0001(\t\u0012\u0017\n\u000fhardwareAddress\u0018\u0002 \u0001(\t\u0012\u001d\n\u0015outgoingInterfaceName\u0018\u0003 \u0001(\t\"\u00d7\u0003\n\u0005Route\u0012=\n\brouteKey\u0018\u0001 \u0001(\u000b2+.com.vnera.programs.veriflow.Route.RouteKey\u0012B\n\u000brouteValues\u0018\u0002 \u0003(\u000b2-.com.vnera.programs.veriflow.Route.RouteValue\u001ab\n\bRouteKey\u0012\u0015\n\rinterfaceName\u0018\u0001 \u0001(\t\u0012\u0019\n\u0011interfaceModelKey\u0018\u0002 \u0001(\t\u0012\u0011\n\tnextHopIp\u0018\u0003 \u0001(\u0011\u0012\u0011\n\trouteType\u0018\u0004 \u0001(\t\u001aX\n\bNetworks\u0012\u0014\n\fprefixLength\u0018\u0001 \u0001(\u0005\u00126\n\u0002ip\u0018\u0002 \u0003(\u000b2*.com.vnera.programs.veriflow.Route.RouteIp\u001a]\n\nRouteValue\u0012<\n\u0007network\u0018\u0001 \u0001(\u000b2+.com.vnera.programs.veriflow.Route.Networks\u0012\u0011\n\trouteType\u0018\u0004 \u0001(\t\u001a.\n\u0007RouteIp\u0012\n\n\u0002ip\u0018\u0001 \u0001(\u0011\u0012\u0017\n\u000fcontextModelKey\u0018\u0002 \u0001(\t\"W\n\bMacEntry\u0012\u0017\n\u000fhardwareAddress\u0018\u0001 \u0001(\t\u0012\u001d\n\u0015outgoingInterfaceName\u0018\u0002 \u0001(\t\u0012\u0013\n\u000bisolationId\u0018\u0003 \u0001(\u0005\",\n\u000eIsolationRange\u0012\r\n\u0005start\u0018\u0001 \u0001(\u0005\u0012\u000b\n\u0003end\u0018\u0002 \u0001(\u0005\"\u0090\u0002\n\fSharedDevice\u0012\u0010\n\bdeviceMk\u0018\u0001 \u0001(\t\u0012B\n\u000bnetworkType\u0018\u0002 \u0001(\u000e2-.com.vnera.programs.veriflow.Port.NetworkType\u0012\u0013\n\u000bisolationId\u0018\u0003 \u0001(\u0005\u0012E\n\tendpoints\u0018\u0004 \u0003(\u000b22.com.vnera.programs.veriflow.SharedDevice.Endpoint\u0012\f\n\u0004name\u0018\u0005 \u0001(\t\u001a@\n\bEndpoint\u0012\u000e\n\u0006hostId\u0018\u0001 \u0001(\t\u0012\u000f\n\u0007macAddr\u0018\u0002 \u0001(\t\u0012\u0013\n\u000bnetworkAddr\u0018\u0003 \u0001(\tB/\n\u0015com.vnera.programs.vfB\u0012GenericVfNsxtModelH\u0001P\u0001"};
        descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[]{});
    }

    static final Descriptors.Descriptor
            internal_static_com_pelvanix_programs_veriflow_HostLogicalRouter_descriptor =
            getDescriptor().getMessageTypes().get(0);
    static final GeneratedMessageV3.FieldAccessorTable
            internal_static_com_pelvanix_programs_veriflow_HostLogicalRouter_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_com_pelvanix_programs_veriflow_HostLogicalRouter_descriptor, new String[]{"ModelKey", "LrModelKey", "Name", "Node", "Type", "CompType", "Ports", "ArpEntries", "Routes"});
    static final Descriptors.Descriptor
            internal_static_com_pelvanix_programs_veriflow_HostVirtualSwitch_descriptor =
            getDescriptor().getMessageTypes().get(1);
    static final GeneratedMessageV3.FieldAccessorTable
            internal_static_com_pelvanix_programs_veriflow_HostVirtualSwitch_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_com_pelvanix_programs_veriflow_HostVirtualSwitch_descriptor, new String[]{"ModelKey", "Name", "Node", "Ports", "HostName", "DomainName", "DefaultTeamingPolicy", "NamedTeamingPolicies", "VmknicTeamingPolicies"});
    static final Descriptors.Descriptor
            internal_static_com_pelvanix_programs_veriflow_UplinkTeamingPolicy_descriptor =
            getDescriptor().getMessageTypes().get(2);
    static final GeneratedMessageV3.FieldAccessorTable
            internal_static_com_pelvanix_programs_veriflow_UplinkTeamingPolicy_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_com_pelvanix_programs_veriflow_UplinkTeamingPolicy_descriptor, new String[]{"LogicalSwitchModelKeys", "ActiveUplinks", "StandbyUplinks", "VmknicName"});
    static final Descriptors.Descriptor
            internal_static_com_pelvanix_programs_veriflow_Node_descriptor =
            getDescriptor().getMessageTypes().get(3);
    static final GeneratedMessageV3.FieldAccessorTable
            internal_static_com_pelvanix_programs_veriflow_Node_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_com_pelvanix_programs_veriflow_Node_descriptor, new String[]{"Name", "Type"});
    static final Descriptors.Descriptor
            internal_static_com_pelvanix_programs_veriflow_Port_descriptor =
            getDescriptor().getMessageTypes().get(4);
    static final GeneratedMessageV3.FieldAccessorTable
            internal_static_com_pelvanix_programs_veriflow_Port_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_com_pelvanix_programs_veriflow_Port_descriptor, new String[]{"ModelKey", "Name", "NetworkAddress", "HardwareAddress", "Type", "LogicalSwitchModelKey", "LogicalSwitchName", "ConnectedPortModelKey", "NetworkType", "Isolation", "NextHopDeviceName", "NextHopDeviceModelKey", "NextHopInterfaceName", "NextHopInterfaceModelKey", "DefaultGatewayIP", "DefaultGatewayMac", "IsActive", "InboundAclRuleTableId", "OutboundAclRuleTableId", "IsLinkUp", "ContextModelKey", "IgnoreUplinkMacEntry"});
    static final Descriptors.Descriptor
            internal_static_com_pelvanix_programs_veriflow_ArpEntry_descriptor =
            getDescriptor().getMessageTypes().get(5);
    static final GeneratedMessageV3.FieldAccessorTable
            internal_static_com_pelvanix_programs_veriflow_ArpEntry_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_com_pelvanix_programs_veriflow_ArpEntry_descriptor, new String[]{"NetworkAddress", "HardwareAddress", "OutgoingInterfaceName"});
    static final Descriptors.Descriptor internal_static_com_pelvanix_programs_veriflow_Route_descriptor =
            getDescriptor().getMessageTypes().get(6);
    static final GeneratedMessageV3.FieldAccessorTable
            internal_static_com_pelvanix_programs_veriflow_Route_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_com_pelvanix_programs_veriflow_Route_descriptor, new String[]{"RouteKey", "RouteValues"});
    static final Descriptors.Descriptor
            internal_static_com_pelvanix_programs_veriflow_Route_RouteKey_descriptor =
            internal_static_com_pelvanix_programs_veriflow_Route_descriptor.getNestedTypes().get(0);
    static final GeneratedMessageV3.FieldAccessorTable
            internal_static_com_pelvanix_programs_veriflow_Route_RouteKey_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_com_pelvanix_programs_veriflow_Route_RouteKey_descriptor, new String[]{"InterfaceName", "InterfaceModelKey", "NextHopIp", "RouteType"});
    static final Descriptors.Descriptor
            internal_static_com_pelvanix_programs_veriflow_Route_Networks_descriptor =
            internal_static_com_pelvanix_programs_veriflow_Route_descriptor.getNestedTypes().get(1);
    static final GeneratedMessageV3.FieldAccessorTable
            internal_static_com_pelvanix_programs_veriflow_Route_Networks_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_com_pelvanix_programs_veriflow_Route_Networks_descriptor, new String[]{"PrefixLength", "Ip"});
    static final Descriptors.Descriptor
            internal_static_com_pelvanix_programs_veriflow_Route_RouteValue_descriptor =
            internal_static_com_pelvanix_programs_veriflow_Route_descriptor.getNestedTypes().get(2);
    static final GeneratedMessageV3.FieldAccessorTable
            internal_static_com_pelvanix_programs_veriflow_Route_RouteValue_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_com_pelvanix_programs_veriflow_Route_RouteValue_descriptor, new String[]{"Network", "RouteType"});
    static final Descriptors.Descriptor
            internal_static_com_pelvanix_programs_veriflow_Route_RouteIp_descriptor =
            internal_static_com_pelvanix_programs_veriflow_Route_descriptor.getNestedTypes().get(3);
    static final GeneratedMessageV3.FieldAccessorTable
            internal_static_com_pelvanix_programs_veriflow_Route_RouteIp_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_com_pelvanix_programs_veriflow_Route_RouteIp_descriptor, new String[]{"Ip", "ContextModelKey"});
    static final Descriptors.Descriptor
            internal_static_com_pelvanix_programs_veriflow_MacEntry_descriptor =
            getDescriptor().getMessageTypes().get(7);
    static final GeneratedMessageV3.FieldAccessorTable
            internal_static_com_pelvanix_programs_veriflow_MacEntry_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_com_pelvanix_programs_veriflow_MacEntry_descriptor, new String[]{"HardwareAddress", "OutgoingInterfaceName", "IsolationId"});
    static final Descriptors.Descriptor
            internal_static_com_pelvanix_programs_veriflow_IsolationRange_descriptor =
            getDescriptor().getMessageTypes().get(8);
    static final GeneratedMessageV3.FieldAccessorTable
            internal_static_com_pelvanix_programs_veriflow_IsolationRange_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_com_pelvanix_programs_veriflow_IsolationRange_descriptor, new String[]{"Start", "End"});
    static final Descriptors.Descriptor
            internal_static_com_pelvanix_programs_veriflow_SharedDevice_descriptor =
            getDescriptor().getMessageTypes().get(9);
    static final GeneratedMessageV3.FieldAccessorTable
            internal_static_com_pelvanix_programs_veriflow_SharedDevice_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_com_pelvanix_programs_veriflow_SharedDevice_descriptor, new String[]{"DeviceMk", "NetworkType", "IsolationId", "Endpoints", "Name"});
    static final Descriptors.Descriptor
            internal_static_com_pelvanix_programs_veriflow_SharedDevice_Endpoint_descriptor =
            internal_static_com_pelvanix_programs_veriflow_SharedDevice_descriptor.getNestedTypes().get(0);
    static final GeneratedMessageV3.FieldAccessorTable
            internal_static_com_pelvanix_programs_veriflow_SharedDevice_Endpoint_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_com_pelvanix_programs_veriflow_SharedDevice_Endpoint_descriptor, new String[]{"HostId", "MacAddr", "NetworkAddr"});

    private GenericVfNsxtModel() {
    }

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }
}
