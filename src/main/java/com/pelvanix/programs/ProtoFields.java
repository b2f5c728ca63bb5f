package com.pelvanix.programs;

import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;

/**
 * Field descriptor protos for the hand-built file descriptors of this package's update messages.
 */
final class ProtoFields {

    private ProtoFields() {
    }

    /** @return an optional (or repeated) field of the message type, named by its full name */
    static FieldDescriptorProto message(String name, int number, String typeName, boolean repeated) {
        return FieldDescriptorProto.newBuilder()
                .setName(name)
                .setNumber(number)
                .setType(FieldDescriptorProto.Type.TYPE_MESSAGE)
                .setTypeName(typeName)
                .setLabel(repeated ? FieldDescriptorProto.Label.LABEL_REPEATED : FieldDescriptorProto.Label.LABEL_OPTIONAL)
                .setJsonName(name)
                .build();
    }
}
