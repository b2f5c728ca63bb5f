/*
 * Holds the protobuf file descriptor for the threshold rule and threshold-exceeded event messages,
 * built once from serialized descriptor data when the class is first initialized. The static block
 * parses that data against the BaseProtos and CommonProtos descriptors. It then fetches each
 * message and nested type by position and pairs it with a FieldAccessorTable that names its
 * fields, which protobuf reflection needs for access by field descriptor. The descriptor is public
 * through getDescriptor, while the per-type fields are package-private.
 */
package com.pelvanix.metrics.threshold;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.pelvanix.model.protobufs.BaseProtos;
import com.pelvanix.model.protobufs.CommonProtos;

public final class MetricThresholdSpecProtos {
    /**
     * The private constructor keeps this holder of static state from ever being instantiated.
     */
    private MetricThresholdSpecProtos() {}

    /**
     * Registers nothing, so any registry passed in is left as it was.
     */
    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    /**
     * The cast makes this call the lite overload rather than recursing into itself, so this
     * overload also adds nothing.
     */
    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    /**
     * Returns the descriptor built in the static block; static initialization completes before any
     * static method of the class runs, so callers never see it unset.
     */
    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * Descriptor and accessor-table pairs, one pair per message or nested message type. Each is
     * assigned once in the static block, after the file descriptor exists, and final makes a
     * missed assignment a compile error.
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
     * Assigned once in the static block and read through getDescriptor.
     */
    private static Descriptors.FileDescriptor descriptor;
    static {
        // Serialized form of the file descriptor split over several string literals.
        // internalBuildGeneratedFileFrom joins the parts before parsing, so the split points carry
        // no meaning, but the joined whole must stay a valid encoding.
        String[] descriptorData = {
      "\012-com/pelvanix/programs/metric_thresholds.proto\022\036com.pelvani" +
      "x.metrics.threshold\032\012base.proto\032\022model_common.proto\"\201\004\012\015Thre" +
      "sholdRule\0226\012\016ruleObjectType\030\001 \002(\0162\036.com.pelvanix.model.Objec" +
      "tType\022D\012\006metric\030\002 \003(\01324.com.pelvanix.metrics.threshold.Thres" +
      "holdRule.Metric\0226\012\016applicableType\030\003 \003(\0162\036.com.pelvanix.model" +
      ".ObjectType\022\026\012\010interval\030\004 \001(\005:\0041800\022\033\012\015createDBEvent\030\005 \001(\010:\004",
      "true\022#\012\024generateMessageOnBus\030\006 \001(\010:\005false\032N\012\011Threshold\022\015\012\005va" +
      "lue\030\001 \002(\001\0222\012\012comparator\030\002 \002(\0162\036.com.pelvanix.model.Comparato" +
      "r\032\217\001\012\006Metric\022\014\012\004name\030\001 \002(\011\022\025\012\012multiplier\030\002 \001(\001:\0011\022J\012\011thresho" +
      "ld\030\003 \002(\01327.com.pelvanix.metrics.threshold.ThresholdRule.Thre" +
      "shold\022\024\012\006anchor\030\004 \001(\010:\004true\"V\012\016ThresholdRules\022D\012\015thresholdRu" +
      "le\030\001 \003(\0132-.com.pelvanix.metrics.threshold.ThresholdRule\"\316\003\012\035",
      "ThresholdExceededEventMessage\022\026\012\016anchorEntityMk\030\001 \002(\011\0227\012\017eve" +
      "ntObjectType\030\002 \002(\0162\036.com.pelvanix.model.ObjectType\022T\012\006metric" +
      "\030\003 \003(\0132D.com.pelvanix.metrics.threshold.ThresholdExceededEve" +
      "ntMessage.Metric\022Y\012\006action\030\004 \002(\0162I.com.pelvanix.metrics.thre" +
      "shold.ThresholdExceededEventMessage.EventAction\032\206\001\012\006Metric\022\014" +
      "\012\004name\030\001 \002(\011\022\021\012\011threshold\030\002 \002(\001\022\020\012\010observed\030\003 \002(\001\022\020\012\010breache",
      "d\030\004 \002(\010\022\016\012\006anchor\030\005 \002(\010\022\023\012\013timeInstant\030\006 \001(\003\022\022\012\012resolution\030\007" +
      " \001(\005\"\"\012\013EventAction\022\010\012\004OPEN\020\001\022\011\012\005CLOSE\020\002B?\012\036com.pelvanix.met" +
      "rics.thresholdB\031MetricThresholdSpecProtosH\001P\001"
    };
        // Parses the data and links its type references to the two dependency descriptors. If a
        // file the data imports is missing from this array, building fails and so does
        // initialization of this class.
        descriptor = Descriptors.FileDescriptor
          .internalBuildGeneratedFileFrom(descriptorData,
            new Descriptors.FileDescriptor[] {
              com.pelvanix.model.protobufs.BaseProtos.getDescriptor(),
              com.pelvanix.model.protobufs.CommonProtos.getDescriptor(),
            });
        // Top-level types are fetched by their position in the data: 0 is ThresholdRule, 1
        // ThresholdRules and 2 ThresholdExceededEventMessage. Reordering messages in the data
        // means updating these indexes.
        internal_static_com_pelvanix_metrics_threshold_ThresholdRule_descriptor =
          getDescriptor().getMessageTypes().get(0);
        // Each name is a field in camel case, listed in field order. Protobuf later resolves each
        // name to accessors on the message and builder classes, so Interval maps to getInterval
        // and hasInterval as declared in ThresholdRuleOrBuilder, and a name with no matching
        // method makes that binding fail.
        internal_static_com_pelvanix_metrics_threshold_ThresholdRule_fieldAccessorTable = new
          GeneratedMessageV3.FieldAccessorTable(
            internal_static_com_pelvanix_metrics_threshold_ThresholdRule_descriptor,
            new java.lang.String[] { "RuleObjectType", "Metric", "ApplicableType", "Interval", "CreateDBEvent", "GenerateMessageOnBus", });
        // Nested types are positional as well: within ThresholdRule, index 0 is Threshold and
        // index 1 is Metric.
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
        // Metric is nested index 0 of the event message. EventAction is an enum, and enums are
        // listed separately from nested messages, so it does not shift this index.
        internal_static_com_pelvanix_metrics_threshold_ThresholdExceededEventMessage_Metric_descriptor =
          internal_static_com_pelvanix_metrics_threshold_ThresholdExceededEventMessage_descriptor.getNestedTypes().get(0);
        // Seven names, one per field of the event's Metric in field order; a count that differs
        // from the descriptor's field count breaks binding.
        internal_static_com_pelvanix_metrics_threshold_ThresholdExceededEventMessage_Metric_fieldAccessorTable = new
          GeneratedMessageV3.FieldAccessorTable(
            internal_static_com_pelvanix_metrics_threshold_ThresholdExceededEventMessage_Metric_descriptor,
            new java.lang.String[] { "Name", "Threshold", "Observed", "Breached", "Anchor", "TimeInstant", "Resolution", });
        com.pelvanix.model.protobufs.BaseProtos.getDescriptor();
        com.pelvanix.model.protobufs.CommonProtos.getDescriptor();
    }
}
