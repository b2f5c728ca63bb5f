package com.pelvanix.programs.vf;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

/**
 * Read view shared by MacEntry and its Builder, so code can read either one without building.
 * Unset strings read as "" and an unset isolationId reads as 0; the has* methods are the only way
 * to tell unset from default.
 */
public interface MacEntryOrBuilder extends
    // @@protoc_insertion_point(interface_extends:com.pelvanix.programs.veriflow.MacEntry)
    MessageOrBuilder {

  /**
   * <code>optional string hardwareAddress = 1;</code>
   * @return Whether the hardwareAddress field is set.
   */
  boolean hasHardwareAddress();
  /**
   * <code>optional string hardwareAddress = 1;</code>
   * @return The hardwareAddress.
   */
  String getHardwareAddress();
  /**
   * <code>optional string hardwareAddress = 1;</code>
   * @return The bytes for hardwareAddress.
   */
  ByteString
      getHardwareAddressBytes();

  /**
   * <code>optional string outgoingInterfaceName = 2;</code>
   * @return Whether the outgoingInterfaceName field is set.
   */
  boolean hasOutgoingInterfaceName();
  /**
   * <code>optional string outgoingInterfaceName = 2;</code>
   * @return The outgoingInterfaceName.
   */
  String getOutgoingInterfaceName();
  /**
   * <code>optional string outgoingInterfaceName = 2;</code>
   * @return The bytes for outgoingInterfaceName.
   */
  ByteString
      getOutgoingInterfaceNameBytes();

  /**
   * <code>optional int32 isolationId = 3;</code>
   * @return Whether the isolationId field is set.
   */
  boolean hasIsolationId();
  /**
   * <code>optional int32 isolationId = 3;</code>
   * @return The isolationId.
   */
  int getIsolationId();
}
