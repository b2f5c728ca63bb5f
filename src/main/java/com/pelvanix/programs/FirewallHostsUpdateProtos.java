/*
 * Builds the protobuf file descriptor of one message once, at class load, from a descriptor proto
 * whose two optional message fields (numbers 1 and 2) take their types from the model protobufs
 * file. It then derives the message descriptor and the reflection field accessor table from it.
 * The message class reads these package-private fields, so the static block runs before any use.
 */
package com.pelvanix.programs;

import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.Descriptors;
import com.google.protobuf.GeneratedMessageV3;
import com.pelvanix.model.protobufs.ModelProtobufsProtos;

/**
 * The file descriptor of FirewallHostsUpdateProto (the hosts whose firewall changed, and the
 * firewall), which the message class reads its descriptor and field accessors from. Built from its
 * descriptor proto, as a generated outer class would build it from its serialized form.
 */
public final class FirewallHostsUpdateProtos {

    private FirewallHostsUpdateProtos() {
    }

    static final Descriptors.Descriptor internal_static_com_pelvanix_programs_FirewallHostsUpdateProto_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable
            internal_static_com_pelvanix_programs_FirewallHostsUpdateProto_fieldAccessorTable;

    private static final Descriptors.FileDescriptor descriptor;

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    static {
        // The dependency name must be that of the file passed to buildFrom, so the fully qualified
        // type names resolve against it.
        FileDescriptorProto file = FileDescriptorProto.newBuilder()
                .setName("com/pelvanix/programs/firewall_hosts_update.proto")
                .setPackage("com.pelvanix.programs")
                .addDependency(ModelProtobufsProtos.getDescriptor().getName())
                .addMessageType(DescriptorProto.newBuilder().setName("FirewallHostsUpdateProto")
                        .addField(ProtoFields.message("hostModelKeys", 1, ".com.pelvanix.model.ModelKeys", false))
                        .addField(ProtoFields.message("firewallModelKey", 2, ".com.pelvanix.model.ModelKeyProto", false)))
                .build();
        try {
            // Validation fails when a type name does not resolve or field numbers clash. The
            // failure becomes an initializer error and leaves the class unusable.
            descriptor = Descriptors.FileDescriptor.buildFrom(file,
                    new Descriptors.FileDescriptor[] {ModelProtobufsProtos.getDescriptor()});
        } catch (Descriptors.DescriptorValidationException e) {
            throw new ExceptionInInitializerError(e);
        }
        // Index 0 is the only message type added above.
        internal_static_com_pelvanix_programs_FirewallHostsUpdateProto_descriptor = descriptor.getMessageTypes().get(0);
        // Camel-case names in field-number order, from which the table finds accessor methods such
        // as getHostModelKeys.
        internal_static_com_pelvanix_programs_FirewallHostsUpdateProto_fieldAccessorTable =
                new GeneratedMessageV3.FieldAccessorTable(
                        internal_static_com_pelvanix_programs_FirewallHostsUpdateProto_descriptor,
                        new String[] {"HostModelKeys", "FirewallModelKey"});
    }
}
