package com.pelvanix.plan;

import com.google.protobuf.MessageOrBuilder;

import java.util.List;

/**
 * Read view shared by GraphInfo and its builder. Nodes live in group and edges in relation; an
 * edge names its endpoints only by the fromId and toId strings, so lookups must handle ids with no
 * matching node.
 */
public interface GraphInfoOrBuilder extends
    MessageOrBuilder {

  /**
   * <pre>
   * list of Nodes in the group (corresponds to entities)
   * </pre>
   */
  List<Node> 
      getGroupList();
  /**
   * <pre>
   * list of Nodes in the group (corresponds to entities)
   * </pre>
   */
  Node getGroup(int index);
  /**
   * <pre>
   * list of Nodes in the group (corresponds to entities)
   * </pre>
   */
  int getGroupCount();
  /**
   * <pre>
   * list of Nodes in the group (corresponds to entities)
   * </pre>
   */
  List<? extends NodeOrBuilder> 
      getGroupOrBuilderList();
  /**
   * <pre>
   * list of Nodes in the group (corresponds to entities)
   * </pre>
   */
  NodeOrBuilder getGroupOrBuilder(
      int index);

  /**
   * <pre>
   * relations between the nodes
   * </pre>
   */
  List<Edge> 
      getRelationList();
  /**
   * <pre>
   * relations between the nodes
   * </pre>
   */
  Edge getRelation(int index);
  /**
   * <pre>
   * relations between the nodes
   * </pre>
   */
  int getRelationCount();
  /**
   * <pre>
   * relations between the nodes
   * </pre>
   */
  List<? extends EdgeOrBuilder> 
      getRelationOrBuilderList();
  /**
   * <pre>
   * relations between the nodes
   * </pre>
   */
  EdgeOrBuilder getRelationOrBuilder(
      int index);
}
