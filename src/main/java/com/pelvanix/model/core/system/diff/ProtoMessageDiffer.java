package com.pelvanix.model.core.system.diff;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.pelvanix.model.protobufs.PropertyChange;
import com.pelvanix.model.protobufs.PropertyChangeType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Compares two protobuf messages of the same type field by field and lists what changed, as the
 * property changes of a change event.
 */
public class ProtoMessageDiffer {

    /**
     * Compares the top-level fields of the two messages. A repeated field gives one change listing
     * the members added and removed (as text); a singular field gives one change with its old and
     * new value, an unset value having none. A null message counts as one with no field set.
     *
     * @param ignoredFields names of fields that are not compared
     * @return the changes; none when the messages are the same apart from the ignored fields
     */
    public ChangeResult same(Message oldMessage, Message newMessage, Set<String> ignoredFields) {
        ChangeResult result = new ChangeResult();
        if (oldMessage == null && newMessage == null) {
            return result;
        }
        Message prototype = newMessage != null ? newMessage : oldMessage;
        Message oldMsg = oldMessage != null ? oldMessage : prototype.getDefaultInstanceForType();
        Message newMsg = newMessage != null ? newMessage : prototype.getDefaultInstanceForType();
        List<PropertyChange> changes = new ArrayList<>();
        for (FieldDescriptor field : prototype.getDescriptorForType().getFields()) {
            if (ignoredFields != null && ignoredFields.contains(field.getName())) {
                continue;
            }
            if (field.isRepeated()) {
                List<String> oldMembers = members(oldMsg, field);
                List<String> newMembers = members(newMsg, field);
                if (oldMembers.equals(newMembers)) {
                    continue;
                }
                PropertyChange.Builder change = PropertyChange.newBuilder().setPropertyPath(field.getName())
                        .setPropertyChangeType(PropertyChangeType.PROP_PRIMITIVE_COLLECTION);
                newMembers.stream().filter(m -> !oldMembers.contains(m)).forEach(change::addAddedToCollection);
                oldMembers.stream().filter(m -> !newMembers.contains(m)).forEach(change::addDeletedFromCollection);
                changes.add(change.build());
            } else {
                boolean oldSet = oldMsg.hasField(field);
                boolean newSet = newMsg.hasField(field);
                if (oldSet == newSet && (!oldSet || oldMsg.getField(field).equals(newMsg.getField(field)))) {
                    continue;
                }
                PropertyChange.Builder change = PropertyChange.newBuilder().setPropertyPath(field.getName())
                        .setPropertyChangeType(field.getJavaType() == FieldDescriptor.JavaType.MESSAGE
                                ? PropertyChangeType.PROP_OBJECT : PropertyChangeType.PROP_PRIMITIVE);
                if (oldSet) {
                    change.setOldValue(text(oldMsg.getField(field)));
                }
                if (newSet) {
                    change.setNewValue(text(newMsg.getField(field)));
                }
                changes.add(change.build());
            }
        }
        result.setEffectiveChanges(changes);
        return result;
    }

    private static List<String> members(Message message, FieldDescriptor field) {
        List<String> members = new ArrayList<>();
        for (int i = 0; i < message.getRepeatedFieldCount(field); i++) {
            members.add(text(message.getRepeatedField(field, i)));
        }
        return members;
    }

    private static String text(Object value) {
        return value instanceof Message ? TextFormat.shortDebugString((Message) value) : String.valueOf(value);
    }
}
