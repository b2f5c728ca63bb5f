package com.pelvanix.programs.cisco;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

import java.util.List;

/**
 * Read-only accessors shared by UCSVCentreMapping and its Builder. has* reports whether a required
 * field was set, because customerId 0 and ucsManager "" cannot otherwise be told apart from unset.
 * The vcManager getters return an empty list, never null.
 */
public interface UCSVCentreMappingOrBuilder extends
    // @@protoc_insertion_point(interface_extends:com.pelvanix.programs.cisco.UCSVCentreMapping)
    MessageOrBuilder {

  /**
   * <code>required int32 customerId = 1;</code>
   * @return Whether the customerId field is set.
   */
  boolean hasCustomerId();
  /**
   * <code>required int32 customerId = 1;</code>
   * @return The customerId.
   */
  int getCustomerId();

  /**
   * <code>required string ucsManager = 2;</code>
   * @return Whether the ucsManager field is set.
   */
  boolean hasUcsManager();
  /**
   * <code>required string ucsManager = 2;</code>
   * @return The ucsManager.
   */
  String getUcsManager();
  /**
   * <code>required string ucsManager = 2;</code>
   * @return The bytes for ucsManager.
   */
  ByteString
      getUcsManagerBytes();

  /**
   * <code>repeated string vcManager = 3;</code>
   * @return A list containing the vcManager.
   */
  List<String>
      getVcManagerList();
  /**
   * <code>repeated string vcManager = 3;</code>
   * @return The count of vcManager.
   */
  int getVcManagerCount();
  /**
   * <code>repeated string vcManager = 3;</code>
   * @param index The index of the element to return.
   * @return The vcManager at the given index.
   */
  String getVcManager(int index);
  /**
   * <code>repeated string vcManager = 3;</code>
   * @param index The index of the value to return.
   * @return The bytes of the vcManager at the given index.
   */
  ByteString
      getVcManagerBytes(int index);
}
