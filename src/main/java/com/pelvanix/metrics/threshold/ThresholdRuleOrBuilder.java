/*
 * Read-only view of a threshold rule shared by the message and its builder: an object type,
 * repeated metrics and applicable types, an interval and two flags. Each has method tells an unset
 * field from one explicitly set.
 */
package com.pelvanix.metrics.threshold;

import com.google.protobuf.MessageOrBuilder;
import com.pelvanix.model.protobufs.ObjectType;

public interface ThresholdRuleOrBuilder extends
    MessageOrBuilder {

  boolean hasRuleObjectType();
  ObjectType getRuleObjectType();

  java.util.List<com.pelvanix.metrics.threshold.ThresholdRule.Metric> 
      getMetricList();
  com.pelvanix.metrics.threshold.ThresholdRule.Metric getMetric(int index);
  int getMetricCount();
  java.util.List<? extends com.pelvanix.metrics.threshold.ThresholdRule.MetricOrBuilder> 
      getMetricOrBuilderList();
  com.pelvanix.metrics.threshold.ThresholdRule.MetricOrBuilder getMetricOrBuilder(
      int index);

  /**
   * Applicable types form a repeated enum field, read as a whole list, as a count, or by an index
   * counted from zero.
   */
  java.util.List<ObjectType> getApplicableTypeList();
  int getApplicableTypeCount();
  ObjectType getApplicableType(int index);

  boolean hasInterval(); int getInterval();

  boolean hasCreateDBEvent(); boolean getCreateDBEvent();

  boolean hasGenerateMessageOnBus(); boolean getGenerateMessageOnBus();
}
