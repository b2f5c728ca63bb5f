/*
 * An immutable protobuf message that holds five repeated sub-message lists, with field numbers 1
 * to 5, and a mutable Builder used to assemble one. Parsing goes through PARSER, which calls the
 * stream constructor to read tags into growable lists and then freezes them. writeTo and
 * getSerializedSize walk the lists in field-number order and finish with the unknown fields. The
 * Builder holds each list either as a plain List guarded by a bit in bitField0_ or, once a nested
 * builder is requested, inside a RepeatedFieldBuilderV3, and every accessor checks which mode is
 * active. buildPartial hands its lists to the new message and clears the bits, so the next edit
 * copies the list first.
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
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Protobuf type {@code com.pelvanix.plan.AllGroupDefinition}
 */
public  final class AllGroupDefinition extends
        GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:com.pelvanix.plan.AllGroupDefinition)
        AllGroupDefinitionOrBuilder {
private static final long serialVersionUID = 0L;
  // Use AllGroupDefinition.newBuilder() to construct.
  private AllGroupDefinition(GeneratedMessageV3.Builder<?> builder) {
    // Used by buildPartial, which assigns the five list fields on the result right after this
    // constructor returns.
    super(builder);
  }
  /**
   * Gives every list the shared immutable empty list, so an instance built this way reads as five
   * empty fields without allocating anything. The stream constructor starts from this state too.
   */
  private AllGroupDefinition() {
    definition_ = java.util.Collections.emptyList();
    groupCriteria_ = java.util.Collections.emptyList();
    clause_ = java.util.Collections.emptyList();
    propertyContainer_ = java.util.Collections.emptyList();
    id_ = java.util.Collections.emptyList();
  }

  /**
   * Returns a fresh instance with all five lists empty. The parameter is ignored.
   */
  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    return new AllGroupDefinition();
  }

  /**
   * Returns the fields read from the wire that this schema does not define. writeTo emits them
   * again and equals compares them.
   */
  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  /**
   * Stream constructor behind PARSER. It reads tag by tag until end of input or an end-group tag
   * and appends each sub-message to its list in the order it arrives.
   */
  private AllGroupDefinition(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    // Fails before any byte is consumed when the registry is null.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Local mask recording which lists have been swapped from the shared empty list to a private
    // ArrayList. Bit 0x01 is field 1, 0x02 field 2, 0x04 field 3, 0x08 field 4 and 0x10 field 5.
    // The finally block reads it to decide which lists to freeze.
    int mutable_bitField0_ = 0;
    // Collects tags this schema does not know, so they survive a parse followed by a re-serialize.
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // readTag returns 0 at end of input. Otherwise the value is the field number shifted left
        // three bits, plus the wire type.
        int tag = input.readTag();

        switch (tag) {
          // Tag 0 means the input is exhausted, which ends the loop normally.
          case 0:
            done = true;
            break;
          // Any tag not matched below is stored as an unknown field, including one of these field
          // numbers sent with an unexpected wire type, because that gives a different tag value. A
          // false return, as for an end-group tag, ends the loop. Placing this label before the
          // other cases does not change which case matches.
          default: {
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
          // Tag 10 is field 1 with wire type 2 (length-delimited): 1 << 3 | 2 = 10. The first
          // occurrence replaces the immutable empty list with an ArrayList and sets bit 0x01.
          // Later occurrences only append, so entries keep their wire order.
          case 10: {
            if (!((mutable_bitField0_ & 0x00000001) != 0)) {
              definition_ = new ArrayList<GroupDefinition>();
              mutable_bitField0_ |= 0x00000001;
            }
            // readMessage reads a length prefix, then parses exactly that many bytes with the
            // element's parser. It passes the registry down so extensions inside nested messages
            // can be resolved.
            definition_.add(
                input.readMessage(GroupDefinition.PARSER, extensionRegistry));
            break;
          }
          // Tag 18 is 2 << 3 | 2, field 2 as a length-delimited message. The list is created
          // lazily in the same way and tracked by bit 0x02.
          case 18: {
            if (!((mutable_bitField0_ & 0x00000002) != 0)) {
              groupCriteria_ = new ArrayList<GroupCriteria>();
              mutable_bitField0_ |= 0x00000002;
            }
            groupCriteria_.add(
                input.readMessage(GroupCriteria.PARSER, extensionRegistry));
            break;
          }
          // Tag 26 is 3 << 3 | 2, field 3, tracked by bit 0x04.
          case 26: {
            if (!((mutable_bitField0_ & 0x00000004) != 0)) {
              clause_ = new ArrayList<Clause>();
              mutable_bitField0_ |= 0x00000004;
            }
            clause_.add(
                input.readMessage(Clause.PARSER, extensionRegistry));
            break;
          }
          // Tag 34 is 4 << 3 | 2, field 4, tracked by bit 0x08.
          case 34: {
            if (!((mutable_bitField0_ & 0x00000008) != 0)) {
              propertyContainer_ = new ArrayList<PropertyBagContainer>();
              mutable_bitField0_ |= 0x00000008;
            }
            propertyContainer_.add(
                input.readMessage(PropertyBagContainer.PARSER, extensionRegistry));
            break;
          }
          // Tag 42 is 5 << 3 | 2, field 5, tracked by bit 0x10. Like the others, an empty embedded
          // message still adds one default-valued entry.
          case 42: {
            if (!((mutable_bitField0_ & 0x00000010) != 0)) {
              id_ = new ArrayList<GroupId>();
              mutable_bitField0_ |= 0x00000010;
            }
            id_.add(
                input.readMessage(GroupId.PARSER, extensionRegistry));
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaches this partly filled instance to the exception. Builder.mergeFrom can then keep
      // whatever was read before the error.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Any other read failure is wrapped into the protobuf exception type, which also carries the
      // partial message.
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure alike. Each list that was replaced by an ArrayList is
      // wrapped unmodifiable, so neither a finished nor a partial message can be changed through
      // its getters. Lists that were never touched still hold the immutable empty list and need no
      // wrapping.
      if (((mutable_bitField0_ & 0x00000001) != 0)) {
        definition_ = java.util.Collections.unmodifiableList(definition_);
      }
      if (((mutable_bitField0_ & 0x00000002) != 0)) {
        groupCriteria_ = java.util.Collections.unmodifiableList(groupCriteria_);
      }
      if (((mutable_bitField0_ & 0x00000004) != 0)) {
        clause_ = java.util.Collections.unmodifiableList(clause_);
      }
      if (((mutable_bitField0_ & 0x00000008) != 0)) {
        propertyContainer_ = java.util.Collections.unmodifiableList(propertyContainer_);
      }
      if (((mutable_bitField0_ & 0x00000010) != 0)) {
        id_ = java.util.Collections.unmodifiableList(id_);
      }
      // The unknown fields are built here as well, so a partial message still carries every
      // unknown tag read before the failure.
      this.unknownFields = unknownFields.build();
      // A base-class step run after parsing to make any extension data immutable.
      makeExtensionsImmutable();
    }
  }
  /**
   * The schema descriptor for this message type, held in PlanProtos. Reflection-based calls on the
   * message and its builder resolve their fields through it.
   */
  public static final Descriptors.Descriptor
      getDescriptor() {
    return PlanProtos.internal_static_com_pelvanix_plan_AllGroupDefinition_descriptor;
  }

  /**
   * Binds descriptor fields to this class's accessor methods for reflective access.
   * ensureFieldAccessorsInitialized fills the table on first use, so it is ready when returned.
   */
  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return PlanProtos.internal_static_com_pelvanix_plan_AllGroupDefinition_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            AllGroupDefinition.class, AllGroupDefinition.Builder.class);
  }

  /**
   * Wire field number for definition. writeTo, getSerializedSize and hashCode use the same number.
   */
  public static final int DEFINITION_FIELD_NUMBER = 1;
  /**
   * Never null: it is the shared empty list by default, or the list assigned by the stream
   * constructor or by buildPartial.
   */
  private List<GroupDefinition> definition_;
  /**
   * <code>repeated .com.pelvanix.plan.GroupDefinition definition = 1;</code>
   */
  @Override
  public List<GroupDefinition> getDefinitionList() {
    // Returns the stored list itself, not a copy.
    return definition_;
  }
  /**
   * <code>repeated .com.pelvanix.plan.GroupDefinition definition = 1;</code>
   */
  @Override
  public List<? extends GroupDefinitionOrBuilder>
      getDefinitionOrBuilderList() {
    // The same list object, seen through the read-only interface type.
    return definition_;
  }
  /**
   * <code>repeated .com.pelvanix.plan.GroupDefinition definition = 1;</code>
   */
  @Override
  public int getDefinitionCount() {
    // Returns 0 for the default instance and for any message that had no field-1 tags.
    return definition_.size();
  }
  /**
   * <code>repeated .com.pelvanix.plan.GroupDefinition definition = 1;</code>
   */
  @Override
  public GroupDefinition getDefinition(int index) {
    // Throws IndexOutOfBoundsException when the index lies outside 0 to count minus 1.
    return definition_.get(index);
  }
  /**
   * <code>repeated .com.pelvanix.plan.GroupDefinition definition = 1;</code>
   */
  @Override
  public GroupDefinitionOrBuilder getDefinitionOrBuilder(
      int index) {
    // On a built message every element is a finished GroupDefinition, so the OrBuilder view is
    // that same object.
    return definition_.get(index);
  }

  /**
   * Wire field number for groupCriteria. It is also mixed into hashCode when the list is
   * non-empty.
   */
  public static final int GROUPCRITERIA_FIELD_NUMBER = 2;
  /**
   * Never null, and follows the same rules as definition_.
   */
  private List<GroupCriteria> groupCriteria_;
  /**
   * <code>repeated .com.pelvanix.plan.GroupCriteria groupCriteria = 2;</code>
   */
  @Override
  public List<GroupCriteria> getGroupCriteriaList() {
    // Returns the stored list directly, with no copy made.
    return groupCriteria_;
  }
  /**
   * <code>repeated .com.pelvanix.plan.GroupCriteria groupCriteria = 2;</code>
   */
  @Override
  public List<? extends GroupCriteriaOrBuilder>
      getGroupCriteriaOrBuilderList() {
    return groupCriteria_;
  }
  /**
   * <code>repeated .com.pelvanix.plan.GroupCriteria groupCriteria = 2;</code>
   */
  @Override
  public int getGroupCriteriaCount() {
    // Returns 0 when no field-2 entries were parsed or added.
    return groupCriteria_.size();
  }
  /**
   * <code>repeated .com.pelvanix.plan.GroupCriteria groupCriteria = 2;</code>
   */
  @Override
  public GroupCriteria getGroupCriteria(int index) {
    // Throws IndexOutOfBoundsException for an index outside the list.
    return groupCriteria_.get(index);
  }
  /**
   * <code>repeated .com.pelvanix.plan.GroupCriteria groupCriteria = 2;</code>
   */
  @Override
  public GroupCriteriaOrBuilder getGroupCriteriaOrBuilder(
      int index) {
    return groupCriteria_.get(index);
  }

  /**
   * Wire field number for clause, written as tag 26.
   */
  public static final int CLAUSE_FIELD_NUMBER = 3;
  /**
   * Never null; it holds the shared empty list until entries exist.
   */
  private List<Clause> clause_;
  /**
   * <code>repeated .com.pelvanix.plan.Clause clause = 3;</code>
   */
  @Override
  public List<Clause> getClauseList() {
    // Returns the stored list, not a copy.
    return clause_;
  }
  /**
   * <code>repeated .com.pelvanix.plan.Clause clause = 3;</code>
   */
  @Override
  public List<? extends ClauseOrBuilder>
      getClauseOrBuilderList() {
    return clause_;
  }
  /**
   * <code>repeated .com.pelvanix.plan.Clause clause = 3;</code>
   */
  @Override
  public int getClauseCount() {
    return clause_.size();
  }
  /**
   * <code>repeated .com.pelvanix.plan.Clause clause = 3;</code>
   */
  @Override
  public Clause getClause(int index) {
    // Throws IndexOutOfBoundsException for an index outside the list.
    return clause_.get(index);
  }
  /**
   * <code>repeated .com.pelvanix.plan.Clause clause = 3;</code>
   */
  @Override
  public ClauseOrBuilder getClauseOrBuilder(
      int index) {
    return clause_.get(index);
  }

  /**
   * Wire field number for propertyContainer, written as tag 34.
   */
  public static final int PROPERTYCONTAINER_FIELD_NUMBER = 4;
  /**
   * Never null; it holds the shared empty list until entries exist.
   */
  private List<PropertyBagContainer> propertyContainer_;
  /**
   * <code>repeated .com.pelvanix.plan.PropertyBagContainer propertyContainer = 4;</code>
   */
  @Override
  public List<PropertyBagContainer> getPropertyContainerList() {
    // Returns the stored list, not a copy.
    return propertyContainer_;
  }
  /**
   * <code>repeated .com.pelvanix.plan.PropertyBagContainer propertyContainer = 4;</code>
   */
  @Override
  public List<? extends PropertyBagContainerOrBuilder>
      getPropertyContainerOrBuilderList() {
    return propertyContainer_;
  }
  /**
   * <code>repeated .com.pelvanix.plan.PropertyBagContainer propertyContainer = 4;</code>
   */
  @Override
  public int getPropertyContainerCount() {
    return propertyContainer_.size();
  }
  /**
   * <code>repeated .com.pelvanix.plan.PropertyBagContainer propertyContainer = 4;</code>
   */
  @Override
  public PropertyBagContainer getPropertyContainer(int index) {
    // Throws IndexOutOfBoundsException for an index outside the list.
    return propertyContainer_.get(index);
  }
  /**
   * <code>repeated .com.pelvanix.plan.PropertyBagContainer propertyContainer = 4;</code>
   */
  @Override
  public PropertyBagContainerOrBuilder getPropertyContainerOrBuilder(
      int index) {
    return propertyContainer_.get(index);
  }

  /**
   * Wire field number for id, written as tag 42.
   */
  public static final int ID_FIELD_NUMBER = 5;
  /**
   * Never null; it holds the shared empty list until entries exist.
   */
  private List<GroupId> id_;
  /**
   * <code>repeated .com.pelvanix.plan.GroupId id = 5;</code>
   */
  @Override
  public List<GroupId> getIdList() {
    // Returns the stored list, not a copy.
    return id_;
  }
  /**
   * <code>repeated .com.pelvanix.plan.GroupId id = 5;</code>
   */
  @Override
  public List<? extends GroupIdOrBuilder>
      getIdOrBuilderList() {
    return id_;
  }
  /**
   * <code>repeated .com.pelvanix.plan.GroupId id = 5;</code>
   */
  @Override
  public int getIdCount() {
    return id_.size();
  }
  /**
   * <code>repeated .com.pelvanix.plan.GroupId id = 5;</code>
   */
  @Override
  public GroupId getId(int index) {
    // Throws IndexOutOfBoundsException for an index outside the list.
    return id_.get(index);
  }
  /**
   * <code>repeated .com.pelvanix.plan.GroupId id = 5;</code>
   */
  @Override
  public GroupIdOrBuilder getIdOrBuilder(
      int index) {
    return id_.get(index);
  }

  /**
   * Cache for isInitialized: -1 means not yet checked, 0 means known false and 1 means known true.
   * Caching works because the message's fields are never reassigned after construction.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    // The cache is read once into a local. Only the first call walks the elements and records the
    // answer.
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // A message counts as initialized only if every element of every list does, so the check is
    // purely recursive. It stops at the first element that fails and caches 0.
    for (int i = 0; i < getDefinitionCount(); i++) {
      if (!getDefinition(i).isInitialized()) {
        memoizedIsInitialized = 0;
        return false;
      }
    }
    for (int i = 0; i < getGroupCriteriaCount(); i++) {
      if (!getGroupCriteria(i).isInitialized()) {
        memoizedIsInitialized = 0;
        return false;
      }
    }
    for (int i = 0; i < getClauseCount(); i++) {
      if (!getClause(i).isInitialized()) {
        memoizedIsInitialized = 0;
        return false;
      }
    }
    for (int i = 0; i < getPropertyContainerCount(); i++) {
      if (!getPropertyContainer(i).isInitialized()) {
        memoizedIsInitialized = 0;
        return false;
      }
    }
    for (int i = 0; i < getIdCount(); i++) {
      if (!getId(i).isInitialized()) {
        memoizedIsInitialized = 0;
        return false;
      }
    }
    // Reached only when all five lists passed, which includes the case where all of them are
    // empty.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Writes the lists in field-number order, 1 through 5, as one length-delimited record per
    // element. For example, two definitions and one id produce tag 10 twice, then tag 42 once.
    for (int i = 0; i < definition_.size(); i++) {
      output.writeMessage(1, definition_.get(i));
    }
    for (int i = 0; i < groupCriteria_.size(); i++) {
      output.writeMessage(2, groupCriteria_.get(i));
    }
    for (int i = 0; i < clause_.size(); i++) {
      output.writeMessage(3, clause_.get(i));
    }
    for (int i = 0; i < propertyContainer_.size(); i++) {
      output.writeMessage(4, propertyContainer_.get(i));
    }
    for (int i = 0; i < id_.size(); i++) {
      output.writeMessage(5, id_.get(i));
    }
    // Unknown fields go last, after all known fields, whatever their original position on the
    // wire.
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize is -1 until first computed. After that the cached total is returned without
    // walking the lists again.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    for (int i = 0; i < definition_.size(); i++) {
      // computeMessageSize counts the tag, the length varint and the element's own bytes. For
      // example, a 3-byte element in field 1 costs 1 + 1 + 3 = 5 bytes.
      size += CodedOutputStream
        .computeMessageSize(1, definition_.get(i));
    }
    for (int i = 0; i < groupCriteria_.size(); i++) {
      size += CodedOutputStream
        .computeMessageSize(2, groupCriteria_.get(i));
    }
    for (int i = 0; i < clause_.size(); i++) {
      size += CodedOutputStream
        .computeMessageSize(3, clause_.get(i));
    }
    for (int i = 0; i < propertyContainer_.size(); i++) {
      size += CodedOutputStream
        .computeMessageSize(4, propertyContainer_.get(i));
    }
    for (int i = 0; i < id_.size(); i++) {
      size += CodedOutputStream
        .computeMessageSize(5, id_.get(i));
    }
    // Unknown fields are included, so the total matches exactly what writeTo emits.
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    // Identity shortcut, so comparing a message with itself never walks the lists.
    if (obj == this) {
     return true;
    }
    // Objects that are not this message type go to the superclass comparison instead of returning
    // false directly.
    if (!(obj instanceof AllGroupDefinition)) {
      return super.equals(obj);
    }
    AllGroupDefinition other = (AllGroupDefinition) obj;

    // Lists compare element by element and in order, so the same entries in a different order make
    // the messages unequal.
    if (!getDefinitionList()
        .equals(other.getDefinitionList())) return false;
    if (!getGroupCriteriaList()
        .equals(other.getGroupCriteriaList())) return false;
    if (!getClauseList()
        .equals(other.getClauseList())) return false;
    if (!getPropertyContainerList()
        .equals(other.getPropertyContainerList())) return false;
    if (!getIdList()
        .equals(other.getIdList())) return false;
    // Two messages with equal known fields still differ if their unknown fields differ.
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 doubles as "not computed", so a genuine hash of 0 would simply be recomputed on every
    // call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Mixes in the descriptor first. Then, for each non-empty list, it adds the field number and
    // the list's hash, using a different prime multiplier at each step. Empty lists add nothing,
    // which keeps the result consistent with equals.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    if (getDefinitionCount() > 0) {
      hash = (37 * hash) + DEFINITION_FIELD_NUMBER;
      hash = (53 * hash) + getDefinitionList().hashCode();
    }
    if (getGroupCriteriaCount() > 0) {
      hash = (37 * hash) + GROUPCRITERIA_FIELD_NUMBER;
      hash = (53 * hash) + getGroupCriteriaList().hashCode();
    }
    if (getClauseCount() > 0) {
      hash = (37 * hash) + CLAUSE_FIELD_NUMBER;
      hash = (53 * hash) + getClauseList().hashCode();
    }
    if (getPropertyContainerCount() > 0) {
      hash = (37 * hash) + PROPERTYCONTAINER_FIELD_NUMBER;
      hash = (53 * hash) + getPropertyContainerList().hashCode();
    }
    if (getIdCount() > 0) {
      hash = (37 * hash) + ID_FIELD_NUMBER;
      hash = (53 * hash) + getIdList().hashCode();
    }
    // Unknown fields are mixed in last, matching their role in equals.
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Each byte-based overload delegates to PARSER, which reports malformed data as
   * InvalidProtocolBufferException and also rejects a result that fails isInitialized.
   */
  public static AllGroupDefinition parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static AllGroupDefinition parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static AllGroupDefinition parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static AllGroupDefinition parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static AllGroupDefinition parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static AllGroupDefinition parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * parseWithIOException unwraps the protobuf exception, so a genuine read failure reaches the
   * caller as its underlying IOException.
   */
  public static AllGroupDefinition parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static AllGroupDefinition parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * The delimited variants first read a varint length, then parse exactly that many bytes, so
   * several messages can sit back to back in one stream. They return null when the stream is
   * already at its end.
   */
  public static AllGroupDefinition parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static AllGroupDefinition parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads from the stream's current position until end of input or an end-group tag.
   */
  public static AllGroupDefinition parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static AllGroupDefinition parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  /**
   * Gives the same result as newBuilder(): a builder with five empty lists.
   */
  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // Because the receiver is the default instance, toBuilder skips merging and returns a plain
    // new Builder.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(AllGroupDefinition prototype) {
    // Starts empty, then merges the prototype. Non-empty lists are shared with the prototype until
    // the builder edits them.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // Compares by identity. The default instance has nothing to copy, and any other instance is
    // merged into a new builder.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // A builder linked to a parent builder, used when this message is edited as a nested field of
    // another message's builder.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code com.pelvanix.plan.AllGroupDefinition}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:com.pelvanix.plan.AllGroupDefinition)
      AllGroupDefinitionOrBuilder {
    /**
     * Builder: the mutable counterpart that assembles the message. For each list it holds either a
     * plain List with an ownership bit in bitField0_, or a RepeatedFieldBuilderV3 once nested
     * builders have been requested. Exactly one of each pair is non-null at any time.
     */
    public static final Descriptors.Descriptor
        getDescriptor() {
      return PlanProtos.internal_static_com_pelvanix_plan_AllGroupDefinition_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return PlanProtos.internal_static_com_pelvanix_plan_AllGroupDefinition_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              AllGroupDefinition.class, AllGroupDefinition.Builder.class);
    }

    // Construct using com.pelvanix.plan.AllGroupDefinition.newBuilder()
    private Builder() {
      // Plain builders start with the five shared empty lists from the field initializers.
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      // The superclass keeps the parent link so that onChanged can pass edits upward.
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      // When alwaysUseFieldBuilders is on, every list switches to field-builder mode at once.
      // Otherwise the switch waits until a nested builder is first requested.
      if (AllGroupDefinition.alwaysUseFieldBuilders) {
        getDefinitionFieldBuilder();
        getGroupCriteriaFieldBuilder();
        getClauseFieldBuilder();
        getPropertyContainerFieldBuilder();
        getIdFieldBuilder();
      }
    }
    @Override
    public Builder clear() {
      // Resets each list. In plain mode it goes back to the shared empty list with its ownership
      // bit cleared. In field-builder mode the field builder itself is cleared, and the list stays
      // in that mode.
      super.clear();
      if (definitionBuilder_ == null) {
        definition_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000001);
      } else {
        definitionBuilder_.clear();
      }
      if (groupCriteriaBuilder_ == null) {
        groupCriteria_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000002);
      } else {
        groupCriteriaBuilder_.clear();
      }
      if (clauseBuilder_ == null) {
        clause_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000004);
      } else {
        clauseBuilder_.clear();
      }
      if (propertyContainerBuilder_ == null) {
        propertyContainer_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000008);
      } else {
        propertyContainerBuilder_.clear();
      }
      if (idBuilder_ == null) {
        id_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000010);
      } else {
        idBuilder_.clear();
      }
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return PlanProtos.internal_static_com_pelvanix_plan_AllGroupDefinition_descriptor;
    }

    @Override
    public AllGroupDefinition getDefaultInstanceForType() {
      return AllGroupDefinition.getDefaultInstance();
    }

    @Override
    public AllGroupDefinition build() {
      AllGroupDefinition result = buildPartial();
      // buildPartial has already handed the lists to the discarded result before this check. The
      // builder will therefore copy its lists before the next edit, even if this throws.
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public AllGroupDefinition buildPartial() {
      AllGroupDefinition result = new AllGroupDefinition(this);
      int from_bitField0_ = bitField0_;
      // Plain mode: the builder's own ArrayList (bit set) is wrapped unmodifiable and the bit is
      // cleared. The result and the builder then share the list, and the next builder edit copies
      // it instead of changing the built message.
      if (definitionBuilder_ == null) {
        if (((bitField0_ & 0x00000001) != 0)) {
          definition_ = java.util.Collections.unmodifiableList(definition_);
          bitField0_ = (bitField0_ & ~0x00000001);
        }
        result.definition_ = definition_;
      } else {
        // Field-builder mode: build returns the current elements as finished messages.
        result.definition_ = definitionBuilder_.build();
      }
      // Handled like definition, using ownership bit 0x02.
      if (groupCriteriaBuilder_ == null) {
        if (((bitField0_ & 0x00000002) != 0)) {
          groupCriteria_ = java.util.Collections.unmodifiableList(groupCriteria_);
          bitField0_ = (bitField0_ & ~0x00000002);
        }
        result.groupCriteria_ = groupCriteria_;
      } else {
        result.groupCriteria_ = groupCriteriaBuilder_.build();
      }
      // Handled like definition, using ownership bit 0x04.
      if (clauseBuilder_ == null) {
        if (((bitField0_ & 0x00000004) != 0)) {
          clause_ = java.util.Collections.unmodifiableList(clause_);
          bitField0_ = (bitField0_ & ~0x00000004);
        }
        result.clause_ = clause_;
      } else {
        result.clause_ = clauseBuilder_.build();
      }
      // Handled like definition, using ownership bit 0x08.
      if (propertyContainerBuilder_ == null) {
        if (((bitField0_ & 0x00000008) != 0)) {
          propertyContainer_ = java.util.Collections.unmodifiableList(propertyContainer_);
          bitField0_ = (bitField0_ & ~0x00000008);
        }
        result.propertyContainer_ = propertyContainer_;
      } else {
        result.propertyContainer_ = propertyContainerBuilder_.build();
      }
      // Handled like definition, using ownership bit 0x10.
      if (idBuilder_ == null) {
        if (((bitField0_ & 0x00000010) != 0)) {
          id_ = java.util.Collections.unmodifiableList(id_);
          bitField0_ = (bitField0_ & ~0x00000010);
        }
        result.id_ = id_;
      } else {
        result.id_ = idBuilder_.build();
      }
      // A base-class hook run after every build.
      onBuilt();
      return result;
    }

    /**
     * These overrides only call the superclass and return this Builder type, which keeps chained
     * calls typed.
     */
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
      // A message of this type takes the typed merge below. Any other Message goes through the
      // descriptor-based superclass merge.
      if (other instanceof AllGroupDefinition) {
        return mergeFrom((AllGroupDefinition)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(AllGroupDefinition other) {
      // Merging the default instance changes nothing, so the method returns at once, without even
      // marking the builder changed.
      if (other == AllGroupDefinition.getDefaultInstance()) return this;
      if (definitionBuilder_ == null) {
        // Repeated fields merge by appending: the other message's entries go after this builder's
        // entries and never replace them.
        if (!other.definition_.isEmpty()) {
          // When this list is empty, the other list is adopted by reference with the bit cleared,
          // so nothing is copied until this builder edits it. For example, merging 3 entries into
          // an empty builder shares that 3-entry list, and a later addDefinition copies it into an
          // ArrayList of 4.
          if (definition_.isEmpty()) {
            definition_ = other.definition_;
            bitField0_ = (bitField0_ & ~0x00000001);
          } else {
            // Otherwise a private copy is ensured before appending, because the current list may
            // be shared.
            ensureDefinitionIsMutable();
            definition_.addAll(other.definition_);
          }
          onChanged();
        }
      } else {
        if (!other.definition_.isEmpty()) {
          // Field-builder mode: an empty field builder is disposed of and the other list is
          // adopted as in plain mode. The field builder is recreated right away only when
          // alwaysUseFieldBuilders is set.
          if (definitionBuilder_.isEmpty()) {
            definitionBuilder_.dispose();
            definitionBuilder_ = null;
            definition_ = other.definition_;
            bitField0_ = (bitField0_ & ~0x00000001);
            definitionBuilder_ =
              AllGroupDefinition.alwaysUseFieldBuilders ?
                 getDefinitionFieldBuilder() : null;
          } else {
            // A non-empty field builder appends the other message's entries after its own.
            definitionBuilder_.addAllMessages(other.definition_);
          }
        }
      }
      if (groupCriteriaBuilder_ == null) {
        // Field 2 merges by the same rules, using bit 0x02 and groupCriteriaBuilder_.
        if (!other.groupCriteria_.isEmpty()) {
          if (groupCriteria_.isEmpty()) {
            groupCriteria_ = other.groupCriteria_;
            bitField0_ = (bitField0_ & ~0x00000002);
          } else {
            ensureGroupCriteriaIsMutable();
            groupCriteria_.addAll(other.groupCriteria_);
          }
          onChanged();
        }
      } else {
        if (!other.groupCriteria_.isEmpty()) {
          if (groupCriteriaBuilder_.isEmpty()) {
            groupCriteriaBuilder_.dispose();
            groupCriteriaBuilder_ = null;
            groupCriteria_ = other.groupCriteria_;
            bitField0_ = (bitField0_ & ~0x00000002);
            groupCriteriaBuilder_ =
              AllGroupDefinition.alwaysUseFieldBuilders ?
                 getGroupCriteriaFieldBuilder() : null;
          } else {
            groupCriteriaBuilder_.addAllMessages(other.groupCriteria_);
          }
        }
      }
      if (clauseBuilder_ == null) {
        // Field 3 merges by the same rules, using bit 0x04 and clauseBuilder_.
        if (!other.clause_.isEmpty()) {
          if (clause_.isEmpty()) {
            clause_ = other.clause_;
            bitField0_ = (bitField0_ & ~0x00000004);
          } else {
            ensureClauseIsMutable();
            clause_.addAll(other.clause_);
          }
          onChanged();
        }
      } else {
        if (!other.clause_.isEmpty()) {
          if (clauseBuilder_.isEmpty()) {
            clauseBuilder_.dispose();
            clauseBuilder_ = null;
            clause_ = other.clause_;
            bitField0_ = (bitField0_ & ~0x00000004);
            clauseBuilder_ =
              AllGroupDefinition.alwaysUseFieldBuilders ?
                 getClauseFieldBuilder() : null;
          } else {
            clauseBuilder_.addAllMessages(other.clause_);
          }
        }
      }
      if (propertyContainerBuilder_ == null) {
        // Field 4 merges by the same rules, using bit 0x08 and propertyContainerBuilder_.
        if (!other.propertyContainer_.isEmpty()) {
          if (propertyContainer_.isEmpty()) {
            propertyContainer_ = other.propertyContainer_;
            bitField0_ = (bitField0_ & ~0x00000008);
          } else {
            ensurePropertyContainerIsMutable();
            propertyContainer_.addAll(other.propertyContainer_);
          }
          onChanged();
        }
      } else {
        if (!other.propertyContainer_.isEmpty()) {
          if (propertyContainerBuilder_.isEmpty()) {
            propertyContainerBuilder_.dispose();
            propertyContainerBuilder_ = null;
            propertyContainer_ = other.propertyContainer_;
            bitField0_ = (bitField0_ & ~0x00000008);
            propertyContainerBuilder_ =
              AllGroupDefinition.alwaysUseFieldBuilders ?
                 getPropertyContainerFieldBuilder() : null;
          } else {
            propertyContainerBuilder_.addAllMessages(other.propertyContainer_);
          }
        }
      }
      if (idBuilder_ == null) {
        // Field 5 merges by the same rules, using bit 0x10 and idBuilder_.
        if (!other.id_.isEmpty()) {
          if (id_.isEmpty()) {
            id_ = other.id_;
            bitField0_ = (bitField0_ & ~0x00000010);
          } else {
            ensureIdIsMutable();
            id_.addAll(other.id_);
          }
          onChanged();
        }
      } else {
        if (!other.id_.isEmpty()) {
          if (idBuilder_.isEmpty()) {
            idBuilder_.dispose();
            idBuilder_ = null;
            id_ = other.id_;
            bitField0_ = (bitField0_ & ~0x00000010);
            idBuilder_ =
              AllGroupDefinition.alwaysUseFieldBuilders ?
                 getIdFieldBuilder() : null;
          } else {
            idBuilder_.addAllMessages(other.id_);
          }
        }
      }
      // Unknown fields from the other message are merged after all known fields.
      this.mergeUnknownFields(other.unknownFields);
      // Marks the builder changed once more after all the lists, which notifies any parent
      // builder.
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      // The same recursive check as on the message, but not cached, because the builder's lists
      // can still change.
      for (int i = 0; i < getDefinitionCount(); i++) {
        if (!getDefinition(i).isInitialized()) {
          return false;
        }
      }
      for (int i = 0; i < getGroupCriteriaCount(); i++) {
        if (!getGroupCriteria(i).isInitialized()) {
          return false;
        }
      }
      for (int i = 0; i < getClauseCount(); i++) {
        if (!getClause(i).isInitialized()) {
          return false;
        }
      }
      for (int i = 0; i < getPropertyContainerCount(); i++) {
        if (!getPropertyContainer(i).isInitialized()) {
          return false;
        }
      }
      for (int i = 0; i < getIdCount(); i++) {
        if (!getId(i).isInitialized()) {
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
      // Parses a complete message first and merges it afterwards, rather than writing into this
      // builder tag by tag.
      AllGroupDefinition parsedMessage = null;
      try {
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // On a parse error, the partial message carried by the exception is merged in the finally
        // block before the error is rethrown. Fields read before the fault therefore stay in the
        // builder.
        parsedMessage = (AllGroupDefinition) e.getUnfinishedMessage();
        // Rethrows the underlying IOException when the failure came from the stream rather than
        // from bad data.
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * Ownership bits for the plain-mode lists, mapping 0x01 to 0x10 onto fields 1 to 5. A set bit
     * means the list is a private ArrayList this builder may change in place. A clear bit means
     * the list may be shared with a built or merged message and must be copied before any edit.
     */
    private int bitField0_;

    /**
     * Starts as the shared empty list. It is null while definitionBuilder_ is active.
     */
    private List<GroupDefinition> definition_ =
      java.util.Collections.emptyList();
    /**
     * Copy-on-write step. With the bit clear, it copies the current elements into a new ArrayList
     * and sets the bit; with the bit set, it does nothing. Every plain-mode mutator calls it
     * before touching the list.
     */
    private void ensureDefinitionIsMutable() {
      if (!((bitField0_ & 0x00000001) != 0)) {
        definition_ = new ArrayList<GroupDefinition>(definition_);
        bitField0_ |= 0x00000001;
       }
    }

    /**
     * Non-null once a nested builder has been requested for field 1. From then on it holds the
     * elements in place of definition_.
     */
    private RepeatedFieldBuilderV3<
        GroupDefinition, GroupDefinition.Builder, GroupDefinitionOrBuilder> definitionBuilder_;

    /**
     * <code>repeated .com.pelvanix.plan.GroupDefinition definition = 1;</code>
     */
    public List<GroupDefinition> getDefinitionList() {
      if (definitionBuilder_ == null) {
        // Returns a read-only view over the current list, so callers cannot bypass the
        // copy-on-write step.
        return java.util.Collections.unmodifiableList(definition_);
      } else {
        // In field-builder mode the list comes from the field builder, built from its messages and
        // nested builders.
        return definitionBuilder_.getMessageList();
      }
    }
    /**
     * <code>repeated .com.pelvanix.plan.GroupDefinition definition = 1;</code>
     */
    public int getDefinitionCount() {
      if (definitionBuilder_ == null) {
        return definition_.size();
      } else {
        // In field-builder mode, the count includes entries added as nested builders.
        return definitionBuilder_.getCount();
      }
    }
    /**
     * <code>repeated .com.pelvanix.plan.GroupDefinition definition = 1;</code>
     */
    public GroupDefinition getDefinition(int index) {
      if (definitionBuilder_ == null) {
        return definition_.get(index);
      } else {
        return definitionBuilder_.getMessage(index);
      }
    }
    /**
     * <code>repeated .com.pelvanix.plan.GroupDefinition definition = 1;</code>
     */
    public Builder setDefinition(
        int index, GroupDefinition value) {
      if (definitionBuilder_ == null) {
        // In plain mode a null value throws before any copy is made.
        if (value == null) {
          throw new NullPointerException();
        }
        ensureDefinitionIsMutable();
        // set throws IndexOutOfBoundsException for an index outside 0 to count minus 1. It
        // replaces an entry and never appends.
        definition_.set(index, value);
        onChanged();
      } else {
        definitionBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.plan.GroupDefinition definition = 1;</code>
     */
    public Builder setDefinition(
        int index, GroupDefinition.Builder builderForValue) {
      if (definitionBuilder_ == null) {
        ensureDefinitionIsMutable();
        // The nested builder is built at the moment of the call, so later changes to that builder
        // do not reach this list.
        definition_.set(index, builderForValue.build());
        onChanged();
      } else {
        definitionBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.plan.GroupDefinition definition = 1;</code>
     */
    public Builder addDefinition(GroupDefinition value) {
      if (definitionBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureDefinitionIsMutable();
        definition_.add(value);
        // onChanged passes the edit on to any parent builder.
        onChanged();
      } else {
        definitionBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.plan.GroupDefinition definition = 1;</code>
     */
    public Builder addDefinition(
        int index, GroupDefinition value) {
      if (definitionBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureDefinitionIsMutable();
        // An index equal to the current count appends. A larger index throws
        // IndexOutOfBoundsException.
        definition_.add(index, value);
        onChanged();
      } else {
        definitionBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.plan.GroupDefinition definition = 1;</code>
     */
    public Builder addDefinition(
        GroupDefinition.Builder builderForValue) {
      if (definitionBuilder_ == null) {
        ensureDefinitionIsMutable();
        // build() on the passed builder throws if that nested message is not initialized, and this
        // list is then left unchanged.
        definition_.add(builderForValue.build());
        onChanged();
      } else {
        definitionBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.plan.GroupDefinition definition = 1;</code>
     */
    public Builder addDefinition(
        int index, GroupDefinition.Builder builderForValue) {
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
     * <code>repeated .com.pelvanix.plan.GroupDefinition definition = 1;</code>
     */
    public Builder addAllDefinition(
        Iterable<? extends GroupDefinition> values) {
      if (definitionBuilder_ == null) {
        ensureDefinitionIsMutable();
        // Copies every element into the owned list and throws NullPointerException on a null
        // element.
        AbstractMessageLite.Builder.addAll(
            values, definition_);
        onChanged();
      } else {
        definitionBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.plan.GroupDefinition definition = 1;</code>
     */
    public Builder clearDefinition() {
      if (definitionBuilder_ == null) {
        // Clearing in plain mode swaps in the shared empty list instead of emptying the current
        // list, which may be shared with a built message.
        definition_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000001);
        onChanged();
      } else {
        definitionBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.plan.GroupDefinition definition = 1;</code>
     */
    public Builder removeDefinition(int index) {
      if (definitionBuilder_ == null) {
        ensureDefinitionIsMutable();
        // remove shifts later entries down by one. The copy made beforehand keeps built messages
        // unaffected.
        definition_.remove(index);
        onChanged();
      } else {
        definitionBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.plan.GroupDefinition definition = 1;</code>
     */
    public GroupDefinition.Builder getDefinitionBuilder(
        int index) {
      // Requesting a nested builder switches field 1 into field-builder mode for the rest of this
      // builder's life, apart from clear-and-merge adoption. Edits made through the returned
      // builder show up at the next build.
      return getDefinitionFieldBuilder().getBuilder(index);
    }
    /**
     * <code>repeated .com.pelvanix.plan.GroupDefinition definition = 1;</code>
     */
    public GroupDefinitionOrBuilder getDefinitionOrBuilder(
        int index) {
      if (definitionBuilder_ == null) {
        // In plain mode the stored elements are finished messages, so each one is its own
        // OrBuilder view.
        return definition_.get(index);  } else {
        return definitionBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <code>repeated .com.pelvanix.plan.GroupDefinition definition = 1;</code>
     */
    public List<? extends GroupDefinitionOrBuilder>
         getDefinitionOrBuilderList() {
      if (definitionBuilder_ != null) {
        // In field-builder mode the list mixes finished messages and live nested builders.
        return definitionBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(definition_);
      }
    }
    /**
     * <code>repeated .com.pelvanix.plan.GroupDefinition definition = 1;</code>
     */
    public GroupDefinition.Builder addDefinitionBuilder() {
      // Appends a builder seeded from the default instance and returns it for in-place editing.
      // The new entry counts toward getDefinitionCount immediately.
      return getDefinitionFieldBuilder().addBuilder(
          GroupDefinition.getDefaultInstance());
    }
    /**
     * <code>repeated .com.pelvanix.plan.GroupDefinition definition = 1;</code>
     */
    public GroupDefinition.Builder addDefinitionBuilder(
        int index) {
      // Inserts a new default-seeded builder at the index. An index greater than the count throws.
      return getDefinitionFieldBuilder().addBuilder(
          index, GroupDefinition.getDefaultInstance());
    }
    /**
     * <code>repeated .com.pelvanix.plan.GroupDefinition definition = 1;</code>
     */
    public List<GroupDefinition.Builder>
         getDefinitionBuilderList() {
      // Returns the live nested builders for every entry, which also forces field-builder mode.
      return getDefinitionFieldBuilder().getBuilderList();
    }
    private RepeatedFieldBuilderV3<
        GroupDefinition, GroupDefinition.Builder, GroupDefinitionOrBuilder>
        getDefinitionFieldBuilder() {
      // Lazily creates the field builder from the current list. The bit tells it whether that list
      // is already owned, and it also receives the parent link and the clean state, so nested
      // edits propagate upward.
      if (definitionBuilder_ == null) {
        definitionBuilder_ = new RepeatedFieldBuilderV3<
            GroupDefinition, GroupDefinition.Builder, GroupDefinitionOrBuilder>(
                definition_,
                ((bitField0_ & 0x00000001) != 0),
                getParentForChildren(),
                isClean());
        // Nulled so that the field builder becomes the only holder of the elements.
        definition_ = null;
      }
      return definitionBuilder_;
    }

    /**
     * The field-2 list. It is null while groupCriteriaBuilder_ is active.
     */
    private List<GroupCriteria> groupCriteria_ =
      java.util.Collections.emptyList();
    /**
     * Copy-on-write for field 2: copies into a new ArrayList only while bit 0x02 is clear, then
     * sets the bit.
     */
    private void ensureGroupCriteriaIsMutable() {
      if (!((bitField0_ & 0x00000002) != 0)) {
        groupCriteria_ = new ArrayList<GroupCriteria>(groupCriteria_);
        bitField0_ |= 0x00000002;
       }
    }

    /**
     * Holds the field-2 elements once a nested builder has been requested.
     */
    private RepeatedFieldBuilderV3<
        GroupCriteria, GroupCriteria.Builder, GroupCriteriaOrBuilder> groupCriteriaBuilder_;

    /**
     * <code>repeated .com.pelvanix.plan.GroupCriteria groupCriteria = 2;</code>
     */
    public List<GroupCriteria> getGroupCriteriaList() {
      if (groupCriteriaBuilder_ == null) {
        // Returns a read-only view, so edits must go through the mutators.
        return java.util.Collections.unmodifiableList(groupCriteria_);
      } else {
        return groupCriteriaBuilder_.getMessageList();
      }
    }
    /**
     * <code>repeated .com.pelvanix.plan.GroupCriteria groupCriteria = 2;</code>
     */
    public int getGroupCriteriaCount() {
      if (groupCriteriaBuilder_ == null) {
        return groupCriteria_.size();
      } else {
        return groupCriteriaBuilder_.getCount();
      }
    }
    /**
     * <code>repeated .com.pelvanix.plan.GroupCriteria groupCriteria = 2;</code>
     */
    public GroupCriteria getGroupCriteria(int index) {
      if (groupCriteriaBuilder_ == null) {
        return groupCriteria_.get(index);
      } else {
        return groupCriteriaBuilder_.getMessage(index);
      }
    }
    /**
     * <code>repeated .com.pelvanix.plan.GroupCriteria groupCriteria = 2;</code>
     */
    public Builder setGroupCriteria(
        int index, GroupCriteria value) {
      if (groupCriteriaBuilder_ == null) {
        // In plain mode a null value throws before any copy is made.
        if (value == null) {
          throw new NullPointerException();
        }
        ensureGroupCriteriaIsMutable();
        // Throws IndexOutOfBoundsException for an index outside the list.
        groupCriteria_.set(index, value);
        onChanged();
      } else {
        groupCriteriaBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.plan.GroupCriteria groupCriteria = 2;</code>
     */
    public Builder setGroupCriteria(
        int index, GroupCriteria.Builder builderForValue) {
      if (groupCriteriaBuilder_ == null) {
        ensureGroupCriteriaIsMutable();
        // The value is built now, so later edits to builderForValue are not seen.
        groupCriteria_.set(index, builderForValue.build());
        onChanged();
      } else {
        groupCriteriaBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.plan.GroupCriteria groupCriteria = 2;</code>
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
     * <code>repeated .com.pelvanix.plan.GroupCriteria groupCriteria = 2;</code>
     */
    public Builder addGroupCriteria(
        int index, GroupCriteria value) {
      if (groupCriteriaBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureGroupCriteriaIsMutable();
        // An index equal to the count appends. A larger index throws.
        groupCriteria_.add(index, value);
        onChanged();
      } else {
        groupCriteriaBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.plan.GroupCriteria groupCriteria = 2;</code>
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
     * <code>repeated .com.pelvanix.plan.GroupCriteria groupCriteria = 2;</code>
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
     * <code>repeated .com.pelvanix.plan.GroupCriteria groupCriteria = 2;</code>
     */
    public Builder addAllGroupCriteria(
        Iterable<? extends GroupCriteria> values) {
      if (groupCriteriaBuilder_ == null) {
        ensureGroupCriteriaIsMutable();
        // Copies every element into the owned list and throws on a null element.
        AbstractMessageLite.Builder.addAll(
            values, groupCriteria_);
        onChanged();
      } else {
        groupCriteriaBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.plan.GroupCriteria groupCriteria = 2;</code>
     */
    public Builder clearGroupCriteria() {
      if (groupCriteriaBuilder_ == null) {
        // Swaps in the shared empty list and clears bit 0x02 instead of emptying a possibly shared
        // list.
        groupCriteria_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000002);
        onChanged();
      } else {
        groupCriteriaBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.plan.GroupCriteria groupCriteria = 2;</code>
     */
    public Builder removeGroupCriteria(int index) {
      if (groupCriteriaBuilder_ == null) {
        ensureGroupCriteriaIsMutable();
        // Removal runs on the private copy, so built messages keep their entries.
        groupCriteria_.remove(index);
        onChanged();
      } else {
        groupCriteriaBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.plan.GroupCriteria groupCriteria = 2;</code>
     */
    public GroupCriteria.Builder getGroupCriteriaBuilder(
        int index) {
      // Switches field 2 to field-builder mode and returns the builder at that index.
      return getGroupCriteriaFieldBuilder().getBuilder(index);
    }
    /**
     * <code>repeated .com.pelvanix.plan.GroupCriteria groupCriteria = 2;</code>
     */
    public GroupCriteriaOrBuilder getGroupCriteriaOrBuilder(
        int index) {
      if (groupCriteriaBuilder_ == null) {
        return groupCriteria_.get(index);  } else {
        return groupCriteriaBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <code>repeated .com.pelvanix.plan.GroupCriteria groupCriteria = 2;</code>
     */
    public List<? extends GroupCriteriaOrBuilder>
         getGroupCriteriaOrBuilderList() {
      if (groupCriteriaBuilder_ != null) {
        return groupCriteriaBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(groupCriteria_);
      }
    }
    /**
     * <code>repeated .com.pelvanix.plan.GroupCriteria groupCriteria = 2;</code>
     */
    public GroupCriteria.Builder addGroupCriteriaBuilder() {
      // Appends a default-seeded nested builder and returns it for editing.
      return getGroupCriteriaFieldBuilder().addBuilder(
          GroupCriteria.getDefaultInstance());
    }
    /**
     * <code>repeated .com.pelvanix.plan.GroupCriteria groupCriteria = 2;</code>
     */
    public GroupCriteria.Builder addGroupCriteriaBuilder(
        int index) {
      return getGroupCriteriaFieldBuilder().addBuilder(
          index, GroupCriteria.getDefaultInstance());
    }
    /**
     * <code>repeated .com.pelvanix.plan.GroupCriteria groupCriteria = 2;</code>
     */
    public List<GroupCriteria.Builder>
         getGroupCriteriaBuilderList() {
      return getGroupCriteriaFieldBuilder().getBuilderList();
    }
    private RepeatedFieldBuilderV3<
        GroupCriteria, GroupCriteria.Builder, GroupCriteriaOrBuilder>
        getGroupCriteriaFieldBuilder() {
      // Lazily moves the field-2 list into a field builder, passing its ownership bit, then nulls
      // the plain list.
      if (groupCriteriaBuilder_ == null) {
        groupCriteriaBuilder_ = new RepeatedFieldBuilderV3<
            GroupCriteria, GroupCriteria.Builder, GroupCriteriaOrBuilder>(
                groupCriteria_,
                ((bitField0_ & 0x00000002) != 0),
                getParentForChildren(),
                isClean());
        groupCriteria_ = null;
      }
      return groupCriteriaBuilder_;
    }

    /**
     * The field-3 list. It is null while clauseBuilder_ is active.
     */
    private List<Clause> clause_ =
      java.util.Collections.emptyList();
    /**
     * Copy-on-write for field 3, keyed on bit 0x04.
     */
    private void ensureClauseIsMutable() {
      if (!((bitField0_ & 0x00000004) != 0)) {
        clause_ = new ArrayList<Clause>(clause_);
        bitField0_ |= 0x00000004;
       }
    }

    /**
     * Holds the field-3 elements once a nested builder has been requested.
     */
    private RepeatedFieldBuilderV3<
        Clause, Clause.Builder, ClauseOrBuilder> clauseBuilder_;

    /**
     * <code>repeated .com.pelvanix.plan.Clause clause = 3;</code>
     */
    public List<Clause> getClauseList() {
      if (clauseBuilder_ == null) {
        // Returns a read-only view of the plain list.
        return java.util.Collections.unmodifiableList(clause_);
      } else {
        return clauseBuilder_.getMessageList();
      }
    }
    /**
     * <code>repeated .com.pelvanix.plan.Clause clause = 3;</code>
     */
    public int getClauseCount() {
      if (clauseBuilder_ == null) {
        return clause_.size();
      } else {
        return clauseBuilder_.getCount();
      }
    }
    /**
     * <code>repeated .com.pelvanix.plan.Clause clause = 3;</code>
     */
    public Clause getClause(int index) {
      if (clauseBuilder_ == null) {
        return clause_.get(index);
      } else {
        return clauseBuilder_.getMessage(index);
      }
    }
    /**
     * <code>repeated .com.pelvanix.plan.Clause clause = 3;</code>
     */
    public Builder setClause(
        int index, Clause value) {
      if (clauseBuilder_ == null) {
        // In plain mode a null value throws before any copy is made.
        if (value == null) {
          throw new NullPointerException();
        }
        ensureClauseIsMutable();
        clause_.set(index, value);
        onChanged();
      } else {
        clauseBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.plan.Clause clause = 3;</code>
     */
    public Builder setClause(
        int index, Clause.Builder builderForValue) {
      if (clauseBuilder_ == null) {
        ensureClauseIsMutable();
        // The value is built now, so later edits to builderForValue are not seen.
        clause_.set(index, builderForValue.build());
        onChanged();
      } else {
        clauseBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.plan.Clause clause = 3;</code>
     */
    public Builder addClause(Clause value) {
      if (clauseBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureClauseIsMutable();
        clause_.add(value);
        onChanged();
      } else {
        clauseBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.plan.Clause clause = 3;</code>
     */
    public Builder addClause(
        int index, Clause value) {
      if (clauseBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureClauseIsMutable();
        // An index equal to the count appends. A larger index throws.
        clause_.add(index, value);
        onChanged();
      } else {
        clauseBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.plan.Clause clause = 3;</code>
     */
    public Builder addClause(
        Clause.Builder builderForValue) {
      if (clauseBuilder_ == null) {
        ensureClauseIsMutable();
        clause_.add(builderForValue.build());
        onChanged();
      } else {
        clauseBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.plan.Clause clause = 3;</code>
     */
    public Builder addClause(
        int index, Clause.Builder builderForValue) {
      if (clauseBuilder_ == null) {
        ensureClauseIsMutable();
        clause_.add(index, builderForValue.build());
        onChanged();
      } else {
        clauseBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.plan.Clause clause = 3;</code>
     */
    public Builder addAllClause(
        Iterable<? extends Clause> values) {
      if (clauseBuilder_ == null) {
        ensureClauseIsMutable();
        // Copies every element into the owned list and throws on a null element.
        AbstractMessageLite.Builder.addAll(
            values, clause_);
        onChanged();
      } else {
        clauseBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.plan.Clause clause = 3;</code>
     */
    public Builder clearClause() {
      if (clauseBuilder_ == null) {
        // Swaps in the shared empty list and clears bit 0x04.
        clause_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000004);
        onChanged();
      } else {
        clauseBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.plan.Clause clause = 3;</code>
     */
    public Builder removeClause(int index) {
      if (clauseBuilder_ == null) {
        ensureClauseIsMutable();
        // Removal happens on the private copy made just before.
        clause_.remove(index);
        onChanged();
      } else {
        clauseBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.plan.Clause clause = 3;</code>
     */
    public Clause.Builder getClauseBuilder(
        int index) {
      // Switches field 3 to field-builder mode and returns the builder at that index.
      return getClauseFieldBuilder().getBuilder(index);
    }
    /**
     * <code>repeated .com.pelvanix.plan.Clause clause = 3;</code>
     */
    public ClauseOrBuilder getClauseOrBuilder(
        int index) {
      if (clauseBuilder_ == null) {
        return clause_.get(index);  } else {
        return clauseBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <code>repeated .com.pelvanix.plan.Clause clause = 3;</code>
     */
    public List<? extends ClauseOrBuilder>
         getClauseOrBuilderList() {
      if (clauseBuilder_ != null) {
        return clauseBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(clause_);
      }
    }
    /**
     * <code>repeated .com.pelvanix.plan.Clause clause = 3;</code>
     */
    public Clause.Builder addClauseBuilder() {
      // Appends a default-seeded nested builder and returns it for editing.
      return getClauseFieldBuilder().addBuilder(
          Clause.getDefaultInstance());
    }
    /**
     * <code>repeated .com.pelvanix.plan.Clause clause = 3;</code>
     */
    public Clause.Builder addClauseBuilder(
        int index) {
      return getClauseFieldBuilder().addBuilder(
          index, Clause.getDefaultInstance());
    }
    /**
     * <code>repeated .com.pelvanix.plan.Clause clause = 3;</code>
     */
    public List<Clause.Builder>
         getClauseBuilderList() {
      return getClauseFieldBuilder().getBuilderList();
    }
    private RepeatedFieldBuilderV3<
        Clause, Clause.Builder, ClauseOrBuilder>
        getClauseFieldBuilder() {
      // Lazily moves the field-3 list into a field builder, passing bit 0x04 as its ownership
      // flag, then nulls the plain list.
      if (clauseBuilder_ == null) {
        clauseBuilder_ = new RepeatedFieldBuilderV3<
            Clause, Clause.Builder, ClauseOrBuilder>(
                clause_,
                ((bitField0_ & 0x00000004) != 0),
                getParentForChildren(),
                isClean());
        clause_ = null;
      }
      return clauseBuilder_;
    }

    /**
     * The field-4 list. It is null while propertyContainerBuilder_ is active.
     */
    private List<PropertyBagContainer> propertyContainer_ =
      java.util.Collections.emptyList();
    /**
     * Copy-on-write for field 4, keyed on bit 0x08.
     */
    private void ensurePropertyContainerIsMutable() {
      if (!((bitField0_ & 0x00000008) != 0)) {
        propertyContainer_ = new ArrayList<PropertyBagContainer>(propertyContainer_);
        bitField0_ |= 0x00000008;
       }
    }

    /**
     * Holds the field-4 elements once a nested builder has been requested.
     */
    private RepeatedFieldBuilderV3<
        PropertyBagContainer, PropertyBagContainer.Builder, PropertyBagContainerOrBuilder> propertyContainerBuilder_;

    /**
     * <code>repeated .com.pelvanix.plan.PropertyBagContainer propertyContainer = 4;</code>
     */
    public List<PropertyBagContainer> getPropertyContainerList() {
      if (propertyContainerBuilder_ == null) {
        // Returns a read-only view of the plain list.
        return java.util.Collections.unmodifiableList(propertyContainer_);
      } else {
        return propertyContainerBuilder_.getMessageList();
      }
    }
    /**
     * <code>repeated .com.pelvanix.plan.PropertyBagContainer propertyContainer = 4;</code>
     */
    public int getPropertyContainerCount() {
      if (propertyContainerBuilder_ == null) {
        return propertyContainer_.size();
      } else {
        return propertyContainerBuilder_.getCount();
      }
    }
    /**
     * <code>repeated .com.pelvanix.plan.PropertyBagContainer propertyContainer = 4;</code>
     */
    public PropertyBagContainer getPropertyContainer(int index) {
      if (propertyContainerBuilder_ == null) {
        return propertyContainer_.get(index);
      } else {
        return propertyContainerBuilder_.getMessage(index);
      }
    }
    /**
     * <code>repeated .com.pelvanix.plan.PropertyBagContainer propertyContainer = 4;</code>
     */
    public Builder setPropertyContainer(
        int index, PropertyBagContainer value) {
      if (propertyContainerBuilder_ == null) {
        // In plain mode a null value throws before any copy is made.
        if (value == null) {
          throw new NullPointerException();
        }
        ensurePropertyContainerIsMutable();
        propertyContainer_.set(index, value);
        onChanged();
      } else {
        propertyContainerBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.plan.PropertyBagContainer propertyContainer = 4;</code>
     */
    public Builder setPropertyContainer(
        int index, PropertyBagContainer.Builder builderForValue) {
      if (propertyContainerBuilder_ == null) {
        ensurePropertyContainerIsMutable();
        // The value is built now, so later edits to builderForValue are not seen.
        propertyContainer_.set(index, builderForValue.build());
        onChanged();
      } else {
        propertyContainerBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.plan.PropertyBagContainer propertyContainer = 4;</code>
     */
    public Builder addPropertyContainer(PropertyBagContainer value) {
      if (propertyContainerBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensurePropertyContainerIsMutable();
        propertyContainer_.add(value);
        onChanged();
      } else {
        propertyContainerBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.plan.PropertyBagContainer propertyContainer = 4;</code>
     */
    public Builder addPropertyContainer(
        int index, PropertyBagContainer value) {
      if (propertyContainerBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensurePropertyContainerIsMutable();
        // An index equal to the count appends. A larger index throws.
        propertyContainer_.add(index, value);
        onChanged();
      } else {
        propertyContainerBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.plan.PropertyBagContainer propertyContainer = 4;</code>
     */
    public Builder addPropertyContainer(
        PropertyBagContainer.Builder builderForValue) {
      if (propertyContainerBuilder_ == null) {
        ensurePropertyContainerIsMutable();
        propertyContainer_.add(builderForValue.build());
        onChanged();
      } else {
        propertyContainerBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.plan.PropertyBagContainer propertyContainer = 4;</code>
     */
    public Builder addPropertyContainer(
        int index, PropertyBagContainer.Builder builderForValue) {
      if (propertyContainerBuilder_ == null) {
        ensurePropertyContainerIsMutable();
        propertyContainer_.add(index, builderForValue.build());
        onChanged();
      } else {
        propertyContainerBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.plan.PropertyBagContainer propertyContainer = 4;</code>
     */
    public Builder addAllPropertyContainer(
        Iterable<? extends PropertyBagContainer> values) {
      if (propertyContainerBuilder_ == null) {
        ensurePropertyContainerIsMutable();
        // Copies every element into the owned list and throws on a null element.
        AbstractMessageLite.Builder.addAll(
            values, propertyContainer_);
        onChanged();
      } else {
        propertyContainerBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.plan.PropertyBagContainer propertyContainer = 4;</code>
     */
    public Builder clearPropertyContainer() {
      if (propertyContainerBuilder_ == null) {
        // Swaps in the shared empty list and clears bit 0x08.
        propertyContainer_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000008);
        onChanged();
      } else {
        propertyContainerBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.plan.PropertyBagContainer propertyContainer = 4;</code>
     */
    public Builder removePropertyContainer(int index) {
      if (propertyContainerBuilder_ == null) {
        ensurePropertyContainerIsMutable();
        // Removal happens on the private copy made just before.
        propertyContainer_.remove(index);
        onChanged();
      } else {
        propertyContainerBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.plan.PropertyBagContainer propertyContainer = 4;</code>
     */
    public PropertyBagContainer.Builder getPropertyContainerBuilder(
        int index) {
      // Switches field 4 to field-builder mode and returns the builder at that index.
      return getPropertyContainerFieldBuilder().getBuilder(index);
    }
    /**
     * <code>repeated .com.pelvanix.plan.PropertyBagContainer propertyContainer = 4;</code>
     */
    public PropertyBagContainerOrBuilder getPropertyContainerOrBuilder(
        int index) {
      if (propertyContainerBuilder_ == null) {
        return propertyContainer_.get(index);  } else {
        return propertyContainerBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <code>repeated .com.pelvanix.plan.PropertyBagContainer propertyContainer = 4;</code>
     */
    public List<? extends PropertyBagContainerOrBuilder>
         getPropertyContainerOrBuilderList() {
      if (propertyContainerBuilder_ != null) {
        return propertyContainerBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(propertyContainer_);
      }
    }
    /**
     * <code>repeated .com.pelvanix.plan.PropertyBagContainer propertyContainer = 4;</code>
     */
    public PropertyBagContainer.Builder addPropertyContainerBuilder() {
      // Appends a default-seeded nested builder and returns it for editing.
      return getPropertyContainerFieldBuilder().addBuilder(
          PropertyBagContainer.getDefaultInstance());
    }
    /**
     * <code>repeated .com.pelvanix.plan.PropertyBagContainer propertyContainer = 4;</code>
     */
    public PropertyBagContainer.Builder addPropertyContainerBuilder(
        int index) {
      return getPropertyContainerFieldBuilder().addBuilder(
          index, PropertyBagContainer.getDefaultInstance());
    }
    /**
     * <code>repeated .com.pelvanix.plan.PropertyBagContainer propertyContainer = 4;</code>
     */
    public List<PropertyBagContainer.Builder>
         getPropertyContainerBuilderList() {
      return getPropertyContainerFieldBuilder().getBuilderList();
    }
    private RepeatedFieldBuilderV3<
        PropertyBagContainer, PropertyBagContainer.Builder, PropertyBagContainerOrBuilder>
        getPropertyContainerFieldBuilder() {
      // Lazily moves the field-4 list into a field builder, passing bit 0x08 as its ownership
      // flag, then nulls the plain list.
      if (propertyContainerBuilder_ == null) {
        propertyContainerBuilder_ = new RepeatedFieldBuilderV3<
            PropertyBagContainer, PropertyBagContainer.Builder, PropertyBagContainerOrBuilder>(
                propertyContainer_,
                ((bitField0_ & 0x00000008) != 0),
                getParentForChildren(),
                isClean());
        propertyContainer_ = null;
      }
      return propertyContainerBuilder_;
    }

    /**
     * The field-5 list. It is null while idBuilder_ is active.
     */
    private List<GroupId> id_ =
      java.util.Collections.emptyList();
    /**
     * Copy-on-write for field 5, keyed on bit 0x10.
     */
    private void ensureIdIsMutable() {
      if (!((bitField0_ & 0x00000010) != 0)) {
        id_ = new ArrayList<GroupId>(id_);
        bitField0_ |= 0x00000010;
       }
    }

    /**
     * Holds the field-5 elements once a nested builder has been requested.
     */
    private RepeatedFieldBuilderV3<
        GroupId, GroupId.Builder, GroupIdOrBuilder> idBuilder_;

    /**
     * <code>repeated .com.pelvanix.plan.GroupId id = 5;</code>
     */
    public List<GroupId> getIdList() {
      if (idBuilder_ == null) {
        // Returns a read-only view of the plain list.
        return java.util.Collections.unmodifiableList(id_);
      } else {
        return idBuilder_.getMessageList();
      }
    }
    /**
     * <code>repeated .com.pelvanix.plan.GroupId id = 5;</code>
     */
    public int getIdCount() {
      if (idBuilder_ == null) {
        return id_.size();
      } else {
        return idBuilder_.getCount();
      }
    }
    /**
     * <code>repeated .com.pelvanix.plan.GroupId id = 5;</code>
     */
    public GroupId getId(int index) {
      if (idBuilder_ == null) {
        return id_.get(index);
      } else {
        return idBuilder_.getMessage(index);
      }
    }
    /**
     * <code>repeated .com.pelvanix.plan.GroupId id = 5;</code>
     */
    public Builder setId(
        int index, GroupId value) {
      if (idBuilder_ == null) {
        // In plain mode a null value throws before any copy is made.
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
     * <code>repeated .com.pelvanix.plan.GroupId id = 5;</code>
     */
    public Builder setId(
        int index, GroupId.Builder builderForValue) {
      if (idBuilder_ == null) {
        ensureIdIsMutable();
        // The value is built now, so later edits to builderForValue are not seen.
        id_.set(index, builderForValue.build());
        onChanged();
      } else {
        idBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.plan.GroupId id = 5;</code>
     */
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
    /**
     * <code>repeated .com.pelvanix.plan.GroupId id = 5;</code>
     */
    public Builder addId(
        int index, GroupId value) {
      if (idBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureIdIsMutable();
        // An index equal to the count appends. A larger index throws.
        id_.add(index, value);
        onChanged();
      } else {
        idBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.plan.GroupId id = 5;</code>
     */
    public Builder addId(
        GroupId.Builder builderForValue) {
      if (idBuilder_ == null) {
        ensureIdIsMutable();
        id_.add(builderForValue.build());
        onChanged();
      } else {
        idBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.plan.GroupId id = 5;</code>
     */
    public Builder addId(
        int index, GroupId.Builder builderForValue) {
      if (idBuilder_ == null) {
        ensureIdIsMutable();
        id_.add(index, builderForValue.build());
        onChanged();
      } else {
        idBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.plan.GroupId id = 5;</code>
     */
    public Builder addAllId(
        Iterable<? extends GroupId> values) {
      if (idBuilder_ == null) {
        ensureIdIsMutable();
        // Copies every element into the owned list and throws on a null element.
        AbstractMessageLite.Builder.addAll(
            values, id_);
        onChanged();
      } else {
        idBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.plan.GroupId id = 5;</code>
     */
    public Builder clearId() {
      if (idBuilder_ == null) {
        // Swaps in the shared empty list and clears bit 0x10.
        id_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000010);
        onChanged();
      } else {
        idBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.plan.GroupId id = 5;</code>
     */
    public Builder removeId(int index) {
      if (idBuilder_ == null) {
        ensureIdIsMutable();
        // Removal happens on the private copy made just before.
        id_.remove(index);
        onChanged();
      } else {
        idBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.plan.GroupId id = 5;</code>
     */
    public GroupId.Builder getIdBuilder(
        int index) {
      // Switches field 5 to field-builder mode and returns the builder at that index.
      return getIdFieldBuilder().getBuilder(index);
    }
    /**
     * <code>repeated .com.pelvanix.plan.GroupId id = 5;</code>
     */
    public GroupIdOrBuilder getIdOrBuilder(
        int index) {
      if (idBuilder_ == null) {
        return id_.get(index);  } else {
        return idBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <code>repeated .com.pelvanix.plan.GroupId id = 5;</code>
     */
    public List<? extends GroupIdOrBuilder>
         getIdOrBuilderList() {
      if (idBuilder_ != null) {
        return idBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(id_);
      }
    }
    /**
     * <code>repeated .com.pelvanix.plan.GroupId id = 5;</code>
     */
    public GroupId.Builder addIdBuilder() {
      // Appends a default-seeded nested builder and returns it for editing.
      return getIdFieldBuilder().addBuilder(
          GroupId.getDefaultInstance());
    }
    /**
     * <code>repeated .com.pelvanix.plan.GroupId id = 5;</code>
     */
    public GroupId.Builder addIdBuilder(
        int index) {
      return getIdFieldBuilder().addBuilder(
          index, GroupId.getDefaultInstance());
    }
    /**
     * <code>repeated .com.pelvanix.plan.GroupId id = 5;</code>
     */
    public List<GroupId.Builder>
         getIdBuilderList() {
      return getIdFieldBuilder().getBuilderList();
    }
    private RepeatedFieldBuilderV3<
        GroupId, GroupId.Builder, GroupIdOrBuilder>
        getIdFieldBuilder() {
      // Lazily moves the field-5 list into a field builder, passing bit 0x10 as its ownership
      // flag, then nulls the plain list.
      if (idBuilder_ == null) {
        idBuilder_ = new RepeatedFieldBuilderV3<
            GroupId, GroupId.Builder, GroupIdOrBuilder>(
                id_,
                ((bitField0_ & 0x00000010) != 0),
                getParentForChildren(),
                isClean());
        id_ = null;
      }
      return idBuilder_;
    }
    @Override
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      // Replaces every unknown field held by the builder.
      return super.setUnknownFields(unknownFields);
    }

    @Override
    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      // Combines the given unknown fields with those already held, as the typed mergeFrom does.
      return super.mergeUnknownFields(unknownFields);
    }


    // @@protoc_insertion_point(builder_scope:com.pelvanix.plan.AllGroupDefinition)
  }

  // @@protoc_insertion_point(class_scope:com.pelvanix.plan.AllGroupDefinition)
  private static final AllGroupDefinition DEFAULT_INSTANCE;
  static {
    // Created once, when the class loads, with five empty lists. getDefaultInstance, the identity
    // check in toBuilder and the early return in mergeFrom all compare against this one object.
    DEFAULT_INSTANCE = new AllGroupDefinition();
  }

  public static AllGroupDefinition getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Every parse path ends here. parsePartialFrom runs the stream constructor, whose result may
   * still fail isInitialized; the checking parseFrom methods test that afterwards.
   */
  @Deprecated public static final Parser<AllGroupDefinition>
      PARSER = new AbstractParser<AllGroupDefinition>() {
    @Override
    public AllGroupDefinition parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return new AllGroupDefinition(input, extensionRegistry);
    }
  };

  public static Parser<AllGroupDefinition> parser() {
    // Returns the same PARSER object.
    return PARSER;
  }

  @Override
  public Parser<AllGroupDefinition> getParserForType() {
    // Returns the shared PARSER for this type, whichever instance it is called on.
    return PARSER;
  }

  @Override
  public AllGroupDefinition getDefaultInstanceForType() {
    // Returns the shared default instance, whatever the contents of this instance.
    return DEFAULT_INSTANCE;
  }

}
