package com.pelvanix.programs;

import com.google.protobuf.Descriptors;

public final class NativeVlanMappingProtos {
    private NativeVlanMappingProtos() {
    }

    public static void registerAllExtensions(
            com.google.protobuf.ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(
            com.google.protobuf.ExtensionRegistry registry) {
        registerAllExtensions(
                (com.google.protobuf.ExtensionRegistryLite) registry);
    }

    static final Descriptors.Descriptor
            internal_static_com_pelvanix_programs_NativeVlanMappings_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_com_pelvanix_programs_NativeVlanMappings_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_com_pelvanix_programs_NativeVlanMapping_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_com_pelvanix_programs_NativeVlanMapping_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_com_pelvanix_programs_DvpgVlanMapping_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_com_pelvanix_programs_DvpgVlanMapping_fieldAccessorTable;

    public static Descriptors.FileDescriptor
    getDescriptor() {
        return descriptor;
    }

    private static Descriptors.FileDescriptor
            descriptor;

    static {
        String[] descriptorData = {
      "\n,com/pelvanix/programs/native-dvpg-vlan" +
      ".proto\022\025com.pelvanix.programs\"Y\n\022NativeV" +
      "lanMappings\022C\n\021nativeVlanMapping\030\001 \003(\0132(" +
      ".com.pelvanix.programs.NativeVlanMapping" +
      "\"d\n\021NativeVlanMapping\022\022\n\ncustomerId\030\001 \002(" +
      "\005\022;\n\013dvpgMapping\030\002 \003(\0132&.com.pelvanix.pr" +
      "ograms.DvpgVlanMapping\"1\n\017DvpgVlanMappin" +
      "g\022\016\n\006dvpgId\030\001 \002(\t\022\016\n\006vlanId\030\002 \002(\005B2\n\025com" +
      ".pelvanix.programsB\027NativeVlanMappingPro" +
      "tosP\001"
        };
        descriptor = Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new Descriptors.FileDescriptor[] {
                        });
        internal_static_com_pelvanix_programs_NativeVlanMappings_descriptor =
                getDescriptor().getMessageTypes().get(0);
        internal_static_com_pelvanix_programs_NativeVlanMappings_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_pelvanix_programs_NativeVlanMappings_descriptor,
                new String[] { "NativeVlanMapping", });
        internal_static_com_pelvanix_programs_NativeVlanMapping_descriptor =
                getDescriptor().getMessageTypes().get(1);
        internal_static_com_pelvanix_programs_NativeVlanMapping_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_pelvanix_programs_NativeVlanMapping_descriptor,
                new String[] { "CustomerId", "DvpgMapping", });
        internal_static_com_pelvanix_programs_DvpgVlanMapping_descriptor =
                getDescriptor().getMessageTypes().get(2);
        internal_static_com_pelvanix_programs_DvpgVlanMapping_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_pelvanix_programs_DvpgVlanMapping_descriptor,
                new String[] { "DvpgId", "VlanId", });
    }

}
