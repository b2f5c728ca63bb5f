/*
 * Finds service endpoints whose latest stored version is older than a staleness window and closes
 * those that also show no recent activity. On each scheduled run, scheduledExecute walks every
 * customer. For each one, process collects candidate object ids through getOids and then checks
 * each id in parallel with tryCloseSEP. Shared atomic counters cap how many candidates one run may
 * gather across all customers and feed the run summary; they are reset at the start and end of
 * every run. doStart must succeed first, because it sets the threshold, the cap and the search
 * helper.
 */
package com.pelvanix.programs.flow;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.pelvanix.common.BatchOperation;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.DemoConfiguration;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.Activity;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.query.SearchBasedEntityProvider;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.storage.common.EntityProvider;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Closes Incorrectly open Service Endpoint Objects
 */
public class ServiceEndpointClosureProgram extends BaseSDMProcessor {
  private final Map<String, String> tagsMap = new HashMap<>();
  private static final String MAX_SEPS = "MAX_SEPS";
  private static final int MAX_DOC_PER_BATCH = 500000;
  /**
   * Counts stale candidates gathered by getOids across all customers in one run, not every
   * endpoint scanned. It is compared against maxSEPsToProcess.
   */
  final AtomicInteger processedCount = new AtomicInteger(0);
  /**
   * Incremented from executor tasks in tryCloseSEP, so it must be atomic.
   */
  final AtomicInteger closedCount = new AtomicInteger(0);
  private long stalenessThreshold;
  private SearchUtils searchUtils;
  private int maxSEPsToProcess;

  @Override
  protected boolean doStart() {
    boolean retVal = super.doStart();
    // On a demo system the program returns false and never starts, leaving the fields below unset.
    if (retVal && !DemoConfiguration.getInstance(policyManager).isDemoSystem()) {

      // The property is in seconds and is converted to milliseconds: the default 172_800 s becomes
      // 172_800_000 ms, which is 48 hours.
      stalenessThreshold = sdmProcessorClassConfig.getClassProperties().getLong("STALENESS_THRESHOLD_SECS", 172_800L) * 1000L;

      maxSEPsToProcess = classProperties.getInt(MAX_SEPS, MAX_DOC_PER_BATCH);
      logger.info("stalenessThreshold={}, maxSEPsToProcess={}", stalenessThreshold, maxSEPsToProcess);

      searchUtils = new SearchUtils(dataModel, schema, configStore, metricStore, esClient, false);

      tagsMap.put("pid", sdmProcessorConfig.getUID());
      tagsMap.put("partitionid", String.valueOf(partitionId));
    }
    else {
      logger.info("Stopping ServiceEndpointClosureProgram.");
      retVal = false;
    }
    return retVal;
  }
  
  @Override
  protected Optional<ImmutableList<SelfDescribingMessageDO>> scheduledExecute() throws Exception {
    long t1 = System.currentTimeMillis();
    processedCount.set(0);
    closedCount.set(0);
    long currentTime = Clock.instance().getCurrentTimeMillis();
    for (int cid : configStore.getCustomerStore().listCustomers().get()) {
      // Checked before each customer; a customer's own scan stops itself at the cap too, so this
      // only skips the remaining customers.
      if (processedCount.get() >= maxSEPsToProcess) {
        ProgramUtils.logWFCountMetric(ProgramUtils.MAX_TRIGGER_THRESHOLD_EXCEED, tagsMap, 1);
        logger.info("incomplete run due to threshold breach on maxSEPsToProcess. generated={} >= max={}", processedCount.get(), maxSEPsToProcess);
        break;
      }
      process(cid, currentTime);
    }

    logger.info("Run complete, SEPs :: checked {},  closed {}, time taken {} ms", processedCount.get(), closedCount.get(), System.currentTimeMillis() - t1);
    processedCount.set(0);
    closedCount.set(0);
    // No messages are emitted, because closing is done directly in the config store.
    return Optional.absent();
  }

  private void process(int cid, long currentTime) {

    logger.info("Processing cid = {} time = {}", cid, currentTime);
    long t1 = System.currentTimeMillis();
    Set<Long> oids = getOids(cid, currentTime);
    logger.info("For cid {}, eligible SEPs {} , oid fetch time taken {} ms", cid, oids.size(), System.currentTimeMillis() - t1);
    // Each oid becomes its own task on the shared executor. complete() blocks, so the next
    // customer starts only after this one's checks finish.
    BatchOperation batchOperation = new BatchOperation(executor, logger);
    for (long oid : oids) {
      batchOperation.submit(() -> tryCloseSEP(cid, currentTime, oid));
    }
    // wait for all submitted tasks to complete
    batchOperation.complete();
  }

  private Set<Long> getOids(int cid, long currentTime) {

    Set<Long> oids = new HashSet<>();
    EntityProvider provider = new SearchBasedEntityProvider(searchUtils);
    long startTs = currentTime - TimeUnit.HOURS.toMillis(0);
    // Entities arrive in batches of up to MAX_DOC_PER_BATCH; the callback's return value decides
    // whether another batch is fetched.
    provider.processEntity(cid, ObjectType.SERVICE_ENDPOINT,
                           startTs, currentTime, true, (sepArray) -> {
      logger.info("active SEPs={} cumulative triggers={}", sepArray.entities.size(), processedCount.get());
      int t = 0;
      for (EntityProvider.OidVersionTs e : sepArray.entities) {
        // Example: with the default threshold and current time T, an entity last versioned at T
        // minus 50 h qualifies, while one at T minus 47 h does not.
        if (e.versionTs < (currentTime - stalenessThreshold)){
          oids.add(e.oid);
          ++t;
        }
      }
      processedCount.addAndGet(t);
      // Returning false ends the scan once the run-wide count reaches the cap. The count can
      // overshoot the cap by at most the stale entries of the last batch.
      boolean shouldProcessMore = processedCount.get() < maxSEPsToProcess;
      if (!shouldProcessMore) {
        logger.info("incomplete run due to threshold breach on maxTriggers. generated={} >= max={}", processedCount.get(), maxSEPsToProcess);
      }
      return shouldProcessMore;
    }, MAX_DOC_PER_BATCH);

    return oids;
  }

  /**
   * Runs on an executor thread. It returns early if the endpoint is already deleted at
   * currentTime; otherwise it closes the endpoint when there is no Activity record or the last
   * activity is older than the threshold.
   */
  private void tryCloseSEP(int cid, long currentTime, long oid) throws ExecutionException, InterruptedException {
    ModelKey mk = ModelKey.create(cid, ObjectType.SERVICE_ENDPOINT_VALUE, oid);
    if (ConfigStoreUtils.isDeleted(configStore, mk, BaseCoreEntity.PropertyName._denorm.name(), currentTime).get().getLeft()) {
      return;
    }
    Activity activity = ConfigStoreUtils.retrieveActivityAsync(configStore, mk, currentTime).get();
    // Example with a 48 h threshold: activity 30 h ago keeps the endpoint open, while activity 49
    // h ago closes it.
    if (activity == null || (currentTime - activity.getTimestamp()) > stalenessThreshold) {
      // Deletes the same _denorm property that isDeleted checks above, at currentTime, so a later
      // run skips this endpoint at the early return.
      ConfigStoreUtils.delete(cid, configStore, mk, BaseCoreEntity.PropertyName._denorm.name(), currentTime, false);
      logger.info("closed SEP {}", mk);
      closedCount.incrementAndGet();
    }
  }
}
