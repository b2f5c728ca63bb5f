/*
 * Holds an immutable protocol-buffer message for a host virtual switch: two identifier strings, a
 * node reference, a list of ports, host and domain names, one default uplink teaming policy and
 * two lists of further teaming policies. Bytes reach it through PARSER, whose parsePartialFrom
 * runs the private stream constructor; every static parseFrom and parseDelimitedFrom overload
 * funnels into that parser. The stream constructor reads tagged fields one at a time and makes its
 * lists and unknown fields read-only at the end. The nested Builder keeps mutable copies of the
 * same fields under its own presence-bit layout, and buildPartial translates that layout into the
 * message's when it copies values across. Presence bits in bitField0_ drive the hasX methods,
 * writeTo, getSerializedSize, equals and hashCode, so a field explicitly set to its default still
 * counts as present.
 */
package com.pelvanix.programs.vf;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

/**
 * Once construction finishes, field values do not change. The string fields, the memoized size,
 * the memoized hash and memoizedIsInitialized may still be rewritten later, but only with an equal
 * value in another form or with a computed result. This is why the serialized size and hash can be
 * cached safely, and why parsed or built instances can share list objects with builders that no
 * longer write to them.
 */
public final class HostVirtualSwitch extends
        GeneratedMessageV3 implements
        HostVirtualSwitchOrBuilder {
    /**
     * <pre>
     * com.vmware.nsx_policy.model.HostSwitch
     * </pre>
     *
     * Protobuf type {@code com.pelvanix.programs.veriflow.HostVirtualSwitch}
     */

    private static final long serialVersionUID = 0L;

    // Use HostVirtualSwitch.newBuilder() to construct.
    private HostVirtualSwitch(GeneratedMessageV3.Builder<?> builder) {
        // Only the superclass is initialized here; every field starts out null or zero.
        // buildPartial assigns each field straight afterwards: the strings and the three lists
        // always, node_ and defaultTeamingPolicy_ only when their builder bits are set. When they
        // are not set they stay null, and the getters replace null with the default instance.
        super(builder);
    }

    /**
     * The empty state for a message: strings empty, lists the shared immutable empty list, and
     * node_ and defaultTeamingPolicy_ null with their presence bits clear. DEFAULT_INSTANCE and
     * newInstance use it as is. The stream constructor calls it first, so every field left out of
     * the input keeps these values.
     */
    private HostVirtualSwitch() {
        modelKey_ = "";
        name_ = "";
        ports_ = java.util.Collections.emptyList();
        hostName_ = "";
        domainName_ = "";
        namedTeamingPolicies_ = java.util.Collections.emptyList();
        vmknicTeamingPolicies_ = java.util.Collections.emptyList();
    }

    @Override
    protected Object newInstance(
            UnusedPrivateParameter unused) {
        // Returns a blank message. The library calls this when it needs a fresh instance without
        // going through a builder.
        return new HostVirtualSwitch();
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        // Returns the tags that parsing did not recognise, or the set copied in from the builder,
        // so writeTo and equals can take them into account.
        return unknownFields;
    }

    private HostVirtualSwitch(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        // Setting the defaults first means a field missing from the input stays empty rather than
        // null. This matters above all for the lists, because writeTo and getSerializedSize call
        // size() on them without any null check.
        this();
        // A null registry is refused before any bytes are read, so a malformed call fails at once
        // and never leaves a half-read stream behind.
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        // This local mask records which lists have been swapped for a fresh ArrayList during this
        // parse. It is separate from bitField0_, which records presence of the single-valued
        // fields. Its bits 0x08, 0x80 and 0x100 belong to ports, named policies and vmknic
        // policies, and do not collide with bitField0_'s 0x08, which here means host name.
        int mutable_bitField0_ = 0;
        // Unrecognised fields are gathered into this local builder rather than thrown away, so
        // that re-serializing the message writes them back out unchanged.
        com.google.protobuf.UnknownFieldSet.Builder unknownFields = com.google.protobuf.UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                // readTag gives 0 once the input is used up. Otherwise it returns the field number
                // shifted left by three bits, combined with the wire type in the low three bits.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    // Tag 10 is (1 << 3) | 2: field 1 with the length-delimited wire type. The raw
                    // bytes are stored as they are and only decoded when getModelKey is first
                    // called, so parsing does no UTF-8 work and never fails on bytes that are not
                    // valid UTF-8.
                    case 10: {
                        com.google.protobuf.ByteString bs = input.readBytes();
                        bitField0_ |= 0x00000001;
                        modelKey_ = bs;
                        break;
                    }
                    // Tag 18 is (2 << 3) | 2, the name field. It is treated like modelKey: the
                    // bytes are kept and decoding is put off until the getter runs.
                    case 18: {
                        com.google.protobuf.ByteString bs = input.readBytes();
                        bitField0_ |= 0x00000002;
                        name_ = bs;
                        break;
                    }
                    // Tag 26 is (3 << 3) | 2, the node field. If a node has already been read, the
                    // new one is merged into it rather than replacing it. For example, a first
                    // occurrence that sets one Node field and a second that sets another give a
                    // node carrying both values, which is the usual rule for a single-valued
                    // message field that appears more than once.
                    case 26: {
                        Node.Builder subBuilder = null;
                        if (((bitField0_ & 0x00000004) != 0)) {
                            subBuilder = node_.toBuilder();
                        }
                        node_ = input.readMessage(Node.PARSER, extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(node_);
                            node_ = subBuilder.buildPartial();
                        }
                        bitField0_ |= 0x00000004;
                        break;
                    }
                    // Tag 34 is (4 << 3) | 2, one port. The first port replaces the shared empty
                    // list with an ArrayList owned by this message. Each later port is appended,
                    // so the list keeps the order of the wire; three port records give a list of
                    // size three in input order.
                    case 34: {
                        if (!((mutable_bitField0_ & 0x00000008) != 0)) {
                            ports_ = new java.util.ArrayList<Port>();
                            mutable_bitField0_ |= 0x00000008;
                        }
                        ports_.add(
                                input.readMessage(Port.PARSER, extensionRegistry));
                        break;
                    }
                    // Tag 42 is (5 << 3) | 2, the host name. In the message's own bit layout it
                    // takes bit 0x08, because the ports list needs no presence bit. The builder
                    // keeps host name at 0x10 instead, and buildPartial converts between the two.
                    case 42: {
                        com.google.protobuf.ByteString bs = input.readBytes();
                        bitField0_ |= 0x00000008;
                        hostName_ = bs;
                        break;
                    }
                    // Tag 50 is (6 << 3) | 2, the domain name. It takes presence bit 0x10 here and
                    // 0x20 in the builder.
                    case 50: {
                        com.google.protobuf.ByteString bs = input.readBytes();
                        bitField0_ |= 0x00000010;
                        domainName_ = bs;
                        break;
                    }
                    // Tag 58 is (7 << 3) | 2, the default teaming policy. Like the node, a
                    // repeated occurrence is merged into the policy already read rather than
                    // overwriting it, and its presence bit is 0x20.
                    case 58: {
                        UplinkTeamingPolicy.Builder subBuilder = null;
                        if (((bitField0_ & 0x00000020) != 0)) {
                            subBuilder = defaultTeamingPolicy_.toBuilder();
                        }
                        defaultTeamingPolicy_ = input.readMessage(UplinkTeamingPolicy.PARSER, extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(defaultTeamingPolicy_);
                            defaultTeamingPolicy_ = subBuilder.buildPartial();
                        }
                        bitField0_ |= 0x00000020;
                        break;
                    }
                    // Tag 66 is (8 << 3) | 2. Each occurrence appends one policy to the named
                    // list, which gets a fresh ArrayList the first time it is seen.
                    case 66: {
                        if (!((mutable_bitField0_ & 0x00000080) != 0)) {
                            namedTeamingPolicies_ = new java.util.ArrayList<UplinkTeamingPolicy>();
                            mutable_bitField0_ |= 0x00000080;
                        }
                        namedTeamingPolicies_.add(
                                input.readMessage(UplinkTeamingPolicy.PARSER, extensionRegistry));
                        break;
                    }
                    // Tag 74 is (9 << 3) | 2. It handles the vmknic policy list the same way as
                    // the named list, tracked by its own mutable bit 0x100.
                    case 74: {
                        if (!((mutable_bitField0_ & 0x00000100) != 0)) {
                            vmknicTeamingPolicies_ = new java.util.ArrayList<UplinkTeamingPolicy>();
                            mutable_bitField0_ |= 0x00000100;
                        }
                        vmknicTeamingPolicies_.add(
                                input.readMessage(UplinkTeamingPolicy.PARSER, extensionRegistry));
                        break;
                    }
                    // Any other tag, including a known field number arriving with an unexpected
                    // wire type, is kept among the unknown fields. parseUnknownField returns false
                    // on an end-group tag, and that stops the loop just as end of input does.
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
            // The partly filled message is attached to the exception, so a caller such as
            // Builder.mergeFrom can still recover every field read before the failure.
            throw e.setUnfinishedMessage(this);
        } catch (java.io.IOException e) {
            // Any other I/O failure is wrapped so that callers only have to handle
            // InvalidProtocolBufferException, again with the partial message attached.
            throw new com.google.protobuf.InvalidProtocolBufferException(e).setUnfinishedMessage(this);
        } finally {
            // This runs on success and on failure alike. Wrapping each list this constructor
            // allocated in an unmodifiable view means that even a partial message handed out
            // through an exception cannot have its lists changed.
            if (((mutable_bitField0_ & 0x00000008) != 0)) {
                ports_ = java.util.Collections.unmodifiableList(ports_);
            }
            if (((mutable_bitField0_ & 0x00000080) != 0)) {
                namedTeamingPolicies_ = java.util.Collections.unmodifiableList(namedTeamingPolicies_);
            }
            if (((mutable_bitField0_ & 0x00000100) != 0)) {
                vmknicTeamingPolicies_ = java.util.Collections.unmodifiableList(vmknicTeamingPolicies_);
            }
            // The unknown fields are frozen only at the very end, after every tag has been read or
            // the parse has been abandoned.
            this.unknownFields = unknownFields.build();
            // This is the final step, run once all field and unknown-field state has been settled.
            makeExtensionsImmutable();
        }
    }

    public static final Descriptors.Descriptor
    getDescriptor() {
        // The descriptor lives in GenericVfNsxtModel. hashCode mixes it in, and reflective access
        // uses it to find this type's fields by number and name.
        return GenericVfNsxtModel.internal_static_com_pelvanix_programs_veriflow_HostVirtualSwitch_descriptor;
    }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        // The accessor table links field descriptors to this class's getters and to the Builder's
        // setters. This is what lets reflective calls such as setField or clearField reach the
        // typed fields. The table is set up on first use, which is why each call goes through
        // ensureFieldAccessorsInitialized.
        return GenericVfNsxtModel.internal_static_com_pelvanix_programs_veriflow_HostVirtualSwitch_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        HostVirtualSwitch.class, Builder.class);
    }

    /**
     * Presence bits for the message: 0x01 model key, 0x02 name, 0x04 node, 0x08 host name, 0x10
     * domain name, 0x20 default teaming policy. The three lists have no bit, and a list counts as
     * present when it is not empty.
     */
    private int bitField0_;
    /**
     * The field-number constants are the numbers used on the wire. hashCode also mixes them in, so
     * two different fields holding equal values still add different amounts to the hash.
     */
    public static final int MODELKEY_FIELD_NUMBER = 1;
    /**
     * Holds either a String or a ByteString, depending on which accessor ran last. It is volatile
     * so that a converted value written by one thread is seen whole by another. Since both forms
     * stand for the same text, a race between threads at worst repeats a conversion.
     */
    private volatile Object modelKey_;

    /**
     *
     * <pre>
     * Identifier of resource
     * </pre>
     *
     * <code>optional string modelKey = 1;</code>
     */

    public boolean hasModelKey() {
        // This reports whether the field was set, not whether it is non-empty. A model key
        // explicitly set to the empty string still returns true here and is still written by
        // writeTo.
        return ((bitField0_ & 0x00000001) != 0);
    }

    /**
     * <pre>
     * Identifier of resource
     * </pre>
     *
     * <code>optional string modelKey = 1;</code>
     */

    public String getModelKey() {
        // A String is returned at once. A ByteString is decoded, and the decoded String replaces
        // the field only when the bytes are valid UTF-8.
        Object ref = modelKey_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            com.google.protobuf.ByteString bs = (com.google.protobuf.ByteString) ref;
            String s = bs.toStringUtf8();
            // When the bytes are not valid UTF-8, the decoded text has replacement characters in
            // place of the bad sequences. Keeping the original bytes means writeTo still emits
            // exactly what was read, and each call decodes again instead of caching a text that
            // has lost information.
            if (bs.isValidUtf8()) {
                modelKey_ = s;
            }
            return s;
        }
    }

    /**
     * <pre>
     * Identifier of resource
     * </pre>
     *
     * <code>optional string modelKey = 1;</code>
     */

    public com.google.protobuf.ByteString
    getModelKeyBytes() {
        // This is the reverse of getModelKey: a String is encoded to UTF-8 and the ByteString is
        // cached in its place. Calls to the two accessors can therefore swap the stored form back
        // and forth, but the value itself stays the same.
        Object ref = modelKey_;
        if (ref instanceof String) {
            com.google.protobuf.ByteString b =
                    com.google.protobuf.ByteString.copyFromUtf8(
                            (String) ref);
            modelKey_ = b;
            return b;
        } else {
            return (com.google.protobuf.ByteString) ref;
        }
    }

    public static final int NAME_FIELD_NUMBER = 2;
    /**
     * Stored and converted the same way as modelKey_, lazily between String and ByteString, with
     * presence shown by bit 0x02.
     */
    private volatile Object name_;

    /**
     *
     * <pre>
     * Identifier to be used on UI. This name should be unique across all the resources of same type and can only contain alphanumeric, - and _ .It must start with alphanumeric and can not be longer than 255 characters
     * </pre>
     *
     * <code>optional string name = 2;</code>
     */

    public boolean hasName() {
        // True once a name has been set or parsed, even if that name is empty.
        return ((bitField0_ & 0x00000002) != 0);
    }

    /**
     * <pre>
     * Identifier to be used on UI. This name should be unique across all the resources of same type and can only contain alphanumeric, - and _ .It must start with alphanumeric and can not be longer than 255 characters
     * </pre>
     *
     * <code>optional string name = 2;</code>
     */

    public String getName() {
        // Decodes a stored ByteString on demand and caches the String only when the bytes are
        // valid UTF-8, the same as getModelKey.
        Object ref = name_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            com.google.protobuf.ByteString bs = (com.google.protobuf.ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                name_ = s;
            }
            return s;
        }
    }

    /**
     * <pre>
     * Identifier to be used on UI. This name should be unique across all the resources of same type and can only contain alphanumeric, - and _ .It must start with alphanumeric and can not be longer than 255 characters
     * </pre>
     *
     * <code>optional string name = 2;</code>
     */

    public com.google.protobuf.ByteString
    getNameBytes() {
        // Encodes a stored String to UTF-8 and keeps the bytes, so a later writeTo or
        // getSerializedSize can use them without encoding again.
        Object ref = name_;
        if (ref instanceof String) {
            com.google.protobuf.ByteString b =
                    com.google.protobuf.ByteString.copyFromUtf8(
                            (String) ref);
            name_ = b;
            return b;
        } else {
            return (com.google.protobuf.ByteString) ref;
        }
    }

    public static final int NODE_FIELD_NUMBER = 3;
    /**
     * Stays null unless a node was parsed or set through the builder. Readers never see that null,
     * because both getters fall back to Node's default instance.
     */
    private Node node_;

    /**
     *
     * <pre>
     * reference to com.vmware.nsx_policy.model.Node
     * </pre>
     *
     * <code>optional .com.pelvanix.programs.veriflow.Node node = 3;</code>
     */

    public boolean hasNode() {
        // Bit 0x04 is the only sign that a node exists. A present node whose own fields are all
        // empty still makes this true and is still written as field 3.
        return ((bitField0_ & 0x00000004) != 0);
    }

    /**
     * <pre>
     * reference to com.vmware.nsx_policy.model.Node
     * </pre>
     *
     * <code>optional .com.pelvanix.programs.veriflow.Node node = 3;</code>
     */

    public Node getNode() {
        // Never returns null. Callers that need to tell a missing node from an empty one must
        // check hasNode, since both cases may give an object equal to the default instance.
        return node_ == null ? Node.getDefaultInstance() : node_;
    }

    /**
     * <pre>
     * reference to com.vmware.nsx_policy.model.Node
     * </pre>
     *
     * <code>optional .com.pelvanix.programs.veriflow.Node node = 3;</code>
     */

    public NodeOrBuilder getNodeOrBuilder() {
        // Returns the same object as getNode. The OrBuilder view exists so that code can read
        // either a message or a builder through one interface.
        return node_ == null ? Node.getDefaultInstance() : node_;
    }

    public static final int PORTS_FIELD_NUMBER = 4;
    /**
     * Never null. This is either the shared empty list, the read-only list built while parsing, or
     * the list handed over by buildPartial. Which of these it is depends on how the message was
     * made, but in every case it cannot be written through this message.
     */
    private java.util.List<Port> ports_;

    /**
     *
     * <pre>
     * The ports, logical and physical, connected to this transport_zone.
     * </pre>
     *
     * <code>repeated .com.pelvanix.programs.veriflow.Port ports = 4;</code>
     */

    public java.util.List<Port> getPortsList() {
        // The stored list is returned itself, not copied. The caller gets a read-only list whose
        // order matches the wire or insertion order.
        return ports_;
    }

    /**
     *
     * <pre>
     * The ports, logical and physical, connected to this transport_zone.
     * </pre>
     *
     * <code>repeated .com.pelvanix.programs.veriflow.Port ports = 4;</code>
     */

    public java.util.List<? extends PortOrBuilder>
    getPortsOrBuilderList() {
        // Returns the same list object typed as PortOrBuilder, so read-only code can accept
        // messages and builders alike.
        return ports_;
    }

    /**
     *
     * <pre>
     * The ports, logical and physical, connected to this transport_zone.
     * </pre>
     *
     * <code>repeated .com.pelvanix.programs.veriflow.Port ports = 4;</code>
     */

    public int getPortsCount() {
        // Presence for the ports field is just this count being above zero. equals, hashCode and
        // writeTo treat an empty list and an absent one the same way.
        return ports_.size();
    }

    /**
     *
     * <pre>
     * The ports, logical and physical, connected to this transport_zone.
     * </pre>
     *
     * <code>repeated .com.pelvanix.programs.veriflow.Port ports = 4;</code>
     */

    public Port getPorts(int index) {
        // Plain positional access. An index outside 0 to count minus 1 throws
        // IndexOutOfBoundsException, following the List contract.
        return ports_.get(index);
    }

    /**
     *
     * <pre>
     * The ports, logical and physical, connected to this transport_zone.
     * </pre>
     *
     * <code>repeated .com.pelvanix.programs.veriflow.Port ports = 4;</code>
     */

    public PortOrBuilder getPortsOrBuilder(
            int index) {
        // Same element as getPorts(index), returned through the read-only interface.
        return ports_.get(index);
    }

    public static final int HOSTNAME_FIELD_NUMBER = 5;
    /**
     * Host name, stored lazily as String or ByteString like the other string fields. Its presence
     * bit is 0x08 in the message and 0x10 in the builder.
     */
    private volatile Object hostName_;

    /**
     *
     * <pre>
     * Hostname of transport node
     * </pre>
     *
     * <code>optional string host_name = 5;</code>
     */

    public boolean hasHostName() {
        // Reads message bit 0x08. Watch for this when comparing with the builder's hasHostName,
        // which tests 0x10 for the same field.
        return ((bitField0_ & 0x00000008) != 0);
    }

    /**
     * <pre>
     * Hostname of transport node
     * </pre>
     *
     * <code>optional string host_name = 5;</code>
     */

    public String getHostName() {
        // Returns the stored String, or decodes the bytes and keeps the String only when they are
        // valid UTF-8.
        Object ref = hostName_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            com.google.protobuf.ByteString bs = (com.google.protobuf.ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                hostName_ = s;
            }
            return s;
        }
    }

    /**
     * <pre>
     * Hostname of transport node
     * </pre>
     *
     * <code>optional string host_name = 5;</code>
     */

    public com.google.protobuf.ByteString
    getHostNameBytes() {
        // Encodes a stored String once and caches the resulting bytes for later serialization.
        Object ref = hostName_;
        if (ref instanceof String) {
            com.google.protobuf.ByteString b =
                    com.google.protobuf.ByteString.copyFromUtf8(
                            (String) ref);
            hostName_ = b;
            return b;
        } else {
            return (com.google.protobuf.ByteString) ref;
        }
    }

    public static final int DOMAINNAME_FIELD_NUMBER = 6;
    /**
     * Domain name, with presence bit 0x10 in the message and 0x20 in the builder. It is converted
     * lazily like the other strings.
     */
    private volatile Object domainName_;

    /**
     *
     * <pre>
     * Domain Name of physical host
     * </pre>
     *
     * <code>optional string domainName = 6;</code>
     */

    public boolean hasDomainName() {
        // Tests message bit 0x10. The builder tracks the same field with 0x20.
        return ((bitField0_ & 0x00000010) != 0);
    }

    /**
     * <pre>
     * Domain Name of physical host
     * </pre>
     *
     * <code>optional string domainName = 6;</code>
     */

    public String getDomainName() {
        // Lazy decoding from bytes, with the String cached only for valid UTF-8.
        Object ref = domainName_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            com.google.protobuf.ByteString bs = (com.google.protobuf.ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                domainName_ = s;
            }
            return s;
        }
    }

    /**
     * <pre>
     * Domain Name of physical host
     * </pre>
     *
     * <code>optional string domainName = 6;</code>
     */

    public com.google.protobuf.ByteString
    getDomainNameBytes() {
        // Lazy encoding to bytes, with the ByteString cached for the serializers.
        Object ref = domainName_;
        if (ref instanceof String) {
            com.google.protobuf.ByteString b =
                    com.google.protobuf.ByteString.copyFromUtf8(
                            (String) ref);
            domainName_ = b;
            return b;
        } else {
            return (com.google.protobuf.ByteString) ref;
        }
    }

    public static final int DEFAULTTEAMINGPOLICY_FIELD_NUMBER = 7;
    /**
     * Null unless present. Presence is message bit 0x20, which buildPartial sets from builder bit
     * 0x40.
     */
    private UplinkTeamingPolicy defaultTeamingPolicy_;

    /**
     * <code>optional .com.pelvanix.programs.veriflow.UplinkTeamingPolicy defaultTeamingPolicy = 7;</code>
     */

    public boolean hasDefaultTeamingPolicy() {
        return ((bitField0_ & 0x00000020) != 0);
    }

    /**
     * <code>optional .com.pelvanix.programs.veriflow.UplinkTeamingPolicy defaultTeamingPolicy = 7;</code>
     */

    public UplinkTeamingPolicy getDefaultTeamingPolicy() {
        // Falls back to UplinkTeamingPolicy's default instance, so callers never need to check for
        // null, only hasDefaultTeamingPolicy when presence matters.
        return defaultTeamingPolicy_ == null ? UplinkTeamingPolicy.getDefaultInstance() : defaultTeamingPolicy_;
    }

    /**
     * <code>optional .com.pelvanix.programs.veriflow.UplinkTeamingPolicy defaultTeamingPolicy = 7;</code>
     */

    public UplinkTeamingPolicyOrBuilder getDefaultTeamingPolicyOrBuilder() {
        // The same object as getDefaultTeamingPolicy, offered through the read-only interface.
        return defaultTeamingPolicy_ == null ? UplinkTeamingPolicy.getDefaultInstance() : defaultTeamingPolicy_;
    }

    public static final int NAMEDTEAMINGPOLICIES_FIELD_NUMBER = 8;
    /**
     * A list of teaming policies under field 8. It is never null, read-only once the message
     * exists, and counts as present only when it is non-empty.
     */
    private java.util.List<UplinkTeamingPolicy> namedTeamingPolicies_;

    /**
     * <code>repeated .com.pelvanix.programs.veriflow.UplinkTeamingPolicy namedTeamingPolicies = 8;</code>
     */

    public java.util.List<UplinkTeamingPolicy> getNamedTeamingPoliciesList() {
        // Returns the stored list object directly, in wire or insertion order.
        return namedTeamingPolicies_;
    }

    /**
     * <code>repeated .com.pelvanix.programs.veriflow.UplinkTeamingPolicy namedTeamingPolicies = 8;</code>
     */

    public java.util.List<? extends UplinkTeamingPolicyOrBuilder>
    getNamedTeamingPoliciesOrBuilderList() {
        return namedTeamingPolicies_;
    }

    /**
     * <code>repeated .com.pelvanix.programs.veriflow.UplinkTeamingPolicy namedTeamingPolicies = 8;</code>
     */

    public int getNamedTeamingPoliciesCount() {
        // Zero means the field is absent. hashCode skips the field in that case, and writeTo emits
        // nothing for it.
        return namedTeamingPolicies_.size();
    }

    /**
     * <code>repeated .com.pelvanix.programs.veriflow.UplinkTeamingPolicy namedTeamingPolicies = 8;</code>
     */

    public UplinkTeamingPolicy getNamedTeamingPolicies(int index) {
        // An out-of-range index throws IndexOutOfBoundsException from the underlying list.
        return namedTeamingPolicies_.get(index);
    }

    /**
     * <code>repeated .com.pelvanix.programs.veriflow.UplinkTeamingPolicy namedTeamingPolicies = 8;</code>
     */

    public UplinkTeamingPolicyOrBuilder getNamedTeamingPoliciesOrBuilder(
            int index) {
        return namedTeamingPolicies_.get(index);
    }

    public static final int VMKNICTEAMINGPOLICIES_FIELD_NUMBER = 9;
    /**
     * A second list of teaming policies under field 9. It is stored and frozen the same way as the
     * named policies but kept entirely separate from them, so moving entries from one list to the
     * other changes equality and the wire output.
     */
    private java.util.List<UplinkTeamingPolicy> vmknicTeamingPolicies_;

    /**
     *
     * <pre>
     * Teaming policy for vmknic interface, which will override default Teaming
     * </pre>
     *
     * <code>repeated .com.pelvanix.programs.veriflow.UplinkTeamingPolicy vmknicTeamingPolicies = 9;</code>
     */

    public java.util.List<UplinkTeamingPolicy> getVmknicTeamingPoliciesList() {
        // The stored list, returned without copying.
        return vmknicTeamingPolicies_;
    }

    /**
     *
     * <pre>
     * Teaming policy for vmknic interface, which will override default Teaming
     * </pre>
     *
     * <code>repeated .com.pelvanix.programs.veriflow.UplinkTeamingPolicy vmknicTeamingPolicies = 9;</code>
     */

    public java.util.List<? extends UplinkTeamingPolicyOrBuilder>
    getVmknicTeamingPoliciesOrBuilderList() {
        return vmknicTeamingPolicies_;
    }

    /**
     *
     * <pre>
     * Teaming policy for vmknic interface, which will override default Teaming
     * </pre>
     *
     * <code>repeated .com.pelvanix.programs.veriflow.UplinkTeamingPolicy vmknicTeamingPolicies = 9;</code>
     */

    public int getVmknicTeamingPoliciesCount() {
        // Presence for field 9 is simply a count above zero.
        return vmknicTeamingPolicies_.size();
    }

    /**
     *
     * <pre>
     * Teaming policy for vmknic interface, which will override default Teaming
     * </pre>
     *
     * <code>repeated .com.pelvanix.programs.veriflow.UplinkTeamingPolicy vmknicTeamingPolicies = 9;</code>
     */

    public UplinkTeamingPolicy getVmknicTeamingPolicies(int index) {
        // Positional read from the field 9 list. It throws for an index outside the list.
        return vmknicTeamingPolicies_.get(index);
    }

    /**
     *
     * <pre>
     * Teaming policy for vmknic interface, which will override default Teaming
     * </pre>
     *
     * <code>repeated .com.pelvanix.programs.veriflow.UplinkTeamingPolicy vmknicTeamingPolicies = 9;</code>
     */

    public UplinkTeamingPolicyOrBuilder getVmknicTeamingPoliciesOrBuilder(
            int index) {
        return vmknicTeamingPolicies_.get(index);
    }

    /**
     * A memo with three states: -1 not yet checked, 1 initialized, 0 not initialized.
     */
    private byte memoizedIsInitialized = -1;

    @Override
    public final boolean isInitialized() {
        // This type declares no required fields, so the first call always stores 1. Every later
        // call returns true straight from the memo.
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws java.io.IOException {
        // Fields are written in ascending field-number order, and each single-valued field only
        // when its presence bit is set. writeString accepts either stored form, String or
        // ByteString, so no conversion is forced here.
        if (((bitField0_ & 0x00000001) != 0)) {
            GeneratedMessageV3.writeString(output, 1, modelKey_);
        }
        if (((bitField0_ & 0x00000002) != 0)) {
            GeneratedMessageV3.writeString(output, 2, name_);
        }
        if (((bitField0_ & 0x00000004) != 0)) {
            // getNode is used rather than node_, so a present node is always written from a
            // non-null object.
            output.writeMessage(3, getNode());
        }
        // A repeated message field is written as one tagged, length-prefixed record per element,
        // not as one packed block. This is why the parser appends one port for each tag-34 record
        // it meets.
        for (int i = 0; i < ports_.size(); i++) {
            output.writeMessage(4, ports_.get(i));
        }
        if (((bitField0_ & 0x00000008) != 0)) {
            GeneratedMessageV3.writeString(output, 5, hostName_);
        }
        if (((bitField0_ & 0x00000010) != 0)) {
            GeneratedMessageV3.writeString(output, 6, domainName_);
        }
        if (((bitField0_ & 0x00000020) != 0)) {
            output.writeMessage(7, getDefaultTeamingPolicy());
        }
        for (int i = 0; i < namedTeamingPolicies_.size(); i++) {
            output.writeMessage(8, namedTeamingPolicies_.get(i));
        }
        for (int i = 0; i < vmknicTeamingPolicies_.size(); i++) {
            output.writeMessage(9, vmknicTeamingPolicies_.get(i));
        }
        // Unknown fields go last, so fields this type does not know about still survive a
        // read-and-write round trip.
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // memoizedSize starts at -1, meaning not yet computed. Because the message does not
        // change, the first computed value stays correct for good.
        int size = memoizedSize;
        if (size != -1) return size;

        size = 0;
        // Each present string adds one tag byte, a varint length and the UTF-8 bytes. For example,
        // a model key "ab" adds 1 + 1 + 2 = 4 bytes.
        if (((bitField0_ & 0x00000001) != 0)) {
            size += GeneratedMessageV3.computeStringSize(1, modelKey_);
        }
        if (((bitField0_ & 0x00000002) != 0)) {
            size += GeneratedMessageV3.computeStringSize(2, name_);
        }
        // computeMessageSize counts the tag, the varint length prefix and the nested message's own
        // serialized size.
        if (((bitField0_ & 0x00000004) != 0)) {
            size += CodedOutputStream
                    .computeMessageSize(3, getNode());
        }
        // Each port is measured on its own, matching writeTo's choice of one record per element.
        for (int i = 0; i < ports_.size(); i++) {
            size += CodedOutputStream
                    .computeMessageSize(4, ports_.get(i));
        }
        if (((bitField0_ & 0x00000008) != 0)) {
            size += GeneratedMessageV3.computeStringSize(5, hostName_);
        }
        if (((bitField0_ & 0x00000010) != 0)) {
            size += GeneratedMessageV3.computeStringSize(6, domainName_);
        }
        if (((bitField0_ & 0x00000020) != 0)) {
            size += CodedOutputStream
                    .computeMessageSize(7, getDefaultTeamingPolicy());
        }
        for (int i = 0; i < namedTeamingPolicies_.size(); i++) {
            size += CodedOutputStream
                    .computeMessageSize(8, namedTeamingPolicies_.get(i));
        }
        for (int i = 0; i < vmknicTeamingPolicies_.size(); i++) {
            size += CodedOutputStream
                    .computeMessageSize(9, vmknicTeamingPolicies_.get(i));
        }
        // Adding the unknown fields keeps this total equal to the number of bytes writeTo actually
        // emits.
        size += unknownFields.getSerializedSize();
        // Cached so that writeTo, which needs every nested size for the length prefixes, does not
        // measure the same objects again.
        memoizedSize = size;
        return size;
    }

    @Override
    public boolean equals(final Object obj) {
        // An identity match is decided at once, skipping every field comparison.
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof HostVirtualSwitch)) {
            // An object of another class is handed to the superclass comparison instead of being
            // rejected here.
            return super.equals(obj);
        }
        HostVirtualSwitch other = (HostVirtualSwitch) obj;

        // Presence is compared before value, so a field that was explicitly set to its default
        // differs from one that was never set.
        if (hasModelKey() != other.hasModelKey()) return false;
        if (hasModelKey()) {
            if (!getModelKey()
                    .equals(other.getModelKey())) return false;
        }
        if (hasName() != other.hasName()) return false;
        if (hasName()) {
            if (!getName()
                    .equals(other.getName())) return false;
        }
        if (hasNode() != other.hasNode()) return false;
        if (hasNode()) {
            if (!getNode()
                    .equals(other.getNode())) return false;
        }
        // Lists are compared element by element in order: the same ports in a different order make
        // the messages unequal.
        if (!getPortsList()
                .equals(other.getPortsList())) return false;
        if (hasHostName() != other.hasHostName()) return false;
        if (hasHostName()) {
            if (!getHostName()
                    .equals(other.getHostName())) return false;
        }
        if (hasDomainName() != other.hasDomainName()) return false;
        if (hasDomainName()) {
            if (!getDomainName()
                    .equals(other.getDomainName())) return false;
        }
        if (hasDefaultTeamingPolicy() != other.hasDefaultTeamingPolicy()) return false;
        if (hasDefaultTeamingPolicy()) {
            if (!getDefaultTeamingPolicy()
                    .equals(other.getDefaultTeamingPolicy())) return false;
        }
        if (!getNamedTeamingPoliciesList()
                .equals(other.getNamedTeamingPoliciesList())) return false;
        if (!getVmknicTeamingPoliciesList()
                .equals(other.getVmknicTeamingPoliciesList())) return false;
        // Unknown fields take part in equality too, so two messages that differ only in
        // unrecognised tags are not equal.
        if (!unknownFields.equals(other.unknownFields)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // A stored 0 means the hash has not been computed yet. A message whose hash really works
        // out to 0 is recomputed on every call, but still gets the same result.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        // The hash starts from 41, and then 19 × 41 = 779 plus the descriptor's hash ties the
        // value to this message type.
        int hash = 41;
        hash = (19 * hash) + getDescriptor().hashCode();
        if (hasModelKey()) {
            // Each present field adds 37 × hash plus its field number, then 53 × hash plus the
            // value's hash. Mixing in the number keeps an equal value in different fields, such as
            // name and host name both "x", from adding the same amount.
            hash = (37 * hash) + MODELKEY_FIELD_NUMBER;
            hash = (53 * hash) + getModelKey().hashCode();
        }
        if (hasName()) {
            hash = (37 * hash) + NAME_FIELD_NUMBER;
            hash = (53 * hash) + getName().hashCode();
        }
        if (hasNode()) {
            hash = (37 * hash) + NODE_FIELD_NUMBER;
            hash = (53 * hash) + getNode().hashCode();
        }
        // Lists are mixed in only when non-empty, which agrees with equals treating empty and
        // absent lists as the same.
        if (getPortsCount() > 0) {
            hash = (37 * hash) + PORTS_FIELD_NUMBER;
            hash = (53 * hash) + getPortsList().hashCode();
        }
        if (hasHostName()) {
            hash = (37 * hash) + HOSTNAME_FIELD_NUMBER;
            hash = (53 * hash) + getHostName().hashCode();
        }
        if (hasDomainName()) {
            hash = (37 * hash) + DOMAINNAME_FIELD_NUMBER;
            hash = (53 * hash) + getDomainName().hashCode();
        }
        if (hasDefaultTeamingPolicy()) {
            hash = (37 * hash) + DEFAULTTEAMINGPOLICY_FIELD_NUMBER;
            hash = (53 * hash) + getDefaultTeamingPolicy().hashCode();
        }
        if (getNamedTeamingPoliciesCount() > 0) {
            hash = (37 * hash) + NAMEDTEAMINGPOLICIES_FIELD_NUMBER;
            hash = (53 * hash) + getNamedTeamingPoliciesList().hashCode();
        }
        if (getVmknicTeamingPoliciesCount() > 0) {
            hash = (37 * hash) + VMKNICTEAMINGPOLICIES_FIELD_NUMBER;
            hash = (53 * hash) + getVmknicTeamingPoliciesList().hashCode();
        }
        // Unknown fields are mixed in last with multiplier 29, matching their part in equals.
        hash = (29 * hash) + unknownFields.hashCode();
        // The cache is safe because neither the fields nor the unknown fields change after
        // construction.
        memoizedHashCode = hash;
        return hash;
    }

    public static HostVirtualSwitch parseFrom(
            java.nio.ByteBuffer data)
            throws InvalidProtocolBufferException {
        // Every parseFrom overload ends up in PARSER. The library's parseFrom checks isInitialized
        // after parsing, which always succeeds for this type.
        return PARSER.parseFrom(data);
    }

    public static HostVirtualSwitch parseFrom(
            java.nio.ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static HostVirtualSwitch parseFrom(
            com.google.protobuf.ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static HostVirtualSwitch parseFrom(
            com.google.protobuf.ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static HostVirtualSwitch parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static HostVirtualSwitch parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static HostVirtualSwitch parseFrom(java.io.InputStream input)
            throws java.io.IOException {
        // The stream overloads go through parseWithIOException, so a failing stream comes back to
        // the caller as an IOException.
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static HostVirtualSwitch parseFrom(
            java.io.InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static HostVirtualSwitch parseDelimitedFrom(java.io.InputStream input)
            throws java.io.IOException {
        // Reads a varint length prefix first and then exactly that many bytes, so several messages
        // can be read one after another from the same stream. At a clean end of stream the parser
        // returns null rather than throwing.
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }

    public static HostVirtualSwitch parseDelimitedFrom(
            java.io.InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static HostVirtualSwitch parseFrom(
            CodedInputStream input)
            throws java.io.IOException {
        // Parses from a CodedInputStream the caller already holds, without any extra buffering.
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static HostVirtualSwitch parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() {
        // Returns a fresh empty builder through the static newBuilder.
        return newBuilder();
    }

    public static Builder newBuilder() {
        // toBuilder on DEFAULT_INSTANCE takes the branch that skips merging, so this just creates
        // an empty Builder.
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static Builder newBuilder(HostVirtualSwitch prototype) {
        // Produces a builder filled from prototype by merging it into an empty one. Its lists
        // share the prototype's read-only lists until the first write makes a copy.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    @Override
    public Builder toBuilder() {
        // Copying the default instance would add nothing, so an empty Builder is returned directly
        // in that case.
        return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
            BuilderParent parent) {
        // A builder made with a parent passes change notifications up to it, so an enclosing
        // builder knows its nested message has been modified.
        Builder builder = new Builder(parent);
        return builder;
    }

    /**
     * <pre>
     * com.vmware.nsx_policy.model.HostSwitch
     * </pre>
     *
     * Protobuf type {@code com.pelvanix.programs.veriflow.HostVirtualSwitch}
     */
    public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            // @@protoc_insertion_point(builder_implements:com.pelvanix.programs.veriflow.HostVirtualSwitch)
            HostVirtualSwitchOrBuilder {
        /**
         * The Builder mirrors the message's fields under its own bitField0_ layout: 0x01 model
         * key, 0x02 name, 0x04 node, 0x10 host name, 0x20 domain name, 0x40 default policy. Bits
         * 0x08, 0x80 and 0x100 instead mean that the builder owns a mutable ArrayList for ports,
         * named policies or vmknic policies.
         */
        public static final Descriptors.Descriptor
        getDescriptor() {
            return GenericVfNsxtModel.internal_static_com_pelvanix_programs_veriflow_HostVirtualSwitch_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return GenericVfNsxtModel.internal_static_com_pelvanix_programs_veriflow_HostVirtualSwitch_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            HostVirtualSwitch.class, Builder.class);
        }

        // Construct using com.pelvanix.programs.vf.HostVirtualSwitch.newBuilder()
        private Builder() {
            // Used by newBuilder. No parent is attached, so no change notifications are forwarded
            // anywhere.
            maybeForceBuilderInitialization();
        }

        private Builder(
                BuilderParent parent) {
            super(parent);
            // Used for nested builders. The parent receives change notifications once this builder
            // has been built from.
            maybeForceBuilderInitialization();
        }

        private void maybeForceBuilderInitialization() {
            // alwaysUseFieldBuilders is a library flag. When it is set, every message and list
            // field switches to field-builder mode at once instead of on first request.
            if (HostVirtualSwitch.alwaysUseFieldBuilders) {
                getNodeFieldBuilder();
                getPortsFieldBuilder();
                getDefaultTeamingPolicyFieldBuilder();
                getNamedTeamingPoliciesFieldBuilder();
                getVmknicTeamingPoliciesFieldBuilder();
            }
        }

        @Override
        public Builder clear() {
            // super.clear resets the unknown fields. The lines after it return every typed field
            // to the same state as a newly made builder.
            super.clear();
            modelKey_ = "";
            bitField0_ = (bitField0_ & ~0x00000001);
            name_ = "";
            bitField0_ = (bitField0_ & ~0x00000002);
            // When a nested field builder exists it is cleared rather than dropped. That keeps any
            // builder references already handed to callers linked to this builder.
            if (nodeBuilder_ == null) {
                node_ = null;
            } else {
                nodeBuilder_.clear();
            }
            bitField0_ = (bitField0_ & ~0x00000004);
            // The ownership bit is cleared together with the list, so the next write allocates a
            // fresh ArrayList instead of writing into the shared empty list.
            if (portsBuilder_ == null) {
                ports_ = java.util.Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000008);
            } else {
                portsBuilder_.clear();
            }
            hostName_ = "";
            bitField0_ = (bitField0_ & ~0x00000010);
            domainName_ = "";
            bitField0_ = (bitField0_ & ~0x00000020);
            if (defaultTeamingPolicyBuilder_ == null) {
                defaultTeamingPolicy_ = null;
            } else {
                defaultTeamingPolicyBuilder_.clear();
            }
            // Bit 0x40 is the builder's presence bit for the default teaming policy. It is cleared
            // whichever storage path the policy used.
            bitField0_ = (bitField0_ & ~0x00000040);
            if (namedTeamingPoliciesBuilder_ == null) {
                namedTeamingPolicies_ = java.util.Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000080);
            } else {
                namedTeamingPoliciesBuilder_.clear();
            }
            if (vmknicTeamingPoliciesBuilder_ == null) {
                vmknicTeamingPolicies_ = java.util.Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000100);
            } else {
                vmknicTeamingPoliciesBuilder_.clear();
            }
            return this;
        }

        @Override
        public Descriptors.Descriptor
        getDescriptorForType() {
            return GenericVfNsxtModel.internal_static_com_pelvanix_programs_veriflow_HostVirtualSwitch_descriptor;
        }

        @Override
        public HostVirtualSwitch getDefaultInstanceForType() {
            return HostVirtualSwitch.getDefaultInstance();
        }

        @Override
        public HostVirtualSwitch build() {
            // Because isInitialized always returns true for this type, this throw is never reached
            // and build returns the same result as buildPartial.
            HostVirtualSwitch result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public HostVirtualSwitch buildPartial() {
            HostVirtualSwitch result = new HostVirtualSwitch(this);
            // The builder's bits are copied into a snapshot and translated into the message's
            // layout. For example, builder bits 0x01 | 0x10 | 0x40 = 0x51 (model key, host name,
            // default policy) become message bits 0x01 | 0x08 | 0x20 = 0x29.
            int from_bitField0_ = bitField0_;
            int to_bitField0_ = 0;
            if (((from_bitField0_ & 0x00000001) != 0)) {
                to_bitField0_ |= 0x00000001;
            }
            // The string value is copied whether or not its bit is set; only the bit decides
            // presence. The stored object is shared as is, in either String or ByteString form.
            result.modelKey_ = modelKey_;
            if (((from_bitField0_ & 0x00000002) != 0)) {
                to_bitField0_ |= 0x00000002;
            }
            result.name_ = name_;
            if (((from_bitField0_ & 0x00000004) != 0)) {
                // When the node was edited through a field builder, it is built at this point.
                // Otherwise the held message itself is shared with the result.
                if (nodeBuilder_ == null) {
                    result.node_ = node_;
                } else {
                    result.node_ = nodeBuilder_.build();
                }
                to_bitField0_ |= 0x00000004;
            }
            if (portsBuilder_ == null) {
                // Freezing the list and dropping the ownership bit passes the list to the message.
                // A later add on this builder first copies it through ensurePortsIsMutable, so the
                // built message never sees the change.
                if (((bitField0_ & 0x00000008) != 0)) {
                    ports_ = java.util.Collections.unmodifiableList(ports_);
                    bitField0_ = (bitField0_ & ~0x00000008);
                }
                // Without the ownership bit the list is already shared and read-only, such as the
                // empty list or another message's list, so it can be handed over unchanged.
                result.ports_ = ports_;
            } else {
                result.ports_ = portsBuilder_.build();
            }
            // Builder bit 0x10 becomes message bit 0x08 for the host name. The shift exists
            // because the builder spends 0x08 on ports ownership.
            if (((from_bitField0_ & 0x00000010) != 0)) {
                to_bitField0_ |= 0x00000008;
            }
            result.hostName_ = hostName_;
            // Builder bit 0x20 becomes message bit 0x10 for the domain name.
            if (((from_bitField0_ & 0x00000020) != 0)) {
                to_bitField0_ |= 0x00000010;
            }
            result.domainName_ = domainName_;
            // Builder bit 0x40 becomes message bit 0x20 for the default teaming policy. The policy
            // is copied only when it is present; otherwise the result's field stays null.
            if (((from_bitField0_ & 0x00000040) != 0)) {
                if (defaultTeamingPolicyBuilder_ == null) {
                    result.defaultTeamingPolicy_ = defaultTeamingPolicy_;
                } else {
                    result.defaultTeamingPolicy_ = defaultTeamingPolicyBuilder_.build();
                }
                to_bitField0_ |= 0x00000020;
            }
            // The named policies are handed over by the same freeze-and-release step as the ports.
            if (namedTeamingPoliciesBuilder_ == null) {
                if (((bitField0_ & 0x00000080) != 0)) {
                    namedTeamingPolicies_ = java.util.Collections.unmodifiableList(namedTeamingPolicies_);
                    bitField0_ = (bitField0_ & ~0x00000080);
                }
                result.namedTeamingPolicies_ = namedTeamingPolicies_;
            } else {
                result.namedTeamingPolicies_ = namedTeamingPoliciesBuilder_.build();
            }
            // The vmknic policies are handed over the same way, keeping the built message apart
            // from any later edits on the builder.
            if (vmknicTeamingPoliciesBuilder_ == null) {
                if (((bitField0_ & 0x00000100) != 0)) {
                    vmknicTeamingPolicies_ = java.util.Collections.unmodifiableList(vmknicTeamingPolicies_);
                    bitField0_ = (bitField0_ & ~0x00000100);
                }
                result.vmknicTeamingPolicies_ = vmknicTeamingPolicies_;
            } else {
                result.vmknicTeamingPolicies_ = vmknicTeamingPoliciesBuilder_.build();
            }
            // The bit mask is assigned last, once every value it describes has been copied.
            result.bitField0_ = to_bitField0_;
            // Lets the base builder record that a message was built, which affects how later
            // changes are reported to a parent.
            onBuilt();
            return result;
        }

        @Override
        public Builder clone() {
            // Delegates to the superclass and returns a second builder with the same field
            // contents.
            return super.clone();
        }

        @Override
        public Builder setField(
                Descriptors.FieldDescriptor field,
                Object value) {
            // The reflective setters delegate to the superclass, which reaches the typed fields
            // through the accessor table.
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
        public Builder mergeFrom(com.google.protobuf.Message other) {
            // A HostVirtualSwitch takes the typed path. Any other message is merged reflectively
            // by the superclass, field by field, through the descriptors.
            if (other instanceof HostVirtualSwitch) {
                return mergeFrom((HostVirtualSwitch) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public Builder mergeFrom(HostVirtualSwitch other) {
            // Merging the default instance cannot change anything, so it returns before any
            // onChanged notification.
            if (other == HostVirtualSwitch.getDefaultInstance()) {
                return this;
            }
            // Single-valued strings take the other message's value only when it has the field, so
            // absent fields never overwrite what this builder already holds.
            if (other.hasModelKey()) {
                bitField0_ |= 0x00000001;
                // The raw stored object is copied, so a ByteString from the other message stays a
                // ByteString and is not decoded here.
                modelKey_ = other.modelKey_;
                onChanged();
            }
            if (other.hasName()) {
                bitField0_ |= 0x00000002;
                name_ = other.name_;
                onChanged();
            }
            if (other.hasNode()) {
                // Nested messages are merged field by field through mergeNode rather than
                // replaced.
                mergeNode(other.getNode());
            }
            // For lists: if this builder's list is empty, it shares the other message's read-only
            // list and drops ownership; otherwise it copies its own and appends. For example, 0
            // ports plus 3 gives the shared list of 3, while 2 ports plus 3 gives an owned list of
            // 5.
            if (portsBuilder_ == null) {
                if (!other.ports_.isEmpty()) {
                    if (ports_.isEmpty()) {
                        ports_ = other.ports_;
                        bitField0_ = (bitField0_ & ~0x00000008);
                    } else {
                        ensurePortsIsMutable();
                        ports_.addAll(other.ports_);
                    }
                    onChanged();
                }
            } else {
                if (!other.ports_.isEmpty()) {
                    // In field-builder mode an empty builder is thrown away and the other list is
                    // shared, which avoids wrapping each element. A new field builder is created
                    // only when the library flag calls for it.
                    if (portsBuilder_.isEmpty()) {
                        portsBuilder_.dispose();
                        portsBuilder_ = null;
                        ports_ = other.ports_;
                        bitField0_ = (bitField0_ & ~0x00000008);
                        portsBuilder_ =
                                HostVirtualSwitch.alwaysUseFieldBuilders ?
                                        getPortsFieldBuilder() : null;
                    } else {
                        portsBuilder_.addAllMessages(other.ports_);
                    }
                }
            }
            if (other.hasHostName()) {
                // Note that the builder's host-name bit is 0x10, not the message's 0x08, even
                // though the value is read from the message.
                bitField0_ |= 0x00000010;
                hostName_ = other.hostName_;
                onChanged();
            }
            if (other.hasDomainName()) {
                bitField0_ |= 0x00000020;
                domainName_ = other.domainName_;
                onChanged();
            }
            if (other.hasDefaultTeamingPolicy()) {
                // A present default policy is merged into any existing one rather than replacing
                // it.
                mergeDefaultTeamingPolicy(other.getDefaultTeamingPolicy());
            }
            // The named policies are appended or shared by the same rules as the ports.
            if (namedTeamingPoliciesBuilder_ == null) {
                if (!other.namedTeamingPolicies_.isEmpty()) {
                    if (namedTeamingPolicies_.isEmpty()) {
                        namedTeamingPolicies_ = other.namedTeamingPolicies_;
                        bitField0_ = (bitField0_ & ~0x00000080);
                    } else {
                        ensureNamedTeamingPoliciesIsMutable();
                        namedTeamingPolicies_.addAll(other.namedTeamingPolicies_);
                    }
                    onChanged();
                }
            } else {
                if (!other.namedTeamingPolicies_.isEmpty()) {
                    if (namedTeamingPoliciesBuilder_.isEmpty()) {
                        namedTeamingPoliciesBuilder_.dispose();
                        namedTeamingPoliciesBuilder_ = null;
                        namedTeamingPolicies_ = other.namedTeamingPolicies_;
                        bitField0_ = (bitField0_ & ~0x00000080);
                        namedTeamingPoliciesBuilder_ =
                                HostVirtualSwitch.alwaysUseFieldBuilders ?
                                        getNamedTeamingPoliciesFieldBuilder() : null;
                    } else {
                        namedTeamingPoliciesBuilder_.addAllMessages(other.namedTeamingPolicies_);
                    }
                }
            }
            // The vmknic policies are appended or shared the same way, kept in their own list.
            if (vmknicTeamingPoliciesBuilder_ == null) {
                if (!other.vmknicTeamingPolicies_.isEmpty()) {
                    if (vmknicTeamingPolicies_.isEmpty()) {
                        vmknicTeamingPolicies_ = other.vmknicTeamingPolicies_;
                        bitField0_ = (bitField0_ & ~0x00000100);
                    } else {
                        ensureVmknicTeamingPoliciesIsMutable();
                        vmknicTeamingPolicies_.addAll(other.vmknicTeamingPolicies_);
                    }
                    onChanged();
                }
            } else {
                if (!other.vmknicTeamingPolicies_.isEmpty()) {
                    if (vmknicTeamingPoliciesBuilder_.isEmpty()) {
                        vmknicTeamingPoliciesBuilder_.dispose();
                        vmknicTeamingPoliciesBuilder_ = null;
                        vmknicTeamingPolicies_ = other.vmknicTeamingPolicies_;
                        bitField0_ = (bitField0_ & ~0x00000100);
                        vmknicTeamingPoliciesBuilder_ =
                                HostVirtualSwitch.alwaysUseFieldBuilders ?
                                        getVmknicTeamingPoliciesFieldBuilder() : null;
                    } else {
                        vmknicTeamingPoliciesBuilder_.addAllMessages(other.vmknicTeamingPolicies_);
                    }
                }
            }
            // Unknown fields from both sides are combined, so nothing either message carried is
            // lost.
            this.mergeUnknownFields(other.unknownFields);
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            // The builder has no required fields to check, so it is always ready to build.
            return true;
        }

        @Override
        public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            HostVirtualSwitch parsedMessage = null;
            try {
                // The stream is parsed into a whole separate message first and then merged in, so
                // the builder changes only through mergeFrom.
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // On a parse error, the fields read so far are still merged in by the finally
                // block before the error is rethrown.
                parsedMessage = (HostVirtualSwitch) e.getUnfinishedMessage();
                // The rethrow gives back the original IOException when the failure came from the
                // stream rather than from bad data.
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }

        /**
         * The builder's presence and ownership bits, laid out as described at the top of this
         * class.
         */
        private int bitField0_;

        /**
         * Starts out as the empty string, like a new message, and holds either a String or a
         * ByteString.
         */
        private Object modelKey_ = "";

        /**
         *
         * <pre>
         * Identifier of resource
         * </pre>
         *
         * <code>optional string modelKey = 1;</code>
         */
        public boolean hasModelKey() {
            return ((bitField0_ & 0x00000001) != 0);
        }

        /**
         * <pre>
         * Identifier of resource
         * </pre>
         *
         * <code>optional string modelKey = 1;</code>
         */
        public String getModelKey() {
            // Same lazy decoding as the message getter, with the String cached only when the bytes
            // are valid UTF-8.
            Object ref = modelKey_;
            if (!(ref instanceof String)) {
                com.google.protobuf.ByteString bs =
                        (com.google.protobuf.ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    modelKey_ = s;
                }
                return s;
            } else {
                return (String) ref;
            }
        }

        /**
         * <pre>
         * Identifier of resource
         * </pre>
         *
         * <code>optional string modelKey = 1;</code>
         */
        public com.google.protobuf.ByteString
        getModelKeyBytes() {
            // Encodes and caches the bytes, so building and serializing later need no further
            // conversion.
            Object ref = modelKey_;
            if (ref instanceof String) {
                com.google.protobuf.ByteString b =
                        com.google.protobuf.ByteString.copyFromUtf8(
                                (String) ref);
                modelKey_ = b;
                return b;
            } else {
                return (com.google.protobuf.ByteString) ref;
            }
        }

        /**
         * <pre>
         * Identifier of resource
         * </pre>
         *
         * <code>optional string modelKey = 1;</code>
         */
        public Builder setModelKey(
                String value) {
            // Null is rejected up front, so the field never holds null and the getters can cast
            // without checking.
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000001;
            modelKey_ = value;
            onChanged();
            return this;
        }

        /**
         * <pre>
         * Identifier of resource
         * </pre>
         *
         * <code>optional string modelKey = 1;</code>
         */
        public Builder clearModelKey() {
            bitField0_ = (bitField0_ & ~0x00000001);
            // Both the presence bit and the value are reset; the value is taken from the default
            // instance, so afterwards the builder matches a new one for this field.
            modelKey_ = getDefaultInstance().getModelKey();
            onChanged();
            return this;
        }

        /**
         * <pre>
         * Identifier of resource
         * </pre>
         *
         * <code>optional string modelKey = 1;</code>
         */
        public Builder setModelKeyBytes(
                com.google.protobuf.ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000001;
            // The bytes are stored without any UTF-8 check. Invalid bytes are kept as they are and
            // written back out unchanged, but getModelKey will decode them again on each call.
            modelKey_ = value;
            onChanged();
            return this;
        }

        /**
         * Name storage in the builder, with presence bit 0x02 as in the message.
         */
        private Object name_ = "";

        /**
         *
         * <pre>
         * Identifier to be used on UI. This name should be unique across all the resources of same type and can only contain alphanumeric, - and _ .It must start with alphanumeric and can not be longer than 255 characters
         * </pre>
         *
         * <code>optional string name = 2;</code>
         */
        public boolean hasName() {
            return ((bitField0_ & 0x00000002) != 0);
        }

        /**
         * <pre>
         * Identifier to be used on UI. This name should be unique across all the resources of same type and can only contain alphanumeric, - and _ .It must start with alphanumeric and can not be longer than 255 characters
         * </pre>
         *
         * <code>optional string name = 2;</code>
         */
        public String getName() {
            // Decodes a ByteString name and caches it only when valid, like the other lazy
            // getters.
            Object ref = name_;
            if (!(ref instanceof String)) {
                com.google.protobuf.ByteString bs =
                        (com.google.protobuf.ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    name_ = s;
                }
                return s;
            } else {
                return (String) ref;
            }
        }

        /**
         * <pre>
         * Identifier to be used on UI. This name should be unique across all the resources of same type and can only contain alphanumeric, - and _ .It must start with alphanumeric and can not be longer than 255 characters
         * </pre>
         *
         * <code>optional string name = 2;</code>
         */
        public com.google.protobuf.ByteString
        getNameBytes() {
            Object ref = name_;
            if (ref instanceof String) {
                com.google.protobuf.ByteString b =
                        com.google.protobuf.ByteString.copyFromUtf8(
                                (String) ref);
                name_ = b;
                return b;
            } else {
                return (com.google.protobuf.ByteString) ref;
            }
        }

        /**
         * <pre>
         * Identifier to be used on UI. This name should be unique across all the resources of same type and can only contain alphanumeric, - and _ .It must start with alphanumeric and can not be longer than 255 characters
         * </pre>
         *
         * <code>optional string name = 2;</code>
         */
        public Builder setName(
                String value) {
            // Rejects null so that later casts in the getters cannot fail.
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000002;
            name_ = value;
            onChanged();
            return this;
        }

        /**
         * <pre>
         * Identifier to be used on UI. This name should be unique across all the resources of same type and can only contain alphanumeric, - and _ .It must start with alphanumeric and can not be longer than 255 characters
         * </pre>
         *
         * <code>optional string name = 2;</code>
         */
        public Builder clearName() {
            bitField0_ = (bitField0_ & ~0x00000002);
            // Resets the name to the default instance's value and clears its bit.
            name_ = getDefaultInstance().getName();
            onChanged();
            return this;
        }

        /**
         * <pre>
         * Identifier to be used on UI. This name should be unique across all the resources of same type and can only contain alphanumeric, - and _ .It must start with alphanumeric and can not be longer than 255 characters
         * </pre>
         *
         * <code>optional string name = 2;</code>
         */
        public Builder setNameBytes(
                com.google.protobuf.ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000002;
            // Stores the raw bytes without checking the encoding.
            name_ = value;
            onChanged();
            return this;
        }

        /**
         * node_ and nodeBuilder_ are never both in use: once getNodeFieldBuilder runs, node_ is
         * set to null and every later read and write goes through nodeBuilder_.
         */
        private Node node_;
        private com.google.protobuf.SingleFieldBuilderV3<
                Node, Node.Builder, NodeOrBuilder> nodeBuilder_;

        /**
         *
         * <pre>
         * reference to com.vmware.nsx_policy.model.Node
         * </pre>
         *
         * <code>optional .com.pelvanix.programs.veriflow.Node node = 3;</code>
         */
        public boolean hasNode() {
            return ((bitField0_ & 0x00000004) != 0);
        }

        /**
         * <pre>
         * reference to com.vmware.nsx_policy.model.Node
         * </pre>
         *
         * <code>optional .com.pelvanix.programs.veriflow.Node node = 3;</code>
         */
        public Node getNode() {
            if (nodeBuilder_ == null) {
                // In plain mode a missing node reads as the default instance. In field-builder
                // mode, the field builder supplies the current message.
                return node_ == null ? Node.getDefaultInstance() : node_;
            } else {
                return nodeBuilder_.getMessage();
            }
        }

        /**
         * <pre>
         * reference to com.vmware.nsx_policy.model.Node
         * </pre>
         *
         * <code>optional .com.pelvanix.programs.veriflow.Node node = 3;</code>
         */
        public Builder setNode(Node value) {
            // The null check runs only on the plain path. Either way, the presence bit is set
            // after the value is stored.
            if (nodeBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                node_ = value;
                onChanged();
            } else {
                nodeBuilder_.setMessage(value);
            }
            bitField0_ |= 0x00000004;
            return this;
        }

        /**
         * <pre>
         * reference to com.vmware.nsx_policy.model.Node
         * </pre>
         *
         * <code>optional .com.pelvanix.programs.veriflow.Node node = 3;</code>
         */
        public Builder setNode(
                Node.Builder builderForValue) {
            if (nodeBuilder_ == null) {
                // The given builder is built at once, so later changes to builderForValue do not
                // reach this field.
                node_ = builderForValue.build();
                onChanged();
            } else {
                nodeBuilder_.setMessage(builderForValue.build());
            }
            bitField0_ |= 0x00000004;
            return this;
        }

        /**
         * <pre>
         * reference to com.vmware.nsx_policy.model.Node
         * </pre>
         *
         * <code>optional .com.pelvanix.programs.veriflow.Node node = 3;</code>
         */
        public Builder mergeNode(Node value) {
            if (nodeBuilder_ == null) {
                // The values are merged only when a real node is already present. Otherwise the
                // incoming value is simply stored: merging into the default instance would give
                // the same contents without the extra copy. For example, no node followed by
                // mergeNode(x) just stores x.
                if (((bitField0_ & 0x00000004) != 0) &&
                        node_ != null &&
                        node_ != Node.getDefaultInstance()) {
                    // The merge copies the existing node into a new builder, so the Node object
                    // held earlier, which may be shared with a built message, is never changed.
                    node_ =
                            Node.newBuilder(node_).mergeFrom(value).buildPartial();
                } else {
                    node_ = value;
                }
                onChanged();
            } else {
                nodeBuilder_.mergeFrom(value);
            }
            bitField0_ |= 0x00000004;
            return this;
        }

        /**
         * <pre>
         * reference to com.vmware.nsx_policy.model.Node
         * </pre>
         *
         * <code>optional .com.pelvanix.programs.veriflow.Node node = 3;</code>
         */
        public Builder clearNode() {
            if (nodeBuilder_ == null) {
                // Dropping the reference is enough on the plain path. On the field-builder path
                // the nested builder is reset so that handed-out builders stay connected.
                node_ = null;
                onChanged();
            } else {
                nodeBuilder_.clear();
            }
            bitField0_ = (bitField0_ & ~0x00000004);
            return this;
        }

        /**
         * <pre>
         * reference to com.vmware.nsx_policy.model.Node
         * </pre>
         *
         * <code>optional .com.pelvanix.programs.veriflow.Node node = 3;</code>
         */
        public Node.Builder getNodeBuilder() {
            // Requesting the builder marks the node as present even if the caller never changes
            // it. A message built afterwards will report hasNode and write an empty node as field
            // 3.
            bitField0_ |= 0x00000004;
            onChanged();
            return getNodeFieldBuilder().getBuilder();
        }

        /**
         * <pre>
         * reference to com.vmware.nsx_policy.model.Node
         * </pre>
         *
         * <code>optional .com.pelvanix.programs.veriflow.Node node = 3;</code>
         */
        public NodeOrBuilder getNodeOrBuilder() {
            if (nodeBuilder_ != null) {
                // In field-builder mode this may return the live nested builder, whose contents
                // can change after the call.
                return nodeBuilder_.getMessageOrBuilder();
            } else {
                return node_ == null ?
                        Node.getDefaultInstance() : node_;
            }
        }

        /**
         * <pre>
         * reference to com.vmware.nsx_policy.model.Node
         * </pre>
         *
         * <code>optional .com.pelvanix.programs.veriflow.Node node = 3;</code>
         */
        private com.google.protobuf.SingleFieldBuilderV3<
                Node, Node.Builder, NodeOrBuilder>
        getNodeFieldBuilder() {
            if (nodeBuilder_ == null) {
                // The field builder is seeded with the current node, or the default instance if
                // there is none. node_ is then set to null, leaving the field builder as the only
                // holder of the value.
                nodeBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
                        Node, Node.Builder, NodeOrBuilder>(
                        getNode(),
                        getParentForChildren(),
                        isClean());
                node_ = null;
            }
            return nodeBuilder_;
        }

        /**
         * Starts as the shared empty list with the ownership bit clear, so no ArrayList is
         * allocated until the first write.
         */
        private java.util.List<Port> ports_ =
                java.util.Collections.emptyList();

        private void ensurePortsIsMutable() {
            // Copy-on-write: without ownership bit 0x08 the current list may be shared with a
            // built message or another message, so it is copied before any change.
            if (!((bitField0_ & 0x00000008) != 0)) {
                ports_ = new java.util.ArrayList<Port>(ports_);
                bitField0_ |= 0x00000008;
            }
        }

        /**
         * Once created, this replaces ports_ as the only storage for ports, and every list method
         * takes its else branch from then on.
         */
        private com.google.protobuf.RepeatedFieldBuilderV3<
                Port, Port.Builder, PortOrBuilder> portsBuilder_;

        /**
         *
         * <pre>
         * The ports, logical and physical, connected to this transport_zone.
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.veriflow.Port ports = 4;</code>
         */
        public java.util.List<Port> getPortsList() {
            if (portsBuilder_ == null) {
                // A read-only view of the current list object. After a later copy-on-write
                // replaces that object, a view taken earlier goes on showing the old contents.
                return java.util.Collections.unmodifiableList(ports_);
            } else {
                return portsBuilder_.getMessageList();
            }
        }

        /**
         *
         * <pre>
         * The ports, logical and physical, connected to this transport_zone.
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.veriflow.Port ports = 4;</code>
         */
        public int getPortsCount() {
            if (portsBuilder_ == null) {
                return ports_.size();
            } else {
                // In field-builder mode the count comes from the field builder, which holds
                // elements both as messages and as nested builders.
                return portsBuilder_.getCount();
            }
        }

        /**
         *
         * <pre>
         * The ports, logical and physical, connected to this transport_zone.
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.veriflow.Port ports = 4;</code>
         */
        public Port getPorts(int index) {
            if (portsBuilder_ == null) {
                return ports_.get(index);
            } else {
                return portsBuilder_.getMessage(index);
            }
        }

        /**
         *
         * <pre>
         * The ports, logical and physical, connected to this transport_zone.
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.veriflow.Port ports = 4;</code>
         */
        public Builder setPorts(
                int index, Port value) {
            if (portsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensurePortsIsMutable();
                // set needs an existing index; an index outside the list throws from the
                // underlying ArrayList after the list has already been copied.
                ports_.set(index, value);
                onChanged();
            } else {
                portsBuilder_.setMessage(index, value);
            }
            return this;
        }

        /**
         *
         * <pre>
         * The ports, logical and physical, connected to this transport_zone.
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.veriflow.Port ports = 4;</code>
         */
        public Builder setPorts(
                int index, Port.Builder builderForValue) {
            if (portsBuilder_ == null) {
                ensurePortsIsMutable();
                // The given builder is built immediately, so only a snapshot of it is stored.
                ports_.set(index, builderForValue.build());
                onChanged();
            } else {
                portsBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         *
         * <pre>
         * The ports, logical and physical, connected to this transport_zone.
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.veriflow.Port ports = 4;</code>
         */
        public Builder addPorts(Port value) {
            if (portsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensurePortsIsMutable();
                // Appends after making sure the list is owned, so a built message that shares the
                // old list is not affected.
                ports_.add(value);
                onChanged();
            } else {
                portsBuilder_.addMessage(value);
            }
            return this;
        }

        /**
         *
         * <pre>
         * The ports, logical and physical, connected to this transport_zone.
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.veriflow.Port ports = 4;</code>
         */
        public Builder addPorts(
                int index, Port value) {
            if (portsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensurePortsIsMutable();
                // Inserts at index and shifts later elements right. index may equal the size,
                // which appends.
                ports_.add(index, value);
                onChanged();
            } else {
                portsBuilder_.addMessage(index, value);
            }
            return this;
        }

        /**
         *
         * <pre>
         * The ports, logical and physical, connected to this transport_zone.
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.veriflow.Port ports = 4;</code>
         */
        public Builder addPorts(
                Port.Builder builderForValue) {
            if (portsBuilder_ == null) {
                ensurePortsIsMutable();
                ports_.add(builderForValue.build());
                onChanged();
            } else {
                portsBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }

        /**
         *
         * <pre>
         * The ports, logical and physical, connected to this transport_zone.
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.veriflow.Port ports = 4;</code>
         */
        public Builder addPorts(
                int index, Port.Builder builderForValue) {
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
         *
         * <pre>
         * The ports, logical and physical, connected to this transport_zone.
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.veriflow.Port ports = 4;</code>
         */
        public Builder addAllPorts(
                Iterable<? extends Port> values) {
            if (portsBuilder_ == null) {
                ensurePortsIsMutable();
                // Adds every element to the owned list. The library helper rejects null elements.
                com.google.protobuf.AbstractMessageLite.Builder.addAll(
                        values, ports_);
                onChanged();
            } else {
                portsBuilder_.addAllMessages(values);
            }
            return this;
        }

        /**
         *
         * <pre>
         * The ports, logical and physical, connected to this transport_zone.
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.veriflow.Port ports = 4;</code>
         */
        public Builder clearPorts() {
            if (portsBuilder_ == null) {
                // Drops back to the shared empty list and releases ownership instead of clearing
                // in place, because the old list may be shared with a built message.
                ports_ = java.util.Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000008);
                onChanged();
            } else {
                portsBuilder_.clear();
            }
            return this;
        }

        /**
         *
         * <pre>
         * The ports, logical and physical, connected to this transport_zone.
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.veriflow.Port ports = 4;</code>
         */
        public Builder removePorts(int index) {
            if (portsBuilder_ == null) {
                // Even a removal copies the list first when it is shared, so earlier built
                // messages keep their elements.
                ensurePortsIsMutable();
                ports_.remove(index);
                onChanged();
            } else {
                portsBuilder_.remove(index);
            }
            return this;
        }

        /**
         *
         * <pre>
         * The ports, logical and physical, connected to this transport_zone.
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.veriflow.Port ports = 4;</code>
         */
        public Port.Builder getPortsBuilder(
                int index) {
            // Switches the ports to field-builder mode for good. Edits made through the returned
            // builder appear in the next build of this builder.
            return getPortsFieldBuilder().getBuilder(index);
        }

        /**
         *
         * <pre>
         * The ports, logical and physical, connected to this transport_zone.
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.veriflow.Port ports = 4;</code>
         */
        public PortOrBuilder getPortsOrBuilder(
                int index) {
            if (portsBuilder_ == null) {
                return ports_.get(index);
            } else {
                return portsBuilder_.getMessageOrBuilder(index);
            }
        }

        /**
         *
         * <pre>
         * The ports, logical and physical, connected to this transport_zone.
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.veriflow.Port ports = 4;</code>
         */
        public java.util.List<? extends PortOrBuilder>
        getPortsOrBuilderList() {
            if (portsBuilder_ != null) {
                return portsBuilder_.getMessageOrBuilderList();
            } else {
                return java.util.Collections.unmodifiableList(ports_);
            }
        }

        /**
         *
         * <pre>
         * The ports, logical and physical, connected to this transport_zone.
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.veriflow.Port ports = 4;</code>
         */
        public Port.Builder addPortsBuilder() {
            // Appends a default Port and returns its builder, so the caller can fill in the new
            // element in place.
            return getPortsFieldBuilder().addBuilder(
                    Port.getDefaultInstance());
        }

        /**
         *
         * <pre>
         * The ports, logical and physical, connected to this transport_zone.
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.veriflow.Port ports = 4;</code>
         */
        public Port.Builder addPortsBuilder(
                int index) {
            return getPortsFieldBuilder().addBuilder(
                    index, Port.getDefaultInstance());
        }

        /**
         *
         * <pre>
         * The ports, logical and physical, connected to this transport_zone.
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.veriflow.Port ports = 4;</code>
         */
        public java.util.List<Port.Builder>
        getPortsBuilderList() {
            // Switches to field-builder mode and returns one builder per element, in list order.
            return getPortsFieldBuilder().getBuilderList();
        }

        private com.google.protobuf.RepeatedFieldBuilderV3<
                Port, Port.Builder, PortOrBuilder>
        getPortsFieldBuilder() {
            if (portsBuilder_ == null) {
                // The ownership flag tells the field builder whether it may change the list in
                // place or must copy it first. ports_ is then set to null so there is only one
                // storage path.
                portsBuilder_ = new com.google.protobuf.RepeatedFieldBuilderV3<
                        Port, Port.Builder, PortOrBuilder>(
                        ports_,
                        ((bitField0_ & 0x00000008) != 0),
                        getParentForChildren(),
                        isClean());
                ports_ = null;
            }
            return portsBuilder_;
        }

        /**
         * Host name in the builder. Its presence bit is 0x10, and buildPartial moves it to message
         * bit 0x08.
         */
        private Object hostName_ = "";

        /**
         *
         * <pre>
         * Hostname of transport node
         * </pre>
         *
         * <code>optional string host_name = 5;</code>
         */
        public boolean hasHostName() {
            // Tests builder bit 0x10, not the message's 0x08.
            return ((bitField0_ & 0x00000010) != 0);
        }

        /**
         * <pre>
         * Hostname of transport node
         * </pre>
         *
         * <code>optional string host_name = 5;</code>
         */
        public String getHostName() {
            // Decodes lazily and caches only valid UTF-8.
            Object ref = hostName_;
            if (!(ref instanceof String)) {
                com.google.protobuf.ByteString bs =
                        (com.google.protobuf.ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    hostName_ = s;
                }
                return s;
            } else {
                return (String) ref;
            }
        }

        /**
         * <pre>
         * Hostname of transport node
         * </pre>
         *
         * <code>optional string host_name = 5;</code>
         */
        public com.google.protobuf.ByteString
        getHostNameBytes() {
            // Encodes and caches the UTF-8 bytes.
            Object ref = hostName_;
            if (ref instanceof String) {
                com.google.protobuf.ByteString b =
                        com.google.protobuf.ByteString.copyFromUtf8(
                                (String) ref);
                hostName_ = b;
                return b;
            } else {
                return (com.google.protobuf.ByteString) ref;
            }
        }

        /**
         * <pre>
         * Hostname of transport node
         * </pre>
         *
         * <code>optional string host_name = 5;</code>
         */
        public Builder setHostName(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Sets builder bit 0x10; the value must be non-null.
            bitField0_ |= 0x00000010;
            hostName_ = value;
            onChanged();
            return this;
        }

        /**
         * <pre>
         * Hostname of transport node
         * </pre>
         *
         * <code>optional string host_name = 5;</code>
         */
        public Builder clearHostName() {
            bitField0_ = (bitField0_ & ~0x00000010);
            // Clears bit 0x10 and restores the default value.
            hostName_ = getDefaultInstance().getHostName();
            onChanged();
            return this;
        }

        /**
         * <pre>
         * Hostname of transport node
         * </pre>
         *
         * <code>optional string host_name = 5;</code>
         */
        public Builder setHostNameBytes(
                com.google.protobuf.ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Stores the bytes without validation under the same bit 0x10.
            bitField0_ |= 0x00000010;
            hostName_ = value;
            onChanged();
            return this;
        }

        /**
         * Domain name in the builder, with bit 0x20, which becomes message bit 0x10.
         */
        private Object domainName_ = "";

        /**
         *
         * <pre>
         * Domain Name of physical host
         * </pre>
         *
         * <code>optional string domainName = 6;</code>
         */
        public boolean hasDomainName() {
            return ((bitField0_ & 0x00000020) != 0);
        }

        /**
         * <pre>
         * Domain Name of physical host
         * </pre>
         *
         * <code>optional string domainName = 6;</code>
         */
        public String getDomainName() {
            // Lazy decoding, with the String cached only for valid bytes.
            Object ref = domainName_;
            if (!(ref instanceof String)) {
                com.google.protobuf.ByteString bs =
                        (com.google.protobuf.ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    domainName_ = s;
                }
                return s;
            } else {
                return (String) ref;
            }
        }

        /**
         * <pre>
         * Domain Name of physical host
         * </pre>
         *
         * <code>optional string domainName = 6;</code>
         */
        public com.google.protobuf.ByteString
        getDomainNameBytes() {
            // Lazy encoding to cached bytes.
            Object ref = domainName_;
            if (ref instanceof String) {
                com.google.protobuf.ByteString b =
                        com.google.protobuf.ByteString.copyFromUtf8(
                                (String) ref);
                domainName_ = b;
                return b;
            } else {
                return (com.google.protobuf.ByteString) ref;
            }
        }

        /**
         * <pre>
         * Domain Name of physical host
         * </pre>
         *
         * <code>optional string domainName = 6;</code>
         */
        public Builder setDomainName(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Sets builder bit 0x20 after the null check.
            bitField0_ |= 0x00000020;
            domainName_ = value;
            onChanged();
            return this;
        }

        /**
         * <pre>
         * Domain Name of physical host
         * </pre>
         *
         * <code>optional string domainName = 6;</code>
         */
        public Builder clearDomainName() {
            bitField0_ = (bitField0_ & ~0x00000020);
            // Clears bit 0x20 and puts back the default value.
            domainName_ = getDefaultInstance().getDomainName();
            onChanged();
            return this;
        }

        /**
         * <pre>
         * Domain Name of physical host
         * </pre>
         *
         * <code>optional string domainName = 6;</code>
         */
        public Builder setDomainNameBytes(
                com.google.protobuf.ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Stores unchecked bytes under bit 0x20.
            bitField0_ |= 0x00000020;
            domainName_ = value;
            onChanged();
            return this;
        }

        /**
         * As with the node, only one of defaultTeamingPolicy_ and defaultTeamingPolicyBuilder_ is
         * used at a time, and presence is builder bit 0x40.
         */
        private UplinkTeamingPolicy defaultTeamingPolicy_;
        private com.google.protobuf.SingleFieldBuilderV3<
                UplinkTeamingPolicy, UplinkTeamingPolicy.Builder, UplinkTeamingPolicyOrBuilder> defaultTeamingPolicyBuilder_;

        /**
         * <code>optional .com.pelvanix.programs.veriflow.UplinkTeamingPolicy defaultTeamingPolicy = 7;</code>
         */
        public boolean hasDefaultTeamingPolicy() {
            // Tests builder bit 0x40, which buildPartial copies to message bit 0x20.
            return ((bitField0_ & 0x00000040) != 0);
        }

        /**
         * <code>optional .com.pelvanix.programs.veriflow.UplinkTeamingPolicy defaultTeamingPolicy = 7;</code>
         */
        public UplinkTeamingPolicy getDefaultTeamingPolicy() {
            if (defaultTeamingPolicyBuilder_ == null) {
                // A missing policy reads as the default instance in plain mode.
                return defaultTeamingPolicy_ == null ? UplinkTeamingPolicy.getDefaultInstance() : defaultTeamingPolicy_;
            } else {
                return defaultTeamingPolicyBuilder_.getMessage();
            }
        }

        /**
         * <code>optional .com.pelvanix.programs.veriflow.UplinkTeamingPolicy defaultTeamingPolicy = 7;</code>
         */
        public Builder setDefaultTeamingPolicy(UplinkTeamingPolicy value) {
            // Null is refused on the plain path, and the presence bit is set after storing.
            if (defaultTeamingPolicyBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                defaultTeamingPolicy_ = value;
                onChanged();
            } else {
                defaultTeamingPolicyBuilder_.setMessage(value);
            }
            bitField0_ |= 0x00000040;
            return this;
        }

        /**
         * <code>optional .com.pelvanix.programs.veriflow.UplinkTeamingPolicy defaultTeamingPolicy = 7;</code>
         */
        public Builder setDefaultTeamingPolicy(
                UplinkTeamingPolicy.Builder builderForValue) {
            if (defaultTeamingPolicyBuilder_ == null) {
                // The builder is snapshotted through build; later edits to it have no effect here.
                defaultTeamingPolicy_ = builderForValue.build();
                onChanged();
            } else {
                defaultTeamingPolicyBuilder_.setMessage(builderForValue.build());
            }
            bitField0_ |= 0x00000040;
            return this;
        }

        /**
         * <code>optional .com.pelvanix.programs.veriflow.UplinkTeamingPolicy defaultTeamingPolicy = 7;</code>
         */
        public Builder mergeDefaultTeamingPolicy(UplinkTeamingPolicy value) {
            if (defaultTeamingPolicyBuilder_ == null) {
                // Merges only into a real, present policy. When there is none, the incoming value
                // is stored directly.
                if (((bitField0_ & 0x00000040) != 0) &&
                        defaultTeamingPolicy_ != null &&
                        defaultTeamingPolicy_ != UplinkTeamingPolicy.getDefaultInstance()) {
                    // The merge goes through a new builder so that the existing policy object,
                    // possibly shared, is left unchanged.
                    defaultTeamingPolicy_ =
                            UplinkTeamingPolicy.newBuilder(defaultTeamingPolicy_).mergeFrom(value).buildPartial();
                } else {
                    defaultTeamingPolicy_ = value;
                }
                onChanged();
            } else {
                defaultTeamingPolicyBuilder_.mergeFrom(value);
            }
            bitField0_ |= 0x00000040;
            return this;
        }

        /**
         * <code>optional .com.pelvanix.programs.veriflow.UplinkTeamingPolicy defaultTeamingPolicy = 7;</code>
         */
        public Builder clearDefaultTeamingPolicy() {
            if (defaultTeamingPolicyBuilder_ == null) {
                // Clears the value on the plain path, or resets the nested builder so that
                // existing references stay linked.
                defaultTeamingPolicy_ = null;
                onChanged();
            } else {
                defaultTeamingPolicyBuilder_.clear();
            }
            bitField0_ = (bitField0_ & ~0x00000040);
            return this;
        }

        /**
         * <code>optional .com.pelvanix.programs.veriflow.UplinkTeamingPolicy defaultTeamingPolicy = 7;</code>
         */
        public UplinkTeamingPolicy.Builder getDefaultTeamingPolicyBuilder() {
            // Marks the policy present before handing out its builder, so an untouched builder
            // still makes the built message report the policy.
            bitField0_ |= 0x00000040;
            onChanged();
            return getDefaultTeamingPolicyFieldBuilder().getBuilder();
        }

        /**
         * <code>optional .com.pelvanix.programs.veriflow.UplinkTeamingPolicy defaultTeamingPolicy = 7;</code>
         */
        public UplinkTeamingPolicyOrBuilder getDefaultTeamingPolicyOrBuilder() {
            if (defaultTeamingPolicyBuilder_ != null) {
                // Returns the live nested builder when one exists; its contents follow later
                // edits.
                return defaultTeamingPolicyBuilder_.getMessageOrBuilder();
            } else {
                return defaultTeamingPolicy_ == null ?
                        UplinkTeamingPolicy.getDefaultInstance() : defaultTeamingPolicy_;
            }
        }

        /**
         * <code>optional .com.pelvanix.programs.veriflow.UplinkTeamingPolicy defaultTeamingPolicy = 7;</code>
         */
        private com.google.protobuf.SingleFieldBuilderV3<
                UplinkTeamingPolicy, UplinkTeamingPolicy.Builder, UplinkTeamingPolicyOrBuilder>
        getDefaultTeamingPolicyFieldBuilder() {
            if (defaultTeamingPolicyBuilder_ == null) {
                // Seeds the field builder with the current policy, then sets the plain field to
                // null so only one storage path stays in use.
                defaultTeamingPolicyBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
                        UplinkTeamingPolicy, UplinkTeamingPolicy.Builder, UplinkTeamingPolicyOrBuilder>(
                        getDefaultTeamingPolicy(),
                        getParentForChildren(),
                        isClean());
                defaultTeamingPolicy_ = null;
            }
            return defaultTeamingPolicyBuilder_;
        }

        /**
         * Named policies in the builder. Ownership bit 0x80 shows whether this list may be written
         * in place.
         */
        private java.util.List<UplinkTeamingPolicy> namedTeamingPolicies_ =
                java.util.Collections.emptyList();

        private void ensureNamedTeamingPoliciesIsMutable() {
            // Copies a shared list before its first change so that built messages keep their own
            // contents.
            if (!((bitField0_ & 0x00000080) != 0)) {
                namedTeamingPolicies_ = new java.util.ArrayList<UplinkTeamingPolicy>(namedTeamingPolicies_);
                bitField0_ |= 0x00000080;
            }
        }

        /**
         * Once created, this takes over from namedTeamingPolicies_ for all access.
         */
        private com.google.protobuf.RepeatedFieldBuilderV3<
                UplinkTeamingPolicy, UplinkTeamingPolicy.Builder, UplinkTeamingPolicyOrBuilder> namedTeamingPoliciesBuilder_;

        /**
         * <code>repeated .com.pelvanix.programs.veriflow.UplinkTeamingPolicy namedTeamingPolicies = 8;</code>
         */
        public java.util.List<UplinkTeamingPolicy> getNamedTeamingPoliciesList() {
            if (namedTeamingPoliciesBuilder_ == null) {
                // A read-only view of whichever list object is current.
                return java.util.Collections.unmodifiableList(namedTeamingPolicies_);
            } else {
                return namedTeamingPoliciesBuilder_.getMessageList();
            }
        }

        /**
         * <code>repeated .com.pelvanix.programs.veriflow.UplinkTeamingPolicy namedTeamingPolicies = 8;</code>
         */
        public int getNamedTeamingPoliciesCount() {
            if (namedTeamingPoliciesBuilder_ == null) {
                return namedTeamingPolicies_.size();
            } else {
                return namedTeamingPoliciesBuilder_.getCount();
            }
        }

        /**
         * <code>repeated .com.pelvanix.programs.veriflow.UplinkTeamingPolicy namedTeamingPolicies = 8;</code>
         */
        public UplinkTeamingPolicy getNamedTeamingPolicies(int index) {
            if (namedTeamingPoliciesBuilder_ == null) {
                return namedTeamingPolicies_.get(index);
            } else {
                return namedTeamingPoliciesBuilder_.getMessage(index);
            }
        }

        /**
         * <code>repeated .com.pelvanix.programs.veriflow.UplinkTeamingPolicy namedTeamingPolicies = 8;</code>
         */
        public Builder setNamedTeamingPolicies(
                int index, UplinkTeamingPolicy value) {
            if (namedTeamingPoliciesBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureNamedTeamingPoliciesIsMutable();
                // set replaces an existing element; an out-of-range index throws after the
                // copy-on-write.
                namedTeamingPolicies_.set(index, value);
                onChanged();
            } else {
                namedTeamingPoliciesBuilder_.setMessage(index, value);
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.programs.veriflow.UplinkTeamingPolicy namedTeamingPolicies = 8;</code>
         */
        public Builder setNamedTeamingPolicies(
                int index, UplinkTeamingPolicy.Builder builderForValue) {
            if (namedTeamingPoliciesBuilder_ == null) {
                ensureNamedTeamingPoliciesIsMutable();
                namedTeamingPolicies_.set(index, builderForValue.build());
                onChanged();
            } else {
                namedTeamingPoliciesBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.programs.veriflow.UplinkTeamingPolicy namedTeamingPolicies = 8;</code>
         */
        public Builder addNamedTeamingPolicies(UplinkTeamingPolicy value) {
            if (namedTeamingPoliciesBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureNamedTeamingPoliciesIsMutable();
                // Appends after taking ownership of the list.
                namedTeamingPolicies_.add(value);
                onChanged();
            } else {
                namedTeamingPoliciesBuilder_.addMessage(value);
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.programs.veriflow.UplinkTeamingPolicy namedTeamingPolicies = 8;</code>
         */
        public Builder addNamedTeamingPolicies(
                int index, UplinkTeamingPolicy value) {
            if (namedTeamingPoliciesBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureNamedTeamingPoliciesIsMutable();
                // Inserts at index; an index equal to the size appends.
                namedTeamingPolicies_.add(index, value);
                onChanged();
            } else {
                namedTeamingPoliciesBuilder_.addMessage(index, value);
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.programs.veriflow.UplinkTeamingPolicy namedTeamingPolicies = 8;</code>
         */
        public Builder addNamedTeamingPolicies(
                UplinkTeamingPolicy.Builder builderForValue) {
            if (namedTeamingPoliciesBuilder_ == null) {
                ensureNamedTeamingPoliciesIsMutable();
                namedTeamingPolicies_.add(builderForValue.build());
                onChanged();
            } else {
                namedTeamingPoliciesBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.programs.veriflow.UplinkTeamingPolicy namedTeamingPolicies = 8;</code>
         */
        public Builder addNamedTeamingPolicies(
                int index, UplinkTeamingPolicy.Builder builderForValue) {
            if (namedTeamingPoliciesBuilder_ == null) {
                ensureNamedTeamingPoliciesIsMutable();
                namedTeamingPolicies_.add(index, builderForValue.build());
                onChanged();
            } else {
                namedTeamingPoliciesBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.programs.veriflow.UplinkTeamingPolicy namedTeamingPolicies = 8;</code>
         */
        public Builder addAllNamedTeamingPolicies(
                Iterable<? extends UplinkTeamingPolicy> values) {
            if (namedTeamingPoliciesBuilder_ == null) {
                ensureNamedTeamingPoliciesIsMutable();
                // Bulk append through the library helper, which rejects null elements.
                com.google.protobuf.AbstractMessageLite.Builder.addAll(
                        values, namedTeamingPolicies_);
                onChanged();
            } else {
                namedTeamingPoliciesBuilder_.addAllMessages(values);
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.programs.veriflow.UplinkTeamingPolicy namedTeamingPolicies = 8;</code>
         */
        public Builder clearNamedTeamingPolicies() {
            if (namedTeamingPoliciesBuilder_ == null) {
                // Swaps in the shared empty list and releases ownership, leaving any shared old
                // list untouched.
                namedTeamingPolicies_ = java.util.Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000080);
                onChanged();
            } else {
                namedTeamingPoliciesBuilder_.clear();
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.programs.veriflow.UplinkTeamingPolicy namedTeamingPolicies = 8;</code>
         */
        public Builder removeNamedTeamingPolicies(int index) {
            if (namedTeamingPoliciesBuilder_ == null) {
                ensureNamedTeamingPoliciesIsMutable();
                // Copies a shared list before removing from it.
                namedTeamingPolicies_.remove(index);
                onChanged();
            } else {
                namedTeamingPoliciesBuilder_.remove(index);
            }
            return this;
        }

        /**
         * <code>repeated .com.pelvanix.programs.veriflow.UplinkTeamingPolicy namedTeamingPolicies = 8;</code>
         */
        public UplinkTeamingPolicy.Builder getNamedTeamingPoliciesBuilder(
                int index) {
            // Switches named policies to field-builder mode and returns the builder for the
            // element at index.
            return getNamedTeamingPoliciesFieldBuilder().getBuilder(index);
        }

        /**
         * <code>repeated .com.pelvanix.programs.veriflow.UplinkTeamingPolicy namedTeamingPolicies = 8;</code>
         */
        public UplinkTeamingPolicyOrBuilder getNamedTeamingPoliciesOrBuilder(
                int index) {
            if (namedTeamingPoliciesBuilder_ == null) {
                return namedTeamingPolicies_.get(index);
            } else {
                return namedTeamingPoliciesBuilder_.getMessageOrBuilder(index);
            }
        }

        /**
         * <code>repeated .com.pelvanix.programs.veriflow.UplinkTeamingPolicy namedTeamingPolicies = 8;</code>
         */
        public java.util.List<? extends UplinkTeamingPolicyOrBuilder>
        getNamedTeamingPoliciesOrBuilderList() {
            if (namedTeamingPoliciesBuilder_ != null) {
                return namedTeamingPoliciesBuilder_.getMessageOrBuilderList();
            } else {
                return java.util.Collections.unmodifiableList(namedTeamingPolicies_);
            }
        }

        /**
         * <code>repeated .com.pelvanix.programs.veriflow.UplinkTeamingPolicy namedTeamingPolicies = 8;</code>
         */
        public UplinkTeamingPolicy.Builder addNamedTeamingPoliciesBuilder() {
            // Appends a default policy and returns its builder for editing in place.
            return getNamedTeamingPoliciesFieldBuilder().addBuilder(
                    UplinkTeamingPolicy.getDefaultInstance());
        }

        /**
         * <code>repeated .com.pelvanix.programs.veriflow.UplinkTeamingPolicy namedTeamingPolicies = 8;</code>
         */
        public UplinkTeamingPolicy.Builder addNamedTeamingPoliciesBuilder(
                int index) {
            return getNamedTeamingPoliciesFieldBuilder().addBuilder(
                    index, UplinkTeamingPolicy.getDefaultInstance());
        }

        /**
         * <code>repeated .com.pelvanix.programs.veriflow.UplinkTeamingPolicy namedTeamingPolicies = 8;</code>
         */
        public java.util.List<UplinkTeamingPolicy.Builder>
        getNamedTeamingPoliciesBuilderList() {
            return getNamedTeamingPoliciesFieldBuilder().getBuilderList();
        }

        private com.google.protobuf.RepeatedFieldBuilderV3<
                UplinkTeamingPolicy, UplinkTeamingPolicy.Builder, UplinkTeamingPolicyOrBuilder>
        getNamedTeamingPoliciesFieldBuilder() {
            if (namedTeamingPoliciesBuilder_ == null) {
                // Passes the ownership flag so the field builder knows whether it must copy before
                // changing the list. The plain list is then set to null.
                namedTeamingPoliciesBuilder_ = new com.google.protobuf.RepeatedFieldBuilderV3<
                        UplinkTeamingPolicy, UplinkTeamingPolicy.Builder, UplinkTeamingPolicyOrBuilder>(
                        namedTeamingPolicies_,
                        ((bitField0_ & 0x00000080) != 0),
                        getParentForChildren(),
                        isClean());
                namedTeamingPolicies_ = null;
            }
            return namedTeamingPoliciesBuilder_;
        }

        /**
         * Vmknic policies in the builder, with ownership bit 0x100.
         */
        private java.util.List<UplinkTeamingPolicy> vmknicTeamingPolicies_ =
                java.util.Collections.emptyList();

        private void ensureVmknicTeamingPoliciesIsMutable() {
            // Copy-on-write for the vmknic list, the same as for the other two lists.
            if (!((bitField0_ & 0x00000100) != 0)) {
                vmknicTeamingPolicies_ = new java.util.ArrayList<UplinkTeamingPolicy>(vmknicTeamingPolicies_);
                bitField0_ |= 0x00000100;
            }
        }

        /**
         * Takes over all access to the vmknic list once it has been created.
         */
        private com.google.protobuf.RepeatedFieldBuilderV3<
                UplinkTeamingPolicy, UplinkTeamingPolicy.Builder, UplinkTeamingPolicyOrBuilder> vmknicTeamingPoliciesBuilder_;

        /**
         *
         * <pre>
         * Teaming policy for vmknic interface, which will override default Teaming
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.veriflow.UplinkTeamingPolicy vmknicTeamingPolicies = 9;</code>
         */
        public java.util.List<UplinkTeamingPolicy> getVmknicTeamingPoliciesList() {
            if (vmknicTeamingPoliciesBuilder_ == null) {
                // A read-only view of the current vmknic list object.
                return java.util.Collections.unmodifiableList(vmknicTeamingPolicies_);
            } else {
                return vmknicTeamingPoliciesBuilder_.getMessageList();
            }
        }

        /**
         *
         * <pre>
         * Teaming policy for vmknic interface, which will override default Teaming
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.veriflow.UplinkTeamingPolicy vmknicTeamingPolicies = 9;</code>
         */
        public int getVmknicTeamingPoliciesCount() {
            if (vmknicTeamingPoliciesBuilder_ == null) {
                return vmknicTeamingPolicies_.size();
            } else {
                return vmknicTeamingPoliciesBuilder_.getCount();
            }
        }

        /**
         *
         * <pre>
         * Teaming policy for vmknic interface, which will override default Teaming
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.veriflow.UplinkTeamingPolicy vmknicTeamingPolicies = 9;</code>
         */
        public UplinkTeamingPolicy getVmknicTeamingPolicies(int index) {
            if (vmknicTeamingPoliciesBuilder_ == null) {
                return vmknicTeamingPolicies_.get(index);
            } else {
                return vmknicTeamingPoliciesBuilder_.getMessage(index);
            }
        }

        /**
         *
         * <pre>
         * Teaming policy for vmknic interface, which will override default Teaming
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.veriflow.UplinkTeamingPolicy vmknicTeamingPolicies = 9;</code>
         */
        public Builder setVmknicTeamingPolicies(
                int index, UplinkTeamingPolicy value) {
            if (vmknicTeamingPoliciesBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureVmknicTeamingPoliciesIsMutable();
                // Replaces an existing element; a bad index throws.
                vmknicTeamingPolicies_.set(index, value);
                onChanged();
            } else {
                vmknicTeamingPoliciesBuilder_.setMessage(index, value);
            }
            return this;
        }

        /**
         *
         * <pre>
         * Teaming policy for vmknic interface, which will override default Teaming
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.veriflow.UplinkTeamingPolicy vmknicTeamingPolicies = 9;</code>
         */
        public Builder setVmknicTeamingPolicies(
                int index, UplinkTeamingPolicy.Builder builderForValue) {
            if (vmknicTeamingPoliciesBuilder_ == null) {
                ensureVmknicTeamingPoliciesIsMutable();
                vmknicTeamingPolicies_.set(index, builderForValue.build());
                onChanged();
            } else {
                vmknicTeamingPoliciesBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         *
         * <pre>
         * Teaming policy for vmknic interface, which will override default Teaming
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.veriflow.UplinkTeamingPolicy vmknicTeamingPolicies = 9;</code>
         */
        public Builder addVmknicTeamingPolicies(UplinkTeamingPolicy value) {
            if (vmknicTeamingPoliciesBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureVmknicTeamingPoliciesIsMutable();
                // Appends after making sure the list is owned.
                vmknicTeamingPolicies_.add(value);
                onChanged();
            } else {
                vmknicTeamingPoliciesBuilder_.addMessage(value);
            }
            return this;
        }

        /**
         *
         * <pre>
         * Teaming policy for vmknic interface, which will override default Teaming
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.veriflow.UplinkTeamingPolicy vmknicTeamingPolicies = 9;</code>
         */
        public Builder addVmknicTeamingPolicies(
                int index, UplinkTeamingPolicy value) {
            if (vmknicTeamingPoliciesBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureVmknicTeamingPoliciesIsMutable();
                // Inserts and shifts later elements right.
                vmknicTeamingPolicies_.add(index, value);
                onChanged();
            } else {
                vmknicTeamingPoliciesBuilder_.addMessage(index, value);
            }
            return this;
        }

        /**
         *
         * <pre>
         * Teaming policy for vmknic interface, which will override default Teaming
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.veriflow.UplinkTeamingPolicy vmknicTeamingPolicies = 9;</code>
         */
        public Builder addVmknicTeamingPolicies(
                UplinkTeamingPolicy.Builder builderForValue) {
            if (vmknicTeamingPoliciesBuilder_ == null) {
                ensureVmknicTeamingPoliciesIsMutable();
                vmknicTeamingPolicies_.add(builderForValue.build());
                onChanged();
            } else {
                vmknicTeamingPoliciesBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }

        /**
         *
         * <pre>
         * Teaming policy for vmknic interface, which will override default Teaming
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.veriflow.UplinkTeamingPolicy vmknicTeamingPolicies = 9;</code>
         */
        public Builder addVmknicTeamingPolicies(
                int index, UplinkTeamingPolicy.Builder builderForValue) {
            if (vmknicTeamingPoliciesBuilder_ == null) {
                ensureVmknicTeamingPoliciesIsMutable();
                vmknicTeamingPolicies_.add(index, builderForValue.build());
                onChanged();
            } else {
                vmknicTeamingPoliciesBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         *
         * <pre>
         * Teaming policy for vmknic interface, which will override default Teaming
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.veriflow.UplinkTeamingPolicy vmknicTeamingPolicies = 9;</code>
         */
        public Builder addAllVmknicTeamingPolicies(
                Iterable<? extends UplinkTeamingPolicy> values) {
            if (vmknicTeamingPoliciesBuilder_ == null) {
                ensureVmknicTeamingPoliciesIsMutable();
                // Bulk append, with null elements rejected by the library helper.
                com.google.protobuf.AbstractMessageLite.Builder.addAll(
                        values, vmknicTeamingPolicies_);
                onChanged();
            } else {
                vmknicTeamingPoliciesBuilder_.addAllMessages(values);
            }
            return this;
        }

        /**
         *
         * <pre>
         * Teaming policy for vmknic interface, which will override default Teaming
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.veriflow.UplinkTeamingPolicy vmknicTeamingPolicies = 9;</code>
         */
        public Builder clearVmknicTeamingPolicies() {
            if (vmknicTeamingPoliciesBuilder_ == null) {
                // Goes back to the shared empty list and gives up ownership.
                vmknicTeamingPolicies_ = java.util.Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000100);
                onChanged();
            } else {
                vmknicTeamingPoliciesBuilder_.clear();
            }
            return this;
        }

        /**
         *
         * <pre>
         * Teaming policy for vmknic interface, which will override default Teaming
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.veriflow.UplinkTeamingPolicy vmknicTeamingPolicies = 9;</code>
         */
        public Builder removeVmknicTeamingPolicies(int index) {
            if (vmknicTeamingPoliciesBuilder_ == null) {
                ensureVmknicTeamingPoliciesIsMutable();
                // Copies before removing, so built messages are not affected.
                vmknicTeamingPolicies_.remove(index);
                onChanged();
            } else {
                vmknicTeamingPoliciesBuilder_.remove(index);
            }
            return this;
        }

        /**
         *
         * <pre>
         * Teaming policy for vmknic interface, which will override default Teaming
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.veriflow.UplinkTeamingPolicy vmknicTeamingPolicies = 9;</code>
         */
        public UplinkTeamingPolicy.Builder getVmknicTeamingPoliciesBuilder(
                int index) {
            // Switches to field-builder mode and returns the builder at index.
            return getVmknicTeamingPoliciesFieldBuilder().getBuilder(index);
        }

        /**
         *
         * <pre>
         * Teaming policy for vmknic interface, which will override default Teaming
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.veriflow.UplinkTeamingPolicy vmknicTeamingPolicies = 9;</code>
         */
        public UplinkTeamingPolicyOrBuilder getVmknicTeamingPoliciesOrBuilder(
                int index) {
            if (vmknicTeamingPoliciesBuilder_ == null) {
                return vmknicTeamingPolicies_.get(index);
            } else {
                return vmknicTeamingPoliciesBuilder_.getMessageOrBuilder(index);
            }
        }

        /**
         *
         * <pre>
         * Teaming policy for vmknic interface, which will override default Teaming
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.veriflow.UplinkTeamingPolicy vmknicTeamingPolicies = 9;</code>
         */
        public java.util.List<? extends UplinkTeamingPolicyOrBuilder>
        getVmknicTeamingPoliciesOrBuilderList() {
            if (vmknicTeamingPoliciesBuilder_ != null) {
                return vmknicTeamingPoliciesBuilder_.getMessageOrBuilderList();
            } else {
                return java.util.Collections.unmodifiableList(vmknicTeamingPolicies_);
            }
        }

        /**
         *
         * <pre>
         * Teaming policy for vmknic interface, which will override default Teaming
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.veriflow.UplinkTeamingPolicy vmknicTeamingPolicies = 9;</code>
         */
        public UplinkTeamingPolicy.Builder addVmknicTeamingPoliciesBuilder() {
            // Appends a default policy and returns its builder.
            return getVmknicTeamingPoliciesFieldBuilder().addBuilder(
                    UplinkTeamingPolicy.getDefaultInstance());
        }

        /**
         *
         * <pre>
         * Teaming policy for vmknic interface, which will override default Teaming
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.veriflow.UplinkTeamingPolicy vmknicTeamingPolicies = 9;</code>
         */
        public UplinkTeamingPolicy.Builder addVmknicTeamingPoliciesBuilder(
                int index) {
            return getVmknicTeamingPoliciesFieldBuilder().addBuilder(
                    index, UplinkTeamingPolicy.getDefaultInstance());
        }

        /**
         *
         * <pre>
         * Teaming policy for vmknic interface, which will override default Teaming
         * </pre>
         *
         * <code>repeated .com.pelvanix.programs.veriflow.UplinkTeamingPolicy vmknicTeamingPolicies = 9;</code>
         */
        public java.util.List<UplinkTeamingPolicy.Builder>
        getVmknicTeamingPoliciesBuilderList() {
            return getVmknicTeamingPoliciesFieldBuilder().getBuilderList();
        }

        private com.google.protobuf.RepeatedFieldBuilderV3<
                UplinkTeamingPolicy, UplinkTeamingPolicy.Builder, UplinkTeamingPolicyOrBuilder>
        getVmknicTeamingPoliciesFieldBuilder() {
            if (vmknicTeamingPoliciesBuilder_ == null) {
                // Creates the field builder with the current list and ownership flag, then sets
                // the plain list to null.
                vmknicTeamingPoliciesBuilder_ = new com.google.protobuf.RepeatedFieldBuilderV3<
                        UplinkTeamingPolicy, UplinkTeamingPolicy.Builder, UplinkTeamingPolicyOrBuilder>(
                        vmknicTeamingPolicies_,
                        ((bitField0_ & 0x00000100) != 0),
                        getParentForChildren(),
                        isClean());
                vmknicTeamingPolicies_ = null;
            }
            return vmknicTeamingPoliciesBuilder_;
        }

        @Override
        public final Builder setUnknownFields(
                final com.google.protobuf.UnknownFieldSet unknownFields) {
            // Replaces the builder's unknown fields completely; the final modifier stops
            // subclasses changing this.
            return super.setUnknownFields(unknownFields);
        }

        @Override
        public final Builder mergeUnknownFields(
                final com.google.protobuf.UnknownFieldSet unknownFields) {
            // Merges further unknown fields into those already held, the same way
            // mergeFrom(HostVirtualSwitch) does.
            return super.mergeUnknownFields(unknownFields);
        }


        // @@protoc_insertion_point(builder_scope:com.pelvanix.programs.veriflow.HostVirtualSwitch)
    }

    // @@protoc_insertion_point(class_scope:com.pelvanix.programs.veriflow.HostVirtualSwitch)
    private static final HostVirtualSwitch DEFAULT_INSTANCE;

    static {
        // Created once when the class loads, with the empty state from the no-argument
        // constructor. newBuilder and toBuilder compare against this exact instance.
        DEFAULT_INSTANCE = new HostVirtualSwitch();
    }

    public static HostVirtualSwitch getDefaultInstance() {
        // Every caller gets the same shared, read-only empty message, so an identity comparison
        // against it is reliable.
        return DEFAULT_INSTANCE;
    }

    /**
     * The deprecated public field and parser() return the same parser object.
     */
    @Deprecated
    public static final Parser<HostVirtualSwitch>
            PARSER = new AbstractParser<HostVirtualSwitch>() {
        @Override
        public HostVirtualSwitch parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // parsePartialFrom hands all the work to the stream constructor. Checking for required
            // fields is left to the caller; the library's parseFrom does that check after this
            // returns.
            return new HostVirtualSwitch(input, extensionRegistry);
        }
    };

    public static Parser<HostVirtualSwitch> parser() {
        // Preferred accessor for the shared parser; it returns the same object as the field.
        return PARSER;
    }

    @Override
    public Parser<HostVirtualSwitch> getParserForType() {
        // Lets code that only holds an instance find the parser for its type.
        return PARSER;
    }

    @Override
    public HostVirtualSwitch getDefaultInstanceForType() {
        // Lets an instance give back the shared empty message for its type, the same object as
        // getDefaultInstance.
        return DEFAULT_INSTANCE;
    }

}
