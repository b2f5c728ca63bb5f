/*
 * Represents an immutable protobuf message whose only declared field is an ordered, repeated list
 * of ChangeEventProcessorSpec entries (field 1), paired with a mutable Builder. Parsing goes
 * through PARSER into the private stream constructor. That constructor appends each field-1 entry
 * to a lazily created list, keeps any other field in an unknown-field set, and then freezes the
 * list. The Builder stores entries in one of two ways: a plain list, where bit 0 of bitField0_
 * marks a privately owned mutable copy, or a RepeatedFieldBuilderV3 once nested builders are
 * requested. Every Builder accessor branches on which of the two is active. Serialized size, hash
 * code and the initialization check are memoized on the built message, which is safe because its
 * fields no longer change.
 */
package com.pelvanix.events.change;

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

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Protobuf type {@code com.pelvanix.events.change.ChangeEventProcessorSpecs}
 */
public final class ChangeEventProcessorSpecs extends
        GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:com.pelvanix.events.change.ChangeEventProcessorSpecs)
        ChangeEventProcessorSpecsOrBuilder {
    private static final long serialVersionUID = 0L;

    // Use ChangeEventProcessorSpecs.newBuilder() to construct.
    private ChangeEventProcessorSpecs(GeneratedMessageV3.Builder<?> builder) {
        // Leaves processorSpec_ unset; buildPartial assigns result.processorSpec_ straight after
        // calling this constructor.
        super(builder);
    }

    private ChangeEventProcessorSpecs() {
        // Starting from the shared empty list means getters never meet null, and a message with no
        // entries allocates nothing.
        processorSpec_ = Collections.emptyList();
    }

    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
            UnusedPrivateParameter unused) {
        // Gives the protobuf runtime a fresh empty message when it needs a new instance of this
        // type.
        return new ChangeEventProcessorSpecs();
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        // Holds every field read during parsing whose tag is not field 1, so writeTo can emit it
        // again and equals can compare it.
        return this.unknownFields;
    }

    /**
     * Reads wire data into a new message; PARSER.parsePartialFrom is the route into this
     * constructor.
     */
    private ChangeEventProcessorSpecs(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        // Runs the no-arg constructor first, so input with no field-1 entries ends with the shared
        // empty list rather than null.
        this();
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        // Bit 0 records whether processorSpec_ has already been replaced by a fresh ArrayList
        // during this parse.
        int mutable_bitField0_ = 0;
        UnknownFieldSet.Builder unknownFields =
                UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                // A tag of 0 means the input has no more bytes, which ends the loop through case
                // 0.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    // Tag 10 is field number 1 shifted left three bits (8) combined with wire type
                    // 2, length-delimited: 8 | 2 = 10.
                    case 10: {
                        // Creates the ArrayList only when the first entry arrives; later entries
                        // reuse it, so the bit guards against replacing a list that already holds
                        // data.
                        if (!((mutable_bitField0_ & 0x00000001) != 0)) {
                            processorSpec_ = new ArrayList<ChangeEventProcessorSpec>();
                            mutable_bitField0_ |= 0x00000001;
                        }
                        processorSpec_.add(
                                input.readMessage(ChangeEventProcessorSpec.PARSER, extensionRegistry));
                        break;
                    }
                    default: {
                        // parseUnknownField stores the field and returns true; a false return ends
                        // parsing at that tag.
                        if (!parseUnknownField(
                                input, unknownFields, extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Attaches the partly filled message so a caller such as Builder.mergeFrom can keep
            // the entries read before the error.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            // Any other I/O failure is wrapped in the protobuf exception type, still carrying the
            // partial message.
            throw new InvalidProtocolBufferException(
                    e).setUnfinishedMessage(this);
        } finally {
            // Sits in finally, so the partial message attached on failure also ends up with an
            // unmodifiable list.
            if (((mutable_bitField0_ & 0x00000001) != 0)) {
                processorSpec_ = Collections.unmodifiableList(processorSpec_);
            }
            // Freezes the unknown fields collected so far into the message, whether parsing
            // finished or failed.
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }

    public static final Descriptors.Descriptor
    getDescriptor() {
        return ChangeEventProcessorProtos.internal_static_com_pelvanix_events_change_ChangeEventProcessorSpecs_descriptor;
    }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        // Binds the reflection accessors to this class and its Builder on first use and returns
        // the shared table afterwards.
        return ChangeEventProcessorProtos.internal_static_com_pelvanix_events_change_ChangeEventProcessorSpecs_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        ChangeEventProcessorSpecs.class, Builder.class);
    }

    /**
     * Also mixed into hashCode, so the field number takes part in the hash whenever the list is
     * non-empty.
     */
    public static final int PROCESSORSPEC_FIELD_NUMBER = 1;
    /**
     * Never null once construction ends: it holds either the shared empty list, the list frozen
     * after parsing, or the list handed over by Builder.buildPartial.
     */
    private List<ChangeEventProcessorSpec> processorSpec_;

    /**
     * <code>repeated .com.pelvanix.events.change.ChangeEventProcessorSpec processorSpec = 1;</code>
     */
    @Override
    public List<ChangeEventProcessorSpec> getProcessorSpecList() {
        // Returns the stored list itself rather than a copy.
        return processorSpec_;
    }

    /**
     * <code>repeated .com.pelvanix.events.change.ChangeEventProcessorSpec processorSpec = 1;</code>
     */
    @Override
    public List<? extends ChangeEventProcessorSpecOrBuilder>
    getProcessorSpecOrBuilderList() {
        return processorSpec_;
    }

    /**
     * <code>repeated .com.pelvanix.events.change.ChangeEventProcessorSpec processorSpec = 1;</code>
     */
    @Override
    public int getProcessorSpecCount() {
        return processorSpec_.size();
    }

    /**
     * <code>repeated .com.pelvanix.events.change.ChangeEventProcessorSpec processorSpec = 1;</code>
     */
    @Override
    public ChangeEventProcessorSpec getProcessorSpec(int index) {
        // Follows the List contract, so an index outside 0 to count-1 throws
        // IndexOutOfBoundsException.
        return processorSpec_.get(index);
    }

    /**
     * <code>repeated .com.pelvanix.events.change.ChangeEventProcessorSpec processorSpec = 1;</code>
     */
    @Override
    public ChangeEventProcessorSpecOrBuilder getProcessorSpecOrBuilder(
            int index) {
        return processorSpec_.get(index);
    }

    /**
     * Caches the result of isInitialized: -1 means not yet checked, 0 means false and 1 means
     * true.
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

        // This message has no required fields of its own, so it is initialized exactly when every
        // nested entry is; the first failing entry caches 0.
        for (int i = 0; i < getProcessorSpecCount(); i++) {
            if (!getProcessorSpec(i).isInitialized()) {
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
        // Writes entries in list order, each as field 1 with a length prefix; unknown fields
        // follow after all of them, so they come out after known fields even if they were read
        // earlier.
        for (int i = 0; i < processorSpec_.size(); i++) {
            output.writeMessage(1, processorSpec_.get(i));
        }
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // -1 means the size has not been computed yet; the message cannot change, so a cached size
        // stays valid.
        int size = memoizedSize;
        if (size != -1) {
            return size;
        }

        size = 0;
        for (int i = 0; i < processorSpec_.size(); i++) {
            // Each term counts the tag byte, the length varint and the nested body; for example,
            // an entry with a 5-byte body adds 1 + 1 + 5 = 7.
            size += CodedOutputStream.computeMessageSize(1, processorSpec_.get(i));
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
        // Objects of any other type fall back to the base-class comparison.
        if (!(obj instanceof ChangeEventProcessorSpecs)) {
            return super.equals(obj);
        }
        ChangeEventProcessorSpecs other = (ChangeEventProcessorSpecs) obj;

        // List equality is element by element and depends on order, so [A, B] and [B, A] are not
        // equal.
        if (!getProcessorSpecList()
                .equals(other.getProcessorSpecList())) {
            return false;
        }
        if (!unknownFields.equals(other.unknownFields)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // 0 marks the hash as not yet computed, so a hash that really comes out as 0 is recomputed
        // on every call.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 41;
        hash = (19 * hash) + getDescriptor().hashCode();
        // An empty list adds nothing, so an empty message's hash depends only on the descriptor
        // and the unknown fields.
        if (getProcessorSpecCount() > 0) {
            hash = (37 * hash) + PROCESSORSPEC_FIELD_NUMBER;
            hash = (53 * hash) + getProcessorSpecList().hashCode();
        }
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    public static ChangeEventProcessorSpecs parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        // Each parseFrom overload hands off to PARSER; the AbstractParser methods also reject a
        // result that fails isInitialized.
        return PARSER.parseFrom(data);
    }

    public static ChangeEventProcessorSpecs parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static ChangeEventProcessorSpecs parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static ChangeEventProcessorSpecs parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static ChangeEventProcessorSpecs parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static ChangeEventProcessorSpecs parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static ChangeEventProcessorSpecs parseFrom(InputStream input)
            throws IOException {
        // Unwraps protobuf exceptions so that the caller sees the underlying IOException from the
        // stream.
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static ChangeEventProcessorSpecs parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static ChangeEventProcessorSpecs parseDelimitedFrom(InputStream input)
            throws IOException {
        // Reads a varint length before the message so several messages can share one stream; it
        // returns null if the stream is already at its end.
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }

    public static ChangeEventProcessorSpecs parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static ChangeEventProcessorSpecs parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static ChangeEventProcessorSpecs parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() {
        return newBuilder();
    }

    public static Builder newBuilder() {
        // toBuilder on the default instance gives an empty Builder without merging anything.
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static Builder newBuilder(ChangeEventProcessorSpecs prototype) {
        // Copies the prototype's entries and unknown fields into a fresh Builder through
        // mergeFrom.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    @Override
    public Builder toBuilder() {
        // Only a non-default message needs merging; the default one has nothing to copy.
        return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
            BuilderParent parent) {
        // The parent is notified of changes made through this builder when it is nested inside
        // another builder.
        Builder builder = new Builder(parent);
        return builder;
    }

    /**
     * Protobuf type {@code com.pelvanix.events.change.ChangeEventProcessorSpecs}
     */
    public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            // @@protoc_insertion_point(builder_implements:com.pelvanix.events.change.ChangeEventProcessorSpecs)
            ChangeEventProcessorSpecsOrBuilder {
        public static final Descriptors.Descriptor
        getDescriptor() {
            return ChangeEventProcessorProtos.internal_static_com_pelvanix_events_change_ChangeEventProcessorSpecs_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return ChangeEventProcessorProtos.internal_static_com_pelvanix_events_change_ChangeEventProcessorSpecs_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            ChangeEventProcessorSpecs.class, Builder.class);
        }

        // Construct using com.pelvanix.events.change.ChangeEventProcessorSpecs.newBuilder()
        private Builder() {
            // When the alwaysUseFieldBuilders flag is set, the Builder switches to field-builder
            // mode at once instead of waiting for a nested builder to be requested.
            maybeForceBuilderInitialization();
        }

        private Builder(
                BuilderParent parent) {
            super(parent);
            maybeForceBuilderInitialization();
        }

        private void maybeForceBuilderInitialization() {
            if (ChangeEventProcessorSpecs.alwaysUseFieldBuilders) {
                getProcessorSpecFieldBuilder();
            }
        }

        @Override
        public Builder clear() {
            // Resets the state held by the base class; the branch below then empties whichever
            // storage form is active.
            super.clear();
            if (processorSpecBuilder_ == null) {
                // Drops back to the shared empty list and clears bit 0, so the next edit allocates
                // a fresh ArrayList.
                processorSpec_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000001);
            } else {
                // In field-builder mode the entries are cleared in place and the field builder
                // stays in use.
                processorSpecBuilder_.clear();
            }
            return this;
        }

        @Override
        public Descriptors.Descriptor
        getDescriptorForType() {
            return ChangeEventProcessorProtos.internal_static_com_pelvanix_events_change_ChangeEventProcessorSpecs_descriptor;
        }

        @Override
        public ChangeEventProcessorSpecs getDefaultInstanceForType() {
            return ChangeEventProcessorSpecs.getDefaultInstance();
        }

        @Override
        public ChangeEventProcessorSpecs build() {
            // Throws when any nested entry is not initialized; buildPartial skips that check.
            ChangeEventProcessorSpecs result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public ChangeEventProcessorSpecs buildPartial() {
            ChangeEventProcessorSpecs result = new ChangeEventProcessorSpecs(this);
            int from_bitField0_ = bitField0_;
            if (processorSpecBuilder_ == null) {
                // Freezes an owned list before sharing it with the result and clears bit 0. Any
                // later edit to this Builder then copies first instead of changing the list the
                // built message holds.
                if (((bitField0_ & 0x00000001) != 0)) {
                    processorSpec_ = Collections.unmodifiableList(processorSpec_);
                    bitField0_ = (bitField0_ & ~0x00000001);
                }
                result.processorSpec_ = processorSpec_;
            } else {
                // Builds each nested entry and gives the result the list of built messages.
                result.processorSpec_ = processorSpecBuilder_.build();
            }
            onBuilt();
            return result;
        }

        @Override
        public Builder clone() {
            // These overrides only return the concrete Builder type, so calls can be chained
            // without casts.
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
            // Messages of this same type take the typed merge below; anything else goes through
            // the base class's reflection-based merge.
            if (other instanceof ChangeEventProcessorSpecs) {
                return mergeFrom((ChangeEventProcessorSpecs)other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public Builder mergeFrom(ChangeEventProcessorSpecs other) {
            // The default instance has no entries or unknown fields, so merging it changes
            // nothing.
            if (other == ChangeEventProcessorSpecs.getDefaultInstance()) {
                return this;
            }
            if (processorSpecBuilder_ == null) {
                if (!other.processorSpec_.isEmpty()) {
                    // When this Builder holds no entries, it shares the other message's list
                    // without copying. Bit 0 is cleared so that a later edit copies that list
                    // before changing it.
                    if (processorSpec_.isEmpty()) {
                        processorSpec_ = other.processorSpec_;
                        bitField0_ = (bitField0_ & ~0x00000001);
                    } else {
                        // Otherwise copies into an owned list and appends, keeping order: this [A]
                        // merged with other [B, C] gives [A, B, C].
                        ensureProcessorSpecIsMutable();
                        processorSpec_.addAll(other.processorSpec_);
                    }
                    onChanged();
                }
            } else {
                if (!other.processorSpec_.isEmpty()) {
                    // An empty field builder is thrown away and the other list is shared as in the
                    // plain case; a new field builder is created only when alwaysUseFieldBuilders
                    // is set.
                    if (processorSpecBuilder_.isEmpty()) {
                        processorSpecBuilder_.dispose();
                        processorSpecBuilder_ = null;
                        processorSpec_ = other.processorSpec_;
                        bitField0_ = (bitField0_ & ~0x00000001);
                        processorSpecBuilder_ =
                                ChangeEventProcessorSpecs.alwaysUseFieldBuilders ?
                                        getProcessorSpecFieldBuilder() : null;
                    } else {
                        processorSpecBuilder_.addAllMessages(other.processorSpec_);
                    }
                }
            }
            // Unknown fields are merged too, so fields not known to this type survive a merge.
            this.mergeUnknownFields(other.unknownFields);
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            // Unlike the message's check, this result is not cached, because the Builder can
            // change between calls.
            for (int i = 0; i < getProcessorSpecCount(); i++) {
                if (!getProcessorSpec(i).isInitialized()) {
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
            ChangeEventProcessorSpecs parsedMessage = null;
            try {
                // parsePartialFrom skips the initialization check, so a Builder can take in
                // entries that are still incomplete.
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // On a parse error the partly read message is kept so the finally block still
                // merges whatever entries were read.
                parsedMessage = (ChangeEventProcessorSpecs) e.getUnfinishedMessage();
                // unwrapIOException rethrows the original IOException when the protobuf exception
                // wraps one.
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    // Runs on success and failure alike, so entries read before an error stay in
                    // this Builder.
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }

        /**
         * Only bit 0 is used: set while processorSpec_ is an ArrayList this Builder owns and may
         * change in place.
         */
        private int bitField0_;

        /**
         * Used only while processorSpecBuilder_ is null; becomes null once the field builder takes
         * over the entries.
         */
        private List<ChangeEventProcessorSpec> processorSpec_ =
                Collections.emptyList();

        /**
         * Copy-on-write step: the list may be the shared empty list or another message's list, so
         * it is copied once into an owned ArrayList before any change.
         */
        private void ensureProcessorSpecIsMutable() {
            if (!((bitField0_ & 0x00000001) != 0)) {
                processorSpec_ = new ArrayList<ChangeEventProcessorSpec>(processorSpec_);
                bitField0_ |= 0x00000001;
            }
        }

        /**
         * Once created, this field builder owns the entries, and every accessor below delegates to
         * it instead of processorSpec_.
         */
        private RepeatedFieldBuilderV3<
                ChangeEventProcessorSpec, ChangeEventProcessorSpec.Builder, ChangeEventProcessorSpecOrBuilder> processorSpecBuilder_;

        /**
         * <code>repeated .com.pelvanix.events.change.ChangeEventProcessorSpec processorSpec = 1;</code>
         */
        @Override
        public List<ChangeEventProcessorSpec> getProcessorSpecList() {
            if (processorSpecBuilder_ == null) {
                // Wraps the list so callers cannot change the Builder's storage through the
                // returned view.
                return Collections.unmodifiableList(processorSpec_);
            } else {
                return processorSpecBuilder_.getMessageList();
            }
        }

        /**
         * <code>repeated .com.pelvanix.events.change.ChangeEventProcessorSpec processorSpec = 1;</code>
         */
        @Override
        public int getProcessorSpecCount() {
            if (processorSpecBuilder_ == null) {
                return processorSpec_.size();
            } else {
                return processorSpecBuilder_.getCount();
            }
        }

        /**
         * <code>repeated .com.pelvanix.events.change.ChangeEventProcessorSpec processorSpec = 1;</code>
         */
        @Override
        public ChangeEventProcessorSpec getProcessorSpec(int index) {
            if (processorSpecBuilder_ == null) {
                return processorSpec_.get(index);
            } else {
                return processorSpecBuilder_.getMessage(index);
            }
        }

        /**
         * <code>repeated .com.pelvanix.events.change.ChangeEventProcessorSpec processorSpec = 1;</code>
         */
        public Builder setProcessorSpec(
                int index, ChangeEventProcessorSpec value) {
            if (processorSpecBuilder_ == null) {
                // Null is rejected before the copy step, so a failed call leaves the list
                // unchanged.
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureProcessorSpecIsMutable();
                // Replaces the entry at an existing position; an index outside 0 to size-1 throws.
                processorSpec_.set(index, value);
                onChanged();
            } else {
                processorSpecBuilder_.setMessage(index, value);
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.events.change.ChangeEventProcessorSpec processorSpec = 1;</code>
         */
        public Builder setProcessorSpec(
                int index, ChangeEventProcessorSpec.Builder builderForValue) {
            if (processorSpecBuilder_ == null) {
                ensureProcessorSpecIsMutable();
                // Stores a built snapshot, so later changes to builderForValue do not reach the
                // stored entry.
                processorSpec_.set(index, builderForValue.build());
                onChanged();
            } else {
                processorSpecBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.events.change.ChangeEventProcessorSpec processorSpec = 1;</code>
         */
        public Builder addProcessorSpec(ChangeEventProcessorSpec value) {
            if (processorSpecBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureProcessorSpecIsMutable();
                processorSpec_.add(value);
                onChanged();
            } else {
                processorSpecBuilder_.addMessage(value);
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.events.change.ChangeEventProcessorSpec processorSpec = 1;</code>
         */
        public Builder addProcessorSpec(
                int index, ChangeEventProcessorSpec value) {
            if (processorSpecBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureProcessorSpecIsMutable();
                // Inserts before the given position; an index equal to the size appends.
                processorSpec_.add(index, value);
                onChanged();
            } else {
                processorSpecBuilder_.addMessage(index, value);
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.events.change.ChangeEventProcessorSpec processorSpec = 1;</code>
         */
        public Builder addProcessorSpec(
                ChangeEventProcessorSpec.Builder builderForValue) {
            if (processorSpecBuilder_ == null) {
                ensureProcessorSpecIsMutable();
                processorSpec_.add(builderForValue.build());
                onChanged();
            } else {
                processorSpecBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.events.change.ChangeEventProcessorSpec processorSpec = 1;</code>
         */
        public Builder addProcessorSpec(
                int index, ChangeEventProcessorSpec.Builder builderForValue) {
            if (processorSpecBuilder_ == null) {
                ensureProcessorSpecIsMutable();
                processorSpec_.add(index, builderForValue.build());
                onChanged();
            } else {
                processorSpecBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.events.change.ChangeEventProcessorSpec processorSpec = 1;</code>
         */
        public Builder addAllProcessorSpec(
                Iterable<? extends ChangeEventProcessorSpec> values) {
            if (processorSpecBuilder_ == null) {
                ensureProcessorSpecIsMutable();
                // Appends the values in iteration order after the current entries.
                AbstractMessageLite.Builder.addAll(
                        values, processorSpec_);
                onChanged();
            } else {
                processorSpecBuilder_.addAllMessages(values);
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.events.change.ChangeEventProcessorSpec processorSpec = 1;</code>
         */
        public Builder clearProcessorSpec() {
            if (processorSpecBuilder_ == null) {
                // Returns to the shared empty list instead of clearing the ArrayList, so a list
                // that may be shared with a built message is never emptied.
                processorSpec_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000001);
                onChanged();
            } else {
                processorSpecBuilder_.clear();
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.events.change.ChangeEventProcessorSpec processorSpec = 1;</code>
         */
        public Builder removeProcessorSpec(int index) {
            if (processorSpecBuilder_ == null) {
                ensureProcessorSpecIsMutable();
                // Removing shifts later entries down one position.
                processorSpec_.remove(index);
                onChanged();
            } else {
                processorSpecBuilder_.remove(index);
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.events.change.ChangeEventProcessorSpec processorSpec = 1;</code>
         */
        public ChangeEventProcessorSpec.Builder getProcessorSpecBuilder(
                int index) {
            // Forces field-builder mode for the rest of this Builder's life; edits made through
            // the returned builder appear in this Builder's entries.
            return getProcessorSpecFieldBuilder().getBuilder(index);
        }

        /**
         * <code>repeated .com.pelvanix.events.change.ChangeEventProcessorSpec processorSpec = 1;</code>
         */
        @Override
        public ChangeEventProcessorSpecOrBuilder getProcessorSpecOrBuilder(
                int index) {
            if (processorSpecBuilder_ == null) {
                return processorSpec_.get(index);
            } else {
                return processorSpecBuilder_.getMessageOrBuilder(index);
            }
        }

        /**
         * <code>repeated .com.pelvanix.events.change.ChangeEventProcessorSpec processorSpec = 1;</code>
         */
        @Override
        public List<? extends ChangeEventProcessorSpecOrBuilder>
        getProcessorSpecOrBuilderList() {
            if (processorSpecBuilder_ != null) {
                return processorSpecBuilder_.getMessageOrBuilderList();
            } else {
                return Collections.unmodifiableList(processorSpec_);
            }
        }

        /**
         * <code>repeated .com.pelvanix.events.change.ChangeEventProcessorSpec processorSpec = 1;</code>
         */
        public ChangeEventProcessorSpec.Builder addProcessorSpecBuilder() {
            // Appends an entry with default values and returns its builder so the caller can fill
            // it in place.
            return getProcessorSpecFieldBuilder().addBuilder(
                    ChangeEventProcessorSpec.getDefaultInstance());
        }

        /**
         * <code>repeated .com.pelvanix.events.change.ChangeEventProcessorSpec processorSpec = 1;</code>
         */
        public ChangeEventProcessorSpec.Builder addProcessorSpecBuilder(
                int index) {
            return getProcessorSpecFieldBuilder().addBuilder(
                    index, ChangeEventProcessorSpec.getDefaultInstance());
        }

        /**
         * <code>repeated .com.pelvanix.events.change.ChangeEventProcessorSpec processorSpec = 1;</code>
         */
        public List<ChangeEventProcessorSpec.Builder>
        getProcessorSpecBuilderList() {
            return getProcessorSpecFieldBuilder().getBuilderList();
        }

        private RepeatedFieldBuilderV3<
                ChangeEventProcessorSpec, ChangeEventProcessorSpec.Builder, ChangeEventProcessorSpecOrBuilder>
        getProcessorSpecFieldBuilder() {
            // Creates the field builder on first request and hands it the current entries together
            // with bit 0. The bit tells it whether the list is already owned and mutable.
            if (processorSpecBuilder_ == null) {
                processorSpecBuilder_ = new RepeatedFieldBuilderV3<
                        ChangeEventProcessorSpec, ChangeEventProcessorSpec.Builder, ChangeEventProcessorSpecOrBuilder>(
                        processorSpec_,
                        ((bitField0_ & 0x00000001) != 0),
                        getParentForChildren(),
                        isClean());
                // Clearing the plain list ensures that every later access goes through the field
                // builder, leaving one source of truth.
                processorSpec_ = null;
            }
            return processorSpecBuilder_;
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

        // @@protoc_insertion_point(builder_scope:com.pelvanix.events.change.ChangeEventProcessorSpecs)
    }

    // @@protoc_insertion_point(class_scope:com.pelvanix.events.change.ChangeEventProcessorSpecs)
    private static final ChangeEventProcessorSpecs DEFAULT_INSTANCE;

    static {
        // Created once when the class loads, with an empty list. newBuilder, toBuilder and
        // mergeFrom compare against this object by identity.
        DEFAULT_INSTANCE = new ChangeEventProcessorSpecs();
    }

    public static ChangeEventProcessorSpecs getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Every parse path in this class funnels through this parser; parser() and getParserForType()
     * return the same object.
     */
    @Deprecated
    public static final Parser<ChangeEventProcessorSpecs>
            PARSER = new AbstractParser<ChangeEventProcessorSpecs>() {
        @Override
        public ChangeEventProcessorSpecs parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Each parse builds a new message through the stream constructor, which does the
            // tag-by-tag reading.
            return new ChangeEventProcessorSpecs(input, extensionRegistry);
        }
    };

    public static Parser<ChangeEventProcessorSpecs> parser() {
        return PARSER;
    }

    @Override
    public Parser<ChangeEventProcessorSpecs> getParserForType() {
        return PARSER;
    }

    @Override
    public ChangeEventProcessorSpecs getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
