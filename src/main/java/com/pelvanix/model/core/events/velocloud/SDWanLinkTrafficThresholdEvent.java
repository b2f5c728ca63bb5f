package com.pelvanix.model.core.events.velocloud;

import com.pelvanix.model.core.events.BaseEvent;

/**
 * Event: SD wan link traffic threshold event.
 */
public class SDWanLinkTrafficThresholdEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.SDWanLinkTrafficThresholdEvent";
}
