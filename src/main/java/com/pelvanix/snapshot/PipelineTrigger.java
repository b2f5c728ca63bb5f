/*
 * Holds a pipeline trigger message with five fields: a required snapshot model key (field 1), an
 * optional device model key (2), an int64 snapshot timestamp (3), a trigger type enum whose unset
 * value reads as TI (4), and a repeated list of pipeline errors (5). Bytes enter through PARSER,
 * which runs the private stream constructor, and leave through writeTo, which emits only fields
 * whose presence bit in bitField0_ is set, followed by any unknown fields. Messages are immutable;
 * changes go through Builder, which tracks the same presence bits and copies them into a fresh
 * message in buildPartial. build() and the parseFrom methods reject a message whose snapMK was
 * never set.
 */
package com.pelvanix.snapshot;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;
import com.pelvanix.model.protobufs.ModelKeyProto;
import com.pelvanix.model.protobufs.ModelKeyProtoOrBuilder;

import java.util.List;

/**
 * Protobuf type {@code com.pelvanix.snapshot.PipelineTrigger}
 */
public final class PipelineTrigger extends
        GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:com.pelvanix.snapshot.PipelineTrigger)
        PipelineTriggerOrBuilder {
  private static final long serialVersionUID = 0L;
  // Use PipelineTrigger.newBuilder() to construct.
  private PipelineTrigger(GeneratedMessageV3.Builder<?> builder) {
    // Leaves every field at its Java default; Builder.buildPartial assigns each field and
    // bitField0_ straight after this call returns.
    super(builder);
  }
  /**
   * The field defaults for this form: triggerType_ takes 1, the raw value that clear and the
   * Builder also use for an unset trigger type. errors_ takes the shared empty list so list
   * getters never see null. Both DEFAULT_INSTANCE and the parsing constructor start from this
   * state.
   */
  private PipelineTrigger() {
    triggerType_ = 1;
    errors_ = java.util.Collections.emptyList();
  }

  /**
   * Hook the protobuf runtime calls to get a fresh empty instance; it uses the no-argument form
   * rather than copying this message.
   */
  @Override
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    return new PipelineTrigger();
  }

  /**
   * Returns the fields the parser did not map to a known field, including trigger type numbers
   * with no matching TriggerType constant.
   */
  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  /**
   * Reads tags until tag 0 or until parseUnknownField reports an end-group tag. A tag is the field
   * number shifted left by 3, OR'd with the wire type: 10 = field 1 length-delimited, 18 = field 2
   * length-delimited, 24 = field 3 varint, 32 = field 4 varint, 42 = field 5 length-delimited. Any
   * other tag goes to the unknown-field set.
   */
  private PipelineTrigger(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    // The registry is rejected up front, even for input that would never need it.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Local flag for this parse only: bit 0x10 records that errors_ was swapped from the shared
    // empty list to a private ArrayList, so the finally block knows whether to freeze it.
    int mutable_bitField0_ = 0;
    // Unknown fields gather in a builder and are frozen in the finally block, so even a failed
    // parse leaves a consistent set.
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        int tag = input.readTag();
        switch (tag) {
          // Tag 0 means the input ended cleanly.
          case 0:
            done = true;
            break;
          // If snapMK has already appeared earlier in the same input, the new occurrence is merged
          // into the earlier one instead of replacing it. For example, a first copy that sets some
          // sub-fields and a second copy that sets others yield one key carrying both, with the
          // second copy winning where they overlap.
          case 10: {
            ModelKeyProto.Builder subBuilder = null;
            if (((bitField0_ & 0x00000001) != 0)) {
              subBuilder = snapMK_.toBuilder();
            }
            snapMK_ = input.readMessage(ModelKeyProto.PARSER, extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(snapMK_);
              snapMK_ = subBuilder.buildPartial();
            }
            bitField0_ |= 0x00000001;
            break;
          }
          // Same merge-on-repeat handling as field 1, applied to deviceMK under bit 0x2.
          case 18: {
            ModelKeyProto.Builder subBuilder = null;
            if (((bitField0_ & 0x00000002) != 0)) {
              subBuilder = deviceMK_.toBuilder();
            }
            deviceMK_ = input.readMessage(ModelKeyProto.PARSER, extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(deviceMK_);
              deviceMK_ = subBuilder.buildPartial();
            }
            bitField0_ |= 0x00000002;
            break;
          }
          // A scalar field seen twice keeps the last value read.
          case 24: {
            bitField0_ |= 0x00000004;
            snapTs_ = input.readInt64();
            break;
          }
          // An enum number with no TriggerType constant is not stored in triggerType_. It is kept
          // as an unknown varint under field 4, so it is written back out unchanged, and the
          // presence bit stays as it was.
          case 32: {
            int rawValue = input.readEnum();
              @SuppressWarnings("deprecation")
            TriggerType value = TriggerType.valueOf(rawValue);
            if (value == null) {
              unknownFields.mergeVarintField(4, rawValue);
            } else {
              bitField0_ |= 0x00000008;
              triggerType_ = rawValue;
            }
            break;
          }
          // The first error seen replaces the shared empty list with a private ArrayList. Later
          // errors append to that list in input order.
          case 42: {
            if (!((mutable_bitField0_ & 0x00000010) != 0)) {
              errors_ = new java.util.ArrayList<ObjectPipelineError>();
              mutable_bitField0_ |= 0x00000010;
            }
            errors_.add(
                input.readMessage(ObjectPipelineError.PARSER, extensionRegistry));
            break;
          }
          // parseUnknownField returns false on an end-group tag, which ends this message the same
          // way tag 0 does.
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
      // Attaches this half-filled message so callers such as Builder.mergeFrom can keep the fields
      // read before the failure.
      throw e.setUnfinishedMessage(this);
    } catch (java.io.IOException e) {
      // Any other I/O failure is wrapped so that this constructor throws only
      // InvalidProtocolBufferException, still carrying the partial message.
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure alike. The list is wrapped only if this parse replaced it;
      // otherwise errors_ is still the shared empty list from the no-argument constructor.
      if (((mutable_bitField0_ & 0x00000010) != 0)) {
        errors_ = java.util.Collections.unmodifiableList(errors_);
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  /**
   * The message schema lives in the SnapshotTriggers holder; the message and its Builder both
   * return that one descriptor.
   */
  public static final Descriptors.Descriptor
      getDescriptor() {
    return SnapshotTriggers.internal_static_com_pelvanix_snapshot_PipelineTrigger_descriptor;
  }

  /**
   * Used by the reflective field accessors in GeneratedMessageV3. ensureFieldAccessorsInitialized
   * binds this class and its Builder on first use.
   */
  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return SnapshotTriggers.internal_static_com_pelvanix_snapshot_PipelineTrigger_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            PipelineTrigger.class, PipelineTrigger.Builder.class);
  }

  /**
   * Presence bits: 0x1 snapMK, 0x2 deviceMK, 0x4 snapTs, 0x8 triggerType. The repeated errors
   * field has no presence bit in the message; an empty list means none.
   */
  private int bitField0_;
  public static final int SNAPMK_FIELD_NUMBER = 1;
  /**
   * May be null when the field is unset; the getters below substitute the default ModelKeyProto.
   */
  private ModelKeyProto snapMK_;
  /**
   * <pre>
   **modelkey of instance snapshot
   * </pre>
   *
   * <code>required .com.pelvanix.model.ModelKeyProto snapMK = 1;</code>
   */
  @Override
  public boolean hasSnapMK() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <pre>
   **modelkey of instance snapshot
   * </pre>
   *
   * <code>required .com.pelvanix.model.ModelKeyProto snapMK = 1;</code>
   */
  @Override
  public ModelKeyProto getSnapMK() {
    // Never returns null. An unset key reads as the default instance, so only hasSnapMK tells an
    // unset key apart from an empty one.
    return snapMK_ == null ? ModelKeyProto.getDefaultInstance() : snapMK_;
  }
  /**
   * <pre>
   **modelkey of instance snapshot
   * </pre>
   *
   * <code>required .com.pelvanix.model.ModelKeyProto snapMK = 1;</code>
   */
  @Override
  public ModelKeyProtoOrBuilder getSnapMKOrBuilder() {
    // On an immutable message, the read-only view is the same object getSnapMK returns.
    return snapMK_ == null ? ModelKeyProto.getDefaultInstance() : snapMK_;
  }

  public static final int DEVICEMK_FIELD_NUMBER = 2;
  private ModelKeyProto deviceMK_;
  /**
   * <pre>
   **device modelKey
   * </pre>
   *
   * <code>optional .com.pelvanix.model.ModelKeyProto deviceMK = 2;</code>
   */
  @Override
  public boolean hasDeviceMK() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <pre>
   **device modelKey
   * </pre>
   *
   * <code>optional .com.pelvanix.model.ModelKeyProto deviceMK = 2;</code>
   */
  @Override
  public ModelKeyProto getDeviceMK() {
    // Same null-to-default rule as getSnapMK; check hasDeviceMK to tell whether a device key was
    // given.
    return deviceMK_ == null ? ModelKeyProto.getDefaultInstance() : deviceMK_;
  }
  /**
   * <pre>
   **device modelKey
   * </pre>
   *
   * <code>optional .com.pelvanix.model.ModelKeyProto deviceMK = 2;</code>
   */
  @Override
  public ModelKeyProtoOrBuilder getDeviceMKOrBuilder() {
    return deviceMK_ == null ? ModelKeyProto.getDefaultInstance() : deviceMK_;
  }

  public static final int SNAPTS_FIELD_NUMBER = 3;
  private long snapTs_;
  /**
   * <pre>
   ** Snapshot timestamp
   * </pre>
   *
   * <code>optional int64 snapTs = 3;</code>
   */
  @Override
  public boolean hasSnapTs() {
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   * <pre>
   ** Snapshot timestamp
   * </pre>
   *
   * <code>optional int64 snapTs = 3;</code>
   */
  @Override
  public long getSnapTs() {
    // Reads 0 when unset; hasSnapTs separates an unset timestamp from an explicit 0.
    return snapTs_;
  }

  public static final int TRIGGERTYPE_FIELD_NUMBER = 4;
  private int triggerType_;
  /**
   * <code>optional .com.pelvanix.snapshot.TriggerType triggerType = 4 [default = TI];</code>
   */
  @Override
  public boolean hasTriggerType() {
    return ((bitField0_ & 0x00000008) != 0);
  }
  /**
   * <code>optional .com.pelvanix.snapshot.TriggerType triggerType = 4 [default = TI];</code>
   */
  @Override
  public TriggerType getTriggerType() {
    // Maps the stored number back to a constant. A number with no constant falls back to TI, so
    // this never returns null.
    @SuppressWarnings("deprecation")
    TriggerType result = TriggerType.valueOf(triggerType_);
    return result == null ? TriggerType.TI : result;
  }

  public static final int ERRORS_FIELD_NUMBER = 5;
  private List<ObjectPipelineError> errors_;
  /**
   * <code>repeated .com.pelvanix.snapshot.ObjectPipelineError errors = 5;</code>
   */
  @Override
  public List<ObjectPipelineError> getErrorsList() {
    // Returns the stored list itself, with no copy or wrapper, so callers must treat it as
    // read-only.
    return errors_;
  }
  /**
   * <code>repeated .com.pelvanix.snapshot.ObjectPipelineError errors = 5;</code>
   */
  @Override
  public List<? extends ObjectPipelineErrorOrBuilder>
      getErrorsOrBuilderList() {
    return errors_;
  }
  /**
   * <code>repeated .com.pelvanix.snapshot.ObjectPipelineError errors = 5;</code>
   */
  @Override
  public int getErrorsCount() {
    // errors_ is never null in a message, because both constructors start from the shared empty
    // list.
    return errors_.size();
  }
  /**
   * <code>repeated .com.pelvanix.snapshot.ObjectPipelineError errors = 5;</code>
   */
  @Override
  public ObjectPipelineError getErrors(int index) {
    // An index outside 0 to count minus 1 throws IndexOutOfBoundsException from List.get.
    return errors_.get(index);
  }
  /**
   * <code>repeated .com.pelvanix.snapshot.ObjectPipelineError errors = 5;</code>
   */
  @Override
  public ObjectPipelineErrorOrBuilder getErrorsOrBuilder(
      int index) {
    return errors_.get(index);
  }

  /**
   * Caches the required-field check: -1 means not yet computed, 0 means false, 1 means true.
   * Caching works because the message cannot change after it is built.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // Only the top-level required snapMK is checked here; fields inside the nested key are not
    // inspected by this method.
    if (!hasSnapMK()) {
      memoizedIsInitialized = 0;
      return false;
    }
    memoizedIsInitialized = 1;
    return true;
  }

  /**
   * Writes fields in field-number order and only when their presence bit is set. Each error is
   * written as its own field 5 entry. Unknown fields go last, so unrecognized enum numbers survive
   * a round trip.
   */
  @Override
  public void writeTo(CodedOutputStream output)
                      throws java.io.IOException {
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeMessage(1, getSnapMK());
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeMessage(2, getDeviceMK());
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      output.writeInt64(3, snapTs_);
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      // Writes the raw stored number, not a looked-up constant.
      output.writeEnum(4, triggerType_);
    }
    for (int i = 0; i < errors_.size(); i++) {
      output.writeMessage(5, errors_.get(i));
    }
    unknownFields.writeTo(output);
  }

  /**
   * Caches the total in memoizedSize, where -1 means not computed. Each branch must mirror writeTo
   * exactly, or framed and delimited output will carry a wrong length.
   */
  @Override
  public int getSerializedSize() {
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      size += CodedOutputStream
        .computeMessageSize(1, getSnapMK());
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += CodedOutputStream
        .computeMessageSize(2, getDeviceMK());
    }
    // For example, snapTs = 1 costs 2 bytes: 1 tag byte (24) plus a 1-byte varint. Any negative
    // value costs 11 bytes, because int64 varints sign-extend to 10 bytes.
    if (((bitField0_ & 0x00000004) != 0)) {
      size += CodedOutputStream
        .computeInt64Size(3, snapTs_);
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      size += CodedOutputStream
        .computeEnumSize(4, triggerType_);
    }
    for (int i = 0; i < errors_.size(); i++) {
      size += CodedOutputStream
        .computeMessageSize(5, errors_.get(i));
    }
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  /**
   * Presence must match field by field before values are compared, so an unset field and a field
   * explicitly set to its default are unequal. For example, snapTs unset versus snapTs = 0 returns
   * false. Objects of other types fall through to the superclass comparison.
   */
  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof PipelineTrigger)) {
      return super.equals(obj);
    }
    PipelineTrigger other = (PipelineTrigger) obj;

    if (hasSnapMK() != other.hasSnapMK()) return false;
    if (hasSnapMK()) {
      if (!getSnapMK()
          .equals(other.getSnapMK())) return false;
    }
    if (hasDeviceMK() != other.hasDeviceMK()) return false;
    if (hasDeviceMK()) {
      if (!getDeviceMK()
          .equals(other.getDeviceMK())) return false;
    }
    if (hasSnapTs() != other.hasSnapTs()) return false;
    if (hasSnapTs()) {
      if (getSnapTs()
          != other.getSnapTs()) return false;
    }
    if (hasTriggerType() != other.hasTriggerType()) return false;
    if (hasTriggerType()) {
      // Compares raw numbers, so two different unknown numbers are unequal even though both read
      // back as TI.
      if (triggerType_ != other.triggerType_) return false;
    }
    // List equality is order-sensitive: [a, b] does not equal [b, a].
    if (!getErrorsList()
        .equals(other.getErrorsList())) return false;
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  /**
   * Caches the result in memoizedHashCode, where 0 means not computed, so a hash that really comes
   * out as 0 is recomputed on each call. It mixes the descriptor, then each set field's number and
   * value, then the unknown fields, using the same presence checks as equals so that equal
   * messages hash alike.
   */
  @Override
  public int hashCode() {
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasSnapMK()) {
      hash = (37 * hash) + SNAPMK_FIELD_NUMBER;
      hash = (53 * hash) + getSnapMK().hashCode();
    }
    if (hasDeviceMK()) {
      hash = (37 * hash) + DEVICEMK_FIELD_NUMBER;
      hash = (53 * hash) + getDeviceMK().hashCode();
    }
    if (hasSnapTs()) {
      hash = (37 * hash) + SNAPTS_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getSnapTs());
    }
    if (hasTriggerType()) {
      hash = (37 * hash) + TRIGGERTYPE_FIELD_NUMBER;
      hash = (53 * hash) + triggerType_;
    }
    // An empty list adds nothing, matching equals, which treats two empty lists as equal.
    if (getErrorsCount() > 0) {
      hash = (37 * hash) + ERRORS_FIELD_NUMBER;
      hash = (53 * hash) + getErrorsList().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Every parseFrom overload delegates to PARSER. AbstractParser's parseFrom rejects a result
   * whose isInitialized is false, so input without snapMK fails here even when the bytes
   * themselves are well formed.
   */
  public static PipelineTrigger parseFrom(
      java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static PipelineTrigger parseFrom(
      java.nio.ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static PipelineTrigger parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static PipelineTrigger parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static PipelineTrigger parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static PipelineTrigger parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * The stream overloads go through parseWithIOException, which rethrows an underlying I/O failure
   * as IOException instead of leaving it wrapped.
   */
  public static PipelineTrigger parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static PipelineTrigger parseFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Expects a varint byte length before the message, as written by writeDelimitedTo. Reading stops
   * at that length, so several messages can share one stream.
   */
  public static PipelineTrigger parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
  }
  public static PipelineTrigger parseDelimitedFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads until the stream ends or an end-group tag appears; no length prefix is expected.
   */
  public static PipelineTrigger parseFrom(
      CodedInputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static PipelineTrigger parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  /**
   * The default instance takes the no-merge branch of toBuilder, so this yields an empty Builder.
   */
  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  /**
   * Copies only the fields the prototype has set; fields it leaves unset stay unset in the new
   * Builder.
   */
  public static Builder newBuilder(PipelineTrigger prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  /**
   * Skips the merge for the default instance, since it has nothing set to copy.
   */
  @Override
  public Builder toBuilder() {
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  /**
   * Used when this message is nested inside another message's builder; the parent is passed so
   * that edits here can reach the enclosing builder.
   */
  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code com.pelvanix.snapshot.PipelineTrigger}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:com.pelvanix.snapshot.PipelineTrigger)
      PipelineTriggerOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return SnapshotTriggers.internal_static_com_pelvanix_snapshot_PipelineTrigger_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return SnapshotTriggers.internal_static_com_pelvanix_snapshot_PipelineTrigger_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              PipelineTrigger.class, PipelineTrigger.Builder.class);
    }

    // Construct using PipelineTrigger.newBuilder()
    private Builder() {
      // Nested field builders are normally created lazily, on the first get*Builder call.
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    /**
     * When the runtime flag alwaysUseFieldBuilders is on, all three nested field builders are
     * created at once, so every later access goes through them rather than through the plain
     * fields.
     */
    private void maybeForceBuilderInitialization() {
      if (PipelineTrigger.alwaysUseFieldBuilders) {
        getSnapMKFieldBuilder();
        getDeviceMKFieldBuilder();
        getErrorsFieldBuilder();
      }
    }
    /**
     * Resets every field to its unset default and drops its presence bit. An active nested builder
     * is cleared in place rather than discarded. For errors, bit 0x10 is dropped only on the
     * plain-list path; when a repeated builder exists, that builder holds the list.
     */
    @Override
    public Builder clear() {
      super.clear();
      if (snapMKBuilder_ == null) {
        snapMK_ = null;
      } else {
        snapMKBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000001);
      if (deviceMKBuilder_ == null) {
        deviceMK_ = null;
      } else {
        deviceMKBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000002);
      snapTs_ = 0L;
      bitField0_ = (bitField0_ & ~0x00000004);
      triggerType_ = 1;
      bitField0_ = (bitField0_ & ~0x00000008);
      if (errorsBuilder_ == null) {
        errors_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000010);
      } else {
        errorsBuilder_.clear();
      }
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return SnapshotTriggers.internal_static_com_pelvanix_snapshot_PipelineTrigger_descriptor;
    }

    @Override
    public PipelineTrigger getDefaultInstanceForType() {
      return PipelineTrigger.getDefaultInstance();
    }

    /**
     * Throws when snapMK was never set. buildPartial skips this check and is what parsing and
     * merging use internally.
     */
    @Override
    public PipelineTrigger build() {
      PipelineTrigger result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    /**
     * Bits 0x1 to 0x8 have the same meaning in both classes and are copied across. Bit 0x10 in the
     * Builder means only that errors_ is a private mutable list; it is never copied into the
     * message.
     */
    @Override
    public PipelineTrigger buildPartial() {
      PipelineTrigger result = new PipelineTrigger(this);
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        if (snapMKBuilder_ == null) {
          result.snapMK_ = snapMK_;
        } else {
          result.snapMK_ = snapMKBuilder_.build();
        }
        to_bitField0_ |= 0x00000001;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        if (deviceMKBuilder_ == null) {
          result.deviceMK_ = deviceMK_;
        } else {
          result.deviceMK_ = deviceMKBuilder_.build();
        }
        to_bitField0_ |= 0x00000002;
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        result.snapTs_ = snapTs_;
        to_bitField0_ |= 0x00000004;
      }
      if (((from_bitField0_ & 0x00000008) != 0)) {
        to_bitField0_ |= 0x00000008;
      }
      // Copied whether or not bit 0x8 is set; when it is unset the Builder still holds 1, so the
      // message matches its own no-argument default.
      result.triggerType_ = triggerType_;
      // On the plain-list path the list is wrapped and bit 0x10 is cleared, so the Builder and the
      // new message share one list. Any later Builder edit calls ensureErrorsIsMutable, which
      // copies first, so the built message never sees that edit.
      if (errorsBuilder_ == null) {
        if (((bitField0_ & 0x00000010) != 0)) {
          errors_ = java.util.Collections.unmodifiableList(errors_);
          bitField0_ = (bitField0_ & ~0x00000010);
        }
        result.errors_ = errors_;
      } else {
        result.errors_ = errorsBuilder_.build();
      }
      result.bitField0_ = to_bitField0_;
      onBuilt();
      return result;
    }

    /**
     * These overrides only narrow the return type to Builder so that calls can chain without
     * casts.
     */
    @Override
    public Builder clone() {
      return super.clone();
    }
    @Override
    public Builder setField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return super.setField(field, value);
    }
    @Override
    public Builder clearField(
        Descriptors.FieldDescriptor field) {
      return super.clearField(field);
    }
    @Override
    public Builder clearOneof(
        Descriptors.OneofDescriptor oneof) {
      return super.clearOneof(oneof);
    }
    @Override
    public Builder setRepeatedField(
        Descriptors.FieldDescriptor field,
        int index, Object value) {
      return super.setRepeatedField(field, index, value);
    }
    @Override
    public Builder addRepeatedField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return super.addRepeatedField(field, value);
    }
    /**
     * A message of this type takes the typed merge below; any other message takes the superclass's
     * descriptor-driven merge.
     */
    @Override
    public Builder mergeFrom(Message other) {
      if (other instanceof PipelineTrigger) {
        return mergeFrom((PipelineTrigger)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    /**
     * Merging the default instance does nothing. Set message fields are merged recursively. Set
     * scalar and enum fields overwrite. Errors are appended after the existing ones. Fields unset
     * in other never clear anything here.
     */
    public Builder mergeFrom(PipelineTrigger other) {
      if (other == PipelineTrigger.getDefaultInstance()) return this;
      if (other.hasSnapMK()) {
        mergeSnapMK(other.getSnapMK());
      }
      if (other.hasDeviceMK()) {
        mergeDeviceMK(other.getDeviceMK());
      }
      if (other.hasSnapTs()) {
        setSnapTs(other.getSnapTs());
      }
      if (other.hasTriggerType()) {
        setTriggerType(other.getTriggerType());
      }
      // When this Builder's list is empty, it adopts other's list with no copy and clears bit
      // 0x10, so the next edit copies it. For example, a Builder holding [] merges [e1, e2], then
      // addErrors(e3) copies to [e1, e2, e3] while other keeps its 2 entries.
      if (errorsBuilder_ == null) {
        if (!other.errors_.isEmpty()) {
          if (errors_.isEmpty()) {
            errors_ = other.errors_;
            bitField0_ = (bitField0_ & ~0x00000010);
          } else {
            ensureErrorsIsMutable();
            errors_.addAll(other.errors_);
          }
          onChanged();
        }
      } else {
        // An empty repeated builder is disposed of and replaced by the adopted list. It is
        // recreated only when alwaysUseFieldBuilders is on; otherwise the plain path takes over.
        if (!other.errors_.isEmpty()) {
          if (errorsBuilder_.isEmpty()) {
            errorsBuilder_.dispose();
            errorsBuilder_ = null;
            errors_ = other.errors_;
            bitField0_ = (bitField0_ & ~0x00000010);
            errorsBuilder_ =
              PipelineTrigger.alwaysUseFieldBuilders ?
                 getErrorsFieldBuilder() : null;
          } else {
            errorsBuilder_.addAllMessages(other.errors_);
          }
        }
      }
      // Unknown fields from other carry over too, including unrecognized trigger type numbers.
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    /**
     * Not cached, since the Builder can change at any time.
     */
    @Override
    public final boolean isInitialized() {
      if (!hasSnapMK()) {
        return false;
      }
      return true;
    }

    /**
     * Parses into a temporary message, then merges it in. On failure, the partial message from the
     * exception is still merged in the finally block before the exception propagates, so this
     * Builder keeps every field read before the error. unwrapIOException rethrows the original
     * IOException when that was the cause.
     */
    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      PipelineTrigger parsedMessage = null;
      try {
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        parsedMessage = (PipelineTrigger) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * Bits 0x1 to 0x8 record field presence, as in the message. Bit 0x10 means errors_ is a
     * private ArrayList this Builder may edit in place.
     */
    private int bitField0_;

    private ModelKeyProto snapMK_;
    /**
     * Once the field builder exists, it holds the value and snapMK_ is set to null. Every accessor
     * checks which of the two is active, and only one of them holds the value at any time.
     */
    private com.google.protobuf.SingleFieldBuilderV3<
            ModelKeyProto, ModelKeyProto.Builder, ModelKeyProtoOrBuilder> snapMKBuilder_;
    /**
     * <pre>
     **modelkey of instance snapshot
     * </pre>
     *
     * <code>required .com.pelvanix.model.ModelKeyProto snapMK = 1;</code>
     */
    @Override
    public boolean hasSnapMK() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <pre>
     **modelkey of instance snapshot
     * </pre>
     *
     * <code>required .com.pelvanix.model.ModelKeyProto snapMK = 1;</code>
     */
    @Override
    public ModelKeyProto getSnapMK() {
      if (snapMKBuilder_ == null) {
        return snapMK_ == null ? ModelKeyProto.getDefaultInstance() : snapMK_;
      } else {
        return snapMKBuilder_.getMessage();
      }
    }
    /**
     * <pre>
     **modelkey of instance snapshot
     * </pre>
     *
     * <code>required .com.pelvanix.model.ModelKeyProto snapMK = 1;</code>
     */
    public Builder setSnapMK(ModelKeyProto value) {
      // null is rejected on the plain path before anything is stored; the presence bit is set only
      // after the store succeeds.
      if (snapMKBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        snapMK_ = value;
        onChanged();
      } else {
        snapMKBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000001;
      return this;
    }
    /**
     * <pre>
     **modelkey of instance snapshot
     * </pre>
     *
     * <code>required .com.pelvanix.model.ModelKeyProto snapMK = 1;</code>
     */
    public Builder setSnapMK(
        ModelKeyProto.Builder builderForValue) {
      // The given builder is built immediately, so later changes to it are not reflected here.
      if (snapMKBuilder_ == null) {
        snapMK_ = builderForValue.build();
        onChanged();
      } else {
        snapMKBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000001;
      return this;
    }
    /**
     * <pre>
     **modelkey of instance snapshot
     * </pre>
     *
     * <code>required .com.pelvanix.model.ModelKeyProto snapMK = 1;</code>
     */
    public Builder mergeSnapMK(ModelKeyProto value) {
      // With a non-default key already present, the incoming key is merged field by field, with
      // the incoming value winning on overlap. Otherwise the incoming key is taken as is. The
      // merge uses buildPartial, so the result is not checked for required fields.
      if (snapMKBuilder_ == null) {
        if (((bitField0_ & 0x00000001) != 0) &&
          snapMK_ != null &&
          snapMK_ != ModelKeyProto.getDefaultInstance()) {
          snapMK_ =
            ModelKeyProto.newBuilder(snapMK_).mergeFrom(value).buildPartial();
        } else {
          snapMK_ = value;
        }
        onChanged();
      } else {
        snapMKBuilder_.mergeFrom(value);
      }
      bitField0_ |= 0x00000001;
      return this;
    }
    /**
     * <pre>
     **modelkey of instance snapshot
     * </pre>
     *
     * <code>required .com.pelvanix.model.ModelKeyProto snapMK = 1;</code>
     */
    public Builder clearSnapMK() {
      // Drops the value and the presence bit, so build() fails until snapMK is set again.
      if (snapMKBuilder_ == null) {
        snapMK_ = null;
        onChanged();
      } else {
        snapMKBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000001);
      return this;
    }
    /**
     * <pre>
     **modelkey of instance snapshot
     * </pre>
     *
     * <code>required .com.pelvanix.model.ModelKeyProto snapMK = 1;</code>
     */
    public ModelKeyProto.Builder getSnapMKBuilder() {
      // Marks the field present before returning the nested builder, so an untouched builder still
      // counts as set and build() will accept an empty key.
      bitField0_ |= 0x00000001;
      onChanged();
      return getSnapMKFieldBuilder().getBuilder();
    }
    /**
     * <pre>
     **modelkey of instance snapshot
     * </pre>
     *
     * <code>required .com.pelvanix.model.ModelKeyProto snapMK = 1;</code>
     */
    @Override
    public ModelKeyProtoOrBuilder getSnapMKOrBuilder() {
      if (snapMKBuilder_ != null) {
        return snapMKBuilder_.getMessageOrBuilder();
      } else {
        return snapMK_ == null ?
            ModelKeyProto.getDefaultInstance() : snapMK_;
      }
    }
    /**
     * <pre>
     **modelkey of instance snapshot
     * </pre>
     *
     * <code>required .com.pelvanix.model.ModelKeyProto snapMK = 1;</code>
     */
    private com.google.protobuf.SingleFieldBuilderV3<
        ModelKeyProto, ModelKeyProto.Builder, ModelKeyProtoOrBuilder>
        getSnapMKFieldBuilder() {
      // Created lazily and seeded with the current value, or the default instance. snapMK_ is then
      // set to null so the field builder becomes the sole holder of the value.
      if (snapMKBuilder_ == null) {
        snapMKBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
                ModelKeyProto, ModelKeyProto.Builder, ModelKeyProtoOrBuilder>(
                getSnapMK(), getParentForChildren(), isClean());
        snapMK_ = null;
      }
      return snapMKBuilder_;
    }

    /**
     * Stored with the same two-slot scheme as snapMK, under presence bit 0x2.
     */
    private ModelKeyProto deviceMK_;
    private com.google.protobuf.SingleFieldBuilderV3<
        ModelKeyProto, ModelKeyProto.Builder, ModelKeyProtoOrBuilder> deviceMKBuilder_;
    /**
     * <pre>
     **device modelKey
     * </pre>
     *
     * <code>optional .com.pelvanix.model.ModelKeyProto deviceMK = 2;</code>
     */
    @Override
    public boolean hasDeviceMK() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <pre>
     **device modelKey
     * </pre>
     *
     * <code>optional .com.pelvanix.model.ModelKeyProto deviceMK = 2;</code>
     */
    @Override
    public ModelKeyProto getDeviceMK() {
      if (deviceMKBuilder_ == null) {
        return deviceMK_ == null ? ModelKeyProto.getDefaultInstance() : deviceMK_;
      } else {
        return deviceMKBuilder_.getMessage();
      }
    }
    /**
     * <pre>
     **device modelKey
     * </pre>
     *
     * <code>optional .com.pelvanix.model.ModelKeyProto deviceMK = 2;</code>
     */
    public Builder setDeviceMK(ModelKeyProto value) {
      if (deviceMKBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        deviceMK_ = value;
        onChanged();
      } else {
        deviceMKBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000002;
      return this;
    }
    /**
     * <pre>
     **device modelKey
     * </pre>
     *
     * <code>optional .com.pelvanix.model.ModelKeyProto deviceMK = 2;</code>
     */
    public Builder setDeviceMK(
        ModelKeyProto.Builder builderForValue) {
      if (deviceMKBuilder_ == null) {
        deviceMK_ = builderForValue.build();
        onChanged();
      } else {
        deviceMKBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000002;
      return this;
    }
    /**
     * <pre>
     **device modelKey
     * </pre>
     *
     * <code>optional .com.pelvanix.model.ModelKeyProto deviceMK = 2;</code>
     */
    public Builder mergeDeviceMK(ModelKeyProto value) {
      // Same merge rule as mergeSnapMK: field-by-field when a non-default key is present,
      // otherwise the incoming key replaces the current one.
      if (deviceMKBuilder_ == null) {
        if (((bitField0_ & 0x00000002) != 0) &&
          deviceMK_ != null &&
          deviceMK_ != ModelKeyProto.getDefaultInstance()) {
          deviceMK_ =
            ModelKeyProto.newBuilder(deviceMK_).mergeFrom(value).buildPartial();
        } else {
          deviceMK_ = value;
        }
        onChanged();
      } else {
        deviceMKBuilder_.mergeFrom(value);
      }
      bitField0_ |= 0x00000002;
      return this;
    }
    /**
     * <pre>
     **device modelKey
     * </pre>
     *
     * <code>optional .com.pelvanix.model.ModelKeyProto deviceMK = 2;</code>
     */
    public Builder clearDeviceMK() {
      if (deviceMKBuilder_ == null) {
        deviceMK_ = null;
        onChanged();
      } else {
        deviceMKBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000002);
      return this;
    }
    /**
     * <pre>
     **device modelKey
     * </pre>
     *
     * <code>optional .com.pelvanix.model.ModelKeyProto deviceMK = 2;</code>
     */
    public ModelKeyProto.Builder getDeviceMKBuilder() {
      // As with snapMK, fetching the nested builder alone marks deviceMK present.
      bitField0_ |= 0x00000002;
      onChanged();
      return getDeviceMKFieldBuilder().getBuilder();
    }
    /**
     * <pre>
     **device modelKey
     * </pre>
     *
     * <code>optional .com.pelvanix.model.ModelKeyProto deviceMK = 2;</code>
     */
    @Override
    public ModelKeyProtoOrBuilder getDeviceMKOrBuilder() {
      if (deviceMKBuilder_ != null) {
        return deviceMKBuilder_.getMessageOrBuilder();
      } else {
        return deviceMK_ == null ?
            ModelKeyProto.getDefaultInstance() : deviceMK_;
      }
    }
    /**
     * <pre>
     **device modelKey
     * </pre>
     *
     * <code>optional .com.pelvanix.model.ModelKeyProto deviceMK = 2;</code>
     */
    private com.google.protobuf.SingleFieldBuilderV3<
        ModelKeyProto, ModelKeyProto.Builder, ModelKeyProtoOrBuilder>
        getDeviceMKFieldBuilder() {
      // Seeds the new field builder from getDeviceMK, then drops the plain value so the two slots
      // never both hold it.
      if (deviceMKBuilder_ == null) {
        deviceMKBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
                ModelKeyProto, ModelKeyProto.Builder, ModelKeyProtoOrBuilder>(
                getDeviceMK(), getParentForChildren(), isClean());
        deviceMK_ = null;
      }
      return deviceMKBuilder_;
    }

    private long snapTs_;
    /**
     * <pre>
     ** Snapshot timestamp
     * </pre>
     *
     * <code>optional int64 snapTs = 3;</code>
     */
    @Override
    public boolean hasSnapTs() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * <pre>
     ** Snapshot timestamp
     * </pre>
     *
     * <code>optional int64 snapTs = 3;</code>
     */
    @Override
    public long getSnapTs() {
      return snapTs_;
    }
    /**
     * <pre>
     ** Snapshot timestamp
     * </pre>
     *
     * <code>optional int64 snapTs = 3;</code>
     */
    public Builder setSnapTs(long value) {
      // Any value, including 0, sets the presence bit, so an explicit 0 is written out and
      // compared as set.
      bitField0_ |= 0x00000004;
      snapTs_ = value;
      onChanged();
      return this;
    }
    /**
     * <pre>
     ** Snapshot timestamp
     * </pre>
     *
     * <code>optional int64 snapTs = 3;</code>
     */
    public Builder clearSnapTs() {
      // Returns the field to unset with value 0, which makes it differ in equals from a field
      // explicitly set to 0.
      bitField0_ = (bitField0_ & ~0x00000004);
      snapTs_ = 0L;
      onChanged();
      return this;
    }

    /**
     * Starts at 1, the same raw value clear and clearTriggerType restore.
     */
    private int triggerType_ = 1;
    /**
     * <code>optional .com.pelvanix.snapshot.TriggerType triggerType = 4 [default = TI];</code>
     */
    @Override
    public boolean hasTriggerType() {
      return ((bitField0_ & 0x00000008) != 0);
    }
    /**
     * <code>optional .com.pelvanix.snapshot.TriggerType triggerType = 4 [default = TI];</code>
     */
    @Override
    public TriggerType getTriggerType() {
      @SuppressWarnings("deprecation")
      TriggerType result = TriggerType.valueOf(triggerType_);
      // Falls back to TI for a number with no matching constant, so this getter never returns
      // null.
      return result == null ? TriggerType.TI : result;
    }
    /**
     * <code>optional .com.pelvanix.snapshot.TriggerType triggerType = 4 [default = TI];</code>
     */
    public Builder setTriggerType(TriggerType value) {
      // Stores the constant's wire number rather than the constant itself, matching the message's
      // int field.
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000008;
      triggerType_ = value.getNumber();
      onChanged();
      return this;
    }
    /**
     * <code>optional .com.pelvanix.snapshot.TriggerType triggerType = 4 [default = TI];</code>
     */
    public Builder clearTriggerType() {
      bitField0_ = (bitField0_ & ~0x00000008);
      // Restores 1, so buildPartial copies 1 into the message while its presence bit stays clear.
      triggerType_ = 1;
      onChanged();
      return this;
    }

    /**
     * Starts as the shared immutable empty list with bit 0x10 clear, so it must be copied before
     * any edit.
     */
    private List<ObjectPipelineError> errors_ =
      java.util.Collections.emptyList();
    /**
     * Copy-on-write: the first edit copies whatever list is held (shared empty, adopted from a
     * merge, or shared with a built message) into a new ArrayList and sets bit 0x10. Later edits
     * reuse that copy.
     */
    private void ensureErrorsIsMutable() {
      if (!((bitField0_ & 0x00000010) != 0)) {
        errors_ = new java.util.ArrayList<ObjectPipelineError>(errors_);
        bitField0_ |= 0x00000010;
       }
    }

    /**
     * Once created, this holds the list and errors_ is set to null; every list method first checks
     * which of the two is active.
     */
    private com.google.protobuf.RepeatedFieldBuilderV3<
            ObjectPipelineError, ObjectPipelineError.Builder, ObjectPipelineErrorOrBuilder> errorsBuilder_;

    /**
     * <code>repeated .com.pelvanix.snapshot.ObjectPipelineError errors = 5;</code>
     */
    @Override
    public List<ObjectPipelineError> getErrorsList() {
      if (errorsBuilder_ == null) {
        // Returns a read-only view of the current list, not a copy.
        return java.util.Collections.unmodifiableList(errors_);
      } else {
        return errorsBuilder_.getMessageList();
      }
    }
    /**
     * <code>repeated .com.pelvanix.snapshot.ObjectPipelineError errors = 5;</code>
     */
    @Override
    public int getErrorsCount() {
      if (errorsBuilder_ == null) {
        return errors_.size();
      } else {
        return errorsBuilder_.getCount();
      }
    }
    /**
     * <code>repeated .com.pelvanix.snapshot.ObjectPipelineError errors = 5;</code>
     */
    @Override
    public ObjectPipelineError getErrors(int index) {
      if (errorsBuilder_ == null) {
        return errors_.get(index);
      } else {
        return errorsBuilder_.getMessage(index);
      }
    }
    /**
     * <code>repeated .com.pelvanix.snapshot.ObjectPipelineError errors = 5;</code>
     */
    public Builder setErrors(
        int index, ObjectPipelineError value) {
      // The index must already exist; List.set throws IndexOutOfBoundsException otherwise. null is
      // rejected before the list is copied.
      if (errorsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureErrorsIsMutable();
        errors_.set(index, value);
        onChanged();
      } else {
        errorsBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.snapshot.ObjectPipelineError errors = 5;</code>
     */
    public Builder setErrors(
        int index, ObjectPipelineError.Builder builderForValue) {
      // The given builder is built immediately, so later changes to it are not reflected in the
      // list.
      if (errorsBuilder_ == null) {
        ensureErrorsIsMutable();
        errors_.set(index, builderForValue.build());
        onChanged();
      } else {
        errorsBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.snapshot.ObjectPipelineError errors = 5;</code>
     */
    public Builder addErrors(ObjectPipelineError value) {
      // Appends at the end of the list; null is rejected before the list is copied.
      if (errorsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureErrorsIsMutable();
        errors_.add(value);
        onChanged();
      } else {
        errorsBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.snapshot.ObjectPipelineError errors = 5;</code>
     */
    public Builder addErrors(
        int index, ObjectPipelineError value) {
      // Inserts at index and shifts the later entries up by one; index may equal the count, which
      // appends.
      if (errorsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureErrorsIsMutable();
        errors_.add(index, value);
        onChanged();
      } else {
        errorsBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.snapshot.ObjectPipelineError errors = 5;</code>
     */
    public Builder addErrors(
        ObjectPipelineError.Builder builderForValue) {
      if (errorsBuilder_ == null) {
        ensureErrorsIsMutable();
        errors_.add(builderForValue.build());
        onChanged();
      } else {
        errorsBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.snapshot.ObjectPipelineError errors = 5;</code>
     */
    public Builder addErrors(
        int index, ObjectPipelineError.Builder builderForValue) {
      // Same index rule as addErrors(int, ObjectPipelineError). The given builder is built at the
      // time of the call.
      if (errorsBuilder_ == null) {
        ensureErrorsIsMutable();
        errors_.add(index, builderForValue.build());
        onChanged();
      } else {
        errorsBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.snapshot.ObjectPipelineError errors = 5;</code>
     */
    public Builder addAllErrors(
        Iterable<? extends ObjectPipelineError> values) {
      // AbstractMessageLite.Builder.addAll checks the elements for null while adding them to the
      // now-private list.
      if (errorsBuilder_ == null) {
        ensureErrorsIsMutable();
        com.google.protobuf.AbstractMessageLite.Builder.addAll(
                values, errors_);
        onChanged();
      } else {
        errorsBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.snapshot.ObjectPipelineError errors = 5;</code>
     */
    public Builder clearErrors() {
      if (errorsBuilder_ == null) {
        // Goes back to the shared empty list and clears bit 0x10 instead of emptying the old list,
        // which may be shared with a built message.
        errors_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000010);
        onChanged();
      } else {
        errorsBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.snapshot.ObjectPipelineError errors = 5;</code>
     */
    public Builder removeErrors(int index) {
      // Copies the list first if it is shared, so removal never alters a message built earlier.
      if (errorsBuilder_ == null) {
        ensureErrorsIsMutable();
        errors_.remove(index);
        onChanged();
      } else {
        errorsBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.snapshot.ObjectPipelineError errors = 5;</code>
     */
    public ObjectPipelineError.Builder getErrorsBuilder(
        int index) {
      // Switches this Builder to the repeated-builder path for errors for the rest of its life.
      return getErrorsFieldBuilder().getBuilder(index);
    }
    /**
     * <code>repeated .com.pelvanix.snapshot.ObjectPipelineError errors = 5;</code>
     */
    @Override
    public ObjectPipelineErrorOrBuilder getErrorsOrBuilder(
        int index) {
      if (errorsBuilder_ == null) {
        // Without a repeated builder, the stored message itself serves as the read-only view.
        return errors_.get(index);  } else {
        return errorsBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <code>repeated .com.pelvanix.snapshot.ObjectPipelineError errors = 5;</code>
     */
    @Override
    public List<? extends ObjectPipelineErrorOrBuilder>
         getErrorsOrBuilderList() {
      // The builder path returns views that may be live builders; the plain path returns a
      // read-only view over errors_.
      if (errorsBuilder_ != null) {
        return errorsBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(errors_);
      }
    }
    /**
     * <code>repeated .com.pelvanix.snapshot.ObjectPipelineError errors = 5;</code>
     */
    public ObjectPipelineError.Builder addErrorsBuilder() {
      // Appends a default error and returns its builder; edits to that builder show up in the
      // list.
      return getErrorsFieldBuilder().addBuilder(
          ObjectPipelineError.getDefaultInstance());
    }
    /**
     * <code>repeated .com.pelvanix.snapshot.ObjectPipelineError errors = 5;</code>
     */
    public ObjectPipelineError.Builder addErrorsBuilder(
        int index) {
      // Inserts a default error at index and returns its builder; the same index rule as addErrors
      // applies.
      return getErrorsFieldBuilder().addBuilder(
          index, ObjectPipelineError.getDefaultInstance());
    }
    /**
     * <code>repeated .com.pelvanix.snapshot.ObjectPipelineError errors = 5;</code>
     */
    public List<ObjectPipelineError.Builder>
         getErrorsBuilderList() {
      // Returns builders for every entry, turning each one into an editable builder.
      return getErrorsFieldBuilder().getBuilderList();
    }
    private com.google.protobuf.RepeatedFieldBuilderV3<
            ObjectPipelineError, ObjectPipelineError.Builder, ObjectPipelineErrorOrBuilder>
        getErrorsFieldBuilder() {
      // Hands errors_ and its ownership flag to the repeated builder, then sets errors_ to null.
      // The flag tells the repeated builder whether it may edit the list in place or must copy it
      // first.
      if (errorsBuilder_ == null) {
        errorsBuilder_ = new com.google.protobuf.RepeatedFieldBuilderV3<
                ObjectPipelineError, ObjectPipelineError.Builder, ObjectPipelineErrorOrBuilder>(
                errors_,
                ((bitField0_ & 0x00000010) != 0),
                getParentForChildren(),
                isClean());
        errors_ = null;
      }
      return errorsBuilder_;
    }
    @Override
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      // Declared final so these Builder-typed overrides cannot be replaced further.
      return super.setUnknownFields(unknownFields);
    }

    @Override
    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }

  }

  // @@protoc_insertion_point(class_scope:com.pelvanix.snapshot.PipelineTrigger)
  private static final PipelineTrigger DEFAULT_INSTANCE;
  static {
    // The shared empty message from the no-argument constructor: every field is unset and errors
    // is empty. Its isInitialized is false, because snapMK is unset.
    DEFAULT_INSTANCE = new PipelineTrigger();
  }

  /**
   * Returns the same instance each time; toBuilder and mergeFrom use identity with it to skip
   * needless work.
   */
  public static PipelineTrigger getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * parsePartialFrom runs the stream constructor without the required-field check; the check
   * happens only in parseFrom. The field is deprecated in favour of parser(), which returns this
   * same object.
   */
  @Deprecated public static final Parser<PipelineTrigger>
      PARSER = new AbstractParser<PipelineTrigger>() {
    @Override
    public PipelineTrigger parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return new PipelineTrigger(input, extensionRegistry);
    }
  };

  /**
   * Returns the same parser held by PARSER.
   */
  public static Parser<PipelineTrigger> parser() {
    return PARSER;
  }

  @Override
  public Parser<PipelineTrigger> getParserForType() {
    // The instance-level route to the same parser, used by the runtime when it only has a message
    // instance.
    return PARSER;
  }

  @Override
  public PipelineTrigger getDefaultInstanceForType() {
    // Returns the shared empty message, the same one getDefaultInstance returns.
    return DEFAULT_INSTANCE;
  }

}
