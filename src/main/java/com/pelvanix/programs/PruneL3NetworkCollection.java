/*
 * Holds an ordered, repeated list of PruneL3NetworksConfig entries under wire field 1, and moves
 * it between bytes and objects. Incoming bytes go through PARSER into the private stream
 * constructor, which appends each nested entry and keeps any other fields as unknown fields. The
 * nested Builder collects entries in one of two places: a plain list, or a RepeatedFieldBuilderV3
 * that it switches to on demand. Every Builder accessor branches on which of the two is in use.
 * buildPartial hands the frozen list to the new immutable message. That message caches its
 * initialization check, serialized size and hash code.
 */
package com.pelvanix.programs;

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

public final class PruneL3NetworkCollection extends
        GeneratedMessageV3 implements PruneL3NetworkCollectionOrBuilder {
    /**
     * Fixed serialization id for the Java Serializable contract that GeneratedMessageV3 carries.
     */
    private static final long serialVersionUID = 0L;

    /**
     * Used only by Builder.buildPartial, which assigns consumerSpec_ itself straight after this
     * call, because the super constructor takes only the builder's unknown fields.
     */
    private PruneL3NetworkCollection(GeneratedMessageV3.Builder<?> builder) {
        super((GeneratedMessageV3.Builder)builder);
    }

    /**
     * Starts with the shared immutable empty list. This serves both the default instance and the
     * first step of the parsing constructor.
     */
    private PruneL3NetworkCollection() {
        this.consumerSpec_ = Collections.emptyList();
    }

    /**
     * Reflection hook of GeneratedMessageV3; it returns a fresh message with no entries.
     */
    protected Object newInstance(UnusedPrivateParameter unused) {
        return new PruneL3NetworkCollection();
    }

    public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
    }

    /**
     * Reads tag after tag until readTag returns 0 at end of input or parseUnknownField reports a
     * group end. Tag 10 is (field 1 << 3) | wire type 2, that is, a length-delimited field 1. Each
     * such tag appends one parsed PruneL3NetworksConfig, so entries keep their wire order.
     */
    private PruneL3NetworkCollection(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws
            InvalidProtocolBufferException {
        this();
        // A null registry is rejected before any byte is read.
        if (extensionRegistry == null) {
            throw new NullPointerException();
        } else {
            // Bit value 1 records that consumerSpec_ has been swapped for this parse's own
            // ArrayList. While it is clear, the field still points at the shared empty list, which
            // must not be written to.
            int mutableBitField0 = 0;
            UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();

            try {
                boolean done = false;

                while (!done) {
                    int tag = input.readTag();
                    switch(tag) {
                        case 0:
                            done = true;
                            break;
                        case 10:
                            // The list is allocated only when the first entry arrives, so a
                            // message without entries keeps the shared empty list.
                            if ((mutableBitField0 & 1) == 0) {
                                this.consumerSpec_ = new ArrayList();
                                mutableBitField0 |= 1;
                            }

                            this.consumerSpec_.add(input.readMessage(PruneL3NetworksConfig.PARSER, extensionRegistry));
                            break;
                        default:
                            // Other field numbers, and field 1 with an unexpected wire type, are
                            // stored in unknownFields so that writeTo can emit them again. A false
                            // return means a group end was read, which ends the loop.
                            if (!this.parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                                done = true;
                            }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // Attaches the half-built message, so a caller catching the exception can still
                // see the entries read before the failure.
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                // Plain I/O errors are wrapped so that callers handle a single exception type,
                // which still carries the partial message.
                throw (new InvalidProtocolBufferException(e)).setUnfinishedMessage(this);
            } finally {
                // This runs after success and after failure alike, so even the partial message
                // attached to an exception holds an unmodifiable list.
                if ((mutableBitField0 & 1) != 0) {
                    this.consumerSpec_ = Collections.unmodifiableList(this.consumerSpec_);
                }

                // Unknown fields are frozen on both paths as well; makeExtensionsImmutable then
                // seals the instance.
                this.unknownFields = unknownFields.build();
                this.makeExtensionsImmutable();
            }

        }
    }

    /**
     * The descriptor comes from the shared PruneL3NetworksProtos holder that both this class and
     * Builder read.
     */
    public static final Descriptors.Descriptor getDescriptor() {
        return PruneL3NetworksProtos.internal_static_com_pelvanix_programs_PruneL3NetworkCollection_descriptor;
    }

    /**
     * The reflection accessor table is initialized lazily on first use and binds field 1 to the
     * getters of this class and Builder.
     */
    protected FieldAccessorTable internalGetFieldAccessorTable() {
        return PruneL3NetworksProtos.internal_static_com_pelvanix_programs_PruneL3NetworkCollection_fieldAccessorTable.
                ensureFieldAccessorsInitialized(PruneL3NetworkCollection.class, PruneL3NetworkCollection.Builder.class);
    }

    /**
     * Mutable counterpart of the message. Until consumerSpecBuilder_ exists, entries live in
     * consumerSpec_. Once it exists, consumerSpec_ is null and every read and write goes through
     * the field builder. There is no way back to list mode except the empty-builder case in
     * mergeFrom.
     */
    public static final class Builder extends GeneratedMessageV3.Builder<Builder> implements
            PruneL3NetworkCollectionOrBuilder {
        /**
         * Bit value 1 means consumerSpec_ is a private ArrayList that this builder may change in
         * place. The mask -2 (binary ...11110) clears only that bit; this marks the list as
         * possibly shared, so the next edit copies it first.
         */
        private int bitField0_;

        public static final Descriptors.Descriptor getDescriptor() {
            return PruneL3NetworksProtos.internal_static_com_pelvanix_programs_PruneL3NetworkCollection_descriptor;
        }

        protected FieldAccessorTable internalGetFieldAccessorTable() {
            return PruneL3NetworksProtos.internal_static_com_pelvanix_programs_PruneL3NetworkCollection_fieldAccessorTable.
                    ensureFieldAccessorsInitialized(PruneL3NetworkCollection.class, PruneL3NetworkCollection.Builder.class);
        }

        private Builder() {
            // Creates the field builder eagerly only when the library-wide alwaysUseFieldBuilders
            // flag is set; otherwise the builder stays in list mode.
            this.maybeForceBuilderInitialization();
        }

        /**
         * The parent is told about changes so that an enclosing builder can rebuild; this is used
         * by newBuilderForType(BuilderParent).
         */
        private Builder(BuilderParent parent) {
            super(parent);
            this.maybeForceBuilderInitialization();
        }

        private void maybeForceBuilderInitialization() {
            if (PruneL3NetworkCollection.alwaysUseFieldBuilders) {
                this.getConsumerSpecFieldBuilder();
            }

        }

        /**
         * In list mode, clear drops the reference and the ownership bit instead of emptying a list
         * that a built message may share. In field-builder mode, it empties the field builder.
         */
        public Builder clear() {
            super.clear();
            if (this.consumerSpecBuilder_ == null) {
                this.consumerSpec_ = Collections.emptyList();
                this.bitField0_ &= -2;
            } else {
                this.consumerSpecBuilder_.clear();
            }

            return this;
        }

        public Descriptors.Descriptor getDescriptorForType() {
            return PruneL3NetworksProtos.internal_static_com_pelvanix_programs_PruneL3NetworkCollection_descriptor;
        }

        public PruneL3NetworkCollection getDefaultInstanceForType() {
            return PruneL3NetworkCollection.getDefaultInstance();
        }

        /**
         * Rejects the result if any entry reports itself uninitialized; buildPartial skips this
         * check.
         */
        public PruneL3NetworkCollection build() {
            PruneL3NetworkCollection result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            } else {
                return result;
            }
        }

        /**
         * In list mode the list is frozen and the ownership bit is cleared, so the new message and
         * this builder share one unmodifiable list. Any later add or set first copies it through
         * ensureConsumerSpecIsMutable, which leaves the built message unchanged.
         */
        public PruneL3NetworkCollection buildPartial() {
            com.pelvanix.programs.PruneL3NetworkCollection result = new PruneL3NetworkCollection(this);
            int from_bitField0_ = this.bitField0_;
            if (this.consumerSpecBuilder_ == null) {
                if ((this.bitField0_ & 1) != 0) {
                    this.consumerSpec_ = Collections.unmodifiableList(this.consumerSpec_);
                    this.bitField0_ &= -2;
                }

                result.consumerSpec_ = this.consumerSpec_;
            } else {
                result.consumerSpec_ = this.consumerSpecBuilder_.build();
            }

            // Marks the builder as built, so the next change tells the parent again.
            this.onBuilt();
            return result;
        }

        public Builder clone() {
            return (Builder)super.clone();
        }

        public Builder setField(Descriptors.FieldDescriptor field, Object value) {
            return (Builder)super.setField(field, value);
        }

        public Builder clearField(Descriptors.FieldDescriptor field) {
            return (Builder)super.clearField(field);
        }

        public Builder clearOneof(Descriptors.OneofDescriptor oneof) {
            return (Builder)super.clearOneof(oneof);
        }

        public Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
            return (Builder)super.setRepeatedField(field, index, value);
        }

        public Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
            return (Builder)super.addRepeatedField(field, value);
        }

        /**
         * Any message of this exact type takes the typed path below; other Message types go
         * through the descriptor-based merge in the base class.
         */
        public Builder mergeFrom(Message other) {
            if (other instanceof com.pelvanix.programs.PruneL3NetworkCollection) {
                return this.mergeFrom((com.pelvanix.programs.PruneL3NetworkCollection)other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        /**
         * Appends the other message's entries after this builder's own entries. For example,
         * merging a message holding [a] into an empty builder adopts that list by reference with
         * the ownership bit cleared. Merging [b, c] next copies it into an ArrayList and yields
         * [a, b, c].
         */
        public Builder mergeFrom(com.pelvanix.programs.PruneL3NetworkCollection other) {
            // The default instance has no entries or unknown fields, so merging it changes nothing
            // and raises no change event.
            if (other == PruneL3NetworkCollection.getDefaultInstance()) {
                return this;
            } else {
                if (this.consumerSpecBuilder_ == null) {
                    if (!other.consumerSpec_.isEmpty()) {
                        if (this.consumerSpec_.isEmpty()) {
                            this.consumerSpec_ = other.consumerSpec_;
                            this.bitField0_ &= -2;
                        } else {
                            this.ensureConsumerSpecIsMutable();
                            this.consumerSpec_.addAll(other.consumerSpec_);
                        }

                        this.onChanged();
                    }
                } else if (!other.consumerSpec_.isEmpty()) {
                    // An empty field builder is thrown away so that the other message's list can
                    // be adopted without copying. It is recreated only when alwaysUseFieldBuilders
                    // requires it.
                    if (this.consumerSpecBuilder_.isEmpty()) {
                        this.consumerSpecBuilder_.dispose();
                        this.consumerSpecBuilder_ = null;
                        this.consumerSpec_ = other.consumerSpec_;
                        this.bitField0_ &= -2;
                        this.consumerSpecBuilder_ = PruneL3NetworkCollection.alwaysUseFieldBuilders
                                ? this.getConsumerSpecFieldBuilder()
                                : null;
                    } else {
                        this.consumerSpecBuilder_.addAllMessages(other.consumerSpec_);
                    }
                }

                // Unknown fields from the other message are combined with this builder's own
                // unknown fields.
                this.mergeUnknownFields(other.unknownFields);
                this.onChanged();
                return this;
            }
        }

        /**
         * Same rule as the message's isInitialized, but evaluated on every call, because builder
         * contents can change.
         */
        public final boolean isInitialized() {
            for (int i = 0; i < this.getConsumerSpecCount(); ++i) {
                if (!this.getConsumerSpec(i).isInitialized()) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Parses into a temporary message, then merges it. If parsing fails, the entries read so
         * far are still merged in the finally block before the exception is rethrown, so the
         * builder may hold partial data afterwards.
         */
        public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws
                IOException {
            com.pelvanix.programs.PruneL3NetworkCollection parsedMessage = null;

            try {
                parsedMessage = (com.pelvanix.programs.PruneL3NetworkCollection)com.pelvanix.programs.PruneL3NetworkCollection.PARSER.parsePartialFrom(input,
                        extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                parsedMessage = (com.pelvanix.programs.PruneL3NetworkCollection)e.getUnfinishedMessage();
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    this.mergeFrom(parsedMessage);
                }

            }

            return this;
        }

        /**
         * List-mode storage. It starts as the shared empty list, with the ownership bit clear.
         */
        private List<PruneL3NetworksConfig> consumerSpec_ = Collections.emptyList();
        /**
         * Null until field-builder mode begins; from then on it is the only storage for entries.
         */
        private RepeatedFieldBuilderV3<PruneL3NetworksConfig, PruneL3NetworksConfig.Builder, PruneL3NetworksConfigOrBuilder> consumerSpecBuilder_;
        /**
         * Copy-on-write: the current list, which may be shared, is copied once, and the bit is set
         * so that later edits write in place.
         */
        private void ensureConsumerSpecIsMutable() {
            if ((this.bitField0_ & 1) == 0) {
                this.consumerSpec_ = new ArrayList(this.consumerSpec_);
                this.bitField0_ |= 1;
            }

        }

        /**
         * List mode returns a read-only wrapper, so callers cannot bypass the ownership bit by
         * editing the list.
         */
        public List<PruneL3NetworksConfig> getConsumerSpecList() {
            return this.consumerSpecBuilder_ == null
                    ? Collections.unmodifiableList(this.consumerSpec_)
                    : this.consumerSpecBuilder_.getMessageList();
        }

        public int getConsumerSpecCount() {
            return this.consumerSpecBuilder_ == null
                    ? this.consumerSpec_.size()
                    : this.consumerSpecBuilder_.getCount();
        }

        /**
         * An index outside 0 to count-1 fails in the list or field builder with
         * IndexOutOfBoundsException.
         */
        public PruneL3NetworksConfig getConsumerSpec(int index) {
            return this.consumerSpecBuilder_ == null
                    ? this.consumerSpec_.get(index)
                    : (PruneL3NetworksConfig)this.consumerSpecBuilder_.getMessage(index);
        }

        /**
         * In list mode, a null value is rejected here before the list is touched; in field-builder
         * mode the value goes straight to setMessage.
         */
        public Builder setConsumerSpec(int index, PruneL3NetworksConfig value) {
            if (this.consumerSpecBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }

                this.ensureConsumerSpecIsMutable();
                this.consumerSpec_.set(index, value);
                this.onChanged();
            } else {
                this.consumerSpecBuilder_.setMessage(index, value);
            }

            return this;
        }

        /**
         * The value builder is built once here, so later changes to builderForValue do not reach
         * this entry.
         */
        public Builder setConsumerSpec(int index, PruneL3NetworksConfig.Builder builderForValue) {
            if (this.consumerSpecBuilder_ == null) {
                this.ensureConsumerSpecIsMutable();
                this.consumerSpec_.set(index, builderForValue.build());
                this.onChanged();
            } else {
                this.consumerSpecBuilder_.setMessage(index, builderForValue.build());
            }

            return this;
        }

        /**
         * Appends after the last entry. The list is made private first, so a message built earlier
         * keeps its own entries.
         */
        public Builder addConsumerSpec(PruneL3NetworksConfig value) {
            if (this.consumerSpecBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }

                this.ensureConsumerSpecIsMutable();
                this.consumerSpec_.add(value);
                this.onChanged();
            } else {
                this.consumerSpecBuilder_.addMessage(value);
            }

            return this;
        }

        /**
         * Inserts at index and shifts later entries up by one; index may equal the current count,
         * which appends.
         */
        public Builder addConsumerSpec(int index, PruneL3NetworksConfig value) {
            if (this.consumerSpecBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }

                this.ensureConsumerSpecIsMutable();
                this.consumerSpec_.add(index, value);
                this.onChanged();
            } else {
                this.consumerSpecBuilder_.addMessage(index, value);
            }

            return this;
        }

        public Builder addConsumerSpec(PruneL3NetworksConfig.Builder builderForValue) {
            if (this.consumerSpecBuilder_ == null) {
                this.ensureConsumerSpecIsMutable();
                this.consumerSpec_.add(builderForValue.build());
                this.onChanged();
            } else {
                this.consumerSpecBuilder_.addMessage(builderForValue.build());
            }

            return this;
        }

        public Builder addConsumerSpec(int index, PruneL3NetworksConfig.Builder builderForValue) {
            if (this.consumerSpecBuilder_ == null) {
                this.ensureConsumerSpecIsMutable();
                this.consumerSpec_.add(index, builderForValue.build());
                this.onChanged();
            } else {
                this.consumerSpecBuilder_.addMessage(index, builderForValue.build());
            }

            return this;
        }

        /**
         * Appends the values in iteration order after the existing entries.
         */
        public Builder addAllConsumerSpec(Iterable<? extends PruneL3NetworksConfig> values) {
            if (this.consumerSpecBuilder_ == null) {
                this.ensureConsumerSpecIsMutable();
                com.google.protobuf.AbstractMessageLite.Builder.addAll(values, this.consumerSpec_);
                this.onChanged();
            } else {
                this.consumerSpecBuilder_.addAllMessages(values);
            }

            return this;
        }

        /**
         * Same reset as clear, but limited to this field, and it raises a change event.
         */
        public Builder clearConsumerSpec() {
            if (this.consumerSpecBuilder_ == null) {
                this.consumerSpec_ = Collections.emptyList();
                this.bitField0_ &= -2;
                this.onChanged();
            } else {
                this.consumerSpecBuilder_.clear();
            }

            return this;
        }

        /**
         * Removes one entry and shifts later entries down; for example, removing index 0 from [a,
         * b] leaves [b].
         */
        public Builder removeConsumerSpec(int index) {
            if (this.consumerSpecBuilder_ == null) {
                this.ensureConsumerSpecIsMutable();
                this.consumerSpec_.remove(index);
                this.onChanged();
            } else {
                this.consumerSpecBuilder_.remove(index);
            }

            return this;
        }

        /**
         * Forces field-builder mode for good. The returned nested builder is live, so edits to it
         * appear in the next build.
         */
        public PruneL3NetworksConfig.Builder getConsumerSpecBuilder(int index) {
            return (PruneL3NetworksConfig.Builder)this.getConsumerSpecFieldBuilder().getBuilder(index);
        }

        /**
         * Lets callers read an entry without forcing a nested builder into existence.
         */
        public PruneL3NetworksConfigOrBuilder getConsumerSpecOrBuilder(int index) {
            return this.consumerSpecBuilder_ == null
                    ? this.consumerSpec_.get(index)
                    : (PruneL3NetworksConfigOrBuilder)this.consumerSpecBuilder_.getMessageOrBuilder(index);
        }

        public List<? extends PruneL3NetworksConfigOrBuilder> getConsumerSpecOrBuilderList() {
            return this.consumerSpecBuilder_ != null
                    ? this.consumerSpecBuilder_.getMessageOrBuilderList()
                    : Collections.unmodifiableList(this.consumerSpec_);
        }

        /**
         * Appends a default entry and returns its live builder for filling in; this also forces
         * field-builder mode.
         */
        public PruneL3NetworksConfig.Builder addConsumerSpecBuilder() {
            return (PruneL3NetworksConfig.Builder)this.getConsumerSpecFieldBuilder().addBuilder(PruneL3NetworksConfig.getDefaultInstance());
        }

        public PruneL3NetworksConfig.Builder addConsumerSpecBuilder(int index) {
            return (PruneL3NetworksConfig.Builder)this.getConsumerSpecFieldBuilder().addBuilder(index, PruneL3NetworksConfig.getDefaultInstance());
        }

        public List<PruneL3NetworksConfig.Builder> getConsumerSpecBuilderList() {
            return this.getConsumerSpecFieldBuilder().getBuilderList();
        }

        /**
         * Hands the current list and its ownership bit to the new field builder, so the field
         * builder knows whether it must copy before writing. consumerSpec_ is then set to null, so
         * that no list-mode path keeps using data the field builder now manages.
         */
        private RepeatedFieldBuilderV3<PruneL3NetworksConfig, PruneL3NetworksConfig.Builder, PruneL3NetworksConfigOrBuilder> getConsumerSpecFieldBuilder() {
            if (this.consumerSpecBuilder_ == null) {
                this.consumerSpecBuilder_ = new RepeatedFieldBuilderV3(this.consumerSpec_,
                        (this.bitField0_ & 1) != 0,
                        this.getParentForChildren(),
                        this.isClean());
                this.consumerSpec_ = null;
            }

            return this.consumerSpecBuilder_;
        }

        public final Builder setUnknownFields(UnknownFieldSet unknownFields) {
            return (Builder)super.setUnknownFields(unknownFields);
        }

        public final Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
            return (Builder)super.mergeUnknownFields(unknownFields);
        }

    }

    /**
     * Field number 1; together with wire type 2 it gives the tag value 10 used in parsing.
     */
    public static final int CONSUMERSPEC_FIELD_NUMBER = 1;
    /**
     * Fixed once the message is built or parsed; the getters below return it directly, without
     * copying.
     */
    private List<PruneL3NetworksConfig> consumerSpec_;
    public List<PruneL3NetworksConfig> getConsumerSpecList() {
        return this.consumerSpec_;
    }

    public List<? extends PruneL3NetworksConfigOrBuilder> getConsumerSpecOrBuilderList() {
        return this.consumerSpec_;
    }

    public int getConsumerSpecCount() {
        return this.consumerSpec_.size();
    }

    public PruneL3NetworksConfig getConsumerSpec(int index) {
        return this.consumerSpec_.get(index);
    }

    public PruneL3NetworksConfigOrBuilder getConsumerSpecOrBuilder(int index) {
        return this.consumerSpec_.get(index);
    }

    /**
     * Cache states: -1 not yet computed, 0 false, 1 true. Caching is sound because entries do not
     * change after construction.
     */
    private byte memoizedIsInitialized = -1;
    public final boolean isInitialized() {
        byte isInitialized = this.memoizedIsInitialized;
        if (isInitialized == 1) {
            return true;
        } else if (isInitialized == 0) {
            return false;
        } else {
            // Any uninitialized entry makes the whole message uninitialized; a message with no
            // entries is initialized.
            for(int i = 0; i < this.getConsumerSpecCount(); ++i) {
                if (!this.getConsumerSpec(i).isInitialized()) {
                    this.memoizedIsInitialized = 0;
                    return false;
                }
            }

            this.memoizedIsInitialized = 1;
            return true;
        }
    }

    /**
     * Writes each entry as a length-delimited field 1 in list order, followed by the unknown
     * fields. The result is the byte layout that the parsing constructor reads back.
     */
    public void writeTo(CodedOutputStream output) throws IOException {
        for(int i = 0; i < this.consumerSpec_.size(); ++i) {
            output.writeMessage(1, this.consumerSpec_.get(i));
        }

        this.unknownFields.writeTo(output);
    }

    /**
     * memoizedSize of -1 means not yet computed. Each entry costs tag, length prefix and body; for
     * example, a 5-byte entry takes 1 + 1 + 5 = 7 bytes.
     */
    public int getSerializedSize() {
        int size = this.memoizedSize;
        if (size != -1) {
            return size;
        } else {
            size = 0;

            for(int i = 0; i < this.consumerSpec_.size(); ++i) {
                size += CodedOutputStream.computeMessageSize(1, this.consumerSpec_.get(i));
            }

            size += this.unknownFields.getSerializedSize();
            this.memoizedSize = size;
            return size;
        }
    }

    /**
     * Two messages are equal when their entry lists are equal element by element in order and
     * their unknown fields match. Objects of other types are handed to the base class.
     */
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof com.pelvanix.programs.PruneL3NetworkCollection)) {
            return super.equals(obj);
        } else {
            com.pelvanix.programs.PruneL3NetworkCollection other = (com.pelvanix.programs.PruneL3NetworkCollection)obj;
            if (!this.getConsumerSpecList().equals(other.getConsumerSpecList())) {
                return false;
            } else {
                return !this.unknownFields.equals(other.unknownFields) ? false : true;
            }
        }
    }

    /**
     * A cached value of 0 counts as not yet computed, so a hash that happens to come out as 0 is
     * recomputed on every call.
     */
    public int hashCode() {
        if (this.memoizedHashCode != 0) {
            return this.memoizedHashCode;
        } else {
            int hash = 41;
            hash = 19 * hash + getDescriptor().hashCode();
            // Field 1 is mixed in only when it has entries, so an empty list hashes the same as a
            // message with no data for field 1.
            if (this.getConsumerSpecCount() > 0) {
                hash = 37 * hash + 1;
                hash = 53 * hash + this.getConsumerSpecList().hashCode();
            }

            hash = 29 * hash + this.unknownFields.hashCode();
            this.memoizedHashCode = hash;
            return hash;
        }
    }

    /**
     * Every parseFrom overload goes through PARSER, which builds through the stream constructor.
     */
    public static com.pelvanix.programs.PruneL3NetworkCollection parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return (com.pelvanix.programs.PruneL3NetworkCollection)PARSER.parseFrom(data);
    }

    public static com.pelvanix.programs.PruneL3NetworkCollection parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (com.pelvanix.programs.PruneL3NetworkCollection)PARSER.parseFrom(data, extensionRegistry);
    }

    public static com.pelvanix.programs.PruneL3NetworkCollection parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return (com.pelvanix.programs.PruneL3NetworkCollection)PARSER.parseFrom(data);
    }

    public static com.pelvanix.programs.PruneL3NetworkCollection parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (com.pelvanix.programs.PruneL3NetworkCollection)PARSER.parseFrom(data, extensionRegistry);
    }

    public static com.pelvanix.programs.PruneL3NetworkCollection parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return (com.pelvanix.programs.PruneL3NetworkCollection)PARSER.parseFrom(data);
    }

    public static com.pelvanix.programs.PruneL3NetworkCollection parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (com.pelvanix.programs.PruneL3NetworkCollection)PARSER.parseFrom(data, extensionRegistry);
    }

    /**
     * The stream variants rethrow underlying I/O errors as IOException, instead of only
     * InvalidProtocolBufferException.
     */
    public static com.pelvanix.programs.PruneL3NetworkCollection parseFrom(InputStream input) throws IOException {
        return (com.pelvanix.programs.PruneL3NetworkCollection)GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static com.pelvanix.programs.PruneL3NetworkCollection parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (com.pelvanix.programs.PruneL3NetworkCollection)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Reads a varint length prefix first and then only that many bytes, so several messages can be
     * read one after another from the same stream.
     */
    public static com.pelvanix.programs.PruneL3NetworkCollection parseDelimitedFrom(InputStream input) throws IOException {
        return (com.pelvanix.programs.PruneL3NetworkCollection)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }

    public static com.pelvanix.programs.PruneL3NetworkCollection parseDelimitedFrom(InputStream input,
            ExtensionRegistryLite extensionRegistry) throws IOException {
        return (com.pelvanix.programs.PruneL3NetworkCollection)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static com.pelvanix.programs.PruneL3NetworkCollection parseFrom(CodedInputStream input) throws IOException {
        return (com.pelvanix.programs.PruneL3NetworkCollection)GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static com.pelvanix.programs.PruneL3NetworkCollection parseFrom(CodedInputStream input,
            ExtensionRegistryLite extensionRegistry) throws IOException {
        return (com.pelvanix.programs.PruneL3NetworkCollection)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    public Builder newBuilderForType() {
        return newBuilder();
    }

    /**
     * Starting from the default instance gives an empty builder, because toBuilder skips the merge
     * for it.
     */
    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }

    /**
     * Equivalent to an empty builder with the prototype's entries and unknown fields merged in.
     */
    public static Builder newBuilder(com.pelvanix.programs.PruneL3NetworkCollection prototype) {
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    /**
     * Any other instance is copied by merging, which adopts its entry list by reference until the
     * first edit.
     */
    public Builder toBuilder() {
        return this == DEFAULT_INSTANCE ? new Builder() : (new Builder()).mergeFrom(this);
    }

    /**
     * Used when this message is nested inside another builder, so changes here notify that parent.
     */
    protected Builder newBuilderForType(BuilderParent parent) {
        Builder builder = new Builder(parent);
        return builder;
    }

    /**
     * Assigned in the static block at the end of the class, after the other static fields are
     * initialized.
     */
    private static final PruneL3NetworkCollection DEFAULT_INSTANCE;

    public static com.pelvanix.programs.PruneL3NetworkCollection getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Each parse creates a new message through the private stream constructor. Parse errors
     * surface as InvalidProtocolBufferException carrying the partial message.
     */
    @Deprecated
    public static final Parser<PruneL3NetworkCollection> PARSER = new AbstractParser<com.pelvanix.programs.PruneL3NetworkCollection>() {
        public com.pelvanix.programs.PruneL3NetworkCollection parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return new com.pelvanix.programs.PruneL3NetworkCollection(input, extensionRegistry);
        }
    };

    public static Parser<PruneL3NetworkCollection> parser() {
        return PARSER;
    }

    /**
     * Returns the same shared PARSER as parser().
     */
    public Parser<PruneL3NetworkCollection> getParserForType() {
        return PARSER;
    }

    public com.pelvanix.programs.PruneL3NetworkCollection getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

    static {
        // The single empty instance, which getDefaultInstance, newBuilder and the default-instance
        // check in mergeFrom compare against by reference.
        DEFAULT_INSTANCE = new PruneL3NetworkCollection();
    }
}
