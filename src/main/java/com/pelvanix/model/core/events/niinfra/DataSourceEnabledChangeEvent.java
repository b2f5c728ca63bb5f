package com.pelvanix.model.core.events.niinfra;

import com.pelvanix.model.core.events.BaseEvent;

/**
 * Event: data source enabled change event.
 */
public class DataSourceEnabledChangeEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.DataSourceEnabledChangeEvent";
}
