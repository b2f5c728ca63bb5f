/*
 * Models a protobuf message with a required label, repeated idRef strings, repeated GroupId and
 * Membership entries, an optional ObjectType and an optional FilterDef, and converts it to and
 * from the wire format. Bytes enter through PARSER, which runs the private stream constructor; the
 * result is frozen and read through getters, while writeTo and getSerializedSize walk the same
 * fields in field-number order. Changes go through the nested Builder, whose setters track
 * presence and list ownership in a bit mask and whose buildPartial copies that state into a new
 * message, remapping the bits. The message uses bits 0x1, 0x2 and 0x4 for label, object type and
 * filter; the Builder uses 0x1, 0x8 and 0x10, with 0x2, 0x4 and 0x20 marking lists it owns.
 * build() refuses a message without a label.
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
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.LazyStringList;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;
import com.pelvanix.model.protobufs.ObjectType;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * After construction, instances change only through the cached String or ByteString form of the
 * label and the memoized size, hash and initialization results.
 */
public final class GroupCriteria extends GeneratedMessageV3
    implements GroupCriteriaOrBuilder {
  private static final long serialVersionUID = 0L;
  // Use GroupCriteria.newBuilder() to construct.
  private GroupCriteria(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }

  /**
   * Creates the empty form: no presence bits, shared immutable empty lists and enum number 0.
   * DEFAULT_INSTANCE is created through this constructor.
   */
  private GroupCriteria() {
    label_ = "";
    idRef_ = LazyStringArrayList.EMPTY;
    id_ = Collections.emptyList();
    groupObjectType_ = 0;
    membership_ = Collections.emptyList();
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(UnusedPrivateParameter unused) {
    // Gives the protobuf runtime a fresh empty instance rather than the shared DEFAULT_INSTANCE.
    return new GroupCriteria();
  }

  @Override
  public final UnknownFieldSet getUnknownFields() {
    return this.unknownFields;
  }

  /**
   * Parses one message by reading tags until readTag returns 0 at end of input, or until
   * parseUnknownField reports an end-group tag. Repeated fields get a fresh ArrayList only on
   * their first occurrence, tracked in mutable_bitField0_, which borrows the Builder's bit
   * positions 0x2, 0x4 and 0x20 rather than the message's own.
   */
  private GroupCriteria(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    // A null registry is rejected up front instead of failing midway through a nested message.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        int tag = input.readTag();
        // Each tag is the field number shifted left by three, or'd with the wire type. Label is
        // field 1 with length-delimited type 2, so (1 << 3) | 2 = 10; the enum is field 4 with
        // varint type 0, so 4 << 3 = 32.
        switch (tag) {
          case 0:
            done = true;
            break;
          case 10:
            {
              // The raw bytes are kept without UTF-8 validation; getLabel decodes them later and
              // caches the String only if they turn out valid.
              ByteString bs = input.readBytes();
              bitField0_ |= 0x00000001;
              label_ = bs;
              break;
            }
          case 18:
            {
              ByteString bs = input.readBytes();
              // Only the first idRef entry replaces the shared empty list; later entries append to
              // the list created here.
              if (!((mutable_bitField0_ & 0x00000002) != 0)) {
                idRef_ = new LazyStringArrayList();
                mutable_bitField0_ |= 0x00000002;
              }
              idRef_.add(bs);
              break;
            }
          case 26:
            {
              if (!((mutable_bitField0_ & 0x00000004) != 0)) {
                id_ = new ArrayList<GroupId>();
                mutable_bitField0_ |= 0x00000004;
              }
              id_.add(input.readMessage(GroupId.PARSER, extensionRegistry));
              break;
            }
          case 32:
            {
              // A number with no ObjectType constant is not dropped: it goes into unknownFields
              // under field 4, so writing the message out keeps it, while hasGroupObjectType stays
              // false.
              int rawValue = input.readEnum();
              @SuppressWarnings("deprecation")
              ObjectType value = ObjectType.valueOf(rawValue);
              if (value == null) {
                unknownFields.mergeVarintField(4, rawValue);
              } else {
                bitField0_ |= 0x00000002;
                groupObjectType_ = rawValue;
              }
              break;
            }
          case 42:
            {
              // If field 5 appears more than once, each later copy is merged into the value read
              // so far through FilterDef's builder instead of replacing it.
              FilterDef.Builder subBuilder = null;
              if (((bitField0_ & 0x00000004) != 0)) {
                subBuilder = filterDef_.toBuilder();
              }
              filterDef_ = input.readMessage(FilterDef.PARSER, extensionRegistry);
              if (subBuilder != null) {
                subBuilder.mergeFrom(filterDef_);
                filterDef_ = subBuilder.buildPartial();
              }
              bitField0_ |= 0x00000004;
              break;
            }
          case 50:
            {
              if (!((mutable_bitField0_ & 0x00000020) != 0)) {
                membership_ = new ArrayList<Membership>();
                mutable_bitField0_ |= 0x00000020;
              }
              membership_.add(input.readMessage(Membership.PARSER, extensionRegistry));
              break;
            }
          default:
            {
              // Fields this class does not declare are kept in unknownFields; parseUnknownField
              // returns false on an end-group tag, which ends the loop.
              if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // The partly filled message travels with the exception, so Builder.mergeFrom can still merge
      // what was read before the failure.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Plain I/O failures are wrapped the same way, so every parse error leaves this constructor
      // as InvalidProtocolBufferException.
      throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and failure alike: lists created during this parse are wrapped read-only
      // and the unknown fields are built, so an unfinished message carried by an exception has the
      // same read-only lists as a complete one.
      if (((mutable_bitField0_ & 0x00000002) != 0)) {
        idRef_ = idRef_.getUnmodifiableView();
      }
      if (((mutable_bitField0_ & 0x00000004) != 0)) {
        id_ = Collections.unmodifiableList(id_);
      }
      if (((mutable_bitField0_ & 0x00000020) != 0)) {
        membership_ = Collections.unmodifiableList(membership_);
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }

  public static final Descriptors.Descriptor getDescriptor() {
    return PlanProtos.internal_static_com_pelvanix_plan_GroupCriteria_descriptor;
  }

  @Override
  protected FieldAccessorTable internalGetFieldAccessorTable() {
    return PlanProtos.internal_static_com_pelvanix_plan_GroupCriteria_fieldAccessorTable
        .ensureFieldAccessorsInitialized(GroupCriteria.class, Builder.class);
  }

  /**
   * Presence bits of the built message: 0x1 label, 0x2 groupObjectType, 0x4 filterDef. Repeated
   * fields have no bit; an empty list means absent.
   */
  private int bitField0_;
  public static final int LABEL_FIELD_NUMBER = 1;

  @SuppressWarnings("serial")
  private volatile Object label_;

  @Override
  public boolean hasLabel() {
    return ((bitField0_ & 0x00000001) != 0);
  }

  @Override
  public String getLabel() {
    // A String is returned as is. Bytes are decoded on every call until they prove valid UTF-8;
    // only then is the decoded String cached, so invalid bytes stay intact for getLabelBytes and
    // writeTo.
    Object ref = label_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        label_ = s;
      }
      return s;
    }
  }

  @Override
  public ByteString getLabelBytes() {
    // Encodes a String label once and caches the ByteString, so later calls and serialisation
    // reuse the encoded bytes.
    Object ref = label_;
    if (ref instanceof String) {
      ByteString b = ByteString.copyFromUtf8((String) ref);
      label_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int IDREF_FIELD_NUMBER = 2;

  @SuppressWarnings("serial")
  private LazyStringList idRef_;

  /**
   * Returns the backing list itself; after parsing it is either a read-only view or the shared
   * empty list, and buildPartial hands over only read-only views.
   */
  public ProtocolStringList getIdRefList() {
    return idRef_;
  }

  public int getIdRefCount() {
    return idRef_.size();
  }

  public String getIdRef(int index) {
    return idRef_.get(index);
  }

  public ByteString getIdRefBytes(int index) {
    return idRef_.getByteString(index);
  }

  public static final int ID_FIELD_NUMBER = 3;

  @SuppressWarnings("serial")
  private List<GroupId> id_;

  @Override
  public List<GroupId> getIdList() {
    return id_;
  }

  @Override
  public List<? extends GroupIdOrBuilder> getIdOrBuilderList() {
    return id_;
  }

  @Override
  public int getIdCount() {
    return id_.size();
  }

  @Override
  public GroupId getId(int index) {
    return id_.get(index);
  }

  @Override
  public GroupIdOrBuilder getIdOrBuilder(int index) {
    return id_.get(index);
  }

  public static final int GROUPOBJECTTYPE_FIELD_NUMBER = 4;
  /**
   * Keeps the wire number rather than the enum constant, so equals, hashCode and writeTo work on
   * exactly the number stored.
   */
  private int groupObjectType_ = 0;

  @Override
  public boolean hasGroupObjectType() {
    return ((bitField0_ & 0x00000002) != 0);
  }

  @Override
  public ObjectType getGroupObjectType() {
    // If the stored number has no ObjectType constant, NONE is returned instead of null.
    ObjectType result = ObjectType.valueOf(groupObjectType_);
    return result == null ? ObjectType.NONE : result;
  }

  public static final int FILTERDEF_FIELD_NUMBER = 5;
  private FilterDef filterDef_;

  @Override
  public boolean hasFilterDef() {
    return ((bitField0_ & 0x00000004) != 0);
  }

  @Override
  public FilterDef getFilterDef() {
    // An unset filter reads as FilterDef's default instance, never null; hasFilterDef is the only
    // way to tell unset from empty.
    return filterDef_ == null ? FilterDef.getDefaultInstance() : filterDef_;
  }

  @Override
  public FilterDefOrBuilder getFilterDefOrBuilder() {
    return filterDef_ == null ? FilterDef.getDefaultInstance() : filterDef_;
  }

  public static final int MEMBERSHIP_FIELD_NUMBER = 6;

  @SuppressWarnings("serial")
  private List<Membership> membership_;

  @Override
  public List<Membership> getMembershipList() {
    return membership_;
  }

  @Override
  public List<? extends MembershipOrBuilder> getMembershipOrBuilderList() {
    return membership_;
  }

  @Override
  public int getMembershipCount() {
    return membership_.size();
  }

  @Override
  public Membership getMembership(int index) {
    return membership_.get(index);
  }

  @Override
  public MembershipOrBuilder getMembershipOrBuilder(int index) {
    return membership_.get(index);
  }

  /**
   * Cache for isInitialized: -1 not yet checked, 0 missing required data, 1 complete. The cache
   * holds because the fields it inspects do not change after construction.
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

    // Label is the only field checked for presence; each nested GroupId, the filter when present
    // and each Membership are checked through their own isInitialized.
    if (!hasLabel()) {
      memoizedIsInitialized = 0;
      return false;
    }
    for (int i = 0; i < getIdCount(); i++) {
      if (!getId(i).isInitialized()) {
        memoizedIsInitialized = 0;
        return false;
      }
    }
    if (hasFilterDef()) {
      if (!getFilterDef().isInitialized()) {
        memoizedIsInitialized = 0;
        return false;
      }
    }
    for (int i = 0; i < getMembershipCount(); i++) {
      if (!getMembership(i).isInitialized()) {
        memoizedIsInitialized = 0;
        return false;
      }
    }
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output) throws IOException {
    // Fields are written in field-number order, then unknown fields, which include any
    // unrecognised enum numbers the parser stored under field 4.
    if (((bitField0_ & 0x00000001) != 0)) {
      // writeString accepts label_ in either its String or ByteString form, so no conversion is
      // forced before writing.
      GeneratedMessageV3.writeString(output, 1, label_);
    }
    for (int i = 0; i < idRef_.size(); i++) {
      GeneratedMessageV3.writeString(output, 2, idRef_.getRaw(i));
    }
    for (int i = 0; i < id_.size(); i++) {
      output.writeMessage(3, id_.get(i));
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeEnum(4, groupObjectType_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      output.writeMessage(5, getFilterDef());
    }
    for (int i = 0; i < membership_.size(); i++) {
      output.writeMessage(6, membership_.get(i));
    }
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize starts at -1; the first computed size is stored so later calls return at once.
    int size = memoizedSize;
    if (size != -1) {
      return size;
    }

    size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      size += GeneratedMessageV3.computeStringSize(1, label_);
    }
    {
      // Tags for idRef are counted separately: field 2 with wire type 2 gives tag 18, which fits
      // one varint byte, hence one byte per entry. For entries "ab" and "c", data is (1+2)+(1+1) =
      // 5 bytes plus 2 tag bytes, 7 in all.
      int dataSize = 0;
      for (int i = 0; i < idRef_.size(); i++) {
        dataSize += computeStringSizeNoTag(idRef_.getRaw(i));
      }
      size += dataSize;
      size += 1 * getIdRefList().size();
    }
    for (int i = 0; i < id_.size(); i++) {
      size += CodedOutputStream.computeMessageSize(3, id_.get(i));
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += CodedOutputStream.computeEnumSize(4, groupObjectType_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      size += CodedOutputStream.computeMessageSize(5, getFilterDef());
    }
    for (int i = 0; i < membership_.size(); i++) {
      size += CodedOutputStream.computeMessageSize(6, membership_.get(i));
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
    // A message of another type is left to the base class's descriptor-based comparison.
    if (!(obj instanceof GroupCriteria)) {
      return super.equals(obj);
    }
    GroupCriteria other = (GroupCriteria) obj;

    if (hasLabel() != other.hasLabel()) return false;
    if (hasLabel()) {
      if (!getLabel().equals(other.getLabel())) return false;
    }
    if (!getIdRefList().equals(other.getIdRefList())) return false;
    if (!getIdList().equals(other.getIdList())) return false;
    if (hasGroupObjectType() != other.hasGroupObjectType()) return false;
    if (hasGroupObjectType()) {
      // Compares the raw enum numbers, not the constants returned by getGroupObjectType.
      if (groupObjectType_ != other.groupObjectType_) return false;
    }
    if (hasFilterDef() != other.hasFilterDef()) return false;
    if (hasFilterDef()) {
      if (!getFilterDef().equals(other.getFilterDef())) return false;
    }
    if (!getMembershipList().equals(other.getMembershipList())) return false;
    // Unknown fields count, so messages carrying different unrecognised data are unequal even when
    // every declared field matches.
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // A memoizedHashCode of 0 means the hash has not been computed yet.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Each present field mixes in its field number before its value, so the same value in
    // different fields hashes differently; absent fields and empty lists add nothing.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasLabel()) {
      hash = (37 * hash) + LABEL_FIELD_NUMBER;
      hash = (53 * hash) + getLabel().hashCode();
    }
    if (getIdRefCount() > 0) {
      hash = (37 * hash) + IDREF_FIELD_NUMBER;
      hash = (53 * hash) + getIdRefList().hashCode();
    }
    if (getIdCount() > 0) {
      hash = (37 * hash) + ID_FIELD_NUMBER;
      hash = (53 * hash) + getIdList().hashCode();
    }
    if (hasGroupObjectType()) {
      hash = (37 * hash) + GROUPOBJECTTYPE_FIELD_NUMBER;
      hash = (53 * hash) + groupObjectType_;
    }
    if (hasFilterDef()) {
      hash = (37 * hash) + FILTERDEF_FIELD_NUMBER;
      hash = (53 * hash) + getFilterDef().hashCode();
    }
    if (getMembershipCount() > 0) {
      hash = (37 * hash) + MEMBERSHIP_FIELD_NUMBER;
      hash = (53 * hash) + getMembershipList().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Each parseFrom overload hands the input to PARSER, whose parseFrom throws if the parsed
   * message lacks the required label.
   */
  public static GroupCriteria parseFrom(ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }

  public static GroupCriteria parseFrom(
      ByteBuffer data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }

  public static GroupCriteria parseFrom(ByteString data) throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }

  public static GroupCriteria parseFrom(
      ByteString data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }

  public static GroupCriteria parseFrom(byte[] data) throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }

  public static GroupCriteria parseFrom(
      byte[] data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }

  /**
   * The stream overloads report read failures as IOException rather than wrapping them in
   * InvalidProtocolBufferException.
   */
  public static GroupCriteria parseFrom(InputStream input) throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }

  public static GroupCriteria parseFrom(
      InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }

  /**
   * Reads a varint length prefix first and then only that many bytes, so several messages can
   * follow one another on one stream.
   */
  public static GroupCriteria parseDelimitedFrom(InputStream input) throws IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
  }

  public static GroupCriteria parseDelimitedFrom(
      InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }

  public static GroupCriteria parseFrom(CodedInputStream input) throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }

  public static GroupCriteria parseFrom(
      CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() {
    return newBuilder();
  }

  public static Builder newBuilder() {
    // Starts from the default instance, for which toBuilder returns a blank Builder.
    return DEFAULT_INSTANCE.toBuilder();
  }

  public static Builder newBuilder(GroupCriteria prototype) {
    // Copies prototype's fields into a blank Builder through mergeFrom, so its lists are shared
    // until the Builder first edits them.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }

  @Override
  public Builder toBuilder() {
    // The default instance skips mergeFrom because it has no fields to copy.
    return this == DEFAULT_INSTANCE ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(BuilderParent parent) {
    // A Builder with a parent reports its changes upward, which is how this message is edited as a
    // nested field inside another builder.
    Builder builder = new Builder(parent);
    return builder;
  }

  /**
   * Each list is held either directly, copy-on-write with a bit marking when the Builder owns a
   * private copy, or, once a nested builder is requested, by a RepeatedFieldBuilderV3 that takes
   * over and nulls the plain field. Only one of the two is live at a time, and every accessor
   * checks which.
   */
  public static final class Builder extends GeneratedMessageV3.Builder<Builder>
      implements GroupCriteriaOrBuilder {
    public static final Descriptors.Descriptor getDescriptor() {
      return PlanProtos.internal_static_com_pelvanix_plan_GroupCriteria_descriptor;
    }

    @Override
    protected FieldAccessorTable internalGetFieldAccessorTable() {
      return PlanProtos.internal_static_com_pelvanix_plan_GroupCriteria_fieldAccessorTable
          .ensureFieldAccessorsInitialized(GroupCriteria.class, Builder.class);
    }

    // Construct using com.pelvanix.plan.GroupCriteria.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }

    /**
     * When the runtime's alwaysUseFieldBuilders flag is on, all three nested field builders are
     * created at once, so the plain-list branches are never taken.
     */
    private void maybeForceBuilderInitialization() {
      if (GroupCriteria.alwaysUseFieldBuilders) {
        getIdFieldBuilder();
        getFilterDefFieldBuilder();
        getMembershipFieldBuilder();
      }
    }

    @Override
    public Builder clear() {
      super.clear();
      // Each field returns to its default and its bit is dropped; a list held by a field builder
      // is emptied in place, so that field builder stays the live store.
      label_ = "";
      bitField0_ = (bitField0_ & ~0x00000001);
      idRef_ = LazyStringArrayList.EMPTY;
      bitField0_ = (bitField0_ & ~0x00000002);
      if (idBuilder_ == null) {
        id_ = Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000004);
      } else {
        idBuilder_.clear();
      }
      groupObjectType_ = 0;
      bitField0_ = (bitField0_ & ~0x00000008);
      if (filterDefBuilder_ == null) {
        filterDef_ = null;
      } else {
        filterDefBuilder_.clear();
      }
      // The filter's presence bit is cleared on both branches, whereas the id and membership
      // ownership bits are cleared only when the plain list is reset.
      bitField0_ = (bitField0_ & ~0x00000010);
      if (membershipBuilder_ == null) {
        membership_ = Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000020);
      } else {
        membershipBuilder_.clear();
      }
      return this;
    }

    @Override
    public Descriptors.Descriptor getDescriptorForType() {
      return PlanProtos.internal_static_com_pelvanix_plan_GroupCriteria_descriptor;
    }

    @Override
    public GroupCriteria getDefaultInstanceForType() {
      return GroupCriteria.getDefaultInstance();
    }

    @Override
    public GroupCriteria build() {
      GroupCriteria result = buildPartial();
      // A Builder without a label fails here with an UninitializedMessageException; buildPartial
      // returns the message without this check.
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public GroupCriteria buildPartial() {
      GroupCriteria result = new GroupCriteria(this);
      // Builder bits are remapped into the message's layout: 0x1 stays 0x1, 0x8 for the object
      // type becomes 0x2 and 0x10 for the filter becomes 0x4. The list ownership bits 0x2, 0x4 and
      // 0x20 are not carried over.
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        to_bitField0_ |= 0x00000001;
      }
      result.label_ = label_;
      // Hands the list over read-only and drops the ownership bit, so the next edit on this
      // Builder copies the list instead of changing the message just built. After build() followed
      // by addIdRef, the built message still holds only its old entries.
      if (((bitField0_ & 0x00000002) != 0)) {
        idRef_ = idRef_.getUnmodifiableView();
        bitField0_ = (bitField0_ & ~0x00000002);
      }
      result.idRef_ = idRef_;
      if (idBuilder_ == null) {
        if (((bitField0_ & 0x00000004) != 0)) {
          id_ = Collections.unmodifiableList(id_);
          bitField0_ = (bitField0_ & ~0x00000004);
        }
        result.id_ = id_;
      } else {
        result.id_ = idBuilder_.build();
      }
      if (((from_bitField0_ & 0x00000008) != 0)) {
        to_bitField0_ |= 0x00000002;
      }
      result.groupObjectType_ = groupObjectType_;
      if (((from_bitField0_ & 0x00000010) != 0)) {
        // The filter is copied only when its bit is set; otherwise result.filterDef_ stays null
        // and reads as FilterDef's default.
        result.filterDef_ = filterDefBuilder_ == null ? filterDef_ : filterDefBuilder_.build();
        to_bitField0_ |= 0x00000004;
      }
      if (membershipBuilder_ == null) {
        if (((bitField0_ & 0x00000020) != 0)) {
          membership_ = Collections.unmodifiableList(membership_);
          bitField0_ = (bitField0_ & ~0x00000020);
        }
        result.membership_ = membership_;
      } else {
        result.membership_ = membershipBuilder_.build();
      }
      result.bitField0_ = to_bitField0_;
      // onBuilt marks this Builder as built, so its next change notifies any parent builder again.
      onBuilt();
      return result;
    }

    @Override
    public Builder clone() {
      return super.clone();
    }

    @Override
    public Builder setField(
        Descriptors.FieldDescriptor field, Object value) {
      return super.setField(field, value);
    }

    @Override
    public Builder clearField(Descriptors.FieldDescriptor field) {
      return super.clearField(field);
    }

    @Override
    public Builder clearOneof(Descriptors.OneofDescriptor oneof) {
      return super.clearOneof(oneof);
    }

    @Override
    public Builder setRepeatedField(
        Descriptors.FieldDescriptor field, int index, Object value) {
      return super.setRepeatedField(field, index, value);
    }

    @Override
    public Builder addRepeatedField(
        Descriptors.FieldDescriptor field, Object value) {
      return super.addRepeatedField(field, value);
    }

    @Override
    public Builder mergeFrom(Message other) {
      // A GroupCriteria takes the typed path below; any other message goes through the runtime's
      // descriptor-based merge.
      if (other instanceof GroupCriteria) {
        return mergeFrom((GroupCriteria) other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(GroupCriteria other) {
      // Merging the default instance is skipped because it would add nothing.
      if (other == GroupCriteria.getDefaultInstance()) {
        return this;
      }
      // Singular fields set in other overwrite ours; unset ones in other leave ours unchanged.
      if (other.hasLabel()) {
        bitField0_ |= 0x00000001;
        label_ = other.label_;
        onChanged();
      }
      // Lists append. When ours is empty, other's read-only list is shared and our ownership bit
      // cleared, so a later edit copies it first; otherwise ours is made private and other's
      // entries are added after our own.
      if (!other.idRef_.isEmpty()) {
        if (idRef_.isEmpty()) {
          idRef_ = other.idRef_;
          bitField0_ = (bitField0_ & ~0x00000002);
        } else {
          ensureIdRefIsMutable();
          idRef_.addAll(other.idRef_);
        }
        onChanged();
      }
      if (idBuilder_ == null) {
        if (!other.id_.isEmpty()) {
          if (id_.isEmpty()) {
            id_ = other.id_;
            bitField0_ = (bitField0_ & ~0x00000004);
          } else {
            ensureIdIsMutable();
            id_.addAll(other.id_);
          }
          onChanged();
        }
      } else {
        if (!other.id_.isEmpty()) {
          // An empty field builder is discarded so other's list can be shared directly; a field
          // builder is created again only when alwaysUseFieldBuilders requires it.
          if (idBuilder_.isEmpty()) {
            idBuilder_.dispose();
            idBuilder_ = null;
            id_ = other.id_;
            bitField0_ = (bitField0_ & ~0x00000004);
            idBuilder_ =
                GroupCriteria.alwaysUseFieldBuilders ? getIdFieldBuilder() : null;
          } else {
            idBuilder_.addAllMessages(other.id_);
          }
        }
      }
      if (other.hasGroupObjectType()) {
        setGroupObjectType(other.getGroupObjectType());
      }
      if (other.hasFilterDef()) {
        // The filter is combined through mergeFilterDef rather than replaced.
        mergeFilterDef(other.getFilterDef());
      }
      if (membershipBuilder_ == null) {
        if (!other.membership_.isEmpty()) {
          if (membership_.isEmpty()) {
            membership_ = other.membership_;
            bitField0_ = (bitField0_ & ~0x00000020);
          } else {
            ensureMembershipIsMutable();
            membership_.addAll(other.membership_);
          }
          onChanged();
        }
      } else {
        if (!other.membership_.isEmpty()) {
          if (membershipBuilder_.isEmpty()) {
            membershipBuilder_.dispose();
            membershipBuilder_ = null;
            membership_ = other.membership_;
            bitField0_ = (bitField0_ & ~0x00000020);
            membershipBuilder_ =
                GroupCriteria.alwaysUseFieldBuilders
                    ? getMembershipFieldBuilder()
                    : null;
          } else {
            membershipBuilder_.addAllMessages(other.membership_);
          }
        }
      }
      // Unknown fields from other are merged into ours, so unrecognised data survives the merge.
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      // Applies the same required-label and nested checks as the message's isInitialized, but
      // without memoizing, since the Builder can still change.
      if (!hasLabel()) {
        return false;
      }
      for (int i = 0; i < getIdCount(); i++) {
        if (!getId(i).isInitialized()) {
          return false;
        }
      }
      if (hasFilterDef()) {
        if (!getFilterDef().isInitialized()) {
          return false;
        }
      }
      for (int i = 0; i < getMembershipCount(); i++) {
        if (!getMembership(i).isInitialized()) {
          return false;
        }
      }
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      // Parses a whole message first and then merges it, so fields already in this Builder combine
      // with the input by mergeFrom's rules.
      GroupCriteria parsedMessage = null;
      try {
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // On a parse error the partial message is still merged by the finally block before the
        // error, or the IOException that caused it, is rethrown.
        parsedMessage = (GroupCriteria) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        // Merge whatever was read, even when parsing stopped part way.
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }

    /**
     * Builder bits: 0x1 label set, 0x2 idRef list owned, 0x4 id list owned, 0x8 object type set,
     * 0x10 filter set, 0x20 membership list owned.
     */
    private int bitField0_;

    private Object label_ = "";

    public boolean hasLabel() {
      return ((bitField0_ & 0x00000001) != 0);
    }

    /**
     * Same caching as the message's getLabel: bytes become a cached String only when they are
     * valid UTF-8.
     */
    public String getLabel() {
      Object ref = label_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          label_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }

    public ByteString getLabelBytes() {
      Object ref = label_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8((String) ref);
        label_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Only null is rejected; any other String marks the label present.
     */
    public Builder setLabel(String value) {
      if (value == null) {
        throw new NullPointerException();
      }
      label_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }

    public Builder clearLabel() {
      // Resets to the default instance's label and clears the bit, so build() fails until a label
      // is set again.
      label_ = getDefaultInstance().getLabel();
      bitField0_ = (bitField0_ & ~0x00000001);
      onChanged();
      return this;
    }

    /**
     * Bytes are stored as given without UTF-8 validation; getLabel decodes them later.
     */
    public Builder setLabelBytes(ByteString value) {
      if (value == null) {
        throw new NullPointerException();
      }
      label_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }

    private LazyStringList idRef_ = LazyStringArrayList.EMPTY;

    /**
     * Copy-on-write: the first edit copies the current list, which may be shared or read-only,
     * into a new LazyStringArrayList and sets bit 0x2 so later edits reuse that copy.
     */
    private void ensureIdRefIsMutable() {
      if (!((bitField0_ & 0x00000002) != 0)) {
        idRef_ = new LazyStringArrayList(idRef_);
        bitField0_ |= 0x00000002;
      }
    }

    public ProtocolStringList getIdRefList() {
      // Returns a read-only view, so callers cannot edit the Builder's list except through its
      // setters.
      return idRef_.getUnmodifiableView();
    }

    public int getIdRefCount() {
      return idRef_.size();
    }

    public String getIdRef(int index) {
      return idRef_.get(index);
    }

    public ByteString getIdRefBytes(int index) {
      return idRef_.getByteString(index);
    }

    public Builder setIdRef(int index, String value) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureIdRefIsMutable();
      idRef_.set(index, value);
      onChanged();
      return this;
    }

    public Builder addIdRef(String value) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureIdRefIsMutable();
      idRef_.add(value);
      onChanged();
      return this;
    }

    /**
     * Makes the list private first, then adds the values through the runtime helper
     * AbstractMessageLite.Builder.addAll.
     */
    public Builder addAllIdRef(Iterable<String> values) {
      ensureIdRefIsMutable();
      AbstractMessageLite.Builder.addAll(values, idRef_);
      onChanged();
      return this;
    }

    public Builder clearIdRef() {
      // Points back at the shared empty list and drops ownership, so the next add makes a fresh
      // copy.
      idRef_ = LazyStringArrayList.EMPTY;
      bitField0_ = (bitField0_ & ~0x00000002);
      onChanged();
      return this;
    }

    public Builder addIdRefBytes(ByteString value) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureIdRefIsMutable();
      idRef_.add(value);
      onChanged();
      return this;
    }

    private List<GroupId> id_ = Collections.emptyList();

    private void ensureIdIsMutable() {
      if (!((bitField0_ & 0x00000004) != 0)) {
        id_ = new ArrayList<GroupId>(id_);
        bitField0_ |= 0x00000004;
      }
    }

    private RepeatedFieldBuilderV3<
            GroupId, GroupId.Builder, GroupIdOrBuilder>
        idBuilder_;

    /**
     * In plain mode this returns a read-only wrapper of id_; in field-builder mode it returns the
     * field builder's current messages.
     */
    public List<GroupId> getIdList() {
      if (idBuilder_ == null) {
        return Collections.unmodifiableList(id_);
      } else {
        return idBuilder_.getMessageList();
      }
    }

    public int getIdCount() {
      if (idBuilder_ == null) {
        return id_.size();
      } else {
        return idBuilder_.getCount();
      }
    }

    public GroupId getId(int index) {
      if (idBuilder_ == null) {
        return id_.get(index);
      } else {
        return idBuilder_.getMessage(index);
      }
    }

    /**
     * Both modes replace the entry at index; in plain mode null is rejected here, while in
     * field-builder mode the value goes to RepeatedFieldBuilderV3 as given.
     */
    public Builder setId(int index, GroupId value) {
      if (idBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureIdIsMutable();
        id_.set(index, value);
        onChanged();
      } else {
        idBuilder_.setMessage(index, value);
      }
      return this;
    }

    /**
     * The given builder is built immediately, so later changes to it do not reach this list.
     */
    public Builder setId(int index, GroupId.Builder builderForValue) {
      if (idBuilder_ == null) {
        ensureIdIsMutable();
        id_.set(index, builderForValue.build());
        onChanged();
      } else {
        idBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }

    public Builder addId(GroupId value) {
      if (idBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureIdIsMutable();
        id_.add(value);
        onChanged();
      } else {
        idBuilder_.addMessage(value);
      }
      return this;
    }

    public Builder addId(int index, GroupId value) {
      if (idBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureIdIsMutable();
        id_.add(index, value);
        onChanged();
      } else {
        idBuilder_.addMessage(index, value);
      }
      return this;
    }

    public Builder addId(GroupId.Builder builderForValue) {
      if (idBuilder_ == null) {
        ensureIdIsMutable();
        id_.add(builderForValue.build());
        onChanged();
      } else {
        idBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }

    public Builder addId(int index, GroupId.Builder builderForValue) {
      if (idBuilder_ == null) {
        ensureIdIsMutable();
        id_.add(index, builderForValue.build());
        onChanged();
      } else {
        idBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }

    public Builder addAllId(Iterable<? extends GroupId> values) {
      if (idBuilder_ == null) {
        ensureIdIsMutable();
        AbstractMessageLite.Builder.addAll(values, id_);
        onChanged();
      } else {
        idBuilder_.addAllMessages(values);
      }
      return this;
    }

    /**
     * In field-builder mode the field builder is emptied rather than dropped, so idBuilder_ stays
     * the live store.
     */
    public Builder clearId() {
      if (idBuilder_ == null) {
        id_ = Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000004);
        onChanged();
      } else {
        idBuilder_.clear();
      }
      return this;
    }

    public Builder removeId(int index) {
      if (idBuilder_ == null) {
        ensureIdIsMutable();
        id_.remove(index);
        onChanged();
      } else {
        idBuilder_.remove(index);
      }
      return this;
    }

    /**
     * Switches the id field to field-builder mode for the rest of this Builder's life: from then
     * on id_ is null and every id accessor goes through idBuilder_.
     */
    public GroupId.Builder getIdBuilder(int index) {
      return getIdFieldBuilder().getBuilder(index);
    }

    public GroupIdOrBuilder getIdOrBuilder(int index) {
      if (idBuilder_ == null) {
        return id_.get(index);
      } else {
        return idBuilder_.getMessageOrBuilder(index);
      }
    }

    public List<? extends GroupIdOrBuilder> getIdOrBuilderList() {
      if (idBuilder_ != null) {
        return idBuilder_.getMessageOrBuilderList();
      } else {
        return Collections.unmodifiableList(id_);
      }
    }

    /**
     * Appends a blank GroupId and returns its builder; edits made to it appear when this Builder
     * is built.
     */
    public GroupId.Builder addIdBuilder() {
      return getIdFieldBuilder()
          .addBuilder(GroupId.getDefaultInstance());
    }

    public GroupId.Builder addIdBuilder(int index) {
      return getIdFieldBuilder()
          .addBuilder(index, GroupId.getDefaultInstance());
    }

    public List<GroupId.Builder> getIdBuilderList() {
      return getIdFieldBuilder().getBuilderList();
    }

    /**
     * Creates the field builder from the current list, passing whether bit 0x4 says the list is
     * privately owned so it knows whether to copy before editing, then nulls id_ so the old list
     * is no longer read.
     */
    private RepeatedFieldBuilderV3<
            GroupId, GroupId.Builder, GroupIdOrBuilder>
        getIdFieldBuilder() {
      if (idBuilder_ == null) {
        idBuilder_ =
            new RepeatedFieldBuilderV3<
                GroupId,
                GroupId.Builder,
                GroupIdOrBuilder>(
                id_, ((bitField0_ & 0x00000004) != 0), getParentForChildren(), isClean());
        id_ = null;
      }
      return idBuilder_;
    }

    private int groupObjectType_ = 0;

    @Override
    public boolean hasGroupObjectType() {
      // The Builder uses bit 0x8 for the object type, which buildPartial maps to the message's
      // 0x2.
      return ((bitField0_ & 0x00000008) != 0);
    }

    @Override
    public ObjectType getGroupObjectType() {
      ObjectType result = ObjectType.valueOf(groupObjectType_);
      return result == null ? ObjectType.NONE : result;
    }

    /**
     * Only named enum constants can be passed, so numbers without a constant never enter through
     * this setter.
     */
    public Builder setGroupObjectType(ObjectType value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000008;
      groupObjectType_ = value.getNumber();
      onChanged();
      return this;
    }

    /**
     * The number returns to 0 and presence is cleared, so a built message omits field 4.
     */
    public Builder clearGroupObjectType() {
      bitField0_ = (bitField0_ & ~0x00000008);
      groupObjectType_ = 0;
      onChanged();
      return this;
    }

    private FilterDef filterDef_;
    private SingleFieldBuilderV3<
            FilterDef, FilterDef.Builder, FilterDefOrBuilder>
        filterDefBuilder_;

    public boolean hasFilterDef() {
      return ((bitField0_ & 0x00000010) != 0);
    }

    public FilterDef getFilterDef() {
      if (filterDefBuilder_ == null) {
        return filterDef_ == null ? FilterDef.getDefaultInstance() : filterDef_;
      } else {
        return filterDefBuilder_.getMessage();
      }
    }

    /**
     * Replaces any earlier filter outright, unlike mergeFilterDef, which combines the two.
     */
    public Builder setFilterDef(FilterDef value) {
      if (filterDefBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        filterDef_ = value;
        onChanged();
      } else {
        filterDefBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000010;
      return this;
    }

    public Builder setFilterDef(FilterDef.Builder builderForValue) {
      if (filterDefBuilder_ == null) {
        filterDef_ = builderForValue.build();
        onChanged();
      } else {
        filterDefBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000010;
      return this;
    }

    /**
     * Merges into the existing filter only when one is set and it is not FilterDef's default
     * instance; otherwise value simply replaces it. With no filter set, mergeFilterDef(f) leaves
     * exactly f stored.
     */
    public Builder mergeFilterDef(FilterDef value) {
      if (filterDefBuilder_ == null) {
        if (((bitField0_ & 0x00000010) != 0)
            && filterDef_ != null
            && filterDef_ != FilterDef.getDefaultInstance()) {
          filterDef_ = FilterDef.newBuilder(filterDef_).mergeFrom(value).buildPartial();
        } else {
          filterDef_ = value;
        }
        onChanged();
      } else {
        filterDefBuilder_.mergeFrom(value);
      }
      bitField0_ |= 0x00000010;
      return this;
    }

    public Builder clearFilterDef() {
      if (filterDefBuilder_ == null) {
        filterDef_ = null;
        onChanged();
      } else {
        filterDefBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000010);
      return this;
    }

    /**
     * Marks the filter present even if the returned builder is never touched, and switches the
     * field to field-builder mode.
     */
    public FilterDef.Builder getFilterDefBuilder() {
      bitField0_ |= 0x00000010;
      onChanged();
      return getFilterDefFieldBuilder().getBuilder();
    }

    public FilterDefOrBuilder getFilterDefOrBuilder() {
      if (filterDefBuilder_ != null) {
        return filterDefBuilder_.getMessageOrBuilder();
      } else {
        return filterDef_ == null ? FilterDef.getDefaultInstance() : filterDef_;
      }
    }

    /**
     * Seeds the single-field builder with the current filter, or FilterDef's default when unset,
     * and nulls filterDef_ so filterDefBuilder_ alone holds the value from then on.
     */
    private SingleFieldBuilderV3<
            FilterDef, FilterDef.Builder, FilterDefOrBuilder>
        getFilterDefFieldBuilder() {
      if (filterDefBuilder_ == null) {
        filterDefBuilder_ =
            new SingleFieldBuilderV3<
                FilterDef,
                FilterDef.Builder,
                FilterDefOrBuilder>(getFilterDef(), getParentForChildren(), isClean());
        filterDef_ = null;
      }
      return filterDefBuilder_;
    }

    private List<Membership> membership_ = Collections.emptyList();

    /**
     * Same copy-on-write rule as the other lists, using ownership bit 0x20.
     */
    private void ensureMembershipIsMutable() {
      if (!((bitField0_ & 0x00000020) != 0)) {
        membership_ = new ArrayList<Membership>(membership_);
        bitField0_ |= 0x00000020;
      }
    }

    private RepeatedFieldBuilderV3<
            Membership, Membership.Builder, MembershipOrBuilder>
        membershipBuilder_;

    /**
     * Membership accessors mirror the id ones: the plain list until a Membership builder is
     * requested, then membershipBuilder_ only.
     */
    public List<Membership> getMembershipList() {
      if (membershipBuilder_ == null) {
        return Collections.unmodifiableList(membership_);
      } else {
        return membershipBuilder_.getMessageList();
      }
    }

    public int getMembershipCount() {
      if (membershipBuilder_ == null) {
        return membership_.size();
      } else {
        return membershipBuilder_.getCount();
      }
    }

    public Membership getMembership(int index) {
      if (membershipBuilder_ == null) {
        return membership_.get(index);
      } else {
        return membershipBuilder_.getMessage(index);
      }
    }

    public Builder setMembership(int index, Membership value) {
      if (membershipBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureMembershipIsMutable();
        membership_.set(index, value);
        onChanged();
      } else {
        membershipBuilder_.setMessage(index, value);
      }
      return this;
    }

    public Builder setMembership(int index, Membership.Builder builderForValue) {
      if (membershipBuilder_ == null) {
        ensureMembershipIsMutable();
        membership_.set(index, builderForValue.build());
        onChanged();
      } else {
        membershipBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }

    public Builder addMembership(Membership value) {
      if (membershipBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureMembershipIsMutable();
        membership_.add(value);
        onChanged();
      } else {
        membershipBuilder_.addMessage(value);
      }
      return this;
    }

    public Builder addMembership(int index, Membership value) {
      if (membershipBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureMembershipIsMutable();
        membership_.add(index, value);
        onChanged();
      } else {
        membershipBuilder_.addMessage(index, value);
      }
      return this;
    }

    public Builder addMembership(Membership.Builder builderForValue) {
      if (membershipBuilder_ == null) {
        ensureMembershipIsMutable();
        membership_.add(builderForValue.build());
        onChanged();
      } else {
        membershipBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }

    public Builder addMembership(int index, Membership.Builder builderForValue) {
      if (membershipBuilder_ == null) {
        ensureMembershipIsMutable();
        membership_.add(index, builderForValue.build());
        onChanged();
      } else {
        membershipBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }

    /**
     * Adds in bulk through the runtime helper in plain mode, or through the field builder
     * otherwise.
     */
    public Builder addAllMembership(Iterable<? extends Membership> values) {
      if (membershipBuilder_ == null) {
        ensureMembershipIsMutable();
        AbstractMessageLite.Builder.addAll(values, membership_);
        onChanged();
      } else {
        membershipBuilder_.addAllMessages(values);
      }
      return this;
    }

    public Builder clearMembership() {
      if (membershipBuilder_ == null) {
        membership_ = Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000020);
        onChanged();
      } else {
        membershipBuilder_.clear();
      }
      return this;
    }

    public Builder removeMembership(int index) {
      if (membershipBuilder_ == null) {
        ensureMembershipIsMutable();
        membership_.remove(index);
        onChanged();
      } else {
        membershipBuilder_.remove(index);
      }
      return this;
    }

    /**
     * Forces field-builder mode for memberships, as getIdBuilder does for ids.
     */
    public Membership.Builder getMembershipBuilder(int index) {
      return getMembershipFieldBuilder().getBuilder(index);
    }

    public MembershipOrBuilder getMembershipOrBuilder(int index) {
      if (membershipBuilder_ == null) {
        return membership_.get(index);
      } else {
        return membershipBuilder_.getMessageOrBuilder(index);
      }
    }

    public List<? extends MembershipOrBuilder> getMembershipOrBuilderList() {
      if (membershipBuilder_ != null) {
        return membershipBuilder_.getMessageOrBuilderList();
      } else {
        return Collections.unmodifiableList(membership_);
      }
    }

    public Membership.Builder addMembershipBuilder() {
      return getMembershipFieldBuilder()
          .addBuilder(Membership.getDefaultInstance());
    }

    public Membership.Builder addMembershipBuilder(int index) {
      return getMembershipFieldBuilder()
          .addBuilder(index, Membership.getDefaultInstance());
    }

    public List<Membership.Builder> getMembershipBuilderList() {
      return getMembershipFieldBuilder().getBuilderList();
    }

    /**
     * Same hand-over as getIdFieldBuilder: the list and its ownership flag go to the new field
     * builder and membership_ is nulled.
     */
    private RepeatedFieldBuilderV3<
            Membership, Membership.Builder, MembershipOrBuilder>
        getMembershipFieldBuilder() {
      if (membershipBuilder_ == null) {
        membershipBuilder_ =
            new RepeatedFieldBuilderV3<
                Membership,
                Membership.Builder,
                MembershipOrBuilder>(
                membership_,
                ((bitField0_ & 0x00000020) != 0),
                getParentForChildren(),
                isClean());
        membership_ = null;
      }
      return membershipBuilder_;
    }

    @Override
    public final Builder setUnknownFields(final UnknownFieldSet unknownFields) {
      return super.setUnknownFields(unknownFields);
    }

    @Override
    public final Builder mergeUnknownFields(final UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }
  }

  /**
   * Shared empty message returned by getDefaultInstance and used as the base of newBuilder; with
   * no label set, its isInitialized is false.
   */
  private static final GroupCriteria DEFAULT_INSTANCE;

  static {
    DEFAULT_INSTANCE = new GroupCriteria();
  }

  public static GroupCriteria getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Every parse path ends here: parsePartialFrom runs the stream constructor without checking the
   * required label, leaving that check to parseFrom or build.
   */
  @Deprecated
  public static final Parser<GroupCriteria> PARSER =
      new AbstractParser<GroupCriteria>() {
        @Override
        public GroupCriteria parsePartialFrom(
            CodedInputStream input, ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
          return new GroupCriteria(input, extensionRegistry);
        }
      };

  /**
   * Accessor for PARSER, whose field is marked deprecated.
   */
  public static Parser<GroupCriteria> parser() {
    return PARSER;
  }

  @Override
  public Parser<GroupCriteria> getParserForType() {
    return PARSER;
  }

  @Override
  public GroupCriteria getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }
}
