package com.pelvanix.programs.infra;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * The scheduled job of one key consumer. The job itself only fixes the run time (the time it was
 * scheduled to fire at) as its result; the {@link KeyProducerJobListener} of the job's name
 * sprays the keys for that time.
 */
public class KeyProducerJob implements Job {

    @Override
    public void execute(JobExecutionContext context) {
        context.setResult(context.getScheduledFireTime() != null
                ? context.getScheduledFireTime().getTime() : context.getFireTime().getTime());
    }
}
