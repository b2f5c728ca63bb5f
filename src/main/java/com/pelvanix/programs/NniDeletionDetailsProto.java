/*
 * Defines an immutable protobuf message with two singular ModelKeyProto fields (numbers 1 and 2,
 * both needed for isInitialized) and a repeated IpAddress field (number 3), plus its mutable
 * Builder and its parser. Bytes come in through the static parseFrom methods, which go through
 * PARSER to the private streaming constructor. Messages made in code go through Builder setters
 * and then build or buildPartial, which copy the builder's state into a new instance. Both classes
 * track presence of the two keys in bitField0_ bits 0x1 and 0x2; in the Builder, bit 0x4 instead
 * records whether networkAddresses_ is a private mutable copy. Serialized size, hash code and
 * initialization status are cached on the message after the first call.
 */
package com.pelvanix.programs;

import com.google.protobuf.AbstractMessageLite;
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
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;
import com.pelvanix.model.protobufs.IpAddress;
import com.pelvanix.model.protobufs.IpAddressOrBuilder;
import com.pelvanix.model.protobufs.ModelKeyProto;
import com.pelvanix.model.protobufs.ModelKeyProtoOrBuilder;

import java.nio.ByteBuffer;
import java.util.List;

public final class NniDeletionDetailsProto extends
        GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:com.pelvanix.programs.NniDeletionDetailsProto)
        NniDeletionDetailsProtoOrBuilder {
private static final long serialVersionUID = 0L;
    // Use NniDeletionDetailsProto.newBuilder() to construct.
    private NniDeletionDetailsProto(GeneratedMessageV3.Builder<?> builder) {
        super(builder);
    }
    private NniDeletionDetailsProto() {
        // Shared by DEFAULT_INSTANCE, newInstance and the parsing constructor. The list starts as
        // the shared immutable empty list, so an unset repeated field never needs a null check.
        networkAddresses_ = java.util.Collections.emptyList();
    }

    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
        UnusedPrivateParameter unused) {
        // Returns a fresh empty message when the protobuf runtime asks for a new instance of this
        // type.
        return new NniDeletionDetailsProto();
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        // Holds fields with numbers this type does not declare, kept by the parsing constructor so
        // writeTo can emit them again unchanged.
        return unknownFields;
    }
    private NniDeletionDetailsProto(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        // Starts from the empty state, so fields absent from the input keep their defaults.
        this();
        if (extensionRegistry == null) {
            // Fails before any byte is read, so a null registry never leaves a half-parsed
            // message.
            throw new NullPointerException();
        }
        // Local to this parse: bit 0x4 records that networkAddresses_ was swapped for a fresh
        // ArrayList. This stops later elements from replacing the list, and tells the finally
        // block to freeze it.
        int mutable_bitField0_ = 0;
        UnknownFieldSet.Builder unknownFields =
                UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                // Each tag is (field number << 3) | wire type. A return of 0 means the input has
                // ended.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    // Tag 10 is field 1 with wire type 2, length-delimited: (1 << 3) | 2 = 10.
                    case 10: {
                        ModelKeyProto.Builder subBuilder = null;
                        // If field 1 has already been seen, the new occurrence is merged into the
                        // earlier value instead of replacing it. The protobuf wire rule requires
                        // this for repeated occurrences of a singular message field.
                        if (((bitField0_ & 0x00000001) != 0)) {
                            subBuilder = l2NetworkModelKey_.toBuilder();
                        }
                        l2NetworkModelKey_ = input.readMessage(ModelKeyProto.PARSER, extensionRegistry);
                        if (subBuilder != null) {
                            // For two field-1 records, the second is parsed alone and then merged
                            // over a builder of the first. Set scalar fields of the second win,
                            // and repeated fields inside the key are appended.
                            subBuilder.mergeFrom(l2NetworkModelKey_);
                            l2NetworkModelKey_ = subBuilder.buildPartial();
                        }
                        bitField0_ |= 0x00000001;
                        break;
                    }
                    // Tag 18 is field 2 with wire type 2: (2 << 3) | 2 = 18. It merges repeated
                    // occurrences the same way as field 1.
                    case 18: {
                        ModelKeyProto.Builder subBuilder = null;
                        if (((bitField0_ & 0x00000002) != 0)) {
                            subBuilder = nniModelKey_.toBuilder();
                        }
                        nniModelKey_ = input.readMessage(ModelKeyProto.PARSER, extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(nniModelKey_);
                            nniModelKey_ = subBuilder.buildPartial();
                        }
                        bitField0_ |= 0x00000002;
                        break;
                    }
                    // Tag 26 is field 3 with wire type 2: (3 << 3) | 2 = 26. Each occurrence adds
                    // one IpAddress, so three such records give a list of three in wire order.
                    case 26: {
                        // The first element replaces the shared empty list with a private
                        // ArrayList. Later elements reuse that list.
                        if (!((mutable_bitField0_ & 0x00000004) != 0)) {
                            networkAddresses_ = new java.util.ArrayList<IpAddress>();
                            mutable_bitField0_ |= 0x00000004;
                        }
                        networkAddresses_.add(
                                input.readMessage(IpAddress.PARSER, extensionRegistry));
                        break;
                    }
                    default: {
                        // Unrecognized tags are stored in unknownFields. A false return (an
                        // end-group tag) stops the loop just like tag 0.
                        if (!parseUnknownField(
                                input, unknownFields, extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Attaches the partly filled message so a caller such as Builder.mergeFrom can still
            // recover the fields read before the error.
            throw e.setUnfinishedMessage(this);
        } catch (java.io.IOException e) {
            // Wraps plain stream I/O errors in the protobuf exception type, also carrying the
            // partial message.
            throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
        } finally {
            // Runs on success and on failure alike, so even the unfinished message handed out on
            // error has a read-only list and its unknown fields set.
            if (((mutable_bitField0_ & 0x00000004) != 0)) {
                networkAddresses_ = java.util.Collections.unmodifiableList(networkAddresses_);
            }
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }
    public static final Descriptors.Descriptor
        getDescriptor() {
        // The descriptor lives in L2NetworkUpdateProtos. hashCode mixes it in, and reflective
        // access depends on it.
        return L2NetworkUpdateProtos.internal_static_com_pelvanix_programs_NniDeletionDetailsProto_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
        // Supplies the reflection table behind generic calls such as getField and setField, and
        // binds it to this class and its Builder on first use.
        return L2NetworkUpdateProtos.internal_static_com_pelvanix_programs_NniDeletionDetailsProto_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        NniDeletionDetailsProto.class, Builder.class);
    }

    /**
     * Bit 0x1 marks field 1 as present and bit 0x2 marks field 2. The repeated field has no
     * presence bit, since its list size alone says whether it is set.
     */
    private int bitField0_;
    public static final int L2NETWORKMODELKEY_FIELD_NUMBER = 1;
    private ModelKeyProto l2NetworkModelKey_;
    @Override
    public boolean hasL2NetworkModelKey() {
        // Presence comes only from the bit, not from a null check, because the getters below never
        // return null.
        return ((bitField0_ & 0x00000001) != 0);
    }
    @Override
    public ModelKeyProto getL2NetworkModelKey() {
        // Returns the shared default instance when unset. A caller must use hasL2NetworkModelKey
        // to tell an unset key from an empty one.
        return l2NetworkModelKey_ == null ? ModelKeyProto.getDefaultInstance() : l2NetworkModelKey_;
    }
    @Override
    public ModelKeyProtoOrBuilder getL2NetworkModelKeyOrBuilder() {
        return l2NetworkModelKey_ == null ? ModelKeyProto.getDefaultInstance() : l2NetworkModelKey_;
    }

    public static final int NNIMODELKEY_FIELD_NUMBER = 2;
    private ModelKeyProto nniModelKey_;
    @Override
    public boolean hasNniModelKey() {
        // Same presence rule as field 1, using bit 0x2.
        return ((bitField0_ & 0x00000002) != 0);
    }
    @Override
    public ModelKeyProto getNniModelKey() {
        // Returns the default instance rather than null when the key is unset.
        return nniModelKey_ == null ? ModelKeyProto.getDefaultInstance() : nniModelKey_;
    }
    @Override
    public ModelKeyProtoOrBuilder getNniModelKeyOrBuilder() {
        return nniModelKey_ == null ? ModelKeyProto.getDefaultInstance() : nniModelKey_;
    }

    public static final int NETWORKADDRESSES_FIELD_NUMBER = 3;
    private List<IpAddress> networkAddresses_;
    @Override
    public List<IpAddress> getNetworkAddressesList() {
        // Returns the stored list itself, not a copy.
        return networkAddresses_;
    }
    @Override
    public List<? extends IpAddressOrBuilder>
    getNetworkAddressesOrBuilderList() {
        return networkAddresses_;
    }
    @Override
    public int getNetworkAddressesCount() {
        return networkAddresses_.size();
    }
    @Override
    public IpAddress getNetworkAddresses(int index) {
        // Throws IndexOutOfBoundsException when index is outside 0 to count-1.
        return networkAddresses_.get(index);
    }
    @Override
    public IpAddressOrBuilder getNetworkAddressesOrBuilder(
            int index) {
        return networkAddresses_.get(index);
    }

    /**
     * Caches the result of isInitialized: -1 means not yet computed, 0 means false and 1 means
     * true. This works because the message cannot change after it is built.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        // Both model keys are needed; network addresses may be empty. build() and the checking
        // parse methods reject a message that fails here.
        if (!hasL2NetworkModelKey()) {
            memoizedIsInitialized = 0;
            return false;
        }
        if (!hasNniModelKey()) {
            memoizedIsInitialized = 0;
            return false;
        }
        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws java.io.IOException {
        // Writes fields in number order, and writes only the keys whose presence bit is set. An
        // unset key produces no bytes at all, not an empty record.
        if (((bitField0_ & 0x00000001) != 0)) {
            output.writeMessage(1, getL2NetworkModelKey());
        }
        if (((bitField0_ & 0x00000002) != 0)) {
            output.writeMessage(2, getNniModelKey());
        }
        // One length-delimited record per element, in list order. An empty list writes nothing.
        for (int i = 0; i < networkAddresses_.size(); i++) {
            output.writeMessage(3, networkAddresses_.get(i));
        }
        // Unknown fields go last, so bytes this type could not interpret round-trip unchanged.
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        int size = memoizedSize;
        // memoizedSize is -1 until first computed. After that the cached total is reused, which is
        // sound only because the message is immutable.
        if (size != -1) return size;

        size = 0;
        if (((bitField0_ & 0x00000001) != 0)) {
            // Each part covers the tag, the length prefix and the nested message bytes, and
            // mirrors exactly what writeTo emits for the same field.
            size += CodedOutputStream
                    .computeMessageSize(1, getL2NetworkModelKey());
        }
        if (((bitField0_ & 0x00000002) != 0)) {
            size += CodedOutputStream
                    .computeMessageSize(2, getNniModelKey());
        }
        for (int i = 0; i < networkAddresses_.size(); i++) {
            size += CodedOutputStream
                    .computeMessageSize(3, networkAddresses_.get(i));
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
        if (!(obj instanceof NniDeletionDetailsProto)) {
            // Other message types are left to the base class comparison instead of returning false
            // directly.
            return super.equals(obj);
        }
        NniDeletionDetailsProto other = (NniDeletionDetailsProto) obj;

        // Presence must match before values are compared, so an unset key and an explicitly set
        // default key are not equal.
        if (hasL2NetworkModelKey() != other.hasL2NetworkModelKey()) return false;
        if (hasL2NetworkModelKey()) {
            if (!getL2NetworkModelKey()
                    .equals(other.getL2NetworkModelKey())) return false;
        }
        if (hasNniModelKey() != other.hasNniModelKey()) return false;
        if (hasNniModelKey()) {
            if (!getNniModelKey()
                    .equals(other.getNniModelKey())) return false;
        }
        // List equality is ordered and element-wise, so the same addresses in a different order
        // are unequal.
        if (!getNetworkAddressesList()
                .equals(other.getNetworkAddressesList())) return false;
        // Unknown fields count too: two messages with the same known fields but different unknown
        // bytes are unequal.
        if (!unknownFields.equals(other.unknownFields)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // 0 means the hash has not been computed yet.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 41;
        // Every field mixes in its field number before its value, so equal values in different
        // fields give different hashes. The multipliers 19, 37, 53 and 29 separate descriptor,
        // number, value and unknown fields.
        hash = (19 * hash) + getDescriptor().hashCode();
        if (hasL2NetworkModelKey()) {
            hash = (37 * hash) + L2NETWORKMODELKEY_FIELD_NUMBER;
            hash = (53 * hash) + getL2NetworkModelKey().hashCode();
        }
        if (hasNniModelKey()) {
            hash = (37 * hash) + NNIMODELKEY_FIELD_NUMBER;
            hash = (53 * hash) + getNniModelKey().hashCode();
        }
        // An empty list adds nothing, matching equals, where an unset repeated field and an empty
        // one are the same.
        if (getNetworkAddressesCount() > 0) {
            hash = (37 * hash) + NETWORKADDRESSES_FIELD_NUMBER;
            hash = (53 * hash) + getNetworkAddressesList().hashCode();
        }
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    public static NniDeletionDetailsProto parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        // These overloads go through PARSER, which also checks isInitialized. They throw
        // InvalidProtocolBufferException if either key is missing.
        return PARSER.parseFrom(data);
    }
    public static NniDeletionDetailsProto parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static NniDeletionDetailsProto parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static NniDeletionDetailsProto parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static NniDeletionDetailsProto parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static NniDeletionDetailsProto parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static NniDeletionDetailsProto parseFrom(java.io.InputStream input)
            throws java.io.IOException {
        // This helper surfaces stream failures as IOException rather than the protobuf exception
        // wrapper.
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }
    public static NniDeletionDetailsProto parseFrom(
            java.io.InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }
    public static NniDeletionDetailsProto parseDelimitedFrom(java.io.InputStream input)
            throws java.io.IOException {
        // Reads a varint length prefix, then exactly that many bytes as one message. This lets
        // several messages share one stream. It returns null if the stream is already at its end.
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }
    public static NniDeletionDetailsProto parseDelimitedFrom(
            java.io.InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static NniDeletionDetailsProto parseFrom(
            CodedInputStream input)
            throws java.io.IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }
    public static NniDeletionDetailsProto parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
        // Starting from the default instance lets toBuilder skip merging, since there is nothing
        // to copy.
        return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(NniDeletionDetailsProto prototype) {
        // Gives a builder that starts as a copy of prototype: set keys are merged in and addresses
        // are appended.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
        // Merging copies only set fields, so editing the returned builder never changes this
        // message.
        return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
            BuilderParent parent) {
        // A builder with a parent reports its changes upward through onChanged. This keeps an
        // enclosing builder's cached state in step when this message is edited as a nested field.
        Builder builder = new Builder(parent);
        return builder;
    }
    /**
     * Mutable counterpart of the message. Each field lives either in a plain member or, once a
     * nested builder is asked for, in a field builder that then owns the value alone. Every
     * accessor checks the field builder first for that reason.
     */
    public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            // @@protoc_insertion_point(builder_implements:com.pelvanix.programs.NniDeletionDetailsProto)
            NniDeletionDetailsProtoOrBuilder {
        public static final Descriptors.Descriptor
            getDescriptor() {
            return L2NetworkUpdateProtos.internal_static_com_pelvanix_programs_NniDeletionDetailsProto_descriptor;
        }

        @Override
        protected FieldAccessorTable
            internalGetFieldAccessorTable() {
            return L2NetworkUpdateProtos.internal_static_com_pelvanix_programs_NniDeletionDetailsProto_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            NniDeletionDetailsProto.class, Builder.class);
        }

        // Construct using com.pelvanix.programs.NniDeletionDetailsProto.newBuilder()
        private Builder() {
            // Normally field builders are created lazily. This only forces them up front when the
            // runtime-wide alwaysUseFieldBuilders flag is set.
            maybeForceBuilderInitialization();
        }

        private Builder(
                BuilderParent parent) {
            super(parent);
            maybeForceBuilderInitialization();
        }
        private void maybeForceBuilderInitialization() {
            // Creating the field builders moves each field's current value into them, so all later
            // access goes through the field builders.
            if (NniDeletionDetailsProto.alwaysUseFieldBuilders) {
                getL2NetworkModelKeyFieldBuilder();
                getNniModelKeyFieldBuilder();
                getNetworkAddressesFieldBuilder();
            }
        }
        @Override
        public Builder clear() {
            // The base class clears unknown fields. The lines below reset each declared field in
            // whichever form it is currently held.
            super.clear();
            if (l2NetworkModelKeyBuilder_ == null) {
                l2NetworkModelKey_ = null;
            } else {
                l2NetworkModelKeyBuilder_.clear();
            }
            // Clears the presence bit even when a field builder exists, since clearing the field
            // builder alone does not touch this class's bits.
            bitField0_ = (bitField0_ & ~0x00000001);
            if (nniModelKeyBuilder_ == null) {
                nniModelKey_ = null;
            } else {
                nniModelKeyBuilder_.clear();
            }
            bitField0_ = (bitField0_ & ~0x00000002);
            if (networkAddressesBuilder_ == null) {
                networkAddresses_ = java.util.Collections.emptyList();
                // Going back to the shared empty list means the list is no longer a private copy,
                // so the mutability bit has to drop too.
                bitField0_ = (bitField0_ & ~0x00000004);
            } else {
                networkAddressesBuilder_.clear();
            }
            return this;
        }

        @Override
        public Descriptors.Descriptor
                getDescriptorForType() {
            return L2NetworkUpdateProtos.internal_static_com_pelvanix_programs_NniDeletionDetailsProto_descriptor;
        }

        @Override
        public NniDeletionDetailsProto getDefaultInstanceForType() {
            return NniDeletionDetailsProto.getDefaultInstance();
        }

        @Override
        public NniDeletionDetailsProto build() {
            // Unlike buildPartial, this rejects a message missing either key, throwing before the
            // caller can use it.
            NniDeletionDetailsProto result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public NniDeletionDetailsProto buildPartial() {
            // Copies state without checking required fields. Messages from here may fail
            // isInitialized.
            NniDeletionDetailsProto result = new NniDeletionDetailsProto(this);
            int from_bitField0_ = bitField0_;
            // Only presence bits 0x1 and 0x2 carry over. The builder's bit 0x4 means list
            // ownership, which has no meaning on the message.
            int to_bitField0_ = 0;
            if (((from_bitField0_ & 0x00000001) != 0)) {
                if (l2NetworkModelKeyBuilder_ == null) {
                    result.l2NetworkModelKey_ = l2NetworkModelKey_;
                } else {
                    // Builds the nested key from its field builder, so later edits to that nested
                    // builder do not reach this result.
                    result.l2NetworkModelKey_ = l2NetworkModelKeyBuilder_.build();
                }
                to_bitField0_ |= 0x00000001;
            }
            if (((from_bitField0_ & 0x00000002) != 0)) {
                if (nniModelKeyBuilder_ == null) {
                    result.nniModelKey_ = nniModelKey_;
                } else {
                    result.nniModelKey_ = nniModelKeyBuilder_.build();
                }
                to_bitField0_ |= 0x00000002;
            }
            if (networkAddressesBuilder_ == null) {
                // The list is now shared with the result. Freezing it and clearing bit 0x4 makes
                // the next builder edit copy it first, so the built message is never mutated
                // afterwards.
                if (((bitField0_ & 0x00000004) != 0)) {
                    networkAddresses_ = java.util.Collections.unmodifiableList(networkAddresses_);
                    bitField0_ = (bitField0_ & ~0x00000004);
                }
                result.networkAddresses_ = networkAddresses_;
            } else {
                result.networkAddresses_ = networkAddressesBuilder_.build();
            }
            result.bitField0_ = to_bitField0_;
            // Tells the base class the builder has been built, so later changes notify the parent
            // again.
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
            // Takes the field-by-field path for the same type, and falls back to the reflective
            // base merge for any other message.
            if (other instanceof NniDeletionDetailsProto) {
                return mergeFrom((NniDeletionDetailsProto)other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public Builder mergeFrom(NniDeletionDetailsProto other) {
            // Merging the default instance changes nothing, so it returns at once.
            if (other == NniDeletionDetailsProto.getDefaultInstance()) return this;
            if (other.hasL2NetworkModelKey()) {
                // Keys are merged, not replaced: when both sides have a key, the result combines
                // their fields.
                mergeL2NetworkModelKey(other.getL2NetworkModelKey());
            }
            if (other.hasNniModelKey()) {
                mergeNniModelKey(other.getNniModelKey());
            }
            if (networkAddressesBuilder_ == null) {
                if (!other.networkAddresses_.isEmpty()) {
                    // When this builder has no addresses, it shares the other message's list
                    // instead of copying. The mutability bit is cleared so a later edit copies
                    // first.
                    if (networkAddresses_.isEmpty()) {
                        networkAddresses_ = other.networkAddresses_;
                        bitField0_ = (bitField0_ & ~0x00000004);
                    } else {
                        // With addresses on both sides, the other's elements are appended after
                        // this builder's. For example, [a, b] merged with [c] gives [a, b, c].
                        ensureNetworkAddressesIsMutable();
                        networkAddresses_.addAll(other.networkAddresses_);
                    }
                    onChanged();
                }
            } else {
                if (!other.networkAddresses_.isEmpty()) {
                    if (networkAddressesBuilder_.isEmpty()) {
                        // An empty field builder is dropped so the other message's list can be
                        // shared directly. It is re-created only when alwaysUseFieldBuilders
                        // forces it.
                        networkAddressesBuilder_.dispose();
                        networkAddressesBuilder_ = null;
                        networkAddresses_ = other.networkAddresses_;
                        bitField0_ = (bitField0_ & ~0x00000004);
                        networkAddressesBuilder_ =
                                NniDeletionDetailsProto.alwaysUseFieldBuilders ? getNetworkAddressesFieldBuilder() : null;
                    } else {
                        // A field builder that already has elements just appends the other
                        // message's elements to them.
                        networkAddressesBuilder_.addAllMessages(other.networkAddresses_);
                    }
                }
            }
            // Unknown fields of both sides are combined.
            this.mergeUnknownFields(other.unknownFields);
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            // Checked live instead of cached, since a builder can still change.
            if (!hasL2NetworkModelKey()) {
                return false;
            }
            if (!hasNniModelKey()) {
                return false;
            }
            return true;
        }

        @Override
        public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            NniDeletionDetailsProto parsedMessage = null;
            try {
                // Reads a full message from the stream, then merges it, so fields already set here
                // survive unless the input overrides them.
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // On a parse error, the fields read before the failure are still merged in through
                // finally before the original error is rethrown.
                parsedMessage = (NniDeletionDetailsProto) e.getUnfinishedMessage();
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }
        /**
         * The builder's own bits: 0x1 and 0x2 mark key presence, as on the message, while 0x4
         * means networkAddresses_ is a private mutable ArrayList.
         */
        private int bitField0_;

        /**
         * Holds the key only while l2NetworkModelKeyBuilder_ is null. After that the field builder
         * owns the value and this stays null.
         */
        private ModelKeyProto l2NetworkModelKey_ = null;
        private SingleFieldBuilderV3<
                ModelKeyProto, ModelKeyProto.Builder, ModelKeyProtoOrBuilder> l2NetworkModelKeyBuilder_;
        @Override
        public boolean hasL2NetworkModelKey() {
            return ((bitField0_ & 0x00000001) != 0);
        }
        @Override
        public ModelKeyProto getL2NetworkModelKey() {
            if (l2NetworkModelKeyBuilder_ == null) {
                return l2NetworkModelKey_ == null ? ModelKeyProto.getDefaultInstance() : l2NetworkModelKey_;
            } else {
                // Once a field builder exists, the current value comes from it, built from any
                // pending nested edits.
                return l2NetworkModelKeyBuilder_.getMessage();
            }
        }
        public Builder setL2NetworkModelKey(ModelKeyProto value) {
            if (l2NetworkModelKeyBuilder_ == null) {
                if (value == null) {
                    // Null is rejected only on the plain path. On the field-builder path, null
                    // handling is left to SingleFieldBuilderV3.
                    throw new NullPointerException();
                }
                l2NetworkModelKey_ = value;
                onChanged();
            } else {
                l2NetworkModelKeyBuilder_.setMessage(value);
            }
            // The presence bit is set in both paths, since the field builder has no access to this
            // builder's bits.
            bitField0_ |= 0x00000001;
            return this;
        }
        public Builder setL2NetworkModelKey(
                ModelKeyProto.Builder builderForValue) {
            if (l2NetworkModelKeyBuilder_ == null) {
                // Stores a built snapshot of builderForValue, so later changes to that builder do
                // not show up here.
                l2NetworkModelKey_ = builderForValue.build();
                onChanged();
            } else {
                l2NetworkModelKeyBuilder_.setMessage(builderForValue.build());
            }
            bitField0_ |= 0x00000001;
            return this;
        }
        public Builder mergeL2NetworkModelKey(ModelKeyProto value) {
            if (l2NetworkModelKeyBuilder_ == null) {
                // A fresh merge target is built only when a real, non-default value is already
                // set. Otherwise value simply replaces it, because merging into nothing gives
                // value itself.
                if (((bitField0_ & 0x00000001) != 0) &&
                        l2NetworkModelKey_ != null &&
                        l2NetworkModelKey_ != ModelKeyProto.getDefaultInstance()) {
                    // Fields set in value override the existing key's fields, and repeated fields
                    // are appended. Fields set only in the existing key are kept.
                    l2NetworkModelKey_ =
                            ModelKeyProto.newBuilder(l2NetworkModelKey_).mergeFrom(value).buildPartial();
                } else {
                    l2NetworkModelKey_ = value;
                }
                onChanged();
            } else {
                l2NetworkModelKeyBuilder_.mergeFrom(value);
            }
            bitField0_ |= 0x00000001;
            return this;
        }
        public Builder clearL2NetworkModelKey() {
            if (l2NetworkModelKeyBuilder_ == null) {
                l2NetworkModelKey_ = null;
                onChanged();
            } else {
                l2NetworkModelKeyBuilder_.clear();
            }
            // Clears presence in both paths, so hasL2NetworkModelKey turns false even though a
            // cleared field builder still exists.
            bitField0_ = (bitField0_ & ~0x00000001);
            return this;
        }
        public ModelKeyProto.Builder getL2NetworkModelKeyBuilder() {
            // Marks the key present before any nested edit happens. Just asking for this builder
            // makes the key count as set, even if it stays empty.
            bitField0_ |= 0x00000001;
            onChanged();
            // From here on, edits through the returned nested builder update this builder
            // directly, because the field builder owns the value.
            return getL2NetworkModelKeyFieldBuilder().getBuilder();
        }
        @Override
        public ModelKeyProtoOrBuilder getL2NetworkModelKeyOrBuilder() {
            if (l2NetworkModelKeyBuilder_ != null) {
                return l2NetworkModelKeyBuilder_.getMessageOrBuilder();
            } else {
                return l2NetworkModelKey_ == null ?
                        ModelKeyProto.getDefaultInstance() : l2NetworkModelKey_;
            }
        }
        private SingleFieldBuilderV3<
                ModelKeyProto, ModelKeyProto.Builder, ModelKeyProtoOrBuilder>
        getL2NetworkModelKeyFieldBuilder() {
            if (l2NetworkModelKeyBuilder_ == null) {
                // Seeds the field builder with the current value, or the default if unset, and
                // links it to this builder's parent for change notices. isClean says whether the
                // parent still needs notifying.
                l2NetworkModelKeyBuilder_ = new SingleFieldBuilderV3<
                        ModelKeyProto, ModelKeyProto.Builder, ModelKeyProtoOrBuilder>(
                        getL2NetworkModelKey(),
                        getParentForChildren(),
                        isClean());
                // The plain member is nulled so the field builder is the only holder of the value
                // and the two cannot drift apart.
                l2NetworkModelKey_ = null;
            }
            return l2NetworkModelKeyBuilder_;
        }

        /**
         * Same ownership rule as l2NetworkModelKey_: this holds the value only while
         * nniModelKeyBuilder_ is null.
         */
        private ModelKeyProto nniModelKey_ = null;
        private SingleFieldBuilderV3<
                ModelKeyProto, ModelKeyProto.Builder, ModelKeyProtoOrBuilder> nniModelKeyBuilder_;
        @Override
        public boolean hasNniModelKey() {
            return ((bitField0_ & 0x00000002) != 0);
        }
        @Override
        public ModelKeyProto getNniModelKey() {
            if (nniModelKeyBuilder_ == null) {
                return nniModelKey_ == null ? ModelKeyProto.getDefaultInstance() : nniModelKey_;
            } else {
                // Returns the value from the field builder once one exists.
                return nniModelKeyBuilder_.getMessage();
            }
        }
        public Builder setNniModelKey(ModelKeyProto value) {
            if (nniModelKeyBuilder_ == null) {
                if (value == null) {
                    // Null is rejected on the plain path only, as for field 1.
                    throw new NullPointerException();
                }
                nniModelKey_ = value;
                onChanged();
            } else {
                nniModelKeyBuilder_.setMessage(value);
            }
            // Presence is set here whichever path stored the value.
            bitField0_ |= 0x00000002;
            return this;
        }
        public Builder setNniModelKey(
                ModelKeyProto.Builder builderForValue) {
            if (nniModelKeyBuilder_ == null) {
                // Takes a built snapshot of builderForValue, so later edits to it are not seen.
                nniModelKey_ = builderForValue.build();
                onChanged();
            } else {
                nniModelKeyBuilder_.setMessage(builderForValue.build());
            }
            bitField0_ |= 0x00000002;
            return this;
        }
        public Builder mergeNniModelKey(ModelKeyProto value) {
            if (nniModelKeyBuilder_ == null) {
                // Merges into an existing non-default key and otherwise replaces it, the same rule
                // as mergeL2NetworkModelKey.
                if (((bitField0_ & 0x00000002) != 0) &&
                        nniModelKey_ != null &&
                        nniModelKey_ != ModelKeyProto.getDefaultInstance()) {
                    nniModelKey_ =
                            ModelKeyProto.newBuilder(nniModelKey_).mergeFrom(value).buildPartial();
                } else {
                    nniModelKey_ = value;
                }
                onChanged();
            } else {
                nniModelKeyBuilder_.mergeFrom(value);
            }
            bitField0_ |= 0x00000002;
            return this;
        }
        public Builder clearNniModelKey() {
            if (nniModelKeyBuilder_ == null) {
                nniModelKey_ = null;
                onChanged();
            } else {
                nniModelKeyBuilder_.clear();
            }
            // Clears presence in both paths.
            bitField0_ = (bitField0_ & ~0x00000002);
            return this;
        }
        public ModelKeyProto.Builder getNniModelKeyBuilder() {
            // Marks field 2 present before handing out the nested builder, even if the caller
            // never edits it.
            bitField0_ |= 0x00000002;
            onChanged();
            return getNniModelKeyFieldBuilder().getBuilder();
        }
        @Override
        public ModelKeyProtoOrBuilder getNniModelKeyOrBuilder() {
            if (nniModelKeyBuilder_ != null) {
                return nniModelKeyBuilder_.getMessageOrBuilder();
            } else {
                return nniModelKey_ == null ?
                        ModelKeyProto.getDefaultInstance() : nniModelKey_;
            }
        }
        private SingleFieldBuilderV3<
                ModelKeyProto, ModelKeyProto.Builder, ModelKeyProtoOrBuilder>
        getNniModelKeyFieldBuilder() {
            // Moves the current value, or the default if unset, into a new field builder and then
            // nulls the plain member, which hands ownership over to it.
            if (nniModelKeyBuilder_ == null) {
                nniModelKeyBuilder_ = new SingleFieldBuilderV3<
                        ModelKeyProto, ModelKeyProto.Builder, ModelKeyProtoOrBuilder>(
                        getNniModelKey(),
                        getParentForChildren(),
                        isClean());
                nniModelKey_ = null;
            }
            return nniModelKeyBuilder_;
        }

        /**
         * Starts as the shared immutable empty list. It is replaced by a private ArrayList only
         * when an edit needs one, and set to null once a field builder takes over.
         */
        private List<IpAddress> networkAddresses_ =
                java.util.Collections.emptyList();
        private void ensureNetworkAddressesIsMutable() {
            // Copy-on-write: when bit 0x4 is clear, the list may be shared with a built message,
            // another message or the empty list. Copying first keeps those from being mutated.
            if (!((bitField0_ & 0x00000004) != 0)) {
                networkAddresses_ = new java.util.ArrayList<IpAddress>(networkAddresses_);
                bitField0_ |= 0x00000004;
            }
        }

        private RepeatedFieldBuilderV3<
                IpAddress, IpAddress.Builder, IpAddressOrBuilder> networkAddressesBuilder_;
        @Override
        public List<IpAddress> getNetworkAddressesList() {
            if (networkAddressesBuilder_ == null) {
                // Returns a read-only view rather than the list itself, so callers cannot get
                // around ensureNetworkAddressesIsMutable.
                return java.util.Collections.unmodifiableList(networkAddresses_);
            } else {
                return networkAddressesBuilder_.getMessageList();
            }
        }
        @Override
        public int getNetworkAddressesCount() {
            if (networkAddressesBuilder_ == null) {
                return networkAddresses_.size();
            } else {
                return networkAddressesBuilder_.getCount();
            }
        }
        @Override
        public IpAddress getNetworkAddresses(int index) {
            if (networkAddressesBuilder_ == null) {
                return networkAddresses_.get(index);
            } else {
                return networkAddressesBuilder_.getMessage(index);
            }
        }
        public Builder setNetworkAddresses(
                int index, IpAddress value) {
            if (networkAddressesBuilder_ == null) {
                // Null elements are rejected before copying the list, so a failed call leaves the
                // list untouched.
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureNetworkAddressesIsMutable();
                // Replaces in place and keeps the size. An index outside the current size throws
                // IndexOutOfBoundsException.
                networkAddresses_.set(index, value);
                onChanged();
            } else {
                networkAddressesBuilder_.setMessage(index, value);
            }
            return this;
        }
        public Builder setNetworkAddresses(
                int index, IpAddress.Builder builderForValue) {
            if (networkAddressesBuilder_ == null) {
                ensureNetworkAddressesIsMutable();
                // Stores a built snapshot of builderForValue.
                networkAddresses_.set(index, builderForValue.build());
                onChanged();
            } else {
                networkAddressesBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }
        public Builder addNetworkAddresses(IpAddress value) {
            if (networkAddressesBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureNetworkAddressesIsMutable();
                // Appends at the end. For example, adding c to [a, b] gives [a, b, c].
                networkAddresses_.add(value);
                onChanged();
            } else {
                networkAddressesBuilder_.addMessage(value);
            }
            return this;
        }
        public Builder addNetworkAddresses(
                int index, IpAddress value) {
            if (networkAddressesBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureNetworkAddressesIsMutable();
                // Inserts before index and shifts later elements right. For example, adding x at 1
                // in [a, b] gives [a, x, b].
                networkAddresses_.add(index, value);
                onChanged();
            } else {
                networkAddressesBuilder_.addMessage(index, value);
            }
            return this;
        }
        public Builder addNetworkAddresses(
                IpAddress.Builder builderForValue) {
            if (networkAddressesBuilder_ == null) {
                ensureNetworkAddressesIsMutable();
                networkAddresses_.add(builderForValue.build());
                onChanged();
            } else {
                networkAddressesBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }
        public Builder addNetworkAddresses(
                int index, IpAddress.Builder builderForValue) {
            if (networkAddressesBuilder_ == null) {
                ensureNetworkAddressesIsMutable();
                networkAddresses_.add(index, builderForValue.build());
                onChanged();
            } else {
                networkAddressesBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
        }
        public Builder addAllNetworkAddresses(
                Iterable<? extends IpAddress> values) {
            if (networkAddressesBuilder_ == null) {
                ensureNetworkAddressesIsMutable();
                // Appends every element of values in iteration order after the existing ones.
                AbstractMessageLite.Builder.addAll(
                        values, networkAddresses_);
                onChanged();
            } else {
                networkAddressesBuilder_.addAllMessages(values);
            }
            return this;
        }
        public Builder clearNetworkAddresses() {
            if (networkAddressesBuilder_ == null) {
                // Drops the private copy for the shared empty list, so the mutability bit is
                // cleared too.
                networkAddresses_ = java.util.Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000004);
                onChanged();
            } else {
                networkAddressesBuilder_.clear();
            }
            return this;
        }
        public Builder removeNetworkAddresses(int index) {
            if (networkAddressesBuilder_ == null) {
                // Copies first even for a removal, since the current list may be shared. Later
                // elements shift left.
                ensureNetworkAddressesIsMutable();
                networkAddresses_.remove(index);
                onChanged();
            } else {
                networkAddressesBuilder_.remove(index);
            }
            return this;
        }
        public IpAddress.Builder getNetworkAddressesBuilder(
                int index) {
            // Switches this builder into field-builder mode for the list. Every later list call
            // then goes through networkAddressesBuilder_.
            return getNetworkAddressesFieldBuilder().getBuilder(index);
        }
        @Override
        public IpAddressOrBuilder getNetworkAddressesOrBuilder(
                int index) {
            if (networkAddressesBuilder_ == null) {
                return networkAddresses_.get(index);
            } else {
                return networkAddressesBuilder_.getMessageOrBuilder(index);
            }
        }
        @Override
        public List<? extends IpAddressOrBuilder>
        getNetworkAddressesOrBuilderList() {
            if (networkAddressesBuilder_ != null) {
                return networkAddressesBuilder_.getMessageOrBuilderList();
            } else {
                return java.util.Collections.unmodifiableList(networkAddresses_);
            }
        }
        public IpAddress.Builder addNetworkAddressesBuilder() {
            // Appends a new element starting from the default IpAddress, and returns its nested
            // builder for in-place edits.
            return getNetworkAddressesFieldBuilder().addBuilder(
                    IpAddress.getDefaultInstance());
        }
        public IpAddress.Builder addNetworkAddressesBuilder(
                int index) {
            // Inserts a default element before index and returns its nested builder.
            return getNetworkAddressesFieldBuilder().addBuilder(
                    index, IpAddress.getDefaultInstance());
        }
        public List<IpAddress.Builder>
        getNetworkAddressesBuilderList() {
            return getNetworkAddressesFieldBuilder().getBuilderList();
        }
        private RepeatedFieldBuilderV3<
                IpAddress, IpAddress.Builder, IpAddressOrBuilder>
        getNetworkAddressesFieldBuilder() {
            if (networkAddressesBuilder_ == null) {
                // Passes the current list and whether this builder owns it through bit 0x4. The
                // field builder can then decide whether it may edit that list or must copy it.
                networkAddressesBuilder_ = new RepeatedFieldBuilderV3<
                        IpAddress, IpAddress.Builder, IpAddressOrBuilder>(
                        networkAddresses_,
                        ((bitField0_ & 0x00000004) != 0),
                        getParentForChildren(),
                        isClean());
                // Nulls the plain list so the field builder is its only holder from now on.
                networkAddresses_ = null;
            }
            return networkAddressesBuilder_;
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


        // @@protoc_insertion_point(builder_scope:com.pelvanix.programs.NniDeletionDetailsProto)
    }

    // @@protoc_insertion_point(class_scope:com.pelvanix.programs.NniDeletionDetailsProto)
    private static final NniDeletionDetailsProto DEFAULT_INSTANCE;
    static {
        // The shared empty message: no keys set and no addresses. It fails isInitialized because
        // both keys are missing.
        DEFAULT_INSTANCE = new NniDeletionDetailsProto();
    }

    public static NniDeletionDetailsProto getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared parser used by every static parse method. The parser() accessor below returns the
     * same object.
     */
    @Deprecated public static final Parser<NniDeletionDetailsProto>
            PARSER = new AbstractParser<NniDeletionDetailsProto>() {
        @Override
        public NniDeletionDetailsProto parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Parses through the streaming constructor without the required-field check. The
            // checking parseFrom overloads add that check on top.
            return new NniDeletionDetailsProto(input, extensionRegistry);
        }
    };

    public static Parser<NniDeletionDetailsProto> parser() {
        return PARSER;
    }

    @Override
    public Parser<NniDeletionDetailsProto> getParserForType() {
        // Lets generic protobuf code find this type's parser from any instance.
        return PARSER;
    }

    @Override
    public NniDeletionDetailsProto getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
