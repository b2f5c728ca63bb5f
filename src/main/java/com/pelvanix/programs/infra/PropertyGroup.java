package com.pelvanix.programs.infra;

/**
 * <pre>
 * Property Group enum used during graph updates.
 * </pre>
 * <p>
 * Protobuf enum {@code PropertyGroup}
 */
public enum PropertyGroup
        implements com.google.protobuf.ProtocolMessageEnum {
    /**
     * <pre>
     * Vendor specific properties.
     * </pre>
     *
     * <code>VENDOR = 0;</code>
     */
    VENDOR(0),
    /**
     * <pre>
     * Vendor independent canonical properties.
     * </pre>
     *
     * <code>CANONICAL = 1;</code>
     */
    CANONICAL(1),
    /**
     * <pre>
     * Runtime property is used in cases where the info to be stored in a property
     * does not have a classical source. For instance, if a delete operation is required
     * to make existing record inactive, a delete notification from Cisco controller cannot be used.
     * The runtime would figure out which object(s) is impacted by this issue and update properties
     * of those object(s) in their corresponding runtime property GROUP.
     * </pre>
     *
     * <code>RUNTIME = 2;</code>
     */
    RUNTIME(2),
    /**
     * <pre>
     * Denormalized properties that are not relevant for fundamental graph operations.
     * Such properties may be used to reduce the complexity of computing some moderately
     * frequent graph traversals. e.g. names for applications, epgs, endpoints, etc.
     * </pre>
     *
     * <code>DENORM = 3;</code>
     */
    DENORM(3),
    /**
     * <pre>
     * Name based properties used for search operations.
     * </pre>
     *
     * <code>NAME = 4;</code>
     */
    NAME(4),
    /**
     * <pre>
     * MAC record property used to track latest MAC addresses associated with an EndPoint
     * </pre>
     *
     * <code>MAC_RECORD = 5;</code>
     */
    MAC_RECORD(5),
    /**
     * <pre>
     * ARP record property used to track ARP records of an endpoint.
     * </pre>
     *
     * <code>ARP_RECORD = 6;</code>
     */
    ARP_RECORD(6),
    /**
     * <pre>
     * Activity properties used to store state of resource activity
     * </pre>
     *
     * <code>ACTIVITY = 7;</code>
     */
    ACTIVITY(7),
    /**
     * <pre>
     * Marker property can be used to add/remove additional information to an object to
     * indicate the state of the object. For e.g. endpoints marker
     * property could be used with true/false to indicate whether the endpoint needs to
     * be visually differentiated or highlighted.
     * </pre>
     *
     * <code>MARKER = 8;</code>
     */
    MARKER(8),
    /**
     * <pre>
     * Tracks layout position of an entities on the timeline.
     * </pre>
     *
     * <code>LAYOUT = 9;</code>
     */
    LAYOUT(9),
    ;

    /**
     * <pre>
     * Vendor specific properties.
     * </pre>
     *
     * <code>VENDOR = 0;</code>
     */
    public static final int VENDOR_VALUE = 0;
    /**
     * <pre>
     * Vendor independent canonical properties.
     * </pre>
     *
     * <code>CANONICAL = 1;</code>
     */
    public static final int CANONICAL_VALUE = 1;
    /**
     * <pre>
     * Runtime property is used in cases where the info to be stored in a property
     * does not have a classical source. For instance, if a delete operation is required
     * to make existing record inactive, a delete notification from Cisco controller cannot be used.
     * The runtime would figure out which object(s) is impacted by this issue and update properties
     * of those object(s) in their corresponding runtime property GROUP.
     * </pre>
     *
     * <code>RUNTIME = 2;</code>
     */
    public static final int RUNTIME_VALUE = 2;
    /**
     * <pre>
     * Denormalized properties that are not relevant for fundamental graph operations.
     * Such properties may be used to reduce the complexity of computing some moderately
     * frequent graph traversals. e.g. names for applications, epgs, endpoints, etc.
     * </pre>
     *
     * <code>DENORM = 3;</code>
     */
    public static final int DENORM_VALUE = 3;
    /**
     * <pre>
     * Name based properties used for search operations.
     * </pre>
     *
     * <code>NAME = 4;</code>
     */
    public static final int NAME_VALUE = 4;
    /**
     * <pre>
     * MAC record property used to track latest MAC addresses associated with an EndPoint
     * </pre>
     *
     * <code>MAC_RECORD = 5;</code>
     */
    public static final int MAC_RECORD_VALUE = 5;
    /**
     * <pre>
     * ARP record property used to track ARP records of an endpoint.
     * </pre>
     *
     * <code>ARP_RECORD = 6;</code>
     */
    public static final int ARP_RECORD_VALUE = 6;
    /**
     * <pre>
     * Activity properties used to store state of resource activity
     * </pre>
     *
     * <code>ACTIVITY = 7;</code>
     */
    public static final int ACTIVITY_VALUE = 7;
    /**
     * <pre>
     * Marker property can be used to add/remove additional information to an object to
     * indicate the state of the object. For e.g. endpoints marker
     * property could be used with true/false to indicate whether the endpoint needs to
     * be visually differentiated or highlighted.
     * </pre>
     *
     * <code>MARKER = 8;</code>
     */
    public static final int MARKER_VALUE = 8;
    /**
     * <pre>
     * Tracks layout position of an entities on the timeline.
     * </pre>
     *
     * <code>LAYOUT = 9;</code>
     */
    public static final int LAYOUT_VALUE = 9;


    /**
     * Returns the protobuf wire number, not the ordinal. The two are equal here only because the
     * constants are declared in number order from 0 to 9.
     */
    public final int getNumber() {
        return value;
    }

    /**
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @java.lang.Deprecated
    public static PropertyGroup valueOf(int value) {
        // Kept for older callers. Like forNumber, it returns null rather than throwing for an
        // unknown number.
        return forNumber(value);
    }

    /**
     * Returns null for any number outside 0 to 9, for example a value written by a schema with
     * more groups. Callers must null-check the result.
     */
    public static PropertyGroup forNumber(int value) {
        switch (value) {
            case 0:
                return VENDOR;
            case 1:
                return CANONICAL;
            case 2:
                return RUNTIME;
            case 3:
                return DENORM;
            case 4:
                return NAME;
            case 5:
                return MAC_RECORD;
            case 6:
                return ARP_RECORD;
            case 7:
                return ACTIVITY;
            case 8:
                return MARKER;
            case 9:
                return LAYOUT;
            default:
                return null;
        }
    }

    public static com.google.protobuf.Internal.EnumLiteMap<PropertyGroup>
    internalGetValueMap() {
        return internalValueMap;
    }

    /**
     * Used by the protobuf runtime to map wire numbers to constants while parsing. Unknown numbers
     * resolve to null through forNumber.
     */
    private static final com.google.protobuf.Internal.EnumLiteMap<
            PropertyGroup> internalValueMap =
            new com.google.protobuf.Internal.EnumLiteMap<PropertyGroup>() {
                public PropertyGroup findValueByNumber(int number) {
                    return PropertyGroup.forNumber(number);
                }
            };

    public final com.google.protobuf.Descriptors.EnumValueDescriptor
    getValueDescriptor() {
        // Indexes the descriptor values by ordinal(), so the declaration order of the constants
        // must match their order in the descriptor.
        return getDescriptor().getValues().get(ordinal());
    }

    public final com.google.protobuf.Descriptors.EnumDescriptor
    getDescriptorForType() {
        return getDescriptor();
    }

    public static final com.google.protobuf.Descriptors.EnumDescriptor
    getDescriptor() {
        // Index 3 makes this the fourth enum type declared in the KeyConsumerProtos file. Adding
        // or reordering enums ahead of it there would return the wrong descriptor.
        return KeyConsumerProtos.getDescriptor().getEnumTypes().get(3);
    }

    /**
     * values() clones the array on every call, so it is cached once for the descriptor lookup
     * below.
     */
    private static final PropertyGroup[] VALUES = values();

    public static PropertyGroup valueOf(
            com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
        // A descriptor from another enum type would index into VALUES and silently return an
        // unrelated constant, so it is rejected.
        if (desc.getType() != getDescriptor()) {
            throw new java.lang.IllegalArgumentException(
                    "EnumValueDescriptor is not for this type.");
        }
        // getIndex() is the declaration position in the descriptor, which lines up with the order
        // of VALUES.
        return VALUES[desc.getIndex()];
    }

    private final int value;

    private PropertyGroup(int value) {
        this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:pelvanix.model.PropertyGroup)
}
