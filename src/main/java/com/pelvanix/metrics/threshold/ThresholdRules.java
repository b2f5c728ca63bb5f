/*
 * Holds an immutable protobuf message whose only declared field is a repeated list of
 * ThresholdRule messages (field 1), together with its Builder and a shared PARSER. Parsing goes
 * from the parseFrom overloads to PARSER and then to the private stream constructor, which reads
 * tags in a loop, collects field-1 entries into a list, keeps all other tags as unknown fields,
 * and freezes the list at the end. The Builder stores the rules either as a plain list, with bit 0
 * of bitField0_ marking it as privately mutable, or in a RepeatedFieldBuilderV3 once builder-style
 * access is requested, and most accessors branch on which storage is active. buildPartial hands
 * the list to a new message, build also checks every nested rule with isInitialized, and the
 * message caches its serialized size, hash and initialization result after the first computation.
 */
package com.pelvanix.metrics.threshold;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Protobuf type {@code com.pelvanix.metrics.threshold.ThresholdRules}
 */
public  final class ThresholdRules extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:com.pelvanix.metrics.threshold.ThresholdRules)
    ThresholdRulesOrBuilder {
private static final long serialVersionUID = 0L;
  // Use ThresholdRules.newBuilder() to construct.
  private ThresholdRules(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  private ThresholdRules() {
    // Starts with the shared empty list, so DEFAULT_INSTANCE and any parsed message with no
    // field-1 entries hold an empty list that is never written to.
    thresholdRule_ = java.util.Collections.emptyList();
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    return new ThresholdRules();
  }

  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  private ThresholdRules(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Running the no-arg constructor first gives thresholdRule_ the empty list, so input without
    // tag 10 leaves the field empty without allocating.
    this();
    // A null registry is rejected before any bytes are read.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Bit 0 records whether a private ArrayList has been allocated yet; until then thresholdRule_
    // still points at the immutable empty list, which cannot take add.
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // readTag returns 0 at end of input, which case 0 turns into the end of the loop.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // Tag 10 is field number 1 with the length-delimited wire type: (1 << 3) | 2 = 10.
          case 10: {
            // The first entry allocates the list and later entries append to it, so repeated rules
            // keep their order on the wire.
            if (!((mutable_bitField0_ & 0x00000001) != 0)) {
              thresholdRule_ = new ArrayList<ThresholdRule>();
              mutable_bitField0_ |= 0x00000001;
            }
            thresholdRule_.add(
                input.readMessage(ThresholdRule.PARSER, extensionRegistry));
            break;
          }
          // Every other tag, including field 1 with another wire type, is kept in unknownFields; a
          // false return from parseUnknownField ends the loop.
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
      // Attaching the partly read message lets callers such as Builder.mergeFrom recover the rules
      // read before the failure.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Plain I/O errors are wrapped, so this constructor only ever throws
      // InvalidProtocolBufferException, still carrying the unfinished message.
      throw new InvalidProtocolBufferException(e)
          .setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure alike, so even a partial message has a frozen list and its
      // unknown fields set before it leaves through setUnfinishedMessage.
      if (((mutable_bitField0_ & 0x00000001) != 0)) {
        thresholdRule_ = java.util.Collections.unmodifiableList(thresholdRule_);
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    return MetricThresholdSpecProtos.internal_static_com_pelvanix_metrics_threshold_ThresholdRules_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Links reflective calls such as setField and getField to this class and its Builder.
    return MetricThresholdSpecProtos.internal_static_com_pelvanix_metrics_threshold_ThresholdRules_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            ThresholdRules.class, Builder.class);
  }

  /**
   * Field number used by writeTo, getSerializedSize and hashCode.
   */
  public static final int THRESHOLDRULE_FIELD_NUMBER = 1;
  /**
   * Not changed after construction; it is the empty list, the frozen parsed list, or the list
   * handed over by buildPartial.
   */
  private List<ThresholdRule> thresholdRule_;
  /**
   * <code>repeated .com.pelvanix.metrics.threshold.ThresholdRule thresholdRule = 1;</code>
   */
  public List<ThresholdRule> getThresholdRuleList() {
    // Returns the stored list itself rather than a copy.
    return thresholdRule_;
  }
  /**
   * <code>repeated .com.pelvanix.metrics.threshold.ThresholdRule thresholdRule = 1;</code>
   */
  public List<? extends ThresholdRuleOrBuilder>
      getThresholdRuleOrBuilderList() {
    return thresholdRule_;
  }
  /**
   * <code>repeated .com.pelvanix.metrics.threshold.ThresholdRule thresholdRule = 1;</code>
   */
  public int getThresholdRuleCount() {
    return thresholdRule_.size();
  }
  /**
   * <code>repeated .com.pelvanix.metrics.threshold.ThresholdRule thresholdRule = 1;</code>
   */
  public ThresholdRule getThresholdRule(int index) {
    // An index outside 0..count-1 throws IndexOutOfBoundsException from the List.
    return thresholdRule_.get(index);
  }
  /**
   * <code>repeated .com.pelvanix.metrics.threshold.ThresholdRule thresholdRule = 1;</code>
   */
  public ThresholdRuleOrBuilder getThresholdRuleOrBuilder(
      int index) {
    return thresholdRule_.get(index);
  }

  /**
   * -1 means not yet checked, 0 means false and 1 means true; caching is valid because the message
   * does not change.
   */
  private byte memoizedIsInitialized = -1;
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // Only the nested rules are checked; the first one that is not initialized stores 0 and stops
    // the loop.
    for (int i = 0; i < getThresholdRuleCount(); i++) {
      if (!getThresholdRule(i).isInitialized()) {
        memoizedIsInitialized = 0;
        return false;
      }
    }
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Each rule becomes its own field-1 record in list order, and unknown fields are written after
    // them so they survive a parse-and-write round trip.
    for (int i = 0; i < thresholdRule_.size(); i++) {
      output.writeMessage(1, thresholdRule_.get(i));
    }
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // -1 marks a size that has not been computed yet.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    for (int i = 0; i < thresholdRule_.size(); i++) {
      // Counts the tag, the length prefix and the nested body; for example, a 5-byte rule costs 1
      // + 1 + 5 = 7 bytes.
      size += CodedOutputStream
        .computeMessageSize(1, thresholdRule_.get(i));
    }
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    // Objects of another type fall back to the superclass comparison.
    if (!(obj instanceof ThresholdRules)) {
      return super.equals(obj);
    }
    ThresholdRules other = (ThresholdRules) obj;

    // List equality is ordered, so the same rules in a different order make the messages unequal.
    if (!getThresholdRuleList()
        .equals(other.getThresholdRuleList())) return false;
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Zero means not yet computed, so a hash that really works out to 0 is recomputed on every
    // call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    // The field number and list hash are mixed in only when the list is non-empty, so an empty
    // message hashes only the descriptor and its unknown fields.
    if (getThresholdRuleCount() > 0) {
      hash = (37 * hash) + THRESHOLDRULE_FIELD_NUMBER;
      hash = (53 * hash) + getThresholdRuleList().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * The ByteBuffer, ByteString and byte[] overloads delegate to PARSER and throw
   * InvalidProtocolBufferException on malformed or uninitialized data.
   */
  public static ThresholdRules parseFrom(
      java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ThresholdRules parseFrom(
      java.nio.ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ThresholdRules parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ThresholdRules parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ThresholdRules parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ThresholdRules parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * The stream overloads go through parseWithIOException, so an I/O failure reaches the caller as
   * an IOException.
   */
  public static ThresholdRules parseFrom(java.io.InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static ThresholdRules parseFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * The delimited form reads a varint length prefix first, which lets several messages share one
   * stream.
   */
  public static ThresholdRules parseDelimitedFrom(java.io.InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static ThresholdRules parseDelimitedFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static ThresholdRules parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static ThresholdRules parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // toBuilder on DEFAULT_INSTANCE returns an empty Builder without merging anything.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(ThresholdRules prototype) {
    // Merging into the empty builder appends the prototype's rules and unknown fields.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance has nothing to copy, so the merge is skipped for it.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // The parent is notified of changes when this message is edited as part of an enclosing
    // builder.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code com.pelvanix.metrics.threshold.ThresholdRules}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:com.pelvanix.metrics.threshold.ThresholdRules)
      ThresholdRulesOrBuilder {
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return MetricThresholdSpecProtos.internal_static_com_pelvanix_metrics_threshold_ThresholdRules_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return MetricThresholdSpecProtos.internal_static_com_pelvanix_metrics_threshold_ThresholdRules_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              ThresholdRules.class, Builder.class);
    }

    // Construct using ThresholdRules.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      // When the static flag is set, the field builder is created at once and the plain-list path
      // is never used.
      if (com.google.protobuf.GeneratedMessageV3
              .alwaysUseFieldBuilders) {
        getThresholdRuleFieldBuilder();
      }
    }
    @Override
    public Builder clear() {
      super.clear();
      // The reset follows whichever storage is active.
      if (thresholdRuleBuilder_ == null) {
        thresholdRule_ = java.util.Collections.emptyList();
        // Clearing bit 0 makes the next edit copy into a new ArrayList instead of writing to the
        // shared empty list.
        bitField0_ = (bitField0_ & ~0x00000001);
      } else {
        thresholdRuleBuilder_.clear();
      }
      return this;
    }

    @Override
    public com.google.protobuf.Descriptors.Descriptor
        getDescriptorForType() {
      return MetricThresholdSpecProtos.internal_static_com_pelvanix_metrics_threshold_ThresholdRules_descriptor;
    }

    @Override
    public ThresholdRules getDefaultInstanceForType() {
      return ThresholdRules.getDefaultInstance();
    }

    @Override
    public ThresholdRules build() {
      // Unlike buildPartial, build throws if any nested rule is not initialized.
      ThresholdRules result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public ThresholdRules buildPartial() {
      ThresholdRules result = new ThresholdRules(this);
      int from_bitField0_ = bitField0_;
      if (thresholdRuleBuilder_ == null) {
        // Bit 0 set means this builder owns a mutable ArrayList; wrapping it and clearing the bit
        // hands it to the message, so a later edit here copies first and cannot reach the built
        // message.
        if (((bitField0_ & 0x00000001) != 0)) {
          thresholdRule_ = java.util.Collections.unmodifiableList(thresholdRule_);
          bitField0_ = (bitField0_ & ~0x00000001);
        }
        result.thresholdRule_ = thresholdRule_;
      } else {
        // In field-builder mode the list comes from the field builder's own build.
        result.thresholdRule_ = thresholdRuleBuilder_.build();
      }
      onBuilt();
      return result;
    }

    @Override
    public Builder clone() {
      return super.clone();
    }
    @Override
    public Builder setField(
        com.google.protobuf.Descriptors.FieldDescriptor field,
        Object value) {
      return super.setField(field, value);
    }
    @Override
    public Builder clearField(
        com.google.protobuf.Descriptors.FieldDescriptor field) {
      return super.clearField(field);
    }
    @Override
    public Builder clearOneof(
        com.google.protobuf.Descriptors.OneofDescriptor oneof) {
      return super.clearOneof(oneof);
    }
    @Override
    public Builder setRepeatedField(
        com.google.protobuf.Descriptors.FieldDescriptor field,
        int index, Object value) {
      return super.setRepeatedField(field, index, value);
    }
    @Override
    public Builder addRepeatedField(
        com.google.protobuf.Descriptors.FieldDescriptor field,
        Object value) {
      return super.addRepeatedField(field, value);
    }
    @Override
    public Builder mergeFrom(com.google.protobuf.Message other) {
      // A message of the same type takes the typed merge; any other message is merged field by
      // field by the superclass.
      if (other instanceof ThresholdRules) {
        return mergeFrom((ThresholdRules)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(ThresholdRules other) {
      // The default instance has no rules or unknown fields, so merging it changes nothing.
      if (other == ThresholdRules.getDefaultInstance()) return this;
      if (thresholdRuleBuilder_ == null) {
        if (!other.thresholdRule_.isEmpty()) {
          // An empty list adopts the other message's list and clears bit 0, delaying any copy
          // until an edit; otherwise the rules are appended, so [a] merged with [b, c] gives [a,
          // b, c].
          if (thresholdRule_.isEmpty()) {
            thresholdRule_ = other.thresholdRule_;
            bitField0_ = (bitField0_ & ~0x00000001);
          } else {
            ensureThresholdRuleIsMutable();
            thresholdRule_.addAll(other.thresholdRule_);
          }
          onChanged();
        }
      } else {
        if (!other.thresholdRule_.isEmpty()) {
          // An empty field builder is dropped and the other list adopted directly; a new field
          // builder is created only when the static flag forces it.
          if (thresholdRuleBuilder_.isEmpty()) {
            thresholdRuleBuilder_.dispose();
            thresholdRuleBuilder_ = null;
            thresholdRule_ = other.thresholdRule_;
            bitField0_ = (bitField0_ & ~0x00000001);
            thresholdRuleBuilder_ = 
              com.google.protobuf.GeneratedMessageV3.alwaysUseFieldBuilders ?
                 getThresholdRuleFieldBuilder() : null;
          } else {
            thresholdRuleBuilder_.addAllMessages(other.thresholdRule_);
          }
        }
      }
      // Unknown fields are merged even when the other list is empty.
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      // Not cached, because the builder can still change between calls.
      for (int i = 0; i < getThresholdRuleCount(); i++) {
        if (!getThresholdRule(i).isInitialized()) {
          return false;
        }
      }
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      ThresholdRules parsedMessage = null;
      try {
        // parsePartialFrom does not check initialization; that is left to build.
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // On failure the partly parsed message is still merged in the finally block before the
        // exception is rethrown, so the builder keeps whatever was read.
        parsedMessage = (ThresholdRules) e.getUnfinishedMessage();
        // Rethrows the underlying IOException when one caused the parse error.
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * Bit 0 set means thresholdRule_ is an ArrayList owned only by this builder.
     */
    private int bitField0_;

    /**
     * Starts as the shared empty list; it is replaced before the first edit.
     */
    private List<ThresholdRule> thresholdRule_ =
      java.util.Collections.emptyList();
    /**
     * Copy-on-write: after mergeFrom adopts another message's list with bit 0 clear, the first add
     * copies it here, leaving that message untouched.
     */
    private void ensureThresholdRuleIsMutable() {
      if (!((bitField0_ & 0x00000001) != 0)) {
        thresholdRule_ = new ArrayList<ThresholdRule>(thresholdRule_);
        bitField0_ |= 0x00000001;
       }
    }

    /**
     * When non-null, this holds the rules and thresholdRule_ is null.
     */
    private RepeatedFieldBuilderV3<
        ThresholdRule, ThresholdRule.Builder, ThresholdRuleOrBuilder> thresholdRuleBuilder_;

    /**
     * <code>repeated .com.pelvanix.metrics.threshold.ThresholdRule thresholdRule = 1;</code>
     */
    public List<ThresholdRule> getThresholdRuleList() {
      if (thresholdRuleBuilder_ == null) {
        // The unmodifiable view stops callers from editing the list without going through
        // ensureThresholdRuleIsMutable.
        return java.util.Collections.unmodifiableList(thresholdRule_);
      } else {
        return thresholdRuleBuilder_.getMessageList();
      }
    }
    /**
     * <code>repeated .com.pelvanix.metrics.threshold.ThresholdRule thresholdRule = 1;</code>
     */
    public int getThresholdRuleCount() {
      if (thresholdRuleBuilder_ == null) {
        return thresholdRule_.size();
      } else {
        return thresholdRuleBuilder_.getCount();
      }
    }
    /**
     * <code>repeated .com.pelvanix.metrics.threshold.ThresholdRule thresholdRule = 1;</code>
     */
    public ThresholdRule getThresholdRule(int index) {
      if (thresholdRuleBuilder_ == null) {
        return thresholdRule_.get(index);
      } else {
        return thresholdRuleBuilder_.getMessage(index);
      }
    }
    /**
     * <code>repeated .com.pelvanix.metrics.threshold.ThresholdRule thresholdRule = 1;</code>
     */
    public Builder setThresholdRule(
        int index, ThresholdRule value) {
      if (thresholdRuleBuilder_ == null) {
        // On the list path a null value is rejected here before the list is touched.
        if (value == null) {
          throw new NullPointerException();
        }
        ensureThresholdRuleIsMutable();
        thresholdRule_.set(index, value);
        onChanged();
      } else {
        thresholdRuleBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.metrics.threshold.ThresholdRule thresholdRule = 1;</code>
     */
    public Builder setThresholdRule(
        int index, ThresholdRule.Builder builderForValue) {
      if (thresholdRuleBuilder_ == null) {
        ensureThresholdRuleIsMutable();
        // A null builderForValue throws when build is called on it; build also throws if the
        // nested rule is not initialized.
        thresholdRule_.set(index, builderForValue.build());
        onChanged();
      } else {
        thresholdRuleBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.metrics.threshold.ThresholdRule thresholdRule = 1;</code>
     */
    public Builder addThresholdRule(ThresholdRule value) {
      if (thresholdRuleBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureThresholdRuleIsMutable();
        thresholdRule_.add(value);
        onChanged();
      } else {
        thresholdRuleBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.metrics.threshold.ThresholdRule thresholdRule = 1;</code>
     */
    public Builder addThresholdRule(
        int index, ThresholdRule value) {
      if (thresholdRuleBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureThresholdRuleIsMutable();
        thresholdRule_.add(index, value);
        onChanged();
      } else {
        thresholdRuleBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.metrics.threshold.ThresholdRule thresholdRule = 1;</code>
     */
    public Builder addThresholdRule(
        ThresholdRule.Builder builderForValue) {
      if (thresholdRuleBuilder_ == null) {
        ensureThresholdRuleIsMutable();
        thresholdRule_.add(builderForValue.build());
        onChanged();
      } else {
        thresholdRuleBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.metrics.threshold.ThresholdRule thresholdRule = 1;</code>
     */
    public Builder addThresholdRule(
        int index, ThresholdRule.Builder builderForValue) {
      if (thresholdRuleBuilder_ == null) {
        ensureThresholdRuleIsMutable();
        thresholdRule_.add(index, builderForValue.build());
        onChanged();
      } else {
        thresholdRuleBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.metrics.threshold.ThresholdRule thresholdRule = 1;</code>
     */
    public Builder addAllThresholdRule(
        Iterable<? extends ThresholdRule> values) {
      if (thresholdRuleBuilder_ == null) {
        ensureThresholdRuleIsMutable();
        // Appends the values in iteration order after the list has been made private.
        AbstractMessageLite.Builder.addAll(
            values, thresholdRule_);
        onChanged();
      } else {
        thresholdRuleBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.metrics.threshold.ThresholdRule thresholdRule = 1;</code>
     */
    public Builder clearThresholdRule() {
      if (thresholdRuleBuilder_ == null) {
        // Goes back to the shared empty list instead of emptying the current one, so a list handed
        // to a built message is left intact.
        thresholdRule_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000001);
        onChanged();
      } else {
        thresholdRuleBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.metrics.threshold.ThresholdRule thresholdRule = 1;</code>
     */
    public Builder removeThresholdRule(int index) {
      if (thresholdRuleBuilder_ == null) {
        ensureThresholdRuleIsMutable();
        // Later rules shift down by one index; an out-of-range index throws.
        thresholdRule_.remove(index);
        onChanged();
      } else {
        thresholdRuleBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.metrics.threshold.ThresholdRule thresholdRule = 1;</code>
     */
    public ThresholdRule.Builder getThresholdRuleBuilder(
        int index) {
      // Requesting a nested builder switches this Builder to field-builder storage for the rest of
      // its life.
      return getThresholdRuleFieldBuilder().getBuilder(index);
    }
    /**
     * <code>repeated .com.pelvanix.metrics.threshold.ThresholdRule thresholdRule = 1;</code>
     */
    public ThresholdRuleOrBuilder getThresholdRuleOrBuilder(
        int index) {
      if (thresholdRuleBuilder_ == null) {
        // In list mode this is the stored message itself.
        return thresholdRule_.get(index);  } else {
        return thresholdRuleBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <code>repeated .com.pelvanix.metrics.threshold.ThresholdRule thresholdRule = 1;</code>
     */
    public List<? extends ThresholdRuleOrBuilder>
         getThresholdRuleOrBuilderList() {
      if (thresholdRuleBuilder_ != null) {
        return thresholdRuleBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(thresholdRule_);
      }
    }
    /**
     * <code>repeated .com.pelvanix.metrics.threshold.ThresholdRule thresholdRule = 1;</code>
     */
    public ThresholdRule.Builder addThresholdRuleBuilder() {
      // Appends an empty rule and returns its builder; edits made through it appear in this list.
      return getThresholdRuleFieldBuilder().addBuilder(
          ThresholdRule.getDefaultInstance());
    }
    /**
     * <code>repeated .com.pelvanix.metrics.threshold.ThresholdRule thresholdRule = 1;</code>
     */
    public ThresholdRule.Builder addThresholdRuleBuilder(
        int index) {
      return getThresholdRuleFieldBuilder().addBuilder(
          index, ThresholdRule.getDefaultInstance());
    }
    /**
     * <code>repeated .com.pelvanix.metrics.threshold.ThresholdRule thresholdRule = 1;</code>
     */
    public List<ThresholdRule.Builder>
         getThresholdRuleBuilderList() {
      return getThresholdRuleFieldBuilder().getBuilderList();
    }
    private RepeatedFieldBuilderV3<
        ThresholdRule, ThresholdRule.Builder, ThresholdRuleOrBuilder>
        getThresholdRuleFieldBuilder() {
      if (thresholdRuleBuilder_ == null) {
        // The field builder takes over the current list and is told through bit 0 whether it owns
        // that list or must copy before editing; the parent and the isClean state carry change
        // notification.
        thresholdRuleBuilder_ = new RepeatedFieldBuilderV3<
            ThresholdRule, ThresholdRule.Builder, ThresholdRuleOrBuilder>(
                thresholdRule_,
                ((bitField0_ & 0x00000001) != 0),
                getParentForChildren(),
                isClean());
        // Dropping the list reference leaves the field builder as the only holder of the rules.
        thresholdRule_ = null;
      }
      return thresholdRuleBuilder_;
    }
    @Override
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.setUnknownFields(unknownFields);
    }

    @Override
    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }


    // @@protoc_insertion_point(builder_scope:com.pelvanix.metrics.threshold.ThresholdRules)
  }

  // @@protoc_insertion_point(class_scope:com.pelvanix.metrics.threshold.ThresholdRules)
  private static final ThresholdRules DEFAULT_INSTANCE;
  static {
    // Its list is empty; newBuilder, toBuilder and the identity check in mergeFrom all compare
    // against or start from this instance.
    DEFAULT_INSTANCE = new ThresholdRules();
  }

  public static ThresholdRules getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * The field is marked deprecated; parser() and getParserForType() return this same object.
   */
  @Deprecated public static final Parser<ThresholdRules>
      PARSER = new AbstractParser<ThresholdRules>() {
    @Override
    public ThresholdRules parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Each parse creates a new message through the stream constructor, which does not check
      // initialization.
      return new ThresholdRules(input, extensionRegistry);
    }
  };

  public static Parser<ThresholdRules> parser() {
    return PARSER;
  }

  @Override
  public Parser<ThresholdRules> getParserForType() {
    return PARSER;
  }

  @Override
  public ThresholdRules getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
