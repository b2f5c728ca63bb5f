package com.pelvanix.plan;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

import java.util.List;

/**
 * Read view shared by GroupCriteriaContainer and its builder. Criteria come inline in
 * groupCriteria and by name in criteriaRef, and propertyRef holds keys as strings. These are
 * independent lists, any of which may be empty, and no link between a reference and its target is
 * enforced here. getType returns the enum default when hasType is false.
 */
public interface GroupCriteriaContainerOrBuilder extends
    MessageOrBuilder {

  /**
   * <pre>
   * the type of the criteria
   * </pre>
   */
  boolean hasType();
  /**
   * <pre>
   * the type of the criteria
   * </pre>
   */
  GroupCriteriaContainer.Type getType();

  /**
   * <pre>
   * list of property keys referred by the criteria in the list
   * </pre>
   */
  List<String>
      getPropertyRefList();
  /**
   * <pre>
   * list of property keys referred by the criteria in the list
   * </pre>
   */
  int getPropertyRefCount();
  /**
   * <pre>
   * list of property keys referred by the criteria in the list
   * </pre>
   */
  String getPropertyRef(int index);
  /**
   * <pre>
   * list of property keys referred by the criteria in the list
   * </pre>
   */
  ByteString
      getPropertyRefBytes(int index);

  /**
   * <pre>
   * the list of group criteria
   * </pre>
   */
  List<GroupCriteria> 
      getGroupCriteriaList();
  /**
   * <pre>
   * the list of group criteria
   * </pre>
   */
  GroupCriteria getGroupCriteria(int index);
  /**
   * <pre>
   * the list of group criteria
   * </pre>
   */
  int getGroupCriteriaCount();
  /**
   * <pre>
   * the list of group criteria
   * </pre>
   */
  List<? extends GroupCriteriaOrBuilder> 
      getGroupCriteriaOrBuilderList();
  /**
   * <pre>
   * the list of group criteria
   * </pre>
   */
  GroupCriteriaOrBuilder getGroupCriteriaOrBuilder(
      int index);

  /**
   * <pre>
   * list of criteria referred by the criteria in the list
   * </pre>
   */
  List<String>
      getCriteriaRefList();
  /**
   * <pre>
   * list of criteria referred by the criteria in the list
   * </pre>
   */
  int getCriteriaRefCount();
  /**
   * <pre>
   * list of criteria referred by the criteria in the list
   * </pre>
   */
  String getCriteriaRef(int index);
  /**
   * <pre>
   * list of criteria referred by the criteria in the list
   * </pre>
   */
  ByteString
      getCriteriaRefBytes(int index);
}
