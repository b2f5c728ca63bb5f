/*
 * Takes snapshot lifecycle SDMs and dispatches the create and update types to a
 * SnapshotManagerService built at start from the base processor's shared resources. The service
 * appends any follow-up SDMs to a list that becomes this call's output, and other types are logged
 * and give an empty output.
 */
package com.pelvanix.programs.veriflow;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SnapshotManagerStreamProgram drives the pipeline for building a network snapshot.
 * It handles snapshot create and snapshot update SDMs by passing them to SnapshotManagerService.
 */
public class SnapshotManagerStreamProgram extends BaseSDMProcessor {

    private static final Logger logger = LoggerFactory.getLogger(SnapshotManagerStreamProgram.class.getName());

    /**
     * Null until doStart succeeds; execute depends on it.
     */
    private SnapshotManagerService snapshotManagerService;

    @Override
    public boolean doStart() {
        boolean retVal = super.doStart();
        if (!retVal) {
            return false;
        }

        // Built only after the base start succeeds, because it takes the base class's stores,
        // clients, executor and queue.
        this.snapshotManagerService = new SnapshotManagerService(configStore, metricStore, esClient, dataModel, policyManager,
                schema, executor, changeEventQueue);

        return true;
    }

    @Override
    public Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) throws Exception {
        logger.info("Snapshot lifecycle event type {}", inputSDM.getType());
        String sdmType = inputSDM.getType();
        List<SelfDescribingMessageDO> out = new ArrayList<>();
        try {
            switch(sdmType){
                case SnapshotLifecycleSDMsFactory.SNAPSHOT_CREATE_SDM_TYPE:
                    snapshotManagerService.handleCreateSnapshot(inputSDM, out);
                    break;
                case SnapshotLifecycleSDMsFactory.SNAPSHOT_UPDATE_SDM_TYPE:
                    snapshotManagerService.handleSnapshotUpdate(inputSDM, out);
                    break;
                // Unknown types are not thrown; the call returns an empty list.
                default:
                    logger.error("Not supported sdm type {}",sdmType);
            }


        }catch (Exception e) {
            // Logged and then rethrown, so the caller sees the failure and no partial output is
            // returned.
            logger.error("Error while processing SDM type {}", sdmType, e);
            throw e;
        }
        // Copied into an immutable list, so later changes to the working list cannot alter the
        // output.
        return Optional.of(ImmutableList.copyOf(out));
    }
}
