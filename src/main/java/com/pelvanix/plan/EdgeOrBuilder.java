package com.pelvanix.plan;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

import java.util.List;

/**
 * Read view shared by Edge and its builder, so either can be inspected without building. Singular
 * strings have presence bits: when unset, getters return the field default, so use hasX to tell
 * unset from set-to-default.
 */
public interface EdgeOrBuilder extends
    MessageOrBuilder {

  boolean hasId();
  String getId();
  /**
   * UTF-8 encoded form of the id.
   */
  ByteString
      getIdBytes();

  boolean hasFromId();
  String getFromId();
  ByteString
      getFromIdBytes();

  boolean hasToId();
  String getToId();
  ByteString
      getToIdBytes();

  /**
   * <pre>
   * list of properties of the edge
   * </pre>
   */
  List<Property> 
      getPropertyList();
  /**
   * <pre>
   * list of properties of the edge
   * </pre>
   */
  Property getProperty(int index);
  /**
   * <pre>
   * list of properties of the edge
   * </pre>
   */
  int getPropertyCount();
  /**
   * <pre>
   * list of properties of the edge
   * </pre>
   */
  List<? extends PropertyOrBuilder> 
      getPropertyOrBuilderList();
  /**
   * <pre>
   * list of properties of the edge
   * </pre>
   */
  PropertyOrBuilder getPropertyOrBuilder(
      int index);

  /**
   * <pre>
   * list of memberships of the edge
   * </pre>
   */
  List<Members> 
      getMembersList();
  /**
   * <pre>
   * list of memberships of the edge
   * </pre>
   */
  Members getMembers(int index);
  /**
   * <pre>
   * list of memberships of the edge
   * </pre>
   */
  int getMembersCount();
  /**
   * <pre>
   * list of memberships of the edge
   * </pre>
   */
  List<? extends MembersOrBuilder> 
      getMembersOrBuilderList();
  /**
   * <pre>
   * list of memberships of the edge
   * </pre>
   */
  MembersOrBuilder getMembersOrBuilder(
      int index);

  /**
   * The element getter unboxes to a primitive long; indices outside 0 to count minus 1 throw.
   */
  List<Long> getMemberObjectIdsList();
  int getMemberObjectIdsCount();
  long getMemberObjectIds(int index);

  /**
   * Read through a builder, the OrBuilder forms may return live nested builders, so results can
   * change as the builder is edited.
   */
  List<MultiValue> 
      getValuesList();
  MultiValue getValues(int index);
  int getValuesCount();
  List<? extends MultiValueOrBuilder> 
      getValuesOrBuilderList();
  MultiValueOrBuilder getValuesOrBuilder(
      int index);

  List<MetricInfo> 
      getMetricsList();
  MetricInfo getMetrics(int index);
  int getMetricsCount();
  List<? extends MetricInfoOrBuilder> 
      getMetricsOrBuilderList();
  MetricInfoOrBuilder getMetricsOrBuilder(
      int index);
}
