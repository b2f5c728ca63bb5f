/*
 * Supplies the switch-port part of threshold-exceeded handling: createEvent makes an
 * InterfaceThresholdExceededEvent of the requested type for any metric, and addRelatedEntities
 * fills it from the anchor SwitchPort.
 */
package com.pelvanix.events.change;

import com.pelvanix.metrics.threshold.ThresholdExceededEventMessage;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.InterfaceThresholdExceededEvent;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.events.ThresholdExceededBaseEvent;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.EntitySource;
import com.pelvanix.programs.utils.ProgramUtils;

public class SwitchPortThresholdExceededEventMessageHandler extends AbstractThresholdExceededEventMessageHandler {

    public SwitchPortThresholdExceededEventMessageHandler(DataModel dataModel) {
        super(dataModel);
    }

    @Override
    protected ThresholdExceededBaseEvent createEvent(ObjectType eventObjectType, ThresholdExceededEventMessage.Metric metric) {
        return new InterfaceThresholdExceededEvent(eventObjectType);
    }

    /**
     * The casts require the entity to be a SwitchPort and the event to come from createEvent. The
     * device is set only when present. The port's manager becomes an anchor entity, and ifSpeed is
     * the base value. Connected devices and their managers, looked up through the source, become
     * related entities. It always returns true.
     */
    @Override
    protected boolean addRelatedEntities(IEntity entity, EntitySource source, ThresholdExceededBaseEvent event, ObjectType eventType)
            throws Exception {
        InterfaceThresholdExceededEvent rootEvt = (InterfaceThresholdExceededEvent) event;
        SwitchPort anchorSP = (SwitchPort) entity;

        if (anchorSP.getDevice() != null) {
            rootEvt.setDevice(anchorSP.getDevice());
            rootEvt.addRelatedEntity(anchorSP.getDevice());
        }

        rootEvt.addAnchorEntity(anchorSP.getManager());
        rootEvt.setBaseValue(anchorSP.getIfSpeed());
        rootEvt.addRelatedEntities(anchorSP.getConnectedDevices());
        rootEvt.addRelatedEntities(ProgramUtils.getEntityManagerRefs(source, anchorSP.getConnectedDevices(), logger));

        return true;
    }
}
