/*
 * Holds the protobuf file descriptor for the ChangeEventProcessorSpec and
 * ChangeEventProcessorSpecs messages. It is built once in the static initializer from serialized
 * descriptor data plus the descriptors of CommonProto and BaseProtos. The same initializer builds
 * a reflection accessor table for each message, binding field names to generated accessors.
 */
package com.pelvanix.events.change;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.pelvanix.common.CommonProto;
import com.pelvanix.model.protobufs.BaseProtos;

public final class ChangeEventProcessorProtos {
    /**
     * Descriptor and accessor table for the message at index 0; they are assigned in the static
     * block below.
     */
    static final Descriptors.Descriptor internal_static_com_pelvanix_events_change_ChangeEventProcessorSpec_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_pelvanix_events_change_ChangeEventProcessorSpec_fieldAccessorTable;

    static final Descriptors.Descriptor internal_static_com_pelvanix_events_change_ChangeEventProcessorSpecs_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_pelvanix_events_change_ChangeEventProcessorSpecs_fieldAccessorTable;
    private static Descriptors.FileDescriptor descriptor;

    static {
        // Serialized descriptor split into string chunks. internalBuildGeneratedFileFrom joins and
        // parses them.
        String[] descriptorData = {
      "\0126com/pelvanix/events/change/change-processor-spec.proto\022\032co" +
      "m.pelvanix.events.change\032\014common.proto\032\012base.proto\"\231\002\012\030Chang" +
      "eEventProcessorSpec\022\021\012\011className\030\001 \002(\011\0222\012\012objectType\030\002 \001(\0162\036" +
      ".com.pelvanix.model.ObjectType\0229\012\017processorConfig\030\003 \003(\0132 .co" +
      "m.pelvanix.common.KeyValuesDO\022\025\012\015propertyGroup\030\004 \002(\011\022\024\012\014prop" +
      "ertyPath\030\005 \001(\011\022<\012\017changeEventType\030\006 \001(\0162#.com.pelvanix.model",
      ".ChangeEventType\022\020\012\010priority\030\007 \002(\005\"h\012\031ChangeEventProcessorSp" +
      "ecs\022K\012\015processorSpec\030\001 \003(\01324.com.pelvanix.events.change.Chan" +
      "geEventProcessorSpecB<\012\032com.pelvanix.events.changeB\032ChangeEv" +
      "entProcessorProtosH\001P\001"
    };

        // Getting the dependency descriptors here forces CommonProto and BaseProtos to initialize
        // first, so their types can be resolved.
        descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
                new Descriptors.FileDescriptor[] { com.pelvanix.common.CommonProto.getDescriptor(), com.pelvanix.model.protobufs.BaseProtos.getDescriptor() });
        // The indexes 0 and 1 follow the order in which the messages are declared in the
        // serialized data.
        internal_static_com_pelvanix_events_change_ChangeEventProcessorSpec_descriptor = getDescriptor().getMessageTypes().get(0);
        internal_static_com_pelvanix_events_change_ChangeEventProcessorSpec_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_com_pelvanix_events_change_ChangeEventProcessorSpec_descriptor,
                new String[] { "ClassName", "ObjectType", "ProcessorConfig", "PropertyGroup", "PropertyPath", "ChangeEventType", "Priority", });
        internal_static_com_pelvanix_events_change_ChangeEventProcessorSpecs_descriptor = getDescriptor().getMessageTypes().get(1);
        internal_static_com_pelvanix_events_change_ChangeEventProcessorSpecs_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_com_pelvanix_events_change_ChangeEventProcessorSpecs_descriptor,
                new String[] { "ProcessorSpec", });
        // Return values are discarded; the calls only make sure both dependency classes are
        // initialized.
        com.pelvanix.common.CommonProto.getDescriptor();
        com.pelvanix.model.protobufs.BaseProtos.getDescriptor();
    }

    private ChangeEventProcessorProtos() {}

    /**
     * There are no extensions to register. The ExtensionRegistry overload below delegates to this
     * one.
     */
    public static void registerAllExtensions(ExtensionRegistryLite registry) {}

    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }
}
