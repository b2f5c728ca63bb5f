/*
 * Adds no fields to BaseEvent; only its class and ENTITY_TYPE set it apart from its base.
 */
package com.pelvanix.model.core.events.niinfra;

import com.pelvanix.model.core.events.BaseEvent;

/**
 * Event: data source created event.
 */
public class DataSourceCreatedEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.DataSourceCreatedEvent";
}
