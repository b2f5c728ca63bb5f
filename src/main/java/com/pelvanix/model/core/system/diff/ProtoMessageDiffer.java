package com.pelvanix.model.core.system.diff;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.TextFormat;
import com.pelvanix.model.protobufs.PropertyChange;
import com.pelvanix.model.protobufs.PropertyChangeType;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Diffs two protobuf messages of one type field by field. Each changed field becomes a property
 * change whose path is the dotted field path ("a.b"): singular messages are descended into,
 * singular scalars give old and new value, repeated fields give the elements added and removed
 * (messages in text format, so a reader can parse them back with TextFormat.merge).
 */
public class ProtoMessageDiffer {

    /**
     * @param ignoredFields field names (ignored at any depth) or dotted field paths left out of the diff
     * @return the changes from the old to the new message; a null message counts as empty
     */
    public ChangeResult same(MessageOrBuilder oldMessage, MessageOrBuilder newMessage, Set<?> ignoredFields) {
        ChangeResult result = new ChangeResult();
        if (oldMessage == null && newMessage == null) {
            return result;
        }
        MessageOrBuilder typed = oldMessage != null ? oldMessage : newMessage;
        diff("", typed, oldMessage, newMessage, ignoredFields, result.getEffectiveChanges());
        return result;
    }

    private static void diff(String prefix, MessageOrBuilder typed, MessageOrBuilder oldMessage,
                             MessageOrBuilder newMessage, Set<?> ignored, List<PropertyChange> changes) {
        for (FieldDescriptor field : typed.getDescriptorForType().getFields()) {
            String path = prefix + field.getName();
            if (ignored != null && (ignored.contains(field.getName()) || ignored.contains(path))) {
                continue;
            }
            if (field.isRepeated()) {
                diffRepeated(path, field, oldMessage, newMessage, changes);
            } else {
                boolean oldHas = has(oldMessage, field);
                boolean newHas = has(newMessage, field);
                if (!oldHas && !newHas) {
                    continue;
                }
                Object oldValue = oldHas ? oldMessage.getField(field) : null;
                Object newValue = newHas ? newMessage.getField(field) : null;
                if (field.getJavaType() == FieldDescriptor.JavaType.MESSAGE && oldHas && newHas) {
                    diff(path + ".", (MessageOrBuilder) oldValue, (MessageOrBuilder) oldValue,
                            (MessageOrBuilder) newValue, ignored, changes);
                } else if (oldValue == null || !oldValue.equals(newValue)) {
                    PropertyChange.Builder change = PropertyChange.newBuilder().setPropertyPath(path)
                            .setPropertyChangeType(field.getJavaType() == FieldDescriptor.JavaType.MESSAGE
                                    ? PropertyChangeType.PROP_OBJECT : PropertyChangeType.PROP_PRIMITIVE);
                    if (oldValue != null) {
                        change.setOldValue(asString(oldValue));
                    }
                    if (newValue != null) {
                        change.setNewValue(asString(newValue));
                    }
                    changes.add(change.build());
                }
            }
        }
    }

    private static boolean has(MessageOrBuilder message, FieldDescriptor field) {
        if (message == null) {
            return false;
        }
        if (field.hasPresence()) {
            return message.hasField(field);
        }
        // proto3 scalars without presence: the default value stands for "not set"
        return !message.getField(field).equals(field.getDefaultValue());
    }

    private static void diffRepeated(String path, FieldDescriptor field, MessageOrBuilder oldMessage,
                                     MessageOrBuilder newMessage, List<PropertyChange> changes) {
        Set<String> oldValues = elements(oldMessage, field);
        Set<String> newValues = elements(newMessage, field);
        if (oldValues.equals(newValues)) {
            return;
        }
        PropertyChange.Builder change = PropertyChange.newBuilder().setPropertyPath(path)
                .setPropertyChangeType(PropertyChangeType.PROP_PRIMITIVE_COLLECTION);
        for (String value : newValues) {
            if (!oldValues.contains(value)) {
                change.addAddedToCollection(value);
            }
        }
        for (String value : oldValues) {
            if (!newValues.contains(value)) {
                change.addDeletedFromCollection(value);
            }
        }
        changes.add(change.build());
    }

    private static Set<String> elements(MessageOrBuilder message, FieldDescriptor field) {
        Set<String> values = new LinkedHashSet<>();
        if (message != null) {
            for (Object value : (List<?>) message.getField(field)) {
                values.add(asString(value));
            }
        }
        return values;
    }

    private static String asString(Object value) {
        if (value instanceof Message) {
            return TextFormat.printer().shortDebugString((Message) value);
        }
        if (value instanceof com.google.protobuf.ByteString) {
            return ((com.google.protobuf.ByteString) value).toStringUtf8();
        }
        return String.valueOf(value);
    }
}
