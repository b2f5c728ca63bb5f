/*
 * Holds an immutable protocol buffer message with five fields and the mutable Builder that
 * produces it: the optional strings id and idClass, the enum idType, the repeated KeyValueDO list
 * idParams and the optional QualificationRule rule. Data enters in one of two ways. The private
 * parsing constructor is reached through PARSER and the static parseFrom overloads. Builder
 * setters are followed by build or buildPartial, which copy the builder's fields and presence bits
 * into a fresh instance. Presence of each optional field is kept in bitField0_, and writeTo,
 * getSerializedSize, equals and hashCode all consult those bits. After construction the instance
 * keeps lazy caches for string conversions, size, hash and initialization state.
 */
package com.pelvanix.plan;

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
import com.pelvanix.common.KeyValueDO;
import com.pelvanix.common.KeyValueDOOrBuilder;
import com.pelvanix.model.protobufs.QualificationRule;
import com.pelvanix.model.protobufs.QualificationRuleOrBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Protobuf type {@code com.pelvanix.plan.GroupId}
 */
public final class GroupId extends
        GeneratedMessageV3 implements
        GroupIdOrBuilder {
    private static final long serialVersionUID = 0L;

    // Use GroupId.newBuilder() to construct.
    private GroupId(GeneratedMessageV3.Builder<?> builder) {
        // Called only by Builder.buildPartial, which then assigns every field and the presence
        // bits directly on the new instance.
        super(builder);
    }

    /**
     * Leaves every field at its default: empty strings, enum number 0, the shared immutable empty
     * list, and a null rule that the getters replace with the default QualificationRule.
     * bitField0_ stays 0, so nothing counts as present. This constructor backs DEFAULT_INSTANCE,
     * and the parsing constructor calls it first.
     */
    private GroupId() {
        id_ = "";
        idType_ = 0;
        idClass_ = "";
        idParams_ = Collections.emptyList();
    }

    /**
     * The protobuf runtime calls this hook when it needs a blank instance; the parameter is not
     * used.
     */
    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
            UnusedPrivateParameter unused) {
        return new GroupId();
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
    }

    /**
     * Reads tags until it sees tag 0 or parseUnknownField returns false, filling fields and
     * presence bits as it goes. Each tag is the field number shifted left three bits, or-ed with
     * the wire type. For example, 10 = (1<<3)|2 is the id string and 16 = (2<<3)|0 is the idType
     * varint. 26, 34 and 42 are the length-delimited fields 3, 4 and 5.
     */
    private GroupId(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        this();
        // A null registry is rejected before any bytes are read.
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        // Local bit 0x8 here records only whether idParams_ has been swapped for a fresh
        // ArrayList. It is separate from the instance bits in bitField0_, where 0x8 means rule is
        // present.
        int mutable_bitField0_ = 0;
        // Unrecognised tags and unmappable enum numbers collect here. The finally block turns them
        // into this.unknownFields, so writeTo emits them again later.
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
                        // The raw bytes are stored without a UTF-8 check; getId decodes them on
                        // first read.
                        ByteString bs = input.readBytes();
                        bitField0_ |= 0x00000001;
                        id_ = bs;
                        break;
                    }
                    case 16: {
                        // An enum number that GroupIDType.valueOf cannot map is kept, not dropped:
                        // it goes into unknownFields under field 2 and idType stays unset.
                        // isInitialized then returns false for this message.
                        int rawValue = input.readEnum();
                        @SuppressWarnings("deprecation")
                        GroupIDType value = GroupIDType.valueOf(rawValue);
                        if (value == null) {
                            unknownFields.mergeVarintField(2, rawValue);
                        } else {
                            bitField0_ |= 0x00000002;
                            idType_ = rawValue;
                        }
                        break;
                    }
                    case 26: {
                        ByteString bs = input.readBytes();
                        bitField0_ |= 0x00000004;
                        idClass_ = bs;
                        break;
                    }
                    case 34: {
                        // The first idParams entry replaces the shared empty list with an
                        // ArrayList, and later entries append to that same list.
                        if (!((mutable_bitField0_ & 0x00000008) != 0)) {
                            idParams_ = new ArrayList<KeyValueDO>();
                            mutable_bitField0_ |= 0x00000008;
                        }
                        idParams_.add(
                                input.readMessage(KeyValueDO.PARSER, extensionRegistry));
                        break;
                    }
                    case 42: {
                        // When rule was already read, the new occurrence is merged into the
                        // earlier one instead of replacing it. For example, two field-5 records
                        // where the second sets only some subfields yield a rule that combines
                        // both.
                        QualificationRule.Builder subBuilder = null;
                        if (((bitField0_ & 0x00000008) != 0)) {
                            subBuilder = rule_.toBuilder();
                        }
                        rule_ = input.readMessage(QualificationRule.PARSER, extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(rule_);
                            rule_ = subBuilder.buildPartial();
                        }
                        bitField0_ |= 0x00000008;
                        break;
                    }
                    // Any other tag, including field numbers this class does not define, is kept
                    // in unknownFields rather than skipped.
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
            // Attaches the partly filled message so a caller such as Builder.mergeFrom can recover
            // what was read before the failure.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            // Plain I/O errors are wrapped, so this constructor throws only
            // InvalidProtocolBufferException.
            throw new InvalidProtocolBufferException(e)
                    .setUnfinishedMessage(this);
        } finally {
            // Runs on success and on failure. The list is frozen only if it was replaced, because
            // the default empty list is already immutable. The unknown fields are built here too,
            // so even a message handed out as unfinished is in a consistent state.
            if (((mutable_bitField0_ & 0x00000008) != 0)) {
                idParams_ = Collections.unmodifiableList(idParams_);
            }
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }

    /**
     * Comes from PlanProtos and backs reflection-based access such as Builder.setField and
     * clearField.
     */
    public static final Descriptors.Descriptor
    getDescriptor() {
        return PlanProtos.internal_static_com_pelvanix_plan_GroupId_descriptor;
    }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        // Lazily links the descriptor's fields to this class and its Builder before the first
        // reflective access.
        return PlanProtos.internal_static_com_pelvanix_plan_GroupId_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        GroupId.class, GroupId.Builder.class);
    }

    /**
     * Presence bits of the built message: 0x1 id, 0x2 idType, 0x4 idClass, 0x8 rule. idParams has
     * no bit; its presence is its size.
     */
    private int bitField0_;
    public static final int ID_FIELD_NUMBER = 1;
    /**
     * Holds either a String or a ByteString, and the getters swap between them in place. Being
     * volatile makes a swapped reference visible to other threads reading the same message.
     */
    @SuppressWarnings("serial")
    private volatile Object id_;
    /**
     * <code>optional string id = 1;</code>
     * @return Whether the id field is set.
     */
    public boolean hasId() {
        // True whenever id was read from input or set on a builder, including an explicitly set
        // empty string.
        return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>optional string id = 1;</code>
     * @return The id.
     */
    public String getId() {
        // Returns the cached String when there is one, otherwise decodes the bytes. The decoded
        // String is cached only for valid UTF-8. With invalid bytes, every call decodes again and
        // getIdBytes keeps returning the original bytes.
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
     * <code>optional string id = 1;</code>
     * @return The bytes for id.
     */
    public ByteString
    getIdBytes() {
        // Encodes a String once and caches the ByteString in its place, so later calls return it
        // without encoding again.
        Object ref = id_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8(
                    (String) ref);
            id_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int IDTYPE_FIELD_NUMBER = 2;
    private int idType_;
    /**
     * <code>optional .com.pelvanix.plan.GroupIDType idType = 2;</code>
     * @return Whether the idType field is set.
     */
    @Override public boolean hasIdType() {
        // Can be false even when the input carried field 2, if its number was not one GroupIDType
        // maps.
        return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>optional .com.pelvanix.plan.GroupIDType idType = 2;</code>
     * @return The idType.
     */
    @Override public GroupIDType getIdType() {
        // When valueOf yields null, ID_STATIC is returned instead, so callers never receive null.
        // Use hasIdType to tell a defaulted value from a set one.
        @SuppressWarnings("deprecation")
        GroupIDType result = GroupIDType.valueOf(idType_);
        return result == null ? GroupIDType.ID_STATIC : result;
    }

    public static final int IDCLASS_FIELD_NUMBER = 3;
    @SuppressWarnings("serial")
    private volatile Object idClass_;
    /**
     * <code>optional string idClass = 3;</code>
     * @return Whether the idClass field is set.
     */
    public boolean hasIdClass() {
        return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * <code>optional string idClass = 3;</code>
     * @return The idClass.
     */
    public String getIdClass() {
        // Decodes and caches exactly as getId does for id_.
        Object ref = idClass_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                idClass_ = s;
            }
            return s;
        }
    }
    /**
     * <code>optional string idClass = 3;</code>
     * @return The bytes for idClass.
     */
    public ByteString
    getIdClassBytes() {
        Object ref = idClass_;
        // Caches the encoded bytes in place of the String, as getIdBytes does.
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8(
                    (String) ref);
            idClass_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int IDPARAMS_FIELD_NUMBER = 4;
    /**
     * Parsing and buildPartial only ever install an empty, shared or unmodifiable list here, so
     * the message cannot be changed through its getters.
     */
    @SuppressWarnings("serial")
    private List<KeyValueDO> idParams_;
    /**
     * <code>repeated .com.pelvanix.common.KeyValueDO idParams = 4;</code>
     */
    @Override
    public List<KeyValueDO> getIdParamsList() {
        // Returned without copying; the list is read-only, so no defensive copy is needed.
        return idParams_;
    }
    /**
     * <code>repeated .com.pelvanix.common.KeyValueDO idParams = 4;</code>
     */
    @Override
    public List<? extends KeyValueDOOrBuilder>
    getIdParamsOrBuilderList() {
        // Returns the same list viewed through the OrBuilder interface; each KeyValueDO is its own
        // read view.
        return idParams_;
    }
    /**
     * <code>repeated .com.pelvanix.common.KeyValueDO idParams = 4;</code>
     */
    @Override
    public int getIdParamsCount() {
        return idParams_.size();
    }
    /**
     * <code>repeated .com.pelvanix.common.KeyValueDO idParams = 4;</code>
     */
    @Override
    public KeyValueDO getIdParams(int index) {
        // The index must lie in 0..count-1, otherwise the list throws IndexOutOfBoundsException.
        return idParams_.get(index);
    }
    /**
     * <code>repeated .com.pelvanix.common.KeyValueDO idParams = 4;</code>
     */
    @Override
    public KeyValueDOOrBuilder getIdParamsOrBuilder(
            int index) {
        return idParams_.get(index);
    }

    public static final int RULE_FIELD_NUMBER = 5;
    /**
     * Null until a rule is parsed or built in. The getters substitute the default
     * QualificationRule, so hasRule is the only way to tell an absent rule from an empty one.
     */
    private QualificationRule rule_;
    /**
     * <code>optional .com.pelvanix.model.QualificationRule rule = 5;</code>
     * @return Whether the rule field is set.
     */
    @Override
    public boolean hasRule() {
        return ((bitField0_ & 0x00000008) != 0);
    }
    /**
     * <code>optional .com.pelvanix.model.QualificationRule rule = 5;</code>
     * @return The rule.
     */
    @Override
    public QualificationRule getRule() {
        return rule_ == null ? QualificationRule.getDefaultInstance() : rule_;
    }
    /**
     * <code>optional .com.pelvanix.model.QualificationRule rule = 5;</code>
     */
    @Override
    public QualificationRuleOrBuilder getRuleOrBuilder() {
        return rule_ == null ? QualificationRule.getDefaultInstance() : rule_;
    }

    /**
     * Caches isInitialized: -1 means not yet computed, 0 false, 1 true. Caching is valid because
     * the message does not change after construction.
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

        // idType is the only top-level field whose absence fails initialization. The idParams
        // elements and a present rule are checked recursively after it.
        if (!hasIdType()) {
            memoizedIsInitialized = 0;
            return false;
        }
        for (int i = 0; i < getIdParamsCount(); i++) {
            if (!getIdParams(i).isInitialized()) {
                memoizedIsInitialized = 0;
                return false;
            }
        }
        // An absent rule is not checked at all; only a present one must itself be initialized.
        if (hasRule()) {
            if (!getRule().isInitialized()) {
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
        // Writes the fields in field-number order, each optional one only when its bit is set,
        // then the unknown fields. An unmappable idType number read earlier is therefore written
        // back under field 2.
        if (((bitField0_ & 0x00000001) != 0)) {
            // writeString accepts either representation that id_ may hold at this moment.
            GeneratedMessageV3.writeString(output, 1, id_);
        }
        if (((bitField0_ & 0x00000002) != 0)) {
            output.writeEnum(2, idType_);
        }
        if (((bitField0_ & 0x00000004) != 0)) {
            GeneratedMessageV3.writeString(output, 3, idClass_);
        }
        // Each list element is written as its own field-4 record, preserving order.
        for (int i = 0; i < idParams_.size(); i++) {
            output.writeMessage(4, idParams_.get(i));
        }
        if (((bitField0_ & 0x00000008) != 0)) {
            output.writeMessage(5, getRule());
        }
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // -1 means the size is not yet computed. After the first call the total is reused, which
        // is valid only because the message is immutable.
        int size = memoizedSize;
        if (size != -1) {
            return size;
        }

        size = 0;
        if (((bitField0_ & 0x00000001) != 0)) {
            // Each entry adds the tag size plus the payload size. For example, a present idType
            // with number 1 adds two bytes: one for tag 16 and one for the varint 1.
            size += GeneratedMessageV3.computeStringSize(1, id_);
        }
        if (((bitField0_ & 0x00000002) != 0)) {
            size += CodedOutputStream.computeEnumSize(2, idType_);
        }
        if (((bitField0_ & 0x00000004) != 0)) {
            size += GeneratedMessageV3.computeStringSize(3, idClass_);
        }
        for (int i = 0; i < idParams_.size(); i++) {
            size += CodedOutputStream.computeMessageSize(4, idParams_.get(i));
        }
        if (((bitField0_ & 0x00000008) != 0)) {
            size += CodedOutputStream.computeMessageSize(5, getRule());
        }
        // Unknown fields add exactly the bytes writeTo emits for them, keeping the size in step
        // with the output.
        size += unknownFields.getSerializedSize();
        memoizedSize = size;
        return size;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // Arguments that are not GroupId instances fall back to the base class comparison.
        if (!(obj instanceof GroupId)) {
            return super.equals(obj);
        }
        GroupId other = (GroupId) obj;

        // Presence is compared before value, so an unset id never equals an explicitly set empty
        // id.
        if (hasId() != other.hasId()) return false;
        if (hasId()) {
            if (!getId()
                    .equals(other.getId())) return false;
        }
        if (hasIdType() != other.hasIdType()) return false;
        if (hasIdType()) {
            // Compares the raw stored numbers; both are mappable once the presence bits match.
            if (idType_ != other.idType_) return false;
        }
        if (hasIdClass() != other.hasIdClass()) return false;
        if (hasIdClass()) {
            if (!getIdClass()
                    .equals(other.getIdClass())) return false;
        }
        // Compares element by element in order, so the same parameters in a different order make
        // the messages unequal.
        if (!getIdParamsList()
                .equals(other.getIdParamsList())) return false;
        if (hasRule() != other.hasRule()) return false;
        if (hasRule()) {
            if (!getRule()
                    .equals(other.getRule())) return false;
        }
        // Unknown fields count as well: two messages that differ only in an unrecognised field are
        // not equal.
        if (!unknownFields.equals(other.unknownFields)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // A value of 0 marks an uncomputed hash. A hash that really computes to 0 is recomputed on
        // every call, with the same result.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 41;
        // Mixes in the descriptor, then for each present field its number and value using the
        // multipliers 37 and 53, so equal values in different fields hash differently.
        hash = (19 * hash) + getDescriptor().hashCode();
        if (hasId()) {
            hash = (37 * hash) + ID_FIELD_NUMBER;
            hash = (53 * hash) + getId().hashCode();
        }
        if (hasIdType()) {
            hash = (37 * hash) + IDTYPE_FIELD_NUMBER;
            hash = (53 * hash) + idType_;
        }
        if (hasIdClass()) {
            hash = (37 * hash) + IDCLASS_FIELD_NUMBER;
            hash = (53 * hash) + getIdClass().hashCode();
        }
        // The list is mixed in only when non-empty, which matches equals treating any two empty
        // lists as equal.
        if (getIdParamsCount() > 0) {
            hash = (37 * hash) + IDPARAMS_FIELD_NUMBER;
            hash = (53 * hash) + getIdParamsList().hashCode();
        }
        if (hasRule()) {
            hash = (37 * hash) + RULE_FIELD_NUMBER;
            hash = (53 * hash) + getRule().hashCode();
        }
        // Unknown fields go in last, in line with equals comparing them.
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * Every parseFrom overload delegates to PARSER. The non-partial AbstractParser entry points
     * check isInitialized afterwards, so input lacking a mappable idType fails with
     * InvalidProtocolBufferException.
     */
    public static GroupId parseFrom(
            java.nio.ByteBuffer data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static GroupId parseFrom(
            java.nio.ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static GroupId parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static GroupId parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static GroupId parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static GroupId parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static GroupId parseFrom(InputStream input)
            throws IOException {
        // The stream variants use parseWithIOException so that plain IOExceptions reach the caller
        // unwrapped.
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }
    public static GroupId parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }
    public static GroupId parseDelimitedFrom(InputStream input)
            throws IOException {
        // Reads a varint length prefix, then exactly that many bytes, so several messages can
        // follow one another on one stream.
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }

    public static GroupId parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static GroupId parseFrom(
            CodedInputStream input)
            throws IOException {
        // Same as the stream variant, but reads from an existing CodedInputStream that the caller
        // can keep using for further data.
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }
    public static GroupId parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
        // DEFAULT_INSTANCE.toBuilder takes the branch that returns an empty Builder with no fields
        // to copy.
        return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(GroupId prototype) {
        // Starts from an empty builder and merges the prototype's set fields, lists and unknown
        // fields into it.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
        // Any instance other than the default is copied by merging; the default has nothing set,
        // so a fresh builder is enough.
        return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
            BuilderParent parent) {
        // Used when this message is edited inside a parent builder, so changes here can notify
        // that parent.
        Builder builder = new Builder(parent);
        return builder;
    }
    /**
     * Protobuf type {@code com.pelvanix.plan.GroupId}
     */
    public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            GroupIdOrBuilder {
        public static final Descriptors.Descriptor
        getDescriptor() {
            // Returns the same descriptor as GroupId.getDescriptor.
            return PlanProtos.internal_static_com_pelvanix_plan_GroupId_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return PlanProtos.internal_static_com_pelvanix_plan_GroupId_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            GroupId.class, GroupId.Builder.class);
        }

        // Construct using com.pelvanix.plan.GroupId.newBuilder()
        private Builder() {
            // Field builders are created eagerly only when alwaysUseFieldBuilders is set.
            // Otherwise idParams and rule stay plain fields until a nested builder is requested.
            maybeForceBuilderInitialization();
        }

        private Builder(
                BuilderParent parent) {
            super(parent);
            maybeForceBuilderInitialization();
        }
        private void maybeForceBuilderInitialization() {
            if (GroupId.alwaysUseFieldBuilders) {
                getIdParamsFieldBuilder();
                getRuleFieldBuilder();
            }
        }
        @Override
        public Builder clear() {
            // Resets every field to the defaults of GroupId's no-arg constructor and clears all
            // presence bits. Existing nested field builders are cleared in place instead of being
            // discarded.
            super.clear();
            id_ = "";
            bitField0_ = (bitField0_ & ~0x00000001);
            idType_ = 0;
            bitField0_ = (bitField0_ & ~0x00000002);
            idClass_ = "";
            bitField0_ = (bitField0_ & ~0x00000004);
            // Without a field builder, bit 0x8 means the list is a private mutable copy. Clearing
            // the bit makes the next add copy again.
            if (idParamsBuilder_ == null) {
                idParams_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000008);
            } else {
                idParamsBuilder_.clear();
            }
            if (ruleBuilder_ == null) {
                rule_ = null;
            } else {
                ruleBuilder_.clear();
            }
            // In the builder, rule presence is bit 0x10, because bit 0x8 is taken by the idParams
            // mutability flag.
            bitField0_ = (bitField0_ & ~0x00000010);
            return this;
        }

        @Override
        public Descriptors.Descriptor
        getDescriptorForType() {
            return PlanProtos.internal_static_com_pelvanix_plan_GroupId_descriptor;
        }

        @Override
        public GroupId getDefaultInstanceForType() {
            return GroupId.getDefaultInstance();
        }

        @Override
        public GroupId build() {
            // Throws UninitializedMessageException when idType is unset or a nested message is
            // incomplete; buildPartial skips this check.
            GroupId result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public GroupId buildPartial() {
            // Copies each field into a new message and translates the builder bits into message
            // bits. 0x1, 0x2 and 0x4 pass straight through, while builder bit 0x10 for rule
            // becomes message bit 0x8. For example, a builder with id and rule set has bits 0x11
            // and yields a message with bits 0x9.
            GroupId result = new GroupId(this);
            int from_bitField0_ = bitField0_;
            int to_bitField0_ = 0;
            if (((from_bitField0_ & 0x00000001) != 0)) {
                to_bitField0_ |= 0x00000001;
            }
            // Values are copied even when unset, so the message holds the same default value the
            // builder had.
            result.id_ = id_;
            if (((from_bitField0_ & 0x00000002) != 0)) {
                to_bitField0_ |= 0x00000002;
            }
            result.idType_ = idType_;
            if (((from_bitField0_ & 0x00000004) != 0)) {
                to_bitField0_ |= 0x00000004;
            }
            result.idClass_ = idClass_;
            if (idParamsBuilder_ == null) {
                // The list is frozen and its mutable bit cleared before it is shared with the
                // result. Any later add on this builder therefore copies the list instead of
                // changing the built message.
                if (((bitField0_ & 0x00000008) != 0)) {
                    idParams_ = Collections.unmodifiableList(idParams_);
                    bitField0_ = (bitField0_ & ~0x00000008);
                }
                result.idParams_ = idParams_;
            } else {
                result.idParams_ = idParamsBuilder_.build();
            }
            // rule_ is copied only when present; otherwise the result keeps its null and getRule
            // returns the default.
            if (((from_bitField0_ & 0x00000010) != 0)) {
                if (ruleBuilder_ == null) {
                    result.rule_ = rule_;
                } else {
                    result.rule_ = ruleBuilder_.build();
                }
                to_bitField0_ |= 0x00000008;
            }
            result.bitField0_ = to_bitField0_;
            // Records in the base builder that a message was produced from the current state.
            onBuilt();
            return result;
        }

        @Override
        public Builder clone() {
            // This and the reflective overrides below only narrow the return type to Builder so
            // calls can be chained.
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
            // A GroupId argument goes to the typed merge. Any other Message goes through
            // descriptor-based merging in the base class.
            if (other instanceof GroupId) {
                return mergeFrom((GroupId)other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public Builder mergeFrom(GroupId other) {
            // Merging the default instance has no effect, so it returns at once. Otherwise, set
            // scalar fields in other overwrite this builder's, lists are appended, rule is merged
            // field by field and unknown fields are merged.
            if (other == GroupId.getDefaultInstance()) return this;
            if (other.hasId()) {
                bitField0_ |= 0x00000001;
                // Copies the raw String-or-ByteString reference, so no decoding or encoding
                // happens during the merge.
                id_ = other.id_;
                onChanged();
            }
            if (other.hasIdType()) {
                // Goes through setIdType so the stored number comes from a mapped enum constant.
                setIdType(other.getIdType());
            }
            if (other.hasIdClass()) {
                bitField0_ |= 0x00000004;
                idClass_ = other.idClass_;
                onChanged();
            }
            if (idParamsBuilder_ == null) {
                if (!other.idParams_.isEmpty()) {
                    // When this builder's list is empty, other's list is shared rather than
                    // copied, and the mutable bit is cleared. The first later edit then copies it
                    // through ensureIdParamsIsMutable. For example, merging a message with two
                    // params into an empty builder shares that two-element list.
                    if (idParams_.isEmpty()) {
                        idParams_ = other.idParams_;
                        bitField0_ = (bitField0_ & ~0x00000008);
                    } else {
                        // A non-empty list is first made a private copy, then appended to, so
                        // other's list is never written.
                        ensureIdParamsIsMutable();
                        idParams_.addAll(other.idParams_);
                    }
                    onChanged();
                }
            } else {
                if (!other.idParams_.isEmpty()) {
                    // An empty field builder is discarded in favour of the shared list. A new
                    // field builder is recreated only when alwaysUseFieldBuilders requires one.
                    if (idParamsBuilder_.isEmpty()) {
                        idParamsBuilder_.dispose();
                        idParamsBuilder_ = null;
                        idParams_ = other.idParams_;
                        bitField0_ = (bitField0_ & ~0x00000008);
                        idParamsBuilder_ =
                                GroupId.alwaysUseFieldBuilders ? getIdParamsFieldBuilder() : null;
                    } else {
                        idParamsBuilder_.addAllMessages(other.idParams_);
                    }
                }
            }
            // An absent rule in other leaves this builder's rule untouched.
            if (other.hasRule()) {
                mergeRule(other.getRule());
            }
            // Unknown fields from other are combined with this builder's, so unrecognised fields
            // on both sides are kept.
            this.mergeUnknownFields(other.unknownFields);
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            // Runs the same checks as the message's isInitialized but caches nothing, because the
            // builder's contents can change between calls.
            if (!hasIdType()) {
                return false;
            }
            for (int i = 0; i < getIdParamsCount(); i++) {
                if (!getIdParams(i).isInitialized()) {
                    return false;
                }
            }
            if (hasRule()) {
                if (!getRule().isInitialized()) {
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
            GroupId parsedMessage = null;
            try {
                // Parses a complete message first and then merges it in one step.
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // On a parse error the partial message read so far is still merged by the finally
                // block. The exception is then rethrown, unwrapped to its IOException cause when
                // it has one.
                parsedMessage = (GroupId) e.getUnfinishedMessage();
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }
        /**
         * Builder presence bits: 0x1 id, 0x2 idType, 0x4 idClass, 0x8 idParams list privately
         * mutable, 0x10 rule.
         */
        private int bitField0_;

        /**
         * Uses the same String-or-ByteString storage as the message field, starting as an empty
         * String.
         */
        private Object id_ = "";
        /**
         * <code>optional string id = 1;</code>
         * @return Whether the id field is set.
         */
        public boolean hasId() {
            return ((bitField0_ & 0x00000001) != 0);
        }
        /**
         * <code>optional string id = 1;</code>
         * @return The id.
         */
        public String getId() {
            // Decodes and caches as GroupId.getId does, with the branches in the opposite order.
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
         * <code>optional string id = 1;</code>
         * @return The bytes for id.
         */
        public ByteString
        getIdBytes() {
            // Caches the encoded form as in GroupId.getIdBytes.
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
         * <code>optional string id = 1;</code>
         * @param value The id to set.
         * @return This builder for chaining.
         */
        public Builder setId(
                String value) {
            // Null is rejected. To unset the field use clearId, which also clears the presence
            // bit.
            if (value == null) { throw new NullPointerException(); }
            id_ = value;
            bitField0_ |= 0x00000001;
            onChanged();
            return this;
        }
        /**
         * <code>optional string id = 1;</code>
         * @return This builder for chaining.
         */
        public Builder clearId() {
            // Restores the default instance's empty value and clears presence, so build leaves id
            // out of the output.
            id_ = getDefaultInstance().getId();
            bitField0_ = (bitField0_ & ~0x00000001);
            onChanged();
            return this;
        }
        /**
         * <code>optional string id = 1;</code>
         * @param value The bytes for id to set.
         * @return This builder for chaining.
         */
        public Builder setIdBytes(
                ByteString value) {
            if (value == null) { throw new NullPointerException(); }
            // Stores the bytes unchecked; only a later getId decodes them.
            id_ = value;
            bitField0_ |= 0x00000001;
            onChanged();
            return this;
        }

        /**
         * Holds the raw enum number and is 0 while unset.
         */
        private int idType_ = 0;
        /**
         * <code>optional .com.pelvanix.plan.GroupIDType idType = 2;</code>
         * @return Whether the idType field is set.
         */
        @Override public boolean hasIdType() {
            return ((bitField0_ & 0x00000002) != 0);
        }
        /**
         * <code>optional .com.pelvanix.plan.GroupIDType idType = 2;</code>
         * @return The idType.
         */
        @Override
        public GroupIDType getIdType() {
            @SuppressWarnings("deprecation")
            GroupIDType result = GroupIDType.valueOf(idType_);
            return result == null ? GroupIDType.ID_STATIC : result;
        }
        /**
         * <code>optional .com.pelvanix.plan.GroupIDType idType = 2;</code>
         * @param value The idType to set.
         * @return This builder for chaining.
         */
        public Builder setIdType(GroupIDType value) {
            // Stores value.getNumber(), so only numbers the enum defines arrive through this path.
            // Unmappable wire numbers reach unknown fields instead.
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000002;
            idType_ = value.getNumber();
            onChanged();
            return this;
        }
        /**
         * <code>optional .com.pelvanix.plan.GroupIDType idType = 2;</code>
         * @return This builder for chaining.
         */
        public Builder clearIdType() {
            // Resets the number to 0 along with clearing presence, which makes build fail until
            // idType is set again.
            bitField0_ = (bitField0_ & ~0x00000002);
            idType_ = 0;
            onChanged();
            return this;
        }

        /**
         * Uses the same storage and setter pattern as id_, for field 3.
         */
        private Object idClass_ = "";
        /**
         * <code>optional string idClass = 3;</code>
         * @return Whether the idClass field is set.
         */
        public boolean hasIdClass() {
            return ((bitField0_ & 0x00000004) != 0);
        }
        /**
         * <code>optional string idClass = 3;</code>
         * @return The idClass.
         */
        public String getIdClass() {
            Object ref = idClass_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    idClass_ = s;
                }
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <code>optional string idClass = 3;</code>
         * @return The bytes for idClass.
         */
        public ByteString
        getIdClassBytes() {
            Object ref = idClass_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                idClass_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <code>optional string idClass = 3;</code>
         * @param value The idClass to set.
         * @return This builder for chaining.
         */
        public Builder setIdClass(
                String value) {
            // Null is rejected, as in setId; clearIdClass unsets the field.
            if (value == null) { throw new NullPointerException(); }
            idClass_ = value;
            bitField0_ |= 0x00000004;
            onChanged();
            return this;
        }
        /**
         * <code>optional string idClass = 3;</code>
         * @return This builder for chaining.
         */
        public Builder clearIdClass() {
            // Restores the default empty value and clears bit 0x4.
            idClass_ = getDefaultInstance().getIdClass();
            bitField0_ = (bitField0_ & ~0x00000004);
            onChanged();
            return this;
        }
        /**
         * <code>optional string idClass = 3;</code>
         * @param value The bytes for idClass to set.
         * @return This builder for chaining.
         */
        public Builder setIdClassBytes(
                ByteString value) {
            if (value == null) { throw new NullPointerException(); }
            idClass_ = value;
            bitField0_ |= 0x00000004;
            onChanged();
            return this;
        }

        /**
         * Starts as the shared immutable empty list. While bit 0x8 is clear, the list must be
         * copied before any change.
         */
        private List<KeyValueDO> idParams_ =
                Collections.emptyList();
        private void ensureIdParamsIsMutable() {
            // Copies into an ArrayList once and sets 0x8, and later calls see the bit and do
            // nothing. Each mutating list method below calls this first, which keeps shared or
            // frozen lists from being written.
            if (!((bitField0_ & 0x00000008) != 0)) {
                idParams_ = new ArrayList<KeyValueDO>(idParams_);
                bitField0_ |= 0x00000008;
            }
        }

        /**
         * Once getIdParamsFieldBuilder creates it, this builder owns the elements and idParams_
         * becomes null. Every accessor therefore branches on which of the two is active.
         */
        private RepeatedFieldBuilderV3<
                KeyValueDO, KeyValueDO.Builder, KeyValueDOOrBuilder> idParamsBuilder_;

        /**
         * <code>repeated .com.pelvanix.common.KeyValueDO idParams = 4;</code>
         */
        public List<KeyValueDO> getIdParamsList() {
            // Without a field builder, returns a read-only view, so callers cannot change the list
            // through it.
            if (idParamsBuilder_ == null) {
                return Collections.unmodifiableList(idParams_);
            } else {
                return idParamsBuilder_.getMessageList();
            }
        }
        /**
         * <code>repeated .com.pelvanix.common.KeyValueDO idParams = 4;</code>
         */
        public int getIdParamsCount() {
            if (idParamsBuilder_ == null) {
                return idParams_.size();
            } else {
                // Once the field builder exists, it is the only source of the count.
                return idParamsBuilder_.getCount();
            }
        }
        /**
         * <code>repeated .com.pelvanix.common.KeyValueDO idParams = 4;</code>
         */
        public KeyValueDO getIdParams(int index) {
            if (idParamsBuilder_ == null) {
                return idParams_.get(index);
            } else {
                return idParamsBuilder_.getMessage(index);
            }
        }
        /**
         * <code>repeated .com.pelvanix.common.KeyValueDO idParams = 4;</code>
         */
        public Builder setIdParams(
                int index, KeyValueDO value) {
            // Replaces the element at an existing index; an index outside 0..count-1 throws.
            if (idParamsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureIdParamsIsMutable();
                idParams_.set(index, value);
                onChanged();
            } else {
                idParamsBuilder_.setMessage(index, value);
            }
            return this;
        }
        /**
         * <code>repeated .com.pelvanix.common.KeyValueDO idParams = 4;</code>
         */
        public Builder setIdParams(
                int index, KeyValueDO.Builder builderForValue) {
            if (idParamsBuilder_ == null) {
                // The element is built at call time, so later edits to builderForValue do not
                // reach this list.
                ensureIdParamsIsMutable();
                idParams_.set(index, builderForValue.build());
                onChanged();
            } else {
                idParamsBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }
        /**
         * <code>repeated .com.pelvanix.common.KeyValueDO idParams = 4;</code>
         */
        public Builder addIdParams(KeyValueDO value) {
            // Appends at the end; a null element is rejected before the list is touched.
            if (idParamsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureIdParamsIsMutable();
                idParams_.add(value);
                onChanged();
            } else {
                idParamsBuilder_.addMessage(value);
            }
            return this;
        }
        /**
         * <code>repeated .com.pelvanix.common.KeyValueDO idParams = 4;</code>
         */
        public Builder addIdParams(
                int index, KeyValueDO value) {
            // Inserts before the given index, shifting later elements up; the index may equal the
            // count to append.
            if (idParamsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureIdParamsIsMutable();
                idParams_.add(index, value);
                onChanged();
            } else {
                idParamsBuilder_.addMessage(index, value);
            }
            return this;
        }
        /**
         * <code>repeated .com.pelvanix.common.KeyValueDO idParams = 4;</code>
         */
        public Builder addIdParams(
                KeyValueDO.Builder builderForValue) {
            // Builds builderForValue right away and appends the result, the same as addIdParams
            // with a message.
            if (idParamsBuilder_ == null) {
                ensureIdParamsIsMutable();
                idParams_.add(builderForValue.build());
                onChanged();
            } else {
                idParamsBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }
        /**
         * <code>repeated .com.pelvanix.common.KeyValueDO idParams = 4;</code>
         */
        public Builder addIdParams(
                int index, KeyValueDO.Builder builderForValue) {
            if (idParamsBuilder_ == null) {
                ensureIdParamsIsMutable();
                idParams_.add(index, builderForValue.build());
                onChanged();
            } else {
                idParamsBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
        }
        /**
         * <code>repeated .com.pelvanix.common.KeyValueDO idParams = 4;</code>
         */
        public Builder addAllIdParams(
                Iterable<? extends KeyValueDO> values) {
            if (idParamsBuilder_ == null) {
                // The list is made mutable first; the library helper then appends each value and
                // rejects null elements.
                ensureIdParamsIsMutable();
                AbstractMessageLite.Builder.addAll(
                        values, idParams_);
                onChanged();
            } else {
                idParamsBuilder_.addAllMessages(values);
            }
            return this;
        }
        /**
         * <code>repeated .com.pelvanix.common.KeyValueDO idParams = 4;</code>
         */
        public Builder clearIdParams() {
            // Goes back to the shared empty list and clears the mutable bit, or empties an
            // existing field builder in place.
            if (idParamsBuilder_ == null) {
                idParams_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000008);
                onChanged();
            } else {
                idParamsBuilder_.clear();
            }
            return this;
        }
        /**
         * <code>repeated .com.pelvanix.common.KeyValueDO idParams = 4;</code>
         */
        public Builder removeIdParams(int index) {
            // Removes one element and shifts later ones down; the index must exist.
            if (idParamsBuilder_ == null) {
                ensureIdParamsIsMutable();
                idParams_.remove(index);
                onChanged();
            } else {
                idParamsBuilder_.remove(index);
            }
            return this;
        }
        /**
         * <code>repeated .com.pelvanix.common.KeyValueDO idParams = 4;</code>
         */
        public KeyValueDO.Builder getIdParamsBuilder(
                int index) {
            // Switches this builder to the field builder for good, then returns an editable
            // builder for one element. Edits to it show up in the next build.
            return getIdParamsFieldBuilder().getBuilder(index);
        }
        /**
         * <code>repeated .com.pelvanix.common.KeyValueDO idParams = 4;</code>
         */
        public KeyValueDOOrBuilder getIdParamsOrBuilder(
                int index) {
            if (idParamsBuilder_ == null) {
                // Returns the stored element directly when no field builder exists.
                return idParams_.get(index);  } else {
                return idParamsBuilder_.getMessageOrBuilder(index);
            }
        }
        /**
         * <code>repeated .com.pelvanix.common.KeyValueDO idParams = 4;</code>
         */
        public List<? extends KeyValueDOOrBuilder>
        getIdParamsOrBuilderList() {
            // With a field builder, element builders may be returned in place of messages, which
            // is why the element type is OrBuilder.
            if (idParamsBuilder_ != null) {
                return idParamsBuilder_.getMessageOrBuilderList();
            } else {
                return Collections.unmodifiableList(idParams_);
            }
        }
        /**
         * <code>repeated .com.pelvanix.common.KeyValueDO idParams = 4;</code>
         */
        public KeyValueDO.Builder addIdParamsBuilder() {
            // Appends a default KeyValueDO and returns its builder so the caller can fill it in.
            return getIdParamsFieldBuilder().addBuilder(
                    KeyValueDO.getDefaultInstance());
        }
        /**
         * <code>repeated .com.pelvanix.common.KeyValueDO idParams = 4;</code>
         */
        public KeyValueDO.Builder addIdParamsBuilder(
                int index) {
            // Inserts a default element before index and returns its builder.
            return getIdParamsFieldBuilder().addBuilder(
                    index, KeyValueDO.getDefaultInstance());
        }
        /**
         * <code>repeated .com.pelvanix.common.KeyValueDO idParams = 4;</code>
         */
        public List<KeyValueDO.Builder>
        getIdParamsBuilderList() {
            // Also switches to the field builder, then exposes one builder per element.
            return getIdParamsFieldBuilder().getBuilderList();
        }
        private RepeatedFieldBuilderV3<
                KeyValueDO, KeyValueDO.Builder, KeyValueDOOrBuilder>
        getIdParamsFieldBuilder() {
            // Hands the current list and its mutable flag to a RepeatedFieldBuilderV3, which takes
            // over storage. idParams_ is nulled because the field builder is now the only store.
            if (idParamsBuilder_ == null) {
                idParamsBuilder_ = new RepeatedFieldBuilderV3<
                        KeyValueDO, KeyValueDO.Builder, KeyValueDOOrBuilder>(
                        idParams_,
                        ((bitField0_ & 0x00000008) != 0),
                        getParentForChildren(),
                        isClean());
                idParams_ = null;
            }
            return idParamsBuilder_;
        }

        /**
         * Uses the same dual storage as idParams: rule_ while ruleBuilder_ is null, and
         * ruleBuilder_ alone after it is created.
         */
        private QualificationRule rule_;
        private SingleFieldBuilderV3<
                QualificationRule, QualificationRule.Builder, QualificationRuleOrBuilder> ruleBuilder_;
        /**
         * <code>optional .com.pelvanix.model.QualificationRule rule = 5;</code>
         * @return Whether the rule field is set.
         */
        public boolean hasRule() {
            // Checks the builder's own bit 0x10, not 0x8 as in the built message.
            return ((bitField0_ & 0x00000010) != 0);
        }
        /**
         * <code>optional .com.pelvanix.model.QualificationRule rule = 5;</code>
         * @return The rule.
         */
        public QualificationRule getRule() {
            // Falls back to the default QualificationRule when nothing has been stored.
            if (ruleBuilder_ == null) {
                return rule_ == null ? QualificationRule.getDefaultInstance() : rule_;
            } else {
                return ruleBuilder_.getMessage();
            }
        }
        /**
         * <code>optional .com.pelvanix.model.QualificationRule rule = 5;</code>
         */
        public Builder setRule(QualificationRule value) {
            // Sets the presence bit in both branches, after the value is stored.
            if (ruleBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                rule_ = value;
                onChanged();
            } else {
                ruleBuilder_.setMessage(value);
            }
            bitField0_ |= 0x00000010;
            return this;
        }
        /**
         * <code>optional .com.pelvanix.model.QualificationRule rule = 5;</code>
         */
        public Builder setRule(
                QualificationRule.Builder builderForValue) {
            if (ruleBuilder_ == null) {
                // Builds the given builder right away, so later edits to it are not seen here.
                rule_ = builderForValue.build();
                onChanged();
            } else {
                ruleBuilder_.setMessage(builderForValue.build());
            }
            bitField0_ |= 0x00000010;
            return this;
        }
        /**
         * <code>optional .com.pelvanix.model.QualificationRule rule = 5;</code>
         */
        public Builder mergeRule(QualificationRule value) {
            if (ruleBuilder_ == null) {
                // When a non-default rule is already present, value's set fields are merged over
                // it; otherwise value replaces rule_. For example, merging R into a builder with
                // no rule leaves rule_ referring to R itself.
                if (((bitField0_ & 0x00000010) != 0) &&
                        rule_ != null &&
                        rule_ != QualificationRule.getDefaultInstance()) {
                    rule_ = QualificationRule.newBuilder(rule_).mergeFrom(value).buildPartial();
                } else {
                    rule_ = value;
                }
                onChanged();
            } else {
                ruleBuilder_.mergeFrom(value);
            }
            bitField0_ |= 0x00000010;
            return this;
        }
        /**
         * <code>optional .com.pelvanix.model.QualificationRule rule = 5;</code>
         */
        public Builder clearRule() {
            // Drops the stored rule or empties the field builder, then clears bit 0x10, so build
            // leaves rule out.
            if (ruleBuilder_ == null) {
                rule_ = null;
                onChanged();
            } else {
                ruleBuilder_.clear();
            }
            bitField0_ = (bitField0_ & ~0x00000010);
            return this;
        }
        /**
         * <code>optional .com.pelvanix.model.QualificationRule rule = 5;</code>
         */
        public QualificationRule.Builder getRuleBuilder() {
            // Marks rule present before handing out the nested builder, so even an untouched
            // nested builder makes build include rule.
            bitField0_ |= 0x00000010;
            onChanged();
            return getRuleFieldBuilder().getBuilder();
        }
        /**
         * <code>optional .com.pelvanix.model.QualificationRule rule = 5;</code>
         */
        public QualificationRuleOrBuilder getRuleOrBuilder() {
            if (ruleBuilder_ != null) {
                // Prefers the field builder's live view when one exists, so edits in progress are
                // visible.
                return ruleBuilder_.getMessageOrBuilder();
            } else {
                return rule_ == null ?
                        QualificationRule.getDefaultInstance() : rule_;
            }
        }
        /**
         * <code>optional .com.pelvanix.model.QualificationRule rule = 5;</code>
         */
        private SingleFieldBuilderV3<
                QualificationRule, QualificationRule.Builder, QualificationRuleOrBuilder>
        getRuleFieldBuilder() {
            // Seeds the field builder with the current rule, or the default when none is set.
            // rule_ is then nulled because the field builder now holds it.
            if (ruleBuilder_ == null) {
                ruleBuilder_ = new SingleFieldBuilderV3<
                        QualificationRule, QualificationRule.Builder, QualificationRuleOrBuilder>(
                        getRule(),
                        getParentForChildren(),
                        isClean());
                rule_ = null;
            }
            return ruleBuilder_;
        }
        @Override
        public final Builder setUnknownFields(
                final UnknownFieldSet unknownFields) {
            // Overridden only to keep the Builder return type and to make the method final.
            return super.setUnknownFields(unknownFields);
        }

        @Override
        public final Builder mergeUnknownFields(
                final UnknownFieldSet unknownFields) {
            return super.mergeUnknownFields(unknownFields);
        }

    }

    /**
     * A shared empty message used by getDefaultInstance, newBuilder and the clearId and
     * clearIdClass methods. mergeFrom recognises it to skip work.
     */
    private static final GroupId DEFAULT_INSTANCE;
    static {
        // Built once when the class loads, through the no-arg constructor, so all presence bits
        // are clear.
        DEFAULT_INSTANCE = new GroupId();
    }

    public static GroupId getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Every static parse path ends in the private parsing constructor through parsePartialFrom.
     * Initialization checks happen afterwards, only in AbstractParser's non-partial methods.
     */
    @Deprecated public static final Parser<GroupId>
            PARSER = new AbstractParser<GroupId>() {
        @Override
        public GroupId parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Partial parse: the message is returned without checking that idType is set.
            return new GroupId(input, extensionRegistry);
        }
    };

    /**
     * Gives access to the same PARSER instance without using the deprecated field.
     */
    public static Parser<GroupId> parser() {
        return PARSER;
    }

    @Override
    public Parser<GroupId> getParserForType() {
        // Lets code holding only a message instance parse more messages of the same type.
        return PARSER;
    }

    @Override
    public GroupId getDefaultInstanceForType() {
        // Returns the shared empty message for this type, so toBuilder on it yields a fresh
        // builder.
        return DEFAULT_INSTANCE;
    }

}
