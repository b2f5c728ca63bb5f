package com.pelvanix.metrics.threshold;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.pelvanix.model.protobufs.BaseProtos;
import com.pelvanix.model.protobufs.CommonProtos;

/**
 * Holds the file descriptor and the descriptor and accessor table for each message. All of them
 * are built once, in the static initializer, when the class first loads.
 */
public final class MetricThresholdSpecProtos {
    private MetricThresholdSpecProtos() {}

    /**
     * Left empty because this file declares no extensions, so there is nothing to register.
     */
    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    /**
     * Forwards to the lite overload, so callers holding a full registry need no cast.
     */
    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * These are assigned only in the static block below. The message classes read them to reach
     * their fields by reflection.
     */
    static final Descriptors.Descriptor internal_static_com_pelvanix_metrics_threshold_ThresholdRule_descriptor;
    static final 
      GeneratedMessageV3.FieldAccessorTable internal_static_com_pelvanix_metrics_threshold_ThresholdRule_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_pelvanix_metrics_threshold_ThresholdRule_Threshold_descriptor;
    static final 
      GeneratedMessageV3.FieldAccessorTable internal_static_com_pelvanix_metrics_threshold_ThresholdRule_Threshold_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_pelvanix_metrics_threshold_ThresholdRule_Metric_descriptor;
    static final 
      GeneratedMessageV3.FieldAccessorTable internal_static_com_pelvanix_metrics_threshold_ThresholdRule_Metric_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_pelvanix_metrics_threshold_ThresholdRules_descriptor;
    static final 
      GeneratedMessageV3.FieldAccessorTable internal_static_com_pelvanix_metrics_threshold_ThresholdRules_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_pelvanix_metrics_threshold_ThresholdExceededEventMessage_descriptor;
    static final 
      GeneratedMessageV3.FieldAccessorTable internal_static_com_pelvanix_metrics_threshold_ThresholdExceededEventMessage_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_pelvanix_metrics_threshold_ThresholdExceededEventMessage_Metric_descriptor;
    static final 
      GeneratedMessageV3.FieldAccessorTable internal_static_com_pelvanix_metrics_threshold_ThresholdExceededEventMessage_Metric_fieldAccessorTable;

    /**
     * Not final because it is assigned inside the static block. Read it through getDescriptor.
     */
    private static Descriptors.FileDescriptor descriptor;
    static {
        // Serialized descriptor for the whole file, split into string pieces. The bytes must stay
        // exactly as they are, since any change alters or breaks the parsed schema.
        String[] descriptorData = {
      "\n-com/pelvanix/programs/metric_threshold" +
      "s.proto\022\036com.pelvanix.metrics.threshold\032" +
      "\022model_common.proto\032\021object_type.proto\"\201" +
      "\004\n\rThresholdRule\0226\n\016ruleObjectType\030\001 \002(\016" +
      "2\036.com.pelvanix.model.ObjectType\022D\n\006metr" +
      "ic\030\002 \003(\01324.com.pelvanix.metrics.threshol" +
      "d.ThresholdRule.Metric\0226\n\016applicableType" +
      "\030\003 \003(\0162\036.com.pelvanix.model.ObjectType\022\026" +
      "\n\010interval\030\004 \001(\005:\0041800\022\033\n\rcreateDBEvent\030" +
      "\005 \001(\010:\004true\022#\n\024generateMessageOnBus\030\006 \001(" +
      "\010:\005false\032N\n\tThreshold\022\r\n\005value\030\001 \002(\001\0222\n\n" +
      "comparator\030\002 \002(\0162\036.com.pelvanix.model.Co" +
      "mparator\032\217\001\n\006Metric\022\014\n\004name\030\001 \002(\t\022\025\n\nmul" +
      "tiplier\030\002 \001(\001:\0011\022J\n\tthreshold\030\003 \002(\01327.co" +
      "m.pelvanix.metrics.threshold.ThresholdRu" +
      "le.Threshold\022\024\n\006anchor\030\004 \001(\010:\004true\"V\n\016Th" +
      "resholdRules\022D\n\rthresholdRule\030\001 \003(\0132-.co" +
      "m.pelvanix.metrics.threshold.ThresholdRu" +
      "le\"\316\003\n\035ThresholdExceededEventMessage\022\026\n\016" +
      "anchorEntityMk\030\001 \002(\t\0227\n\017eventObjectType\030" +
      "\002 \002(\0162\036.com.pelvanix.model.ObjectType\022T\n" +
      "\006metric\030\003 \003(\0132D.com.pelvanix.metrics.thr" +
      "eshold.ThresholdExceededEventMessage.Met" +
      "ric\022Y\n\006action\030\004 \002(\0162I.com.pelvanix.metri" +
      "cs.threshold.ThresholdExceededEventMessa" +
      "ge.EventAction\032\206\001\n\006Metric\022\014\n\004name\030\001 \002(\t\022" +
      "\021\n\tthreshold\030\002 \002(\001\022\020\n\010observed\030\003 \002(\001\022\020\n\010" +
      "breached\030\004 \002(\010\022\016\n\006anchor\030\005 \002(\010\022\023\n\013timeIn" +
      "stant\030\006 \001(\003\022\022\n\nresolution\030\007 \001(\005\"\"\n\013Event" +
      "Action\022\010\n\004OPEN\020\001\022\t\n\005CLOSE\020\002B=\n\036com.pelva" +
      "nix.metrics.thresholdB\031MetricThresholdSp" +
      "ecProtosP\001"
        };
        // The files this descriptor depends on. Types it references from them cannot be resolved
        // without them, and building then fails.
        descriptor = Descriptors.FileDescriptor
          .internalBuildGeneratedFileFrom(descriptorData,
            new Descriptors.FileDescriptor[] {
              com.pelvanix.model.protobufs.BaseProtos.getDescriptor(),
              com.pelvanix.model.protobufs.CommonProtos.getDescriptor(),
            });
        // Top-level indices follow declaration order in the serialized data: 0 is ThresholdRule, 1
        // is ThresholdRules and 2 is ThresholdExceededEventMessage. Reordering the messages in the
        // schema means updating these indices.
        internal_static_com_pelvanix_metrics_threshold_ThresholdRule_descriptor =
          getDescriptor().getMessageTypes().get(0);
        // Accessor names must match the CamelCase field names in field order. A name that matches
        // no generated accessor fails when the table is used.
        internal_static_com_pelvanix_metrics_threshold_ThresholdRule_fieldAccessorTable = new
          GeneratedMessageV3.FieldAccessorTable(
            internal_static_com_pelvanix_metrics_threshold_ThresholdRule_descriptor,
            new java.lang.String[] { "RuleObjectType", "Metric", "ApplicableType", "Interval", "CreateDBEvent", "GenerateMessageOnBus", });
        // Nested types are indexed per parent: under ThresholdRule, 0 is Threshold and 1 is
        // Metric.
        internal_static_com_pelvanix_metrics_threshold_ThresholdRule_Threshold_descriptor =
          internal_static_com_pelvanix_metrics_threshold_ThresholdRule_descriptor.getNestedTypes().get(0);
        internal_static_com_pelvanix_metrics_threshold_ThresholdRule_Threshold_fieldAccessorTable = new
          GeneratedMessageV3.FieldAccessorTable(
            internal_static_com_pelvanix_metrics_threshold_ThresholdRule_Threshold_descriptor,
            new java.lang.String[] { "Value", "Comparator", });
        internal_static_com_pelvanix_metrics_threshold_ThresholdRule_Metric_descriptor =
          internal_static_com_pelvanix_metrics_threshold_ThresholdRule_descriptor.getNestedTypes().get(1);
        internal_static_com_pelvanix_metrics_threshold_ThresholdRule_Metric_fieldAccessorTable = new
          GeneratedMessageV3.FieldAccessorTable(
            internal_static_com_pelvanix_metrics_threshold_ThresholdRule_Metric_descriptor,
            new java.lang.String[] { "Name", "Multiplier", "Threshold", "Anchor", });
        internal_static_com_pelvanix_metrics_threshold_ThresholdRules_descriptor =
          getDescriptor().getMessageTypes().get(1);
        internal_static_com_pelvanix_metrics_threshold_ThresholdRules_fieldAccessorTable = new
          GeneratedMessageV3.FieldAccessorTable(
            internal_static_com_pelvanix_metrics_threshold_ThresholdRules_descriptor,
            new java.lang.String[] { "ThresholdRule", });
        internal_static_com_pelvanix_metrics_threshold_ThresholdExceededEventMessage_descriptor =
          getDescriptor().getMessageTypes().get(2);
        internal_static_com_pelvanix_metrics_threshold_ThresholdExceededEventMessage_fieldAccessorTable = new
          GeneratedMessageV3.FieldAccessorTable(
            internal_static_com_pelvanix_metrics_threshold_ThresholdExceededEventMessage_descriptor,
            new java.lang.String[] { "AnchorEntityMk", "EventObjectType", "Metric", "Action", });
        internal_static_com_pelvanix_metrics_threshold_ThresholdExceededEventMessage_Metric_descriptor =
          internal_static_com_pelvanix_metrics_threshold_ThresholdExceededEventMessage_descriptor.getNestedTypes().get(0);
        internal_static_com_pelvanix_metrics_threshold_ThresholdExceededEventMessage_Metric_fieldAccessorTable = new
          GeneratedMessageV3.FieldAccessorTable(
            internal_static_com_pelvanix_metrics_threshold_ThresholdExceededEventMessage_Metric_descriptor,
            new java.lang.String[] { "Name", "Threshold", "Observed", "Breached", "Anchor", "TimeInstant", "Resolution", });
        // Repeats the dependency lookups, which forces those classes to initialize. The returned
        // values are discarded.
        com.pelvanix.model.protobufs.BaseProtos.getDescriptor();
        com.pelvanix.model.protobufs.CommonProtos.getDescriptor();
    }
}
