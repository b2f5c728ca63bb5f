/*
 * Compares two ArkinGroup messages and returns their effective property changes, skipping fields
 * whose ignoreChange option is set. The constructor walks the message descriptor once, recursing
 * into message-typed fields. It keeps the ignored field names, which every diff call passes to
 * ProtoMessageDiffer.
 */
package com.pelvanix.programs.denorm.utils;

import com.google.protobuf.Descriptors;
import com.pelvanix.model.core.system.diff.ChangeResult;
import com.pelvanix.model.core.system.diff.ProtoMessageDiffer;
import com.pelvanix.model.denormalized.ArkinGroup;
import com.pelvanix.model.protobufs.CommonProtos;
import com.pelvanix.model.protobufs.PropertyChange;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Diffs arkin group objects, ignoring fields marked with the ignoreChange option,
 * including those of nested messages.
 */
public class ArkinGroupDiffer {

    private final static Logger logger = LoggerFactory.getLogger(ArkinGroupDiffer.class);

    /**
     * Holds bare field names with no parent message prefix, so a flagged nested field is recorded
     * the same way as a top-level field of that name.
     */
    final Set<String> fields = new HashSet<>();

    public ArkinGroupDiffer() {
        final List<Descriptors.FieldDescriptor> fieldDescriptors = ArkinGroup.getDescriptor().getFields();
        getIgnoredFields(fieldDescriptors, fields);
        logger.info("Ignored fields of Arkin Group : " + fields);
    }


    /**
     * Diff the two messages.
     * @param arkingGroup1 first group
     * @param arkinGroup2 second group
     * @return the effective changes between them
     */
    public List<PropertyChange> diff(ArkinGroup arkingGroup1, ArkinGroup arkinGroup2) {
        final ChangeResult result = new ProtoMessageDiffer().same(arkingGroup1, arkinGroup2, fields);
        final List<PropertyChange> effectiveChanges = result.getEffectiveChanges();
        return effectiveChanges;
    }


    private void getIgnoredFields(List<Descriptors.FieldDescriptor> fieldDescriptors, Set<String> fields) {
        for (Descriptors.FieldDescriptor descriptor : fieldDescriptors) {
            // An unset boolean extension reads as false, so only fields that set ignoreChange to
            // true are recorded.
            if ((Boolean) descriptor.getOptions().getExtension(CommonProtos.ignoreChange)) {
                fields.add(descriptor.getName());
            }
            // Message-typed fields are descended into so that flagged fields inside nested
            // messages are collected too.
            if (descriptor.getType() == Descriptors.FieldDescriptor.Type.MESSAGE) {
                getIgnoredFields(descriptor.getMessageType().getFields(), fields);
            }
        }
    }
}
