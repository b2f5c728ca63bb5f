/*
 * Gives SDM processors a common lifecycle: start reads the init config and class properties,
 * builds the stores, policy and feature managers, thresholds and batch interval, then calls the
 * doStart hook. process, checkpointCollect and scheduledExecuteCollect each wrap a subclass hook
 * in a CallableWithSDMState and run it through executeCallable. executeCallable gathers the hook's
 * SDMs, appends SDMs converted from the drained change-event queue and passes the list through
 * postExecute. The checkpoint path also runs batchedExecute once the configured batch interval has
 * passed since the last batch. start must run first, since every other path reads fields it sets;
 * shutdown stops the executor and tears down the DomainUniqueIdService.
 */
package com.pelvanix.programs;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.PelvanixExecutors;
import com.pelvanix.common.utils.CallableExecutorBuilder;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.common.utils.Tracer;
import com.pelvanix.features.FeatureManager;
import com.pelvanix.grid.sdmgraph.SDMProcessor;
import com.pelvanix.grid.sdmgraph.SDMProcessorClassConfig;
import com.pelvanix.grid.sdmgraph.SDMProcessorConfig;
import com.pelvanix.grid.sdmgraph.SDMProcessorContext;
import com.pelvanix.grid.sdmgraph.SDMProcessorInitConfig;
import com.pelvanix.grid.utils.FastPathUtils;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.core.system.change.ChangeEventUtils;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.EventPayload;
import com.pelvanix.model.protobufs.ObjectInfo;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.schema.AnnotationSchemaFactory;
import com.pelvanix.programs.utils.DomainUniqueIdService;
import com.pelvanix.storage.config.ConfigIndexerFactory;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ConfigStoreFactory;
import com.pelvanix.storage.config.ESClient;
import com.pelvanix.storage.config.PolicyManager;
import com.pelvanix.storage.metrics.MetricStore;
import com.pelvanix.storage.metrics.MetricStoreFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;

import org.apache.commons.configuration2.Configuration;
import org.apache.log4j.lf5.LogLevel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for SDM processors.
 */
public abstract class BaseSDMProcessor implements SDMProcessor {

    /**
     * Default delete thresholds in milliseconds, used when the matching property is flagged by
     * NullOrEmpty.isTrue; 30 * 60 * 1000 = 1,800,000.
     */
    private static final int MGR_DELETION_THRESHOLD_IN_MILLIS_DEFAULT = 30 * 60 * 1000; //30 mins
    private static final int ENTITY_DELETION_THRESHOLD_IN_MILLIS_DEFAULT = 10 * 60 * 1000; //10 mins
    /**
     * Sentinel for batchIntervalMs when BATCH_INTERVAL_IN_SECS is not configured; with it,
     * _checkpoint never starts a batched execution.
     */
    private static final long NOT_SET = -1L;
    /**
     * Executor name used when the EXECUTOR_NAME1 property is absent.
     */
    private static final String DEFAULT_GRAPH_EXECUTOR_NAME = "sdm-graph-exec";

    /**
     * A Callable that fills sdms while it runs, so executeCallable can read the produced SDMs
     * through getSdms once the call has completed.
     */
    @VisibleForTesting
    public static abstract class CallableWithSDMState implements Callable<Void> {
        protected final List<SelfDescribingMessageDO> sdms = new ArrayList<>();

        public List<SelfDescribingMessageDO> getSdms() {
            // Returns a snapshot; SDMs added afterwards do not appear in it, and
            // ImmutableList.copyOf rejects null elements.
            return ImmutableList.copyOf(sdms);
        }
    }
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected String sdmProcessorInstanceId;
    protected SDMProcessorConfig sdmProcessorConfig;
    protected SDMProcessorClassConfig sdmProcessorClassConfig;
    protected Configuration classProperties = null;
    protected ConfigStore configStore;
    protected MetricStore metricStore;
    protected ConfigStoreFactory.StoreType configStoreType;
    protected MetricStoreFactory.StoreType metricStoreType;
    protected ESClient esClient;
    protected DataModel dataModel;
    protected ListeningExecutorService executor;
    protected IPolicyManager policyManager;
    protected FeatureManager featureManager;
    protected Map<String,Object> consumerConfigMap;
    protected Schema schema;
    protected String  keyValStoreNameSpace;
    protected int partitionId;
    protected int containerId;
    protected int containerCount;
    /**
     * Both thresholds are read in start from the *_DELETE_THRESHOLD_MILLIS properties, falling
     * back to the defaults above.
     */
    protected int mgrDeleteThresholdTimeMillis;
    protected int entityDeleteThresholdTimeMillis;
    /**
     * Stays true unless REJECT_IF_MANAGER_NOT_FOUND is set; Boolean.parseBoolean yields false for
     * any value other than "true" in any case.
     */
    protected boolean rejectIfMgrNotCreated = true;
    protected DomainUniqueIdService domainUniqueIdService;
    /**
     * When true, executeCallable switches the Tracer on for the duration of each call.
     */
    private boolean tracerEnabled;
    protected int numberOfPartitions;

    /**
     * End time of the last batched execution; start sets it to the start time, so the first batch
     * waits one full interval.
     */
    private long batchExecutionEndTimeMs;
    /**
     * Batch interval in milliseconds, or NOT_SET.
     */
    private long batchIntervalMs;
    protected ChangeEventQueue changeEventQueue;
    /**
     * Priority of the SDM currently being processed; through setSDMPriority it can only be HIGH
     * when fastPathEnabled is true.
     */
    protected SelfDescribingMessageDO.Priority sdmPriority;
    /**
     * Evaluated once in start from the feature manager; later feature changes are not seen.
     */
    protected boolean fastPathEnabled;

    /** Contract method of the processor's lifecycle. After creation, start needs to be called once after which the
     * processor is ready to process messages.
     * @param sdmProcessorInitConfig Initialization config that contains the processor config, the class config
     * and the change event queue used by this processor.
     * @return the result of {@link #doStart()}.
     */
    public final boolean start(SDMProcessorInitConfig sdmProcessorInitConfig) {
        // Partition id is assigned first because the key-value namespace just below is built from
        // it.
        this.partitionId = sdmProcessorInitConfig.getPartitionId();
        this.sdmProcessorInstanceId = sdmProcessorInitConfig.getSdmProcessorInstanceId();
        // One namespace per processor class and partition, e.g. "com.pelvanix.programs.Foo_3".
        this.keyValStoreNameSpace = this.getClass().getName() + "_" + this.partitionId;

        this.sdmProcessorConfig = sdmProcessorInitConfig.getSdmProcessorConfig();
        this.sdmProcessorClassConfig = sdmProcessorInitConfig.getSdmProcessorClassConfig();
        this.classProperties = sdmProcessorClassConfig.getClassProperties();
        this.changeEventQueue = sdmProcessorInitConfig.getChangeEventQueue();
        this.numberOfPartitions = sdmProcessorInitConfig.getNumTopicPartitions();
        this.containerId = sdmProcessorInitConfig.getContainerId();
        this.containerCount = sdmProcessorInitConfig.getContainerCount();
        logger.info("Starting SDM Processor {} with processor config = {} class config = {}, partitionId = {}",
                sdmProcessorInstanceId, sdmProcessorConfig, sdmProcessorClassConfig, partitionId);
        // Any failure while building stores, models and managers is wrapped in a RuntimeException,
        // so start throws instead of returning false.
        try {
            // Get config store class
            String cfgStrTypeStr = sdmProcessorClassConfig.getClassProperties().getString("CONFIG_STORE_TYPE");
            // CONFIG_STORE_TYPE is required; a missing value throws here and an unknown name makes
            // valueOf throw, and both end up wrapped by the catch below.
            Preconditions.checkNotNull(cfgStrTypeStr, "Missing ConfigStore storeType for property CONFIG_STORE_TYPE");
            this.configStoreType = ConfigStoreFactory.StoreType.valueOf(cfgStrTypeStr);
            this.configStore = ConfigStoreFactory.getInstance().getOrCreateStore(this.configStoreType);
            this.dataModel = DataModelFactory.createFromResources();
            // Order matters: the policy manager needs the config store, the feature manager needs
            // the policy manager, and the fast-path flag needs the feature manager.
            this.policyManager = PolicyManager.loadFromSystemProperties(this.configStore);
            featureManager = FeatureManager.createFrom(policyManager);
            fastPathEnabled = featureManager.isFeatureEnabled(0, ObjectInfo.FeatureType.FAST_PATH);
            this.domainUniqueIdService = DomainUniqueIdService.getInstance(configStore);

            // Get metric store class
            String metStrTypeStr = sdmProcessorClassConfig.getClassProperties().getString("METRIC_STORE_TYPE");
            // METRIC_STORE_TYPE is optional; without it metricStoreType is null and metricStore is
            // not assigned.
            if (NullOrEmpty.isFalse(metStrTypeStr)) {
                this.metricStoreType = MetricStoreFactory.StoreType.valueOf(metStrTypeStr);
                this.metricStore = MetricStoreFactory.getInstance().getOrCreateStore(this.metricStoreType, this.policyManager);
            } else {
                this.metricStoreType = null;
            }

            this.esClient = ConfigIndexerFactory.getOrCreateEsClient(this.configStore);
            this.schema = AnnotationSchemaFactory.getSchema();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Runs outside the try block, so failures from here on propagate unwrapped.
        this.consumerConfigMap = policyManager.policyToMap(policyManager.getTenantPolicy(-1), IPolicyManager.NAMESPACE.CONSUMER_SPEC.value);
        final String mgrDeleteThreshold = classProperties.getString("MGR_DELETE_THRESHOLD_MILLIS");
        final String entityDeleteThreshold = classProperties.getString("ENTITY_DELETE_THRESHOLD_MILLIS");
        // Unless NullOrEmpty.isTrue flags the value, it is parsed with Integer.parseInt, which
        // throws NumberFormatException for non-numeric text.
        if(!NullOrEmpty.isTrue(mgrDeleteThreshold)) {
            mgrDeleteThresholdTimeMillis = Integer.parseInt(mgrDeleteThreshold);
        } else {
            mgrDeleteThresholdTimeMillis = MGR_DELETION_THRESHOLD_IN_MILLIS_DEFAULT;
        }

        if(!NullOrEmpty.isTrue(entityDeleteThreshold)) {
            entityDeleteThresholdTimeMillis = Integer.parseInt(entityDeleteThreshold);
        } else {
            entityDeleteThresholdTimeMillis = ENTITY_DELETION_THRESHOLD_IN_MILLIS_DEFAULT;
        }

        final String rejIfMgrNotCreated = classProperties.getString("REJECT_IF_MANAGER_NOT_FOUND");
        if(!NullOrEmpty.isTrue(rejIfMgrNotCreated)) {
            rejectIfMgrNotCreated = Boolean.parseBoolean(rejIfMgrNotCreated);
        }

        // Seconds are converted to milliseconds, e.g. "60" becomes 60,000; a non-numeric value
        // makes Long.parseLong throw.
        this.batchIntervalMs =
                NullOrEmpty.isTrue(classProperties.getString("BATCH_INTERVAL_IN_SECS")) ? NOT_SET : Long.parseLong(classProperties.getString("BATCH_INTERVAL_IN_SECS")) * 1000L;
        this.batchExecutionEndTimeMs =  System.currentTimeMillis();

        // The executor is not used by executeCallable; it is only shut down in shutdown.
        this.executor = PelvanixExecutors.instance().getFixedSizeExecutor(sdmProcessorClassConfig.getClassProperties()
                .getString("EXECUTOR_NAME1", DEFAULT_GRAPH_EXECUTOR_NAME));
        // ENABLE_TRACER defaults to false when the property is absent.
        this.tracerEnabled = classProperties.getBoolean("ENABLE_TRACER", false);
        if(this.tracerEnabled) {
            logger.info("processor uid = {}, tracer = enabled",sdmProcessorConfig.getUID());
        }
        // The subclass hook runs last, after every field is set, so doStart may rely on them; its
        // result becomes start's result.
        return this.doStart();
    }

    /**
     * Set the SDM priority.
     * The given priority is used if the FastPath feature is enabled, otherwise it will be set to NORMAL.
     * @param priority priority of the incoming SDM
     */
    public void setSDMPriority(SelfDescribingMessageDO.Priority priority) {
        // Without the fast-path feature every SDM is treated as NORMAL, whatever priority it
        // arrived with.
        if (!fastPathEnabled) {
            logger.info("Fast path feature is not enabled, Setting SDM priority to NORMAL");
            this.sdmPriority = SelfDescribingMessageDO.Priority.NORMAL;
            return;
        }

        this.sdmPriority = priority;
    }


    /**
     * Generates SDMs corresponding to the input IEvent.
     */
    protected ImmutableList<SelfDescribingMessageDO> generateEventSDMS(IEvent event, EventPayload.TriggerType triggerType, long arrivalTimestamp) {

        // Returns an empty list unless the current priority is HIGH, in which case it holds
        // exactly one fast-path SDM built from the event.
        ImmutableList.Builder<SelfDescribingMessageDO> sdms = ImmutableList.builder();

        if(sdmPriority == SelfDescribingMessageDO.Priority.HIGH) {
            logger.info("Stage [{}] : Model Key {}, Collector Arrival timestamp {}, Event Type {}", "Platform Processing DONE",
                    event.getModelKey(), arrivalTimestamp, event.getEntityType());

            sdms.add(FastPathUtils.generateFastPathEventSDM(event, triggerType, arrivalTimestamp));
        }
        return sdms.build();
    }

    /** Non overridable contract method of an SDM processor that will be called when a new SDM arrives. Responsible for
     * forwarding the request to the derived classes, converting the queued change events into SDMs and collecting all
     * SDMs generated as a result of processing this SDM.
     */
    @Nonnull
  	public final Optional<ImmutableList<SelfDescribingMessageDO>> process(@Nonnull SelfDescribingMessageDO inputSDM,
  			@Nonnull SDMProcessorContext sdmProcessorContext) {
        // The priority is set before the hook runs, so execute and generateEventSDMS see the input
        // SDM's priority.
        setSDMPriority(inputSDM.getPriority());

        // An absent result from execute adds nothing, so only change-event SDMs are returned for
        // this input.
        final CallableWithSDMState callable = new CallableWithSDMState() {
            public Void call () throws Exception {
                Optional<ImmutableList<SelfDescribingMessageDO>> processSdms = execute(inputSDM);
                if(processSdms.isPresent()) {
                    sdms.addAll(processSdms.get());
                }
                return null;
            }
        };

        // executeCallable also appends SDMs from the drained change-event queue and applies
        // postExecute.
        List<SelfDescribingMessageDO> sdms = executeCallable(callable);

        // The priority is set again from the input SDM, so any change made to sdmPriority while
        // execute ran is overwritten before returning.
        setSDMPriority(inputSDM.getPriority());
        // process always returns a present list, possibly empty, unlike the two collect methods
        // that return absent when nothing was produced.
        return Optional.of(ImmutableList.<SelfDescribingMessageDO>copyOf(sdms));
    }

    /** Non overridable contract method of an SDM processor that will be called during the checkpoint phase. Responsible
     * for forwarding the request to the derived classes, converting the queued change events into SDMs and collecting
     * all generated SDMs.
     * @return the generated SDMs, or absent if there are none
     */
    @Nonnull
    public final Optional<ImmutableList<SelfDescribingMessageDO>> checkpointCollect() {
        // The callable runs _checkpoint, which covers both the checkpoint hook and a due batched
        // execution.
        final CallableWithSDMState callable = new CallableWithSDMState() {
            public Void call() throws Exception {
                Optional<ImmutableList<SelfDescribingMessageDO>> checkpointSdms = _checkpoint();
                if (checkpointSdms.isPresent()) {
                    sdms.addAll(checkpointSdms.get());
                }
                return null;
            }
        };

        List<SelfDescribingMessageDO> retSDMs = new ArrayList<>(executeCallable(callable));
        // Absent only when neither the hooks nor the change-event queue produced any SDM.
        if (retSDMs.isEmpty()) {
            return Optional.absent();
        }

        return Optional.of(new ImmutableList.Builder<SelfDescribingMessageDO>().addAll(retSDMs).build());
    }

    /**
     * Same pattern as checkpointCollect, driving the scheduledExecute hook and returning absent
     * when the combined list is empty.
     */
    @Nonnull
    public final Optional<ImmutableList<SelfDescribingMessageDO>> scheduledExecuteCollect() {

        final CallableWithSDMState callable = new CallableWithSDMState() {
            public Void call() throws Exception {
                Optional<ImmutableList<SelfDescribingMessageDO>> scheduleExecuteSdms = scheduledExecute();
                if (scheduleExecuteSdms.isPresent()) {
                    sdms.addAll(scheduleExecuteSdms.get());
                }
                return null;
            }
        };

        List<SelfDescribingMessageDO> retSDMs = new ArrayList<>(executeCallable(callable));
        if (retSDMs.size() == 0) {
            return Optional.absent();
        }

        return Optional.of(new ImmutableList.Builder<SelfDescribingMessageDO>().addAll(retSDMs).build());
    }

  @VisibleForTesting
  public final List<SelfDescribingMessageDO> executeCallable(CallableWithSDMState callable) {
      try {
            // Tracer is switched on before the call, and the finally block switches it off even
            // when the call fails.
            if(tracerEnabled) {
                logger.info("setting tracer = on {}", sdmProcessorConfig.getUID());
                Tracer.on();
            }
            // get() waits for the callable to finish, so getSdms below sees every SDM the hook
            // added.
            CallableExecutorBuilder.newBuilder().build().call(callable).get();

            // Copied into a mutable list because getSdms returns an immutable snapshot.
            final List<SelfDescribingMessageDO> sdms = new ArrayList<>(callable.getSdms());
            // Change events queued while the hook ran are drained and appended after the hook's
            // SDMs; a null queue is skipped.
            if (this.changeEventQueue != null) {
                final List<ChangeEvent> changeEvents = changeEventQueue.drain();
                sdms.addAll(ChangeEventUtils.convertChangeEventsToSDMs(this.sdmProcessorInstanceId, changeEvents));
            }

          // postExecute receives the full list, hook SDMs plus converted change events, and its
          // result is what callers get.
          return postExecute(sdms);
        } catch (ExecutionException e) {
          log("Cannot Handle : Error " + e.getMessage(), LogLevel.ERROR, e);
          throw new RuntimeException(e);
      } finally {
            if(tracerEnabled) {
                logger.info("setting tracer = off {}", sdmProcessorConfig.getUID());
                Tracer.off();
            }
      }
  }

  /**
   * Default start hook reports success; subclasses override it for their own setup.
   */
  protected boolean doStart() {
      return true;
  }

  /**
   * Default post-processing returns the list unchanged.
   */
  public List<SelfDescribingMessageDO> postExecute(List<SelfDescribingMessageDO> sdms) {
      return sdms;
  }

  @VisibleForTesting
  public final Optional<ImmutableList<SelfDescribingMessageDO>> _checkpoint() throws Exception {
      // The time is taken before checkpoint() runs, so its duration does not count toward the
      // batch interval. With a 60,000 ms interval and the last batch ending at 1,000,000, a
      // checkpoint at 1,060,000 gives 60,000 and the batch runs; at 1,059,999 it does not.
      long checkpointStatsMs = System.currentTimeMillis();
      List<SelfDescribingMessageDO> retSdms = new ArrayList<>();
      Optional<ImmutableList<SelfDescribingMessageDO>> doCheckpointOp = checkpoint();
      if (doCheckpointOp.isPresent()) {
          retSdms.addAll(doCheckpointOp.get());
      }


      // The strict greater-than check also skips batching when the clock has not moved past the
      // last batch end.
      if(this.batchIntervalMs != NOT_SET && checkpointStatsMs > batchExecutionEndTimeMs && (checkpointStatsMs - batchExecutionEndTimeMs) >= this.batchIntervalMs) {
          Optional<ImmutableList<SelfDescribingMessageDO>> batchedExecuteOp = _batchedExecute();
          if(batchedExecuteOp.isPresent()) {
              retSdms.addAll(batchedExecuteOp.get());
          }
      }

      // Always present, even when empty; checkpointCollect turns an empty result into absent.
      return Optional.of(ImmutableList.<SelfDescribingMessageDO>copyOf(retSdms));
  }

  /**
   * This batch execute will be invoked in checkpoint phase if the interval specified has exceeded if the
   * BATCH_INTERVAL_IN_SECS is present in the config.
   * To batch execute, override batchedExecute(); it is only called while hasPendingState() returns true.
   */
  @VisibleForTesting
  public final Optional<ImmutableList<SelfDescribingMessageDO>> _batchedExecute() throws Exception {
      List<SelfDescribingMessageDO> retSdms = new ArrayList<>();
      // batchedExecute is only called while hasPendingState is true; by default that is always.
      if(hasPendingState()) {
          Optional<ImmutableList<SelfDescribingMessageDO>> op = batchedExecute();
          if (op.isPresent()) {
              retSdms.addAll(op.get());
          }
      }
      // The end time is updated even when nothing was pending, so the next batch waits a full
      // interval; if batchedExecute throws, this line is skipped and the old time remains.
      batchExecutionEndTimeMs = System.currentTimeMillis();
      return Optional.of(ImmutableList.<SelfDescribingMessageDO>copyOf(retSdms));
    }

  /**
   * Derived classes can override this method to add processor specific logic.
   */
  protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) throws Exception {
      return Optional.absent();
  }

  /**
   * Default scheduled hook produces nothing.
   */
  protected Optional<ImmutableList<SelfDescribingMessageDO>> scheduledExecute() throws Exception {
      return Optional.absent();
  }

  /**
   * Default checkpoint hook produces nothing, so _checkpoint only returns batched results.
   */
  protected Optional<ImmutableList<SelfDescribingMessageDO>> checkpoint() throws Exception {
      return Optional.absent();
  }

  /**
   * Default batch hook produces nothing.
   */
  protected Optional<ImmutableList<SelfDescribingMessageDO>> batchedExecute() throws Exception {
      return Optional.absent();
  }

  /**
   * Requires start to have run, since the executor is assigned there; the subclass hook runs last,
   * after the shared services are stopped.
   */
  public void shutdown() {
      logger.info("Shutting down SDM Processor {}", sdmProcessorInstanceId);
      this.executor.shutdown();
      DomainUniqueIdService.destroy();
      postShutdown();
  }

  protected void postShutdown() {
    // method to be overridden by subclasses for additional teardown work
  }

  /**
   * Returning false skips batchedExecute but still resets the batch clock in _batchedExecute.
   */
  protected boolean hasPendingState() {
      // method to be overridden by subclasses for additional hasPendingState work
      return true;
  }

  protected void log(String s, LogLevel logLevel, Throwable... cause) {
    // Prefixes each message with class simple name and partition, e.g.
    // "#BaseSDMProcessor>Foo>3>message>".
    String log = String.format("#BaseSDMProcessor>%s>%s>%s>", this.getClass().getSimpleName(), partitionId, s);
    if (logLevel.equals(LogLevel.INFO)) {
      this.logger.info(log);
    } else if (logLevel.equals(LogLevel.DEBUG)) {
      this.logger.debug(log);
    } else if (logLevel.equals(LogLevel.WARN)) {
      this.logger.warn(log);
    } else if (cause != null && cause.length > 0) {
      this.logger.error(log, cause[0]);
    } else {
      this.logger.error(log);
    }
  }

  protected void log(String s) {
    // Plain messages are logged at INFO.
    log(s, LogLevel.INFO);
  }

  protected void log(String sformat, Object... args) {
    // The format is applied once here; the resulting text is passed to the single-argument
    // overload, which does not format it again.
    String s = String.format(sformat, args);
    log(s);
  }

    protected void log(SelfDescribingMessageDO inputSDM) {
        // Logs the received SDM's customer id, type, timestamp and hash key at INFO.
        log(String.format("SDM received with customerId = %s, type = %s, ts = %s, hashkey = %s",
                inputSDM.getCustomerId(), inputSDM.getType(),
                inputSDM.getTimestamp(), inputSDM.getHashKey()));
    }
}
