package com.pelvanix.model.core.system.diff;

import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import java.util.Base64;
import java.util.List;
import java.util.Set;

/**
 * Diffs serialized protobuf messages of the types of some proto files, found by their simple
 * names (e.g. "ArkinGroup").
 */
public class ProtoDiffer {

    private final List<Descriptors.FileDescriptor> fileDescriptors;
    private final ProtoMessageDiffer differ = new ProtoMessageDiffer();

    public ProtoDiffer(List<Descriptors.FileDescriptor> fileDescriptors) {
        this.fileDescriptors = fileDescriptors;
    }

    /** @return the changes from the old message to the new one (see {@link ProtoMessageDiffer#same}) */
    public ChangeResult same(Message oldMessage, Message newMessage, Set<String> ignoreFields) {
        return differ.same(oldMessage, newMessage, ignoreFields);
    }

    /**
     * @param typeName          the simple name of the messages' type
     * @param newMessageBase64  the new message, serialized and Base64 encoded
     * @param oldMessageBytes   the old message, serialized
     * @return the changes from the old message to the new one
     */
    public ChangeResult same(String typeName, String newMessageBase64, byte[] oldMessageBytes,
                             Set<String> ignoreFields) throws InvalidProtocolBufferException {
        Descriptors.Descriptor type = findType(typeName);
        Message newMessage = DynamicMessage.parseFrom(type, Base64.getDecoder().decode(newMessageBase64));
        Message oldMessage = DynamicMessage.parseFrom(type, oldMessageBytes);
        return differ.same(oldMessage, newMessage, ignoreFields);
    }

    private Descriptors.Descriptor findType(String typeName) {
        for (Descriptors.FileDescriptor file : fileDescriptors) {
            Descriptors.Descriptor type = file.findMessageTypeByName(typeName);
            if (type != null) {
                return type;
            }
        }
        throw new IllegalArgumentException("No message type " + typeName + " in the proto files of the differ");
    }
}
