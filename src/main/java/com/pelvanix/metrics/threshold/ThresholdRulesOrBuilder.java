package com.pelvanix.metrics.threshold;

import com.google.protobuf.MessageOrBuilder;

import java.util.List;

/**
 * Read access shared by ThresholdRules and its Builder, so the rules can be read from either one
 * without first building a message.
 */
public interface ThresholdRulesOrBuilder extends
    // @@protoc_insertion_point(interface_extends:com.pelvanix.metrics.threshold.ThresholdRules)
    MessageOrBuilder {

  /**
   * <code>repeated .com.pelvanix.metrics.threshold.ThresholdRule thresholdRule = 1;</code>
   */
  List<ThresholdRule> 
      getThresholdRuleList();
  /**
   * <code>repeated .com.pelvanix.metrics.threshold.ThresholdRule thresholdRule = 1;</code>
   */
  ThresholdRule getThresholdRule(int index);
  /**
   * <code>repeated .com.pelvanix.metrics.threshold.ThresholdRule thresholdRule = 1;</code>
   */
  int getThresholdRuleCount();
  /**
   * <code>repeated .com.pelvanix.metrics.threshold.ThresholdRule thresholdRule = 1;</code>
   */
  List<? extends ThresholdRuleOrBuilder> 
      getThresholdRuleOrBuilderList();
  /**
   * <code>repeated .com.pelvanix.metrics.threshold.ThresholdRule thresholdRule = 1;</code>
   */
  ThresholdRuleOrBuilder getThresholdRuleOrBuilder(
      int index);
}
