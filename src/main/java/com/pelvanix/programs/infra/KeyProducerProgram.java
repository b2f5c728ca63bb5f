/*
 * Builds scheduled key-message producers from a classpath list of key-consumer specs and hands
 * their output to the processor framework in batches. On the first scheduledExecute call, init
 * loads the specs, merges them with consumer config, builds a one-thread daemon Quartz scheduler,
 * registers one cron job and name-matched listener per spec, runs overdue changed-object sprayers
 * at once, and then starts the scheduler. The scheduler must exist before jobs are added, and jobs
 * are added before it starts. The listeners and runImmediateDue fill the shared queue, and each
 * scheduledExecute drains it. postShutdown clears the queue and stops the scheduler.
 */
package com.pelvanix.programs.infra;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.NameMatcher;
import org.springframework.core.io.ClassPathResource;

public class KeyProducerProgram extends BaseSDMProcessor {

    private static final String DEFAULT_KEY_CONSUMER_SPEC_LOCATION = "/key-consumer-spec.txt";

    /**
     * Unbounded deque with no capacity given, so it is written from the Quartz worker thread
     * through the listeners and drained from the scheduledExecute thread.
     */
    private BlockingQueue<SelfDescribingMessageDO> queue;

    private Scheduler scheduler;
    /**
     * Set only after init returns normally, so a failed init leaves it false and the next
     * scheduledExecute retries the whole setup with a fresh queue.
     */
    private boolean inited = false;
    /**
     * Handed to every sprayer built in setUpJobs as its start time.
     */
    private long startTime;
    private DataModel dataModel;

    @SuppressWarnings("unchecked")
	private void init() throws Exception {
    	startTime = Clock.instance().getCurrentTimeMillis();
    	logger.info("Start Time {}", startTime);
    	queue = new LinkedBlockingDeque<>();
    	dataModel = DataModelFactory.createFromResources();

        // The spec resource path can be overridden through class properties and otherwise falls
        // back to the default classpath file.
        String location = classProperties.getString("KEY_CONSUMER_SPEC_LOCATION", DEFAULT_KEY_CONSUMER_SPEC_LOCATION);
    	try {
            KeyConsumerSpecCollection collection = CommonUtils.parse(new ClassPathResource(location), KeyConsumerSpecCollection.newBuilder());

			// set up scheduler and quartz properties
			setUpScheduler();

			// merge with configured values
			ConsumerSpecConfigMerge consumerSpecConfigMerge = new ConsumerSpecConfigMerge();
			// The merged list, not the raw resource list, drives both job setup and the immediate
			// run.
			List<KeyConsumerSpec> consumerSpecs =
					consumerSpecConfigMerge.merge(collection.getConsumerSpecList(), consumerConfigMap);

			// set up the jobs
			setUpJobs(consumerSpecs);

			// run anything that is supposed to be run at start time
			runImmediateDue(consumerSpecs, queue);

			// now start the scheduler
			scheduler.start();
    	} catch (Exception e) {
			// Setup failed, so shut down any scheduler already created, started or not, before rethrowing.
			// Otherwise its daemon thread would keep firing jobs.
			try {
				if (scheduler != null && !scheduler.isShutdown()) {
					scheduler.shutdown();
				}
			} catch (SchedulerException e1) {
				logger.error("Error in shutting down scheduler ", e1);
			}

            CommonUtils.logException(logger, e, "Error in setting up scheduled jobs");
            // Throwables.propagate rethrows unchecked exceptions as they are and wraps checked
            // ones in a RuntimeException, so init always ends by throwing here.
            Throwables.propagate(e);
    	}
	}

	/**
	 * Every qualifying sprayer shares one run time. A failure in one sprayer is logged and the
	 * loop moves on to the next. Only messages from a spray that returns without error are queued,
	 * so a postSpray failure discards that sprayer's messages.
	 */
	private void runImmediateDue(List<KeyConsumerSpec> consumerSpecs, BlockingQueue<SelfDescribingMessageDO> queue) {
		long runTime = Clock.instance().getCurrentTimeMillis();
		List<KeySprayer> keySprayers = KeySprayerUtils.qualifyingSprayers(runTime, consumerSpecs, configStore, dataModel);
		for (KeySprayer keySprayer : keySprayers) {
			try {
				keySprayer.preSpray(runTime);
				List<SelfDescribingMessageDO> sdms = keySprayer.spray(runTime);
				logger.info("Ran qualified key sprayer {} sprayed SDMs {}", keySprayer.getName(), sdms.size());
				keySprayer.postSpray(runTime);
				if (sdms.size() > 0) {
					queue.addAll(sdms);
				}
			} catch (Exception e) {
				CommonUtils.logException(logger, e, String.format("Runtime %s Consumer %s - Initial Attempt Execution Failed " +
						"name %s not executing listener Error", runTime, keySprayer.getKeyConsumerSpec(), keySprayer.getName()));
			}
		}
	}

	/**
     * setup properties and scheduler
     * @throws SchedulerException
     */
	private void setUpScheduler() throws SchedulerException {
		// Initialize scheduler
		Properties properties = new Properties();
		properties.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
		// A single worker thread means at most one job runs at a time, so listeners never write to
		// the queue concurrently with each other.
		properties.setProperty("org.quartz.threadPool.threadCount", "1");
		// A daemon scheduler thread does not keep the JVM alive by itself.
		properties.setProperty("org.quartz.scheduler.makeSchedulerThreadDaemon", "true");
		// StdSchedulerFactory hands out schedulers by instance name, so naming by partition gives
		// each partition its own scheduler instead of a shared one.
		properties.setProperty("org.quartz.scheduler.instanceName", "QuartzScheduler-" + partitionId);
		SchedulerFactory schedulerFactory = new StdSchedulerFactory(properties);
		scheduler = schedulerFactory.getScheduler();
	}

	private void setUpJobs(List<KeyConsumerSpec> consumerSpecs) {
		for (KeyConsumerSpec consumerSpec : consumerSpecs) {
			try {
				// The job, its trigger and its listener all use this name. If a second spec yields
				// the same name, checkExists below keeps it from being scheduled twice.
				String jobName = KeySprayerUtils.getName(consumerSpec);
				logger.info("Setting up the job for consumer id {} types {} trigger def {} - job name {}",
						consumerSpec.getConsumerId(), consumerSpec.getTypeList(),
						consumerSpec.getTriggerDef(), jobName);
				JobDetail jobDetail = JobBuilder.newJob(KeyProducerJob.class)
						.withIdentity(jobName)
						.build();
				KeySprayer keySprayer = KeySprayerUtils.getKeySprayer(consumerSpec, jobName, configStore, dataModel, startTime);
				KeyProducerJobListener listener = new KeyProducerJobListener(queue, keySprayer, jobName);
				// The matcher limits this listener to events for this job's name, so each sprayer
				// only sees its own firings.
				scheduler.getListenerManager().addJobListener(listener, NameMatcher.jobNameEquals(jobName));
				// create trigger
				Trigger trigger = null;
				// Only cron triggers are supported. Any other trigger type throws, and this aborts
				// the whole setup through the catch blocks below.
				if (consumerSpec.getTriggerType() == TriggerType.CRON) {
					trigger = TriggerBuilder.newTrigger()
							.withIdentity(jobName)
							.withSchedule(CronScheduleBuilder.cronSchedule(consumerSpec.getTriggerDef()))
							.build();
					if (!scheduler.checkExists(jobDetail.getKey())) {
						scheduler.scheduleJob(jobDetail, trigger);
					}
				} else {
					throw new IllegalArgumentException("Unsupported trigger type " + consumerSpec.getTriggerType());
				}
			} catch (SchedulerException e) {
				throw new RuntimeException("Error in scheduling job ", e);
			} catch (Exception e) {
				// Runtime exceptions, including the unsupported-trigger case, pass through
				// unchanged. Other checked exceptions are wrapped.
				Throwables.propagateIfInstanceOf(e, RuntimeException.class);
				throw new RuntimeException("Error in scheduling job ", e);
			}
		}
	}

	@Override
	protected Optional<ImmutableList<SelfDescribingMessageDO>> scheduledExecute() throws Exception {
		// Setup happens lazily on the first execution rather than at construction.
		if (!inited) {
			init();
			inited = true;    	
		}
		List<SelfDescribingMessageDO> sdms = Lists.newArrayList();
		// drainTo moves everything queued at that moment. With nothing queued the result is an
		// empty list, and it is never absent.
		if (queue.size() > 0) {
			logger.info("Pushing key messages count {}", queue.size());
			queue.drainTo(sdms);
		}
		return Optional.of(ImmutableList.copyOf(sdms));
	}

	@Override
	public void postShutdown() {
		// Both fields stay null if shutdown happens before the first execution.
		if (queue != null) {
			queue.clear();
		}
		if (scheduler != null) {
			try {
				scheduler.shutdown();
			} catch (SchedulerException e) {
				logger.error("Error in shutting down scheduler ", e);
			}
		}
	}

}
