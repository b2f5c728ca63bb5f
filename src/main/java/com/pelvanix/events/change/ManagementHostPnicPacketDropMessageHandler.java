/*
 * Opens and closes packet-drop events anchored on a switch port that has connected management
 * devices. handleOpen loads the port in canonical form, picks the anchor metric, builds the event
 * with the port's device, its manager and the connected devices and their managers as related
 * entities, and opens it through EventManager. handleClose closes events under a bookmark key
 * built from the same port model key and event type, so a close matches the earlier open.
 */
package com.pelvanix.events.change;

import com.pelvanix.metrics.threshold.ThresholdExceededEventMessage;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.events.PacketDropEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.EntitySource;
import com.pelvanix.programs.events.EventManager;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.config.ConfigStore;

public class ManagementHostPnicPacketDropMessageHandler extends GenericPacketDropMessageHandler {

    public ManagementHostPnicPacketDropMessageHandler(ObjectType eventType)
    {
        // The anchor entity type is fixed to the switch-port object type name, while the event
        // type is chosen by the caller.
        super(eventType, ObjectType.SWITCH_PORT.name());
    }

    @Override
    protected void handleClose(ThresholdExceededEventMessage thresholdExceededEventMessage, ConfigStore configStore,
                               long time) throws Exception {
        logger.info("Closing {} for {} with modelkey {}", eventType.name(), anchorEntityType,
                thresholdExceededEventMessage.getAnchorEntityMk());
        ModelKey anchorSPMK = ModelKey.create(thresholdExceededEventMessage.getAnchorEntityMk());
        EventManager eventManager = new EventManager(configStore);
        // The key must be built exactly as in handleOpen (port model key plus event type number),
        // or the close will not find the open event.
        String evtBookmarkKey = makeBookmarkKey(anchorSPMK, eventType.getNumber());
        eventManager.closeEvents(anchorSPMK.getCustomerId(), getNamespace(), evtBookmarkKey, time, strategy, true);
    }

    @Override
    protected void handleOpen(ThresholdExceededEventMessage thresholdExceededEventMessage, ConfigStore configStore,
                              long time) throws Exception {
        logger.info("Processing ThresholdExceededEventMessage- {} for {} - {}", eventType.name(), anchorEntityType,
                thresholdExceededEventMessage.getAnchorEntityMk());
        EntitySource source = new EntitySource(time, configStore);
        EventManager eventManager = new EventManager(configStore);

        ModelKey anchorSPMK = ModelKey.create(thresholdExceededEventMessage.getAnchorEntityMk());
        int customerId = anchorSPMK.getCustomerId();
        // The port is read in canonical form as of the message time.
        IEntity iEntity = source.get(anchorSPMK, BaseCoreEntity.PropertyName._canonical.name()).get();
        if(iEntity == null){
            logger.error("Couldn't find pnic - {} to raise {} event", anchorSPMK.getKey(), eventType.name());
            return;
        }
        // The canonical entity is assumed to be a SwitchPort; any other type fails the cast.
        SwitchPort anchorSP = (SwitchPort) iEntity;
        // Check if the management host pnic has any connected management devices
        if(anchorSP.getConnectedDevices().isEmpty()) {
            logger.info("Not raising {} for pnic - {}, it doesn't have any management devices", eventType
                    .name(), anchorSPMK);
            return;
        }
        Reference manager = anchorSP.getManager();

        // Pick the anchor metric
        ThresholdExceededEventMessage.Metric metric = null;
        // Keeps the last metric flagged as anchor if several are; with none flagged, no event is
        // raised.
        for (ThresholdExceededEventMessage.Metric currMetric : thresholdExceededEventMessage.getMetricList()) {
            if (currMetric.getAnchor()) {
                metric = currMetric;
            }
        }
        if(metric == null){
            logger.error("Metric is null for  pnic - {}. Can't raise - {} event.", anchorSP.getModelKey(), eventType
                    .name());
            return;
        }
        // The port supplies the key, name and manager for the event, and the anchor metric
        // supplies the metric name, observed value and threshold.
        PacketDropEvent rootEvt = createPacketDropEvent(anchorSPMK, anchorSP.getName(), manager, metric.getName(),
                metric.getObserved(), metric.getThreshold(), time, "sourceId", eventType);

        // add device root entities
        rootEvt.addRelatedEntity(anchorSP.getDevice());

        // add manager 'canonical' entity
        rootEvt.addRelatedEntity(anchorSP.getManager());

        //add device
        rootEvt.setDevice(anchorSP.getDevice());

        // add connected devices and their managers
        rootEvt.addRelatedEntities(anchorSP.getConnectedDevices());
        // Manager references of the connected devices are resolved through the same time-bound
        // entity source.
        rootEvt.addRelatedEntities(ProgramUtils.getEntityManagerRefs(source, anchorSP.getConnectedDevices(), logger));

        // The same key format is used by handleClose.
        String rootEvtBookmarkKey = makeBookmarkKey(anchorSPMK, eventType.getNumber());

        logger.info("Opening {} with eventManager for anchor {} with modelkey {}", eventType.name(), anchorSP
                .getName(), anchorSPMK.getKey());
        // The event is opened under the customer id taken from the port's model key.
        eventManager.openEvent(customerId, getNamespace(), rootEvtBookmarkKey, rootEvt, true);
    }
}
