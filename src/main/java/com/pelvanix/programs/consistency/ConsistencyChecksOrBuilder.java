/*
 * Read accessors for the ConsistencyChecks message's repeated check field, shared by the message
 * and its builder so code can read either one without building. Each Check's ObjectType, Path and
 * PropertyName fields are listed in ConsistencyProtos.
 */
package com.pelvanix.programs.consistency;

import com.google.protobuf.MessageOrBuilder;

import java.util.List;

/**
 * getCheckOrBuilderList lets a builder expose checks still being edited; index arguments run from
 * 0 to getCheckCount() - 1.
 */
public interface ConsistencyChecksOrBuilder extends
        // @@protoc_insertion_point(interface_extends:com.pelvanix.programs.consistency.ConsistencyChecks)
        MessageOrBuilder {

    /**
     * <code>repeated .com.pelvanix.programs.consistency.ConsistencyChecks.Check check = 1;</code>
     */
    List<ConsistencyChecks.Check>
    getCheckList();

    /**
     * <code>repeated .com.pelvanix.programs.consistency.ConsistencyChecks.Check check = 1;</code>
     */
    ConsistencyChecks.Check getCheck(int index);

    /**
     * <code>repeated .com.pelvanix.programs.consistency.ConsistencyChecks.Check check = 1;</code>
     */
    int getCheckCount();

    /**
     * <code>repeated .com.pelvanix.programs.consistency.ConsistencyChecks.Check check = 1;</code>
     */
    List<? extends ConsistencyChecks.CheckOrBuilder>
    getCheckOrBuilderList();

    /**
     * <code>repeated .com.pelvanix.programs.consistency.ConsistencyChecks.Check check = 1;</code>
     */
    ConsistencyChecks.CheckOrBuilder getCheckOrBuilder(
            int index);
}
