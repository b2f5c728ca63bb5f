package com.pelvanix.model.core.system.diff;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.pelvanix.model.protobufs.PropertyChange;
import com.pelvanix.model.protobufs.PropertyChangeType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Compares two protobuf messages of one type field by field and reports what changed: a single
 * value as its old and new value, a repeated field as the members added and deleted (a message
 * member in its text form), a nested message field by field under "field.subfield".
 */
public class ProtoMessageDiffer {

    /**
     * @param ignoredFields names of fields (at any depth) left out of the comparison
     * @return the changes from the old message to the new one; none when they are the same. A null
     *         message counts as one with no field set.
     */
    public ChangeResult same(Message oldMessage, Message newMessage, Set<String> ignoredFields) {
        List<PropertyChange> changes = new ArrayList<>();
        if (oldMessage != null || newMessage != null) {
            Descriptors.Descriptor type = (newMessage != null ? newMessage : oldMessage).getDescriptorForType();
            diff("", type, oldMessage, newMessage, ignoredFields, changes);
        }
        ChangeResult result = new ChangeResult();
        result.setEffectiveChanges(changes);
        return result;
    }

    private void diff(String prefix, Descriptors.Descriptor type, Message oldMessage, Message newMessage,
                      Set<String> ignoredFields, List<PropertyChange> changes) {
        for (Descriptors.FieldDescriptor field : type.getFields()) {
            if (ignoredFields != null && ignoredFields.contains(field.getName())) {
                continue;
            }
            String path = prefix + field.getName();
            boolean isMessage = field.getJavaType() == Descriptors.FieldDescriptor.JavaType.MESSAGE;
            if (field.isRepeated()) {
                Set<String> oldValues = members(oldMessage, field);
                Set<String> newValues = members(newMessage, field);
                Set<String> added = new LinkedHashSet<>(newValues);
                added.removeAll(oldValues);
                Set<String> deleted = new LinkedHashSet<>(oldValues);
                deleted.removeAll(newValues);
                if (!added.isEmpty() || !deleted.isEmpty()) {
                    changes.add(PropertyChange.newBuilder().setPropertyPath(path)
                            .setPropertyChangeType(isMessage ? PropertyChangeType.PROP_OBJECT
                                    : PropertyChangeType.PROP_PRIMITIVE_COLLECTION)
                            .addAllAddedToCollection(added).addAllDeletedFromCollection(deleted).build());
                }
                continue;
            }
            Object oldValue = valueOf(oldMessage, field);
            Object newValue = valueOf(newMessage, field);
            if (isMessage && oldValue != null && newValue != null) {
                diff(path + ".", field.getMessageType(), (Message) oldValue, (Message) newValue, ignoredFields, changes);
            } else if (!Objects.equals(oldValue, newValue)) {
                PropertyChange.Builder change = PropertyChange.newBuilder().setPropertyPath(path)
                        .setPropertyChangeType(isMessage ? PropertyChangeType.PROP_OBJECT : PropertyChangeType.PROP_PRIMITIVE);
                if (oldValue != null) {
                    change.setOldValue(text(oldValue));
                }
                if (newValue != null) {
                    change.setNewValue(text(newValue));
                }
                changes.add(change.build());
            }
        }
    }

    private static Object valueOf(Message message, Descriptors.FieldDescriptor field) {
        return message != null && message.hasField(field) ? message.getField(field) : null;
    }

    private static Set<String> members(Message message, Descriptors.FieldDescriptor field) {
        Set<String> members = new LinkedHashSet<>();
        if (message != null) {
            for (int i = 0; i < message.getRepeatedFieldCount(field); i++) {
                members.add(text(message.getRepeatedField(field, i)));
            }
        }
        return members;
    }

    private static String text(Object value) {
        return value instanceof Message ? TextFormat.shortDebugString((Message) value) : String.valueOf(value);
    }
}
