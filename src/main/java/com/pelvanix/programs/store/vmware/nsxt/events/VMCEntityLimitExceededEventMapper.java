/*
 * Maps a VMC entity-limit-exceeded protobuf payload onto the event. The parent class's mapping
 * runs first. The same payload is then parsed again to copy the two VMC attributes and the type,
 * id, description, additional info and count fields. A malformed payload is logged and not
 * rethrown.
 */
package com.pelvanix.programs.store.vmware.nsxt.events;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.pelvanix.model.core.events.EntityLimitExceededBaseEvent;
import com.pelvanix.model.core.events.vmc.VMCEntityLimitExceededBaseEvent;
import com.pelvanix.model.protobufs.Attribute;
import com.pelvanix.model.protobufs.EntityLimitExceededEventPayload;

import java.util.List;

/**
 * Maps VMC entity limit exceeded events.
 */
public class VMCEntityLimitExceededEventMapper extends EntityLimitExceededEventMapper {



    /**
     * Maps the protobuf payload, including the VMC specific attributes, onto the event
     *
     * @param baseProblem
     * @param payload
     */
    @Override
    public void map(EntityLimitExceededBaseEvent baseProblem, ByteString payload) {

        try
        {
            // The cast throws ClassCastException for an event that is not of the VMC subtype, and
            // that exception is not caught here.
            VMCEntityLimitExceededBaseEvent vmcBaseProblem = (VMCEntityLimitExceededBaseEvent) baseProblem;
            super.map(vmcBaseProblem, payload);


            EntityLimitExceededEventPayload pl = EntityLimitExceededEventPayload.parseFrom(payload);
            List<Attribute> attributesList = pl.getAdditionalAttributesList();

            for (Attribute attribute : attributesList)
            {
                // Only the keys VMCSddcId and VMwareOrgId are copied; any other key is logged and
                // skipped, and the loop goes on to the next attribute.
                switch (attribute.getKey())
                {
                    case "VMCSddcId":
                        vmcBaseProblem.setSddcId(attribute.getValue());
                        continue;
                    case "VMwareOrgId":
                        vmcBaseProblem.setOrgId(attribute.getValue());
                        continue;
                    default:
                        logger.warn("Ignoring property {} with value {}", attribute.getKey(), attribute.getValue());
                }
            }


            vmcBaseProblem.setObjectType(pl.getObjectType());
            vmcBaseProblem.setEventId(pl.getEventId());
            vmcBaseProblem.setDescriptionRef(pl.getDescriptionRefList());
            vmcBaseProblem.setAdditionalInfo(pl.getAdditionalInfoList());
            vmcBaseProblem.setEntityCount(pl.getEntityCount());

            baseProblem = vmcBaseProblem;
        } catch (InvalidProtocolBufferException e)
        {
            // A parse failure leaves whatever the parent mapping already set on the event.
            logger.error("Exception occurred while parsing payload for event {}", baseProblem.getModelKey());
        }
}

}
