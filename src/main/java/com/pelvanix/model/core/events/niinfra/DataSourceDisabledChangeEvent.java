package com.pelvanix.model.core.events.niinfra;

import com.pelvanix.model.core.events.BaseEvent;

/**
 * Event: data source disabled change event.
 */
public class DataSourceDisabledChangeEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.DataSourceDisabledChangeEvent";
}
