/*
 * Turns a threshold-exceeded message into opening or closing a problem event through EventManager,
 * keyed by the anchor entity's model key and the event object type. doProcess first asks
 * isEventEnable, then dispatches on the message action to handleOpen or handleClose. Both build
 * the same bookmark key with makeBookmarkKey and use the same namespace, so a close for an anchor
 * and type reaches the event that an earlier open stored. handleOpen picks the anchor metric,
 * loads the anchor entity, builds the event through the subclass's createEvent and lets
 * addRelatedEntities stop the open.
 */
package com.pelvanix.events.change;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.pelvanix.metrics.threshold.ThresholdExceededEventMessage;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.BaseEvent;
import com.pelvanix.model.core.events.ThresholdExceededBaseEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.protobufs.MetricInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.EntitySource;
import com.pelvanix.programs.EventKeyV2;
import com.pelvanix.programs.events.EventManager;
import com.pelvanix.storage.config.ConfigStore;

import java.util.Collection;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles a threshold exceeded event message by opening or closing the matching event for its anchor entity.
 */
public abstract class AbstractThresholdExceededEventMessageHandler implements IThresholdExceededEventMessageHandler {
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Returned by getNamespace and passed to EventManager for both open and close, so an override
     * must stay stable between the two calls.
     */
    private final String NAMESPACE = "default";
    /**
     * Returned by getSourceId; createThresholdExceededEvent sets it on the event after
     * updateBaseEventFields, so it replaces the class simple name set there.
     */
    private final String SOURCE_ID = "sourceId";
    /**
     * Used only by getMetricName to look up a friendly metric name.
     */
    private final DataModel dataModel;

    public AbstractThresholdExceededEventMessageHandler(DataModel dataModel) {
        this.dataModel = dataModel;
    }

    /**
     * Hands back every open event it is given, unchanged, so the events chosen for closing do not
     * depend on currentTime.
     */
    protected final EventManager.CloseStrategy strategy = new EventManager.CloseStrategy() {
        @Override
        public Collection<EventKeyV2> close(Collection<EventKeyV2> openEvents, long currentTime) {
            return openEvents;
        }
    };

    /**
     * When the event is disabled, returns after logging without touching the store. Otherwise OPEN
     * and CLOSE are dispatched, and any other action throws IllegalArgumentException naming the
     * action and the anchor key.
     */
    @Override
    public void doProcess(ThresholdExceededEventMessage thresholdExceededEventMessage, ConfigStore configStore, long time) throws Exception {

        if (!isEventEnable(configStore)) {
            logger.info("Skipping the {} event as this event is disabled.", thresholdExceededEventMessage.getEventObjectType());
            return;
        }
        logger.info("Processing ThresholdExceededEvent Message for port {}", thresholdExceededEventMessage.getAnchorEntityMk());
        switch (thresholdExceededEventMessage.getAction()) {
            case OPEN:
                handleOpen(thresholdExceededEventMessage, configStore, time);
                break;
            case CLOSE:
                handleClose(thresholdExceededEventMessage, configStore, time);
                break;
            default:
                String msg = String.format("Invalid Event Action Received %s in ThresholdExceededEventMessage for anchorEntity %s",
                        thresholdExceededEventMessage.getAction().name(), thresholdExceededEventMessage.getAnchorEntityMk());
                throw new IllegalArgumentException(msg);

        }
    }

    /**
     * Gets a bare event from createEvent, then fills it with one Reference built from the model
     * key and entity name, used as both related and anchor entity. The threshold is rounded to two
     * places, for example 85.456 becomes 85.46.
     */
    protected ThresholdExceededBaseEvent createThresholdExceededEvent(ModelKey modelKey, IEntity entity, ThresholdExceededEventMessage.Metric metric,
            long timestamp, String sourceId, String message, ObjectType eventObjectType) throws Exception {
        ThresholdExceededBaseEvent event = createEvent(eventObjectType, metric);
        Reference objRef = new Reference(modelKey, entity.getName());
        updateBaseEventFields(event, Sets.newHashSet(objRef), Sets.newHashSet(objRef), message, eventObjectType, timestamp);
        // Must follow updateBaseEventFields, which would otherwise overwrite the source id with
        // the class name.
        event.setSourceId(sourceId);
        event.setManager(entity.getManager());
        event.setThreshold(trimDecimal(metric.getThreshold(), 2));
        event.setMetricName(metric.getName());
        return event;
    }

    /**
     * Throws IllegalArgumentException unless there is exactly one anchor entity. The GUID is built
     * from that anchor's key and the type name, so the same anchor and type always give the same
     * GUID. The event type is always PROBLEM, and the given type becomes the entity type and the
     * only subtype.
     */
    protected final void updateBaseEventFields(BaseEvent event, Set<Reference> relatedEntities, Set<Reference> anchorEntities, String msg, ObjectType eventObjectType, long ts) {
        Preconditions.checkArgument(anchorEntities.size() == 1);
        String guid = String.format("Event_%s_%s", anchorEntities.iterator().next().getModelKey().getKey(), eventObjectType.name());
        event.setObjectGuid(guid);
        event.setMessage(msg);
        event.setRelatedEntities(relatedEntities);
        event.setAnchorEntities(anchorEntities);
        event.setSourceId(this.getClass().getSimpleName());
        event.setTimestampInMs(ts);
        event.setEventType(ObjectType.PROBLEM);
        event.setEntityType(eventObjectType);
        event.setObjectSubTypesEnum(new ObjectType[] { eventObjectType });
    }

    /**
     * Does not load the anchor entity. It rebuilds the bookmark key from the message's anchor key
     * and type number, then closes under the customer id taken from that model key, using the
     * strategy field.
     */
    protected void handleClose(ThresholdExceededEventMessage thresholdExceededEventMessage, ConfigStore configStore, long time) throws Exception {
        logger.info("Closing {} and related events with modelkey {}", thresholdExceededEventMessage.getEventObjectType(),
                thresholdExceededEventMessage.getAnchorEntityMk());
        ModelKey anchorSPMK = ModelKey.create(thresholdExceededEventMessage.getAnchorEntityMk());
        EventManager eventManager = new EventManager(configStore);
        String evtBookmarkKey = makeBookmarkKey(anchorSPMK, thresholdExceededEventMessage.getEventObjectType().getNumber());
        eventManager.closeEvents(anchorSPMK.getCustomerId(), getNamespace(), evtBookmarkKey, time, strategy, true);

    }

    protected void handleOpen(ThresholdExceededEventMessage thresholdExceededEventMessage, ConfigStore configStore, long time)
            throws Exception {
        // find an anchor metric in the threshold exceeded event message
        ThresholdExceededEventMessage.Metric metric = null;
        // There is no break, so when several metrics are flagged as anchor the last one wins: for
        // metrics [A anchor, B, C anchor], C is used.
        for (ThresholdExceededEventMessage.Metric currMetric : thresholdExceededEventMessage.getMetricList()) {
            if (currMetric.getAnchor()) {
                metric = currMetric;
            }
        }
        // With no anchor metric, nothing is opened and the handler returns normally.
        if (metric == null) {
            logger.warn("Anchor metric is not present in ThresholdExceededEventMessage {}", thresholdExceededEventMessage.toString());
            return;
        }

        ObjectType eventObjType = thresholdExceededEventMessage.getEventObjectType();
        EntitySource source = new EntitySource(time, configStore);
        EventManager eventManager = new EventManager(configStore);

        // load the anchor entity and build the root event for it
        ModelKey anchorSPMK = ModelKey.create(thresholdExceededEventMessage.getAnchorEntityMk());
        int customerId = anchorSPMK.getCustomerId();
        // Loads the entity with only its canonical property. checkNotNull then throws
        // NullPointerException if the source yields null.
        IEntity entity = source.get(anchorSPMK, BaseCoreEntity.PropertyName._canonical.name()).get();
        Preconditions.checkNotNull(entity);
        // The canonical reference is added as related and anchor entity on top of the Reference
        // set by createThresholdExceededEvent.
        Reference spRef = Reference.createCanonicalRefWithName(entity);
        ThresholdExceededBaseEvent rootEvt = createThresholdExceededEvent(anchorSPMK, entity, metric, time, getSourceId(), getMessage(entity, metric),
                eventObjType);
        rootEvt.addRelatedEntity(spRef);
        rootEvt.addAnchorEntity(spRef);

        // False from the subclass cancels the open; this is logged, not treated as an error.
        if (!addRelatedEntities(entity, source, rootEvt, eventObjType)) {
            logger.info("Event {} is not opened for anchor entity {}", rootEvt.toString(), anchorSPMK.getKey());
            return;
        }

        String rootEvtBookmarkKey = makeBookmarkKey(anchorSPMK, eventObjType.getNumber());
        logger.info("Opening {} with eventManager for anchor {} with modelkey {}", eventObjType, entity.getName(), anchorSPMK.getKey());
        // False means the event manager did not open a new event. This is only logged.
        boolean eventOpened = eventManager.openEvent(customerId, getNamespace(), rootEvtBookmarkKey, rootEvt, true);
        if (!eventOpened) {
            logger.info("Event manager did not open new {} event for {} with modelKey {}", eventObjType, entity.getName(), anchorSPMK.getKey());
        }
    }

    /**
     * Must return the event object for the type and metric. createThresholdExceededEvent fills in
     * the common fields afterwards.
     */
    protected abstract ThresholdExceededBaseEvent createEvent(ObjectType eventObjectType, ThresholdExceededEventMessage.Metric metric);

    /**
     * May add related entities to the event. Returning false stops handleOpen before anything is
     * stored.
     */
    protected abstract boolean addRelatedEntities(IEntity entity, EntitySource source, ThresholdExceededBaseEvent thresholdExceededEvent, ObjectType eventObjectType)
            throws Exception;

    protected String getMessage(IEntity entity, ThresholdExceededEventMessage.Metric metric) {
        // The doubled percent sign yields a literal "%". For example, a threshold of 80.456 on
        // entity sw1 prints "Metric <name> for sw1 exceeds the threshold value 80.46 %".
        return String.format("Metric %s for %s exceeds the threshold value %.2f %%", getMetricName(metric), entity.getName(), trimDecimal(metric.getThreshold(), 2));
    }

    protected String getMetricName(ThresholdExceededEventMessage.Metric metric) {
        // Falls back to the raw metric name when the data model has no MetricInfo for it.
        String metricName = metric.getName();
        MetricInfo metricInfo = dataModel.getMetricInfo(metricName);
        if (metricInfo != null) {
            metricName = metricInfo.getFriendlyName();
        }
        return metricName;
    }

    protected String getSourceId() {
        return SOURCE_ID;
    }

    /**
     * Rounds to the number of decimal digits desired.
     */
    protected double trimDecimal(double x, int places) {
        // Scales by 10^places, rounds to the nearest long and scales back: 80.456 with 2 places
        // gives 8045.6, then 8046, then 80.46.
        double trimmer = Math.pow(10, places);
        return ((double) Math.round(x * trimmer)) / trimmer;
    }

    /**
     * Return the bookmarkKey using anchor entity key and EventObjectType Example "Entity123_122".
     *
     * @param entity
     *            model key of the anchor entity
     * @param evtObjectType
     *            Type of Threshold_Exceeded Event
     * @return the bookmark key for the event
     */
    protected String makeBookmarkKey(ModelKey entity, int evtObjectType) {
        // Uses the enum number of the type, while the event GUID uses the enum name.
        return String.format("%s_%d", entity.getKey(), evtObjectType);
    }

    protected String getNamespace() {
        return NAMESPACE;
    }

    protected boolean isEventEnable(ConfigStore configStore) throws Exception {
        // Default keeps every message enabled. Subclasses may override it to gate processing on
        // the config store, since doProcess calls it before any dispatch.
        return true;
    }
}
