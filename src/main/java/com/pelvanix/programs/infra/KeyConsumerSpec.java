package com.pelvanix.programs.infra;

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
import com.pelvanix.model.protobufs.ObjectType;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <pre>
 *consumer
 * </pre>
 *
 * Protobuf type {@code com.pelvanix.programs.infra.KeyConsumerSpec}
 */
public  final class KeyConsumerSpec extends
        GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:com.pelvanix.programs.infra.KeyConsumerSpec)
        KeyConsumerSpecOrBuilder {
  private static final long serialVersionUID = 0L;
  // Use KeyConsumerSpec.newBuilder() to construct.
  private KeyConsumerSpec(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  /**
   * Defaults for an empty message. sprayType_ and propertyGroup_ start at 1, the same value the
   * clear methods restore; the other enum fields start at 0. No presence bit is set.
   */
  private KeyConsumerSpec() {
    consumerId_ = "";
    type_ = Collections.emptyList();
    triggerDef_ = "";
    triggerType_ = 0;
    keyHashType_ = 0;
    keyHashProperty_ = "";
    sprayType_ = 1;
    hashKey_ = "";
    propertyGroup_ = 1;
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    return new KeyConsumerSpec();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  /**
   * Reads one message from the stream. Each tag is (field number << 3) | wire type. For example,
   * 88 = 11 << 3 | 0 is propertyGroup as a varint, and 18 = 2 << 3 | 2 is the type list in packed
   * form. Fields may come in any order and may repeat; a later scalar value replaces an earlier
   * one.
   */
  private KeyConsumerSpec(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    // A null registry is rejected before any bytes are read.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        int tag = input.readTag();
        switch (tag) {
          // Tag 0 means the input has ended.
          case 0:
            done = true;
            break;
          case 10: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000001;
            consumerId_ = bs;
            break;
          }
          // One unpacked element of the type list. A number with no ObjectType constant goes to
          // the unknown fields under field 2. It is kept for re-serialization but never appears in
          // getTypeList().
          case 16: {
            int rawValue = input.readEnum();
            @SuppressWarnings("deprecation")
            ObjectType value = ObjectType.valueOf(rawValue);
            if (value == null) {
              unknownFields.mergeVarintField(2, rawValue);
            } else {
              // type_ starts as the shared immutable empty list, so a new ArrayList is made only
              // for the first element.
              if (!((mutable_bitField0_ & 0x00000002) != 0)) {
                type_ = new ArrayList<Integer>();
                mutable_bitField0_ |= 0x00000002;
              }
              type_.add(rawValue);
            }
            break;
          }
          // Packed type list: a length prefix, then varints until that many bytes are used. The
          // pushed limit stops the loop at the end of the block, and popLimit restores the outer
          // bound for the fields that follow. Packed and unpacked elements add to the same list.
          case 18: {
            int length = input.readRawVarint32();
            int oldLimit = input.pushLimit(length);
            while(input.getBytesUntilLimit() > 0) {
              int rawValue = input.readEnum();
              @SuppressWarnings("deprecation")
              ObjectType value = ObjectType.valueOf(rawValue);
              if (value == null) {
                unknownFields.mergeVarintField(2, rawValue);
              } else {
                if (!((mutable_bitField0_ & 0x00000002) != 0)) {
                  type_ = new ArrayList<Integer>();
                  mutable_bitField0_ |= 0x00000002;
                }
                type_.add(rawValue);
              }
            }
            input.popLimit(oldLimit);
            break;
          }
          case 26: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000002;
            triggerDef_ = bs;
            break;
          }
          // An enum number with no constant leaves the field unset and goes to the unknown fields
          // under field 4, so hasTriggerType() stays false for it. Fields 5, 8 and 11 follow the
          // same rule.
          case 32: {
            int rawValue = input.readEnum();
            @SuppressWarnings("deprecation")
            TriggerType value = TriggerType.valueOf(rawValue);
            if (value == null) {
              unknownFields.mergeVarintField(4, rawValue);
            } else {
              bitField0_ |= 0x00000004;
              triggerType_ = rawValue;
            }
            break;
          }
          case 40: {
            int rawValue = input.readEnum();
            @SuppressWarnings("deprecation")
            KeyHashType value = KeyHashType.valueOf(rawValue);
            if (value == null) {
              unknownFields.mergeVarintField(5, rawValue);
            } else {
              bitField0_ |= 0x00000008;
              keyHashType_ = rawValue;
            }
            break;
          }
          case 50: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000010;
            keyHashProperty_ = bs;
            break;
          }
          case 56: {
            bitField0_ |= 0x00000020;
            firstTimeDelayInMillis_ = input.readInt64();
            break;
          }
          case 64: {
            int rawValue = input.readEnum();
            @SuppressWarnings("deprecation")
            KeySprayType value = KeySprayType.valueOf(rawValue);
            if (value == null) {
              unknownFields.mergeVarintField(8, rawValue);
            } else {
              bitField0_ |= 0x00000040;
              sprayType_ = rawValue;
            }
            break;
          }
          case 72: {
            bitField0_ |= 0x00000080;
            attemptRunOnStart_ = input.readBool();
            break;
          }
          case 82: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000100;
            hashKey_ = bs;
            break;
          }
          case 88: {
            int rawValue = input.readEnum();
            @SuppressWarnings("deprecation")
            PropertyGroup value = PropertyGroup.valueOf(rawValue);
            if (value == null) {
              unknownFields.mergeVarintField(11, rawValue);
            } else {
              bitField0_ |= 0x00000200;
              propertyGroup_ = rawValue;
            }
            break;
          }
          // Any other tag is kept in unknownFields. A false return from parseUnknownField means an
          // end-group tag, which ends this message.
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
      // The partly read message travels on the exception, so callers can recover the fields read
      // so far.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Other I/O errors are wrapped, so every failure surfaces as InvalidProtocolBufferException
      // carrying the partial message.
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure alike. Even the partial message attached to an exception
      // therefore has a frozen type list and built unknown fields.
      if (((mutable_bitField0_ & 0x00000002) != 0)) {
        type_ = Collections.unmodifiableList(type_);
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
  getDescriptor() {
    return KeyConsumerProtos.internal_static_com_pelvanix_programs_infra_KeyConsumerSpec_descriptor;
  }

  @Override
  protected FieldAccessorTable
  internalGetFieldAccessorTable() {
    return KeyConsumerProtos.internal_static_com_pelvanix_programs_infra_KeyConsumerSpec_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            KeyConsumerSpec.class, KeyConsumerSpec.Builder.class);
  }

  /**
   * Message presence bits, one per optional field in field-number order: 0x00000001 consumerId,
   * 0x00000002 triggerDef and so on up to 0x00000200 propertyGroup. The repeated type list has no
   * bit. The Builder lays its bits out differently, and buildPartial() converts between the two.
   */
  private int bitField0_;
  public static final int CONSUMERID_FIELD_NUMBER = 1;
  /**
   * Holds either a String or the raw ByteString read from the wire. The field is volatile so that
   * a form swapped in by one accessor is seen whole by other threads; both forms carry the same
   * text.
   */
  private volatile Object consumerId_;
  /**
   * <code>optional string consumerId = 1;</code>
   * @return Whether the consumerId field is set.
   */
  @Override
  public boolean hasConsumerId() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>optional string consumerId = 1;</code>
   * @return The consumerId.
   */
  @Override
  public String getConsumerId() {
    // Bytes are decoded on first read. The String is cached only when the bytes are valid UTF-8;
    // otherwise each call decodes again and getConsumerIdBytes() keeps returning the original
    // bytes. The other string getters work the same way.
    Object ref = consumerId_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        consumerId_ = s;
      }
      return s;
    }
  }
  /**
   * <code>optional string consumerId = 1;</code>
   * @return The bytes for consumerId.
   */
  @Override
  public ByteString
      getConsumerIdBytes() {
    // Encodes the String once and keeps the bytes in its place. getConsumerId() then decodes them
    // again on its next call.
    Object ref = consumerId_;
    if (ref instanceof String) {
      ByteString b =
          ByteString.copyFromUtf8(
              (String) ref);
      consumerId_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int TYPE_FIELD_NUMBER = 2;
  /**
   * Maps a stored number to its ObjectType, or to NONE when the number has no constant.
   */
  private static final Internal.ListAdapter.Converter<
      Integer, ObjectType> type_converter_ =
      new Internal.ListAdapter.Converter<
          Integer, ObjectType>() {
        public ObjectType convert(Integer from) {
          @SuppressWarnings("deprecation")
          ObjectType result = ObjectType.valueOf(from);
          return result == null ? ObjectType.NONE : result;
        }
      };
  private List<Integer> type_;
  /**
   * <pre>
   *Object types for which the producer gets invoked
   * </pre>
   *
   * <code>repeated .com.pelvanix.model.protobufs.ObjectType type = 2;</code>
   * @return A list containing the type.
   */
  @Override
  public List<ObjectType> getTypeList() {
    // Returns a read-only view over the stored numbers, converting on each access rather than
    // copying.
    return new Internal.ListAdapter<
        Integer, ObjectType>(type_, type_converter_);
  }
  /**
   * <pre>
   *Object types for which the producer gets invoked
   * </pre>
   *
   * <code>repeated .com.pelvanix.model.protobufs.ObjectType type = 2;</code>
   * @return The count of type.
   */
  @Override
  public int getTypeCount() {
    return type_.size();
  }
  /**
   * <pre>
   *Object types for which the producer gets invoked
   * </pre>
   *
   * <code>repeated .com.pelvanix.model.protobufs.ObjectType type = 2;</code>
   * @param index The index of the element to return.
   * @return The type at the given index.
   */
  @Override
  public ObjectType getType(int index) {
    // An index outside 0 to getTypeCount() - 1 throws IndexOutOfBoundsException from the list.
    return type_converter_.convert(type_.get(index));
  }

  public static final int TRIGGERDEF_FIELD_NUMBER = 3;
  private volatile Object triggerDef_;
  /**
   * <pre>
   *Trigger definition to kick the consumer loop
   * </pre>
   *
   * <code>optional string triggerDef = 3;</code>
   * @return Whether the triggerDef field is set.
   */
  @Override
  public boolean hasTriggerDef() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <pre>
   *Trigger definition to kick the consumer loop
   * </pre>
   *
   * <code>optional string triggerDef = 3;</code>
   * @return The triggerDef.
   */
  @Override
  public String getTriggerDef() {
    Object ref = triggerDef_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        triggerDef_ = s;
      }
      return s;
    }
  }
  /**
   * <pre>
   *Trigger definition to kick the consumer loop
   * </pre>
   *
   * <code>optional string triggerDef = 3;</code>
   * @return The bytes for triggerDef.
   */
  @Override
  public ByteString
      getTriggerDefBytes() {
    Object ref = triggerDef_;
    if (ref instanceof String) {
      ByteString b =
          ByteString.copyFromUtf8(
              (String) ref);
      triggerDef_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int TRIGGERTYPE_FIELD_NUMBER = 4;
  private int triggerType_;
  /**
   * <pre>
   *Trigger type
   * </pre>
   *
   * <code>optional .com.pelvanix.programs.infra.TriggerType triggerType = 4;</code>
   * @return Whether the triggerType field is set.
   */
  @Override public boolean hasTriggerType() {
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   * <pre>
   *Trigger type
   * </pre>
   *
   * <code>optional .com.pelvanix.programs.infra.TriggerType triggerType = 4;</code>
   * @return The triggerType.
   */
  @Override public TriggerType getTriggerType() {
    @SuppressWarnings("deprecation")
    TriggerType result = TriggerType.valueOf(triggerType_);
    // A stored number with no constant reads as CRON. Use hasTriggerType() to tell an unset field
    // from a set one.
    return result == null ? TriggerType.CRON : result;
  }

  public static final int KEYHASHTYPE_FIELD_NUMBER = 5;
  private int keyHashType_;
  /**
   * <pre>
   *Hash-Function to enable spray over consumer pool
   * </pre>
   *
   * <code>optional .com.pelvanix.programs.infra.KeyHashType keyHashType = 5;</code>
   * @return Whether the keyHashType field is set.
   */
  @Override public boolean hasKeyHashType() {
    return ((bitField0_ & 0x00000008) != 0);
  }
  /**
   * <pre>
   *Hash-Function to enable spray over consumer pool
   * </pre>
   *
   * <code>optional .com.pelvanix.programs.infra.KeyHashType keyHashType = 5;</code>
   * @return The keyHashType.
   */
  @Override public KeyHashType getKeyHashType() {
    @SuppressWarnings("deprecation")
    KeyHashType result = KeyHashType.valueOf(keyHashType_);
    // A stored number with no constant reads as ModelKey; hasKeyHashType() tells whether the field
    // was set.
    return result == null ? KeyHashType.ModelKey : result;
  }

  public static final int KEYHASHPROPERTY_FIELD_NUMBER = 6;
  private volatile Object keyHashProperty_;
  /**
   * <pre>
   *Depending on keyHashType, choose property to use for Hashing
   * </pre>
   *
   * <code>optional string keyHashProperty = 6;</code>
   * @return Whether the keyHashProperty field is set.
   */
  @Override
  public boolean hasKeyHashProperty() {
    return ((bitField0_ & 0x00000010) != 0);
  }
  /**
   * <pre>
   *Depending on keyHashType, choose property to use for Hashing
   * </pre>
   *
   * <code>optional string keyHashProperty = 6;</code>
   * @return The keyHashProperty.
   */
  @Override
  public String getKeyHashProperty() {
    Object ref = keyHashProperty_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        keyHashProperty_ = s;
      }
      return s;
    }
  }
  /**
   * <pre>
   *Depending on keyHashType, choose property to use for Hashing
   * </pre>
   *
   * <code>optional string keyHashProperty = 6;</code>
   * @return The bytes for keyHashProperty.
   */
  @Override
  public ByteString
      getKeyHashPropertyBytes() {
    Object ref = keyHashProperty_;
    if (ref instanceof String) {
      ByteString b =
          ByteString.copyFromUtf8(
              (String) ref);
      keyHashProperty_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int FIRSTTIMEDELAYINMILLIS_FIELD_NUMBER = 7;
  private long firstTimeDelayInMillis_;
  /**
   * <pre>
   *Time-delay in milliseconds before starting keys on their defined intervals
   * </pre>
   *
   * <code>optional int64 firstTimeDelayInMillis = 7;</code>
   * @return Whether the firstTimeDelayInMillis field is set.
   */
  @Override
  public boolean hasFirstTimeDelayInMillis() {
    return ((bitField0_ & 0x00000020) != 0);
  }
  /**
   * <pre>
   *Time-delay in milliseconds before starting keys on their defined intervals
   * </pre>
   *
   * <code>optional int64 firstTimeDelayInMillis = 7;</code>
   * @return The firstTimeDelayInMillis.
   */
  @Override
  public long getFirstTimeDelayInMillis() {
    return firstTimeDelayInMillis_;
  }

  public static final int SPRAYTYPE_FIELD_NUMBER = 8;
  private int sprayType_;
  /**
   * <code>optional .com.pelvanix.programs.infra.KeySprayType sprayType = 8 [default = OBJECTS];</code>
   * @return Whether the sprayType field is set.
   */
  @Override public boolean hasSprayType() {
    return ((bitField0_ & 0x00000040) != 0);
  }
  /**
   * <code>optional .com.pelvanix.programs.infra.KeySprayType sprayType = 8 [default = OBJECTS];</code>
   * @return The sprayType.
   */
  @Override public KeySprayType getSprayType() {
    @SuppressWarnings("deprecation")
    KeySprayType result = KeySprayType.valueOf(sprayType_);
    // An unset field or a number with no constant reads as OBJECTS.
    return result == null ? KeySprayType.OBJECTS : result;
  }

  public static final int ATTEMPTRUNONSTART_FIELD_NUMBER = 9;
  private boolean attemptRunOnStart_;
  /**
   * <code>optional bool attemptRunOnStart = 9;</code>
   * @return Whether the attemptRunOnStart field is set.
   */
  @Override
  public boolean hasAttemptRunOnStart() {
    return ((bitField0_ & 0x00000080) != 0);
  }
  /**
   * <code>optional bool attemptRunOnStart = 9;</code>
   * @return The attemptRunOnStart.
   */
  @Override
  public boolean getAttemptRunOnStart() {
    return attemptRunOnStart_;
  }

  public static final int HASHKEY_FIELD_NUMBER = 10;
  private volatile Object hashKey_;
  /**
   * <pre>
   *hashKey defs
   * </pre>
   *
   * <code>optional string hashKey = 10;</code>
   * @return Whether the hashKey field is set.
   */
  @Override
  public boolean hasHashKey() {
    return ((bitField0_ & 0x00000100) != 0);
  }
  /**
   * <pre>
   *hashKey defs
   * </pre>
   *
   * <code>optional string hashKey = 10;</code>
   * @return The hashKey.
   */
  @Override
  public String getHashKey() {
    Object ref = hashKey_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        hashKey_ = s;
      }
      return s;
    }
  }
  /**
   * <pre>
   *hashKey defs
   * </pre>
   *
   * <code>optional string hashKey = 10;</code>
   * @return The bytes for hashKey.
   */
  @Override
  public ByteString
      getHashKeyBytes() {
    Object ref = hashKey_;
    if (ref instanceof String) {
      ByteString b =
          ByteString.copyFromUtf8(
              (String) ref);
      hashKey_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int PROPERTYGROUP_FIELD_NUMBER = 11;
  private int propertyGroup_;
  /**
   * <code>optional .com.pelvanix.programs.infra.PropertyGroup propertyGroup = 11 [default = CANONICAL];</code>
   * @return Whether the propertyGroup field is set.
   */
  @Override public boolean hasPropertyGroup() {
    return ((bitField0_ & 0x00000200) != 0);
  }
  /**
   * <code>optional .com.pelvanix.programs.infra.PropertyGroup propertyGroup = 11 [default = CANONICAL];</code>
   * @return The propertyGroup.
   */
  @Override public PropertyGroup getPropertyGroup() {
    @SuppressWarnings("deprecation")
    PropertyGroup result = PropertyGroup.valueOf(propertyGroup_);
    // An unset field or a number with no constant reads as CANONICAL.
    return result == null ? PropertyGroup.CANONICAL : result;
  }

  /**
   * Three-state cache: -1 not yet checked, 0 missing a required field, 1 complete. Caching holds
   * because the message's field values never change after construction.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // consumerId, triggerDef and triggerType must be set. An empty string still counts as set when
    // its presence bit is on.
    if (!hasConsumerId()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasTriggerDef()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasTriggerType()) {
      memoizedIsInitialized = 0;
      return false;
    }
    memoizedIsInitialized = 1;
    return true;
  }

  /**
   * Writes set fields in field-number order, then the unknown fields. The type list is written
   * with one tag per element rather than packed; the parser accepts both forms.
   */
  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    if (((bitField0_ & 0x00000001) != 0)) {
      GeneratedMessageV3.writeString(output, 1, consumerId_);
    }
    for (int i = 0; i < type_.size(); i++) {
      output.writeEnum(2, type_.get(i));
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      GeneratedMessageV3.writeString(output, 3, triggerDef_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      output.writeEnum(4, triggerType_);
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      output.writeEnum(5, keyHashType_);
    }
    if (((bitField0_ & 0x00000010) != 0)) {
      GeneratedMessageV3.writeString(output, 6, keyHashProperty_);
    }
    if (((bitField0_ & 0x00000020) != 0)) {
      output.writeInt64(7, firstTimeDelayInMillis_);
    }
    if (((bitField0_ & 0x00000040) != 0)) {
      output.writeEnum(8, sprayType_);
    }
    if (((bitField0_ & 0x00000080) != 0)) {
      output.writeBool(9, attemptRunOnStart_);
    }
    if (((bitField0_ & 0x00000100) != 0)) {
      GeneratedMessageV3.writeString(output, 10, hashKey_);
    }
    if (((bitField0_ & 0x00000200) != 0)) {
      output.writeEnum(11, propertyGroup_);
    }
    unknownFields.writeTo(output);
  }

  /**
   * Cached in memoizedSize, where -1 means not yet computed.
   */
  @Override
  public int getSerializedSize() {
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      size += GeneratedMessageV3.computeStringSize(1, consumerId_);
    }
    {
      int dataSize = 0;
      for (int i = 0; i < type_.size(); i++) {
        dataSize += CodedOutputStream
          .computeEnumSizeNoTag(type_.get(i));
      }
      size += dataSize;
      // Adds one tag byte per element, because tag 16 (field 2, varint) fits in a single byte. For
      // example, three types whose numbers are below 128 add 3 data bytes plus 3 tag bytes, 6
      // bytes in all.
      size += 1 * type_.size();
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += GeneratedMessageV3.computeStringSize(3, triggerDef_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      size += CodedOutputStream
        .computeEnumSize(4, triggerType_);
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      size += CodedOutputStream
        .computeEnumSize(5, keyHashType_);
    }
    if (((bitField0_ & 0x00000010) != 0)) {
      size += GeneratedMessageV3.computeStringSize(6, keyHashProperty_);
    }
    if (((bitField0_ & 0x00000020) != 0)) {
      size += CodedOutputStream
        .computeInt64Size(7, firstTimeDelayInMillis_);
    }
    if (((bitField0_ & 0x00000040) != 0)) {
      size += CodedOutputStream
        .computeEnumSize(8, sprayType_);
    }
    if (((bitField0_ & 0x00000080) != 0)) {
      size += CodedOutputStream
        .computeBoolSize(9, attemptRunOnStart_);
    }
    if (((bitField0_ & 0x00000100) != 0)) {
      size += GeneratedMessageV3.computeStringSize(10, hashKey_);
    }
    if (((bitField0_ & 0x00000200) != 0)) {
      size += CodedOutputStream
        .computeEnumSize(11, propertyGroup_);
    }
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  /**
   * Compares a field only when both presence bits match and are set. Enums are compared as raw
   * numbers, strings after decoding, and unknown fields are compared too. Objects of any other
   * class fall back to the base class comparison.
   */
  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof KeyConsumerSpec)) {
      return super.equals(obj);
    }
    KeyConsumerSpec other = (KeyConsumerSpec) obj;

    if (hasConsumerId() != other.hasConsumerId()) return false;
    if (hasConsumerId()) {
      if (!getConsumerId()
          .equals(other.getConsumerId())) return false;
    }
    // Element order matters: [A, B] and [B, A] are not equal.
    if (!type_.equals(other.type_)) return false;
    if (hasTriggerDef() != other.hasTriggerDef()) return false;
    if (hasTriggerDef()) {
      if (!getTriggerDef()
          .equals(other.getTriggerDef())) return false;
    }
    if (hasTriggerType() != other.hasTriggerType()) return false;
    if (hasTriggerType()) {
      if (triggerType_ != other.triggerType_) return false;
    }
    if (hasKeyHashType() != other.hasKeyHashType()) return false;
    if (hasKeyHashType()) {
      if (keyHashType_ != other.keyHashType_) return false;
    }
    if (hasKeyHashProperty() != other.hasKeyHashProperty()) return false;
    if (hasKeyHashProperty()) {
      if (!getKeyHashProperty()
          .equals(other.getKeyHashProperty())) return false;
    }
    if (hasFirstTimeDelayInMillis() != other.hasFirstTimeDelayInMillis()) return false;
    if (hasFirstTimeDelayInMillis()) {
      if (getFirstTimeDelayInMillis()
          != other.getFirstTimeDelayInMillis()) return false;
    }
    if (hasSprayType() != other.hasSprayType()) return false;
    if (hasSprayType()) {
      if (sprayType_ != other.sprayType_) return false;
    }
    if (hasAttemptRunOnStart() != other.hasAttemptRunOnStart()) return false;
    if (hasAttemptRunOnStart()) {
      if (getAttemptRunOnStart()
          != other.getAttemptRunOnStart()) return false;
    }
    if (hasHashKey() != other.hasHashKey()) return false;
    if (hasHashKey()) {
      if (!getHashKey()
          .equals(other.getHashKey())) return false;
    }
    if (hasPropertyGroup() != other.hasPropertyGroup()) return false;
    if (hasPropertyGroup()) {
      if (propertyGroup_ != other.propertyGroup_) return false;
    }
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  /**
   * Cached in memoizedHashCode, where 0 means not yet computed, so a hash that comes out as 0 is
   * recomputed on every call. Each present field mixes in both its field number and its value, so
   * messages that are equal under equals() hash the same.
   */
  @Override
  public int hashCode() {
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasConsumerId()) {
      hash = (37 * hash) + CONSUMERID_FIELD_NUMBER;
      hash = (53 * hash) + getConsumerId().hashCode();
    }
    // Tested by count, since the list has no presence bit. An empty list adds nothing, which
    // matches equals() treating two empty lists as equal.
    if (getTypeCount() > 0) {
      hash = (37 * hash) + TYPE_FIELD_NUMBER;
      hash = (53 * hash) + type_.hashCode();
    }
    if (hasTriggerDef()) {
      hash = (37 * hash) + TRIGGERDEF_FIELD_NUMBER;
      hash = (53 * hash) + getTriggerDef().hashCode();
    }
    if (hasTriggerType()) {
      hash = (37 * hash) + TRIGGERTYPE_FIELD_NUMBER;
      hash = (53 * hash) + triggerType_;
    }
    if (hasKeyHashType()) {
      hash = (37 * hash) + KEYHASHTYPE_FIELD_NUMBER;
      hash = (53 * hash) + keyHashType_;
    }
    if (hasKeyHashProperty()) {
      hash = (37 * hash) + KEYHASHPROPERTY_FIELD_NUMBER;
      hash = (53 * hash) + getKeyHashProperty().hashCode();
    }
    if (hasFirstTimeDelayInMillis()) {
      hash = (37 * hash) + FIRSTTIMEDELAYINMILLIS_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getFirstTimeDelayInMillis());
    }
    if (hasSprayType()) {
      hash = (37 * hash) + SPRAYTYPE_FIELD_NUMBER;
      hash = (53 * hash) + sprayType_;
    }
    if (hasAttemptRunOnStart()) {
      hash = (37 * hash) + ATTEMPTRUNONSTART_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashBoolean(
          getAttemptRunOnStart());
    }
    if (hasHashKey()) {
      hash = (37 * hash) + HASHKEY_FIELD_NUMBER;
      hash = (53 * hash) + getHashKey().hashCode();
    }
    if (hasPropertyGroup()) {
      hash = (37 * hash) + PROPERTYGROUP_FIELD_NUMBER;
      hash = (53 * hash) + propertyGroup_;
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Every parseFrom overload goes through PARSER, which throws when consumerId, triggerDef or
   * triggerType is missing from the input.
   */
  public static KeyConsumerSpec parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static KeyConsumerSpec parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static KeyConsumerSpec parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static KeyConsumerSpec parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static KeyConsumerSpec parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static KeyConsumerSpec parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static KeyConsumerSpec parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static KeyConsumerSpec parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix, then exactly that many bytes as one message. Returns null if the
   * stream ends before a prefix is read.
   */
  public static KeyConsumerSpec parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static KeyConsumerSpec parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static KeyConsumerSpec parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static KeyConsumerSpec parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  /**
   * Starts from the default instance, so every field begins unset.
   */
  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  /**
   * Merges the prototype's set fields onto an empty builder; the prototype itself is left
   * unchanged.
   */
  public static Builder newBuilder(KeyConsumerSpec prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  /**
   * The default instance holds nothing to merge, so a bare Builder skips the copy.
   */
  @Override
  public Builder toBuilder() {
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * <pre>
   *consumer
   * </pre>
   *
   * Protobuf type {@code com.pelvanix.programs.infra.KeyConsumerSpec}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:com.pelvanix.programs.infra.KeyConsumerSpec)
      KeyConsumerSpecOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return KeyConsumerProtos.internal_static_com_pelvanix_programs_infra_KeyConsumerSpec_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return KeyConsumerProtos.internal_static_com_pelvanix_programs_infra_KeyConsumerSpec_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              KeyConsumerSpec.class, Builder.class);
    }

    // Construct using com.pelvanix.programs.infra.KeyConsumerSpec.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      if (KeyConsumerSpec.alwaysUseFieldBuilders) {
      }
    }
    /**
     * Resets each field to its default and clears its builder bit. The bit cleared after each
     * field follows the builder layout, so the type list's step clears the mutable flag 0x00000002
     * and propertyGroup's clears 0x00000400.
     */
    @Override
    public Builder clear() {
      super.clear();
      consumerId_ = "";
      bitField0_ = (bitField0_ & ~0x00000001);
      // Goes back to the shared empty list and drops the mutable flag, so the next add makes a new
      // copy.
      type_ = Collections.emptyList();
      bitField0_ = (bitField0_ & ~0x00000002);
      triggerDef_ = "";
      bitField0_ = (bitField0_ & ~0x00000004);
      triggerType_ = 0;
      bitField0_ = (bitField0_ & ~0x00000008);
      keyHashType_ = 0;
      bitField0_ = (bitField0_ & ~0x00000010);
      keyHashProperty_ = "";
      bitField0_ = (bitField0_ & ~0x00000020);
      firstTimeDelayInMillis_ = 0L;
      bitField0_ = (bitField0_ & ~0x00000040);
      sprayType_ = 1;
      bitField0_ = (bitField0_ & ~0x00000080);
      attemptRunOnStart_ = false;
      bitField0_ = (bitField0_ & ~0x00000100);
      hashKey_ = "";
      bitField0_ = (bitField0_ & ~0x00000200);
      propertyGroup_ = 1;
      bitField0_ = (bitField0_ & ~0x00000400);
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return KeyConsumerProtos.internal_static_com_pelvanix_programs_infra_KeyConsumerSpec_descriptor;
    }

    @Override
    public KeyConsumerSpec getDefaultInstanceForType() {
      return KeyConsumerSpec.getDefaultInstance();
    }

    /**
     * Throws UninitializedMessageException when consumerId, triggerDef or triggerType is unset.
     * buildPartial() returns the incomplete message instead.
     */
    @Override
    public KeyConsumerSpec build() {
      KeyConsumerSpec result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    /**
     * Copies builder state into a new message without checking required fields. Builder and
     * message number their presence bits differently: the builder uses 0x00000002 to mark its type
     * list as a private mutable copy, so every later field sits one bit higher. Each builder bit
     * is shifted down one place here. For example, propertyGroup moves from 0x00000400 to
     * 0x00000200 and triggerDef from 0x00000004 to 0x00000002.
     */
    @Override
    public KeyConsumerSpec buildPartial() {
      KeyConsumerSpec result = new KeyConsumerSpec(this);
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        to_bitField0_ |= 0x00000001;
      }
      result.consumerId_ = consumerId_;
      // The list is frozen and handed to the message as is, so builder and message share it.
      // Clearing the mutable bit makes the next builder edit copy the list first, so the built
      // message never changes.
      if (((bitField0_ & 0x00000002) != 0)) {
        type_ = Collections.unmodifiableList(type_);
        bitField0_ = (bitField0_ & ~0x00000002);
      }
      result.type_ = type_;
      if (((from_bitField0_ & 0x00000004) != 0)) {
        to_bitField0_ |= 0x00000002;
      }
      result.triggerDef_ = triggerDef_;
      if (((from_bitField0_ & 0x00000008) != 0)) {
        to_bitField0_ |= 0x00000004;
      }
      result.triggerType_ = triggerType_;
      if (((from_bitField0_ & 0x00000010) != 0)) {
        to_bitField0_ |= 0x00000008;
      }
      result.keyHashType_ = keyHashType_;
      if (((from_bitField0_ & 0x00000020) != 0)) {
        to_bitField0_ |= 0x00000010;
      }
      result.keyHashProperty_ = keyHashProperty_;
      // Copied only when set. An unset delay leaves the message field at the Java default of 0L,
      // so it reads as zero while hasFirstTimeDelayInMillis() is false.
      if (((from_bitField0_ & 0x00000040) != 0)) {
        result.firstTimeDelayInMillis_ = firstTimeDelayInMillis_;
        to_bitField0_ |= 0x00000020;
      }
      if (((from_bitField0_ & 0x00000080) != 0)) {
        to_bitField0_ |= 0x00000040;
      }
      result.sprayType_ = sprayType_;
      // Copied only when set, as with the delay above. An unset flag reads as false.
      if (((from_bitField0_ & 0x00000100) != 0)) {
        result.attemptRunOnStart_ = attemptRunOnStart_;
        to_bitField0_ |= 0x00000080;
      }
      if (((from_bitField0_ & 0x00000200) != 0)) {
        to_bitField0_ |= 0x00000100;
      }
      result.hashKey_ = hashKey_;
      if (((from_bitField0_ & 0x00000400) != 0)) {
        to_bitField0_ |= 0x00000200;
      }
      result.propertyGroup_ = propertyGroup_;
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
     * A message of any other class is merged field by field through its descriptor.
     */
    @Override
    public Builder mergeFrom(Message other) {
      if (other instanceof KeyConsumerSpec) {
        return mergeFrom((KeyConsumerSpec)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(KeyConsumerSpec other) {
      // Merging the shared default instance would change nothing, so the identity check skips all
      // the work.
      if (other == KeyConsumerSpec.getDefaultInstance()) return this;
      // String fields copy the raw reference, either a String or a ByteString, without decoding
      // it.
      if (other.hasConsumerId()) {
        bitField0_ |= 0x00000001;
        consumerId_ = other.consumerId_;
        onChanged();
      }
      // Repeated values are appended, never replaced; for example, [A] merged with [B, C] gives
      // [A, B, C]. When this builder holds none, it shares the other message's frozen list and
      // clears the mutable bit, so no copy is made until the next edit.
      if (!other.type_.isEmpty()) {
        if (type_.isEmpty()) {
          type_ = other.type_;
          bitField0_ = (bitField0_ & ~0x00000002);
        } else {
          ensureTypeIsMutable();
          type_.addAll(other.type_);
        }
        onChanged();
      }
      if (other.hasTriggerDef()) {
        bitField0_ |= 0x00000004;
        triggerDef_ = other.triggerDef_;
        onChanged();
      }
      // Goes through the setter, so the value is passed as a constant. getTriggerType() turns a
      // number with no constant into CRON.
      if (other.hasTriggerType()) {
        setTriggerType(other.getTriggerType());
      }
      if (other.hasKeyHashType()) {
        setKeyHashType(other.getKeyHashType());
      }
      if (other.hasKeyHashProperty()) {
        bitField0_ |= 0x00000020;
        keyHashProperty_ = other.keyHashProperty_;
        onChanged();
      }
      if (other.hasFirstTimeDelayInMillis()) {
        setFirstTimeDelayInMillis(other.getFirstTimeDelayInMillis());
      }
      if (other.hasSprayType()) {
        setSprayType(other.getSprayType());
      }
      if (other.hasAttemptRunOnStart()) {
        setAttemptRunOnStart(other.getAttemptRunOnStart());
      }
      if (other.hasHashKey()) {
        bitField0_ |= 0x00000200;
        hashKey_ = other.hashKey_;
        onChanged();
      }
      if (other.hasPropertyGroup()) {
        setPropertyGroup(other.getPropertyGroup());
      }
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    /**
     * Checks the same required fields as the message. The result is not cached, since builder
     * fields keep changing.
     */
    @Override
    public final boolean isInitialized() {
      if (!hasConsumerId()) {
        return false;
      }
      if (!hasTriggerDef()) {
        return false;
      }
      if (!hasTriggerType()) {
        return false;
      }
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      KeyConsumerSpec parsedMessage = null;
      try {
        // On a parse failure, the finally block still merges the fields read before the error,
        // then the IOException is rethrown. The builder keeps that partial state.
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        parsedMessage = (KeyConsumerSpec) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * Builder presence bits. They match the message's bits except at 0x00000002, which marks type_
     * as a private mutable copy rather than presence. That pushes triggerDef through propertyGroup
     * up one bit, from 0x00000004 to 0x00000400.
     */
    private int bitField0_;

    private Object consumerId_ = "";
    /**
     * <code>optional string consumerId = 1;</code>
     * @return Whether the consumerId field is set.
     */
    public boolean hasConsumerId() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>optional string consumerId = 1;</code>
     * @return The consumerId.
     */
    public String getConsumerId() {
      Object ref = consumerId_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          consumerId_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>optional string consumerId = 1;</code>
     * @return The bytes for consumerId.
     */
    public ByteString
        getConsumerIdBytes() {
      Object ref = consumerId_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        consumerId_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>optional string consumerId = 1;</code>
     * @param value The consumerId to set.
     * @return This builder for chaining.
     */
    public Builder setConsumerId(
        String value) {
      // Null is rejected; call clearConsumerId() to unset the field. The other string setters
      // follow the same rule.
      if (value == null) { throw new NullPointerException(); }
      bitField0_ |= 0x00000001;
      consumerId_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>optional string consumerId = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearConsumerId() {
      bitField0_ = (bitField0_ & ~0x00000001);
      // Restores the default instance's value, the empty string, while the presence bit is
      // cleared.
      consumerId_ = getDefaultInstance().getConsumerId();
      onChanged();
      return this;
    }
    /**
     * <code>optional string consumerId = 1;</code>
     * @param value The bytes for consumerId to set.
     * @return This builder for chaining.
     */
    public Builder setConsumerIdBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      bitField0_ |= 0x00000001;
      consumerId_ = value;
      onChanged();
      return this;
    }

    private List<Integer> type_ = Collections.emptyList();
    /**
     * Copies the list before the first edit. type_ may be the shared immutable empty list, a list
     * frozen by buildPartial(), or another message's list taken over in mergeFrom(). While the bit
     * stays set, later edits skip the copy.
     */
    private void ensureTypeIsMutable() {
      if (!((bitField0_ & 0x00000002) != 0)) {
        type_ = new ArrayList<Integer>(type_);
        bitField0_ |= 0x00000002;
      }
    }
    /**
     * <pre>
     *Object types for which the producer gets invoked
     * </pre>
     *
     * <code>repeated .com.pelvanix.model.protobufs.ObjectType type = 2;</code>
     * @return A list containing the type.
     */
    public List<ObjectType> getTypeList() {
      return new Internal.ListAdapter<
          Integer, ObjectType>(type_, type_converter_);
    }
    /**
     * <pre>
     *Object types for which the producer gets invoked
     * </pre>
     *
     * <code>repeated .com.pelvanix.model.protobufs.ObjectType type = 2;</code>
     * @return The count of type.
     */
    public int getTypeCount() {
      return type_.size();
    }
    /**
     * <pre>
     *Object types for which the producer gets invoked
     * </pre>
     *
     * <code>repeated .com.pelvanix.model.protobufs.ObjectType type = 2;</code>
     * @param index The index of the element to return.
     * @return The type at the given index.
     */
    public ObjectType getType(int index) {
      return type_converter_.convert(type_.get(index));
    }
    /**
     * <pre>
     *Object types for which the producer gets invoked
     * </pre>
     *
     * <code>repeated .com.pelvanix.model.protobufs.ObjectType type = 2;</code>
     * @param index The index to set the value at.
     * @param value The type to set.
     * @return This builder for chaining.
     */
    public Builder setType(
        int index, ObjectType value) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureTypeIsMutable();
      // Stores the enum's wire number. An index outside 0 to getTypeCount() - 1 throws
      // IndexOutOfBoundsException.
      type_.set(index, value.getNumber());
      onChanged();
      return this;
    }
    /**
     * <pre>
     *Object types for which the producer gets invoked
     * </pre>
     *
     * <code>repeated .com.pelvanix.model.protobufs.ObjectType type = 2;</code>
     * @param value The type to add.
     * @return This builder for chaining.
     */
    public Builder addType(ObjectType value) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureTypeIsMutable();
      type_.add(value.getNumber());
      onChanged();
      return this;
    }
    /**
     * <pre>
     *Object types for which the producer gets invoked
     * </pre>
     *
     * <code>repeated .com.pelvanix.model.protobufs.ObjectType type = 2;</code>
     * @param values The type to add.
     * @return This builder for chaining.
     */
    public Builder addAllType(
        Iterable<? extends ObjectType> values) {
      // Makes the private copy even when values is empty. A null element throws
      // NullPointerException partway through, after the earlier elements have already been added.
      ensureTypeIsMutable();
      for (ObjectType value : values) {
        type_.add(value.getNumber());
      }
      onChanged();
      return this;
    }
    /**
     * <pre>
     *Object types for which the producer gets invoked
     * </pre>
     *
     * <code>repeated .com.pelvanix.model.protobufs.ObjectType type = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearType() {
      // Shares the immutable empty list again; the next add copies it through
      // ensureTypeIsMutable().
      type_ = Collections.emptyList();
      bitField0_ = (bitField0_ & ~0x00000002);
      onChanged();
      return this;
    }

    private Object triggerDef_ = "";
    /**
     * <pre>
     *Trigger definition to kick the consumer loop
     * </pre>
     *
     * <code>optional string triggerDef = 3;</code>
     * @return Whether the triggerDef field is set.
     */
    public boolean hasTriggerDef() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * <pre>
     *Trigger definition to kick the consumer loop
     * </pre>
     *
     * <code>optional string triggerDef = 3;</code>
     * @return The triggerDef.
     */
    public String getTriggerDef() {
      Object ref = triggerDef_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          triggerDef_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <pre>
     *Trigger definition to kick the consumer loop
     * </pre>
     *
     * <code>optional string triggerDef = 3;</code>
     * @return The bytes for triggerDef.
     */
    public ByteString
        getTriggerDefBytes() {
      Object ref = triggerDef_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        triggerDef_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <pre>
     *Trigger definition to kick the consumer loop
     * </pre>
     *
     * <code>optional string triggerDef = 3;</code>
     * @param value The triggerDef to set.
     * @return This builder for chaining.
     */
    public Builder setTriggerDef(
        String value) {
      if (value == null) { throw new NullPointerException(); }
      bitField0_ |= 0x00000004;
      triggerDef_ = value;
      onChanged();
      return this;
    }
    /**
     * <pre>
     *Trigger definition to kick the consumer loop
     * </pre>
     *
     * <code>optional string triggerDef = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearTriggerDef() {
      bitField0_ = (bitField0_ & ~0x00000004);
      triggerDef_ = getDefaultInstance().getTriggerDef();
      onChanged();
      return this;
    }
    /**
     * <pre>
     *Trigger definition to kick the consumer loop
     * </pre>
     *
     * <code>optional string triggerDef = 3;</code>
     * @param value The bytes for triggerDef to set.
     * @return This builder for chaining.
     */
    public Builder setTriggerDefBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      bitField0_ |= 0x00000004;
      triggerDef_ = value;
      onChanged();
      return this;
    }

    private int triggerType_ = 0;
    /**
     * <pre>
     *Trigger type
     * </pre>
     *
     * <code>optional .com.pelvanix.programs.infra.TriggerType triggerType = 4;</code>
     * @return Whether the triggerType field is set.
     */
    public boolean hasTriggerType() {
      return ((bitField0_ & 0x00000008) != 0);
    }
    /**
     * <pre>
     *Trigger type
     * </pre>
     *
     * <code>optional .com.pelvanix.programs.infra.TriggerType triggerType = 4;</code>
     * @return The triggerType.
     */
    public TriggerType getTriggerType() {
      @SuppressWarnings("deprecation")
      TriggerType result = TriggerType.valueOf(triggerType_);
      return result == null ? TriggerType.CRON : result;
    }
    /**
     * <pre>
     *Trigger type
     * </pre>
     *
     * <code>optional .com.pelvanix.programs.infra.TriggerType triggerType = 4;</code>
     * @param value The triggerType to set.
     * @return This builder for chaining.
     */
    public Builder setTriggerType(TriggerType value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000008;
      // Stores the constant's wire number, so only numbers that have a constant are ever set
      // through the builder.
      triggerType_ = value.getNumber();
      onChanged();
      return this;
    }
    /**
     * <pre>
     *Trigger type
     * </pre>
     *
     * <code>optional .com.pelvanix.programs.infra.TriggerType triggerType = 4;</code>
     * @return This builder for chaining.
     */
    public Builder clearTriggerType() {
      bitField0_ = (bitField0_ & ~0x00000008);
      triggerType_ = 0;
      onChanged();
      return this;
    }

    private int keyHashType_ = 0;
    /**
     * <pre>
     *Hash-Function to enable spray over consumer pool
     * </pre>
     *
     * <code>optional .com.pelvanix.programs.infra.KeyHashType keyHashType = 5;</code>
     * @return Whether the keyHashType field is set.
     */
    public boolean hasKeyHashType() {
      return ((bitField0_ & 0x00000010) != 0);
    }
    /**
     * <pre>
     *Hash-Function to enable spray over consumer pool
     * </pre>
     *
     * <code>optional .com.pelvanix.programs.infra.KeyHashType keyHashType = 5;</code>
     * @return The keyHashType.
     */
    public KeyHashType getKeyHashType() {
      @SuppressWarnings("deprecation")
      KeyHashType result = KeyHashType.valueOf(keyHashType_);
      return result == null ? KeyHashType.ModelKey : result;
    }
    /**
     * <pre>
     *Hash-Function to enable spray over consumer pool
     * </pre>
     *
     * <code>optional .com.pelvanix.programs.infra.KeyHashType keyHashType = 5;</code>
     * @param value The keyHashType to set.
     * @return This builder for chaining.
     */
    public Builder setKeyHashType(KeyHashType value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000010;
      keyHashType_ = value.getNumber();
      onChanged();
      return this;
    }
    /**
     * <pre>
     *Hash-Function to enable spray over consumer pool
     * </pre>
     *
     * <code>optional .com.pelvanix.programs.infra.KeyHashType keyHashType = 5;</code>
     * @return This builder for chaining.
     */
    public Builder clearKeyHashType() {
      bitField0_ = (bitField0_ & ~0x00000010);
      keyHashType_ = 0;
      onChanged();
      return this;
    }

    private Object keyHashProperty_ = "";
    /**
     * <pre>
     *Depending on keyHashType, choose property to use for Hashing
     * </pre>
     *
     * <code>optional string keyHashProperty = 6;</code>
     * @return Whether the keyHashProperty field is set.
     */
    public boolean hasKeyHashProperty() {
      return ((bitField0_ & 0x00000020) != 0);
    }
    /**
     * <pre>
     *Depending on keyHashType, choose property to use for Hashing
     * </pre>
     *
     * <code>optional string keyHashProperty = 6;</code>
     * @return The keyHashProperty.
     */
    public String getKeyHashProperty() {
      Object ref = keyHashProperty_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          keyHashProperty_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <pre>
     *Depending on keyHashType, choose property to use for Hashing
     * </pre>
     *
     * <code>optional string keyHashProperty = 6;</code>
     * @return The bytes for keyHashProperty.
     */
    public ByteString
        getKeyHashPropertyBytes() {
      Object ref = keyHashProperty_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        keyHashProperty_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <pre>
     *Depending on keyHashType, choose property to use for Hashing
     * </pre>
     *
     * <code>optional string keyHashProperty = 6;</code>
     * @param value The keyHashProperty to set.
     * @return This builder for chaining.
     */
    public Builder setKeyHashProperty(
        String value) {
      if (value == null) { throw new NullPointerException(); }
      bitField0_ |= 0x00000020;
      keyHashProperty_ = value;
      onChanged();
      return this;
    }
    /**
     * <pre>
     *Depending on keyHashType, choose property to use for Hashing
     * </pre>
     *
     * <code>optional string keyHashProperty = 6;</code>
     * @return This builder for chaining.
     */
    public Builder clearKeyHashProperty() {
      bitField0_ = (bitField0_ & ~0x00000020);
      keyHashProperty_ = getDefaultInstance().getKeyHashProperty();
      onChanged();
      return this;
    }
    /**
     * <pre>
     *Depending on keyHashType, choose property to use for Hashing
     * </pre>
     *
     * <code>optional string keyHashProperty = 6;</code>
     * @param value The bytes for keyHashProperty to set.
     * @return This builder for chaining.
     */
    public Builder setKeyHashPropertyBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      bitField0_ |= 0x00000020;
      keyHashProperty_ = value;
      onChanged();
      return this;
    }

    private long firstTimeDelayInMillis_ ;
    /**
     * <pre>
     *Time-delay in milliseconds before starting keys on their defined intervals
     * </pre>
     *
     * <code>optional int64 firstTimeDelayInMillis = 7;</code>
     * @return Whether the firstTimeDelayInMillis field is set.
     */
    public boolean hasFirstTimeDelayInMillis() {
      return ((bitField0_ & 0x00000040) != 0);
    }
    /**
     * <pre>
     *Time-delay in milliseconds before starting keys on their defined intervals
     * </pre>
     *
     * <code>optional int64 firstTimeDelayInMillis = 7;</code>
     * @return The firstTimeDelayInMillis.
     */
    public long getFirstTimeDelayInMillis() {
      return firstTimeDelayInMillis_;
    }
    /**
     * <pre>
     *Time-delay in milliseconds before starting keys on their defined intervals
     * </pre>
     *
     * <code>optional int64 firstTimeDelayInMillis = 7;</code>
     * @param value The firstTimeDelayInMillis to set.
     * @return This builder for chaining.
     */
    public Builder setFirstTimeDelayInMillis(long value) {
      bitField0_ |= 0x00000040;
      firstTimeDelayInMillis_ = value;
      onChanged();
      return this;
    }
    /**
     * <pre>
     *Time-delay in milliseconds before starting keys on their defined intervals
     * </pre>
     *
     * <code>optional int64 firstTimeDelayInMillis = 7;</code>
     * @return This builder for chaining.
     */
    public Builder clearFirstTimeDelayInMillis() {
      bitField0_ = (bitField0_ & ~0x00000040);
      firstTimeDelayInMillis_ = 0L;
      onChanged();
      return this;
    }

    private int sprayType_ = 1;
    /**
     * <code>optional .com.pelvanix.programs.infra.KeySprayType sprayType = 8 [default = OBJECTS];</code>
     * @return Whether the sprayType field is set.
     */
    public boolean hasSprayType() {
      return ((bitField0_ & 0x00000080) != 0);
    }
    /**
     * <code>optional .com.pelvanix.programs.infra.KeySprayType sprayType = 8 [default = OBJECTS];</code>
     * @return The sprayType.
     */
    public KeySprayType getSprayType() {
      @SuppressWarnings("deprecation")
      KeySprayType result = KeySprayType.valueOf(sprayType_);
      return result == null ? KeySprayType.OBJECTS : result;
    }
    /**
     * <code>optional .com.pelvanix.programs.infra.KeySprayType sprayType = 8 [default = OBJECTS];</code>
     * @param value The sprayType to set.
     * @return This builder for chaining.
     */
    public Builder setSprayType(KeySprayType value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000080;
      sprayType_ = value.getNumber();
      onChanged();
      return this;
    }
    /**
     * <code>optional .com.pelvanix.programs.infra.KeySprayType sprayType = 8 [default = OBJECTS];</code>
     * @return This builder for chaining.
     */
    public Builder clearSprayType() {
      bitField0_ = (bitField0_ & ~0x00000080);
      // Restores 1, the same starting value the message constructor uses.
      sprayType_ = 1;
      onChanged();
      return this;
    }

    private boolean attemptRunOnStart_ ;
    /**
     * <code>optional bool attemptRunOnStart = 9;</code>
     * @return Whether the attemptRunOnStart field is set.
     */
    @Override
    public boolean hasAttemptRunOnStart() {
      return ((bitField0_ & 0x00000100) != 0);
    }
    /**
     * <code>optional bool attemptRunOnStart = 9;</code>
     * @return The attemptRunOnStart.
     */
    @Override
    public boolean getAttemptRunOnStart() {
      return attemptRunOnStart_;
    }
    /**
     * <code>optional bool attemptRunOnStart = 9;</code>
     * @param value The attemptRunOnStart to set.
     * @return This builder for chaining.
     */
    public Builder setAttemptRunOnStart(boolean value) {
      bitField0_ |= 0x00000100;
      attemptRunOnStart_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>optional bool attemptRunOnStart = 9;</code>
     * @return This builder for chaining.
     */
    public Builder clearAttemptRunOnStart() {
      bitField0_ = (bitField0_ & ~0x00000100);
      attemptRunOnStart_ = false;
      onChanged();
      return this;
    }

    private Object hashKey_ = "";
    /**
     * <pre>
     *hashKey defs
     * </pre>
     *
     * <code>optional string hashKey = 10;</code>
     * @return Whether the hashKey field is set.
     */
    public boolean hasHashKey() {
      return ((bitField0_ & 0x00000200) != 0);
    }
    /**
     * <pre>
     *hashKey defs
     * </pre>
     *
     * <code>optional string hashKey = 10;</code>
     * @return The hashKey.
     */
    public String getHashKey() {
      Object ref = hashKey_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          hashKey_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <pre>
     *hashKey defs
     * </pre>
     *
     * <code>optional string hashKey = 10;</code>
     * @return The bytes for hashKey.
     */
    public ByteString
        getHashKeyBytes() {
      Object ref = hashKey_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        hashKey_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <pre>
     *hashKey defs
     * </pre>
     *
     * <code>optional string hashKey = 10;</code>
     * @param value The hashKey to set.
     * @return This builder for chaining.
     */
    public Builder setHashKey(
        String value) {
      if (value == null) { throw new NullPointerException(); }
      bitField0_ |= 0x00000200;
      hashKey_ = value;
      onChanged();
      return this;
    }
    /**
     * <pre>
     *hashKey defs
     * </pre>
     *
     * <code>optional string hashKey = 10;</code>
     * @return This builder for chaining.
     */
    public Builder clearHashKey() {
      bitField0_ = (bitField0_ & ~0x00000200);
      hashKey_ = getDefaultInstance().getHashKey();
      onChanged();
      return this;
    }
    /**
     * <pre>
     *hashKey defs
     * </pre>
     *
     * <code>optional string hashKey = 10;</code>
     * @param value The bytes for hashKey to set.
     * @return This builder for chaining.
     */
    public Builder setHashKeyBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      bitField0_ |= 0x00000200;
      hashKey_ = value;
      onChanged();
      return this;
    }

    private int propertyGroup_ = 1;
    /**
     * <code>optional .com.pelvanix.programs.infra.PropertyGroup propertyGroup = 11 [default = CANONICAL];</code>
     * @return Whether the propertyGroup field is set.
     */
    @Override public boolean hasPropertyGroup() {
      return ((bitField0_ & 0x00000400) != 0);
    }
    /**
     * <code>optional .com.pelvanix.programs.infra.PropertyGroup propertyGroup = 11 [default = CANONICAL];</code>
     * @return The propertyGroup.
     */
    @Override
    public PropertyGroup getPropertyGroup() {
      @SuppressWarnings("deprecation")
      PropertyGroup result = PropertyGroup.valueOf(propertyGroup_);
      return result == null ? PropertyGroup.CANONICAL : result;
    }
    /**
     * <code>optional .com.pelvanix.programs.infra.PropertyGroup propertyGroup = 11 [default = CANONICAL];</code>
     * @param value The propertyGroup to set.
     * @return This builder for chaining.
     */
    public Builder setPropertyGroup(PropertyGroup value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000400;
      propertyGroup_ = value.getNumber();
      onChanged();
      return this;
    }
    /**
     * <code>optional .com.pelvanix.programs.infra.PropertyGroup propertyGroup = 11 [default = CANONICAL];</code>
     * @return This builder for chaining.
     */
    public Builder clearPropertyGroup() {
      bitField0_ = (bitField0_ & ~0x00000400);
      propertyGroup_ = 1;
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


    // @@protoc_insertion_point(builder_scope:com.pelvanix.programs.infra.KeyConsumerSpec)
  }

  // @@protoc_insertion_point(class_scope:com.pelvanix.programs.infra.KeyConsumerSpec)
  private static final KeyConsumerSpec DEFAULT_INSTANCE;
  static {
    // Built with the no-arg constructor, so every field is unset and reads its default. This
    // single instance is shared by newBuilder(), the string clear methods and the shortcut in
    // mergeFrom().
    DEFAULT_INSTANCE = new KeyConsumerSpec();
  }

  public static KeyConsumerSpec getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Builds each message through the stream-reading constructor. The field is marked deprecated, so
   * parser() is the accessor to call.
   */
  @Deprecated public static final Parser<KeyConsumerSpec>
      PARSER = new AbstractParser<KeyConsumerSpec>() {
    @Override
    public KeyConsumerSpec parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return new KeyConsumerSpec(input, extensionRegistry);
    }
  };

  public static Parser<KeyConsumerSpec> parser() {
    return PARSER;
  }

  @Override
  public Parser<KeyConsumerSpec> getParserForType() {
    return PARSER;
  }

  @Override
  public KeyConsumerSpec getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
