/*
 * Opens and closes router-interface buffer-threshold-exceeded events for the router interface
 * named in a threshold message. It reuses the port handler's event builder, close strategy and
 * namespace. Both handlers derive the same bookmark key from the anchor model key and the
 * RouterInterfaceBufferThresholdExceededEvent type, so a close finds the events that an open
 * stored through the event manager.
 */
package com.pelvanix.events.change;

import com.google.common.base.Preconditions;
import com.pelvanix.metrics.threshold.ThresholdExceededEventMessage;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.events.BufferThresholdExceededEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.EntitySource;
import com.pelvanix.programs.events.EventManager;
import com.pelvanix.storage.config.ConfigStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RouterInterfaceBufferThresholdExceededEventMessageHandler
    extends PortBufferThresholdExceededEventMessageHandler {

  private final Logger logger = LoggerFactory.getLogger(getClass());
  @Override protected void handleClose(ThresholdExceededEventMessage thresholdExceededEventMessage,
      ConfigStore configStore, long time) throws Exception {
    logger.info("Closing RouterInterfaceBufferThresholdExceededEvent and related events for switchport "
            + "with modelkey {}", thresholdExceededEventMessage.getAnchorEntityMk());
    ModelKey anchorSPMK = ModelKey.create(thresholdExceededEventMessage.getAnchorEntityMk());
    EventManager eventManager = new EventManager(configStore);

    // This is the same key that handleOpen builds, so the call closes the events opened there for
    // this interface, using the inherited strategy.
    String evtBookmarkKey = makeBookmarkKey(anchorSPMK,
        ObjectType.RouterInterfaceBufferThresholdExceededEvent.getNumber());
    eventManager
        .closeEvents(anchorSPMK.getCustomerId(), getNamespace(), evtBookmarkKey, time, strategy,
            true);
  }

  @Override
  protected void handleOpen(ThresholdExceededEventMessage thresholdExceededEventMessage,
      ConfigStore configStore, long time) throws Exception {
    ThresholdExceededEventMessage.Metric metric = null;
    // If several metrics are flagged as anchor, the last one in the list wins.
    for (ThresholdExceededEventMessage.Metric currMetric : thresholdExceededEventMessage
        .getMetricList()) {
      if (currMetric.getAnchor()) {
        metric = currMetric;
      }
    }

    EntitySource source = new EntitySource(time, configStore);
    EventManager eventManager = new EventManager(configStore);
    ModelKey anchorSPMK = ModelKey.create(thresholdExceededEventMessage.getAnchorEntityMk());
    int customerId = anchorSPMK.getCustomerId();
    // The interface is read as of the message time. checkNotNull throws when it is absent at that
    // time, and the cast assumes the anchor key names a router interface.
    IEntity entity = source.get(anchorSPMK, BaseCoreEntity.PropertyName._canonical.name()).get();
    Preconditions.checkNotNull(entity);
    RouterInterface anchorSP = (RouterInterface) entity;
    Reference aspManager = anchorSP.getManager();
    Reference spRef = Reference.createCanonicalRefWithName(anchorSP);

    // The shared builder fills the message fields from the anchor metric's name, observed value
    // and threshold; the references specific to the interface are added after it.
    BufferThresholdExceededEvent rootEvt = createSwitchPortBufferThresholdExceededEvent(anchorSPMK,
        anchorSP.getName(), aspManager, metric.getName(), metric.getObserved(),
        metric.getThreshold(), time, "sourceId", ObjectType.RouterInterfaceBufferThresholdExceededEvent);
    rootEvt.addAnchorEntity(spRef);
    rootEvt.addRelatedEntity(anchorSP.getRouterDevice());
    rootEvt.setDevice(anchorSP.getRouterDevice());
    // A failure here is only logged, so the event still opens with its device and interface
    // references.
    try {
      rootEvt.addRelatedEntity(anchorSP.getRouter());
    } catch (Exception e) {
      logger.error("Failed to add the RouterDevice to the routerinterface event. Error is {}",
          e.getMessage());
      logger.debug("Exception is: {}", e);
    }
    String rootEvtBookmarkKey = makeBookmarkKey(anchorSPMK,
        ObjectType.RouterInterfaceBufferThresholdExceededEvent.getNumber());
    logger.info(
        "Opening RouterInterfaceBufferThresholdExceededEvent with eventManager for anchor {} "
            + "with modelkey {}",
        anchorSP.getName(), anchorSPMK.getKey());
    // A false return means no new event was opened under this key, and the handler then only logs.
    boolean eventOpened = eventManager
        .openEvent(customerId, getNamespace(), rootEvtBookmarkKey, rootEvt, true);
    if (!eventOpened) {
      logger.info("Event manager did not open new RouterInterfaceBufferThresholdExceededEvent "
              + "event for {} with modelKey {}",
          anchorSP.getName(), anchorSPMK.getKey());
      return;
    }

  }
}
