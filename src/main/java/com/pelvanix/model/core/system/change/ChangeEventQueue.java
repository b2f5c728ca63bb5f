package com.pelvanix.model.core.system.change;

import com.pelvanix.model.protobufs.ChangeEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the change events the stores raise while a program runs; the program drains them
 * after each call and sends them on as SDMs. Safe for use from several threads.
 */
public class ChangeEventQueue {

    private final List<ChangeEvent> events = new ArrayList<>();

    public synchronized void add(ChangeEvent event) {
        events.add(event);
    }

    /**
     * @return the queued events in the order they were added, leaving the queue empty
     */
    public synchronized List<ChangeEvent> drain() {
        List<ChangeEvent> drained = new ArrayList<>(events);
        events.clear();
        return drained;
    }
}
