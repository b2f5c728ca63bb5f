/*
 * Holds one record of three optional strings, one optional nested Node, two optional enums and
 * three ordered lists (Port, ArpEntry and Route) as an immutable protocol-buffer message, with a
 * mutable Builder for making and changing it. Bytes come in through PARSER, which runs the private
 * stream constructor: it reads tags until the input ends and records in bitField0_ which optional
 * fields appeared. writeTo and getSerializedSize then emit only the flagged fields, followed by
 * any unknown fields kept from parsing. A Builder gathers values, and buildPartial copies them
 * into a new instance, freezing any lists it had made private and mutable. String fields switch
 * lazily between String and UTF-8 ByteString forms, and an empty message is represented by the
 * shared DEFAULT_INSTANCE.
 */
package com.pelvanix.programs.vf;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolMessageEnum;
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
 * An instance is not changed once it has been parsed or built, apart from cached string
 * conversions and memoized size and hash. Every optional field has its own presence bit, so
 * "unset" and "set to the default value" stay distinct through equals, hashCode and serialization.
 */
public final class HostLogicalRouter extends GeneratedMessageV3 implements HostLogicalRouterOrBuilder {
	private static final long serialVersionUID = 0L;

	/**
	 * Presence bits for the optional fields: 1 modelKey, 2 lrModelKey, 4 name, 8 node, 16 type, 32
	 * compType. The repeated lists have no bit here. An empty list counts as absent, and each
	 * element is written as its own entry.
	 */
	private int bitField0_;
	public static final int MODELKEY_FIELD_NUMBER = 1;
	/**
	 * Holds either a String or a ByteString, depending on which getter ran last. The field is
	 * volatile so that a form cached by one thread is seen whole by others, and either form
	 * encodes the same value.
	 */
	private volatile Object modelKey_;

	public boolean hasModelKey() {
		return (bitField0_ & 1) != 0;
	}

	/**
	 * Fields parsed from the wire start as raw bytes. The first call decodes them, and caches the
	 * String only when the bytes are valid UTF-8, so invalid input keeps its exact bytes for
	 * re-serialization and is decoded again on each call.
	 */
	public String getModelKey() {
		Object ref = modelKey_;
		if (ref instanceof String) {
			return (String) ref;
		} else {
			ByteString bs = (ByteString) ref;
			String s = bs.toStringUtf8();
			if (bs.isValidUtf8()) {
				modelKey_ = s;
			}
			return s;
		}
	}

	/**
	 * This is the reverse of getModelKey: a cached String is encoded once and the ByteString
	 * replaces it. writeTo and getSerializedSize can then reuse the bytes without encoding them
	 * again.
	 */
	public ByteString getModelKeyBytes() {
		Object ref = modelKey_;
		if (ref instanceof String) {
			ByteString b = ByteString.copyFromUtf8((String) ref);
			modelKey_ = b;
			return b;
		} else {
			return (ByteString) ref;
		}
	}

	// optional string lrModelKey = 2;
	public static final int LRMODELKEY_FIELD_NUMBER = 2;
	private volatile Object lrModelKey_;

	public boolean hasLrModelKey() {
		return (bitField0_ & 2) != 0;
	}

	/**
	 * Decodes and caches the same way as getModelKey. Only valid UTF-8 replaces the stored bytes
	 * with a String.
	 */
	public String getLrModelKey() {
		Object ref = lrModelKey_;
		if (ref instanceof String) {
			return (String) ref;
		} else {
			ByteString bs = (ByteString) ref;
			String s = bs.toStringUtf8();
			if (bs.isValidUtf8()) {
				lrModelKey_ = s;
			}
			return s;
		}
	}

	/**
	 * Encodes a cached String to UTF-8 once and keeps the ByteString in its place, as
	 * getModelKeyBytes does.
	 */
	public ByteString getLrModelKeyBytes() {
		Object ref = lrModelKey_;
		if (ref instanceof String) {
			ByteString b = ByteString.copyFromUtf8((String) ref);
			lrModelKey_ = b;
			return b;
		} else {
			return (ByteString) ref;
		}
	}

	// optional string name = 3;
	public static final int NAME_FIELD_NUMBER = 3;
	private volatile Object name_;

	public boolean hasName() {
		return (bitField0_ & 4) != 0;
	}

	/**
	 * Decodes name_ lazily by the same rule as the other string getters. Invalid UTF-8 is decoded
	 * again on every call instead of being cached.
	 */
	public String getName() {
		Object ref = name_;
		if (ref instanceof String) {
			return (String) ref;
		} else {
			ByteString bs = (ByteString) ref;
			String s = bs.toStringUtf8();
			if (bs.isValidUtf8()) {
				name_ = s;
			}
			return s;
		}
	}

	/**
	 * Converts and caches the name as UTF-8 bytes for serialization, following the pattern of the
	 * other byte getters.
	 */
	public ByteString getNameBytes() {
		Object ref = name_;
		if (ref instanceof String) {
			ByteString b = ByteString.copyFromUtf8((String) ref);
			name_ = b;
			return b;
		} else {
			return (ByteString) ref;
		}
	}

	// optional Node node = 4;
	public static final int NODE_FIELD_NUMBER = 4;
	/**
	 * Stays null until the field is parsed or built with a value. The getters below substitute
	 * Node's default instance, so callers never see null even when hasNode is false.
	 */
	private Node node_;

	public boolean hasNode() {
		return (bitField0_ & 8) != 0;
	}

	public Node getNode() {
		return node_ == null ? Node.getDefaultInstance() : node_;
	}

	public NodeOrBuilder getNodeOrBuilder() {
		return node_ == null ? Node.getDefaultInstance() : node_;
	}

	// optional LogicalRouterType type = 5;
	public static final int TYPE_FIELD_NUMBER = 5;
	/**
	 * Stores the raw enum number rather than the constant. The parsing constructor only writes 0
	 * or 1 here; any other number read from the wire goes to unknownFields instead.
	 */
	private int type_;

	public boolean hasType() {
		return (bitField0_ & 16) != 0;
	}

	/**
	 * Maps the stored number back to a constant. The null check falls back to LRT_TIER0, which is
	 * also what an unset field reports; for example, type_ = 1 yields LRT_TIER1, and an unset
	 * field yields LRT_TIER0 with hasType false.
	 */
	public LogicalRouterType getType() {
		LogicalRouterType result = LogicalRouterType.valueOf(type_);
		return result == null ? LogicalRouterType.LRT_TIER0 : result;
	}

	public static final int COMPTYPE_FIELD_NUMBER = 6;
	/**
	 * Works like type_: it holds the enum number, defaults to 0, and is only meaningful for
	 * presence when bit 32 is set.
	 */
	private int compType_;

	public boolean hasCompType() {
		return (bitField0_ & 32) != 0;
	}

	/**
	 * Same fallback rule as getType: numbers with no constant, and the unset state, both read as
	 * LRC_DISTRIBUTED.
	 */
	public LRComponentType getCompType() {
		LRComponentType result = LRComponentType.valueOf(compType_);
		return result == null ? LRComponentType.LRC_DISTRIBUTED : result;
	}

	// repeated Port ports = 7;
	public static final int PORTS_FIELD_NUMBER = 7;
	/**
	 * After parsing or building this is either the shared empty list or an unmodifiable wrapper.
	 * The getters below return it directly, so callers cannot change the message through it.
	 */
	private List<Port> ports_;

	public List<Port> getPortsList() {
		return ports_;
	}

	public List<? extends PortOrBuilder> getPortsOrBuilderList() {
		return ports_;
	}

	public int getPortsCount() {
		return ports_.size();
	}

	public Port getPorts(int index) {
		return ports_.get(index);
	}

	public PortOrBuilder getPortsOrBuilder(int index) {
		return ports_.get(index);
	}

	// repeated ArpEntry arpEntries = 8;
	public static final int ARPENTRIES_FIELD_NUMBER = 8;
	/**
	 * Same ownership rule as ports_: it is read-only once the message exists.
	 */
	private List<ArpEntry> arpEntries_;

	public List<ArpEntry> getArpEntriesList() {
		return arpEntries_;
	}

	public List<? extends ArpEntryOrBuilder> getArpEntriesOrBuilderList() {
		return arpEntries_;
	}

	public int getArpEntriesCount() {
		return arpEntries_.size();
	}

	public ArpEntry getArpEntries(int index) {
		return arpEntries_.get(index);
	}

	public ArpEntryOrBuilder getArpEntriesOrBuilder(int index) {
		return arpEntries_.get(index);
	}

	// repeated Route routes = 9;
	public static final int ROUTES_FIELD_NUMBER = 9;
	/**
	 * Same ownership rule as ports_. Element order is kept as parsed or added, and it takes part
	 * in equals.
	 */
	private List<Route> routes_;

	public List<Route> getRoutesList() {
		return routes_;
	}

	public List<? extends RouteOrBuilder> getRoutesOrBuilderList() {
		return routes_;
	}

	public int getRoutesCount() {
		return routes_.size();
	}

	public Route getRoutes(int index) {
		return routes_.get(index);
	}

	public RouteOrBuilder getRoutesOrBuilder(int index) {
		return routes_.get(index);
	}

	/**
	 * Used by Builder.buildPartial, which assigns every field directly on the result afterwards.
	 * No field values are taken from the builder argument here.
	 */
	private HostLogicalRouter(GeneratedMessageV3.Builder<?> builder) {
		super((GeneratedMessageV3.Builder) builder);
	}

	/**
	 * Sets the defaults that DEFAULT_INSTANCE exposes. The parsing constructor starts from these
	 * too, so fields that never appear on the wire keep them.
	 */
	private HostLogicalRouter() {
		modelKey_ = "";
		lrModelKey_ = "";
		name_ = "";
		type_ = 0;
		compType_ = 0;
		ports_ = Collections.emptyList();
		arpEntries_ = Collections.emptyList();
		routes_ = Collections.emptyList();
	}

	/**
	 * A library hook for making a fresh empty instance reflectively. It returns one built with the
	 * default constructor, not the shared default.
	 */
	protected Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unused) {
		return new HostLogicalRouter();
	}

	/**
	 * Holds tags this message does not declare, and out-of-range enum numbers for fields 5 and 6.
	 * writeTo appends them unchanged so they survive a round trip.
	 */
	public final UnknownFieldSet getUnknownFields() {
		return unknownFields;
	}

	/**
	 * Decodes one message from the stream. Each loop pass reads one tag and fills the matching
	 * field, and a repeated occurrence of a singular field overwrites or merges with the earlier
	 * one.
	 */
	private HostLogicalRouter(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException {
		this();
		if (extensionRegistry == null) {
			throw new NullPointerException();
		}
		// Marks which lists were replaced with a fresh ArrayList during this parse: 0x40 ports,
		// 0x80 arpEntries, 0x100 routes. It is kept apart from bitField0_ because these are
		// ownership marks, not presence bits, and the finally block uses them to freeze only those
		// lists.
		int mutable_bitField0_ = 0;
		UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
		try {
			boolean done = false;
			while (!done) {
				// readTag returns 0 at the end of input. Otherwise the tag is the field number
				// shifted left by three, plus the wire type; for example 10 = (1 << 3) | 2, a
				// length-delimited field 1.
				int tag = input.readTag();
				switch (tag) {
				case 0:
					done = true;
					continue;
				case 10: {
					// Keeps the raw bytes without UTF-8 validation. Decoding waits until
					// getModelKey is called, so a message that is only copied or re-serialized
					// never decodes the string.
					ByteString bs = input.readBytes();
					bitField0_ |= 0x00000001;
					modelKey_ = bs;
					continue;
				}
				case 18: {
					ByteString bs = input.readBytes();
					bitField0_ |= 0x00000002;
					lrModelKey_ = bs;
					continue;
				}
				case 26: {
					ByteString bs = input.readBytes();
					bitField0_ |= 0x00000004;
					name_ = bs;
					continue;
				}
				// Field 4, length-delimited. If a Node was already read, the new one is merged
				// into it, so a second occurrence adds to or overrides the fields of the first
				// rather than replacing it outright.
				case 34: {
					Node.Builder subBuilder = null;
					if ((bitField0_ & 0x00000008) != 0) {
						subBuilder = node_.toBuilder();
					}
					node_ = (Node) input.readMessage(Node.PARSER, extensionRegistry);
					if (subBuilder != null) {
						subBuilder.mergeFrom(node_);
						node_ = subBuilder.buildPartial();
					}
					bitField0_ |= 0x00000008;
					continue;
				}
				// Field 5 as a varint. A number with no LogicalRouterType constant is kept in
				// unknownFields under field 5, and the presence bit is left clear. For example, a
				// value of 7 gives hasType false while the 7 is still written out again by
				// writeTo.
				case 40: {
					int rawValue = input.readEnum();
					LogicalRouterType value = LogicalRouterType.valueOf(rawValue);
					if (value == null) {
						unknownFields.mergeVarintField(5, rawValue);
						continue;
					}
					bitField0_ |= 0x00000010;
					type_ = rawValue;
					continue;
				}
				// Field 6 as a varint, with the same rule for unknown numbers as field 5.
				case 48: {
					int rawValue = input.readEnum();
					LRComponentType value = LRComponentType.valueOf(rawValue);
					if (value == null) {
						unknownFields.mergeVarintField(6, rawValue);
						continue;
					}
					bitField0_ |= 0x00000020;
					compType_ = rawValue;
					continue;
				}
				// Field 7. The list is swapped for a new ArrayList only on the first element,
				// because until then ports_ is the shared immutable empty list from this().
				case 58: {
					if ((mutable_bitField0_ & 0x00000040) == 0) {
						ports_ = new ArrayList<Port>();
						mutable_bitField0_ |= 0x00000040;
					}
					ports_.add((Port) input.readMessage(Port.PARSER, extensionRegistry));
					continue;
				}
				// Field 8 uses the same create-on-first-element step, tracked by bit 0x80.
				case 66: {
					if ((mutable_bitField0_ & 0x00000080) == 0) {
						arpEntries_ = new ArrayList<ArpEntry>();
						mutable_bitField0_ |= 0x00000080;
					}
					arpEntries_.add((ArpEntry) input.readMessage(ArpEntry.PARSER, extensionRegistry));
					continue;
				}
				// Field 9 uses the same create-on-first-element step, tracked by bit 0x100.
				case 74: {
					if ((mutable_bitField0_ & 0x00000100) == 0) {
						routes_ = new ArrayList<Route>();
						mutable_bitField0_ |= 0x00000100;
					}
					routes_.add((Route) input.readMessage(Route.PARSER, extensionRegistry));
					continue;
				}
				// Any other tag is stored as an unknown field. parseUnknownField returns false
				// when it meets an end-group tag, which also ends this message.
				default:
					if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
						done = true;
					}
					continue;
				}
			}
		} catch (InvalidProtocolBufferException e) {
			throw e.setUnfinishedMessage(this);
		} catch (IOException e) {
			// A plain IOException from the stream is wrapped so that every failure reaches callers
			// as InvalidProtocolBufferException carrying the unfinished message.
			throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
		} finally {
			if ((mutable_bitField0_ & 0x00000040) != 0) {
				ports_ = Collections.unmodifiableList(ports_);
			}
			if ((mutable_bitField0_ & 0x00000080) != 0) {
				arpEntries_ = Collections.unmodifiableList(arpEntries_);
			}
			if ((mutable_bitField0_ & 0x00000100) != 0) {
				routes_ = Collections.unmodifiableList(routes_);
			}
			this.unknownFields = unknownFields.build();
			makeExtensionsImmutable();
		}
	}

	/**
	 * Returns the descriptor registered for this message type. Reflection, the enum descriptors
	 * and the field accessor table all derive from it.
	 */
	public static final Descriptors.Descriptor getDescriptor() {
		return GenericVfNsxtModel.internal_static_com_pelvanix_programs_veriflow_HostLogicalRouter_descriptor;
	}

	/**
	 * Links reflective field access to this class and its Builder. It is initialized on first use
	 * by ensureFieldAccessorsInitialized.
	 */
	protected FieldAccessorTable internalGetFieldAccessorTable() {
		return GenericVfNsxtModel.internal_static_com_pelvanix_programs_veriflow_HostLogicalRouter_fieldAccessorTable
				.ensureFieldAccessorsInitialized(HostLogicalRouter.class, Builder.class);
	}

	/**
	 * Uses the numbers 0 and 1. Messages store the number, not the constant, so forNumber is the
	 * single place that maps numbers back to constants.
	 */
	public enum LogicalRouterType implements ProtocolMessageEnum {
		LRT_TIER0(0),
		LRT_TIER1(1);

		public static final int LRT_TIER0_VALUE = 0;
		public static final int LRT_TIER1_VALUE = 1;
		/**
		 * Lets library code map wire numbers to constants without reflection. It delegates to
		 * forNumber and therefore returns null for unknown numbers.
		 */
		private static final Internal.EnumLiteMap<LogicalRouterType> internalValueMap;
		private static final LogicalRouterType[] VALUES;
		private final int value;

		static {
			internalValueMap = new Internal.EnumLiteMap<LogicalRouterType>() {
				@Override
				public LogicalRouterType findValueByNumber(int number) {
					return LogicalRouterType.forNumber(number);
				}
			};
			VALUES = values();
		}

		public final int getNumber() {
			return value;
		}

		@Deprecated
		public static LogicalRouterType valueOf(int value) {
			return forNumber(value);
		}

		/**
		 * Returns null for any number other than 0 or 1. Every caller in this class checks for
		 * null and falls back to a default, or stores the number as unknown.
		 */
		public static LogicalRouterType forNumber(int value) {
			switch (value) {
			case 0:
				return LRT_TIER0;
			case 1:
				return LRT_TIER1;
			default:
				return null;
			}
		}

		public static Internal.EnumLiteMap<LogicalRouterType> internalGetValueMap() {
			return internalValueMap;
		}

		public final Descriptors.EnumValueDescriptor getValueDescriptor() {
			// Indexes the descriptor's value list by ordinal, which relies on the constants being
			// declared in the same order as in the descriptor.
			return getDescriptor().getValues().get(ordinal());
		}

		public final Descriptors.EnumDescriptor getDescriptorForType() {
			return getDescriptor();
		}

		public static final Descriptors.EnumDescriptor getDescriptor() {
			// Picks the first enum type declared inside the message descriptor. LRComponentType
			// takes index 1, so the two indices must follow the descriptor's declaration order.
			return HostLogicalRouter.getDescriptor().getEnumTypes().get(0);
		}

		/**
		 * Rejects descriptors from another enum type. It then uses the value's index within its
		 * type to pick the constant from VALUES, the cached values() array.
		 */
		public static LogicalRouterType valueOf(Descriptors.EnumValueDescriptor desc) {
			if (desc.getType() != getDescriptor()) {
				throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
			}
			return VALUES[desc.getIndex()];
		}

		LogicalRouterType(int value) {
			this.value = value;
		}
	}

	/**
	 * Uses 0 for LRC_DISTRIBUTED and 1 for LRC_SERVICE. It follows the same pattern as
	 * LogicalRouterType, and any other number maps to null in forNumber.
	 */
	public enum LRComponentType implements ProtocolMessageEnum {
		LRC_DISTRIBUTED(0),
		LRC_SERVICE(1);

		public static final int LRC_DISTRIBUTED_VALUE = 0;
		public static final int LRC_SERVICE_VALUE = 1;
		private static final Internal.EnumLiteMap<LRComponentType> internalValueMap;
		private static final LRComponentType[] VALUES;
		private final int value;

		static {
			internalValueMap = new Internal.EnumLiteMap<LRComponentType>() {
				@Override
				public LRComponentType findValueByNumber(int number) {
					return LRComponentType.forNumber(number);
				}
			};
			VALUES = values();
		}

		public final int getNumber() {
			return value;
		}

		@Deprecated
		public static LRComponentType valueOf(int value) {
			return forNumber(value);
		}

		/**
		 * Returns null for any number other than 0 or 1. getCompType turns that null into
		 * LRC_DISTRIBUTED.
		 */
		public static LRComponentType forNumber(int value) {
			switch (value) {
			case 0:
				return LRC_DISTRIBUTED;
			case 1:
				return LRC_SERVICE;
			default:
				return null;
			}
		}

		public static Internal.EnumLiteMap<LRComponentType> internalGetValueMap() {
			return internalValueMap;
		}

		public final Descriptors.EnumValueDescriptor getValueDescriptor() {
			return getDescriptor().getValues().get(ordinal());
		}

		public final Descriptors.EnumDescriptor getDescriptorForType() {
			return getDescriptor();
		}

		public static final Descriptors.EnumDescriptor getDescriptor() {
			// Picks the second enum type declared in the message descriptor, matching the index
			// order that LogicalRouterType relies on.
			return HostLogicalRouter.getDescriptor().getEnumTypes().get(1);
		}

		public static LRComponentType valueOf(Descriptors.EnumValueDescriptor desc) {
			if (desc.getType() != getDescriptor()) {
				throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
			}
			return VALUES[desc.getIndex()];
		}

		LRComponentType(int value) {
			this.value = value;
		}
	}

	/**
	 * A tri-state cache: -1 means not computed yet and 1 means initialized. No field here is
	 * required, so the first check stores 1 and isInitialized only ever reports true.
	 */
	private byte memoizedIsInitialized = -1;

	public final boolean isInitialized() {
		byte isInitialized = memoizedIsInitialized;
		if (isInitialized != -1) {
			return isInitialized == 1;
		}

		memoizedIsInitialized = 1;
		return true;
	}

	/**
	 * Writes the fields in field-number order. The presence bits decide which singular fields
	 * appear, each list element becomes its own entry, and unknown fields come last. A node that
	 * is flagged but null is written as Node's default instance through getNode.
	 */
	public void writeTo(CodedOutputStream output) throws IOException {
		if (((bitField0_ & 0x00000001) != 0)) {
			GeneratedMessageV3.writeString(output, 1, modelKey_);
		}
		if (((bitField0_ & 0x00000002) != 0)) {
			GeneratedMessageV3.writeString(output, 2, lrModelKey_);
		}
		if (((bitField0_ & 0x00000004) != 0)) {
			GeneratedMessageV3.writeString(output, 3, name_);
		}
		if (((bitField0_ & 0x00000008) != 0)) {
			output.writeMessage(4, getNode());
		}
		if (((bitField0_ & 0x00000010) != 0)) {
			output.writeEnum(5, type_);
		}
		if (((bitField0_ & 0x00000020) != 0)) {
			output.writeEnum(6, compType_);
		}
		// One entry per element, in list order. Parsing appends entries in the same order, so a
		// round trip keeps the list order.
		for (int i = 0; i < ports_.size(); i++) {
			output.writeMessage(7, ports_.get(i));
		}
		for (int i = 0; i < arpEntries_.size(); i++) {
			output.writeMessage(8, arpEntries_.get(i));
		}
		for (int i = 0; i < routes_.size(); i++) {
			output.writeMessage(9, routes_.get(i));
		}
		unknownFields.writeTo(output);
	}

	/**
	 * Cached in memoizedSize, where -1 means not yet computed. Caching is sound because the
	 * message does not change, but this method must count exactly the fields that writeTo emits.
	 */
	public int getSerializedSize() {
		int size = memoizedSize;
		if (size != -1)
			return size;

		size = 0;
		if (((bitField0_ & 0x00000001) != 0)) {
			size += GeneratedMessageV3.computeStringSize(1, modelKey_);
		}
		if (((bitField0_ & 0x00000002) != 0)) {
			size += GeneratedMessageV3.computeStringSize(2, lrModelKey_);
		}
		if (((bitField0_ & 0x00000004) != 0)) {
			size += GeneratedMessageV3.computeStringSize(3, name_);
		}
		if (((bitField0_ & 0x00000008) != 0)) {
			size += CodedOutputStream.computeMessageSize(4, getNode());
		}
		if (((bitField0_ & 0x00000010) != 0)) {
			size += CodedOutputStream.computeEnumSize(5, type_);
		}
		if (((bitField0_ & 0x00000020) != 0)) {
			size += CodedOutputStream.computeEnumSize(6, compType_);
		}
		// Each element is counted with its own tag and length prefix, matching the separate
		// writeMessage calls in writeTo.
		for (int i = 0; i < ports_.size(); i++) {
			size += CodedOutputStream.computeMessageSize(7, ports_.get(i));
		}
		for (int i = 0; i < arpEntries_.size(); i++) {
			size += CodedOutputStream.computeMessageSize(8, arpEntries_.get(i));
		}
		for (int i = 0; i < routes_.size(); i++) {
			size += CodedOutputStream.computeMessageSize(9, routes_.get(i));
		}
		size += unknownFields.getSerializedSize();
		memoizedSize = size;
		return size;
	}

	/**
	 * Two messages are equal only if each optional field has the same presence and, when present,
	 * the same value. Lists are compared element by element in order, and unknown fields must
	 * match too. Objects of another class fall through to the superclass comparison.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof HostLogicalRouter)) {
			return super.equals(obj);
		}
		HostLogicalRouter other = (HostLogicalRouter) obj;
		if (hasModelKey() != other.hasModelKey()) {
			return false;
		}
		// Compares decoded strings, so a value held as bytes in one message and as a String in the
		// other still compares equal.
		if (hasModelKey() && !getModelKey().equals(other.getModelKey())) {
			return false;
		}
		if (hasLrModelKey() != other.hasLrModelKey()) {
			return false;
		}
		if (hasLrModelKey() && !getLrModelKey().equals(other.getLrModelKey())) {
			return false;
		}
		if (hasName() != other.hasName()) {
			return false;
		}
		if (hasName() && !getName().equals(other.getName())) {
			return false;
		}
		if (hasNode() != other.hasNode()) {
			return false;
		}
		if (hasNode() && !getNode().equals(other.getNode())) {
			return false;
		}
		if (hasType() != other.hasType()) {
			return false;
		}
		// Compares raw numbers rather than constants, which is sound because only known numbers
		// are ever stored in type_.
		if (hasType() && type_ != other.type_) {
			return false;
		}
		if (hasCompType() != other.hasCompType()) {
			return false;
		}
		if (hasCompType() && compType_ != other.compType_) {
			return false;
		}
		if (!getPortsList().equals(other.getPortsList())) {
			return false;
		}
		if (!getArpEntriesList().equals(other.getArpEntriesList())) {
			return false;
		}
		if (!getRoutesList().equals(other.getRoutesList())) {
			return false;
		}
		if (!unknownFields.equals(other.unknownFields)) {
			return false;
		}
		return true;
	}

	/**
	 * Cached in memoizedHashCode, where 0 means not yet computed. A hash that really comes out as
	 * 0 is therefore recomputed on each call, without changing the result.
	 */
	@Override
	public int hashCode() {
		if (memoizedHashCode != 0) {
			return memoizedHashCode;
		}
		// Starts from the descriptor's hash. For each present field it mixes in the field number
		// and then the value, so two messages with the same value under different fields hash
		// apart. Empty lists are skipped, matching equals, which treats them as absent.
		int hash = 41;
		hash = 19 * hash + getDescriptor().hashCode();
		if (hasModelKey()) {
			hash = 37 * hash + MODELKEY_FIELD_NUMBER;
			hash = 53 * hash + getModelKey().hashCode();
		}
		if (hasLrModelKey()) {
			hash = 37 * hash + LRMODELKEY_FIELD_NUMBER;
			hash = 53 * hash + getLrModelKey().hashCode();
		}
		if (hasName()) {
			hash = 37 * hash + NAME_FIELD_NUMBER;
			hash = 53 * hash + getName().hashCode();
		}
		if (hasNode()) {
			hash = 37 * hash + NODE_FIELD_NUMBER;
			hash = 53 * hash + getNode().hashCode();
		}
		if (hasType()) {
			hash = 37 * hash + TYPE_FIELD_NUMBER;
			hash = 53 * hash + type_;
		}
		if (hasCompType()) {
			hash = 37 * hash + COMPTYPE_FIELD_NUMBER;
			hash = 53 * hash + compType_;
		}
		if (getPortsCount() > 0) {
			hash = 37 * hash + PORTS_FIELD_NUMBER;
			hash = 53 * hash + getPortsList().hashCode();
		}
		if (getArpEntriesCount() > 0) {
			hash = 37 * hash + ARPENTRIES_FIELD_NUMBER;
			hash = 53 * hash + getArpEntriesList().hashCode();
		}
		if (getRoutesCount() > 0) {
			hash = 37 * hash + ROUTES_FIELD_NUMBER;
			hash = 53 * hash + getRoutesList().hashCode();
		}
		hash = 29 * hash + unknownFields.hashCode();
		memoizedHashCode = hash;
		return hash;
	}

	/**
	 * The overloads for ByteBuffer, ByteString and byte[] report bad input as
	 * InvalidProtocolBufferException. The overloads for streams go through parseWithIOException,
	 * which passes through the stream's own IOException.
	 */
	public static HostLogicalRouter parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
		return PARSER.parseFrom(data);
	}

	public static HostLogicalRouter parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException {
		return PARSER.parseFrom(data, extensionRegistry);
	}

	public static HostLogicalRouter parseFrom(ByteString data) throws InvalidProtocolBufferException {
		return PARSER.parseFrom(data);
	}

	public static HostLogicalRouter parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException {
		return PARSER.parseFrom(data, extensionRegistry);
	}

	public static HostLogicalRouter parseFrom(byte[] data) throws InvalidProtocolBufferException {
		return PARSER.parseFrom(data);
	}

	public static HostLogicalRouter parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException {
		return PARSER.parseFrom(data, extensionRegistry);
	}

	public static HostLogicalRouter parseFrom(InputStream input) throws IOException {
		return GeneratedMessageV3.parseWithIOException(PARSER, input);
	}

	public static HostLogicalRouter parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
			throws IOException {
		return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
	}

	/**
	 * Reads a varint length prefix before the message, so several messages can be read in turn
	 * from one stream.
	 */
	public static HostLogicalRouter parseDelimitedFrom(InputStream input) throws IOException {
		return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
	}

	public static HostLogicalRouter parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
			throws IOException {
		return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
	}

	public static HostLogicalRouter parseFrom(CodedInputStream input) throws IOException {
		return GeneratedMessageV3.parseWithIOException(PARSER, input);
	}

	public static HostLogicalRouter parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
			throws IOException {
		return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
	}

	/**
	 * The default instance takes the shortcut in toBuilder, so this returns a fresh, empty
	 * Builder.
	 */
	public static Builder newBuilder() {
		return DEFAULT_INSTANCE.toBuilder();
	}

	public Builder newBuilderForType() {
		return newBuilder();
	}

	/**
	 * Starts from an empty Builder and copies in every present field of prototype, including its
	 * lists and unknown fields.
	 */
	public static Builder newBuilder(HostLogicalRouter prototype) {
		return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
	}

	public Builder toBuilder() {
		// Identity comparison with DEFAULT_INSTANCE skips a merge that would copy nothing.
		return this == DEFAULT_INSTANCE ? new Builder() : new Builder().mergeFrom(this);
	}

	@Override
	protected Builder newBuilderForType(BuilderParent parent) {
		Builder builder = new Builder(parent);
		return builder;
	}

	/**
	 * Mutable counterpart of the message. Its bitField0_ holds the presence bits 1 to 0x20
	 * alongside the ownership bits 0x40, 0x80 and 0x100, each of which means that list is a
	 * private ArrayList this builder may change in place.
	 */
	public static final class Builder extends GeneratedMessageV3.Builder<Builder> implements HostLogicalRouterOrBuilder {
		public static final Descriptors.Descriptor getDescriptor() {
			return GenericVfNsxtModel.internal_static_com_pelvanix_programs_veriflow_HostLogicalRouter_descriptor;
		}

		protected FieldAccessorTable internalGetFieldAccessorTable() {
			return GenericVfNsxtModel.internal_static_com_pelvanix_programs_veriflow_HostLogicalRouter_fieldAccessorTable
					.ensureFieldAccessorsInitialized(HostLogicalRouter.class, Builder.class);
		}

		private Builder() {
			maybeForceBuilderInitialization();
		}

		private Builder(BuilderParent parent) {
			super(parent);
			maybeForceBuilderInitialization();
		}

		/**
		 * Only when the library flag alwaysUseFieldBuilders is set are all nested field builders
		 * created at once. Otherwise they are created lazily by the get...FieldBuilder methods.
		 */
		private void maybeForceBuilderInitialization() {
			if (HostLogicalRouter.alwaysUseFieldBuilders) {
				getNodeFieldBuilder();
				getPortsFieldBuilder();
				getArpEntriesFieldBuilder();
				getRoutesFieldBuilder();
			}
		}

		/**
		 * Resets every field to its default and clears its presence bit. Fields already handed to
		 * a field builder are cleared through that builder rather than dropped. The list ownership
		 * bits are cleared only in the plain-list case, where the list becomes the shared empty
		 * list again.
		 */
		public Builder clear() {
			super.clear();
			modelKey_ = "";
			bitField0_ = (bitField0_ & ~0x00000001);
			lrModelKey_ = "";
			bitField0_ = (bitField0_ & ~0x00000002);
			name_ = "";
			bitField0_ = (bitField0_ & ~0x00000004);
			if (nodeBuilder_ == null) {
				node_ = null;
			} else {
				nodeBuilder_.clear();
			}
			bitField0_ = (bitField0_ & ~0x00000008);
			type_ = LogicalRouterType.LRT_TIER0.getNumber();
			bitField0_ = (bitField0_ & ~0x00000010);
			compType_ = LRComponentType.LRC_DISTRIBUTED.getNumber();
			bitField0_ = (bitField0_ & ~0x00000020);
			if (portsBuilder_ == null) {
				ports_ = Collections.emptyList();
				bitField0_ = (bitField0_ & ~0x00000040);
			} else {
				portsBuilder_.clear();
			}
			if (arpEntriesBuilder_ == null) {
				arpEntries_ = Collections.emptyList();
				bitField0_ = (bitField0_ & ~0x00000080);
			} else {
				arpEntriesBuilder_.clear();
			}
			if (routesBuilder_ == null) {
				routes_ = Collections.emptyList();
				bitField0_ = (bitField0_ & ~0x00000100);
			} else {
				routesBuilder_.clear();
			}
			return this;
		}

		public Builder clone() {
			return (Builder) super.clone();
		}

		public Builder setField(Descriptors.FieldDescriptor field, Object value) {
			return super.setField(field, value);
		}

		public Builder clearField(Descriptors.FieldDescriptor field) {
			return super.clearField(field);
		}

		public Builder clearOneof(Descriptors.OneofDescriptor oneof) {
			return super.clearOneof(oneof);
		}

		public Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
			return super.setRepeatedField(field, index, value);
		}

		public Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
			return super.addRepeatedField(field, value);
		}

		public Descriptors.Descriptor getDescriptorForType() {
			return GenericVfNsxtModel.internal_static_com_pelvanix_programs_veriflow_HostLogicalRouter_descriptor;
		}

		public HostLogicalRouter getDefaultInstanceForType() {
			return HostLogicalRouter.getDefaultInstance();
		}

		/**
		 * isInitialized on the result only reports true for this message, so build never throws
		 * here and produces the same message as buildPartial.
		 */
		public HostLogicalRouter build() {
			HostLogicalRouter result = buildPartial();
			if (!result.isInitialized()) {
				throw newUninitializedMessageException(result);
			}
			return result;
		}

		/**
		 * Copies each value into a new message and keeps only the presence bits, 1 to 0x20, so the
		 * ownership bits never reach the result. Scalar values are copied even when unset, which
		 * carries the defaults across, while node_ is copied only when flagged.
		 */
		public HostLogicalRouter buildPartial() {
			HostLogicalRouter result = new HostLogicalRouter(this);
			int from_bitField0_ = bitField0_;
			int to_bitField0_ = 0;
			if (((from_bitField0_ & 0x00000001) != 0)) {
				to_bitField0_ |= 0x00000001;
			}
			result.modelKey_ = modelKey_;
			if (((from_bitField0_ & 0x00000002) != 0)) {
				to_bitField0_ |= 0x00000002;
			}
			result.lrModelKey_ = lrModelKey_;
			if (((from_bitField0_ & 0x00000004) != 0)) {
				to_bitField0_ |= 0x00000004;
			}
			result.name_ = name_;
			if (((from_bitField0_ & 0x00000008) != 0)) {
				if (nodeBuilder_ == null) {
					result.node_ = node_;
				} else {
					result.node_ = nodeBuilder_.build();
				}
				to_bitField0_ |= 0x00000008;
			}
			if (((from_bitField0_ & 0x00000010) != 0)) {
				to_bitField0_ |= 0x00000010;
			}
			result.type_ = type_;
			if (((from_bitField0_ & 0x00000020) != 0)) {
				to_bitField0_ |= 0x00000020;
			}
			result.compType_ = compType_;
			// Hands the list to the result wrapped as unmodifiable and clears bit 0x40, so the
			// builder no longer owns it. For example, after two addPorts calls and a buildPartial,
			// a third addPorts first copies the list through ensurePortsIsMutable, which leaves
			// the built message's two ports untouched.
			if (portsBuilder_ == null) {
				if (((bitField0_ & 0x00000040) != 0)) {
					ports_ = Collections.unmodifiableList(ports_);
					bitField0_ = (bitField0_ & ~0x00000040);
				}
				result.ports_ = ports_;
			} else {
				result.ports_ = portsBuilder_.build();
			}
			if (arpEntriesBuilder_ == null) {
				if (((bitField0_ & 0x00000080) != 0)) {
					arpEntries_ = Collections.unmodifiableList(arpEntries_);
					bitField0_ = (bitField0_ & ~0x00000080);
				}
				result.arpEntries_ = arpEntries_;
			} else {
				result.arpEntries_ = arpEntriesBuilder_.build();
			}
			if (routesBuilder_ == null) {
				if (((bitField0_ & 0x00000100) != 0)) {
					routes_ = Collections.unmodifiableList(routes_);
					bitField0_ = (bitField0_ & ~0x00000100);
				}
				result.routes_ = routes_;
			} else {
				result.routes_ = routesBuilder_.build();
			}
			// Assigned last, because the presence bits were collected into to_bitField0_ while the
			// individual fields were copied.
			result.bitField0_ = to_bitField0_;
			onBuilt();
			return result;
		}

		/**
		 * A message of this exact class takes the typed merge below. Any other Message is merged
		 * field by field by the superclass through reflection.
		 */
		public Builder mergeFrom(Message other) {
			if (other instanceof HostLogicalRouter) {
				return mergeFrom((HostLogicalRouter) other);
			} else {
				super.mergeFrom(other);
				return this;
			}
		}

		/**
		 * Merging an empty default returns at once. Otherwise present singular fields from other
		 * overwrite this builder's values, node is merged field by field, and lists are appended
		 * in order; for example, one route here plus two in other gives three routes.
		 */
		public Builder mergeFrom(HostLogicalRouter other) {
			if (other == HostLogicalRouter.getDefaultInstance())
				return this;
			if (other.hasModelKey()) {
				bitField0_ |= 0x00000001;
				modelKey_ = other.modelKey_;
				onChanged();
			}
			if (other.hasLrModelKey()) {
				bitField0_ |= 0x00000002;
				lrModelKey_ = other.lrModelKey_;
				onChanged();
			}
			if (other.hasName()) {
				bitField0_ |= 0x00000004;
				name_ = other.name_;
				onChanged();
			}
			if (other.hasNode()) {
				mergeNode(other.getNode());
			}
			if (other.hasType()) {
				setType(other.getType());
			}
			if (other.hasCompType()) {
				setCompType(other.getCompType());
			}
			if (portsBuilder_ == null) {
				// When this builder's list is empty it adopts other's immutable list without
				// copying, and clears bit 0x40. The next edit then copies the list before changing
				// it, so other is never modified.
				if (!other.ports_.isEmpty()) {
					if (ports_.isEmpty()) {
						ports_ = other.ports_;
						bitField0_ = (bitField0_ & ~0x00000040);
					} else {
						ensurePortsIsMutable();
						ports_.addAll(other.ports_);
					}
					onChanged();
				}
			} else {
				if (!other.ports_.isEmpty()) {
					if (portsBuilder_.isEmpty()) {
						// An empty field builder is thrown away so the other list can be adopted
						// directly. A new field builder is made only when alwaysUseFieldBuilders
						// is set; otherwise one is created again on demand.
						portsBuilder_.dispose();
						portsBuilder_ = null;
						ports_ = other.ports_;
						bitField0_ = (bitField0_ & ~0x00000040);
						portsBuilder_ = HostLogicalRouter.alwaysUseFieldBuilders ? getPortsFieldBuilder() : null;
					} else {
						portsBuilder_.addAllMessages(other.ports_);
					}
				}
			}
			if (arpEntriesBuilder_ == null) {
				// Same adopt-or-append rule as ports, tracked by ownership bit 0x80.
				if (!other.arpEntries_.isEmpty()) {
					if (arpEntries_.isEmpty()) {
						arpEntries_ = other.arpEntries_;
						bitField0_ = (bitField0_ & ~0x00000080);
					} else {
						ensureArpEntriesIsMutable();
						arpEntries_.addAll(other.arpEntries_);
					}
					onChanged();
				}
			} else {
				if (!other.arpEntries_.isEmpty()) {
					if (arpEntriesBuilder_.isEmpty()) {
						arpEntriesBuilder_.dispose();
						arpEntriesBuilder_ = null;
						arpEntries_ = other.arpEntries_;
						bitField0_ = (bitField0_ & ~0x00000080);
						arpEntriesBuilder_ = HostLogicalRouter.alwaysUseFieldBuilders ? getArpEntriesFieldBuilder()
								: null;
					} else {
						arpEntriesBuilder_.addAllMessages(other.arpEntries_);
					}
				}
			}
			if (routesBuilder_ == null) {
				// Same adopt-or-append rule as ports, tracked by ownership bit 0x100.
				if (!other.routes_.isEmpty()) {
					if (routes_.isEmpty()) {
						routes_ = other.routes_;
						bitField0_ = (bitField0_ & ~0x00000100);
					} else {
						ensureRoutesIsMutable();
						routes_.addAll(other.routes_);
					}
					onChanged();
				}
			} else {
				if (!other.routes_.isEmpty()) {
					if (routesBuilder_.isEmpty()) {
						routesBuilder_.dispose();
						routesBuilder_ = null;
						routes_ = other.routes_;
						bitField0_ = (bitField0_ & ~0x00000100);
						routesBuilder_ = HostLogicalRouter.alwaysUseFieldBuilders ? getRoutesFieldBuilder() : null;
					} else {
						routesBuilder_.addAllMessages(other.routes_);
					}
				}
			}
			this.mergeUnknownFields(other.unknownFields);
			onChanged();
			return this;
		}

		public final boolean isInitialized() {
			return true;
		}

		/**
		 * Whatever was parsed before a failure is merged in the finally block before the exception
		 * leaves. unwrapIOException rethrows the stream's own IOException when it caused the
		 * failure.
		 */
		public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
			HostLogicalRouter parsedMessage = null;
			try {
				parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
			} catch (InvalidProtocolBufferException e) {
				parsedMessage = (HostLogicalRouter) e.getUnfinishedMessage();
				throw e.unwrapIOException();
			} finally {
				if (parsedMessage != null) {
					mergeFrom(parsedMessage);
				}
			}
			return this;
		}

		/**
		 * Mixes presence and list-ownership bits, as described on the class. Clearing a presence
		 * bit does not reset the matching value by itself; the clear methods do that separately.
		 */
		private int bitField0_;

		private Object modelKey_ = "";

		public boolean hasModelKey() {
			return (bitField0_ & 1) != 0;
		}

		/**
		 * Same lazy decoding as the message getter: only valid UTF-8 replaces the stored bytes
		 * with a String.
		 */
		public String getModelKey() {
			Object ref = modelKey_;
			if (!(ref instanceof String)) {
				ByteString bs = (ByteString) ref;
				String s = bs.toStringUtf8();
				if (bs.isValidUtf8()) {
					modelKey_ = s;
				}
				return s;
			} else {
				return (String) ref;
			}
		}

		public ByteString getModelKeyBytes() {
			Object ref = modelKey_;
			if (ref instanceof String) {
				ByteString b = ByteString.copyFromUtf8((String) ref);
				modelKey_ = b;
				return b;
			} else {
				return (ByteString) ref;
			}
		}

		/**
		 * A null value is rejected with NullPointerException before any state changes, so the
		 * field and its presence bit stay as they were.
		 */
		public Builder setModelKey(String value) {
			if (value == null) {
				throw new NullPointerException();
			}
			bitField0_ |= 0x00000001;
			modelKey_ = value;
			onChanged();
			return this;
		}

		/**
		 * Resets to the default instance's value, which is "", and clears the presence bit, so
		 * hasModelKey turns false again.
		 */
		public Builder clearModelKey() {
			bitField0_ = (bitField0_ & ~0x00000001);
			modelKey_ = HostLogicalRouter.getDefaultInstance().getModelKey();
			onChanged();
			return this;
		}

		/**
		 * Stores the bytes as given without checking UTF-8. A later getModelKey decodes them, and
		 * keeps them as bytes if they are invalid.
		 */
		public Builder setModelKeyBytes(ByteString value) {
			if (value == null) {
				throw new NullPointerException();
			}
			bitField0_ |= 0x00000001;
			modelKey_ = value;
			onChanged();
			return this;
		}

		/**
		 * Holds a String or a ByteString, and follows the same set, clear and decode rules as
		 * modelKey_.
		 */
		private Object lrModelKey_ = "";

		public boolean hasLrModelKey() {
			return (bitField0_ & 2) != 0;
		}

		public String getLrModelKey() {
			Object ref = lrModelKey_;
			if (!(ref instanceof String)) {
				ByteString bs = (ByteString) ref;
				String s = bs.toStringUtf8();
				if (bs.isValidUtf8()) {
					lrModelKey_ = s;
				}
				return s;
			} else {
				return (String) ref;
			}
		}

		public ByteString getLrModelKeyBytes() {
			Object ref = lrModelKey_;
			if (ref instanceof String) {
				ByteString b = ByteString.copyFromUtf8((String) ref);
				lrModelKey_ = b;
				return b;
			} else {
				return (ByteString) ref;
			}
		}

		/**
		 * Rejects null and sets presence bit 2, the same contract as setModelKey.
		 */
		public Builder setLrModelKey(String value) {
			if (value == null) {
				throw new NullPointerException();
			}
			bitField0_ |= 0x00000002;
			lrModelKey_ = value;
			onChanged();
			return this;
		}

		public Builder clearLrModelKey() {
			bitField0_ = (bitField0_ & ~0x00000002);
			lrModelKey_ = HostLogicalRouter.getDefaultInstance().getLrModelKey();
			onChanged();
			return this;
		}

		public Builder setLrModelKeyBytes(ByteString value) {
			if (value == null) {
				throw new NullPointerException();
			}
			bitField0_ |= 0x00000002;
			lrModelKey_ = value;
			onChanged();
			return this;
		}

		/**
		 * Follows the same String-or-bytes rules as modelKey_, tracked by presence bit 4.
		 */
		private Object name_ = "";

		public boolean hasName() {
			return (bitField0_ & 0x00000004) != 0;
		}

		public String getName() {
			Object ref = name_;
			if (!(ref instanceof String)) {
				ByteString bs = (ByteString) ref;
				String s = bs.toStringUtf8();
				if (bs.isValidUtf8()) {
					name_ = s;
				}
				return s;
			} else {
				return (String) ref;
			}
		}

		public ByteString getNameBytes() {
			Object ref = name_;
			if (ref instanceof String) {
				ByteString b = ByteString.copyFromUtf8((String) ref);
				name_ = b;
				return b;
			} else {
				return (ByteString) ref;
			}
		}

		/**
		 * Rejects null, sets presence bit 4 and notifies any parent builder through onChanged.
		 */
		public Builder setName(String value) {
			if (value == null) {
				throw new NullPointerException();
			}
			bitField0_ |= 0x00000004;
			name_ = value;
			onChanged();
			return this;
		}

		public Builder clearName() {
			bitField0_ = (bitField0_ & ~0x00000004);
			name_ = HostLogicalRouter.getDefaultInstance().getName();
			onChanged();
			return this;
		}

		public Builder setNameBytes(ByteString value) {
			if (value == null) {
				throw new NullPointerException();
			}
			bitField0_ |= 0x00000004;
			name_ = value;
			onChanged();
			return this;
		}

		// optional Node node = 4;
		private Node node_;
		/**
		 * Null until a nested builder is asked for. After that, getNodeFieldBuilder clears node_
		 * and this builder holds the value, which is why every node accessor checks which of the
		 * two is active.
		 */
		private SingleFieldBuilderV3<Node, Node.Builder, NodeOrBuilder> nodeBuilder_;

		public boolean hasNode() {
			return (bitField0_ & 0x00000008) != 0;
		}

		/**
		 * In plain mode a null node_ reads as Node's default instance, so getNode does not return
		 * null.
		 */
		public Node getNode() {
			if (nodeBuilder_ == null) {
				return node_ == null ? Node.getDefaultInstance() : node_;
			} else {
				return nodeBuilder_.getMessage();
			}
		}

		/**
		 * Null is rejected only in plain mode. With a field builder active the value goes to
		 * setMessage, and either way the presence bit is set.
		 */
		public Builder setNode(Node value) {
			if (nodeBuilder_ == null) {
				if (value == null) {
					throw new NullPointerException();
				}
				node_ = value;
				onChanged();
			} else {
				nodeBuilder_.setMessage(value);
			}
			bitField0_ |= 0x00000008;
			return this;
		}

		/**
		 * The given builder is built immediately, so changes made to builderForValue afterwards do
		 * not reach this field.
		 */
		public Builder setNode(Node.Builder builderForValue) {
			if (nodeBuilder_ == null) {
				node_ = builderForValue.build();
				onChanged();
			} else {
				nodeBuilder_.setMessage(builderForValue.build());
			}
			bitField0_ |= 0x00000008;
			return this;
		}

		/**
		 * Merges field by field only when a non-default node is already present. Otherwise value
		 * simply replaces node_. For example, merging into an unset field stores value as it is.
		 */
		public Builder mergeNode(Node value) {
			if (nodeBuilder_ == null) {
				if (((bitField0_ & 0x00000008) != 0) && node_ != null && node_ != Node.getDefaultInstance()) {
					node_ = Node.newBuilder(node_).mergeFrom(value).buildPartial();
				} else {
					node_ = value;
				}
				onChanged();
			} else {
				nodeBuilder_.mergeFrom(value);
			}
			bitField0_ |= 0x00000008;
			return this;
		}

		/**
		 * Drops the value or clears the field builder and clears bit 8, so getNode returns Node's
		 * default instance again.
		 */
		public Builder clearNode() {
			if (nodeBuilder_ == null) {
				node_ = null;
				onChanged();
			} else {
				nodeBuilder_.clear();
			}
			bitField0_ = (bitField0_ & ~0x00000008);
			return this;
		}

		/**
		 * Marks the node present as soon as this is called, even if the returned builder is never
		 * changed, so an empty node is still written out.
		 */
		public Node.Builder getNodeBuilder() {
			bitField0_ |= 0x00000008;
			onChanged();
			return getNodeFieldBuilder().getBuilder();
		}

		public NodeOrBuilder getNodeOrBuilder() {
			if (nodeBuilder_ != null) {
				return nodeBuilder_.getMessageOrBuilder();
			} else {
				return node_ == null ? Node.getDefaultInstance() : node_;
			}
		}

		/**
		 * Seeds the field builder from the current node and then nulls node_ to hand over
		 * ownership. Afterwards every read and write goes through nodeBuilder_.
		 */
		private SingleFieldBuilderV3<Node, Node.Builder, NodeOrBuilder> getNodeFieldBuilder() {
			if (nodeBuilder_ == null) {
				nodeBuilder_ = new SingleFieldBuilderV3<Node, Node.Builder, NodeOrBuilder>(getNode(),
						getParentForChildren(), isClean());
				node_ = null;
			}
			return nodeBuilder_;
		}

		// optional LogicalRouterType type = 5;
		private int type_ = LogicalRouterType.LRT_TIER0.getNumber();

		/**
		 * Presence bit 16 is separate from type_, which keeps the default number 0 while the field
		 * is unset.
		 */
		public boolean hasType() {
			return (bitField0_ & 0x00000010) != 0;
		}

		public LogicalRouterType getType() {
			LogicalRouterType result = LogicalRouterType.valueOf(type_);
			return result == null ? LogicalRouterType.LRT_TIER0 : result;
		}

		/**
		 * Stores the constant's number, which is always 0 or 1 here, because a null value is
		 * rejected before anything changes.
		 */
		public Builder setType(LogicalRouterType value) {
			if (value == null) {
				throw new NullPointerException();
			}
			bitField0_ |= 0x00000010;
			type_ = value.getNumber();
			onChanged();
			return this;
		}

		/**
		 * Resets to the number of LRT_TIER0 and clears bit 16, so getType still returns LRT_TIER0
		 * while hasType is false.
		 */
		public Builder clearType() {
			bitField0_ = (bitField0_ & ~0x00000010);
			type_ = LogicalRouterType.LRT_TIER0.getNumber();
			onChanged();
			return this;
		}

		private int compType_ = LRComponentType.LRC_DISTRIBUTED.getNumber();

		public boolean hasCompType() {
			return (bitField0_ & 0x00000020) != 0;
		}

		public LRComponentType getCompType() {
			LRComponentType result = LRComponentType.valueOf(compType_);
			return result == null ? LRComponentType.LRC_DISTRIBUTED : result;
		}

		/**
		 * Same contract as setType, using presence bit 32 and LRComponentType numbers.
		 */
		public Builder setCompType(LRComponentType value) {
			if (value == null) {
				throw new NullPointerException();
			}
			bitField0_ |= 0x00000020;
			compType_ = value.getNumber();
			onChanged();
			return this;
		}

		public Builder clearCompType() {
			bitField0_ = (bitField0_ & ~0x00000020);
			compType_ = LRComponentType.LRC_DISTRIBUTED.getNumber();
			onChanged();
			return this;
		}

		// repeated Port ports = 7;
		private List<Port> ports_ = Collections.emptyList();

		/**
		 * Copy-on-write: without bit 0x40, ports_ may be the shared empty list or a list borrowed
		 * from a built or merged message. It is copied into a new ArrayList before any change, so
		 * those messages are not altered.
		 */
		private void ensurePortsIsMutable() {
			if (!((bitField0_ & 0x00000040) != 0)) {
				ports_ = new ArrayList<Port>(ports_);
				bitField0_ |= 0x00000040;
			}
		}

		/**
		 * Null in plain-list mode. Once getPortsFieldBuilder creates it, ports_ is set to null and
		 * each list accessor below must go through this builder.
		 */
		private RepeatedFieldBuilderV3<Port, Port.Builder, PortOrBuilder> portsBuilder_;

		/**
		 * Returns a read-only view over the live list, not a snapshot, so later adds on this
		 * builder show up in a view taken earlier.
		 */
		public List<Port> getPortsList() {
			if (portsBuilder_ == null) {
				return Collections.unmodifiableList(ports_);
			} else {
				return portsBuilder_.getMessageList();
			}
		}

		public int getPortsCount() {
			if (portsBuilder_ == null) {
				return ports_.size();
			} else {
				return portsBuilder_.getCount();
			}
		}

		public Port getPorts(int index) {
			if (portsBuilder_ == null) {
				return ports_.get(index);
			} else {
				return portsBuilder_.getMessage(index);
			}
		}

		/**
		 * Index bounds are those of the underlying list, so an index outside 0 to size-1 throws
		 * before anything is stored.
		 */
		public Builder setPorts(int index, Port value) {
			if (portsBuilder_ == null) {
				if (value == null) {
					throw new NullPointerException();
				}
				ensurePortsIsMutable();
				ports_.set(index, value);
				onChanged();
			} else {
				portsBuilder_.setMessage(index, value);
			}
			return this;
		}

		public Builder setPorts(int index, Port.Builder builderForValue) {
			if (portsBuilder_ == null) {
				ensurePortsIsMutable();
				ports_.set(index, builderForValue.build());
				onChanged();
			} else {
				portsBuilder_.setMessage(index, builderForValue.build());
			}
			return this;
		}

		public Builder addPorts(Port value) {
			if (portsBuilder_ == null) {
				if (value == null) {
					throw new NullPointerException();
				}
				ensurePortsIsMutable();
				ports_.add(value);
				onChanged();
			} else {
				portsBuilder_.addMessage(value);
			}
			return this;
		}

		public Builder addPorts(int index, Port value) {
			if (portsBuilder_ == null) {
				if (value == null) {
					throw new NullPointerException();
				}
				ensurePortsIsMutable();
				ports_.add(index, value);
				onChanged();
			} else {
				portsBuilder_.addMessage(index, value);
			}
			return this;
		}

		/**
		 * The given builder is built at call time, so later edits to builderForValue do not change
		 * the stored port.
		 */
		public Builder addPorts(Port.Builder builderForValue) {
			if (portsBuilder_ == null) {
				ensurePortsIsMutable();
				ports_.add(builderForValue.build());
				onChanged();
			} else {
				portsBuilder_.addMessage(builderForValue.build());
			}
			return this;
		}

		public Builder addPorts(int index, Port.Builder builderForValue) {
			if (portsBuilder_ == null) {
				ensurePortsIsMutable();
				ports_.add(index, builderForValue.build());
				onChanged();
			} else {
				portsBuilder_.addMessage(index, builderForValue.build());
			}
			return this;
		}

		/**
		 * Makes the list private first, then lets the library append each element in order to the
		 * builder's own ArrayList.
		 */
		public Builder addAllPorts(Iterable<? extends Port> values) {
			if (portsBuilder_ == null) {
				ensurePortsIsMutable();
				AbstractMessageLite.Builder.addAll(values, ports_);
				onChanged();
			} else {
				portsBuilder_.addAllMessages(values);
			}
			return this;
		}

		/**
		 * Returning to the shared empty list also clears the ownership bit, so the next add copies
		 * the list first.
		 */
		public Builder clearPorts() {
			if (portsBuilder_ == null) {
				ports_ = Collections.emptyList();
				bitField0_ = (bitField0_ & ~0x00000040);
				onChanged();
			} else {
				portsBuilder_.clear();
			}
			return this;
		}

		/**
		 * Copies a borrowed list before removing from it. Later elements shift down one index.
		 */
		public Builder removePorts(int index) {
			if (portsBuilder_ == null) {
				ensurePortsIsMutable();
				ports_.remove(index);
				onChanged();
			} else {
				portsBuilder_.remove(index);
			}
			return this;
		}

		/**
		 * Switches ports to field-builder mode for good, so the returned Port.Builder can be
		 * edited and its changes are seen at the next build.
		 */
		public Port.Builder getPortsBuilder(int index) {
			return getPortsFieldBuilder().getBuilder(index);
		}

		public PortOrBuilder getPortsOrBuilder(int index) {
			if (portsBuilder_ == null) {
				return ports_.get(index);
			} else {
				return portsBuilder_.getMessageOrBuilder(index);
			}
		}

		public List<? extends PortOrBuilder> getPortsOrBuilderList() {
			if (portsBuilder_ != null) {
				return portsBuilder_.getMessageOrBuilderList();
			} else {
				return Collections.unmodifiableList(ports_);
			}
		}

		/**
		 * Appends a default Port and returns its builder. The element is counted by getPortsCount
		 * at once, even before it is edited.
		 */
		public Port.Builder addPortsBuilder() {
			return getPortsFieldBuilder().addBuilder(Port.getDefaultInstance());
		}

		public Port.Builder addPortsBuilder(int index) {
			return getPortsFieldBuilder().addBuilder(index, Port.getDefaultInstance());
		}

		public List<Port.Builder> getPortsBuilderList() {
			return getPortsFieldBuilder().getBuilderList();
		}

		/**
		 * Passes the ownership bit so the field builder knows whether it may change the list in
		 * place or must copy it first. ports_ is then nulled to hand the list over.
		 */
		private RepeatedFieldBuilderV3<Port, Port.Builder, PortOrBuilder> getPortsFieldBuilder() {
			if (portsBuilder_ == null) {
				portsBuilder_ = new RepeatedFieldBuilderV3<Port, Port.Builder, PortOrBuilder>(ports_,
						((bitField0_ & 0x00000040) != 0), getParentForChildren(), isClean());
				ports_ = null;
			}
			return portsBuilder_;
		}

		// repeated ArpEntry arpEntries = 8;
		private List<ArpEntry> arpEntries_ = Collections.emptyList();

		/**
		 * Copy-on-write for arpEntries, guarded by ownership bit 0x80 in the same way as
		 * ensurePortsIsMutable.
		 */
		private void ensureArpEntriesIsMutable() {
			if (!((bitField0_ & 0x00000080) != 0)) {
				arpEntries_ = new ArrayList<ArpEntry>(arpEntries_);
				bitField0_ |= 0x00000080;
			}
		}

		/**
		 * Stays null until needed; once created it replaces arpEntries_ as the only holder of the
		 * list.
		 */
		private RepeatedFieldBuilderV3<ArpEntry, ArpEntry.Builder, ArpEntryOrBuilder> arpEntriesBuilder_;

		/**
		 * A live read-only view in plain mode, otherwise the field builder's message list.
		 */
		public List<ArpEntry> getArpEntriesList() {
			if (arpEntriesBuilder_ == null) {
				return Collections.unmodifiableList(arpEntries_);
			} else {
				return arpEntriesBuilder_.getMessageList();
			}
		}

		public int getArpEntriesCount() {
			if (arpEntriesBuilder_ == null) {
				return arpEntries_.size();
			} else {
				return arpEntriesBuilder_.getCount();
			}
		}

		public ArpEntry getArpEntries(int index) {
			if (arpEntriesBuilder_ == null) {
				return arpEntries_.get(index);
			} else {
				return arpEntriesBuilder_.getMessage(index);
			}
		}

		public Builder setArpEntries(int index, ArpEntry value) {
			if (arpEntriesBuilder_ == null) {
				if (value == null) {
					throw new NullPointerException();
				}
				ensureArpEntriesIsMutable();
				arpEntries_.set(index, value);
				onChanged();
			} else {
				arpEntriesBuilder_.setMessage(index, value);
			}
			return this;
		}

		public Builder setArpEntries(int index, ArpEntry.Builder builderForValue) {
			if (arpEntriesBuilder_ == null) {
				ensureArpEntriesIsMutable();
				arpEntries_.set(index, builderForValue.build());
				onChanged();
			} else {
				arpEntriesBuilder_.setMessage(index, builderForValue.build());
			}
			return this;
		}

		public Builder addArpEntries(ArpEntry value) {
			if (arpEntriesBuilder_ == null) {
				if (value == null) {
					throw new NullPointerException();
				}
				ensureArpEntriesIsMutable();
				arpEntries_.add(value);
				onChanged();
			} else {
				arpEntriesBuilder_.addMessage(value);
			}
			return this;
		}

		public Builder addArpEntries(int index, ArpEntry value) {
			if (arpEntriesBuilder_ == null) {
				if (value == null) {
					throw new NullPointerException();
				}
				ensureArpEntriesIsMutable();
				arpEntries_.add(index, value);
				onChanged();
			} else {
				arpEntriesBuilder_.addMessage(index, value);
			}
			return this;
		}

		public Builder addArpEntries(ArpEntry.Builder builderForValue) {
			if (arpEntriesBuilder_ == null) {
				ensureArpEntriesIsMutable();
				arpEntries_.add(builderForValue.build());
				onChanged();
			} else {
				arpEntriesBuilder_.addMessage(builderForValue.build());
			}
			return this;
		}

		public Builder addArpEntries(int index, ArpEntry.Builder builderForValue) {
			if (arpEntriesBuilder_ == null) {
				ensureArpEntriesIsMutable();
				arpEntries_.add(index, builderForValue.build());
				onChanged();
			} else {
				arpEntriesBuilder_.addMessage(index, builderForValue.build());
			}
			return this;
		}

		/**
		 * Makes the list private, then appends each element in iteration order.
		 */
		public Builder addAllArpEntries(Iterable<? extends ArpEntry> values) {
			if (arpEntriesBuilder_ == null) {
				ensureArpEntriesIsMutable();
				AbstractMessageLite.Builder.addAll(values, arpEntries_);
				onChanged();
			} else {
				arpEntriesBuilder_.addAllMessages(values);
			}
			return this;
		}

		/**
		 * Returns to the shared empty list and clears bit 0x80, or clears the field builder when
		 * one is active.
		 */
		public Builder clearArpEntries() {
			if (arpEntriesBuilder_ == null) {
				arpEntries_ = Collections.emptyList();
				bitField0_ = (bitField0_ & ~0x00000080);
				onChanged();
			} else {
				arpEntriesBuilder_.clear();
			}
			return this;
		}

		public Builder removeArpEntries(int index) {
			if (arpEntriesBuilder_ == null) {
				ensureArpEntriesIsMutable();
				arpEntries_.remove(index);
				onChanged();
			} else {
				arpEntriesBuilder_.remove(index);
			}
			return this;
		}

		public ArpEntry.Builder getArpEntriesBuilder(int index) {
			return getArpEntriesFieldBuilder().getBuilder(index);
		}

		public ArpEntryOrBuilder getArpEntriesOrBuilder(int index) {
			if (arpEntriesBuilder_ == null) {
				return arpEntries_.get(index);
			} else {
				return arpEntriesBuilder_.getMessageOrBuilder(index);
			}
		}

		public List<? extends ArpEntryOrBuilder> getArpEntriesOrBuilderList() {
			if (arpEntriesBuilder_ != null) {
				return arpEntriesBuilder_.getMessageOrBuilderList();
			} else {
				return Collections.unmodifiableList(arpEntries_);
			}
		}

		public ArpEntry.Builder addArpEntriesBuilder() {
			return getArpEntriesFieldBuilder().addBuilder(ArpEntry.getDefaultInstance());
		}

		public ArpEntry.Builder addArpEntriesBuilder(int index) {
			return getArpEntriesFieldBuilder().addBuilder(index, ArpEntry.getDefaultInstance());
		}

		public List<ArpEntry.Builder> getArpEntriesBuilderList() {
			return getArpEntriesFieldBuilder().getBuilderList();
		}

		/**
		 * Hands arpEntries_ to a new field builder together with its ownership bit, then nulls the
		 * field so it is not used again.
		 */
		private RepeatedFieldBuilderV3<ArpEntry, ArpEntry.Builder, ArpEntryOrBuilder> getArpEntriesFieldBuilder() {
			if (arpEntriesBuilder_ == null) {
				arpEntriesBuilder_ = new RepeatedFieldBuilderV3<ArpEntry, ArpEntry.Builder, ArpEntryOrBuilder>(
						arpEntries_, ((bitField0_ & 0x00000080) != 0), getParentForChildren(), isClean());
				arpEntries_ = null;
			}
			return arpEntriesBuilder_;
		}

		// repeated Route routes = 9;
		private List<Route> routes_ = Collections.emptyList();

		/**
		 * Copy-on-write for routes, guarded by ownership bit 0x100.
		 */
		private void ensureRoutesIsMutable() {
			if (!((bitField0_ & 0x00000100) != 0)) {
				routes_ = new ArrayList<Route>(routes_);
				bitField0_ |= 0x00000100;
			}
		}

		/**
		 * Same handover pattern as portsBuilder_: while it is non-null, routes_ is null.
		 */
		private RepeatedFieldBuilderV3<Route, Route.Builder, RouteOrBuilder> routesBuilder_;

		/**
		 * A live read-only view in plain mode, so a caller holding it sees routes added later.
		 */
		public List<Route> getRoutesList() {
			if (routesBuilder_ == null) {
				return Collections.unmodifiableList(routes_);
			} else {
				return routesBuilder_.getMessageList();
			}
		}

		public int getRoutesCount() {
			if (routesBuilder_ == null) {
				return routes_.size();
			} else {
				return routesBuilder_.getCount();
			}
		}

		public Route getRoutes(int index) {
			if (routesBuilder_ == null) {
				return routes_.get(index);
			} else {
				return routesBuilder_.getMessage(index);
			}
		}

		public Builder setRoutes(int index, Route value) {
			if (routesBuilder_ == null) {
				if (value == null) {
					throw new NullPointerException();
				}
				ensureRoutesIsMutable();
				routes_.set(index, value);
				onChanged();
			} else {
				routesBuilder_.setMessage(index, value);
			}
			return this;
		}

		public Builder setRoutes(int index, Route.Builder builderForValue) {
			if (routesBuilder_ == null) {
				ensureRoutesIsMutable();
				routes_.set(index, builderForValue.build());
				onChanged();
			} else {
				routesBuilder_.setMessage(index, builderForValue.build());
			}
			return this;
		}

		public Builder addRoutes(Route value) {
			if (routesBuilder_ == null) {
				if (value == null) {
					throw new NullPointerException();
				}
				ensureRoutesIsMutable();
				routes_.add(value);
				onChanged();
			} else {
				routesBuilder_.addMessage(value);
			}
			return this;
		}

		public Builder addRoutes(int index, Route value) {
			if (routesBuilder_ == null) {
				if (value == null) {
					throw new NullPointerException();
				}
				ensureRoutesIsMutable();
				routes_.add(index, value);
				onChanged();
			} else {
				routesBuilder_.addMessage(index, value);
			}
			return this;
		}

		public Builder addRoutes(Route.Builder builderForValue) {
			if (routesBuilder_ == null) {
				ensureRoutesIsMutable();
				routes_.add(builderForValue.build());
				onChanged();
			} else {
				routesBuilder_.addMessage(builderForValue.build());
			}
			return this;
		}

		public Builder addRoutes(int index, Route.Builder builderForValue) {
			if (routesBuilder_ == null) {
				ensureRoutesIsMutable();
				routes_.add(index, builderForValue.build());
				onChanged();
			} else {
				routesBuilder_.addMessage(index, builderForValue.build());
			}
			return this;
		}

		/**
		 * Makes the list private, then appends all elements of values in order.
		 */
		public Builder addAllRoutes(Iterable<? extends Route> values) {
			if (routesBuilder_ == null) {
				ensureRoutesIsMutable();
				AbstractMessageLite.Builder.addAll(values, routes_);
				onChanged();
			} else {
				routesBuilder_.addAllMessages(values);
			}
			return this;
		}

		/**
		 * Returns to the shared empty list and clears bit 0x100, so the next write copies before
		 * changing.
		 */
		public Builder clearRoutes() {
			if (routesBuilder_ == null) {
				routes_ = Collections.emptyList();
				bitField0_ = (bitField0_ & ~0x00000100);
				onChanged();
			} else {
				routesBuilder_.clear();
			}
			return this;
		}

		public Builder removeRoutes(int index) {
			if (routesBuilder_ == null) {
				ensureRoutesIsMutable();
				routes_.remove(index);
				onChanged();
			} else {
				routesBuilder_.remove(index);
			}
			return this;
		}

		public Route.Builder getRoutesBuilder(int index) {
			return getRoutesFieldBuilder().getBuilder(index);
		}

		public RouteOrBuilder getRoutesOrBuilder(int index) {
			if (routesBuilder_ == null) {
				return routes_.get(index);
			} else {
				return routesBuilder_.getMessageOrBuilder(index);
			}
		}

		public List<? extends RouteOrBuilder> getRoutesOrBuilderList() {
			if (routesBuilder_ != null) {
				return routesBuilder_.getMessageOrBuilderList();
			} else {
				return Collections.unmodifiableList(routes_);
			}
		}

		public Route.Builder addRoutesBuilder() {
			return getRoutesFieldBuilder().addBuilder(Route.getDefaultInstance());
		}

		public Route.Builder addRoutesBuilder(int index) {
			return getRoutesFieldBuilder().addBuilder(index, Route.getDefaultInstance());
		}

		public List<Route.Builder> getRoutesBuilderList() {
			return getRoutesFieldBuilder().getBuilderList();
		}

		/**
		 * Moves routes_ into a new field builder together with its ownership bit, then clears
		 * routes_, ending plain-list mode for this builder.
		 */
		private RepeatedFieldBuilderV3<Route, Route.Builder, RouteOrBuilder> getRoutesFieldBuilder() {
			if (routesBuilder_ == null) {
				routesBuilder_ = new RepeatedFieldBuilderV3<Route, Route.Builder, RouteOrBuilder>(routes_,
						((bitField0_ & 0x00000100) != 0), getParentForChildren(), isClean());
				routes_ = null;
			}
			return routesBuilder_;
		}

		public final Builder setUnknownFields(final UnknownFieldSet unknownFields) {
			return super.setUnknownFields(unknownFields);
		}

		public final Builder mergeUnknownFields(final UnknownFieldSet unknownFields) {
			return super.mergeUnknownFields(unknownFields);
		}

	}

	/**
	 * The shared all-default message. toBuilder and Builder.mergeFrom compare against it by
	 * identity to skip pointless copying.
	 */
	private static final HostLogicalRouter DEFAULT_INSTANCE;
	static {
		DEFAULT_INSTANCE = new HostLogicalRouter();
	}

	public static HostLogicalRouter getDefaultInstance() {
		return DEFAULT_INSTANCE;
	}

	/**
	 * Every parse entry point goes through this parser, which calls the stream constructor.
	 * parser() and getParserForType return this same object.
	 */
	@Deprecated
	public static final Parser<HostLogicalRouter> PARSER = new AbstractParser<HostLogicalRouter>() {
		public HostLogicalRouter parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
				throws InvalidProtocolBufferException {
			// Returns the fully read message. Partial results reach callers only through the
			// exception's unfinished message.
			return new HostLogicalRouter(input, extensionRegistry);
		}
	};

	public static Parser<HostLogicalRouter> parser() {
		return PARSER;
	}

	@Override
	public Parser<HostLogicalRouter> getParserForType() {
		return PARSER;
	}

	@Override
	public HostLogicalRouter getDefaultInstanceForType() {
		return DEFAULT_INSTANCE;
	}

}
