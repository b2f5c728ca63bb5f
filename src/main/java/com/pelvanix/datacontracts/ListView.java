package com.pelvanix.datacontracts;

import java.util.List;
import java.util.Map;

/**
 * An entity as a list row: its UI object (the config) with its events grouped by kind.
 */
public class ListView<T> {

    private T config;
    private List<Map.Entry<EventTypeUi, List<EventDataUI>>> events;

    public T getConfig() {
        return config;
    }

    public void setConfig(T config) {
        this.config = config;
    }

    public List<Map.Entry<EventTypeUi, List<EventDataUI>>> getEvents() {
        return events;
    }

    public void setEvents(List<Map.Entry<EventTypeUi, List<EventDataUI>>> events) {
        this.events = events;
    }
}
