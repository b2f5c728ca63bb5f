/*
 * Turns threshold-exceeded messages about a device's memory into problem events that an
 * EventManager opens or closes under the "DeviceMem" namespace. doProcess routes CLOSE to
 * handleClose, which closes under the anchor's bookmark key. It routes OPEN to handleOpen, which
 * reads the anchor entity at the message time and opens a DeviceMemEvent for each breached metric,
 * or closes when none is breached. Open and close share a key built from the anchor model key and
 * the event object type number, plus a close strategy that returns every open event it is shown.
 * Each call makes its own EventManager from the ConfigStore it receives.
 */
package com.pelvanix.events.change;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.metrics.threshold.ThresholdExceededEventMessage;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.BaseEvent;
import com.pelvanix.model.core.events.DeviceMemEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.EntitySource;
import com.pelvanix.programs.EventKeyV2;
import com.pelvanix.programs.events.EventManager;
import com.pelvanix.storage.config.ConfigStore;

import java.util.Collection;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceMemoryThresholdExceededMessageHandler implements IThresholdExceededEventMessageHandler
{
    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Namespace for every EventManager call here; events are looked up by namespace and bookmark
     * key together.
     */
    private final String NAMESPACE = "DeviceMem";
    public static final String MEM_METRIC_NAME = "mem.usage.absolute.average.percent";


    /**
     * Returns the open event keys it receives without filtering, at any time, so closeEvents is
     * handed all events under the key.
     */
    private final EventManager.CloseStrategy strategy = new EventManager.CloseStrategy()
    {
        @Override
        public Collection<EventKeyV2> close(Collection<EventKeyV2> openEvents, long currentTime)
        {
            return openEvents;
        }
    };

    @Override
    public void doProcess(ThresholdExceededEventMessage thresholdExceededEventMessage, ConfigStore configStore, long time) throws Exception {
        logger.info("Processing ThresholdExceededEvent Message for Device Mem {}", thresholdExceededEventMessage.getAnchorEntityMk());
        // The action is turned back into EventAction by its number, and only OPEN and CLOSE do
        // work.
        switch (ThresholdExceededEventMessage.EventAction.valueOf(thresholdExceededEventMessage.getAction().getNumber())) {
            case OPEN:
                handleOpen(thresholdExceededEventMessage, configStore, time);
                break;
            case CLOSE:
                handleClose(thresholdExceededEventMessage, configStore, time);
                break;
            // Other actions throw IllegalArgumentException before any EventManager is created.
            default:
                String msg = String.format("Invalid Event Action Received %s in ThresholdExceededEventMessage for anchorEntity %s",
                        thresholdExceededEventMessage.getAction().name(), thresholdExceededEventMessage.getAnchorEntityMk());
                throw new IllegalArgumentException(msg);
        }
    }

    /**
     * Needs only the anchor model key and object type, not the stored entity.
     */
    private void handleClose(ThresholdExceededEventMessage thresholdExceededEventMessage, ConfigStore configStore, long time)
            throws Exception
    {
        ModelKey anchorMK = ModelKey.create(thresholdExceededEventMessage.getAnchorEntityMk());
        EventManager eventManager = new EventManager(configStore);
        ObjectType eventObjectType = thresholdExceededEventMessage.getEventObjectType();
        for (ThresholdExceededEventMessage.Metric metric :  thresholdExceededEventMessage.getMetricList()) {
            logger.info("Closing DeviceMemExceededEvent for DP with modelkey {} and metric name {}", thresholdExceededEventMessage.getAnchorEntityMk(), metric.getName());
            // The key is the same on each pass, so every metric repeats the close on one key, and
            // no metrics means no close.
            String evtBookmarkKey = makeBookmarkKey(anchorMK, eventObjectType.getNumber());
            eventManager.closeEvents(anchorMK.getCustomerId(), getNamespace(), evtBookmarkKey, time, strategy, true);
        }
    }

    /**
     * Breached metrics open events; with no breached metric, the key is closed instead.
     */
    private void handleOpen(ThresholdExceededEventMessage thresholdExceededEventMessage, ConfigStore configStore, long time)
            throws Exception
    {
        logger.debug("Raising DeviceMemExceededEvent for DP with modelkey {}", thresholdExceededEventMessage.getAnchorEntityMk());

        EntitySource source = new EntitySource(time, configStore);
        ModelKey anchorMK = ModelKey.create(thresholdExceededEventMessage.getAnchorEntityMk());
        int customerId = anchorMK.getCustomerId();
        // Loads the canonical entity at the message time, and the null check below throws
        // NullPointerException when it is absent.
        IEntity entity = source.get(anchorMK, BaseCoreEntity.PropertyName._canonical.name()).get();
        Preconditions.checkNotNull(entity);

        ObjectType eventObjectType = thresholdExceededEventMessage.getEventObjectType();
        // Only entities whose name passes NullOrEmpty.isFalse get events; others produce just a
        // warning.
        if (NullOrEmpty.isFalse(entity.getName())) {
            EventManager eventManager = new EventManager(configStore);
            boolean anyBreached = thresholdExceededEventMessage.getMetricList().stream()
                    .anyMatch(ThresholdExceededEventMessage.Metric::getBreached);
            // Metrics share one key, so a non-breached metric only closes under it when no metric
            // in the message is breached.
            for (ThresholdExceededEventMessage.Metric metric :  thresholdExceededEventMessage.getMetricList()) {
                String evtBookmarkKey = makeBookmarkKey(anchorMK, eventObjectType.getNumber());
                if (metric.getBreached()) {
                    DeviceMemEvent rootEvt = createEvent(entity, metric.getName(), metric.getObserved(), metric.getThreshold(), time, eventObjectType);
                    rootEvt.setManager(entity.getManager());

                    logger.info("Opening DeviceMemExceededEvent with eventManager for DP {} with modelkey {} metric name {}",
                            entity.getName(), anchorMK.getKey(), metric.getName());
                    // False means the manager did not open a new event for this key.
                    boolean eventOpened = eventManager.openEvent(customerId, getNamespace(), evtBookmarkKey, rootEvt, true);
                    if (!eventOpened) {
                        logger.debug("Event manager did not open a new event for {} with modelKey {}", entity.getName(), anchorMK.getKey());
                        // Returning here skips every remaining metric in the message, including
                        // closes.
                        return;
                    }
                } else if (!anyBreached) {
                    logger.info("Closing DeviceMemExceededEvent with eventManager for DP {} with modelkey {} metric name {}",
                            entity.getName(), anchorMK.getKey(), metric.getName());
                    eventManager.closeEvents(anchorMK.getCustomerId(), getNamespace(), evtBookmarkKey, time, strategy, true);
                }
            }
        } else {
            logger.warn("Anchor Entity {} doesn't have any role assigned hence ignoring it.", anchorMK.getKey());
        }
    }

    /**
     * Creates a memory event anchored on a canonical reference to the entity, and relates it to
     * both the entity and its manager.
     */
    private DeviceMemEvent createEvent(IEntity anchorEntity, String metricName, double observed, double threshold, long timestamp,
                                       ObjectType eventObjectType) throws Exception {
        DeviceMemEvent event = new DeviceMemEvent(eventObjectType);

        Set<Reference> objRef = Sets.newHashSet();
        objRef.add(Reference.createCanonicalRef(anchorEntity));
        event.setAnchorEntities(objRef);
        // The text shows the unrounded values with %f, and the stored observed and threshold
        // fields are rounded to two places.
        String msg = String.format("Threshold for metric %s for %s measures=%f, exceeds threshold=%f", metricName, anchorEntity.getName(), observed, threshold);
        // Passes a copy of the anchor set; updateBaseEventFields then sets the anchor set again,
        // replacing the one set above.
        updateBaseEventFields(event, null, Sets.newHashSet(objRef), msg, eventObjectType, timestamp);

        // Must run after updateBaseEventFields, which resets the related entities to the anchor
        // alone.
        event.addRelatedEntity(anchorEntity.getManager());

        event.setObserved(trimDecimal(observed, 2));
        event.setThreshold(trimDecimal(threshold, 2));
        event.setMetricName(metricName);

        return event;
    }

    /**
     * Multiplies by 10^places, rounds to a long and divides back: 55.555 with places 2 becomes
     * 5555.5, which rounds to 5556 and gives 55.56.
     */
    private double trimDecimal(double x, int places){
        double trimmer = Math.pow(10 , places);
        return (Math.round(x * trimmer) / trimmer);
    }

    /**
     * Joins the model key and type number with an underscore, for example "K_7".
     */
    private String makeBookmarkKey(ModelKey entity, int evtObjectType) {
        return String.format("%s_%d", entity.getKey(), evtObjectType);
    }

    private String getNamespace() {
        return NAMESPACE;
    }

    /**
     * Shared fields for the event, where the guid "Event_<anchor key>_<type name>" depends only on
     * the anchor and type.
     */
    private void updateBaseEventFields(BaseEvent event, Set<Reference> relatedEntities, Set<Reference> anchorEntities,
                                   String msg, ObjectType eventObjectType, long ts) {
        // Exactly one anchor is required, since only the first element names the guid.
        Preconditions.checkArgument(anchorEntities.size() == 1);
        String guid = String.format("Event_%s_%s", anchorEntities.iterator().next().getModelKey().getKey(),
                eventObjectType.name());

        // A null set of related entities becomes a new set before the anchor is added to it.
        if(relatedEntities == null){
            relatedEntities = Sets.newHashSet();
        }
        relatedEntities.addAll(anchorEntities);
        event.setObjectGuid(guid);
        event.setMessage(msg);
        event.setRelatedEntities(relatedEntities);
        event.setAnchorEntities(anchorEntities);
        // The handler's simple class name is recorded as the source id.
        event.setSourceId(this.getClass().getSimpleName());
        event.setTimestampInMs(ts);
        // Every event is a PROBLEM, and its entity type and subtype both take the message's object
        // type.
        event.setEventType(ObjectType.PROBLEM);
        event.setEntityType(eventObjectType);
        event.setObjectSubTypesEnum(eventObjectType);
    }
}
