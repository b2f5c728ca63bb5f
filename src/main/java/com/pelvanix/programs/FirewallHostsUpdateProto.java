/*
 * Holds an immutable protobuf message with two required embedded-message fields, a ModelKeys value
 * as field 1 and a ModelKeyProto value as field 2, plus a Builder that assembles it. Bytes come in
 * through the static parseFrom overloads, which all go through PARSER into the stream-reading
 * constructor. Bytes go out through writeTo and getSerializedSize. Presence of each field is
 * tracked in bitField0_, bit 0x1 for field 1 and bit 0x2 for field 2, in both the message and the
 * Builder, and the has-methods, serializers, equals and hashCode all read those bits.
 * Builder.build requires both bits set, while buildPartial and the parse constructor accept a
 * message with either field missing.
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
import com.google.protobuf.UnknownFieldSet;
import com.pelvanix.model.protobufs.ModelKeyProto;
import com.pelvanix.model.protobufs.ModelKeyProtoOrBuilder;
import com.pelvanix.model.protobufs.ModelKeys;
import com.pelvanix.model.protobufs.ModelKeysOrBuilder;

/**
 * <pre>
 * Update request to update host model key for a firewall
 * </pre>
 *
 * Protobuf type {@code com.pelvanix.programs.FirewallHostsUpdateProto}
 */
public final class FirewallHostsUpdateProto extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:com.pelvanix.programs.FirewallHostsUpdateProto)
    FirewallHostsUpdateProtoOrBuilder {
private static final long serialVersionUID = 0L;
  // Use FirewallHostsUpdateProto.newBuilder() to construct.
  private FirewallHostsUpdateProto(GeneratedMessageV3.Builder<?> builder) {
    // The base class takes the builder's unknown fields here; the two field values and bitField0_
    // are assigned by Builder.buildPartial after this returns.
    super(builder);
  }
  /**
   * Leaves both fields null and bitField0_ zero, so both has-methods return false;
   * DEFAULT_INSTANCE and the parse constructor start from this state.
   */
  private FirewallHostsUpdateProto() {
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    // Gives the protobuf runtime a fresh empty message of this type.
    return new FirewallHostsUpdateProto();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  private FirewallHostsUpdateProto(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Starts from an empty message, so fields absent from the input stay unset.
    this();
    // A null registry is rejected before any bytes are read.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    int mutable_bitField0_ = 0;
    // Collects fields whose tags this message does not know, so they survive parsing and are
    // written back out by writeTo.
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // readTag returns 0 at the end of input; otherwise the tag packs field number and wire
        // type as (number << 3) | type.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // Tag 10 is field 1 with wire type 2, length-delimited: (1 << 3) | 2 = 10.
          case 10: {
            ModelKeys.Builder subBuilder = null;
            // If field 1 already appeared earlier in the same input, the new occurrence is merged
            // into the earlier value instead of replacing it, which is the protobuf rule for a
            // singular message field seen twice.
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
              subBuilder = hostModelKeys_.toBuilder();
            }
            hostModelKeys_ =
                input.readMessage(ModelKeys.PARSER, extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(hostModelKeys_);
              hostModelKeys_ = subBuilder.buildPartial();
            }
            bitField0_ |= 0x00000001;
            break;
          }
          // Tag 18 is field 2, length-delimited: (2 << 3) | 2 = 18. It is handled like field 1,
          // including the merging of a repeated occurrence.
          case 18: {
            ModelKeyProto.Builder subBuilder = null;
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
              subBuilder = firewallModelKey_.toBuilder();
            }
            firewallModelKey_ =
                input.readMessage(ModelKeyProto.PARSER, extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(firewallModelKey_);
              firewallModelKey_ = subBuilder.buildPartial();
            }
            bitField0_ |= 0x00000002;
            break;
          }
          default: {
            // Any other tag is stored in unknownFields; when parseUnknownField returns false, the
            // loop ends.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // The partly parsed message rides on the exception, so callers such as Builder.mergeFrom can
      // still recover what was read.
      throw e.setUnfinishedMessage(this);
    } catch (java.io.IOException e) {
      // Plain I/O failures are wrapped, so every failure leaves as InvalidProtocolBufferException
      // carrying the partial message.
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure alike, so an unfinished message attached to an exception
      // also has its unknown fields set.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  /**
   * Schema descriptor for this type, held by FirewallHostsUpdateProtos; reflection and hashCode
   * use it.
   */
  public static final Descriptors.Descriptor
      getDescriptor() {
    return FirewallHostsUpdateProtos.internal_static_com_pelvanix_programs_FirewallHostsUpdateProto_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Binds the reflective field accessors to this class and its Builder on first use.
    return FirewallHostsUpdateProtos.internal_static_com_pelvanix_programs_FirewallHostsUpdateProto_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            FirewallHostsUpdateProto.class, FirewallHostsUpdateProto.Builder.class);
  }

  /**
   * Presence bits: 0x1 means hostModelKeys was set and 0x2 means firewallModelKey was set.
   */
  private int bitField0_;
  public static final int HOSTMODELKEYS_FIELD_NUMBER = 1;
  /**
   * Null until set; the getters substitute ModelKeys.getDefaultInstance(), so they never return
   * null.
   */
  private ModelKeys hostModelKeys_;
  /**
   * <pre>
   * This contains mapping of hosts to model keys
   * </pre>
   *
   * <code>required .com.pelvanix.model.protobufs.ModelKeys hostModelKeys = 1;</code>
   * @return Whether the hostModelKeys field is set.
   */
  @Override
  public boolean hasHostModelKeys() {
    // Presence is decided by the bit alone, not by whether the stored value is null or a default
    // instance.
    return ((bitField0_ & 0x00000001) == 0x00000001);
  }
  /**
   * <pre>
   * This contains mapping of hosts to model keys
   * </pre>
   *
   * <code>required .com.pelvanix.model.protobufs.ModelKeys hostModelKeys = 1;</code>
   * @return The hostModelKeys.
   */
  @Override
  public ModelKeys getHostModelKeys() {
    return hostModelKeys_ == null ? ModelKeys.getDefaultInstance() : hostModelKeys_;
  }
  /**
   * <pre>
   * This contains mapping of hosts to model keys
   * </pre>
   *
   * <code>required .com.pelvanix.model.protobufs.ModelKeys hostModelKeys = 1;</code>
   */
  @Override
  public ModelKeysOrBuilder getHostModelKeysOrBuilder() {
    // The message is immutable, so the stored value itself serves as the OrBuilder view.
    return hostModelKeys_ == null ? ModelKeys.getDefaultInstance() : hostModelKeys_;
  }

  public static final int FIREWALLMODELKEY_FIELD_NUMBER = 2;
  /**
   * Same null-until-set rule as hostModelKeys_, with presence held in bit 0x2.
   */
  private ModelKeyProto firewallModelKey_;
  /**
   * <pre>
   * This contains updated firewall model key
   * </pre>
   *
   * <code>required .com.pelvanix.model.protobufs.ModelKeyProto firewallModelKey = 2;</code>
   * @return Whether the firewallModelKey field is set.
   */
  @Override
  public boolean hasFirewallModelKey() {
    return ((bitField0_ & 0x00000002) == 0x00000002);
  }
  /**
   * <pre>
   * This contains updated firewall model key
   * </pre>
   *
   * <code>required .com.pelvanix.model.protobufs.ModelKeyProto firewallModelKey = 2;</code>
   * @return The firewallModelKey.
   */
  @Override
  public ModelKeyProto getFirewallModelKey() {
    return firewallModelKey_ == null ? ModelKeyProto.getDefaultInstance() : firewallModelKey_;
  }
  /**
   * <pre>
   * This contains updated firewall model key
   * </pre>
   *
   * <code>required .com.pelvanix.model.protobufs.ModelKeyProto firewallModelKey = 2;</code>
   */
  @Override
  public ModelKeyProtoOrBuilder getFirewallModelKeyOrBuilder() {
    return firewallModelKey_ == null ? ModelKeyProto.getDefaultInstance() : firewallModelKey_;
  }

  /**
   * Cache for isInitialized: -1 means not yet computed, 0 means false and 1 means true. The
   * message cannot change, so a stored answer stays valid.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // The result depends only on the two presence bits; both must be set for true.
    if (!hasHostModelKeys()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasFirewallModelKey()) {
      memoizedIsInitialized = 0;
      return false;
    }
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws java.io.IOException {
    // Fields are written in field-number order and only when their bit is set; an unset field
    // produces no bytes.
    if (((bitField0_ & 0x00000001) == 0x00000001)) {
      output.writeMessage(1, getHostModelKeys());
    }
    if (((bitField0_ & 0x00000002) == 0x00000002)) {
      output.writeMessage(2, getFirewallModelKey());
    }
    // Unknown fields kept from parsing are appended after the known ones.
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // A memoizedSize of -1 means not yet computed; the computed size is cached because the message
    // cannot change.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (((bitField0_ & 0x00000001) == 0x00000001)) {
      // computeMessageSize counts the tag, the length prefix and the nested message's own bytes.
      size += CodedOutputStream
        .computeMessageSize(1, getHostModelKeys());
    }
    if (((bitField0_ & 0x00000002) == 0x00000002)) {
      size += CodedOutputStream
        .computeMessageSize(2, getFirewallModelKey());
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
    if (!(obj instanceof FirewallHostsUpdateProto)) {
      // A different message type falls back to the base class comparison.
      return super.equals(obj);
    }
    FirewallHostsUpdateProto other = (FirewallHostsUpdateProto) obj;

    // Presence must match first: a set field never equals an unset one, even when the set value
    // equals the default instance.
    if (hasHostModelKeys() != other.hasHostModelKeys()) return false;
    if (hasHostModelKeys()) {
      if (!getHostModelKeys()
          .equals(other.getHostModelKeys())) return false;
    }
    if (hasFirewallModelKey() != other.hasFirewallModelKey()) return false;
    if (hasFirewallModelKey()) {
      if (!getFirewallModelKey()
          .equals(other.getFirewallModelKey())) return false;
    }
    // Unknown fields take part, so two messages with equal known fields but different unknown
    // bytes are not equal.
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Zero marks a hash not yet computed, so a hash that works out to 0 is recomputed on every
    // call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Mixes in the descriptor, then the number and value hash of each present field, then the
    // unknown fields, each with its own multiplier. With only field 2 set: h = 19*41 + d, then
    // 37*h + 2, then 53*that + v, then 29*that + u, where d, v and u are the descriptor, value and
    // unknown-field hashes; int overflow wraps.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasHostModelKeys()) {
      hash = (37 * hash) + HOSTMODELKEYS_FIELD_NUMBER;
      hash = (53 * hash) + getHostModelKeys().hashCode();
    }
    if (hasFirewallModelKey()) {
      hash = (37 * hash) + FIREWALLMODELKEY_FIELD_NUMBER;
      hash = (53 * hash) + getFirewallModelKey().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * The ByteBuffer, ByteString and byte-array overloads go through PARSER.parseFrom, which also
   * rejects input lacking either required field with InvalidProtocolBufferException.
   */
  public static FirewallHostsUpdateProto parseFrom(
      java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static FirewallHostsUpdateProto parseFrom(
      java.nio.ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static FirewallHostsUpdateProto parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static FirewallHostsUpdateProto parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static FirewallHostsUpdateProto parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static FirewallHostsUpdateProto parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * The stream overloads let a read failure surface as the underlying IOException instead of a
   * wrapped protobuf exception.
   */
  public static FirewallHostsUpdateProto parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static FirewallHostsUpdateProto parseFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix and then exactly that many bytes, so several messages can be read
   * one after another from one stream; at end of stream before any byte it returns null.
   */
  public static FirewallHostsUpdateProto parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static FirewallHostsUpdateProto parseDelimitedFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads from a CodedInputStream that the caller already owns and positions.
   */
  public static FirewallHostsUpdateProto parseFrom(
      CodedInputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static FirewallHostsUpdateProto parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // Builders start from the default instance, which toBuilder turns into an empty Builder.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(FirewallHostsUpdateProto prototype) {
    // Copies the prototype's set fields and unknown fields into a fresh Builder.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // Merging the default instance would add nothing, so a plain new Builder is returned for it.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // A parent-linked Builder is used when this message is edited as a nested field of another
    // builder, so changes here reach the parent.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * <pre>
   * Update request to update host model key for a firewall
   * </pre>
   *
   * Protobuf type {@code com.pelvanix.programs.FirewallHostsUpdateProto}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:com.pelvanix.programs.FirewallHostsUpdateProto)
      FirewallHostsUpdateProtoOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return FirewallHostsUpdateProtos.internal_static_com_pelvanix_programs_FirewallHostsUpdateProto_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return FirewallHostsUpdateProtos.internal_static_com_pelvanix_programs_FirewallHostsUpdateProto_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              FirewallHostsUpdateProto.class, FirewallHostsUpdateProto.Builder.class);
    }

    // Construct using com.pelvanix.programs.FirewallHostsUpdateProto.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      // The parent is notified through onChanged whenever this builder changes.
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      // When the runtime flag alwaysUseFieldBuilders is set, both nested field builders are
      // created at once instead of on first use.
      if (FirewallHostsUpdateProto.alwaysUseFieldBuilders) {
        getHostModelKeysFieldBuilder();
        getFirewallModelKeyFieldBuilder();
      }
    }
    @Override
    public Builder clear() {
      super.clear();
      // Each field is cleared in whichever holder currently has it: the plain reference if no
      // field builder exists yet, otherwise the field builder, which is kept for reuse.
      if (hostModelKeysBuilder_ == null) {
        hostModelKeys_ = null;
      } else {
        hostModelKeysBuilder_.clear();
      }
      // The presence bit is dropped separately, so hasHostModelKeys turns false even while a field
      // builder still exists.
      bitField0_ = (bitField0_ & ~0x00000001);
      if (firewallModelKeyBuilder_ == null) {
        firewallModelKey_ = null;
      } else {
        firewallModelKeyBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000002);
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return FirewallHostsUpdateProtos.internal_static_com_pelvanix_programs_FirewallHostsUpdateProto_descriptor;
    }

    @Override
    public FirewallHostsUpdateProto getDefaultInstanceForType() {
      return FirewallHostsUpdateProto.getDefaultInstance();
    }

    @Override
    public FirewallHostsUpdateProto build() {
      // build is buildPartial plus the required-field check; with either field unset it throws
      // instead of returning.
      FirewallHostsUpdateProto result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public FirewallHostsUpdateProto buildPartial() {
      // The new message gets the builder's unknown fields through its constructor; known fields
      // are copied below.
      FirewallHostsUpdateProto result = new FirewallHostsUpdateProto(this);
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      // Only set fields are copied; an unset field stays null in the result and its bit stays
      // clear.
      if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
        if (hostModelKeysBuilder_ == null) {
          result.hostModelKeys_ = hostModelKeys_;
        } else {
          // When a field builder holds the value, its build() produces the message to store.
          result.hostModelKeys_ = hostModelKeysBuilder_.build();
        }
        to_bitField0_ |= 0x00000001;
      }
      if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
        if (firewallModelKeyBuilder_ == null) {
          result.firewallModelKey_ = firewallModelKey_;
        } else {
          result.firewallModelKey_ = firewallModelKeyBuilder_.build();
        }
        to_bitField0_ |= 0x00000002;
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
      // A message of this exact type takes the typed path below; any other message is merged field
      // by field through reflection in the base class.
      if (other instanceof FirewallHostsUpdateProto) {
        return mergeFrom((FirewallHostsUpdateProto)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(FirewallHostsUpdateProto other) {
      // Merging the default instance changes nothing, so it returns at once.
      if (other == FirewallHostsUpdateProto.getDefaultInstance()) return this;
      // Only fields set in other are merged; a field unset in other leaves this builder's value
      // and bit as they are.
      if (other.hasHostModelKeys()) {
        mergeHostModelKeys(other.getHostModelKeys());
      }
      if (other.hasFirewallModelKey()) {
        mergeFirewallModelKey(other.getFirewallModelKey());
      }
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      // Mirrors the message's check but is not cached, because builder state can change between
      // calls.
      if (!hasHostModelKeys()) {
        return false;
      }
      if (!hasFirewallModelKey()) {
        return false;
      }
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      FirewallHostsUpdateProto parsedMessage = null;
      try {
        // parsePartialFrom skips the required-field check, so input missing a field still merges
        // here; build() checks later.
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // On a parse error the partly read message is taken from the exception.
        parsedMessage = (FirewallHostsUpdateProto) e.getUnfinishedMessage();
        // unwrapIOException rethrows the underlying IOException when the failure came from I/O,
        // otherwise the protobuf exception itself.
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          // Runs even after a failure, so whatever was read before the error is merged into this
          // builder before the exception leaves.
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * Builder-side presence bits with the message's layout: 0x1 for hostModelKeys, 0x2 for
     * firewallModelKey.
     */
    private int bitField0_;

    /**
     * The value lives in hostModelKeys_ until a field builder is created; from then on
     * hostModelKeysBuilder_ holds it and this reference is set to null.
     */
    private ModelKeys hostModelKeys_;
    private com.google.protobuf.SingleFieldBuilderV3<
        ModelKeys, ModelKeys.Builder, ModelKeysOrBuilder> hostModelKeysBuilder_;
    /**
     * <pre>
     * This contains mapping of hosts to model keys
     * </pre>
     *
     * <code>required .com.pelvanix.model.protobufs.ModelKeys hostModelKeys = 1;</code>
     * @return Whether the hostModelKeys field is set.
     */
    public boolean hasHostModelKeys() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    /**
     * <pre>
     * This contains mapping of hosts to model keys
     * </pre>
     *
     * <code>required .com.pelvanix.model.protobufs.ModelKeys hostModelKeys = 1;</code>
     * @return The hostModelKeys.
     */
    public ModelKeys getHostModelKeys() {
      // Reads from whichever holder is active, falling back to the default instance when nothing
      // is stored.
      if (hostModelKeysBuilder_ == null) {
        return hostModelKeys_ == null ? ModelKeys.getDefaultInstance() : hostModelKeys_;
      } else {
        return hostModelKeysBuilder_.getMessage();
      }
    }
    /**
     * <pre>
     * This contains mapping of hosts to model keys
     * </pre>
     *
     * <code>required .com.pelvanix.model.protobufs.ModelKeys hostModelKeys = 1;</code>
     */
    public Builder setHostModelKeys(ModelKeys value) {
      if (hostModelKeysBuilder_ == null) {
        // When no field builder exists, a null value throws NullPointerException before anything
        // changes.
        if (value == null) {
          throw new NullPointerException();
        }
        hostModelKeys_ = value;
        onChanged();
      } else {
        hostModelKeysBuilder_.setMessage(value);
      }
      // The bit is set on both paths, so hasHostModelKeys is true afterward.
      bitField0_ |= 0x00000001;
      return this;
    }
    /**
     * <pre>
     * This contains mapping of hosts to model keys
     * </pre>
     *
     * <code>required .com.pelvanix.model.protobufs.ModelKeys hostModelKeys = 1;</code>
     */
    public Builder setHostModelKeys(
        ModelKeys.Builder builderForValue) {
      if (hostModelKeysBuilder_ == null) {
        // The given builder is built at once, so later edits to it do not reach this field.
        hostModelKeys_ = builderForValue.build();
        onChanged();
      } else {
        hostModelKeysBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000001;
      return this;
    }
    /**
     * <pre>
     * This contains mapping of hosts to model keys
     * </pre>
     *
     * <code>required .com.pelvanix.model.protobufs.ModelKeys hostModelKeys = 1;</code>
     */
    public Builder mergeHostModelKeys(ModelKeys value) {
      if (hostModelKeysBuilder_ == null) {
        // Merges field by field only when a real value is already present; if the field is unset,
        // null or the default instance, value replaces it outright. With nothing set yet,
        // mergeHostModelKeys(v) stores v itself, just as setHostModelKeys(v) would.
        if (((bitField0_ & 0x00000001) == 0x00000001) &&
            hostModelKeys_ != null &&
            hostModelKeys_ != ModelKeys.getDefaultInstance()) {
          hostModelKeys_ =
            ModelKeys.newBuilder(hostModelKeys_).mergeFrom(value).buildPartial();
        } else {
          hostModelKeys_ = value;
        }
        onChanged();
      } else {
        // The field builder performs the same merge on the value it holds.
        hostModelKeysBuilder_.mergeFrom(value);
      }
      bitField0_ |= 0x00000001;
      return this;
    }
    /**
     * <pre>
     * This contains mapping of hosts to model keys
     * </pre>
     *
     * <code>required .com.pelvanix.model.protobufs.ModelKeys hostModelKeys = 1;</code>
     */
    public Builder clearHostModelKeys() {
      if (hostModelKeysBuilder_ == null) {
        hostModelKeys_ = null;
        onChanged();
      } else {
        hostModelKeysBuilder_.clear();
      }
      // The bit is cleared after the value, so both holder and bit agree the field is absent.
      bitField0_ = (bitField0_ & ~0x00000001);
      return this;
    }
    /**
     * <pre>
     * This contains mapping of hosts to model keys
     * </pre>
     *
     * <code>required .com.pelvanix.model.protobufs.ModelKeys hostModelKeys = 1;</code>
     */
    public ModelKeys.Builder getHostModelKeysBuilder() {
      // Asking for the nested builder marks field 1 present even if the caller never edits it, so
      // build() then counts it as set.
      bitField0_ |= 0x00000001;
      onChanged();
      // Creates the field builder on the first call, which takes over the current value.
      return getHostModelKeysFieldBuilder().getBuilder();
    }
    /**
     * <pre>
     * This contains mapping of hosts to model keys
     * </pre>
     *
     * <code>required .com.pelvanix.model.protobufs.ModelKeys hostModelKeys = 1;</code>
     */
    public ModelKeysOrBuilder getHostModelKeysOrBuilder() {
      // Returns a live view when a field builder exists, so later edits through that builder show
      // through it.
      if (hostModelKeysBuilder_ != null) {
        return hostModelKeysBuilder_.getMessageOrBuilder();
      } else {
        return hostModelKeys_ == null ?
            ModelKeys.getDefaultInstance() : hostModelKeys_;
      }
    }
    /**
     * <pre>
     * This contains mapping of hosts to model keys
     * </pre>
     *
     * <code>required .com.pelvanix.model.protobufs.ModelKeys hostModelKeys = 1;</code>
     */
    private com.google.protobuf.SingleFieldBuilderV3<
        ModelKeys, ModelKeys.Builder, ModelKeysOrBuilder>
        getHostModelKeysFieldBuilder() {
      if (hostModelKeysBuilder_ == null) {
        // Seeded with the current value or the default instance, linked to this builder as parent
        // so nested edits call onChanged here, and told whether this builder is clean.
        hostModelKeysBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
            ModelKeys, ModelKeys.Builder, ModelKeysOrBuilder>(
                getHostModelKeys(),
                getParentForChildren(),
                isClean());
        // From here on the field builder alone holds the value, so the old reference is dropped
        // rather than left to go stale.
        hostModelKeys_ = null;
      }
      return hostModelKeysBuilder_;
    }

    /**
     * Same two-holder rule as hostModelKeys_, with firewallModelKeyBuilder_ taking over once
     * created and bit 0x2 tracking presence.
     */
    private ModelKeyProto firewallModelKey_;
    private com.google.protobuf.SingleFieldBuilderV3<
        ModelKeyProto, ModelKeyProto.Builder, ModelKeyProtoOrBuilder> firewallModelKeyBuilder_;
    /**
     * <pre>
     * This contains updated firewall model key
     * </pre>
     *
     * <code>required .com.pelvanix.model.protobufs.ModelKeyProto firewallModelKey = 2;</code>
     * @return Whether the firewallModelKey field is set.
     */
    public boolean hasFirewallModelKey() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    /**
     * <pre>
     * This contains updated firewall model key
     * </pre>
     *
     * <code>required .com.pelvanix.model.protobufs.ModelKeyProto firewallModelKey = 2;</code>
     * @return The firewallModelKey.
     */
    public ModelKeyProto getFirewallModelKey() {
      if (firewallModelKeyBuilder_ == null) {
        return firewallModelKey_ == null ? ModelKeyProto.getDefaultInstance() : firewallModelKey_;
      } else {
        return firewallModelKeyBuilder_.getMessage();
      }
    }
    /**
     * <pre>
     * This contains updated firewall model key
     * </pre>
     *
     * <code>required .com.pelvanix.model.protobufs.ModelKeyProto firewallModelKey = 2;</code>
     */
    public Builder setFirewallModelKey(ModelKeyProto value) {
      if (firewallModelKeyBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        firewallModelKey_ = value;
        onChanged();
      } else {
        firewallModelKeyBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000002;
      return this;
    }
    /**
     * <pre>
     * This contains updated firewall model key
     * </pre>
     *
     * <code>required .com.pelvanix.model.protobufs.ModelKeyProto firewallModelKey = 2;</code>
     */
    public Builder setFirewallModelKey(
        ModelKeyProto.Builder builderForValue) {
      if (firewallModelKeyBuilder_ == null) {
        firewallModelKey_ = builderForValue.build();
        onChanged();
      } else {
        firewallModelKeyBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000002;
      return this;
    }
    /**
     * <pre>
     * This contains updated firewall model key
     * </pre>
     *
     * <code>required .com.pelvanix.model.protobufs.ModelKeyProto firewallModelKey = 2;</code>
     */
    public Builder mergeFirewallModelKey(ModelKeyProto value) {
      if (firewallModelKeyBuilder_ == null) {
        // Same merge-or-replace rule as mergeHostModelKeys: a set, non-null, non-default value is
        // merged into, otherwise value is stored as given.
        if (((bitField0_ & 0x00000002) == 0x00000002) &&
            firewallModelKey_ != null &&
            firewallModelKey_ != ModelKeyProto.getDefaultInstance()) {
          firewallModelKey_ =
            ModelKeyProto.newBuilder(firewallModelKey_).mergeFrom(value).buildPartial();
        } else {
          firewallModelKey_ = value;
        }
        onChanged();
      } else {
        firewallModelKeyBuilder_.mergeFrom(value);
      }
      bitField0_ |= 0x00000002;
      return this;
    }
    /**
     * <pre>
     * This contains updated firewall model key
     * </pre>
     *
     * <code>required .com.pelvanix.model.protobufs.ModelKeyProto firewallModelKey = 2;</code>
     */
    public Builder clearFirewallModelKey() {
      if (firewallModelKeyBuilder_ == null) {
        firewallModelKey_ = null;
        onChanged();
      } else {
        firewallModelKeyBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000002);
      return this;
    }
    /**
     * <pre>
     * This contains updated firewall model key
     * </pre>
     *
     * <code>required .com.pelvanix.model.protobufs.ModelKeyProto firewallModelKey = 2;</code>
     */
    public ModelKeyProto.Builder getFirewallModelKeyBuilder() {
      // Marks field 2 present at once, before any edit through the returned builder.
      bitField0_ |= 0x00000002;
      onChanged();
      return getFirewallModelKeyFieldBuilder().getBuilder();
    }
    /**
     * <pre>
     * This contains updated firewall model key
     * </pre>
     *
     * <code>required .com.pelvanix.model.protobufs.ModelKeyProto firewallModelKey = 2;</code>
     */
    public ModelKeyProtoOrBuilder getFirewallModelKeyOrBuilder() {
      if (firewallModelKeyBuilder_ != null) {
        return firewallModelKeyBuilder_.getMessageOrBuilder();
      } else {
        return firewallModelKey_ == null ?
            ModelKeyProto.getDefaultInstance() : firewallModelKey_;
      }
    }
    /**
     * <pre>
     * This contains updated firewall model key
     * </pre>
     *
     * <code>required .com.pelvanix.model.protobufs.ModelKeyProto firewallModelKey = 2;</code>
     */
    private com.google.protobuf.SingleFieldBuilderV3<
        ModelKeyProto, ModelKeyProto.Builder, ModelKeyProtoOrBuilder>
        getFirewallModelKeyFieldBuilder() {
      if (firewallModelKeyBuilder_ == null) {
        firewallModelKeyBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
            ModelKeyProto, ModelKeyProto.Builder, ModelKeyProtoOrBuilder>(
                getFirewallModelKey(),
                getParentForChildren(),
                isClean());
        // The field builder now holds the value, so the plain reference is dropped.
        firewallModelKey_ = null;
      }
      return firewallModelKeyBuilder_;
    }
    @Override
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      // Replaces the stored unknown fields instead of merging them.
      return super.setUnknownFields(unknownFields);
    }

    @Override
    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      // Adds unknown fields to those already held, as mergeFrom does with a parsed message's
      // extras.
      return super.mergeUnknownFields(unknownFields);
    }


    // @@protoc_insertion_point(builder_scope:com.pelvanix.programs.FirewallHostsUpdateProto)
  }

  // @@protoc_insertion_point(class_scope:com.pelvanix.programs.FirewallHostsUpdateProto)
  private static final FirewallHostsUpdateProto DEFAULT_INSTANCE;
  static {
    // Shared empty message with both fields unset, returned by getDefaultInstance and used to seed
    // new Builders.
    DEFAULT_INSTANCE = new FirewallHostsUpdateProto();
  }

  public static FirewallHostsUpdateProto getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  @Deprecated
  public static final Parser<FirewallHostsUpdateProto>
      PARSER = new AbstractParser<FirewallHostsUpdateProto>() {
    @Override
    public FirewallHostsUpdateProto parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
        // Each parse builds a new message through the stream constructor; the required-field check
        // is left to callers such as parseFrom.
        return new FirewallHostsUpdateProto(input, extensionRegistry);
    }
  };

  /**
   * Returns the same PARSER instance without callers reading the field directly.
   */
  public static Parser<FirewallHostsUpdateProto> parser() {
    return PARSER;
  }

  @Override
  public Parser<FirewallHostsUpdateProto> getParserForType() {
    return PARSER;
  }

  @Override
  public FirewallHostsUpdateProto getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
