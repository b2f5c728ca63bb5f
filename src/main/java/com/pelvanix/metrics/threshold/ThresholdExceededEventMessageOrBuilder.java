/*
 * Read-only view shared by a threshold-exceeded event message and its builder, so either can be
 * inspected without building. Each singular field pairs a has method with a getter, and the
 * repeated metric field offers list, indexed and count access.
 */
package com.pelvanix.metrics.threshold;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;
import com.pelvanix.model.protobufs.ObjectType;

public interface ThresholdExceededEventMessageOrBuilder extends
    MessageOrBuilder {

  /**
   * The string and bytes getters read the same field; the bytes form returns its raw encoding.
   */
  boolean hasAnchorEntityMk();
  String getAnchorEntityMk();
  ByteString
      getAnchorEntityMkBytes();

  boolean hasEventObjectType();
  ObjectType getEventObjectType();

  java.util.List<com.pelvanix.metrics.threshold.ThresholdExceededEventMessage.Metric> 
      getMetricList();
  /**
   * The index must lie from 0 to getMetricCount() minus one.
   */
  com.pelvanix.metrics.threshold.ThresholdExceededEventMessage.Metric getMetric(int index);
  int getMetricCount();
  java.util.List<? extends com.pelvanix.metrics.threshold.ThresholdExceededEventMessage.MetricOrBuilder> 
      getMetricOrBuilderList();
  com.pelvanix.metrics.threshold.ThresholdExceededEventMessage.MetricOrBuilder getMetricOrBuilder(
      int index);

  boolean hasAction();
  com.pelvanix.metrics.threshold.ThresholdExceededEventMessage.EventAction getAction();
}
