/*
 * Turns incoming model messages into asynchronous entity publish tasks. doStart reads the
 * supported object types and two executor names, then builds the customer org id cache and the
 * manager id cache. It picks a test publisher in test mode; otherwise it picks a RICS publisher
 * with a CSP token refresher, but only when the policy flag is on and a service base URL is
 * stored. Until then, execute returns absent. Change events and inventory deletions go to the
 * event executor, while inventory key messages go through processInventory to the full replay
 * executor. Each task is tracked, so postShutdown can drain the event executor and cancel replay
 * work.
 */
package com.pelvanix.programs.publish;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.protobuf.ByteString;
import com.pelvanix.common.Clock;
import com.pelvanix.common.PelvanixExecutors;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.ObjectTypeUtils;
import com.pelvanix.model.aws.core.AWSAccountManager;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.InventoryData;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ChangeEventType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.infra.KeyMessage;
import com.pelvanix.programs.publish.model.UpdateInfo;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Entity Publisher program.
 * Publishes core entities of the supported object types, through RICS unless in test mode.
 */
public class EntityPublisherProgram extends BaseSDMProcessor {
  /**
   * Class property names read in doStart: a list of object type names and the names of the two
   * fixed-size executors.
   */
  static final String SUPPORTED_OBJECT_TYPES = "SUPPORTED_OBJECT_TYPES";
  final static String EVENT_EXECUTOR_NAME = "EVENT_EXECUTOR_NAME";
  final static String FULL_REPLAY_EXECUTOR_NAME = "FULL_REPLAY_EXECUTOR_NAME";

  public final static int EXPIRY_TIME_IN_MINUTES = 10;
  /**
   * Static and mutable, and read in doStart; when true, publishing is enabled without the policy
   * or URL checks.
   */
  @VisibleForTesting
  public static Boolean TEST_MODE = false;
  private final Set<ObjectType> supportedObjectTypes = new HashSet<>();
  private EntityPublisher publisher;
  private CspServiceTokenRefresher tokenRefresher;
  private ListeningExecutorService eventExecutor;
  private ListeningExecutorService fullReplayExecutor;
  /**
   * Trackers keyed by task id; postShutdown cancels only the futures in the full replay tracker.
   */
  private final TaskTracker<ListenableFuture<PublishStatus>> eventTaskTracker = new TaskTracker<>();
  private final TaskTracker<ListenableFuture<PublishStatus>> fullReplayTaskTracker = new TaskTracker<>();
  /**
   * Static, so ids are unique across every instance in the JVM; the first id handed out is 1.
   */
  private static final AtomicLong taskId = new AtomicLong(0);
  private LoadingCache<String, Optional<String>> managerIdCache;
  private LoadingCache<Integer, String> customerOrgIdCache;
  /**
   * Stays false unless doStart enables publishing; while it is false, execute returns absent.
   */
  private Boolean enabled = false;


  /**
   * Called when the program starts.
   * This one determines the object types this program processes and the event and fullreplay executors.
   * @return false if the base setup fails, true otherwise.
   */
  @Override
  protected boolean doStart() {
    boolean retVal = super.doStart();
    if (!retVal) {
      return false;
    }
    try {
      List<String> s = sdmProcessorClassConfig.getClassProperties().getList(String.class, SUPPORTED_OBJECT_TYPES);
      logger.info("> Supported OTs {}", s);
      supportedObjectTypes.addAll(ObjectTypeUtils.parseObjectTypes(s));
      String name = sdmProcessorClassConfig.getClassProperties().getString(EVENT_EXECUTOR_NAME);
      eventExecutor = PelvanixExecutors.instance().getFixedSizeExecutor(name);
      name = sdmProcessorClassConfig.getClassProperties().getString(FULL_REPLAY_EXECUTOR_NAME);
      fullReplayExecutor = PelvanixExecutors.instance().getFixedSizeExecutor(name);

      // Maps a customer id to the last '/'-separated segment of its stored customer info value,
      // e.g. 'x/y/z' gives 'z' and a value without '/' is returned whole. Entries never expire and
      // are only evicted past 1000 entries.
      customerOrgIdCache = CacheBuilder.newBuilder()
          .maximumSize(1000)
          .build(new CacheLoader<Integer, String>() {
            @Override
            public String load(Integer cid) throws Exception {
              String name = configStore.getCustomerStore().getCustomerInfo(cid).get().getValue();
              String[] parts = name.split("/");
              return parts[parts.length - 1];
            }
          });


      // Cache of manager ids by serialized config key.
      managerIdCache = CacheBuilder.newBuilder()
          .maximumSize(1000)
          .expireAfterWrite(3, TimeUnit.HOURS)
          .build(new CacheLoader<String, Optional<String>>() {
            @Override
            public Optional<String> load(String key) throws Exception {
              // Reads the key's _canonical property as of now. AWS account managers yield their
              // manager id, and VCManager entries yield their instance UUID unless it is null or
              // empty. Every other type, and any missing value, yields absent, which the Optional
              // wrapper allows because a LoadingCache loader may not return null. Entries are
              // reloaded three hours after being written.
              ConfigKey configKey = ConfigKey.parseSerializedKey(key);
              String propName = BaseCoreEntity.PropertyName._canonical.name();
              ConfigStore.ValueWithVersion<String> vv = configStore.getPropertyWithVersionAt(configKey,
                  propName,
                  Clock.instance().getCurrentTimeMillis(),
                  ConfigStoreUtils.isIndexable(propName, configKey.objectType))
                  .get();
              if (vv != null && vv.value != null) {
                if (configKey.objectType == ObjectType.AWS_ACCOUNT_MANAGER_VALUE) {
                  AWSAccountManager manager = (AWSAccountManager) ModelUtils.parseObject(vv.value,
                      AWSAccountManager.class,
                      ObjectType.AWS_ACCOUNT_MANAGER_VALUE,
                      BaseCoreEntity.PropertyName._canonical.name());
                  return Optional.of(manager.getManagerId());
                } else if (configKey.objectType == ObjectType.VC_MANAGER_VALUE) {
                  VCManager manager = (VCManager) CommonUtils.parseObject(vv.value, VCManager.class);

                  return NullOrEmpty.isTrue(manager.getInstanceUUID())
                      ? Optional.absent()
                      : Optional.of(manager.getInstanceUUID());
                }
              }
              return Optional.absent();
            }
          });

      // Test mode publishes through TestEntityPublisher.
      if (TEST_MODE) {
        enabled = true;
        publisher = new TestEntityPublisher();
        logger.info("Entity Publish enabled {} TEST MODE {}", enabled, TEST_MODE);
      } else {
        // System-wide policy flag, which defaults to false when unset.
        enabled = policyManager.getSystemValue(0, IPolicyManager.NAMESPACE.POLICY.value,
            IPolicyManager.PROPERTY.ENABLE_ENTITY_PUBLISH.value, false);
        if (enabled) {
          String publishURL = configStore.getKeyValStore().get(0, CommonUtils.getServiceBaseUrlKey()).get();
          // Publishing also needs a non-empty service base URL; without one it stays disabled, and
          // no token refresher or publisher is created.
          enabled = NullOrEmpty.isFalse(publishURL);
          logger.info("Entity Publish enabled {} URL {}", enabled, publishURL);
          if (enabled) {
            tokenRefresher = new CspServiceTokenRefresher(EXPIRY_TIME_IN_MINUTES, configStore);
            publisher = new RICSEntityPublisher(publishURL, true, tokenRefresher);
          }
        }
      }
      return true;
    } catch (Exception e) {
      // Runtime exceptions are rethrown unchanged and checked ones are wrapped, so a setup failure
      // surfaces as an exception rather than a false return.
      Throwables.propagateIfInstanceOf(e, RuntimeException.class);
      throw new RuntimeException("Error in setting up entity identity publishing program", e);
    }
  }

  /**
   * This program takes a change event, an inventory change message with deleted ids, or an inventory key message.
   * @param sdm input message.
   * @return absent when disabled or the payload count is unexpected, otherwise an empty list.
   */
  @Override
  protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO sdm) throws Exception {
    if (!enabled) {
      return Optional.absent();
    }
    logger.info("EntityPublisherProgram Message Type {}", sdm.getType());
    // Exactly one payload is accepted; with zero or several, the message is dropped with an error
    // log.
    if (sdm.getPayloadsCount() > 1 || sdm.getPayloadsCount() == 0) {
      logger.error("Payloads size unexpected {}", sdm.getPayloadsCount());
      return Optional.absent();
    }

    ByteString payload = sdm.getPayloads(0);
    try {
      // A change event becomes a POST for the event's model key, with the event timestamp used for
      // both timestamps; only CREATE events of supported types get through.
      if ("com.pelvanix.model.change".equals(sdm.getType())) {
        ChangeEvent event = ChangeEvent.parseFrom(payload);
        if (!shouldSkipEvent(event)) {
          EntityInfo entityInfo = new EntityInfo(event.getModelKey(),
              event.getEvtTimestamp(),
              event.getEvtTimestamp(),
              UpdateInfo.Action.POST);
          publishEvent(entityInfo, eventExecutor, eventTaskTracker);
        }
      } else if ("com.pelvanix.model.inventory.change".equals(sdm.getType())) {
        // The payload is a list of deleted ids, and building a set drops any duplicates.
        Set<String> deleted = Sets.newHashSet((List<String>) CommonUtils.parseObject(payload.toByteArray(), List.class));
        if (!shouldSkipInventoryChange(deleted)) {
          for (String id : deleted) {
            // Deletes are stamped one before the message timestamp, e.g. a message at 5000 gives
            // evtTimestamp 5000 and timestamp 4999.
            EntityInfo entityInfo = new EntityInfo(id,
                sdm.getTimestamp(),
                sdm.getTimestamp() - 1,
                UpdateInfo.Action.DELETE);
            publishEvent(entityInfo, eventExecutor, eventTaskTracker);
          }
        }
      } else {
        // Any other message type is treated as an inventory key message and replayed as of the
        // current clock time.
        KeyMessage keyMessage = KeyMessage.parseFrom(payload);
        long timeInstant = Clock.instance().getCurrentTimeMillis();
        processInventory(keyMessage.getKey(), timeInstant);
      }
    } catch (Exception e) {
      String msg = String.format("Error in entity publish : [%s] ", e.getMessage());
      logger.error(msg, e);
      Throwables.propagateIfInstanceOf(e, RuntimeException.class);
      throw new RuntimeException(msg, e);
    }

    // Success here only means the tasks were submitted; the publishing itself runs later on the
    // executors.
    return Optional.of(ImmutableList.of());
  }

  /**
   * Publishes a POST for every member of the inventory's latest snapshot. It then compares that
   * snapshot with the inventory's first version and publishes a DELETE for each member found only
   * in the first. Only these two snapshots are compared, so members added and removed between them
   * produce no event.
   */
  private void processInventory(String key, long timeInstant) {
    try {
      logger.info("Process Inv {} time {}", key, timeInstant);
      ConfigKey ck = ConfigKey.parseSerializedKey(key);
      Pair<InventoryData, Long> latestPair = getInventory(ck, timeInstant);
      if (latestPair == null) {
        return;
      }
      List<String> memberKeys = latestPair.getKey().getInventory().getMemberModelKeyList();
      for (String memberKey : memberKeys) {
        EntityPublisherProgram.EntityInfo entityInfo = new EntityPublisherProgram.EntityInfo(memberKey,
            timeInstant, timeInstant,
            UpdateInfo.Action.POST);
        publishEvent(entityInfo, fullReplayExecutor, fullReplayTaskTracker);
      }

      // Searching for the next version from time 0 gives the timestamp of the inventory's first
      // version.
      Optional<Long> firstVer = configStore.getNextVersionTime(ck,
          BaseCoreEntity.PropertyName._canonical.name(),
          0L,
          ConfigStoreUtils.isIndexable(BaseCoreEntity.PropertyName._canonical.name(), ck.objectType))
          .get();

      if (!firstVer.isPresent()) {
        return;
      }
      long firstTs = firstVer.get();
      // A first version at or after the latest one means only one version exists, so there is
      // nothing to diff.
      if (firstTs >= latestPair.getValue()) {
        return;
      }
      Pair<InventoryData, Long> firstPair = getInventory(ck, firstTs);
      if (firstPair == null) {
        return;
      }

      Set<String> membersOld = Sets.newHashSet(firstPair.getLeft().getInventory().getMemberModelKeyList());
      Set<String> membersLatest = Sets.newHashSet(latestPair.getLeft().getInventory().getMemberModelKeyList());
      // Example: a first snapshot {A,B,C} and a latest snapshot {A,C} give {B}, so only B gets a
      // DELETE.
      Sets.SetView<String> difference = Sets.difference(membersOld, membersLatest);
      if (logger.isDebugEnabled()) {
        logger.debug("Difference old and new inventory [{}]", difference);
      }
      // Members might have gone away.
      // Get the latest timestamp for these objects and publish a delete at that point in time.
      for (String memberKey : difference) {
        // The pair's right value is the object's latest timestamp up to timeInstant, and the
        // delete is stamped one before it, e.g. 7000 gives 6999.
        Pair<Long, Long> oidTs = configStore.getLatestTsForObjectId(ConfigKey.parseSerializedKey(memberKey),
            BaseCoreEntity.PropertyName._canonical.name(),
            timeInstant,
            ConfigStore.Indexable.INDEX).get();

        EntityPublisherProgram.EntityInfo entityInfo = new EntityPublisherProgram.EntityInfo(memberKey,
            timeInstant, oidTs.getValue() - 1,
            UpdateInfo.Action.DELETE);
        publishEvent(entityInfo, fullReplayExecutor, fullReplayTaskTracker);
      }
    } catch (Exception ex) {
      // Runtime exceptions pass through as they are and checked ones are wrapped, so execute's
      // handler sees the failure.
      throw Throwables.propagate(ex);
    }
  }

  /**
   * Returns null when no value exists at timeInstant; otherwise returns the parsed inventory with
   * the version timestamp it was read from.
   */
  private Pair<InventoryData, Long> getInventory(ConfigKey ck, long timeInstant) throws Exception {
    ConfigStore.ValueWithVersion<String> vv = getValueWithVersion(ck, timeInstant);
    if (vv == null || vv.value == null) {
      return null;
    }
    return Pair.of(CommonUtils.parseObject(vv.value, InventoryData.class), vv.timestamp);
  }

  /**
   * Reads the _canonical property as of timeInstant without the index; the manager cache lookup
   * instead asks ConfigStoreUtils whether to index.
   */
  private ConfigStore.ValueWithVersion<String> getValueWithVersion(ConfigKey ck, long timeInstant) throws Exception {
    return configStore.getPropertyWithVersionAt(ck,
        BaseCoreEntity.PropertyName._canonical.name(),
        timeInstant,
        ConfigStore.Indexable.NOINDEX).get();
  }

  /**
   * The future is tracked before the callback is attached, so the tracker already holds it even if
   * the callback runs at once on a future that has already finished.
   */
  private void publishEvent(EntityPublisherProgram.EntityInfo entityInfo, ListeningExecutorService executorService, TaskTracker<ListenableFuture<PublishStatus>> taskTracker) {
    long taskId = nextId();
    logger.info("Submitting publish task {} for entity {}", taskId, entityInfo);
    PublishEntityTask task = new PublishEntityTask(taskId,
        entityInfo,
        configStore,
        publisher,
        managerIdCache,
        customerOrgIdCache);

    ListenableFuture<PublishStatus> future = executorService.submit(task);
    taskTracker.track(taskId, future);
    Futures.addCallback(future, new PublishEntityCallback(taskTracker, taskId));
  }

  private static long nextId() {
    return taskId.incrementAndGet();
  }

  @Override
  public void postShutdown() {
    logger.info("Shutdown event executor - this will complete the unscheduled tasks also");
    // shutdown still runs event tasks that are already queued.
    eventExecutor.shutdown();
    logger.info("Shutdown full executor after cancelling unscheduled tasks");
    // Cancel the tracked full replay tasks.
    fullReplayTaskTracker.getAll().forEach(f -> f.cancel(true));
    // Replay futures are cancelled with interruption before shutdown, so queued replay work is
    // dropped rather than run.
    fullReplayExecutor.shutdown();
  }

  private boolean shouldSkipInventoryChange(Set<String> ids) {
    // Only the first id the set's iterator yields is checked, so one id's type decides for the
    // whole batch; a null or empty set is skipped.
    return NullOrEmpty.isTrue(ids) || !supportedObjectType(ids.iterator().next());
  }

  private boolean shouldSkipEvent(ChangeEvent event) {
    return !supportedObjectType(event.getModelKey()) || event.getEventType() != ChangeEventType.CREATE;
  }

  private boolean supportedObjectType(String id) {
    ObjectType objectType = ObjectType.valueOf(ModelKey.create(id).getObjectType());
    return supportedObjectTypes.contains(objectType);
  }

  /**
   * Publishing info for RICS.
   */
  class EntityInfo {
    // Canonical model key.
    public final String modelKey;
    // Timestamp from the event. For inventory this is the current timestamp.
    public final long evtTimestamp;
    // Timestamp at which the object went away or was discovered.
    public final long timestamp;
    public final UpdateInfo.Action action;

    /**
     * A null or empty model key throws IllegalArgumentException and a null action throws
     * NullPointerException, so every task gets a key and an action.
     */
    EntityInfo(String modelKey,
               long evtTimestamp,
               long timestamp,
               UpdateInfo.Action action) {
      Preconditions.checkArgument(NullOrEmpty.isFalse(modelKey), "modelKey is empty");
      Preconditions.checkNotNull(action);
      this.modelKey = modelKey;
      this.evtTimestamp = evtTimestamp;
      this.timestamp = timestamp;
      this.action = action;
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder("{mk ='")
          .append(modelKey).append('\'')
          .append(", e ts=").append(evtTimestamp)
          .append(", ts=").append(timestamp)
          .append(", action=").append(action)
          .append('}');
      return sb.toString();
    }

  }

}
