/*
 * Decides which related entities a threshold-exceeded metric event on a host should carry, and
 * refuses to open the event for hosts without management devices. The base handler calls
 * addRelatedEntities with the anchor host and uses createEvent to build the event object. For each
 * management device, its canonical entity and manager are added, followed by the host's own
 * manager.
 */
package com.pelvanix.events.change;

import com.pelvanix.metrics.threshold.ThresholdExceededEventMessage;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.ThresholdExceededBaseEvent;
import com.pelvanix.model.core.events.ThresholdExceededMetricEvent;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.EntitySource;

public class ManagementHostEventThresholdMessageHandler extends AbstractThresholdExceededEventMessageHandler {

    public ManagementHostEventThresholdMessageHandler(DataModel dataModel) {
        super(dataModel);
    }

    /**
     * Returns false to stop the event from opening when the host has no management devices, and
     * true once related entities have been added. The anchor entity is cast to HostData and the
     * base event to ThresholdExceededMetricEvent.
     */
    @Override
    protected boolean addRelatedEntities(IEntity anchorEntity, EntitySource source, ThresholdExceededBaseEvent
            thresholdExceededBaseEvent, ObjectType eventType) throws Exception {
        HostData host = (HostData) anchorEntity;
        if (host.getManagementDevices().size() == 0) {
            logger.info("Don't open the event as the host {} is not be a part of management services", anchorEntity
                    .getModelKey());
            return false;
        }
        ThresholdExceededMetricEvent rootEvt = (ThresholdExceededMetricEvent) thresholdExceededBaseEvent;
        rootEvt.setManager(rootEvt.getManager());

        logger.info("Opening ManagementHostThresholdEvent with eventManager for {} with modelkey {} metric name {}",
                host.getName(), anchorEntity.getModelKey(), thresholdExceededBaseEvent.getMetricName());

        // Each device is loaded in its canonical form at the source's time. A failed lookup is
        // logged at info level and skipped, so one missing device does not stop the others.
        host.getManagementDevices().forEach(managementDevice -> {
            try {
                IEntity device = source.get(managementDevice.getModelKey(), BaseCoreEntity.PropertyName._canonical
                        .name()).get();
                if (device != null) {
                    rootEvt.addRelatedEntity(Reference.createCanonicalRefWithName(device));
                    // Add manager
                    rootEvt.addRelatedEntity(device.getManager());
                }
            } catch (Exception e) {
                logger.info("Exception while fetching device", e);
            }
        });
        // Add host manager
        rootEvt.addRelatedEntity(host.getManager());
        // Reaching this point means the event should open even if every device lookup failed.
        return true;
    }

    /**
     * Every metric gets a plain ThresholdExceededMetricEvent of the given type; the metric
     * argument does not change the event class.
     */
    @Override
    protected ThresholdExceededBaseEvent createEvent(ObjectType eventType, ThresholdExceededEventMessage.Metric metric)
    {
        return new ThresholdExceededMetricEvent(eventType);
    }
}
