/*
 * Holds an ordered list of KeyConsumerSpec messages as repeated field 1, and converts it to and
 * from the protocol buffers wire format. Bytes come in through the static parseFrom and
 * parseDelimitedFrom methods, which go through PARSER into the private stream constructor. That
 * constructor reads each field-1 entry as a nested KeyConsumerSpec and keeps any other tag in the
 * unknown-field set, which writeTo emits again. The nested Builder keeps its entries either in a
 * plain list or in a RepeatedFieldBuilderV3, and buildPartial hands the frozen list to a new
 * message. Size, hash and initialization results are cached on the message, whose field is not
 * changed after construction.
 */
package com.pelvanix.programs.infra;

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
 * Protobuf type {@code com.pelvanix.programs.infra.KeyConsumerSpecCollection}
 */
public final class KeyConsumerSpecCollection extends
        com.google.protobuf.GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:com.pelvanix.programs.infra.KeyConsumerSpecCollection)
        KeyConsumerSpecCollectionOrBuilder {
    private static final long serialVersionUID = 0L;

    // Use KeyConsumerSpecCollection.newBuilder() to construct.
    private KeyConsumerSpecCollection(com.google.protobuf.GeneratedMessageV3.Builder<?> builder) {
        // The superclass constructor takes the builder's unknown fields; buildPartial sets
        // consumerSpec_ on the new object separately afterwards.
        super(builder);
    }

    /**
     * Used for DEFAULT_INSTANCE and as the first step of parsing, so consumerSpec_ starts as the
     * shared immutable empty list and the getters never see null.
     */
    private KeyConsumerSpecCollection() {
        consumerSpec_ = java.util.Collections.emptyList();
    }

    @Override
    @SuppressWarnings({ "unused" })
    protected Object newInstance(UnusedPrivateParameter unused) {
        // The base class calls this when it needs a fresh empty instance; the parameter type only
        // limits who can call it.
        return new KeyConsumerSpecCollection();
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
    }

    private KeyConsumerSpecCollection(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        // Running the no-arg constructor first leaves an empty list when the input holds no
        // field-1 entry at all.
        this();
        // The registry is checked before any byte is read, so a null registry fails without
        // consuming input.
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        // Bit 0x1 records whether consumerSpec_ has been replaced by a fresh ArrayList during this
        // parse; the finally block relies on it to decide whether the list needs freezing.
        int mutable_bitField0_ = 0;
        UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                // readTag returns 0 at the end of the input or of a length-limited sub-message,
                // which is what ends the loop.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    default: {
                        // Any tag other than 10 is stored in unknownFields; parseUnknownField
                        // returns false for an end-group tag, which also stops reading.
                        if (!parseUnknownField(input, unknownFields,
                                extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    }
                    // Tag 10 is field number 1 with wire type 2 (length-delimited): (1 << 3) | 2 =
                    // 10. Each occurrence appends one entry, so entries keep their wire order and
                    // duplicates are all kept.
                    case 10: {
                        // The first entry swaps the immutable empty list for a mutable ArrayList;
                        // later entries reuse that same list.
                        if (!((mutable_bitField0_ & 0x00000001) != 0)) {
                            consumerSpec_ = new java.util.ArrayList<KeyConsumerSpec>();
                            mutable_bitField0_ |= 0x00000001;
                        }
                        consumerSpec_.add(
                                input.readMessage(KeyConsumerSpec.PARSER, extensionRegistry));
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Attaching the partly filled object lets a caller such as Builder.mergeFrom keep the
            // entries read before the failure.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            // Any other read error is wrapped so callers of this constructor only ever see
            // InvalidProtocolBufferException, carrying the same partial message.
            throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
        } finally {
            // Runs on success and on failure: the list is wrapped only if the parse created its
            // own ArrayList, so even a partial message handed out through an exception cannot be
            // changed through its getters.
            if (((mutable_bitField0_ & 0x00000001) != 0)) {
                consumerSpec_ = java.util.Collections.unmodifiableList(consumerSpec_);
            }
            // Unknown fields are built here in both outcomes, so an aborted parse still keeps the
            // unrecognized data it had read.
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }

    /**
     * The descriptor is held by KeyConsumerProtos; hashCode mixes it in and the reflective
     * accessors use it.
     */
    public static final Descriptors.Descriptor getDescriptor() {
        return KeyConsumerProtos.internal_static_com_pelvanix_programs_infra_KeyConsumerSpecCollection_descriptor;
    }

    @Override
    protected FieldAccessorTable internalGetFieldAccessorTable() {
        // The accessor table maps descriptor fields to the getters and setters of this class and
        // Builder for reflective access; ensureFieldAccessorsInitialized fills it on first use.
        return KeyConsumerProtos.internal_static_com_pelvanix_programs_infra_KeyConsumerSpecCollection_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        KeyConsumerSpecCollection.class, Builder.class);
    }

    /**
     * Field number 1 gives the wire tag 10 seen in parsing and is also mixed into hashCode.
     */
    public static final int CONSUMERSPEC_FIELD_NUMBER = 1;
    /**
     * Never null: it is either Collections.emptyList, the list frozen at the end of parsing, or
     * the list handed over by Builder.buildPartial, and the getters return it without copying.
     */
    private List<KeyConsumerSpec> consumerSpec_;

    /**
     * <pre>
     ********************************************
     list of consumer specs
     ********************************************
     * </pre>
     *
     * <code>repeated .com.pelvanix.programs.infra.KeyConsumerSpec consumerSpec = 1;</code>
     */
    @Override
    public List<KeyConsumerSpec> getConsumerSpecList() {
        return consumerSpec_;
    }

    /**
     * <pre>
     ********************************************
     list of consumer specs
     ********************************************
     * </pre>
     *
     * <code>repeated .com.pelvanix.programs.infra.KeyConsumerSpec consumerSpec = 1;</code>
     */
    @Override
    public List<? extends KeyConsumerSpecOrBuilder>
    getConsumerSpecOrBuilderList() {
        // The same list is returned under the OrBuilder type; a built message holds only finished
        // KeyConsumerSpec objects.
        return consumerSpec_;
    }

    /**
     * <pre>
     ********************************************
     list of consumer specs
     ********************************************
     * </pre>
     *
     * <code>repeated .com.pelvanix.programs.infra.KeyConsumerSpec consumerSpec = 1;</code>
     */
    @Override
    public int getConsumerSpecCount() {
        return consumerSpec_.size();
    }

    /**
     * <pre>
     ********************************************
     list of consumer specs
     ********************************************
     * </pre>
     *
     * <code>repeated .com.pelvanix.programs.infra.KeyConsumerSpec consumerSpec = 1;</code>
     */
    @Override
    public KeyConsumerSpec getConsumerSpec(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to getConsumerSpecCount() - 1.
        return consumerSpec_.get(index);
    }

    /**
     * <pre>
     ********************************************
     list of consumer specs
     ********************************************
     * </pre>
     *
     * <code>repeated .com.pelvanix.programs.infra.KeyConsumerSpec consumerSpec = 1;</code>
     */
    @Override
    public KeyConsumerSpecOrBuilder getConsumerSpecOrBuilder(
            int index) {
        return consumerSpec_.get(index);
    }

    /**
     * Tri-state cache: -1 means not yet checked, 0 means a nested entry is not initialized, 1
     * means all are.
     */
    private byte memoizedIsInitialized = -1;

    @Override
    public final boolean isInitialized() {
        // Read once into a local so the checks below work on one consistent value.
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) {
            return true;
        }
        if (isInitialized == 0) {
            return false;
        }

        // Only the nested entries can make this false; the check stops at the first failing entry.
        for (int i = 0; i < getConsumerSpecCount(); i++) {
            if (!getConsumerSpec(i).isInitialized()) {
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
        // Each entry is written as tag 10, a length prefix and its bytes, in list order, and
        // unknown fields follow after all of them, so a parsed message written back keeps its
        // unrecognized data but places it after the field-1 entries.
        for (int i = 0; i < consumerSpec_.size(); i++) {
            output.writeMessage(1, consumerSpec_.get(i));
        }
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // memoizedSize starts at -1 in the base class; caching is sound because the list and
        // unknown fields do not change after construction.
        int size = memoizedSize;
        if (size != -1) {
            return size;
        }

        size = 0;
        for (int i = 0; i < consumerSpec_.size(); i++) {
            // computeMessageSize counts the one-byte tag, the varint length and the nested size;
            // an entry whose own size is 5 bytes adds 1 + 1 + 5 = 7.
            size += CodedOutputStream
                    .computeMessageSize(1, consumerSpec_.get(i));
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
        if (!(obj instanceof KeyConsumerSpecCollection)) {
            // Objects of any other class are handed to the base-class comparison.
            return super.equals(obj);
        }
        KeyConsumerSpecCollection other = (KeyConsumerSpecCollection) obj;

        // List equality compares element by element in order, so the same entries in a different
        // order make the messages unequal.
        if (!getConsumerSpecList()
                .equals(other.getConsumerSpecList())) {
            return false;
        }
        // Unknown fields count too: two messages with identical entries but different unrecognized
        // data are not equal.
        if (!unknownFields.equals(other.unknownFields)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // 0 means not yet computed; a hash that really comes out as 0 is simply recomputed on each
        // call.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        // With an empty list the field term is skipped, giving 29 * (19 * 41 + d) + u = 29 * (779
        // + d) + u for descriptor hash d and unknown-field hash u, so every empty message hashes
        // alike, matching equals.
        int hash = 41;
        hash = (19 * hash) + getDescriptor().hashCode();
        if (getConsumerSpecCount() > 0) {
            hash = (37 * hash) + CONSUMERSPEC_FIELD_NUMBER;
            hash = (53 * hash) + getConsumerSpecList().hashCode();
        }
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    public static KeyConsumerSpecCollection parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        // The parseFrom overloads go through PARSER, whose parseFrom runs parsePartialFrom and
        // then rejects a result whose nested entries are not initialized.
        return PARSER.parseFrom(data);
    }

    public static KeyConsumerSpecCollection parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static KeyConsumerSpecCollection parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static KeyConsumerSpecCollection parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static KeyConsumerSpecCollection parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static KeyConsumerSpecCollection parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static KeyConsumerSpecCollection parseFrom(InputStream input)
            throws IOException {
        // The InputStream and CodedInputStream variants use parseWithIOException so that a plain
        // read failure reaches the caller as IOException rather than wrapped.
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static KeyConsumerSpecCollection parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static KeyConsumerSpecCollection parseDelimitedFrom(InputStream input)
            throws IOException {
        // Reads a varint length first and then only that many bytes, so several messages can
        // follow each other in one stream; returns null if the stream is already at its end.
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }

    public static KeyConsumerSpecCollection parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static KeyConsumerSpecCollection parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static KeyConsumerSpecCollection parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() {
        return newBuilder();
    }

    public static Builder newBuilder() {
        // The default instance's toBuilder returns a fresh empty Builder without merging anything.
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static Builder newBuilder(KeyConsumerSpecCollection prototype) {
        // Because the fresh builder is empty, mergeFrom adopts the prototype's frozen list instead
        // of copying it until the first edit.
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
        // The parent is passed on so that edits to this builder are reported to the enclosing
        // builder through onChanged.
        Builder builder = new Builder(parent);
        return builder;
    }

    /**
     * Protobuf type {@code com.pelvanix.programs.infra.KeyConsumerSpecCollection}
     */
    public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            // @@protoc_insertion_point(builder_implements:com.pelvanix.programs.infra.KeyConsumerSpecCollection)
            KeyConsumerSpecCollectionOrBuilder {
        public static final Descriptors.Descriptor getDescriptor() {
            return KeyConsumerProtos.internal_static_com_pelvanix_programs_infra_KeyConsumerSpecCollection_descriptor;
        }

        @Override
        protected FieldAccessorTable internalGetFieldAccessorTable() {
            return KeyConsumerProtos.internal_static_com_pelvanix_programs_infra_KeyConsumerSpecCollection_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            KeyConsumerSpecCollection.class, Builder.class);
        }

        // Construct using com.pelvanix.programs.infra.KeyConsumerSpecCollection.newBuilder()
        private Builder() {
            // Both constructors call this so that, with the library-wide switch on, the nested
            // field builder exists from the start.
            maybeForceBuilderInitialization();
        }

        private Builder(
                BuilderParent parent) {
            super(parent);
            maybeForceBuilderInitialization();
        }

        private void maybeForceBuilderInitialization() {
            // alwaysUseFieldBuilders is a library flag; when it is set the field builder is
            // created at once instead of on first demand.
            if (KeyConsumerSpecCollection.alwaysUseFieldBuilders) {
                getConsumerSpecFieldBuilder();
            }
        }

        @Override
        public Builder clear() {
            super.clear();
            // In plain-list mode the list goes back to the shared empty list and bit 0x1 is
            // dropped, so the next edit copies first; in field-builder mode that builder is
            // emptied and stays in use.
            if (consumerSpecBuilder_ == null) {
                consumerSpec_ = java.util.Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000001);
            } else {
                consumerSpecBuilder_.clear();
            }
            return this;
        }

        @Override
        public Descriptors.Descriptor getDescriptorForType() {
            return KeyConsumerProtos.internal_static_com_pelvanix_programs_infra_KeyConsumerSpecCollection_descriptor;
        }

        @Override
        public KeyConsumerSpecCollection getDefaultInstanceForType() {
            return KeyConsumerSpecCollection.getDefaultInstance();
        }

        @Override
        public KeyConsumerSpecCollection build() {
            // Unlike buildPartial, this throws UninitializedMessageException when any nested entry
            // is not initialized.
            KeyConsumerSpecCollection result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public KeyConsumerSpecCollection buildPartial() {
            KeyConsumerSpecCollection result = new KeyConsumerSpecCollection(this);
            int from_bitField0_ = bitField0_;
            if (consumerSpecBuilder_ == null) {
                // Bit 0x1 set means the builder owns a mutable ArrayList; it is frozen and the bit
                // cleared, so message and builder share one read-only list and a later builder
                // edit copies it first, leaving the built message unchanged.
                if (((bitField0_ & 0x00000001) != 0)) {
                    consumerSpec_ = java.util.Collections.unmodifiableList(consumerSpec_);
                    bitField0_ = (bitField0_ & ~0x00000001);
                }
                result.consumerSpec_ = consumerSpec_;
            } else {
                // In field-builder mode build() produces the list of built nested messages for the
                // result.
                result.consumerSpec_ = consumerSpecBuilder_.build();
            }
            // Lets the base class record that the current state has been built, which it uses for
            // change notifications to a parent builder.
            onBuilt();
            return result;
        }

        @Override
        public Builder clone() {
            return super.clone();
        }

        /**
         * These reflective overrides only narrow the return type to Builder; values are applied
         * through the accessor table above.
         */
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
            // A message of this exact class takes the typed merge below; any other Message goes
            // through the descriptor-based merge of the base class.
            if (other instanceof KeyConsumerSpecCollection) {
                return mergeFrom((KeyConsumerSpecCollection) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        /**
         * Merging appends the other message's entries after the existing ones and merges unknown
         * fields; nothing is replaced.
         */
        public Builder mergeFrom(KeyConsumerSpecCollection other) {
            // Identity check against the default instance, which has nothing to merge.
            if (other == KeyConsumerSpecCollection.getDefaultInstance()) {
                return this;
            }
            if (consumerSpecBuilder_ == null) {
                if (!other.consumerSpec_.isEmpty()) {
                    // An empty builder shares the other message's frozen list instead of copying
                    // it, clearing bit 0x1 so a later edit copies; for example, merging 3 entries
                    // into an empty builder gives a count of 3 with no copy.
                    if (consumerSpec_.isEmpty()) {
                        consumerSpec_ = other.consumerSpec_;
                        bitField0_ = (bitField0_ & ~0x00000001);
                    } else {
                        // Otherwise the builder's own mutable copy receives the new entries at its
                        // end; 2 existing entries plus 3 merged ones give 5 in that order.
                        ensureConsumerSpecIsMutable();
                        consumerSpec_.addAll(other.consumerSpec_);
                    }
                    onChanged();
                }
            } else {
                if (!other.consumerSpec_.isEmpty()) {
                    // An empty field builder is discarded and the other list adopted directly, as
                    // in plain mode; a new field builder is created right away only when
                    // alwaysUseFieldBuilders is set.
                    if (consumerSpecBuilder_.isEmpty()) {
                        consumerSpecBuilder_.dispose();
                        consumerSpecBuilder_ = null;
                        consumerSpec_ = other.consumerSpec_;
                        bitField0_ = (bitField0_ & ~0x00000001);
                        consumerSpecBuilder_ =
                                KeyConsumerSpecCollection.alwaysUseFieldBuilders
                                        ? getConsumerSpecFieldBuilder()
                                        : null;
                    } else {
                        // A non-empty field builder keeps its existing nested builders and appends
                        // the merged messages after them.
                        consumerSpecBuilder_.addAllMessages(other.consumerSpec_);
                    }
                }
            }
            this.mergeUnknownFields(other.unknownFields);
            // Called even when only unknown fields were merged, so a parent builder is always
            // notified.
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            // Not cached here, unlike the message, because the builder's entries can change
            // between calls.
            for (int i = 0; i < getConsumerSpecCount(); i++) {
                if (!getConsumerSpec(i).isInitialized()) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Parses a complete separate message from the stream and then merges it, so parsed entries
         * are appended after the existing ones.
         */
        @Override
        public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            KeyConsumerSpecCollection parsedMessage = null;
            try {
                // parsePartialFrom skips the initialization check; build() performs it later.
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // The partly parsed message attached by the stream constructor is still merged in
                // the finally block, so the builder keeps the entries read before the error;
                // unwrapIOException rethrows the underlying IOException when one caused the
                // failure.
                parsedMessage = (KeyConsumerSpecCollection) e.getUnfinishedMessage();
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }

        /**
         * Bit 0x1 is set only while consumerSpec_ is an ArrayList this builder created and may
         * change in place; it is cleared whenever the list is shared with a message.
         */
        private int bitField0_;

        /**
         * Starts as the shared immutable empty list, which must be copied before any change.
         */
        private List<KeyConsumerSpec> consumerSpec_ =
                java.util.Collections.emptyList();

        private void ensureConsumerSpecIsMutable() {
            // Copy-on-write: the first change copies whatever list is current into a new ArrayList
            // and sets the bit; later changes reuse that copy.
            if (!((bitField0_ & 0x00000001) != 0)) {
                consumerSpec_ = new java.util.ArrayList<KeyConsumerSpec>(consumerSpec_);
                bitField0_ |= 0x00000001;
            }
        }

        /**
         * Null while the builder is in plain-list mode; once created it holds all entries and
         * consumerSpec_ is set to null, which is why every accessor branches on it.
         */
        private RepeatedFieldBuilderV3<
                KeyConsumerSpec, KeyConsumerSpec.Builder, KeyConsumerSpecOrBuilder> consumerSpecBuilder_;

        /**
         * <pre>
         ********************************************
         list of consumer specs
         ********************************************
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.infra.KeyConsumerSpec consumerSpec = 1;</code>
         */
        @Override
        public List<KeyConsumerSpec> getConsumerSpecList() {
            if (consumerSpecBuilder_ == null) {
                // Plain-list mode returns a read-only view so callers cannot change the builder's
                // list directly.
                return java.util.Collections.unmodifiableList(consumerSpec_);
            } else {
                // In field-builder mode each entry is taken from its nested builder, built if it
                // has one.
                return consumerSpecBuilder_.getMessageList();
            }
        }

        /**
         * <pre>
         ********************************************
         list of consumer specs
         ********************************************
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.infra.KeyConsumerSpec consumerSpec = 1;</code>
         */
        @Override
        public int getConsumerSpecCount() {
            if (consumerSpecBuilder_ == null) {
                return consumerSpec_.size();
            } else {
                return consumerSpecBuilder_.getCount();
            }
        }

        /**
         * <pre>
         ********************************************
         list of consumer specs
         ********************************************
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.infra.KeyConsumerSpec consumerSpec = 1;</code>
         */
        @Override
        public KeyConsumerSpec getConsumerSpec(int index) {
            if (consumerSpecBuilder_ == null) {
                return consumerSpec_.get(index);
            } else {
                return consumerSpecBuilder_.getMessage(index);
            }
        }

        /**
         * <pre>
         ********************************************
         list of consumer specs
         ********************************************
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.infra.KeyConsumerSpec consumerSpec = 1;</code>
         */
        public Builder setConsumerSpec(
                int index, KeyConsumerSpec value) {
            // The explicit null check covers plain-list mode only; in field-builder mode
            // RepeatedFieldBuilderV3 does its own check.
            if (consumerSpecBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureConsumerSpecIsMutable();
                // Replaces an existing position only; an index outside 0 to count - 1 throws
                // IndexOutOfBoundsException.
                consumerSpec_.set(index, value);
                onChanged();
            } else {
                consumerSpecBuilder_.setMessage(index, value);
            }
            return this;
        }

        /**
         * <pre>
         ********************************************
         list of consumer specs
         ********************************************
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.infra.KeyConsumerSpec consumerSpec = 1;</code>
         */
        public Builder setConsumerSpec(
                int index, KeyConsumerSpec.Builder builderForValue) {
            if (consumerSpecBuilder_ == null) {
                ensureConsumerSpecIsMutable();
                // The nested builder is built now, so later changes to builderForValue do not
                // reach the stored entry, and its build() throws if that spec is not initialized.
                consumerSpec_.set(index, builderForValue.build());
                onChanged();
            } else {
                consumerSpecBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         * <pre>
         ********************************************
         list of consumer specs
         ********************************************
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.infra.KeyConsumerSpec consumerSpec = 1;</code>
         */
        public Builder addConsumerSpec(KeyConsumerSpec value) {
            if (consumerSpecBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureConsumerSpecIsMutable();
                // Appends after the last entry, keeping insertion order.
                consumerSpec_.add(value);
                onChanged();
            } else {
                consumerSpecBuilder_.addMessage(value);
            }
            return this;
        }

        /**
         * <pre>
         ********************************************
         list of consumer specs
         ********************************************
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.infra.KeyConsumerSpec consumerSpec = 1;</code>
         */
        public Builder addConsumerSpec(
                int index, KeyConsumerSpec value) {
            if (consumerSpecBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureConsumerSpecIsMutable();
                // Inserts before the entry at index and shifts later entries right; index may
                // equal the count to append.
                consumerSpec_.add(index, value);
                onChanged();
            } else {
                consumerSpecBuilder_.addMessage(index, value);
            }
            return this;
        }

        /**
         * <pre>
         ********************************************
         list of consumer specs
         ********************************************
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.infra.KeyConsumerSpec consumerSpec = 1;</code>
         */
        public Builder addConsumerSpec(
                KeyConsumerSpec.Builder builderForValue) {
            if (consumerSpecBuilder_ == null) {
                ensureConsumerSpecIsMutable();
                consumerSpec_.add(builderForValue.build());
                onChanged();
            } else {
                consumerSpecBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }

        /**
         * <pre>
         ********************************************
         list of consumer specs
         ********************************************
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.infra.KeyConsumerSpec consumerSpec = 1;</code>
         */
        public Builder addConsumerSpec(
                int index, KeyConsumerSpec.Builder builderForValue) {
            if (consumerSpecBuilder_ == null) {
                ensureConsumerSpecIsMutable();
                consumerSpec_.add(index, builderForValue.build());
                onChanged();
            } else {
                consumerSpecBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         * <pre>
         ********************************************
         list of consumer specs
         ********************************************
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.infra.KeyConsumerSpec consumerSpec = 1;</code>
         */
        public Builder addAllConsumerSpec(
                Iterable<? extends KeyConsumerSpec> values) {
            if (consumerSpecBuilder_ == null) {
                ensureConsumerSpecIsMutable();
                // addAll rejects null elements with a NullPointerException instead of storing
                // them.
                AbstractMessageLite.Builder.addAll(
                        values, consumerSpec_);
                onChanged();
            } else {
                consumerSpecBuilder_.addAllMessages(values);
            }
            return this;
        }

        /**
         * <pre>
         ********************************************
         list of consumer specs
         ********************************************
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.infra.KeyConsumerSpec consumerSpec = 1;</code>
         */
        public Builder clearConsumerSpec() {
            if (consumerSpecBuilder_ == null) {
                // Drops ownership of any list so the next add copies the shared empty list first.
                consumerSpec_ = java.util.Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000001);
                onChanged();
            } else {
                consumerSpecBuilder_.clear();
            }
            return this;
        }

        /**
         * <pre>
         ********************************************
         list of consumer specs
         ********************************************
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.infra.KeyConsumerSpec consumerSpec = 1;</code>
         */
        public Builder removeConsumerSpec(int index) {
            if (consumerSpecBuilder_ == null) {
                ensureConsumerSpecIsMutable();
                // Later entries shift one place left, so their indexes drop by one.
                consumerSpec_.remove(index);
                onChanged();
            } else {
                consumerSpecBuilder_.remove(index);
            }
            return this;
        }

        /**
         * <pre>
         ********************************************
         list of consumer specs
         ********************************************
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.infra.KeyConsumerSpec consumerSpec = 1;</code>
         */
        public KeyConsumerSpec.Builder getConsumerSpecBuilder(
                int index) {
            // Switches the builder into field-builder mode for good; edits made through the
            // returned nested builder show up in this builder's entries.
            return getConsumerSpecFieldBuilder().getBuilder(index);
        }

        /**
         * <pre>
         ********************************************
         list of consumer specs
         ********************************************
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.infra.KeyConsumerSpec consumerSpec = 1;</code>
         */
        @Override
        public KeyConsumerSpecOrBuilder getConsumerSpecOrBuilder(
                int index) {
            // Plain-list mode returns the finished message, field-builder mode the live nested
            // builder when one exists.
            if (consumerSpecBuilder_ == null) {
                return consumerSpec_.get(index);
            } else {
                return consumerSpecBuilder_.getMessageOrBuilder(index);
            }
        }

        /**
         * <pre>
         ********************************************
         list of consumer specs
         ********************************************
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.infra.KeyConsumerSpec consumerSpec = 1;</code>
         */
        @Override
        public List<? extends KeyConsumerSpecOrBuilder>
        getConsumerSpecOrBuilderList() {
            if (consumerSpecBuilder_ != null) {
                return consumerSpecBuilder_.getMessageOrBuilderList();
            } else {
                return java.util.Collections.unmodifiableList(consumerSpec_);
            }
        }

        /**
         * <pre>
         ********************************************
         list of consumer specs
         ********************************************
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.infra.KeyConsumerSpec consumerSpec = 1;</code>
         */
        public KeyConsumerSpec.Builder addConsumerSpecBuilder() {
            // Appends a new entry that starts as the default KeyConsumerSpec and returns its
            // builder for in-place editing.
            return getConsumerSpecFieldBuilder().addBuilder(
                    KeyConsumerSpec.getDefaultInstance());
        }

        /**
         * <pre>
         ********************************************
         list of consumer specs
         ********************************************
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.infra.KeyConsumerSpec consumerSpec = 1;</code>
         */
        public KeyConsumerSpec.Builder addConsumerSpecBuilder(
                int index) {
            return getConsumerSpecFieldBuilder().addBuilder(
                    index, KeyConsumerSpec.getDefaultInstance());
        }

        /**
         * <pre>
         ********************************************
         list of consumer specs
         ********************************************
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.infra.KeyConsumerSpec consumerSpec = 1;</code>
         */
        public List<KeyConsumerSpec.Builder>
        getConsumerSpecBuilderList() {
            // Also switches to field-builder mode and creates a nested builder for every entry.
            return getConsumerSpecFieldBuilder().getBuilderList();
        }

        private RepeatedFieldBuilderV3<
                KeyConsumerSpec, KeyConsumerSpec.Builder, KeyConsumerSpecOrBuilder>
        getConsumerSpecFieldBuilder() {
            if (consumerSpecBuilder_ == null) {
                // The current list moves into the field builder; the ownership bit tells it
                // whether it may change that list in place or must copy it, and the parent and
                // isClean() state drive change notifications.
                consumerSpecBuilder_ = new RepeatedFieldBuilderV3<
                        KeyConsumerSpec, KeyConsumerSpec.Builder, KeyConsumerSpecOrBuilder>(
                        consumerSpec_,
                        ((bitField0_ & 0x00000001) != 0),
                        getParentForChildren(),
                        isClean());
                // Cleared so the plain-list branches never work on a stale list; only mergeFrom's
                // empty-builder case returns the builder to plain-list mode.
                consumerSpec_ = null;
            }
            return consumerSpecBuilder_;
        }

        @Override
        public final Builder setUnknownFields(
                final UnknownFieldSet unknownFields) {
            // These overrides only narrow the return type to Builder and are final so the
            // behaviour stays that of the base class.
            return super.setUnknownFields(unknownFields);
        }

        @Override
        public final Builder mergeUnknownFields(
                final UnknownFieldSet unknownFields) {
            return super.mergeUnknownFields(unknownFields);
        }


        // @@protoc_insertion_point(builder_scope:com.pelvanix.programs.infra.KeyConsumerSpecCollection)
    }

    // @@protoc_insertion_point(class_scope:com.pelvanix.programs.infra.KeyConsumerSpecCollection)
    private static final KeyConsumerSpecCollection DEFAULT_INSTANCE;

    static {
        // Built with the no-arg constructor, so it holds the empty list; toBuilder and mergeFrom
        // test against it by identity.
        DEFAULT_INSTANCE = new KeyConsumerSpecCollection();
    }

    public static KeyConsumerSpecCollection getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Marked deprecated; parser() and getParserForType() return this same object.
     */
    @Deprecated
    public static final Parser<KeyConsumerSpecCollection>
            PARSER = new AbstractParser<KeyConsumerSpecCollection>() {
        @Override
        public KeyConsumerSpecCollection parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Runs the stream constructor directly; no initialization check happens at this step.
            return new KeyConsumerSpecCollection(input, extensionRegistry);
        }
    };

    public static Parser<KeyConsumerSpecCollection> parser() {
        return PARSER;
    }

    @Override
    public Parser<KeyConsumerSpecCollection> getParserForType() {
        // Generic library code uses this to parse messages of this type without naming the class.
        return PARSER;
    }

    @Override
    public KeyConsumerSpecCollection getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
