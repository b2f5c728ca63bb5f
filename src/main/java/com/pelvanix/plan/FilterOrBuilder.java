package com.pelvanix.plan;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

import java.util.List;

/**
 * Read view shared by Filter and its builder. Clauses can be given inline in clause, by name in
 * clauseRef, or both; the two lists are independent and either may be empty. getType returns the
 * enum default when hasType is false.
 */
public interface FilterOrBuilder extends
    MessageOrBuilder {

  /**
   * <pre>
   * the type of the filter definition
   * </pre>
   */
  boolean hasType();
  /**
   * <pre>
   * the type of the filter definition
   * </pre>
   */
  Filter.Type getType();

  /**
   * <pre>
   * list of property conditions to be checked to apply this filter
   * </pre>
   */
  List<Clause> 
      getClauseList();
  /**
   * <pre>
   * list of property conditions to be checked to apply this filter
   * </pre>
   */
  Clause getClause(int index);
  /**
   * <pre>
   * list of property conditions to be checked to apply this filter
   * </pre>
   */
  int getClauseCount();
  /**
   * <pre>
   * list of property conditions to be checked to apply this filter
   * </pre>
   */
  List<? extends ClauseOrBuilder> 
      getClauseOrBuilderList();
  /**
   * <pre>
   * list of property conditions to be checked to apply this filter
   * </pre>
   */
  ClauseOrBuilder getClauseOrBuilder(
      int index);

  /**
   * <pre>
   * list of clause references
   * </pre>
   */
  List<String>
      getClauseRefList();
  /**
   * <pre>
   * list of clause references
   * </pre>
   */
  int getClauseRefCount();
  /**
   * <pre>
   * list of clause references
   * </pre>
   */
  String getClauseRef(int index);
  /**
   * <pre>
   * list of clause references
   * </pre>
   */
  ByteString
      getClauseRefBytes(int index);
}
