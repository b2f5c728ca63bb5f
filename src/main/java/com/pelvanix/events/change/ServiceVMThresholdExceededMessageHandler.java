/*
 * Raises and clears not-healthy events for service virtual machines from threshold-exceeded
 * messages. doProcess sends open actions to handleOpen and close actions to handleClose. Both key
 * events by the anchor VM's model key and the message's event object type within one namespace, so
 * a VM has one bookmark per event type whatever the metric. handleOpen opens an event for each
 * breached metric and closes the bookmark only when no metric is breached. createEvent and
 * updateBaseEventFields build each event with the VM's roles as related entities.
 */
package com.pelvanix.events.change;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.metrics.threshold.ThresholdExceededEventMessage;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.events.BaseEvent;
import com.pelvanix.model.core.events.ServiceVMNotHealthyEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.EntitySource;
import com.pelvanix.programs.EventKeyV2;
import com.pelvanix.programs.events.EventManager;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.config.ConfigStore;

import java.util.Collection;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceVMThresholdExceededMessageHandler
    implements IThresholdExceededEventMessageHandler {
  private final Logger logger = LoggerFactory.getLogger(getClass());
  /**
   * Namespace under which the event manager stores this handler's bookmarks; getNamespace returns
   * it for every open and close call.
   */
  private final String NAMESPACE = "ServiceVM";
  public static final String CPU_METRIC_NAME = "cpu.usage.rate.average.percent";
  public static final String MEMORY_METRIC_NAME = "mem.usage.absolute.average.percent";
  public static final String DISK_METRIC_NAME = "datastore.usedspace.absolute.latest.percent";

  /**
   * Close strategy that returns every open event it is given, with no check on age or time.
   */
  private final EventManager.CloseStrategy
      strategy = new EventManager.CloseStrategy() {

    @Override
    public Collection<EventKeyV2> close(Collection<EventKeyV2> openEvents, long currentTime) {
      return openEvents;
    }
  };

  @Override public void doProcess(ThresholdExceededEventMessage thresholdExceededEventMessage,
      ConfigStore configStore, long time) throws Exception {
    logger.info("Processing ThresholdExceededEvent Message for Service VM {}",
        thresholdExceededEventMessage.getAnchorEntityMk());
    // The action is mapped through its protobuf number, and any action other than OPEN or CLOSE
    // throws IllegalArgumentException naming the action and the anchor.
    switch (ThresholdExceededEventMessage.EventAction
        .valueOf(thresholdExceededEventMessage.getAction().getNumber())) {
      case OPEN:
        handleOpen(thresholdExceededEventMessage, configStore, time);
        break;
      case CLOSE:
        handleClose(thresholdExceededEventMessage, configStore, time);
        break;
      default:
        String msg = String.format("Invalid Event Action Received %s in "
                + "ThresholdExceededEventMessage for anchorEntity %s",
            thresholdExceededEventMessage.getAction().name(),
            thresholdExceededEventMessage.getAnchorEntityMk());
        throw new IllegalArgumentException(msg);
    }
  }

  private void handleClose(ThresholdExceededEventMessage thresholdExceededEventMessage,
      ConfigStore configStore, long time) throws Exception {
    ModelKey anchorMK = ModelKey.create(thresholdExceededEventMessage.getAnchorEntityMk());
    EventManager eventManager = new EventManager(configStore);
    ObjectType eventObjectType = thresholdExceededEventMessage.getEventObjectType();
    // The key does not depend on the metric, so each iteration closes under the same bookmark, and
    // a message with no metrics closes nothing.
    for (ThresholdExceededEventMessage.Metric metric : thresholdExceededEventMessage
        .getMetricList()) {
      logger.info(
          "Closing ServiceVMNotHealthyEvent for vm with modelkey {} and metric name {}",
          thresholdExceededEventMessage.getAnchorEntityMk(),
          metric.getName());
      String evtBookmarkKey = makeBookmarkKey(anchorMK, eventObjectType.getNumber());
      eventManager.closeEvents(anchorMK.getCustomerId(), getNamespace(), evtBookmarkKey, time,
          strategy, true);
    }
  }

  private void handleOpen(ThresholdExceededEventMessage thresholdExceededEventMessage,
      ConfigStore configStore, long time) throws Exception {
    logger.debug("Raising ServiceVMNotHealthyEvent vm with modelkey {}",
        thresholdExceededEventMessage.getAnchorEntityMk());
    EntitySource source = new EntitySource(time, configStore);

    ModelKey anchorMK = ModelKey.create(thresholdExceededEventMessage.getAnchorEntityMk());
    int customerId = anchorMK.getCustomerId();
    // The VM is read as of the message time. checkNotNull throws when it is absent, and the cast
    // assumes the anchor is a virtual machine.
    IEntity entity = source.get(anchorMK, BaseCoreEntity.PropertyName._canonical.name()).get();
    Preconditions.checkNotNull(entity);
    VirtualMachineData anchorVM = (VirtualMachineData) entity;
    ObjectType eventObjectType = thresholdExceededEventMessage.getEventObjectType();

    // The roles become the event's related entities. A VM whose roles are null or empty is
    // ignored, so none of its events is opened or closed here.
    if (!NullOrEmpty.isFalse(anchorVM.getRoles())) {
      logger.warn("Anchor VM {} doesn't have any role assigned hence ignoring it.",
          anchorMK.getKey());
      return;
    }
    EventManager eventManager = new EventManager(configStore);
    // This is computed once, before the loop, so that a non-breached metric never closes the
    // bookmark while any metric in the same message is breached. If cpu is breached and memory is
    // not, the cpu event opens and no close happens; if neither is breached, the bookmark is
    // closed once per metric.
    boolean anyBreached = thresholdExceededEventMessage.getMetricList().stream()
        .anyMatch(ThresholdExceededEventMessage.Metric::getBreached);
    for (ThresholdExceededEventMessage.Metric metric : thresholdExceededEventMessage
        .getMetricList()) {
      // All metrics share one bookmark key, so a non-breached metric only closes under it when
      // no metric in the message is breached.
      String evtBookmarkKey = makeBookmarkKey(anchorMK, eventObjectType.getNumber());
      if (metric.getBreached()) {
        ServiceVMNotHealthyEvent rootEvt = createEvent(anchorVM, metric.getName(),
            metric.getObserved(), metric.getThreshold(), time, eventObjectType);
        rootEvt.setManager(anchorVM.getManager());
        rootEvt.setNsxManager(ProgramUtils.getNSXManager(source, anchorVM));
        logger.info("Opening ServiceVMNotHealthyEvent with eventManager for {}"
                + " with modelkey {} metric name {}", anchorVM.getName(), anchorMK.getKey(),
            metric.getName());
        boolean eventOpened = eventManager
            .openEvent(customerId, getNamespace(), evtBookmarkKey, rootEvt, true);
        // Returning here also leaves any later metrics in the message unprocessed.
        if (!eventOpened) {
          logger.debug("Event manager did not open a new event for {} with modelKey {}",
              anchorVM.getName(), anchorMK.getKey());
          return;
        }
      } else if (!anyBreached) {
        logger.info("Closing ServiceVMNotHealthyEvent with eventManager for {}"
                + " with modelkey {} metric name {}", anchorVM.getName(), anchorMK.getKey(),
            metric.getName());
        eventManager.closeEvents(anchorMK.getCustomerId(), getNamespace(), evtBookmarkKey, time,
            strategy, true);
      }
    }
  }

  private ServiceVMNotHealthyEvent createEvent(VirtualMachineData anchorEntity,
      String metricName, double observed,
      double threshold, long timestamp, ObjectType eventObjectType)
      throws Exception {
    ServiceVMNotHealthyEvent event = new ServiceVMNotHealthyEvent(eventObjectType);
    Reference objRef = Reference.createCanonicalRef(anchorEntity);
    event.setVm(objRef);
    // %f prints six decimals, so an observed value of 91.5 appears as 91.500000. The stored
    // observed and threshold values are rounded to two places.
    String msg = String.format(
        "Threshold for metric %s for %s measures=%f, exceeds threshold=%f", metricName,
        anchorEntity.getName(), observed, threshold);
    // The role set passed in also receives the VM reference inside updateBaseEventFields, and the
    // manager is added afterwards.
    updateBaseEventFields(event, anchorEntity.getRoles(), Sets.newHashSet(objRef), msg,
        eventObjectType, timestamp);
    event.addRelatedEntity(anchorEntity.getManager());
    event.setObserved(trimDecimal(observed, 2));
    event.setThreshold(trimDecimal(threshold, 2));
    event.setMetricName(metricName);
    return event;
  }

  /**
   * Rounds half up to the given number of places by scaling with a power of ten: 87.456 at 2
   * places becomes 8745.6, rounds to 8746 and returns 87.46.
   */
  private double trimDecimal(double x, int places) {
    double trimmer = Math.pow(10, places);
    return Math.round(x * trimmer) / trimmer;
  }

  /**
   * Builds keys such as K_7 from model key K and event type number 7, and the same key serves both
   * opening and closing.
   */
  private String makeBookmarkKey(ModelKey entity, int evtObjectType) {
    return String.format("%s_%d", entity.getKey(), evtObjectType);
  }

  private String getNamespace() {
    return NAMESPACE;
  }

  /**
   * Requires exactly one anchor entity; otherwise checkArgument throws IllegalArgumentException.
   * The guid comes from that anchor's key and the event type name, so every event of one type for
   * one VM shares a guid. The anchors are added into the caller's related set, which is then
   * stored on the event. The event type is set to PROBLEM, and the specific kind goes into the
   * entity type and subtype.
   */
  private void updateBaseEventFields(BaseEvent event, Set<Reference> relatedEntities,
      Set<Reference> anchorEntities, String msg,
      ObjectType eventObjectType, long ts) {
    Preconditions.checkArgument(anchorEntities.size() == 1);
    String guid = String.format("Event_%s_%s", anchorEntities.iterator().next().getModelKey().getKey(),
        eventObjectType.name());
    relatedEntities.addAll(anchorEntities);

    event.setObjectGuid(guid);
    event.setMessage(msg);
    event.setRelatedEntities(relatedEntities);
    event.setAnchorEntities(anchorEntities);
    event.setSourceId(getClass().getSimpleName());
    event.setTimestampInMs(ts);
    event.setEventType(ObjectType.PROBLEM);
    event.setEntityType(eventObjectType);
    event.setObjectSubTypesEnum(eventObjectType);
  }
}
