/*
 * Decodes a protobuf EntityLimitExceededEventPayload and copies its absolute limit, upper and
 * lower thresholds, percentage-based flag and severity onto the event.
 */
package com.pelvanix.programs.store.vmware.nsxt.events;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.pelvanix.model.core.events.EntityLimitExceededBaseEvent;
import com.pelvanix.model.protobufs.EntityLimitExceededEventPayload;

public class EntityLimitExceededEventMapper extends BaseEventMapper<EntityLimitExceededBaseEvent>{

    @Override
    public void map(EntityLimitExceededBaseEvent baseProblem, ByteString payload) {
        EntityLimitExceededEventPayload pl = null;
        try {
            // If parsing fails, none of the setters run and only the event's model key is logged,
            // without the exception.
            pl = EntityLimitExceededEventPayload.parseFrom(payload);
            baseProblem.setAbsoluteLimit(pl.getLimit());
            baseProblem.setUpperThreshold(pl.getUpperThreshold());
            baseProblem.setLowerThreshold(pl.getLowerThreshold());
            baseProblem.setPercentageBasedLimit(pl.getIsPercentageBasedLimit());
            baseProblem.setEventSeverity(pl.getSeverity());
        }catch (InvalidProtocolBufferException e){
            logger.error("Exception occurred while parsing payload for event {}", baseProblem.getModelKey());
        }
    }
}
