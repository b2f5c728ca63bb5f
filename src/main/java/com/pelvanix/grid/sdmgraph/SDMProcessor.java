package com.pelvanix.grid.sdmgraph;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;

import javax.annotation.Nonnull;

/**
 * A node of the SDM graph. The host creates a processor, starts it once, then feeds it SDMs and
 * calls its checkpoint and scheduled phases; the SDMs each call returns go on to the next
 * processors of the graph.
 */
public interface SDMProcessor {

    /**
     * Prepares the processor; called once before any other call.
     *
     * @return true when the processor is ready to process messages
     */
    boolean start(SDMProcessorInitConfig sdmProcessorInitConfig);

    /**
     * Processes one input SDM.
     *
     * @return the SDMs produced for it
     */
    @Nonnull
    Optional<ImmutableList<SelfDescribingMessageDO>> process(@Nonnull SelfDescribingMessageDO inputSDM,
            @Nonnull SDMProcessorContext sdmProcessorContext);

    /**
     * Runs the checkpoint phase.
     *
     * @return the SDMs produced, or absent when there are none
     */
    @Nonnull
    Optional<ImmutableList<SelfDescribingMessageDO>> checkpointCollect();

    /**
     * Runs the scheduled phase.
     *
     * @return the SDMs produced, or absent when there are none
     */
    @Nonnull
    Optional<ImmutableList<SelfDescribingMessageDO>> scheduledExecuteCollect();

    /** Releases what the processor holds; no call may follow. */
    void shutdown();
}
