package com.pelvanix.programs.infra;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Internal;
import com.google.protobuf.ProtocolMessageEnum;

/**
 * Protobuf enum {@code KeySprayType}
 *
 * <pre>
 * What to spray : object types, objects (of type), changed object or customer 
 * </pre>
 */
public enum KeySprayType
    implements ProtocolMessageEnum {
  /**
   * <pre>
   * Spray object types in meta model 
   * </pre>
   *
   * <code>OBJECT_TYPES = 0;</code>
   */
  OBJECT_TYPES(0),
  /**
   * <pre>
   * Spray objects of a type 
   * </pre>
   *
   * <code>OBJECTS = 1;</code>
   */
  OBJECTS(1),
  /**
   * <pre>
   * Spray changed objects - within a window 
   * </pre>
   *
   * <code>CHANGED_OBJECTS = 2;</code>
   */
  CHANGED_OBJECTS(2),
  /**
   * <pre>
   * Spray customers hasKey is meaningless here 
   * </pre>
   *
   * <code>CUSTOMERS = 3;</code>
   */
  CUSTOMERS(3),
  ;

  /**
   * <pre>
   * Spray object types in meta model 
   * </pre>
   *
   * <code>OBJECT_TYPES = 0;</code>
   */
  public static final int OBJECT_TYPES_VALUE = 0;
  /**
   * <pre>
   * Spray objects of a type 
   * </pre>
   *
   * <code>OBJECTS = 1;</code>
   */
  public static final int OBJECTS_VALUE = 1;
  /**
   * <pre>
   * Spray changed objects - within a window 
   * </pre>
   *
   * <code>CHANGED_OBJECTS = 2;</code>
   */
  public static final int CHANGED_OBJECTS_VALUE = 2;
  /**
   * <pre>
   * Spray customers hasKey is meaningless here 
   * </pre>
   *
   * <code>CUSTOMERS = 3;</code>
   */
  public static final int CUSTOMERS_VALUE = 3;


  /**
   * Wire number from the proto definition, independent of the ordinal.
   */
  public final int getNumber() {
    return value;
  }

  /**
   * @deprecated Use {@link #forNumber(int)} instead.
   */
  @Deprecated
  public static KeySprayType valueOf(int value) {
    return forNumber(value);
  }

  public static KeySprayType forNumber(int value) {
    switch (value) {
      case 0: return OBJECT_TYPES;
      case 1: return OBJECTS;
      case 2: return CHANGED_OBJECTS;
      case 3: return CUSTOMERS;
      // Unknown numbers give null rather than an exception, so callers must check.
      default: return null;
    }
  }

  public static Internal.EnumLiteMap<KeySprayType>
      internalGetValueMap() {
    return internalValueMap;
  }
  private static final Internal.EnumLiteMap<
      KeySprayType> internalValueMap =
        new Internal.EnumLiteMap<KeySprayType>() {
          @Override
          public KeySprayType findValueByNumber(int number) {
            return KeySprayType.forNumber(number);
          }
        };

  public final Descriptors.EnumValueDescriptor
      getValueDescriptor() {
    // Descriptor values are listed in declaration order, so the ordinal indexes them directly.
    return getDescriptor().getValues().get(ordinal());
  }
  public final Descriptors.EnumDescriptor
      getDescriptorForType() {
    return getDescriptor();
  }
  public static final Descriptors.EnumDescriptor
      getDescriptor() {
    // Position 1 among the enums declared in KeyConsumerProtos. Reordering enums in the proto file
    // moves it.
    return KeyConsumerProtos.getDescriptor().getEnumTypes().get(1);
  }

  /**
   * Cached because values() returns a new array on every call.
   */
  private static final KeySprayType[] VALUES = values();

  public static KeySprayType valueOf(
      Descriptors.EnumValueDescriptor desc) {
    // Rejects descriptors belonging to any other enum type, which would index VALUES wrongly.
    if (desc.getType() != getDescriptor()) {
      throw new IllegalArgumentException(
        "EnumValueDescriptor is not for this type.");
    }
    return VALUES[desc.getIndex()];
  }

  private final int value;

  private KeySprayType(int value) {
    this.value = value;
  }
}
