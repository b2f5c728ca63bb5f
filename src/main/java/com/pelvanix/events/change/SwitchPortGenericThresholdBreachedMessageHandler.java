/*
 * Opens and closes switch-port threshold events of whatever event object type the message carries,
 * keeping its own namespace, bookmark keys, close strategy and event construction. doProcess
 * dispatches on the message action to handleOpen or handleClose. Both build the bookmark key from
 * the anchor model key and the message's event object type number, so each port gets one open
 * event per type and a close only reaches events of that type. handleOpen loads the switch port at
 * the message time, fills a SwitchPortThresholdEvent from the anchor metric and hands it to
 * EventManager.
 */
package com.pelvanix.events.change;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.pelvanix.metrics.threshold.ThresholdExceededEventMessage;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.events.BaseEvent;
import com.pelvanix.model.core.events.SwitchPortThresholdEvent;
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

public class SwitchPortGenericThresholdBreachedMessageHandler implements IThresholdExceededEventMessageHandler {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Every event from this handler opens and closes in the single namespace "default", read
     * through getNamespace.
     */
    private final String NAMESPACE = "default";

    // Closes every open event that matches.
    private final EventManager.CloseStrategy strategy = new EventManager.CloseStrategy() {
        @Override
        public Collection<EventKeyV2> close(Collection<EventKeyV2> openEvents, long currentTime) {
            // The input is returned unchanged and currentTime is ignored, so the age of an open
            // event has no effect.
            return openEvents;
        }
    };

    @Override
    public void doProcess(ThresholdExceededEventMessage thresholdExceededEventMessage, ConfigStore configStore,
                          long time) throws Exception {

        logger.info("Processing ThresholdExceededEvent Message for SwitchPort {}",
                thresholdExceededEventMessage.getAnchorEntityMk());

        // Only OPEN and CLOSE are handled; any other action throws IllegalArgumentException naming
        // the action and the anchor entity.
        switch (ThresholdExceededEventMessage.EventAction.valueOf(thresholdExceededEventMessage.getAction().getNumber())) {

            case OPEN:
                this.handleOpen(thresholdExceededEventMessage, configStore, time);
                break;
            case CLOSE:
                this.handleClose(thresholdExceededEventMessage, configStore, time);
                break;
            default:
                String msg = String.format("Invalid Event Action Received %s in ThresholdExceededEventMessage for anchorEntity %s", thresholdExceededEventMessage.getAction().name(),
                        thresholdExceededEventMessage.getAnchorEntityMk());
                throw new IllegalArgumentException(msg);
        }
    }


    private void handleOpen(ThresholdExceededEventMessage thresholdExceededEventMessage, ConfigStore configStore, long time) throws Exception {

        // If several metrics are flagged as anchor, the last one wins; with none, the message is
        // logged and dropped.
        ThresholdExceededEventMessage.Metric metric = null;
        for (ThresholdExceededEventMessage.Metric currMetric : thresholdExceededEventMessage.getMetricList()) {
            if (currMetric.getAnchor()) {
                metric = currMetric;
            }
        }
        if(metric == null) {
            logger.warn("metric is null for anchor model key {} and type {}", thresholdExceededEventMessage.getAnchorEntityMk(), thresholdExceededEventMessage.getEventObjectType());
            return;
        }
        EntitySource source = new EntitySource(time, configStore);
        EventManager eventManager = new EventManager(configStore);

        ModelKey anchorSPMK = ModelKey.create(thresholdExceededEventMessage.getAnchorEntityMk());
        int customerId = anchorSPMK.getCustomerId();

        // Canonical view of the port at the message time; a missing entity throws
        // NullPointerException through the precondition, and a non-SwitchPort fails the cast.
        IEntity entity = source.get(anchorSPMK, BaseCoreEntity.PropertyName._canonical.name()).get();
        Preconditions.checkNotNull(entity);
        SwitchPort anchorSP = (SwitchPort) entity;
        Reference aspManager = anchorSP.getManager();
        Reference spRef = Reference.createCanonicalRefWithName(anchorSP);
        SwitchPortThresholdEvent rootEvt = this.createSwitchPortThresholdEvent(anchorSPMK, anchorSP.getName(), aspManager, metric.getName(),
                metric.getObserved(), metric.getThreshold(), time, this.getClass().getName(), thresholdExceededEventMessage.getEventObjectType());
        rootEvt.addRelatedEntity(anchorSP.getDevice());
        // Adds the named canonical reference next to the plain model-key reference that
        // createSwitchPortThresholdEvent already put in the related set.
        rootEvt.addRelatedEntity(spRef);
        rootEvt.setDevice(anchorSP.getDevice());

        // Keyed by the message's type, so two threshold types on the same port open two separate
        // events.
        String rootEvtBookmarkKey = makeBookmarkKey(anchorSPMK, thresholdExceededEventMessage.getEventObjectType().getNumber());

        logger.info("Opening {} with eventManager for anchor {} with modelkey {}",
                thresholdExceededEventMessage.getEventObjectType().name(), anchorSP.getName(), anchorSPMK.getKey());

        // A false result means no new event was opened for this key; this is only logged.
        boolean eventOpened = eventManager.openEvent(customerId, getNamespace(), rootEvtBookmarkKey, rootEvt, true);

        if (!eventOpened) {
            logger.info("Event manager did not open a new event for {} with modelKey {}", anchorSP.getName(),
                    anchorSPMK.getKey());
            return;
        }


    }

    private void handleClose(ThresholdExceededEventMessage thresholdExceededEventMessage, ConfigStore configStore, long time) throws Exception {
        logger.info("Closing {} and related events for switchport with modelkey {}",
                thresholdExceededEventMessage.getMetric(0).getName(), thresholdExceededEventMessage.getAnchorEntityMk());
        ModelKey anchorSPMK = ModelKey.create(thresholdExceededEventMessage.getAnchorEntityMk());
        EventManager eventManager = new EventManager(configStore);

        // Same formula as in handleOpen, so only events of this message's type on this port are
        // closed.
        String evtBookmarkKey = makeBookmarkKey(anchorSPMK, thresholdExceededEventMessage.getEventObjectType().getNumber());
        eventManager.closeEvents(anchorSPMK.getCustomerId(), getNamespace(), evtBookmarkKey,
                time, strategy, true);
    }

    /**
     * Joins the model key and type number with an underscore, so key "K" and type 7 give "K_7".
     */
    private String makeBookmarkKey(ModelKey entity, int evtObjectType) {
        return String.format("%s_%d", entity.getKey(), evtObjectType);
    }

    private String getNamespace() {
        return this.NAMESPACE;
    }

    private SwitchPortThresholdEvent createSwitchPortThresholdEvent(ModelKey modelKey, String anchorEntityName, Reference aspManager, String metricName,
                                                                    double observed, double threshold, long timestamp, String sourceId, ObjectType eventObjectType) throws Exception {
        SwitchPortThresholdEvent event = new SwitchPortThresholdEvent(eventObjectType);
        Reference objRef = new Reference(modelKey, anchorEntityName);

        // One single-element set serves as both related and anchor entities, which satisfies the
        // one-anchor check in updateBaseEventFields.
        updateBaseEventFields(event, Sets.newHashSet(objRef), Sets.newHashSet(objRef), eventObjectType, timestamp);
        // Observed and threshold values are rounded to two decimals before they are stored.
        event.setObserved(trimDecimal(observed, 2));
        event.setThreshold(trimDecimal(threshold, 2));
        event.setMetricName(metricName);
        event.setNetworkInterface(objRef);
        // Set after updateBaseEventFields, so the caller's source id replaces the simple class
        // name set there.
        event.setSourceId(sourceId);
        event.setManager(aspManager);
        return event;
    }

    private final void updateBaseEventFields(BaseEvent event, Set<Reference> relatedEntities,
                                             Set<Reference> anchorEntities, ObjectType eventObjectType, long ts) {

        // Exactly one anchor entity is expected.
        Preconditions.checkArgument(anchorEntities.size() == 1);

        // The GUID depends only on the anchor key and type name, e.g. "Event_K_" followed by the
        // type name, so the same port and type always yield the same GUID.
        String guid = String.format("Event_%s_%s", anchorEntities.iterator().next().getModelKey().getKey(),
                eventObjectType.name());

        event.setObjectGuid(guid);
        event.setRelatedEntities(relatedEntities);
        event.setAnchorEntities(anchorEntities);
        event.setSourceId(this.getClass().getSimpleName());
        event.setTimestampInMs(ts);
        // Every event built here is typed PROBLEM, with the given type as both its entity type and
        // its only subtype.
        event.setEventType(ObjectType.PROBLEM);
        event.setEntityType(eventObjectType);
        event.setObjectSubTypesEnum(new ObjectType[]{eventObjectType});
    }

    private double trimDecimal(double x, int places) {
        double trimmer = Math.pow(10, places);
        // Scales, rounds and scales back: 12.3456 with two places gives Math.round(1234.56) =
        // 1235, then 12.35.
        return Math.round(x * trimmer) / trimmer;
    }

}
