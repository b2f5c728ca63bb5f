package com.pelvanix.model.core.system.diff;

import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageOrBuilder;

import java.util.Base64;
import java.util.List;
import java.util.Set;

/**
 * Diffs protobuf messages of the types of a few proto files, also when given serialized (the
 * type then found by its simple name in those files).
 */
public class ProtoDiffer {

    private final List<Descriptors.FileDescriptor> fileDescriptors;
    private final ProtoMessageDiffer differ = new ProtoMessageDiffer();

    public ProtoDiffer(List<Descriptors.FileDescriptor> fileDescriptors) {
        this.fileDescriptors = fileDescriptors;
    }

    public ChangeResult same(MessageOrBuilder oldMessage, MessageOrBuilder newMessage, Set<?> ignoredFields) {
        return differ.same(oldMessage, newMessage, ignoredFields);
    }

    /**
     * @param typeName      simple name of the message type
     * @param newBase64     the new message, serialized and base64-encoded
     * @param oldBytes      the old message, serialized
     * @throws IllegalArgumentException for a type none of the files holds or bytes that do not parse
     */
    public ChangeResult same(String typeName, String newBase64, byte[] oldBytes, Set<?> ignoredFields) {
        Descriptors.Descriptor type = null;
        for (Descriptors.FileDescriptor file : fileDescriptors) {
            type = file.findMessageTypeByName(typeName);
            if (type != null) {
                break;
            }
        }
        if (type == null) {
            throw new IllegalArgumentException("No message type " + typeName);
        }
        try {
            DynamicMessage newMessage = DynamicMessage.parseFrom(type, Base64.getDecoder().decode(newBase64));
            DynamicMessage oldMessage = DynamicMessage.parseFrom(type, oldBytes);
            return differ.same(oldMessage, newMessage, ignoredFields);
        } catch (InvalidProtocolBufferException e) {
            throw new IllegalArgumentException("Cannot parse " + typeName, e);
        }
    }
}
