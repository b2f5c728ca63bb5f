package com.pelvanix.model.core.system.diff;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.pelvanix.model.protobufs.PropertyChange;
import com.pelvanix.model.protobufs.PropertyChangeType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Diffs two protobuf messages of one type field by field, descending into set message fields.
 */
public class ProtoMessageDiffer {

    /**
     * @param ignoreFields fields whose differences do not count: a dotted path from the message
     *                     (e.g. "info.creationTimestamp") or a bare field name, which matches at
     *                     any depth
     * @return the changes from the old message to the new one, each with the dotted path of the
     *         field; a null message counts as an empty one
     */
    public ChangeResult same(Message oldMessage, Message newMessage, Set<String> ignoreFields) {
        ChangeResult result = new ChangeResult();
        if (oldMessage == null && newMessage == null) {
            return result;
        }
        Message base = oldMessage != null ? oldMessage : newMessage;
        Message oldM = oldMessage != null ? oldMessage : base.getDefaultInstanceForType();
        Message newM = newMessage != null ? newMessage : base.getDefaultInstanceForType();
        diff("", oldM, newM, ignoreFields, result.getEffectiveChanges());
        return result;
    }

    private void diff(String prefix, Message oldM, Message newM, Set<String> ignoreFields,
                      List<PropertyChange> changes) {
        for (Descriptors.FieldDescriptor field : oldM.getDescriptorForType().getFields()) {
            String path = prefix + field.getName();
            if (ignoreFields.contains(path) || ignoreFields.contains(field.getName())) {
                continue;
            }
            if (field.isRepeated()) {
                List<?> oldList = (List<?>) oldM.getField(field);
                List<?> newList = (List<?>) newM.getField(field);
                if (!oldList.equals(newList)) {
                    PropertyChange.Builder change = PropertyChange.newBuilder().setPropertyPath(path)
                            .setPropertyChangeType(PropertyChangeType.PROP_PRIMITIVE_COLLECTION);
                    List<Object> added = new ArrayList<>(newList);
                    added.removeAll(oldList);
                    List<Object> deleted = new ArrayList<>(oldList);
                    deleted.removeAll(newList);
                    added.forEach(v -> change.addAddedToCollection(String.valueOf(v)));
                    deleted.forEach(v -> change.addDeletedFromCollection(String.valueOf(v)));
                    changes.add(change.build());
                }
            } else if (field.getJavaType() == Descriptors.FieldDescriptor.JavaType.MESSAGE
                    && oldM.hasField(field) && newM.hasField(field)) {
                diff(path + ".", (Message) oldM.getField(field), (Message) newM.getField(field), ignoreFields, changes);
            } else {
                boolean oldHas = oldM.hasField(field);
                boolean newHas = newM.hasField(field);
                Object oldValue = oldM.getField(field);
                Object newValue = newM.getField(field);
                if (oldHas != newHas || !Objects.equals(oldValue, newValue)) {
                    PropertyChange.Builder change = PropertyChange.newBuilder().setPropertyPath(path)
                            .setPropertyChangeType(field.getJavaType() == Descriptors.FieldDescriptor.JavaType.MESSAGE
                                    ? PropertyChangeType.PROP_OBJECT : PropertyChangeType.PROP_PRIMITIVE);
                    if (oldHas) {
                        change.setOldValue(String.valueOf(oldValue));
                    }
                    if (newHas) {
                        change.setNewValue(String.valueOf(newValue));
                    }
                    changes.add(change.build());
                }
            }
        }
    }
}
