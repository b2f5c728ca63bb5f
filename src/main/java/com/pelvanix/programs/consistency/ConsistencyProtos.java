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
        String[] descriptorData = {"\n0com/pelvanix/programs/consistency/consistency" + ".proto" +
                "\u0012\u001ecom.vnera.programs.consistency\u001a\u001acom/vnera/model/base.proto\"\u009d\u0001" +
                "\n\u0017BaseConsistencyReportDO\u0012\u0012\n\ncustomerId\u0018\u0001 \u0002(\u0005\u0012\f\n" +
                "\u0004time\u0018\u0002 \u0002(\u0003\u0012)\n\u0004type\u0018\u0003 \u0002(\u000e2\u001b.com" +
                ".vnera.model.ObjectType\u0012\u0017\n\u000fconsistencyType\u0018\u0004 \u0002(\t\u0012\u000e\n"
                +
                "\u0006source\u0018\u0005 \u0001(\t\u0012\f\n\u0004keys\u0018\u0006 \u0003(\t\"@\n" +
                "\u0018ParentChildAssociationDO\u0012\u0011\n\tparentKey\u0018\u0001" +
                " \u0002(\t\u0012\u0011\n\tchildKeys\u0018\u0002 \u0003(\t\"\u00bd\u0001\n\u001eParentChildConsistencyReportDO" +
                "\u0012K\n\nbaseReport\u0018\u0001 \u0002(\u000b27.com.vnera.programs.consistency.BaseConsiste" +
                "ncyReportDO\u0012N\n\fassociations\u0018\u0002 \u0003(" +
                "\u000b28.com.pelvanix.programs.consistency.ParentChildAssociationDO\"\u00c5\u0001\n\u0011Consisten" +
                "cyChecks\u0012F\n\u0005check\u0018\u0001 \u0003(\u000b27.com.vnera.programs.consistenc" +
                "y.ConsistencyChecks.Check\u001ah\n\u0005Check\u0012/\n\nobject" +
                "Type\u0018\u0001 \u0002(\u000e2\u001b.com.vnera.model.ObjectType\u0012\f\n\u0004path\u0018\u0002 \u0003" +
                "(\t\u0012 \n\fpropertyName\u0018\u0003 \u0001(\t:\n_canonicalB7\n\u001e" +
                "com.vnera.programs.consistencyB\u0011ConsistencyProtosH\u0001P\u0001"};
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
