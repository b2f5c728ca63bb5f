/*
 * Holds the descriptor of the consistency proto file, built once in the static initialiser from
 * serialized descriptor data with BaseProtos as its dependency. From it the initialiser picks out
 * four top-level message types by position, BaseConsistencyReportDO, ParentChildAssociationDO,
 * ParentChildConsistencyReportDO and ConsistencyChecks, plus the nested ConsistencyChecks.Check.
 * Each is paired with a field accessor table, and both are package-private so same-package message
 * classes can reach them.
 */
package com.pelvanix.programs.consistency;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.pelvanix.model.protobufs.BaseProtos;

public final class ConsistencyProtos {
    /**
     * Set once in the static initialiser; final, so each descriptor and accessor table is fixed
     * for the life of the class.
     */
    static final Descriptors.Descriptor internal_static_com_pelvanix_programs_consistency_BaseConsistencyReportDO_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_pelvanix_programs_consistency_BaseConsistencyReportDO_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_pelvanix_programs_consistency_ParentChildAssociationDO_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_pelvanix_programs_consistency_ParentChildAssociationDO_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_pelvanix_programs_consistency_ParentChildConsistencyReportDO_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_pelvanix_programs_consistency_ParentChildConsistencyReportDO_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_pelvanix_programs_consistency_ConsistencyChecks_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_pelvanix_programs_consistency_ConsistencyChecks_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_pelvanix_programs_consistency_ConsistencyChecks_Check_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_pelvanix_programs_consistency_ConsistencyChecks_Check_fieldAccessorTable;
    private static Descriptors.FileDescriptor descriptor;

    static {
        // Serialized descriptor bytes written as string literals and split into pieces;
        // internalBuildGeneratedFileFrom joins the pieces before parsing, so the split points
        // carry no meaning.
        String[] descriptorData = {
      "\0123com/pelvanix/programs/consistency/consistency.proto\022!com.p" +
      "elvanix.programs.consistency\032\012base.proto\"\240\001\012\027BaseConsistency" +
      "ReportDO\022\022\012\012customerId\030\001 \002(\005\022\014\012\004time\030\002 \002(\003\022,\012\004type\030\003 \002(\0162\036.c" +
      "om.pelvanix.model.ObjectType\022\027\012\017consistencyType\030\004 \002(\011\022\016\012\006sou" +
      "rce\030\005 \001(\011\022\014\012\004keys\030\006 \003(\011\"@\012\030ParentChildAssociationDO\022\021\012\011paren" +
      "tKey\030\001 \002(\011\022\021\012\011childKeys\030\002 \003(\011\"\303\001\012\036ParentChildConsistencyRepo",
      "rtDO\022N\012\012baseReport\030\001 \002(\0132:.com.pelvanix.programs.consistency" +
      ".BaseConsistencyReportDO\022Q\012\014associations\030\002 \003(\0132;.com.pelvani" +
      "x.programs.consistency.ParentChildAssociationDO\"\313\001\012\021Consiste" +
      "ncyChecks\022I\012\005check\030\001 \003(\0132:.com.pelvanix.programs.consistency" +
      ".ConsistencyChecks.Check\032k\012\005Check\0222\012\012objectType\030\001 \002(\0162\036.com." +
      "pelvanix.model.ObjectType\022\014\012\004path\030\002 \003(\011\022 \012\014propertyName\030\003 \001(",
      "\011:\012_canonicalB:\012!com.pelvanix.programs.consistencyB\021Consiste" +
      "ncyProtosH\001P\001"
    };
        // Must run first, because every lookup below goes through getDescriptor(); the dependency
        // array lets types from BaseProtos, such as ObjectType, resolve.
        descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
                new Descriptors.FileDescriptor[]{BaseProtos.getDescriptor(),});
        // Message types are taken by position, 0 to 3, so these indices must keep matching the
        // order of declarations in the descriptor data.
        internal_static_com_pelvanix_programs_consistency_BaseConsistencyReportDO_descriptor =
                getDescriptor().getMessageTypes().get(0);
        // Accessor names are the camel-cased field names in field order; the table uses them to
        // find each message class's get, set and has methods reflectively, so they must match
        // those method names.
        internal_static_com_pelvanix_programs_consistency_BaseConsistencyReportDO_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(internal_static_com_pelvanix_programs_consistency_BaseConsistencyReportDO_descriptor,
                new String[]{"CustomerId", "Time", "Type", "ConsistencyType", "Source", "Keys",});
        internal_static_com_pelvanix_programs_consistency_ParentChildAssociationDO_descriptor = getDescriptor()
                .getMessageTypes().get(1);
        internal_static_com_pelvanix_programs_consistency_ParentChildAssociationDO_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(internal_static_com_pelvanix_programs_consistency_ParentChildAssociationDO_descriptor,
                new String[]{"ParentKey", "ChildKeys",});
        internal_static_com_pelvanix_programs_consistency_ParentChildConsistencyReportDO_descriptor =
                getDescriptor().getMessageTypes().get(2);
        internal_static_com_pelvanix_programs_consistency_ParentChildConsistencyReportDO_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(internal_static_com_pelvanix_programs_consistency_ParentChildConsistencyReportDO_descriptor,
                new String[]{"BaseReport", "Associations",});
        internal_static_com_pelvanix_programs_consistency_ConsistencyChecks_descriptor = getDescriptor()
                .getMessageTypes().get(3);
        internal_static_com_pelvanix_programs_consistency_ConsistencyChecks_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(internal_static_com_pelvanix_programs_consistency_ConsistencyChecks_descriptor,
                new String[]{"Check",});
        // Check is nested inside ConsistencyChecks, so it is taken from that type's nested types
        // rather than the file's top-level list.
        internal_static_com_pelvanix_programs_consistency_ConsistencyChecks_Check_descriptor =
                internal_static_com_pelvanix_programs_consistency_ConsistencyChecks_descriptor.getNestedTypes().get(0);
        internal_static_com_pelvanix_programs_consistency_ConsistencyChecks_Check_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(internal_static_com_pelvanix_programs_consistency_ConsistencyChecks_Check_descriptor,
                new String[]{"ObjectType", "Path", "PropertyName",});
        BaseProtos.getDescriptor();
    }

    private ConsistencyProtos() {
    }

    /**
     * Adds nothing to the registry; the ExtensionRegistry overload forwards here.
     */
    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    /**
     * Assigned by the static initialiser, so it is non-null once the class has been initialised.
     */
    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }
}
