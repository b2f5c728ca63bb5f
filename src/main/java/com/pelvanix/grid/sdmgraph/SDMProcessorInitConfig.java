package com.pelvanix.grid.sdmgraph;

import com.pelvanix.model.core.system.change.ChangeEventQueue;

/**
 * What a processor instance is started with: where it sits in the graph, its instance and class
 * configuration, and the queue it puts its change events on.
 */
public class SDMProcessorInitConfig {

    private final int partitionId;
    private final String sdmProcessorInstanceId;
    private final SDMProcessorConfig sdmProcessorConfig;
    private final SDMProcessorClassConfig sdmProcessorClassConfig;
    private final ChangeEventQueue changeEventQueue;
    private final int numTopicPartitions;
    private final int containerId;
    private final int containerCount;

    /**
     * @param partitionId partition of the input topic this instance reads
     * @param sdmProcessorInstanceId id of this instance, e.g. "MyProgram_0"
     * @param numTopicPartitions number of partitions of the input topic
     * @param containerId index of the container this instance runs in
     * @param containerCount number of containers running instances of the class
     */
    public SDMProcessorInitConfig(int partitionId, String sdmProcessorInstanceId,
                                  SDMProcessorConfig sdmProcessorConfig,
                                  SDMProcessorClassConfig sdmProcessorClassConfig,
                                  ChangeEventQueue changeEventQueue, int numTopicPartitions,
                                  int containerId, int containerCount) {
        this.partitionId = partitionId;
        this.sdmProcessorInstanceId = sdmProcessorInstanceId;
        this.sdmProcessorConfig = sdmProcessorConfig;
        this.sdmProcessorClassConfig = sdmProcessorClassConfig;
        this.changeEventQueue = changeEventQueue;
        this.numTopicPartitions = numTopicPartitions;
        this.containerId = containerId;
        this.containerCount = containerCount;
    }

    public int getPartitionId() {
        return partitionId;
    }

    public String getSdmProcessorInstanceId() {
        return sdmProcessorInstanceId;
    }

    public SDMProcessorConfig getSdmProcessorConfig() {
        return sdmProcessorConfig;
    }

    public SDMProcessorClassConfig getSdmProcessorClassConfig() {
        return sdmProcessorClassConfig;
    }

    public ChangeEventQueue getChangeEventQueue() {
        return changeEventQueue;
    }

    public int getNumTopicPartitions() {
        return numTopicPartitions;
    }

    public int getContainerId() {
        return containerId;
    }

    public int getContainerCount() {
        return containerCount;
    }
}
