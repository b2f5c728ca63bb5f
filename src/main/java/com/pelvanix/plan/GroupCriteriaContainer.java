/*
 * Holds an include-or-exclude flag, two repeated string lists and a repeated list of nested
 * GroupCriteria messages, together with the Builder that assembles it, the Type enum and the
 * parser that reads it. Bytes enter through the static parseFrom overloads and reach PARSER, whose
 * parsePartialFrom runs the stream constructor. That constructor reads tags until end of input and
 * freezes each list it filled in its finally block. The Builder collects values in copy-on-write
 * lists guarded by its own bitField0_ mask and hands them to a new message in buildPartial.
 * writeTo and getSerializedSize emit fields in field-number order followed by unknown fields, and
 * size, hash code and initialization results are cached on the instance after their first
 * computation.
 */
package com.pelvanix.plan;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.LazyStringList;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolMessageEnum;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Protobuf type {@code com.pelvanix.plan.GroupCriteriaContainer}
 */
public final class GroupCriteriaContainer extends
        GeneratedMessageV3 implements
        GroupCriteriaContainerOrBuilder {
    private static final long serialVersionUID = 0L;
    /**
     * Presence mask of the built message; here only bit 0x1 is used, meaning type was set
     * explicitly or read with a known enum number, so hasType can tell an explicit INCLUDE apart
     * from the zero default.
     */
    private int bitField0_;
    /**
     * Shared empty instance returned by getDefaultInstance; newBuilder starts from it, and
     * toBuilder and Builder.mergeFrom compare against it by identity to skip copying work.
     */
    private static final GroupCriteriaContainer DEFAULT_INSTANCE;

    static {
        DEFAULT_INSTANCE = new GroupCriteriaContainer();
    }

    // Use GroupCriteriaContainer.newBuilder() to construct.
    private GroupCriteriaContainer(GeneratedMessageV3.Builder<?> builder) {
        // Called from Builder.buildPartial, which assigns every field and the presence mask
        // directly on the result after this constructor returns.
        super(builder);
    }

    /**
     * Starting values shared by DEFAULT_INSTANCE, newInstance and the parsing constructor, so a
     * field absent from the input stays an empty shared list rather than null and getters never
     * need null checks.
     */
    private GroupCriteriaContainer() {
        type_ = 0;
        propertyRef_ = LazyStringArrayList.EMPTY;
        groupCriteria_ = Collections.emptyList();
        criteriaRef_ = LazyStringArrayList.EMPTY;
    }

    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
            UnusedPrivateParameter unused) {
        // Gives the protobuf runtime a blank instance without exposing the private constructor.
        return new GroupCriteriaContainer();
    }

    @Override
    public final UnknownFieldSet
    getUnknownFields() {
        return this.unknownFields;
    }

    private GroupCriteriaContainer(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        // Runs the default constructor first so every field holds its empty value before any tag
        // is read; a field that never appears in the input keeps that value.
        this();
        // The registry is rejected when null before reading starts, since it is passed on to each
        // nested GroupCriteria parse in case 26.
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        // Records which repeated fields have been swapped for a private growable list during this
        // parse: 0x2 propertyRef, 0x4 groupCriteria, 0x8 criteriaRef. The finally block uses it to
        // freeze only those lists, while fields never seen keep the shared empty constants.
        int mutable_bitField0_ = 0;
        // Collects tags this message does not know, and enum numbers outside Type, so they are
        // kept and written back out by writeTo.
        UnknownFieldSet.Builder unknownFields =
                UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                // readTag returns 0 at end of input; any other tag is the field number shifted
                // left by three, ORed with the wire type, so field 3 as a length-delimited value
                // is 3 << 3 | 2 = 26.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    // Unrecognized tags are stored as unknown fields; parseUnknownField returns
                    // false on an end-group tag, which also stops the loop.
                    default: {
                        if (!parseUnknownField(input, unknownFields,
                                extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    }
                    // Tag 8 is field 1 as a varint (1 << 3 | 0). A raw value of 1 maps to EXCLUDE
                    // and sets bit 0x1; a raw value such as 7 has no constant, so it is kept as
                    // unknown varint field 1, hasType stays false and getType reports INCLUDE.
                    case 8: {
                        int rawValue = input.readEnum();
                        Type value = Type.valueOf(rawValue);
                        if (value == null) {
                            unknownFields.mergeVarintField(1, rawValue);
                        } else {
                            bitField0_ |= 0x00000001;
                            type_ = rawValue;
                        }
                        break;
                    }
                    // Tag 18 is field 2, length-delimited (2 << 3 | 2). The bytes are stored
                    // undecoded; the first occurrence replaces the shared empty list with a new
                    // one and later occurrences append, so repeated tags accumulate in wire order.
                    case 18: {
                        ByteString bs = input.readBytes();
                        if (!((mutable_bitField0_ & 0x00000002) != 0)) {
                            propertyRef_ = new LazyStringArrayList();
                            mutable_bitField0_ |= 0x00000002;
                        }
                        propertyRef_.add(bs);
                        break;
                    }
                    // Tag 26 is field 3; each occurrence parses one nested GroupCriteria through
                    // its own PARSER with the same registry and appends it, keeping wire order.
                    case 26: {
                        if (!((mutable_bitField0_ & 0x00000004) != 0)) {
                            groupCriteria_ = new ArrayList<GroupCriteria>();
                            mutable_bitField0_ |= 0x00000004;
                        }
                        groupCriteria_.add(
                                input.readMessage(GroupCriteria.PARSER, extensionRegistry));
                        break;
                    }
                    // Tag 34 is field 4 and is handled exactly like field 2, using bit 0x8 to
                    // replace the empty list on the first occurrence.
                    case 34: {
                        ByteString bs = input.readBytes();
                        if (!((mutable_bitField0_ & 0x00000008) != 0)) {
                            criteriaRef_ = new LazyStringArrayList();
                            mutable_bitField0_ |= 0x00000008;
                        }
                        criteriaRef_.add(bs);
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // The exception carries this partly filled message, which
            // Builder.mergeFrom(CodedInputStream) merges so fields read before the failure are not
            // lost.
            throw e.setUnfinishedMessage(this);
        } catch (java.io.IOException e) {
            // Other I/O failures are wrapped so callers of the parsing constructor see a single
            // exception type that also carries the partial message.
            throw new InvalidProtocolBufferException(
                    e).setUnfinishedMessage(this);
        } finally {
            // Runs on success and failure alike, so even the partial message attached to an
            // exception has unmodifiable lists and a finished unknown field set.
            if (((mutable_bitField0_ & 0x00000002) != 0)) {
                propertyRef_ = propertyRef_.getUnmodifiableView();
            }
            if (((mutable_bitField0_ & 0x00000004) != 0)) {
                groupCriteria_ = Collections.unmodifiableList(groupCriteria_);
            }
            if (((mutable_bitField0_ & 0x00000008) != 0)) {
                criteriaRef_ = criteriaRef_.getUnmodifiableView();
            }
            // Unknown fields are built only after the loop ends, so every unrecognized tag and
            // unknown enum value from the whole input is included.
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }

    public static final com.google.protobuf.Descriptors.Descriptor
    getDescriptor() {
        // The descriptor comes from PlanProtos; hashCode folds it in and Type.getDescriptor reads
        // its first nested enum from it.
        return PlanProtos.internal_static_com_pelvanix_plan_GroupCriteriaContainer_descriptor;
    }

    @Override
    protected GeneratedMessageV3.FieldAccessorTable
    internalGetFieldAccessorTable() {
        // The reflective accessor table is bound to this class and its Builder on first use and
        // reused afterwards.
        return PlanProtos.internal_static_com_pelvanix_plan_GroupCriteriaContainer_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        GroupCriteriaContainer.class, Builder.class);
    }

    /**
     * Protobuf enum {@code com.pelvanix.plan.GroupCriteriaContainer.Type}
     */
    public enum Type
            implements ProtocolMessageEnum {
        /**
         * <code>INCLUDE = 0;</code>
         */
        INCLUDE(0),
        /**
         * <code>EXCLUDE = 1;</code>
         */
        EXCLUDE(1),
        ;

        /**
         * <code>INCLUDE = 0;</code>
         */
        public static final int INCLUDE_VALUE = 0;
        /**
         * <code>EXCLUDE = 1;</code>
         */
        public static final int EXCLUDE_VALUE = 1;


        /**
         * Returns the wire number from value rather than ordinal(), so a reordering of the
         * constants would not change what is written.
         */
        public final int getNumber() {
            return value;
        }

        /**
         * @deprecated Use {@link #forNumber(int)} instead.
         */
        @Deprecated
        public static Type valueOf(int value) {
            return forNumber(value);
        }

        /**
         * Maps 0 and 1 to their constants and every other number to null; callers treat null as
         * unrecognized, the parser by keeping the number as an unknown field and getType by
         * falling back to INCLUDE.
         */
        public static Type forNumber(int value) {
            switch (value) {
                case 0:
                    return INCLUDE;
                case 1:
                    return EXCLUDE;
                default:
                    return null;
            }
        }

        public static Internal.EnumLiteMap<Type>
        internalGetValueMap() {
            return internalValueMap;
        }

        /**
         * Number-to-constant lookup handed to the runtime; it delegates to forNumber, so unknown
         * numbers also yield null here.
         */
        private static final Internal.EnumLiteMap<
                Type> internalValueMap =
                new Internal.EnumLiteMap<Type>() {
                    public Type findValueByNumber(int number) {
                        return Type.forNumber(number);
                    }
                };

        public final com.google.protobuf.Descriptors.EnumValueDescriptor
        getValueDescriptor() {
            // Indexes the descriptor's value list by ordinal(), which relies on the constants
            // being declared in the same order as the enum values in the descriptor.
            return getDescriptor().getValues().get(ordinal());
        }

        public final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptorForType() {
            return getDescriptor();
        }

        public static final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptor() {
            // Type is the first enum nested in the message descriptor, hence index 0.
            return GroupCriteriaContainer.getDescriptor().getEnumTypes().get(0);
        }

        /**
         * Cached once because values() returns a fresh array copy on every call.
         */
        private static final Type[] VALUES = values();

        public static Type valueOf(
                com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
            // A descriptor from another enum type is refused before its index is used; otherwise
            // the index picks the constant at the same position in VALUES.
            if (desc.getType() != getDescriptor()) {
                throw new IllegalArgumentException(
                        "EnumValueDescriptor is not for this type.");
            }
            return VALUES[desc.getIndex()];
        }

        private final int value;

        Type(int value) {
            this.value = value;
        }
    }

    public static final int TYPE_FIELD_NUMBER = 1;
    /**
     * Holds the raw enum number rather than the constant; it stays 0 unless bit 0x1 is set.
     */
    private int type_;

    /**
     * <pre>
     * whether to include or exclude the group criteria
     * </pre>
     *
     * <code>optional .com.pelvanix.plan.GroupCriteriaContainer.Type type = 1;</code>
     *
     * @return Whether the type field is set.
     */
    @Override public boolean hasType() {
        // True only when bit 0x1 is set, by the parser on a known enum number or by buildPartial
        // copying the builder's bit.
        return (bitField0_ & 0x00000001) != 0;
    }

    /**
     * <pre>
     * whether to include or exclude the group criteria
     * </pre>
     *
     * <code>optional .com.pelvanix.plan.GroupCriteriaContainer.Type type = 1;</code>
     *
     * @return The type.
     */
    @Override public Type getType() {
        // Falls back to INCLUDE when type_ has no constant; since INCLUDE is also the unset
        // default, callers must check hasType to know whether it was stated.
        Type result = Type.valueOf(type_);
        return result == null ? Type.INCLUDE: result;
    }

    public static final int PROPERTYREF_FIELD_NUMBER = 2;
    /**
     * After construction this is either the shared empty constant or an unmodifiable view, so
     * getPropertyRefList returns it without copying.
     */
    private LazyStringList propertyRef_;

    /**
     * <code>repeated string propertyRef = 2;</code>
     *
     * @return A list containing the propertyRef.
     */
    @Override public ProtocolStringList
    getPropertyRefList() {
        return propertyRef_;
    }

    /**
     * <code>repeated string propertyRef = 2;</code>
     *
     * @return The count of propertyRef.
     */
    @Override public int getPropertyRefCount() {
        return propertyRef_.size();
    }

    /**
     * <code>repeated string propertyRef = 2;</code>
     *
     * @param index The index of the element to return.
     *
     * @return The propertyRef at the given index.
     */
    @Override public String getPropertyRef(int index) {
        // Returns the element as a String, decoding stored UTF-8 bytes for entries read from the
        // wire; an index outside 0 to size minus 1 throws IndexOutOfBoundsException.
        return propertyRef_.get(index);
    }

    /**
     * <code>repeated string propertyRef = 2;</code>
     *
     * @param index The index of the string whose bytes will be returned.
     *
     * @return The bytes of the propertyRef at the given index.
     */
    @Override public com.google.protobuf.ByteString
    getPropertyRefBytes(int index) {
        // Gives the bytes form of the entry, which writeTo-style callers can use without a String
        // round trip.
        return propertyRef_.getByteString(index);
    }

    public static final int GROUPCRITERIA_FIELD_NUMBER = 3;
    /**
     * Unmodifiable after construction, so both list getters below hand out this same instance; the
     * OrBuilder variant only widens the element type.
     */
    private List<GroupCriteria> groupCriteria_;

    /**
     * <code>repeated .com.pelvanix.plan.GroupCriteria groupCriteria = 3;</code>
     */
    @Override public List<GroupCriteria> getGroupCriteriaList() {
        return groupCriteria_;
    }

    /**
     * <code>repeated .com.pelvanix.plan.GroupCriteria groupCriteria = 3;</code>
     */
    @Override
    public List<? extends GroupCriteriaOrBuilder>
    getGroupCriteriaOrBuilderList() {
        return groupCriteria_;
    }

    /**
     * <code>repeated .com.pelvanix.plan.GroupCriteria groupCriteria = 3;</code>
     */
    @Override public int getGroupCriteriaCount() {
        return groupCriteria_.size();
    }

    /**
     * <code>repeated .com.pelvanix.plan.GroupCriteria groupCriteria = 3;</code>
     */
    @Override public GroupCriteria getGroupCriteria(int index) {
        return groupCriteria_.get(index);
    }

    /**
     * <code>repeated .com.pelvanix.plan.GroupCriteria groupCriteria = 3;</code>
     */
    @Override
    public GroupCriteriaOrBuilder getGroupCriteriaOrBuilder(
            int index) {
        return groupCriteria_.get(index);
    }

    public static final int CRITERIAREF_FIELD_NUMBER = 4;
    /**
     * Behaves like propertyRef_: either the shared empty constant or an unmodifiable view once
     * construction finishes.
     */
    private LazyStringList criteriaRef_;

    /**
     * <code>repeated string criteriaRef = 4;</code>
     *
     * @return A list containing the criteriaRef.
     */
    @Override public ProtocolStringList
    getCriteriaRefList() {
        return criteriaRef_;
    }

    /**
     * <code>repeated string criteriaRef = 4;</code>
     *
     * @return The count of criteriaRef.
     */
    @Override public int getCriteriaRefCount() {
        return criteriaRef_.size();
    }

    /**
     * <code>repeated string criteriaRef = 4;</code>
     *
     * @param index The index of the element to return.
     *
     * @return The criteriaRef at the given index.
     */
    @Override public String getCriteriaRef(int index) {
        return criteriaRef_.get(index);
    }

    /**
     * <code>repeated string criteriaRef = 4;</code>
     *
     * @param index The index of the string whose bytes will be returned.
     *
     * @return The bytes of the criteriaRef at the given index.
     */
    @Override public com.google.protobuf.ByteString
    getCriteriaRefBytes(int index) {
        return criteriaRef_.getByteString(index);
    }

    /**
     * -1 means not yet computed, 0 known false, 1 known true; the answer can be cached because the
     * message does not change after construction.
     */
    private byte memoizedIsInitialized = -1;


    @Override public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) {
            return true;
        }
        if (isInitialized == 0) {
            return false;
        }

        // This message has no required fields of its own, so it is initialized exactly when each
        // nested GroupCriteria is; the first failing element ends the scan and caches 0.
        for (int i = 0; i < getGroupCriteriaCount(); i++) {
            if (!getGroupCriteria(i).isInitialized()) {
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
        // Fields are written in field-number order 1, 2, 3, 4, with type only when present;
        // unknown fields, including unrecognized enum numbers kept by the parser, follow after
        // them.
        if (((bitField0_ & 0x00000001) != 0)) {
            output.writeEnum(1, type_);
        }
        for (int i = 0; i < propertyRef_.size(); i++) {
            // getRaw yields the stored String or bytes without conversion, and writeString writes
            // either form with tag 2.
            GeneratedMessageV3.writeString(output, 2, propertyRef_.getRaw(i));
        }
        for (int i = 0; i < groupCriteria_.size(); i++) {
            output.writeMessage(3, groupCriteria_.get(i));
        }
        for (int i = 0; i < criteriaRef_.size(); i++) {
            GeneratedMessageV3.writeString(output, 4, criteriaRef_.getRaw(i));
        }
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // memoizedSize is -1 until the first call; afterwards the stored total is returned without
        // walking the fields again.
        int size = memoizedSize;
        if (size != -1) {
            return size;
        }

        size = 0;
        if (((bitField0_ & 0x00000001) != 0)) {
            // computeEnumSize includes the tag byte; EXCLUDE costs 2 bytes, tag 8 plus the varint
            // 1.
            size += CodedOutputStream
                    .computeEnumSize(1, type_);
        }
        {
            int dataSize = 0;
            for (int i = 0; i < propertyRef_.size(); i++) {
                // Each entry's length prefix plus bytes is summed without tags; since tag 18 fits
                // in one byte, one byte per entry is then added. Entries "ab" and "c" give (1 + 2)
                // + (1 + 1) = 5 data bytes plus 2 tag bytes, 7 in all.
                dataSize += computeStringSizeNoTag(propertyRef_.getRaw(i));
            }
            size += dataSize;
            size += 1 * getPropertyRefList().size();
        }
        for (int i = 0; i < groupCriteria_.size(); i++) {
            // computeMessageSize covers tag 26, the length prefix and the nested message's own
            // serialized size.
            size += CodedOutputStream
                    .computeMessageSize(3, groupCriteria_.get(i));
        }
        {
            // Same calculation as field 2; tag 34 also fits in one byte, so one byte per entry is
            // added for tags.
            int dataSize = 0;
            for (int i = 0; i < criteriaRef_.size(); i++) {
                dataSize += computeStringSizeNoTag(criteriaRef_.getRaw(i));
            }
            size += dataSize;
            size += 1 * getCriteriaRefList().size();
        }
        size += unknownFields.getSerializedSize();
        memoizedSize = size;
        return size;
    }

    @Override
    public boolean equals(final Object obj) {
        // Identity is a quick match; objects of another type are left to the superclass
        // comparison.
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof GroupCriteriaContainer)) {
            return super.equals(obj);
        }
        GroupCriteriaContainer other =
                (GroupCriteriaContainer) obj;

        // Presence is compared before value, so an explicit INCLUDE differs from an unset type
        // even though getType returns INCLUDE for both.
        if (hasType() != other.hasType()) {
            return false;
        }
        if (hasType()) {
            if (type_ != other.type_) {
                return false;
            }
        }
        // Lists compare element by element in order, so the same entries in a different order make
        // the messages unequal.
        if (!getPropertyRefList()
                .equals(other.getPropertyRefList())) {
            return false;
        }
        if (!getGroupCriteriaList()
                .equals(other.getGroupCriteriaList())) {
            return false;
        }
        if (!getCriteriaRefList()
                .equals(other.getCriteriaRefList())) {
            return false;
        }
        // Unknown fields take part in equality, so two messages differing only in unrecognized
        // tags are unequal.
        if (!unknownFields.equals(other.unknownFields)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // 0 means not yet computed; a hash that really comes out as 0 is simply recomputed each
        // time with the same result.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        // Starts at 41 and folds in the descriptor hash, then for each set or non-empty field its
        // number (times 37) and its value hash (times 53), and finally unknown fields (times 29);
        // unset type and empty lists add nothing.
        int hash = 41;
        hash = (19 * hash) + getDescriptor().hashCode();
        if (hasType()) {
            hash = (37 * hash) + TYPE_FIELD_NUMBER;
            hash = (53 * hash) + type_;
        }
        if (getPropertyRefCount() > 0) {
            hash = (37 * hash) + PROPERTYREF_FIELD_NUMBER;
            hash = (53 * hash) + getPropertyRefList().hashCode();
        }
        if (getGroupCriteriaCount() > 0) {
            hash = (37 * hash) + GROUPCRITERIA_FIELD_NUMBER;
            hash = (53 * hash) + getGroupCriteriaList().hashCode();
        }
        if (getCriteriaRefCount() > 0) {
            hash = (37 * hash) + CRITERIAREF_FIELD_NUMBER;
            hash = (53 * hash) + getCriteriaRefList().hashCode();
        }
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * Each in-memory overload delegates to PARSER, which parses and then checks initialization,
     * throwing InvalidProtocolBufferException on malformed bytes or an uninitialized nested
     * GroupCriteria.
     */
    public static GroupCriteriaContainer parseFrom(
            java.nio.ByteBuffer data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static GroupCriteriaContainer parseFrom(
            java.nio.ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static GroupCriteriaContainer parseFrom(
            com.google.protobuf.ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static GroupCriteriaContainer parseFrom(
            com.google.protobuf.ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static GroupCriteriaContainer parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static GroupCriteriaContainer parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    /**
     * Stream overloads go through parseWithIOException, so read errors from the stream can reach
     * the caller as IOException rather than a protocol exception.
     */
    public static GroupCriteriaContainer parseFrom(java.io.InputStream input)
            throws java.io.IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static GroupCriteriaContainer parseFrom(
            java.io.InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Reads a varint length prefix and then exactly that many bytes, so several messages can
     * follow one another in one stream; returns null when the stream is already at its end.
     */
    public static GroupCriteriaContainer parseDelimitedFrom(java.io.InputStream input)
            throws java.io.IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }

    public static GroupCriteriaContainer parseDelimitedFrom(
            java.io.InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static GroupCriteriaContainer parseFrom(
            CodedInputStream input)
            throws java.io.IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static GroupCriteriaContainer parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override public Builder newBuilderForType() {
        return newBuilder();
    }

    public static Builder newBuilder() {
        // DEFAULT_INSTANCE.toBuilder takes the branch that skips merging, so this yields a plain
        // empty Builder.
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static Builder newBuilder(GroupCriteriaContainer prototype) {
        // Copies the prototype's set fields into a fresh builder through mergeFrom; the prototype
        // is left unchanged.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    @Override public Builder toBuilder() {
        // The default instance holds nothing to copy, so merging is skipped for it.
        return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
            BuilderParent parent) {
        // A builder with a parent reports its changes upward through onChanged, which is how
        // nested builders tell an enclosing builder it is dirty.
        Builder builder = new Builder(parent);
        return builder;
    }

    /**
     * Protobuf type {@code com.pelvanix.plan.GroupCriteriaContainer}
     */
    public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            GroupCriteriaContainerOrBuilder {
        /**
         * Bit 0x1 records that type was set; bits 0x2, 0x4 and 0x8 mean the propertyRef,
         * groupCriteria or criteriaRef list is a private mutable copy owned by this builder. A
         * clear list bit means the list may be shared with a built message or the empty constant
         * and must be copied before editing.
         */
        private int bitField0_;

        public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
            return PlanProtos.internal_static_com_pelvanix_plan_GroupCriteriaContainer_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return PlanProtos.internal_static_com_pelvanix_plan_GroupCriteriaContainer_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            GroupCriteriaContainer.class, Builder.class);
        }

        // Construct using com.pelvanix.plan.GroupCriteriaContainer.newBuilder()
        private Builder() {
            // Sets up the nested-field builder eagerly only when the runtime flag
            // alwaysUseFieldBuilders is on; otherwise it is created on first demand.
            maybeForceBuilderInitialization();
        }

        private Builder(
                BuilderParent parent) {
            super(parent);
            maybeForceBuilderInitialization();
        }

        /**
         * Creating the field builder moves groupCriteria into builder mode, in which
         * groupCriteria_ is null.
         */
        private void maybeForceBuilderInitialization() {
            if (GeneratedMessageV3
                    .alwaysUseFieldBuilders) {
                getGroupCriteriaFieldBuilder();
            }
        }

        @Override
        public Builder clear() {
            // Each field returns to its default and its bit is cleared, so the next edit starts
            // from the shared empty constants.
            super.clear();
            type_ = 0;
            bitField0_ = (bitField0_ & ~0x00000001);
            propertyRef_ = LazyStringArrayList.EMPTY;
            bitField0_ = (bitField0_ & ~0x00000002);
            // In builder mode groupCriteria_ is null, so the field builder is cleared instead of
            // assigning a new list.
            if (groupCriteriaBuilder_ == null) {
                groupCriteria_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000004);
            } else {
                groupCriteriaBuilder_.clear();
            }
            criteriaRef_ = LazyStringArrayList.EMPTY;
            bitField0_ = (bitField0_ & ~0x00000008);
            return this;
        }

        @Override
        public com.google.protobuf.Descriptors.Descriptor
        getDescriptorForType() {
            return PlanProtos.internal_static_com_pelvanix_plan_GroupCriteriaContainer_descriptor;
        }

        @Override
        public GroupCriteriaContainer
        getDefaultInstanceForType() {
            return GroupCriteriaContainer.getDefaultInstance();
        }

        @Override
        public GroupCriteriaContainer build() {
            // Same as buildPartial plus the initialization check; a nested GroupCriteria that is
            // not initialized makes it throw, while buildPartial returns the message anyway.
            GroupCriteriaContainer result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public GroupCriteriaContainer buildPartial() {
            GroupCriteriaContainer result = new GroupCriteriaContainer(
                    this);
            // Only presence bit 0x1 carries over; the list bits are ownership flags for this
            // builder and mean nothing on a built message.
            int from_bitField0_ = bitField0_;
            int to_bitField0_ = 0;
            if (((from_bitField0_ & 0x00000001) != 0)) {
                to_bitField0_ |= 0x00000001;
            }
            // Copied regardless of presence, since type_ is 0 whenever the bit is clear.
            result.type_ = type_;
            // An owned list is wrapped as an unmodifiable view and its bit cleared, so the message
            // and builder share it; the next builder edit goes through ensurePropertyRefIsMutable,
            // copies, and leaves the built message unchanged.
            if (((bitField0_ & 0x00000002) != 0)) {
                propertyRef_ = propertyRef_.getUnmodifiableView();
                bitField0_ = (bitField0_ & ~0x00000002);
            }
            result.propertyRef_ = propertyRef_;
            // In plain mode the same hand-over applies as for propertyRef; in builder mode the
            // field builder produces the list of built nested messages.
            if (groupCriteriaBuilder_ == null) {
                if (((bitField0_ & 0x00000004) != 0)) {
                    groupCriteria_ = Collections.unmodifiableList(groupCriteria_);
                    bitField0_ = (bitField0_ & ~0x00000004);
                }
                result.groupCriteria_ = groupCriteria_;
            } else {
                // Builds each nested builder's current state into the result's list.
                result.groupCriteria_ = groupCriteriaBuilder_.build();
            }
            if (((bitField0_ & 0x00000008) != 0)) {
                criteriaRef_ = criteriaRef_.getUnmodifiableView();
                bitField0_ = (bitField0_ & ~0x00000008);
            }
            result.criteriaRef_ = criteriaRef_;
            result.bitField0_ = to_bitField0_;
            onBuilt();
            return result;
        }

        @Override
        public Builder clone() {
            // This and the following overrides only narrow the return type to Builder so calls can
            // be chained.
            return super.clone();
        }

        @Override
        public Builder setField(
                com.google.protobuf.Descriptors.FieldDescriptor field,
                Object value) {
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
        public Builder mergeFrom(Message other) {
            // Messages of this type take the field-by-field merge below; any other message goes to
            // the reflective merge of the superclass.
            if (other instanceof GroupCriteriaContainer) {
                return mergeFrom((GroupCriteriaContainer) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public Builder mergeFrom(GroupCriteriaContainer other) {
            // Merging the default instance changes nothing, so it returns before any parent
            // notification.
            if (other == GroupCriteriaContainer.getDefaultInstance()) {
                return this;
            }
            // The singular type is overwritten only when the other message set it; an unset type
            // there keeps the value already here.
            if (other.hasType()) {
                setType(other.getType());
            }
            if (!other.propertyRef_.isEmpty()) {
                // When this list is empty the other message's list is adopted by reference and the
                // ownership bit cleared, so no copy is made until the next edit; otherwise a copy
                // is taken and the other entries appended. Ours ["a"] merged with ["b", "c"]
                // becomes ["a", "b", "c"].
                if (propertyRef_.isEmpty()) {
                    propertyRef_ = other.propertyRef_;
                    bitField0_ = (bitField0_ & ~0x00000002);
                } else {
                    ensurePropertyRefIsMutable();
                    propertyRef_.addAll(other.propertyRef_);
                }
                onChanged();
            }
            // Plain mode follows the same adopt-or-append rule as propertyRef, using bit 0x4.
            if (groupCriteriaBuilder_ == null) {
                if (!other.groupCriteria_.isEmpty()) {
                    if (groupCriteria_.isEmpty()) {
                        groupCriteria_ = other.groupCriteria_;
                        bitField0_ = (bitField0_ & ~0x00000004);
                    } else {
                        ensureGroupCriteriaIsMutable();
                        groupCriteria_.addAll(other.groupCriteria_);
                    }
                    onChanged();
                }
            } else {
                // In builder mode an empty field builder is disposed and the other list adopted,
                // returning to plain mode unless alwaysUseFieldBuilders recreates the builder; a
                // non-empty one appends the other messages.
                if (!other.groupCriteria_.isEmpty()) {
                    if (groupCriteriaBuilder_.isEmpty()) {
                        groupCriteriaBuilder_.dispose();
                        groupCriteriaBuilder_ = null;
                        groupCriteria_ = other.groupCriteria_;
                        bitField0_ = (bitField0_ & ~0x00000004);
                        groupCriteriaBuilder_ =
                                GeneratedMessageV3.alwaysUseFieldBuilders
                                        ? getGroupCriteriaFieldBuilder() : null;
                    } else {
                        groupCriteriaBuilder_.addAllMessages(other.groupCriteria_);
                    }
                }
            }
            // criteriaRef follows the same adopt-or-append rule, using bit 0x8.
            if (!other.criteriaRef_.isEmpty()) {
                if (criteriaRef_.isEmpty()) {
                    criteriaRef_ = other.criteriaRef_;
                    bitField0_ = (bitField0_ & ~0x00000008);
                } else {
                    ensureCriteriaRefIsMutable();
                    criteriaRef_.addAll(other.criteriaRef_);
                }
                onChanged();
            }
            // Unknown fields from the other message are merged into this builder's set before the
            // parent is notified.
            this.mergeUnknownFields(other.unknownFields);
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            // Same rule as the message's isInitialized, but recomputed on each call because the
            // builder's contents can change.
            for (int i = 0; i < getGroupCriteriaCount(); i++) {
                if (!getGroupCriteria(i).isInitialized()) {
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
            // The stream is parsed into a separate message, then merged, so repeated fields append
            // to what this builder already holds.
            GroupCriteriaContainer parsedMessage = null;
            try {
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // On failure the partial message from the exception is kept, and unwrapIOException
                // rethrows the underlying IOException when the failure came from reading.
                parsedMessage = (GroupCriteriaContainer) e.getUnfinishedMessage();
                throw e.unwrapIOException();
            } finally {
                // Runs before the exception leaves, so fields read up to the error are merged into
                // this builder.
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }

        /**
         * Raw enum number, 0 until setType stores one.
         */
        private int type_ = 0;

        /**
         * <pre>
         * whether to include or exclude the group criteria
         * </pre>
         *
         * <code>optional .com.pelvanix.plan.GroupCriteriaContainer.Type type = 1;</code>
         *
         * @return Whether the type field is set.
         */
        @Override public boolean hasType() {
            return (bitField0_ & 0x00000001) != 0;
        }

        /**
         * <pre>
         * whether to include or exclude the group criteria
         * </pre>
         *
         * <code>optional .com.pelvanix.plan.GroupCriteriaContainer.Type type = 1;</code>
         *
         * @return The type.
         */
        @Override public Type getType() {
            // Falls back to INCLUDE for any number without a constant, matching the message's
            // getter.
            Type result = Type.valueOf(type_);
            return result == null ? Type.INCLUDE : result;
        }

        /**
         * <pre>
         * whether to include or exclude the group criteria
         * </pre>
         *
         * <code>optional .com.pelvanix.plan.GroupCriteriaContainer.Type type = 1;</code>
         *
         * @param value The type to set.
         *
         * @return This builder for chaining.
         */
        public Builder setType(Type value) {
            // Null is refused because it has no wire number; a valid value sets bit 0x1 and stores
            // its number.
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000001;
            type_ = value.getNumber();
            onChanged();
            return this;
        }

        /**
         * <pre>
         * whether to include or exclude the group criteria
         * </pre>
         *
         * <code>optional .com.pelvanix.plan.GroupCriteriaContainer.Type type = 1;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearType() {
            // Clears the presence bit and resets the number, so hasType is false and getType
            // reports INCLUDE afterwards.
            bitField0_ = (bitField0_ & ~0x00000001);
            type_ = 0;
            onChanged();
            return this;
        }

        /**
         * Starts as the shared immutable empty constant; it must not be edited in place until
         * ensurePropertyRefIsMutable has made a private copy.
         */
        private LazyStringList propertyRef_ = LazyStringArrayList.EMPTY;

        /**
         * Copy-on-write: while bit 0x2 is clear the list may be the empty constant or shared with
         * a built or merged message, so it is copied and the bit set; later calls find the bit set
         * and do nothing.
         */
        private void ensurePropertyRefIsMutable() {
            if (!((bitField0_ & 0x00000002) != 0)) {
                propertyRef_ = new LazyStringArrayList(propertyRef_);
                bitField0_ |= 0x00000002;
            }
        }

        /**
         * <code>repeated string propertyRef = 2;</code>
         *
         * @return A list containing the propertyRef.
         */
        @Override public ProtocolStringList
        getPropertyRefList() {
            // An unmodifiable view stops callers from editing the list behind the ownership bit.
            return propertyRef_.getUnmodifiableView();
        }

        /**
         * <code>repeated string propertyRef = 2;</code>
         *
         * @return The count of propertyRef.
         */
        @Override public int getPropertyRefCount() {
            return propertyRef_.size();
        }

        /**
         * <code>repeated string propertyRef = 2;</code>
         *
         * @param index The index of the element to return.
         *
         * @return The propertyRef at the given index.
         */
        @Override public String getPropertyRef(int index) {
            return propertyRef_.get(index);
        }

        /**
         * <code>repeated string propertyRef = 2;</code>
         *
         * @param index The index of the string whose bytes will be returned.
         *
         * @return The bytes of the propertyRef at the given index.
         */
        @Override public com.google.protobuf.ByteString
        getPropertyRefBytes(int index) {
            return propertyRef_.getByteString(index);
        }

        /**
         * <code>repeated string propertyRef = 2;</code>
         *
         * @param index The index to set the value at.
         * @param value The propertyRef to set.
         *
         * @return This builder for chaining.
         */
        public Builder setPropertyRef(
                int index, String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            ensurePropertyRefIsMutable();
            // Replaces an existing entry; the index must lie within the current size, otherwise
            // IndexOutOfBoundsException is thrown.
            propertyRef_.set(index, value);
            onChanged();
            return this;
        }

        /**
         * <code>repeated string propertyRef = 2;</code>
         *
         * @param value The propertyRef to add.
         *
         * @return This builder for chaining.
         */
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

        /**
         * <code>repeated string propertyRef = 2;</code>
         *
         * @param values The propertyRef to add.
         *
         * @return This builder for chaining.
         */
        public Builder addAllPropertyRef(
                Iterable<String> values) {
            ensurePropertyRefIsMutable();
            // Appends each value in iteration order after the list is made private; null elements
            // are refused as in addPropertyRef.
            AbstractMessageLite.Builder.addAll(
                    values, propertyRef_);
            onChanged();
            return this;
        }

        /**
         * <code>repeated string propertyRef = 2;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearPropertyRef() {
            // Returns to the shared empty constant and clears bit 0x2, so the next add copies
            // before writing.
            propertyRef_ = LazyStringArrayList.EMPTY;
            bitField0_ = (bitField0_ & ~0x00000002);
            onChanged();
            return this;
        }

        /**
         * <code>repeated string propertyRef = 2;</code>
         *
         * @param value The bytes of the propertyRef to add.
         *
         * @return This builder for chaining.
         */
        public Builder addPropertyRefBytes(
                com.google.protobuf.ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            ensurePropertyRefIsMutable();
            // The bytes are stored undecoded; getPropertyRef decodes them when they are read.
            propertyRef_.add(value);
            onChanged();
            return this;
        }

        /**
         * Used in plain mode only; it is set to null once getGroupCriteriaFieldBuilder takes over.
         */
        private List<GroupCriteria> groupCriteria_ =
                Collections.emptyList();

        /**
         * Same copy-on-write rule as for propertyRef, guarded by bit 0x4.
         */
        private void ensureGroupCriteriaIsMutable() {
            if (!((bitField0_ & 0x00000004) != 0)) {
                groupCriteria_ = new ArrayList<GroupCriteria>(groupCriteria_);
                bitField0_ |= 0x00000004;
            }
        }

        /**
         * Created lazily when callers ask for nested builders; once it exists, every groupCriteria
         * method routes through it instead of groupCriteria_.
         */
        private RepeatedFieldBuilderV3<
                GroupCriteria, GroupCriteria.Builder, GroupCriteriaOrBuilder> groupCriteriaBuilder_;

        /**
         * <code>repeated .com.pelvanix.plan.GroupCriteria groupCriteria = 3;</code>
         */
        @Override public List<GroupCriteria> getGroupCriteriaList() {
            if (groupCriteriaBuilder_ == null) {
                // The unmodifiable wrapper keeps callers from editing the list without going
                // through the ownership check.
                return Collections.unmodifiableList(groupCriteria_);
            } else {
                return groupCriteriaBuilder_.getMessageList();
            }
        }

        /**
         * <code>repeated .com.pelvanix.plan.GroupCriteria groupCriteria = 3;</code>
         */
        @Override public int getGroupCriteriaCount() {
            if (groupCriteriaBuilder_ == null) {
                return groupCriteria_.size();
            } else {
                return groupCriteriaBuilder_.getCount();
            }
        }

        /**
         * <code>repeated .com.pelvanix.plan.GroupCriteria groupCriteria = 3;</code>
         */
        @Override public GroupCriteria getGroupCriteria(int index) {
            if (groupCriteriaBuilder_ == null) {
                return groupCriteria_.get(index);
            } else {
                return groupCriteriaBuilder_.getMessage(index);
            }
        }

        /**
         * <code>repeated .com.pelvanix.plan.GroupCriteria groupCriteria = 3;</code>
         */
        public Builder setGroupCriteria(
                int index, GroupCriteria value) {
            // In plain mode null is refused here; in builder mode the value goes straight to the
            // field builder.
            if (groupCriteriaBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureGroupCriteriaIsMutable();
                groupCriteria_.set(index, value);
                onChanged();
            } else {
                groupCriteriaBuilder_.setMessage(index, value);
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.plan.GroupCriteria groupCriteria = 3;</code>
         */
        public Builder setGroupCriteria(
                int index, GroupCriteria.Builder builderForValue) {
            if (groupCriteriaBuilder_ == null) {
                ensureGroupCriteriaIsMutable();
                // The nested builder is built at call time, so later edits to builderForValue do
                // not reach this list, and build throws if that nested message is not initialized.
                groupCriteria_.set(index, builderForValue.build());
                onChanged();
            } else {
                groupCriteriaBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.plan.GroupCriteria groupCriteria = 3;</code>
         */
        public Builder addGroupCriteria(GroupCriteria value) {
            if (groupCriteriaBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureGroupCriteriaIsMutable();
                groupCriteria_.add(value);
                onChanged();
            } else {
                groupCriteriaBuilder_.addMessage(value);
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.plan.GroupCriteria groupCriteria = 3;</code>
         */
        public Builder addGroupCriteria(
                int index, GroupCriteria value) {
            if (groupCriteriaBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureGroupCriteriaIsMutable();
                // Inserts at index and shifts later entries right; index may equal the current
                // size to append.
                groupCriteria_.add(index, value);
                onChanged();
            } else {
                groupCriteriaBuilder_.addMessage(index, value);
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.plan.GroupCriteria groupCriteria = 3;</code>
         */
        public Builder addGroupCriteria(
                GroupCriteria.Builder builderForValue) {
            if (groupCriteriaBuilder_ == null) {
                ensureGroupCriteriaIsMutable();
                groupCriteria_.add(builderForValue.build());
                onChanged();
            } else {
                groupCriteriaBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.plan.GroupCriteria groupCriteria = 3;</code>
         */
        public Builder addGroupCriteria(
                int index, GroupCriteria.Builder builderForValue) {
            if (groupCriteriaBuilder_ == null) {
                ensureGroupCriteriaIsMutable();
                groupCriteria_.add(index, builderForValue.build());
                onChanged();
            } else {
                groupCriteriaBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.plan.GroupCriteria groupCriteria = 3;</code>
         */
        public Builder addAllGroupCriteria(
                Iterable<? extends GroupCriteria> values) {
            if (groupCriteriaBuilder_ == null) {
                ensureGroupCriteriaIsMutable();
                // Appends all values in iteration order after the list is made private.
                AbstractMessageLite.Builder.addAll(
                        values, groupCriteria_);
                onChanged();
            } else {
                groupCriteriaBuilder_.addAllMessages(values);
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.plan.GroupCriteria groupCriteria = 3;</code>
         */
        public Builder clearGroupCriteria() {
            if (groupCriteriaBuilder_ == null) {
                // Returns to the shared empty constant and clears bit 0x4.
                groupCriteria_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000004);
                onChanged();
            } else {
                groupCriteriaBuilder_.clear();
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.plan.GroupCriteria groupCriteria = 3;</code>
         */
        public Builder removeGroupCriteria(int index) {
            if (groupCriteriaBuilder_ == null) {
                ensureGroupCriteriaIsMutable();
                // Removes the entry at index and shifts later entries left.
                groupCriteria_.remove(index);
                onChanged();
            } else {
                groupCriteriaBuilder_.remove(index);
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.plan.GroupCriteria groupCriteria = 3;</code>
         */
        public GroupCriteria.Builder getGroupCriteriaBuilder(
                int index) {
            // Switches the field into builder mode and returns the nested builder at index, whose
            // later edits show up in this builder.
            return getGroupCriteriaFieldBuilder().getBuilder(index);
        }

        /**
         * <code>repeated .com.pelvanix.plan.GroupCriteria groupCriteria = 3;</code>
         */
        @Override
        public GroupCriteriaOrBuilder getGroupCriteriaOrBuilder(
                int index) {
            if (groupCriteriaBuilder_ == null) {
                return groupCriteria_.get(index);
            } else {
                return groupCriteriaBuilder_.getMessageOrBuilder(index);
            }
        }

        /**
         * <code>repeated .com.pelvanix.plan.GroupCriteria groupCriteria = 3;</code>
         */
        @Override
        public List<? extends GroupCriteriaOrBuilder>
        getGroupCriteriaOrBuilderList() {
            if (groupCriteriaBuilder_ != null) {
                return groupCriteriaBuilder_.getMessageOrBuilderList();
            } else {
                return Collections.unmodifiableList(groupCriteria_);
            }
        }

        /**
         * <code>repeated .com.pelvanix.plan.GroupCriteria groupCriteria = 3;</code>
         */
        public GroupCriteria.Builder addGroupCriteriaBuilder() {
            // Appends a default GroupCriteria and returns its builder for the caller to fill in.
            return getGroupCriteriaFieldBuilder().addBuilder(
                    GroupCriteria.getDefaultInstance());
        }

        /**
         * <code>repeated .com.pelvanix.plan.GroupCriteria groupCriteria = 3;</code>
         */
        public GroupCriteria.Builder addGroupCriteriaBuilder(
                int index) {
            // Inserts a default GroupCriteria at index and returns its builder.
            return getGroupCriteriaFieldBuilder().addBuilder(
                    index, GroupCriteria.getDefaultInstance());
        }

        /**
         * <code>repeated .com.pelvanix.plan.GroupCriteria groupCriteria = 3;</code>
         */
        public List<GroupCriteria.Builder>
        getGroupCriteriaBuilderList() {
            // Returns the nested builders in list order, switching into builder mode if needed.
            return getGroupCriteriaFieldBuilder().getBuilderList();
        }

        private RepeatedFieldBuilderV3<
                GroupCriteria, GroupCriteria.Builder, GroupCriteriaOrBuilder>
        getGroupCriteriaFieldBuilder() {
            // The current list goes to the field builder together with whether this builder owns
            // it (bit 0x4), so a shared list is copied before the field builder edits it.
            if (groupCriteriaBuilder_ == null) {
                groupCriteriaBuilder_ = new RepeatedFieldBuilderV3<
                        GroupCriteria, GroupCriteria.Builder, GroupCriteriaOrBuilder>(
                        groupCriteria_,
                        ((bitField0_ & 0x00000004) != 0),
                        getParentForChildren(),
                        isClean());
                // Setting the plain list to null leaves the field builder as the only holder of
                // the entries, which is how every accessor decides which mode it is in.
                groupCriteria_ = null;
            }
            return groupCriteriaBuilder_;
        }

        /**
         * Starts as the shared immutable empty constant and is copied by
         * ensureCriteriaRefIsMutable before the first edit.
         */
        private LazyStringList criteriaRef_ = LazyStringArrayList.EMPTY;

        /**
         * Same copy-on-write rule as for propertyRef, guarded by bit 0x8.
         */
        private void ensureCriteriaRefIsMutable() {
            if (!((bitField0_ & 0x00000008) != 0)) {
                criteriaRef_ = new LazyStringArrayList(criteriaRef_);
                bitField0_ |= 0x00000008;
            }
        }

        /**
         * <code>repeated string criteriaRef = 4;</code>
         *
         * @return A list containing the criteriaRef.
         */
        @Override public ProtocolStringList
        getCriteriaRefList() {
            // Returns an unmodifiable view so callers cannot edit the list behind the ownership
            // bit.
            return criteriaRef_.getUnmodifiableView();
        }

        /**
         * <code>repeated string criteriaRef = 4;</code>
         *
         * @return The count of criteriaRef.
         */
        @Override public int getCriteriaRefCount() {
            return criteriaRef_.size();
        }

        /**
         * <code>repeated string criteriaRef = 4;</code>
         *
         * @param index The index of the element to return.
         *
         * @return The criteriaRef at the given index.
         */
        @Override public String getCriteriaRef(int index) {
            return criteriaRef_.get(index);
        }

        /**
         * <code>repeated string criteriaRef = 4;</code>
         *
         * @param index The index of the string whose bytes will be returned.
         *
         * @return The bytes of the criteriaRef at the given index.
         */
        @Override public com.google.protobuf.ByteString
        getCriteriaRefBytes(int index) {
            return criteriaRef_.getByteString(index);
        }

        /**
         * <code>repeated string criteriaRef = 4;</code>
         *
         * @param index The index to set the value at.
         * @param value The criteriaRef to set.
         *
         * @return This builder for chaining.
         */
        public Builder setCriteriaRef(
                int index, String value) {
            // Null is refused; otherwise the list is made private and the entry at index replaced,
            // which must lie within the current size.
            if (value == null) {
                throw new NullPointerException();
            }
            ensureCriteriaRefIsMutable();
            criteriaRef_.set(index, value);
            onChanged();
            return this;
        }

        /**
         * <code>repeated string criteriaRef = 4;</code>
         *
         * @param value The criteriaRef to add.
         *
         * @return This builder for chaining.
         */
        public Builder addCriteriaRef(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            ensureCriteriaRefIsMutable();
            criteriaRef_.add(value);
            onChanged();
            return this;
        }

        /**
         * <code>repeated string criteriaRef = 4;</code>
         *
         * @param values The criteriaRef to add.
         *
         * @return This builder for chaining.
         */
        public Builder addAllCriteriaRef(
                Iterable<String> values) {
            // Appends each value in order after making the list private; null elements are
            // refused.
            ensureCriteriaRefIsMutable();
            AbstractMessageLite.Builder.addAll(
                    values, criteriaRef_);
            onChanged();
            return this;
        }

        /**
         * <code>repeated string criteriaRef = 4;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearCriteriaRef() {
            // Returns to the shared empty constant and clears bit 0x8, so the next add copies
            // first.
            criteriaRef_ = LazyStringArrayList.EMPTY;
            bitField0_ = (bitField0_ & ~0x00000008);
            onChanged();
            return this;
        }

        /**
         * <code>repeated string criteriaRef = 4;</code>
         *
         * @param value The bytes of the criteriaRef to add.
         *
         * @return This builder for chaining.
         */
        public Builder addCriteriaRefBytes(
                com.google.protobuf.ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            ensureCriteriaRefIsMutable();
            // Stores the bytes undecoded; getCriteriaRef decodes them on access.
            criteriaRef_.add(value);
            onChanged();
            return this;
        }

        @Override
        public final Builder setUnknownFields(
                final UnknownFieldSet unknownFields) {
            // Replaces the whole unknown field set, unlike mergeUnknownFields, which adds to it.
            return super.setUnknownFields(unknownFields);
        }

        @Override
        public final Builder mergeUnknownFields(
                final UnknownFieldSet unknownFields) {
            // Adds the given unknown fields to those already held, as Builder.mergeFrom does for a
            // merged message.
            return super.mergeUnknownFields(unknownFields);
        }
    }

    /**
     * Returns the shared empty instance built once in the static initializer.
     */
    public static GroupCriteriaContainer getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * parsePartialFrom runs the stream constructor and does not check initialization; the
     * parseFrom methods inherited from AbstractParser add that check.
     */
    @Deprecated public static final Parser<GroupCriteriaContainer>
            PARSER = new AbstractParser<GroupCriteriaContainer>() {
        @Override
        public GroupCriteriaContainer parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return new GroupCriteriaContainer(input, extensionRegistry);
        }
    };

    /**
     * Returns the same PARSER instance used by every parseFrom overload.
     */
    public static Parser<GroupCriteriaContainer> parser() {
        return PARSER;
    }

    @Override
    public Parser<GroupCriteriaContainer> getParserForType() {
        return PARSER;
    }

    @Override
    public GroupCriteriaContainer getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
