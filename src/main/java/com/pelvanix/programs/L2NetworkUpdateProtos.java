package com.pelvanix.programs;

import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.Descriptors;
import com.google.protobuf.GeneratedMessageV3;
import com.pelvanix.model.protobufs.ModelProtobufsProtos;

/**
 * The file descriptor of the layer-2 network update messages (NniDeletionDetailsProto: the layer-2
 * network and network interface of a deleted interface, with its addresses), which the message
 * class reads its descriptor and field accessors from. Built from its descriptor proto, as a
 * generated outer class would build it from its serialized form.
 */
public final class L2NetworkUpdateProtos {

    private L2NetworkUpdateProtos() {
    }

    static final Descriptors.Descriptor internal_static_com_pelvanix_programs_NniDeletionDetailsProto_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable
            internal_static_com_pelvanix_programs_NniDeletionDetailsProto_fieldAccessorTable;

    private static final Descriptors.FileDescriptor descriptor;

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    static {
        FileDescriptorProto file = FileDescriptorProto.newBuilder()
                .setName("com/pelvanix/programs/l2_network_update.proto")
                .setPackage("com.pelvanix.programs")
                .addDependency(ModelProtobufsProtos.getDescriptor().getName())
                .addMessageType(DescriptorProto.newBuilder().setName("NniDeletionDetailsProto")
                        .addField(ProtoFields.message("l2NetworkModelKey", 1, ".com.pelvanix.model.ModelKeyProto", false))
                        .addField(ProtoFields.message("nniModelKey", 2, ".com.pelvanix.model.ModelKeyProto", false))
                        .addField(ProtoFields.message("networkAddresses", 3, ".com.pelvanix.model.IpAddress", true)))
                .build();
        try {
            descriptor = Descriptors.FileDescriptor.buildFrom(file,
                    new Descriptors.FileDescriptor[] {ModelProtobufsProtos.getDescriptor()});
        } catch (Descriptors.DescriptorValidationException e) {
            throw new ExceptionInInitializerError(e);
        }
        internal_static_com_pelvanix_programs_NniDeletionDetailsProto_descriptor = descriptor.getMessageTypes().get(0);
        internal_static_com_pelvanix_programs_NniDeletionDetailsProto_fieldAccessorTable =
                new GeneratedMessageV3.FieldAccessorTable(
                        internal_static_com_pelvanix_programs_NniDeletionDetailsProto_descriptor,
                        new String[] {"L2NetworkModelKey", "NniModelKey", "NetworkAddresses"});
    }
}
