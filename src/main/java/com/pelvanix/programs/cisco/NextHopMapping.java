/*
 * NextHopMapping is an immutable protocol buffers message that holds a required int32 CustomerId
 * (field 1) and an ordered, repeated list of IpMapping messages (field 2). Bytes come in through
 * the static parseFrom overloads, which all go through PARSER; its parsePartialFrom runs the
 * stream constructor's tag loop, and writeTo with getSerializedSize produce bytes again. New
 * values are put together in the nested Builder, which keeps the repeated field either as a plain
 * list or as a RepeatedFieldBuilderV3, and buildPartial then copies that state into a fresh
 * message. Bit 0x1 of bitField0_ records whether CustomerId is present, and build succeeds only
 * when isInitialized finds that bit set and every nested IpMapping initialized.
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
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.util.List;

public final class NextHopMapping extends
        GeneratedMessageV3 implements
        NextHopMappingOrBuilder {
    private static final long serialVersionUID = 0L;

    // Use NextHopMapping.newBuilder() to construct.
    private NextHopMapping(GeneratedMessageV3.Builder<?> builder) {
        // Fields stay at their Java defaults here, and buildPartial fills customerId_, ipMapping_
        // and bitField0_ right after this call.
        super(builder);
    }

    private NextHopMapping() {
        // Starting from the shared empty list means getters never see null and a message with no
        // field-2 data reports a count of 0; DEFAULT_INSTANCE and the stream constructor both
        // begin from this state.
        ipMapping_ = java.util.Collections.emptyList();
    }

    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
            UnusedPrivateParameter unused) {
        // Supplies a new empty message through the no-argument constructor, the same state that
        // DEFAULT_INSTANCE is created with.
        return new NextHopMapping();
    }

    @Override
    public final UnknownFieldSet
    getUnknownFields() {
        // Holds every tag the parse loop did not recognise, so that writeTo, getSerializedSize,
        // equals and hashCode all keep it.
        return this.unknownFields;
    }

    private NextHopMapping(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        // Calling this() first sets ipMapping_ to the empty list, which is what remains if the
        // input has no field-2 entries.
        this();
        // A null registry is rejected before any byte is read, even for input that holds no nested
        // messages.
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        // Bit 0x2 of this local flag records whether the constructor has already swapped
        // ipMapping_ for its own ArrayList. It is separate from bitField0_, where only bit 0x1
        // (CustomerId present) is used.
        int mutable_bitField0_ = 0;
        UnknownFieldSet.Builder unknownFields =
                UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                // A tag is (field number << 3) | wire type, and readTag returns 0 at the end of
                // the input, which ends the loop.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    // Tag 8 is field 1 (1 << 3 = 8) with wire type 0, a varint. If the field
                    // appears more than once, each later value overwrites customerId_, so the last
                    // one wins.
                    case 8: {
                        bitField0_ |= 0x00000001;
                        customerId_ = input.readInt32();
                        break;
                    }
                    // Tag 18 is field 2 (2 << 3 = 16) plus wire type 2, length-delimited. The
                    // first such entry replaces the immutable empty list with an ArrayList, so
                    // later add calls have a list they can change.
                    case 18: {
                        if (!((mutable_bitField0_ & 0x00000002) != 0)) {
                            ipMapping_ = new java.util.ArrayList<IpMapping>();
                            mutable_bitField0_ |= 0x00000002;
                        }
                        ipMapping_.add(
                                input.readMessage(IpMapping.PARSER, extensionRegistry));
                        break;
                    }
                    // Any other tag is kept in unknownFields. When parseUnknownField returns
                    // false, such as at an end-group tag, parsing stops.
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
            // The partly filled message is attached to the exception so that callers such as
            // Builder.mergeFrom can keep the fields read before the error.
            throw e.setUnfinishedMessage(this);
        } catch (java.io.IOException e) {
            // Stream failures that are not protocol errors are wrapped so this constructor only
            // ever throws InvalidProtocolBufferException.
            throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
        } finally {
            // This step runs on success and on failure alike. It freezes the list so that even an
            // unfinished message attached to an exception cannot be changed through
            // getIpMappingList.
            if (((mutable_bitField0_ & 0x00000002) != 0)) {
                ipMapping_ = java.util.Collections.unmodifiableList(ipMapping_);
            }
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }

    public static final Descriptors.Descriptor
    getDescriptor() {
        // The descriptor comes from NextHopMappingsProtos; hashCode mixes it in, and
        // reflection-based access uses it.
        return NextHopMappingsProtos.internal_static_com_pelvanix_programs_cisco_NextHopMapping_descriptor;
    }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        // ensureFieldAccessorsInitialized binds the reflective getters and setters to this class
        // and its Builder when first called, and later calls reuse the same table.
        return NextHopMappingsProtos.internal_static_com_pelvanix_programs_cisco_NextHopMapping_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        NextHopMapping.class, Builder.class);
    }

    /**
     * Bit 0x1 is set only when CustomerId was read or copied from a builder that had it set. This
     * lets hasCustomerId tell an unset id apart from an explicit 0, because customerId_ also reads
     * 0 when unset.
     */
    private int bitField0_;
    /**
     * <code>required int32 CustomerId = 1;</code>
     */
    public static final int CUSTOMERID_FIELD_NUMBER = 1;
    private int customerId_;

    /**
     * <code>required int32 CustomerId = 1;</code>
     */
    @Override
    public boolean hasCustomerId() {
        return ((bitField0_ & 0x00000001) != 0);
    }

    /**
     * <code>required int32 CustomerId = 1;</code>
     */
    @Override
    public int getCustomerId() {
        return customerId_;
    }

    public static final int IPMAPPING_FIELD_NUMBER = 2;
    private List<IpMapping> ipMapping_;

    /**
     * <code>repeated .com.pelvanix.programs.cisco.IpMapping IpMapping = 2;</code>
     */
    @Override
    public List<IpMapping> getIpMappingList() {
        // Returns the list object the message holds, not a copy, so callers see exactly what
        // parsing or buildPartial stored.
        return ipMapping_;
    }

    /**
     * <code>repeated .com.pelvanix.programs.cisco.IpMapping IpMapping = 2;</code>
     */
    @Override
    public List<? extends IpMappingOrBuilder>
    getIpMappingOrBuilderList() {
        return ipMapping_;
    }

    /**
     * <code>repeated .com.pelvanix.programs.cisco.IpMapping IpMapping = 2;</code>
     */
    @Override
    public int getIpMappingCount() {
        return ipMapping_.size();
    }

    /**
     * <code>repeated .com.pelvanix.programs.cisco.IpMapping IpMapping = 2;</code>
     */
    @Override
    public IpMapping getIpMapping(int index) {
        // Plain List.get, so an index outside 0 to count minus 1 throws IndexOutOfBoundsException.
        return ipMapping_.get(index);
    }

    /**
     * <code>repeated .com.pelvanix.programs.cisco.IpMapping IpMapping = 2;</code>
     */
    @Override
    public IpMappingOrBuilder getIpMappingOrBuilder(
            int index) {
        return ipMapping_.get(index);
    }

    /**
     * The cache holds -1 when not yet computed, 0 for false and 1 for true. Because the message
     * never changes, the first answer stays valid.
     */
    private byte memoizedIsInitialized = -1;

    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) {
            return true;
        }
        if (isInitialized == 0) {
            return false;
        }

        // CustomerId is required, so a message without it fails no matter what the list holds.
        if (!hasCustomerId()) {
            memoizedIsInitialized = 0;
            return false;
        }
        // Each nested IpMapping must pass its own isInitialized, so one incomplete entry makes the
        // whole message incomplete.
        for (int i = 0; i < getIpMappingCount(); i++) {
            if (!getIpMapping(i).isInitialized()) {
                memoizedIsInitialized = 0;
                return false;
            }
        }
        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws java.io.IOException {
        // CustomerId is written only when present, then each mapping as a length-delimited field 2
        // in list order, then the unknown fields last.
        if (((bitField0_ & 0x00000001) != 0)) {
            output.writeInt32(1, customerId_);
        }
        for (int i = 0; i < ipMapping_.size(); i++) {
            output.writeMessage(2, ipMapping_.get(i));
        }
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // memoizedSize is -1 until the first computation. For example, CustomerId 5 costs 1 tag
        // byte plus 1 varint byte, so 2 bytes, while a negative id takes a 10-byte varint, so 11
        // bytes.
        int size = memoizedSize;
        if (size != -1) {
            return size;
        }

        size = 0;
        if (((bitField0_ & 0x00000001) != 0)) {
            size += CodedOutputStream
                    .computeInt32Size(1, customerId_);
        }
        for (int i = 0; i < ipMapping_.size(); i++) {
            size += CodedOutputStream
                    .computeMessageSize(2, ipMapping_.get(i));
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
        // Objects of any other type are left to the base class comparison.
        if (!(obj instanceof NextHopMapping)) {
            return super.equals(obj);
        }
        NextHopMapping other = (NextHopMapping) obj;

        // Presence is compared before the value, so an unset id and an explicit 0 are not equal.
        if (hasCustomerId() != other.hasCustomerId()) {
            return false;
        }
        if (hasCustomerId()) {
            if (getCustomerId()
                    != other.getCustomerId()) {
                return false;
            }
        }
        // List equality compares element by element, so the same mappings in a different order
        // make the messages unequal.
        if (!getIpMappingList()
                .equals(other.getIpMappingList())) {
            return false;
        }
        if (!unknownFields.equals(other.unknownFields)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // A stored 0 means not yet computed. Each part that is present is mixed in with its field
        // number and fixed primes, so an absent id or an empty list adds nothing beyond the
        // descriptor and the unknown fields.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 41;
        hash = (19 * hash) + getDescriptor().hashCode();
        if (hasCustomerId()) {
            hash = (37 * hash) + CUSTOMERID_FIELD_NUMBER;
            hash = (53 * hash) + getCustomerId();
        }
        if (getIpMappingCount() > 0) {
            hash = (37 * hash) + IPMAPPING_FIELD_NUMBER;
            hash = (53 * hash) + getIpMappingList().hashCode();
        }
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * These overloads delegate to PARSER. AbstractParser's parseFrom checks isInitialized after
     * parsing and throws InvalidProtocolBufferException when a required field is missing.
     */
    public static NextHopMapping parseFrom(
            java.nio.ByteBuffer data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static NextHopMapping parseFrom(
            java.nio.ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static NextHopMapping parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static NextHopMapping parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static NextHopMapping parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static NextHopMapping parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    /**
     * parseWithIOException unwraps parse exceptions that carry a stream failure, so callers get
     * the underlying IOException.
     */
    public static NextHopMapping parseFrom(java.io.InputStream input)
            throws java.io.IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static NextHopMapping parseFrom(
            java.io.InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * The delimited form first reads a varint length and then exactly that many bytes, so several
     * messages can follow one another on the same stream.
     */
    public static NextHopMapping parseDelimitedFrom(java.io.InputStream input)
            throws java.io.IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }

    public static NextHopMapping parseDelimitedFrom(
            java.io.InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static NextHopMapping parseFrom(
            CodedInputStream input)
            throws java.io.IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static NextHopMapping parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() {
        return newBuilder();
    }

    public static Builder newBuilder() {
        // DEFAULT_INSTANCE.toBuilder takes the short path below and returns an empty Builder.
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static Builder newBuilder(NextHopMapping prototype) {
        // The prototype's fields, list and unknown fields are copied in through the typed
        // mergeFrom.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    @Override
    public Builder toBuilder() {
        // The default instance has nothing to copy, so it gets a fresh Builder without a merge.
        return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
            BuilderParent parent) {
        // A builder given a parent reports its changes to that parent through onChanged, which is
        // how nested builders stay linked to an outer one.
        Builder builder = new Builder(parent);
        return builder;
    }

    /**
     * Protobuf type {@code com.pelvanix.programs.cisco.NextHopMapping}
     */
    public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            NextHopMappingOrBuilder {
        public static final Descriptors.Descriptor
        getDescriptor() {
            return NextHopMappingsProtos.internal_static_com_pelvanix_programs_cisco_NextHopMapping_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return NextHopMappingsProtos.internal_static_com_pelvanix_programs_cisco_NextHopMapping_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            NextHopMapping.class, NextHopMapping.Builder.class);
        }

        // Construct using NextHopMapping.newBuilder()
        private Builder() {
            // The Builder collects CustomerId, the IpMapping list and unknown fields in its own
            // mutable state until build or buildPartial copies them into a message.
            maybeForceBuilderInitialization();
        }

        private Builder(
                BuilderParent parent) {
            super(parent);
            maybeForceBuilderInitialization();
        }

        private void maybeForceBuilderInitialization() {
            // When the flag is set, the builder switches to field-builder mode at once instead of
            // waiting for the first getIpMappingBuilder call.
            if (NextHopMapping.alwaysUseFieldBuilders) {
                getIpMappingFieldBuilder();
            }
        }

        @Override
        public Builder clear() {
            super.clear();
            customerId_ = 0;
            // Bit 0x2 is cleared together with the list reset, because the shared empty list is
            // not owned by this builder.
            bitField0_ = (bitField0_ & ~0x00000001);
            if (ipMappingBuilder_ == null) {
                ipMapping_ = java.util.Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000002);
            } else {
                ipMappingBuilder_.clear();
            }
            return this;
        }

        @Override
        public Descriptors.Descriptor
        getDescriptorForType() {
            return NextHopMappingsProtos.internal_static_com_pelvanix_programs_cisco_NextHopMapping_descriptor;
        }

        @Override
        public NextHopMapping getDefaultInstanceForType() {
            return NextHopMapping.getDefaultInstance();
        }

        @Override
        public NextHopMapping build() {
            // buildPartial skips the required-field check; build throws an
            // UninitializedMessageException when CustomerId or a nested required field is missing.
            NextHopMapping result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public NextHopMapping buildPartial() {
            NextHopMapping result = new NextHopMapping(this);
            // Only the presence bit 0x1 is carried into the message; bit 0x2 means list ownership
            // and is used only inside the builder.
            int from_bitField0_ = bitField0_;
            int to_bitField0_ = 0;
            if (((from_bitField0_ & 0x00000001) != 0)) {
                result.customerId_ = customerId_;
                to_bitField0_ |= 0x00000001;
            }
            if (ipMappingBuilder_ == null) {
                if (((bitField0_ & 0x00000002) != 0)) {
                    // The list is frozen and its ownership bit cleared, so the message and the
                    // builder share one unmodifiable list. The next edit in the builder then
                    // copies it first through ensureIpMappingIsMutable, and the built message
                    // never changes afterwards.
                    ipMapping_ = java.util.Collections.unmodifiableList(ipMapping_);
                    bitField0_ = (bitField0_ & ~0x00000002);
                }
                result.ipMapping_ = ipMapping_;
            } else {
                // In field-builder mode, the nested builders are each built and returned as one
                // list.
                result.ipMapping_ = ipMappingBuilder_.build();
            }
            result.bitField0_ = to_bitField0_;
            // Notifies the base class that a message has been produced from the current state.
            onBuilt();
            return result;
        }

        @Override
        public Builder clone() {
            return (Builder) super.clone();
        }

        @Override
        public Builder setField(
                Descriptors.FieldDescriptor field,
                Object value) {
            return (Builder) super.setField(field, value);
        }

        @Override
        public Builder clearField(
                Descriptors.FieldDescriptor field) {
            return (Builder) super.clearField(field);
        }

        @Override
        public Builder clearOneof(
                Descriptors.OneofDescriptor oneof) {
            return (Builder) super.clearOneof(oneof);
        }

        @Override
        public Builder setRepeatedField(
                Descriptors.FieldDescriptor field,
                int index, Object value) {
            return (Builder) super.setRepeatedField(field, index, value);
        }

        @Override
        public Builder addRepeatedField(
                Descriptors.FieldDescriptor field,
                Object value) {
            return (Builder) super.addRepeatedField(field, value);
        }

        @Override
        public Builder mergeFrom(Message other) {
            // Another NextHopMapping takes the typed path below; any other message is merged
            // through descriptor-based reflection.
            if (other instanceof NextHopMapping) {
                return mergeFrom((NextHopMapping) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public Builder mergeFrom(NextHopMapping other) {
            // Merging the default instance would change nothing, so it returns at once.
            if (other == NextHopMapping.getDefaultInstance()) {
                return this;
            }
            // An id already set is overwritten only if other has one; otherwise the builder keeps
            // its own.
            if (other.hasCustomerId()) {
                setCustomerId(other.getCustomerId());
            }
            if (ipMappingBuilder_ == null) {
                if (!other.ipMapping_.isEmpty()) {
                    if (ipMapping_.isEmpty()) {
                        // With an empty own list, the other message's list is adopted without
                        // copying and bit 0x2 is cleared. For example, merging [a, b] into an
                        // empty builder and then calling addIpMapping(c) copies into a new
                        // ArrayList [a, b, c] and leaves other's list untouched.
                        ipMapping_ = other.ipMapping_;
                        bitField0_ = (bitField0_ & ~0x00000002);
                    } else {
                        // Otherwise the builder's own entries come first, followed by all of
                        // other's in their order.
                        ensureIpMappingIsMutable();
                        ipMapping_.addAll(other.ipMapping_);
                    }
                    onChanged();
                }
            } else {
                if (!other.ipMapping_.isEmpty()) {
                    if (ipMappingBuilder_.isEmpty()) {
                        // An empty field builder is dropped so the other list can be adopted as
                        // above; a new one is made only when alwaysUseFieldBuilders demands it.
                        ipMappingBuilder_.dispose();
                        ipMappingBuilder_ = null;
                        ipMapping_ = other.ipMapping_;
                        bitField0_ = (bitField0_ & ~0x00000002);
                        ipMappingBuilder_ =
                                NextHopMapping.alwaysUseFieldBuilders
                                        ? getIpMappingFieldBuilder() : null;
                    } else {
                        ipMappingBuilder_.addAllMessages(other.ipMapping_);
                    }
                }
            }
            // Unknown fields from both sides are combined rather than replaced.
            mergeUnknownFields(other.unknownFields);
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            // Unlike the message, the builder does not cache this result, because its fields can
            // still change.
            if (!hasCustomerId()) {
                return false;
            }
            for (int i = 0; i < getIpMappingCount(); i++) {
                if (!getIpMapping(i).isInitialized()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            NextHopMapping parsedMessage = null;
            try {
                // parsePartialFrom does not check required fields. On a parse error, the part read
                // so far is still merged in the finally block before the exception, unwrapped to
                // its IOException where there is one, reaches the caller.
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                parsedMessage = (NextHopMapping) e.getUnfinishedMessage();
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }

        /**
         * In the builder, bit 0x1 marks CustomerId as set and bit 0x2 means ipMapping_ is an
         * ArrayList owned by this builder and free to change in place.
         */
        private int bitField0_;

        private int customerId_;

        /**
         * <code>required int32 CustomerId = 1;</code>
         */
        @Override
        public boolean hasCustomerId() {
            return ((bitField0_ & 0x00000001) != 0);
        }

        /**
         * <code>required int32 CustomerId = 1;</code>
         */
        @Override
        public int getCustomerId() {
            return customerId_;
        }

        /**
         * <code>required int32 CustomerId = 1;</code>
         */
        public Builder setCustomerId(int value) {
            // The presence bit is set even for 0, so an explicit zero counts as present for
            // isInitialized and writeTo.
            bitField0_ |= 0x00000001;
            customerId_ = value;
            onChanged();
            return this;
        }

        /**
         * <code>required int32 CustomerId = 1;</code>
         */
        public Builder clearCustomerId() {
            // Clearing both the bit and the value makes hasCustomerId false and build fail until
            // an id is set again.
            bitField0_ = (bitField0_ & ~0x00000001);
            customerId_ = 0;
            onChanged();
            return this;
        }

        /**
         * Starts as the shared immutable empty list, so any in-place change must be preceded by
         * ensureIpMappingIsMutable.
         */
        private List<IpMapping> ipMapping_ =
                java.util.Collections.emptyList();

        /**
         * Copy-on-write: the first edit copies the current elements, which may belong to a built
         * or merged message, into a private ArrayList and marks it owned. Later edits reuse that
         * copy.
         */
        private void ensureIpMappingIsMutable() {
            if (!((bitField0_ & 0x00000002) != 0)) {
                ipMapping_ = new java.util.ArrayList<IpMapping>(ipMapping_);
                bitField0_ |= 0x00000002;
            }
        }

        /**
         * Null until getIpMappingFieldBuilder runs. After that it holds the elements and
         * ipMapping_ is null, which is why every list accessor checks which of the two is active.
         */
        private RepeatedFieldBuilderV3<
                IpMapping, IpMapping.Builder, IpMappingOrBuilder> ipMappingBuilder_;

        /**
         * <code>repeated .com.pelvanix.programs.cisco.IpMapping IpMapping = 2;</code>
         */
        @Override
        public List<IpMapping> getIpMappingList() {
            if (ipMappingBuilder_ == null) {
                // Wrapped so callers cannot change the builder's list without onChanged being
                // called.
                return java.util.Collections.unmodifiableList(ipMapping_);
            } else {
                return ipMappingBuilder_.getMessageList();
            }
        }

        /**
         * <code>repeated .com.pelvanix.programs.cisco.IpMapping IpMapping = 2;</code>
         */
        @Override
        public int getIpMappingCount() {
            if (ipMappingBuilder_ == null) {
                return ipMapping_.size();
            } else {
                return ipMappingBuilder_.getCount();
            }
        }

        /**
         * <code>repeated .com.pelvanix.programs.cisco.IpMapping IpMapping = 2;</code>
         */
        @Override
        public IpMapping getIpMapping(int index) {
            if (ipMappingBuilder_ == null) {
                return ipMapping_.get(index);
            } else {
                return ipMappingBuilder_.getMessage(index);
            }
        }

        /**
         * <code>repeated .com.pelvanix.programs.cisco.IpMapping IpMapping = 2;</code>
         */
        public Builder setIpMapping(
                int index, IpMapping value) {
            if (ipMappingBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureIpMappingIsMutable();
                // List.set replaces an existing entry only, so an index equal to the count throws
                // instead of appending.
                ipMapping_.set(index, value);
                onChanged();
            } else {
                ipMappingBuilder_.setMessage(index, value);
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.programs.cisco.IpMapping IpMapping = 2;</code>
         */
        public Builder setIpMapping(
                int index, IpMapping.Builder builderForValue) {
            if (ipMappingBuilder_ == null) {
                ensureIpMappingIsMutable();
                ipMapping_.set(index, builderForValue.build());
                onChanged();
            } else {
                ipMappingBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.programs.cisco.IpMapping IpMapping = 2;</code>
         */
        public Builder addIpMapping(IpMapping value) {
            if (ipMappingBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureIpMappingIsMutable();
                ipMapping_.add(value);
                onChanged();
            } else {
                ipMappingBuilder_.addMessage(value);
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.programs.cisco.IpMapping IpMapping = 2;</code>
         */
        public Builder addIpMapping(
                int index, IpMapping value) {
            if (ipMappingBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureIpMappingIsMutable();
                // Inserting at an index shifts the entry there and all later ones one place to the
                // right; index may equal the count to append.
                ipMapping_.add(index, value);
                onChanged();
            } else {
                ipMappingBuilder_.addMessage(index, value);
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.programs.cisco.IpMapping IpMapping = 2;</code>
         */
        public Builder addIpMapping(
                IpMapping.Builder builderForValue) {
            if (ipMappingBuilder_ == null) {
                ensureIpMappingIsMutable();
                ipMapping_.add(builderForValue.build());
                onChanged();
            } else {
                ipMappingBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.programs.cisco.IpMapping IpMapping = 2;</code>
         */
        public Builder addIpMapping(
                int index, IpMapping.Builder builderForValue) {
            if (ipMappingBuilder_ == null) {
                ensureIpMappingIsMutable();
                ipMapping_.add(index, builderForValue.build());
                onChanged();
            } else {
                ipMappingBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.programs.cisco.IpMapping IpMapping = 2;</code>
         */
        public Builder addAllIpMapping(
                Iterable<? extends IpMapping> values) {
            if (ipMappingBuilder_ == null) {
                ensureIpMappingIsMutable();
                // Appends the values in their iteration order after the current entries.
                AbstractMessageLite.Builder.addAll(
                        values, ipMapping_);
                onChanged();
            } else {
                ipMappingBuilder_.addAllMessages(values);
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.programs.cisco.IpMapping IpMapping = 2;</code>
         */
        public Builder clearIpMapping() {
            if (ipMappingBuilder_ == null) {
                // Swapping in the empty list, rather than clearing in place, leaves untouched any
                // list still shared with a built message.
                ipMapping_ = java.util.Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000002);
                onChanged();
            } else {
                ipMappingBuilder_.clear();
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.programs.cisco.IpMapping IpMapping = 2;</code>
         */
        public Builder removeIpMapping(int index) {
            if (ipMappingBuilder_ == null) {
                ensureIpMappingIsMutable();
                // The copy is made first so that removing an entry, which shifts later entries
                // left, never touches a shared list.
                ipMapping_.remove(index);
                onChanged();
            } else {
                ipMappingBuilder_.remove(index);
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.programs.cisco.IpMapping IpMapping = 2;</code>
         */
        public IpMapping.Builder getIpMappingBuilder(
                int index) {
            // Switches the builder into field-builder mode for good; edits made through the
            // returned builder appear in the next build.
            return getIpMappingFieldBuilder().getBuilder(index);
        }

        /**
         * <code>repeated .com.pelvanix.programs.cisco.IpMapping IpMapping = 2;</code>
         */
        @Override
        public IpMappingOrBuilder getIpMappingOrBuilder(
                int index) {
            if (ipMappingBuilder_ == null) {
                return ipMapping_.get(index);
            } else {
                return ipMappingBuilder_.getMessageOrBuilder(index);
            }
        }

        /**
         * <code>repeated .com.pelvanix.programs.cisco.IpMapping IpMapping = 2;</code>
         */
        @Override
        public List<? extends IpMappingOrBuilder>
        getIpMappingOrBuilderList() {
            if (ipMappingBuilder_ != null) {
                return ipMappingBuilder_.getMessageOrBuilderList();
            } else {
                return java.util.Collections.unmodifiableList(ipMapping_);
            }
        }

        /**
         * <code>repeated .com.pelvanix.programs.cisco.IpMapping IpMapping = 2;</code>
         */
        public IpMapping.Builder addIpMappingBuilder() {
            // The appended entry starts from IpMapping's default instance and stays editable
            // through the returned builder.
            return getIpMappingFieldBuilder().addBuilder(
                    IpMapping.getDefaultInstance());
        }

        /**
         * <code>repeated .com.pelvanix.programs.cisco.IpMapping IpMapping = 2;</code>
         */
        public IpMapping.Builder addIpMappingBuilder(
                int index) {
            return getIpMappingFieldBuilder().addBuilder(
                    index, IpMapping.getDefaultInstance());
        }

        /**
         * <code>repeated .com.pelvanix.programs.cisco.IpMapping IpMapping = 2;</code>
         */
        public List<IpMapping.Builder>
        getIpMappingBuilderList() {
            return getIpMappingFieldBuilder().getBuilderList();
        }

        private RepeatedFieldBuilderV3<
                IpMapping, IpMapping.Builder, IpMappingOrBuilder>
        getIpMappingFieldBuilder() {
            if (ipMappingBuilder_ == null) {
                // The current list is handed over together with whether it is owned (bit 0x2), so
                // the field builder knows whether it must copy before editing. Clearing ipMapping_
                // afterwards leaves the field builder as the only holder of the elements.
                ipMappingBuilder_ = new RepeatedFieldBuilderV3<
                        IpMapping, IpMapping.Builder, IpMappingOrBuilder>(
                        ipMapping_,
                        ((bitField0_ & 0x00000002) != 0),
                        getParentForChildren(),
                        isClean());
                ipMapping_ = null;
            }
            return ipMappingBuilder_;
        }

        @Override
        public final Builder setUnknownFields(
                final UnknownFieldSet unknownFields) {
            // Both overrides only narrow the return type to this Builder so calls can be chained.
            return super.setUnknownFields(unknownFields);
        }

        @Override
        public final Builder mergeUnknownFields(
                final UnknownFieldSet unknownFields) {
            return super.mergeUnknownFields(unknownFields);
        }
    }

    private static final NextHopMapping DEFAULT_INSTANCE;

    static {
        // The default instance comes from the no-argument constructor, with no CustomerId and an
        // empty list. mergeFrom and toBuilder compare against it by identity.
        DEFAULT_INSTANCE = new NextHopMapping();
    }

    public static NextHopMapping getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Deprecated
    public static final Parser<NextHopMapping> PARSER =
            new AbstractParser<NextHopMapping>() {
                @Override
                public NextHopMapping parsePartialFrom(
                        CodedInputStream input,
                        ExtensionRegistryLite extensionRegistry)
                        throws InvalidProtocolBufferException {
                    // Each call builds a new message by running the stream constructor's tag loop;
                    // required fields are not checked at this stage.
                    return new NextHopMapping(input, extensionRegistry);
                }
            };

    public static Parser<NextHopMapping> parser() {
        // The supported way to reach PARSER without referring to the field directly.
        return PARSER;
    }

    @Override
    public Parser<NextHopMapping> getParserForType() {
        return PARSER;
    }

    @Override
    public NextHopMapping getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }
}
