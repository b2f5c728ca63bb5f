/*
 * Turns incoming self-describing messages into a batched vSphere computation. Messages of the
 * vSphere fetcher trigger type are parsed into DvsTrigger entries and added to a queue that is
 * shared with a VeriflowVsphereService. That service computes once more than QUEUE_SIZE_THRESHOLD
 * triggers are waiting, or once the time since its last run exceeds
 * VSPHERE_COMPUTATION_THRESHOLD_INTERVAL_MILLIS. doStart must succeed before execute or
 * checkpoint, because it creates both the queue and the service. checkpoint repeats the same test,
 * so triggers queued by execute can be computed without a further message arriving.
 */
package com.pelvanix.programs.veriflow.vmware;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.vf.DvsTrigger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VeriflowVsphereStreamProgram extends BaseSDMProcessor {
  private static final Logger logger = LoggerFactory.getLogger(VeriflowVsphereStreamProgram.class.getName());

  /**
   * The same instance is handed to the service in doStart, which is how triggers added here reach
   * the computation.
   */
  private BlockingQueue<DvsTrigger> queue;
  private VeriflowVsphereService veriflowVsphereService;

  @Override
  public boolean doStart() {
    boolean retVal = super.doStart();
    if (!retVal) {
      return false;
    }
    // The queue is unbounded and is recreated on each start. It must exist before the service is
    // built, because the service keeps a reference to it.
    queue = new LinkedBlockingDeque<DvsTrigger>();
    veriflowVsphereService = new VeriflowVsphereService(configStore, dataModel,
        policyManager, executor, changeEventQueue, queue);
    return true;
  }

  @Override
  public Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM)
          throws Exception {
    logger.info("Received sdm type = {} from source {}", inputSDM.getType(), inputSDM.getSourceId());
    String sdmType = inputSDM.getType();
    // Only the first payload is read, and it is read for every message type, not only for
    // triggers.
    ByteString payload = inputSDM.getPayloads(0);
    List<SelfDescribingMessageDO> sdms = new ArrayList<>();
    // Other message types add nothing to the queue but still fall through to the threshold test
    // below, so any incoming message can start a computation.
    if (sdmType.equalsIgnoreCase("com.pelvanix.model.vsphere.fetcher.trigger")) {
      DvsTrigger trigger = DvsTrigger.newBuilder().mergeFrom(payload).build();
      queue.add(trigger);
    }

    long currentTime = Clock.instance().getCurrentTimeMillis();
    // Either test is enough. For example, if the interval were 60000 ms and the last run was at
    // 1000, a message at 61001 computes even when the queue is small.
    if (queue.size() > VeriflowVsphereService.QUEUE_SIZE_THRESHOLD ||
        (currentTime - veriflowVsphereService.getLastProcessedTime() >
            VeriflowVsphereService.VSPHERE_COMPUTATION_THRESHOLD_INTERVAL_MILLIS)) {
      logger.info("Trigger computation from execute, queue size = {}, lastRunTs = {}", queue.size(),
          veriflowVsphereService.getLastProcessedTime());
      veriflowVsphereService.doComputation(currentTime, sdms);
    }
    // The result is always present, and the list may be empty, unlike checkpoint which returns
    // absent when nothing was produced.
    return Optional.of(ImmutableList.copyOf(sdms));
  }

  @Override
  protected Optional<ImmutableList<SelfDescribingMessageDO>> checkpoint() throws Exception {
    long currentTime = Clock.instance().getCurrentTimeMillis();
    List<SelfDescribingMessageDO> sdms = new ArrayList<>();
    if (queue.size() > VeriflowVsphereService.QUEUE_SIZE_THRESHOLD ||
        (currentTime - veriflowVsphereService.getLastProcessedTime() >
            VeriflowVsphereService.VSPHERE_COMPUTATION_THRESHOLD_INTERVAL_MILLIS)) {
      logger.info("Trigger computation from checkpoint, queue size = {}, lastRunTs = {}", queue.size(),
          veriflowVsphereService.getLastProcessedTime());
      veriflowVsphereService.doComputation(currentTime, sdms);
    }
    // The result is absent when the computation did not run or added no messages.
    return NullOrEmpty.isFalse(sdms) ? Optional.of(ImmutableList.copyOf(sdms)) : Optional.absent();
  }
}
