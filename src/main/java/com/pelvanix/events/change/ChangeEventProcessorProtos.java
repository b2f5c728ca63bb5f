package com.pelvanix.events.change;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.pelvanix.common.CommonProto;
import com.pelvanix.model.protobufs.BaseProtos;

public final class ChangeEventProcessorProtos {
    static final Descriptors.Descriptor internal_static_com_pelvanix_events_change_ChangeEventProcessorSpec_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_pelvanix_events_change_ChangeEventProcessorSpec_fieldAccessorTable;

    static final Descriptors.Descriptor internal_static_com_pelvanix_events_change_ChangeEventProcessorSpecs_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_pelvanix_events_change_ChangeEventProcessorSpecs_fieldAccessorTable;
    private static Descriptors.FileDescriptor descriptor;

    static {
        String[] descriptorData = {
            "\n3com/pelvanix/events/change/change-processor-spec.proto\u0012\u0017com.pelvanix.events.change\u001a" +
            "\u001dcom/vnera/common/common.proto\u001a\u001acom/vnera/model/base.proto\"\u0090\u0002\n\u0018C" +
            "hangeEventProcessorSpec\u0012\u0011\n\tclassName\u0018\u0001 \u0002(\t\u0012/\n\nobjectType\u0018\u0002 \u0001(\u000e" +
            "2\u001b.com.vnera.model.ObjectType\u00126\n\u000fprocessorConfig\u0018\u0003 \u0003(\u000b2\u001d.com." +
            "vnera.common.KeyValuesDO\u0012\u0015\n\rpropertyGroup\u0018\u0004 \u0002(\t\u0012\u0014\n\fpropertyPath" +
            "\u0018\u0005 \u0001(\t\u00129\n\u000fchangeEventType\u0018\u0006 \u0001(\u000e2 .com.vnera.model.Chan" +
            "geEventType\u0012\u0010\n\bpriority\u0018\u0007 \u0002(\u0005\"e\n\u0019ChangeEventProcessorSpecs\u0012H" +
            "\n\rprocessorSpec\u0018\u0001 \u0003(\u000b21.com.vnera.events.change.ChangeEventProcessorSpec" +
            "B9\n\u0017com.vnera.events.changeB\u001aChangeEventProcessorProtosH\u0001P\u0001"
        };

        descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
                new Descriptors.FileDescriptor[] { com.pelvanix.common.CommonProto.getDescriptor(), com.pelvanix.model.protobufs.BaseProtos.getDescriptor() });
        internal_static_com_pelvanix_events_change_ChangeEventProcessorSpec_descriptor = getDescriptor().getMessageTypes().get(0);
        internal_static_com_pelvanix_events_change_ChangeEventProcessorSpec_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_com_pelvanix_events_change_ChangeEventProcessorSpec_descriptor,
                new String[] { "ClassName", "ObjectType", "ProcessorConfig", "PropertyGroup", "PropertyPath", "ChangeEventType", "Priority", });
        internal_static_com_pelvanix_events_change_ChangeEventProcessorSpecs_descriptor = getDescriptor().getMessageTypes().get(1);
        internal_static_com_pelvanix_events_change_ChangeEventProcessorSpecs_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_com_pelvanix_events_change_ChangeEventProcessorSpecs_descriptor,
                new String[] { "ProcessorSpec", });
        com.pelvanix.common.CommonProto.getDescriptor();
        com.pelvanix.model.protobufs.BaseProtos.getDescriptor();
    }

    private ChangeEventProcessorProtos() {}

    public static void registerAllExtensions(ExtensionRegistryLite registry) {}

    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }
}
