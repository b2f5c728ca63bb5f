package com.pelvanix.programs.processor.stats.vmware.vcenter;

/**
 * Read view shared by the VmknicStatsBookmark message and its builder. All thirteen fields are
 * uint64 but come back as Java long, so a count of 2^63 or more reads as negative; for example,
 * 2^63 reads as Long.MIN_VALUE. Only lastSeenTs is required, and a message cannot be built without
 * it. For the optional counters, use the has method to tell an unset field from a set one.
 */
public interface VmknicStatsBookmarkOrBuilder extends
    com.google.protobuf.MessageOrBuilder {

  // required uint64 lastSeenTs = 1;

  /**
   * <code>required uint64 lastSeenTs = 1;</code>
   */
  boolean hasLastSeenTs();

  /**
   * <code>required uint64 lastSeenTs = 1;</code>
   */
  long getLastSeenTs();

  // optional uint64 pktsRecv = 2;

  /**
   * <code>optional uint64 pktsRecv = 2;</code>
   */
  boolean hasPktsRecv();

  /**
   * <code>optional uint64 pktsRecv = 2;</code>
   */
  long getPktsRecv();

  // optional uint64 pktsSent = 3;

  /**
   * <code>optional uint64 pktsSent = 3;</code>
   */
  boolean hasPktsSent();

  /**
   * <code>optional uint64 pktsSent = 3;</code>
   */
  long getPktsSent();

  // optional uint64 bytesRecv = 4;

  /**
   * <code>optional uint64 bytesRecv = 4;</code>
   */
  boolean hasBytesRecv();

  /**
   * <code>optional uint64 bytesRecv = 4;</code>
   */
  long getBytesRecv();

  // optional uint64 bytesSent = 5;

  /**
   * <code>optional uint64 bytesSent = 5;</code>
   */
  boolean hasBytesSent();

  /**
   * <code>optional uint64 bytesSent = 5;</code>
   */
  long getBytesSent();

  // optional uint64 bcastPktsRecv = 6;

  /**
   * <code>optional uint64 bcastPktsRecv = 6;</code>
   */
  boolean hasBcastPktsRecv();

  /**
   * <code>optional uint64 bcastPktsRecv = 6;</code>
   */
  long getBcastPktsRecv();

  // optional uint64 bcastPktsSent = 7;

  /**
   * <code>optional uint64 bcastPktsSent = 7;</code>
   */
  boolean hasBcastPktsSent();

  /**
   * <code>optional uint64 bcastPktsSent = 7;</code>
   */
  long getBcastPktsSent();

  // optional uint64 mcastPktsRecv = 8;

  /**
   * <code>optional uint64 mcastPktsRecv = 8;</code>
   */
  boolean hasMcastPktsRecv();

  /**
   * <code>optional uint64 mcastPktsRecv = 8;</code>
   */
  long getMcastPktsRecv();

  // optional uint64 mcastPktsSent = 9;

  /**
   * <code>optional uint64 mcastPktsSent = 9;</code>
   */
  boolean hasMcastPktsSent();

  /**
   * <code>optional uint64 mcastPktsSent = 9;</code>
   */
  long getMcastPktsSent();

  // optional uint64 ucasPktsRecv = 10;

  /**
   * <code>optional uint64 ucasPktsRecv = 10;</code>
   */
  boolean hasUcasPktsRecv();

  /**
   * <code>optional uint64 ucasPktsRecv = 10;</code>
   */
  long getUcasPktsRecv();

  // optional uint64 ucastPktsSent = 11;

  /**
   * <code>optional uint64 ucastPktsSent = 11;</code>
   */
  boolean hasUcastPktsSent();

  /**
   * <code>optional uint64 ucastPktsSent = 11;</code>
   */
  long getUcastPktsSent();

  // optional uint64 recvPktsDrop = 12;

  /**
   * <code>optional uint64 recvPktsDrop = 12;</code>
   */
  boolean hasRecvPktsDrop();

  /**
   * <code>optional uint64 recvPktsDrop = 12;</code>
   */
  long getRecvPktsDrop();

  // optional uint64 sentPktsDrop = 13;

  /**
   * <code>optional uint64 sentPktsDrop = 13;</code>
   */
  boolean hasSentPktsDrop();

  /**
   * <code>optional uint64 sentPktsDrop = 13;</code>
   */
  long getSentPktsDrop();
}
