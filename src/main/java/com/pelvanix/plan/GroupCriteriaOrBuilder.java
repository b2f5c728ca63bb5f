package com.pelvanix.plan;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;
import com.pelvanix.model.protobufs.ObjectType;

import java.util.List;

/**
 * Read view shared by GroupCriteria and its builder. Group identity appears twice: idRef holds
 * string references and id holds full GroupId messages. The two lists are separate and either may
 * be empty. label, groupObjectType and filterDef have presence bits, so check hasX before relying
 * on getX. When unset, getFilterDef returns a default instance, never null. Read through a
 * builder, getFilterDefOrBuilder may return a live builder.
 */
public interface GroupCriteriaOrBuilder extends
    MessageOrBuilder {

  /**
   * <pre>
   * the label for the group criteria for the user
   * </pre>
   */
  boolean hasLabel();
  /**
   * <pre>
   * the label for the group criteria for the user
   * </pre>
   */
  String getLabel();
  /**
   * <pre>
   * the label for the group criteria for the user
   * </pre>
   */
  ByteString
      getLabelBytes();

  /**
   * <pre>
   * the list of reference to group ids
   * </pre>
   */
  List<String>
      getIdRefList();
  /**
   * <pre>
   * the list of reference to group ids
   * </pre>
   */
  int getIdRefCount();
  /**
   * <pre>
   * the list of reference to group ids
   * </pre>
   */
  String getIdRef(int index);
  /**
   * <pre>
   * the list of reference to group ids
   * </pre>
   */
  ByteString
      getIdRefBytes(int index);

  /**
   * <pre>
   * the list of group identifiers
   * </pre>
   */
  List<GroupId> 
      getIdList();
  /**
   * <pre>
   * the list of group identifiers
   * </pre>
   */
  GroupId getId(int index);
  /**
   * <pre>
   * the list of group identifiers
   * </pre>
   */
  int getIdCount();
  /**
   * <pre>
   * the list of group identifiers
   * </pre>
   */
  List<? extends GroupIdOrBuilder> 
      getIdOrBuilderList();
  /**
   * <pre>
   * the list of group identifiers
   * </pre>
   */
  GroupIdOrBuilder getIdOrBuilder(
      int index);

  /**
   * <pre>
   * the object type of the group
   * </pre>
   */
  boolean hasGroupObjectType();
  /**
   * <pre>
   * the object type of the group
   * </pre>
   */
  ObjectType getGroupObjectType();

  /**
   * <pre>
   * the filter for the group criteria
   * </pre>
   */
  boolean hasFilterDef();
  /**
   * <pre>
   * the filter for the group criteria
   * </pre>
   */
  FilterDef getFilterDef();
  /**
   * <pre>
   * the filter for the group criteria
   * </pre>
   */
  FilterDefOrBuilder getFilterDefOrBuilder();

  /**
   * <pre>
   * memberships for the group criteria
   * </pre>
   */
  List<Membership> 
      getMembershipList();
  /**
   * <pre>
   * memberships for the group criteria
   * </pre>
   */
  Membership getMembership(int index);
  /**
   * <pre>
   * memberships for the group criteria
   * </pre>
   */
  int getMembershipCount();
  /**
   * <pre>
   * memberships for the group criteria
   * </pre>
   */
  List<? extends MembershipOrBuilder> 
      getMembershipOrBuilderList();
  /**
   * <pre>
   * memberships for the group criteria
   * </pre>
   */
  MembershipOrBuilder getMembershipOrBuilder(
      int index);
}
