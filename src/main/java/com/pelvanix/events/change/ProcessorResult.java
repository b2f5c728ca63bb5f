/*
 * Outcome of a change-event processor: a SKIP or PROCESSED flag, the events produced, and the
 * property paths handled. SKIP_RESULT is one shared instance used for the skip case.
 */
package com.pelvanix.events.change;

import com.pelvanix.model.core.events.BaseEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ProcessorResult {
    /** Helper constant to return in case Skip result is desired. **/
    public static final ProcessorResult SKIP_RESULT = new ProcessorResult();
    /**
     * Starts as SKIP; a processor sets PROCESSED itself.
     */
    private Result result = Result.SKIP;
    private List<BaseEvent> events = new ArrayList<>();
    private Set<String> processedPropertyPaths = new HashSet<>();

    public List<BaseEvent> getEvents() {
        return events;
    }

    /**
     * Copies into the result's own list rather than keeping the caller's list; null leaves it
     * empty.
     */
    public void setEvents(List<BaseEvent> events) {
        this.events.clear();
        if (events != null) {
            this.events.addAll(events);
        }
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public void addEvent(BaseEvent event) {
        this.events.add(event);
    }

    public Set<String> getProcessedPropertyPaths() {
        return processedPropertyPaths;
    }

    /**
     * Null paths are ignored, and the set drops repeated paths.
     */
    public void addProcessedPropertyPath(final String propertyPath) {
        if (propertyPath != null) {
            this.processedPropertyPaths.add(propertyPath);
        }
    }

    public static enum Result {
        SKIP,
        PROCESSED,
    }
}
