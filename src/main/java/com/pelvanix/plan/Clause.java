/*
 * Clause is a protobuf message with two fields: an optional string id (field 1) and an expression
 * (field 2) of type QueryFragment. A Clause is built in one of two ways: its nested Builder sets
 * or merges the fields and then calls buildPartial, or PARSER runs the private stream constructor,
 * which reads tags until the input ends. Both the message and the Builder record which fields are
 * present in the bits of bitField0_, separately from the stored values. isInitialized and
 * Builder.build both require the expression, so a Clause without one counts as incomplete. The
 * message caches its initialization state, serialized size and hash.
 */
package com.pelvanix.plan;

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
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;
import com.pelvanix.model.protobufs.QueryFragment;
import com.pelvanix.model.protobufs.QueryFragmentOrBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

 /**
  * Field values are fixed once a Clause is constructed. The one exception is id_, which can switch
  * between a String and a ByteString as a cache of the other form. Because presence is stored in
  * bits, an id that was set explicitly to the default value still makes hasId return true.
  */
 final public class Clause extends GeneratedMessageV3 implements ClauseOrBuilder {
    private static final long serialVersionUID = 0L;

    /**
     * buildPartial uses this constructor and then copies the builder's field values and presence
     * bits onto the new instance.
     */
    private Clause(GeneratedMessageV3.Builder<?> builder) {
        super(builder);
    }

    /**
     * This is the empty state shared by the default instance and by parsing before any tag is
     * read. id_ holds the default string and expression_ stays null, so the getters fall back to
     * QueryFragment's default instance.
     */
    private Clause() {
        id_ = "";
    }

    
    /**
     * Returns a new Clause in the same empty state as DEFAULT_INSTANCE.
     */
    protected Object newInstance(UnusedPrivateParameter unused) {
        return new Clause();
    }

    final public UnknownFieldSet getUnknownFields() {
        return unknownFields;
    }

    /**
     * Reads fields one at a time until readTag returns 0 at the end of input. Each tag is (field
     * number << 3) | wire type. Only field 1 and field 2 are recognized; any other tag is kept as
     * an unknown field.
     */
    private Clause(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
        this();
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        int mutable_bitField0_ = 0;
        UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                int tag = input.readTag();
                switch (tag) {
                case 0:
                    done = true;
                    continue;
                // Tag 10 is (1 << 3) | 2, which is field 1 with a length-delimited wire type. The
                // raw bytes are stored without a UTF-8 check, and getId decodes them the first
                // time it is called.
                case 10:
                    {
                        ByteString bs = input.readBytes();
                        bitField0_ |= 0x00000001;
                        id_ = bs;
                        continue;
                    }                case 18:
                    {
                        // Tag 18 is (2 << 3) | 2, which is field 2. If the expression occurs more
                        // than once in the input, each later copy is merged into the earlier one
                        // instead of replacing it.
                        QueryFragment.Builder subBuilder = null;
                        if (((bitField0_ & 0x00000002) != 0)) {
                            subBuilder = expression_.toBuilder();
                        }
                        expression_ =
                            (QueryFragment)input.readMessage(QueryFragment.parser(), extensionRegistry);
                        // The merge starts from a builder of the earlier value and ends with
                        // buildPartial, so an expression that lacks required fields does not throw
                        // at this point.
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(expression_);
                            expression_ = subBuilder.buildPartial();
                        }
                        bitField0_ |= 0x00000002;
                        continue;
                    }
                default:
                    {
                        // Tags that are not recognized are kept in unknownFields, and writeTo
                        // emits them again. parseUnknownField returns false when it meets an
                        // end-group tag, and that ends parsing.
                        if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                            done = true;
                        }
                        continue;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // The partly read Clause is attached to the exception. Builder.mergeFrom uses it to
            // keep the fields that were read before the error.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            // Other IOExceptions are wrapped so that callers always receive an
            // InvalidProtocolBufferException, which also carries the partial message.
            throw new InvalidProtocolBufferException(
                e).setUnfinishedMessage(this);
        } finally {
            // This runs on both success and failure, so even a partial message keeps the unknown
            // fields read up to that point.
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }
    /**
     * The descriptor comes from PlanProtos. hashCode and reflective field access use it.
     */
    final public static Descriptors.Descriptor
        getDescriptor() {
        return PlanProtos.internal_static_com_pelvanix_plan_Clause_descriptor;
    }

    
    /**
     * The accessor table binds the reflective getters and setters to Clause and its Builder the
     * first time it is requested.
     */
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
        return PlanProtos.internal_static_com_pelvanix_plan_Clause_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                Clause.class, Clause.Builder.class);
    }

    /**
     * Bit 0x1 means the id is present and bit 0x2 means the expression is present.
     */
    private int bitField0_;
    final public static int ID_FIELD_NUMBER = 1;
    /**
     * This field holds either a String or a ByteString. It is volatile, so a thread that replaces
     * the cached form publishes the new reference to other threads.
     */
    private volatile Object id_;
    /**
     * <pre>
     * The id of the clause
     * </pre>
     *
     * <code>optional string id = 1;</code>
     */
    
    final public boolean hasId() {
        return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <pre>
     * The id of the clause
     * </pre>
     *
     * <code>optional string id = 1;</code>
     */
    
    final public String getId() {
        // Decodes the ByteString form and caches the result, but only when the bytes are valid
        // UTF-8. Invalid bytes are therefore decoded again on each call, while getIdBytes keeps
        // returning the original bytes.
        Object ref = id_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs = 
                (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                id_ = s;
            }
            return s;
        }
    }
    /**
     * <pre>
     * The id of the clause
     * </pre>
     *
     * <code>optional string id = 1;</code>
     */
    
    final public ByteString
        getIdBytes() {
        // Encodes the String form to UTF-8 and stores the result in place of the String. A later
        // getId decodes it again, and caches the String again if the bytes are valid.
        Object ref = id_;
        if (ref instanceof String) {
            ByteString b = 
                ByteString.copyFromUtf8(
                    (String) ref);
            id_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    final public static int EXPRESSION_FIELD_NUMBER = 2;
    /**
     * This stays null until parsing or buildPartial sets it; readers substitute the default
     * QueryFragment.
     */
    private QueryFragment expression_;
    /**
     * <pre>
     * The expression for the clause
     * </pre>
     */
    
    final public boolean hasExpression() {
        return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <pre>
     * The expression for the clause
     * </pre>
     */
    
    final public QueryFragment getExpression() {
        // Never returns null. An unset expression comes back as an empty QueryFragment, so only
        // hasExpression can tell unset apart from empty.
        return expression_ == null ? QueryFragment.getDefaultInstance() : expression_;
    }
    /**
     * <pre>
     * The expression for the clause
     * </pre>
     */
    
    final public QueryFragmentOrBuilder getExpressionOrBuilder() {
        return expression_ == null ? QueryFragment.getDefaultInstance() : expression_;
    }

    /**
     * The cached state is -1 when not yet checked, 0 for false and 1 for true. Caching is possible
     * because the fields of a built message do not change.
     */
    private byte memoizedIsInitialized = -1;
    final public boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        // The expression is required: a Clause without one is not initialized, and Builder.build
        // throws for it. The nested check makes every required field inside the expression count
        // as well.
        if (!hasExpression()) {
            memoizedIsInitialized = 0;
            return false;
        }
        if (!getExpression().isInitialized()) {
            memoizedIsInitialized = 0;
            return false;
        }
        memoizedIsInitialized = 1;
        return true;
    }

    
    /**
     * Writes only the fields whose presence bit is set, in field-number order, and then appends
     * the unknown fields, so any unrecognized data read from the input is written back out.
     */
    final public void writeTo(CodedOutputStream output)
        throws IOException {
        if (((bitField0_ & 0x00000001) != 0)) {
            // writeString accepts either form that id_ can hold.
            GeneratedMessageV3.writeString(output, 1, id_);
        }
        if (((bitField0_ & 0x00000002) != 0)) {
            output.writeMessage(2, getExpression());
        }
        unknownFields.writeTo(output);
    }

    
    /**
     * Uses the cached memoizedSize unless it is -1. For example, an id of "ab" takes 1 tag byte, 1
     * length byte and 2 data bytes, which is 4 bytes in total.
     */
    final public int getSerializedSize() {
        int size = memoizedSize;
        if (size != -1) return size;

        size = 0;
        if (((bitField0_ & 0x00000001) != 0)) {
            size += GeneratedMessageV3.computeStringSize(1, id_);
        }
        if (((bitField0_ & 0x00000002) != 0)) {
            size += CodedOutputStream
                .computeMessageSize(2, getExpression());
        }
        size += unknownFields.getSerializedSize();
        memoizedSize = size;
        return size;
    }

    /**
     * Equality compares presence before values, so an unset field and a field set to its default
     * value make two Clauses unequal.
     */
    @Override
    final public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // Any object that is not a Clause is handed to the base class comparison.
        if (!(obj instanceof Clause)) {
            return super.equals(obj);
        }
        Clause other = (Clause) obj;

        if (hasId() != other.hasId()) return false;
        if (hasId()) {
            if (!getId()
                .equals(other.getId())) return false;
        }
        if (hasExpression() != other.hasExpression()) return false;
        if (hasExpression()) {
            if (!getExpression()
                .equals(other.getExpression())) return false;
        }
        // Unknown fields are part of equality, so two Clauses with the same id and expression can
        // still differ.
        if (!unknownFields.equals(other.unknownFields)) return false;
        return true;
    }

    /**
     * The hash is cached in memoizedHashCode, and a cached value of 0 is treated as not yet
     * computed.
     */
    @Override
    final public int hashCode() {
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        // The hash starts from the descriptor and then adds the field number and value of each
        // present field, followed by the unknown fields. Fields that are absent add nothing, which
        // keeps hashCode consistent with equals.
        int hash = 41;
        hash = (19 * hash) + getDescriptor().hashCode();
        if (hasId()) {
            hash = (37 * hash) + ID_FIELD_NUMBER;
            hash = (53 * hash) + getId().hashCode();
        }
        if (hasExpression()) {
            hash = (37 * hash) + EXPRESSION_FIELD_NUMBER;
            hash = (53 * hash) + getExpression().hashCode();
        }
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * Each parseFrom overload goes through PARSER, which rejects a result that is not initialized.
     * A Clause without an expression therefore fails to parse here.
     */
    final public static Clause parseFrom(
        ByteBuffer data)
        throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    final public static Clause parseFrom(
        ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    final public static Clause parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    final public static Clause parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    final public static Clause parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    final public static Clause parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    final public static Clause parseFrom(InputStream input)
        throws IOException {
        return GeneratedMessageV3
            .parseWithIOException(PARSER, input);
    }
    final public static Clause parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
        return GeneratedMessageV3
            .parseWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * The delimited form first reads a varint length prefix, so several Clauses can be read one
     * after another from a single stream.
     */
    final public static Clause parseDelimitedFrom(InputStream input)
        throws IOException {
        return GeneratedMessageV3
            .parseDelimitedWithIOException(PARSER, input);
    }
    final public static Clause parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
        return GeneratedMessageV3
            .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    final public static Clause parseFrom(CodedInputStream input)
        throws IOException {
        return GeneratedMessageV3
            .parseWithIOException(PARSER, input);
    }
    final public static Clause parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
        return GeneratedMessageV3
            .parseWithIOException(PARSER, input, extensionRegistry);
    }

    
    final public Builder newBuilderForType() { return newBuilder(); }
    /**
     * Starting from the default instance gives an empty Builder.
     */
    final public static Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }
    /**
     * Copies only the fields that are set in the prototype; fields it does not set stay unset in
     * the Builder.
     */
    final public static Builder newBuilder(Clause prototype) {
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    
    /**
     * The default instance has no fields set, so in that case the merge step is skipped.
     */
    final public Builder toBuilder() {
        return this == DEFAULT_INSTANCE
            ? new Builder() : new Builder().mergeFrom(this);
    }

    
    /**
     * The parent receives change notifications when this Clause is edited while nested inside
     * another message's builder.
     */
    protected Builder newBuilderForType(
        BuilderParent parent) {
        Builder builder = new Builder(parent);
        return builder;
    }
    /**
     * <pre>
     * A clause in a query.
     * </pre>
     *
     * Protobuf type {@code com.pelvanix.plan.Clause}
     */
     public static final class Builder extends
        GeneratedMessageV3.Builder<Builder> implements
        ClauseOrBuilder {
        final public static Descriptors.Descriptor
            getDescriptor() {
            return PlanProtos.internal_static_com_pelvanix_plan_Clause_descriptor;
        }

        
        protected FieldAccessorTable
            internalGetFieldAccessorTable() {
            return PlanProtos.internal_static_com_pelvanix_plan_Clause_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                    Clause.class, Builder.class);
        }

        // Construct using com.pelvanix.plan.Clause.newBuilder()
        private Builder() {
            // When alwaysUseFieldBuilders is set, the expression field builder is created
            // immediately instead of on first use.
            maybeForceBuilderInitialization();
        }

        private Builder(
            BuilderParent parent) {
            super(parent);
            maybeForceBuilderInitialization();
        }
        private void maybeForceBuilderInitialization() {
            if (Clause.alwaysUseFieldBuilders) {
                getExpressionFieldBuilder();
            }
        }
        /**
         * Clears both fields and both presence bits. An existing field builder is cleared rather
         * than discarded, so any builder already handed out by getExpressionBuilder stays
         * attached.
         */
        final public Builder clear() {
            super.clear();
            id_ = "";
            bitField0_ = (bitField0_ & ~0x00000001);
            if (expressionBuilder_ == null) {
                expression_ = null;
            } else {
                expressionBuilder_.clear();
            }
            bitField0_ = (bitField0_ & ~0x00000002);
            return this;
        }

        
        final public Descriptors.Descriptor
            getDescriptorForType() {
            return PlanProtos.internal_static_com_pelvanix_plan_Clause_descriptor;
        }

        
        final public Clause getDefaultInstanceForType() {
            return Clause.getDefaultInstance();
        }

        
        /**
         * Throws when the expression is missing or incomplete; use buildPartial to skip this
         * check.
         */
        final public Clause build() {
            Clause result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        
        /**
         * Copies the presence bits and values into the new message. id_ is copied even when its
         * bit is clear, but hasId reads only the bit. The expression is copied only when it is
         * present, otherwise the result keeps null.
         */
        final public Clause buildPartial() {
            Clause result = new Clause(this);
            int from_bitField0_ = bitField0_;
            int to_bitField0_ = 0;
            if (((from_bitField0_ & 0x00000001) != 0)) {
                to_bitField0_ |= 0x00000001;
            }
            result.id_ = id_;
            if (((from_bitField0_ & 0x00000002) != 0)) {
                if (expressionBuilder_ == null) {
                    result.expression_ = expression_;
                } else {
                    // When a field builder is active, the expression is taken from its current
                    // state.
                    result.expression_ = expressionBuilder_.build();
                }
                to_bitField0_ |= 0x00000002;
            }
            result.bitField0_ = to_bitField0_;
            onBuilt();
            return result;
        }

        final public Builder clone() {
            return super.clone();
        }
        final public Builder setField(
            Descriptors.FieldDescriptor field,
            Object value) {
            return super.setField(field, value);
        }
        final public Builder clearField(
            Descriptors.FieldDescriptor field) {
            return super.clearField(field);
        }
        final public Builder clearOneof(
            Descriptors.OneofDescriptor oneof) {
            return super.clearOneof(oneof);
        }
        final public Builder setRepeatedField(
            Descriptors.FieldDescriptor field,
            int index, Object value) {
            return super.setRepeatedField(field, index, value);
        }
        final public Builder addRepeatedField(
            Descriptors.FieldDescriptor field,
            Object value) {
            return super.addRepeatedField(field, value);
        }
        /**
         * A Clause takes the typed merge path; any other message falls back to the base class
         * merge.
         */
        final public Builder mergeFrom(Message other) {
            if (other instanceof Clause) {
                return mergeFrom((Clause)other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        /**
         * Merging the default instance changes nothing. A present id overwrites the current one, a
         * present expression is merged field by field, and the unknown fields of both sides are
         * combined.
         */
        final public Builder mergeFrom(Clause other) {
            if (other == Clause.getDefaultInstance()) return this;
            if (other.hasId()) {
                bitField0_ |= 0x00000001;
                id_ = other.id_;
                onChanged();
            }
            if (other.hasExpression()) {
                mergeExpression(other.getExpression());
            }
            mergeUnknownFields(other.unknownFields);
            onChanged();
            return this;
        }

        /**
         * Applies the same rule as the message but does not cache the answer, because the builder
         * can still change.
         */
        final public boolean isInitialized() {
            if (!hasExpression()) {
                return false;
            }
            if (!getExpression().isInitialized()) {
                return false;
            }
            return true;
        }

        /**
         * If parsing fails, the finally block still merges the fields read before the error, and
         * then the underlying IOException is rethrown.
         */
        final public Builder mergeFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
            Clause parsedMessage = null;
            try {
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                parsedMessage = (Clause) e.getUnfinishedMessage();
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }
        /**
         * The bits use the same layout as in the message: 0x1 for id and 0x2 for expression.
         */
        private int bitField0_;

        /**
         * Starts with the default value, so getId never returns null before setId is called.
         */
        private Object id_ = "";
        /**
         * <pre>
         * The id of the clause
         * </pre>
         *
         * <code>optional string id = 1;</code>
         */
        
        final public boolean hasId() {
            return ((bitField0_ & 0x00000001) != 0);
        }
        /**
         * <pre>
         * The id of the clause
         * </pre>
         *
         * <code>optional string id = 1;</code>
         */
        
        final public String getId() {
            Object ref = id_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    id_ = s;
                }
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <pre>
         * The id of the clause
         * </pre>
         *
         * <code>optional string id = 1;</code>
         */
        
        final public ByteString
            getIdBytes() {
            Object ref = id_;
            if (ref instanceof String) {
                ByteString b =
                    ByteString.copyFromUtf8(
                        (String) ref);
                id_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <pre>
         * The id of the clause
         * </pre>
         *
         * <code>optional string id = 1;</code>
         */
        final public Builder setId(
            String value) {
            // Null is rejected; call clearId to unset the field.
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000001;
            id_ = value;
            onChanged();
            return this;
        }
        /**
         * <pre>
         * The id of the clause
         * </pre>
         *
         * <code>optional string id = 1;</code>
         */
        final public Builder clearId() {
            bitField0_ = (bitField0_ & ~0x00000001);
            // Restores the default instance's id value as well as clearing the presence bit.
            id_ = getDefaultInstance().getId();
            onChanged();
            return this;
        }
        /**
         * <pre>
         * The id of the clause
         * </pre>
         *
         * <code>optional string id = 1;</code>
         */
        final public Builder setIdBytes(
            ByteString value) {
            // The bytes are stored without a UTF-8 check; getId decodes them later.
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000001;
            id_ = value;
            onChanged();
            return this;
        }

        /**
         * Only one of these two holds the expression at a time. Once getExpressionFieldBuilder
         * creates the field builder, expression_ is set to null and the field builder owns the
         * value.
         */
        private QueryFragment expression_;
        private SingleFieldBuilderV3<
            QueryFragment, QueryFragment.Builder, QueryFragmentOrBuilder> expressionBuilder_;
        /**
         * <pre>
         * The expression for the clause
         * </pre>
         */
        
        final public boolean hasExpression() {
            return ((bitField0_ & 0x00000002) != 0);
        }
        /**
         * <pre>
         * The expression for the clause
         * </pre>
         */
        
        final public QueryFragment getExpression() {
            // Reads from whichever holder is currently active.
            if (expressionBuilder_ == null) {
                return expression_ == null ? QueryFragment.getDefaultInstance() : expression_;
            } else {
                return expressionBuilder_.getMessage();
            }
        }
        /**
         * <pre>
         * The expression for the clause
         * </pre>
         */
        final public Builder setExpression(QueryFragment value) {
            // Outside field-builder mode, a null value throws before any state changes. In both
            // modes the presence bit is set afterwards.
            if (expressionBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                expression_ = value;
                onChanged();
            } else {
                expressionBuilder_.setMessage(value);
            }
            bitField0_ |= 0x00000002;
            return this;
        }
        /**
         * <pre>
         * The expression for the clause
         * </pre>
         */
        final public Builder setExpression(
            QueryFragment.Builder builderForValue) {
            // The builder passed in is built immediately, so later edits to it do not reach this
            // Clause. Its build call throws if that expression is incomplete.
            if (expressionBuilder_ == null) {
                expression_ = builderForValue.build();
                onChanged();
            } else {
                expressionBuilder_.setMessage(builderForValue.build());
            }
            bitField0_ |= 0x00000002;
            return this;
        }
        /**
         * <pre>
         * The expression for the clause
         * </pre>
         */
        final public Builder mergeExpression(QueryFragment value) {
            // If a non-default expression is already set, the fields of value are merged into a
            // copy of it. Otherwise value simply replaces it; for example, the first merge on an
            // empty Builder just stores value.
            if (expressionBuilder_ == null) {
                if (((bitField0_ & 0x00000002) != 0) &&
                    expression_ != null &&
                    expression_ != QueryFragment.getDefaultInstance()) {
                    expression_ =
                        QueryFragment.newBuilder(expression_).mergeFrom(value).buildPartial();
                } else {
                    expression_ = value;
                }
                onChanged();
            } else {
                expressionBuilder_.mergeFrom(value);
            }
            bitField0_ |= 0x00000002;
            return this;
        }
        /**
         * <pre>
         * The expression for the clause
         * </pre>
         */
        final public Builder clearExpression() {
            // Clears the presence bit in both modes, so a later buildPartial leaves the result's
            // expression null.
            if (expressionBuilder_ == null) {
                expression_ = null;
                onChanged();
            } else {
                expressionBuilder_.clear();
            }
            bitField0_ = (bitField0_ & ~0x00000002);
            return this;
        }
        /**
         * <pre>
         * The expression for the clause
         * </pre>
         */
        final public QueryFragment.Builder getExpressionBuilder() {
            // The field is marked present as soon as this is called. A Clause built afterwards
            // reports hasExpression even if the returned builder is never changed.
            bitField0_ |= 0x00000002;
            onChanged();
            return getExpressionFieldBuilder().getBuilder();
        }
        /**
         * <pre>
         * The expression for the clause
         * </pre>
         */
        final public QueryFragmentOrBuilder getExpressionOrBuilder() {
            if (expressionBuilder_ != null) {
                return expressionBuilder_.getMessageOrBuilder();
            } else {
                return expression_ == null ?
                    QueryFragment.getDefaultInstance() : expression_;
            }
        }
        /**
         * <pre>
         * The expression for the clause
         * </pre>
         */
        private SingleFieldBuilderV3<
            QueryFragment, QueryFragment.Builder, QueryFragmentOrBuilder>
            getExpressionFieldBuilder() {
            // Created lazily. The field builder is seeded with the current value and linked to
            // this Builder so that nested edits trigger onChanged. expression_ is then set to null
            // so that only one holder remains.
            if (expressionBuilder_ == null) {
                expressionBuilder_ = new SingleFieldBuilderV3<
                    QueryFragment, QueryFragment.Builder, QueryFragmentOrBuilder>(
                        getExpression(),
                        getParentForChildren(),
                        isClean());
                expression_ = null;
            }
            return expressionBuilder_;
        }
        final public Builder setUnknownFields(
            final UnknownFieldSet unknownFields) {
            return super.setUnknownFields(unknownFields);
        }

        final public Builder mergeUnknownFields(
            final UnknownFieldSet unknownFields) {
            return super.mergeUnknownFields(unknownFields);
        }


    }

    /**
     * A single shared empty instance. Several methods compare against it by identity to skip work
     * on an empty message.
     */
    final private static Clause DEFAULT_INSTANCE;
    static {
        DEFAULT_INSTANCE = new Clause();
    }

    final public static Clause getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * parsePartialFrom runs the stream constructor without checking initialization; the parseFrom
     * overloads add that check. Callers can reach the same object through parser() and
     * getParserForType.
     */
    @Deprecated
    final public static Parser<Clause>
        PARSER = new AbstractParser<Clause>() {
        
        final public Clause parsePartialFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
            return new Clause(input, extensionRegistry);
        }
    };

    final public static Parser<Clause> parser() {
        return PARSER;
    }

    
    final public Parser<Clause> getParserForType() {
        return PARSER;
    }

    
    final public Clause getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
