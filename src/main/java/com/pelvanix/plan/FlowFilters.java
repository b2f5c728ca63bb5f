/*
 * Maps four flow filter constants, two actions and two protection statuses, to protobuf wire
 * numbers 0 to 3 and to descriptor entries. The deprecated valueOf(int) and the shared internal
 * value map both go through forNumber for number lookups. Descriptor lookups take the fourth enum
 * type in PlanProtos.
 */
package com.pelvanix.plan;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Internal;
import com.google.protobuf.ProtocolMessageEnum;

public enum FlowFilters
    implements ProtocolMessageEnum {
  ACTION_ALLOW(0),
  ACTION_DROP(1),
  STATUS_UNPROTECTED(2),
  STATUS_PROTECTED(3),
  ;

  public static final int ACTION_ALLOW_VALUE = 0;
  public static final int ACTION_DROP_VALUE = 1;
  public static final int STATUS_UNPROTECTED_VALUE = 2;
  public static final int STATUS_PROTECTED_VALUE = 3;


  public final int getNumber() {
    return value;
  }

  /**
   * @deprecated Use {@link #forNumber(int)} instead.
   */
  @Deprecated
  public static FlowFilters valueOf(int value) {
    return forNumber(value);
  }

  public static FlowFilters forNumber(int value) {
    switch (value) {
      case 0: return ACTION_ALLOW;
      case 1: return ACTION_DROP;
      case 2: return STATUS_UNPROTECTED;
      case 3: return STATUS_PROTECTED;
      // Unknown numbers give null rather than an exception, so forNumber(4) returns null and
      // callers must check.
      default: return null;
    }
  }

  public static Internal.EnumLiteMap<FlowFilters>
      internalGetValueMap() {
    return internalValueMap;
  }
  private static final Internal.EnumLiteMap<
      FlowFilters> internalValueMap =
        new Internal.EnumLiteMap<FlowFilters>() {
          @Override
          public FlowFilters findValueByNumber(int number) {
            return FlowFilters.forNumber(number);
          }
        };

  public final Descriptors.EnumValueDescriptor
      getValueDescriptor() {
    // Relies on declaration order matching the descriptor's value order, so reordering constants
    // would return the wrong descriptors.
    return getDescriptor().getValues().get(ordinal());
  }
  public final Descriptors.EnumDescriptor
      getDescriptorForType() {
    return getDescriptor();
  }
  public static final Descriptors.EnumDescriptor
      getDescriptor() {
    return PlanProtos.getDescriptor().getEnumTypes().get(3);
  }

  /**
   * Cached because values() builds a new array on every call.
   */
  private static final FlowFilters[] VALUES = values();

  public static FlowFilters valueOf(
      Descriptors.EnumValueDescriptor desc) {
    // Rejects descriptors of other enum types before their index is used on VALUES.
    if (desc.getType() != getDescriptor()) {
      throw new IllegalArgumentException(
        "EnumValueDescriptor is not for this type.");
    }
    return VALUES[desc.getIndex()];
  }

  private final int value;

  FlowFilters(int value) {
    this.value = value;
  }
}
