package com.pelvanix.programs.vf;

/**
 * Holds the file descriptor for DvsTrigger, DvsState, DvsHostState and the DvsTriggerType enum. It
 * is accessed only through static members.
 */
public final class VsphereConverterTriggers {

  private VsphereConverterTriggers() {
  }

  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }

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

  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor()
    {
    return descriptor;
  }
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // This is the serialized descriptor of a file that imports two other files. It must stay a
    // valid descriptor, or class initialization throws.
    String[] descriptorData = {
      "\n3com/pelvanix/programs/veriflow/veriflow-t" +
      "riggers.proto\022\025com.pelvanix.programs.vf\032\032co" +
      "m/pelvanix/model/base.proto\032\031com/pelvanix/mode" +
      "l/dvs.proto\"\235\001\n\nDvsTrigger\022\023\n\013vcManagerI" +
      "d\030\001 \001(\t\022\r\n\005dvsMk\030\002 \001(\t\022\014\n\004host\030\003 \001(\t\022:\n" +
      "\013triggerType\030\004 \001(\0162%.com.pelvanix.programs." +
      "vf.DvsTriggerType\022\016\n\006pgKeys\030\005 \003(\t\022\021\n\ttim" +
      "estamp\030\006 \001(\003\"X\n\010DvsState\022\r\n\005dvsMk\030\001 \001(\t\022" +
      "=\n\020unprocessedHosts\030\002 \003(\0132#.com.pelvanix.pr" +
      "ograms.vf.DvsHostState\"8\n\014DvsHostState\022\017" +
      "\n\007hostMor\030\001 \001(\t\022\027\n\017unresolvedPorts\030\002 \003(\t" +
      "*p\n\016DvsTriggerType\022\016\n\nHOST_ADDED\020\001\022\020\n\014H" +
      "OST_REMOVED\020\002\022\026\n\022HOST_PORT_MODIFIED\020\003\022\016" +
      "\n\nPG_CREATED\020\004\022\024\n\020UNRESOLVED_PORTS\020\005B5\n" +
      "\025com.pelvanix.programs.vfB\030VsphereConverter" +
      "TriggersH\001P\001"
    };
    // Dependencies must match the imports in the descriptor data, in the same order. Imported
    // names are resolved against these descriptors.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
          com.pelvanix.model.protobufs.BaseProtos.getDescriptor(),
          com.pelvanix.model.protobufs.DVSProtos.getDescriptor(),
        });
    // Indices 0 to 2 follow message declaration order. The enum is not counted among the message
    // types.
    internal_static_com_pelvanix_programs_vf_DvsTrigger_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // Names follow field order. TriggerType is an enum field and PgKeys is repeated. Any mismatch
    // breaks reflective access.
    internal_static_com_pelvanix_programs_vf_DvsTrigger_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_pelvanix_programs_vf_DvsTrigger_descriptor,
        new String[] { "VcManagerId", "DvsMk", "Host", "TriggerType", "PgKeys", "Timestamp", });
    internal_static_com_pelvanix_programs_vf_DvsState_descriptor =
      getDescriptor().getMessageTypes().get(1);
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
    // Touches both dependency classes so that their static initialization has completed by the
    // time this file's descriptors are ready.
    com.pelvanix.model.protobufs.BaseProtos.getDescriptor();
    com.pelvanix.model.protobufs.DVSProtos.getDescriptor();
  }}
