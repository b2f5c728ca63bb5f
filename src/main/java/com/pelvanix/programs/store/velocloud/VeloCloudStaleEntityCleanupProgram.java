/*
 * Handles messages that each carry one model key and hands the keyed VeloCloud entity to
 * VeloCloudStaleEntityCleanupService for a stale check. execute validates the payload, opens a
 * session at the message timestamp, accepts only object types listed in otToMetric, and passes the
 * matching metric name to the service. It returns the service's single output message. It returns
 * nothing when the input is bad, the type is unsupported, or the service returns null or throws.
 */
package com.pelvanix.programs.store.velocloud;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.MetricRegistry;
import com.pelvanix.model.protobufs.MetricName;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.infra.KeyMessage;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

public class VeloCloudStaleEntityCleanupProgram extends BaseSDMProcessor {

  /**
   * 2 × 24 × 3600 × 1000 = 172,800,000 ms; the product is computed in int arithmetic and fits
   * below Integer.MAX_VALUE before widening to long.
   */
  @VisibleForTesting
  static final long MIN_AGE_FOR_MARKING_STALE = 2 * 24 * 3600 * 1000; // 2 days

  /**
   * Lists the only object types this program handles, each with the metric name given to the
   * cleanup service for that type; it is filled once by the static block.
   */
  @VisibleForTesting
  static final Map<ObjectType, String> otToMetric = new HashMap<>();
  static {
    otToMetric.put(ObjectType.VELOCLOUD_EDGE_DESTINATION_SERVICE,
        MetricRegistry.toStr(MetricName.velocloudl7app_totalBytes_delta_summation_bytes));
    otToMetric.put(ObjectType.VELOCLOUD_LINK_APPLICATION,
        MetricRegistry.toStr(MetricName.sdwan_totalBytes_delta_summation_number));
  }

  @Override
  protected boolean doStart() {
    return super.doStart();
  }

  @Override
  public void shutdown() {
    super.shutdown();
  }

  @Override
  protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM)
  throws Exception {
    logger.info("Processing SDM message type {}", inputSDM.getType());

    // Exactly one payload is expected; zero or several payloads are logged and the message is
    // dropped.
    if (inputSDM.getPayloadsCount() != 1) {
      logger.error("Payloads size unexpected {}, payload={}, hash={}", inputSDM.getPayloadsCount(),
          inputSDM.getPayloadsList(), inputSDM.getHashKey());
      return Optional.absent();
    }

    // Parsing errors here are outside the try below, so they propagate out of execute.
    KeyMessage keyMessage = KeyMessage.parseFrom(inputSDM.getPayloads(0));
    if (null == keyMessage || !keyMessage.hasKey()) {
      logger.error("Payload is null or modelKey is not present.");
      return Optional.absent();
    }

    final long time = inputSDM.getTimestamp();
    ISession session = SessionFactory.getInstance().getInitTimeSession(
        configStore, dataModel, time, changeEventQueue);
    ModelKey entityMk = ModelKey.create(keyMessage.getKey());
    // forNumber yields null for an unknown number, and containsKey(null) on this HashMap is false,
    // so such keys fall into the unsupported branch.
    final ObjectType ot = ObjectType.forNumber(entityMk.getObjectType());
    if (!otToMetric.containsKey(ot)) {
      logger.error("Received unsupported objectType with modelKey: {}", entityMk);
      return Optional.absent();
    }

    // A new service is built for each message, using the message's customer id and this
    // timestamped session.
    final VeloCloudStaleEntityCleanupService cleanupService = new VeloCloudStaleEntityCleanupService(
        inputSDM.getCustomerId(), session, new SessionUtils(session), configStore, metricStore,
        MIN_AGE_FOR_MARKING_STALE, logger);

    try {
      SelfDescribingMessageDO sdm = cleanupService.process(entityMk, otToMetric.get(ot));
      if (sdm != null) {
        return Optional.of(ImmutableList.of(sdm));
      }
    } catch (Exception e) {
      logger.error("Error while processing entityMk: {} at ts: {}", entityMk, time, e);
    }

    return Optional.absent();
  }
}
