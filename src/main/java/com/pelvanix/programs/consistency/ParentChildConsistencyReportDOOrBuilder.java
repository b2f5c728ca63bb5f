package com.pelvanix.programs.consistency;

import com.google.protobuf.MessageOrBuilder;

import java.util.List;

/**
 * Read accessors shared by the ParentChildConsistencyReportDO message and its builder.
 * Associations is a repeated field, so an index passed to getAssociations or
 * getAssociationsOrBuilder must be at least zero and below getAssociationsCount().
 */
public interface ParentChildConsistencyReportDOOrBuilder extends
    // @@protoc_insertion_point(interface_extends:ParentChildConsistencyReportDO)
    MessageOrBuilder {

  /**
  * <pre>
  *base report
  * </pre>
  */
  boolean hasBaseReport();
  /**
  * <pre>
  *base report
  * </pre>
  */
  BaseConsistencyReportDO getBaseReport();
  /**
  * <pre>
  *base report
  * </pre>
  */
  BaseConsistencyReportDOOrBuilder getBaseReportOrBuilder();

  /**
  * <pre>
  *key is Parent ModelKey
  *value is the list of ModelKeys of the Parent's association that doesn't exist.
  * </pre>
  */
  List<ParentChildAssociationDO> 
      getAssociationsList();
  /**
  * <pre>
  *key is Parent ModelKey
  *value is the list of ModelKeys of the Parent's association that doesn't exist.
  * </pre>
  */
  ParentChildAssociationDO getAssociations(int index);
  /**
  * <pre>
  *key is Parent ModelKey
  *value is the list of ModelKeys of the Parent's association that doesn't exist.
  * </pre>
  */
  int getAssociationsCount();
  /**
  * <pre>
  *key is Parent ModelKey
  *value is the list of ModelKeys of the Parent's association that doesn't exist.
  * </pre>
  */
  List<? extends ParentChildAssociationDOOrBuilder> 
      getAssociationsOrBuilderList();
  /**
  * <pre>
  *key is Parent ModelKey
  *value is the list of ModelKeys of the Parent's association that doesn't exist.
  * </pre>
  */
  ParentChildAssociationDOOrBuilder getAssociationsOrBuilder(
      int index);
}
