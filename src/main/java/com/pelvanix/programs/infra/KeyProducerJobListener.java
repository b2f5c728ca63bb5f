/*
 * Quartz calls jobWasExecuted after each run of the job this listener is registered for, and all
 * the spraying work happens here. The steps run in a fixed order: shouldSpray decides whether to
 * go on, then preSpray, spray and postSpray, all with the same run time, and then the SDMs are
 * queued. A failure at any step is logged and not passed back to the scheduler.
 */
package com.pelvanix.programs.infra;

import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;

import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one key sprayer each time its {@link KeyProducerJob} has run: for the job's run time, when
 * the sprayer qualifies, preSpray, spray and postSpray, and puts the sprayed SDMs on the queue the
 * program drains.
 */
public class KeyProducerJobListener implements JobListener {

    private static final Logger logger = LoggerFactory.getLogger(KeyProducerJobListener.class);

    private final BlockingQueue<SelfDescribingMessageDO> queue;
    private final KeySprayer keySprayer;
    private final String name;

    public KeyProducerJobListener(BlockingQueue<SelfDescribingMessageDO> queue, KeySprayer keySprayer, String name) {
        this.queue = queue;
        this.keySprayer = keySprayer;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void jobToBeExecuted(JobExecutionContext context) {
    }

    @Override
    public void jobExecutionVetoed(JobExecutionContext context) {
    }

    @Override
    public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
        // KeyProducerJob sets the result to a Long holding the scheduled fire time, so a run that
        // fires late still sprays for the time it was due; without that Long, the actual fire time
        // is used.
        long runTime = context.getResult() instanceof Long ? (Long) context.getResult()
                : context.getFireTime().getTime();
        try {
            if (!keySprayer.shouldSpray(runTime)) {
                return;
            }
            keySprayer.preSpray(runTime);
            List<SelfDescribingMessageDO> sdms = keySprayer.spray(runTime);
            keySprayer.postSpray(runTime);
            logger.info("Key sprayer {} sprayed {} SDMs for run time {}", keySprayer.getName(), sdms.size(), runTime);
            // The SDMs are queued only after postSpray returns, so if any step throws, nothing
            // from this run is queued; any exception, including one from queueing, is caught
            // below.
            queue.addAll(sdms);
        } catch (Exception e) {
            CommonUtils.logException(logger, e, String.format("Key sprayer %s failed for run time %s",
                    keySprayer.getName(), runTime));
        }
    }
}
