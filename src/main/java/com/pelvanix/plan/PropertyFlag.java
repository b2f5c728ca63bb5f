/*
 * Maps each PropertyFlag constant to and from its protobuf wire number and its descriptor in the
 * PlanProtos file. forNumber is the single number-to-constant lookup, and both the deprecated
 * valueOf(int) and the EnumLiteMap delegate to it. Descriptor lookups rely on the constants being
 * declared in the same order as the descriptor's values.
 */
package com.pelvanix.plan;

public enum PropertyFlag
    implements com.google.protobuf.ProtocolMessageEnum {
  /**
   * <code>SCOPE_PROPERTY = 0;</code>
   */
  SCOPE_PROPERTY(0),
  /**
   * <code>SCOPE_KEY = 1;</code>
   */
  SCOPE_KEY(1),
  /**
   * <code>GROUP_PROPERTY = 2;</code>
   */
  GROUP_PROPERTY(2),
  /**
   * <code>MICRO_SEG_ENDPOINT_PROPERTY = 3;</code>
   */
  MICRO_SEG_ENDPOINT_PROPERTY(3),
  ;

  /**
   * <code>SCOPE_PROPERTY = 0;</code>
   */
  public static final int SCOPE_PROPERTY_VALUE = 0;
  /**
   * <code>SCOPE_KEY = 1;</code>
   */
  public static final int SCOPE_KEY_VALUE = 1;
  /**
   * <code>GROUP_PROPERTY = 2;</code>
   */
  public static final int GROUP_PROPERTY_VALUE = 2;
  /**
   * <code>MICRO_SEG_ENDPOINT_PROPERTY = 3;</code>
   */
  public static final int MICRO_SEG_ENDPOINT_PROPERTY_VALUE = 3;


  /**
   * Returns the wire number given at construction, e.g. 3 for MICRO_SEG_ENDPOINT_PROPERTY, which
   * can differ from ordinal() if constants are reordered.
   */
  public final int getNumber() {
    return value;
  }

  /**
   * @deprecated Use {@link #forNumber(int)} instead.
   */
  @Deprecated
  public static PropertyFlag valueOf(int value) {
    return forNumber(value);
  }

  public static PropertyFlag forNumber(int value) {
    switch (value) {
      case 0: return SCOPE_PROPERTY;
      case 1: return SCOPE_KEY;
      case 2: return GROUP_PROPERTY;
      case 3: return MICRO_SEG_ENDPOINT_PROPERTY;
      // Numbers outside 0..3 yield null rather than an exception, so callers parsing input must
      // null-check; forNumber(4) returns null.
      default: return null;
    }
  }

  public static com.google.protobuf.Internal.EnumLiteMap<PropertyFlag>
  internalGetValueMap() {
    return internalValueMap;
  }

  private static final com.google.protobuf.Internal.EnumLiteMap<
      PropertyFlag> internalValueMap =
      new com.google.protobuf.Internal.EnumLiteMap<PropertyFlag>() {
        public PropertyFlag findValueByNumber(int number) {
          return PropertyFlag.forNumber(number);
        }
      };

  public final com.google.protobuf.Descriptors.EnumValueDescriptor
      getValueDescriptor() {
    // Indexes the descriptor's values by ordinal(), so declaration order here must match the order
    // in the enum descriptor.
    return getDescriptor().getValues().get(ordinal());
  }

  public final com.google.protobuf.Descriptors.EnumDescriptor
      getDescriptorForType() {
    return getDescriptor();
  }

  public static final com.google.protobuf.Descriptors.EnumDescriptor
      getDescriptor() {
    // Picks the second enum type (index 1) declared in the PlanProtos file descriptor.
    return PlanProtos.getDescriptor().getEnumTypes().get(1);
  }

  /**
   * Cached once because values() returns a fresh array copy on every call.
   */
  private static final PropertyFlag[] VALUES = values();

  public static PropertyFlag valueOf(
      com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
    // Rejects descriptors from other enum types, since their index would point at an unrelated
    // constant in VALUES.
    if (desc.getType() != getDescriptor()) {
      throw new IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
    }
    return VALUES[desc.getIndex()];
  }

  private final int value;

  PropertyFlag(int value) {
    this.value = value;
  }

  // @@protoc_insertion_point(enum_scope:PropertyFlag)
}
