package com.pelvanix.snapshot;

/**
 * Read-only view implemented by both DeviceTime and its Builder, so code taking this type accepts
 * either. All three fields are required, and getters return defaults when unset, so check has*
 * first.
 */
public interface DeviceTimeOrBuilder extends
    // @@protoc_insertion_point(interface_extends:com.pelvanix.snapshot.DeviceTime)
    com.google.protobuf.MessageOrBuilder {

  /**
   * <code>required ModelKeyProto deviceMK = 1;</code>
   * @return Whether the deviceMK field is set.
   */
  boolean hasDeviceMK();
  /**
   * <code>required ModelKeyProto deviceMK = 1;</code>
   * @return The deviceMK.
   */
  com.pelvanix.model.protobufs.ModelKeyProto getDeviceMK();
  /**
   * <code>required ModelKeyProto deviceMK = 1;</code>
   */
  com.pelvanix.model.protobufs.ModelKeyProtoOrBuilder getDeviceMKOrBuilder();

  /**
   * <code>required int64 deviceTs = 2;</code>
   * @return Whether the deviceTs field is set.
   */
  boolean hasDeviceTs();
  /**
   * <code>required int64 deviceTs = 2;</code>
   * @return The deviceTs.
   */
  long getDeviceTs();

  /**
   * <code>required int64 markerTs = 3;</code>
   * @return Whether the markerTs field is set.
   */
  boolean hasMarkerTs();
  /**
   * <code>required int64 markerTs = 3;</code>
   * @return The markerTs.
   */
  long getMarkerTs();
}
