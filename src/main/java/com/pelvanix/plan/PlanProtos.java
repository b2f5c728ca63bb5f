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
        String[] descriptorData = new String[2];
        descriptorData[0] = "\012\034com/pelvanix/plan/plan.proto\022\021com.pelvanix.plan\032\012base.proto\032\014common.proto\"\234\002\012\022AllGroupDefinition\0226\012\012definition\030\001 \003(\0132\".com.pelvanix.plan.GroupDefinition\0227\012\015groupCriteria\030\002 \003(\0132 .com.pelvanix.plan.GroupCriteria\022)\012\006clause\030\003 \003(\0132\031.com.pelvanix.plan.Clause\022B\012\021propertyContainer\030\004 \003(\0132'.com.pelvanix.plan.PropertyBagContainer\022&\012\002id\030\005 \003(\0132\032.com.pelvanix.plan.GroupId\"e\012\017GroupDefinition\022\014\012\004name\030\001 \002(\011\022D\012\021criteriaContainer\030\002 \003(\0132).com.pelvanix.plan.GroupCriteriaContainer\"\333\001\012\026GroupCriteriaContainer\022<\012\004type\030\001 \001(\0162..com.pelvanix.plan.GroupCriteriaContainer.Type\022\023\012\013propertyRef\030\002 \003(\011\0227\012\015groupCriteria\030\003 \003(\0132 .com.pelvanix.plan.GroupCriteria\022\023\012\013criteriaRef\030\004 \003(\011\" \012\004Type\022\013\012\007INCLUDE\020\000\022\013\012\007EXCLUDE\020\001\"\362\001\012\015GroupCriteria\022\015\012\005label\030\001 \002(\011\022\015\012\005idRef\030\002 \003(\011\022&\012\002id\030\003 \003(\0132\032.com.pelvanix.plan.GroupId\0227\012\017groupObjectType\030\004 \001(\0162\036.com.pelvanix.model.ObjectType\022/\012\011filterDef\030\005 \001(\0132\034.com.pelvanix.plan.FilterDef\0221\012\012membership\030\006 \003(\0132\035.com.pelvanix.plan.Membership\"\303\001\012\012Membership\0222\012\012objectType\030\001 \002(\0162\036.com.pelvanix.model.ObjectType\0223\012\020membershipClause\030\002 \003(\0132\031.com.pelvanix.plan.Clause\022\033\012\023membershipClauseRef\030\003 \003(\011\022/\012\004type\030\004 \002(\0162!.com.pelvanix.plan.MembershipType\"\276\001\012\007GroupId\022\012\012\002id\030\001 \001(\011\022.\012\006idType\030\002 \002(\0162\036.com.pelvanix.plan.GroupIDType\022\017\012\007idClass\030\003 \001(\011\0221\012\010idParams\030\004 \003(\0132\037.com.pelvanix.common.KeyValueDO\0223\012\004rule\030\005 \001(\0132%.com.pelvanix.model.QualificationRule\"\211\001\012\011FilterDef\022<\012\013propertyBag\030\001 \003(\0132'.com.pelvanix.plan.PropertyBagContainer\022\023\012\013propertyRef\030\002 \003(\011\022)\012\006filter\030\003 \003(\0132\031.com.pelvanix.plan.Filter\"\230\001\012\006Filter\022,\012\004type\030\001 \002(\0162\036.com.pelvanix.plan.Filter.Type\022)\012\006clause\030\002 \003(\0132\031.com.pelvanix.plan.Clause\022\021\012\011clauseRef\030\003 \003(\011\"\"\012\004Type\022\007\012\003SRC\020\000\022\007\012\003DST\020\001\022\010\012\004BOTH\020\002\"K\012\006Clause\022\012\012\002id\030\001 \001(\011\0225\012\012expression\030\002 \002(\0132!.com.pelvanix.model.QueryFragment\"X\012\024PropertyBagContainer\022\012\012\002id\030\001 \001(\011\0224\012\013propertyBag\030\002 \001(\0132\037.com.pelvanix.common.KeyValueDO\"\311\001\012\017PlanGridRequest\022\015\012\005lower\030\001 \001(\003\022\015\012\005upper\030\002 \001(\003\022\020\012\010entities\030\003 \003(\011\022\013\012\003cid\030\004 \001(\005\022\021\012\011flowQuery\030\005 \001(\011\0222\012\013queryParams\030\006 \003(\0132\035.com.pelvanix.plan.MultiValue\0222";
        descriptorData[1] = "\012\012flowFilter\030\007 \001(\0162\036.com.pelvanix.plan.FlowFilters\"z\012\017MetricsCriteria\022\014\012\004name\030\001 \001(\011\022\014\012\004val1\030\002 \001(\011\022\014\012\004val2\030\003 \001(\011\022\016\012\006metric\030\004 \001(\011\022-\012\010relation\030\005 \001(\0162\033.com.pelvanix.plan.Relation\"G\012\015AllMetricsDef\0226\012\012definition\030\001 \003(\0132\".com.pelvanix.plan.MetricsCriteria\"\301\001\012\007PlanOut\022.\012\007metrics\030\001 \003(\0132\035.com.pelvanix.plan.MetricInfo\022+\012\005graph\030\002 \003(\0132\034.com.pelvanix.plan.GraphInfo\022-\012\010portInfo\030\003 \003(\0132\033.com.pelvanix.plan.PortInfo\022*\012\006status\030\004 \001(\0132\032.com.pelvanix.plan.OutInfo\"E\012\007OutInfo\022)\012\006status\030\001 \001(\0162\031.com.pelvanix.plan.Status\022\017\012\007message\030\002 \001(\011\"(\012\012MetricInfo\022\012\012\002id\030\001 \001(\011\022\016\012\006metric\030\002 \001(\001\"^\012\011GraphInfo\022&\012\005group\030\001 \003(\0132\027.com.pelvanix.plan.Node\022)\012\010relation\030\002 \003(\0132\027.com.pelvanix.plan.Edge\"6\012\010PortInfo\022\014\012\004port\030\001 \001(\003\022\015\012\005flows\030\002 \001(\005\022\015\012\005bytes\030\003 \001(\003\"\331\002\012\004Node\022\012\012\002id\030\001 \001(\011\022\014\012\004name\030\002 \001(\011\022\020\012\010modelKey\030\003 \001(\011\0222\012\012objectType\030\004 \001(\0162\036.com.pelvanix.model.ObjectType\022-\012\010property\030\005 \003(\0132\033.com.pelvanix.plan.Property\022.\012\002mq\030\006 \003(\0132\".com.pelvanix.plan.MembershipQuery\022+\012\007members\030\007 \003(\0132\032.com.pelvanix.plan.Members\0226\012\022unprotectedMembers\030\010 \003(\0132\032.com.pelvanix.plan.Members\022-\012\006values\030\011 \003(\0132\035.com.pelvanix.plan.MultiValue\"&\012\010Property\022\013\012\003key\030\001 \001(\011\022\015\012\005value\030\002 \001(\011\"(\012\012MultiValue\022\013\012\003key\030\001 \001(\011\022\015\012\005value\030\002 \003(\011\"R\012\017MembershipQuery\0220\012\005mType\030\001 \001(\0162!.com.pelvanix.plan.MembershipType\022\015\012\005query\030\002 \001(\011\"B\012\007Members\022*\012\002ot\030\001 \001(\0162\036.com.pelvanix.model.ObjectType\022\013\012\003mks\030\002 \003(\011\"\204\002\012\004Edge\022\012\012\002id\030\001 \001(\011\022\016\012\006fromId\030\002 \001(\011\022\014\012\004toId\030\003 \001(\011\022-\012\010property\030\004 \003(\0132\033.com.pelvanix.plan.Property\022+\012\007members\030\005 \003(\0132\032.com.pelvanix.plan.Members\022\027\012\017memberObjectIds\030\006 \003(\003\022-\012\006values\030\007 \003(\0132\035.com.pelvanix.plan.MultiValue\022.\012\007metrics\030\010 \003(\0132\035.com.pelvanix.plan.MetricInfo*-\012\013GroupIDType\022\015\012\011ID_STATIC\020\000\022\017\012\013ID_GROUP_FN\020\001*f\012\014PropertyFlag\022\022\012\016SCOPE_PROPERTY\020\000\022\015\012\011SCOPE_KEY\020\001\022\022\012\016GROUP_PROPERTY\020\002\022\037\012\033MICRO_SEG_ENDPOINT_PROPERTY\020\003*1\012\016MembershipType\022\015\012\011withScope\020\000\022\020\012\014withoutScope\020\001*^\012\013FlowFilters\022\020\012\014ACTION_ALLOW\020\000\022\017\012\013ACTION_DROP\020\001\022\026\012\022STATUS_UNPROTECTED\020\002\022\024\012\020STATUS_PROTECTED\020\003*\025\012\010Relation\022\011\012\005RATIO\020\000*\033\012\006Status\022\006\012\002OK\020\001\022\011\012\005ERROR\020\002B#\012\021com.pelvanix.planB\012PlanProtosH\001P\001";
        descriptor = FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new FileDescriptor[]{BaseProtos.getDescriptor(), CommonProto.getDescriptor()});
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
