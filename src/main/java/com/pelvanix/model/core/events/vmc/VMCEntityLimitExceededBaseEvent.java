package com.pelvanix.model.core.events.vmc;

import com.pelvanix.model.core.events.EntityLimitExceededBaseEvent;

/**
 * Event: VMC entity limit exceeded base event.
 */
public class VMCEntityLimitExceededBaseEvent extends EntityLimitExceededBaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.VMCEntityLimitExceededBaseEvent";
}
