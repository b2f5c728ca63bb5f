/*
 * Holds one port record as an immutable protocol-buffer message with twenty-two optional fields:
 * mostly strings, two enums (PortType and NetworkType), three booleans and a repeated list of
 * IsolationRange messages. Bytes enter through the parsing constructor, reached via PARSER and the
 * static parseFrom methods, which records each field it sees as a bit in bitField0_. writeTo,
 * getSerializedSize, equals and hashCode all test those same bits, so only present fields are
 * written, sized, compared and hashed. Changes go through the nested Builder, whose bit layout has
 * one extra bit for ownership of the isolation list; buildPartial translates its bits back into
 * the message layout. String fields hold either a String or a ByteString and are converted lazily
 * when first asked for in the other form.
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
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Protobuf type {@code com.pelvanix.programs.veriflow.Port}
 */
public final class Port extends GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:com.pelvanix.programs.veriflow.Port)
        PortOrBuilder {
  private static final long serialVersionUID = 0L;
  // Use Port.newBuilder() to construct.
  private Port(GeneratedMessageV3.Builder<?> builder) {
    // Only buildPartial calls this, and it fills every field and the presence bits directly after
    // the call returns.
    super(builder);
  }
  private Port() {
    // Gives every field its declared default. The parsing constructor calls this first, so any
    // field missing from the input keeps the value set here. isActive_ and isLinkUp_ start as
    // true, while ignoreUplinkMacEntry_ is not set here and keeps Java's false.
    modelKey_ = "";
    name_ = "";
    networkAddress_ = "";
    hardwareAddress_ = "";
    type_ = 0;
    logicalSwitchModelKey_ = "";
    logicalSwitchName_ = "";
    connectedPortModelKey_ = "";
    networkType_ = 0;
    isolation_ = java.util.Collections.emptyList();
    nextHopDeviceName_ = "";
    nextHopDeviceModelKey_ = "";
    nextHopInterfaceName_ = "";
    nextHopInterfaceModelKey_ = "";
    defaultGatewayIP_ = "";
    defaultGatewayMac_ = "";
    isActive_ = true;
    inboundAclRuleTableId_ = "";
    outboundAclRuleTableId_ = "";
    isLinkUp_ = true;
    contextModelKey_ = "";
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    // Lets the library's reflective code create an empty instance; the parameter only selects this
    // overload and is not read.
    return new Port();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    // Holds the fields the parser did not recognise, including enum numbers outside the known
    // constants, so that writeTo can emit them again.
    return this.unknownFields;
  }
  private Port(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Starting from the defaults means an empty input yields a message equal in content to the
    // default instance.
    this();
    // An explicit null registry is rejected before any byte is read, so no partial message exists
    // in this case.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Tracks which repeated lists this constructor has allocated. It is separate from bitField0_:
    // here 0x200 marks the isolation list as owned, while bitField0_'s 0x200 means
    // nextHopDeviceName was present.
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // A tag packs field number and wire type as (number << 3) | type. For example 10 is field
        // 1 with type 2 (length-delimited) and 40 is field 5 with type 0 (varint). readTag returns
        // 0 at the end of input, which ends the loop.
        int tag = input.readTag();
        // Java selects a case by its value, so default being listed before the numbered cases does
        // not change which branch runs.
        switch (tag) {
          case 0:
            done = true;
            continue;
          default:
            {
              // parseUnknownField stores an unrecognised field in unknownFields and returns false
              // when the tag ends the message, such as an end-group tag, which stops the loop.
              if (!parseUnknownField(
                  input, unknownFields, extensionRegistry, tag)) {
                done = true;
              }
              continue;
            }
          case 10: {
            // String fields keep the raw bytes here; conversion to String happens lazily in the
            // getter, so invalid UTF-8 does not fail the parse. If the same field number appears
            // twice, the later value replaces the earlier one and the bit stays set.
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000001;
            modelKey_ = bs;
            continue;
          }
          case 18: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000002;
            name_ = bs;
            continue;
          }
          case 26: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000004;
            networkAddress_ = bs;
            continue;
          }
          case 34: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000008;
            hardwareAddress_ = bs;
            continue;
          }
          case 40: {
            // readEnum gives the raw number, and only numbers that PortType lists set the field.
            // An unknown number such as 7 goes into unknownFields under field 5, so hasType stays
            // false but writeTo still emits the value.
            int rawValue = input.readEnum();
            PortType value = PortType.valueOf(rawValue);
            if (value == null) {
              unknownFields.mergeVarintField(5, rawValue);
            } else {
              bitField0_ |= 0x00000010;
              type_ = rawValue;
            }
            continue;
          }
          case 50: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000020;
            logicalSwitchModelKey_ = bs;
            continue;
          }
          case 58: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000040;
            logicalSwitchName_ = bs;
            continue;
          }
          case 66: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000080;
            connectedPortModelKey_ = bs;
            continue;
          }
          case 72: {
            // Same handling as field 5: a number NetworkType does not list, for example 3, is kept
            // as an unknown varint under field 9 and hasNetworkType stays false.
            int rawValue = input.readEnum();
            NetworkType value = NetworkType.valueOf(rawValue);
            if (value == null) {
              unknownFields.mergeVarintField(9, rawValue);
            } else {
              bitField0_ |= 0x00000100;
              networkType_ = rawValue;
            }
            continue;
          }
          case 82: {
            // The first isolation element replaces the shared immutable empty list with a new
            // ArrayList; later elements are appended to it, so the list keeps wire order and
            // repeated elements are all kept.
            if (!((mutable_bitField0_ & 0x00000200) != 0)) {
              isolation_ = new java.util.ArrayList<IsolationRange>();
              mutable_bitField0_ |= 0x00000200;
            }
            // readMessage reads the length prefix and parses that many bytes as one IsolationRange
            // with its own parser and the same extension registry.
            isolation_.add(
                    input.readMessage(IsolationRange.PARSER, extensionRegistry));
            continue;
          }
          case 90: {
            ByteString bs = input.readBytes();
            // The message layout has no presence bit for the repeated isolation field, so from
            // field 11 onward each bit is one place lower than the field's position suggests:
            // field 11 uses 0x200 and field 22 uses 0x100000.
            bitField0_ |= 0x00000200;
            nextHopDeviceName_ = bs;
            continue;
          }
          case 98: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000400;
            nextHopDeviceModelKey_ = bs;
            continue;
          }
          case 106: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000800;
            nextHopInterfaceName_ = bs;
            continue;
          }
          case 114: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00001000;
            nextHopInterfaceModelKey_ = bs;
            continue;
          }
          case 122: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00002000;
            defaultGatewayIP_ = bs;
            continue;
          }
          case 130: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00004000;
            defaultGatewayMac_ = bs;
            continue;
          }
          case 136: {
            bitField0_ |= 0x00008000;
            // Tag 136 is field 17 as a varint, (17 << 3) | 0; the value read replaces the true
            // default set by the no-arg constructor.
            isActive_ = input.readBool();
            continue;
          }
          case 146: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00010000;
            inboundAclRuleTableId_ = bs;
            continue;
          }
          case 154: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00020000;
            outboundAclRuleTableId_ = bs;
            continue;
          }
          case 160: {
            bitField0_ |= 0x00040000;
            isLinkUp_ = input.readBool();
            continue;
          }
          case 170: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00080000;
            contextModelKey_ = bs;
            continue;
          }
          // Tag 176 is field 22, (22 << 3) | 0, the highest known field, with presence bit
          // 0x100000.
          case 176: {
            bitField0_ |= 0x00100000;
            ignoreUplinkMacEntry_ = input.readBool();
            continue;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaches what was read so far, so Builder.mergeFrom can still merge the partial message
      // before the error propagates.
      throw e.setUnfinishedMessage(this);
    } catch (java.io.IOException e) {
      // Any other I/O failure is wrapped in the protocol-buffer exception type and carries the
      // partial message in the same way.
      throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure alike, so even a partial message exposes a read-only
      // isolation list.
      if (((mutable_bitField0_ & 0x00000200) != 0)) {
        isolation_ = java.util.Collections.unmodifiableList(isolation_);
      }
      // The collected unknown fields become the immutable set that getUnknownFields returns and
      // writeTo emits last.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
  getDescriptor() {
    // The message descriptor is a static field of GenericVfNsxtModel; both enum descriptors are
    // looked up from it by index.
    return GenericVfNsxtModel.internal_static_com_pelvanix_programs_veriflow_Port_descriptor;
  }

  @Override
  protected FieldAccessorTable
  internalGetFieldAccessorTable() {
    // Backs reflective get and set by field descriptor. ensureFieldAccessorsInitialized fills the
    // table on first use from the Port and Port.Builder classes, locating the accessor methods by
    // their names.
    return GenericVfNsxtModel.internal_static_com_pelvanix_programs_veriflow_Port_fieldAccessorTable
             .ensureFieldAccessorsInitialized(
                 Port.class, Port.Builder.class);
  }

  /**
   * Protobuf enum {@code com.pelvanix.programs.veriflow.Port.PortType}
   */
  public enum PortType
          implements ProtocolMessageEnum {
    /**
     * <code>PT_VNIC = 0;</code>
     */
    PT_VNIC(0),
    /**
     * <code>PT_VMNIC = 1;</code>
     */
    PT_VMNIC(1),
    /**
     * <code>PT_VMKNIC = 2;</code>
     */
    PT_VMKNIC(2),
    /**
     * <code>PT_LP = 3;</code>
     */
    PT_LP(3),
    /**
     * <code>PT_LIF_DR = 4;</code>
     */
    PT_LIF_DR(4),
    /**
     * <code>PT_LIF_SR = 5;</code>
     */
    PT_LIF_SR(5),
    /**
     * Ends the constant list. Each constant carries its wire number in value; here the numbers run
     * 0 to 5 in declaration order.
     */
    ;

    /**
     * <code>PT_VNIC = 0;</code>
     */
    public static final int PT_VNIC_VALUE = 0;
    /**
     * <code>PT_VMNIC = 1;</code>
     */
    public static final int PT_VMNIC_VALUE = 1;
    /**
     * <code>PT_VMKNIC = 2;</code>
     */
    public static final int PT_VMKNIC_VALUE = 2;
    /**
     * <code>PT_LP = 3;</code>
     */
    public static final int PT_LP_VALUE = 3;
    /**
     * <code>PT_LIF_DR = 4;</code>
     */
    public static final int PT_LIF_DR_VALUE = 4;
    /**
     * <code>PT_LIF_SR = 5;</code>
     */
    public static final int PT_LIF_SR_VALUE = 5;


    public final int getNumber() {
      // Returns the wire number, not the ordinal; setType stores this number in type_.
      return value;
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @Deprecated
    public static PortType valueOf(int value) {
      // Delegates to forNumber; the message and builder getters still call it under a deprecation
      // suppression.
      return forNumber(value);
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     */
    public static PortType forNumber(int value) {
      // Maps a wire number to a constant. Any number outside 0 to 5 gives null instead of
      // throwing, which lets the parser route it into unknown fields.
      switch (value) {
        case 0: return PT_VNIC;
        case 1: return PT_VMNIC;
        case 2: return PT_VMKNIC;
        case 3: return PT_LP;
        case 4: return PT_LIF_DR;
        case 5: return PT_LIF_SR;
        default: return null;
      }
    }

    public static Internal.EnumLiteMap<PortType>
    internalGetValueMap() {
      // Exposes the number lookup through the library's EnumLiteMap interface, backed by
      // forNumber.
      return internalValueMap;
    }
    private static final Internal.EnumLiteMap<
            PortType> internalValueMap =
              new Internal.EnumLiteMap<PortType>() {
                public PortType findValueByNumber(int number) {
                  return PortType.forNumber(number);
                }
              };

    public final Descriptors.EnumValueDescriptor
    getValueDescriptor() {
      // Indexes the descriptor's values by ordinal, which relies on the constants being declared
      // in the same order as the descriptor lists them.
      return getDescriptor().getValues().get(ordinal());
    }
    public final Descriptors.EnumDescriptor
    getDescriptorForType() {
      return getDescriptor();
    }
    public static final Descriptors.EnumDescriptor
    getDescriptor() {
      // PortType is the first enum nested in Port's descriptor, hence index 0; NetworkType uses
      // index 1.
      return Port.getDescriptor().getEnumTypes().get(0);
    }

    /**
     * values() returns a fresh array on each call, so it is cached once for the index lookup in
     * valueOf.
     */
    private static final PortType[] VALUES = values();

    public static PortType valueOf(
        Descriptors.EnumValueDescriptor desc) {
      // Reference comparison: a value descriptor from any other enum type, even one with the same
      // value names, is rejected.
      if (desc.getType() != getDescriptor()) {
        throw new IllegalArgumentException(
                "EnumValueDescriptor is not for this type.");
      }
      // desc.getIndex() is the value's position within its enum descriptor, used directly as an
      // index into VALUES.
      return VALUES[desc.getIndex()];
    }

    private final int value;

    private PortType(int value) {
      this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:com.pelvanix.programs.veriflow.Port.PortType)
  }

  /**
   * Protobuf enum {@code com.pelvanix.programs.veriflow.Port.NetworkType}
   */
  public enum NetworkType
          implements ProtocolMessageEnum {
    /**
     * <code>OVERLAY = 0;</code>
     */
    OVERLAY(0),
    /**
     * <code>VLAN = 1;</code>
     */
    VLAN(1),
    /**
     * <code>TRUNK = 2;</code>
     */
    TRUNK(2),
    /**
     * Ends the NetworkType constants, numbered 0 to 2; getNetworkType falls back to OVERLAY, the 0
     * entry, when the stored number is unknown.
     */
    ;

    /**
     * <code>OVERLAY = 0;</code>
     */
    public static final int OVERLAY_VALUE = 0;
    /**
     * <code>VLAN = 1;</code>
     */
    public static final int VLAN_VALUE = 1;
    /**
     * <code>TRUNK = 2;</code>
     */
    public static final int TRUNK_VALUE = 2;


    /**
     * Returns the wire number stored by setNetworkType.
     */
    public final int getNumber() {
      return value;
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @Deprecated
    public static NetworkType valueOf(int value) {
      // Delegates to forNumber; kept alongside it and still used by the getters.
      return forNumber(value);
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     */
    public static NetworkType forNumber(int value) {
      // Returns null for any number other than 0, 1 or 2; for example 3 gives null, which the
      // parser turns into an unknown field under number 9.
      switch (value) {
        case 0: return OVERLAY;
        case 1: return VLAN;
        case 2: return TRUNK;
        default: return null;
      }
    }

    public static Internal.EnumLiteMap<NetworkType>
    internalGetValueMap() {
      // Adapter for the library's number lookups, backed by forNumber.
      return internalValueMap;
    }
    private static final Internal.EnumLiteMap<
            NetworkType> internalValueMap =
              new Internal.EnumLiteMap<NetworkType>() {
                public NetworkType findValueByNumber(int number) {
                  return NetworkType.forNumber(number);
                }
              };

    public final Descriptors.EnumValueDescriptor
    getValueDescriptor() {
      // Relies on declaration order matching the descriptor's value order, as in PortType.
      return getDescriptor().getValues().get(ordinal());
    }
    public final Descriptors.EnumDescriptor
    getDescriptorForType() {
      return getDescriptor();
    }
    public static final Descriptors.EnumDescriptor
    getDescriptor() {
      // NetworkType is the second enum in Port's descriptor, so index 1.
      return Port.getDescriptor().getEnumTypes().get(1);
    }

    /**
     * Cached once because values() copies the array on each call.
     */
    private static final NetworkType[] VALUES = values();

    public static NetworkType valueOf(
        Descriptors.EnumValueDescriptor desc) {
      // Same type identity check as PortType.valueOf(descriptor).
      if (desc.getType() != getDescriptor()) {
        throw new IllegalArgumentException(
                "EnumValueDescriptor is not for this type.");
      }
      // Position in the descriptor doubles as the array index.
      return VALUES[desc.getIndex()];
    }

    private final int value;

    private NetworkType(int value) {
      this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:com.pelvanix.programs.veriflow.Port.NetworkType)
  }

  /**
   * One presence bit per optional field in the message layout: bits 0 to 8 for fields 1 to 9, then
   * bits 9 to 20 for fields 11 to 22. Only the parsing constructor and buildPartial assign it.
   */
  private int bitField0_;
  /**
   * Field numbers appear in wire tags and are mixed into hashCode; as a string field, number 1
   * gets the tag (1 << 3) | 2 = 10.
   */
  public static final int MODELKEY_FIELD_NUMBER = 1;
  /**
   * Holds either a String or a ByteString; each getter swaps in the form it produced and caches
   * it. volatile makes that cached replacement visible to other threads reading the same message.
   */
  private volatile Object modelKey_;
  /**
   * <code>optional string modelKey = 1;</code>
   */
  public boolean hasModelKey() {
    // True only if the field was read or built with its bit set; an empty string that was set
    // explicitly still counts as present.
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>optional string modelKey = 1;</code>
   */
  public String getModelKey() {
    // Decodes stored bytes on the first call. The decoded String replaces the bytes only when they
    // are valid UTF-8, so invalid input keeps its original bytes for serialization and is decoded
    // again on each call.
    Object ref = modelKey_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs =
              (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        modelKey_ = s;
      }
      return s;
    }
  }

  /**
   * <code>optional string modelKey = 1;</code>
   */
  public ByteString
  getModelKeyBytes() {
    // The reverse conversion: a String is encoded once and the ByteString is cached in its place,
    // so later byte requests reuse it.
    Object ref = modelKey_;
    if (ref instanceof String) {
      ByteString b =
              ByteString.copyFromUtf8(
                      (String) ref);
      modelKey_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int NAME_FIELD_NUMBER = 2;
  private volatile Object name_;
  /**
   * <code>optional string name = 2;</code>
   */
  public boolean hasName() {
    // Bit 0x2 marks field 2 in both message and builder layouts.
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <code>optional string name = 2;</code>
   */
  public String getName() {
    // Same lazy decoding and caching as getModelKey.
    Object ref = name_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs =
              (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        name_ = s;
      }
      return s;
    }
  }

  /**
   * <code>optional string name = 2;</code>
   */
  public ByteString
  getNameBytes() {
    Object ref = name_;
    if (ref instanceof String) {
      ByteString b =
              ByteString.copyFromUtf8(
                      (String) ref);
      name_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int NETWORKADDRESS_FIELD_NUMBER = 3;
  private volatile Object networkAddress_;
  /**
   * <code>optional string networkAddress = 3;</code>
   */
  public boolean hasNetworkAddress() {
    // Bit 0x4 marks field 3.
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   * <code>optional string networkAddress = 3;</code>
   */
  public String getNetworkAddress() {
    Object ref = networkAddress_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs =
              (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        networkAddress_ = s;
      }
      return s;
    }
  }

  /**
   * <code>optional string networkAddress = 3;</code>
   */
  public ByteString
  getNetworkAddressBytes() {
    Object ref = networkAddress_;
    if (ref instanceof String) {
      ByteString b =
              ByteString.copyFromUtf8(
                      (String) ref);
      networkAddress_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int HARDWAREADDRESS_FIELD_NUMBER = 4;
  private volatile Object hardwareAddress_;
  /**
   * <code>optional string hardwareAddress = 4;</code>
   */
  public boolean hasHardwareAddress() {
    // Bit 0x8 marks field 4.
    return ((bitField0_ & 0x00000008) != 0);
  }
  /**
   * <code>optional string hardwareAddress = 4;</code>
   */
  public String getHardwareAddress() {
    Object ref = hardwareAddress_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs =
              (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        hardwareAddress_ = s;
      }
      return s;
    }
  }

  /**
   * <code>optional string hardwareAddress = 4;</code>
   */
  public ByteString
  getHardwareAddressBytes() {
    Object ref = hardwareAddress_;
    if (ref instanceof String) {
      ByteString b =
              ByteString.copyFromUtf8(
                      (String) ref);
      hardwareAddress_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int TYPE_FIELD_NUMBER = 5;
  private int type_;
  /**
   * <code>optional .com.pelvanix.programs.veriflow.Port.PortType type = 5;</code>
   */
  public boolean hasType() {
    // Set only for recognised enum numbers; an unknown number read from the wire leaves it false.
    return ((bitField0_ & 0x00000010) != 0);
  }
  /**
   * <code>optional .com.pelvanix.programs.veriflow.Port.PortType type = 5;</code>
   */
  public PortType getType() {
    // type_ holds the raw number. If it has no matching constant, PT_VNIC (number 0) is returned
    // instead of null. An absent field also has type_ 0 and so also reads as PT_VNIC; use hasType
    // to tell absent from set.
    @SuppressWarnings("deprecation")
    PortType result = PortType.valueOf(type_);
    return result == null ? PortType.PT_VNIC : result;
  }

  public static final int LOGICALSWITCHMODELKEY_FIELD_NUMBER = 6;
  private volatile Object logicalSwitchModelKey_;
  /**
   * <code>optional string logicalSwitchModelKey = 6;</code>
   */
  public boolean hasLogicalSwitchModelKey() {
    // Bit 0x20 marks field 6.
    return ((bitField0_ & 0x00000020) != 0);
  }
  /**
   * <code>optional string logicalSwitchModelKey = 6;</code>
   */
  public String getLogicalSwitchModelKey() {
    Object ref = logicalSwitchModelKey_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs =
              (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        logicalSwitchModelKey_ = s;
      }
      return s;
    }
  }

  /**
   * <code>optional string logicalSwitchModelKey = 6;</code>
   */
  public ByteString
  getLogicalSwitchModelKeyBytes() {
    Object ref = logicalSwitchModelKey_;
    if (ref instanceof String) {
      ByteString b =
              ByteString.copyFromUtf8(
                      (String) ref);
      logicalSwitchModelKey_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int LOGICALSWITCHNAME_FIELD_NUMBER = 7;
  private volatile Object logicalSwitchName_;
  /**
   * <code>optional string logicalSwitchName = 7;</code>
   */
  public boolean hasLogicalSwitchName() {
    // Bit 0x40 marks field 7.
    return ((bitField0_ & 0x00000040) != 0);
  }
  /**
   * <code>optional string logicalSwitchName = 7;</code>
   */
  public String getLogicalSwitchName() {
    Object ref = logicalSwitchName_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs =
              (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        logicalSwitchName_ = s;
      }
      return s;
    }
  }

  /**
   * <code>optional string logicalSwitchName = 7;</code>
   */
  public ByteString
  getLogicalSwitchNameBytes() {
    Object ref = logicalSwitchName_;
    if (ref instanceof String) {
      ByteString b =
              ByteString.copyFromUtf8(
                      (String) ref);
      logicalSwitchName_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int CONNECTEDPORTMODELKEY_FIELD_NUMBER = 8;
  private volatile Object connectedPortModelKey_;
  /**
   * <code>optional string connectedPortModelKey = 8;</code>
   */
  public boolean hasConnectedPortModelKey() {
    // Bit 0x80 marks field 8.
    return ((bitField0_ & 0x00000080) != 0);
  }
  /**
   * <code>optional string connectedPortModelKey = 8;</code>
   */
  public String getConnectedPortModelKey() {
    Object ref = connectedPortModelKey_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs =
              (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        connectedPortModelKey_ = s;
      }
      return s;
    }
  }

  /**
   * <code>optional string connectedPortModelKey = 8;</code>
   */
  public ByteString
  getConnectedPortModelKeyBytes() {
    Object ref = connectedPortModelKey_;
    if (ref instanceof String) {
      ByteString b =
              ByteString.copyFromUtf8(
                      (String) ref);
      connectedPortModelKey_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int NETWORKTYPE_FIELD_NUMBER = 9;
  private int networkType_;
  /**
   * <code>optional .com.pelvanix.programs.veriflow.Port.NetworkType networkType = 9;</code>
   */
  public boolean hasNetworkType() {
    // Bit 0x100 marks field 9, the last bit whose position is the same in message and builder.
    return ((bitField0_ & 0x00000100) != 0);
  }
  /**
   * <code>optional .com.pelvanix.programs.veriflow.Port.NetworkType networkType = 9;</code>
   */
  public NetworkType getNetworkType() {
    // Falls back to OVERLAY (number 0) when networkType_ has no matching constant; an absent field
    // also reads as OVERLAY.
    @SuppressWarnings("deprecation")
    NetworkType result = NetworkType.valueOf(networkType_);
    return result == null ? NetworkType.OVERLAY : result;
  }

  public static final int ISOLATION_FIELD_NUMBER = 10;
  /**
   * In the paths shown this holds Collections.emptyList(), a list wrapped with unmodifiableList,
   * or the list built by the Builder's field builder.
   */
  private List<IsolationRange> isolation_;
  /**
   * <code>repeated .com.pelvanix.programs.veriflow.IsolationRange isolation = 10;</code>
   */
  public List<IsolationRange> getIsolationList() {
    // Returns the stored list itself, without copying or wrapping, so callers get the same object
    // on each call.
    return isolation_;
  }
  /**
   * <code>repeated .com.pelvanix.programs.veriflow.IsolationRange isolation = 10;</code>
   */
  public List<? extends IsolationRangeOrBuilder>
  getIsolationOrBuilderList() {
    // The same list, typed as the read-only interface view.
    return isolation_;
  }
  /**
   * <code>repeated .com.pelvanix.programs.veriflow.IsolationRange isolation = 10;</code>
   */
  public int getIsolationCount() {
    // There is no presence bit for this field, so the count is the only way to tell whether any
    // element was set; an empty list gives 0.
    return isolation_.size();
  }
  /**
   * <code>repeated .com.pelvanix.programs.veriflow.IsolationRange isolation = 10;</code>
   */
  public IsolationRange getIsolation(int index) {
    // Throws IndexOutOfBoundsException for an index outside 0 to count minus 1, as List.get does.
    return isolation_.get(index);
  }
  /**
   * <code>repeated .com.pelvanix.programs.veriflow.IsolationRange isolation = 10;</code>
   */
  public IsolationRangeOrBuilder getIsolationOrBuilder(
          int index) {
    return isolation_.get(index);
  }

  public static final int NEXTHOPDEVICENAME_FIELD_NUMBER = 11;
  private volatile Object nextHopDeviceName_;
  /**
   * <code>optional string nextHopDeviceName = 11;</code>
   */
  public boolean hasNextHopDeviceName() {
    // Field 11 uses bit 0x200 here but 0x400 in the Builder; buildPartial performs the shift.
    return ((bitField0_ & 0x00000200) != 0);
  }
  /**
   * <code>optional string nextHopDeviceName = 11;</code>
   */
  public String getNextHopDeviceName() {
    Object ref = nextHopDeviceName_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs =
              (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        nextHopDeviceName_ = s;
      }
      return s;
    }
  }

  /**
   * <code>optional string nextHopDeviceName = 11;</code>
   */
  public ByteString
  getNextHopDeviceNameBytes() {
    Object ref = nextHopDeviceName_;
    if (ref instanceof String) {
      ByteString b =
              ByteString.copyFromUtf8(
                      (String) ref);
      nextHopDeviceName_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int NEXTHOPDEVICEMODELKEY_FIELD_NUMBER = 12;
  private volatile Object nextHopDeviceModelKey_;
  /**
   * <code>optional string nextHopDeviceModelKey = 12;</code>
   */
  public boolean hasNextHopDeviceModelKey() {
    // Field 12: 0x400 here, 0x800 in the Builder.
    return ((bitField0_ & 0x00000400) != 0);
  }
  /**
   * <code>optional string nextHopDeviceModelKey = 12;</code>
   */
  public String getNextHopDeviceModelKey() {
    Object ref = nextHopDeviceModelKey_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs =
              (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        nextHopDeviceModelKey_ = s;
      }
      return s;
    }
  }

  /**
   * <code>optional string nextHopDeviceModelKey = 12;</code>
   */
  public ByteString
  getNextHopDeviceModelKeyBytes() {
    Object ref = nextHopDeviceModelKey_;
    if (ref instanceof String) {
      ByteString b =
              ByteString.copyFromUtf8(
                      (String) ref);
      nextHopDeviceModelKey_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int NEXTHOPINTERFACENAME_FIELD_NUMBER = 13;
  private volatile Object nextHopInterfaceName_;
  /**
   * <code>optional string nextHopInterfaceName = 13;</code>
   */
  public boolean hasNextHopInterfaceName() {
    // Field 13: 0x800 here, 0x1000 in the Builder.
    return ((bitField0_ & 0x00000800) != 0);
  }
  /**
   * <code>optional string nextHopInterfaceName = 13;</code>
   */
  public String getNextHopInterfaceName() {
    Object ref = nextHopInterfaceName_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs =
              (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        nextHopInterfaceName_ = s;
      }
      return s;
    }
  }

  /**
   * <code>optional string nextHopInterfaceName = 13;</code>
   */
  public ByteString
  getNextHopInterfaceNameBytes() {
    Object ref = nextHopInterfaceName_;
    if (ref instanceof String) {
      ByteString b =
              ByteString.copyFromUtf8(
                      (String) ref);
      nextHopInterfaceName_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int NEXTHOPINTERFACEMODELKEY_FIELD_NUMBER = 14;
  private volatile Object nextHopInterfaceModelKey_;
  /**
   * <code>optional string nextHopInterfaceModelKey = 14;</code>
   */
  public boolean hasNextHopInterfaceModelKey() {
    // Field 14: 0x1000 here, 0x2000 in the Builder.
    return ((bitField0_ & 0x00001000) != 0);
  }
  /**
   * <code>optional string nextHopInterfaceModelKey = 14;</code>
   */
  public String getNextHopInterfaceModelKey() {
    Object ref = nextHopInterfaceModelKey_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs =
              (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        nextHopInterfaceModelKey_ = s;
      }
      return s;
    }
  }

  /**
   * <code>optional string nextHopInterfaceModelKey = 14;</code>
   */
  public ByteString
  getNextHopInterfaceModelKeyBytes() {
    Object ref = nextHopInterfaceModelKey_;
    if (ref instanceof String) {
      ByteString b =
              ByteString.copyFromUtf8(
                      (String) ref);
      nextHopInterfaceModelKey_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int DEFAULTGATEWAYIP_FIELD_NUMBER = 15;
  private volatile Object defaultGatewayIP_;
  /**
   * {@code optional string defaultGatewayIP = 15;}
   */
  public boolean hasDefaultGatewayIP() {
    // Field 15: 0x2000 here, 0x4000 in the Builder.
    return ((bitField0_ & 0x00002000) != 0);
  }
  /**
   * {@code optional string defaultGatewayIP = 15;}
   */
  public String getDefaultGatewayIP() {
    Object ref = defaultGatewayIP_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs =
              (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        defaultGatewayIP_ = s;
      }
      return s;
    }
  }

  /**
   * {@code optional string defaultGatewayIP = 15;}
   */
  public ByteString
  getDefaultGatewayIPBytes() {
    Object ref = defaultGatewayIP_;
    if (ref instanceof String) {
      ByteString b =
              ByteString.copyFromUtf8(
                      (String) ref);
      defaultGatewayIP_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int DEFAULTGATEWAYMAC_FIELD_NUMBER = 16;
  private volatile Object defaultGatewayMac_;
  /**
   * {@code optional string defaultGatewayMac = 16;}
   */
  public boolean hasDefaultGatewayMac() {
    // Field 16: 0x4000 here, 0x8000 in the Builder.
    return ((bitField0_ & 0x00004000) != 0);
  }
  /**
   * {@code optional string defaultGatewayMac = 16;}
   */
  public String getDefaultGatewayMac() {
    Object ref = defaultGatewayMac_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs =
              (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        defaultGatewayMac_ = s;
      }
      return s;
    }
  }

  /**
   * {@code optional string defaultGatewayMac = 16;}
   */
  public ByteString
  getDefaultGatewayMacBytes() {
    Object ref = defaultGatewayMac_;
    if (ref instanceof String) {
      ByteString b =
              ByteString.copyFromUtf8(
                      (String) ref);
      defaultGatewayMac_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int ISACTIVE_FIELD_NUMBER = 17;
  /**
   * Defaults to true, so getIsActive returns true while hasIsActive is false.
   */
  private boolean isActive_;
  /**
   * <code>optional bool isActive = 17 [default = true];</code>
   */
  public boolean hasIsActive() {
    // Bit 0x8000 here corresponds to 0x10000 in the Builder.
    return ((bitField0_ & 0x00008000) != 0);
  }
  /**
   * <code>optional bool isActive = 17 [default = true];</code>
   */
  public boolean getIsActive() {
    // Returns the stored value whether or not the field is present, so an absent field reads as
    // true.
    return isActive_;
  }

  public static final int INBOUNDACLRULETABLEID_FIELD_NUMBER = 18;
  private volatile Object inboundAclRuleTableId_;
  /**
   * <code>optional string inboundAclRuleTableId = 18;</code>
   */
  public boolean hasInboundAclRuleTableId() {
    // Field 18: 0x10000 here, 0x20000 in the Builder.
    return ((bitField0_ & 0x00010000) != 0);
  }
  /**
   * <code>optional string inboundAclRuleTableId = 18;</code>
   */
  public String getInboundAclRuleTableId() {
    Object ref = inboundAclRuleTableId_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs =
              (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        inboundAclRuleTableId_ = s;
      }
      return s;
    }
  }

  /**
   * <code>optional string inboundAclRuleTableId = 18;</code>
   */
  public ByteString
  getInboundAclRuleTableIdBytes() {
    Object ref = inboundAclRuleTableId_;
    if (ref instanceof String) {
      ByteString b =
              ByteString.copyFromUtf8(
                      (String) ref);
      inboundAclRuleTableId_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int OUTBOUNDACLRULETABLEID_FIELD_NUMBER = 19;
  private volatile Object outboundAclRuleTableId_;
  /**
   * <code>optional string outboundAclRuleTableId = 19;</code>
   */
  public boolean hasOutboundAclRuleTableId() {
    // Field 19: 0x20000 here, 0x40000 in the Builder.
    return ((bitField0_ & 0x00020000) != 0);
  }
  /**
   * <code>optional string outboundAclRuleTableId = 19;</code>
   */
  public String getOutboundAclRuleTableId() {
    Object ref = outboundAclRuleTableId_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs =
              (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        outboundAclRuleTableId_ = s;
      }
      return s;
    }
  }

  /**
   * <code>optional string outboundAclRuleTableId = 19;</code>
   */
  public ByteString
  getOutboundAclRuleTableIdBytes() {
    Object ref = outboundAclRuleTableId_;
    if (ref instanceof String) {
      ByteString b =
              ByteString.copyFromUtf8(
                      (String) ref);
      outboundAclRuleTableId_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int ISLINKUP_FIELD_NUMBER = 20;
  /**
   * Defaults to true, like isActive_, so an absent field reads as true.
   */
  private boolean isLinkUp_;
  /**
   * <code>optional bool isLinkUp = 20 [default = true];</code>
   */
  public boolean hasIsLinkUp() {
    // Bit 0x40000 here corresponds to 0x80000 in the Builder.
    return ((bitField0_ & 0x00040000) != 0);
  }
  /**
   * <code>optional bool isLinkUp = 20 [default = true];</code>
   */
  public boolean getIsLinkUp() {
    return isLinkUp_;
  }

  public static final int CONTEXTMODELKEY_FIELD_NUMBER = 21;
  private volatile Object contextModelKey_;
  /**
   * <code>optional string contextModelKey = 21;</code>
   */
  public boolean hasContextModelKey() {
    // Field 21: 0x80000 here, 0x100000 in the Builder.
    return ((bitField0_ & 0x00080000) != 0);
  }
  /**
   * <code>optional string contextModelKey = 21;</code>
   */
  public String getContextModelKey() {
    Object ref = contextModelKey_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs =
              (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        contextModelKey_ = s;
      }
      return s;
    }
  }

  /**
   * <code>optional string contextModelKey = 21;</code>
   */
  public ByteString
  getContextModelKeyBytes() {
    Object ref = contextModelKey_;
    if (ref instanceof String) {
      ByteString b =
              ByteString.copyFromUtf8(
                      (String) ref);
      contextModelKey_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int IGNOREUPLINKMACENTRY_FIELD_NUMBER = 22;
  /**
   * Unlike the other two booleans this one has no initializer, so it stays false unless parsed or
   * built with its bit set.
   */
  private boolean ignoreUplinkMacEntry_;
  /**
   * <code>optional bool ignoreUplinkMacEntry = 22;</code>
   */
  public boolean hasIgnoreUplinkMacEntry() {
    // Bit 0x100000 here corresponds to 0x200000 in the Builder.
    return ((bitField0_ & 0x00100000) != 0);
  }
  /**
   * <code>optional bool ignoreUplinkMacEntry = 22;</code>
   */
  public boolean getIgnoreUplinkMacEntry() {
    return ignoreUplinkMacEntry_;
  }

  /**
   * Cache of the initialization check: -1 means not yet computed, 1 true, 0 false.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // No field is required and the isolation elements are not checked, so the result is true and
    // is cached straight away; nothing shown assigns 0.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
          throws java.io.IOException {
    // Fields go out in ascending field number, each guarded by its presence bit, so a default that
    // was never set is not written. writeString accepts either the String or the ByteString form
    // held in the field.
    if (((bitField0_ & 0x00000001) != 0)) {
      GeneratedMessageV3.writeString(output, 1, modelKey_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      GeneratedMessageV3.writeString(output, 2, name_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      GeneratedMessageV3.writeString(output, 3, networkAddress_);
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      GeneratedMessageV3.writeString(output, 4, hardwareAddress_);
    }
    if (((bitField0_ & 0x00000010) != 0)) {
      // Writes the raw stored number as a varint under field 5.
      output.writeEnum(5, type_);
    }
    if (((bitField0_ & 0x00000020) != 0)) {
      GeneratedMessageV3.writeString(output, 6, logicalSwitchModelKey_);
    }
    if (((bitField0_ & 0x00000040) != 0)) {
      GeneratedMessageV3.writeString(output, 7, logicalSwitchName_);
    }
    if (((bitField0_ & 0x00000080) != 0)) {
      GeneratedMessageV3.writeString(output, 8, connectedPortModelKey_);
    }
    if (((bitField0_ & 0x00000100) != 0)) {
      output.writeEnum(9, networkType_);
    }
    // Written between field 9 and field 11 to keep ascending order. Each element becomes its own
    // field-10 record, and an empty list writes nothing.
    for (int i = 0; i < isolation_.size(); i++) {
      output.writeMessage(10, isolation_.get(i));
    }
    if (((bitField0_ & 0x00000200) != 0)) {
      GeneratedMessageV3.writeString(output, 11, nextHopDeviceName_);
    }
    if (((bitField0_ & 0x00000400) != 0)) {
      GeneratedMessageV3.writeString(output, 12, nextHopDeviceModelKey_);
    }
    if (((bitField0_ & 0x00000800) != 0)) {
      GeneratedMessageV3.writeString(output, 13, nextHopInterfaceName_);
    }
    if (((bitField0_ & 0x00001000) != 0)) {
      GeneratedMessageV3.writeString(output, 14, nextHopInterfaceModelKey_);
    }
    if (((bitField0_ & 0x00002000) != 0)) {
      GeneratedMessageV3.writeString(output, 15, defaultGatewayIP_);
    }
    if (((bitField0_ & 0x00004000) != 0)) {
      GeneratedMessageV3.writeString(output, 16, defaultGatewayMac_);
    }
    if (((bitField0_ & 0x00008000) != 0)) {
      output.writeBool(17, isActive_);
    }
    if (((bitField0_ & 0x00010000) != 0)) {
      GeneratedMessageV3.writeString(output, 18, inboundAclRuleTableId_);
    }
    if (((bitField0_ & 0x00020000) != 0)) {
      GeneratedMessageV3.writeString(output, 19, outboundAclRuleTableId_);
    }
    if (((bitField0_ & 0x00040000) != 0)) {
      output.writeBool(20, isLinkUp_);
    }
    if (((bitField0_ & 0x00080000) != 0)) {
      GeneratedMessageV3.writeString(output, 21, contextModelKey_);
    }
    if (((bitField0_ & 0x00100000) != 0)) {
      output.writeBool(22, ignoreUplinkMacEntry_);
    }
    // Unknown fields, including unrecognised enum numbers, are appended last, so a round trip
    // keeps them although they may move after the known fields.
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize is -1 until the first call, and since the message is immutable the size is
    // computed once. The checks below must match writeTo exactly, or any length prefix built from
    // this size would be wrong.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      // computeStringSize counts tag, length prefix and bytes; a 5-byte ASCII modelKey costs 1 + 1
      // + 5 = 7 bytes.
      size += GeneratedMessageV3.computeStringSize(1, modelKey_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += GeneratedMessageV3.computeStringSize(2, name_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      size += GeneratedMessageV3.computeStringSize(3, networkAddress_);
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      size += GeneratedMessageV3.computeStringSize(4, hardwareAddress_);
    }
    if (((bitField0_ & 0x00000010) != 0)) {
      // An enum costs its tag plus the varint of the raw number; a type of 3 costs 1 + 1 = 2
      // bytes.
      size += CodedOutputStream
              .computeEnumSize(5, type_);
    }
    if (((bitField0_ & 0x00000020) != 0)) {
      size += GeneratedMessageV3.computeStringSize(6, logicalSwitchModelKey_);
    }
    if (((bitField0_ & 0x00000040) != 0)) {
      size += GeneratedMessageV3.computeStringSize(7, logicalSwitchName_);
    }
    if (((bitField0_ & 0x00000080) != 0)) {
      size += GeneratedMessageV3.computeStringSize(8, connectedPortModelKey_);
    }
    if (((bitField0_ & 0x00000100) != 0)) {
      size += CodedOutputStream
              .computeEnumSize(9, networkType_);
    }
    for (int i = 0; i < isolation_.size(); i++) {
      // computeMessageSize adds the nested element's own size plus its tag and length prefix, once
      // per element.
      size += CodedOutputStream
              .computeMessageSize(10, isolation_.get(i));
    }
    if (((bitField0_ & 0x00000200) != 0)) {
      size += GeneratedMessageV3.computeStringSize(11, nextHopDeviceName_);
    }
    if (((bitField0_ & 0x00000400) != 0)) {
      size += GeneratedMessageV3.computeStringSize(12, nextHopDeviceModelKey_);
    }
    if (((bitField0_ & 0x00000800) != 0)) {
      size += GeneratedMessageV3.computeStringSize(13, nextHopInterfaceName_);
    }
    if (((bitField0_ & 0x00001000) != 0)) {
      size += GeneratedMessageV3.computeStringSize(14, nextHopInterfaceModelKey_);
    }
    if (((bitField0_ & 0x00002000) != 0)) {
      size += GeneratedMessageV3.computeStringSize(15, defaultGatewayIP_);
    }
    if (((bitField0_ & 0x00004000) != 0)) {
      size += GeneratedMessageV3.computeStringSize(16, defaultGatewayMac_);
    }
    if (((bitField0_ & 0x00008000) != 0)) {
      // A bool is a one-byte varint after its tag; field 17's tag 136 is above 127 and needs two
      // varint bytes, so the entry costs 3.
      size += CodedOutputStream
              .computeBoolSize(17, isActive_);
    }
    if (((bitField0_ & 0x00010000) != 0)) {
      size += GeneratedMessageV3.computeStringSize(18, inboundAclRuleTableId_);
    }
    if (((bitField0_ & 0x00020000) != 0)) {
      size += GeneratedMessageV3.computeStringSize(19, outboundAclRuleTableId_);
    }
    if (((bitField0_ & 0x00040000) != 0)) {
      size += CodedOutputStream
              .computeBoolSize(20, isLinkUp_);
    }
    if (((bitField0_ & 0x00080000) != 0)) {
      size += GeneratedMessageV3.computeStringSize(21, contextModelKey_);
    }
    if (((bitField0_ & 0x00100000) != 0)) {
      size += CodedOutputStream
              .computeBoolSize(22, ignoreUplinkMacEntry_);
    }
    // Unknown fields are counted as well, matching the last step of writeTo.
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    // Identity shortcut; a message always equals itself.
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof Port)) {
      // A non-Port argument goes to the base class comparison rather than returning false
      // directly.
      return super.equals(obj);
    }
    Port other = (Port) obj;

    // Presence is compared before value, so an absent name and a name set explicitly to the empty
    // string make two messages unequal.
    if (hasModelKey() != other.hasModelKey()) return false;
    if (hasModelKey()) {
      // Compares decoded strings, so the same text held as String in one message and ByteString in
      // the other still matches; the call may also cache the decoded form in either message.
      if (!getModelKey()
              .equals(other.getModelKey())) return false;
    }
    if (hasName() != other.hasName()) return false;
    if (hasName()) {
      if (!getName()
              .equals(other.getName())) return false;
    }
    if (hasNetworkAddress() != other.hasNetworkAddress()) return false;
    if (hasNetworkAddress()) {
      if (!getNetworkAddress()
              .equals(other.getNetworkAddress())) return false;
    }
    if (hasHardwareAddress() != other.hasHardwareAddress()) return false;
    if (hasHardwareAddress()) {
      if (!getHardwareAddress()
              .equals(other.getHardwareAddress())) return false;
    }
    if (hasType() != other.hasType()) return false;
    if (hasType()) {
      // Enums compare the raw stored numbers rather than the constants.
      if (type_ != other.type_) return false;
    }
    if (hasLogicalSwitchModelKey() != other.hasLogicalSwitchModelKey()) return false;
    if (hasLogicalSwitchModelKey()) {
      if (!getLogicalSwitchModelKey()
              .equals(other.getLogicalSwitchModelKey())) return false;
    }
    if (hasLogicalSwitchName() != other.hasLogicalSwitchName()) return false;
    if (hasLogicalSwitchName()) {
      if (!getLogicalSwitchName()
              .equals(other.getLogicalSwitchName())) return false;
    }
    if (hasConnectedPortModelKey() != other.hasConnectedPortModelKey()) return false;
    if (hasConnectedPortModelKey()) {
      if (!getConnectedPortModelKey()
              .equals(other.getConnectedPortModelKey())) return false;
    }
    if (hasNetworkType() != other.hasNetworkType()) return false;
    if (hasNetworkType()) {
      if (networkType_ != other.networkType_) return false;
    }
    // List equality, element by element in order; an empty list equals an empty list whichever
    // implementation holds it.
    if (!getIsolationList()
            .equals(other.getIsolationList())) return false;
    if (hasNextHopDeviceName() != other.hasNextHopDeviceName()) return false;
    if (hasNextHopDeviceName()) {
      if (!getNextHopDeviceName()
              .equals(other.getNextHopDeviceName())) return false;
    }
    if (hasNextHopDeviceModelKey() != other.hasNextHopDeviceModelKey()) return false;
    if (hasNextHopDeviceModelKey()) {
      if (!getNextHopDeviceModelKey()
              .equals(other.getNextHopDeviceModelKey())) return false;
    }
    if (hasNextHopInterfaceName() != other.hasNextHopInterfaceName()) return false;
    if (hasNextHopInterfaceName()) {
      if (!getNextHopInterfaceName()
              .equals(other.getNextHopInterfaceName())) return false;
    }
    if (hasNextHopInterfaceModelKey() != other.hasNextHopInterfaceModelKey()) return false;
    if (hasNextHopInterfaceModelKey()) {
      if (!getNextHopInterfaceModelKey()
              .equals(other.getNextHopInterfaceModelKey())) return false;
    }
    if (hasDefaultGatewayIP() != other.hasDefaultGatewayIP()) return false;
    if (hasDefaultGatewayIP()) {
      if (!getDefaultGatewayIP()
              .equals(other.getDefaultGatewayIP())) return false;
    }
    if (hasDefaultGatewayMac() != other.hasDefaultGatewayMac()) return false;
    if (hasDefaultGatewayMac()) {
      if (!getDefaultGatewayMac()
              .equals(other.getDefaultGatewayMac())) return false;
    }
    if (hasIsActive() != other.hasIsActive()) return false;
    if (hasIsActive()) {
      // Booleans are compared only when both sides have the field present.
      if (getIsActive()
              != other.getIsActive()) return false;
    }
    if (hasInboundAclRuleTableId() != other.hasInboundAclRuleTableId()) return false;
    if (hasInboundAclRuleTableId()) {
      if (!getInboundAclRuleTableId()
              .equals(other.getInboundAclRuleTableId())) return false;
    }
    if (hasOutboundAclRuleTableId() != other.hasOutboundAclRuleTableId()) return false;
    if (hasOutboundAclRuleTableId()) {
      if (!getOutboundAclRuleTableId()
              .equals(other.getOutboundAclRuleTableId())) return false;
    }
    if (hasIsLinkUp() != other.hasIsLinkUp()) return false;
    if (hasIsLinkUp()) {
      if (getIsLinkUp()
              != other.getIsLinkUp()) return false;
    }
    if (hasContextModelKey() != other.hasContextModelKey()) return false;
    if (hasContextModelKey()) {
      if (!getContextModelKey()
              .equals(other.getContextModelKey())) return false;
    }
    if (hasIgnoreUplinkMacEntry() != other.hasIgnoreUplinkMacEntry()) return false;
    if (hasIgnoreUplinkMacEntry()) {
      if (getIgnoreUplinkMacEntry()
              != other.getIgnoreUplinkMacEntry()) return false;
    }
    // Unknown fields take part, so two messages that differ only in an unrecognised enum number
    // are unequal.
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 means not yet computed; if the mixed result happens to be 0 it is recomputed on each call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // Starts from the descriptor's hash, so the hash depends on the message type as well as on its
    // fields.
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasModelKey()) {
      // Each present field mixes in its number and then its value: with running hash h and
      // modelKey present, the result is 53 * (37 * h + 1) + modelKey's hash, all in wrapping int
      // arithmetic.
      hash = (37 * hash) + MODELKEY_FIELD_NUMBER;
      hash = (53 * hash) + getModelKey().hashCode();
    }
    if (hasName()) {
      hash = (37 * hash) + NAME_FIELD_NUMBER;
      hash = (53 * hash) + getName().hashCode();
    }
    if (hasNetworkAddress()) {
      hash = (37 * hash) + NETWORKADDRESS_FIELD_NUMBER;
      hash = (53 * hash) + getNetworkAddress().hashCode();
    }
    if (hasHardwareAddress()) {
      hash = (37 * hash) + HARDWAREADDRESS_FIELD_NUMBER;
      hash = (53 * hash) + getHardwareAddress().hashCode();
    }
    if (hasType()) {
      hash = (37 * hash) + TYPE_FIELD_NUMBER;
      // Enums contribute their raw number, consistent with equals comparing type_ directly.
      hash = (53 * hash) + type_;
    }
    if (hasLogicalSwitchModelKey()) {
      hash = (37 * hash) + LOGICALSWITCHMODELKEY_FIELD_NUMBER;
      hash = (53 * hash) + getLogicalSwitchModelKey().hashCode();
    }
    if (hasLogicalSwitchName()) {
      hash = (37 * hash) + LOGICALSWITCHNAME_FIELD_NUMBER;
      hash = (53 * hash) + getLogicalSwitchName().hashCode();
    }
    if (hasConnectedPortModelKey()) {
      hash = (37 * hash) + CONNECTEDPORTMODELKEY_FIELD_NUMBER;
      hash = (53 * hash) + getConnectedPortModelKey().hashCode();
    }
    if (hasNetworkType()) {
      hash = (37 * hash) + NETWORKTYPE_FIELD_NUMBER;
      hash = (53 * hash) + networkType_;
    }
    // The list has no presence bit, so it contributes only when non-empty, consistent with equals
    // treating any two empty lists as equal.
    if (getIsolationCount() > 0) {
      hash = (37 * hash) + ISOLATION_FIELD_NUMBER;
      hash = (53 * hash) + getIsolationList().hashCode();
    }
    if (hasNextHopDeviceName()) {
      hash = (37 * hash) + NEXTHOPDEVICENAME_FIELD_NUMBER;
      hash = (53 * hash) + getNextHopDeviceName().hashCode();
    }
    if (hasNextHopDeviceModelKey()) {
      hash = (37 * hash) + NEXTHOPDEVICEMODELKEY_FIELD_NUMBER;
      hash = (53 * hash) + getNextHopDeviceModelKey().hashCode();
    }
    if (hasNextHopInterfaceName()) {
      hash = (37 * hash) + NEXTHOPINTERFACENAME_FIELD_NUMBER;
      hash = (53 * hash) + getNextHopInterfaceName().hashCode();
    }
    if (hasNextHopInterfaceModelKey()) {
      hash = (37 * hash) + NEXTHOPINTERFACEMODELKEY_FIELD_NUMBER;
      hash = (53 * hash) + getNextHopInterfaceModelKey().hashCode();
    }
    if (hasDefaultGatewayIP()) {
      hash = (37 * hash) + DEFAULTGATEWAYIP_FIELD_NUMBER;
      hash = (53 * hash) + getDefaultGatewayIP().hashCode();
    }
    if (hasDefaultGatewayMac()) {
      hash = (37 * hash) + DEFAULTGATEWAYMAC_FIELD_NUMBER;
      hash = (53 * hash) + getDefaultGatewayMac().hashCode();
    }
    if (hasIsActive()) {
      hash = (37 * hash) + ISACTIVE_FIELD_NUMBER;
      // Internal.hashBoolean turns the boolean into an int in the same way Boolean.hashCode does.
      hash = (53 * hash) + Internal.hashBoolean(
              getIsActive());
    }
    if (hasInboundAclRuleTableId()) {
      hash = (37 * hash) + INBOUNDACLRULETABLEID_FIELD_NUMBER;
      hash = (53 * hash) + getInboundAclRuleTableId().hashCode();
    }
    if (hasOutboundAclRuleTableId()) {
      hash = (37 * hash) + OUTBOUNDACLRULETABLEID_FIELD_NUMBER;
      hash = (53 * hash) + getOutboundAclRuleTableId().hashCode();
    }
    if (hasIsLinkUp()) {
      hash = (37 * hash) + ISLINKUP_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashBoolean(
              getIsLinkUp());
    }
    if (hasContextModelKey()) {
      hash = (37 * hash) + CONTEXTMODELKEY_FIELD_NUMBER;
      hash = (53 * hash) + getContextModelKey().hashCode();
    }
    if (hasIgnoreUplinkMacEntry()) {
      hash = (37 * hash) + IGNOREUPLINKMACENTRY_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashBoolean(
              getIgnoreUplinkMacEntry());
    }
    // Unknown fields are mixed in last, consistent with equals comparing them.
    hash = (29 * hash) + unknownFields.hashCode();
    // Caches the result; the message cannot change afterwards, so the cache stays valid.
    memoizedHashCode = hash;
    return hash;
  }

  public static Port parseFrom(
          ByteBuffer data)
          throws InvalidProtocolBufferException {
    // Every parseFrom overload goes through PARSER, which runs the parsing constructor; a
    // malformed input surfaces as InvalidProtocolBufferException.
    return PARSER.parseFrom(data);
  }
  public static Port parseFrom(
          ByteBuffer data,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static Port parseFrom(
          ByteString data)
          throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static Port parseFrom(
          ByteString data,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static Port parseFrom(byte[] data)
          throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static Port parseFrom(
          byte[] data,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static Port parseFrom(InputStream input)
          throws IOException {
    // The InputStream forms go through parseWithIOException, so a plain I/O error reaches the
    // caller as IOException rather than wrapped.
    return GeneratedMessageV3
            .parseWithIOException(PARSER, input);
  }
  public static Port parseFrom(
          InputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
    return GeneratedMessageV3
            .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static Port parseDelimitedFrom(InputStream input)
          throws IOException {
    // Reads a varint length prefix first and parses only that many bytes, so several messages can
    // be read one after another from one stream.
    return GeneratedMessageV3
            .parseDelimitedWithIOException(PARSER, input);
  }
  public static Port parseDelimitedFrom(
          InputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
    return GeneratedMessageV3
            .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static Port parseFrom(
          CodedInputStream input)
          throws IOException {
    // Same as the InputStream form but reads from an existing CodedInputStream, leaving any bytes
    // after this message in the stream.
    return GeneratedMessageV3
            .parseWithIOException(PARSER, input);
  }
  public static Port parseFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
    return GeneratedMessageV3
            .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // DEFAULT_INSTANCE.toBuilder() takes the identity branch in toBuilder, so a new builder starts
    // empty without a merge.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(Port prototype) {
    // Copies a prototype by merging it into a fresh builder; only fields present in the prototype
    // are copied.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // Merging the default instance would copy nothing, so that case just returns an empty builder.
    return this == DEFAULT_INSTANCE
            ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
          BuilderParent parent) {
    // The parent lets this builder notify an enclosing builder when it changes.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code com.pelvanix.programs.veriflow.Port}
   */
  public static final class Builder extends
          GeneratedMessageV3.Builder<Builder> implements
          // @@protoc_insertion_point(builder_implements:com.pelvanix.programs.veriflow.Port)
          PortOrBuilder {
    public static final Descriptors.Descriptor
    getDescriptor() {
      // Same descriptor object as Port.getDescriptor().
      return GenericVfNsxtModel.internal_static_com_pelvanix_programs_veriflow_Port_descriptor;
    }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
      // Same accessor table as the message uses, so reflective access resolves to this Builder's
      // setters and clearers.
      return GenericVfNsxtModel.internal_static_com_pelvanix_programs_veriflow_Port_fieldAccessorTable
              .ensureFieldAccessorsInitialized(
                      Port.class, Port.Builder.class);
    }

    // Construct using Port.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      // When the library's alwaysUseFieldBuilders flag is on, the isolation field starts in
      // nested-builder mode; otherwise it stays a plain list until a nested builder is asked for.
      if (Port.alwaysUseFieldBuilders) {
        getIsolationFieldBuilder();
      }
    }
    @Override
    public Builder clear() {
      // Resets every field to its declared default and clears its Builder-layout bit; isActive_
      // and isLinkUp_ return to true, not false.
      super.clear();
      modelKey_ = "";
      bitField0_ = (bitField0_ & ~0x00000001);
      name_ = "";
      bitField0_ = (bitField0_ & ~0x00000002);
      networkAddress_ = "";
      bitField0_ = (bitField0_ & ~0x00000004);
      hardwareAddress_ = "";
      bitField0_ = (bitField0_ & ~0x00000008);
      type_ = 0;
      bitField0_ = (bitField0_ & ~0x00000010);
      logicalSwitchModelKey_ = "";
      bitField0_ = (bitField0_ & ~0x00000020);
      logicalSwitchName_ = "";
      bitField0_ = (bitField0_ & ~0x00000040);
      connectedPortModelKey_ = "";
      bitField0_ = (bitField0_ & ~0x00000080);
      networkType_ = 0;
      bitField0_ = (bitField0_ & ~0x00000100);
      // In plain-list mode the list is replaced by the shared empty list and ownership bit 0x200
      // is dropped; in nested-builder mode the field builder empties itself.
      if (isolationBuilder_ == null) {
        isolation_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000200);
      } else {
        isolationBuilder_.clear();
      }
      nextHopDeviceName_ = "";
      bitField0_ = (bitField0_ & ~0x00000400);
      nextHopDeviceModelKey_ = "";
      bitField0_ = (bitField0_ & ~0x00000800);
      nextHopInterfaceName_ = "";
      bitField0_ = (bitField0_ & ~0x00001000);
      nextHopInterfaceModelKey_ = "";
      bitField0_ = (bitField0_ & ~0x00002000);
      defaultGatewayIP_ = "";
      bitField0_ = (bitField0_ & ~0x00004000);
      defaultGatewayMac_ = "";
      bitField0_ = (bitField0_ & ~0x00008000);
      // Builder bit 0x10000 for field 17, one place above the message's 0x8000.
      isActive_ = true;
      bitField0_ = (bitField0_ & ~0x00010000);
      inboundAclRuleTableId_ = "";
      bitField0_ = (bitField0_ & ~0x00020000);
      outboundAclRuleTableId_ = "";
      bitField0_ = (bitField0_ & ~0x00040000);
      isLinkUp_ = true;
      bitField0_ = (bitField0_ & ~0x00080000);
      contextModelKey_ = "";
      bitField0_ = (bitField0_ & ~0x00100000);
      // ignoreUplinkMacEntry is the last field, at Builder bit 0x200000.
      ignoreUplinkMacEntry_ = false;
      bitField0_ = (bitField0_ & ~0x00200000);
      return this;
    }

    @Override
    public Descriptors.Descriptor
    getDescriptorForType() {
      return GenericVfNsxtModel.internal_static_com_pelvanix_programs_veriflow_Port_descriptor;
    }

    @Override
    public Port getDefaultInstanceForType() {
      return Port.getDefaultInstance();
    }

    @Override
    public Port build() {
      // Runs buildPartial and then the initialization check, which for Port as shown always
      // passes.
      Port result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public Port buildPartial() {
      // Copies every value whether present or not, then builds the message's bit set separately.
      // Bits for fields 1 to 9 carry over unchanged, while bits for fields 11 to 22 shift down one
      // place because the message has no isolation bit; for example Builder bit 0x400 for field 11
      // becomes 0x200.
      Port result = new Port(this);
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        // Fields 1 to 9 keep the same mask in both layouts.
        to_bitField0_ |= 0x00000001;
      }
      result.modelKey_ = modelKey_;
      if (((from_bitField0_ & 0x00000002) != 0)) {
        to_bitField0_ |= 0x00000002;
      }
      result.name_ = name_;
      if (((from_bitField0_ & 0x00000004) != 0)) {
        to_bitField0_ |= 0x00000004;
      }
      result.networkAddress_ = networkAddress_;
      if (((from_bitField0_ & 0x00000008) != 0)) {
        to_bitField0_ |= 0x00000008;
      }
      result.hardwareAddress_ = hardwareAddress_;
      if (((from_bitField0_ & 0x00000010) != 0)) {
        to_bitField0_ |= 0x00000010;
      }
      result.type_ = type_;
      if (((from_bitField0_ & 0x00000020) != 0)) {
        to_bitField0_ |= 0x00000020;
      }
      result.logicalSwitchModelKey_ = logicalSwitchModelKey_;
      if (((from_bitField0_ & 0x00000040) != 0)) {
        to_bitField0_ |= 0x00000040;
      }
      result.logicalSwitchName_ = logicalSwitchName_;
      if (((from_bitField0_ & 0x00000080) != 0)) {
        to_bitField0_ |= 0x00000080;
      }
      result.connectedPortModelKey_ = connectedPortModelKey_;
      if (((from_bitField0_ & 0x00000100) != 0)) {
        to_bitField0_ |= 0x00000100;
      }
      result.networkType_ = networkType_;
      if (isolationBuilder_ == null) {
        // Freezes the list and gives up ownership, so message and builder share one read-only
        // list; a later add on this builder copies it first in ensureIsolationIsMutable, leaving
        // the built message unchanged.
        if (((bitField0_ & 0x00000200) != 0)) {
          isolation_ = java.util.Collections.unmodifiableList(isolation_);
          bitField0_ = (bitField0_ & ~0x00000200);
        }
        result.isolation_ = isolation_;
      } else {
        // In nested-builder mode the field builder supplies the list instead.
        result.isolation_ = isolationBuilder_.build();
      }
      if (((from_bitField0_ & 0x00000400) != 0)) {
        // Builder bit 0x400 becomes message bit 0x200 for field 11; each following field shifts
        // the same way.
        to_bitField0_ |= 0x00000200;
      }
      result.nextHopDeviceName_ = nextHopDeviceName_;
      if (((from_bitField0_ & 0x00000800) != 0)) {
        to_bitField0_ |= 0x00000400;
      }
      result.nextHopDeviceModelKey_ = nextHopDeviceModelKey_;
      if (((from_bitField0_ & 0x00001000) != 0)) {
        to_bitField0_ |= 0x00000800;
      }
      result.nextHopInterfaceName_ = nextHopInterfaceName_;
      if (((from_bitField0_ & 0x00002000) != 0)) {
        to_bitField0_ |= 0x00001000;
      }
      result.nextHopInterfaceModelKey_ = nextHopInterfaceModelKey_;
      if (((from_bitField0_ & 0x00004000) != 0)) {
        to_bitField0_ |= 0x00002000;
      }
      result.defaultGatewayIP_ = defaultGatewayIP_;
      if (((from_bitField0_ & 0x00008000) != 0)) {
        to_bitField0_ |= 0x00004000;
      }
      result.defaultGatewayMac_ = defaultGatewayMac_;
      if (((from_bitField0_ & 0x00010000) != 0)) {
        to_bitField0_ |= 0x00008000;
      }
      result.isActive_ = isActive_;
      if (((from_bitField0_ & 0x00020000) != 0)) {
        to_bitField0_ |= 0x00010000;
      }
      result.inboundAclRuleTableId_ = inboundAclRuleTableId_;
      if (((from_bitField0_ & 0x00040000) != 0)) {
        to_bitField0_ |= 0x00020000;
      }
      result.outboundAclRuleTableId_ = outboundAclRuleTableId_;
      if (((from_bitField0_ & 0x00080000) != 0)) {
        to_bitField0_ |= 0x00040000;
      }
      result.isLinkUp_ = isLinkUp_;
      if (((from_bitField0_ & 0x00100000) != 0)) {
        to_bitField0_ |= 0x00080000;
      }
      result.contextModelKey_ = contextModelKey_;
      // Unlike the other fields, this value is copied only when its bit is set; otherwise the
      // message keeps Java's default false.
      if (((from_bitField0_ & 0x00200000) != 0)) {
        result.ignoreUplinkMacEntry_ = ignoreUplinkMacEntry_;
        to_bitField0_ |= 0x00100000;
      }
      // Assigns all the message's presence bits at once after every value has been copied.
      result.bitField0_ = to_bitField0_;
      onBuilt();
      return result;
    }

    @Override
    public Builder clone() {
      // Narrows the return type; the base class does the copying.
      return super.clone();
    }
    @Override
    public Builder setField(
            Descriptors.FieldDescriptor field,
            Object value) {
      // The reflective setters here defer to the base class, which reaches the typed accessors
      // through the field accessor table; overriding only narrows the return type to Builder for
      // chaining.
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
      // Dispatches to the typed merge when the argument is a Port; any other Message is merged
      // field by field by the base class using descriptors.
      if (other instanceof Port) {
        return mergeFrom((Port)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(Port other) {
      // Identity check: merging the shared default instance changes nothing and skips onChanged.
      if (other == Port.getDefaultInstance()) return this;
      if (other.hasModelKey()) {
        bitField0_ |= 0x00000001;
        // Copies the reference as held, String or ByteString; both are immutable, so the two
        // objects can share it.
        modelKey_ = other.modelKey_;
        onChanged();
      }
      if (other.hasName()) {
        bitField0_ |= 0x00000002;
        name_ = other.name_;
        onChanged();
      }
      if (other.hasNetworkAddress()) {
        bitField0_ |= 0x00000004;
        networkAddress_ = other.networkAddress_;
        onChanged();
      }
      if (other.hasHardwareAddress()) {
        bitField0_ |= 0x00000008;
        hardwareAddress_ = other.hardwareAddress_;
        onChanged();
      }
      if (other.hasType()) {
        // Enums go through the setter. In the paths shown, other's presence bit is set only for
        // recognised numbers, so getType returns the stored value and not the fallback.
        setType(other.getType());
      }
      if (other.hasLogicalSwitchModelKey()) {
        bitField0_ |= 0x00000020;
        logicalSwitchModelKey_ = other.logicalSwitchModelKey_;
        onChanged();
      }
      if (other.hasLogicalSwitchName()) {
        bitField0_ |= 0x00000040;
        logicalSwitchName_ = other.logicalSwitchName_;
        onChanged();
      }
      if (other.hasConnectedPortModelKey()) {
        bitField0_ |= 0x00000080;
        connectedPortModelKey_ = other.connectedPortModelKey_;
        onChanged();
      }
      if (other.hasNetworkType()) {
        setNetworkType(other.getNetworkType());
      }
      if (isolationBuilder_ == null) {
        // An empty source list adds nothing and does not mark the builder changed.
        if (!other.isolation_.isEmpty()) {
          if (isolation_.isEmpty()) {
            // When this builder's list is empty, other's read-only list is adopted without copying
            // and the ownership bit is cleared, so the next edit copies it first.
            isolation_ = other.isolation_;
            bitField0_ = (bitField0_ & ~0x00000200);
          } else {
            // Otherwise the list is copied if this builder does not own it, and other's elements
            // are appended after the existing ones.
            ensureIsolationIsMutable();
            isolation_.addAll(other.isolation_);
          }
          onChanged();
        }
      } else {
        if (!other.isolation_.isEmpty()) {
          if (isolationBuilder_.isEmpty()) {
            // An empty nested builder is discarded and replaced by other's list, so merging into a
            // fresh builder does not wrap each element; it is recreated straight away only when
            // alwaysUseFieldBuilders is on.
            isolationBuilder_.dispose();
            isolationBuilder_ = null;
            isolation_ = other.isolation_;
            bitField0_ = (bitField0_ & ~0x00000200);
            isolationBuilder_ =
                    Port.alwaysUseFieldBuilders ?
                            getIsolationFieldBuilder() : null;
          } else {
            // Appends other's elements after those already held by the nested builder.
            isolationBuilder_.addAllMessages(other.isolation_);
          }
        }
      }
      if (other.hasNextHopDeviceName()) {
        bitField0_ |= 0x00000400;
        nextHopDeviceName_ = other.nextHopDeviceName_;
        onChanged();
      }
      if (other.hasNextHopDeviceModelKey()) {
        bitField0_ |= 0x00000800;
        nextHopDeviceModelKey_ = other.nextHopDeviceModelKey_;
        onChanged();
      }
      if (other.hasNextHopInterfaceName()) {
        bitField0_ |= 0x00001000;
        nextHopInterfaceName_ = other.nextHopInterfaceName_;
        onChanged();
      }
      if (other.hasNextHopInterfaceModelKey()) {
        bitField0_ |= 0x00002000;
        nextHopInterfaceModelKey_ = other.nextHopInterfaceModelKey_;
        onChanged();
      }
      if (other.hasDefaultGatewayIP()) {
        bitField0_ |= 0x00004000;
        defaultGatewayIP_ = other.defaultGatewayIP_;
        onChanged();
      }
      if (other.hasDefaultGatewayMac()) {
        bitField0_ |= 0x00008000;
        defaultGatewayMac_ = other.defaultGatewayMac_;
        onChanged();
      }
      if (other.hasIsActive()) {
        // isActive is copied only when present in other, so other's default true does not
        // overwrite a false set here.
        setIsActive(other.getIsActive());
      }
      if (other.hasInboundAclRuleTableId()) {
        bitField0_ |= 0x00020000;
        inboundAclRuleTableId_ = other.inboundAclRuleTableId_;
        onChanged();
      }
      if (other.hasOutboundAclRuleTableId()) {
        bitField0_ |= 0x00040000;
        outboundAclRuleTableId_ = other.outboundAclRuleTableId_;
        onChanged();
      }
      if (other.hasIsLinkUp()) {
        setIsLinkUp(other.getIsLinkUp());
      }
      if (other.hasContextModelKey()) {
        bitField0_ |= 0x00100000;
        contextModelKey_ = other.contextModelKey_;
        onChanged();
      }
      if (other.hasIgnoreUplinkMacEntry()) {
        setIgnoreUplinkMacEntry(other.getIgnoreUplinkMacEntry());
      }
      // Unknown fields from other are merged in after the known ones.
      mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      // Port has no required fields, so the builder reports itself initialized whatever its state.
      return true;
    }

    @Override
    public Builder mergeFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
      Port parsedMessage = null;
      try {
        // Parses a whole message first and then merges it, so fields from the stream overwrite or
        // append to this builder's state exactly as mergeFrom(Port) does.
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // On a parse error the partial message carried by the exception is merged in the finally
        // block before the error is rethrown, so whatever was read before the failure still lands
        // in the builder.
        parsedMessage = (Port) e.getUnfinishedMessage();
        // unwrapIOException returns the underlying IOException when the failure was plain I/O,
        // otherwise the exception itself.
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * Builder layout: bits 0 to 8 for fields 1 to 9, bit 9 (0x200) for ownership of the isolation
     * list, bits 10 to 21 for fields 11 to 22. buildPartial converts this layout into the
     * message's.
     */
    private int bitField0_;

    /**
     * Starts as the empty String and holds either a String or a ByteString; unlike the message
     * field it is not volatile.
     */
    private Object modelKey_ = "";
    /**
     * <code>optional string modelKey = 1;</code>
     */
    public boolean hasModelKey() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>optional string modelKey = 1;</code>
     */
    public String getModelKey() {
      // Same lazy decoding as the message getter: the String is cached only when the bytes are
      // valid UTF-8.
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
    /**
     * <code>optional string modelKey = 1;</code>
     */
    public ByteString
    getModelKeyBytes() {
      // Encodes a String once and caches the ByteString in its place.
      Object ref = modelKey_;
      if (ref instanceof String) {
        ByteString b =
                ByteString.copyFromUtf8(
                        (String) ref);
        modelKey_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>optional string modelKey = 1;</code>
     */
    public Builder setModelKey(
            String value) {
      // Null is rejected; to unset the field use clearModelKey, which also drops the presence bit.
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000001;
      modelKey_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>optional string modelKey = 1;</code>
     */
    public Builder clearModelKey() {
      bitField0_ = (bitField0_ & ~0x00000001);
      // Resets to the default instance's value, the empty string, and clears bit 0x1 so
      // hasModelKey turns false.
      modelKey_ = getDefaultInstance().getModelKey();
      onChanged();
      return this;
    }
    /**
     * <code>optional string modelKey = 1;</code>
     */
    public Builder setModelKeyBytes(
            ByteString value) {
      // Stores the bytes unchecked; invalid UTF-8 is accepted here and only shows when the getter
      // decodes it.
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000001;
      modelKey_ = value;
      onChanged();
      return this;
    }

    private Object name_ = "";
    /**
     * <code>optional string name = 2;</code>
     */
    public boolean hasName() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>optional string name = 2;</code>
     */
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
    /**
     * <code>optional string name = 2;</code>
     */
    public ByteString
    getNameBytes() {
      Object ref = name_;
      if (ref instanceof String) {
        ByteString b =
                ByteString.copyFromUtf8(
                        (String) ref);
        name_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>optional string name = 2;</code>
     */
    public Builder setName(
            String value) {
      if (value == null) {
        throw new NullPointerException();
      }
      // Bit 0x2 for field 2, the same mask the message uses.
      bitField0_ |= 0x00000002;
      name_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>optional string name = 2;</code>
     */
    public Builder clearName() {
      bitField0_ = (bitField0_ & ~0x00000002);
      name_ = getDefaultInstance().getName();
      onChanged();
      return this;
    }
    /**
     * <code>optional string name = 2;</code>
     */
    public Builder setNameBytes(
            ByteString value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000002;
      name_ = value;
      onChanged();
      return this;
    }

    private Object networkAddress_ = "";
    /**
     * <code>optional string networkAddress = 3;</code>
     */
    public boolean hasNetworkAddress() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * <code>optional string networkAddress = 3;</code>
     */
    public String getNetworkAddress() {
      Object ref = networkAddress_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          networkAddress_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>optional string networkAddress = 3;</code>
     */
    public ByteString
    getNetworkAddressBytes() {
      Object ref = networkAddress_;
      if (ref instanceof String) {
        ByteString b =
                ByteString.copyFromUtf8(
                        (String) ref);
        networkAddress_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>optional string networkAddress = 3;</code>
     */
    public Builder setNetworkAddress(
            String value) {
      if (value == null) {
        throw new NullPointerException();
      }
      // Bit 0x4 for field 3.
      bitField0_ |= 0x00000004;
      networkAddress_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>optional string networkAddress = 3;</code>
     */
    public Builder clearNetworkAddress() {
      bitField0_ = (bitField0_ & ~0x00000004);
      networkAddress_ = getDefaultInstance().getNetworkAddress();
      onChanged();
      return this;
    }
    /**
     * <code>optional string networkAddress = 3;</code>
     */
    public Builder setNetworkAddressBytes(
            ByteString value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000004;
      networkAddress_ = value;
      onChanged();
      return this;
    }

    private Object hardwareAddress_ = "";
    /**
     * <code>optional string hardwareAddress = 4;</code>
     */
    public boolean hasHardwareAddress() {
      return ((bitField0_ & 0x00000008) != 0);
    }
    /**
     * <code>optional string hardwareAddress = 4;</code>
     */
    public String getHardwareAddress() {
      Object ref = hardwareAddress_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          hardwareAddress_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>optional string hardwareAddress = 4;</code>
     */
    public ByteString
    getHardwareAddressBytes() {
      Object ref = hardwareAddress_;
      if (ref instanceof String) {
        ByteString b =
                ByteString.copyFromUtf8(
                        (String) ref);
        hardwareAddress_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>optional string hardwareAddress = 4;</code>
     */
    public Builder setHardwareAddress(
            String value) {
      if (value == null) {
        throw new NullPointerException();
      }
      // Bit 0x8 for field 4.
      bitField0_ |= 0x00000008;
      hardwareAddress_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>optional string hardwareAddress = 4;</code>
     */
    public Builder clearHardwareAddress() {
      bitField0_ = (bitField0_ & ~0x00000008);
      hardwareAddress_ = getDefaultInstance().getHardwareAddress();
      onChanged();
      return this;
    }
    /**
     * <code>optional string hardwareAddress = 4;</code>
     */
    public Builder setHardwareAddressBytes(
            ByteString value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000008;
      hardwareAddress_ = value;
      onChanged();
      return this;
    }

    private int type_ = 0;
    /**
     * <code>optional .com.pelvanix.programs.veriflow.Port.PortType type = 5;</code>
     */
    public boolean hasType() {
      return ((bitField0_ & 0x00000010) != 0);
    }
    /**
     * <code>optional .com.pelvanix.programs.veriflow.Port.PortType type = 5;</code>
     */
    public PortType getType() {
      @SuppressWarnings("deprecation")
      PortType result = PortType.valueOf(type_);
      // Falls back to PT_VNIC when type_ holds no known number, as the message getter does.
      return result == null ? PortType.PT_VNIC : result;
    }
    /**
     * <code>optional .com.pelvanix.programs.veriflow.Port.PortType type = 5;</code>
     */
    public Builder setType(PortType value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000010;
      // Stores the wire number from getNumber, not the ordinal.
      type_ = value.getNumber();
      onChanged();
      return this;
    }
    /**
     * <code>optional .com.pelvanix.programs.veriflow.Port.PortType type = 5;</code>
     */
    public Builder clearType() {
      bitField0_ = (bitField0_ & ~0x00000010);
      // 0 is the PT_VNIC number, the declared default.
      type_ = 0;
      onChanged();
      return this;
    }

    private Object logicalSwitchModelKey_ = "";
    /**
     * <code>optional string logicalSwitchModelKey = 6;</code>
     */
    public boolean hasLogicalSwitchModelKey() {
      return ((bitField0_ & 0x00000020) != 0);
    }
    /**
     * <code>optional string logicalSwitchModelKey = 6;</code>
     */
    public String getLogicalSwitchModelKey() {
      Object ref = logicalSwitchModelKey_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          logicalSwitchModelKey_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>optional string logicalSwitchModelKey = 6;</code>
     */
    public ByteString
    getLogicalSwitchModelKeyBytes() {
      Object ref = logicalSwitchModelKey_;
      if (ref instanceof String) {
        ByteString b =
                ByteString.copyFromUtf8(
                        (String) ref);
        logicalSwitchModelKey_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>optional string logicalSwitchModelKey = 6;</code>
     */
    public Builder setLogicalSwitchModelKey(
            String value) {
      if (value == null) {
        throw new NullPointerException();
      }
      // Bit 0x20 for field 6.
      bitField0_ |= 0x00000020;
      logicalSwitchModelKey_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>optional string logicalSwitchModelKey = 6;</code>
     */
    public Builder clearLogicalSwitchModelKey() {
      bitField0_ = (bitField0_ & ~0x00000020);
      logicalSwitchModelKey_ = getDefaultInstance().getLogicalSwitchModelKey();
      onChanged();
      return this;
    }
    /**
     * <code>optional string logicalSwitchModelKey = 6;</code>
     */
    public Builder setLogicalSwitchModelKeyBytes(
            ByteString value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000020;
      logicalSwitchModelKey_ = value;
      onChanged();
      return this;
    }

    private Object logicalSwitchName_ = "";
    /**
     * <code>optional string logicalSwitchName = 7;</code>
     */
    public boolean hasLogicalSwitchName() {
      return ((bitField0_ & 0x00000040) != 0);
    }
    /**
     * <code>optional string logicalSwitchName = 7;</code>
     */
    public String getLogicalSwitchName() {
      Object ref = logicalSwitchName_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          logicalSwitchName_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>optional string logicalSwitchName = 7;</code>
     */
    public ByteString
    getLogicalSwitchNameBytes() {
      Object ref = logicalSwitchName_;
      if (ref instanceof String) {
        ByteString b =
                ByteString.copyFromUtf8(
                        (String) ref);
        logicalSwitchName_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>optional string logicalSwitchName = 7;</code>
     */
    public Builder setLogicalSwitchName(
            String value) {
      if (value == null) {
        throw new NullPointerException();
      }
      // Bit 0x40 for field 7.
      bitField0_ |= 0x00000040;
      logicalSwitchName_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>optional string logicalSwitchName = 7;</code>
     */
    public Builder clearLogicalSwitchName() {
      bitField0_ = (bitField0_ & ~0x00000040);
      logicalSwitchName_ = getDefaultInstance().getLogicalSwitchName();
      onChanged();
      return this;
    }
    /**
     * <code>optional string logicalSwitchName = 7;</code>
     */
    public Builder setLogicalSwitchNameBytes(
            ByteString value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000040;
      logicalSwitchName_ = value;
      onChanged();
      return this;
    }

    private Object connectedPortModelKey_ = "";
    /**
     * <code>optional string connectedPortModelKey = 8;</code>
     */
    public boolean hasConnectedPortModelKey() {
      return ((bitField0_ & 0x00000080) != 0);
    }
    /**
     * <code>optional string connectedPortModelKey = 8;</code>
     */
    public String getConnectedPortModelKey() {
      Object ref = connectedPortModelKey_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          connectedPortModelKey_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>optional string connectedPortModelKey = 8;</code>
     */
    public ByteString
    getConnectedPortModelKeyBytes() {
      Object ref = connectedPortModelKey_;
      if (ref instanceof String) {
        ByteString b =
                ByteString.copyFromUtf8(
                        (String) ref);
        connectedPortModelKey_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>optional string connectedPortModelKey = 8;</code>
     */
    public Builder setConnectedPortModelKey(
            String value) {
      if (value == null) {
        throw new NullPointerException();
      }
      // Bit 0x80 for field 8.
      bitField0_ |= 0x00000080;
      connectedPortModelKey_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>optional string connectedPortModelKey = 8;</code>
     */
    public Builder clearConnectedPortModelKey() {
      bitField0_ = (bitField0_ & ~0x00000080);
      connectedPortModelKey_ = getDefaultInstance().getConnectedPortModelKey();
      onChanged();
      return this;
    }
    /**
     * <code>optional string connectedPortModelKey = 8;</code>
     */
    public Builder setConnectedPortModelKeyBytes(
            ByteString value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000080;
      connectedPortModelKey_ = value;
      onChanged();
      return this;
    }

    private int networkType_ = 0;
    /**
     * <code>optional .com.pelvanix.programs.veriflow.Port.NetworkType networkType = 9;</code>
     */
    public boolean hasNetworkType() {
      return ((bitField0_ & 0x00000100) != 0);
    }
    /**
     * <code>optional .com.pelvanix.programs.veriflow.Port.NetworkType networkType = 9;</code>
     */
    public NetworkType getNetworkType() {
      @SuppressWarnings("deprecation")
      NetworkType result = NetworkType.valueOf(networkType_);
      // Falls back to OVERLAY when networkType_ holds no known number.
      return result == null ? NetworkType.OVERLAY : result;
    }
    /**
     * <code>optional .com.pelvanix.programs.veriflow.Port.NetworkType networkType = 9;</code>
     */
    public Builder setNetworkType(NetworkType value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000100;
      // Stores the wire number; bit 0x100 is the same in both layouts.
      networkType_ = value.getNumber();
      onChanged();
      return this;
    }
    /**
     * <code>optional .com.pelvanix.programs.veriflow.Port.NetworkType networkType = 9;</code>
     */
    public Builder clearNetworkType() {
      bitField0_ = (bitField0_ & ~0x00000100);
      // 0 is the OVERLAY number, the declared default.
      networkType_ = 0;
      onChanged();
      return this;
    }

    /**
     * Starts as the shared immutable empty list, not owned by this builder;
     * ensureIsolationIsMutable copies it before the first change. Set to null once the nested
     * field builder takes over.
     */
    private List<IsolationRange> isolation_ =
            java.util.Collections.emptyList();
    private void ensureIsolationIsMutable() {
      if (!((bitField0_ & 0x00000200) != 0)) {
        // Copy-on-write: a fresh ArrayList holds the current elements, after which bit 0x200 says
        // this builder owns it and may change it in place.
        isolation_ = new java.util.ArrayList<IsolationRange>(isolation_);
        bitField0_ |= 0x00000200;
      }
    }

    /**
     * Null while the field is in plain-list mode. Once created by getIsolationFieldBuilder it
     * holds the elements, and every isolation method below checks it first.
     */
    private RepeatedFieldBuilderV3<
            IsolationRange, IsolationRange.Builder, IsolationRangeOrBuilder> isolationBuilder_;

    /**
     * <code>repeated .com.pelvanix.programs.veriflow.IsolationRange isolation = 10;</code>
     */
    public List<IsolationRange> getIsolationList() {
      if (isolationBuilder_ == null) {
        // Read-only view over the current list object; if ensureIsolationIsMutable later copies
        // the list, this view still shows the old one.
        return java.util.Collections.unmodifiableList(isolation_);
      } else {
        return isolationBuilder_.getMessageList();
      }
    }
    /**
     * <code>repeated .com.pelvanix.programs.veriflow.IsolationRange isolation = 10;</code>
     */
    public int getIsolationCount() {
      if (isolationBuilder_ == null) {
        // In list mode the size comes straight from the list; in builder mode the field builder
        // counts its entries.
        return isolation_.size();
      } else {
        return isolationBuilder_.getCount();
      }
    }
    /**
     * <code>repeated .com.pelvanix.programs.veriflow.IsolationRange isolation = 10;</code>
     */
    public IsolationRange getIsolation(int index) {
      if (isolationBuilder_ == null) {
        return isolation_.get(index);
      } else {
        return isolationBuilder_.getMessage(index);
      }
    }
    /**
     * <code>repeated .com.pelvanix.programs.veriflow.IsolationRange isolation = 10;</code>
     */
    public Builder setIsolation(
            int index, IsolationRange value) {
      if (isolationBuilder_ == null) {
        // Null is rejected in list mode before the list is copied or changed.
        if (value == null) {
          throw new NullPointerException();
        }
        ensureIsolationIsMutable();
        // List.set keeps the size; an index outside 0 to size minus 1 throws
        // IndexOutOfBoundsException.
        isolation_.set(index, value);
        onChanged();
      } else {
        isolationBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.programs.veriflow.IsolationRange isolation = 10;</code>
     */
    public Builder setIsolation(
            int index, IsolationRange.Builder builderForValue) {
      if (isolationBuilder_ == null) {
        ensureIsolationIsMutable();
        // builderForValue is built at call time; later changes to that builder do not reach this
        // list.
        isolation_.set(index, builderForValue.build());
        onChanged();
      } else {
        isolationBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.programs.veriflow.IsolationRange isolation = 10;</code>
     */
    public Builder addIsolation(IsolationRange value) {
      if (isolationBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureIsolationIsMutable();
        // Appends at the end; duplicates are kept.
        isolation_.add(value);
        onChanged();
      } else {
        isolationBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.programs.veriflow.IsolationRange isolation = 10;</code>
     */
    public Builder addIsolation(
            int index, IsolationRange value) {
      if (isolationBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureIsolationIsMutable();
        // Inserts at index and shifts later elements right; an index equal to the size appends.
        isolation_.add(index, value);
        onChanged();
      } else {
        isolationBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.programs.veriflow.IsolationRange isolation = 10;</code>
     */
    public Builder addIsolation(
            IsolationRange.Builder builderForValue) {
      if (isolationBuilder_ == null) {
        ensureIsolationIsMutable();
        isolation_.add(builderForValue.build());
        onChanged();
      } else {
        isolationBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.programs.veriflow.IsolationRange isolation = 10;</code>
     */
    public Builder addIsolation(
            int index, IsolationRange.Builder builderForValue) {
      if (isolationBuilder_ == null) {
        ensureIsolationIsMutable();
        isolation_.add(index, builderForValue.build());
        onChanged();
      } else {
        isolationBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.programs.veriflow.IsolationRange isolation = 10;</code>
     */
    public Builder addAllIsolation(
            Iterable<? extends IsolationRange> values) {
      if (isolationBuilder_ == null) {
        ensureIsolationIsMutable();
        // Appends each value in iteration order after the existing elements.
        AbstractMessageLite.Builder.addAll(
                values, isolation_);
        onChanged();
      } else {
        isolationBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.programs.veriflow.IsolationRange isolation = 10;</code>
     */
    public Builder clearIsolation() {
      if (isolationBuilder_ == null) {
        // Returns to the shared empty list and drops ownership, so the next add copies again.
        isolation_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000200);
        onChanged();
      } else {
        isolationBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.programs.veriflow.IsolationRange isolation = 10;</code>
     */
    public Builder removeIsolation(int index) {
      if (isolationBuilder_ == null) {
        ensureIsolationIsMutable();
        // Removes the element and shifts later ones left; an out-of-range index throws.
        isolation_.remove(index);
        onChanged();
      } else {
        isolationBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <code>repeated .com.pelvanix.programs.veriflow.IsolationRange isolation = 10;</code>
     */
    public IsolationRange.Builder getIsolationBuilder(
            int index) {
      // Switches the field to nested-builder mode if it is not there yet, then returns an editable
      // builder for the element; its edits appear in the list on the next build.
      return getIsolationFieldBuilder().getBuilder(index);
    }
    /**
     * <code>repeated .com.pelvanix.programs.veriflow.IsolationRange isolation = 10;</code>
     */
    public IsolationRangeOrBuilder getIsolationOrBuilder(
            int index) {
      if (isolationBuilder_ == null) {
        // In list mode the element itself is returned, since a built message also serves as its
        // own read view.
        return isolation_.get(index);  } else {
        return isolationBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <code>repeated .com.pelvanix.programs.veriflow.IsolationRange isolation = 10;</code>
     */
    public List<? extends IsolationRangeOrBuilder>
    getIsolationOrBuilderList() {
      if (isolationBuilder_ != null) {
        // In builder mode the list mixes built messages and live builders, read through the common
        // interface.
        return isolationBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(isolation_);
      }
    }
    /**
     * <code>repeated .com.pelvanix.programs.veriflow.IsolationRange isolation = 10;</code>
     */
    public IsolationRange.Builder addIsolationBuilder() {
      // Appends an empty element in nested-builder mode and returns its builder for filling in.
      return getIsolationFieldBuilder().addBuilder(
              IsolationRange.getDefaultInstance());
    }
    /**
     * <code>repeated .com.pelvanix.programs.veriflow.IsolationRange isolation = 10;</code>
     */
    public IsolationRange.Builder addIsolationBuilder(
            int index) {
      // Inserts an empty element at index and returns its builder; later elements shift right.
      return getIsolationFieldBuilder().addBuilder(
              index, IsolationRange.getDefaultInstance());
    }
    /**
     * <code>repeated .com.pelvanix.programs.veriflow.IsolationRange isolation = 10;</code>
     */
    public List<IsolationRange.Builder>
    getIsolationBuilderList() {
      // Returns live builders for every element, switching to nested-builder mode first if needed.
      return getIsolationFieldBuilder().getBuilderList();
    }
    private RepeatedFieldBuilderV3<
            IsolationRange, IsolationRange.Builder, IsolationRangeOrBuilder>
    getIsolationFieldBuilder() {
      if (isolationBuilder_ == null) {
        // Hands the current list and its ownership flag to a new RepeatedFieldBuilderV3, so it
        // knows whether it may change that list in place or must copy it first.
        isolationBuilder_ = new RepeatedFieldBuilderV3<
                IsolationRange, IsolationRange.Builder, IsolationRangeOrBuilder>(
                isolation_,
                ((bitField0_ & 0x00000200) != 0),
                getParentForChildren(),
                isClean());
        // From here on isolation_ is not used; all isolation access goes through the field
        // builder.
        isolation_ = null;
      }
      return isolationBuilder_;
    }

    private Object nextHopDeviceName_ = "";
    /**
     * <code>optional string nextHopDeviceName = 11;</code>
     */
    public boolean hasNextHopDeviceName() {
      return ((bitField0_ & 0x00000400) != 0);
    }
    /**
     * <code>optional string nextHopDeviceName = 11;</code>
     */
    public String getNextHopDeviceName() {
      Object ref = nextHopDeviceName_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          nextHopDeviceName_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>optional string nextHopDeviceName = 11;</code>
     */
    public ByteString
    getNextHopDeviceNameBytes() {
      Object ref = nextHopDeviceName_;
      if (ref instanceof String) {
        ByteString b =
                ByteString.copyFromUtf8(
                        (String) ref);
        nextHopDeviceName_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>optional string nextHopDeviceName = 11;</code>
     */
    public Builder setNextHopDeviceName(
            String value) {
      if (value == null) {
        throw new NullPointerException();
      }
      // Builder bit 0x400 for field 11; buildPartial maps it to the message's 0x200.
      bitField0_ |= 0x00000400;
      nextHopDeviceName_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>optional string nextHopDeviceName = 11;</code>
     */
    public Builder clearNextHopDeviceName() {
      bitField0_ = (bitField0_ & ~0x00000400);
      // Clears bit 0x400 and restores the empty string.
      nextHopDeviceName_ = getDefaultInstance().getNextHopDeviceName();
      onChanged();
      return this;
    }
    /**
     * <code>optional string nextHopDeviceName = 11;</code>
     */
    public Builder setNextHopDeviceNameBytes(
            ByteString value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000400;
      nextHopDeviceName_ = value;
      onChanged();
      return this;
    }

    private Object nextHopDeviceModelKey_ = "";
    /**
     * <code>optional string nextHopDeviceModelKey = 12;</code>
     */
    public boolean hasNextHopDeviceModelKey() {
      return ((bitField0_ & 0x00000800) != 0);
    }
    /**
     * <code>optional string nextHopDeviceModelKey = 12;</code>
     */
    public String getNextHopDeviceModelKey() {
      Object ref = nextHopDeviceModelKey_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          nextHopDeviceModelKey_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>optional string nextHopDeviceModelKey = 12;</code>
     */
    public ByteString
    getNextHopDeviceModelKeyBytes() {
      Object ref = nextHopDeviceModelKey_;
      if (ref instanceof String) {
        ByteString b =
                ByteString.copyFromUtf8(
                        (String) ref);
        nextHopDeviceModelKey_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>optional string nextHopDeviceModelKey = 12;</code>
     */
    public Builder setNextHopDeviceModelKey(
            String value) {
      if (value == null) {
        throw new NullPointerException();
      }
      // Builder bit 0x800 for field 12, message bit 0x400.
      bitField0_ |= 0x00000800;
      nextHopDeviceModelKey_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>optional string nextHopDeviceModelKey = 12;</code>
     */
    public Builder clearNextHopDeviceModelKey() {
      bitField0_ = (bitField0_ & ~0x00000800);
      nextHopDeviceModelKey_ = getDefaultInstance().getNextHopDeviceModelKey();
      onChanged();
      return this;
    }
    /**
     * <code>optional string nextHopDeviceModelKey = 12;</code>
     */
    public Builder setNextHopDeviceModelKeyBytes(
            ByteString value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000800;
      nextHopDeviceModelKey_ = value;
      onChanged();
      return this;
    }

    private Object nextHopInterfaceName_ = "";
    /**
     * <code>optional string nextHopInterfaceName = 13;</code>
     */
    public boolean hasNextHopInterfaceName() {
      return ((bitField0_ & 0x00001000) != 0);
    }
    /**
     * <code>optional string nextHopInterfaceName = 13;</code>
     */
    public String getNextHopInterfaceName() {
      Object ref = nextHopInterfaceName_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          nextHopInterfaceName_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>optional string nextHopInterfaceName = 13;</code>
     */
    public ByteString
    getNextHopInterfaceNameBytes() {
      Object ref = nextHopInterfaceName_;
      if (ref instanceof String) {
        ByteString b =
                ByteString.copyFromUtf8(
                        (String) ref);
        nextHopInterfaceName_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>optional string nextHopInterfaceName = 13;</code>
     */
    public Builder setNextHopInterfaceName(
            String value) {
      if (value == null) {
        throw new NullPointerException();
      }
      // Builder bit 0x1000 for field 13, message bit 0x800.
      bitField0_ |= 0x00001000;
      nextHopInterfaceName_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>optional string nextHopInterfaceName = 13;</code>
     */
    public Builder clearNextHopInterfaceName() {
      bitField0_ = (bitField0_ & ~0x00001000);
      nextHopInterfaceName_ = getDefaultInstance().getNextHopInterfaceName();
      onChanged();
      return this;
    }
    /**
     * <code>optional string nextHopInterfaceName = 13;</code>
     */
    public Builder setNextHopInterfaceNameBytes(
            ByteString value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00001000;
      nextHopInterfaceName_ = value;
      onChanged();
      return this;
    }

    private Object nextHopInterfaceModelKey_ = "";
    /**
     * <code>optional string nextHopInterfaceModelKey = 14;</code>
     */
    public boolean hasNextHopInterfaceModelKey() {
      return ((bitField0_ & 0x00002000) != 0);
    }
    /**
     * <code>optional string nextHopInterfaceModelKey = 14;</code>
     */
    public String getNextHopInterfaceModelKey() {
      Object ref = nextHopInterfaceModelKey_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          nextHopInterfaceModelKey_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>optional string nextHopInterfaceModelKey = 14;</code>
     */
    public ByteString
    getNextHopInterfaceModelKeyBytes() {
      Object ref = nextHopInterfaceModelKey_;
      if (ref instanceof String) {
        ByteString b =
                ByteString.copyFromUtf8(
                        (String) ref);
        nextHopInterfaceModelKey_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>optional string nextHopInterfaceModelKey = 14;</code>
     */
    public Builder setNextHopInterfaceModelKey(
            String value) {
      if (value == null) {
        throw new NullPointerException();
      }
      // Builder bit 0x2000 for field 14, message bit 0x1000.
      bitField0_ |= 0x00002000;
      nextHopInterfaceModelKey_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>optional string nextHopInterfaceModelKey = 14;</code>
     */
    public Builder clearNextHopInterfaceModelKey() {
      bitField0_ = (bitField0_ & ~0x00002000);
      nextHopInterfaceModelKey_ = getDefaultInstance().getNextHopInterfaceModelKey();
      onChanged();
      return this;
    }
    /**
     * <code>optional string nextHopInterfaceModelKey = 14;</code>
     */
    public Builder setNextHopInterfaceModelKeyBytes(
            ByteString value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00002000;
      nextHopInterfaceModelKey_ = value;
      onChanged();
      return this;
    }

    private Object defaultGatewayIP_ = "";
    /**
     * <code>optional string defaultGatewayIP = 15;</code>
     */
    public boolean hasDefaultGatewayIP() {
      return ((bitField0_ & 0x00004000) != 0);
    }
    /**
     * <code>optional string defaultGatewayIP = 15;</code>
     */
    public String getDefaultGatewayIP() {
      Object ref = defaultGatewayIP_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          defaultGatewayIP_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>optional string defaultGatewayIP = 15;</code>
     */
    public ByteString
    getDefaultGatewayIPBytes() {
      Object ref = defaultGatewayIP_;
      if (ref instanceof String) {
        ByteString b =
                ByteString.copyFromUtf8(
                        (String) ref);
        defaultGatewayIP_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>optional string defaultGatewayIP = 15;</code>
     */
    public Builder setDefaultGatewayIP(
            String value) {
      if (value == null) {
        throw new NullPointerException();
      }
      // Builder bit 0x4000 for field 15, message bit 0x2000.
      bitField0_ |= 0x00004000;
      defaultGatewayIP_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>optional string defaultGatewayIP = 15;</code>
     */
    public Builder clearDefaultGatewayIP() {
      bitField0_ = (bitField0_ & ~0x00004000);
      defaultGatewayIP_ = getDefaultInstance().getDefaultGatewayIP();
      onChanged();
      return this;
    }
    /**
     * <code>optional string defaultGatewayIP = 15;</code>
     */
    public Builder setDefaultGatewayIPBytes(
            ByteString value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00004000;
      defaultGatewayIP_ = value;
      onChanged();
      return this;
    }

    private Object defaultGatewayMac_ = "";
    /**
     * <code>optional string defaultGatewayMac = 16;</code>
     */
    public boolean hasDefaultGatewayMac() {
      return ((bitField0_ & 0x00008000) != 0);
    }
    /**
     * <code>optional string defaultGatewayMac = 16;</code>
     */
    public String getDefaultGatewayMac() {
      Object ref = defaultGatewayMac_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          defaultGatewayMac_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>optional string defaultGatewayMac = 16;</code>
     */
    public ByteString
    getDefaultGatewayMacBytes() {
      Object ref = defaultGatewayMac_;
      if (ref instanceof String) {
        ByteString b =
                ByteString.copyFromUtf8(
                        (String) ref);
        defaultGatewayMac_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>optional string defaultGatewayMac = 16;</code>
     */
    public Builder setDefaultGatewayMac(
            String value) {
      if (value == null) {
        throw new NullPointerException();
      }
      // Builder bit 0x8000 for field 16, message bit 0x4000.
      bitField0_ |= 0x00008000;
      defaultGatewayMac_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>optional string defaultGatewayMac = 16;</code>
     */
    public Builder clearDefaultGatewayMac() {
      bitField0_ = (bitField0_ & ~0x00008000);
      defaultGatewayMac_ = getDefaultInstance().getDefaultGatewayMac();
      onChanged();
      return this;
    }
    /**
     * <code>optional string defaultGatewayMac = 16;</code>
     */
    public Builder setDefaultGatewayMacBytes(
            ByteString value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00008000;
      defaultGatewayMac_ = value;
      onChanged();
      return this;
    }

    private boolean isActive_ = true;
    /**
     * <code>optional bool isActive = 17 [default = true];</code>
     */
    public boolean hasIsActive() {
      return ((bitField0_ & 0x00010000) != 0);
    }
    /**
     * <code>optional bool isActive = 17 [default = true];</code>
     */
    public boolean getIsActive() {
      return isActive_;
    }
    /**
     * <code>optional bool isActive = 17 [default = true];</code>
     */
    public Builder setIsActive(boolean value) {
      // Builder bit 0x10000 for field 17; the message uses 0x8000. Setting false explicitly marks
      // the field present, unlike leaving the true default.
      bitField0_ |= 0x00010000;
      isActive_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>optional bool isActive = 17 [default = true];</code>
     */
    public Builder clearIsActive() {
      bitField0_ = (bitField0_ & ~0x00010000);
      // Clearing restores true, the declared default, not false.
      isActive_ = true;
      onChanged();
      return this;
    }

    private Object inboundAclRuleTableId_ = "";
    /**
     * <code>optional string inboundAclRuleTableId = 18;</code>
     */
    public boolean hasInboundAclRuleTableId() {
      return ((bitField0_ & 0x00020000) != 0);
    }
    /**
     * <code>optional string inboundAclRuleTableId = 18;</code>
     */
    public String getInboundAclRuleTableId() {
      Object ref = inboundAclRuleTableId_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          inboundAclRuleTableId_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>optional string inboundAclRuleTableId = 18;</code>
     */
    public ByteString
    getInboundAclRuleTableIdBytes() {
      Object ref = inboundAclRuleTableId_;
      if (ref instanceof String) {
        ByteString b =
                ByteString.copyFromUtf8(
                        (String) ref);
        inboundAclRuleTableId_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>optional string inboundAclRuleTableId = 18;</code>
     */
    public Builder setInboundAclRuleTableId(
            String value) {
      if (value == null) {
        throw new NullPointerException();
      }
      // Builder bit 0x20000 for field 18, message bit 0x10000.
      bitField0_ |= 0x00020000;
      inboundAclRuleTableId_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>optional string inboundAclRuleTableId = 18;</code>
     */
    public Builder clearInboundAclRuleTableId() {
      bitField0_ = (bitField0_ & ~0x00020000);
      inboundAclRuleTableId_ = getDefaultInstance().getInboundAclRuleTableId();
      onChanged();
      return this;
    }
    /**
     * <code>optional string inboundAclRuleTableId = 18;</code>
     */
    public Builder setInboundAclRuleTableIdBytes(
            ByteString value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00020000;
      inboundAclRuleTableId_ = value;
      onChanged();
      return this;
    }

    private Object outboundAclRuleTableId_ = "";
    /**
     * <code>optional string outboundAclRuleTableId = 19;</code>
     */
    public boolean hasOutboundAclRuleTableId() {
      return ((bitField0_ & 0x00040000) != 0);
    }
    /**
     * <code>optional string outboundAclRuleTableId = 19;</code>
     */
    public String getOutboundAclRuleTableId() {
      Object ref = outboundAclRuleTableId_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          outboundAclRuleTableId_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>optional string outboundAclRuleTableId = 19;</code>
     */
    public ByteString
    getOutboundAclRuleTableIdBytes() {
      Object ref = outboundAclRuleTableId_;
      if (ref instanceof String) {
        ByteString b =
                ByteString.copyFromUtf8(
                        (String) ref);
        outboundAclRuleTableId_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>optional string outboundAclRuleTableId = 19;</code>
     */
    public Builder setOutboundAclRuleTableId(
            String value) {
      if (value == null) {
        throw new NullPointerException();
      }
      // Builder bit 0x40000 for field 19, message bit 0x20000.
      bitField0_ |= 0x00040000;
      outboundAclRuleTableId_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>optional string outboundAclRuleTableId = 19;</code>
     */
    public Builder clearOutboundAclRuleTableId() {
      bitField0_ = (bitField0_ & ~0x00040000);
      outboundAclRuleTableId_ = getDefaultInstance().getOutboundAclRuleTableId();
      onChanged();
      return this;
    }
    /**
     * <code>optional string outboundAclRuleTableId = 19;</code>
     */
    public Builder setOutboundAclRuleTableIdBytes(
            ByteString value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00040000;
      outboundAclRuleTableId_ = value;
      onChanged();
      return this;
    }

    private boolean isLinkUp_ = true;
    /**
     * <code>optional bool isLinkUp = 20 [default = true];</code>
     */
    public boolean hasIsLinkUp() {
      return ((bitField0_ & 0x00080000) != 0);
    }
    /**
     * <code>optional bool isLinkUp = 20 [default = true];</code>
     */
    public boolean getIsLinkUp() {
      return isLinkUp_;
    }
    /**
     * <code>optional bool isLinkUp = 20 [default = true];</code>
     */
    public Builder setIsLinkUp(boolean value) {
      // Builder bit 0x80000 for field 20; the message uses 0x40000.
      bitField0_ |= 0x00080000;
      isLinkUp_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>optional bool isLinkUp = 20 [default = true];</code>
     */
    public Builder clearIsLinkUp() {
      bitField0_ = (bitField0_ & ~0x00080000);
      // Clearing restores true, the declared default.
      isLinkUp_ = true;
      onChanged();
      return this;
    }

    private Object contextModelKey_ = "";
    /**
     * <code>optional string contextModelKey = 21;</code>
     */
    public boolean hasContextModelKey() {
      return ((bitField0_ & 0x00100000) != 0);
    }
    /**
     * <code>optional string contextModelKey = 21;</code>
     */
    public String getContextModelKey() {
      Object ref = contextModelKey_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          contextModelKey_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>optional string contextModelKey = 21;</code>
     */
    public ByteString
    getContextModelKeyBytes() {
      Object ref = contextModelKey_;
      if (ref instanceof String) {
        ByteString b =
                ByteString.copyFromUtf8(
                        (String) ref);
        contextModelKey_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>optional string contextModelKey = 21;</code>
     */
    public Builder setContextModelKey(
            String value) {
      if (value == null) {
        throw new NullPointerException();
      }
      // Builder bit 0x100000 for field 21, message bit 0x80000.
      bitField0_ |= 0x00100000;
      contextModelKey_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>optional string contextModelKey = 21;</code>
     */
    public Builder clearContextModelKey() {
      bitField0_ = (bitField0_ & ~0x00100000);
      contextModelKey_ = getDefaultInstance().getContextModelKey();
      onChanged();
      return this;
    }
    /**
     * <code>optional string contextModelKey = 21;</code>
     */
    public Builder setContextModelKeyBytes(
            ByteString value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00100000;
      contextModelKey_ = value;
      onChanged();
      return this;
    }

    private boolean ignoreUplinkMacEntry_ ;
    /**
     * <code>optional bool ignoreUplinkMacEntry = 22;</code>
     */
    public boolean hasIgnoreUplinkMacEntry() {
      return ((bitField0_ & 0x00200000) != 0);
    }
    /**
     * <code>optional bool ignoreUplinkMacEntry = 22;</code>
     */
    public boolean getIgnoreUplinkMacEntry() {
      return ignoreUplinkMacEntry_;
    }
    /**
     * <code>optional bool ignoreUplinkMacEntry = 22;</code>
     */
    public Builder setIgnoreUplinkMacEntry(boolean value) {
      // Builder bit 0x200000 for field 22; buildPartial copies the value only when this bit is
      // set.
      bitField0_ |= 0x00200000;
      ignoreUplinkMacEntry_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>optional bool ignoreUplinkMacEntry = 22;</code>
     */
    public Builder clearIgnoreUplinkMacEntry() {
      bitField0_ = (bitField0_ & ~0x00200000);
      // Clearing restores false, the Java default, since the field declares none.
      ignoreUplinkMacEntry_ = false;
      onChanged();
      return this;
    }
    @Override
    public final Builder setUnknownFields(
            final UnknownFieldSet unknownFields) {
      // Defers to the base class; overriding only narrows the return type to Builder.
      return super.setUnknownFields(unknownFields);
    }

    @Override
    public final Builder mergeUnknownFields(
            final UnknownFieldSet unknownFields) {
      // Merges rather than replaces: the given unknown fields are combined with those already
      // held.
      return super.mergeUnknownFields(unknownFields);
    }


    // @@protoc_insertion_point(builder_scope:com.pelvanix.programs.veriflow.Port)
  }

  // @@protoc_insertion_point(class_scope:com.pelvanix.programs.veriflow.Port)
  private static final Port DEFAULT_INSTANCE;
  static {
    // The no-arg constructor gives every field its default and no presence bits; this single
    // instance is shared and compared by identity in mergeFrom and toBuilder.
    DEFAULT_INSTANCE = new Port();
  }

  public static Port getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Each parse runs the parsing constructor directly; parsePartialFrom does no initialization
   * check of its own. parser() and getParserForType return this same object.
   */
  @Deprecated public static final Parser<Port>
          PARSER = new AbstractParser<Port>() {
    @Override
    public Port parsePartialFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
      return new Port(input, extensionRegistry);
    }
  };

  public static Parser<Port> parser() {
    // Same object as the PARSER field.
    return PARSER;
  }

  @Override
  public Parser<Port> getParserForType() {
    return PARSER;
  }

  @Override
  public Port getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
