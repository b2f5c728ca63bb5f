/*
 * Holds the file descriptor for the topology layout program messages, plus each message's
 * descriptor and reflection table, for use within the package. The static block runs once, when
 * the class is first used. It parses the serialized data with no dependencies, takes each message
 * descriptor by its position, and pairs it with an accessor table. getDescriptor returns the
 * parsed result. Both registerAllExtensions overloads add nothing, because the file declares no
 * extensions.
 */
package com.pelvanix.programs.vf;

public final class TopologyLayoutProgramConfigOuter {

  private TopologyLayoutProgramConfigOuter() {
  }

  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  /**
   * Widens the full registry to its lite supertype and forwards, so both overloads share one empty
   * body.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }

  /**
   * Descriptor and accessor table for the first message; both are final and assigned only in the
   * static block.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_pelvanix_programs_vf_TopologyLayoutProgram_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_pelvanix_programs_vf_TopologyLayoutProgram_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_pelvanix_programs_vf_TopologyLayoutProgramConfig_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_pelvanix_programs_vf_TopologyLayoutProgramConfig_fieldAccessorTable;

  /**
   * Outside class initialization, callers always receive the descriptor already built by the
   * static block.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor()
    {
    return descriptor;
  }
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized descriptor split into literals; the octal escapes are raw bytes, so the text must
    // stay exactly as is.
    String[] descriptorData = {
      "\n4com/pelvanix/programs/veriflow/topolog" +
      "y-layout.proto\022\030com.pelvanix.programs.vf" +
      "\"-\n\025TopologyLayoutProgram\022\024\n\007timeout\030\001 \001" +
      "(\005:\003300\"m\n\033TopologyLayoutProgramConfig\022N" +
      "\n\025topologyLayoutProgram\030\001 \001(\0132/.com.pelv" +
      "anix.programs.vf.TopologyLayoutProgramB>" +
      "\n\030com.pelvanix.programs.vfB TopologyLayo" +
      "utProgramConfigOuterP\001"
        };
    // The empty array means this descriptor resolves against no other descriptor files.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
        });
    // Indices 0 and 1 follow the order of the messages in the serialized data, so reordering them
    // there binds the wrong descriptor here.
    internal_static_com_pelvanix_programs_vf_TopologyLayoutProgram_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // Field names in camel case, one per field in field order; the table uses them to find
    // accessors such as getTimeout and hasTimeout by reflection.
    internal_static_com_pelvanix_programs_vf_TopologyLayoutProgram_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_pelvanix_programs_vf_TopologyLayoutProgram_descriptor,
        new String[] { "Timeout", });
    internal_static_com_pelvanix_programs_vf_TopologyLayoutProgramConfig_descriptor =
      getDescriptor().getMessageTypes().get(1);
    internal_static_com_pelvanix_programs_vf_TopologyLayoutProgramConfig_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_pelvanix_programs_vf_TopologyLayoutProgramConfig_descriptor,
        new String[] { "TopologyLayoutProgram", });
  }}
