package com.pelvanix.programs.consistency;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;
import com.pelvanix.model.protobufs.ObjectType;

import java.util.List;

/**
 * Read accessors for BaseConsistencyReportDO. customerId, time, type and consistencyType are
 * required, source is optional and keys is repeated. When built by getBaseReport, key order
 * follows the report's hash set.
 */
public interface BaseConsistencyReportDOOrBuilder extends MessageOrBuilder {

    /**
     * <code>required int32 customerId = 1;</code>
     */
    public boolean hasCustomerId();

    /**
     * <code>required int32 customerId = 1;</code>
     */
    public int getCustomerId();

    /**
     * <code>required int64 time = 2;</code>
     */
    public boolean hasTime();

    /**
     * <code>required int64 time = 2;</code>
     */
    public long getTime();

    /**
     * <code>required .com.pelvanix.model.ObjectType type = 3;</code>
     */
    public boolean hasType();

    /**
     * <code>required .com.pelvanix.model.ObjectType type = 3;</code>
     */
    public ObjectType getType();

    /**
     * <code>required string consistencyType = 4;</code>
     */
    public boolean hasConsistencyType();

    /**
     * <code>required string consistencyType = 4;</code>
     */
    public String getConsistencyType();

    /**
     * <code>required string consistencyType = 4;</code>
     */
    public ByteString
    getConsistencyTypeBytes();

    /**
     * <code>optional string source = 5;</code>
     */
    public boolean hasSource();

    /**
     * <code>optional string source = 5;</code>
     */
    public String getSource();

    /**
     * <code>optional string source = 5;</code>
     */
    public ByteString
    getSourceBytes();

    /**
     * <code>repeated string keys = 6;</code>
     */
    public List<String>
    getKeysList();

    /**
     * <code>repeated string keys = 6;</code>
     */
    public int getKeysCount();

    /**
     * <code>repeated string keys = 6;</code>
     */
    public String getKeys(int index);

    /**
     * <code>repeated string keys = 6;</code>
     */
    public ByteString
    getKeysBytes(int index);
}
