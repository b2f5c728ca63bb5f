/*
 * Holds the protobuf file descriptor for the key consumer messages, plus the reflection tables for
 * the KeyConsumerSpec, KeyConsumerSpecCollection and KeyMessage message types. A static
 * initializer parses the serialized descriptor once, links it to BaseProtos, then looks up each
 * message type by position and pairs it with its field accessor names. Callers reach the result
 * through getDescriptor. Because all of this runs during class initialization, any exception here
 * surfaces as an initialization error on first use of the class.
 */
package com.pelvanix.programs.infra;

import com.pelvanix.model.protobufs.BaseProtos;

public final class KeyConsumerProtos {
    /**
     * Private constructor: only the static members are used.
     */
    private KeyConsumerProtos() {}

    /**
     * No extensions are declared, so registration adds nothing.
     */
    public static void registerAllExtensions(com.google.protobuf.ExtensionRegistryLite registry) {}

    /**
     * Delegates to the Lite overload, which does nothing.
     */
    public static void registerAllExtensions(com.google.protobuf.ExtensionRegistry registry) {
        registerAllExtensions((com.google.protobuf.ExtensionRegistryLite) registry);
    }

    /**
     * Each descriptor and table pair is assigned once in the static initializer, matched to its
     * message by position.
     */
    static final com.google.protobuf.Descriptors.Descriptor internal_static_com_pelvanix_programs_infra_KeyConsumerSpec_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_com_pelvanix_programs_infra_KeyConsumerSpec_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor internal_static_com_pelvanix_programs_infra_KeyConsumerSpecCollection_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_com_pelvanix_programs_infra_KeyConsumerSpecCollection_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor internal_static_com_pelvanix_programs_infra_KeyMessage_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_com_pelvanix_programs_infra_KeyMessage_fieldAccessorTable;

    public static com.google.protobuf.Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * Built once in the static block and returned by getDescriptor.
     */
    private static com.google.protobuf.Descriptors.FileDescriptor descriptor;
    static {
        String[] descriptorData = {
      "\012.com/pelvanix/programs/infra/key-consumer.proto\022\033com.pelvan" +
      "ix.programs.infra\032\012base.proto\"\363\003\012\017KeyConsumerSpec\022\022\012\012consume" +
      "rId\030\001 \002(\011\022,\012\004type\030\002 \003(\0162\036.com.pelvanix.model.ObjectType\022\022\012\012t" +
      "riggerDef\030\003 \002(\011\022=\012\013triggerType\030\004 \002(\0162(.com.pelvanix.programs" +
      ".infra.TriggerType\022G\012\013keyHashType\030\005 \001(\0162(.com.pelvanix.progr" +
      "ams.infra.KeyHashType:\010ModelKey\022\027\012\017keyHashProperty\030\006 \001(\011\022!\012\026",
      "firstTimeDelayInMillis\030\007 \001(\003:\0010\022E\012\011sprayType\030\010 \001(\0162).com.pel" +
      "vanix.programs.infra.KeySprayType:\007OBJECTS\022 \012\021attemptRunOnSt" +
      "art\030\011 \001(\010:\005false\022\017\012\007hashKey\030\012 \001(\011\022L\012\015propertyGroup\030\013 \001(\0162*.c" +
      "om.pelvanix.programs.infra.PropertyGroup:\011CANONICAL\"_\012\031KeyCo" +
      "nsumerSpecCollection\022B\012\014consumerSpec\030\001 \003(\0132,.com.pelvanix.pr" +
      "ograms.infra.KeyConsumerSpec\".\012\012KeyMessage\022\013\012\003key\030\001 \001(\011\022\023\012\013t",
      "imeinstant\030\002 \002(\003*9\012\013KeyHashType\022\014\012\010ModelKey\020\000\022\014\012\010Property\020\001\022" +
      "\016\012\012ObjectType\020\002*Q\012\014KeySprayType\022\020\012\014OBJECT_TYPES\020\000\022\013\012\007OBJECTS" +
      "\020\001\022\023\012\017CHANGED_OBJECTS\020\002\022\015\012\011CUSTOMERS\020\003*\027\012\013TriggerType\022\010\012\004CRO" +
      "N\020\000*\223\001\012\015PropertyGroup\022\012\012\006VENDOR\020\000\022\015\012\011CANONICAL\020\001\022\013\012\007RUNTIME\020" +
      "\002\022\012\012\006DENORM\020\003\022\010\012\004NAME\020\004\022\016\012\012MAC_RECORD\020\005\022\016\012\012ARP_RECORD\020\006\022\014\012\010A" +
      "CTIVITY\020\007\022\012\012\006MARKER\020\010\022\012\012\006LAYOUT\020\011B4\012\033com.pelvanix.programs.i",
      "nfraB\021KeyConsumerProtosH\001P\001"
    };
        // BaseProtos must be listed as a dependency because KeyConsumerSpec's type field uses
        // com.pelvanix.model.ObjectType. Building fails if a referenced type cannot be resolved.
        KeyConsumerProtos.descriptor = com.google.protobuf.Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData, new com.google.protobuf.Descriptors.FileDescriptor[] {
                        BaseProtos.getDescriptor(),
                });
        // getMessageTypes lists messages in declaration order, so index 0 must be KeyConsumerSpec,
        // 1 KeyConsumerSpecCollection and 2 KeyMessage. Reordering the messages in the descriptor
        // breaks these lookups.
        internal_static_com_pelvanix_programs_infra_KeyConsumerSpec_descriptor = getDescriptor().getMessageTypes()
                .get(0);
        // Accessor names are the camel-cased field names in field order. Reflection looks
        // accessors up by these names, so this list must match the message's fields one for one.
        internal_static_com_pelvanix_programs_infra_KeyConsumerSpec_fieldAccessorTable = new com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_pelvanix_programs_infra_KeyConsumerSpec_descriptor, new String[] { "ConsumerId",
                        "Type", "TriggerDef", "TriggerType", "KeyHashType", "KeyHashProperty",
                        "FirstTimeDelayInMillis", "SprayType", "AttemptRunOnStart", "HashKey", "PropertyGroup", });
        internal_static_com_pelvanix_programs_infra_KeyConsumerSpecCollection_descriptor = getDescriptor()
                .getMessageTypes().get(1);
        // The collection has a single field, the repeated consumerSpec list.
        internal_static_com_pelvanix_programs_infra_KeyConsumerSpecCollection_fieldAccessorTable = new com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_pelvanix_programs_infra_KeyConsumerSpecCollection_descriptor,
                new String[] { "ConsumerSpec", });
        internal_static_com_pelvanix_programs_infra_KeyMessage_descriptor = getDescriptor().getMessageTypes().get(2);
        // KeyMessage has two fields, key and timeinstant; the sprayers set both through its
        // builder.
        internal_static_com_pelvanix_programs_infra_KeyMessage_fieldAccessorTable = new com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_pelvanix_programs_infra_KeyMessage_descriptor, new String[] { "Key", "Timeinstant", });
        // Its result is unused; the call only touches BaseProtos, whose descriptor was already
        // used above.
        BaseProtos.getDescriptor();
    }

}
