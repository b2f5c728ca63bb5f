/*
 * Holds one record with three optional fields as an immutable protocol buffer message: a hardware
 * address string (field 1), an outgoing interface name string (field 2) and a 32-bit isolation id
 * (field 3). A mutable Builder constructs it. Bytes come in through the static parseFrom
 * overloads, which all go through PARSER to the private stream constructor; records go out through
 * writeTo, and getSerializedSize computes and caches their length. Message and builder each track
 * set fields in their own bitField0_, using bits 0x1, 0x2 and 0x4. Presence, not value, decides
 * what is written, compared and hashed.
 */
package com.pelvanix.programs.vf;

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
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Instances are read-only once built; their values come from Builder.buildPartial, from the stream
 * constructor, or from the shared DEFAULT_INSTANCE.
 */
public final class MacEntry extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:com.pelvanix.programs.veriflow.MacEntry)
    MacEntryOrBuilder {
private static final long serialVersionUID = 0L;
  // Use MacEntry.newBuilder() to construct.
  private MacEntry(GeneratedMessageV3.Builder<?> builder) {
    // Used by Builder.buildPartial, which then copies field values and presence bits into the new
    // instance itself; the superclass takes the builder's unknown fields.
    super(builder);
  }
  private MacEntry() {
    // Strings start as empty rather than null, so getters on an unset field and on
    // DEFAULT_INSTANCE return ""; isolationId_ keeps Java's default 0.
    hardwareAddress_ = "";
    outgoingInterfaceName_ = "";
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    // Returns a fresh empty instance with the same empty-string defaults as the no-argument
    // constructor.
    return new MacEntry();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  private MacEntry(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Runs the no-argument constructor first, so fields absent from the input keep their empty or
    // zero defaults.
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
        // readTag returns 0 at the end of input, and case 0 then ends the loop; every other tag
        // packs the field number and wire type as number*8 + type.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // Tags for fields not listed here are kept in unknownFields so writeTo can emit them
          // again; parseUnknownField returns false on an end-group tag, which stops reading this
          // message.
          default: {
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
          // Tag 10 is field 1 with wire type 2 (1*8 + 2), length-delimited bytes kept as a
          // ByteString and decoded to a String only when a getter asks.
          case 10: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000001;
            hardwareAddress_ = bs;
            break;
          }
          // Tag 18 is field 2 with wire type 2 (2*8 + 2), stored as raw bytes like field 1.
          case 18: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000002;
            outgoingInterfaceName_ = bs;
            break;
          }
          // Tag 24 is field 3 with varint wire type 0 (3*8 + 0). If a field appears twice, the
          // later value overwrites the earlier one, as it also does in cases 10 and 18.
          case 24: {
            bitField0_ |= 0x00000004;
            isolationId_ = input.readInt32();
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // The partly filled message rides on the exception, so callers such as Builder.mergeFrom can
      // keep what was read before the failure.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Other I/O errors are wrapped, so this constructor only throws
      // InvalidProtocolBufferException.
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and failure alike, so even an unfinished message has a non-null unknown
      // field set.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    return GenericVfNsxtModel.internal_static_com_pelvanix_programs_veriflow_MacEntry_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return GenericVfNsxtModel.internal_static_com_pelvanix_programs_veriflow_MacEntry_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            MacEntry.class, MacEntry.Builder.class);
  }

  /**
   * Presence bits: 0x1 hardwareAddress, 0x2 outgoingInterfaceName, 0x4 isolationId. A field can be
   * set while holding its default, e.g. isolationId 0 with bit 0x4 on.
   */
  private int bitField0_;
  public static final int HARDWAREADDRESS_FIELD_NUMBER = 1;
  /**
   * Holds either a String or a ByteString; the getters swap one for the other in place, and
   * volatile makes the swapped reference visible to other threads reading the same message.
   */
  private volatile Object hardwareAddress_;
  /**
   * <code>optional string hardwareAddress = 1;</code>
   * @return Whether the hardwareAddress field is set.
   */
  public boolean hasHardwareAddress() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>optional string hardwareAddress = 1;</code>
   * @return The hardwareAddress.
   */
  public String getHardwareAddress() {
    // A ByteString is decoded once, and the String is cached only if the bytes are valid UTF-8.
    // For invalid bytes toStringUtf8 substitutes replacement characters, the raw bytes stay
    // stored, and every call decodes again, so writeTo still emits the original bytes.
    Object ref = hardwareAddress_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        hardwareAddress_ = s;
      }
      return s;
    }
  }
  /**
   * <code>optional string hardwareAddress = 1;</code>
   * @return The bytes for hardwareAddress.
   */
  public ByteString
      getHardwareAddressBytes() {
    // Encodes a cached String to UTF-8 and stores the ByteString, so later calls and serialization
    // reuse it; the next getHardwareAddress turns it back into a String.
    Object ref = hardwareAddress_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      hardwareAddress_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int OUTGOINGINTERFACENAME_FIELD_NUMBER = 2;
  /**
   * Same String-or-ByteString storage and lazy in-place conversion as hardwareAddress_, under
   * presence bit 0x2.
   */
  private volatile Object outgoingInterfaceName_;
  /**
   * <code>optional string outgoingInterfaceName = 2;</code>
   * @return Whether the outgoingInterfaceName field is set.
   */
  public boolean hasOutgoingInterfaceName() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <code>optional string outgoingInterfaceName = 2;</code>
   * @return The outgoingInterfaceName.
   */
  public String getOutgoingInterfaceName() {
    Object ref = outgoingInterfaceName_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        outgoingInterfaceName_ = s;
      }
      return s;
    }
  }
  /**
   * <code>optional string outgoingInterfaceName = 2;</code>
   * @return The bytes for outgoingInterfaceName.
   */
  public ByteString
      getOutgoingInterfaceNameBytes() {
    Object ref = outgoingInterfaceName_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      outgoingInterfaceName_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int ISOLATIONID_FIELD_NUMBER = 3;
  /**
   * Meaningful only when bit 0x4 is set; otherwise it stays 0.
   */
  private int isolationId_;
  /**
   * <code>optional int32 isolationId = 3;</code>
   * @return Whether the isolationId field is set.
   */
  public boolean hasIsolationId() {
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   * <code>optional int32 isolationId = 3;</code>
   * @return The isolationId.
   */
  public int getIsolationId() {
    return isolationId_;
  }

  /**
   * -1 means not yet computed, 1 means true, 0 means false.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // No field is required, so the check always ends true and is cached.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Fields are written in field-number order and only when their presence bit is set; unknown
    // fields kept from parsing come last.
    if (((bitField0_ & 0x00000001) != 0)) {
      GeneratedMessageV3.writeString(output, 1, hardwareAddress_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      GeneratedMessageV3.writeString(output, 2, outgoingInterfaceName_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      output.writeInt32(3, isolationId_);
    }
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize starts at -1; the message cannot change, so the first computed size stays
    // correct.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    // For hardwareAddress "ab": one tag byte, one length byte and two data bytes, 4 in total. An
    // isolationId of 5 adds 2 bytes; a negative isolationId takes a ten-byte varint plus its tag,
    // 11 bytes.
    if (((bitField0_ & 0x00000001) != 0)) {
      size += GeneratedMessageV3.computeStringSize(1, hardwareAddress_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += GeneratedMessageV3.computeStringSize(2, outgoingInterfaceName_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      size += CodedOutputStream
        .computeInt32Size(3, isolationId_);
    }
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    // Presence is compared before values, so an entry with isolationId set to 0 is not equal to
    // one with isolationId unset, even though both getters return 0.
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof MacEntry)) {
      // Objects that are not a MacEntry fall back to the superclass comparison.
      return super.equals(obj);
    }
    MacEntry other = (MacEntry) obj;

    if (hasHardwareAddress() != other.hasHardwareAddress()) return false;
    if (hasHardwareAddress()) {
      if (!getHardwareAddress()
          .equals(other.getHardwareAddress())) return false;
    }
    if (hasOutgoingInterfaceName() != other.hasOutgoingInterfaceName()) return false;
    if (hasOutgoingInterfaceName()) {
      if (!getOutgoingInterfaceName()
          .equals(other.getOutgoingInterfaceName())) return false;
    }
    if (hasIsolationId() != other.hasIsolationId()) return false;
    if (hasIsolationId()) {
      if (getIsolationId()
          != other.getIsolationId()) return false;
    }
    // Unknown fields kept from parsing count too, so two entries with equal known fields but
    // different extra bytes are unequal.
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Reuses the hash cached in memoizedHashCode; 0 means it has not been computed yet.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // Starting from 41 and the descriptor's hash, each set field mixes in its field number (times
    // 37) and then its value (times 53). With only isolationId 7 set and h the value after this
    // line, the hash becomes 53*(37*h + 3) + 7 before unknown fields are added with factor 29.
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasHardwareAddress()) {
      hash = (37 * hash) + HARDWAREADDRESS_FIELD_NUMBER;
      hash = (53 * hash) + getHardwareAddress().hashCode();
    }
    if (hasOutgoingInterfaceName()) {
      hash = (37 * hash) + OUTGOINGINTERFACENAME_FIELD_NUMBER;
      hash = (53 * hash) + getOutgoingInterfaceName().hashCode();
    }
    if (hasIsolationId()) {
      hash = (37 * hash) + ISOLATIONID_FIELD_NUMBER;
      hash = (53 * hash) + getIsolationId();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static MacEntry parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    // Each parseFrom overload delegates to PARSER, which builds the message through the stream
    // constructor; the ByteBuffer, ByteString and byte-array forms throw
    // InvalidProtocolBufferException.
    return PARSER.parseFrom(data);
  }
  public static MacEntry parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MacEntry parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MacEntry parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MacEntry parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MacEntry parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MacEntry parseFrom(InputStream input)
      throws IOException {
    // Stream overloads go through parseWithIOException, which lets an IOException from the stream
    // reach the caller unwrapped.
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MacEntry parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static MacEntry parseDelimitedFrom(InputStream input)
      throws IOException {
    // Delimited forms first read a varint length prefix and then parse exactly that many bytes, so
    // several entries can follow one another in one stream.
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static MacEntry parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static MacEntry parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MacEntry parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // Starts from DEFAULT_INSTANCE, which toBuilder turns into a fresh empty Builder.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(MacEntry prototype) {
    // Merging the prototype copies only its set fields and its unknown fields.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The shared default instance has nothing to copy, so it skips the merge.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // A builder made with a parent is used when this message is edited inside another builder;
    // onChanged reports its changes to that parent.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code com.pelvanix.programs.veriflow.MacEntry}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:com.pelvanix.programs.veriflow.MacEntry)
      MacEntryOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return GenericVfNsxtModel.internal_static_com_pelvanix_programs_veriflow_MacEntry_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return GenericVfNsxtModel.internal_static_com_pelvanix_programs_veriflow_MacEntry_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              MacEntry.class, MacEntry.Builder.class);
    }

    // Construct using com.pelvanix.programs.vf.MacEntry.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      if (MacEntry.alwaysUseFieldBuilders) {
      }
    }
    @Override
    public Builder clear() {
      // Resets unknown fields through super, then puts each field back to its default and clears
      // its presence bit.
      super.clear();
      hardwareAddress_ = "";
      bitField0_ = (bitField0_ & ~0x00000001);
      outgoingInterfaceName_ = "";
      bitField0_ = (bitField0_ & ~0x00000002);
      isolationId_ = 0;
      bitField0_ = (bitField0_ & ~0x00000004);
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return GenericVfNsxtModel.internal_static_com_pelvanix_programs_veriflow_MacEntry_descriptor;
    }

    @Override
    public MacEntry getDefaultInstanceForType() {
      return MacEntry.getDefaultInstance();
    }

    @Override
    public MacEntry build() {
      // isInitialized never fails for this message, so build and buildPartial give the same
      // result.
      MacEntry result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public MacEntry buildPartial() {
      MacEntry result = new MacEntry(this);
      // String fields are copied whatever their bits say, because an unset one still holds "";
      // isolationId_ is copied only when set, and the result's bitField0_ carries just the set
      // bits.
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        to_bitField0_ |= 0x00000001;
      }
      result.hardwareAddress_ = hardwareAddress_;
      if (((from_bitField0_ & 0x00000002) != 0)) {
        to_bitField0_ |= 0x00000002;
      }
      result.outgoingInterfaceName_ = outgoingInterfaceName_;
      if (((from_bitField0_ & 0x00000004) != 0)) {
        result.isolationId_ = isolationId_;
        to_bitField0_ |= 0x00000004;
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
    @Override
    public Builder mergeFrom(Message other) {
      // Any other Message type goes through the descriptor-based merge in the superclass.
      if (other instanceof MacEntry) {
        return mergeFrom((MacEntry)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(MacEntry other) {
      // Merging the default instance changes nothing, so it returns early on identity.
      if (other == MacEntry.getDefaultInstance()) return this;
      if (other.hasHardwareAddress()) {
        bitField0_ |= 0x00000001;
        // Copies the raw stored object, String or ByteString, so no encoding or decoding happens
        // here; a field unset in other leaves this builder's value untouched.
        hardwareAddress_ = other.hardwareAddress_;
        onChanged();
      }
      if (other.hasOutgoingInterfaceName()) {
        bitField0_ |= 0x00000002;
        outgoingInterfaceName_ = other.outgoingInterfaceName_;
        onChanged();
      }
      if (other.hasIsolationId()) {
        // Goes through the setter, which sets the presence bit and calls onChanged.
        setIsolationId(other.getIsolationId());
      }
      // Unknown fields from other are merged into those already held, not swapped in.
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      MacEntry parsedMessage = null;
      try {
        // On a parse error the partly read message is taken from the exception and merged in the
        // finally block before the error is rethrown, so this builder keeps every field read up to
        // the failure.
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        parsedMessage = (MacEntry) e.getUnfinishedMessage();
        // unwrapIOException rethrows the underlying IOException when the failure came from the
        // stream itself.
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * The builder's own presence bits, with the same layout as the message's: 0x1, 0x2 and 0x4.
     */
    private int bitField0_;

    /**
     * Starts as "" and holds either a String or a ByteString; the getters below convert between
     * them in place.
     */
    private Object hardwareAddress_ = "";
    /**
     * <code>optional string hardwareAddress = 1;</code>
     * @return Whether the hardwareAddress field is set.
     */
    public boolean hasHardwareAddress() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>optional string hardwareAddress = 1;</code>
     * @return The hardwareAddress.
     */
    public String getHardwareAddress() {
      // Same caching as the message getter: the String replaces the bytes only when they are valid
      // UTF-8.
      Object ref = hardwareAddress_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          hardwareAddress_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>optional string hardwareAddress = 1;</code>
     * @return The bytes for hardwareAddress.
     */
    public ByteString
        getHardwareAddressBytes() {
      Object ref = hardwareAddress_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        hardwareAddress_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>optional string hardwareAddress = 1;</code>
     * @param value The hardwareAddress to set.
     * @return This builder for chaining.
     */
    public Builder setHardwareAddress(
        String value) {
      // Null is rejected before the presence bit is set, so a failed call leaves the builder
      // unchanged.
      if (value == null) { throw new NullPointerException(); }
      bitField0_ |= 0x00000001;
      hardwareAddress_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>optional string hardwareAddress = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearHardwareAddress() {
      bitField0_ = (bitField0_ & ~0x00000001);
      // Resets to the default instance's value "" and clears bit 0x1.
      hardwareAddress_ = getDefaultInstance().getHardwareAddress();
      onChanged();
      return this;
    }
    /**
     * <code>optional string hardwareAddress = 1;</code>
     * @param value The bytes for hardwareAddress to set.
     * @return This builder for chaining.
     */
    public Builder setHardwareAddressBytes(
        ByteString value) {
      // The bytes are stored without a UTF-8 check; getHardwareAddress decodes them later, with
      // replacement characters for invalid sequences.
      if (value == null) { throw new NullPointerException(); }
      bitField0_ |= 0x00000001;
      hardwareAddress_ = value;
      onChanged();
      return this;
    }

    /**
     * Same storage and conversion rules as hardwareAddress_, under bit 0x2.
     */
    private Object outgoingInterfaceName_ = "";
    /**
     * <code>optional string outgoingInterfaceName = 2;</code>
     * @return Whether the outgoingInterfaceName field is set.
     */
    public boolean hasOutgoingInterfaceName() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>optional string outgoingInterfaceName = 2;</code>
     * @return The outgoingInterfaceName.
     */
    public String getOutgoingInterfaceName() {
      Object ref = outgoingInterfaceName_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          outgoingInterfaceName_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>optional string outgoingInterfaceName = 2;</code>
     * @return The bytes for outgoingInterfaceName.
     */
    public ByteString
        getOutgoingInterfaceNameBytes() {
      Object ref = outgoingInterfaceName_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        outgoingInterfaceName_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>optional string outgoingInterfaceName = 2;</code>
     * @param value The outgoingInterfaceName to set.
     * @return This builder for chaining.
     */
    public Builder setOutgoingInterfaceName(
        String value) {
      // Null is rejected before any state changes.
      if (value == null) { throw new NullPointerException(); }
      bitField0_ |= 0x00000002;
      outgoingInterfaceName_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>optional string outgoingInterfaceName = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearOutgoingInterfaceName() {
      bitField0_ = (bitField0_ & ~0x00000002);
      // Resets to "" from the default instance and drops bit 0x2.
      outgoingInterfaceName_ = getDefaultInstance().getOutgoingInterfaceName();
      onChanged();
      return this;
    }
    /**
     * <code>optional string outgoingInterfaceName = 2;</code>
     * @param value The bytes for outgoingInterfaceName to set.
     * @return This builder for chaining.
     */
    public Builder setOutgoingInterfaceNameBytes(
        ByteString value) {
      // Stores the bytes without a UTF-8 check, like setHardwareAddressBytes.
      if (value == null) { throw new NullPointerException(); }
      bitField0_ |= 0x00000002;
      outgoingInterfaceName_ = value;
      onChanged();
      return this;
    }

    private int isolationId_ ;
    /**
     * <code>optional int32 isolationId = 3;</code>
     * @return Whether the isolationId field is set.
     */
    public boolean hasIsolationId() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * <code>optional int32 isolationId = 3;</code>
     * @return The isolationId.
     */
    public int getIsolationId() {
      return isolationId_;
    }
    /**
     * <code>optional int32 isolationId = 3;</code>
     * @param value The isolationId to set.
     * @return This builder for chaining.
     */
    public Builder setIsolationId(int value) {
      // Any int, including 0 or a negative value, marks the field as set.
      bitField0_ |= 0x00000004;
      isolationId_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>optional int32 isolationId = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearIsolationId() {
      bitField0_ = (bitField0_ & ~0x00000004);
      // Clearing resets to 0 and drops the presence bit, so hasIsolationId reports false.
      isolationId_ = 0;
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


    // @@protoc_insertion_point(builder_scope:com.pelvanix.programs.veriflow.MacEntry)
  }

  // @@protoc_insertion_point(class_scope:com.pelvanix.programs.veriflow.MacEntry)
  private static final MacEntry DEFAULT_INSTANCE;
  static {
    // Built once at class load with empty strings, isolationId 0 and no presence bits;
    // getDefaultInstance, newBuilder and toBuilder all rely on it.
    DEFAULT_INSTANCE = new MacEntry();
  }

  public static MacEntry getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  @Deprecated public static final Parser<MacEntry>
      PARSER = new AbstractParser<MacEntry>() {
    @Override
    public MacEntry parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Creates every parsed message through the stream constructor; parsePartialFrom skips the
      // isInitialized check that AbstractParser's parseFrom methods apply afterwards.
      return new MacEntry(input, extensionRegistry);
    }
  };

  public static Parser<MacEntry> parser() {
    // parser() and getParserForType return the same object as the PARSER field.
    return PARSER;
  }

  @Override
  public Parser<MacEntry> getParserForType() {
    return PARSER;
  }

  @Override
  public MacEntry getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
