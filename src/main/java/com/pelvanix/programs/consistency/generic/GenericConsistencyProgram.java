/*
 * Runs the generic consistency check for the object type named in each incoming message and, when
 * allowed, returns the repair messages. doStart must succeed first: it gets the generic handler
 * from ConsistencyUtils and reads the repair flag and the time lag from the class properties.
 * execute reads the type from the single KeyMessage payload, checks it as of the message timestamp
 * minus the lag, and repairs only in DOOP mode when the customer's policy agrees.
 */
package com.pelvanix.programs.consistency.generic;

import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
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
import com.pelvanix.programs.consistency.generic.report.GenericConsistencyReport;
import com.pelvanix.programs.infra.KeyMessage;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public class GenericConsistencyProgram extends BaseSDMProcessor {

    /**
     * When false, execute only checks and returns an empty list.
     */
    private boolean doOpMode = false;
    private ConsistencyHandler<GenericConsistencyReport> handler;
    /**
     * Defaults to 4 hours: 3600 * 4 * 1000 = 14,400,000 ms.
     */
    private long referenceTimeDiffInMillis;

    @Override
    protected boolean doStart() {
        boolean retVal = super.doStart();
        // If the base start fails, the handler is never created.
        if (!retVal) {
            return false;
        }
        this.handler = ConsistencyUtils.getHandler(ConsistencyType.GENERIC, configStore, dataModel, this.sdmProcessorClassConfig.getClassProperties(), changeEventQueue);
        doOpMode = this.sdmProcessorClassConfig.getClassProperties().getBoolean("DOOP_MODE", false);
        referenceTimeDiffInMillis = this.sdmProcessorClassConfig.getClassProperties().getLong("REFERENCE_TIME_DIFF_IN_SECS", 3600 * 4) * 1000;
        this.logger.info("doOpMode = {}, referenceTimeDiffInMillis = {}", doOpMode, referenceTimeDiffInMillis);
        return true;
    }

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(
            @Nonnull SelfDescribingMessageDO sdm) throws Exception {
        Stopwatch sw = Stopwatch.createStarted();
        logger.info("Generic Consistency Check Program Message Type {}", sdm.getType());
        // Exactly one payload is required; any other count returns absent without running a check.
        if (sdm.getPayloadsCount() > 1 || sdm.getPayloadsCount() == 0) {
            logger.error("Payloads size unexpected {}", sdm.getPayloadsCount());
            return Optional.absent();
        }
        List<SelfDescribingMessageDO> sdms = Lists.newArrayList();
        ByteString payload = sdm.getPayloads(0);
        KeyMessage keyMessage = KeyMessage.parseFrom(payload);
        int customerId = sdm.getCustomerId();
        // With the default lag, a timestamp of 20,000,000 gives a check time of 5,600,000.
        long currentTime = sdm.getTimestamp() - referenceTimeDiffInMillis;
        // The set holds a single type; ObjectType.valueOf throws for an unknown name.
        Set<ObjectType> objectTypes = Sets.newHashSet(ObjectType.valueOf(keyMessage.getKey()));
        logger.info("Run data consistency check for objectTypes {}, customerId {} at time {}", objectTypes, customerId, currentTime);
        for (ObjectType objectType : objectTypes) {
            final GenericConsistencyReport report = this.handler.check(customerId, objectType, currentTime);
            if (doOpMode) {
                // The policy is read per customer and defaults to true, so repair runs unless it
                // is switched off.
                Boolean shouldRunOverride = this.policyManager.getSystemValue(customerId, IPolicyManager.NAMESPACE.SAMZA.value,
                        IPolicyManager.PROPERTY.GENERIC_CONSISTENCY_REPAIR.value, true);
                logger.warn("Check {} Consistency CID {} key {} should run {}", report.getConsistencyType().name(), customerId,
                        objectType.name(), shouldRunOverride);
                if (shouldRunOverride) {
                    final List<SelfDescribingMessageDO> _sdms = this.handler.repair(report);
                    sdms.addAll(_sdms);
                }
            }
        }
        sw.stop();
        logger.info("Finished running Generic Consistency Checker in {} ms", sw.elapsed(TimeUnit.MILLISECONDS));
        // Returns the repair messages gathered for each checked type, or an empty list when no
        // repair ran.
        return Optional.of(ImmutableList.copyOf(sdms));
    }
}
