package com.pelvanix.model.core.events;

/**
 * Event: advertised subnets failed event.
 */
public class AdvertisedSubnetsFailedEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.AdvertisedSubnetsFailedEvent";
}
