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
        descriptorData[0] = "\n\u0019com/vnera/plan/plan.proto\u0012\u000ecom.vnera.plan\u001a\u001acom/vnera/model/base.proto\u001a\u001dcom/vnera/common/common.proto\"\u008d\u0002\n\u0012AllGroupDefinition\u00123\n\ndefinition\u0018\u0001 \u0003(\u000b2\u001f.com.vnera.plan.GroupDefinition\u00124\n\rgroupCriteria\u0018\u0002 \u0003(\u000b2\u001d.com.vnera.plan.GroupCriteria\u0012&\n\u0006clause\u0018\u0003 \u0003(\u000b2\u0016.com.vnera.plan.Clause\u0012?\n\u0011propertyContainer\u0018\u0004 \u0003(\u000b2$.com.vnera.plan.PropertyBagContainer\u0012#\n\u0002id\u0018\u0005 \u0003(\u000b2\u0017.com.vnera.plan.GroupId\"b\n\u000fGroupDefinition\u0012\f\n\u0004name\u0018\u0001 \u0002(\t\u0012A\n\u0011criteriaContainer\u0018\u0002 \u0003(\u000b2&.com.vnera.plan.GroupCriteriaContainer\"\u00d5\u0001\n\u0016GroupCriteriaContainer\u00129\n\u0004type\u0018\u0001 \u0001(\u000e2+.com.vnera.plan.GroupCriteriaContainer.Type\u0012\u0013\n\u000bpropertyRef\u0018\u0002 \u0003(\t\u00124\n\rgroupCriteria\u0018\u0003 \u0003(\u000b2\u001d.com.vnera.plan.GroupCriteria\u0012\u0013\n\u000bcriteriaRef\u0018\u0004 \u0003(\t\" \n\u0004Type\u0012\u000b\n\u0007INCLUDE\u0010\u0000\u0012\u000b\n\u0007EXCLUDE\u0010\u0001\"\u00e6\u0001\n\rGroupCriteria\u0012\r\n\u0005label\u0018\u0001 \u0002(\t\u0012\r\n\u0005idRef\u0018\u0002 \u0003(\t\u0012#\n\u0002id\u0018\u0003 \u0003(\u000b2\u0017.com.vnera.plan.GroupId\u00124\n\u000fgroupObjectType\u0018\u0004 \u0001(\u000e2\u001b.com.vnera.model.ObjectType\u0012,\n\tfilterDef\u0018\u0005 \u0001(\u000b2\u0019.com.vnera.plan.FilterDef\u0012.\n\nmembership\u0018\u0006 \u0003(\u000b2\u001a.com.vnera.plan.Membership\"\u00ba\u0001\n\nMembership\u0012/\n\nobjectType\u0018\u0001 \u0002(\u000e2\u001b.com.vnera.model.ObjectType\u00120\n\u0010membershipClause\u0018\u0002 \u0003(\u000b2\u0016.com.vnera.plan.Clause\u0012\u001b\n\u0013membershipClauseRef\u0018\u0003 \u0003(\t\u0012,\n\u0004type\u0018\u0004 \u0002(\u000e2\u001e.com.vnera.plan.MembershipType\"\u00b5\u0001\n\u0007GroupId\u0012\n\n\u0002id\u0018\u0001 \u0001(\t\u0012+\n\u0006idType\u0018\u0002 \u0002(\u000e2\u001b.com.vnera.plan.GroupIDType\u0012\u000f\n\u0007idClass\u0018\u0003 \u0001(\t\u0012.\n\bidParams\u0018\u0004 \u0003(\u000b2\u001c.com.vnera.common.KeyValueDO\u00120\n\u0004rule\u0018\u0005 \u0001(\u000b2\".com.vnera.model.QualificationRule\"\u0083\u0001\n\tFilterDef\u00129\n\u000bpropertyBag\u0018\u0001 \u0003(\u000b2$.com.vnera.plan.PropertyBagContainer\u0012\u0013\n\u000bpropertyRef\u0018\u0002 \u0003(\t\u0012&\n\u0006filter\u0018\u0003 \u0003(\u000b2\u0016.com.vnera.plan.Filter\"\u0092\u0001\n\u0006Filter\u0012)\n\u0004type\u0018\u0001 \u0002(\u000e2\u001b.com.vnera.plan.Filter.Type\u0012&\n\u0006clause\u0018\u0002 \u0003(\u000b2\u0016.com.vnera.plan.Clause\u0012\u0011\n\tclauseRef\u0018\u0003 \u0003(\t\"\"\n\u0004Type\u0012\u0007\n\u0003SRC\u0010\u0000\u0012\u0007\n\u0003DST\u0010\u0001\u0012\b\n\u0004BOTH\u0010\u0002\"H\n\u0006Clause\u0012\n\n\u0002id\u0018\u0001 \u0001(\t\u00122\n\nexpression\u0018\u0002 \u0002(\u000b2\u001e.com.vnera.model.QueryFragment\"U\n\u0014PropertyBagContainer\u0012\n\n\u0002id\u0018\u0001 \u0001(\t\u00121\n\u000bpropertyBag\u0018\u0002 \u0001(\u000b2\u001c.com.vnera.common.KeyValueDO\"\u00c3\u0001\n\u000fPlanGridRequest\u0012\r\n\u0005lower\u0018\u0001 \u0001(\u0003\u0012\r\n\u0005upper\u0018\u0002 \u0001(\u0003\u0012\u0010\n\bentities\u0018\u0003 \u0003(\t\u0012\u000b\n\u0003cid\u0018\u0004 \u0001(\u0005\u0012\u0011\n\tflowQuery\u0018\u0005 \u0001(\t\u0012/\n\u000bqueryParams\u0018\u0006 \u0003(\u000b2\u001a.com.vnera.plan.MultiValue\u0012/\n\nflowFilter\u0018\u0007 \u0001(\u000e2\u001b.com.vnera.plan.FlowFilters\"w\n\u000fMetricsCriteria\u0012\f\n\u0004name\u0018\u0001 \u0001(\t\u0012\f\n\u0004val1\u0018\u0002 \u0001(\t\u0012\f\n\u0004val2\u0018\u0003 \u0001(\t\u0012\u000e\n\u0006metric\u0018\u0004 \u0001(\t\u0012*\n\brelation\u0018\u0005 \u0001(\u000e2\u0018.com.vnera.plan.Relation\"D\n\rAllMetricsDef\u00123\n\ndefinition\u0018\u0001 \u0003(\u000b2\u001f.com.vnera.plan.MetricsCriteria\"\u00b5\u0001\n\u0007PlanOut\u0012+\n\u0007metrics\u0018\u0001 \u0003(\u000b2\u001a.com.vnera.plan.MetricInfo\u0012(\n\u0005graph\u0018\u0002 \u0003(\u000b2\u0019.com.vnera.plan.GraphInfo\u0012*\n\bportInfo\u0018\u0003 \u0003(\u000b2\u0018.com.vnera.plan.PortInfo\u0012'\n\u0006status\u0018\u0004 \u0001(\u000b2\u0017.com.vnera.plan.OutInfo\"B\n\u0007OutInfo\u0012&\n\u0006status\u0018\u0001 \u0001(\u000e2\u0016.com.vnera.plan.Status\u0012\u000f\n\u0007message\u0018\u0002 \u0001(\t\"(\n\nMetricInfo\u0012\n\n\u0002id\u0018\u0001 \u0001(\t\u0012\u000e\n\u0006metric\u0018\u0002 \u0001(\u0001\"X\n\tGraphInfo\u0012#\n\u0005group\u0018\u0001 \u0003(\u000b2\u0014.com.vnera.plan.Node\u0012&\n\brelation\u0018\u0002 \u0003(\u000b2\u0014.com.vnera.plan.Edge\"6\n\bPortInfo\u0012\f\n\u0004port\u0018\u0001 \u0001(\u0003\u0012\r\n\u0005flows\u0018\u0002 \u0001(\u0005\u0012\r\n\u0005bytes\u0018\u0003 \u0001(\u0003\"\u00c7\u0002\n\u0004Node\u0012\n\n\u0002id\u0018\u0001 \u0001(\t\u0012\f\n\u0004name\u0018\u0002 \u0001(\t\u0012\u0010\n\bmodelKey\u0018\u0003 \u0001(\t\u0012/\n\nobjectType\u0018\u0004 \u0001(\u000e2\u001b.com.vnera.model.ObjectType\u0012*\n\bproperty\u0018\u0005 \u0003(\u000b2\u0018.com.vnera.plan.Property\u0012+\n\u0002mq\u0018\u0006 \u0003(\u000b2\u001f.com.vnera.plan.MembershipQuery\u0012(\n\u0007members\u0018\u0007 \u0003(\u000b2\u0017.com.vnera.plan.Members\u00123\n\u0012unprotectedMembers\u0018\b \u0003(\u000b2\u0017.com.vnera.plan.Members\u0012*\n\u0006values\u0018\t \u0003(\u000b2\u001a.com.vnera.plan.MultiValue\"&\n\bProperty\u0012\u000b\n\u0003key\u0018\u0001 \u0001(\t\u0012\r\n\u0005value\u0018\u0002 \u0001(\t\"(\n\nMultiValue\u0012\u000b\n\u0003key\u0018\u0001 \u0001(\t\u0012\r\n\u0005value\u0018\u0002 \u0003(\t\"O\n\u000fMembershipQuery\u0012-\n\u0005mType\u0018\u0001 \u0001(\u000e2\u001e.com.vnera.plan.MembershipType\u0012\r\n\u0005query\u0018\u0002 \u0001(\t\"?\n\u0007Members\u0012'\n\u0002ot\u0018\u0001 \u0001(\u000e2\u001b.com.vnera.model.ObjectType\u0012\u000b\n\u0003mks\u0018\u0002 \u0003(\t\"\u00f8\u0001\n\u0004Edge\u0012\n\n\u0002id\u0018\u0001 \u0001(\t\u0012\u000e\n\u0006fromId\u0018\u0002 \u0001(\t\u0012\f\n\u0004toId\u0018\u0003 \u0001(\t\u0012*\n\bproperty\u0018\u0004 \u0003(\u000b2\u0018.com.vnera.plan.Property\u0012(\n\u0007members\u0018\u0005 \u0003(\u000b2\u0017.com.vnera.plan.Members\u0012\u0017\n\u000fmemberObjectIds\u0018\u0006 \u0003(\u0003\u0012*\n\u0006values\u0018\u0007 \u0003(\u000b2\u001a.com.vnera.plan.MultiValue\u0012+\n\u0007metrics\u0018\b \u0003(\u000b2\u001a.com.vnera.plan.MetricInfo*-\n\u000bGroupIDType\u0012\r\n\tID_STATIC\u0010\u0000\u0012\u000f\n\u000bID_GROUP_FN\u0010\u0001*f\n\fPropertyFlag\u0012\u0012\n\u000eSCOPE_PROPERTY\u0010\u0000\u0012\r\n\tSCOPE_KEY\u0010\u0001\u0012\u0012\n\u000eGROUP_PROPERTY\u0010\u0002\u0012\u001f\n\u001bMICRO_SEG_ENDPOINT_PROPERTY\u0010\u0003*1\n\u000eMembershipType\u0012\r\n\twithScope\u0010\u0000\u0012\u0010\n\fwithoutScope\u0010\u0001*^\n\u000bFlowFilters\u0012\u0010\n\fACTION_ALLOW\u0010\u0000\u0012\u000f\n\u000bACTION_DROP\u0010\u0001\u0012\u0016\n\u0012STATUS_UNPROTECTED\u0010\u0002\u0012\u0014\n\u0010STATUS_PROTECTED\u0010\u0003*\u0015\n\bRelation\u0012\t\n\u0005RATIO\u0010\u0000*\u001b\n\u0006Status\u0012\u0006\n\u0002OK\u0010\u0001\u0012\t\n\u0005ERROR\u0010\u0002B ";
        descriptorData[1] = "\n\u000ecom.vnera.planB\nPlanProtosH\u0001P\u0001";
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
