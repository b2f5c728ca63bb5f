package com.pelvanix.plan;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

import java.util.List;

/**
 * Read view shared by FilterDef and its builder. propertyRef entries are plain strings, and
 * nothing here checks that they match a key in propertyBag, so resolve them explicitly and handle
 * a missing target. Every list may be empty, and indexed getters throw for indices outside 0 to
 * count minus 1.
 */
public interface FilterDefOrBuilder extends
    MessageOrBuilder {

  /**
   * <pre>
   * k-v pairs for various properties to be used in conditions/clauses
   * </pre>
   */
  List<PropertyBagContainer> 
      getPropertyBagList();
  /**
   * <pre>
   * k-v pairs for various properties to be used in conditions/clauses
   * </pre>
   */
  PropertyBagContainer getPropertyBag(int index);
  /**
   * <pre>
   * k-v pairs for various properties to be used in conditions/clauses
   * </pre>
   */
  int getPropertyBagCount();
  /**
   * <pre>
   * k-v pairs for various properties to be used in conditions/clauses
   * </pre>
   */
  List<? extends PropertyBagContainerOrBuilder> 
      getPropertyBagOrBuilderList();
  /**
   * <pre>
   * k-v pairs for various properties to be used in conditions/clauses
   * </pre>
   */
  PropertyBagContainerOrBuilder getPropertyBagOrBuilder(
      int index);

  /**
   * <pre>
   * list of property keys to be used in filters/clauses
   * </pre>
   */
  List<String>
      getPropertyRefList();
  /**
   * <pre>
   * list of property keys to be used in filters/clauses
   * </pre>
   */
  int getPropertyRefCount();
  /**
   * <pre>
   * list of property keys to be used in filters/clauses
   * </pre>
   */
  String getPropertyRef(int index);
  /**
   * <pre>
   * list of property keys to be used in filters/clauses
   * </pre>
   */
  ByteString
      getPropertyRefBytes(int index);

  /**
   * <pre>
   * one or more filters
   * </pre>
   */
  List<Filter> 
      getFilterList();
  /**
   * <pre>
   * one or more filters
   * </pre>
   */
  Filter getFilter(int index);
  /**
   * <pre>
   * one or more filters
   * </pre>
   */
  int getFilterCount();
  /**
   * <pre>
   * one or more filters
   * </pre>
   */
  List<? extends FilterOrBuilder> 
      getFilterOrBuilderList();
  /**
   * <pre>
   * one or more filters
   * </pre>
   */
  FilterOrBuilder getFilterOrBuilder(
      int index);
}
