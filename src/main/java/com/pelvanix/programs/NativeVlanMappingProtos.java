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
                "\n)com/pelvanix/programs/native-dvpg-vlan.proto\u0012" +
                        "\u0012com.vnera.programs\"V\n\u0012NativeVlanMappings\u0012" +
                        "@\n\u0011nativeVlanMapping\u0018\u0001" +
                        " \u0003(\u000b2%.com.vnera.programs.NativeVlanMapping\"a\n\u0011" +
                        "NativeVlanMapping\u0012\u0012\n" +
                        "\n" +
                        "customerId\u0018\u0001 \u0002(\u0005\u00128\n" +
                        "\u000bdvpgMapping\u0018\u0002" +
                        " \u0003(\u000b2#.com.pelvanix.programs.DvpgVlanMapping\"1\n" +
                        "\u000fDvpgVlanMapping\u0012\u000e\n" +
                        "\u0006dvpgId\u0018\u0001 \u0002(\t\u0012\u000e\n" +
                        "\u0006vlanId\u0018\u0002 \u0002(\u0005B1\n" +
                        "\u0012com.vnera.programsB\u0017NativeVlanMappingProtosH\u0001P\u0001"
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
