/*
 * Deduplicates application keys from incoming app-compute entities by holding them in a bounded
 * queue until it overflows or a batched run drains it, then emits one app-compute SDM per distinct
 * key. The queue is created in doStart from the QUEUE_SIZE class property, so execute and
 * batchedExecute depend on a successful start. execute adds keys one at a time and may return SDMs
 * for a full drained batch, while batchedExecute flushes whatever remains.
 */
package com.pelvanix.programs.cmdb.servicenow;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.protobuf.ByteString;
import com.pelvanix.model.cmdb.servicenow.ComputeEntity;
import com.pelvanix.model.cmdb.servicenow.ServiceNowAppComputeEntity;
import com.pelvanix.model.protobufs.ModelKeyProto;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.cmdb.servicenow.utils.ServiceNowProgramUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This program takes in app compute entities, collects the distinct application keys in a bounded queue and
 * publishes an app compute SDM per application when the queue is full or on batched execution
 */
public class ServiceNowApplicationComputationDedupProgram extends BaseSDMProcessor {
  private final Logger logger = LoggerFactory.getLogger(this.getClass().getName());

  /**
   * Holds keys not yet turned into SDMs; its capacity caps how many distinct applications wait
   * between flushes.
   */
  private BlockingQueue<ModelKeyProto> queue;

  @Override
  public boolean doStart() {
    boolean retVal = super.doStart();
    if (!retVal) {
      return false;
    }
    // A QUEUE_SIZE of zero or less makes the LinkedBlockingQueue constructor throw
    // IllegalArgumentException.
    int size = classProperties.getInt("QUEUE_SIZE");
    queue = new LinkedBlockingQueue<>(size);
    return true;
  }

  @Override
  protected final Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) {
    logger.info("ServiceNowApplicationComputationDedupProgram Embedded Message Type {} source {}",
        inputSDM.getType(), inputSDM.getSourceId());
    // Exactly one payload is accepted; a message with zero or several payloads is dropped with no
    // output.
    if (inputSDM.getPayloadsCount() > 1 || inputSDM.getPayloadsCount() == 0) {
      logger.error("Payloads size unexpected {}", inputSDM.getPayloadsCount());
      return Optional.absent();
    }

    Set<SelfDescribingMessageDO> ret = Sets.newConcurrentHashSet();
    for (ByteString payload : inputSDM.getPayloadsList()) {
      ServiceNowAppComputeEntity appComputeEntity = ServiceNowProgramUtils.parseAppComputationEntity(payload);
      for (ComputeEntity computeEntity : appComputeEntity.getComputeEntityList()) {
        List<SelfDescribingMessageDO> list = addToQueue(computeEntity.getApplication());
        if (list.size() > 0) {
          ret.addAll(list);
        }
      }
    }
    // An empty result becomes absent rather than an empty list.
    return ret.size() > 0 ? Optional.of(ImmutableList.copyOf(ret)) : Optional.absent();
  }

  @Override
  protected Optional<ImmutableList<SelfDescribingMessageDO>> batchedExecute() {
    logger.info("ServiceNowApplicationComputationDedupProgram batchedExecute {}", queue.size());
    Set<SelfDescribingMessageDO> ret = new HashSet<>();
    if (queue.size() > 0) {
      ret.addAll(drainAndComputeQueue());
    }
    return ret.size() > 0 ? Optional.of(ImmutableList.copyOf(ret)) : Optional.absent();
  }

  private List<SelfDescribingMessageDO> addToQueue(ModelKeyProto key) {
    List<SelfDescribingMessageDO> ret = new ArrayList<>();
    // A key already waiting is ignored, but dedup lasts only until the next drain, after which the
    // same key can be queued again.
    if (!queue.contains(key)) {
      boolean added = queue.offer(key);
      // offer fails only when the queue is full. The whole queue is then drained into SDMs and the
      // new key starts the next batch; e.g. with QUEUE_SIZE 2 holding A and B, adding C returns
      // SDMs for A and B and leaves C queued.
      if (!added) {
        ret.addAll(drainAndComputeQueue());
        queue.offer(key);
      }
    }
    return ret;
  }

  private List<SelfDescribingMessageDO> drainAndComputeQueue() {
    Set<ModelKeyProto> appComputeTriggers = new HashSet<>();
    // Arguments are evaluated left to right, so the size is logged before drainTo empties the
    // queue into the set.
    logger.info("ServiceNowApplicationComputationDedupProgram Processing app compute event messages count {}, drained " +
            "count {}",
        queue.size(), queue.drainTo(appComputeTriggers));
    return compute(appComputeTriggers);
  }

  /**
   * Builds one SDM per key; an empty set gives an empty list.
   */
  private List<SelfDescribingMessageDO> compute(Set<ModelKeyProto> appComputeTriggers) {
    List<SelfDescribingMessageDO> sdms = new ArrayList<>();
    for (ModelKeyProto key : appComputeTriggers) {
      SelfDescribingMessageDO sdm = ServiceNowProgramUtils.generateAppComputeSDM(key, this.getClass().getSimpleName());
      sdms.add(sdm);
    }
    return sdms;
  }

}
