/*
 * Holds the PlanOut message, which has three repeated sub-message lists (metrics, graph, portInfo)
 * and one optional OutInfo status, as an immutable message class paired with a mutable Builder.
 * Bytes come in through the static parseFrom overloads, which go to PARSER; PARSER runs the stream
 * constructor, which reads tags until end of input and then freezes the lists. Output goes through
 * writeTo and getSerializedSize, which emit the fields in field-number order followed by any
 * unknown fields. The Builder keeps each list either as a plain list guarded by a copy-on-write
 * bit or, once a nested builder is requested, as a field builder, and buildPartial copies
 * whichever is live into a new PlanOut. The message memoizes its size and hash, which relies on a
 * built message not being changed after construction.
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

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Protobuf type {@code com.pelvanix.plan.PlanOut}
 */
public final class PlanOut extends
        GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:com.pelvanix.plan.PlanOut)
        PlanOutOrBuilder {

    /**
     * Java serialization version, so changing it makes instances serialized earlier fail to
     * deserialize.
     */
    private static final long serialVersionUID = 0L;

    // Use PlanOut.newBuilder() to construct.
    private PlanOut(GeneratedMessageV3.Builder<?> builder) {
        // Takes the builder's unknown fields through the superclass. Builder.buildPartial assigns
        // the field values right after this call, which is why the fields are not final.
        super(builder);
    }

    /**
     * Used for DEFAULT_INSTANCE and as the first step of parsing. The lists start as shared empty
     * immutable lists, so a message without those fields returns empty lists rather than null and
     * allocates no ArrayList.
     */
    private PlanOut() {
        metrics_ = Collections.emptyList();
        graph_ = Collections.emptyList();
        portInfo_ = Collections.emptyList();
    }

    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
            UnusedPrivateParameter unused) {
        // Returns a new empty PlanOut with the same state as DEFAULT_INSTANCE, but as a distinct
        // object.
        return new PlanOut();
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        // Holds fields whose tags the parse constructor does not recognise, so writeTo can write
        // them back out unchanged.
        return this.unknownFields;
    }

    /**
     * Parses one PlanOut from the stream. It reads tags until readTag returns 0 at end of input or
     * parseUnknownField reports an end-group tag. Fields may arrive in any order and may repeat.
     */
    private PlanOut(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        // Runs the no-arg constructor first, so any list that never appears in the input stays the
        // shared empty immutable list.
        this();
        // A null registry is rejected before any bytes are consumed.
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        // Local bits record which lists have been swapped for a fresh ArrayList during this parse:
        // 0x1 for metrics, 0x2 for graph, 0x4 for portInfo. They are separate from bitField0_,
        // where 0x1 means that status is present.
        int mutable_bitField0_ = 0;
        // Collects fields with unrecognised tags. The finally block builds it into
        // this.unknownFields, even when parsing fails.
        UnknownFieldSet.Builder unknownFields =
                UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                // A tag packs the field number and wire type as (number << 3) | type. All four
                // known fields are length-delimited (type 2), so field 1 arrives as 10, field 2 as
                // 18, field 3 as 26 and field 4 as 34.
                int tag = input.readTag();
                switch (tag) {
                    // Zero means the input is exhausted.
                    case 0:
                        done = true;
                        break;
                    case 10: {
                        // On the first metrics element, the shared empty list is replaced once by
                        // a private ArrayList, and later elements are appended to it. Each element
                        // is a length-prefixed MetricInfo, so repeated entries pile up in wire
                        // order; for example, three tag-10 records give a list of size 3.
                        if (!((mutable_bitField0_ & 0x00000001) != 0)) {
                            metrics_ = new ArrayList<MetricInfo>();
                            mutable_bitField0_ |= 0x00000001;
                        }
                        metrics_.add(
                                input.readMessage(MetricInfo.PARSER, extensionRegistry));
                        break;
                    }
                    case 18: {
                        // Same lazy list creation as for metrics, using local bit 0x2 for graph.
                        if (!((mutable_bitField0_ & 0x00000002) != 0)) {
                            graph_ = new ArrayList<GraphInfo>();
                            mutable_bitField0_ |= 0x00000002;
                        }
                        graph_.add(
                                input.readMessage(GraphInfo.PARSER, extensionRegistry));
                        break;
                    }
                    case 26: {
                        // Same lazy list creation as for metrics, using local bit 0x4 for
                        // portInfo.
                        if (!((mutable_bitField0_ & 0x00000004) != 0)) {
                            portInfo_ = new ArrayList<PortInfo>();
                            mutable_bitField0_ |= 0x00000004;
                        }
                        portInfo_.add(
                                input.readMessage(PortInfo.PARSER, extensionRegistry));
                        break;
                    }
                    case 34: {
                        // status is a singular message, but a second occurrence on the wire is
                        // merged into the first rather than replacing it. Two status records with
                        // disjoint fields therefore end up combined into one OutInfo.
                        OutInfo.Builder subBuilder = null;
                        if (((bitField0_ & 0x00000001) != 0)) {
                            subBuilder = status_.toBuilder();
                        }
                        // The new occurrence is parsed on its own first. When an earlier value
                        // exists, subBuilder already holds it, and mergeFrom lays the new value
                        // over it.
                        status_ = input.readMessage(OutInfo.PARSER, extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(status_);
                            // buildPartial skips the initialization check, so a merged status is
                            // not rejected at this stage.
                            status_ = subBuilder.buildPartial();
                        }
                        // Setting bit 0x1 is what makes hasStatus true. It is set even when the
                        // parsed OutInfo is empty, so an empty status record still counts as
                        // present.
                        bitField0_ |= 0x00000001;
                        break;
                    }
                    default: {
                        // Unknown tags are stored in unknownFields. A false return means an
                        // end-group tag was read, which also ends this message.
                        if (!parseUnknownField(
                                input, unknownFields, extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // The partly filled message is attached so callers can still read what was decoded
            // before the error. The finally block runs before the exception leaves the
            // constructor, so the attached message already has frozen lists and unknown fields.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            // Other I/O failures are wrapped, so this constructor only throws
            // InvalidProtocolBufferException, again carrying the partial message.
            throw new InvalidProtocolBufferException(
                    e).setUnfinishedMessage(this);
        } finally {
            // Runs on success and failure alike. Only the lists that parsing replaced are wrapped
            // as unmodifiable; the others remain the shared empty list, which is already
            // immutable.
            if (((mutable_bitField0_ & 0x00000001) != 0)) {
                metrics_ = Collections.unmodifiableList(metrics_);
            }
            if (((mutable_bitField0_ & 0x00000002) != 0)) {
                graph_ = Collections.unmodifiableList(graph_);
            }
            if (((mutable_bitField0_ & 0x00000004) != 0)) {
                portInfo_ = Collections.unmodifiableList(portInfo_);
            }
            // Unknown fields and extensions are fixed here, and the message is not altered after
            // this point.
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }

    public static final Descriptors.Descriptor
    getDescriptor() {
        // The descriptor comes from PlanProtos. It backs reflective field access and is mixed into
        // hashCode.
        return PlanProtos.internal_static_com_pelvanix_plan_PlanOut_descriptor;
    }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        // ensureFieldAccessorsInitialized links the reflective accessors to this class and its
        // Builder. Reflective get and set through the Message interface depend on this table.
        return PlanProtos.internal_static_com_pelvanix_plan_PlanOut_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        PlanOut.class, PlanOut.Builder.class);
    }

    /**
     * Presence bits of the built message. Only 0x1 is used, and it means status is set. The parse
     * constructor writes it, and so does Builder.buildPartial, which maps the Builder's 0x8 bit
     * onto it.
     */
    private int bitField0_;
    /**
     * These field numbers match the wire tags handled in the parse constructor and are also used
     * by writeTo and hashCode.
     */
    public static final int METRICS_FIELD_NUMBER = 1;
    /**
     * Assigned only during construction: either the shared empty list, an unmodifiable list from
     * parsing, or whatever Builder.buildPartial hands over.
     */
    private List<MetricInfo> metrics_;

    /**
     * <code>repeated .com.pelvanix.plan.MetricInfo metrics = 1;</code>
     */
    @Override
    public List<MetricInfo> getMetricsList() {
        // Returned without copying. The parse constructor and Builder.buildPartial wrap the lists
        // they own as unmodifiable before storing them here.
        return metrics_;
    }

    /**
     * <code>repeated .com.pelvanix.plan.MetricInfo metrics = 1;</code>
     */
    @Override
    public List<? extends MetricInfoOrBuilder>
    getMetricsOrBuilderList() {
        // The same list object doubles as the OrBuilder view, since MetricInfo is a subtype of
        // MetricInfoOrBuilder.
        return metrics_;
    }

    /**
     * <code>repeated .com.pelvanix.plan.MetricInfo metrics = 1;</code>
     */
    @Override
    public int getMetricsCount() {
        return metrics_.size();
    }

    /**
     * <code>repeated .com.pelvanix.plan.MetricInfo metrics = 1;</code>
     */
    @Override
    public MetricInfo getMetrics(int index) {
        // An index outside 0 to count minus 1 throws IndexOutOfBoundsException; there is no
        // default element.
        return metrics_.get(index);
    }

    /**
     * <code>repeated .com.pelvanix.plan.MetricInfo metrics = 1;</code>
     */
    @Override
    public MetricInfoOrBuilder getMetricsOrBuilder(
            int index) {
        return metrics_.get(index);
    }

    public static final int GRAPH_FIELD_NUMBER = 2;
    private List<GraphInfo> graph_;

    /**
     * <code>repeated .com.pelvanix.plan.GraphInfo graph = 2;</code>
     */
    @Override
    public List<GraphInfo> getGraphList() {
        // Same sharing rule as getMetricsList: the stored list is returned as it is.
        return graph_;
    }

    /**
     * <code>repeated .com.pelvanix.plan.GraphInfo graph = 2;</code>
     */
    @Override
    public List<? extends GraphInfoOrBuilder>
    getGraphOrBuilderList() {
        return graph_;
    }

    /**
     * <code>repeated .com.pelvanix.plan.GraphInfo graph = 2;</code>
     */
    @Override
    public int getGraphCount() {
        return graph_.size();
    }

    /**
     * <code>repeated .com.pelvanix.plan.GraphInfo graph = 2;</code>
     */
    @Override
    public GraphInfo getGraph(int index) {
        // Indexed read with the same bounds rule as getMetrics.
        return graph_.get(index);
    }

    /**
     * <code>repeated .com.pelvanix.plan.GraphInfo graph = 2;</code>
     */
    @Override
    public GraphInfoOrBuilder getGraphOrBuilder(
            int index) {
        return graph_.get(index);
    }

    public static final int PORTINFO_FIELD_NUMBER = 3;
    private List<PortInfo> portInfo_;

    /**
     * <code>repeated .com.pelvanix.plan.PortInfo portInfo = 3;</code>
     */
    @Override
    public List<PortInfo> getPortInfoList() {
        // Same sharing rule as getMetricsList, applied to portInfo.
        return portInfo_;
    }

    /**
     * <code>repeated .com.pelvanix.plan.PortInfo portInfo = 3;</code>
     */
    @Override
    public List<? extends PortInfoOrBuilder>
    getPortInfoOrBuilderList() {
        return portInfo_;
    }

    /**
     * <code>repeated .com.pelvanix.plan.PortInfo portInfo = 3;</code>
     */
    @Override
    public int getPortInfoCount() {
        return portInfo_.size();
    }

    /**
     * <code>repeated .com.pelvanix.plan.PortInfo portInfo = 3;</code>
     */
    @Override
    public PortInfo getPortInfo(int index) {
        // Indexed read with the same bounds rule as getMetrics.
        return portInfo_.get(index);
    }

    /**
     * <code>repeated .com.pelvanix.plan.PortInfo portInfo = 3;</code>
     */
    @Override
    public PortInfoOrBuilder getPortInfoOrBuilder(
            int index) {
        return portInfo_.get(index);
    }

    public static final int STATUS_FIELD_NUMBER = 4;
    private OutInfo status_;

    /**
     * <code>optional .com.pelvanix.plan.OutInfo status = 4;</code>
     *
     * @return Whether the status field is set.
     */
    @Override
    public boolean hasStatus() {
        // Presence comes from the bit, not from status_ being non-null, so a status that was set
        // to an empty OutInfo still reports true.
        return ((bitField0_ & 0x00000001) != 0);
    }

    /**
     * <code>optional .com.pelvanix.plan.OutInfo status = 4;</code>
     *
     * @return The status.
     */
    @Override
    public OutInfo getStatus() {
        // Falls back to OutInfo's default instance, so callers get an empty status instead of null
        // when the field is absent. Use hasStatus to tell an absent status from an empty one.
        return status_ == null ? OutInfo.getDefaultInstance() : status_;
    }

    /**
     * <code>optional .com.pelvanix.plan.OutInfo status = 4;</code>
     */
    @Override
    public OutInfoOrBuilder getStatusOrBuilder() {
        // Same fallback as getStatus, so the returned value is never null.
        return status_ == null ? OutInfo.getDefaultInstance() : status_;
    }

    /**
     * Cache for isInitialized: -1 means not yet computed, 1 means initialized and 0 means not
     * initialized.
     */
    private byte memoizedIsInitialized = -1;

    /**
     * No field of PlanOut is checked here, so the first call stores 1 and every later call returns
     * true from the cache.
     */
    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) {
            return true;
        }
        if (isInitialized == 0) {
            return false;
        }

        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws IOException {
        // Fields are written in field-number order: every metrics element, then every graph
        // element, then every portInfo element, each as a tagged, length-delimited message.
        // Parsing the output therefore rebuilds each list in the same order.
        for (int i = 0; i < metrics_.size(); i++) {
            output.writeMessage(1, metrics_.get(i));
        }
        for (int i = 0; i < graph_.size(); i++) {
            output.writeMessage(2, graph_.get(i));
        }
        for (int i = 0; i < portInfo_.size(); i++) {
            output.writeMessage(3, portInfo_.get(i));
        }
        // status is written only when its presence bit is set. getStatus supplies the value, so a
        // null status_ is never passed to the stream.
        if (((bitField0_ & 0x00000001) != 0)) {
            output.writeMessage(4, getStatus());
        }
        // Unknown fields captured during parsing are written last, so data under unrecognised tags
        // passes through a parse-and-write round trip.
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // A value other than -1 means the size was computed earlier, and it is returned without
        // walking the fields again.
        int size = memoizedSize;
        if (size != -1) {
            return size;
        }

        // Each computeMessageSize call covers the tag, the length prefix and the body. For
        // example, one metrics element with a 5-byte body costs 1 tag byte plus 1 length byte plus
        // 5, which is 7 bytes.
        size = 0;
        for (int i = 0; i < metrics_.size(); i++) {
            size += CodedOutputStream
                    .computeMessageSize(1, metrics_.get(i));
        }
        for (int i = 0; i < graph_.size(); i++) {
            size += CodedOutputStream
                    .computeMessageSize(2, graph_.get(i));
        }
        for (int i = 0; i < portInfo_.size(); i++) {
            size += CodedOutputStream
                    .computeMessageSize(3, portInfo_.get(i));
        }
        // Uses the same presence rule as writeTo, so the computed size matches the bytes that are
        // actually written.
        if (((bitField0_ & 0x00000001) != 0)) {
            size += CodedOutputStream
                    .computeMessageSize(4, getStatus());
        }
        size += unknownFields.getSerializedSize();
        // Cached because each enclosing writeMessage or computeMessageSize call asks for this
        // length again. The message does not change after construction, so the cached value stays
        // valid.
        memoizedSize = size;
        return size;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // An object that is not a PlanOut goes to the superclass comparison instead of being
        // rejected outright.
        if (!(obj instanceof PlanOut)) {
            return super.equals(obj);
        }
        PlanOut other = (PlanOut) obj;

        // Lists are compared element by element in order, so the same elements in a different
        // order make the messages unequal.
        if (!getMetricsList()
                .equals(other.getMetricsList())) {
            return false;
        }
        if (!getGraphList()
                .equals(other.getGraphList())) {
            return false;
        }
        if (!getPortInfoList()
                .equals(other.getPortInfoList())) {
            return false;
        }
        // Presence must match before the values are compared. An absent status and a set-but-empty
        // status are unequal, even though getStatus returns equal default values for both.
        if (hasStatus() != other.hasStatus()) {
            return false;
        }
        if (hasStatus()) {
            if (!getStatus()
                    .equals(other.getStatus())) {
                return false;
            }
        }
        // Unknown fields are compared too, so two messages that differ only in unrecognised data
        // are unequal.
        if (!unknownFields.equals(other.unknownFields)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Zero is treated as not yet computed, so a hash that really works out to 0 is recomputed
        // on each call, and the result is the same each time.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        // Mixes in the descriptor, then the number and value of each non-empty or present field,
        // then the unknown fields. With only metrics set and descriptor hash d, the steps are h =
        // 19*41 + d, then h = 37*h + 1, then h = 53*h + listHash, then h = 29*h + unknownHash, and
        // int overflow wraps silently.
        int hash = 41;
        hash = (19 * hash) + getDescriptor().hashCode();
        // Empty lists and an absent status are skipped. This keeps the hash in step with equals:
        // equal messages have the same fields present, so they take the same steps.
        if (getMetricsCount() > 0) {
            hash = (37 * hash) + METRICS_FIELD_NUMBER;
            hash = (53 * hash) + getMetricsList().hashCode();
        }
        if (getGraphCount() > 0) {
            hash = (37 * hash) + GRAPH_FIELD_NUMBER;
            hash = (53 * hash) + getGraphList().hashCode();
        }
        if (getPortInfoCount() > 0) {
            hash = (37 * hash) + PORTINFO_FIELD_NUMBER;
            hash = (53 * hash) + getPortInfoList().hashCode();
        }
        if (hasStatus()) {
            hash = (37 * hash) + STATUS_FIELD_NUMBER;
            hash = (53 * hash) + getStatus().hashCode();
        }
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * All the byte-based overloads go through PARSER, whose parseFrom runs the stream constructor
     * and then checks initialization. Malformed input surfaces as InvalidProtocolBufferException.
     */
    public static PlanOut parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static PlanOut parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static PlanOut parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static PlanOut parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static PlanOut parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static PlanOut parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    /**
     * Reads the whole stream as one message. parseWithIOException rethrows failures that come from
     * the stream as IOException instead of leaving them wrapped.
     */
    public static PlanOut parseFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static PlanOut parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * The delimited form reads a varint length first and then only that many bytes. This lets
     * several PlanOut messages be read one after another from the same stream.
     */
    public static PlanOut parseDelimitedFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }

    public static PlanOut parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Parses from a CodedInputStream that the caller already holds, with the same IOException
     * unwrapping as the InputStream overloads.
     */
    public static PlanOut parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static PlanOut parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() {
        // A new Builder for this type always starts empty, whatever the contents of this instance.
        return newBuilder();
    }

    public static Builder newBuilder() {
        // Because this is DEFAULT_INSTANCE, toBuilder takes its short path and returns an empty
        // Builder without merging.
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static Builder newBuilder(PlanOut prototype) {
        // Equivalent to an empty Builder merged with prototype. mergeFrom copies only the fields
        // that are non-empty or present in prototype.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    @Override
    public Builder toBuilder() {
        // The default instance has nothing to copy, so mergeFrom is skipped; for any other
        // instance the Builder starts as a copy of this message.
        return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
    }

    /**
     * A Builder with a parent is used when this message is edited as a nested field of another
     * builder, and it reports changes to that parent through onChanged.
     */
    @Override
    protected Builder newBuilderForType(
            BuilderParent parent) {
        Builder builder = new Builder(parent);
        return builder;
    }

    /**
     * Protobuf type {@code com.pelvanix.plan.PlanOut}
     */
    public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            // @@protoc_insertion_point(builder_implements:com.pelvanix.plan.PlanOut)
            PlanOutOrBuilder {

        /**
         * Builder bits for presence and ownership. 0x1, 0x2 and 0x4 mean the metrics, graph and
         * portInfo lists are private ArrayLists this Builder may change in place, and 0x8 means
         * status is set. The layout differs from the message's bitField0_, where 0x1 is status.
         */
        private int bitField0_;

        public static final Descriptors.Descriptor
        getDescriptor() {
            return PlanProtos.internal_static_com_pelvanix_plan_PlanOut_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return PlanProtos.internal_static_com_pelvanix_plan_PlanOut_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            PlanOut.class, Builder.class);
        }

        // Construct using com.pelvanix.plan.PlanOut.newBuilder()
        private Builder() {
            // Field builders stay null here unless alwaysUseFieldBuilders is on, so plain fields
            // are used until a nested builder is asked for.
            maybeForceBuilderInitialization();
        }

        private Builder(
                BuilderParent parent) {
            super(parent);
            maybeForceBuilderInitialization();
        }

        private void maybeForceBuilderInitialization() {
            // When this runtime switch is on, all four field builders are created up front, and
            // every later edit goes through them.
            if (PlanOut.alwaysUseFieldBuilders) {
                getMetricsFieldBuilder();
                getGraphFieldBuilder();
                getPortInfoFieldBuilder();
                getStatusFieldBuilder();
            }
        }

        @Override
        public Builder clear() {
            super.clear();
            // Without a field builder, dropping the list and its ownership bit is enough, because
            // the next edit copies into a new ArrayList. With a field builder, that builder is
            // emptied and stays in use.
            if (metricsBuilder_ == null) {
                metrics_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000001);
            } else {
                metricsBuilder_.clear();
            }
            if (graphBuilder_ == null) {
                graph_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000002);
            } else {
                graphBuilder_.clear();
            }
            if (portInfoBuilder_ == null) {
                portInfo_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000004);
            } else {
                portInfoBuilder_.clear();
            }
            // status is cleared through whichever holder is active, and bit 0x8 is dropped just
            // below so that hasStatus turns false.
            if (statusBuilder_ == null) {
                status_ = null;
            } else {
                statusBuilder_.clear();
            }
            bitField0_ = (bitField0_ & ~0x00000008);
            return this;
        }

        @Override
        public Descriptors.Descriptor
        getDescriptorForType() {
            return PlanProtos.internal_static_com_pelvanix_plan_PlanOut_descriptor;
        }

        @Override
        public PlanOut getDefaultInstanceForType() {
            return PlanOut.getDefaultInstance();
        }

        @Override
        public PlanOut build() {
            // buildPartial followed by the initialization check. isInitialized on PlanOut returns
            // true, so the check passes for every result.
            PlanOut result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public PlanOut buildPartial() {
            // The constructor copies the unknown fields; the lines below then fill in each field
            // from whichever holder is active.
            PlanOut result = new PlanOut(this);
            // from_bitField0_ snapshots the Builder bits on entry, and to_bitField0_ collects
            // presence bits in the message's own layout.
            int from_bitField0_ = bitField0_;
            int to_bitField0_ = 0;
            if (metricsBuilder_ == null) {
                // When the Builder owns its ArrayList, the list is frozen, handed to the message,
                // and its ownership bit is cleared. Any later edit in this Builder then copies the
                // list first through ensureMetricsIsMutable, so further use of the Builder does
                // not change the built message.
                if (((bitField0_ & 0x00000001) != 0)) {
                    metrics_ = Collections.unmodifiableList(metrics_);
                    bitField0_ = (bitField0_ & ~0x00000001);
                }
                result.metrics_ = metrics_;
            } else {
                // With a field builder, the list comes from that builder instead of metrics_.
                result.metrics_ = metricsBuilder_.build();
            }
            if (graphBuilder_ == null) {
                // Same freeze-and-hand-over for graph, using ownership bit 0x2.
                if (((bitField0_ & 0x00000002) != 0)) {
                    graph_ = Collections.unmodifiableList(graph_);
                    bitField0_ = (bitField0_ & ~0x00000002);
                }
                result.graph_ = graph_;
            } else {
                result.graph_ = graphBuilder_.build();
            }
            if (portInfoBuilder_ == null) {
                // Same freeze-and-hand-over for portInfo, using ownership bit 0x4.
                if (((bitField0_ & 0x00000004) != 0)) {
                    portInfo_ = Collections.unmodifiableList(portInfo_);
                    bitField0_ = (bitField0_ & ~0x00000004);
                }
                result.portInfo_ = portInfo_;
            } else {
                result.portInfo_ = portInfoBuilder_.build();
            }
            // Builder bit 0x8 becomes message bit 0x1. Without it, the message's status_ stays
            // null and hasStatus on the result is false.
            if (((from_bitField0_ & 0x00000008) != 0)) {
                if (statusBuilder_ == null) {
                    result.status_ = status_;
                } else {
                    result.status_ = statusBuilder_.build();
                }
                to_bitField0_ |= 0x00000001;
            }
            result.bitField0_ = to_bitField0_;
            onBuilt();
            return result;
        }

        @Override
        public Builder clone() {
            return super.clone();
        }

        /**
         * These reflective overrides only narrow the return type to this Builder so calls can be
         * chained; the behavior is the superclass's.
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
            // A PlanOut goes through the typed merge below. Any other Message type is merged
            // reflectively by the superclass.
            if (other instanceof PlanOut) {
                return mergeFrom((PlanOut) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public Builder mergeFrom(PlanOut other) {
            // Merging the default instance changes nothing, so the method returns early. The check
            // is by identity, so an equal but distinct empty message still runs the full merge,
            // with the same outcome.
            if (other == PlanOut.getDefaultInstance()) {
                return this;
            }
            if (metricsBuilder_ == null) {
                // Repeated fields append. If this Builder's list is empty, it points at other's
                // list without copying and clears the ownership bit, so the first later edit
                // copies it. Otherwise the list is made private and other's elements are appended
                // after the existing ones; for example, 2 existing and 3 incoming give 5 in that
                // order.
                if (!other.metrics_.isEmpty()) {
                    if (metrics_.isEmpty()) {
                        metrics_ = other.metrics_;
                        bitField0_ = (bitField0_ & ~0x00000001);
                    } else {
                        ensureMetricsIsMutable();
                        metrics_.addAll(other.metrics_);
                    }
                    onChanged();
                }
            } else {
                if (!other.metrics_.isEmpty()) {
                    // A field builder that is still empty is thrown away and replaced by other's
                    // list directly. It is recreated only when alwaysUseFieldBuilders requires
                    // one.
                    if (metricsBuilder_.isEmpty()) {
                        metricsBuilder_.dispose();
                        metricsBuilder_ = null;
                        metrics_ = other.metrics_;
                        bitField0_ = (bitField0_ & ~0x00000001);
                        metricsBuilder_ =
                                PlanOut.alwaysUseFieldBuilders
                                        ? getMetricsFieldBuilder() : null;
                    } else {
                        metricsBuilder_.addAllMessages(other.metrics_);
                    }
                }
            }
            if (graphBuilder_ == null) {
                // Same append rules for graph, including sharing other's list when this one is
                // empty.
                if (!other.graph_.isEmpty()) {
                    if (graph_.isEmpty()) {
                        graph_ = other.graph_;
                        bitField0_ = (bitField0_ & ~0x00000002);
                    } else {
                        ensureGraphIsMutable();
                        graph_.addAll(other.graph_);
                    }
                    onChanged();
                }
            } else {
                // Same rule as for metrics: an empty graph field builder is discarded in favour of
                // other's list.
                if (!other.graph_.isEmpty()) {
                    if (graphBuilder_.isEmpty()) {
                        graphBuilder_.dispose();
                        graphBuilder_ = null;
                        graph_ = other.graph_;
                        bitField0_ = (bitField0_ & ~0x00000002);
                        graphBuilder_ =
                                PlanOut.alwaysUseFieldBuilders
                                        ? getGraphFieldBuilder() : null;
                    } else {
                        graphBuilder_.addAllMessages(other.graph_);
                    }
                }
            }
            if (portInfoBuilder_ == null) {
                // Same append rules for portInfo.
                if (!other.portInfo_.isEmpty()) {
                    if (portInfo_.isEmpty()) {
                        portInfo_ = other.portInfo_;
                        bitField0_ = (bitField0_ & ~0x00000004);
                    } else {
                        ensurePortInfoIsMutable();
                        portInfo_.addAll(other.portInfo_);
                    }
                    onChanged();
                }
            } else {
                // Same field-builder replacement for portInfo.
                if (!other.portInfo_.isEmpty()) {
                    if (portInfoBuilder_.isEmpty()) {
                        portInfoBuilder_.dispose();
                        portInfoBuilder_ = null;
                        portInfo_ = other.portInfo_;
                        bitField0_ = (bitField0_ & ~0x00000004);
                        portInfoBuilder_ =
                                PlanOut.alwaysUseFieldBuilders
                                        ? getPortInfoFieldBuilder() : null;
                    } else {
                        portInfoBuilder_.addAllMessages(other.portInfo_);
                    }
                }
            }
            // An incoming status is merged field by field through mergeStatus instead of replacing
            // the current value, and an absent one leaves this Builder's status alone.
            if (other.hasStatus()) {
                mergeStatus(other.getStatus());
            }
            // Unknown fields are merged last, and listeners are notified once more even if no
            // other field changed.
            mergeUnknownFields(other.unknownFields);
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            // Nothing in the Builder needs checking, which matches the message's isInitialized.
            return true;
        }

        @Override
        public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            // Parses a complete PlanOut first and then merges it, so fields read from the stream
            // append to the lists and merge into any status this Builder already holds.
            PlanOut parsedMessage = null;
            try {
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // On a parse error, the finally block still merges whatever was decoded before the
                // error is rethrown, so the Builder can end up partly updated.
                parsedMessage = (PlanOut) e.getUnfinishedMessage();
                // unwrapIOException rethrows the underlying IOException when the failure came from
                // the stream itself rather than from malformed data.
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }

        /**
         * Holds the metrics while no field builder exists. It starts as the shared empty list, and
         * bit 0x1 says whether it is a private ArrayList that may be changed in place.
         * getMetricsFieldBuilder sets it to null when it takes over, and from then on only
         * metricsBuilder_ is used.
         */
        private List<MetricInfo> metrics_ =
                Collections.emptyList();

        /**
         * Copy on write: the first edit copies the current list, which may be shared with a built
         * message or with a merged-in message, into a new ArrayList so those are left untouched.
         * For example, after buildPartial clears bit 0x1, the next addMetrics copies the list
         * before appending.
         */
        private void ensureMetricsIsMutable() {
            if (!((bitField0_ & 0x00000001) != 0)) {
                metrics_ = new ArrayList<MetricInfo>(metrics_);
                bitField0_ |= 0x00000001;
            }
        }

        /**
         * Null until a nested builder is requested. Once it exists, every metrics method goes
         * through it instead of metrics_.
         */
        private RepeatedFieldBuilderV3<
                MetricInfo, MetricInfo.Builder, MetricInfoOrBuilder> metricsBuilder_;

        /**
         * <code>repeated .com.pelvanix.plan.MetricInfo metrics = 1;</code>
         */
        public List<MetricInfo> getMetricsList() {
            if (metricsBuilder_ == null) {
                // Wrapped read-only so callers cannot change the list without going through
                // ensureMetricsIsMutable and onChanged.
                return Collections.unmodifiableList(metrics_);
            } else {
                return metricsBuilder_.getMessageList();
            }
        }

        /**
         * <code>repeated .com.pelvanix.plan.MetricInfo metrics = 1;</code>
         */
        public int getMetricsCount() {
            if (metricsBuilder_ == null) {
                return metrics_.size();
            } else {
                return metricsBuilder_.getCount();
            }
        }

        /**
         * <code>repeated .com.pelvanix.plan.MetricInfo metrics = 1;</code>
         */
        public MetricInfo getMetrics(int index) {
            if (metricsBuilder_ == null) {
                return metrics_.get(index);
            } else {
                return metricsBuilder_.getMessage(index);
            }
        }

        /**
         * <code>repeated .com.pelvanix.plan.MetricInfo metrics = 1;</code>
         */
        public Builder setMetrics(
                int index, MetricInfo value) {
            if (metricsBuilder_ == null) {
                // A null value is rejected before the list is copied, so a failed call leaves the
                // Builder unchanged.
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureMetricsIsMutable();
                metrics_.set(index, value);
                onChanged();
            } else {
                metricsBuilder_.setMessage(index, value);
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.plan.MetricInfo metrics = 1;</code>
         */
        public Builder setMetrics(
                int index, MetricInfo.Builder builderForValue) {
            if (metricsBuilder_ == null) {
                ensureMetricsIsMutable();
                // builderForValue is built right away, so later edits to that builder do not reach
                // this list.
                metrics_.set(index, builderForValue.build());
                onChanged();
            } else {
                metricsBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.plan.MetricInfo metrics = 1;</code>
         */
        public Builder addMetrics(MetricInfo value) {
            if (metricsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureMetricsIsMutable();
                // Appends at the end. onChanged then tells any parent builder that this one was
                // modified.
                metrics_.add(value);
                onChanged();
            } else {
                metricsBuilder_.addMessage(value);
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.plan.MetricInfo metrics = 1;</code>
         */
        public Builder addMetrics(
                int index, MetricInfo value) {
            if (metricsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureMetricsIsMutable();
                // Inserting shifts the element at index and everything after it one place to the
                // right. index may equal the current count, which appends.
                metrics_.add(index, value);
                onChanged();
            } else {
                metricsBuilder_.addMessage(index, value);
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.plan.MetricInfo metrics = 1;</code>
         */
        public Builder addMetrics(
                MetricInfo.Builder builderForValue) {
            if (metricsBuilder_ == null) {
                ensureMetricsIsMutable();
                metrics_.add(builderForValue.build());
                onChanged();
            } else {
                metricsBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.plan.MetricInfo metrics = 1;</code>
         */
        public Builder addMetrics(
                int index, MetricInfo.Builder builderForValue) {
            if (metricsBuilder_ == null) {
                ensureMetricsIsMutable();
                metrics_.add(index, builderForValue.build());
                onChanged();
            } else {
                metricsBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.plan.MetricInfo metrics = 1;</code>
         */
        public Builder addAllMetrics(
                Iterable<? extends MetricInfo> values) {
            if (metricsBuilder_ == null) {
                ensureMetricsIsMutable();
                // Every value is appended in iteration order after the existing elements, in a
                // list this Builder now owns.
                AbstractMessageLite.Builder.addAll(
                        values, metrics_);
                onChanged();
            } else {
                metricsBuilder_.addAllMessages(values);
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.plan.MetricInfo metrics = 1;</code>
         */
        public Builder clearMetrics() {
            if (metricsBuilder_ == null) {
                // Resets to the shared empty list instead of clearing in place, because the
                // current list may also belong to a built message.
                metrics_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000001);
                onChanged();
            } else {
                metricsBuilder_.clear();
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.plan.MetricInfo metrics = 1;</code>
         */
        public Builder removeMetrics(int index) {
            if (metricsBuilder_ == null) {
                ensureMetricsIsMutable();
                // Later elements shift left by one. An index out of range throws only after the
                // list has been copied, so the copy remains in place.
                metrics_.remove(index);
                onChanged();
            } else {
                metricsBuilder_.remove(index);
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.plan.MetricInfo metrics = 1;</code>
         */
        public MetricInfo.Builder getMetricsBuilder(
                int index) {
            // Asking for an element builder switches metrics into field-builder mode for the rest
            // of this Builder's life.
            return getMetricsFieldBuilder().getBuilder(index);
        }

        /**
         * <code>repeated .com.pelvanix.plan.MetricInfo metrics = 1;</code>
         */
        public MetricInfoOrBuilder getMetricsOrBuilder(
                int index) {
            if (metricsBuilder_ == null) {
                return metrics_.get(index);
            } else {
                return metricsBuilder_.getMessageOrBuilder(index);
            }
        }

        /**
         * <code>repeated .com.pelvanix.plan.MetricInfo metrics = 1;</code>
         */
        public List<? extends MetricInfoOrBuilder>
        getMetricsOrBuilderList() {
            if (metricsBuilder_ != null) {
                return metricsBuilder_.getMessageOrBuilderList();
            } else {
                // The read-only wrapper is the OrBuilder view while no field builder exists.
                return Collections.unmodifiableList(metrics_);
            }
        }

        /**
         * <code>repeated .com.pelvanix.plan.MetricInfo metrics = 1;</code>
         */
        public MetricInfo.Builder addMetricsBuilder() {
            // Appends a default MetricInfo and returns its builder. Edits made through that
            // builder show up in this Builder's metrics.
            return getMetricsFieldBuilder().addBuilder(
                    MetricInfo.getDefaultInstance());
        }

        /**
         * <code>repeated .com.pelvanix.plan.MetricInfo metrics = 1;</code>
         */
        public MetricInfo.Builder addMetricsBuilder(
                int index) {
            return getMetricsFieldBuilder().addBuilder(
                    index, MetricInfo.getDefaultInstance());
        }

        /**
         * <code>repeated .com.pelvanix.plan.MetricInfo metrics = 1;</code>
         */
        public List<MetricInfo.Builder>
        getMetricsBuilderList() {
            return getMetricsFieldBuilder().getBuilderList();
        }

        private RepeatedFieldBuilderV3<
                MetricInfo, MetricInfo.Builder, MetricInfoOrBuilder>
        getMetricsFieldBuilder() {
            // Hands the current list and its ownership bit to the new field builder, so it knows
            // whether it may modify the list or must copy it first. metrics_ is then nulled so
            // that nothing reads the stale list.
            if (metricsBuilder_ == null) {
                metricsBuilder_ = new RepeatedFieldBuilderV3<
                        MetricInfo, MetricInfo.Builder, MetricInfoOrBuilder>(
                        metrics_,
                        ((bitField0_ & 0x00000001) != 0),
                        getParentForChildren(),
                        isClean());
                metrics_ = null;
            }
            return metricsBuilder_;
        }

        /**
         * Same copy-on-write scheme as metrics_, using ownership bit 0x2.
         */
        private List<GraphInfo> graph_ =
                Collections.emptyList();

        /**
         * Copies graph_ into a private ArrayList on the first edit after it was shared or reset.
         */
        private void ensureGraphIsMutable() {
            if (!((bitField0_ & 0x00000002) != 0)) {
                graph_ = new ArrayList<GraphInfo>(graph_);
                bitField0_ |= 0x00000002;
            }
        }

        /**
         * Null until getGraphFieldBuilder runs, after which graph_ is null and all graph access
         * goes through this field builder.
         */
        private RepeatedFieldBuilderV3<
                GraphInfo, GraphInfo.Builder, GraphInfoOrBuilder> graphBuilder_;

        /**
         * <code>repeated .com.pelvanix.plan.GraphInfo graph = 2;</code>
         */
        public List<GraphInfo> getGraphList() {
            if (graphBuilder_ == null) {
                return Collections.unmodifiableList(graph_);
            } else {
                return graphBuilder_.getMessageList();
            }
        }

        /**
         * <code>repeated .com.pelvanix.plan.GraphInfo graph = 2;</code>
         */
        public int getGraphCount() {
            if (graphBuilder_ == null) {
                return graph_.size();
            } else {
                return graphBuilder_.getCount();
            }
        }

        /**
         * <code>repeated .com.pelvanix.plan.GraphInfo graph = 2;</code>
         */
        public GraphInfo getGraph(int index) {
            if (graphBuilder_ == null) {
                return graph_.get(index);
            } else {
                return graphBuilder_.getMessage(index);
            }
        }

        /**
         * <code>repeated .com.pelvanix.plan.GraphInfo graph = 2;</code>
         */
        public Builder setGraph(
                int index, GraphInfo value) {
            if (graphBuilder_ == null) {
                // A null value is rejected before any copy is made.
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureGraphIsMutable();
                graph_.set(index, value);
                onChanged();
            } else {
                graphBuilder_.setMessage(index, value);
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.plan.GraphInfo graph = 2;</code>
         */
        public Builder setGraph(
                int index, GraphInfo.Builder builderForValue) {
            if (graphBuilder_ == null) {
                ensureGraphIsMutable();
                // builderForValue is built now, so later edits to it are not seen here.
                graph_.set(index, builderForValue.build());
                onChanged();
            } else {
                graphBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.plan.GraphInfo graph = 2;</code>
         */
        public Builder addGraph(GraphInfo value) {
            if (graphBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureGraphIsMutable();
                graph_.add(value);
                onChanged();
            } else {
                graphBuilder_.addMessage(value);
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.plan.GraphInfo graph = 2;</code>
         */
        public Builder addGraph(
                int index, GraphInfo value) {
            if (graphBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureGraphIsMutable();
                graph_.add(index, value);
                onChanged();
            } else {
                graphBuilder_.addMessage(index, value);
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.plan.GraphInfo graph = 2;</code>
         */
        public Builder addGraph(
                GraphInfo.Builder builderForValue) {
            if (graphBuilder_ == null) {
                ensureGraphIsMutable();
                graph_.add(builderForValue.build());
                onChanged();
            } else {
                graphBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.plan.GraphInfo graph = 2;</code>
         */
        public Builder addGraph(
                int index, GraphInfo.Builder builderForValue) {
            if (graphBuilder_ == null) {
                ensureGraphIsMutable();
                graph_.add(index, builderForValue.build());
                onChanged();
            } else {
                graphBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.plan.GraphInfo graph = 2;</code>
         */
        public Builder addAllGraph(
                Iterable<? extends GraphInfo> values) {
            if (graphBuilder_ == null) {
                ensureGraphIsMutable();
                // Appends every value in order into a list this Builder owns.
                AbstractMessageLite.Builder.addAll(
                        values, graph_);
                onChanged();
            } else {
                graphBuilder_.addAllMessages(values);
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.plan.GraphInfo graph = 2;</code>
         */
        public Builder clearGraph() {
            if (graphBuilder_ == null) {
                // Resets to the shared empty list rather than clearing a list that a built message
                // may still hold.
                graph_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000002);
                onChanged();
            } else {
                graphBuilder_.clear();
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.plan.GraphInfo graph = 2;</code>
         */
        public Builder removeGraph(int index) {
            if (graphBuilder_ == null) {
                ensureGraphIsMutable();
                // The list is copied before removal, so a built message sharing the old list keeps
                // all its elements.
                graph_.remove(index);
                onChanged();
            } else {
                graphBuilder_.remove(index);
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.plan.GraphInfo graph = 2;</code>
         */
        public GraphInfo.Builder getGraphBuilder(
                int index) {
            // Switches graph into field-builder mode for the rest of this Builder's life.
            return getGraphFieldBuilder().getBuilder(index);
        }

        /**
         * <code>repeated .com.pelvanix.plan.GraphInfo graph = 2;</code>
         */
        public GraphInfoOrBuilder getGraphOrBuilder(
                int index) {
            if (graphBuilder_ == null) {
                return graph_.get(index);
            } else {
                return graphBuilder_.getMessageOrBuilder(index);
            }
        }

        /**
         * <code>repeated .com.pelvanix.plan.GraphInfo graph = 2;</code>
         */
        public List<? extends GraphInfoOrBuilder>
        getGraphOrBuilderList() {
            if (graphBuilder_ != null) {
                return graphBuilder_.getMessageOrBuilderList();
            } else {
                return Collections.unmodifiableList(graph_);
            }
        }

        /**
         * <code>repeated .com.pelvanix.plan.GraphInfo graph = 2;</code>
         */
        public GraphInfo.Builder addGraphBuilder() {
            // Appends a default GraphInfo and returns its live builder.
            return getGraphFieldBuilder().addBuilder(
                    GraphInfo.getDefaultInstance());
        }

        /**
         * <code>repeated .com.pelvanix.plan.GraphInfo graph = 2;</code>
         */
        public GraphInfo.Builder addGraphBuilder(
                int index) {
            return getGraphFieldBuilder().addBuilder(
                    index, GraphInfo.getDefaultInstance());
        }

        /**
         * <code>repeated .com.pelvanix.plan.GraphInfo graph = 2;</code>
         */
        public List<GraphInfo.Builder>
        getGraphBuilderList() {
            return getGraphFieldBuilder().getBuilderList();
        }

        private RepeatedFieldBuilderV3<
                GraphInfo, GraphInfo.Builder, GraphInfoOrBuilder>
        getGraphFieldBuilder() {
            // Takes over graph_ the same way getMetricsFieldBuilder takes over metrics_, passing
            // bit 0x2 as the ownership flag.
            if (graphBuilder_ == null) {
                graphBuilder_ = new RepeatedFieldBuilderV3<
                        GraphInfo, GraphInfo.Builder, GraphInfoOrBuilder>(
                        graph_,
                        ((bitField0_ & 0x00000002) != 0),
                        getParentForChildren(),
                        isClean());
                graph_ = null;
            }
            return graphBuilder_;
        }

        /**
         * Same copy-on-write scheme as metrics_, using ownership bit 0x4.
         */
        private List<PortInfo> portInfo_ =
                Collections.emptyList();

        /**
         * Copies portInfo_ into a private ArrayList on the first edit after it was shared or
         * reset.
         */
        private void ensurePortInfoIsMutable() {
            if (!((bitField0_ & 0x00000004) != 0)) {
                portInfo_ = new ArrayList<PortInfo>(portInfo_);
                bitField0_ |= 0x00000004;
            }
        }

        /**
         * Null until getPortInfoFieldBuilder runs, after which portInfo_ is null.
         */
        private RepeatedFieldBuilderV3<
                PortInfo, PortInfo.Builder, PortInfoOrBuilder> portInfoBuilder_;

        /**
         * <code>repeated .com.pelvanix.plan.PortInfo portInfo = 3;</code>
         */
        public List<PortInfo> getPortInfoList() {
            if (portInfoBuilder_ == null) {
                return Collections.unmodifiableList(portInfo_);
            } else {
                return portInfoBuilder_.getMessageList();
            }
        }

        /**
         * <code>repeated .com.pelvanix.plan.PortInfo portInfo = 3;</code>
         */
        public int getPortInfoCount() {
            if (portInfoBuilder_ == null) {
                return portInfo_.size();
            } else {
                return portInfoBuilder_.getCount();
            }
        }

        /**
         * <code>repeated .com.pelvanix.plan.PortInfo portInfo = 3;</code>
         */
        public PortInfo getPortInfo(int index) {
            if (portInfoBuilder_ == null) {
                return portInfo_.get(index);
            } else {
                return portInfoBuilder_.getMessage(index);
            }
        }

        /**
         * <code>repeated .com.pelvanix.plan.PortInfo portInfo = 3;</code>
         */
        public Builder setPortInfo(
                int index, PortInfo value) {
            if (portInfoBuilder_ == null) {
                // A null value is rejected before any copy is made.
                if (value == null) {
                    throw new NullPointerException();
                }
                ensurePortInfoIsMutable();
                portInfo_.set(index, value);
                onChanged();
            } else {
                portInfoBuilder_.setMessage(index, value);
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.plan.PortInfo portInfo = 3;</code>
         */
        public Builder setPortInfo(
                int index, PortInfo.Builder builderForValue) {
            if (portInfoBuilder_ == null) {
                ensurePortInfoIsMutable();
                // builderForValue is built now, so later edits to it are not seen here.
                portInfo_.set(index, builderForValue.build());
                onChanged();
            } else {
                portInfoBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.plan.PortInfo portInfo = 3;</code>
         */
        public Builder addPortInfo(PortInfo value) {
            if (portInfoBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensurePortInfoIsMutable();
                portInfo_.add(value);
                onChanged();
            } else {
                portInfoBuilder_.addMessage(value);
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.plan.PortInfo portInfo = 3;</code>
         */
        public Builder addPortInfo(
                int index, PortInfo value) {
            if (portInfoBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensurePortInfoIsMutable();
                portInfo_.add(index, value);
                onChanged();
            } else {
                portInfoBuilder_.addMessage(index, value);
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.plan.PortInfo portInfo = 3;</code>
         */
        public Builder addPortInfo(
                PortInfo.Builder builderForValue) {
            if (portInfoBuilder_ == null) {
                ensurePortInfoIsMutable();
                portInfo_.add(builderForValue.build());
                onChanged();
            } else {
                portInfoBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.plan.PortInfo portInfo = 3;</code>
         */
        public Builder addPortInfo(
                int index, PortInfo.Builder builderForValue) {
            if (portInfoBuilder_ == null) {
                ensurePortInfoIsMutable();
                portInfo_.add(index, builderForValue.build());
                onChanged();
            } else {
                portInfoBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.plan.PortInfo portInfo = 3;</code>
         */
        public Builder addAllPortInfo(
                Iterable<? extends PortInfo> values) {
            if (portInfoBuilder_ == null) {
                ensurePortInfoIsMutable();
                // Appends every value in order into a list this Builder owns.
                AbstractMessageLite.Builder.addAll(
                        values, portInfo_);
                onChanged();
            } else {
                portInfoBuilder_.addAllMessages(values);
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.plan.PortInfo portInfo = 3;</code>
         */
        public Builder clearPortInfo() {
            if (portInfoBuilder_ == null) {
                // Resets to the shared empty list rather than clearing a list that a built message
                // may still hold.
                portInfo_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000004);
                onChanged();
            } else {
                portInfoBuilder_.clear();
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.plan.PortInfo portInfo = 3;</code>
         */
        public Builder removePortInfo(int index) {
            if (portInfoBuilder_ == null) {
                ensurePortInfoIsMutable();
                // The list is copied before removal, so a built message sharing the old list is
                // not affected.
                portInfo_.remove(index);
                onChanged();
            } else {
                portInfoBuilder_.remove(index);
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.plan.PortInfo portInfo = 3;</code>
         */
        public PortInfo.Builder getPortInfoBuilder(
                int index) {
            // Switches portInfo into field-builder mode for the rest of this Builder's life.
            return getPortInfoFieldBuilder().getBuilder(index);
        }

        /**
         * <code>repeated .com.pelvanix.plan.PortInfo portInfo = 3;</code>
         */
        public PortInfoOrBuilder getPortInfoOrBuilder(
                int index) {
            if (portInfoBuilder_ == null) {
                return portInfo_.get(index);
            } else {
                return portInfoBuilder_.getMessageOrBuilder(index);
            }
        }

        /**
         * <code>repeated .com.pelvanix.plan.PortInfo portInfo = 3;</code>
         */
        public List<? extends PortInfoOrBuilder>
        getPortInfoOrBuilderList() {
            if (portInfoBuilder_ != null) {
                return portInfoBuilder_.getMessageOrBuilderList();
            } else {
                return Collections.unmodifiableList(portInfo_);
            }
        }

        /**
         * <code>repeated .com.pelvanix.plan.PortInfo portInfo = 3;</code>
         */
        public PortInfo.Builder addPortInfoBuilder() {
            // Appends a default PortInfo and returns its live builder.
            return getPortInfoFieldBuilder().addBuilder(
                    PortInfo.getDefaultInstance());
        }

        /**
         * <code>repeated .com.pelvanix.plan.PortInfo portInfo = 3;</code>
         */
        public PortInfo.Builder addPortInfoBuilder(
                int index) {
            return getPortInfoFieldBuilder().addBuilder(
                    index, PortInfo.getDefaultInstance());
        }

        /**
         * <code>repeated .com.pelvanix.plan.PortInfo portInfo = 3;</code>
         */
        public List<PortInfo.Builder>
        getPortInfoBuilderList() {
            return getPortInfoFieldBuilder().getBuilderList();
        }

        private RepeatedFieldBuilderV3<
                PortInfo, PortInfo.Builder, PortInfoOrBuilder>
        getPortInfoFieldBuilder() {
            // Takes over portInfo_ the same way as for metrics, passing bit 0x4 as the ownership
            // flag.
            if (portInfoBuilder_ == null) {
                portInfoBuilder_ = new RepeatedFieldBuilderV3<
                        PortInfo, PortInfo.Builder, PortInfoOrBuilder>(
                        portInfo_,
                        ((bitField0_ & 0x00000004) != 0),
                        getParentForChildren(),
                        isClean());
                portInfo_ = null;
            }
            return portInfoBuilder_;
        }

        /**
         * Used only while statusBuilder_ is null. getStatusFieldBuilder moves its value into the
         * field builder and nulls it, and presence is tracked separately by bit 0x8.
         */
        private OutInfo status_;
        private SingleFieldBuilderV3<
                OutInfo, OutInfo.Builder, OutInfoOrBuilder> statusBuilder_;

        /**
         * <code>optional .com.pelvanix.plan.OutInfo status = 4;</code>
         *
         * @return Whether the status field is set.
         */
        public boolean hasStatus() {
            // This is the Builder's presence bit 0x8, which buildPartial translates into the
            // message's bit 0x1.
            return ((bitField0_ & 0x00000008) != 0);
        }

        /**
         * <code>optional .com.pelvanix.plan.OutInfo status = 4;</code>
         *
         * @return The status.
         */
        public OutInfo getStatus() {
            if (statusBuilder_ == null) {
                // Falls back to the default instance when nothing was set, so it never returns
                // null.
                return status_ == null ? OutInfo.getDefaultInstance() : status_;
            } else {
                return statusBuilder_.getMessage();
            }
        }

        /**
         * <code>optional .com.pelvanix.plan.OutInfo status = 4;</code>
         */
        public Builder setStatus(OutInfo value) {
            if (statusBuilder_ == null) {
                if (value == null) {
                    // A null value is rejected before anything changes, so the presence bit is not
                    // set.
                    throw new NullPointerException();
                }
                status_ = value;
                onChanged();
            } else {
                statusBuilder_.setMessage(value);
            }
            // The bit is set in both branches, so a status set through the field builder also
            // counts as present.
            bitField0_ |= 0x00000008;
            return this;
        }

        /**
         * <code>optional .com.pelvanix.plan.OutInfo status = 4;</code>
         */
        public Builder setStatus(
                OutInfo.Builder builderForValue) {
            if (statusBuilder_ == null) {
                status_ = builderForValue.build();
                onChanged();
            } else {
                statusBuilder_.setMessage(builderForValue.build());
            }
            bitField0_ |= 0x00000008;
            return this;
        }

        /**
         * <code>optional .com.pelvanix.plan.OutInfo status = 4;</code>
         */
        public Builder mergeStatus(OutInfo value) {
            if (statusBuilder_ == null) {
                // A real merge happens only when status is already present and holds a non-default
                // value. Otherwise value is stored as it is; for example, merging into an absent
                // status just sets it.
                if (((bitField0_ & 0x00000008) != 0) &&
                        status_ != null &&
                        status_ != OutInfo.getDefaultInstance()) {
                    // Singular fields set in value overwrite those of the current status, and
                    // repeated fields append. buildPartial skips the initialization check.
                    status_ = OutInfo.newBuilder(status_).mergeFrom(value).buildPartial();
                } else {
                    status_ = value;
                }
                onChanged();
            } else {
                statusBuilder_.mergeFrom(value);
            }
            bitField0_ |= 0x00000008;
            return this;
        }

        /**
         * <code>optional .com.pelvanix.plan.OutInfo status = 4;</code>
         */
        public Builder clearStatus() {
            if (statusBuilder_ == null) {
                // The held value is dropped. The presence bit is cleared below for both branches.
                status_ = null;
                onChanged();
            } else {
                statusBuilder_.clear();
            }
            bitField0_ = (bitField0_ & ~0x00000008);
            return this;
        }

        /**
         * <code>optional .com.pelvanix.plan.OutInfo status = 4;</code>
         */
        public OutInfo.Builder getStatusBuilder() {
            // Marks status present before returning its builder. Just asking for the builder makes
            // hasStatus true, and the field gets written even if nothing is edited.
            bitField0_ |= 0x00000008;
            onChanged();
            return getStatusFieldBuilder().getBuilder();
        }

        /**
         * <code>optional .com.pelvanix.plan.OutInfo status = 4;</code>
         */
        public OutInfoOrBuilder getStatusOrBuilder() {
            if (statusBuilder_ != null) {
                // With a field builder, the live builder-or-message view is returned, so unbuilt
                // edits are visible.
                return statusBuilder_.getMessageOrBuilder();
            } else {
                return status_ == null ?
                        OutInfo.getDefaultInstance() : status_;
            }
        }

        /**
         * <code>optional .com.pelvanix.plan.OutInfo status = 4;</code>
         */
        private SingleFieldBuilderV3<
                OutInfo, OutInfo.Builder, OutInfoOrBuilder>
        getStatusFieldBuilder() {
            // Seeds the field builder with getStatus(), which is the default instance when nothing
            // was set. status_ is then nulled, leaving the field builder as the only holder.
            if (statusBuilder_ == null) {
                statusBuilder_ = new SingleFieldBuilderV3<
                        OutInfo, OutInfo.Builder, OutInfoOrBuilder>(
                        getStatus(),
                        getParentForChildren(),
                        isClean());
                status_ = null;
            }
            return statusBuilder_;
        }

        @Override
        public final Builder setUnknownFields(
                final UnknownFieldSet unknownFields) {
            // Both unknown-field overrides only narrow the return type to Builder.
            return super.setUnknownFields(unknownFields);
        }

        @Override
        public final Builder mergeUnknownFields(
                final UnknownFieldSet unknownFields) {
            return super.mergeUnknownFields(unknownFields);
        }


        // @@protoc_insertion_point(builder_scope:com.pelvanix.plan.PlanOut)
    }

    // @@protoc_insertion_point(class_scope:com.pelvanix.plan.PlanOut)
    private static final PlanOut DEFAULT_INSTANCE;

    static {
        // The shared empty message, with all lists empty and status absent. newBuilder, toBuilder
        // and mergeFrom compare against it by identity.
        DEFAULT_INSTANCE = new PlanOut();
    }

    public static PlanOut getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Deprecated
    public static final Parser<PlanOut>
            PARSER = new AbstractParser<PlanOut>() {
        @Override
        public PlanOut parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // parsePartialFrom runs the parse constructor without the initialization check, while
            // the parseFrom methods of AbstractParser add that check.
            return new PlanOut(input, extensionRegistry);
        }
    };

    public static Parser<PlanOut> parser() {
        // Returns the same PARSER instance as the field, which is marked @Deprecated.
        return PARSER;
    }

    @Override
    public Parser<PlanOut> getParserForType() {
        return PARSER;
    }

    @Override
    public PlanOut getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
