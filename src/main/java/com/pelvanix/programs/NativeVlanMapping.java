/*
 * Holds a protocol buffers message with a required int32 customer id (field 1), a repeated list of
 * DvpgVlanMapping entries (field 2), and any unrecognized fields kept from the input. Bytes come
 * in through the static parseFrom overloads, which all go through PARSER to the private stream
 * constructor; that constructor reads tags into the fields and then freezes the list. Messages are
 * built in the nested Builder with setters and merges, and buildPartial copies the fields into a
 * new read-only message. In both classes, bit 0x1 of bitField0_ records whether customerId is set.
 * isInitialized requires customerId and requires every list entry to be initialized, and build
 * throws when that fails.
 */
package com.pelvanix.programs;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public final class NativeVlanMapping extends GeneratedMessageV3
    implements
    NativeVlanMappingOrBuilder {
  private static final long serialVersionUID = 0L;
  // Use NativeVlanMapping.newBuilder() to construct.
  private NativeVlanMapping(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  /**
   * Starts with the shared immutable empty list. DEFAULT_INSTANCE and the stream constructor,
   * through this(), both begin from this state.
   */
  private NativeVlanMapping() {
    dvpgMapping_ = java.util.Collections.emptyList();
  }

  @Override
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    return new NativeVlanMapping();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  /**
   * Reads tags until readTag returns 0 at end of input, or until parseUnknownField returns false
   * at an end-group tag. A tag is the field number shifted left 3 bits, ORed with the wire type.
   * So 8 is field 1 as a varint (1<<3|0) and 18 is field 2 as a length-delimited message (2<<3|2).
   */
  private NativeVlanMapping(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    // A null registry is rejected before any input is read.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Local bit 0x2 records whether dvpgMapping_ has been swapped for a fresh ArrayList. The
    // emptyList installed by this() cannot be added to.
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // Any tag other than 0, 8 and 18 is kept in unknownFields, so writeTo later emits it
          // again unchanged.
          default: {
            if (!parseUnknownField(input, unknownFields,
                                   extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
          case 8: {
            // If field 1 appears more than once, each read overwrites customerId_, so the last
            // value wins.
            bitField0_ |= 0x00000001;
            customerId_ = input.readInt32();
            break;
          }
          case 18: {
            // The first field-2 entry replaces the immutable empty list with an ArrayList. Later
            // entries append in the order they appear on the wire.
            if (!((mutable_bitField0_ & 0x00000002) != 0)) {
              dvpgMapping_ = new java.util.ArrayList<DvpgVlanMapping>();
              mutable_bitField0_ |= 0x00000002;
            }
            dvpgMapping_.add(
                input.readMessage(DvpgVlanMapping.PARSER, extensionRegistry));
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      throw new InvalidProtocolBufferException(e)
          .setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure alike, so even a partial message ends with a read-only list
      // and a built unknown-field set.
      if (((mutable_bitField0_ & 0x00000002) != 0)) {
        dvpgMapping_ = java.util.Collections.unmodifiableList(dvpgMapping_);
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    return com.pelvanix.programs.NativeVlanMappingProtos.internal_static_com_pelvanix_programs_NativeVlanMapping_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return com.pelvanix.programs.NativeVlanMappingProtos.internal_static_com_pelvanix_programs_NativeVlanMapping_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            com.pelvanix.programs.NativeVlanMapping.class, com.pelvanix.programs.NativeVlanMapping.Builder.class);
  }

  /**
   * Only bit 0x1 is used here; it tells an explicitly set customerId of 0 apart from an unset one.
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

  public static final int DVPGMAPPING_FIELD_NUMBER = 2;
  private List<DvpgVlanMapping> dvpgMapping_;
  /**
   * <code>repeated DvpgVlanMapping dvpgMapping = 2;</code>
   */
  @Override
  public List<DvpgVlanMapping> getDvpgMappingList() {
    // Returns the internal list itself without copying; the same list serves both list getters.
    return dvpgMapping_;
  }
  /**
   * <code>repeated DvpgVlanMapping dvpgMapping = 2;</code>
   */
  @Override
  public List<? extends DvpgVlanMappingOrBuilder>
      getDvpgMappingOrBuilderList() {
    return dvpgMapping_;
  }
  /**
   * <code>repeated DvpgVlanMapping dvpgMapping = 2;</code>
   */
  @Override
  public int getDvpgMappingCount() {
    return dvpgMapping_.size();
  }
  /**
   * <code>repeated DvpgVlanMapping dvpgMapping = 2;</code>
   */
  @Override
  public DvpgVlanMapping getDvpgMapping(int index) {
    return dvpgMapping_.get(index);
  }
  /**
   * <code>repeated DvpgVlanMapping dvpgMapping = 2;</code>
   */
  @Override
  public DvpgVlanMappingOrBuilder getDvpgMappingOrBuilder(
      int index) {
    return dvpgMapping_.get(index);
  }

  /**
   * Caches the check result: -1 means not yet computed, 0 means false, 1 means true. Caching holds
   * because the message's fields do not change after construction.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    if (!hasCustomerId()) {
      memoizedIsInitialized = 0;
      return false;
    }
    // Checks each nested entry in order and stops at the first one that is not initialized.
    for (int i = 0; i < getDvpgMappingCount(); i++) {
      if (!getDvpgMapping(i).isInitialized()) {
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
    // Output order is always field 1, then each list entry as a length-delimited field 2 in list
    // order, then unknown fields, whatever order the input had. An unset customerId writes
    // nothing.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeInt32(1, customerId_);
    }
    for (int i = 0; i < dvpgMapping_.size(); i++) {
      output.writeMessage(2, dvpgMapping_.get(i));
    }
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize is -1 until computed. Example: customerId 5 with no entries gives
    // computeInt32Size(1, 5) = 1 tag byte + 1 value byte = 2. A negative customerId such as -1 is
    // sign-extended to a 10-byte varint, giving 11.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      size += CodedOutputStream
        .computeInt32Size(1, customerId_);
    }
    for (int i = 0; i < dvpgMapping_.size(); i++) {
      size += CodedOutputStream
        .computeMessageSize(2, dvpgMapping_.get(i));
    }
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    // Another message type is handed to the superclass. For this type, presence of customerId must
    // match before its value is compared. The lists are compared element by element in order, and
    // unknown fields must also be equal.
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof com.pelvanix.programs.NativeVlanMapping)) {
      return super.equals(obj);
    }
    com.pelvanix.programs.NativeVlanMapping other = (com.pelvanix.programs.NativeVlanMapping) obj;

    if (hasCustomerId() != other.hasCustomerId()) return false;
    if (hasCustomerId()) {
      if (getCustomerId()
          != other.getCustomerId()) return false;
    }
    if (!getDvpgMappingList()
        .equals(other.getDvpgMappingList())) return false;
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // A memoizedHashCode of 0 means not yet computed. Each set field mixes in its field number
    // before its value, so the same number in different fields hashes differently. An empty list
    // adds nothing, which matches equals treating all empty lists as equal.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasCustomerId()) {
      hash = (37 * hash) + CUSTOMERID_FIELD_NUMBER;
      hash = (53 * hash) + getCustomerId();
    }
    if (getDvpgMappingCount() > 0) {
      hash = (37 * hash) + DVPGMAPPING_FIELD_NUMBER;
      hash = (53 * hash) + getDvpgMappingList().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Every byte-source overload delegates to PARSER. The library's parseFrom also checks required
   * fields, so input without customerId is rejected with InvalidProtocolBufferException.
   */
  public static com.pelvanix.programs.NativeVlanMapping parseFrom(
      java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.pelvanix.programs.NativeVlanMapping parseFrom(
      java.nio.ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.pelvanix.programs.NativeVlanMapping parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.pelvanix.programs.NativeVlanMapping parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.pelvanix.programs.NativeVlanMapping parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.pelvanix.programs.NativeVlanMapping parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * The stream variants use parseWithIOException, so read failures from the stream surface as
   * IOException rather than wrapped parse errors.
   */
  public static com.pelvanix.programs.NativeVlanMapping parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static com.pelvanix.programs.NativeVlanMapping parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix and then exactly that many bytes, so several messages can follow
   * each other on one stream.
   */
  public static com.pelvanix.programs.NativeVlanMapping parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static com.pelvanix.programs.NativeVlanMapping parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static com.pelvanix.programs.NativeVlanMapping parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static com.pelvanix.programs.NativeVlanMapping parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  /**
   * toBuilder on DEFAULT_INSTANCE takes the short path below, so this yields an empty Builder.
   */
  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  /**
   * Copies the prototype's set fields and list entries into a fresh builder through the typed
   * mergeFrom.
   */
  public static Builder newBuilder(com.pelvanix.programs.NativeVlanMapping prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance has nothing to copy, so merging it is skipped.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  /**
   * Used when this message sits inside another message's builder, so that edits here can notify
   * the parent builder through the parent.
   */
  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Keeps the list in one of two forms: as the plain dvpgMapping_ list, or inside
   * dvpgMappingBuilder_. Once the field builder exists, dvpgMapping_ is null, and each list method
   * branches on dvpgMappingBuilder_ == null to pick the live form.
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      com.pelvanix.programs.NativeVlanMappingOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return com.pelvanix.programs.NativeVlanMappingProtos.internal_static_com_pelvanix_programs_NativeVlanMapping_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return com.pelvanix.programs.NativeVlanMappingProtos.internal_static_com_pelvanix_programs_NativeVlanMapping_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              com.pelvanix.programs.NativeVlanMapping.class, com.pelvanix.programs.NativeVlanMapping.Builder.class);
    }

    // Construct using NativeVlanMapping.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    /**
     * When the library flag alwaysUseFieldBuilders is set, the list's field builder is created at
     * once instead of lazily.
     */
    private void maybeForceBuilderInitialization() {
      if (com.pelvanix.programs.NativeVlanMapping.alwaysUseFieldBuilders) {
        getDvpgMappingFieldBuilder();
      }
    }
    /**
     * An existing field builder is emptied rather than dropped, so the builder stays in
     * field-builder mode after clear.
     */
    @Override
    public Builder clear() {
      super.clear();
      customerId_ = 0;
      bitField0_ = (bitField0_ & ~0x00000001);
      if (dvpgMappingBuilder_ == null) {
        dvpgMapping_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000002);
      } else {
        dvpgMappingBuilder_.clear();
      }
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return com.pelvanix.programs.NativeVlanMappingProtos.internal_static_com_pelvanix_programs_NativeVlanMapping_descriptor;
    }

    @Override
    public com.pelvanix.programs.NativeVlanMapping getDefaultInstanceForType() {
      return com.pelvanix.programs.NativeVlanMapping.getDefaultInstance();
    }

    /**
     * Unlike buildPartial, this throws when customerId is unset or any entry fails its own
     * isInitialized.
     */
    @Override
    public com.pelvanix.programs.NativeVlanMapping build() {
      com.pelvanix.programs.NativeVlanMapping result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    /**
     * The result only ever gets bit 0x1, because bit 0x2 describes list ownership inside the
     * builder. The list is wrapped read-only and bit 0x2 is cleared. A later edit in this builder
     * then copies first instead of changing the list the built message now holds.
     */
    @Override
    public com.pelvanix.programs.NativeVlanMapping buildPartial() {
      com.pelvanix.programs.NativeVlanMapping result = new com.pelvanix.programs.NativeVlanMapping(this);
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.customerId_ = customerId_;
        to_bitField0_ |= 0x00000001;
      }
      if (dvpgMappingBuilder_ == null) {
        if (((bitField0_ & 0x00000002) != 0)) {
          dvpgMapping_ = java.util.Collections.unmodifiableList(dvpgMapping_);
          bitField0_ = (bitField0_ & ~0x00000002);
        }
        result.dvpgMapping_ = dvpgMapping_;
      } else {
        result.dvpgMapping_ = dvpgMappingBuilder_.build();
      }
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
    /**
     * A message of the same type takes the typed path below; any other message is merged field by
     * field through the superclass.
     */
    @Override
    public Builder mergeFrom(Message other) {
      if (other instanceof com.pelvanix.programs.NativeVlanMapping) {
        return mergeFrom((com.pelvanix.programs.NativeVlanMapping)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    /**
     * Merging the default instance changes nothing. customerId is overwritten only when other has
     * it set. Other's entries are appended after existing ones: [a] merged with [b, c] gives [a,
     * b, c]. When this list is empty, other's list is shared by reference and bit 0x2 is cleared,
     * so a later add copies it first.
     */
    public Builder mergeFrom(com.pelvanix.programs.NativeVlanMapping other) {
      if (other == com.pelvanix.programs.NativeVlanMapping.getDefaultInstance()) return this;
      if (other.hasCustomerId()) {
        setCustomerId(other.getCustomerId());
      }
      if (dvpgMappingBuilder_ == null) {
        if (!other.dvpgMapping_.isEmpty()) {
          if (dvpgMapping_.isEmpty()) {
            dvpgMapping_ = other.dvpgMapping_;
            bitField0_ = (bitField0_ & ~0x00000002);
          } else {
            ensureDvpgMappingIsMutable();
            dvpgMapping_.addAll(other.dvpgMapping_);
          }
          onChanged();
        }
      } else {
        if (!other.dvpgMapping_.isEmpty()) {
          // An empty field builder is discarded so that other's list can be adopted by reference.
          // A new field builder is created again only when alwaysUseFieldBuilders is set.
          if (dvpgMappingBuilder_.isEmpty()) {
            dvpgMappingBuilder_.dispose();
            dvpgMappingBuilder_ = null;
            dvpgMapping_ = other.dvpgMapping_;
            bitField0_ = (bitField0_ & ~0x00000002);
            dvpgMappingBuilder_ = 
              com.pelvanix.programs.NativeVlanMapping.alwaysUseFieldBuilders ?
                 getDvpgMappingFieldBuilder() : null;
          } else {
            dvpgMappingBuilder_.addAllMessages(other.dvpgMapping_);
          }
        }
      }
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    /**
     * Not cached, because the builder's fields can change between calls.
     */
    @Override
    public final boolean isInitialized() {
      if (!hasCustomerId()) {
        return false;
      }
      for (int i = 0; i < getDvpgMappingCount(); i++) {
        if (!getDvpgMapping(i).isInitialized()) {
          return false;
        }
      }
      return true;
    }

    /**
     * parsePartialFrom does not require customerId. On a parse error, the finally block still
     * merges the partial message before the exception is rethrown, so this builder can hold partly
     * merged data afterwards. unwrapIOException rethrows the stream's own IOException when the
     * failure came from the stream.
     */
    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      com.pelvanix.programs.NativeVlanMapping parsedMessage = null;
      try {
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        parsedMessage = (com.pelvanix.programs.NativeVlanMapping) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * Bit 0x1 means customerId is set. Bit 0x2 means dvpgMapping_ is an ArrayList this builder may
     * change in place.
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

      // Any int is accepted, including 0 and negative values; the presence bit is set in every
      // case.
      customerId_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>required int32 customerId = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearCustomerId() {
      // Clears presence as well as the value, so build fails until setCustomerId is called again.
      bitField0_ = (bitField0_ & ~0x00000001);
      customerId_ = 0;
      onChanged();
      return this;
    }

    /**
     * Starts as the shared immutable empty list, with bit 0x2 clear.
     */
    private List<DvpgVlanMapping> dvpgMapping_ =
      java.util.Collections.emptyList();
    /**
     * Copy-on-write: the first edit copies the current entries into a new ArrayList and sets bit
     * 0x2. Later edits go straight to that copy, so lists shared with built messages or merged
     * from other messages are never changed.
     */
    private void ensureDvpgMappingIsMutable() {
      if (!((bitField0_ & 0x00000002) != 0)) {
        dvpgMapping_ = new java.util.ArrayList<DvpgVlanMapping>(dvpgMapping_);
        bitField0_ |= 0x00000002;
       }
    }

    /**
     * Null while the list lives in dvpgMapping_. It is created by getDvpgMappingFieldBuilder, and
     * from then on it holds the entries.
     */
    private RepeatedFieldBuilderV3<
        DvpgVlanMapping, DvpgVlanMapping.Builder, DvpgVlanMappingOrBuilder> dvpgMappingBuilder_;

    /**
     * <code>repeated DvpgVlanMapping dvpgMapping = 2;</code>
     */
    public List<DvpgVlanMapping> getDvpgMappingList() {
      if (dvpgMappingBuilder_ == null) {
        // A read-only wrapper, so callers cannot edit the builder's list through it.
        return java.util.Collections.unmodifiableList(dvpgMapping_);
      } else {
        return dvpgMappingBuilder_.getMessageList();
      }
    }
    /**
     * <code>repeated DvpgVlanMapping dvpgMapping = 2;</code>
     */
    public int getDvpgMappingCount() {
      if (dvpgMappingBuilder_ == null) {
        return dvpgMapping_.size();
      } else {
        return dvpgMappingBuilder_.getCount();
      }
    }
    /**
     * <code>repeated DvpgVlanMapping dvpgMapping = 2;</code>
     */
    public DvpgVlanMapping getDvpgMapping(int index) {
      if (dvpgMappingBuilder_ == null) {
        return dvpgMapping_.get(index);
      } else {
        return dvpgMappingBuilder_.getMessage(index);
      }
    }
    /**
     * <code>repeated DvpgVlanMapping dvpgMapping = 2;</code>
     */
    public Builder setDvpgMapping(
        int index, DvpgVlanMapping value) {
      if (dvpgMappingBuilder_ == null) {
        // In list mode a null entry is refused here, before the list is copied or changed.
        if (value == null) {
          throw new NullPointerException();
        }
        ensureDvpgMappingIsMutable();
        // Replaces the entry at index; an index outside 0 to size-1 makes the ArrayList throw
        // IndexOutOfBoundsException.
        dvpgMapping_.set(index, value);
        onChanged();
      } else {
        dvpgMappingBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated DvpgVlanMapping dvpgMapping = 2;</code>
     */
    public Builder setDvpgMapping(
        int index, DvpgVlanMapping.Builder builderForValue) {
      if (dvpgMappingBuilder_ == null) {
        ensureDvpgMappingIsMutable();
        // The stored entry is whatever builderForValue.build() returns at the moment of this call.
        dvpgMapping_.set(index, builderForValue.build());
        onChanged();
      } else {
        dvpgMappingBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated DvpgVlanMapping dvpgMapping = 2;</code>
     */
    public Builder addDvpgMapping(DvpgVlanMapping value) {
      if (dvpgMappingBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureDvpgMappingIsMutable();
        // Appends at the end, after any entries that came from parsing or merging.
        dvpgMapping_.add(value);
        onChanged();
      } else {
        dvpgMappingBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     * <code>repeated DvpgVlanMapping dvpgMapping = 2;</code>
     */
    public Builder addDvpgMapping(
        int index, DvpgVlanMapping value) {
      if (dvpgMappingBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureDvpgMappingIsMutable();
        // Inserts at index and shifts later entries up by one; index may equal size to append.
        dvpgMapping_.add(index, value);
        onChanged();
      } else {
        dvpgMappingBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated DvpgVlanMapping dvpgMapping = 2;</code>
     */
    public Builder addDvpgMapping(
        DvpgVlanMapping.Builder builderForValue) {
      if (dvpgMappingBuilder_ == null) {
        ensureDvpgMappingIsMutable();
        dvpgMapping_.add(builderForValue.build());
        onChanged();
      } else {
        dvpgMappingBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated DvpgVlanMapping dvpgMapping = 2;</code>
     */
    public Builder addDvpgMapping(
        int index, DvpgVlanMapping.Builder builderForValue) {
      if (dvpgMappingBuilder_ == null) {
        ensureDvpgMappingIsMutable();
        dvpgMapping_.add(index, builderForValue.build());
        onChanged();
      } else {
        dvpgMappingBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated DvpgVlanMapping dvpgMapping = 2;</code>
     */
    public Builder addAllDvpgMapping(
        Iterable<? extends DvpgVlanMapping> values) {
      if (dvpgMappingBuilder_ == null) {
        ensureDvpgMappingIsMutable();
        // Adds the values in iteration order after the existing entries.
        com.google.protobuf.AbstractMessageLite.Builder.addAll(
            values, dvpgMapping_);
        onChanged();
      } else {
        dvpgMappingBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <code>repeated DvpgVlanMapping dvpgMapping = 2;</code>
     */
    public Builder clearDvpgMapping() {
      if (dvpgMappingBuilder_ == null) {
        // Drops back to the shared empty list without copying, so the next edit allocates a fresh
        // ArrayList.
        dvpgMapping_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000002);
        onChanged();
      } else {
        dvpgMappingBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>repeated DvpgVlanMapping dvpgMapping = 2;</code>
     */
    public Builder removeDvpgMapping(int index) {
      // Later entries shift down by one: remove(0) on [a, b] leaves [b].
      if (dvpgMappingBuilder_ == null) {
        ensureDvpgMappingIsMutable();
        dvpgMapping_.remove(index);
        onChanged();
      } else {
        dvpgMappingBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <code>repeated DvpgVlanMapping dvpgMapping = 2;</code>
     */
    public DvpgVlanMapping.Builder getDvpgMappingBuilder(
        int index) {
      // Switches this builder into field-builder mode for good. Edits made to the returned nested
      // builder show up in the next build.
      return getDvpgMappingFieldBuilder().getBuilder(index);
    }
    /**
     * <code>repeated DvpgVlanMapping dvpgMapping = 2;</code>
     */
    public DvpgVlanMappingOrBuilder getDvpgMappingOrBuilder(
        int index) {
      if (dvpgMappingBuilder_ == null) {
        // In list mode the stored message itself serves as the read-only view.
        return dvpgMapping_.get(index);  } else {
        return dvpgMappingBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <code>repeated DvpgVlanMapping dvpgMapping = 2;</code>
     */
    public List<? extends DvpgVlanMappingOrBuilder>
         getDvpgMappingOrBuilderList() {
      if (dvpgMappingBuilder_ != null) {
        return dvpgMappingBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(dvpgMapping_);
      }
    }
    /**
     * <code>repeated DvpgVlanMapping dvpgMapping = 2;</code>
     */
    public DvpgVlanMapping.Builder addDvpgMappingBuilder() {
      // Appends an entry that starts from DvpgVlanMapping's default instance and returns its
      // builder for editing in place.
      return getDvpgMappingFieldBuilder().addBuilder(
          DvpgVlanMapping.getDefaultInstance());
    }
    /**
     * <code>repeated DvpgVlanMapping dvpgMapping = 2;</code>
     */
    public DvpgVlanMapping.Builder addDvpgMappingBuilder(
        int index) {
      // Like the no-index form, but inserts at index, shifting later entries up.
      return getDvpgMappingFieldBuilder().addBuilder(
          index, DvpgVlanMapping.getDefaultInstance());
    }
    /**
     * <code>repeated DvpgVlanMapping dvpgMapping = 2;</code>
     */
    public List<DvpgVlanMapping.Builder>
         getDvpgMappingBuilderList() {
      return getDvpgMappingFieldBuilder().getBuilderList();
    }
    /**
     * Created on first use. It is handed the current list, whether this builder owns that list
     * (bit 0x2, so it knows whether it may change the list or must copy it), the parent, and the
     * current clean state. dvpgMapping_ is then nulled so the entries have a single holder.
     */
    private RepeatedFieldBuilderV3<
        DvpgVlanMapping, DvpgVlanMapping.Builder, DvpgVlanMappingOrBuilder>
        getDvpgMappingFieldBuilder() {
      if (dvpgMappingBuilder_ == null) {
        dvpgMappingBuilder_ = new RepeatedFieldBuilderV3<
            DvpgVlanMapping, DvpgVlanMapping.Builder, DvpgVlanMappingOrBuilder>(
                dvpgMapping_,
                ((bitField0_ & 0x00000002) != 0),
                getParentForChildren(),
                isClean());
        dvpgMapping_ = null;
      }
      return dvpgMappingBuilder_;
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
  }

  /**
   * Has customerId unset and an empty list, so its isInitialized is false. Builders start from it,
   * and the typed mergeFrom skips it.
   */
  private static final com.pelvanix.programs.NativeVlanMapping DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new com.pelvanix.programs.NativeVlanMapping();
  }

  public static com.pelvanix.programs.NativeVlanMapping getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Each parse builds a new message through the stream constructor. parsePartialFrom skips the
   * required-field check; parser() returns this same object.
   */
  @Deprecated public static final Parser<NativeVlanMapping>
      PARSER = new AbstractParser<NativeVlanMapping>() {
    @Override
    public NativeVlanMapping parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
        return new NativeVlanMapping(input, extensionRegistry);
    }
  };

  /**
   * Returns the same PARSER used by every static parseFrom method.
   */
  public static Parser<NativeVlanMapping> parser() {
    return PARSER;
  }

  @Override
  public Parser<NativeVlanMapping> getParserForType() {
    return PARSER;
  }

  @Override
  public com.pelvanix.programs.NativeVlanMapping getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
