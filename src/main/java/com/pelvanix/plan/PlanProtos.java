package com.pelvanix.plan;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.GeneratedMessageV3.FieldAccessorTable;
import com.pelvanix.common.CommonProto;
import com.pelvanix.model.protobufs.BaseProtos;

public final class PlanProtos {

    private PlanProtos() {
    }

    static final Descriptors.Descriptor internal_static_com_pelvanix_plan_AllGroupDefinition_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_pelvanix_plan_AllGroupDefinition_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_pelvanix_plan_AllMetricsDef_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_pelvanix_plan_AllMetricsDef_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_pelvanix_plan_Clause_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_pelvanix_plan_Clause_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_pelvanix_plan_Edge_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_pelvanix_plan_Edge_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_pelvanix_plan_Filter_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_pelvanix_plan_Filter_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_pelvanix_plan_FilterDef_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_pelvanix_plan_FilterDef_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_pelvanix_plan_GraphInfo_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_pelvanix_plan_GraphInfo_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_pelvanix_plan_GroupCriteria_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_pelvanix_plan_GroupCriteria_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_pelvanix_plan_GroupCriteriaContainer_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_pelvanix_plan_GroupCriteriaContainer_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_pelvanix_plan_GroupDefinition_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_pelvanix_plan_GroupDefinition_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_pelvanix_plan_GroupId_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_pelvanix_plan_GroupId_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_pelvanix_plan_Membership_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_pelvanix_plan_Membership_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_pelvanix_plan_MembershipQuery_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_pelvanix_plan_MembershipQuery_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_pelvanix_plan_Members_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_pelvanix_plan_Members_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_pelvanix_plan_MetricInfo_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_pelvanix_plan_MetricInfo_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_pelvanix_plan_MetricsCriteria_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_pelvanix_plan_MetricsCriteria_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_pelvanix_plan_MultiValue_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_pelvanix_plan_MultiValue_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_pelvanix_plan_Node_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_pelvanix_plan_Node_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_pelvanix_plan_OutInfo_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_pelvanix_plan_OutInfo_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_pelvanix_plan_PlanGridRequest_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_pelvanix_plan_PlanGridRequest_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_pelvanix_plan_PlanOut_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_pelvanix_plan_PlanOut_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_pelvanix_plan_PortInfo_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_pelvanix_plan_PortInfo_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_pelvanix_plan_Property_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_pelvanix_plan_Property_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_pelvanix_plan_PropertyBagContainer_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_pelvanix_plan_PropertyBagContainer_fieldAccessorTable;
    private static Descriptors.FileDescriptor descriptor;

    static {
        // Serialized form of plan.proto, split in two parts that are joined when built
        String[] descriptorData = {
      "\n\034com/pelvanix/plan/plan.proto\022\021com.pelv" +
      "anix.plan\032\nbase.proto\032\014common.proto\032\021obj" +
      "ect_type.proto\"\234\002\n\022AllGroupDefinition\0226\n" +
      "\ndefinition\030\001 \003(\0132\".com.pelvanix.plan.Gr" +
      "oupDefinition\0227\n\rgroupCriteria\030\002 \003(\0132 .c" +
      "om.pelvanix.plan.GroupCriteria\022)\n\006clause" +
      "\030\003 \003(\0132\031.com.pelvanix.plan.Clause\022B\n\021pro" +
      "pertyContainer\030\004 \003(\0132\'.com.pelvanix.plan" +
      ".PropertyBagContainer\022&\n\002id\030\005 \003(\0132\032.com." +
      "pelvanix.plan.GroupId\"e\n\017GroupDefinition" +
      "\022\014\n\004name\030\001 \002(\t\022D\n\021criteriaContainer\030\002 \003(" +
      "\0132).com.pelvanix.plan.GroupCriteriaConta" +
      "iner\"\333\001\n\026GroupCriteriaContainer\022<\n\004type\030" +
      "\001 \001(\0162..com.pelvanix.plan.GroupCriteriaC" +
      "ontainer.Type\022\023\n\013propertyRef\030\002 \003(\t\0227\n\rgr" +
      "oupCriteria\030\003 \003(\0132 .com.pelvanix.plan.Gr" +
      "oupCriteria\022\023\n\013criteriaRef\030\004 \003(\t\" \n\004Type" +
      "\022\013\n\007INCLUDE\020\000\022\013\n\007EXCLUDE\020\001\"\362\001\n\rGroupCrit" +
      "eria\022\r\n\005label\030\001 \002(\t\022\r\n\005idRef\030\002 \003(\t\022&\n\002id" +
      "\030\003 \003(\0132\032.com.pelvanix.plan.GroupId\0227\n\017gr" +
      "oupObjectType\030\004 \001(\0162\036.com.pelvanix.model" +
      ".ObjectType\022/\n\tfilterDef\030\005 \001(\0132\034.com.pel" +
      "vanix.plan.FilterDef\0221\n\nmembership\030\006 \003(\013" +
      "2\035.com.pelvanix.plan.Membership\"\303\001\n\nMemb" +
      "ership\0222\n\nobjectType\030\001 \002(\0162\036.com.pelvani" +
      "x.model.ObjectType\0223\n\020membershipClause\030\002" +
      " \003(\0132\031.com.pelvanix.plan.Clause\022\033\n\023membe" +
      "rshipClauseRef\030\003 \003(\t\022/\n\004type\030\004 \002(\0162!.com" +
      ".pelvanix.plan.MembershipType\"\276\001\n\007GroupI" +
      "d\022\n\n\002id\030\001 \001(\t\022.\n\006idType\030\002 \002(\0162\036.com.pelv" +
      "anix.plan.GroupIDType\022\017\n\007idClass\030\003 \001(\t\0221" +
      "\n\010idParams\030\004 \003(\0132\037.com.pelvanix.common.K" +
      "eyValueDO\0223\n\004rule\030\005 \001(\0132%.com.pelvanix.m" +
      "odel.QualificationRule\"\211\001\n\tFilterDef\022<\n\013" +
      "propertyBag\030\001 \003(\0132\'.com.pelvanix.plan.Pr" +
      "opertyBagContainer\022\023\n\013propertyRef\030\002 \003(\t\022" +
      ")\n\006filter\030\003 \003(\0132\031.com.pelvanix.plan.Filt" +
      "er\"\230\001\n\006Filter\022,\n\004type\030\001 \002(\0162\036.com.pelvan" +
      "ix.plan.Filter.Type\022)\n\006clause\030\002 \003(\0132\031.co" +
      "m.pelvanix.plan.Clause\022\021\n\tclauseRef\030\003 \003(" +
      "\t\"\"\n\004Type\022\007\n\003SRC\020\000\022\007\n\003DST\020\001\022\010\n\004BOTH\020\002\"K\n" +
      "\006Clause\022\n\n\002id\030\001 \001(\t\0225\n\nexpression\030\002 \002(\0132" +
      "!.com.pelvanix.model.QueryFragment\"X\n\024Pr" +
      "opertyBagContainer\022\n\n\002id\030\001 \001(\t\0224\n\013proper" +
      "tyBag\030\002 \001(\0132\037.com.pelvanix.common.KeyVal" +
      "ueDO\"\311\001\n\017PlanGridRequest\022\r\n\005lower\030\001 \001(\003\022" +
      "\r\n\005upper\030\002 \001(\003\022\020\n\010entities\030\003 \003(\t\022\013\n\003cid\030" +
      "\004 \001(\005\022\021\n\tflowQuery\030\005 \001(\t\0222\n\013queryParams\030" +
      "\006 \003(\0132\035.com.pelvanix.plan.MultiValue\0222\n\n" +
      "flowFilter\030\007 \001(\0162\036.com.pelvanix.plan.Flo" +
      "wFilters\"z\n\017MetricsCriteria\022\014\n\004name\030\001 \001(" +
      "\t\022\014\n\004val1\030\002 \001(\t\022\014\n\004val2\030\003 \001(\t\022\016\n\006metric\030" +
      "\004 \001(\t\022-\n\010relation\030\005 \001(\0162\033.com.pelvanix.p" +
      "lan.Relation\"G\n\rAllMetricsDef\0226\n\ndefinit" +
      "ion\030\001 \003(\0132\".com.pelvanix.plan.MetricsCri" +
      "teria\"\301\001\n\007PlanOut\022.\n\007metrics\030\001 \003(\0132\035.com" +
      ".pelvanix.plan.MetricInfo\022+\n\005graph\030\002 \003(\013" +
      "2\034.com.pelvanix.plan.GraphInfo\022-\n\010portIn" +
      "fo\030\003 \003(\0132\033.com.pelvanix.plan.PortInfo\022*\n" +
      "\006status\030\004 \001(\0132\032.com.pelvanix.plan.OutInf" +
      "o\"E\n\007OutInfo\022)\n\006status\030\001 \001(\0162\031.com.pelva" +
      "nix.plan.Status\022\017\n\007message\030\002 \001(\t\"(\n\nMetr" +
      "icInfo\022\n\n\002id\030\001 \001(\t\022\016\n\006metric\030\002 \001(\001\"^\n\tGr" +
      "aphInfo\022&\n\005group\030\001 \003(\0132\027.com.pelvanix.pl" +
      "an.Node\022)\n\010relation\030\002 \003(\0132\027.com.pelvanix" +
      ".plan.Edge\"6\n\010PortInfo\022\014\n\004port\030\001 \001(\003\022\r\n\005" +
      "flows\030\002 \001(\005\022\r\n\005bytes\030\003 \001(\003\"\331\002\n\004Node\022\n\n\002i" +
      "d\030\001 \001(\t\022\014\n\004name\030\002 \001(\t\022\020\n\010modelKey\030\003 \001(\t\022" +
      "2\n\nobjectType\030\004 \001(\0162\036.com.pelvanix.model" +
      ".ObjectType\022-\n\010property\030\005 \003(\0132\033.com.pelv" +
      "anix.plan.Property\022.\n\002mq\030\006 \003(\0132\".com.pel" +
      "vanix.plan.MembershipQuery\022+\n\007members\030\007 " +
      "\003(\0132\032.com.pelvanix.plan.Members\0226\n\022unpro" +
      "tectedMembers\030\010 \003(\0132\032.com.pelvanix.plan." +
      "Members\022-\n\006values\030\t \003(\0132\035.com.pelvanix.p" +
      "lan.MultiValue\"&\n\010Property\022\013\n\003key\030\001 \001(\t\022" +
      "\r\n\005value\030\002 \001(\t\"(\n\nMultiValue\022\013\n\003key\030\001 \001(" +
      "\t\022\r\n\005value\030\002 \003(\t\"R\n\017MembershipQuery\0220\n\005m" +
      "Type\030\001 \001(\0162!.com.pelvanix.plan.Membershi" +
      "pType\022\r\n\005query\030\002 \001(\t\"B\n\007Members\022*\n\002ot\030\001 " +
      "\001(\0162\036.com.pelvanix.model.ObjectType\022\013\n\003m" +
      "ks\030\002 \003(\t\"\204\002\n\004Edge\022\n\n\002id\030\001 \001(\t\022\016\n\006fromId\030" +
      "\002 \001(\t\022\014\n\004toId\030\003 \001(\t\022-\n\010property\030\004 \003(\0132\033." +
      "com.pelvanix.plan.Property\022+\n\007members\030\005 " +
      "\003(\0132\032.com.pelvanix.plan.Members\022\027\n\017membe" +
      "rObjectIds\030\006 \003(\003\022-\n\006values\030\007 \003(\0132\035.com.p" +
      "elvanix.plan.MultiValue\022.\n\007metrics\030\010 \003(\013" +
      "2\035.com.pelvanix.plan.MetricInfo*-\n\013Group" +
      "IDType\022\r\n\tID_STATIC\020\000\022\017\n\013ID_GROUP_FN\020\001*f" +
      "\n\014PropertyFlag\022\022\n\016SCOPE_PROPERTY\020\000\022\r\n\tSC" +
      "OPE_KEY\020\001\022\022\n\016GROUP_PROPERTY\020\002\022\037\n\033MICRO_S" +
      "EG_ENDPOINT_PROPERTY\020\003*1\n\016MembershipType" +
      "\022\r\n\twithScope\020\000\022\020\n\014withoutScope\020\001*^\n\013Flo" +
      "wFilters\022\020\n\014ACTION_ALLOW\020\000\022\017\n\013ACTION_DRO" +
      "P\020\001\022\026\n\022STATUS_UNPROTECTED\020\002\022\024\n\020STATUS_PR" +
      "OTECTED\020\003*\025\n\010Relation\022\t\n\005RATIO\020\000*\033\n\006Stat" +
      "us\022\006\n\002OK\020\001\022\t\n\005ERROR\020\002B!\n\021com.pelvanix.pl" +
      "anB\nPlanProtosP\001"
        };
        descriptor = FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new FileDescriptor[]{BaseProtos.getDescriptor(), CommonProto.getDescriptor(), com.pelvanix.model.protobufs.ObjectTypeProtos.getDescriptor()});
        internal_static_com_pelvanix_plan_AllGroupDefinition_descriptor = (Descriptor) getDescriptor().getMessageTypes().get(0);
        internal_static_com_pelvanix_plan_AllGroupDefinition_fieldAccessorTable = new FieldAccessorTable(internal_static_com_pelvanix_plan_AllGroupDefinition_descriptor, new String[]{"Definition", "GroupCriteria", "Clause", "PropertyContainer", "Id"});
        internal_static_com_pelvanix_plan_GroupDefinition_descriptor = (Descriptor) getDescriptor().getMessageTypes().get(1);
        internal_static_com_pelvanix_plan_GroupDefinition_fieldAccessorTable = new FieldAccessorTable(internal_static_com_pelvanix_plan_GroupDefinition_descriptor, new String[]{"Name", "CriteriaContainer"});
        internal_static_com_pelvanix_plan_GroupCriteriaContainer_descriptor = (Descriptor) getDescriptor().getMessageTypes().get(2);
        internal_static_com_pelvanix_plan_GroupCriteriaContainer_fieldAccessorTable = new FieldAccessorTable(internal_static_com_pelvanix_plan_GroupCriteriaContainer_descriptor, new String[]{"Type", "PropertyRef", "GroupCriteria", "CriteriaRef"});
        internal_static_com_pelvanix_plan_GroupCriteria_descriptor = (Descriptor) getDescriptor().getMessageTypes().get(3);
        internal_static_com_pelvanix_plan_GroupCriteria_fieldAccessorTable = new FieldAccessorTable(internal_static_com_pelvanix_plan_GroupCriteria_descriptor, new String[]{"Label", "IdRef", "Id", "GroupObjectType", "FilterDef", "Membership"});
        internal_static_com_pelvanix_plan_Membership_descriptor = (Descriptor) getDescriptor().getMessageTypes().get(4);
        internal_static_com_pelvanix_plan_Membership_fieldAccessorTable = new FieldAccessorTable(internal_static_com_pelvanix_plan_Membership_descriptor, new String[]{"ObjectType", "MembershipClause", "MembershipClauseRef", "Type"});
        internal_static_com_pelvanix_plan_GroupId_descriptor = (Descriptor) getDescriptor().getMessageTypes().get(5);
        internal_static_com_pelvanix_plan_GroupId_fieldAccessorTable = new FieldAccessorTable(internal_static_com_pelvanix_plan_GroupId_descriptor, new String[]{"Id", "IdType", "IdClass", "IdParams", "Rule"});
        internal_static_com_pelvanix_plan_FilterDef_descriptor = (Descriptor) getDescriptor().getMessageTypes().get(6);
        internal_static_com_pelvanix_plan_FilterDef_fieldAccessorTable = new FieldAccessorTable(internal_static_com_pelvanix_plan_FilterDef_descriptor, new String[]{"PropertyBag", "PropertyRef", "Filter"});
        internal_static_com_pelvanix_plan_Filter_descriptor = (Descriptor) getDescriptor().getMessageTypes().get(7);
        internal_static_com_pelvanix_plan_Filter_fieldAccessorTable = new FieldAccessorTable(internal_static_com_pelvanix_plan_Filter_descriptor, new String[]{"Type", "Clause", "ClauseRef"});
        internal_static_com_pelvanix_plan_Clause_descriptor = (Descriptor) getDescriptor().getMessageTypes().get(8);
        internal_static_com_pelvanix_plan_Clause_fieldAccessorTable = new FieldAccessorTable(internal_static_com_pelvanix_plan_Clause_descriptor, new String[]{"Id", "Expression"});
        internal_static_com_pelvanix_plan_PropertyBagContainer_descriptor = (Descriptor) getDescriptor().getMessageTypes().get(9);
        internal_static_com_pelvanix_plan_PropertyBagContainer_fieldAccessorTable = new FieldAccessorTable(internal_static_com_pelvanix_plan_PropertyBagContainer_descriptor, new String[]{"Id", "PropertyBag"});
        internal_static_com_pelvanix_plan_PlanGridRequest_descriptor = (Descriptor) getDescriptor().getMessageTypes().get(10);
        internal_static_com_pelvanix_plan_PlanGridRequest_fieldAccessorTable = new FieldAccessorTable(internal_static_com_pelvanix_plan_PlanGridRequest_descriptor, new String[]{"Lower", "Upper", "Entities", "Cid", "FlowQuery", "QueryParams", "FlowFilter"});
        internal_static_com_pelvanix_plan_MetricsCriteria_descriptor = (Descriptor) getDescriptor().getMessageTypes().get(11);
        internal_static_com_pelvanix_plan_MetricsCriteria_fieldAccessorTable = new FieldAccessorTable(internal_static_com_pelvanix_plan_MetricsCriteria_descriptor, new String[]{"Name", "Val1", "Val2", "Metric", "Relation"});
        internal_static_com_pelvanix_plan_AllMetricsDef_descriptor = (Descriptor) getDescriptor().getMessageTypes().get(12);
        internal_static_com_pelvanix_plan_AllMetricsDef_fieldAccessorTable = new FieldAccessorTable(internal_static_com_pelvanix_plan_AllMetricsDef_descriptor, new String[]{"Definition"});
        internal_static_com_pelvanix_plan_PlanOut_descriptor = (Descriptor) getDescriptor().getMessageTypes().get(13);
        internal_static_com_pelvanix_plan_PlanOut_fieldAccessorTable = new FieldAccessorTable(internal_static_com_pelvanix_plan_PlanOut_descriptor, new String[]{"Metrics", "Graph", "PortInfo", "Status"});
        internal_static_com_pelvanix_plan_OutInfo_descriptor = (Descriptor) getDescriptor().getMessageTypes().get(14);
        internal_static_com_pelvanix_plan_OutInfo_fieldAccessorTable = new FieldAccessorTable(internal_static_com_pelvanix_plan_OutInfo_descriptor, new String[]{"Status", "Message"});
        internal_static_com_pelvanix_plan_MetricInfo_descriptor = (Descriptor) getDescriptor().getMessageTypes().get(15);
        internal_static_com_pelvanix_plan_MetricInfo_fieldAccessorTable = new FieldAccessorTable(internal_static_com_pelvanix_plan_MetricInfo_descriptor, new String[]{"Id", "Metric"});
        internal_static_com_pelvanix_plan_GraphInfo_descriptor = (Descriptor) getDescriptor().getMessageTypes().get(16);
        internal_static_com_pelvanix_plan_GraphInfo_fieldAccessorTable = new FieldAccessorTable(internal_static_com_pelvanix_plan_GraphInfo_descriptor, new String[]{"Group", "Relation"});
        internal_static_com_pelvanix_plan_PortInfo_descriptor = (Descriptor) getDescriptor().getMessageTypes().get(17);
        internal_static_com_pelvanix_plan_PortInfo_fieldAccessorTable = new FieldAccessorTable(internal_static_com_pelvanix_plan_PortInfo_descriptor, new String[]{"Port", "Flows", "Bytes"});
        internal_static_com_pelvanix_plan_Node_descriptor = (Descriptor) getDescriptor().getMessageTypes().get(18);
        internal_static_com_pelvanix_plan_Node_fieldAccessorTable = new FieldAccessorTable(internal_static_com_pelvanix_plan_Node_descriptor, new String[]{"Id", "Name", "ModelKey", "ObjectType", "Property", "Mq", "Members", "UnprotectedMembers", "Values"});
        internal_static_com_pelvanix_plan_Property_descriptor = (Descriptor) getDescriptor().getMessageTypes().get(19);
        internal_static_com_pelvanix_plan_Property_fieldAccessorTable = new FieldAccessorTable(internal_static_com_pelvanix_plan_Property_descriptor, new String[]{"Key", "Value"});
        internal_static_com_pelvanix_plan_MultiValue_descriptor = (Descriptor) getDescriptor().getMessageTypes().get(20);
        internal_static_com_pelvanix_plan_MultiValue_fieldAccessorTable = new FieldAccessorTable(internal_static_com_pelvanix_plan_MultiValue_descriptor, new String[]{"Key", "Value"});
        internal_static_com_pelvanix_plan_MembershipQuery_descriptor = (Descriptor) getDescriptor().getMessageTypes().get(21);
        internal_static_com_pelvanix_plan_MembershipQuery_fieldAccessorTable = new FieldAccessorTable(internal_static_com_pelvanix_plan_MembershipQuery_descriptor, new String[]{"MType", "Query"});
        internal_static_com_pelvanix_plan_Members_descriptor = (Descriptor) getDescriptor().getMessageTypes().get(22);
        internal_static_com_pelvanix_plan_Members_fieldAccessorTable = new FieldAccessorTable(internal_static_com_pelvanix_plan_Members_descriptor, new String[]{"Ot", "Mks"});
        internal_static_com_pelvanix_plan_Edge_descriptor = (Descriptor) getDescriptor().getMessageTypes().get(23);
        internal_static_com_pelvanix_plan_Edge_fieldAccessorTable = new FieldAccessorTable(internal_static_com_pelvanix_plan_Edge_descriptor, new String[]{"Id", "FromId", "ToId", "Property", "Members", "MemberObjectIds", "Values", "Metrics"});
        BaseProtos.getDescriptor();
        CommonProto.getDescriptor();
    }

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    public static FileDescriptor getDescriptor() {
        return descriptor;
    }
}
