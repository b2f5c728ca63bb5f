/*
 * Builds and holds the protobuf descriptors for the NextHopMappings, NextHopMapping and IpMapping
 * message types, once, when the class is loaded. The static block parses a serialized file
 * descriptor and picks each message type by its index. It then pairs each type with a field
 * accessor table that names its fields. The descriptor fields have package visibility, and
 * getDescriptor exposes the shared file descriptor.
 */
package com.pelvanix.programs.cisco;

public final class NextHopMappingsProtos {
  private NextHopMappingsProtos() {}
  /**
   * The body is empty, so calling this adds nothing to the registry.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    // The cast makes the call bind to the lite overload above; without it this method would call
    // itself forever.
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_pelvanix_programs_cisco_NextHopMappings_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_pelvanix_programs_cisco_NextHopMappings_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_pelvanix_programs_cisco_NextHopMapping_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_pelvanix_programs_cisco_NextHopMapping_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_pelvanix_programs_cisco_IpMapping_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_pelvanix_programs_cisco_IpMapping_fieldAccessorTable;

  /**
   * Set in the static block, so it returns the built descriptor once class initialization has
   * finished.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // One serialized descriptor split across concatenated literals, handed as a whole to the
    // parser below.
    String[] descriptorData = {
      "\n1com/pelvanix/programs/cisco/nextHop-ma" +
      "pping.proto\022\033com.pelvanix.programs.cisco" +
      "\"V\n\017NextHopMappings\022C\n\016nextHopMapping\030\001 " +
      "\003(\0132+.com.pelvanix.programs.cisco.NextHo" +
      "pMapping\"_\n\016NextHopMapping\022\022\n\ncustomerId" +
      "\030\001 \002(\005\0229\n\tipMapping\030\002 \003(\0132&.com.pelvanix" +
      ".programs.cisco.IpMapping\")\n\tIpMapping\022\016" +
      "\n\006fromIp\030\001 \002(\t\022\014\n\004toIp\030\002 \002(\tB6\n\033com.pelv" +
      "anix.programs.ciscoB\025NextHopMappingsProt" +
      "osP\001"
        };
    // The empty array means no other file descriptor is imported; this must run first because the
    // lookups below go through getDescriptor.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
        });
    // Indexes 0, 1 and 2 follow the order of message types in the descriptor, so reordering either
    // side mismatches types and tables.
    internal_static_com_pelvanix_programs_cisco_NextHopMappings_descriptor =
      getDescriptor().getMessageTypes().get(0);
    internal_static_com_pelvanix_programs_cisco_NextHopMappings_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_pelvanix_programs_cisco_NextHopMappings_descriptor,
        new String[] { "NextHopMapping", });
    internal_static_com_pelvanix_programs_cisco_NextHopMapping_descriptor =
      getDescriptor().getMessageTypes().get(1);
    // Accessor names must follow the message's field order, here two fields.
    internal_static_com_pelvanix_programs_cisco_NextHopMapping_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_pelvanix_programs_cisco_NextHopMapping_descriptor,
        new String[] { "CustomerId", "IpMapping", });
    internal_static_com_pelvanix_programs_cisco_IpMapping_descriptor =
      getDescriptor().getMessageTypes().get(2);
    internal_static_com_pelvanix_programs_cisco_IpMapping_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_pelvanix_programs_cisco_IpMapping_descriptor,
        new String[] { "FromIp", "ToIp", });
  }
}
