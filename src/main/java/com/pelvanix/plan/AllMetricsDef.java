/*
 * Holds an immutable protocol buffers message whose only field, number 1, is a repeated list of
 * MetricsCriteria, together with any unrecognized fields read from the wire. Bytes enter through
 * the static parse methods, all of which run through PARSER into the private stream constructor.
 * The list is read through the getters and written back by writeTo, with its byte size cached by
 * getSerializedSize. Edits happen on the nested Builder, which keeps the list either as a
 * copy-on-write Java list or, once a nested element builder is asked for, inside a
 * RepeatedFieldBuilderV3, and turns it into a new message in buildPartial.
 */
package com.pelvanix.plan;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;

/**
 * Instances are not changed after construction, which is what lets the size, hash and
 * initialization results below be cached in fields.
 */
public final class AllMetricsDef extends com.google.protobuf.GeneratedMessageV3
        implements AllMetricsDefOrBuilder {
    private static final long serialVersionUID = 0L;
    // Use AllMetricsDef.newBuilder() to construct.
    private AllMetricsDef(com.google.protobuf.GeneratedMessageV3.Builder<?> builder) {
        // Only Builder.buildPartial calls this, and it sets definition_ on the result right
        // afterwards.
        super(builder);
    }
    private AllMetricsDef() {
        // Starts from the shared immutable empty list, so DEFAULT_INSTANCE, newInstance and a
        // parse of empty input all report zero definitions without allocating a list.
        definition_ = java.util.Collections.emptyList();
    }

    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
            UnusedPrivateParameter unused) {
        // Reflection hook used by the protobuf runtime to get a blank instance of this type.
        return new AllMetricsDef();
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
    }
    /**
     * Reads tags until readTag returns 0 (end of input) or parseUnknownField reports an end-group
     * tag. Tag 10 is field 1 with the length-delimited wire type, that is (1 << 3) | 2, so each
     * occurrence appends one MetricsCriteria. Bit 0 of mutable_bitField0_ records that the
     * immutable empty list has been swapped for a private ArrayList; for example, three field-1
     * records make one ArrayList, filled in wire order. Any other tag is kept in unknownFields so
     * it survives a later writeTo.
     */
    private AllMetricsDef(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        this();
        // Rejects a null registry before any bytes are consumed.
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
                    case 0:
                        done = true;
                        break;
                    case 10: {
                        if (!((mutable_bitField0_ & 0x00000001) != 0)) {
                            definition_ = new java.util.ArrayList<MetricsCriteria>();
                            mutable_bitField0_ |= 0x00000001;
                        }
                        definition_.add(
                                input.readMessage(MetricsCriteria.PARSER, extensionRegistry));
                        break;
                    }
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
            // Attaching this half-built message lets a caller recover the fields read before the
            // error; Builder.mergeFrom relies on that.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            // Any other I/O failure is wrapped in the same exception type, so callers handle one
            // kind of parse error.
            throw new InvalidProtocolBufferException(
                    e).setUnfinishedMessage(this);
        } finally {
            // Runs on success and on failure alike, so the message attached to an exception also
            // holds a read-only list; the list is wrapped only if it was allocated, since the
            // empty default is already immutable.
            if (((mutable_bitField0_ & 0x00000001) != 0)) {
                definition_ = java.util.Collections.unmodifiableList(definition_);
            }
            this.unknownFields = unknownFields.build();
            // Part of the message-parsing contract even though this message has no extension
            // fields.
            makeExtensionsImmutable();
        }
    }
    public static final com.google.protobuf.Descriptors.Descriptor
    getDescriptor() {
        // Descriptor for this message type, held in PlanProtos and used by reflection and by
        // hashCode.
        return PlanProtos.internal_static_com_pelvanix_plan_AllMetricsDef_descriptor;
    }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        // Lets the reflective setField and getField calls map descriptor fields to the accessors
        // of this class and its Builder.
        return PlanProtos.internal_static_com_pelvanix_plan_AllMetricsDef_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        AllMetricsDef.class, AllMetricsDef.Builder.class);
    }

    /**
     * Same number as in tag 10 above and in writeTo; hashCode also mixes it in.
     */
    public static final int DEFINITION_FIELD_NUMBER = 1;
    /**
     * Always holds an immutable list: the shared empty list, a read-only wrapper made while
     * parsing, or the list handed over by Builder.buildPartial.
     */
    private java.util.List<MetricsCriteria> definition_;
    /**
     * <code>repeated .com.pelvanix.plan.MetricsCriteria definition = 1;</code>
     */
    @Override
    public java.util.List<MetricsCriteria> getDefinitionList() {
        // Returns the stored list itself without copying; the list is read-only, so callers cannot
        // change this message through it.
        return definition_;
    }
    /**
     * <code>repeated .com.pelvanix.plan.MetricsCriteria definition = 1;</code>
     */
    @Override
    public java.util.List<? extends MetricsCriteriaOrBuilder>
    getDefinitionOrBuilderList() {
        // Same list object as getDefinitionList, exposed under the read-only element interface.
        return definition_;
    }
    /**
     * <code>repeated .com.pelvanix.plan.MetricsCriteria definition = 1;</code>
     */
    @Override
    public int getDefinitionCount() {
        return definition_.size();
    }
    /**
     * <code>repeated .com.pelvanix.plan.MetricsCriteria definition = 1;</code>
     */
    @Override
    public MetricsCriteria getDefinition(int index) {
        // Indexes straight into the list, so an index outside zero to count minus one throws
        // IndexOutOfBoundsException.
        return definition_.get(index);
    }
    /**
     * <code>repeated .com.pelvanix.plan.MetricsCriteria definition = 1;</code>
     */
    @Override
    public MetricsCriteriaOrBuilder getDefinitionOrBuilder(
            int index) {
        return definition_.get(index);
    }

    /**
     * Cache for isInitialized: -1 means not yet checked, 1 means true and 0 means false.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        // No field is checked here, so the first call caches 1 and every call returns true.
        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws IOException {
        // Writes each element as field 1 in list order, so parsing the output gives back the same
        // order.
        for (int i = 0; i < definition_.size(); i++) {
            output.writeMessage(1, definition_.get(i));
        }
        // Unknown fields go out after the known ones, so data this class does not understand is
        // passed on unchanged.
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // memoizedSize is -1 until first computed; caching holds because the message does not
        // change.
        int size = memoizedSize;
        if (size != -1) return size;

        size = 0;
        for (int i = 0; i < definition_.size(); i++) {
            // Each element costs one tag byte, a varint length and the element's own bytes; an
            // element of 3 bytes adds 1 + 1 + 3 = 5.
            size += CodedOutputStream
                    .computeMessageSize(1, definition_.get(i));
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
        // Objects of another type fall back to the superclass comparison instead of returning
        // false directly.
        if (!(obj instanceof AllMetricsDef)) {
            return super.equals(obj);
        }
        AllMetricsDef other = (AllMetricsDef) obj;

        // List equality compares elements pairwise in order, so the same criteria in another order
        // are not equal.
        if (!getDefinitionList()
                .equals(other.getDefinitionList())) return false;
        if (!unknownFields.equals(other.unknownFields)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Zero marks the hash as not yet computed, so a hash that happens to be 0 is recomputed on
        // every call.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 41;
        // Starts from 41 and mixes in the descriptor, so messages of other types with the same
        // content hash differently.
        hash = (19 * hash) + getDescriptor().hashCode();
        // The field is mixed in only when the list is non-empty, so an empty list hashes like the
        // default instance, matching equals.
        if (getDefinitionCount() > 0) {
            hash = (37 * hash) + DEFINITION_FIELD_NUMBER;
            hash = (53 * hash) + getDefinitionList().hashCode();
        }
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * Every parseFrom overload ends up in PARSER, which builds the message through the private
     * stream constructor; the overloads only differ in input type and in whether a registry is
     * given.
     */
    public static AllMetricsDef parseFrom(
            java.nio.ByteBuffer data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static AllMetricsDef parseFrom(
            java.nio.ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static AllMetricsDef parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static AllMetricsDef parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static AllMetricsDef parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static AllMetricsDef parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static AllMetricsDef parseFrom(InputStream input)
            throws IOException {
        // Goes through the GeneratedMessageV3 helper so that an I/O failure reaches the caller as
        // a plain IOException rather than wrapped in a parse exception.
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }
    public static AllMetricsDef parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Reads a varint length prefix first and then exactly that many bytes, so several messages can
     * be read one after another from one stream.
     */
    public static AllMetricsDef parseDelimitedFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }
    public static AllMetricsDef parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static AllMetricsDef parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }
    public static AllMetricsDef parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
        // toBuilder on the default instance takes the branch that skips merging, so this returns
        // an empty Builder.
        return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(AllMetricsDef prototype) {
        // Copies every definition and unknown field from the prototype into a new Builder; later
        // edits do not reach the prototype.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
        // Skips the merge for the default instance, since there is nothing to copy.
        return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
            BuilderParent parent) {
        // The parent is told through onChanged when this builder changes, so an enclosing builder
        // can update its own state.
        Builder builder = new Builder(parent);
        return builder;
    }
    /**
     * Protobuf type {@code com.pelvanix.plan.AllMetricsDef}
     */
    public static final class Builder extends
            com.google.protobuf.GeneratedMessageV3.Builder<Builder> implements
            AllMetricsDefOrBuilder {
        /**
         * Holds the list in one of two modes. In list mode definitionBuilder_ is null and
         * definition_ is a plain list with bit 0 of bitField0_ marking it as privately owned and
         * mutable. After getDefinitionFieldBuilder, definition_ is null and every accessor goes
         * through definitionBuilder_.
         */
        public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
            return PlanProtos.internal_static_com_pelvanix_plan_AllMetricsDef_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return PlanProtos.internal_static_com_pelvanix_plan_AllMetricsDef_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            AllMetricsDef.class, AllMetricsDef.Builder.class);
        }

        // Construct using com.pelvanix.plan.AllMetricsDef.newBuilder()
        private Builder() {
            maybeForceBuilderInitialization();
        }

        private Builder(
                BuilderParent parent) {
            super(parent);
            maybeForceBuilderInitialization();
        }
        private void maybeForceBuilderInitialization() {
            // When the runtime flag is set the builder enters field-builder mode at once instead
            // of on first request.
            if (com.google.protobuf.GeneratedMessageV3
                    .alwaysUseFieldBuilders) {
                getDefinitionFieldBuilder();
            }
        }
        @Override
        public Builder clear() {
            super.clear();
            // In list mode the list is reset to the shared empty list and the owned-list bit is
            // dropped, so the next edit allocates a new list.
            if (definitionBuilder_ == null) {
                definition_ = java.util.Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000001);
            } else {
                definitionBuilder_.clear();
            }
            return this;
        }

        @Override
        public com.google.protobuf.Descriptors.Descriptor
        getDescriptorForType() {
            return PlanProtos.internal_static_com_pelvanix_plan_AllMetricsDef_descriptor;
        }

        @Override
        public AllMetricsDef getDefaultInstanceForType() {
            return AllMetricsDef.getDefaultInstance();
        }

        @Override
        public AllMetricsDef build() {
            AllMetricsDef result = buildPartial();
            // isInitialized on the result always returns true, so this never throws and behaves
            // the same as buildPartial.
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public AllMetricsDef buildPartial() {
            AllMetricsDef result = new AllMetricsDef(this);
            int from_bitField0_ = bitField0_;
            if (definitionBuilder_ == null) {
                // Hands the list to the result as a read-only wrapper and clears bit 0, so the
                // next edit on this builder copies first instead of changing a list the built
                // message now shares.
                if (((bitField0_ & 0x00000001) != 0)) {
                    definition_ = java.util.Collections.unmodifiableList(definition_);
                    bitField0_ = (bitField0_ & ~0x00000001);
                }
                result.definition_ = definition_;
            } else {
                // In field-builder mode the field builder assembles the list from its messages and
                // nested builders.
                result.definition_ = definitionBuilder_.build();
            }
            // Tells the base builder that the current state has been built.
            onBuilt();
            return result;
        }

        @Override
        public Builder clone() {
            return super.clone();
        }
        @Override
        public Builder setField(
                com.google.protobuf.Descriptors.FieldDescriptor field,
                Object value) {
            // This method and the reflective overrides after it only delegate to the base builder
            // and narrow the return type to Builder.
            return super.setField(field, value);
        }
        @Override
        public Builder clearField(
                com.google.protobuf.Descriptors.FieldDescriptor field) {
            return super.clearField(field);
        }
        @Override
        public Builder clearOneof(
                com.google.protobuf.Descriptors.OneofDescriptor oneof) {
            return super.clearOneof(oneof);
        }
        @Override
        public Builder setRepeatedField(
                com.google.protobuf.Descriptors.FieldDescriptor field,
                int index, Object value) {
            return super.setRepeatedField(field, index, value);
        }
        @Override
        public Builder addRepeatedField(
                com.google.protobuf.Descriptors.FieldDescriptor field,
                Object value) {
            return super.addRepeatedField(field, value);
        }
        @Override
        public Builder mergeFrom(com.google.protobuf.Message other) {
            if (other instanceof AllMetricsDef) {
                // A message of this exact type takes the typed merge below; any other message is
                // merged field by field through reflection.
                return mergeFrom((AllMetricsDef)other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public Builder mergeFrom(AllMetricsDef other) {
            // Merging the default instance changes nothing, so it returns early.
            if (other == AllMetricsDef.getDefaultInstance()) return this;
            if (definitionBuilder_ == null) {
                if (!other.definition_.isEmpty()) {
                    // When this builder holds nothing yet it shares the other message's list
                    // without copying and clears bit 0, so a later edit copies it before changing
                    // it.
                    if (definition_.isEmpty()) {
                        definition_ = other.definition_;
                        bitField0_ = (bitField0_ & ~0x00000001);
                    } else {
                        ensureDefinitionIsMutable();
                        // Appends after the current elements; merging [b, c] into [a] gives [a, b,
                        // c].
                        definition_.addAll(other.definition_);
                    }
                    onChanged();
                }
            } else {
                if (!other.definition_.isEmpty()) {
                    // An empty field builder is thrown away and the other message's list is
                    // adopted directly, which avoids wrapping every element in a builder; it is
                    // rebuilt only when the runtime flag requires field builders.
                    if (definitionBuilder_.isEmpty()) {
                        definitionBuilder_.dispose();
                        definitionBuilder_ = null;
                        definition_ = other.definition_;
                        bitField0_ = (bitField0_ & ~0x00000001);
                        definitionBuilder_ =
                                com.google.protobuf.GeneratedMessageV3.alwaysUseFieldBuilders ?
                                        getDefinitionFieldBuilder() : null;
                    } else {
                        definitionBuilder_.addAllMessages(other.definition_);
                    }
                }
            }
            // Unknown fields are merged as well, so data this class does not know is kept.
            this.mergeUnknownFields(other.unknownFields);
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            // No field needs checking, so a builder is always ready to build.
            return true;
        }

        @Override
        public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            AllMetricsDef parsedMessage = null;
            try {
                // Parses into a new message first and merges it afterwards, so the merge follows
                // the same append rules as merging a message.
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // Recovers the half-read message, and the finally block merges it, so fields read
                // before the error stay in this builder while the error still reaches the caller.
                parsedMessage = (AllMetricsDef) e.getUnfinishedMessage();
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }
        /**
         * Bit 0 is set only while definition_ is a private ArrayList that this builder may change
         * in place.
         */
        private int bitField0_;

        private java.util.List<MetricsCriteria> definition_ =
                java.util.Collections.emptyList();
        /**
         * Copy-on-write: the list may be the shared empty list, one shared with a built message,
         * or one taken from a merged message, so it is copied into a new ArrayList before the
         * first change.
         */
        private void ensureDefinitionIsMutable() {
            if (!((bitField0_ & 0x00000001) != 0)) {
                definition_ = new java.util.ArrayList<MetricsCriteria>(definition_);
                bitField0_ |= 0x00000001;
            }
        }

        /**
         * Null until getDefinitionFieldBuilder is called; from then on it owns the elements and
         * definition_ is null.
         */
        private com.google.protobuf.RepeatedFieldBuilderV3<
                MetricsCriteria, MetricsCriteria.Builder, MetricsCriteriaOrBuilder> definitionBuilder_;

        /**
         * <code>repeated .com.pelvanix.plan.MetricsCriteria definition = 1;</code>
         */
        public java.util.List<MetricsCriteria> getDefinitionList() {
            if (definitionBuilder_ == null) {
                // Wraps the list read-only so callers cannot change the builder without going
                // through its methods.
                return java.util.Collections.unmodifiableList(definition_);
            } else {
                return definitionBuilder_.getMessageList();
            }
        }
        /**
         * <code>repeated .com.pelvanix.plan.MetricsCriteria definition = 1;</code>
         */
        public int getDefinitionCount() {
            if (definitionBuilder_ == null) {
                return definition_.size();
            } else {
                return definitionBuilder_.getCount();
            }
        }
        /**
         * <code>repeated .com.pelvanix.plan.MetricsCriteria definition = 1;</code>
         */
        public MetricsCriteria getDefinition(int index) {
            if (definitionBuilder_ == null) {
                return definition_.get(index);
            } else {
                return definitionBuilder_.getMessage(index);
            }
        }
        /**
         * <code>repeated .com.pelvanix.plan.MetricsCriteria definition = 1;</code>
         */
        public Builder setDefinition(
                int index, MetricsCriteria value) {
            if (definitionBuilder_ == null) {
                // Null elements are rejected before the list is copied, so a bad call leaves the
                // builder unchanged.
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureDefinitionIsMutable();
                definition_.set(index, value);
                onChanged();
            } else {
                definitionBuilder_.setMessage(index, value);
            }
            return this;
        }
        /**
         * <code>repeated .com.pelvanix.plan.MetricsCriteria definition = 1;</code>
         */
        public Builder setDefinition(
                int index, MetricsCriteria.Builder builderForValue) {
            if (definitionBuilder_ == null) {
                ensureDefinitionIsMutable();
                // Builds the given builder now, so later edits to builderForValue do not change
                // the stored element.
                definition_.set(index, builderForValue.build());
                onChanged();
            } else {
                definitionBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }
        /**
         * <code>repeated .com.pelvanix.plan.MetricsCriteria definition = 1;</code>
         */
        public Builder addDefinition(MetricsCriteria value) {
            if (definitionBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureDefinitionIsMutable();
                definition_.add(value);
                onChanged();
            } else {
                definitionBuilder_.addMessage(value);
            }
            return this;
        }
        /**
         * <code>repeated .com.pelvanix.plan.MetricsCriteria definition = 1;</code>
         */
        public Builder addDefinition(
                int index, MetricsCriteria value) {
            if (definitionBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureDefinitionIsMutable();
                // Inserts at the index and shifts later elements; an index above the current count
                // throws IndexOutOfBoundsException.
                definition_.add(index, value);
                onChanged();
            } else {
                definitionBuilder_.addMessage(index, value);
            }
            return this;
        }
        /**
         * <code>repeated .com.pelvanix.plan.MetricsCriteria definition = 1;</code>
         */
        public Builder addDefinition(
                MetricsCriteria.Builder builderForValue) {
            if (definitionBuilder_ == null) {
                ensureDefinitionIsMutable();
                definition_.add(builderForValue.build());
                onChanged();
            } else {
                definitionBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }
        /**
         * <code>repeated .com.pelvanix.plan.MetricsCriteria definition = 1;</code>
         */
        public Builder addDefinition(
                int index, MetricsCriteria.Builder builderForValue) {
            if (definitionBuilder_ == null) {
                ensureDefinitionIsMutable();
                definition_.add(index, builderForValue.build());
                onChanged();
            } else {
                definitionBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
        }
        /**
         * <code>repeated .com.pelvanix.plan.MetricsCriteria definition = 1;</code>
         */
        public Builder addAllDefinition(
                Iterable<? extends MetricsCriteria> values) {
            if (definitionBuilder_ == null) {
                ensureDefinitionIsMutable();
                // Adds the elements in the order the iterable yields them, after the existing
                // ones.
                com.google.protobuf.AbstractMessageLite.Builder.addAll(
                        values, definition_);
                onChanged();
            } else {
                definitionBuilder_.addAllMessages(values);
            }
            return this;
        }
        /**
         * <code>repeated .com.pelvanix.plan.MetricsCriteria definition = 1;</code>
         */
        public Builder clearDefinition() {
            if (definitionBuilder_ == null) {
                // Returns to the shared empty list rather than clearing in place, because the
                // current list may be shared with a built message.
                definition_ = java.util.Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000001);
                onChanged();
            } else {
                definitionBuilder_.clear();
            }
            return this;
        }
        /**
         * <code>repeated .com.pelvanix.plan.MetricsCriteria definition = 1;</code>
         */
        public Builder removeDefinition(int index) {
            if (definitionBuilder_ == null) {
                ensureDefinitionIsMutable();
                // Removes at the index and shifts later elements down by one.
                definition_.remove(index);
                onChanged();
            } else {
                definitionBuilder_.remove(index);
            }
            return this;
        }
        /**
         * <code>repeated .com.pelvanix.plan.MetricsCriteria definition = 1;</code>
         */
        public MetricsCriteria.Builder getDefinitionBuilder(
                int index) {
            // Switches the builder into field-builder mode for good, since the returned builder
            // edits the stored element in place.
            return getDefinitionFieldBuilder().getBuilder(index);
        }
        /**
         * <code>repeated .com.pelvanix.plan.MetricsCriteria definition = 1;</code>
         */
        public MetricsCriteriaOrBuilder getDefinitionOrBuilder(
                int index) {
            if (definitionBuilder_ == null) {
                // In list mode the element itself is returned; in field-builder mode it may be a
                // live nested builder.
                return definition_.get(index);  } else {
                return definitionBuilder_.getMessageOrBuilder(index);
            }
        }
        /**
         * <code>repeated .com.pelvanix.plan.MetricsCriteria definition = 1;</code>
         */
        public java.util.List<? extends MetricsCriteriaOrBuilder>
        getDefinitionOrBuilderList() {
            if (definitionBuilder_ != null) {
                return definitionBuilder_.getMessageOrBuilderList();
            } else {
                return java.util.Collections.unmodifiableList(definition_);
            }
        }
        /**
         * <code>repeated .com.pelvanix.plan.MetricsCriteria definition = 1;</code>
         */
        public MetricsCriteria.Builder addDefinitionBuilder() {
            // Appends a builder seeded from the default MetricsCriteria and returns it for
            // in-place editing; its contents are read when this builder is built.
            return getDefinitionFieldBuilder().addBuilder(
                    MetricsCriteria.getDefaultInstance());
        }
        /**
         * <code>repeated .com.pelvanix.plan.MetricsCriteria definition = 1;</code>
         */
        public MetricsCriteria.Builder addDefinitionBuilder(
                int index) {
            return getDefinitionFieldBuilder().addBuilder(
                    index, MetricsCriteria.getDefaultInstance());
        }
        /**
         * <code>repeated .com.pelvanix.plan.MetricsCriteria definition = 1;</code>
         */
        public java.util.List<MetricsCriteria.Builder>
        getDefinitionBuilderList() {
            return getDefinitionFieldBuilder().getBuilderList();
        }
        private com.google.protobuf.RepeatedFieldBuilderV3<
                MetricsCriteria, MetricsCriteria.Builder, MetricsCriteriaOrBuilder>
        getDefinitionFieldBuilder() {
            if (definitionBuilder_ == null) {
                // Hands over the current list together with its owned-list bit, so the field
                // builder knows whether it must copy before changing; isClean tells it whether
                // this builder has unreported changes.
                definitionBuilder_ = new com.google.protobuf.RepeatedFieldBuilderV3<
                        MetricsCriteria, MetricsCriteria.Builder, MetricsCriteriaOrBuilder>(
                        definition_,
                        ((bitField0_ & 0x00000001) != 0),
                        getParentForChildren(),
                        isClean());
                // Nulled so no code can keep using the plain list once the field builder owns the
                // elements.
                definition_ = null;
            }
            return definitionBuilder_;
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

    private static final AllMetricsDef DEFAULT_INSTANCE;
    static {
        // Built with the no-argument constructor, so it holds the empty list and no unknown
        // fields.
        DEFAULT_INSTANCE = new AllMetricsDef();
    }

    public static AllMetricsDef getDefaultInstance() {
        // Shared empty instance; newBuilder and the typed mergeFrom compare against it by
        // identity.
        return DEFAULT_INSTANCE;
    }

    @Deprecated public static final com.google.protobuf.Parser<AllMetricsDef>
            PARSER = new com.google.protobuf.AbstractParser<AllMetricsDef>() {
        @Override
        public AllMetricsDef parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Each parse makes a new instance through the private stream constructor; a failure
            // carries the partly read message in the exception.
            return new AllMetricsDef(input, extensionRegistry);
        }
    };

    public static com.google.protobuf.Parser<AllMetricsDef> parser() {
        // Accessor for the same parser as the PARSER field.
        return PARSER;
    }

    @Override
    public com.google.protobuf.Parser<AllMetricsDef> getParserForType() {
        return PARSER;
    }

    @Override
    public AllMetricsDef getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
