package com.pelvanix.plan;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;
import com.pelvanix.common.KeyValueDO;
import com.pelvanix.common.KeyValueDOOrBuilder;
import com.pelvanix.model.protobufs.QualificationRule;
import com.pelvanix.model.protobufs.QualificationRuleOrBuilder;

import java.util.List;

/**
 * Read view shared by GroupId and its builder. idType and idClass are separate fields, and nothing
 * here keeps them consistent. getRule returns a default QualificationRule, not null, when hasRule
 * is false.
 */
public interface GroupIdOrBuilder extends
    MessageOrBuilder {

  /**
   * <pre>
   * the identifier for the group
   * </pre>
   */
  boolean hasId();
  /**
   * <pre>
   * the identifier for the group
   * </pre>
   */
  String getId();
  /**
   * <pre>
   * the identifier for the group
   * </pre>
   */
  ByteString
      getIdBytes();

  /**
   * <pre>
   * the type of id and the corresponding class
   * </pre>
   */
  boolean hasIdType();
  /**
   * <pre>
   * the type of id and the corresponding class
   * </pre>
   */
  GroupIDType getIdType();

  /**
   * <pre>
   * fully qualified java class name
   * </pre>
   */
  boolean hasIdClass();
  /**
   * <pre>
   * fully qualified java class name
   * </pre>
   */
  String getIdClass();
  /**
   * <pre>
   * fully qualified java class name
   * </pre>
   */
  ByteString
      getIdClassBytes();

  /**
   * Parameters are kept as key-value messages in insertion order; duplicate keys are not rejected
   * here.
   */
  List<KeyValueDO> 
      getIdParamsList();
  KeyValueDO getIdParams(int index);
  int getIdParamsCount();
  List<? extends KeyValueDOOrBuilder> 
      getIdParamsOrBuilderList();
  KeyValueDOOrBuilder getIdParamsOrBuilder(
      int index);

  /**
   * <pre>
   * the criteria definition for the group id
   * </pre>
   */
  boolean hasRule();
  /**
   * <pre>
   * the criteria definition for the group id
   * </pre>
   */
  QualificationRule getRule();
  /**
   * <pre>
   * the criteria definition for the group id
   * </pre>
   */
  QualificationRuleOrBuilder getRuleOrBuilder();
}
