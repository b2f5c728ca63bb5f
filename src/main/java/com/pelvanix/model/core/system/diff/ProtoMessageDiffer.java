package com.pelvanix.model.core.system.diff;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.TextFormat;
import com.pelvanix.model.protobufs.PropertyChange;
import com.pelvanix.model.protobufs.PropertyChangeType;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Compares two messages of one type field by field and reports each field whose value differs,
 * as a property change named by its dotted field path. Repeated fields report the elements added
 * and removed; singular message fields are compared field by field below them.
 */
public class ProtoMessageDiffer {

    /**
     * @param ignoredFields names of fields left out of the comparison, at any depth
     * @return the changes from the old message to the new one; none when they are the same
     */
    public ChangeResult same(MessageOrBuilder oldMessage, MessageOrBuilder newMessage, Set<String> ignoredFields) {
        List<PropertyChange> changes = new ArrayList<>();
        MessageOrBuilder descriptorSource = oldMessage != null ? oldMessage : newMessage;
        if (descriptorSource != null) {
            diff("", descriptorSource, oldMessage, newMessage, ignoredFields, changes);
        }
        ChangeResult result = new ChangeResult();
        result.setEffectiveChanges(changes);
        return result;
    }

    private void diff(String prefix, MessageOrBuilder type, MessageOrBuilder oldMessage, MessageOrBuilder newMessage, Set<String> ignoredFields,
                      List<PropertyChange> changes) {
        for (FieldDescriptor field : type.getDescriptorForType().getFields()) {
            if (ignoredFields != null && ignoredFields.contains(field.getName())) {
                continue;
            }
            String path = prefix + field.getName();
            if (field.isRepeated()) {
                Set<String> oldValues = values(oldMessage, field);
                Set<String> newValues = values(newMessage, field);
                if (!oldValues.equals(newValues)) {
                    PropertyChange.Builder change = PropertyChange.newBuilder().setPropertyPath(path)
                            .setPropertyChangeType(PropertyChangeType.PROP_PRIMITIVE_COLLECTION);
                    newValues.stream().filter(v -> !oldValues.contains(v)).forEach(change::addAddedToCollection);
                    oldValues.stream().filter(v -> !newValues.contains(v)).forEach(change::addDeletedFromCollection);
                    changes.add(change.build());
                }
                continue;
            }
            boolean oldHas = oldMessage != null && oldMessage.hasField(field);
            boolean newHas = newMessage != null && newMessage.hasField(field);
            if (!oldHas && !newHas) {
                continue;
            }
            if (field.getJavaType() == FieldDescriptor.JavaType.MESSAGE && oldHas && newHas) {
                diff(path + ".", (Message) oldMessage.getField(field), (Message) oldMessage.getField(field),
                        (Message) newMessage.getField(field), ignoredFields, changes);
                continue;
            }
            String oldValue = oldHas ? text(oldMessage.getField(field)) : null;
            String newValue = newHas ? text(newMessage.getField(field)) : null;
            if (oldValue == null ? newValue != null : !oldValue.equals(newValue)) {
                PropertyChange.Builder change = PropertyChange.newBuilder().setPropertyPath(path)
                        .setPropertyChangeType(field.getJavaType() == FieldDescriptor.JavaType.MESSAGE
                                ? PropertyChangeType.PROP_OBJECT : PropertyChangeType.PROP_PRIMITIVE);
                if (oldValue != null) {
                    change.setOldValue(oldValue);
                }
                if (newValue != null) {
                    change.setNewValue(newValue);
                }
                changes.add(change.build());
            }
        }
    }

    private static Set<String> values(MessageOrBuilder message, FieldDescriptor field) {
        Set<String> values = new LinkedHashSet<>();
        if (message != null) {
            for (int i = 0; i < message.getRepeatedFieldCount(field); i++) {
                values.add(text(message.getRepeatedField(field, i)));
            }
        }
        return values;
    }

    private static String text(Object value) {
        return value instanceof Message ? TextFormat.shortDebugString((Message) value) : String.valueOf(value);
    }
}
