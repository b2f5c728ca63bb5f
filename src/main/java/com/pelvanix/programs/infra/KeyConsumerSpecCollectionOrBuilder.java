package com.pelvanix.programs.infra;

/**
 * Read view shared by KeyConsumerSpecCollection and its builder. Valid indexes for getConsumerSpec
 * run from 0 to getConsumerSpecCount() - 1, and the list is empty when no specs are set.
 */
public interface KeyConsumerSpecCollectionOrBuilder extends
        // @@protoc_insertion_point(interface_extends:com.pelvanix.programs.infra.KeyConsumerSpecCollection)
        com.google.protobuf.MessageOrBuilder {

    /**
     * <code>repeated .com.pelvanix.programs.infra.KeyConsumerSpec consumerSpec = 1;</code>
     */
    java.util.List<KeyConsumerSpec> getConsumerSpecList();

    /**
     * <code>repeated .com.pelvanix.programs.infra.KeyConsumerSpec consumerSpec = 1;</code>
     */
    KeyConsumerSpec getConsumerSpec(int index);

    /**
     * <code>repeated .com.pelvanix.programs.infra.KeyConsumerSpec consumerSpec = 1;</code>
     */
    int getConsumerSpecCount();

    /**
     * <code>repeated .com.pelvanix.programs.infra.KeyConsumerSpec consumerSpec = 1;</code>
     */
    java.util.List<? extends KeyConsumerSpecOrBuilder> getConsumerSpecOrBuilderList();

    /**
     * <code>repeated .com.pelvanix.programs.infra.KeyConsumerSpec consumerSpec = 1;</code>
     */
    KeyConsumerSpecOrBuilder getConsumerSpecOrBuilder(int index);
}
