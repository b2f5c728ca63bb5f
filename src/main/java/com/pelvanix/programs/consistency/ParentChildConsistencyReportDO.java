/*
 * Defines an immutable protocol buffers message that pairs one required base consistency report
 * (field 1) with a repeated list of parent–child associations (field 2), together with its Builder
 * and parser. Reading goes through PARSER into the private stream constructor, which fills the
 * fields and keeps any unrecognised fields so they are written back out unchanged. Writing goes
 * through writeTo and getSerializedSize, which emit field 1, then every association, then the
 * unknown fields. A message counts as initialized only when the base report is present and every
 * nested message is itself initialized, and Builder.build enforces this. The Builder holds each
 * field either as a plain value or, once asked for nested builders, inside a field builder, and
 * switches between the two storage modes lazily.
 */
package com.pelvanix.programs.consistency;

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

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ParentChildConsistencyReportDO extends
        GeneratedMessageV3 implements
        ParentChildConsistencyReportDOOrBuilder {

    /**
     * Fixed serialization id, so instances written by Java serialization stay compatible while
     * this value stays the same.
     */
    private static final long serialVersionUID = 0L;
    // Use ParentChildConsistencyReportDO.newBuilder() to construct.
    private ParentChildConsistencyReportDO(
            GeneratedMessageV3.Builder<?> builder) {
        // Only the shared message state is set here; buildPartial assigns the field values to the
        // new instance right after this constructor returns.
        super(builder);
    }

    private ParentChildConsistencyReportDO() {
        // A fresh instance has no base report (baseReport_ stays null, so getBaseReport falls back
        // to the default instance) and an empty, immutable association list.
        associations_ = Collections.emptyList();
    }

    @Override
    protected Object newInstance(
            GeneratedMessageV3.UnusedPrivateParameter unused) {
        // Used by the protobuf runtime when it needs a blank instance of this type.
        return new ParentChildConsistencyReportDO();
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
    }

    /**
     * Parses one message from the stream until end of input or an end-group tag, merging repeated
     * occurrences of field 1 and appending every occurrence of field 2.
     */
    private ParentChildConsistencyReportDO(CodedInputStream input,
                                           ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        this();
        if (extensionRegistry == null) {
            // A null registry is rejected up front so parsing never fails halfway with a less
            // obvious error.
            throw new NullPointerException();
        }
        // Local bit 0x2 records whether associations_ has been replaced by a private ArrayList
        // during this parse, so the finally block knows it must freeze it.
        int mutable_bitField0_ = 0;
        UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                // A tag packs the field number and wire type as (field << 3) | type, so tag 0 can
                // only mean end of input.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    default: {
                        // Unrecognised tags are kept in unknownFields, and parseUnknownField
                        // returns false on an end-group tag, which also ends this message.
                        if (!parseUnknownField(input, unknownFields,
                                extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    }
                    // Tag 10 is field 1 with wire type 2, a length-delimited nested message: (1 <<
                    // 3) | 2 = 10.
                    case 10: {
                        BaseConsistencyReportDO.Builder subBuilder = null;
                        // If the base report was already read once, the new occurrence is merged
                        // into the earlier one rather than replacing it, as the wire format
                        // requires for singular message fields.
                        if ((bitField0_ & 0x00000001) != 0) {
                            subBuilder = baseReport_.toBuilder();
                        }
                        baseReport_ =
                                input.readMessage(
                                        BaseConsistencyReportDO.PARSER,
                                        extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(baseReport_);
                            baseReport_ = subBuilder.buildPartial();
                        }
                        bitField0_ |= 0x00000001;
                        break;
                    }
                    // Tag 18 is field 2 with wire type 2: (2 << 3) | 2 = 18.
                    case 18: {
                        // The list starts as the shared immutable empty list from the no-arg
                        // constructor, so a mutable ArrayList is created only on the first
                        // association.
                        if ((mutable_bitField0_ & 0x00000002) == 0) {
                            associations_ = new ArrayList<ParentChildAssociationDO>();
                            mutable_bitField0_ |= 0x00000002;
                        }
                        associations_.add(input.readMessage(
                                ParentChildAssociationDO.PARSER,
                                extensionRegistry));
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // The partly parsed message is attached to the exception so a caller such as
            // Builder.mergeFrom can still recover what was read.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            // Plain I/O failures are wrapped so callers only have to handle
            // InvalidProtocolBufferException.
            throw new InvalidProtocolBufferException(e)
                    .setUnfinishedMessage(this);
        } finally {
            // Runs on success and on failure alike, so even a partial message handed out through
            // the exception holds an unmodifiable list.
            if ((mutable_bitField0_ & 0x00000002) != 0) {
                associations_ = Collections.unmodifiableList(associations_);
            }
            // Unknown fields collected so far are attached in every case, matching what was read
            // before any error.
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }

    /**
     * Schema descriptor for this message type, held by ConsistencyProtos and used for reflection
     * and hashing.
     */
    public static final Descriptors.Descriptor getDescriptor() {
        return ConsistencyProtos.internal_static_com_pelvanix_programs_consistency_ParentChildConsistencyReportDO_descriptor;
    }

    @Override
    protected FieldAccessorTable internalGetFieldAccessorTable() {
        // The accessor table lets reflective calls such as setField reach this class's getters and
        // the Builder's setters.
        return ConsistencyProtos.internal_static_com_pelvanix_programs_consistency_ParentChildConsistencyReportDO_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        ParentChildConsistencyReportDO.class,
                        ParentChildConsistencyReportDO.Builder.class);
    }

    /**
     * Bit 0x1 records whether the base report is present; it is the only presence bit a built
     * message keeps.
     */
    private int bitField0_;
    public static final int BASEREPORT_FIELD_NUMBER = 1;
    private BaseConsistencyReportDO baseReport_;

    @Override
    public boolean hasBaseReport() {
        return (bitField0_ & 0x00000001) != 0;
    }

    @Override
    public BaseConsistencyReportDO getBaseReport() {
        // A missing report reads as the default instance, never null; use hasBaseReport to tell
        // whether it was set.
        return baseReport_ == null ? BaseConsistencyReportDO
                .getDefaultInstance() : baseReport_;
    }

    @Override
    public BaseConsistencyReportDOOrBuilder getBaseReportOrBuilder() {
        return baseReport_ == null ? BaseConsistencyReportDO
                .getDefaultInstance() : baseReport_;
    }

    public static final int ASSOCIATIONS_FIELD_NUMBER = 2;
    private List<ParentChildAssociationDO> associations_;

    @Override
    public List<ParentChildAssociationDO> getAssociationsList() {
        // Returns the stored list directly; it is either the shared empty list or a list frozen as
        // unmodifiable by parsing or buildPartial.
        return associations_;
    }

    @Override
    public List<? extends ParentChildAssociationDOOrBuilder> getAssociationsOrBuilderList() {
        return associations_;
    }

    @Override
    public int getAssociationsCount() {
        return associations_.size();
    }

    @Override
    public ParentChildAssociationDO getAssociations(int index) {
        return associations_.get(index);
    }

    @Override
    public ParentChildAssociationDOOrBuilder getAssociationsOrBuilder(int index) {
        return associations_.get(index);
    }

    /**
     * Caches the result of isInitialized: -1 not yet computed, 0 false, 1 true. The cache is sound
     * because the message cannot change after it is built.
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

        // Field 1 is required, so a message without a base report is never initialized.
        if (!hasBaseReport()) {
            memoizedIsInitialized = 0;
            return false;
        }
        if (!getBaseReport().isInitialized()) {
            memoizedIsInitialized = 0;
            return false;
        }
        // Each association must itself be initialized; an empty list passes this check.
        for (int i = 0; i < getAssociationsCount(); i++) {
            if (!getAssociations(i).isInitialized()) {
                memoizedIsInitialized = 0;
                return false;
            }
        }
        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // The fields are written in field-number order, and the base report only when its presence
        // bit is set, so an unset report writes no bytes at all.
        if ((bitField0_ & 0x00000001) != 0) {
            output.writeMessage(1, getBaseReport());
        }
        for (int i = 0; i < associations_.size(); i++) {
            output.writeMessage(2, associations_.get(i));
        }
        // Unknown fields read during parsing are written last, so data from newer schemas survives
        // a read and write cycle.
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // memoizedSize starts at -1; any other value is a size computed earlier, which stays valid
        // because the message cannot change.
        int size = memoizedSize;
        if (size != -1) {
            return size;
        }

        size = 0;
        if ((bitField0_ & 0x00000001) != 0) {
            // Counts the tag, the length prefix and the nested message bytes for field 1.
            size += CodedOutputStream
                    .computeMessageSize(1, getBaseReport());
        }
        for (int i = 0; i < associations_.size(); i++) {
            size += CodedOutputStream.computeMessageSize(2,
                    associations_.get(i));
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
        if (!(obj instanceof ParentChildConsistencyReportDO)) {
            // Objects of any other class are left to the superclass comparison.
            return super.equals(obj);
        }
        ParentChildConsistencyReportDO other = (ParentChildConsistencyReportDO) obj;

        // Presence is compared first, so an unset report differs from one set to the default
        // instance.
        if (hasBaseReport() != other.hasBaseReport()) {
            return false;
        }
        if (hasBaseReport()) {
            if (!getBaseReport().equals(other.getBaseReport())) {
                return false;
            }
        }
        if (!getAssociationsList().equals(other.getAssociationsList())) {
            return false;
        }
        if (!unknownFields.equals(other.unknownFields)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // The hash is cached in memoizedHashCode, where 0 means not computed; a message whose hash
        // really comes out as 0 is simply recomputed on each call.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        // Each present field mixes in its field number and its value hash; for example, with only
        // the report set the hash grows from 41 to 19 * 41 + descriptorHash, then 37 * that + 1,
        // then 53 * that + reportHash.
        int hash = 41;
        hash = (19 * hash) + getDescriptor().hashCode();
        if (hasBaseReport()) {
            hash = (37 * hash) + BASEREPORT_FIELD_NUMBER;
            hash = (53 * hash) + getBaseReport().hashCode();
        }
        // An empty association list adds nothing, matching equals, where two empty lists are
        // equal.
        if (getAssociationsCount() > 0) {
            hash = (37 * hash) + ASSOCIATIONS_FIELD_NUMBER;
            hash = (53 * hash) + getAssociationsList().hashCode();
        }
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * Each parseFrom overload delegates to PARSER and throws if the data is malformed or the
     * result is not initialized, for example when the base report is missing.
     */
    public static ParentChildConsistencyReportDO parseFrom(
            final ByteBuffer data) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static ParentChildConsistencyReportDO parseFrom(
            final ByteBuffer data, final ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static ParentChildConsistencyReportDO parseFrom(
            final ByteString data) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static ParentChildConsistencyReportDO parseFrom(
            final ByteString data,
            final ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static ParentChildConsistencyReportDO parseFrom(final byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static ParentChildConsistencyReportDO parseFrom(final byte[] data,
                                                           final ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static ParentChildConsistencyReportDO parseFrom(
            final InputStream input) throws IOException {
        // Stream overloads go through parseWithIOException so read errors surface as IOException
        // rather than wrapped protocol errors.
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static ParentChildConsistencyReportDO parseFrom(
            final InputStream input, final ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static ParentChildConsistencyReportDO parseDelimitedFrom(
            InputStream input) throws IOException {
        // Reads one message preceded by its varint length, which allows several messages to sit
        // one after another on the same stream.
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }

    public static ParentChildConsistencyReportDO parseDelimitedFrom(
            final InputStream input, final ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static ParentChildConsistencyReportDO parseFrom(
            final CodedInputStream input) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static ParentChildConsistencyReportDO parseFrom(
            final CodedInputStream input,
            final ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() {
        return newBuilder();
    }

    public static Builder newBuilder() {
        // The builder comes from the default instance, so it starts with no fields set.
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static Builder newBuilder(
            ParentChildConsistencyReportDO prototype) {
        // Starts from an empty builder and merges the prototype in, so the result holds a copy of
        // every field set in the prototype.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    @Override
    public Builder toBuilder() {
        // The default instance has nothing to merge, so an empty builder is returned directly.
        return this == DEFAULT_INSTANCE ? new Builder()
                : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(BuilderParent parent) {
        // The parent is notified when this nested builder changes, which lets an enclosing builder
        // track edits made through it.
        Builder builder = new Builder(parent);
        return builder;
    }

    /**
     * Mutable counterpart of the message; build() and buildPartial() produce the immutable form,
     * while the OrBuilder getters read the current state without building.
     */
    public static final class Builder extends GeneratedMessageV3.Builder<Builder>
            implements
            ParentChildConsistencyReportDOOrBuilder {

        public static final Descriptors.Descriptor getDescriptor() {
            return ConsistencyProtos.internal_static_com_pelvanix_programs_consistency_ParentChildConsistencyReportDO_descriptor;
        }

        @Override
        protected FieldAccessorTable internalGetFieldAccessorTable() {
            return ConsistencyProtos.internal_static_com_pelvanix_programs_consistency_ParentChildConsistencyReportDO_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            ParentChildConsistencyReportDO.class,
                            ParentChildConsistencyReportDO.Builder.class);
        }

        // Construct using
        // com.pelvanix.programs.consistency.ParentChildConsistencyReportDO.newBuilder()
        private Builder() {
            maybeForceBuilderInitialization();
        }

        private Builder(BuilderParent parent) {
            super(parent);
            maybeForceBuilderInitialization();
        }

        private void maybeForceBuilderInitialization() {
            // When the runtime flag alwaysUseFieldBuilders is on, both fields start out in
            // field-builder mode instead of switching over on first use.
            if (ParentChildConsistencyReportDO.alwaysUseFieldBuilders) {
                getBaseReportFieldBuilder();
                getAssociationsFieldBuilder();
            }
        }

        @Override
        public Builder clear() {
            super.clear();
            if (baseReportBuilder_ == null) {
                baseReport_ = null;
            } else {
                baseReportBuilder_.clear();
            }
            bitField0_ = (bitField0_ & ~0x00000001);
            if (associationsBuilder_ == null) {
                associations_ = Collections.emptyList();
                // Bit 0x2 is cleared because the list is back to the shared empty list and must be
                // copied before any later edit.
                bitField0_ = (bitField0_ & ~0x00000002);
            } else {
                associationsBuilder_.clear();
            }
            return this;
        }

        @Override
        public Descriptors.Descriptor getDescriptorForType() {
            return ConsistencyProtos.internal_static_com_pelvanix_programs_consistency_ParentChildConsistencyReportDO_descriptor;
        }

        @Override
        public ParentChildConsistencyReportDO getDefaultInstanceForType() {
            return ParentChildConsistencyReportDO.getDefaultInstance();
        }

        @Override
        public ParentChildConsistencyReportDO build() {
            // Unlike buildPartial, this throws when the required base report or a nested required
            // field is missing.
            ParentChildConsistencyReportDO result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public ParentChildConsistencyReportDO buildPartial() {
            ParentChildConsistencyReportDO result = new ParentChildConsistencyReportDO(
                    this);
            // Only the presence bit 0x1 is carried to the message; builder bit 0x2 concerns list
            // ownership, not presence.
            int from_bitField0_ = bitField0_;
            int to_bitField0_ = 0;
            if ((from_bitField0_ & 0x00000001) != 0) {
                if (baseReportBuilder_ == null) {
                    result.baseReport_ = baseReport_;
                } else {
                    // In builder mode the nested builder produces the report value here.
                    result.baseReport_ = baseReportBuilder_.build();
                }
                to_bitField0_ |= 0x00000001;
            }
            if (associationsBuilder_ == null) {
                // The builder's own list is frozen and handed to the message, and bit 0x2 is
                // cleared so that any later edit on this builder copies the list first instead of
                // changing the built message.
                if ((bitField0_ & 0x00000002) != 0) {
                    associations_ = Collections
                            .unmodifiableList(associations_);
                    bitField0_ = (bitField0_ & ~0x00000002);
                }
                result.associations_ = associations_;
            } else {
                result.associations_ = associationsBuilder_.build();
            }
            result.bitField0_ = to_bitField0_;
            // Signals the runtime that a message was produced from this builder's current state.
            onBuilt();
            return result;
        }

        @Override
        public Builder clone() {
            return super.clone();
        }

        @Override
        public Builder setField(final Descriptors.FieldDescriptor field,
                                final Object value) {
            return super.setField(field, value);
        }

        @Override
        public Builder clearField(
                final Descriptors.FieldDescriptor field) {
            return super.clearField(field);
        }

        @Override
        public Builder clearOneof(
                final Descriptors.OneofDescriptor oneof) {
            return super.clearOneof(oneof);
        }

        @Override
        public Builder setRepeatedField(
                final Descriptors.FieldDescriptor field, final int index,
                final Object value) {
            return super.setRepeatedField(field, index, value);
        }

        @Override
        public Builder addRepeatedField(
                final Descriptors.FieldDescriptor field,
                final Object value) {
            return super.addRepeatedField(field, value);
        }

        @Override
        public Builder mergeFrom(final Message other) {
            // Messages of this type take the typed merge below; any other Message goes through the
            // reflective merge of the superclass.
            if (other instanceof ParentChildConsistencyReportDO) {
                return mergeFrom((ParentChildConsistencyReportDO) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public Builder mergeFrom(
                ParentChildConsistencyReportDO other) {
            // Merging the default instance is a no-op, so that common case skips all field work.
            if (other == ParentChildConsistencyReportDO.getDefaultInstance()) {
                return this;
            }
            if (other.hasBaseReport()) {
                // A present report is merged field by field into any existing one rather than
                // replacing it.
                mergeBaseReport(other.getBaseReport());
            }
            if (associationsBuilder_ == null) {
                if (!other.associations_.isEmpty()) {
                    // When this builder has no associations yet, the other message's immutable
                    // list is shared instead of copied, and bit 0x2 is cleared so a later edit
                    // copies it first.
                    if (associations_.isEmpty()) {
                        associations_ = other.associations_;
                        bitField0_ = (bitField0_ & ~0x00000002);
                    } else {
                        ensureAssociationsIsMutable();
                        // Otherwise the other message's associations are appended after the
                        // existing ones, keeping their order.
                        associations_.addAll(other.associations_);
                    }
                    onChanged();
                }
            } else {
                if (!other.associations_.isEmpty()) {
                    // An empty field builder is dropped so the other list can be shared; it is
                    // only rebuilt at once when alwaysUseFieldBuilders is on.
                    if (associationsBuilder_.isEmpty()) {
                        associationsBuilder_.dispose();
                        associationsBuilder_ = null;
                        associations_ = other.associations_;
                        bitField0_ = (bitField0_ & ~0x00000002);
                        associationsBuilder_ = ParentChildConsistencyReportDO.alwaysUseFieldBuilders ? getAssociationsFieldBuilder()
                                : null;
                    } else {
                        associationsBuilder_.addAllMessages(other.associations_);
                    }
                }
            }
            // Unknown fields of the other message are merged in as well, so they are not lost when
            // messages are combined.
            mergeUnknownFields(other.unknownFields);
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            // Same rules as the message's isInitialized, but not cached, because the builder's
            // state can still change.
            if (!hasBaseReport()) {
                return false;
            }
            if (!getBaseReport().isInitialized()) {
                return false;
            }
            for (int i = 0; i < getAssociationsCount(); i++) {
                if (!getAssociations(i).isInitialized()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public Builder mergeFrom(
                final CodedInputStream input,
                final ExtensionRegistryLite extensionRegistry)
                throws IOException {
            ParentChildConsistencyReportDO parsedMessage = null;
            try {
                // parsePartialFrom skips the required-field check, so a builder can take input
                // that is not yet complete.
                parsedMessage = PARSER.parsePartialFrom(input,
                        extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // On a parse error, whatever was read before the failure is still merged in by the
                // finally block before the exception is rethrown.
                parsedMessage = (ParentChildConsistencyReportDO) e
                        .getUnfinishedMessage();
                // If the parse error wraps an I/O failure, that original IOException is thrown
                // instead.
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }

        /**
         * Bit 0x1 marks the base report as present; bit 0x2 marks associations_ as a private
         * ArrayList this builder may change in place.
         */
        private int bitField0_;
        /**
         * Used only while baseReportBuilder_ is null; once the field builder exists it holds the
         * value and this is null.
         */
        private BaseConsistencyReportDO baseReport_;
        private SingleFieldBuilderV3<BaseConsistencyReportDO, BaseConsistencyReportDO.Builder, BaseConsistencyReportDOOrBuilder> baseReportBuilder_;

        public boolean hasBaseReport() {
            return (bitField0_ & 0x00000001) != 0;
        }

        public BaseConsistencyReportDO getBaseReport() {
            if (baseReportBuilder_ == null) {
                return baseReport_ == null ? BaseConsistencyReportDO
                        .getDefaultInstance()
                        : baseReport_;
            } else {
                // In builder mode the field builder holds the current value.
                return baseReportBuilder_.getMessage();
            }
        }

        public Builder setBaseReport(BaseConsistencyReportDO value) {
            if (baseReportBuilder_ == null) {
                // In plain mode a null report is rejected here; in builder mode the check is left
                // to the field builder.
                if (value == null) {
                    throw new NullPointerException();
                }
                baseReport_ = value;
                onChanged();
            } else {
                baseReportBuilder_.setMessage(value);
            }
            bitField0_ |= 0x00000001;
            return this;
        }

        public Builder setBaseReport(
                BaseConsistencyReportDO.Builder builderForValue) {
            if (baseReportBuilder_ == null) {
                baseReport_ = builderForValue.build();
                onChanged();
            } else {
                baseReportBuilder_.setMessage(builderForValue.build());
            }
            bitField0_ |= 0x00000001;
            return this;
        }

        /**
         * Merges into an existing non-default report; when none is set, or the current one is the
         * default instance, the given value is stored as is.
         */
        public Builder mergeBaseReport(BaseConsistencyReportDO value) {
            if (baseReportBuilder_ == null) {
                if ((bitField0_ & 0x00000001) != 0
                        && baseReport_ != null
                        && baseReport_ != BaseConsistencyReportDO
                        .getDefaultInstance()) {
                    // The existing report is the base and the given value is merged over it, so
                    // fields set in value win and unset ones keep their old values.
                    baseReport_ = BaseConsistencyReportDO.newBuilder(
                            baseReport_).mergeFrom(value).buildPartial();
                } else {
                    baseReport_ = value;
                }
                onChanged();
            } else {
                baseReportBuilder_.mergeFrom(value);
            }
            bitField0_ |= 0x00000001;
            return this;
        }

        public Builder clearBaseReport() {
            if (baseReportBuilder_ == null) {
                baseReport_ = null;
                onChanged();
            } else {
                baseReportBuilder_.clear();
            }
            // Clearing the bit makes hasBaseReport false, so build() fails until a report is set
            // again.
            bitField0_ = (bitField0_ & ~0x00000001);
            return this;
        }

        /**
         * Marks the report as present even if the caller never changes it, and switches the field
         * to builder mode for good.
         */
        public BaseConsistencyReportDO.Builder getBaseReportBuilder() {
            bitField0_ |= 0x00000001;
            onChanged();
            return getBaseReportFieldBuilder().getBuilder();
        }

        public BaseConsistencyReportDOOrBuilder getBaseReportOrBuilder() {
            if (baseReportBuilder_ != null) {
                return baseReportBuilder_.getMessageOrBuilder();
            } else {
                return baseReport_ == null ? BaseConsistencyReportDO
                        .getDefaultInstance()
                        : baseReport_;
            }
        }

        /**
         * Creates the field builder lazily from the current value; baseReport_ is set to null
         * afterwards so that only the field builder holds the report from then on.
         */
        private SingleFieldBuilderV3<BaseConsistencyReportDO, BaseConsistencyReportDO.Builder, BaseConsistencyReportDOOrBuilder> getBaseReportFieldBuilder() {
            if (baseReportBuilder_ == null) {
                baseReportBuilder_ = new SingleFieldBuilderV3<BaseConsistencyReportDO, BaseConsistencyReportDO.Builder, BaseConsistencyReportDOOrBuilder>(
                        getBaseReport(), getParentForChildren(),
                        isClean());
                baseReport_ = null;
            }
            return baseReportBuilder_;
        }

        private List<ParentChildAssociationDO> associations_ = Collections
                .emptyList();
        private RepeatedFieldBuilderV3<ParentChildAssociationDO, ParentChildAssociationDO.Builder, ParentChildAssociationDOOrBuilder> associationsBuilder_;

        /**
         * Copy-on-write step: the list is copied into a new ArrayList only if this builder does
         * not own it yet, for example after it was shared by mergeFrom or frozen by buildPartial.
         */
        private void ensureAssociationsIsMutable() {
            if ((bitField0_ & 0x00000002) == 0) {
                associations_ = new ArrayList<ParentChildAssociationDO>(
                        associations_);
                bitField0_ |= 0x00000002;
            }
        }

        public List<ParentChildAssociationDO> getAssociationsList() {
            if (associationsBuilder_ == null) {
                // The view is unmodifiable, so callers cannot change the builder's list behind its
                // back.
                return Collections.unmodifiableList(associations_);
            } else {
                return associationsBuilder_.getMessageList();
            }
        }

        public int getAssociationsCount() {
            if (associationsBuilder_ == null) {
                return associations_.size();
            } else {
                return associationsBuilder_.getCount();
            }
        }

        public ParentChildAssociationDO getAssociations(int index) {
            if (associationsBuilder_ == null) {
                return associations_.get(index);
            } else {
                return associationsBuilder_.getMessage(index);
            }
        }

        /**
         * Replaces the entry at index; an index outside 0..count-1 throws
         * IndexOutOfBoundsException from the list.
         */
        public Builder setAssociations(int index, ParentChildAssociationDO value) {
            if (associationsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureAssociationsIsMutable();
                associations_.set(index, value);
                onChanged();
            } else {
                associationsBuilder_.setMessage(index, value);
            }
            return this;
        }

        public Builder setAssociations(int index,
                                       ParentChildAssociationDO.Builder builderForValue) {
            if (associationsBuilder_ == null) {
                ensureAssociationsIsMutable();
                associations_.set(index, builderForValue.build());
                onChanged();
            } else {
                associationsBuilder_.setMessage(index,
                        builderForValue.build());
            }
            return this;
        }

        public Builder addAssociations(ParentChildAssociationDO value) {
            if (associationsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureAssociationsIsMutable();
                associations_.add(value);
                onChanged();
            } else {
                associationsBuilder_.addMessage(value);
            }
            return this;
        }

        /**
         * Inserts at index and shifts later entries right; an index equal to the count appends.
         */
        public Builder addAssociations(int index,
                                       ParentChildAssociationDO value) {
            if (associationsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureAssociationsIsMutable();
                associations_.add(index, value);
                onChanged();
            } else {
                associationsBuilder_.addMessage(index, value);
            }
            return this;
        }

        public Builder addAssociations(
                ParentChildAssociationDO.Builder builderForValue) {
            if (associationsBuilder_ == null) {
                ensureAssociationsIsMutable();
                associations_.add(builderForValue.build());
                onChanged();
            } else {
                associationsBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }

        public Builder addAssociations(int index,
                                       ParentChildAssociationDO.Builder builderForValue) {
            if (associationsBuilder_ == null) {
                ensureAssociationsIsMutable();
                associations_.add(index, builderForValue.build());
                onChanged();
            } else {
                associationsBuilder_.addMessage(index,
                        builderForValue.build());
            }
            return this;
        }

        /**
         * Appends every element of values in order after copying the list into this builder's own
         * ArrayList if needed.
         */
        public Builder addAllAssociations(
                Iterable<? extends ParentChildAssociationDO> values) {
            if (associationsBuilder_ == null) {
                ensureAssociationsIsMutable();
                AbstractMessageLite.Builder.addAll(values,
                        associations_);
                onChanged();
            } else {
                associationsBuilder_.addAllMessages(values);
            }
            return this;
        }

        public Builder clearAssociations() {
            if (associationsBuilder_ == null) {
                // The list goes back to the shared empty list and the ownership bit is cleared, so
                // the next add copies again.
                associations_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000002);
                onChanged();
            } else {
                associationsBuilder_.clear();
            }
            return this;
        }

        public Builder removeAssociations(int index) {
            if (associationsBuilder_ == null) {
                ensureAssociationsIsMutable();
                associations_.remove(index);
                onChanged();
            } else {
                associationsBuilder_.remove(index);
            }
            return this;
        }

        public ParentChildAssociationDO.Builder getAssociationsBuilder(
                int index) {
            // Returns a live builder for the entry at index, switching the list into field-builder
            // mode for the rest of this builder's life.
            return getAssociationsFieldBuilder().getBuilder(index);
        }

        public ParentChildAssociationDOOrBuilder getAssociationsOrBuilder(
                int index) {
            if (associationsBuilder_ == null) {
                return associations_.get(index);
            } else {
                return associationsBuilder_.getMessageOrBuilder(index);
            }
        }

        public List<? extends ParentChildAssociationDOOrBuilder> getAssociationsOrBuilderList() {
            if (associationsBuilder_ != null) {
                return associationsBuilder_.getMessageOrBuilderList();
            } else {
                return Collections.unmodifiableList(associations_);
            }
        }

        /**
         * Appends a new entry that starts as the default instance and returns its builder for the
         * caller to fill in.
         */
        public ParentChildAssociationDO.Builder addAssociationsBuilder() {
            return getAssociationsFieldBuilder().addBuilder(
                    ParentChildAssociationDO.getDefaultInstance());
        }

        public ParentChildAssociationDO.Builder addAssociationsBuilder(int index) {
            return getAssociationsFieldBuilder().addBuilder(index,
                    ParentChildAssociationDO.getDefaultInstance());
        }

        public List<ParentChildAssociationDO.Builder> getAssociationsBuilderList() {
            return getAssociationsFieldBuilder().getBuilderList();
        }

        /**
         * The current list and whether this builder owns it (bit 0x2) are passed to the field
         * builder, which takes the list over; associations_ is then set to null so only one holder
         * of the entries remains.
         */
        private RepeatedFieldBuilderV3<ParentChildAssociationDO, ParentChildAssociationDO.Builder, ParentChildAssociationDOOrBuilder> getAssociationsFieldBuilder() {
            if (associationsBuilder_ == null) {
                associationsBuilder_ = new RepeatedFieldBuilderV3<ParentChildAssociationDO, ParentChildAssociationDO.Builder, ParentChildAssociationDOOrBuilder>(
                        associations_,
                        (bitField0_ & 0x00000002) != 0, getParentForChildren(),
                        isClean());
                associations_ = null;
            }
            return associationsBuilder_;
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
     * Shared empty message returned by getDefaultInstance; toBuilder checks for it by identity.
     */
    private static final ParentChildConsistencyReportDO DEFAULT_INSTANCE;
    static {
        DEFAULT_INSTANCE = new ParentChildConsistencyReportDO();
    }

    public static ParentChildConsistencyReportDO getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Public for older callers; parser() and getParserForType return this same instance.
     */
    @Deprecated
    public static final Parser<ParentChildConsistencyReportDO> PARSER = new AbstractParser<ParentChildConsistencyReportDO>() {
        @Override
        public ParentChildConsistencyReportDO parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // parsePartialFrom builds the message without the required-field check; the checked
            // parseFrom entry points apply it afterwards.
            return new ParentChildConsistencyReportDO(input,
                    extensionRegistry);
        }
    };

    public static Parser<ParentChildConsistencyReportDO> parser() {
        return PARSER;
    }

    @Override
    public Parser<ParentChildConsistencyReportDO> getParserForType() {
        return PARSER;
    }

    @Override
    public ParentChildConsistencyReportDO getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
