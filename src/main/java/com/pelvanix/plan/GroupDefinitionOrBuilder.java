package com.pelvanix.plan;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

import java.util.List;

/**
 * Read view shared by GroupDefinition and its builder. criteriaContainer keeps insertion order and
 * may be empty. name has a presence bit, so use hasName to tell an unset name from one set to the
 * default.
 */
public interface GroupDefinitionOrBuilder extends
    MessageOrBuilder {

  /**
   * <pre>
   * name of the group
   * </pre>
   */
  boolean hasName();
  /**
   * <pre>
   * name of the group
   * </pre>
   */
  String getName();
  /**
   * <pre>
   * name of the group
   * </pre>
   */
  ByteString
      getNameBytes();

  /**
   * <pre>
   * group criteria containers
   * </pre>
   */
  List<GroupCriteriaContainer> 
      getCriteriaContainerList();
  /**
   * <pre>
   * group criteria containers
   * </pre>
   */
  GroupCriteriaContainer getCriteriaContainer(int index);
  /**
   * <pre>
   * group criteria containers
   * </pre>
   */
  int getCriteriaContainerCount();
  /**
   * <pre>
   * group criteria containers
   * </pre>
   */
  List<? extends GroupCriteriaContainerOrBuilder> 
      getCriteriaContainerOrBuilderList();
  /**
   * <pre>
   * group criteria containers
   * </pre>
   */
  GroupCriteriaContainerOrBuilder getCriteriaContainerOrBuilder(
      int index);
}
