/*
 * Holds one timing record made of a nested ModelKeyProto key and two 64-bit values, and moves it
 * to and from the protobuf wire format. The immutable message keeps a presence bit for each of the
 * three fields in bitField0_. All three fields are required, so isInitialized and build reject a
 * record that lacks any of them. Bytes come in through PARSER, which runs the parsing constructor.
 * Values are assembled in the nested Builder and frozen by buildPartial, and writeTo and
 * getSerializedSize turn them back into bytes. A Builder can start from the shared
 * DEFAULT_INSTANCE, from an existing message, or from a stream.
 */
package com.pelvanix.snapshot;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;

/**
 * Immutable once built: every field is written only by the parsing constructor or by
 * Builder.buildPartial, so the hash and size caches below stay valid.
 */
public final class DeviceTime extends GeneratedMessageV3 implements DeviceTimeOrBuilder {
  private static final long serialVersionUID = 0L;

  /**
   * Used only by Builder.buildPartial, which fills the fields and presence bits straight after
   * this call returns.
   */
  private DeviceTime(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }

  /**
   * Leaves deviceMK_ null, both longs 0 and bitField0_ 0, so every has-method reports false;
   * DEFAULT_INSTANCE and the parsing constructor start from this state.
   */
  private DeviceTime() {}

  @java.lang.Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(UnusedPrivateParameter unused) {
    return new DeviceTime();
  }

  @java.lang.Override
  public final UnknownFieldSet getUnknownFields() {
    return this.unknownFields;
  }

  /**
   * Reads tags one at a time until the stream ends, storing known fields and keeping any other
   * field in unknownFields. Required fields are not checked here; PARSER.parseFrom checks them
   * afterwards.
   */
  private DeviceTime(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    // A null registry is rejected before any byte is read.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // readTag returns 0 at the end of the input, which ends the loop through case 0.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // Tag 10 is field 1 with wire type 2 (1 << 3 | 2), a length-delimited nested message. If
          // field 1 appears twice in the input, the second copy is merged into the first instead
          // of replacing it.
          case 10: {
            com.pelvanix.model.protobufs.ModelKeyProto.Builder subBuilder = null;
            if (((bitField0_ & 0x00000001) != 0)) {
              subBuilder = deviceMK_.toBuilder();
            }
            deviceMK_ =
                input.readMessage(com.pelvanix.model.protobufs.ModelKeyProto.PARSER, extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(deviceMK_);
              deviceMK_ = subBuilder.buildPartial();
            }
            bitField0_ |= 0x00000001;
            break;
          }
          // Tag 16 is field 2 as a varint (2 << 3 | 0); if the field repeats, the last value read
          // wins.
          case 16: {
            bitField0_ |= 0x00000002;
            deviceTs_ = input.readInt64();
            break;
          }
          // Tag 24 is field 3 as a varint (3 << 3 | 0); it is handled the same way as deviceTs.
          case 24: {
            bitField0_ |= 0x00000004;
            markerTs_ = input.readInt64();
            break;
          }
          // Unrecognised tags are copied into unknownFields so they are written out again
          // unchanged. A false return means an end-group tag was read, which also stops the loop.
          default: {
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // The partly filled message is attached to the exception, so a caller such as
      // Builder.mergeFrom can still use the fields read before the failure.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Any other I/O failure is wrapped the same way, so callers only see
      // InvalidProtocolBufferException.
      throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure alike, so even an unfinished message has a non-null
      // unknownFields.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    return com.pelvanix.snapshot.SnapshotTriggers.internal_static_com_pelvanix_snapshot_DeviceTime_descriptor;
  }

  @java.lang.Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return com.pelvanix.snapshot.SnapshotTriggers.internal_static_com_pelvanix_snapshot_DeviceTime_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            com.pelvanix.snapshot.DeviceTime.class, com.pelvanix.snapshot.DeviceTime.Builder.class);
  }
  /**
   * Presence bits: 0x1 deviceMK, 0x2 deviceTs, 0x4 markerTs. A set bit with a zero value still
   * counts as present.
   */
  private int bitField0_;
  public static final int DEVICEMK_FIELD_NUMBER = 1;
  private com.pelvanix.model.protobufs.ModelKeyProto deviceMK_;
  /**
   * <code>required ModelKeyProto deviceMK = 1;</code>
   * @return Whether the deviceMK field is set.
   */
  @java.lang.Override
  public boolean hasDeviceMK() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>required ModelKeyProto deviceMK = 1;</code>
   * @return The deviceMK.
   */
  @java.lang.Override
  public com.pelvanix.model.protobufs.ModelKeyProto getDeviceMK() {
    // Never returns null: when the field was never set, the empty ModelKeyProto default stands in,
    // so check hasDeviceMK to tell the two apart.
    return deviceMK_ == null ? com.pelvanix.model.protobufs.ModelKeyProto.getDefaultInstance() : deviceMK_;
  }
  /**
   * <code>required ModelKeyProto deviceMK = 1;</code>
   */
  @java.lang.Override
  public com.pelvanix.model.protobufs.ModelKeyProtoOrBuilder getDeviceMKOrBuilder() {
    return deviceMK_ == null ? com.pelvanix.model.protobufs.ModelKeyProto.getDefaultInstance() : deviceMK_;
  }

  public static final int DEVICETS_FIELD_NUMBER = 2;
  private long deviceTs_;
  /**
   * <code>required int64 deviceTs = 2;</code>
   * @return Whether the deviceTs field is set.
   */
  @java.lang.Override
  public boolean hasDeviceTs() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <code>required int64 deviceTs = 2;</code>
   * @return The deviceTs.
   */
  @java.lang.Override
  public long getDeviceTs() {
    // Returns 0 both when the field is unset and when it was set to 0; only hasDeviceTs separates
    // those cases.
    return deviceTs_;
  }

  public static final int MARKERTS_FIELD_NUMBER = 3;
  private long markerTs_;
  /**
   * <code>required int64 markerTs = 3;</code>
   * @return Whether the markerTs field is set.
   */
  @java.lang.Override
  public boolean hasMarkerTs() {
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   * <code>required int64 markerTs = 3;</code>
   * @return The markerTs.
   */
  @java.lang.Override
  public long getMarkerTs() {
    return markerTs_;
  }

  /**
   * Cache with three states: -1 means not yet computed, 0 means false, 1 means true.
   */
  private byte memoizedIsInitialized = -1;
  @java.lang.Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // Only presence is checked here; the nested ModelKeyProto's own required fields are not
    // examined by this method.
    if (!hasDeviceMK()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasDeviceTs()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasMarkerTs()) {
      memoizedIsInitialized = 0;
      return false;
    }
    memoizedIsInitialized = 1;
    return true;
  }

  /**
   * Writes only fields whose presence bit is set, in field-number order, then the kept unknown
   * fields. A deviceTs set to 0 is still written, because the bit decides, not the value.
   */
  @java.lang.Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeMessage(1, getDeviceMK());
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeInt64(2, deviceTs_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      output.writeInt64(3, markerTs_);
    }
    unknownFields.writeTo(output);
  }

  @java.lang.Override
  public int getSerializedSize() {
    // -1 marks a size that has not been computed yet; after the first call the cached total is
    // returned.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    // Each term counts the tag, any length prefix and the value. For example, deviceTs = 1 costs
    // one tag byte plus one varint byte, which is 2.
    if (((bitField0_ & 0x00000001) != 0)) {
      size += CodedOutputStream.computeMessageSize(1, getDeviceMK());
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += CodedOutputStream.computeInt64Size(2, deviceTs_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      size += CodedOutputStream.computeInt64Size(3, markerTs_);
    }
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @java.lang.Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    // Other types are passed to the base class comparison and are not treated as unequal outright.
    if (!(obj instanceof com.pelvanix.snapshot.DeviceTime)) {
      return super.equals(obj);
    }
    com.pelvanix.snapshot.DeviceTime other = (com.pelvanix.snapshot.DeviceTime) obj;

    // Presence is compared before values, so a message with deviceTs unset is not equal to one
    // with deviceTs set to 0.
    if (hasDeviceMK() != other.hasDeviceMK()) return false;
    if (hasDeviceMK()) {
      if (!getDeviceMK()
          .equals(other.getDeviceMK())) return false;
    }
    if (hasDeviceTs() != other.hasDeviceTs()) return false;
    if (hasDeviceTs()) {
      if (getDeviceTs()
          != other.getDeviceTs()) return false;
    }
    if (hasMarkerTs() != other.hasMarkerTs()) return false;
    if (hasMarkerTs()) {
      if (getMarkerTs()
          != other.getMarkerTs()) return false;
    }
    // Kept unknown fields take part in equality, so two messages whose known fields match can
    // still differ.
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @java.lang.Override
  public int hashCode() {
    // 0 means not cached. A message whose computed hash happens to be 0 is rehashed on every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Starts from a fixed seed, mixes in the descriptor, then for each present field mixes in its
    // field number and then its value, and finally the unknown fields. This keeps hashCode in step
    // with equals, which also ignores absent fields.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasDeviceMK()) {
      hash = (37 * hash) + DEVICEMK_FIELD_NUMBER;
      hash = (53 * hash) + getDeviceMK().hashCode();
    }
    if (hasDeviceTs()) {
      hash = (37 * hash) + DEVICETS_FIELD_NUMBER;
      hash = (53 * hash) + com.google.protobuf.Internal.hashLong(
          getDeviceTs());
    }
    if (hasMarkerTs()) {
      hash = (37 * hash) + MARKERTS_FIELD_NUMBER;
      hash = (53 * hash) + com.google.protobuf.Internal.hashLong(
          getMarkerTs());
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Each parseFrom passes through PARSER and throws InvalidProtocolBufferException if any of the
   * three required fields is missing after parsing.
   */
  public static com.pelvanix.snapshot.DeviceTime parseFrom(
      java.nio.ByteBuffer data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.pelvanix.snapshot.DeviceTime parseFrom(
      java.nio.ByteBuffer data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.pelvanix.snapshot.DeviceTime parseFrom(
      com.google.protobuf.ByteString data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.pelvanix.snapshot.DeviceTime parseFrom(
      com.google.protobuf.ByteString data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.pelvanix.snapshot.DeviceTime parseFrom(byte[] data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.pelvanix.snapshot.DeviceTime parseFrom(
      byte[] data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * The InputStream and CodedInputStream forms report stream failures as IOException rather than
   * wrapping them.
   */
  public static com.pelvanix.snapshot.DeviceTime parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static com.pelvanix.snapshot.DeviceTime parseFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix first and then only that many bytes, so several records can be
   * read one after another from one stream.
   */
  public static com.pelvanix.snapshot.DeviceTime parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
  }
  public static com.pelvanix.snapshot.DeviceTime parseDelimitedFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static com.pelvanix.snapshot.DeviceTime parseFrom(
      com.google.protobuf.CodedInputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static com.pelvanix.snapshot.DeviceTime parseFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }

  @java.lang.Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // Starting from DEFAULT_INSTANCE gives an empty Builder with no presence bits set.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(com.pelvanix.snapshot.DeviceTime prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @java.lang.Override
  public Builder toBuilder() {
    // The shared default is not merged, because a fresh Builder already matches it.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @java.lang.Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Mutable counterpart of the message, with its own bitField0_ using the same three bits. Its
   * deviceMK lives either in deviceMK_ or in deviceMKBuilder_, and only one of them at a time.
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:com.pelvanix.snapshot.DeviceTime)
      com.pelvanix.snapshot.DeviceTimeOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return com.pelvanix.snapshot.SnapshotTriggers.internal_static_com_pelvanix_snapshot_DeviceTime_descriptor;
    }

    @java.lang.Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return com.pelvanix.snapshot.SnapshotTriggers.internal_static_com_pelvanix_snapshot_DeviceTime_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              com.pelvanix.snapshot.DeviceTime.class, com.pelvanix.snapshot.DeviceTime.Builder.class);
    }

    // Construct using com.pelvanix.snapshot.DeviceTime.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    /**
     * When the library flag alwaysUseFieldBuilders is on, the nested field builder is created
     * eagerly instead of on first use.
     */
    private void maybeForceBuilderInitialization() {
      if (com.pelvanix.snapshot.DeviceTime.alwaysUseFieldBuilders) {
        getDeviceMKFieldBuilder();
      }
    }
    /**
     * Resets all three values and clears every presence bit; an existing nested builder is cleared
     * rather than dropped.
     */
    @java.lang.Override
    public Builder clear() {
      super.clear();
      if (deviceMKBuilder_ == null) {
        deviceMK_ = null;
      } else {
        deviceMKBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000001);
      deviceTs_ = 0L;
      bitField0_ = (bitField0_ & ~0x00000002);
      markerTs_ = 0L;
      bitField0_ = (bitField0_ & ~0x00000004);
      return this;
    }

    @java.lang.Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return com.pelvanix.snapshot.SnapshotTriggers.internal_static_com_pelvanix_snapshot_DeviceTime_descriptor;
    }

    @java.lang.Override
    public com.pelvanix.snapshot.DeviceTime getDefaultInstanceForType() {
      return com.pelvanix.snapshot.DeviceTime.getDefaultInstance();
    }

    @java.lang.Override
    public com.pelvanix.snapshot.DeviceTime build() {
      com.pelvanix.snapshot.DeviceTime result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @java.lang.Override
    public com.pelvanix.snapshot.DeviceTime buildPartial() {
      // Copies only fields whose bit is set, and builds the result's bits from the Builder's bits,
      // so unset fields keep their zero or null defaults.
      com.pelvanix.snapshot.DeviceTime result = new com.pelvanix.snapshot.DeviceTime(this);
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        if (deviceMKBuilder_ == null) {
          result.deviceMK_ = deviceMK_;
        } else {
          // If a nested builder was in use, its current contents are built into the message here.
          result.deviceMK_ = deviceMKBuilder_.build();
        }
        to_bitField0_ |= 0x00000001;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.deviceTs_ = deviceTs_;
        to_bitField0_ |= 0x00000002;
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        result.markerTs_ = markerTs_;
        to_bitField0_ |= 0x00000004;
      }
      result.bitField0_ = to_bitField0_;
      onBuilt();
      return result;
    }

    @java.lang.Override
    public Builder clone() {
      return super.clone();
    }
    @java.lang.Override
    public Builder setField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return super.setField(field, value);
    }
    @java.lang.Override
    public Builder clearField(
        Descriptors.FieldDescriptor field) {
      return super.clearField(field);
    }
    @java.lang.Override
    public Builder clearOneof(
        Descriptors.OneofDescriptor oneof) {
      return super.clearOneof(oneof);
    }
    @java.lang.Override
    public Builder setRepeatedField(
        Descriptors.FieldDescriptor field,
        int index, Object value) {
      return super.setRepeatedField(field, index, value);
    }
    @java.lang.Override
    public Builder addRepeatedField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return super.addRepeatedField(field, value);
    }
    @java.lang.Override
    public Builder mergeFrom(com.google.protobuf.Message other) {
      // Anything other than a DeviceTime falls back to the library's field-by-field merge.
      if (other instanceof com.pelvanix.snapshot.DeviceTime) {
        return mergeFrom((com.pelvanix.snapshot.DeviceTime)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    /**
     * Merging the default instance changes nothing. Otherwise deviceMK is merged into any existing
     * key, while the two longs are overwritten when present in other.
     */
    public Builder mergeFrom(com.pelvanix.snapshot.DeviceTime other) {
      if (other == com.pelvanix.snapshot.DeviceTime.getDefaultInstance()) return this;
      if (other.hasDeviceMK()) {
        mergeDeviceMK(other.getDeviceMK());
      }
      if (other.hasDeviceTs()) {
        setDeviceTs(other.getDeviceTs());
      }
      if (other.hasMarkerTs()) {
        setMarkerTs(other.getMarkerTs());
      }
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    @java.lang.Override
    public final boolean isInitialized() {
      // Unlike the message version, this check is not cached, because the Builder's fields can
      // still change.
      if (!hasDeviceMK()) {
        return false;
      }
      if (!hasDeviceTs()) {
        return false;
      }
      if (!hasMarkerTs()) {
        return false;
      }
      return true;
    }

    /**
     * Parses a whole DeviceTime, then merges it in. If parsing fails, whatever was read is still
     * merged in the finally block before the exception is rethrown.
     */
    @java.lang.Override
    public Builder mergeFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      com.pelvanix.snapshot.DeviceTime parsedMessage = null;
      try {
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        parsedMessage = (com.pelvanix.snapshot.DeviceTime) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * Same bit layout as the message's bitField0_; buildPartial copies it across.
     */
    private int bitField0_;

    private com.pelvanix.model.protobufs.ModelKeyProto deviceMK_;
    /**
     * Once created, this takes over the deviceMK value, and deviceMK_ stays null from then on.
     */
    private com.google.protobuf.SingleFieldBuilderV3<
        com.pelvanix.model.protobufs.ModelKeyProto, com.pelvanix.model.protobufs.ModelKeyProto.Builder, com.pelvanix.model.protobufs.ModelKeyProtoOrBuilder> deviceMKBuilder_;
    /**
     * <code>required ModelKeyProto deviceMK = 1;</code>
     * @return Whether the deviceMK field is set.
     */
    public boolean hasDeviceMK() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>required ModelKeyProto deviceMK = 1;</code>
     * @return The deviceMK.
     */
    public com.pelvanix.model.protobufs.ModelKeyProto getDeviceMK() {
      if (deviceMKBuilder_ == null) {
        return deviceMK_ == null ? com.pelvanix.model.protobufs.ModelKeyProto.getDefaultInstance() : deviceMK_;
      } else {
        return deviceMKBuilder_.getMessage();
      }
    }
    /**
     * <code>required ModelKeyProto deviceMK = 1;</code>
     */
    public Builder setDeviceMK(com.pelvanix.model.protobufs.ModelKeyProto value) {
      // In the plain path a null value is refused here; in the builder path the value is handed to
      // setMessage as is.
      if (deviceMKBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        deviceMK_ = value;
        onChanged();
      } else {
        deviceMKBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000001;
      return this;
    }
    /**
     * <code>required ModelKeyProto deviceMK = 1;</code>
     */
    public Builder setDeviceMK(
        com.pelvanix.model.protobufs.ModelKeyProto.Builder builderForValue) {
      if (deviceMKBuilder_ == null) {
        deviceMK_ = builderForValue.build();
        onChanged();
      } else {
        deviceMKBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000001;
      return this;
    }
    /**
     * <code>required ModelKeyProto deviceMK = 1;</code>
     */
    public Builder mergeDeviceMK(com.pelvanix.model.protobufs.ModelKeyProto value) {
      // If a non-default key is already set, the two are merged field by field. Otherwise value
      // replaces it: for example, merging into an unset field simply stores value.
      if (deviceMKBuilder_ == null) {
        if (((bitField0_ & 0x00000001) != 0) &&
          deviceMK_ != null &&
          deviceMK_ != com.pelvanix.model.protobufs.ModelKeyProto.getDefaultInstance()) {
          deviceMK_ =
            com.pelvanix.model.protobufs.ModelKeyProto.newBuilder(deviceMK_).mergeFrom(value).buildPartial();
        } else {
          deviceMK_ = value;
        }
        onChanged();
      } else {
        deviceMKBuilder_.mergeFrom(value);
      }
      bitField0_ |= 0x00000001;
      return this;
    }
    /**
     * <code>required ModelKeyProto deviceMK = 1;</code>
     */
    public Builder clearDeviceMK() {
      if (deviceMKBuilder_ == null) {
        deviceMK_ = null;
        onChanged();
      } else {
        deviceMKBuilder_.clear();
      }
      // Clears the presence bit in both paths, so hasDeviceMK turns false even while a cleared
      // nested builder remains.
      bitField0_ = (bitField0_ & ~0x00000001);
      return this;
    }
    /**
     * <code>required ModelKeyProto deviceMK = 1;</code>
     */
    public com.pelvanix.model.protobufs.ModelKeyProto.Builder getDeviceMKBuilder() {
      // Marks deviceMK as present even if the caller never changes the returned builder, so build
      // then treats an empty key as set.
      bitField0_ |= 0x00000001;
      onChanged();
      return getDeviceMKFieldBuilder().getBuilder();
    }
    /**
     * <code>required ModelKeyProto deviceMK = 1;</code>
     */
    public com.pelvanix.model.protobufs.ModelKeyProtoOrBuilder getDeviceMKOrBuilder() {
      // Reads from whichever holder is active, without creating a nested builder.
      if (deviceMKBuilder_ != null) {
        return deviceMKBuilder_.getMessageOrBuilder();
      } else {
        return deviceMK_ == null ?
            com.pelvanix.model.protobufs.ModelKeyProto.getDefaultInstance() : deviceMK_;
      }
    }
    /**
     * <code>required ModelKeyProto deviceMK = 1;</code>
     */
    private com.google.protobuf.SingleFieldBuilderV3<
        com.pelvanix.model.protobufs.ModelKeyProto, com.pelvanix.model.protobufs.ModelKeyProto.Builder, com.pelvanix.model.protobufs.ModelKeyProtoOrBuilder>
        getDeviceMKFieldBuilder() {
      // Moves the current value into a new SingleFieldBuilderV3 and nulls deviceMK_. All later
      // reads and writes of deviceMK go through the builder.
      if (deviceMKBuilder_ == null) {
        deviceMKBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
            com.pelvanix.model.protobufs.ModelKeyProto, com.pelvanix.model.protobufs.ModelKeyProto.Builder, com.pelvanix.model.protobufs.ModelKeyProtoOrBuilder>(
                getDeviceMK(),
                getParentForChildren(),
                isClean());
        deviceMK_ = null;
      }
      return deviceMKBuilder_;
    }

    private long deviceTs_ ;
    /**
     * <code>required int64 deviceTs = 2;</code>
     * @return Whether the deviceTs field is set.
     */
    @java.lang.Override
    public boolean hasDeviceTs() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>required int64 deviceTs = 2;</code>
     * @return The deviceTs.
     */
    @java.lang.Override
    public long getDeviceTs() {
      return deviceTs_;
    }
    /**
     * <code>required int64 deviceTs = 2;</code>
     * @param value The deviceTs to set.
     * @return This builder for chaining.
     */
    public Builder setDeviceTs(long value) {
      // Any value, 0 included, marks the field present.
      bitField0_ |= 0x00000002;
      deviceTs_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>required int64 deviceTs = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearDeviceTs() {
      // Clearing both drops the presence bit and zeroes the value, so a later build fails the
      // required check.
      bitField0_ = (bitField0_ & ~0x00000002);
      deviceTs_ = 0L;
      onChanged();
      return this;
    }

    private long markerTs_ ;
    /**
     * <code>required int64 markerTs = 3;</code>
     * @return Whether the markerTs field is set.
     */
    @java.lang.Override
    public boolean hasMarkerTs() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * <code>required int64 markerTs = 3;</code>
     * @return The markerTs.
     */
    @java.lang.Override
    public long getMarkerTs() {
      return markerTs_;
    }
    /**
     * <code>required int64 markerTs = 3;</code>
     * @param value The markerTs to set.
     * @return This builder for chaining.
     */
    public Builder setMarkerTs(long value) {
      // Same pattern as setDeviceTs: the bit is set first, then the value is stored and listeners
      // are notified.
      bitField0_ |= 0x00000004;
      markerTs_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>required int64 markerTs = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearMarkerTs() {
      bitField0_ = (bitField0_ & ~0x00000004);
      markerTs_ = 0L;
      onChanged();
      return this;
    }
    @java.lang.Override
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.setUnknownFields(unknownFields);
    }

    @java.lang.Override
    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }

    // @@protoc_insertion_point(builder_scope:com.pelvanix.snapshot.DeviceTime)
  }

  // @@protoc_insertion_point(class_scope:com.pelvanix.snapshot.DeviceTime)
  private static final com.pelvanix.snapshot.DeviceTime DEFAULT_INSTANCE;
  static {
    // A single shared empty instance with every field unset; it is returned by getDefaultInstance
    // and used as the start of newBuilder.
    DEFAULT_INSTANCE = new com.pelvanix.snapshot.DeviceTime();
  }

  public static com.pelvanix.snapshot.DeviceTime getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Each parsePartialFrom call builds a new message through the parsing constructor. It does not
   * check required fields; the non-partial parse methods do that.
   */
  @Deprecated public static final com.google.protobuf.Parser<DeviceTime>
      PARSER = new com.google.protobuf.AbstractParser<DeviceTime>() {
    @java.lang.Override
    public DeviceTime parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return new DeviceTime(input, extensionRegistry);
    }
  };

  public static com.google.protobuf.Parser<DeviceTime> parser() {
    return PARSER;
  }

  @java.lang.Override
  public com.google.protobuf.Parser<DeviceTime> getParserForType() {
    return PARSER;
  }

  @java.lang.Override
  public com.pelvanix.snapshot.DeviceTime getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
