/*
 * Holds one record that pairs a required integer customerId and a required string ucsManager with
 * a repeated list of vcManager strings, and moves it to and from the protocol buffer wire format.
 * The outer message cannot change once built. The nested Builder collects values, and buildPartial
 * hands its field values and presence bits to a new message through the private builder
 * constructor. Parsing goes through PARSER, which calls the private stream constructor to fill
 * fields tag by tag and keep any unrecognized data in unknownFields, which writeTo emits again.
 * Presence bits in bitField0_ decide which singular fields are written, hashed, compared and
 * counted as set by isInitialized.
 */
package com.pelvanix.programs.cisco;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.LazyStringList;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Protobuf type {@code com.pelvanix.programs.cisco.UCSVCentreMapping}
 */
public final class UCSVCentreMapping extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:com.pelvanix.programs.cisco.UCSVCentreMapping)
    UCSVCentreMappingOrBuilder {
private static final long serialVersionUID = 0L;
  // Use UCSVCentreMapping.newBuilder() to construct.
  private UCSVCentreMapping(GeneratedMessageV3.Builder<?> builder) {
    // Fields stay at their defaults here; buildPartial assigns customerId_, ucsManager_,
    // vcManager_ and bitField0_ directly after this constructor returns.
    super(builder);
  }
  /**
   * Used for DEFAULT_INSTANCE and as the starting point of parsing; customerId_ stays 0 and no
   * presence bit is set, so a message made only by this constructor reports isInitialized false.
   */
  private UCSVCentreMapping() {
    ucsManager_ = "";
    vcManager_ = LazyStringArrayList.EMPTY;
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    return new UCSVCentreMapping();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  /**
   * Reads tags until the end of input (tag 0) or a group end, storing each known field and
   * collecting the rest; required fields are not checked here, so a message missing customerId
   * still comes back from this constructor.
   */
  private UCSVCentreMapping(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    // Rejects a null registry up front, before any bytes are consumed.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Local flag: bit 0x4 records that vcManager_ has been swapped from the shared empty list to a
    // list owned by this message, so later elements append to that list instead of replacing it.
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // A tag packs field number and wire type as (number << 3) | type, so 8 is field 1 as a
        // varint, and 18 and 26 are fields 2 and 3, both length-delimited.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          default: {
            // Unrecognized fields are kept in unknownFields so they survive re-serialization; a
            // false result means the tag closed a group, which ends this message.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
          // If customerId appears more than once, the last value wins and the presence bit stays
          // set.
          case 8: {
            bitField0_ |= 0x00000001;
            customerId_ = input.readInt32();
            break;
          }
          // Keeps the raw bytes without UTF-8 decoding; getUcsManager decodes them on first read.
          // A later occurrence replaces an earlier one.
          case 18: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000002;
            ucsManager_ = bs;
            break;
          }
          // Each occurrence appends one element, so two tag-26 entries give a list of size 2 in
          // wire order; the first occurrence allocates the list.
          case 26: {
            ByteString bs = input.readBytes();
            if (!((mutable_bitField0_ & 0x00000004) != 0)) {
              vcManager_ = new LazyStringArrayList();
              mutable_bitField0_ |= 0x00000004;
            }
            vcManager_.add(bs);
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaches the partly filled message so callers such as Builder.mergeFrom can still take the
      // fields read before the error.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Any other I/O failure is wrapped, so this constructor throws only
      // InvalidProtocolBufferException, again carrying the partial message.
      throw new InvalidProtocolBufferException(e)
          .setUnfinishedMessage(this);
    } finally {
      // Runs on success and failure alike, so the list the message keeps, including one reached
      // through an exception's unfinished message, cannot be changed afterwards.
      if (((mutable_bitField0_ & 0x00000004) != 0)) {
        vcManager_ = vcManager_.getUnmodifiableView();
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    return UCSVCentreMappingProtos.internal_static_com_pelvanix_programs_cisco_UCSVCentreMapping_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return UCSVCentreMappingProtos.internal_static_com_pelvanix_programs_cisco_UCSVCentreMapping_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            UCSVCentreMapping.class, Builder.class);
  }

  /**
   * Presence bits of the built message: 0x1 for customerId and 0x2 for ucsManager; the list needs
   * no bit because an empty list stands for absence.
   */
  private int bitField0_;
  public static final int CUSTOMERID_FIELD_NUMBER = 1;
  private int customerId_;
  /**
   * <code>required int32 customerId = 1;</code>
   * @return Whether the customerId field is set.
   */
  @Override
  public boolean hasCustomerId() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>required int32 customerId = 1;</code>
   * @return The customerId.
   */
  @Override
  public int getCustomerId() {
    return customerId_;
  }

  public static final int UCSMANAGER_FIELD_NUMBER = 2;
  /**
   * Holds either a String or the ByteString read from the wire; it is volatile, so a conversion
   * cached by a getter in one thread is seen whole by other threads.
   */
  private volatile Object ucsManager_;
  /**
   * <code>required string ucsManager = 2;</code>
   * @return Whether the ucsManager field is set.
   */
  @Override
  public boolean hasUcsManager() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <code>required string ucsManager = 2;</code>
   * @return The ucsManager.
   */
  @Override
  public String getUcsManager() {
    // Decodes lazily. The decoded String replaces the bytes only when they are valid UTF-8.
    // Otherwise the bytes are kept, so serialization writes them back unchanged, and each call
    // decodes them again with replacement characters.
    Object ref = ucsManager_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        ucsManager_ = s;
      }
      return s;
    }
  }
  /**
   * <code>required string ucsManager = 2;</code>
   * @return The bytes for ucsManager.
   */
  @Override
  public ByteString
      getUcsManagerBytes() {
    // The reverse cache: a String is encoded to UTF-8 once and the ByteString is stored, so
    // repeated calls return the same bytes object.
    Object ref = ucsManager_;
    if (ref instanceof String) {
      ByteString b = ByteString.copyFromUtf8((String) ref);
      ucsManager_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int VCMANAGER_FIELD_NUMBER = 3;
  /**
   * After parsing or building, this is either an unmodifiable list or the shared empty list, so
   * getVcManagerList can hand it out directly.
   */
  private LazyStringList vcManager_;
  /**
   * <code>repeated string vcManager = 3;</code>
   * @return A list containing the vcManager.
   */
  public ProtocolStringList
      getVcManagerList() {
    return vcManager_;
  }
  /**
   * <code>repeated string vcManager = 3;</code>
   * @return The count of vcManager.
   */
  public int getVcManagerCount() {
    return vcManager_.size();
  }
  /**
   * <code>repeated string vcManager = 3;</code>
   * @param index The index of the element to return.
   * @return The vcManager at the given index.
   */
  public String getVcManager(int index) {
    return vcManager_.get(index);
  }
  /**
   * <code>repeated string vcManager = 3;</code>
   * @param index The index of the value to return.
   * @return The bytes of the vcManager at the given index.
   */
  public ByteString
      getVcManagerBytes(int index) {
    return vcManager_.getByteString(index);
  }

  /**
   * -1 means not yet computed, 0 means a required field is missing and 1 means both are present;
   * caching works because the message does not change after construction.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // Only customerId and ucsManager are checked; an empty vcManager list never makes the message
    // uninitialized.
    if (!hasCustomerId()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasUcsManager()) {
      memoizedIsInitialized = 0;
      return false;
    }
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Fields go out in field-number order and only when their presence bit is set, so an unset
    // customerId is left out rather than written as 0.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeInt32(1, customerId_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      GeneratedMessageV3.writeString(output, 2, ucsManager_);
    }
    // Each list element becomes its own tag-3 record, written from the stored raw form, whether
    // that is a String or bytes.
    for (int i = 0; i < vcManager_.size(); i++) {
      GeneratedMessageV3.writeString(output, 3, vcManager_.getRaw(i));
    }
    // Unknown fields follow the known ones, so data this class did not recognize on input is
    // reproduced on output.
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // -1 means the size is not yet computed; the cached size stays valid because no field changes
    // after construction.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      size += CodedOutputStream
        .computeInt32Size(1, customerId_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += GeneratedMessageV3.computeStringSize(2, ucsManager_);
    }
    {
      int dataSize = 0;
      for (int i = 0; i < vcManager_.size(); i++) {
        dataSize += computeStringSizeNoTag(vcManager_.getRaw(i));
      }
      size += dataSize;
      // Each element's tag (26) fits in one byte, so one byte per element is added on top of the
      // length-prefixed payloads; for elements "a" and "bc", dataSize is (1+1)+(1+2)=5, and the
      // field totals 7 bytes.
      size += 1 * getVcManagerList().size();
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
    // A message of another type falls back to the superclass comparison.
    if (!(obj instanceof UCSVCentreMapping)) {
      return super.equals(obj);
    }
    UCSVCentreMapping other = (UCSVCentreMapping) obj;

    // Presence is compared before values, so a message with customerId explicitly set to 0 differs
    // from one where customerId is unset.
    if (hasCustomerId() != other.hasCustomerId()) return false;
    if (hasCustomerId()) {
      if (getCustomerId()
          != other.getCustomerId()) return false;
    }
    if (hasUcsManager() != other.hasUcsManager()) return false;
    if (hasUcsManager()) {
      if (!getUcsManager()
          .equals(other.getUcsManager())) return false;
    }
    // Lists compare element by element in order, and unknown fields must also match, so two
    // messages that differ only in an unrecognized field are unequal.
    if (!getVcManagerList()
        .equals(other.getVcManagerList())) return false;
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 stands for not yet computed. The hash mixes in the descriptor, then each present field's
    // number and value using fixed primes, so it follows the same fields that equals checks.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasCustomerId()) {
      hash = (37 * hash) + CUSTOMERID_FIELD_NUMBER;
      hash = (53 * hash) + getCustomerId();
    }
    if (hasUcsManager()) {
      hash = (37 * hash) + UCSMANAGER_FIELD_NUMBER;
      hash = (53 * hash) + getUcsManager().hashCode();
    }
    // An empty list adds nothing, which matches equals treating two empty lists as equal.
    if (getVcManagerCount() > 0) {
      hash = (37 * hash) + VCMANAGER_FIELD_NUMBER;
      hash = (53 * hash) + getVcManagerList().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * The buffer, byte-string and array overloads delegate to PARSER's parseFrom, which throws
   * InvalidProtocolBufferException when a required field is missing.
   */
  public static UCSVCentreMapping parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static UCSVCentreMapping parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static UCSVCentreMapping parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static UCSVCentreMapping parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static UCSVCentreMapping parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static UCSVCentreMapping parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * The stream overloads go through helpers that let an IOException from the stream itself pass
   * through instead of staying wrapped.
   */
  public static UCSVCentreMapping parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static UCSVCentreMapping parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix and then exactly that many bytes, so several messages can be read
   * one after another from one stream.
   */
  public static UCSVCentreMapping parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static UCSVCentreMapping parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static UCSVCentreMapping parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static UCSVCentreMapping parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(UCSVCentreMapping prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // For the default instance there are no set fields to copy, so a plain empty Builder is
    // returned without a merge.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // The parent is told about changes made through this builder, which is used when this message
    // sits inside another builder.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code com.pelvanix.programs.cisco.UCSVCentreMapping}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:com.pelvanix.programs.cisco.UCSVCentreMapping)
      UCSVCentreMappingOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return UCSVCentreMappingProtos.internal_static_com_pelvanix_programs_cisco_UCSVCentreMapping_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return UCSVCentreMappingProtos.internal_static_com_pelvanix_programs_cisco_UCSVCentreMapping_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              UCSVCentreMapping.class, Builder.class);
    }

    // Construct using com.pelvanix.programs.cisco.UCSVCentreMapping.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      if (UCSVCentreMapping.alwaysUseFieldBuilders) {
      }
    }
    @Override
    public Builder clear() {
      // Each field returns to its default and loses its presence bit; vcManager_ goes back to the
      // shared empty list with its ownership bit cleared, so the next add makes a new copy.
      super.clear();
      customerId_ = 0;
      bitField0_ = (bitField0_ & ~0x00000001);
      ucsManager_ = "";
      bitField0_ = (bitField0_ & ~0x00000002);
      vcManager_ = LazyStringArrayList.EMPTY;
      bitField0_ = (bitField0_ & ~0x00000004);
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return UCSVCentreMappingProtos.internal_static_com_pelvanix_programs_cisco_UCSVCentreMapping_descriptor;
    }

    @Override
    public UCSVCentreMapping getDefaultInstanceForType() {
      return UCSVCentreMapping.getDefaultInstance();
    }

    @Override
    public UCSVCentreMapping build() {
      // Throws when customerId or ucsManager was never set; buildPartial skips this check.
      UCSVCentreMapping result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public UCSVCentreMapping buildPartial() {
      UCSVCentreMapping result = new UCSVCentreMapping(this);
      // The builder's 0x1 and 0x2 bits carry over unchanged, while the builder-only bit 0x4 is
      // never copied into the message.
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.customerId_ = customerId_;
        to_bitField0_ |= 0x00000001;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        to_bitField0_ |= 0x00000002;
      }
      // The value is copied even when its presence bit is clear, so the message holds the ""
      // default rather than null.
      result.ucsManager_ = ucsManager_;
      // Freezing the list and dropping ownership lets the message and builder share one
      // unmodifiable list; a later edit in the builder copies it first through
      // ensureVcManagerIsMutable, so the built message does not change.
      if (((bitField0_ & 0x00000004) != 0)) {
        vcManager_ = vcManager_.getUnmodifiableView();
        bitField0_ = (bitField0_ & ~0x00000004);
      }
      result.vcManager_ = vcManager_;
      result.bitField0_ = to_bitField0_;
      onBuilt();
      return result;
    }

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
    @Override
    public Builder mergeFrom(Message other) {
      // Messages of this type use the field-by-field merge below; other types go through the
      // superclass's reflective merge.
      if (other instanceof UCSVCentreMapping) {
        return mergeFrom((UCSVCentreMapping)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(UCSVCentreMapping other) {
      // The default instance has nothing set, so merging it would change nothing.
      if (other == UCSVCentreMapping.getDefaultInstance()) return this;
      // Singular fields that are set in other overwrite this builder's values; unset ones leave
      // this builder's values in place.
      if (other.hasCustomerId()) {
        setCustomerId(other.getCustomerId());
      }
      if (other.hasUcsManager()) {
        bitField0_ |= 0x00000002;
        // Copies the stored object as it is, String or ByteString, so no UTF-8 decoding happens
        // during a merge.
        ucsManager_ = other.ucsManager_;
        onChanged();
      }
      // Lists concatenate: this builder's ["a"] merged with other's ["b"] gives ["a","b"]. When
      // this builder's list is empty, it adopts other's unmodifiable list and clears ownership, so
      // any copy waits until the next edit.
      if (!other.vcManager_.isEmpty()) {
        if (vcManager_.isEmpty()) {
          vcManager_ = other.vcManager_;
          bitField0_ = (bitField0_ & ~0x00000004);
        } else {
          ensureVcManagerIsMutable();
          vcManager_.addAll(other.vcManager_);
        }
        onChanged();
      }
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      if (!hasCustomerId()) {
        return false;
      }
      if (!hasUcsManager()) {
        return false;
      }
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      // Even when parsing fails partway, the fields read before the error are merged into this
      // builder before the exception leaves, and the underlying IOException is rethrown unwrapped.
      UCSVCentreMapping parsedMessage = null;
      try {
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        parsedMessage = (UCSVCentreMapping) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * Builder presence bits: 0x1 for customerId, 0x2 for ucsManager, and 0x4 meaning vcManager_ is
     * a list this builder owns and may change in place.
     */
    private int bitField0_;

    private int customerId_ ;
    /**
     * <code>required int32 customerId = 1;</code>
     * @return Whether the customerId field is set.
     */
    @Override
    public boolean hasCustomerId() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>required int32 customerId = 1;</code>
     * @return The customerId.
     */
    @Override
    public int getCustomerId() {
      return customerId_;
    }
    /**
     * <code>required int32 customerId = 1;</code>
     * @param value The customerId to set.
     * @return This builder for chaining.
     */
    public Builder setCustomerId(int value) {
      bitField0_ |= 0x00000001;
      customerId_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>required int32 customerId = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearCustomerId() {
      bitField0_ = (bitField0_ & ~0x00000001);
      customerId_ = 0;
      onChanged();
      return this;
    }

    /**
     * Starts as the empty string, so getUcsManager returns "" rather than null before any set.
     */
    private Object ucsManager_ = "";
    /**
     * <code>required string ucsManager = 2;</code>
     * @return Whether the ucsManager field is set.
     */
    public boolean hasUcsManager() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>required string ucsManager = 2;</code>
     * @return The ucsManager.
     */
    public String getUcsManager() {
      Object ref = ucsManager_;
      if (!(ref instanceof String)) {
        ByteString bs =
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          ucsManager_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>required string ucsManager = 2;</code>
     * @return The bytes for ucsManager.
     */
    public ByteString
        getUcsManagerBytes() {
      Object ref = ucsManager_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8(
            (String) ref);
        ucsManager_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>required string ucsManager = 2;</code>
     * @param value The ucsManager to set.
     * @return This builder for chaining.
     */
    public Builder setUcsManager(
        String value) {
      // The null check comes before the presence bit changes, so a rejected call leaves the
      // builder as it was.
      if (value == null) { throw new NullPointerException(); }
      bitField0_ |= 0x00000002;
      ucsManager_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>required string ucsManager = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearUcsManager() {
      bitField0_ = (bitField0_ & ~0x00000002);
      // Resets to the default instance's value, which is the empty string.
      ucsManager_ = getDefaultInstance().getUcsManager();
      onChanged();
      return this;
    }
    /**
     * <code>required string ucsManager = 2;</code>
     * @param value The bytes for ucsManager to set.
     * @return This builder for chaining.
     */
    public Builder setUcsManagerBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      bitField0_ |= 0x00000002;
      ucsManager_ = value;
      onChanged();
      return this;
    }

    private LazyStringList vcManager_ = LazyStringArrayList.EMPTY;
    /**
     * Copy-on-write: before any in-place change, a shared or unmodifiable list is copied into a
     * new LazyStringArrayList owned by this builder, and bit 0x4 marks the copy so later edits
     * skip the copy step.
     */
    private void ensureVcManagerIsMutable() {
      if (!((bitField0_ & 0x00000004) != 0)) {
        vcManager_ = new LazyStringArrayList(vcManager_);
        bitField0_ |= 0x00000004;
      }
    }
    /**
     * <code>repeated string vcManager = 3;</code>
     * @return A list containing the vcManager.
     */
    public ProtocolStringList
        getVcManagerList() {
      // Returns a read-only view, so callers cannot change the builder's list except through its
      // setters.
      return vcManager_.getUnmodifiableView();
    }
    /**
     * <code>repeated string vcManager = 3;</code>
     * @return The count of vcManager.
     */
    public int getVcManagerCount() {
      return vcManager_.size();
    }
    /**
     * <code>repeated string vcManager = 3;</code>
     * @param index The index of the element to return.
     * @return The vcManager at the given index.
     */
    public String getVcManager(int index) {
      return vcManager_.get(index);
    }
    /**
     * <code>repeated string vcManager = 3;</code>
     * @param index The index of the value to return.
     * @return The bytes of the vcManager at the given index.
     */
    public ByteString
        getVcManagerBytes(int index) {
      return vcManager_.getByteString(index);
    }
    /**
     * <code>repeated string vcManager = 3;</code>
     * @param index The index to set the value at.
     * @param value The vcManager to set.
     * @return This builder for chaining.
     */
    public Builder setVcManager(
        int index, String value) {
      // The index must already exist in the list; the list is made owned first, so a list shared
      // with a built message is left untouched.
      if (value == null) { throw new NullPointerException(); }
      ensureVcManagerIsMutable();
      vcManager_.set(index, value);
      onChanged();
      return this;
    }
    /**
     * <code>repeated string vcManager = 3;</code>
     * @param value The vcManager to add.
     * @return This builder for chaining.
     */
    public Builder addVcManager(
        String value) {
      if (value == null) { throw new NullPointerException(); }
      ensureVcManagerIsMutable();
      vcManager_.add(value);
      onChanged();
      return this;
    }
    /**
     * <code>repeated string vcManager = 3;</code>
     * @param values The vcManager to add.
     * @return This builder for chaining.
     */
    public Builder addAllVcManager(
        Iterable<String> values) {
      // Appends the values in iteration order after making the list owned.
      ensureVcManagerIsMutable();
      AbstractMessageLite.Builder.addAll(
          values, vcManager_);
      onChanged();
      return this;
    }
    /**
     * <code>repeated string vcManager = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearVcManager() {
      // Replaces the list with the shared empty instance instead of clearing it in place, because
      // the current list may be shared with a built message.
      vcManager_ = LazyStringArrayList.EMPTY;
      bitField0_ = (bitField0_ & ~0x00000004);
      onChanged();
      return this;
    }
    /**
     * <code>repeated string vcManager = 3;</code>
     * @param value The bytes of the vcManager to add.
     * @return This builder for chaining.
     */
    public Builder addVcManagerBytes(
        ByteString value) {
      // Adds the raw bytes without checking UTF-8; getVcManager decodes them when read.
      if (value == null) { throw new NullPointerException(); }
      ensureVcManagerIsMutable();
      vcManager_.add(value);
      onChanged();
      return this;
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


    // @@protoc_insertion_point(builder_scope:com.pelvanix.programs.cisco.UCSVCentreMapping)
  }

  // @@protoc_insertion_point(class_scope:com.pelvanix.programs.cisco.UCSVCentreMapping)
  private static final UCSVCentreMapping DEFAULT_INSTANCE;
  static {
    // Has no fields set; getDefaultInstance, toBuilder and Builder.mergeFrom compare other
    // messages against it by identity.
    DEFAULT_INSTANCE = new UCSVCentreMapping();
  }

  public static UCSVCentreMapping getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Single shared parser; parsePartialFrom returns a message without checking required fields,
   * while the library's parseFrom methods on it do check them.
   */
  @Deprecated public static final Parser<UCSVCentreMapping>
      PARSER = new AbstractParser<UCSVCentreMapping>() {
    @Override
    public UCSVCentreMapping parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return new UCSVCentreMapping(input, extensionRegistry);
    }
  };

  public static Parser<UCSVCentreMapping> parser() {
    return PARSER;
  }

  @Override
  public Parser<UCSVCentreMapping> getParserForType() {
    return PARSER;
  }

  @Override
  public UCSVCentreMapping getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
