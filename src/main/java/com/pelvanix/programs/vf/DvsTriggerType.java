/*
 * Defines the trigger kinds for a distributed switch as a protobuf enum, each constant carrying a
 * fixed wire number. Numbers map to constants through forNumber, and both the deprecated
 * valueOf(int) and the shared value map used by protobuf delegate to it. Descriptor lookups go
 * through the first enum type of the VsphereConverterTriggers file descriptor and index by
 * position, so constant order must match the descriptor's value order.
 */
package com.pelvanix.programs.vf;

/**
 * Protobuf enum {@code DvsTriggerType}
 */
public enum DvsTriggerType
        implements com.google.protobuf.ProtocolMessageEnum {
    /**
     * <code>HOST_ADDED = 1;</code>
     */
    HOST_ADDED(1),
    /**
     * <code>HOST_REMOVED = 2;</code>
     */
    HOST_REMOVED(2),
    /**
     * <code>HOST_PORT_MODIFIED = 3;</code>
     */
    HOST_PORT_MODIFIED(3),
    /**
     * <code>PG_CREATED = 4;</code>
     */
    PG_CREATED(4),
    /**
     * <code>UNRESOLVED_PORTS = 5;</code>
     */
    UNRESOLVED_PORTS(5),
    /**
     * The lone semicolon ends the constant list so the fields and methods below can follow.
     */
    ;

    /**
     * <code>HOST_ADDED = 1;</code>
     */
    public static final int HOST_ADDED_VALUE = 1;
    /**
     * <code>HOST_REMOVED = 2;</code>
     */
    public static final int HOST_REMOVED_VALUE = 2;
    /**
     * <code>HOST_PORT_MODIFIED = 3;</code>
     */
    public static final int HOST_PORT_MODIFIED_VALUE = 3;
    /**
     * <code>PG_CREATED = 4;</code>
     */
    public static final int PG_CREATED_VALUE = 4;
    /**
     * <code>UNRESOLVED_PORTS = 5;</code>
     */
    public static final int UNRESOLVED_PORTS_VALUE = 5;


    /**
     * Returns the wire number given at construction, not the ordinal; HOST_ADDED gives 1 while its
     * ordinal is 0.
     */
    public final int getNumber() {
        return value;
    }

    /**
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @java.lang.Deprecated
    public static DvsTriggerType valueOf(int value) {
        return forNumber(value);
    }

    public static DvsTriggerType forNumber(int value) {
        switch (value) {
            case 1:
                return HOST_ADDED;
            case 2:
                return HOST_REMOVED;
            case 3:
                return HOST_PORT_MODIFIED;
            case 4:
                return PG_CREATED;
            case 5:
                return UNRESOLVED_PORTS;
            // Any number outside 1 to 5, such as 0 or 6, yields null rather than throwing, so
            // callers must check the result.
            default:
                return null;
        }
    }

    public static com.google.protobuf.Internal.EnumLiteMap<DvsTriggerType>
    internalGetValueMap() {
        return internalValueMap;
    }
    private static final com.google.protobuf.Internal.EnumLiteMap<
            DvsTriggerType> internalValueMap =
            new com.google.protobuf.Internal.EnumLiteMap<DvsTriggerType>() {
                public DvsTriggerType findValueByNumber(int number) {
                    return DvsTriggerType.forNumber(number);
                }
            };

    public final com.google.protobuf.Descriptors.EnumValueDescriptor
    getValueDescriptor() {
        // Relies on ordinal() matching the descriptor's value index; reordering the constants
        // would pair them with the wrong descriptor values.
        return getDescriptor().getValues().get(ordinal());
    }

    public final com.google.protobuf.Descriptors.EnumDescriptor
    getDescriptorForType() {
        return getDescriptor();
    }

    public static final com.google.protobuf.Descriptors.EnumDescriptor
    getDescriptor() {
        return VsphereConverterTriggers.getDescriptor().getEnumTypes().get(0);
    }

    /**
     * Cached once because values() returns a new array on every call.
     */
    private static final DvsTriggerType[] VALUES = values();

    public static DvsTriggerType valueOf(
            com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
        // Compared by identity, so a descriptor from another enum type is rejected even when its
        // index is in range.
        if (desc.getType() != getDescriptor()) {
            throw new java.lang.IllegalArgumentException(
                    "EnumValueDescriptor is not for this type.");
        }
        return VALUES[desc.getIndex()];
    }

    private final int value;

    private DvsTriggerType(int value) {
        this.value = value;
    }
}
