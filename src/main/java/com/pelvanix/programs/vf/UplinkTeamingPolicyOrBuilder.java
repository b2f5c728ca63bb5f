/*
 * Read-only access to three repeated string lists and one optional string, vmknicName. Each list
 * comes as a whole list, a count, one element by index, and that element's UTF-8 bytes.
 */
package com.pelvanix.programs.vf;

public interface UplinkTeamingPolicyOrBuilder extends
    com.google.protobuf.MessageOrBuilder {

  
  java.util.List<java.lang.String>
      getLogicalSwitchModelKeysList();
  
  int getLogicalSwitchModelKeysCount();
  
  /**
   * The index must lie from 0 to count minus 1.
   */
  java.lang.String getLogicalSwitchModelKeys(int index);
  
  com.google.protobuf.ByteString
      getLogicalSwitchModelKeysBytes(int index);

  
  java.util.List<java.lang.String>
      getActiveUplinksList();
  
  int getActiveUplinksCount();
  
  java.lang.String getActiveUplinks(int index);
  
  com.google.protobuf.ByteString
      getActiveUplinksBytes(int index);

  
  java.util.List<java.lang.String>
      getStandbyUplinksList();
  
  int getStandbyUplinksCount();
  
  java.lang.String getStandbyUplinks(int index);
  
  com.google.protobuf.ByteString
      getStandbyUplinksBytes(int index);

  
  /**
   * Reports whether vmknicName was set, which its getter alone cannot show.
   */
  boolean hasVmknicName();
  
  java.lang.String getVmknicName();
  
  com.google.protobuf.ByteString
      getVmknicNameBytes();
}
