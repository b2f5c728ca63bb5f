package com.pelvanix.programs.infra;

import com.pelvanix.model.protobufs.BaseProtos;

/**
 * Holds the descriptors for KeyConsumerSpec, KeyConsumerSpecCollection and KeyMessage. They are
 * built once in the static initializer and only read afterwards.
 */
public final class KeyConsumerProtos {
    private KeyConsumerProtos() {}

    /**
     * Registers nothing, and the ExtensionRegistry overload delegates here.
     */
    public static void registerAllExtensions(com.google.protobuf.ExtensionRegistryLite registry) {}

    public static void registerAllExtensions(com.google.protobuf.ExtensionRegistry registry) {
        registerAllExtensions((com.google.protobuf.ExtensionRegistryLite) registry);
    }

    static final com.google.protobuf.Descriptors.Descriptor internal_static_com_pelvanix_programs_infra_KeyConsumerSpec_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_com_pelvanix_programs_infra_KeyConsumerSpec_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor internal_static_com_pelvanix_programs_infra_KeyConsumerSpecCollection_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_com_pelvanix_programs_infra_KeyConsumerSpecCollection_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor internal_static_com_pelvanix_programs_infra_KeyMessage_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_com_pelvanix_programs_infra_KeyMessage_fieldAccessorTable;

    public static com.google.protobuf.Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    private static com.google.protobuf.Descriptors.FileDescriptor descriptor;
    static {
        // Serialized file descriptor. It must stay in step with the message classes, which reach
        // their fields through the accessor tables below.
        String[] descriptorData = {
      "\n.com/pelvanix/programs/infra/key-consum" +
      "er.proto\022\033com.pelvanix.programs.infra\032\nb" +
      "ase.proto\"\363\003\n\017KeyConsumerSpec\022\022\n\nconsume" +
      "rId\030\001 \002(\t\022,\n\004type\030\002 \003(\0162\036.com.pelvanix.m" +
      "odel.ObjectType\022\022\n\ntriggerDef\030\003 \002(\t\022=\n\013t" +
      "riggerType\030\004 \002(\0162(.com.pelvanix.programs" +
      ".infra.TriggerType\022G\n\013keyHashType\030\005 \001(\0162" +
      "(.com.pelvanix.programs.infra.KeyHashTyp" +
      "e:\010ModelKey\022\027\n\017keyHashProperty\030\006 \001(\t\022!\n\026" +
      "firstTimeDelayInMillis\030\007 \001(\003:\0010\022E\n\tspray" +
      "Type\030\010 \001(\0162).com.pelvanix.programs.infra" +
      ".KeySprayType:\007OBJECTS\022 \n\021attemptRunOnSt" +
      "art\030\t \001(\010:\005false\022\017\n\007hashKey\030\n \001(\t\022L\n\rpro" +
      "pertyGroup\030\013 \001(\0162*.com.pelvanix.programs" +
      ".infra.PropertyGroup:\tCANONICAL\"_\n\031KeyCo" +
      "nsumerSpecCollection\022B\n\014consumerSpec\030\001 \003" +
      "(\0132,.com.pelvanix.programs.infra.KeyCons" +
      "umerSpec\".\n\nKeyMessage\022\013\n\003key\030\001 \001(\t\022\023\n\013t" +
      "imeinstant\030\002 \002(\003*9\n\013KeyHashType\022\014\n\010Model" +
      "Key\020\000\022\014\n\010Property\020\001\022\016\n\nObjectType\020\002*Q\n\014K" +
      "eySprayType\022\020\n\014OBJECT_TYPES\020\000\022\013\n\007OBJECTS" +
      "\020\001\022\023\n\017CHANGED_OBJECTS\020\002\022\r\n\tCUSTOMERS\020\003*\027" +
      "\n\013TriggerType\022\010\n\004CRON\020\000*\223\001\n\rPropertyGrou" +
      "p\022\n\n\006VENDOR\020\000\022\r\n\tCANONICAL\020\001\022\013\n\007RUNTIME\020" +
      "\002\022\n\n\006DENORM\020\003\022\010\n\004NAME\020\004\022\016\n\nMAC_RECORD\020\005\022" +
      "\016\n\nARP_RECORD\020\006\022\014\n\010ACTIVITY\020\007\022\n\n\006MARKER\020" +
      "\010\022\n\n\006LAYOUT\020\tB2\n\033com.pelvanix.programs.i" +
      "nfraB\021KeyConsumerProtosP\001"
        };
        // BaseProtos must be listed as a dependency because KeyConsumerSpec's type field uses
        // com.pelvanix.model.ObjectType. Building fails if a referenced type cannot be resolved.
        KeyConsumerProtos.descriptor = com.google.protobuf.Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData, new com.google.protobuf.Descriptors.FileDescriptor[] {
                        BaseProtos.getDescriptor(),
                });
        // Indexes 0, 1 and 2 follow the order in which the messages are declared, so reordering
        // the messages changes them.
        internal_static_com_pelvanix_programs_infra_KeyConsumerSpec_descriptor = getDescriptor().getMessageTypes()
                .get(0);
        // Names are in field-number order, from ConsumerId for 1 to PropertyGroup for 11.
        // Accessors are resolved by these names, so a mismatch fails when the class loads.
        internal_static_com_pelvanix_programs_infra_KeyConsumerSpec_fieldAccessorTable = new com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_pelvanix_programs_infra_KeyConsumerSpec_descriptor, new String[] { "ConsumerId",
                        "Type", "TriggerDef", "TriggerType", "KeyHashType", "KeyHashProperty",
                        "FirstTimeDelayInMillis", "SprayType", "AttemptRunOnStart", "HashKey", "PropertyGroup", });
        internal_static_com_pelvanix_programs_infra_KeyConsumerSpecCollection_descriptor = getDescriptor()
                .getMessageTypes().get(1);
        internal_static_com_pelvanix_programs_infra_KeyConsumerSpecCollection_fieldAccessorTable = new com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_pelvanix_programs_infra_KeyConsumerSpecCollection_descriptor,
                new String[] { "ConsumerSpec", });
        internal_static_com_pelvanix_programs_infra_KeyMessage_descriptor = getDescriptor().getMessageTypes().get(2);
        internal_static_com_pelvanix_programs_infra_KeyMessage_fieldAccessorTable = new com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_pelvanix_programs_infra_KeyMessage_descriptor, new String[] { "Key", "Timeinstant", });
        // Forces BaseProtos to initialize together with this class.
        BaseProtos.getDescriptor();
    }

}
