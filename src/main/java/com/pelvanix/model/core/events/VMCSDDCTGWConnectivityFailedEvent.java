package com.pelvanix.model.core.events;

/**
 * Event: VMCSDDCTGW connectivity failed event.
 */
public class VMCSDDCTGWConnectivityFailedEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.VMCSDDCTGWConnectivityFailedEvent";
}
