/*
 * Holds the file descriptor for the DvsTrigger, DvsState and DvsHostState messages, plus their
 * descriptors and reflection tables, for use within the package. When the class is first used, the
 * static block parses the serialized data. It passes the BaseProtos and DVSProtos descriptors as
 * dependencies, so types those files define can be resolved. Next it takes each message descriptor
 * by position and builds that message's accessor table from the listed field names. getDescriptor
 * hands out the result. No extensions are declared, so registration adds nothing.
 */
package com.pelvanix.programs.vf;

public final class VsphereConverterTriggers {

  private VsphereConverterTriggers() {
  }

  /**
   * The body is empty because there are no extensions to add.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  /**
   * Casts up to the lite registry and forwards, keeping one implementation.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }

  /**
   * Descriptors and accessor tables for the three messages; each pair is final and assigned once
   * in the static block.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_pelvanix_programs_vf_DvsTrigger_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_pelvanix_programs_vf_DvsTrigger_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_pelvanix_programs_vf_DvsState_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_pelvanix_programs_vf_DvsState_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_pelvanix_programs_vf_DvsHostState_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_pelvanix_programs_vf_DvsHostState_fieldAccessorTable;

  /**
   * Returns the descriptor that the static block below has built.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor()
    {
    return descriptor;
  }
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized descriptor split across two array elements. The pieces are joined before parsing,
    // so the split point has no meaning. The octal escapes are raw bytes and must stay unchanged.
    String[] descriptorData = {
      "\0126com/pelvanix/programs/veriflow/veriflow-triggers.proto\022\030co" +
      "m.pelvanix.programs.vf\032\012base.proto\032\011dvs.proto\"\240\001\012\012DvsTrigger" +
      "\022\023\012\013vcManagerId\030\001 \001(\011\022\015\012\005dvsMk\030\002 \001(\011\022\014\012\004host\030\003 \001(\011\022=\012\013trigge" +
      "rType\030\004 \001(\0162(.com.pelvanix.programs.vf.DvsTriggerType\022\016\012\006pgK" +
      "eys\030\005 \003(\011\022\021\012\011timestamp\030\006 \001(\003\"[\012\010DvsState\022\015\012\005dvsMk\030\001 \001(\011\022@\012\020u" +
      "nprocessedHosts\030\002 \003(\0132&.com.pelvanix.programs.vf.DvsHostStat",
      "e\"8\012\014DvsHostState\022\017\012\007hostMor\030\001 \001(\011\022\027\012\017unresolvedPorts\030\002 \003(\011*" +
      "p\012\016DvsTriggerType\022\016\012\012HOST_ADDED\020\001\022\020\012\014HOST_REMOVED\020\002\022\026\012\022HOST_" +
      "PORT_MODIFIED\020\003\022\016\012\012PG_CREATED\020\004\022\024\012\020UNRESOLVED_PORTS\020\005B8\012\030com" +
      ".pelvanix.programs.vfB\030VsphereConverterTriggersH\001P\001"
    };
    // Calling getDescriptor on BaseProtos and DVSProtos here initializes those classes, so their
    // descriptors exist before this one is built.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
          com.pelvanix.model.protobufs.BaseProtos.getDescriptor(),
          com.pelvanix.model.protobufs.DVSProtos.getDescriptor(),
        });
    // Positions 0, 1 and 2 must match the message order in the serialized data.
    internal_static_com_pelvanix_programs_vf_DvsTrigger_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // Six names, paired with the descriptor's fields by position. A field rename or reorder must
    // be mirrored here, or reflective accessors such as getVcManagerId will bind to the wrong
    // field.
    internal_static_com_pelvanix_programs_vf_DvsTrigger_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_pelvanix_programs_vf_DvsTrigger_descriptor,
        new String[] { "VcManagerId", "DvsMk", "Host", "TriggerType", "PgKeys", "Timestamp", });
    internal_static_com_pelvanix_programs_vf_DvsState_descriptor =
      getDescriptor().getMessageTypes().get(1);
    // Two names for the two fields of DvsState, in field order.
    internal_static_com_pelvanix_programs_vf_DvsState_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_pelvanix_programs_vf_DvsState_descriptor,
        new String[] { "DvsMk", "UnprocessedHosts", });
    internal_static_com_pelvanix_programs_vf_DvsHostState_descriptor =
      getDescriptor().getMessageTypes().get(2);
    internal_static_com_pelvanix_programs_vf_DvsHostState_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_pelvanix_programs_vf_DvsHostState_descriptor,
        new String[] { "HostMor", "UnresolvedPorts", });
    // Reads both dependency descriptors again after setup, which forces their classes to
    // initialize if they have not already.
    com.pelvanix.model.protobufs.BaseProtos.getDescriptor();
    com.pelvanix.model.protobufs.DVSProtos.getDescriptor();
  }}
