/*
 * Holds an immutable message of three repeated fields, each matched on the wire by field number: 1
 * for PropertyBagContainer messages, 2 for strings and 3 for Filter messages. Bytes reach an
 * instance through PARSER, whose parsePartialFrom runs the private stream constructor; that
 * constructor reads tags, fills the lists and then freezes them. Builder collects values in plain
 * lists guarded by copy-on-write bits, or in RepeatedFieldBuilderV3 objects once nested builders
 * are asked for. buildPartial then hands the resulting lists to a new instance. An instance never
 * changes after construction, so its initialization check, serialized size and hash code are each
 * computed once and cached.
 */
package com.pelvanix.plan;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.LazyStringList;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Protobuf type {@code com.pelvanix.plan.FilterDef}
 */
public final class FilterDef extends
        GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:com.pelvanix.plan.FilterDef)
        FilterDefOrBuilder {
private static final long serialVersionUID = 0L;
    // Use FilterDef.newBuilder() to construct.
    private FilterDef(GeneratedMessageV3.Builder<?> builder) {
        // Used by Builder.buildPartial, which assigns the three list fields right after this call;
        // the superclass takes the builder's unknown fields.
        super(builder);
    }
    /**
     * Starts every list at a shared empty immutable value. DEFAULT_INSTANCE keeps these values,
     * and the stream constructor replaces a list only when its field actually appears in the
     * input.
     */
    private FilterDef() {
        propertyBag_ = java.util.Collections.emptyList();
        propertyRef_ = LazyStringArrayList.EMPTY;
        filter_ = java.util.Collections.emptyList();
    }

    /**
     * Lets the reflective machinery of GeneratedMessageV3 create a blank instance of this type;
     * the parameter exists only to select this overload.
     */
    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
            UnusedPrivateParameter unused) {
        return new FilterDef();
    }

    @Override
    public final UnknownFieldSet
    getUnknownFields() {
        // Holds fields read during parsing whose numbers are not 1, 2 or 3, so writeTo can emit
        // them again and equals and hashCode take them into account.
        return this.unknownFields;
    }
    /**
     * Parses one message until readTag returns 0 or parseUnknownField stops the loop, and is
     * reached only through PARSER.parsePartialFrom. A field that repeats in the input is appended
     * to its list, so the order on the wire is kept.
     */
    private FilterDef(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        // Sets the empty defaults first, so a field absent from the input still reads as an empty
        // list rather than null.
        this();
        // A null registry is rejected up front, even when the input carries no extensions.
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        // Bits 1, 2 and 4 record that field 1, 2 or 3 has been given its own ArrayList. Until then
        // the field still points at the shared empty default, which must not be added to.
        int mutable_bitField0_ = 0;
        UnknownFieldSet.Builder unknownFields =
                UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                // A tag packs the field number and wire type as number times eight plus type.
                // Length-delimited field 1 gives 1*8+2 = 10, field 2 gives 18 and field 3 gives
                // 26, and readTag returns 0 once input is exhausted.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    // The first occurrence swaps the empty default for a fresh list; each later
                    // occurrence of tag 10 reuses that list.
                    case 10: {
                        if (!((mutable_bitField0_ & 0x00000001) != 0)) {
                            propertyBag_ = new java.util.ArrayList<PropertyBagContainer>();
                            mutable_bitField0_ |= 0x00000001;
                        }
                        propertyBag_.add(
                                input.readMessage(PropertyBagContainer.PARSER, extensionRegistry));
                        break;
                    }
                    case 18: {
                        // Keeps the raw bytes; the LazyStringArrayList turns them into a String
                        // only when get is called.
                        com.google.protobuf.ByteString bs = input.readBytes();
                        if (!((mutable_bitField0_ & 0x00000002) != 0)) {
                            propertyRef_ = new com.google.protobuf.LazyStringArrayList();
                            mutable_bitField0_ |= 0x00000002;
                        }
                        propertyRef_.add(bs);
                        break;
                    }
                    // Same pattern as tag 10, for Filter messages under bitmask 4.
                    case 26: {
                        if (!((mutable_bitField0_ & 0x00000004) != 0)) {
                            filter_ = new java.util.ArrayList<Filter>();
                            mutable_bitField0_ |= 0x00000004;
                        }
                        filter_.add(
                                input.readMessage(Filter.PARSER, extensionRegistry));
                        break;
                    }
                    // Any other tag is stored in unknownFields, including a known field number
                    // sent with an unexpected wire type. When parseUnknownField returns false,
                    // reading stops as if the input had ended.
                    default: {
                        if (!parseUnknownField(
                                input, unknownFields, extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    }
                }
            }
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
            // Attaches the partly filled instance, so callers such as Builder.mergeFrom can keep
            // what was read before the error.
            throw e.setUnfinishedMessage(this);
        } catch (java.io.IOException e) {
            // Plain I/O failures are wrapped, so every failure leaves this constructor as an
            // InvalidProtocolBufferException carrying the partial message.
            throw new com.google.protobuf.InvalidProtocolBufferException(
                    e).setUnfinishedMessage(this);
        } finally {
            // Runs on success and failure alike. Each list replaced during parsing is wrapped
            // read-only, so neither the finished nor the partial instance can be changed through
            // its getters.
            if (((mutable_bitField0_ & 0x00000001) != 0)) {
                propertyBag_ = java.util.Collections.unmodifiableList(propertyBag_);
            }
            if (((mutable_bitField0_ & 0x00000002) != 0)) {
                propertyRef_ = propertyRef_.getUnmodifiableView();
            }
            if (((mutable_bitField0_ & 0x00000004) != 0)) {
                filter_ = java.util.Collections.unmodifiableList(filter_);
            }
            this.unknownFields = unknownFields.build();
            // Also freezes any extension data, keeping the instance immutable once this
            // constructor returns.
            makeExtensionsImmutable();
        }
    }
    public static final com.google.protobuf.Descriptors.Descriptor
    getDescriptor() {
        // The descriptor lives in PlanProtos and is shared by this class and its Builder for
        // reflection.
        return PlanProtos.internal_static_com_pelvanix_plan_FilterDef_descriptor;
    }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        // Ties field descriptors to this class's accessor methods; ensureFieldAccessorsInitialized
        // sets the table up on first use.
        return PlanProtos.internal_static_com_pelvanix_plan_FilterDef_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        FilterDef.class, Builder.class);
    }

    public static final int PROPERTYBAG_FIELD_NUMBER = 1;
    /**
     * Always an unmodifiable list once construction ends: the empty default, the read-only wrapper
     * from parsing, or a list frozen by Builder.buildPartial.
     */
    private List<PropertyBagContainer> propertyBag_;
    public List<PropertyBagContainer> getPropertyBagList() {
        // Returns the internal read-only list itself, with no copy.
        return propertyBag_;
    }
    public List<? extends PropertyBagContainerOrBuilder>
    getPropertyBagOrBuilderList() {
        return propertyBag_;
    }
    public int getPropertyBagCount() {
        return propertyBag_.size();
    }
    public PropertyBagContainer getPropertyBag(int index) {
        return propertyBag_.get(index);
    }
    public PropertyBagContainerOrBuilder getPropertyBagOrBuilder(
            int index) {
        return propertyBag_.get(index);
    }

    public static final int PROPERTYREF_FIELD_NUMBER = 2;
    /**
     * Elements may be held as String or as ByteString; getPropertyRef and getPropertyRefBytes
     * convert on demand.
     */
    private LazyStringList propertyRef_;
    public com.google.protobuf.ProtocolStringList
    getPropertyRefList() {
        return propertyRef_;
    }
    public int getPropertyRefCount() {
        return propertyRef_.size();
    }
    public String getPropertyRef(int index) {
        return propertyRef_.get(index);
    }
    public com.google.protobuf.ByteString
    getPropertyRefBytes(int index) {
        // Gives the element in its UTF-8 byte form, for callers that want to skip String
        // conversion.
        return propertyRef_.getByteString(index);
    }

    public static final int FILTER_FIELD_NUMBER = 3;
    /**
     * Read-only once construction ends, like propertyBag_.
     */
    private List<Filter> filter_;
    public List<Filter> getFilterList() {
        return filter_;
    }
    public List<? extends FilterOrBuilder>
    getFilterOrBuilderList() {
        return filter_;
    }
    public int getFilterCount() {
        return filter_.size();
    }
    public Filter getFilter(int index) {
        return filter_.get(index);
    }
    public FilterOrBuilder getFilterOrBuilder(
            int index) {
        return filter_.get(index);
    }

    /**
     * Cache for isInitialized: -1 means not yet checked, 0 means a nested message failed, and 1
     * means all nested messages passed.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        // This message has no required fields of its own. The result depends only on whether every
        // nested PropertyBagContainer and Filter reports itself initialized, so an empty message
        // counts as initialized.
        for (int i = 0; i < getPropertyBagCount(); i++) {
            if (!getPropertyBag(i).isInitialized()) {
                memoizedIsInitialized = 0;
                return false;
            }
        }
        for (int i = 0; i < getFilterCount(); i++) {
            if (!getFilter(i).isInitialized()) {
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
        // Writes fields in field-number order, each element with its own tag, followed by any
        // unknown fields. getSerializedSize must count exactly these bytes.
        for (int i = 0; i < propertyBag_.size(); i++) {
            output.writeMessage(1, propertyBag_.get(i));
        }
        for (int i = 0; i < propertyRef_.size(); i++) {
            // getRaw passes along whichever form is stored, so an element still held as bytes is
            // written without a String round trip.
            GeneratedMessageV3.writeString(output, 2, propertyRef_.getRaw(i));
        }
        for (int i = 0; i < filter_.size(); i++) {
            output.writeMessage(3, filter_.get(i));
        }
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // memoizedSize starts at -1; once computed, the size is reused because the message cannot
        // change.
        int size = memoizedSize;
        if (size != -1) return size;

        size = 0;
        for (int i = 0; i < propertyBag_.size(); i++) {
            size += CodedOutputStream
                    .computeMessageSize(1, propertyBag_.get(i));
        }
        {
            int dataSize = 0;
            for (int i = 0; i < propertyRef_.size(); i++) {
                // Counts each string's length prefix and bytes, but not its tag.
                dataSize += computeStringSizeNoTag(propertyRef_.getRaw(i));
            }
            size += dataSize;
            // Every element of field 2 adds one tag byte, since tag 18 fits in a single varint
            // byte. For the two strings "ab" and "c", dataSize is (1+2)+(1+1) = 5, so the field
            // adds 5+2 = 7 bytes.
            size += 1 * getPropertyRefList().size();
        }
        for (int i = 0; i < filter_.size(); i++) {
            size += CodedOutputStream
                    .computeMessageSize(3, filter_.get(i));
        }
        size += unknownFields.getSerializedSize();
        memoizedSize = size;
        return size;
    }

    /**
     * Two instances are equal when all three lists match element by element, in order, and their
     * unknown fields match. The same strings in a different order make the messages unequal.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof FilterDef)) {
            // Objects that are not a FilterDef fall back to the superclass's descriptor-based
            // comparison.
            return super.equals(obj);
        }
        FilterDef other = (FilterDef) obj;

        if (!getPropertyBagList()
                .equals(other.getPropertyBagList())) return false;
        if (!getPropertyRefList()
                .equals(other.getPropertyRefList())) return false;
        if (!getFilterList()
                .equals(other.getFilterList())) return false;
        if (!unknownFields.equals(other.unknownFields)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // A memoizedHashCode of 0 means not yet computed, so a hash that itself comes out as 0 is
        // recomputed on each call.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 41;
        // Mixes in the descriptor so that messages of different types with the same contents tend
        // to hash differently.
        hash = (19 * hash) + getDescriptor().hashCode();
        // Each non-empty field adds its field number and its list hash. An empty field contributes
        // nothing, which matches equals, where any two empty lists compare equal.
        if (getPropertyBagCount() > 0) {
            hash = (37 * hash) + PROPERTYBAG_FIELD_NUMBER;
            hash = (53 * hash) + getPropertyBagList().hashCode();
        }
        if (getPropertyRefCount() > 0) {
            hash = (37 * hash) + PROPERTYREF_FIELD_NUMBER;
            hash = (53 * hash) + getPropertyRefList().hashCode();
        }
        if (getFilterCount() > 0) {
            hash = (37 * hash) + FILTER_FIELD_NUMBER;
            hash = (53 * hash) + getFilterList().hashCode();
        }
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * The byte-based overloads expect the input to hold exactly one message. Through PARSER, they
     * reject a result whose nested messages are not initialized.
     */
    public static FilterDef parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static FilterDef parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static FilterDef parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static FilterDef parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static FilterDef parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static FilterDef parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    /**
     * Reads the stream to its end as one message; parseWithIOException rethrows a wrapped I/O
     * failure as its original IOException.
     */
    public static FilterDef parseFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }
    public static FilterDef parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Reads a varint length prefix and then that many bytes, so several messages can share one
     * stream; returns null when the stream is already at its end.
     */
    public static FilterDef parseDelimitedFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }
    public static FilterDef parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Reads from a stream the caller has already wrapped, leaving limits and position under the
     * caller's control.
     */
    public static FilterDef parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }
    public static FilterDef parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
        // Every new builder starts from DEFAULT_INSTANCE, which toBuilder turns into a bare
        // Builder.
        return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(FilterDef prototype) {
        // Copies the prototype's fields in through mergeFrom, which may share the prototype's
        // read-only lists until the builder first changes them.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
        // The default instance has nothing to merge; any other instance is merged into a fresh
        // builder.
        return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
            BuilderParent parent) {
        // A builder with a parent reports its changes upward through onChanged, so the enclosing
        // builder learns of them.
        Builder builder = new Builder(parent);
        return builder;
    }
    /**
     * Protobuf type {@code com.pelvanix.plan.FilterDef}
     */
    public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            // @@protoc_insertion_point(builder_implements:com.pelvanix.plan.FilterDef)
            FilterDefOrBuilder {
        public static final Descriptors.Descriptor
        getDescriptor() {
            return PlanProtos.internal_static_com_pelvanix_plan_FilterDef_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return PlanProtos.internal_static_com_pelvanix_plan_FilterDef_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            FilterDef.class, Builder.class);
        }

        // Construct using com.pelvanix.plan.FilterDef.newBuilder()
        private Builder() {
            // A top-level builder with no parent.
            maybeForceBuilderInitialization();
        }

        private Builder(
                BuilderParent parent) {
            super(parent);
            maybeForceBuilderInitialization();
        }
        private void maybeForceBuilderInitialization() {
            // When the library flag alwaysUseFieldBuilders is set, both message lists switch to
            // RepeatedFieldBuilderV3 mode at once instead of on first request.
            if (FilterDef.alwaysUseFieldBuilders) {
                getPropertyBagFieldBuilder();
                getFilterFieldBuilder();
            }
        }
        @Override
        public Builder clear() {
            // Resets all fields to empty lists. In field-builder mode the existing field builder
            // is emptied but kept, so later calls still go through it.
            super.clear();
            if (propertyBagBuilder_ == null) {
                propertyBag_ = java.util.Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000001);
            } else {
                propertyBagBuilder_.clear();
            }
            // The string list has no field-builder mode. Clearing the bit makes the next add copy
            // the list instead of writing into the shared EMPTY list.
            propertyRef_ = LazyStringArrayList.EMPTY;
            bitField0_ = (bitField0_ & ~0x00000002);
            if (filterBuilder_ == null) {
                filter_ = java.util.Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000004);
            } else {
                filterBuilder_.clear();
            }
            return this;
        }

        @Override
        public Descriptors.Descriptor
        getDescriptorForType() {
            return PlanProtos.internal_static_com_pelvanix_plan_FilterDef_descriptor;
        }

        @Override
        public FilterDef getDefaultInstanceForType() {
            return FilterDef.getDefaultInstance();
        }

        @Override
        public FilterDef build() {
            FilterDef result = buildPartial();
            // build rejects a result with an uninitialized nested message; buildPartial does no
            // such check.
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public FilterDef buildPartial() {
            // Freezes each list, hands it to the new instance and clears its ownership bit. The
            // builder and the message then share the list, and the builder's next change copies it
            // first.
            FilterDef result = new FilterDef(this);
            int from_bitField0_ = bitField0_;
            if (propertyBagBuilder_ == null) {
                if (((bitField0_ & 0x00000001) != 0)) {
                    propertyBag_ = java.util.Collections.unmodifiableList(propertyBag_);
                    bitField0_ = (bitField0_ & ~0x00000001);
                }
                result.propertyBag_ = propertyBag_;
            } else {
                // In field-builder mode, the field builder produces the list from its current
                // nested messages.
                result.propertyBag_ = propertyBagBuilder_.build();
            }
            if (((bitField0_ & 0x00000002) != 0)) {
                propertyRef_ = propertyRef_.getUnmodifiableView();
                bitField0_ = (bitField0_ & ~0x00000002);
            }
            result.propertyRef_ = propertyRef_;
            if (filterBuilder_ == null) {
                if (((bitField0_ & 0x00000004) != 0)) {
                    filter_ = java.util.Collections.unmodifiableList(filter_);
                    bitField0_ = (bitField0_ & ~0x00000004);
                }
                result.filter_ = filter_;
            } else {
                result.filter_ = filterBuilder_.build();
            }
            // Marks the builder as clean, so its next change notifies a parent builder again.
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
            // A FilterDef takes the typed path below; any other message is merged field by field
            // through descriptors by the superclass.
            if (other instanceof FilterDef) {
                return mergeFrom((FilterDef)other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public Builder mergeFrom(FilterDef other) {
            // Merging the default instance changes nothing, so the method returns at once without
            // calling onChanged.
            if (other == FilterDef.getDefaultInstance()) return this;
            if (propertyBagBuilder_ == null) {
                if (!other.propertyBag_.isEmpty()) {
                    // When the own list is empty, the other message's read-only list is taken as
                    // is and the ownership bit is cleared, so a later add copies it.
                    if (propertyBag_.isEmpty()) {
                        propertyBag_ = other.propertyBag_;
                        bitField0_ = (bitField0_ & ~0x00000001);
                    } else {
                        // Otherwise the own list is first made a private ArrayList, then the other
                        // elements are appended after the existing ones. For example, own [a]
                        // merged with [b, c] gives [a, b, c].
                        ensurePropertyBagIsMutable();
                        propertyBag_.addAll(other.propertyBag_);
                    }
                    onChanged();
                }
            } else {
                if (!other.propertyBag_.isEmpty()) {
                    // An empty field builder is dropped and the builder returns to list mode,
                    // sharing the other list. The field builder is recreated at once only when
                    // alwaysUseFieldBuilders is set.
                    if (propertyBagBuilder_.isEmpty()) {
                        propertyBagBuilder_.dispose();
                        propertyBagBuilder_ = null;
                        propertyBag_ = other.propertyBag_;
                        bitField0_ = (bitField0_ & ~0x00000001);
                        propertyBagBuilder_ =
                                FilterDef.alwaysUseFieldBuilders ?
                                        getPropertyBagFieldBuilder() : null;
                    } else {
                        propertyBagBuilder_.addAllMessages(other.propertyBag_);
                    }
                }
            }
            // The string list follows the same share-or-append rule, so merging repeated fields
            // concatenates them.
            if (!other.propertyRef_.isEmpty()) {
                if (propertyRef_.isEmpty()) {
                    propertyRef_ = other.propertyRef_;
                    bitField0_ = (bitField0_ & ~0x00000002);
                } else {
                    ensurePropertyRefIsMutable();
                    propertyRef_.addAll(other.propertyRef_);
                }
                onChanged();
            }
            if (filterBuilder_ == null) {
                if (!other.filter_.isEmpty()) {
                    if (filter_.isEmpty()) {
                        filter_ = other.filter_;
                        bitField0_ = (bitField0_ & ~0x00000004);
                    } else {
                        ensureFilterIsMutable();
                        filter_.addAll(other.filter_);
                    }
                    onChanged();
                }
            } else {
                if (!other.filter_.isEmpty()) {
                    if (filterBuilder_.isEmpty()) {
                        filterBuilder_.dispose();
                        filterBuilder_ = null;
                        filter_ = other.filter_;
                        bitField0_ = (bitField0_ & ~0x00000004);
                        filterBuilder_ =
                                FilterDef.alwaysUseFieldBuilders ?
                                        getFilterFieldBuilder() : null;
                    } else {
                        filterBuilder_.addAllMessages(other.filter_);
                    }
                }
            }
            // Unknown fields of the other message are merged in after the known fields.
            this.mergeUnknownFields(other.unknownFields);
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            // Unlike the message, the builder rechecks on every call, since its contents can
            // change between calls.
            for (int i = 0; i < getPropertyBagCount(); i++) {
                if (!getPropertyBag(i).isInitialized()) {
                    return false;
                }
            }
            for (int i = 0; i < getFilterCount(); i++) {
                if (!getFilter(i).isInitialized()) {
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
            FilterDef parsedMessage = null;
            try {
                // Parsing fills a new message rather than this builder; that message is then
                // merged in.
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // On failure, the partly read message is still merged in the finally block, so
                // fields read before the error stay in this builder. The original IOException is
                // rethrown when one caused the failure.
                parsedMessage = (FilterDef) e.getUnfinishedMessage();
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }
        /**
         * Each bit marks a list field as a private, mutable ArrayList owned by this builder: 1 for
         * propertyBag_, 2 for propertyRef_, 4 for filter_. A clear bit means the list may be
         * shared with a built message, another message or a shared empty constant, so it must be
         * copied before any change.
         */
        private int bitField0_;

        private List<PropertyBagContainer> propertyBag_ =
                java.util.Collections.emptyList();
        private void ensurePropertyBagIsMutable() {
            if (!((bitField0_ & 0x00000001) != 0)) {
                // Copies the current elements into a new ArrayList, so a list shared with a built
                // message is never modified.
                propertyBag_ = new java.util.ArrayList<PropertyBagContainer>(propertyBag_);
                bitField0_ |= 0x00000001;
            }
        }

        /**
         * Null until nested builders are requested. After that it owns the elements and
         * propertyBag_ is set to null, so every accessor must go through it, which is why each
         * method below checks it first.
         */
        private RepeatedFieldBuilderV3<
                PropertyBagContainer, PropertyBagContainer.Builder, PropertyBagContainerOrBuilder> propertyBagBuilder_;

        public List<PropertyBagContainer> getPropertyBagList() {
            if (propertyBagBuilder_ == null) {
                // Wrapped read-only so callers cannot bypass the copy-on-write bit.
                return java.util.Collections.unmodifiableList(propertyBag_);
            } else {
                return propertyBagBuilder_.getMessageList();
            }
        }
        public int getPropertyBagCount() {
            if (propertyBagBuilder_ == null) {
                return propertyBag_.size();
            } else {
                return propertyBagBuilder_.getCount();
            }
        }
        public PropertyBagContainer getPropertyBag(int index) {
            if (propertyBagBuilder_ == null) {
                return propertyBag_.get(index);
            } else {
                return propertyBagBuilder_.getMessage(index);
            }
        }
        public Builder setPropertyBag(
                int index, PropertyBagContainer value) {
            if (propertyBagBuilder_ == null) {
                // Null is rejected here in list mode; in field-builder mode, this method passes
                // the value to the field builder without its own check.
                if (value == null) {
                    throw new NullPointerException();
                }
                ensurePropertyBagIsMutable();
                propertyBag_.set(index, value);
                onChanged();
            } else {
                propertyBagBuilder_.setMessage(index, value);
            }
            return this;
        }
        public Builder setPropertyBag(
                int index, PropertyBagContainer.Builder builderForValue) {
            if (propertyBagBuilder_ == null) {
                ensurePropertyBagIsMutable();
                // The passed builder is built at call time, so changing it afterwards does not
                // affect this list.
                propertyBag_.set(index, builderForValue.build());
                onChanged();
            } else {
                propertyBagBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }
        public Builder addPropertyBag(PropertyBagContainer value) {
            if (propertyBagBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensurePropertyBagIsMutable();
                propertyBag_.add(value);
                onChanged();
            } else {
                propertyBagBuilder_.addMessage(value);
            }
            return this;
        }
        public Builder addPropertyBag(
                int index, PropertyBagContainer value) {
            if (propertyBagBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensurePropertyBagIsMutable();
                propertyBag_.add(index, value);
                onChanged();
            } else {
                propertyBagBuilder_.addMessage(index, value);
            }
            return this;
        }
        public Builder addPropertyBag(
                PropertyBagContainer.Builder builderForValue) {
            if (propertyBagBuilder_ == null) {
                ensurePropertyBagIsMutable();
                propertyBag_.add(builderForValue.build());
                onChanged();
            } else {
                propertyBagBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }
        public Builder addPropertyBag(
                int index, PropertyBagContainer.Builder builderForValue) {
            if (propertyBagBuilder_ == null) {
                ensurePropertyBagIsMutable();
                propertyBag_.add(index, builderForValue.build());
                onChanged();
            } else {
                propertyBagBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
        }
        public Builder addAllPropertyBag(
                Iterable<? extends PropertyBagContainer> values) {
            if (propertyBagBuilder_ == null) {
                ensurePropertyBagIsMutable();
                // Adds the values in iteration order after the existing elements.
                com.google.protobuf.AbstractMessageLite.Builder.addAll(
                        values, propertyBag_);
                onChanged();
            } else {
                propertyBagBuilder_.addAllMessages(values);
            }
            return this;
        }
        public Builder clearPropertyBag() {
            if (propertyBagBuilder_ == null) {
                // Points back to the shared empty list instead of clearing in place, so a list
                // shared with a built message keeps its contents.
                propertyBag_ = java.util.Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000001);
                onChanged();
            } else {
                propertyBagBuilder_.clear();
            }
            return this;
        }
        public Builder removePropertyBag(int index) {
            if (propertyBagBuilder_ == null) {
                ensurePropertyBagIsMutable();
                propertyBag_.remove(index);
                onChanged();
            } else {
                propertyBagBuilder_.remove(index);
            }
            return this;
        }
        public PropertyBagContainer.Builder getPropertyBagBuilder(
                int index) {
            // Switches the field to field-builder mode for good and returns a live builder for the
            // element at index. Edits to that builder show up in this builder's later results.
            return getPropertyBagFieldBuilder().getBuilder(index);
        }
        public PropertyBagContainerOrBuilder getPropertyBagOrBuilder(
                int index) {
            if (propertyBagBuilder_ == null) {
                return propertyBag_.get(index); } else {
                return propertyBagBuilder_.getMessageOrBuilder(index);
            }
        }
        public java.util.List<? extends PropertyBagContainerOrBuilder>
        getPropertyBagOrBuilderList() {
            if (propertyBagBuilder_ != null) {
                return propertyBagBuilder_.getMessageOrBuilderList();
            } else {
                return java.util.Collections.unmodifiableList(propertyBag_);
            }
        }
        public PropertyBagContainer.Builder addPropertyBagBuilder() {
            // Appends a new element based on the default PropertyBagContainer and returns its
            // builder for the caller to fill in.
            return getPropertyBagFieldBuilder().addBuilder(
                    PropertyBagContainer.getDefaultInstance());
        }
        public PropertyBagContainer.Builder addPropertyBagBuilder(
                int index) {
            return getPropertyBagFieldBuilder().addBuilder(
                    index, PropertyBagContainer.getDefaultInstance());
        }
        public java.util.List<PropertyBagContainer.Builder>
        getPropertyBagBuilderList() {
            return getPropertyBagFieldBuilder().getBuilderList();
        }
        private RepeatedFieldBuilderV3<
                PropertyBagContainer, PropertyBagContainer.Builder, PropertyBagContainerOrBuilder>
        getPropertyBagFieldBuilder() {
            if (propertyBagBuilder_ == null) {
                // Hands the field builder the current list and whether this builder owns it, so it
                // can avoid copying a list it may modify. isClean tells it whether changes should
                // be reported to the parent.
                propertyBagBuilder_ = new RepeatedFieldBuilderV3<
                        PropertyBagContainer, PropertyBagContainer.Builder, PropertyBagContainerOrBuilder>(
                        propertyBag_,
                        ((bitField0_ & 0x00000001) != 0),
                        getParentForChildren(),
                        isClean());
                propertyBag_ = null;
            }
            return propertyBagBuilder_;
        }

        /**
         * Starts as the shared empty constant and is never written through while bit 2 is clear.
         */
        private LazyStringList propertyRef_ = LazyStringArrayList.EMPTY;
        private void ensurePropertyRefIsMutable() {
            if (!((bitField0_ & 0x00000002) != 0)) {
                propertyRef_ = new LazyStringArrayList(propertyRef_);
                bitField0_ |= 0x00000002;
            }
        }
        public com.google.protobuf.ProtocolStringList
        getPropertyRefList() {
            // Returns a read-only view rather than a copy of the list.
            return propertyRef_.getUnmodifiableView();
        }
        public int getPropertyRefCount() {
            return propertyRef_.size();
        }
        public String getPropertyRef(int index) {
            return propertyRef_.get(index);
        }
        public com.google.protobuf.ByteString
        getPropertyRefBytes(int index) {
            return propertyRef_.getByteString(index);
        }
        public Builder setPropertyRef(
                int index, String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            ensurePropertyRefIsMutable();
            // The index must already exist; otherwise List.set throws IndexOutOfBoundsException.
            propertyRef_.set(index, value);
            onChanged();
            return this;
        }
        public Builder addPropertyRef(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            ensurePropertyRefIsMutable();
            propertyRef_.add(value);
            onChanged();
            return this;
        }
        public Builder addAllPropertyRef(
                Iterable<String> values) {
            ensurePropertyRefIsMutable();
            com.google.protobuf.AbstractMessageLite.Builder.addAll(
                    values, propertyRef_);
            onChanged();
            return this;
        }
        public Builder clearPropertyRef() {
            propertyRef_ = LazyStringArrayList.EMPTY;
            bitField0_ = (bitField0_ & ~0x00000002);
            onChanged();
            return this;
        }
        public Builder addPropertyRefBytes(
                com.google.protobuf.ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            ensurePropertyRefIsMutable();
            // Stores the bytes as given; they are converted to a String only when read through
            // getPropertyRef.
            propertyRef_.add(value);
            onChanged();
            return this;
        }

        private List<Filter> filter_ =
                java.util.Collections.emptyList();
        private void ensureFilterIsMutable() {
            if (!((bitField0_ & 0x00000004) != 0)) {
                // Same copy-on-write step as ensurePropertyBagIsMutable, for bitmask 4.
                filter_ = new java.util.ArrayList<Filter>(filter_);
                bitField0_ |= 0x00000004;
            }
        }

        private RepeatedFieldBuilderV3<
                Filter, Filter.Builder, FilterOrBuilder> filterBuilder_;

        public List<Filter> getFilterList() {
            if (filterBuilder_ == null) {
                return java.util.Collections.unmodifiableList(filter_);
            } else {
                return filterBuilder_.getMessageList();
            }
        }
        public int getFilterCount() {
            if (filterBuilder_ == null) {
                return filter_.size();
            } else {
                return filterBuilder_.getCount();
            }
        }
        public Filter getFilter(int index) {
            if (filterBuilder_ == null) {
                return filter_.get(index);
            } else {
                return filterBuilder_.getMessage(index);
            }
        }
        public Builder setFilter(
                int index, Filter value) {
            if (filterBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureFilterIsMutable();
                filter_.set(index, value);
                onChanged();
            } else {
                filterBuilder_.setMessage(index, value);
            }
            return this;
        }
        public Builder setFilter(
                int index, Filter.Builder builderForValue) {
            if (filterBuilder_ == null) {
                ensureFilterIsMutable();
                filter_.set(index, builderForValue.build());
                onChanged();
            } else {
                filterBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }
        public Builder addFilter(Filter value) {
            if (filterBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureFilterIsMutable();
                filter_.add(value);
                onChanged();
            } else {
                filterBuilder_.addMessage(value);
            }
            return this;
        }
        public Builder addFilter(
                int index, Filter value) {
            if (filterBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureFilterIsMutable();
                filter_.add(index, value);
                onChanged();
            } else {
                filterBuilder_.addMessage(index, value);
            }
            return this;
        }
        public Builder addFilter(
                Filter.Builder builderForValue) {
            if (filterBuilder_ == null) {
                ensureFilterIsMutable();
                filter_.add(builderForValue.build());
                onChanged();
            } else {
                filterBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }
        public Builder addFilter(
                int index, Filter.Builder builderForValue) {
            if (filterBuilder_ == null) {
                ensureFilterIsMutable();
                filter_.add(index, builderForValue.build());
                onChanged();
            } else {
                filterBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
        }
        public Builder addAllFilter(
                Iterable<? extends Filter> values) {
            if (filterBuilder_ == null) {
                ensureFilterIsMutable();
                com.google.protobuf.AbstractMessageLite.Builder.addAll(
                        values, filter_);
                onChanged();
            } else {
                filterBuilder_.addAllMessages(values);
            }
            return this;
        }
        public Builder clearFilter() {
            if (filterBuilder_ == null) {
                // Same as clearPropertyBag: the shared empty list is restored and bit 4 is
                // cleared.
                filter_ = java.util.Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000004);
                onChanged();
            } else {
                filterBuilder_.clear();
            }
            return this;
        }
        public Builder removeFilter(int index) {
            if (filterBuilder_ == null) {
                ensureFilterIsMutable();
                filter_.remove(index);
                onChanged();
            } else {
                filterBuilder_.remove(index);
            }
            return this;
        }
        public Filter.Builder getFilterBuilder(
                int index) {
            // Moves filter_ into field-builder mode for good before returning the element's live
            // builder.
            return getFilterFieldBuilder().getBuilder(index);
        }
        public FilterOrBuilder getFilterOrBuilder(
                int index) {
            if (filterBuilder_ == null) {
                return filter_.get(index);  } else {
                return filterBuilder_.getMessageOrBuilder(index);
            }
        }
        public List<? extends FilterOrBuilder>
        getFilterOrBuilderList() {
            if (filterBuilder_ != null) {
                return filterBuilder_.getMessageOrBuilderList();
            } else {
                return java.util.Collections.unmodifiableList(filter_);
            }
        }
        public Filter.Builder addFilterBuilder() {
            // As with addPropertyBagBuilder, appends an element based on the default Filter and
            // returns its builder.
            return getFilterFieldBuilder().addBuilder(
                    Filter.getDefaultInstance());
        }
        public Filter.Builder addFilterBuilder(
                int index) {
            return getFilterFieldBuilder().addBuilder(
                    index, Filter.getDefaultInstance());
        }
        public List<Filter.Builder>
        getFilterBuilderList() {
            return getFilterFieldBuilder().getBuilderList();
        }
        private RepeatedFieldBuilderV3<
                Filter, Filter.Builder, FilterOrBuilder>
        getFilterFieldBuilder() {
            if (filterBuilder_ == null) {
                filterBuilder_ = new RepeatedFieldBuilderV3<
                        Filter, Filter.Builder, FilterOrBuilder>(
                        filter_,
                        ((bitField0_ & 0x00000004) != 0),
                        getParentForChildren(),
                        isClean());
                // From here on filter_ is null, and all Filter access goes through filterBuilder_.
                filter_ = null;
            }
            return filterBuilder_;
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


        // @@protoc_insertion_point(builder_scope:com.pelvanix.plan.FilterDef)
    }

    // @@protoc_insertion_point(class_scope:com.pelvanix.plan.FilterDef)
    private static final FilterDef DEFAULT_INSTANCE;
    static {
        // The empty instance built by the no-arg constructor. newBuilder starts from this single
        // object, getDefaultInstance returns it, and mergeFrom's early return compares against it.
        DEFAULT_INSTANCE = new FilterDef();
    }

    public static FilterDef getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Public field kept for callers that use it directly; parser() and getParserForType return the
     * same object.
     */
    @Deprecated public static final Parser<FilterDef>
            PARSER = new com.google.protobuf.AbstractParser<FilterDef>() {
        @Override
        public FilterDef parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // parsePartialFrom skips the initialization check; the parseFrom methods of
            // AbstractParser add that check on top.
            return new FilterDef(input, extensionRegistry);
        }
    };

    public static Parser<FilterDef> parser() {
        return PARSER;
    }

    @Override
    public Parser<FilterDef> getParserForType() {
        return PARSER;
    }

    @Override
    public FilterDef getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
