/*
 * Handles one message per object type: it checks parent-child consistency for that type at a
 * reference time set back from the message time, and in DOOP mode may also emit repair messages.
 * doStart must run first to create the handler and load the mode, the deletion-root types and the
 * reference offset from class properties, since execute depends on all of them.
 */
package com.pelvanix.programs.consistency.parentchild;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.consistency.ConsistencyHandler;
import com.pelvanix.programs.consistency.ConsistencyType;
import com.pelvanix.programs.consistency.ConsistencyUtils;
import com.pelvanix.programs.consistency.parentchild.report.ParentChildConsistencyReport;
import com.pelvanix.programs.infra.KeyMessage;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

public class ParentChildConsistencyProgram extends BaseSDMProcessor {
    /**
     * When false, execute only checks and never repairs.
     */
    private boolean doOpMode = false;
    private ConsistencyHandler<ParentChildConsistencyReport> handler;
    private Set<ObjectType> deleteRootTypes;
    /**
     * Set back from each message's timestamp before checking.
     */
    private long referenceTimeDiffInMillis = 4 * 60 * 60 * 1000; //Defaults to 4 hours


    @Override
    protected boolean doStart() {
        boolean retVal = super.doStart();
        if (!retVal) {
            return false;
        }
        handler = ConsistencyUtils.getHandler(ConsistencyType.PARENT_CHILD, configStore,
            dataModel, sdmProcessorClassConfig.getClassProperties(), changeEventQueue);
        doOpMode = sdmProcessorClassConfig.getClassProperties().getBoolean("DOOP_MODE", false);
        deleteRootTypes = dataModel.getDeleteRootTypes();
        // Default 14,400 s gives 14,400,000 ms.
        referenceTimeDiffInMillis = sdmProcessorClassConfig.getClassProperties().getLong("REFERENCE_TIME_DIFF_IN_SECS", 4 * 60 * 60) * 1000;
        logger.info("doOpMode = {}, referenceTimeDiffInMillis = {}", doOpMode, referenceTimeDiffInMillis);
        return true;
    }

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) throws Exception {
        logger.info("Parent Child Recovery Program Message Type {}", inputSDM.getType());
        // Exactly one payload is accepted; zero or several are logged and yield an absent result,
        // unlike the empty list returned when nothing is repaired.
        if (inputSDM.getPayloadsCount() > 1 || inputSDM.getPayloadsCount() == 0) {
            logger.error("Payloads size unexpected {}", inputSDM.getPayloadsCount());
            return Optional.absent();
        }
        List<SelfDescribingMessageDO> sdms = Lists.newArrayList();
        ByteString payload = inputSDM.getPayloads(0);
        // The payload's key is resolved into the one object type to check, so the set below holds
        // a single entry.
        KeyMessage keyMessage = KeyMessage.parseFrom(payload);
        int customerId = inputSDM.getCustomerId();
        // Reference time: a message stamped 12:00 with the default offset is checked as of 08:00.
        long currentTime = inputSDM.getTimestamp() - referenceTimeDiffInMillis;
        Set<com.pelvanix.model.protobufs.ObjectType> objectTypes = Sets.newHashSet(ObjectType.valueOf(keyMessage.getKey()));
        logger.info("Run data consistency for objectTypes {}, customerId {} at time {}", objectTypes, customerId, currentTime);
        for (ObjectType objectType : objectTypes) {
            // Only deletion-root types are checked here; other types produce an empty result.
            if (deleteRootTypes.contains(objectType)) {
                ParentChildConsistencyReport report = handler.check(customerId, objectType, currentTime);
                // System level override for repair
                if (doOpMode) {
                    // Even in DOOP mode, repair runs only if this per-customer system policy value
                    // is true; true is passed as its last argument.
                    Boolean shouldRunOverride =
                        policyManager.getSystemValue(customerId, IPolicyManager.NAMESPACE.SAMZA.value,
                            IPolicyManager.PROPERTY.PARENT_CHILD_CONSISTENCY_REPAIR.value, true);
                    logger.warn("Check {} Consistency CID {} key {} should run {}", report.getConsistencyType().name(), customerId,
                        objectType.name(), shouldRunOverride);
                    if (shouldRunOverride) {
                        List<SelfDescribingMessageDO> repairSdms = handler.repair(report);
                        sdms.addAll(repairSdms);
                    }
                }
            }
        }
        // Returns the collected repair messages, or an empty list when nothing was repaired.
        return Optional.of(ImmutableList.copyOf(sdms));
    }
}
