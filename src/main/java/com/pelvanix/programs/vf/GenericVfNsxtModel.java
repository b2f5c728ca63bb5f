/*
 * Holds the protobuf runtime metadata for a group of related message types. The static initializer
 * builds one file descriptor from an embedded serialized definition. The static fields below then
 * pick each message descriptor out of it by position and pair it with a field accessor table that
 * drives reflective access by field descriptor. All of this runs once, during class
 * initialization, and the fields are package-private so that classes in this package can read
 * them. getDescriptor is the only public way to reach the built descriptor.
 */
package com.pelvanix.programs.vf;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;

/**
 * Acts only as a static holder: the class is final and its constructor is private, so nothing can
 * subclass or instantiate it.
 */
public final class GenericVfNsxtModel {
    /**
     * Set once by the static block and then only read through getDescriptor. Any read made before
     * that block has finished would see null.
     */
    private static Descriptors.FileDescriptor descriptor;

    static {
        // Serialized descriptor bytes, split across string literals joined with +, where each char
        // stands for one byte. The escapes must stay exactly as written, because changing a single
        // character alters the encoded definition and can stop the descriptor from building.
        String[] descriptorData = {
      "\n2com/pelvanix/programs/veriflow/vf_nsxt" +
      "_model.proto\022\036com.pelvanix.programs.veri" +
      "flow\"\271\004\n\021HostLogicalRouter\022\020\n\010modelKey\030\001" +
      " \001(\t\022\022\n\nlrModelKey\030\002 \001(\t\022\014\n\004name\030\003 \001(\t\0222" +
      "\n\004node\030\004 \001(\0132$.com.pelvanix.programs.ver" +
      "iflow.Node\022Q\n\004type\030\005 \001(\0162C.com.pelvanix." +
      "programs.veriflow.HostLogicalRouter.Logi" +
      "calRouterType\022S\n\010compType\030\006 \001(\0162A.com.pe" +
      "lvanix.programs.veriflow.HostLogicalRout" +
      "er.LRComponentType\0223\n\005ports\030\007 \003(\0132$.com." +
      "pelvanix.programs.veriflow.Port\022<\n\narpEn" +
      "tries\030\010 \003(\0132(.com.pelvanix.programs.veri" +
      "flow.ArpEntry\0225\n\006routes\030\t \003(\0132%.com.pelv" +
      "anix.programs.veriflow.Route\"1\n\021LogicalR" +
      "outerType\022\r\n\tLRT_TIER0\020\000\022\r\n\tLRT_TIER1\020\001\"" +
      "7\n\017LRComponentType\022\023\n\017LRC_DISTRIBUTED\020\000\022" +
      "\017\n\013LRC_SERVICE\020\001\"\274\003\n\021HostVirtualSwitch\022\020" +
      "\n\010modelKey\030\001 \001(\t\022\014\n\004name\030\002 \001(\t\0222\n\004node\030\003" +
      " \001(\0132$.com.pelvanix.programs.veriflow.No" +
      "de\0223\n\005ports\030\004 \003(\0132$.com.pelvanix.program" +
      "s.veriflow.Port\022\020\n\010hostName\030\005 \001(\t\022\022\n\ndom" +
      "ainName\030\006 \001(\t\022Q\n\024defaultTeamingPolicy\030\007 " +
      "\001(\01323.com.pelvanix.programs.veriflow.Upl" +
      "inkTeamingPolicy\022Q\n\024namedTeamingPolicies" +
      "\030\010 \003(\01323.com.pelvanix.programs.veriflow." +
      "UplinkTeamingPolicy\022R\n\025vmknicTeamingPoli" +
      "cies\030\t \003(\01323.com.pelvanix.programs.verif" +
      "low.UplinkTeamingPolicy\"x\n\023UplinkTeaming" +
      "Policy\022\036\n\026logicalSwitchModelKeys\030\001 \003(\t\022\025" +
      "\n\ractiveUplinks\030\002 \003(\t\022\026\n\016standbyUplinks\030" +
      "\003 \003(\t\022\022\n\nvmknicName\030\004 \001(\t\"w\n\004Node\022\014\n\004nam" +
      "e\030\001 \001(\t\022;\n\004type\030\002 \001(\0162-.com.pelvanix.pro" +
      "grams.veriflow.Node.NodeType\"$\n\010NodeType" +
      "\022\013\n\007NT_HOST\020\000\022\013\n\007NT_EDGE\020\001\"\343\006\n\004Port\022\020\n\010m" +
      "odelKey\030\001 \001(\t\022\014\n\004name\030\002 \001(\t\022\026\n\016networkAd" +
      "dress\030\003 \001(\t\022\027\n\017hardwareAddress\030\004 \001(\t\022;\n\004" +
      "type\030\005 \001(\0162-.com.pelvanix.programs.verif" +
      "low.Port.PortType\022\035\n\025logicalSwitchModelK" +
      "ey\030\006 \001(\t\022\031\n\021logicalSwitchName\030\007 \001(\t\022\035\n\025c" +
      "onnectedPortModelKey\030\010 \001(\t\022E\n\013networkTyp" +
      "e\030\t \001(\01620.com.pelvanix.programs.veriflow" +
      ".Port.NetworkType\022A\n\tisolation\030\n \003(\0132..c" +
      "om.pelvanix.programs.veriflow.IsolationR" +
      "ange\022\031\n\021nextHopDeviceName\030\013 \001(\t\022\035\n\025nextH" +
      "opDeviceModelKey\030\014 \001(\t\022\034\n\024nextHopInterfa" +
      "ceName\030\r \001(\t\022 \n\030nextHopInterfaceModelKey" +
      "\030\016 \001(\t\022\030\n\020defaultGatewayIP\030\017 \001(\t\022\031\n\021defa" +
      "ultGatewayMac\030\020 \001(\t\022\026\n\010isActive\030\021 \001(\010:\004t" +
      "rue\022\035\n\025inboundAclRuleTableId\030\022 \001(\t\022\036\n\026ou" +
      "tboundAclRuleTableId\030\023 \001(\t\022\026\n\010isLinkUp\030\024" +
      " \001(\010:\004true\022\027\n\017contextModelKey\030\025 \001(\t\022#\n\024i" +
      "gnoreUplinkMacEntry\030\026 \001(\010:\005false\"]\n\010Port" +
      "Type\022\013\n\007PT_VNIC\020\000\022\014\n\010PT_VMNIC\020\001\022\r\n\tPT_VM" +
      "KNIC\020\002\022\t\n\005PT_LP\020\003\022\r\n\tPT_LIF_DR\020\004\022\r\n\tPT_L" +
      "IF_SR\020\005\"/\n\013NetworkType\022\013\n\007OVERLAY\020\000\022\010\n\004V" +
      "LAN\020\001\022\t\n\005TRUNK\020\002\"Z\n\010ArpEntry\022\026\n\016networkA" +
      "ddress\030\001 \001(\t\022\027\n\017hardwareAddress\030\002 \001(\t\022\035\n" +
      "\025outgoingInterfaceName\030\003 \001(\t\"\343\003\n\005Route\022@" +
      "\n\010routeKey\030\001 \001(\0132..com.pelvanix.programs" +
      ".veriflow.Route.RouteKey\022E\n\013routeValues\030" +
      "\002 \003(\01320.com.pelvanix.programs.veriflow.R" +
      "oute.RouteValue\032b\n\010RouteKey\022\025\n\rinterface" +
      "Name\030\001 \001(\t\022\031\n\021interfaceModelKey\030\002 \001(\t\022\021\n" +
      "\tnextHopIp\030\003 \001(\021\022\021\n\trouteType\030\004 \001(\t\032[\n\010N" +
      "etworks\022\024\n\014prefixLength\030\001 \001(\005\0229\n\002ip\030\002 \003(" +
      "\0132-.com.pelvanix.programs.veriflow.Route" +
      ".RouteIp\032`\n\nRouteValue\022?\n\007network\030\001 \001(\0132" +
      "..com.pelvanix.programs.veriflow.Route.N" +
      "etworks\022\021\n\trouteType\030\004 \001(\t\032.\n\007RouteIp\022\n\n" +
      "\002ip\030\001 \001(\021\022\027\n\017contextModelKey\030\002 \001(\t\"W\n\010Ma" +
      "cEntry\022\027\n\017hardwareAddress\030\001 \001(\t\022\035\n\025outgo" +
      "ingInterfaceName\030\002 \001(\t\022\023\n\013isolationId\030\003 " +
      "\001(\005\",\n\016IsolationRange\022\r\n\005start\030\001 \001(\005\022\013\n\003" +
      "end\030\002 \001(\005\"\226\002\n\014SharedDevice\022\020\n\010deviceMk\030\001" +
      " \001(\t\022E\n\013networkType\030\002 \001(\01620.com.pelvanix" +
      ".programs.veriflow.Port.NetworkType\022\023\n\013i" +
      "solationId\030\003 \001(\005\022H\n\tendpoints\030\004 \003(\01325.co" +
      "m.pelvanix.programs.veriflow.SharedDevic" +
      "e.Endpoint\022\014\n\004name\030\005 \001(\t\032@\n\010Endpoint\022\016\n\006" +
      "hostId\030\001 \001(\t\022\017\n\007macAddr\030\002 \001(\t\022\023\n\013network" +
      "Addr\030\003 \001(\tB0\n\030com.pelvanix.programs.vfB\022" +
      "GenericVfNsxtModelP\001"
        };
        // Parses the joined bytes into a FileDescriptor with an empty dependency array, so every
        // type its fields refer to must be defined inside this same descriptor. A malformed
        // definition fails here, during static initialization, which makes the whole class fail to
        // load.
        descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[]{});
    }

    /**
     * Static initializers run in source order, so this field relies on the block above having
     * already set descriptor. Moved above that block, getDescriptor would return null and this
     * line would throw a NullPointerException. Index 0 must match this message's position among
     * the top-level types.
     */
    static final Descriptors.Descriptor
            internal_static_com_pelvanix_programs_veriflow_HostLogicalRouter_descriptor =
            getDescriptor().getMessageTypes().get(0);
    /**
     * The names are camel-cased field names in the same order as the message's fields; here there
     * are nine, from ModelKey to Routes. The reflection layer uses each name to find the matching
     * accessor methods when accessors are first initialized, so any mismatch in count, order or
     * spelling breaks reflective access to this message.
     */
    static final GeneratedMessageV3.FieldAccessorTable
            internal_static_com_pelvanix_programs_veriflow_HostLogicalRouter_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_com_pelvanix_programs_veriflow_HostLogicalRouter_descriptor, new String[]{"ModelKey", "LrModelKey", "Name", "Node", "Type", "CompType", "Ports", "ArpEntries", "Routes"});
    /**
     * Top-level indices 0 to 9 across these fields follow declaration order in the descriptor.
     * Nested types are not counted in that sequence.
     */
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
    /**
     * Twenty-two names, one per Port field. To add a field, insert its name at the position
     * matching the field's place in the message rather than appending it at the end.
     */
    static final GeneratedMessageV3.FieldAccessorTable
            internal_static_com_pelvanix_programs_veriflow_Port_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_com_pelvanix_programs_veriflow_Port_descriptor, new String[]{"ModelKey", "Name", "NetworkAddress", "HardwareAddress", "Type", "LogicalSwitchModelKey", "LogicalSwitchName", "ConnectedPortModelKey", "NetworkType", "Isolation", "NextHopDeviceName", "NextHopDeviceModelKey", "NextHopInterfaceName", "NextHopInterfaceModelKey", "DefaultGatewayIP", "DefaultGatewayMac", "IsActive", "InboundAclRuleTableId", "OutboundAclRuleTableId", "IsLinkUp", "ContextModelKey", "IgnoreUplinkMacEntry"});
    static final Descriptors.Descriptor
            internal_static_com_pelvanix_programs_veriflow_ArpEntry_descriptor =
            getDescriptor().getMessageTypes().get(5);
    static final GeneratedMessageV3.FieldAccessorTable
            internal_static_com_pelvanix_programs_veriflow_ArpEntry_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_com_pelvanix_programs_veriflow_ArpEntry_descriptor, new String[]{"NetworkAddress", "HardwareAddress", "OutgoingInterfaceName"});
    /**
     * Route is index 6 even though four nested types are looked up below it, because
     * getMessageTypes lists top-level types only. MacEntry therefore continues at 7.
     */
    static final Descriptors.Descriptor internal_static_com_pelvanix_programs_veriflow_Route_descriptor =
            getDescriptor().getMessageTypes().get(6);
    static final GeneratedMessageV3.FieldAccessorTable
            internal_static_com_pelvanix_programs_veriflow_Route_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_com_pelvanix_programs_veriflow_Route_descriptor, new String[]{"RouteKey", "RouteValues"});
    /**
     * Nested types are looked up on the Route descriptor rather than on the file, with their own
     * index sequence starting at 0. The order RouteKey 0, Networks 1, RouteValue 2, RouteIp 3 must
     * match their declaration order inside Route.
     */
    static final Descriptors.Descriptor
            internal_static_com_pelvanix_programs_veriflow_Route_RouteKey_descriptor =
            internal_static_com_pelvanix_programs_veriflow_Route_descriptor.getNestedTypes().get(0);
    /**
     * RouteType also appears in the RouteValue table below. Each table resolves its names only
     * against its own message, so the shared name does not clash.
     */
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
    /**
     * RouteIp is the last nested type of Route, index 3. Its Ip name is resolved separately from
     * the Ip entry in the Networks table above.
     */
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
    /**
     * SharedDevice, at index 9, is the last top-level type used here. Its one nested type,
     * Endpoint, is taken from this descriptor at index 0 just below.
     */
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

    /**
     * Blocks instantiation; every member is static.
     */
    private GenericVfNsxtModel() {
    }

    /**
     * The body is empty, so any registry passed in is left unchanged.
     */
    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    /**
     * The cast selects the ExtensionRegistryLite overload instead of recursing into this one. A
     * full ExtensionRegistry therefore reaches the same empty body and is also left unchanged.
     */
    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    /**
     * The first call triggers class initialization, so once that has completed the result is
     * non-null. Repeated calls return the same instance, built once by the static block.
     */
    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }
}
