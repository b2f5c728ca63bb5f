/*
 * Builds, once at class load, the protobuf descriptor for one message type and the reflective
 * accessor table for its fields. The static block turns the embedded descriptor strings into a
 * FileDescriptor that has no dependencies. It then takes message type 0 from that descriptor and
 * pairs it with thirteen accessor names. getDescriptor exposes the built FileDescriptor, and the
 * registerAllExtensions overloads register nothing.
 */
package com.pelvanix.programs.processor.stats.vmware.vcenter;

import com.google.protobuf.Descriptors;

public final class StatsInfo {
  static final Descriptors.Descriptor internal_static_com_pelvanix_programs_processor_stats_vmware_vcenter_VmknicStatsBookmark_descriptor;
  static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_com_pelvanix_programs_processor_stats_vmware_vcenter_VmknicStatsBookmark_fieldAccessorTable;
  private static Descriptors.FileDescriptor descriptor;

  static {
    // Serialized descriptor split over concatenated literals; the library parses these bytes, so
    // the strings must stay exactly as they are.
    String[] descriptorData = {
      "\n1com/pelvanix/programs/vmknic_stats_boo" +
      "kmark.proto\0224com.pelvanix.programs.proce" +
      "ssor.stats.vmware.vcenter\"\250\002\n\023VmknicStat" +
      "sBookmark\022\022\n\nlastSeenTs\030\001 \002(\004\022\020\n\010pktsRec" +
      "v\030\002 \001(\004\022\020\n\010pktsSent\030\003 \001(\004\022\021\n\tbytesRecv\030\004" +
      " \001(\004\022\021\n\tbytesSent\030\005 \001(\004\022\025\n\rbcastPktsRecv" +
      "\030\006 \001(\004\022\025\n\rbcastPktsSent\030\007 \001(\004\022\025\n\rmcastPk" +
      "tsRecv\030\010 \001(\004\022\025\n\rmcastPktsSent\030\t \001(\004\022\024\n\014u" +
      "casPktsRecv\030\n \001(\004\022\025\n\rucastPktsSent\030\013 \001(\004" +
      "\022\024\n\014recvPktsDrop\030\014 \001(\004\022\024\n\014sentPktsDrop\030\r" +
      " \001(\004BC\n4com.pelvanix.programs.processor." +
      "stats.vmware.vcenterB\tStatsInfoP\001"
        };
    // The empty array means no other proto files are needed; this must be built first, because the
    // two lookups below read it through getDescriptor.
    descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[]{
    });
    internal_static_com_pelvanix_programs_processor_stats_vmware_vcenter_VmknicStatsBookmark_descriptor =
        getDescriptor().getMessageTypes().get(0);
    // Accessor names are paired with the message's fields by position, so their order and count
    // (thirteen) must match the descriptor's fields.
    internal_static_com_pelvanix_programs_processor_stats_vmware_vcenter_VmknicStatsBookmark_fieldAccessorTable = new com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_pelvanix_programs_processor_stats_vmware_vcenter_VmknicStatsBookmark_descriptor,
        new String[]{"LastSeenTs", "PktsRecv", "PktsSent", "BytesRecv", "BytesSent", "BcastPktsRecv",
            "BcastPktsSent", "McastPktsRecv", "McastPktsSent", "UcasPktsRecv", "UcastPktsSent",
            "RecvPktsDrop", "SentPktsDrop",});
  }

  private StatsInfo() {
  }

  public static void registerAllExtensions(com.google.protobuf.ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(com.google.protobuf.ExtensionRegistry registry) {
    registerAllExtensions((com.google.protobuf.ExtensionRegistryLite) registry);
  }

  public static Descriptors.FileDescriptor getDescriptor() {
    return descriptor;
  }
}
