package com.pelvanix.programs.consistency;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.pelvanix.model.protobufs.BaseProtos;

public final class ConsistencyProtos {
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
        String[] descriptorData = {
      "\n3com/pelvanix/programs/consistency/cons" +
      "istency.proto\022!com.pelvanix.programs.con" +
      "sistency\032\nbase.proto\"\240\001\n\027BaseConsistency" +
      "ReportDO\022\022\n\ncustomerId\030\001 \002(\005\022\014\n\004time\030\002 \002" +
      "(\003\022,\n\004type\030\003 \002(\0162\036.com.pelvanix.model.Ob" +
      "jectType\022\027\n\017consistencyType\030\004 \002(\t\022\016\n\006sou" +
      "rce\030\005 \001(\t\022\014\n\004keys\030\006 \003(\t\"@\n\030ParentChildAs" +
      "sociationDO\022\021\n\tparentKey\030\001 \002(\t\022\021\n\tchildK" +
      "eys\030\002 \003(\t\"\303\001\n\036ParentChildConsistencyRepo" +
      "rtDO\022N\n\nbaseReport\030\001 \002(\0132:.com.pelvanix." +
      "programs.consistency.BaseConsistencyRepo" +
      "rtDO\022Q\n\014associations\030\002 \003(\0132;.com.pelvani" +
      "x.programs.consistency.ParentChildAssoci" +
      "ationDO\"\313\001\n\021ConsistencyChecks\022I\n\005check\030\001" +
      " \003(\0132:.com.pelvanix.programs.consistency" +
      ".ConsistencyChecks.Check\032k\n\005Check\0222\n\nobj" +
      "ectType\030\001 \002(\0162\036.com.pelvanix.model.Objec" +
      "tType\022\014\n\004path\030\002 \003(\t\022 \n\014propertyName\030\003 \001(" +
      "\t:\n_canonicalB8\n!com.pelvanix.programs.c" +
      "onsistencyB\021ConsistencyProtosP\001"
        };
        descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
                new Descriptors.FileDescriptor[]{BaseProtos.getDescriptor(),});
        internal_static_com_pelvanix_programs_consistency_BaseConsistencyReportDO_descriptor =
                getDescriptor().getMessageTypes().get(0);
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
        internal_static_com_pelvanix_programs_consistency_ConsistencyChecks_Check_descriptor =
                internal_static_com_pelvanix_programs_consistency_ConsistencyChecks_descriptor.getNestedTypes().get(0);
        internal_static_com_pelvanix_programs_consistency_ConsistencyChecks_Check_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(internal_static_com_pelvanix_programs_consistency_ConsistencyChecks_Check_descriptor,
                new String[]{"ObjectType", "Path", "PropertyName",});
        BaseProtos.getDescriptor();
    }

    private ConsistencyProtos() {
    }

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }
}
